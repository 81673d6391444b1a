/*
 * Binds one curated route group into a list row: a wide cover image that opens the group's routes,
 * an optional title, and an author line with an avatar. newInstance inflates the row layout, and
 * the constructor looks up the views, sizes the image and applies the margins. bindData fills the
 * views but does nothing when the same group object is bound again. Margins are reapplied after
 * each bind and whenever the configuration changes.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.tiles;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.ui.main.tabs.inspiration.InspirationFragment;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.RoutesGroup;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;

public class TileCurated extends BaseTile  {
    private final UrlImageView authorImage;
    private final TextView authorText;
    private LinearLayout mParentView;
    private RoutesGroup mGroup;
    private UrlImageView mImage;
    private TextView mText;
    private View mSpacer;


    public static TileCurated newInstance(ViewGroup viewGroup) {
        View view = ((Activity) viewGroup.getContext()).getLayoutInflater().inflate(R.layout.inspiration_tiles_curated_item, viewGroup, false);

        return new TileCurated(view);
    }

    public TileCurated(View view) {
        super(view);

        itemView.findViewById(R.id.rootView);

        mParentView = itemView.findViewById(R.id.parent_view);
        mImage = itemView.findViewById(R.id.imageView);
        // The image is widened to ScreenUtils.getLargestSize() and filled with a green placeholder
        // colour, so the row is full width before any URL has loaded.
        mImage.getLayoutParams().width = ScreenUtils.getLargestSize();
        mImage.setImageDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.greenPlaceholder)));
        mText = itemView.findViewById(R.id.title_text);

        authorImage = itemView.findViewById(R.id.author_image);
        // On tablets the author avatar is enlarged to a dp(60) square, the same size requested
        // when bindData loads the avatar URL.
        if (ScreenUtils.isTablet()) {
            ViewGroup.LayoutParams layoutParams = authorImage.getLayoutParams();
            layoutParams.width = layoutParams.height = ScreenUtils.dp(60);
            authorImage.setLayoutParams(layoutParams);

        }
        authorText = itemView.findViewById(R.id.author_text);
        mSpacer = itemView.findViewById(R.id.spacer);

        // Passes -1 because no configuration width is known yet; onConfigurationChanged passes the
        // new screenWidthDp instead.
        correctMargins(-1);

    }

    public void bindData(final RoutesGroup routesGroup) {
        // This is an identity check: rebinding the same RoutesGroup instance leaves the current
        // image and listeners untouched, so the picture is not reloaded.
        if (routesGroup == mGroup) {
            return;
        }
        mGroup = routesGroup;
        // Clearing the bitmap first stops a recycled row from showing the previous group's picture
        // while the new URL loads.
        mImage.setImageBitmap(null);
        mImage.setImageUrl(routesGroup.getGroup().getCurated().image, ScreenUtils.getSmallestSize(), 0);
        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String categoryId = routesGroup.getGroup().getId();
                // The Press event is only logged when the group has an id, but the tap opens the
                // routes either way.
                if (categoryId != null) {
                    Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Row " + TileCurated.this.getAdapterPosition(), categoryId, "Curated_With_Image");
                }
                InspirationFragment.showRoutes(getContext(), routesGroup, false);
            }
        });
        mText.setVisibility(View.GONE);
        String title = routesGroup.getGroup().getCurated().name;
        // A null or empty title keeps the title view gone, so no blank line is reserved.
        if (title != null && title.length() > 0) {
            mText.setVisibility(View.VISIBLE);
            mText.setText(title);
        } else {

            mText.setVisibility(View.GONE);
        }

        User author = mGroup.getGroup().getCurated().getAuthor();

        if (author != null) {
            authorImage.setVisibility(View.VISIBLE);
            // Each bind first resets the avatar to the empty-profile icon, so a recycled row never
            // keeps another author's picture when this author has none.
            authorImage.setBackground(null);
            authorImage.setImageResource(R.drawable.ic_profile_empty);
            if (author.hasPicture()) {
                authorImage.setImageUrl(author.picture, ScreenUtils.dp(60), ScreenUtils.dp(60));
            }
            // The localized string holds a "%@" placeholder, which is replaced by the author's
            // full name.
            authorText.setText(getContext().getString(R.string.route_review_publisher).replace("%@", author.getFullName()));
        }
        else {
            // With no author, the text is blanked and the avatar is hidden.
            authorText.setText("");
            authorImage.setVisibility(View.GONE);
        }

        correctMargins(-1);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        correctMargins(newConfig != null ? newConfig.screenWidthDp : -1);
    }

    private void correctMargins(int screenWidthDp) {
        int outerMarginsSize = ScreenUtils.getListMargins(getContext(), screenWidthDp);
        if (mParentView != null) {
            // The cast requires parent_view to sit inside a LinearLayout; any other parent throws
            // ClassCastException here.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mParentView.getLayoutParams();
            params.setMargins(outerMarginsSize, 0, outerMarginsSize, 0);
            if (ScreenUtils.isTablet()) {
                // The tablet-only top padding on the parent and the spacer is set to fixed values,
                // so repeated calls give the same result.
                mParentView.setPadding(0, ScreenUtils.dp(8), 0, 0);
                mSpacer.setPadding(0, ScreenUtils.dp(28), 0, 0);
            }
            mParentView.setLayoutParams(params);
        }
    }
}
