/*
 * Renders the credits info row: the model's text plus a help label with a trailing arrow. The row
 * and the help label share one click listener. That listener resolves the help link through
 * IntentHelper and handles the result on the main thread. A non-null Intent is started directly. A
 * null one opens the link in BrowserActivity, started for result. Resolution errors show the error
 * details dialog.
 */
package com.normetia.viewranger.ui.shop.views;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.shop.ShopApiCreditsInfoModel;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.maps.views.listitems.AbstractModelView;
import com.normetia.viewranger.ui.shop.BrowserActivity;
import com.normetia.viewranger.ui.utils.IntentHelper;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ShopCreditsInfoView extends AbstractModelView<ShopApiCreditsInfoModel> {

    TextView mHelpButton;
    TextView mCreditsText;

    public ShopCreditsInfoView(Context context, ViewGroup parent) {
        super(context, parent, LayoutInflater.from(context).inflate(R.layout.listitem_shop_credits, parent, false));
        mHelpButton = (TextView) itemView.findViewById(R.id.help_button);
        mCreditsText = (TextView) itemView.findViewById(R.id.credits_text);
    }

    @Override
    protected void update(final ShopApiCreditsInfoModel model, Object extraData) {
        if (model != null) {
            // " ›" is appended to the help text shown on the label.
            mHelpButton.setText(model.helpText + " ›");
            mCreditsText.setText(model.text);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // observeOn moves both callbacks to the main thread, because they start
                    // activities and show dialogs.
                    IntentHelper.getDeepLinkIntent(itemView.getContext(),
                                                   model.helpLink,
                                                   false,
                                                   Analytics.SourceAction.MapShop,
                                                   false).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Intent>() {
                        @Override
                        public void call(Intent intent) {
                            // When the resolver emits null, the help link and help text go to
                            // BrowserActivity instead.
                            if (intent != null) {
                                getContext().startActivity(intent);
                            }
                            else {
                                Intent i = BrowserActivity.createIntent(getContext(),
                                                                        model.helpLink,
                                                                        model.helpText,
                                                                        true);
                                ((BaseActivity) getContext()).startActivityForResult(i, 321);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            UnknownErrorDetailsDialog.show(itemView.getContext(), throwable);
                        }
                    });
                }
            };

            // The same listener serves the whole row and the help label, so a tap on either
            // behaves identically.
            itemView.setOnClickListener(clickListener);
            mHelpButton.setOnClickListener(clickListener);
        }
    }


}
