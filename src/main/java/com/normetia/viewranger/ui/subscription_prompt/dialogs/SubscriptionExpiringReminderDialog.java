/*
 * Shows a reminder dialog for a subscription or trial that is about to run out, with a button
 * leading to the paywall for its country. The subscription arrives through the fragment arguments,
 * onCreate records the showing in SubscriptionSettings, and onViewCreated sets the images, texts
 * and analytics state. analyticsName and dimensions are filled in onViewCreated and reused by the
 * button listeners and onCancel, so every event carries the same label, the days remaining and the
 * subscription id. The positive button fetches a paywall intent and opens it on the main thread.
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
import com.normetia.viewranger.settings.SubscriptionSettings;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.promo_panel.PromoPanelRateLimiting;
import com.normetia.viewranger.ui.subscription_prompt.SubscriptionUiUtils;
import com.normetia.viewranger.ui.utils.IntentHelper;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class SubscriptionExpiringReminderDialog extends SubscriptionBaseDialog {

    /**
     * Set in onCreate from the "sub" argument; read by onViewCreated and by the dimensions
     * callback.
     */
    private MySubscriptionModel mSubscription;

    /**
     * Either "Trial Reminder" or "Subscription Reminder", used as the label in every analytics
     * event from this dialog.
     */
    private String analyticsName = null;

    private Analytics.Dimensions dimensions;

    public static SubscriptionExpiringReminderDialog newInstance(MySubscriptionModel subscription) {

        Bundle args = new Bundle();
        args.putSerializable("sub", subscription);

        SubscriptionExpiringReminderDialog fragment = new SubscriptionExpiringReminderDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the one used in newInstance.
        mSubscription = (MySubscriptionModel) getArguments().getSerializable("sub");
        // log as shown
        SubscriptionSettings.getInstance().onExpiringSubShown(mSubscription);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final SubscriptionModel sub = mSubscription.getSubscription();
        if(sub.country.countryImage != null) {
            mHeaderImage.setImageUrl(SubscriptionUiUtils.getLargeCountryImageUrlScaled(getActivity(),sub.country.countryImage,R.dimen.subscription_dialog_header_image_height));
        } else {
            mHeaderImage.setImageUrl(sub.previewUrl);
        }

        // The supplier's image URL is used as the small icon.
        mIconImage.setImageUrl(sub.country.supplier.getImage().getImage());

        // Only the title depends on trial status here; the button and description texts are the
        // same for both kinds.
        if(sub.isTrial) {

            analyticsName = "Trial Reminder";

            mTitleText.setText(R.string.map_subscription_trial_reminder);
        } else {
            analyticsName = "Subscription Reminder";

            mTitleText.setText(R.string.map_subscription_subscription_reminder);
        }

        // general holds the days remaining as text, read when assign runs, so 3 days becomes "3",
        // sent alongside the subscription id.
        dimensions = new Analytics.Dimensions() {
            @Override
            public void assign() {
                this.general = String.valueOf(mSubscription.daysRemaining);
                this.subscriptionId = sub.id;
            }
        };

        Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Show,"Dialog - "+analyticsName,null,dimensions);
        // Reports this showing to the promo rate limiter under the "big_funnel" key.
        PromoPanelRateLimiting.getInstance().onShownPromoDialog("big_funnel");
        mYesButton.setText(sub.expiredButtonText);

        // The header text is hidden, so popupName is not shown here as it is in the expired
        // dialog.
        mHeaderText.setVisibility(View.GONE);

        // The first benefit is preferred. With benefits ["A","B"] the description is "A"; a null
        // or empty list falls back to renewMarketingText.
        ArrayList<String> benefits = sub.benefits;
        if(benefits != null && benefits.size() > 0) {
            mDescriptionText.setText(sub.benefits.get(0));
        } else {
            mDescriptionText.setText(sub.renewMarketingText);
        }

        // Unlike in the expired dialog, the remind-me text is always used, whatever the show
        // count.
        mNoButton.setText(R.string.map_subscription_no_but_remind_me);

        mNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press,"Dialog - "+analyticsName + " - Negative Button",null,dimensions);
                dismiss();
            }
        });
        mYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press,"Dialog - "+analyticsName + " - Positive Button",null,dimensions);

                // Passes SubsReminderDialog as the source action. observeOn keeps dismiss and
                // startActivity on the main thread.
                IntentHelper.getPaywallIntent(getActivity(),sub.country.countryId,Analytics.SourceAction.SubsReminderDialog,null)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Intent>() {
                            @Override
                            public void call(Intent intent) {
                                dismiss();
                                // A null intent only closes the dialog and starts nothing.
                                if (intent != null) {
                                    startActivity(intent);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                dismiss();
                                throwable.printStackTrace();

                                // The error dialog is shown only while the activity is attached
                                // and not finishing; otherwise the error is just printed.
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
        // A cancel, such as Back, is logged as a separate "Back" press rather than as the negative
        // button.
        Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press, "Dialog - "+analyticsName + " - Back",null,dimensions);
    }

}
