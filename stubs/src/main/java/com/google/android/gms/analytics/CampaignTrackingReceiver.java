// Stand-in for Google Analytics (com.google.android.gms.analytics, play-services-analytics-impl, not served):
// the install-referrer receiver; campaign data has no service to go to here.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
