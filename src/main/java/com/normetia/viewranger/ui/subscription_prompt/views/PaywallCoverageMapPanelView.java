/*
 * Shows a coverage-map panel: a full-screen background image, a title, body text and a second
 * image, each taken from the model's coverageMapPanel only when present. Both images are fetched
 * asynchronously through resize URLs sized to the screen, asking for WebP on API 17 and above, and
 * are set on the main thread. The constructor offsets the scroll view below the toolbar
 * placeholder.
 */
package com.normetia.viewranger.ui.subscription_prompt.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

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

public class PaywallCoverageMapPanelView extends PaywallPanelBaseView {
    private TextView title;
    private TextView body;
    private NestedScrollView mScrollView;

    private UrlImageView backgroundImage;
    private UrlImageView image;

    public PaywallCoverageMapPanelView(Context context) {
        super(context, R.layout.paywall_panel_coverage_map, "PANEL_COVERAGE_MAP");

        backgroundImage = (UrlImageView) findViewById(R.id.background);
        image = (UrlImageView) findViewById(R.id.image);
        title = (TextView) findViewById(R.id.title);
        body = (TextView) findViewById(R.id.body);
        mScrollView = (NestedScrollView) findViewById(R.id.scrollView);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mScrollView.getLayoutParams();
        params.topMargin = getToolBarPlaceholderHeight();
        mScrollView.setLayoutParams(params);
    }

    @Override
    protected void bindData(PaywallEmbeddedModel.PaywallPanelModel model) {
        // The API level decides whether both image URLs request WebP, which happens only at level
        // 17 and above.
        int api = Build.VERSION.SDK_INT;
        if (model == null || model.coverageMapPanel == null) return;
        if (backgroundImage != null
                && model.coverageMapPanel.backgroundImage != null
                && model.coverageMapPanel.backgroundImage.url != null) {
            try {
                ThumborUrlBuilder builder = ImageUtils.getImageUrlBuilder(model.coverageMapPanel.backgroundImage.url);
                if (api >= 17) {
                    builder.filter(ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.WEBP));
                }
                // The background is scaled to the screen's largest dimension in width, with height
                // 0 so the height follows the aspect ratio. fitIn keeps the whole image within
                // those bounds.
                int largestSize = ScreenUtils.getLargestSize();

                builder.resize(largestSize, 0);
                builder.fitIn();
                ImageService.getService().loadBitmap(builder.toUrl())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Bitmap>() {
                            @Override
                            public void call(final Bitmap drawable) {
                                if (drawable != null) {
                                    // A null bitmap is skipped, so a failed load leaves whatever
                                    // image the view already had.
                                    backgroundImage.setImageBitmap(drawable);
                                }
                            }
                        });
            } catch (IllegalArgumentException e) {
                // If building the URL or starting the load throws IllegalArgumentException, the
                // background is cleared.
                backgroundImage.setImageBitmap(null);
            }
        }
        // The title and body are only switched to visible, never hidden, so absent text leaves
        // each view in its layout state.
        if (title != null && model.coverageMapPanel.title != null) {
            title.setVisibility(View.VISIBLE);
            title.setText(model.coverageMapPanel.title);
        }
        if (body != null && model.coverageMapPanel.bodyText != null && model.coverageMapPanel.bodyText.string != null) {
            body.setVisibility(View.VISIBLE);
            body.setText(model.coverageMapPanel.bodyText.string);
        }
        if (image != null && model.coverageMapPanel.image != null && model.coverageMapPanel.image.url != null) {
            // The image view becomes visible before loading starts. It stays visible, possibly
            // empty, if the load fails or the catch clears it.
            image.setVisibility(View.VISIBLE);
            try {
                ThumborUrlBuilder builder = ImageUtils.getImageUrlBuilder(model.coverageMapPanel.image.url);
                //constrained according device screen largest size, but for smaller sizes
                int largestSize = ScreenUtils.getSmallestSize();
                // Width is the smaller screen dimension and height 0 keeps the aspect ratio.
                builder.resize(largestSize, 0);
                builder.fitIn();
                if (api >= 17) {
                    builder.filter(ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.WEBP));
                }
                ImageService.getService().loadBitmap(builder.toUrl())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Bitmap>() {
                            @Override
                            public void call(final Bitmap drawable) {
                                if (drawable != null) {
                                    // The qualified this selects the panel's image field from
                                    // inside the callback.
                                    PaywallCoverageMapPanelView.this.image.setImageBitmap(drawable);
                                }
                            }
                        });
            } catch (IllegalArgumentException e) {
                image.setImageBitmap(null);
            }
        }
    }

}
