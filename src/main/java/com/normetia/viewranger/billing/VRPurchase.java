package com.normetia.viewranger.billing;

/**
 * A purchase as a store reports it, to be verified by the server: the product (SKU), its item
 * type ("item_type_normal" or "item_type_subscription"), the store's purchase token or receipt id,
 * and, for Google Play, the signed purchase data and its signature.
 */
public class VRPurchase {
    String mStore;
    String mItemType;
    String mSku;
    String mToken;
    String mOriginalJson;
    String mSignature;

    /**
     * @param store the store the purchase was made in, e.g. "amazon"
     */
    public VRPurchase(String store) {
        mStore = store;
    }

    public String getStore() {
        return mStore;
    }

    public String getItemType() {
        return mItemType;
    }

    public void setItemType(String itemType) {
        mItemType = itemType;
    }

    public String getSku() {
        return mSku;
    }

    public void setSku(String sku) {
        mSku = sku;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public void setOriginalJson(String originalJson) {
        mOriginalJson = originalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String signature) {
        mSignature = signature;
    }

    @Override
    public String toString() {
        return String.format("Purchase: store = %s, type = %s, SKU = %s", mStore, mItemType, mSku);
    }
}
