package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Simple timer view whose background progressively "erases" from full to 0.
 * Supports cancel and runnable at time 0.
 */
public class VRTimerView extends View {

	private boolean onDetachedStopTimer = true; //by default we listen on detach, so that when view is hidden, timer is also stopped.
	private volatile Timer timer = null;
	private long totalDuration = 0; //total duration when timer was started
	private long dtToEnd = 0; //datetime we will be at "zero" time
	private Runnable mRunnableOnEnd = null; //runnable that is ran when we go to zero.
	
	private VRBackgroundTimerBar background = new VRBackgroundTimerBar(this);
	
	VRBackgroundTimerBar getVRBackground() { //access for children
		return this.background;
	}
	
	public VRTimerView(Context _context) {
		super(_context);
		setBackgroundDrawable(background);
	}
	
	public void setOnDetachedStopTimer(boolean setTo) {
		this.onDetachedStopTimer = setTo;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (onDetachedStopTimer) {
			stopTimer();
		}
	}
		
	public void cancelTimer() { 
		stopTimer();
		// A zero end time sends refreshMe to the branch that empties the bar without running the
		// end runnable.
		dtToEnd = 0;
		refreshMe();
	}
	
	public synchronized void startTimer(long _totalDur) {

        stopTimer();
		
		// Durations under 100 ms only cancel any running timer and start nothing new, because the
		// first tick would come 100 ms later.
		if (_totalDur<100)
			return;
		
		totalDuration = _totalDur;
		dtToEnd = System.currentTimeMillis()+_totalDur;
		timer = new Timer();
		// Ticks run on the Timer's own thread, first after 100 ms and then every 50 ms; that is
		// why refreshMe uses postInvalidate.
		timer.scheduleAtFixedRate( 
				new TimerTask() {
					public void run() {
						refreshMe();
					}
				}
				, 100, 50);
		refreshMe();
	}

	private synchronized void stopTimer() {
		try {
			if (timer!=null) {
				timer.cancel();
				timer = null;
			}
		} catch (Exception e) {
		}
	}
	
	private void refreshMe() {
		// Read before the bar is updated, so a change from positive to zero can be detected.
		float percentBefore = background.getPercent();
		if (dtToEnd==0) {
			stopTimer();
			background.setPercent(0);
			postInvalidate();
		}
		else {				
			float percent = 0;
			long dtNow = System.currentTimeMillis();
			if (dtNow<dtToEnd) {
				long dtRemaining = dtToEnd-dtNow;
				// Fraction still to run; with 3000 ms in total and 750 ms left this gives 0.25.
				percent = ((float)dtRemaining/(float)totalDuration);
			}
			if (percent<0 || percent>1) {
				percent = 0;
			}
			background.setPercent(percent);
			postInvalidate();
			
			if (percent<=0) {
				stopTimer();
				totalDuration = 0;
				dtToEnd = 0;
				Runnable run = mRunnableOnEnd;
				// Fires only when the bar goes from positive to zero, so later ticks or an already
				// empty bar never run it twice. It runs on the timer thread.
				if (percentBefore>0 && run!=null) {
					run.run();
				}
			}
		}
	}	
	
	public void setOnEndRunnable(Runnable runOnEnd) {
		mRunnableOnEnd = runOnEnd;
	}
	
}
