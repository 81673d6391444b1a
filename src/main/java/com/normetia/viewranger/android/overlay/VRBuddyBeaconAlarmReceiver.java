/*
 * Reacts to any received broadcast by passing an explicit intent for VRBuddyBeaconService to
 * VRWakeLockedIntentService.sendWakefulWork. The received intent's contents are ignored.
 */
package com.normetia.viewranger.android.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normetia.viewranger.android.VRWakeLockedIntentService;

public class VRBuddyBeaconAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		VRWakeLockedIntentService.sendWakefulWork(context, new Intent(context, VRBuddyBeaconService.class));
	}
}
