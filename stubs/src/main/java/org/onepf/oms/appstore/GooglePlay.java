// Stand-in for OpenIAB (org.onepf.oms, not served):
// Google Play. Its billing service is not on this device, so it offers no billing.
package org.onepf.oms.appstore;

import android.content.Context;

import org.onepf.oms.AppstoreInAppBillingService;
import org.onepf.oms.DefaultAppstore;

public class GooglePlay extends DefaultAppstore {

    public static final String NAME = "com.google.play";

    private final Context mContext;
    private final String mPublicKey;

    public GooglePlay(Context context, String publicKey) {
        mContext = context;
        mPublicKey = publicKey;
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
    public AppstoreInAppBillingService getInAppBillingService() {
        return null;
    }
}
