/*
 * Shows one route group as a titled horizontal strip of route cards, with a "show all" control, an
 * error panel and a loading wheel. The constructor sizes the cards, builds a TileGalleryAdapter
 * and a horizontal RecyclerView for them, and looks up the surrounding views. loadPlaceholder
 * empties the group and shows the wheel while content loads. bindData then hides the wheel and
 * shows either the error panel or the filled strip with its title, subtitle and click handlers.
 * The margins of the title, expand and area texts follow the list margins and are reapplied after
 * each bind and on configuration change.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.tiles;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.available_route.NearbyRoutesRecyclerViewDecoration;
import com.normetia.viewranger.ui.main.tabs.inspiration.InspirationFragment;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.RoutesGroup;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.pnikosis.materialishprogress.ProgressWheel;

public class TileGallery extends BaseTile {
    protected TileGalleryAdapter mAdapter;
    protected RecyclerView mRecyclerView;
    protected View mRecyclerWrapper;
    private ProgressWheel mProgressWheel;
    protected ViewGroup mGalleryLayout;
    protected ViewGroup mErrorLayout;
    protected TextView mMatchedText;
    protected View mExpandText;
    protected TextView mLocationAreaText;
    /**
     * Card width in pixels. It is only computed in the constructor by calculateSize and is handed
     * to the adapter, so later configuration changes do not resize the cards.
     */
    int mCardWidth;

    public static TileGallery newInstance(ViewGroup viewGroup) {
        View view = ((Activity) viewGroup.getContext()).getLayoutInflater().inflate(R.layout.inspiration_tiles_gallery_item, viewGroup, false);

        return new TileGallery(view, false);
    }

    public TileGallery(View view, boolean rowLayout) {
        super(view);
        // Must run before the adapter is created, because the adapter receives mCardWidth in its
        // constructor.
        calculateSize();

        mAdapter = new TileGalleryAdapter(rowLayout, mCardWidth);

        mRecyclerView = (RecyclerView) itemView.findViewById(R.id.image_recycler);
        mRecyclerWrapper = itemView.findViewById(R.id.recycler_wrapper);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(llm);
        // With nested scrolling off, vertical scrolling is left to the outer list while this strip
        // scrolls sideways.
        mRecyclerView.setNestedScrollingEnabled(false);

        // rowLayout picks the item spacing: NearbyRoutesRecyclerViewDecoration for row layouts,
        // otherwise TileGalleryRecyclerViewDecoration, which puts outer margins at the ends.
        if (rowLayout) {
            mRecyclerView.addItemDecoration(new NearbyRoutesRecyclerViewDecoration());
        } else {
            mRecyclerView.addItemDecoration(new TileGalleryRecyclerViewDecoration());
        }

        mRecyclerView.setAdapter(mAdapter);

        mProgressWheel = itemView.findViewById(R.id.progressWheel);
        mGalleryLayout = itemView.findViewById(R.id.gallery_layout);
        mErrorLayout = itemView.findViewById(R.id.error_layout);
        mMatchedText = itemView.findViewById(R.id.matchingText);
        mExpandText = itemView.findViewById(R.id.expandText);
        mLocationAreaText = itemView.findViewById(R.id.area_text);
        itemView.findViewById(R.id.spacer);

        correctMargins(-1);
    }

    private void calculateSize() {
        // Works out how many padded cards fit in the list width, then shrinks the cards so that a
        // further 0.3 of a card shows at the edge.
        int listWidth = ScreenUtils.getSmallestSize();
        listWidth -= ScreenUtils.getListMargins(getContext());

        double cardWidth = ScreenUtils.dp(165);
        // Screens over 650 smallest dip get cards 1.4 times larger, and those over 420 get 1.2
        // times; the 650 test comes first, so only one factor applies.
        if (ScreenUtils.getSmallestSizeDip() > 650) {
            cardWidth *= 1.4;
        } else if (ScreenUtils.getSmallestSizeDip() > 420) {
            cardWidth *= 1.2;
        }

        cardWidth = 1.5 * cardWidth; // +margins on[maximizing view]
        // The max(1, ...) keeps at least one card even when a padded card is wider than the list.
        int cardsNum = Math.max(1, (int) (listWidth / cardWidth));
        // Example: a width of 1080 minus margins of 48 gives 1032. If dp(165) is 495 and the
        // screen is at most 420 dip, there is no scaling, so the padded width is 742.5 and
        // cardsNum is 1. Each card is then 1032 / 1.3 = 793 pixels wide.
        double smallTileWidth = (listWidth / (cardsNum + 0.3));
        mCardWidth = (int) smallTileWidth;
    }

    public void bindData(final RoutesGroup routesGroup, final int position) {
        if (mProgressWheel != null) {
            mProgressWheel.setVisibility(View.GONE);
        }
        // A failed group shows only the error panel, and tapping it asks the group to load page 1
        // again. The early return leaves the adapter on whatever group it had before.
        if (routesGroup.isFailed()) {
            mErrorLayout.setVisibility(View.VISIBLE);
            mGalleryLayout.setVisibility(View.GONE);
            mErrorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    routesGroup.loadPage(1);
                }
            });

            return;
        }
        mErrorLayout.setVisibility(View.GONE);
        mGalleryLayout.setVisibility(View.VISIBLE);
        mAdapter.setGroup(routesGroup);
        // The adapter's row label is two less than the position given here: position 5 logs "vrow:
        // 3" for item events, while the Show All click below logs "vrow: 5".
        mAdapter.setPosition(position - 2);
        // A full refresh is used because the group object may be new, or its route list may have
        // changed size.
        mAdapter.notifyDataSetChanged();
        // The expand control only shows when the group has routes, and the touch delegate below
        // depends on this visibility.
        if (routesGroup.getRoutes().size() > 0) {
            mExpandText.setVisibility(View.VISIBLE);
        } else {
            mExpandText.setVisibility(View.GONE);
        }
        loadTitleSubtitle(routesGroup);

        // Only groups with content log a Show event; user search groups have no content.
        if (routesGroup.getGroup().getContent() != null) {
            Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Show, "Row " + TileGallery.this.getAdapterPosition());
        }

        if (mExpandText.getVisibility() == View.VISIBLE) {
            // Grows the expand control's touch area by 100 pixels on each side, using its current
            // layout bounds, and routes those touches from the gallery layout; when the control is
            // hidden, the delegate is cleared.
            TouchDelegate expand = new TouchDelegate(new Rect(
                    mExpandText.getLeft() - 100,
                    mExpandText.getTop() - 100,
                    mExpandText.getRight() + 100,
                    mExpandText.getBottom() + 100
            ), mExpandText);
            mGalleryLayout.setTouchDelegate(expand);
        } else {
            mGalleryLayout.setTouchDelegate(null);
        }

        // The listener is replaced on every bind so it captures the current group and position; a
        // negative position logs the press with a null row label.
        mExpandText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String categoryId = routesGroup.getGroup().getRecommended().id;
                String vrow = null;
                if (position >= 0) {
                    vrow = "vrow: " + (position);
                }
                Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Horizontal routes list - Show All", categoryId, vrow);

                InspirationFragment.showRoutes(getContext(), routesGroup, false);
            }
        });

        correctMargins(-1);
    }

    private void loadTitleSubtitle(RoutesGroup routesGroup) {
        // Groups with content get their title from the server data. A curated name is set first,
        // and a recommended title, when present, overwrites it because it is applied afterwards.
        if (routesGroup.getGroup().getContent() != null) {
            if (mRecyclerWrapper != null) {
                mRecyclerWrapper.setVisibility(View.VISIBLE);
            }
            if (routesGroup.getGroup().isCurated()) {
                mMatchedText.setText(routesGroup.getGroup().getCurated().name);
            }
            if (routesGroup.getGroup().isRecommended() && routesGroup.getGroup().getRecommended().title != null) {
                Pair<String, String> titleSubtitle = getTitleSubtitle(routesGroup.getGroup().getRecommended().title);
                mMatchedText.setText(titleSubtitle.first);
                if (mLocationAreaText != null) {
                    mLocationAreaText.setText(titleSubtitle.second);
                }
            }
        } else {
            // User generated search category
            if (routesGroup.getRoutes().size() == 0) {
                // An empty search result shows the no-results text and hides the card strip
                // entirely.
                mMatchedText.setText(R.string.discovery_no_matching_results);
                if (mRecyclerWrapper != null) {
                    mRecyclerWrapper.setVisibility(View.GONE);
                }
            } else {
                mMatchedText.setText(R.string.discovery_matching_results);
                if (mRecyclerWrapper != null) {
                    mRecyclerWrapper.setVisibility(View.VISIBLE);
                }
                if (mLocationAreaText != null) {
                    mLocationAreaText.setText(R.string.discovery_map_location);
                }
            }
        }
    }

    // Splits "{title} - {subtitle}" into the title and the subtitle with its first letter upper-cased
    private Pair<String, String> getTitleSubtitle(String format) {
        // Example: "Walks - near town" gives ("Walks", "Near town"). Text without " - " returns
        // the whole string with an empty subtitle. Only the first " - " splits, so any later one
        // stays in the subtitle.
        int separator = format.indexOf(" - ");
        if (separator < 0) {
            return new Pair<>(format, "");
        }
        String title = format.substring(0, separator);
        String subtitle = format.substring(separator + 3, format.length());

        String result = subtitle.isEmpty() ? subtitle : subtitle.substring(0, 1).toUpperCase() + subtitle.substring(1);
        return new Pair<>(title, result);
    }

    public TileGalleryAdapter getAdapter() {
        return mAdapter;
    }

    public void loadPlaceholder(RoutesGroup routesGroup) {
        // Clears the group's own route list in place, so this RoutesGroup stays empty for every
        // holder of it until its page loads, and the adapter shows no cards.
        routesGroup.getRoutes().clear();
        mAdapter.setGroup(routesGroup);
        mAdapter.notifyDataSetChanged();
        mExpandText.setVisibility(View.GONE);
        // Both branches show the progress wheel, which bindData hides again; only groups with
        // content get their title here, while search groups just have their area text cleared.
        if (routesGroup.getGroup().getContent() != null) {
            loadTitleSubtitle(routesGroup);
            if (mProgressWheel != null) {
                mProgressWheel.setVisibility(View.VISIBLE);
            }
        } else {
            mLocationAreaText.setText(null);
            if (mProgressWheel != null) {
                mProgressWheel.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Item offsets depend on the list margins, so they are invalidated to be recomputed for
        // the new configuration.
        mRecyclerView.invalidateItemDecorations();
        correctMargins(newConfig != null ? newConfig.screenWidthDp : -1);
    }

    private void correctMargins(int screenWidthDp) {
        int outerMarginsSize = ScreenUtils.getListMargins(getContext(), screenWidthDp);
        if (mMatchedText != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mMatchedText.getLayoutParams();
            // The title takes the outer margin only on its left, matching the left offset the
            // decoration gives the first card.
            params.setMargins(outerMarginsSize, 0, 0, 0);
            if (ScreenUtils.isTablet()) {
                mMatchedText.setPadding(0, ScreenUtils.dp(8), 0, 0);
            }
            mMatchedText.setLayoutParams(params);
        }
        if (mExpandText != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mExpandText.getLayoutParams();
            // The expand text keeps a fixed dp(16) gap on its left and the outer margin on its
            // right.
            params.setMargins(ScreenUtils.dp(16), 0, outerMarginsSize, 0);
            mExpandText.setLayoutParams(params);
        }
        if (mLocationAreaText != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLocationAreaText.getLayoutParams();
            params.setMargins(outerMarginsSize, 0, outerMarginsSize, 0);
            mLocationAreaText.setLayoutParams(params);
        }
    }
}
