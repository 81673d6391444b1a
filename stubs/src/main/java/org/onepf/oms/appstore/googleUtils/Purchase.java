// Stand-in for OpenIAB (org.onepf.oms, not served):
// an item the user bought. The stand-in stores never sell, so none is made outside tests.
package org.onepf.oms.appstore.googleUtils;

public class Purchase {

    private final String mSku;
    private final int mPurchaseState;
    private String mItemType;
    private String mToken;
    private String mOriginalJson;
    private String mSignature;

    public Purchase(String sku, int purchaseState) {
        mSku = sku;
        mPurchaseState = purchaseState;
    }

    public Purchase(String itemType, String sku, int purchaseState, String token, String originalJson, String signature) {
        this(sku, purchaseState);
        mItemType = itemType;
        mToken = token;
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
