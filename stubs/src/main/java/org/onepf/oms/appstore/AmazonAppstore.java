// Stand-in for OpenIAB (org.onepf.oms, not served):
// the Amazon store. It is not on this device, so it offers no billing.
package org.onepf.oms.appstore;

import android.content.Context;

import org.onepf.oms.AppstoreInAppBillingService;
import org.onepf.oms.DefaultAppstore;

public class AmazonAppstore extends DefaultAppstore {

    public static final String NAME = "com.amazon.apps";

    private final Context mContext;
    private AmazonAppstoreBillingService mBillingService;

    public AmazonAppstore(Context context) {
        mContext = context;
    }

    @Override
    public String getAppstoreName() {
        return NAME;
    }

    @Override
    public boolean isBillingAvailable(String packageName) {
        return false;
    }

    @Override
    public synchronized AppstoreInAppBillingService getInAppBillingService() {
        if (mBillingService == null) {
            mBillingService = new AmazonAppstoreBillingService();
        }
        return mBillingService;
    }
}
