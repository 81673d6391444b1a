/*
 * Error panel that inflates its layout under the "PANEL_ERROR" tag and binds nothing, so
 * everything it shows comes from the layout.
 */
package com.normetia.viewranger.ui.subscription_prompt.views;

import android.content.Context;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.subscriptions.PaywallEmbeddedModel;

public class PaywallErrorPanelView extends PaywallPanelBaseView {

    public PaywallErrorPanelView(Context context) {
        super(context, R.layout.paywall_panel_error, "PANEL_ERROR");
    }

    @Override
    protected void bindData(PaywallEmbeddedModel.PaywallPanelModel model) {

    }
}
