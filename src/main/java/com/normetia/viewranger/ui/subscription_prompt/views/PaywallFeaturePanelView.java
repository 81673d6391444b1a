/*
 * Fills a feature panel of the subscription prompt from a panel model: an optional full-size
 * background image, a title, body text, a bulleted list and a foreground image, and then picks the
 * text colours. Both images are fetched as bitmaps through ImageService from Thumbor URLs and set
 * on the main thread when they arrive, so bindData returns before they appear. Whether a
 * background was requested is passed to applyLightTheme at the end of bindData, which sets the
 * title and body colours. The scroll view is pushed down by the toolbar height that the base class
 * computes.
 */
package com.normetia.viewranger.ui.subscription_prompt.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.ImageService;
import com.normetia.viewranger.network.api.models.subscriptions.PaywallEmbeddedModel;
import com.normetia.viewranger.ui.utils.ImageUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.squareup.pollexor.ThumborUrlBuilder;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PaywallFeaturePanelView extends PaywallPanelBaseView {

    private UrlImageView backgroundImage;
    private UrlImageView image;
    private TextView title;
    private TextView body;
    private LinearLayout bulletPoints;
    private NestedScrollView mScrollView;

    /**
     * Read by applyLightTheme and addBulletPointsUI; while it is false, as it starts, the title,
     * body and bullet text are drawn white.
     */
    private boolean mLightTheme = false;

    public PaywallFeaturePanelView(Context context) {
        super(context, R.layout.paywall_panel_feature, "PANEL_FEATURE");
        backgroundImage = (UrlImageView) findViewById(R.id.background);
        image = (UrlImageView) findViewById(R.id.image);
        title = (TextView) findViewById(R.id.title);
        body = (TextView) findViewById(R.id.body);
        bulletPoints = (LinearLayout)findViewById(R.id.bulletPoints);

        // The cast assumes the layout puts the scroll view inside a FrameLayout; the top margin
        // keeps its content below the status bar and action bar space.
        mScrollView = (NestedScrollView)findViewById(R.id.scrollView);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mScrollView.getLayoutParams();
        params.topMargin = getToolBarPlaceholderHeight();
        mScrollView.setLayoutParams(params);
    }

    /**
     * Text is white unless the light theme is on and no background was requested, and then it uses
     * textPrimary. For example, lightTheme true with hasBackground false gives textPrimary, while
     * lightTheme true with hasBackground true gives white.
     */
    private void applyLightTheme(boolean lightTheme, boolean hasBackground) {
        int textColor = (!lightTheme || hasBackground)?android.support.wearable.R.color.white:R.color.textPrimary;
        body.setTextColor(body.getContext().getResources().getColor(textColor));
        title.setTextColor(title.getContext().getResources().getColor(textColor));

        int shadowColor = !lightTheme || hasBackground? Color.BLACK:Color.TRANSPARENT;

        // A shadow is set only in that same case, where shadowColor works out to transparent; in
        // every other case the shadows from the layout are left as they are.
        if (lightTheme && !hasBackground) {
            body.setShadowLayer(0,1,1,shadowColor);
            title.setShadowLayer(0,1,1,shadowColor);
        }
    }

    @Override
    protected void bindData(PaywallEmbeddedModel.PaywallPanelModel newModel) {

        // WebP output from Thumbor is requested only on API 17 and later.
        final boolean canStoreWebp = (Build.VERSION.SDK_INT >= 17);

        boolean hasBackground = false;

        // Without a feature panel nothing is bound, not even the colours.
        if (newModel == null || newModel.featurePanel == null)
            return;

        if (backgroundImage != null && newModel.featurePanel.backgroundImage != null && newModel.featurePanel.backgroundImage.url != null) {
            try {
                ThumborUrlBuilder urlBuilder = ImageUtils.getImageUrlBuilder(newModel.featurePanel.backgroundImage.url);
                if (canStoreWebp)
                    urlBuilder.filter(ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.WEBP));
                // The width is the screen's largest size and the height is 0, so Thumbor keeps the
                // aspect ratio; fitIn keeps the whole image within that box.
                urlBuilder.resize(ScreenUtils.getLargestSize(), 0);
                urlBuilder.fitIn();
                final String url = urlBuilder.toUrl();
                // The bitmap arrives later on the main thread; a null bitmap leaves the current
                // image in place.
                ImageService.getService().loadBitmap(url).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        if (bitmap != null) {
                            backgroundImage.setImageBitmap(bitmap);
                        }
                    }
                });
                // This is set once the load has started, not when it succeeds, so a download that
                // fails still counts as a background for the colours.
                hasBackground = true;

            } catch (IllegalArgumentException e) {
                // If building the URL throws, the background is cleared and hasBackground stays
                // false, so the light-theme colours can apply.
                backgroundImage.setImageBitmap(null);
            }
        }

        // Each view is made visible only when its data is present; otherwise it keeps the
        // visibility from the layout.
        if (title != null && newModel.featurePanel.title != null) {
            title.setVisibility(View.VISIBLE);
            title.setText(newModel.featurePanel.title);
        }

        if (body != null && newModel.featurePanel.bodyText != null && newModel.featurePanel.bodyText.string != null) {
            body.setVisibility(View.VISIBLE);
            body.setText(newModel.featurePanel.bodyText.string);
        }

        // Rows are appended and never removed here, so binding a second model adds a second set of
        // bullet points.
        if (bulletPoints != null && newModel.featurePanel.bodyText != null && newModel.featurePanel.bodyText.getBulletPoints() != null && newModel.featurePanel.bodyText.getBulletPoints().length > 0){
            bulletPoints.setVisibility(View.VISIBLE);
            String[] points = newModel.featurePanel.bodyText.getBulletPoints();
            for (String point : points){
                addBulletPointsUI(point);

            }
        }

        if (image != null && newModel.featurePanel.image != null && newModel.featurePanel.image.url != null){
            image.setVisibility(View.VISIBLE);
            try {
                ThumborUrlBuilder urlBuilder = ImageUtils.getImageUrlBuilder(newModel.featurePanel.image.url);
                urlBuilder.resize(ScreenUtils.getLargestSize(),0);
                urlBuilder.fitIn();
                if (canStoreWebp)
                    urlBuilder.filter(ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.WEBP));
                ImageService.getService().loadBitmap(urlBuilder.toUrl()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        if (bitmap != null) {
                            image.setImageBitmap(bitmap);
                        }
                    }
                });
            } catch (IllegalArgumentException e) {
                // The image view stays visible but empty when its URL cannot be built.
                image.setImageBitmap(null);
            }
        }

        applyLightTheme(mLightTheme, hasBackground);
    }

    /**
     * Inflates one bullet row with a white circle icon, the tertiary text size in pixels and a
     * colour from mLightTheme; a null point adds nothing.
     */
    private void addBulletPointsUI(String point){
        if (point == null) return;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // No parent is given, so the layout attributes on the row's root are dropped and the
        // LinearLayout gives the row default params.
        View view = inflater.inflate(R.layout.listitem_bullet_textview, null);
        TextView tv = (TextView)view.findViewById(R.id.benefits_text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tertiary_textsize));
        tv.setTextColor(ContextCompat.getColor(getContext(), mLightTheme?R.color.textPrimary: android.support.wearable.R.color.white));
        if (mLightTheme) {
            tv.setShadowLayer(0,0,0,0);
        }
        tv.setText(point);
        ImageView imageView = (ImageView)view.findViewById(R.id.bullet);
        imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.white_circle));
        bulletPoints.addView(view);
    }
}
