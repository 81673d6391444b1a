package com.normetia.viewranger.android;

import java.util.Timer;

/**
 * onTick runs on the Timer's own background thread, not the UI thread, from attach until detach.
 */
public class VRUiRefreshOnInterval {
	private long mInterval = 1000; // wait this long (in ms) between screen updates

	private Timer mTimer = null; // used for calling every refresh interval to redraw
	private Runnable mOnTick;

	public VRUiRefreshOnInterval(long timeInterval,Runnable onTick) {
		mInterval = timeInterval;
		mOnTick = onTick;
	}


	public void attachedToWindow(){
		startTimer();
	}

	public void detachedFromWindow(){
		stopTimer();
	}

	private void stopTimer()
	{
		Timer  t = mTimer;
		mTimer = null;
		if(t != null){
			t.cancel();
		}
	}

	private void startTimer()
	{
		// Cancels any earlier timer so a repeated attach never leaves two running.
		stopTimer();

		Timer t = new Timer();
		// Delay 0: the first tick runs at once, then every mInterval ms.
		t.schedule(new java.util.TimerTask() {
			@Override
			public void run() {
				if (mOnTick != null){
					mOnTick.run();
				}
			}

		}, 0, mInterval);

		mTimer = t;
	}
}
