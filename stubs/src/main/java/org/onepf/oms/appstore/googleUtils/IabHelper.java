// Stand-in for OpenIAB (org.onepf.oms, not served):
// response codes and the listeners of the billing calls.
package org.onepf.oms.appstore.googleUtils;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final String[] DESCRIPTIONS = {
            "OK", "User Canceled", "Unknown", "Billing Unavailable", "Item unavailable",
            "Invalid arguments provided to API", "Fatal Error", "Item Already Owned", "Item not owned"
    };

    /**
     * Unlike OpenIAB's IabHelper, this stub has no messages for the negative helper error codes;
     * they fall to the code followed by ":Unknown".
     */
    public static String getResponseDesc(int code) {
        if (code >= 0 && code < DESCRIPTIONS.length) {
            return DESCRIPTIONS[code];
        }
        return code + ":Unknown";
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }
}
