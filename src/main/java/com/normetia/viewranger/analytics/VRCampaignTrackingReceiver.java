/*
 * Handles the install-referrer broadcast: logs each extra, reports them as a Debug/Open analytics
 * event, then passes the same intent to the Google Analytics campaign receiver. Any exception is
 * caught and printed.
 */
package com.normetia.viewranger.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.normetia.util.VRDebug;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

public final class VRCampaignTrackingReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();

            // Other broadcast actions are ignored entirely.
            if ("com.android.vending.INSTALL_REFERRER".equals(action)) {
                String logText = "";
                Bundle bundle = intent.getExtras();

                VRDebug.logDebug(0, "App installed with params:");

                if(bundle != null) {
                    for (String key : bundle.keySet()) {
                        // Extras are joined as "key=value, " pairs, e.g. referrer=abc produces the
                        // label "Installed with: referrer=abc, ".
                        String appendStr = String.format("%s=%s, ", key, bundle.get(key).toString()); //$NON-NLS-1$
                        logText += appendStr;
                        VRDebug.logDebug(0, appendStr);
                    }
                }

                Analytics.logEvent(Analytics.Category.Debug, Analytics.Action.Open, "Installed with: " + logText); //$NON-NLS-1$
                CampaignTrackingReceiver ctr = new CampaignTrackingReceiver();
                ctr.onReceive(context, intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
