/*
 * Turns each alarm broadcast into an ACTION_UPDATE_NOTIFICATION intent for VRLocationDrivenService
 * and hands it to sendWakefulWork, mirroring the track-recording timer receiver with a different
 * action.
 */
package com.normetia.viewranger.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normetia.viewranger.android.VRWakeLockedIntentService;
import com.normetia.viewranger.android.location.VRLocationDrivenService;

public class VRUpdateNotificationTimerAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        VRWakeLockedIntentService.sendWakefulWork(context,
                new Intent("com.normetia.viewranger.android.VRLocationDrivenService.ACTION_UPDATE_NOTIFICATION", null, context, VRLocationDrivenService.class));
    }
}
