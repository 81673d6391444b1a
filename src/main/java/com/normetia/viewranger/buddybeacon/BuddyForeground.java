/*
 * Keeps a main-thread timer running while the app is visible and a periodic buddy mode is on. Each
 * visible event from AppVisibility calls trigger(true). The handler then runs process, which asks
 * BuddyManager to process and queues the next message one period later. The chain stops when the
 * app is hidden or the period is -1, and restarts on the next visible event.
 */
package com.normetia.viewranger.buddybeacon;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.utils.AppVisibility;

import rx.Subscription;
import rx.functions.Action1;

public class BuddyForeground {
	private static BuddyForeground sInstance;
	long mTriggerTime;
	private Handler mHandler = null;
	private Subscription mForegroundSubscription = null;
	
	public static BuddyForeground getInstance() {
		if(sInstance == null)
			sInstance = new BuddyForeground();
		return sInstance;
	}

	private void init() {
		if(mHandler == null){
			mHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(final Message m) {
					if(!AppVisibility.getInstance(VRApplication.getAppContext()).isActivityVisibleAndScreenOn())
						return;
					
					int iFrequency = getFrequency();
					if (iFrequency > 0){
						long now = System.currentTimeMillis();
						// Drops messages that arrive sooner than two thirds of the period after
						// the last run, such as an immediate trigger landing while a delayed one
						// is pending; with a 60000 ms period, a message 30000 ms after the last
						// run is ignored.
						if (now - mTriggerTime < (double) iFrequency / 1.5)
							return;
						mTriggerTime = now;
						process();
					}
				}
			};
		}
		if (mForegroundSubscription == null || mForegroundSubscription.isUnsubscribed()) {
			mForegroundSubscription =  AppVisibility.getInstance(VRApplication.getAppContext()).getAppVisibleObservable()
					.subscribe(new Action1<Boolean>() {
						@Override
						public void call(Boolean aBoolean) {
							if(aBoolean){
								trigger(true);
							}
						}
					});
		}
	}

	private void process(){
		BuddyManager.getInstance().processIfRequired();
		trigger(false);
	}

	public void trigger(boolean bImmediately) {

		init();
		long iFrequency = getFrequency();
		if (iFrequency > 0)
			mHandler.sendEmptyMessageDelayed(0, bImmediately ? 0 : iFrequency);
	}

	/**
	 * Returns -1 when neither periodic mode is on, so trigger schedules nothing.
	 */
	private int getFrequency() {
		BuddyManager buddyManager = BuddyManager.getInstance();
		if (buddyManager.isPeriodicRequestingBuddyPositions() || buddyManager.isPeriodicReportingPosition())
			return UserSettings.getInstance().getBuddyBeaconReportPeriod();
		else
			return -1;
	}
}
