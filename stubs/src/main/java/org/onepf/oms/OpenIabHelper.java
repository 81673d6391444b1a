// Stand-in for OpenIAB (org.onepf.oms, not served):
// picks a store from the options and answers every billing call as unpaid: the stores here
// offer no billing (a test may hand in a store that does), nothing can be bought and nothing is
// owned. Answers come on the main thread, after the call returns.
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class OpenIabHelper {

    private final Context mContext;
    private final Options mOptions;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Appstore mConnectedAppstore;
    private boolean mSetupDone;

    public OpenIabHelper(Context context, Options options) {
        mContext = context;
        mOptions = options;
    }

    /** Connects to the first available store, preferred names first. */
    public void startSetup(final IabHelper.OnIabSetupFinishedListener listener) {
        Appstore found = null;
        for (Appstore store : mOptions.getOrderedStores()) {
            if (store.isBillingAvailable(mContext.getPackageName())) {
                found = store;
                break;
            }
        }
        mConnectedAppstore = found;
        mSetupDone = true;
        final IabResult result = found != null
                ? new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                : new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No suitable appstore was found.");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(result);
            }
        });
    }

    public String getConnectedAppstoreName() {
        return mConnectedAppstore != null ? mConnectedAppstore.getAppstoreName() : null;
    }

    /** No store here takes a payment: the flow ends unpaid, with no purchase. */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
            final IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
        // Unlike OpenIAB, which starts the connected store's purchase screen, this stub uses only
        // sku and the listener and always answers billing unavailable with a null purchase.
        final IabResult result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "Cannot buy " + sku + ": no billing here.");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, null);
            }
        });
    }

    /** Nothing is owned, so nothing can be consumed. */
    public void consumeAsync(final Purchase purchase, final IabHelper.OnConsumeFinishedListener listener) {
        // OpenIAB asks the store to consume the purchase; this stub always answers item not owned,
        // whatever purchase it is given.
        final IabResult result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Nothing to consume.");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /** No purchase flow ever waits for a result here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false in this stub, while OpenIAB returns true for the result of a purchase flow
        // it started.
        return false;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
            IabHelper.QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, moreItemSkus, null, listener);
    }

    /** An empty inventory once a store is connected; a failure otherwise. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
            final IabHelper.QueryInventoryFinishedListener listener) {
        final IabResult result;
        final Inventory inventory;
        if (mSetupDone && mConnectedAppstore != null) {
            result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            inventory = new Inventory();
        } else {
            result = new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No appstore connected.");
            inventory = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    private void post(Runnable r) {
        mHandler.post(r);
    }

    public static class Options {

        private final Set<Appstore> mAvailableStores = new LinkedHashSet<>();
        private final Set<String> mAvailableStoreNames = new LinkedHashSet<>();
        private final Set<String> mPreferredStoreNames = new LinkedHashSet<>();
        /**
         * Verify mode, inventory check and search strategy are kept but never read in this stub,
         * unlike OpenIAB, which uses them to verify purchases and choose a store.
         */
        private int mVerifyMode;
        private boolean mCheckInventory;
        private int mStoreSearchStrategy;

        /** The stores to try: given stores whose name is allowed, preferred names first. */
        List<Appstore> getOrderedStores() {
            List<Appstore> ordered = new ArrayList<>();
            for (String preferred : mPreferredStoreNames) {
                for (Appstore store : mAvailableStores) {
                    if (preferred.equals(store.getAppstoreName()) && !ordered.contains(store)) {
                        ordered.add(store);
                    }
                }
            }
            for (Appstore store : mAvailableStores) {
                if (!ordered.contains(store)) {
                    ordered.add(store);
                }
            }
            if (!mAvailableStoreNames.isEmpty()) {
                List<Appstore> allowed = new ArrayList<>();
                for (Appstore store : ordered) {
                    if (mAvailableStoreNames.contains(store.getAppstoreName())) {
                        allowed.add(store);
                    }
                }
                ordered = allowed;
            }
            return ordered;
        }

        public static class Builder {

            private final Options mOptions = new Options();

            public Builder addAvailableStores(Collection<Appstore> stores) {
                mOptions.mAvailableStores.addAll(stores);
                return this;
            }

            public Builder addAvailableStoreNames(Collection<String> storeNames) {
                mOptions.mAvailableStoreNames.addAll(storeNames);
                return this;
            }

            public Builder addPreferredStoreName(Collection<String> storeNames) {
                mOptions.mPreferredStoreNames.addAll(storeNames);
                return this;
            }

            public Builder setVerifyMode(int verifyMode) {
                mOptions.mVerifyMode = verifyMode;
                return this;
            }

            public Builder setCheckInventory(boolean checkInventory) {
                mOptions.mCheckInventory = checkInventory;
                return this;
            }

            public Builder setStoreSearchStrategy(int strategy) {
                mOptions.mStoreSearchStrategy = strategy;
                return this;
            }

            public Options build() {
                return mOptions;
            }
        }
    }
}
