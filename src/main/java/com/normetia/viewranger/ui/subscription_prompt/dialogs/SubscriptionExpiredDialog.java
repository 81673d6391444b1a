/*
 * Shows a dialog telling the user that a subscription or trial has run out, and offers to take
 * them to the paywall for that subscription's country. The subscription travels in the fragment
 * arguments, is read back in onCreate, and drives the texts, images and analytics labels set in
 * onViewCreated. onViewCreated fills analyticsName and dimensions, which the two button listeners
 * and onCancel then reuse, so show, press and back events share one label and subscription id. The
 * positive button asks IntentHelper for a paywall intent and handles the result on the main
 * thread.
 */
package com.normetia.viewranger.ui.subscription_prompt.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.subscriptions.MySubscriptionModel;
import com.normetia.viewranger.network.api.models.subscriptions.SubscriptionModel;
import com.normetia.viewranger.network.api.models.subscriptions.SubscriptionSupplierModel;
import com.normetia.viewranger.settings.SubscriptionSettings;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.promo_panel.PromoPanelRateLimiting;
import com.normetia.viewranger.ui.subscription_prompt.SubscriptionUiUtils;
import com.normetia.viewranger.ui.utils.IntentHelper;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class SubscriptionExpiredDialog extends SubscriptionBaseDialog {

    /**
     * Read from the arguments in onCreate, so it is set before onViewCreated uses it.
     */
    private MySubscriptionModel mSubscription;
    /**
     * Either "Subscription Ended" or "Trial Ended", appended to "Dialog - " in every analytics
     * event this dialog logs, for example "Dialog - Trial Ended - Back".
     */
    private String analyticsName = null;
    private Analytics.Dimensions dimensions;

    /**
     * The subscription is stored under the "sub" key in the arguments rather than in a field, so
     * the fragment can be rebuilt from its arguments when the system recreates it.
     */
    public static SubscriptionExpiredDialog newInstance(MySubscriptionModel subscription) {

        Bundle args = new Bundle();
        args.putSerializable("sub", subscription);

        SubscriptionExpiredDialog fragment = new SubscriptionExpiredDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the "sub" key written in newInstance.
        mSubscription = (MySubscriptionModel) getArguments().getSerializable("sub");
        // log as shown.
        SubscriptionSettings.getInstance().onExpiredSubShown(mSubscription);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final SubscriptionModel sub = mSubscription.getSubscription();
        // A country image is scaled to the header height resource; without one, the subscription's
        // preview URL is used instead.
        if(sub.country.countryImage != null) {
            mHeaderImage.setImageUrl(SubscriptionUiUtils.getLargeCountryImageUrlScaled(getActivity(),sub.country.countryImage,R.dimen.subscription_dialog_header_image_height));
        } else {
            mHeaderImage.setImageUrl(sub.previewUrl);
        }

        SubscriptionSupplierModel supplier = sub.country.supplier;
        // The icon is set only when the country has a supplier with an image; otherwise the icon
        // view keeps whatever the base dialog gave it.
        if(supplier != null && supplier.getImage() != null) {
            mIconImage.setImageUrl(sub.country.supplier.getImage().getImage());
        }

        // Paid subscriptions use renewButtonText on the positive button and trials use
        // expiredButtonText; both show expiredMarketingText.
        if(!sub.isTrial) {

            analyticsName = "Subscription Ended";

            mTitleText.setText(R.string.map_subscription_expired);
            mYesButton.setText(sub.renewButtonText);
            mDescriptionText.setText(sub.expiredMarketingText);

        } else {

            analyticsName = "Trial Ended";

            mTitleText.setText(getResources().getString(R.string.map_subscription_trial_ended));
            mYesButton.setText(sub.expiredButtonText);
            mDescriptionText.setText(sub.expiredMarketingText);

        }

        mHeaderText.setText(sub.popupName);

        // Captures sub.id so every event from this dialog carries the subscription id as a
        // dimension.
        dimensions = new Analytics.Dimensions() {
            @Override
            public void assign() {
                subscriptionId = sub.id;
            }
        };

        Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Show,"Dialog - "+analyticsName,null,dimensions);
        // Reports this showing to the promo rate limiter under the "big_funnel" key.
        PromoPanelRateLimiting.getInstance().onShownPromoDialog("big_funnel");

        // onCreate has already called onExpiredSubShown for this subscription before this check
        // runs. While the stored count is 0 to 3, the negative button reads as a remind-me option;
        // from 4 on it keeps the text the base dialog set.
        if(SubscriptionSettings.getInstance().getExpiredSubShownTimes(mSubscription) < 4) {
            mNoButton.setText(R.string.map_subscription_no_but_remind_me);
        }

        mNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press, "Dialog - "+analyticsName + " - Negative Button",null,dimensions);
                dismiss();
            }
        });
        mYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press, "Dialog - "+analyticsName + " - Positive Button",null,dimensions);

                // The intent comes from an Observable. observeOn moves both callbacks to the main
                // thread, so dismiss, startActivity and the error dialog all run on the UI thread.
                IntentHelper.getPaywallIntent(getActivity(),sub.country.countryId,Analytics.SourceAction.SubsExpiredDialog, null)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Intent>() {
                            @Override
                            public void call(Intent intent) {
                                dismiss();
                                // A null intent only closes the dialog and opens nothing.
                                if (intent != null) {
                                    startActivity(intent);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                dismiss();
                                throwable.printStackTrace();

                                // The error dialog needs a live activity. Once the fragment is
                                // detached, or while the activity is finishing, the error is only
                                // printed.
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    UnknownErrorDetailsDialog.show(getActivity(), throwable);
                                }
                            }
                        });
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel, such as Back, is logged as its own "Back" press rather than as the negative
        // button.
        Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press, "Dialog - "+analyticsName + " - Back",null,dimensions);
    }
}
