/*
 * Black full-screen view that shows a wait message once attached. After 1100 ms it hides the
 * message, starts the map activity and finishes the host activity. Back presses are swallowed
 * during that wait.
 */
package com.normetia.viewranger.android.map;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRHandlesBackButton;
import com.normetia.viewranger.android.VRIntentBuilder;

import java.util.Timer;
import java.util.TimerTask;

public class VRRestartMap extends FrameLayout implements VRHandlesBackButton {

	private VRActivity mActivity = null;
	private String mWaitMsg = null;
	
	public VRRestartMap(final VRActivity activity, final String wait_msg) {
		super(activity);
		mActivity = activity;
		mWaitMsg = wait_msg;
		setBackgroundColor(Color.BLACK);
	}
	
	@Override
	protected void onAttachedToWindow() {
		mActivity.showProgressDialog(mWaitMsg);
		// `Timer` runs its task on the timer's own background thread, not the UI thread.
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			
			@Override
			public void run() {
				mActivity.hideProgressDialog();
				mActivity.startActivity(VRIntentBuilder.getMapIntent(getContext(), null, true, false, false, false, false));
				mActivity.finish();
			}
		}, 1100);
		
		
		
		super.onAttachedToWindow();
	}


	@Override
	public boolean onBackButtonClicked(Activity activity) {
		// consume the back button while the map restarts
		return true;
	}
	
}
