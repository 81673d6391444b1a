/*
 * Holds a list row that shows a native ad taken from a Group. If the group's ad already carries a
 * loaded NativeAd, bindData renders it at once. Otherwise it requests one through MoPubNative, and
 * the listener either renders it or collapses the row. The ad layout is inflated for the current
 * orientation and rebuilt when the orientation changes, and the adDetails field records which ad
 * the holder is bound to, so callbacks from an earlier binding only cache their result and don't
 * touch the view.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.tiles;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.util.Pair;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.Group;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.NativeImageHelper;
import com.mopub.nativeads.NativeRendererHelper;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.StaticNativeAd;

public class TileAds extends BaseTile
{

    /**
     * Chosen at creation; in the route collection screen the card drops its spacer, shadow,
     * background and side margins.
     */
    private final ScreenToShowAd screen;
    /**
     * The same LinearLayout passed to the superclass as itemView; the inflated ad layout is its
     * only child.
     */
    private ViewGroup frame = null;
    private View adView;
    private UrlImageView mainImageView;

    /**
     * Orientation and layout id of the ad view that was built last, -1 before the first build.
     * updateView compares against orientation to decide whether to inflate again.
     */
    private int orientation = -1;
    private int layoutResource = -1;

    public enum ScreenToShowAd
    {
        SHOW_IN_DISCOVERY,
        SHOW_IN_ROUTE_COLLECTION,
    }

    private TileAds(ScreenToShowAd screen, ViewGroup itemView)
    {
        super(itemView);

        this.frame = itemView;
        this.screen = screen;
    }

    /**
     * The item view is a bare LinearLayout. Its layout params are set here, before any bind,
     * because hideAd reads and changes getLayoutParams() and relies on them being present.
     */
    public static TileAds newInstance(ViewGroup parent, ScreenToShowAd screen)
    {
        final TileAds holder = new TileAds(screen, new LinearLayout(parent.getContext()));

        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.frame.setLayoutParams(params);

        return holder;
    }

    /**
     * The ad the holder is currently bound to. The load listeners compare it by identity with the
     * ad they were created for, so they can ignore results that arrive after the row was rebound.
     */
    Group.GroupAd adDetails = null;

    /**
     * The group is expected to carry an ad. The row is made visible first, because a recycled
     * holder may have been collapsed by an earlier failed load. adDetails is assigned before any
     * request, so the listener's identity check sees the new binding.
     */
    public void bindData(final Group data)
    {
        Group.GroupAd newDetails = data.getAd();
        hideAd(false);
        adDetails = newDetails;

        // A NativeAd cached on the ad details, for example from an earlier load for this same
        // group, is rendered without a new request.
        if (adDetails.moPubInfo != null)
        {
            updateView(null);
        }
        else
        {
            createAdAlternative(newDetails);
        }
    }

    /**
     * Passing true collapses the row: it is hidden and its height is set to 1. Passing false
     * restores it to visible with wrap_content height.
     */
    void hideAd(boolean set)
    {
        if (set)
        {
            frame.setVisibility(View.GONE);
            ViewGroup.LayoutParams layoutParams = frame.getLayoutParams();
            layoutParams.height = 1;
            frame.setLayoutParams(layoutParams);
            return;
        }
        frame.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = frame.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        frame.setLayoutParams(layoutParams);
    }

    /**
     * Blanks the current content first, so a recycled row shows no stale ad while the request is
     * in flight.
     */
    private void createAdAlternative(final Group.GroupAd adDetails)
    {
        clearView();

        MoPubNative.MoPubNativeNetworkListener moPubNativeNetworkListener = new MoPubNative.MoPubNativeNetworkListener()
        {
            @Override
            public void onNativeLoad(NativeAd ad)
            {
                // The result is stored on the ad details even if the holder has moved on, so a
                // later bind of the same group renders it without another request.
                adDetails.moPubInfo = ad;
                if (TileAds.this.adDetails != adDetails)
                    return;

                updateView(null);
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode)
            {
                // The cache is cleared on failure, but the row collapses only if it is still bound
                // to this ad.
                adDetails.moPubInfo = null;

                if (TileAds.this.adDetails != adDetails)
                    return;
                hideAd(true);
            }
        };
        RequestParameters requestParameters = new RequestParameters.Builder().build();
        MoPubNative moPubNative = new MoPubNative(getContext(), adDetails.unitId, moPubNativeNetworkListener);

        MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(null);

        moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);

        moPubNative.makeRequest(requestParameters);
    }

    private Pair<Integer, View> createAdView(int orientation, Configuration configuration)
    {
        LayoutInflater inflater = ((Activity) frame.getContext()).getLayoutInflater();
        // Tablets always use the landscape layout; phones use it only in landscape.
        int layoutToUSe = orientation == Configuration.ORIENTATION_LANDSCAPE || ScreenUtils.isTablet()
                ? R.layout.inspiration_tiles_ads_landscape
                : R.layout.inspiration_tiles_ads_portrait;
        // Inflated with attachToRoot false; updateView adds it to the frame after clearing the old
        // child. The field is assigned here, as is mainImageView below, which updateView relies
        // on.
        adView = inflater.inflate(layoutToUSe, frame, false);

        mainImageView = (UrlImageView) adView.findViewById(R.id.adsImage);
        // The main image keeps a fixed width-to-height ratio.
        mainImageView.setAspectRatio(1.9138755f);

        ImageView iconView = (ImageView) adView.findViewById(R.id.adsIcon);
        ViewGroup.LayoutParams iconLayout = iconView.getLayoutParams();
        TextView titleTextView = (TextView) adView.findViewById(R.id.adsTitle);
        TextView descriptionTextView = (TextView) adView.findViewById(R.id.adsDescription);
        LinearLayout.LayoutParams descriptionLayout = (LinearLayout.LayoutParams) descriptionTextView.getLayoutParams();
        View actionButton = adView.findViewById(R.id.adsButton);
        LinearLayout.LayoutParams actionButtonLayout = (LinearLayout.LayoutParams) actionButton.getLayoutParams();

        if (this.screen == ScreenToShowAd.SHOW_IN_ROUTE_COLLECTION)
        {
            View spacer = adView.findViewById(R.id.spacer);
            spacer.setVisibility(View.GONE);

            adView.setBackgroundColor(Color.TRANSPARENT);
            View shadow_view = adView.findViewById(R.id.shadow_view);
            shadow_view.setVisibility(View.GONE);
        }

        // Correct the card margins
        View cardView = adView.findViewById(R.id.ad_card);
        LinearLayout.LayoutParams cardLayoutParams = (LinearLayout.LayoutParams) cardView.getLayoutParams();
        // The route collection card sits edge to edge. Elsewhere the margins come from the list
        // margins for the current screen width in dp.
        int cardMargin = this.screen == ScreenToShowAd.SHOW_IN_ROUTE_COLLECTION
                ? 0
                : ScreenUtils.getListMargins(getContext(), configuration.screenWidthDp);
        cardLayoutParams.leftMargin = cardMargin;
        cardLayoutParams.rightMargin = cardMargin;
        cardView.setLayoutParams(cardLayoutParams);

        // The large-tablet branch is checked first, so it wins whenever both checks hold. Each
        // branch sizes the icon, title and spacing differently for portrait and other
        // orientations.
        if (ScreenUtils.isLargeTablet())
        {
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                iconLayout.width = ScreenUtils.dp(36);
                iconLayout.height = iconLayout.width;
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

                descriptionLayout.topMargin = ScreenUtils.dp(10);
                actionButtonLayout.topMargin = ScreenUtils.dp(16);
            }
            else
            {
                iconLayout.width = ScreenUtils.dp(40);
                iconLayout.height = iconLayout.width;
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                descriptionLayout.topMargin = ScreenUtils.dp(14);
                actionButtonLayout.topMargin = ScreenUtils.dp(20);
                actionButton.setMinimumHeight(ScreenUtils.dp(36));
            }

            iconView.setLayoutParams(iconLayout);
            descriptionTextView.setLayoutParams(descriptionLayout);
            actionButton.setLayoutParams(actionButtonLayout);
        }
        else if (ScreenUtils.isTablet())
        {
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                iconLayout.width = ScreenUtils.dp(36);
                iconLayout.height = iconLayout.width;
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.quaternary_textsize));
            }
            else
            {
                iconLayout.width = ScreenUtils.dp(40);
                iconLayout.height = iconLayout.width;
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                descriptionLayout.topMargin = ScreenUtils.dp(10);
                actionButtonLayout.topMargin = ScreenUtils.dp(16);
            }

            iconView.setLayoutParams(iconLayout);
            descriptionTextView.setLayoutParams(descriptionLayout);
            actionButton.setLayoutParams(actionButtonLayout);
        }

        // The layout id is returned along with the view, so updateView can tell whether the
        // landscape layout is in use when setting the title's line count.
        return new Pair<>(layoutToUSe, adView);
    }

    /**
     * Some of these views may be absent from the inflated layout, hence the null checks. The
     * button is hidden until updateView fills in an ad and shows it again.
     */
    private void clearView()
    {
        if (mainImageView != null)
            mainImageView.setImageBitmap(null);

        if (adView == null)
            return;

        TextView titleTextView = (TextView) adView.findViewById(R.id.adsMainTitle);
        if (titleTextView != null)
            titleTextView.setText("");
        titleTextView = (TextView) adView.findViewById(R.id.adsTitle);
        if (titleTextView != null)
            titleTextView.setText("");
        TextView descriptionTextView = (TextView) adView.findViewById(R.id.adsDescription);
        if (descriptionTextView != null)
            descriptionTextView.setText("");

        ImageView iconView = (ImageView) adView.findViewById(R.id.adsIcon);
        if (iconView != null)
            iconView.setImageBitmap(null);

        View actionButton = adView.findViewById(R.id.adsButton);
        if (actionButton != null)
            actionButton.setVisibility(View.GONE);
    }

    /**
     * A null configuration, as passed by bindData and the load listener, falls back to the current
     * resources configuration. If adDetails has no NativeAd, only the layout is (re)built and its
     * fields stay empty.
     */
    private void updateView(Configuration configuration)
    {
        if (configuration == null)
            configuration = getContext().getResources().getConfiguration();

        final int orientation = configuration.orientation;

        // Inflates again on first use or when the orientation differs from the one the current
        // view was built for. Otherwise the existing view is reused and only its content is
        // refilled.
        if (adView == null || orientation != this.orientation)
        {
            // rebuild the ad layout for the current orientation
            Pair<Integer, View> pair = createAdView(orientation, configuration);
            final View adView = pair.second;
            this.layoutResource = pair.first;
            frame.removeAllViews();
            frame.addView(adView);
            this.orientation = orientation;
        }

        NativeAd nativeAd = adDetails.moPubInfo;

        if (nativeAd != null)
        {
            final StaticNativeAd staticNativeAd = (StaticNativeAd) nativeAd.getBaseNativeAd();

            // One listener is shared by the image, icon and button. It logs a press with the
            // adapter position and the ad id, then passes the click on to the native ad.
            final View.OnClickListener onClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Analytics.logEvent(Analytics.Category.Discover, Analytics.Action.Press, "Row " + TileAds.this.getAdapterPosition(), adDetails.id, "Ad");
                    staticNativeAd.handleClick(null);
                }
            };

            final TextView mainTitle = ((TextView) adView.findViewById(R.id.adsMainTitle));
            // Uses the ad's "vr_title" extra as the heading when present, and "Ad" otherwise.
            mainTitle.setText(staticNativeAd.getExtra("vr_title") != null ? staticNativeAd.getExtra("vr_title").toString() : "Ad");

            ImageView promotionLogo = (ImageView) adView.findViewById(R.id.promotionLogo);
            if (promotionLogo != null)
            {
                // The promotion logo shows only when the "vr_title" extra contains the word
                // checked here, compared in lower case.
                if (staticNativeAd.getExtra("vr_title") != null && staticNativeAd.getExtra("vr_title").toString().toLowerCase().contains("viewranger"))
                    promotionLogo.setVisibility(View.VISIBLE);
                else
                    promotionLogo.setVisibility(View.GONE);
            }

            final TextView titleTextView = ((TextView) adView.findViewById(R.id.adsTitle));
            titleTextView.setText(staticNativeAd.getTitle());

            final TextView descriptionTextView = ((TextView) adView.findViewById(R.id.adsDescription));
            descriptionTextView.setText(staticNativeAd.getText());

            // The old image is cleared before the new URL loads, so a recycled row doesn't briefly
            // show the previous ad's picture.
            mainImageView.setImageBitmap(null);
            mainImageView.setOnClickListener(onClickListener);
            if (staticNativeAd.getMainImageUrl() != null)
            {
                mainImageView.setVisibility(View.VISIBLE);
                mainImageView.setImageUrl(staticNativeAd.getMainImageUrl(), ScreenUtils.getSmallestSize(), 0);
            }
            else
            {
                mainImageView.setVisibility(View.GONE);
            }

            // required privacy information icon
            NativeRendererHelper.addPrivacyInformationIcon((ImageView) adView.findViewById(R.id.adsPrivacy),
                    staticNativeAd.getPrivacyInformationIconImageUrl(), staticNativeAd.getPrivacyInformationIconClickThroughUrl());

            // In the landscape layout the title gets exactly 2 lines when an icon is shown, and
            // between 1 and 2 lines without one.
            final ImageView iconImageView = (ImageView) adView.findViewById(R.id.adsIcon);
            if (staticNativeAd.getIconImageUrl() != null)
            {
                iconImageView.setVisibility(View.VISIBLE);
                if (layoutResource == R.layout.inspiration_tiles_ads_landscape)
                {
                    titleTextView.setLines(2);
                }
                iconImageView.setBackgroundColor(ContextCompat.getColor(getContext(), android.support.wearable.R.color.white));
                iconImageView.setOnClickListener(onClickListener);
                // The tag records whether the icon has already been rounded; false means it still
                // needs rounding after the image loads.
                iconImageView.setTag(new Boolean(false));
                NativeImageHelper.loadImageView(staticNativeAd.getIconImageUrl(), iconImageView);

                // rounds the icon corners once the bitmap has been loaded
                ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        // The image loads asynchronously, so each layout pass checks for a loaded
                        // BitmapDrawable. On the first hit it sets the tag to true and replaces
                        // the drawable with a rounded copy with a 6-pixel corner radius; the tag
                        // then stops later passes from rounding it again.
                        if (!((Boolean) iconImageView.getTag()) && iconImageView.getDrawable() != null && iconImageView.getDrawable() instanceof BitmapDrawable &&
                                ((BitmapDrawable) iconImageView.getDrawable()).getBitmap() != null)
                        {
                            iconImageView.setTag(new Boolean(true));
                            RoundedBitmapDrawable squishedDrawable = RoundedBitmapDrawableFactory.create(getContext().getResources(),
                                    ((BitmapDrawable) iconImageView.getDrawable()).getBitmap());
                            squishedDrawable.setCornerRadius(6);
                            iconImageView.setImageDrawable(squishedDrawable);
                        }
                    }
                };

                iconImageView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                iconImageView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                // Asks for a layout pass, so the listener gets a chance to run once the icon image
                // is in place.
                iconImageView.requestLayout();
            }
            else
            {
                iconImageView.setVisibility(View.GONE);
                if (layoutResource == R.layout.inspiration_tiles_ads_landscape)
                {
                    // setLines(1) fixes both the minimum and maximum to 1, and setMaxLines(2) then
                    // raises the maximum, leaving 1 to 2 lines.
                    titleTextView.setLines(1);
                    titleTextView.setMaxLines(2);
                }
            }

            Button button = ((Button) adView.findViewById(R.id.adsButton));
            // Shown again here because clearView hides it while a new ad is loading.
            button.setVisibility(View.VISIBLE);
            button.setText(staticNativeAd.getCallToAction());
            button.setOnClickListener(onClickListener);
        }

    }

    /**
     * Passes the new configuration on, so the orientation check uses it rather than the resources,
     * which may still hold the old values. The layout is rebuilt only if the orientation changed,
     * and the content is refilled either way.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        updateView(newConfig);
    }

}
