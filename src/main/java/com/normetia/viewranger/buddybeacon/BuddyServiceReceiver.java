/*
 * Turns off periodic position reporting and buddy position requesting when a broadcast carries the
 * stop beacon action; a missing or different action is ignored.
 */
package com.normetia.viewranger.buddybeacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops periodic position reporting and buddy position requesting when the
 * notification's stop beacon action is received.
 */
public class BuddyServiceReceiver extends BroadcastReceiver 
{	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		System.out.println("flotest: receivertest: received ation: " + intent.getAction());
		if(intent.getAction() == null || !intent.getAction().equals("com.normetia.viewranger.android_notification_stop_beacon"))
			return;

		BuddyManager bm = BuddyManager.getInstance();
		// Each mode is switched off only if it is on, so a repeated stop broadcast makes no calls.
		if(bm.isPeriodicReportingPosition())
			BuddyManager.getInstance().setPeriodicPositionReporting(false);

		if(bm.isPeriodicRequestingBuddyPositions())
			BuddyManager.getInstance().setPeriodicBuddyPositionRequesting(false);
	}
}
