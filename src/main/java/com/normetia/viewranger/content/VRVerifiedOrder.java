package com.normetia.viewranger.content;

/**
 * An order as the server verified it (an {@code <order>} of a transaction answer): the product,
 * when it was bought and its purchase state (0 purchased; other values mean it is not, e.g. 4
 * pending).
 */
public class VRVerifiedOrder {
    private final String mNotificationId;
    private final String mOrderId;
    private final String mProductId;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private String mProductType;
    private String mPurchaseToken;
    private String mPackageName;

    public VRVerifiedOrder(String notificationId, String orderId, String productId, long purchaseTime, int purchaseState) {
        mNotificationId = notificationId;
        mOrderId = orderId;
        mProductId = productId;
        mPurchaseTime = purchaseTime;
        mPurchaseState = purchaseState;
    }

    public String getNotificationId() {
        return mNotificationId;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getProductId() {
        return mProductId;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public void setProductType(String productType) {
        mProductType = productType;
    }

    /**
     * A consumable product (such as a credit pack) can be bought again once it is used up.
     */
    public boolean isConsumable() {
        return "consumable".equalsIgnoreCase(mProductType);
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        mPurchaseToken = purchaseToken;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }
}
