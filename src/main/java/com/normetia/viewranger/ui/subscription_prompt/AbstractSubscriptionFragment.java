/*
 * Turns a successful trial activation or store purchase into opening the subscribed map, as a base
 * for subscription screens. onCreate gets a billing instance for the activity and registers a
 * PurchaseObserver, whose callbacks act only on orders for the product of mSubModel.
 * activateServerManagedTrialOrSubscription instead asks the account service to unlock the
 * subscription id. Both success paths end in trialOrSubscriptionActivated, which refreshes
 * subscription and online map data and then either opens the main map on the new layer or shows an
 * activation dialog that closes the activity.
 */
package com.normetia.viewranger.ui.subscription_prompt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.store.VRBillingPurchaseObserver;
import com.normetia.viewranger.billing.AbstractBilling;
import com.normetia.viewranger.billing.BillingFactory;
import com.normetia.viewranger.content.VRVerifiedOrder;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.network.SimpleSubscriber;
import com.normetia.viewranger.network.api.models.subscriptions.SubscriptionModel;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpAccountService;
import com.normetia.viewranger.network.compatibility.http.HttpStoreService;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.subscription_prompt.dialogs.SubscriptionActivatedDialog;
import com.normetia.viewranger.ui.subscription_prompt.dialogs.SubscriptionBaseDialog;

import java.util.ArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public abstract class AbstractSubscriptionFragment extends Fragment {

    protected AbstractBilling mBilling;
    protected PurchaseObserver mPurchaseObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBilling = BillingFactory.getBilling(getActivity());
        // The observer is kept in mPurchaseObserver, where subclasses can reach mSubModel and the
        // analytics fields it reads.
        mBilling.registerObserver(mPurchaseObserver = new PurchaseObserver());
    }

    public void activateServerManagedTrialOrSubscription(final SubscriptionModel subModel){
        // The unlock result is wrapped as an observable and delivered on the main thread, since
        // onNext shows a toast or starts UI work.
        rx.Observable<VRWebServiceResponse> trialCheckbyIdObservable = Observable.from(HttpAccountService.getInstance().makeUnlockableFeatureRequest(subModel.id));
        trialCheckbyIdObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(new SimpleSubscriber<VRWebServiceResponse>(getActivity()) {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(VRWebServiceResponse response) {
                // An error response only shows its error text; any other response counts as
                // activated.
                if(response.isError()){
                    Toast.makeText(AbstractSubscriptionFragment.this.getActivity(), response.getErrorText(), Toast.LENGTH_SHORT).show();
                }
                else{
                    trialOrSubscriptionActivated(subModel);
                }
            }
        });
    }

    private void trialOrSubscriptionActivated(final SubscriptionModel model) {
        // A null model is ignored, so no refresh, navigation or dialog happens.
        if (model == null) {
            return;
        }

        // The subscription refresh for the model's country is started with an empty subscribe, so
        // nothing waits for its result; navigation waits only for the online map list fetched with
        // true.
        MapPromptOptionsManager.getInstance().updateBothSubscriptions(model.country.countryId).subscribe();
        OnlineMaps.getOnlineMaps(true)
                 .observeOn(AndroidSchedulers.mainThread())
                 .subscribe(new Action1<ArrayList<OnlineMapInfo>>() {
            @Override
            public void call(ArrayList<OnlineMapInfo> onlineMapInfos) {

                // By the time the maps arrive the fragment may be detached, so a null activity
                // skips the navigation.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // A positive mapLayerId opens the main activity on its Map tab with the
                    // subscription attached and switched to that online layer; 0 or a negative id
                    // shows the activation dialog instead.
                    if (model.mapLayerId > 0) {
                        Intent intent = MainActivity.createIntent(activity);
                        MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
                        MainActivity.IntentBuilder.activateSub(intent, model);
                        MainMap.IntentBuilder.switchToOnline(intent, model.mapLayerId);
                        activity.startActivity(intent);
                    } else {
                        SubscriptionActivatedDialog trailDialog = SubscriptionActivatedDialog.newInstance(model);
                        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                        trailDialog.setDismissListener(new SubscriptionBaseDialog.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                // Dismissing the dialog reports RESULT_OK and closes the activity,
                                // unless it is already finishing.
                                if (!activity.isFinishing()) {
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                }
                            }
                        });
                        trailDialog.show(ft, "trailDialog");
                    }
                }
            }
        });
    }

    class PurchaseObserver extends VRBillingPurchaseObserver {
        /**
         * Chooses the via text in the analytics label: true gives UI, false gives Button.
         */
        protected boolean viewClickedGADimen = false;
        /**
         * Optional experiment dimension, left out of the event when null.
         */
        protected String posGAExperimentDimen;
        /**
         * Nothing in this class assigns mSubModel; while it is null every purchase callback
         * ignores its event.
         */
        protected SubscriptionModel mSubModel;

        @Override
        public void onPurchaseValidated(VRVerifiedOrder order) {
            FragmentActivity activity = getActivity();
            // Only orders for this subscription's appstoreProductId count, and the activity must
            // still be attached before the success is logged and handled.
            if (activity != null && mSubModel != null && order.getProductId().equals(mSubModel.appstoreProductId)) {
                Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Purchase, "Sub Purchase Succeeded", null, getDimensions(null));
                trialOrSubscriptionActivated(mSubModel);
            }
        }

        @Override
        public void onPurchaseFailed(String productID, String message) {
            // Failures for other products are ignored; a match shows the message as a toast and
            // logs it with the error in the label.
            if (mSubModel != null && productID.equals(mSubModel.appstoreProductId)) {
                error(message);
                Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Purchase, "Sub Purchase Failed", null, getDimensions(message));
            }
        }
        @Override
        public void onBillingSupported(boolean supported) {
        }

        @Override
        public void onPurchaseValidationFailed(String productId, VRVerifiedOrder order, long timestamp, String errorMessage, final HttpStoreService.BillingServerResponse response) {
            if (mSubModel != null && productId.equals(mSubModel.appstoreProductId)) {
                error(errorMessage);
                Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Purchase, "Sub Purchase Failed", null, getDimensions(errorMessage));
            }
        }

        private void error(final String message) {
            // The toast is posted to the UI thread, and the activity is checked again when the
            // runnable runs, since it may be gone or finishing by then.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }

        private Analytics.Dimensions getDimensions(final String errormessage) {
            return new Analytics.Dimensions() {
                @Override
                public void assign() {
                    // These fields are read when assign runs and dereference mSubModel, which
                    // every caller here checks is non-null first.
                    subscriptionId = mSubModel.id;
                    countryId = String.valueOf(mSubModel.country.countryId);
                    String via = "Button";
                    if (viewClickedGADimen) {
                        via = "UI";
                    }
                    // For example, viewClickedGADimen false, product id p1 and message declined
                    // give v2 - Button p1 declined; without a message the trailing part is
                    // dropped.
                    general = errormessage != null?
                            ("v" + 2 + " - " + via + " " + mSubModel.appstoreProductId + " " + errormessage) :
                            ("v" + 2 + " - " + via + " " + mSubModel.appstoreProductId);
                    // The app run count from AppSettings is sent as a string.
                    appRunCount = String.valueOf(AppSettings.getInstance().getTimesAppRun());
                    if (posGAExperimentDimen != null) {
                        experiment = posGAExperimentDimen;
                    }
                }
            };
        }
    }

}
