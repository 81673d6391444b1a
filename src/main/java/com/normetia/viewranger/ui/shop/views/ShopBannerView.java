/*
 * Renders one shop banner row, made of an optional background image, a title and a button. update
 * binds the model to the views and installs a click listener that captures that call's model. When
 * tapped, the listener resolves the banner's deep link into an Intent through IntentHelper and
 * starts it from the row's context. If resolution fails, an error details dialog is shown.
 */
package com.normetia.viewranger.ui.shop.views;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.shop.ShopApiBannerModel;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.views.UrlImageView;

import rx.functions.Action1;

public class ShopBannerView extends AbstractModelView<ShopApiBannerModel> {

    UrlImageView mBackground;
    TextView mTitle;
    Button mButton;

    /**
     * Holds the most recently bound banner. It starts null and is set to null again by a null
     * update.
     */
    ShopApiBannerModel mBanner = null;

    public ShopBannerView(Context context, ViewGroup parent) {
        super(context, parent, LayoutInflater.from(context).inflate(R.layout.listitem_shop_banner, parent, false));

        UrlImageView mIcon = (UrlImageView) itemView.findViewById(R.id.icon);
        mBackground = (UrlImageView) itemView.findViewById(R.id.background);
        mTitle = (TextView) itemView.findViewById(R.id.title);
        mButton = (Button) itemView.findViewById(R.id.button);
    }

    @Override
    protected void update(final ShopApiBannerModel model, Object extraData) {
        // This is stored before the null check. A null model clears the reference but leaves the
        // previous text, image and click listener on screen.
        mBanner = model;
        if (model != null) {
            String url = model.background;
            // A missing background URL skips setImageUrl, so the view keeps whatever image it
            // already held.
            if (url != null) {
                mBackground.setImageUrl(url);
            }
            mTitle.setText(mBanner.title);
            mButton.setText(mBanner.buttonText);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The link is read when the tap happens, from the model captured at bind time.
                    // A null link makes the tap do nothing.
                    String deepLink = model.deeplink;
                    if (deepLink != null) {
                        // getDeepLinkIntent returns an Observable. Its emitted Intent is started
                        // with the row's own context, and an emitted error goes to
                        // UnknownErrorDetailsDialog.
                        IntentHelper.getDeepLinkIntent(itemView.getContext(),
                                                       deepLink,
                                                       true,
                                                       Analytics.SourceAction.MapShop,
                                                       false)
                                    .subscribe(new Action1<Intent>() {
                                        @Override
                                        public void call(Intent intent) {
                                            itemView.getContext().startActivity(intent);
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            UnknownErrorDetailsDialog.show(itemView.getContext(), throwable);
                                        }
                                    });
                    }
                }
            });
        }
    }
}
