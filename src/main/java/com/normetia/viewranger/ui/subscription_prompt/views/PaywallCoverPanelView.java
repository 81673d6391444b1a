/*
 * Shows a cover panel: a background image loaded asynchronously from a URL, plus a title, subtitle
 * and body text, each shown only when the model's coverPanel provides it. The constructor pushes
 * the scroll view below the toolbar placeholder using the base class's height.
 */
package com.normetia.viewranger.ui.subscription_prompt.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.ImageService;
import com.normetia.viewranger.network.api.models.subscriptions.PaywallEmbeddedModel;
import com.normetia.viewranger.ui.utils.ImageUtils;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.squareup.pollexor.ThumborUrlBuilder;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PaywallCoverPanelView extends PaywallPanelBaseView {
    private TextView title;
    private TextView subTitle;
    private TextView body;
    private UrlImageView backgroundImage;

    public PaywallCoverPanelView(Context context) {
        super(context, R.layout.paywall_panel_cover, "PANEL_COVER");
        backgroundImage = (UrlImageView) findViewById(R.id.background);
        title = (TextView) findViewById(R.id.title);
        subTitle = (TextView) findViewById(R.id.subtitle);
        body = (TextView) findViewById(R.id.body);
        NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) scrollView.getLayoutParams();
        params.topMargin = getToolBarPlaceholderHeight();
        scrollView.setLayoutParams(params);
    }

    @Override
    protected void bindData(PaywallEmbeddedModel.PaywallPanelModel model) {
        if (model == null || model.coverPanel == null) return;
        if (backgroundImage != null
                && model.coverPanel.backgroundImage != null
                && model.coverPanel.backgroundImage.url != null) {
            try {
                // An IllegalArgumentException raised while building the URL or starting the load
                // clears the background instead of propagating.
                ThumborUrlBuilder builder = ImageUtils.getImageUrlBuilder(model.coverPanel.backgroundImage.url);
                // The bitmap is delivered on the main thread so the view can be touched. A null
                // bitmap is ignored, leaving the current image in place.
                ImageService.getService().loadBitmap(builder.toUrl())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Bitmap>() {
                            @Override
                            public void call(final Bitmap drawable) {
                                if (drawable != null) {
                                    backgroundImage.setImageBitmap(drawable);
                                }
                            }
                        });
            } catch (IllegalArgumentException e) {
                backgroundImage.setImageBitmap(null);
            }
        }
        // These views are only ever made visible here, never hidden, so a missing field leaves the
        // view as the layout defines it.
        if (title != null && model.coverPanel.title != null) {
            title.setVisibility(View.VISIBLE);
            title.setText(model.coverPanel.title);
        }
        if (subTitle != null && model.coverPanel.subTitle != null) {
            subTitle.setVisibility(View.VISIBLE);
            subTitle.setText(model.coverPanel.subTitle);

        }
        if (body != null && model.coverPanel.bodyText != null && model.coverPanel.bodyText.string != null) {
            body.setVisibility(View.VISIBLE);
            body.setText(model.coverPanel.bodyText.string);
        }
    }
}
