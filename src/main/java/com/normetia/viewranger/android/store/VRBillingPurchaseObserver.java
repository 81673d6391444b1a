package com.normetia.viewranger.android.store;

import com.normetia.viewranger.content.VRVerifiedOrder;
import com.normetia.viewranger.network.compatibility.http.HttpStoreService;

/**
 * Receives the events of a billing session (AbstractBilling, or the older VRBilling) once it is
 * registered with it. Only onBillingSupported must be written; the other events do nothing unless
 * overridden.
 */
public abstract class VRBillingPurchaseObserver {

    public abstract void onBillingSupported(boolean supported);

    /** The server verified the purchase. */
    public void onPurchaseValidated(VRVerifiedOrder order) {
    }

    /** The store did not complete the purchase. */
    public void onPurchaseFailed(String productId, String reason) {
    }

    /** The server did not accept the purchase. */
    public void onPurchaseValidationFailed(String productId, VRVerifiedOrder order, long errorCode, String reason,
                                           HttpStoreService.BillingServerResponse serverResponse) {
    }

    /** The purchase state of an item changed (0 purchased). */
    public void onPurchaseStateChange(int purchaseState, String itemId, long purchaseTime) {
    }

    /** The store answered a purchase request. */
    public void onRequestPurchaseResponse(String productId, boolean requestSuccess, int responseCode) {
    }

    /** As the three-argument form, with the store's description of the response code. */
    public void onRequestPurchaseResponse(String productId, boolean requestSuccess, int responseCode, String responseDescription) {
        onRequestPurchaseResponse(productId, requestSuccess, responseCode);
    }

    /** A purchase could not be verified. */
    public void onRequestPurchaseResponseFailed(String productId, int purchaseState) {
    }
}
