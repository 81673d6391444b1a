/*
 * Shows feed cards in a RecyclerView, followed by an optional footer row and a one-pixel sentinel
 * row that is always last. The footer shows load-more, a request error or a connection error.
 * getItemViewType derives each row's type from its position and three flags, onCreateViewHolder
 * builds the matching view, and onBindViewHolder either fills a card from its model or makes a
 * footer span every column. The fragment owns the cards and the flags: it calls setModels on
 * refresh, addModels when paging, and the setters as request state changes.
 */
package com.normetia.viewranger.ui.main.tabs.profile.feed;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.feed.FeedItemModel;
import com.normetia.viewranger.ui.main.tabs.profile.feed.views.FeedErrorView;
import com.normetia.viewranger.ui.main.tabs.profile.feed.views.FeedLoadMoreView;
import com.normetia.viewranger.ui.main.tabs.profile.feed.views.cards.FeedBannerView;
import com.normetia.viewranger.ui.main.tabs.profile.feed.views.cards.FeedBaseView;
import com.normetia.viewranger.ui.main.tabs.profile.feed.views.cards.FeedCollectionOfImages;
import com.normetia.viewranger.ui.main.tabs.profile.feed.views.cards.FeedIconMessageView;
import com.normetia.viewranger.ui.main.tabs.profile.feed.views.cards.FeedMessageButtonView;
import com.normetia.viewranger.ui.main.tabs.profile.feed.views.cards.FeedPictureMessageView;
import com.normetia.viewranger.ui.main.tabs.profile.feed.views.cards.FeedReviewView;
import com.normetia.viewranger.ui.main.tabs.profile.feed.views.cards.FeedWhoToFollowView;
import com.normetia.viewranger.ui.main.views.EmptyView;
import com.normetia.viewranger.ui.outdooractive.OAIntentHelper;

import java.util.ArrayList;

public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {

    /**
     * Card positions equal list indices, so row i binds models.get(i).
     */
    private ArrayList<FeedItemModel> models = new ArrayList<>();
    /**
     * Starts true, so a new adapter shows a load-more footer under any cached cards. The footer
     * row exists while any of these three flags is set.
     */
    private boolean canLoadMore = true;
    private boolean hasError = false;
    private boolean hasConnectionError = false;

    private final ProfileFeedsFragment fragment;

    public FeedAdapter(ProfileFeedsFragment fragment, RecyclerView mRecyclerView) {

        this.fragment = fragment;
    }

    /**
     * Appends a page and ignores a null page. Only the new range is announced: with 5 cards and 3
     * new ones this calls notifyItemRangeInserted(5, 3), and the footer and sentinel shift down
     * behind them.
     */
    public void addModels(ArrayList<FeedItemModel> models) {
        if (models == null) {
            return;
        }
        int oldSize = this.models.size();
        this.models.addAll(models);
        notifyItemRangeInserted(oldSize, models.size());
    }

    /**
     * Replaces every card and redraws the whole list. A null argument keeps the current cards
     * instead of clearing them.
     */
    public void setModels(ArrayList<FeedItemModel> models) {
        if (models == null) {
            return;
        }
        this.models.clear();
        this.models.addAll(models);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list rather than a copy, so a caller that edits it bypasses the
     * notify calls.
     */
    public ArrayList<FeedItemModel> getModels() {
        return models;
    }

    /**
     * Types 1 to 6 are the footer and sentinel rows, and 100 to 106 are cards. Any other type gets
     * a zero-height EmptyView, so unknown cards take no space. Types 2 and 4 share the error
     * layout and 3 and 5 the connection-error layout; the pairs differ only in the boolean given
     * to FeedErrorView, and 4 and 5 are the variants used when there are no cards.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView;

        if (viewType == 1) {
            itemView = new FeedLoadMoreView(parent.getContext());
        } else if (viewType == 2) {
            itemView = new FeedErrorView(parent.getContext(), R.layout.listitem_feeds_error, false);
        } else if (viewType == 3) {
            itemView = new FeedErrorView(parent.getContext(), R.layout.listitem_feeds_connection_error, false);
        } else if (viewType == 4) {
            itemView = new FeedErrorView(parent.getContext(), R.layout.listitem_feeds_error, true);
        } else if (viewType == 5) {
            itemView = new FeedErrorView(parent.getContext(), R.layout.listitem_feeds_connection_error, true);
        } else if (viewType == 6) {
            itemView = EmptyView.withHeight(parent.getContext(), 1);
            // This is always the final row; the fragment reads its type 6 as having reached the
            // end of the feed.
            itemView.setTag("lastView");
        } else if (viewType == 100) {
            itemView = new FeedPictureMessageView(parent.getContext());
        } else if (viewType == 101) {
            itemView = new FeedWhoToFollowView(parent.getContext());
        } else if (viewType == 102) {
            itemView = new FeedIconMessageView(parent.getContext());
        } else if (viewType == 103) {
            itemView = new FeedMessageButtonView(parent.getContext());
        } else if (viewType == 104) {
            itemView = new FeedCollectionOfImages(parent.getContext());
        } else if (viewType == 105) {
            itemView = new FeedReviewView(parent.getContext());
        } else if (viewType == 106) {
            itemView = new FeedBannerView(parent.getContext());
        } else {
            itemView = EmptyView.withHeight(parent.getContext(), 0);
        }

        return new ViewHolder(itemView);
    }

    /**
     * Binds by view type. Card types take the model at the same index, footers only adjust their
     * layout, and the sentinel and unknown types need nothing.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        int type = viewHolder.getItemViewType();

        if (type >= 100) {
            if (type == 106) {
                // The fragment redraws all rows when the hidden flag changes. A hidden banner has
                // its child views removed instead of being filled.
                if(!OAIntentHelper.INSTANCE.getOABannerHiddenFlag()){
                    ((FeedBaseView) viewHolder.itemView).setModel(models.get(position));
                } else {
                    ((FeedBaseView) viewHolder.itemView).removeAllViews();
                }
            } else {
                ((FeedBaseView) viewHolder.itemView).setModel(models.get(position));
            }
        } else {
            // Full span stretches a footer across both columns when the grid has two. Only the
            // error footers shown below cards receive the fragment as their retry handler.
            if (type == 2 || type == 3) {
                ((StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams()).setFullSpan(true);
                ((FeedErrorView) viewHolder.itemView).bindData(fragment);
            }

            if (type == 1 || type == 4 || type == 5) {
                ((StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams()).setFullSpan(true);
            }
        }
    }

    /**
     * Positions are checked from the end. The last row is the sentinel, and the row before it is
     * the footer when a flag is set, with hasError winning over hasConnectionError, which wins
     * over canLoadMore. Example: 3 cards with canLoadMore give 5 rows, and positions 3 and 4 yield
     * types 1 and 6. With no cards and hasError the count is 2, so position 0 yields 4.
     */
    @Override
    public int getItemViewType(int position) {

        if (position == getItemCount() - 1) {
            return 6;
        }

        if (position == getItemCount() - 2) {
            if (hasError) {
                return getItemCount() == 2 ? 4 : 2;
            }
            if (hasConnectionError) {
                return getItemCount() == 2 ? 5 : 3;
            }
            if (canLoadMore) {
                return 1;
            }
        }

        // Card type strings map to 100 through 106, and any other string falls through to 0.
        if (models.size() > position) {

            FeedItemModel model = models.get(position);
            if (model.getCardType().equals("PictureWithMessage")) {
                return 100;
            } else if (model.getCardType().equals("WhoToFollow")) {
                return 101;
            } else if (model.getCardType().equals("IconWithMessage")) {
                return 102;
            } else if (model.getCardType().equals("MessageWithButtons")) {
                return 103;
            } else if (model.getCardType().equals("CollectionOfImages")) {
                return 104;
            } else if (model.getCardType().equals("Review")) {
                return 105;
            } else if (model.getCardType().equals("BannerWithText")) {
                return 106;
            }
        }

        return 0;
    }

    @Override
    public int getItemCount() {
        // Counts the cards, plus one footer when any flag is set, plus the sentinel. The result is
        // never below 1.
        return models.size() + (canLoadMore || hasError || hasConnectionError ? 1 : 0) + 1;
    }

    /**
     * The fragment uses this card id as its paging cursor. It is null when there are no cards,
     * which makes the next request start from the top.
     */
    public String getLastModelId() {
        if (models == null || models.size() == 0) {
            return null;
        } else {
            return models.get(models.size() - 1).getCardId();
        }
    }

    /**
     * Like the other two setters, this redraws only when the value actually changes.
     */
    public void setCanLoadMore(boolean canLoadMore) {
        if (this.canLoadMore != canLoadMore) {
            this.canLoadMore = canLoadMore;
            notifyDataSetChanged();
        }
    }

    public void setHasError(boolean hasError) {
        if (this.hasError != hasError) {
            this.hasError = hasError;
            notifyDataSetChanged();
        }
    }

    public void setHasConnectionError(boolean hasConnectionError) {
        if (this.hasConnectionError != hasConnectionError) {
            this.hasConnectionError = hasConnectionError;
            notifyDataSetChanged();
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
