/*
 * Runs the purchase flow shared by store back ends. Subclasses set up the store, launch purchases,
 * list owned purchases and acknowledge them. This class sends each purchase to the server for
 * verification, acknowledges the verified ones and reports results to weakly held observers.
 * requestPurchase marks the SKU as unverified, installs a result handler for request code 14, sets
 * a persisted restore flag and launches the flow once init emits. A successful verification clears
 * the flag and the SKU. A failed purchase restores all still-unverified SKUs.
 * restoreTransactionsIfNecessary runs a restore when the flag is set, the network is fast and the
 * user is logged in.
 */
package com.normetia.viewranger.billing;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivityResultClasses;
import com.normetia.viewranger.android.VRUserLog;
import com.normetia.viewranger.android.store.VRBillingPurchaseObserver;
import com.normetia.viewranger.content.VRVerifiedOrder;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.compatibility.http.HttpStoreService;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public abstract class AbstractBilling {
    static {
        // Runs once when the class is first loaded; the instance created here is not kept.
        new Inventory();
    }

    protected Activity mActivity;

    /**
     * Used as a weak set: the values are unused, and observers held nowhere else can drop out.
     * Every access synchronizes on the map.
     */
    WeakHashMap<VRBillingPurchaseObserver, Void> mObservers = new WeakHashMap<VRBillingPurchaseObserver, Void>();
    Set<String> mSkusToLog = new HashSet<>();
    /**
     * SKUs requested but not yet confirmed by the server. An entry is removed on a successful
     * server response, and the remaining entries are the restore list after a failure.
     */
    Set<String> mUnverifiedSkus = new HashSet<>();
    /**
     * A reason stored here for a product takes precedence over the reason passed to later notify
     * calls for it.
     */
    HashMap<String, String> mFailedReasons = new HashMap<>();
    protected boolean mBillingSupported = true;
    protected boolean mSetupDone = false;

    public void requestPurchase(String productId, String productType, String developerPayload) {
        // When billing is unsupported, observers are told so and nothing is launched.
        if (!mBillingSupported) {
            notifyBillingSupported(false);
            return;
        }

        // A null or empty id only shows a toast, on the main thread.
        if (productId == null || productId.length() == 0) {
            Observable.just(null).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
                @Override
                public void call(Object o) {
                    Toast.makeText(mActivity, "Product id is empty", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        // The handlers below claim only results with this code and forward them to
        // handleActivityResult.
        final int RC_REQUEST_PURCHASE = 14;

        mSkusToLog.add(productId);
        mUnverifiedSkus.add(productId);

        // An activity may implement both handler interfaces, so both checks run independently.
        if (mActivity instanceof VRActivityResultClasses.VRHasActivityResultHandlers) {
            ((VRActivityResultClasses.VRHasActivityResultHandlers) mActivity).setResultHandler(new VRActivityResultClasses.VRActivityResultHandler() {
                @Override
                public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
                    if (requestCode != RC_REQUEST_PURCHASE) return false;
                    return AbstractBilling.this.handleActivityResult(requestCode, resultCode, intent);
                }
            });
        }

        if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).setResultHandler(new BaseActivity.VRActivityResultHandler() {
                @Override
                public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
                    if (requestCode != RC_REQUEST_PURCHASE) return false;
                    return AbstractBilling.this.handleActivityResult(requestCode, resultCode, intent);
                }
            });
        }

        // The flag is persisted before launching. If verification never completes,
        // restoreTransactionsIfNecessary can pick the purchase up later.
        pleaseRestoreTransactionsLater(true);
        init().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                // A null payload is replaced by an empty string.
                launchPurchaseFlowInternal(
                        mActivity,
                        productId,
                        productType,
                        RC_REQUEST_PURCHASE,
                        developerPayload != null ? developerPayload : "");
            }
        });
    }

    public void registerObserver(VRBillingPurchaseObserver observer) {
        synchronized (mObservers) {
            mObservers.put(observer, null);
        }
    }

    public void unregisterObserver(VRBillingPurchaseObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    public void requestPurchase(String productId, String developerPayload) {
        // The test is a case-insensitive prefix check: "SUB_year" is a subscription, but "map_sub"
        // is a normal item.
        if (isIdASubscription(productId)) {
            requestPurchase(productId, "item_type_subscription", developerPayload);
        } else {
            requestPurchase(productId, "item_type_normal", developerPayload);
        }
    }

    public void checkBillingSupported() {
        // Nothing is reported until setup has finished.
        if(mSetupDone) {
            notifyBillingSupported(mBillingSupported);
        }
    }

    public static boolean isIdASubscription(String productId) {
        return productId != null && productId.toLowerCase().startsWith("sub");
    }

    private List<VRBillingPurchaseObserver> getObserversList() {
        // Observers are copied under the lock, so callbacks run without holding it and may
        // register or unregister observers.
        ArrayList<VRBillingPurchaseObserver> listeners = new ArrayList<>();
        synchronized (mObservers) {
            listeners.addAll(mObservers.keySet());
        }
        return listeners;
    }

    private void verifyPurchase(VRPurchase purchase) {
        // A null purchase is logged (when logging is on) and reported with a toast on the UI
        // thread; no server call is made.
        if(purchase == null) {
            if(UserSettings.getInstance().isLogActive()) {
                VRUserLog.msg("BILLING", "Verify request. Null signed data.");
            }
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(mActivity, R.string.stores_invalid_purchase, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Observable<HttpStoreService.BillingServerResponse> verifyRequest;
            // Store flag 11 uses the Amazon verify call with getAmazonUserId; every other flag
            // uses the Play Store call.
            switch (VRConfigure.getAppStoreFlag()) {
                case 11:
                    verifyRequest = HttpStoreService.getInstance().makeAmazonAppStoreVerifyRequest(purchase, getAmazonUserId());
                    break;
                default:
                    verifyRequest = HttpStoreService.getInstance().makePlayStoreVerifyRequest(purchase);
                    break;
            }
            if(UserSettings.getInstance().isLogActive()) {
                VRUserLog.msg("BILLING", "Verify request. Prepared.");
            }

            if (verifyRequest != null) {
                // Responses are handled on the CPU scheduler; the notify methods move observer
                // calls to the main thread themselves.
                verifyRequest.observeOn(VRSchedulers.cpu()).subscribe(new Action1<HttpStoreService.BillingServerResponse>() {
                    @Override
                    public void call(HttpStoreService.BillingServerResponse response) {
                        if (!response.error) {
                            VRVerifiedOrder verifiedOrder = response.order;

                            if(verifiedOrder.getProductId() != null) {
                                mUnverifiedSkus.remove(response.order.getProductId());
                            }

                            // Any successful server response clears the persisted restore flag.
                            pleaseRestoreTransactionsLater(false);

                            // Only for store flag 3 is a nonzero purchase state treated as
                            // failure. State 4 means pending; any other state, such as 2, yields
                            // the purchase-fail text plus " [verification failed #2])". For other
                            // flags, the order counts as validated.
                            if (verifiedOrder.getPurchaseState() != 0 && VRConfigure.getAppStoreFlag() == 3) {
                                String errorMessage;
                                if (verifiedOrder.getPurchaseState() == 4) {
                                    errorMessage = "Transaction is pending... Try to restore your purchases in a couple of minutes in the troubleshooting settings";
                                } else {
                                    errorMessage = mActivity.getString(R.string.maps_purchase_Fail) + " [verification failed #" + verifiedOrder.getPurchaseState() + "])";
                                }

                                notifyPurchaseValidationFailed(verifiedOrder.getProductId(),verifiedOrder, -1, errorMessage, response) ;
                            } else {
                                onPurchaseValidated(verifiedOrder);
                            }

                        } else {
                            // On a server error, the error code and text come from the web service
                            // response, keyed by the purchase's SKU.
                            notifyPurchaseValidationFailed(purchase.getSku(), null,  response.webServiceResponse.getErrorCode(), response.webServiceResponse.getErrorText(), response);
                        }
                        UserSettings.getInstance().isLogActive();
                    }
                });
            } else {
                Toast.makeText(mActivity, R.string.error_internet_communication_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void onPurchaseValidated(VRVerifiedOrder verifiedOrder) {
        // Acknowledgement is passed whether the product is consumable, and happens before
        // observers hear of the validation.
        acknowledgePurchase(verifiedOrder.getProductId(), verifiedOrder.getPurchaseToken(), verifiedOrder.isConsumable());
        notifyPurchaseValidated(verifiedOrder);
    }

    private void pleaseRestoreTransactionsLater(boolean requestNumber) {
        // The restore check treats any non-null value as pending.
        AppSettings.getInstance().persistGeneralPref("needRestoreTransactions", requestNumber ? "1" : null);
    }

    public void restoreTransactionsIfNecessary() {
        if (AppSettings.getInstance().getGeneralPref("needRestoreTransactions") != null &&
                MiscUtils.isFastNetworkConnected() && UserIdentity.getInstance().isUserLoggedIn()) {
            // The flag is cleared before restoring, so this method won't retry until the flag is
            // set again.
            pleaseRestoreTransactionsLater(false);
            restoreTransactions(null, null, null);
        }
    }

    public Observable<List<VRPurchase>> restoreTransactions(
            final Collection<String> productIds,
            final CancelIndicator cancel,
            final StringBuilder log) {
        // The subclass supplies the owned purchases. A cancel request stops the work and passes
        // the inventory through unchanged.
        Observable<List<VRPurchase>> result = getPurchasesToRestore(log).flatMap(new Func1<List<VRPurchase>, Observable<List<VRPurchase>>>() {
                    @Override
                    public Observable<List<VRPurchase>> call(List<VRPurchase> inventory) {
                        if (cancel != null && cancel.isCancelled()) {
                            return Observable.just(inventory);
                        }

                        if (log != null && inventory != null) {
                            log.append("\n=== inventory ===\n");
                            for (VRPurchase p : inventory) {
                                log.append(" * " + p.getSku() + " / " + p.getItemType() + "; json: " + p.getOriginalJson() + "\n");
                            }
                            log.append("=== inventory end ===\n\n");
                        }

                        // With null productIds, every owned purchase is verified. For example,
                        // with ids {a, b} and an inventory of a and c, a is verified, b is
                        // reported failed, and c is skipped unless getShouldRecoverEverything
                        // returns true.
                        ArrayList<String> unrecoveredProductIds = null;

                        if (productIds != null) {
                            unrecoveredProductIds = new ArrayList<String>();
                            unrecoveredProductIds.addAll(productIds);
                        }

                        if (inventory != null) {
                            for (VRPurchase purchase : inventory) {
                                if (cancel != null && cancel.isCancelled()) {
                                    return Observable.just(inventory);
                                }

                                if (unrecoveredProductIds == null || unrecoveredProductIds.contains(purchase.getSku()) || getShouldRecoverEverything()) {
                                    verifyPurchase(purchase);
                                    if (unrecoveredProductIds != null) {
                                        unrecoveredProductIds.remove(purchase.getSku());
                                    }
                                }
                            }
                        }

                        if (unrecoveredProductIds != null) {
                            // Requested ids not found among owned purchases are reported as
                            // failed, using the stored or default reason.
                            for (String productId : unrecoveredProductIds) {
                                notifyPurchaseFailed(productId, null);
                            }
                        }

                        return Observable.just(inventory);
                    }
                })
                .cache();

        // Subscribes at once with errors mapped to null, so the restore runs even if the caller
        // never subscribes. Thanks to cache, a caller's subscription shares this one run.
        result.onErrorReturn(new Func1<Throwable, List<VRPurchase>>() {
            @Override
            public List<VRPurchase> call(Throwable e) {
                return null;
            }
        }).subscribe();

        return result;
    }

    protected abstract boolean getShouldRecoverEverything();

    /**
     * requestPurchase launches the purchase flow only after this emits, on the main thread.
     */
    protected abstract Observable<Void> init();

    /**
     * Receives the results that the request-code-14 handlers forward.
     */
    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    protected abstract void launchPurchaseFlowInternal(
            Activity activity,
            String productId,
            String productType,
            int requestCode,
            String developerPayload);

    public abstract Observable<List<VRSkuDetails>> getProductDetails(
            List<String> oneTimeProductIds, List<String> subscriptionProductIds);

    public abstract Observable<List<VRPurchase>> getPurchasesToRestore(StringBuilder log);

    protected abstract void acknowledgePurchase(String productId, String purchaseToken, boolean consumable);

    /**
     * Passed to the Amazon verify request; it is null unless a subclass overrides it.
     */
    protected String getAmazonUserId() {
        return null;
    }

    protected void onPurchaseSuccess(VRPurchase purchase) {
        // A purchase that succeeds in the store still has to pass server verification before
        // observers hear of it.
        verifyPurchase(purchase);
    }

    protected void onPurchaseFailed(String productId, String failedReason) {
        // The reason is stored first, so the failures reported by the restore below carry it.
        mFailedReasons.put(productId, failedReason);

        if(!mUnverifiedSkus.isEmpty()) {
            restoreTransactions(mUnverifiedSkus, null, null);
        }
    }

    /**
     * Unlike the other notify methods, this one calls observers on the caller's thread.
     */
    protected void notifyBillingSupported(final boolean supported) {
        for (VRBillingPurchaseObserver observer : getObserversList()) {
            observer.onBillingSupported(supported);
        }
    }

    protected void notifyPurchaseValidated(final VRVerifiedOrder order) {
        Observable.just(null).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                for (VRBillingPurchaseObserver observer : getObserversList()) {
                    observer.onPurchaseValidated(order);
                }
            }
        });
    }

    protected void notifyPurchaseFailed(final String productId, String failedReason) {
        // The reason used is the stored one for the product, then the passed one, then the generic
        // purchase-fail string.
        String reasonToSend = mFailedReasons.get(productId);
        if(reasonToSend == null) {
            reasonToSend = failedReason != null ? failedReason : mActivity.getString(R.string.maps_purchase_Fail);
        }
        final String reason = reasonToSend;

        Observable.just(null).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                for (VRBillingPurchaseObserver observer : getObserversList()) {
                    observer.onPurchaseFailed(productId, reason);
                }
            }
        });
    }

    protected void notifyPurchaseValidationFailed(
            final String productId,
            final VRVerifiedOrder order,
            final long errorCode,
            String failedReason,
            final HttpStoreService.BillingServerResponse serverResponse) {
        // Uses the same reason precedence as notifyPurchaseFailed, then posts to observers on the
        // main thread.
        String reasonToSend = mFailedReasons.get(productId);
        if(reasonToSend == null) {
            reasonToSend = failedReason != null ? failedReason : mActivity.getString(R.string.maps_purchase_Fail);
        }
        final String reason = reasonToSend;

        Observable.just(null).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                for (VRBillingPurchaseObserver observer : getObserversList()) {
                    observer.onPurchaseValidationFailed(productId, order, errorCode, reason, serverResponse);
                }
            }
        });
    }
}
