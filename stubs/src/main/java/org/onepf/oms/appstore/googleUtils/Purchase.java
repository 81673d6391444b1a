// Stand-in for OpenIAB (org.onepf.oms, not served):
// an item the user bought. The stand-in stores never sell, so none is made outside tests.
package org.onepf.oms.appstore.googleUtils;

public class Purchase {

    private final String mSku;
    private final int mPurchaseState;

    public Purchase(String sku, int purchaseState) {
        mSku = sku;
        mPurchaseState = purchaseState;
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }
}
