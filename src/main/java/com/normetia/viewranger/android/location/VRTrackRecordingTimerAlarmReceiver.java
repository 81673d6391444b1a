/*
 * Turns a timer alarm broadcast into a tick for track recording.
 */
package com.normetia.viewranger.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normetia.viewranger.android.VRWakeLockedIntentService;

public class VRTrackRecordingTimerAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Targets VRLocationDrivenService with the timer-tick action and hands the intent to
		// VRWakeLockedIntentService.sendWakefulWork.
		Intent serviceIntent = new Intent("com.normetia.viewranger.android.VRLocationDrivenService.ACTION_RECORD_TIMER_TICK", null, context, VRLocationDrivenService.class);
		VRWakeLockedIntentService.sendWakefulWork(context, serviceIntent);
	}
}
