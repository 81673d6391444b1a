/*
 * Promotion lozenge button: inflates lozenge_button at a fixed pixel size and fills in the logo,
 * background image and title from an API model. updateViewWithData logs a "show" event only when
 * the product id changes. It reloads an image only when its URL differs from the one displayed, so
 * calling it repeatedly with the same model does little.
 */
package com.normetia.viewranger.ui.promo_panel;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.PromoPanelApiModel;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.google.android.gms.analytics.ecommerce.Promotion;

public class PromoLozengeView extends FrameLayout
{
    private UrlImageView mLogo;
    private UrlImageView mMapBackground;
    private TextView mName;
    private FrameLayout mParent;
    /**
     * Width in pixels; it caps the title width and sizes the requested background image.
     */
    private int mWidth;
    /**
     * Product id of the last logged show event; null until the first one.
     */
    private String analyticsProductId = null;

    public PromoLozengeView(Context context, int widthPx, int heightPx)
    {
        super(context);
        init(widthPx, heightPx);
    }

    /**
     * The constructor already calls this. Each call inflates another copy of the layout into this
     * view.
     */
    public void init(int widthPx, int heightPx)
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.lozenge_button, this, true);

        mParent = (FrameLayout) findViewById(R.id.parent);
        mLogo = (UrlImageView) findViewById(R.id.logo);
        mMapBackground = (UrlImageView) findViewById(R.id.map_view);
        mName = (TextView) findViewById(R.id.name);

        mWidth = widthPx;

        // The fixed size goes on the inner parent frame, not on this view.
        LayoutParams layoutParams = new LayoutParams(widthPx, heightPx);
        mParent.setLayoutParams(layoutParams);
    }

    public void updateViewWithData(final PromoPanelApiModel model, final String buttonLocation)
    {
        // A null model leaves the view as it is and logs nothing.
        if (model == null) {
            return;
        }

        // The comparison ignores case, so a change from "ABC" to "abc" logs no new event.
        if (analyticsProductId == null || analyticsProductId.equalsIgnoreCase(model.productId) == false) {
            Promotion productAction = new Promotion();
            productAction.setId("Lozenge");
            productAction.setName("Lozenge");
            if (buttonLocation.equals("mainMap")) {
                productAction.setPosition(Analytics.Screen.MapTab.toString());
            }

            // The type of model.buttonAction, or "null" when there is no action, is part of the
            // event label.
            Analytics.logEcommPromotionEvent(Analytics.Category.PromoPanel, Analytics.Action.Show,
                    "PromoLozenge - " + (model.buttonAction != null ? model.buttonAction.type : null),
                    null, new Analytics.Dimensions() {
                @Override
                public void assign() {
                    if (buttonLocation.equals("mainMap")) {
                        general = Analytics.Screen.MapTab.toString();
                    }
                    countryId = String.valueOf(model.countryId);
                    subscriptionId = model.productId;
                }
            }, productAction);
            analyticsProductId = model.productId;
        }

        // Null fields leave the previous content in place, so a view reused for another model can
        // keep an older title, logo or background.
        if (model.title != null) {
            mName.setMaxWidth(mWidth);
            mName.setText(model.title);
        }

        if (model.supplierLogo != null) {
            if (mLogo.getDisplayUrl() == null || mLogo.getDisplayUrl().equals(model.supplierLogo) == false) {
                mLogo.setImageUrl(model.supplierLogo);
            }
        }

        if (model.background != null) {
            // The URL is built for the view's width, and the built URL is what gets compared. The
            // same background at the same width is therefore never requested twice in a row.
            String url = UrlImageView.createImageUrl(model.background, mWidth, 0);

            if (mMapBackground.getDisplayUrl() == null || mMapBackground.getDisplayUrl().equals(url) == false) {
                mMapBackground.setImageUrl(url);
            }
        }
    }
}
