/*
 * Shows the details of one subscription, passed serialized in the fragment arguments: a header, up
 * to three benefits, a subscribe button and signup text. The subscribe button starts the purchase
 * flow. A logged-in user goes straight to the purchase. Otherwise the account screen opens, and
 * after a successful login the user's subscriptions are checked, so an owned one that cannot be
 * bought again shows a dialog instead of a purchase. ProgressBarManager counts outstanding work
 * through addRequest and removeRequest around each step.
 */
package com.normetia.viewranger.ui.subscription_prompt;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.models.subscriptions.MySubscriptionModel;
import com.normetia.viewranger.network.api.models.subscriptions.SubscriptionModel;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.account.AccountActivity;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.subscription_prompt.dialogs.SubscriptionOwnedDialog;
import com.normetia.viewranger.ui.views.UrlImageView;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class SubscriptionDetailsFragment extends AbstractSubscriptionFragment {
    private View mView;
    private View mHeader;
    private ProgressBarManager mProgress;
    private UrlImageView mHeaderImage;
    private UrlImageView mIconImage;
    private TextView mHeaderName;
    private TextView mBenefitsPointFirst;
    private TextView mBenefitsPointSecond;
    private TextView mBenefitsPointThird;
    private Button mSubscribeButton;
    private TextView mSignupMarketingText;
    /**
     * Read from the arguments in onCreate. Every view setup and purchase step uses it.
     */
    private SubscriptionModel mSubscription;


    /**
     * The model is stored with putSerializable, so it is restored from the arguments when the
     * fragment is recreated.
     */
    public static SubscriptionDetailsFragment newInstance(SubscriptionModel subscription) {

        Bundle args = new Bundle();
        args.putSerializable("subscription", subscription);

        SubscriptionDetailsFragment instance = new SubscriptionDetailsFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSubscription = (SubscriptionModel) getArguments().getSerializable("subscription");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The action bar title and subtitle are set on every view creation, so they follow this
        // subscription after returning to the fragment.
        mView = inflater.inflate(R.layout.fragment_subscription_details, container, false);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mSubscription.country.countryName);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(getResources().getString(R.string.map_subscription_premium_maps));


        // Counts one screen view each time the view is created.
        Analytics.logShowScreen(Analytics.Screen.SubscriptionsDetails);

        // Initialize the header
        mHeaderImage = (UrlImageView) mView.findViewById(R.id.sub_header);
        mHeader = mView.findViewById(R.id.header);
        mView.findViewById(R.id.gradient_overlay);
        mIconImage = (UrlImageView) mView.findViewById(R.id.sub_icon);
        mHeaderName = (TextView) mView.findViewById(R.id.sub_header_name);
        // Uses the same rule as the buy options header: a scaled country image first, then the
        // preview URL.
        if (mSubscription.country.countryImage != null) {
            mHeaderImage.setImageUrl(SubscriptionUiUtils.getLargeCountryImageUrlScaled(getActivity(), mSubscription.country.countryImage, R.dimen.subscription_details_header_image_height));
        } else {
            mHeaderImage.setImageUrl(mSubscription.previewUrl);
        }
        mIconImage.setImageUrl(mSubscription.country.supplier.getImage().getImage());
        mHeaderName.setText(mSubscription.country.marketingText);

        // Benefits
        mBenefitsPointFirst = (TextView) mView.findViewById(R.id.benefits_point_first);
        mBenefitsPointSecond = (TextView) mView.findViewById(R.id.benefits_point_second);
        mBenefitsPointThird = (TextView) mView.findViewById(R.id.benefits_point_third);
        // Only the first three benefits are shown. With two benefits, for example, the third view
        // keeps its layout text.
        if (mSubscription.benefits.size() > 0) {
           mBenefitsPointFirst.setText(mSubscription.benefits.get(0));
        }
        if (mSubscription.benefits.size() > 1) {
            mBenefitsPointSecond.setText(mSubscription.benefits.get(1));
        }
        if (mSubscription.benefits.size() > 2) {
            mBenefitsPointThird.setText(mSubscription.benefits.get(2));
        }

        // Get Subscribe button ready
        mSubscribeButton = (Button) mView.findViewById(R.id.subscribe_button);
        // The label combines the subscription length with the formatted price.
        mSubscribeButton.setText(mSubscription.getSubscriptionLengthToDisplay(getContext(), mSubscription.lengthString, mSubscription.price.formatted));
        mSubscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initiatePurchaseFlow();
            }
        });

        // Display signup information
        mSignupMarketingText = (TextView) mView.findViewById(R.id.signup_marketing_text);
        mSignupMarketingText.setText(mSubscription.signupInformationText);

        // progress for sign in and loading dialog
        mProgress = new ProgressBarManager(mView.findViewById(R.id.progress_bar), mSubscribeButton);

        // Runs after mHeader and mIconImage are assigned, because it reads them.
        layoutChanges();

        return mView;
    }

    /**
     * User has selected to purchase this subscription. So
     * check if the user is logged in.
     * If it is, start the purchase.
     *
     * If the user is not logged in, we must log them in.
     */
    private void initiatePurchaseFlow() {
        // Before we can do anything we must log in the user.
        if (!UserIdentity.getInstance().isUserLoggedIn()) {
            // The progress request stays open while the account screen is showing, and the result
            // handler closes it.
            mProgress.addRequest();
            Intent accountIntent = AccountActivity.createIntent(getContext(), AccountActivity.Page.AccountStart);
            ((BaseActivity)getActivity()).startActivityForResult(accountIntent, new BaseActivity.VRActivityResultHandler() {
                @Override
                public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                    mProgress.removeRequest();
                    if (UserIdentity.getInstance().isUserLoggedIn()) {
                        // The ownership check runs only after a successful login. If the user
                        // backs out, only the progress is cleared.
                        checkIsSubOwned();
                    }
                    return false;
                }
            });
        } else {
            startPurchase();
        }
    }

    /**
     *
     * Now that user is logged in, they should be able to check if they own this subscription.
     * We request and ensure that the user is able to purchase the subscription. If they are able to do
     * so we will commence the process otherwise they will be prompted that they already own this
     * subscription
     */
    private void checkIsSubOwned() {
        // Opens one progress request, which the callback closes before it decides between the
        // dialog and the purchase.
        mProgress.addRequest();
        MapPromptOptionsManager.getInstance().updateMySubscriptions().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ArrayList<MySubscriptionModel>>() {
            @Override
            public void call(ArrayList<MySubscriptionModel> subscriptions) {
                mProgress.removeRequest();
                // Re-enables the button once the list has arrived.
                mSubscribeButton.setEnabled(true);
                for (MySubscriptionModel subscription : subscriptions) {
                    SubscriptionModel sub = subscription.getSubscription();
                    // Matching is by subscription id. An entry with the same id but canPurchase
                    // true does not block the purchase. With canPurchase false, the owned dialog
                    // is shown and the purchase is skipped.
                    if (mSubscription.id.equals(sub.id) && !sub.canPurchase) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        SubscriptionOwnedDialog.newInstance(subscription).show(ft, "ownedSubDialog");
                        return;
                    }
                }

                // Reached only when no owned, non-purchasable entry matched.
                startPurchase();
            }
        });
    }

    /**
     * user is now logged in and they can purchase the subscription.
     */
    private void startPurchase() {
        // Opens a progress request for the billing flow. Nothing in this method closes it.
        mProgress.addRequest();
        // Stores this subscription on the inherited purchase observer before billing starts.
        mPurchaseObserver.mSubModel = mSubscription;
        mBilling.requestPurchase(mSubscription.appstoreProductId, "item_type_subscription", null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-adjusts the header before the superclass handles the configuration change.
        layoutChanges();
        super.onConfigurationChanged(newConfig);
    }

    private void layoutChanges() {
        // Uses the details header height dimension, the same one used to scale the header image.
        SubscriptionUiUtils.tweakHeaderLayout(getActivity(), R.dimen.subscription_details_header_image_height, mHeader, mIconImage, null);
    }
}
