/*
 * Tells the user they already own a subscription or have already used its trial, and closes the
 * hosting activity when the dialog goes away. The subscription is passed through the fragment
 * arguments and read in onCreate. onViewCreated then picks the title and texts and logs one show
 * event keyed by subscription id. Only the positive button is visible, and both it and onDismiss
 * finish the activity.
 */
package com.normetia.viewranger.ui.subscription_prompt.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.subscriptions.MySubscriptionModel;
import com.normetia.viewranger.network.api.models.subscriptions.SubscriptionModel;
import com.normetia.viewranger.ui.subscription_prompt.SubscriptionUiUtils;

public class SubscriptionOwnedDialog extends SubscriptionBaseDialog {

    private MySubscriptionModel mSubscription;

    public static SubscriptionOwnedDialog newInstance(MySubscriptionModel subscription) {

        Bundle args = new Bundle();
        args.putSerializable("sub", subscription);

        SubscriptionOwnedDialog fragment = new SubscriptionOwnedDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must match the "sub" key from newInstance.
        mSubscription = (MySubscriptionModel) getArguments().getSerializable("sub");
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

        mIconImage.setImageUrl(sub.country.supplier.getImage().getImage());

        // A trial that has not expired gives "trial already active", and an expired trial gives
        // "trial used". Any paid subscription gives "already exists", whatever its expiry.
        if(sub.isTrial) {
            if(!mSubscription.expired) {
                mTitleText.setText(R.string.map_subscription_trial_already_active);
            } else {
                mTitleText.setText(R.string.map_subscription_trial_used);
            }
        } else {
            mTitleText.setText(R.string.map_subscription_already_exists);
        }

        //LOG
        Analytics.logEvent(Analytics.Category.Subscriptions, Analytics.Action.Show,"Dialog - Owned "+sub.id);

        mYesButton.setText(sub.signupSuccessButtonText);

        mHeaderText.setText(sub.popupName);
        mDescriptionText.setVisibility(View.GONE);

        // The negative button is hidden but still has a listener that only dismisses the dialog.
        mNoButton.setVisibility(View.GONE);

        mNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() leads to onDismiss, which also finishes the activity. The null check
                // covers a fragment that is already detached.
                dismiss();
                if(getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any way of closing the dialog, including Back, ends the hosting activity. The null check
        // skips this once the fragment is detached.
        super.onDismiss(dialog);
        // closing the dialog also closes the hosting activity
        if(getActivity() != null) {
            getActivity().finish();
        }
    }
}
