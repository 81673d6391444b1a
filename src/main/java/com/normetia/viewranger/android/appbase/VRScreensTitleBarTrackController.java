/*
 * Horizontal bar with a stop button and a start/pause button for track recording. The buttons are
 * styled once for night or light mode. Clicks go to a VRTrackAndBeaconActionsController, and the
 * start/pause icon is redrawn from the recorder that VRRecordTrackControllerKeeper returns. The
 * controller's listeners are registered only while the view is attached to a window. Its
 * statusChanged callbacks reach refreshUI through a Handler made when the view is built.
 */
package com.normetia.viewranger.android.appbase;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRTrackAndBeaconActionsController;
import com.normetia.viewranger.android.controls.VRCircleButton;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

/**
 * 
 * DEPRECATED - don't use any more. 
 *
 *	Shows two buttons for track recording - start/pause and stop.
 *  The start/pause icon reflects whether a track is being recorded.
 *
 */
@Deprecated
class VRScreensTitleBarTrackController extends LinearLayout implements View.OnClickListener, VRTrackAndBeaconActionsController.VRTrackAndBuddyActionBarLogicListener {

	private VRCircleButton mBtnStop;
	private VRCircleButton mBtnStartPause;
	private VRTrackAndBeaconActionsController mController;
	private VRBitmapCache mBitmapCache;
	/**
	 * Bound to the thread that builds the view, so refreshes triggered by statusChanged run there.
	 */
	private Handler mHandler;

	public VRScreensTitleBarTrackController(Context context, VRBitmapCache inBitmapCache) {
		super(context);
		mBitmapCache = inBitmapCache;
		mHandler = new Handler();


		// This view is passed as the listener, so the controller's status changes come back
		// through statusChanged.
		mController = new VRTrackAndBeaconActionsController(context,this);		

		int margin = ScreenUtils.dp(7);
		int btnSize = ScreenUtils.dp(37);
		// The icon is 40% of the button. Example: if dp(37) gives 74 px, the icon is (int)29.6 =
		// 29 px.
		int imgSize = (int)(btnSize*0.4);

		setGravity(Gravity.CENTER);

		// Read only here, so changing night mode later does not recolour these buttons.
		boolean nightMode = UserSettings.getInstance().isNightMode();


		// Stop button
		mBtnStop = new VRCircleButton(context);
		mBtnStop.setOnClickListener(this);		
		if (nightMode) {
			mBtnStop.colorsSetNightMode();
		} else {
			mBtnStop.colorsSetLightGrey();

		}
		mBtnStop.setImageSize(imgSize);
		mBtnStop.setBordersWidth(ScreenUtils.dp(1), ScreenUtils.dp(3));
		if (!nightMode) {
			// In light mode a white border is set after the grey preset has been applied.
			mBtnStop.getNormalColors().borderColor = Color.WHITE;
		}
		
		// Removes any tint, so the icon drawables show in their own colours.
		mBtnStop.getImageView().clearColorFilter();

		// Pause button
		mBtnStartPause = new VRCircleButton(context);
		mBtnStartPause.setOnClickListener(this);				
		
		if (nightMode) {
			mBtnStartPause.colorsSetNightMode();
		} else {
			mBtnStartPause.colorsSetLightGrey();

		}
		
		mBtnStartPause .setImageSize(imgSize);
		
		if (!nightMode) {
			mBtnStartPause.getNormalColors().borderColor = Color.WHITE;
		}
		
		mBtnStartPause.setBordersWidth(ScreenUtils.dp(1), ScreenUtils.dp(3));
		mBtnStartPause.getImageView().clearColorFilter();
		

		// addView with a size creates LinearLayout.LayoutParams, which makes the cast below valid.
		// Stop gets margins on both sides and start/pause only on the right, so the gap between
		// the buttons is a single margin.
		addView(mBtnStop, btnSize, btnSize);
		LayoutParams par = (LayoutParams)mBtnStop.getLayoutParams();
		par.rightMargin = margin;
		par.leftMargin = margin;
		addView(mBtnStartPause, btnSize, btnSize);
		par = (LayoutParams)mBtnStartPause.getLayoutParams();
		par.rightMargin = margin;
		// Shows the right icon even before the view is attached.
		refreshUI();

	}

	/**
	 * With no recorder available the bar acts as if it is not recording and shows the record icon.
	 */
	private void refreshUI() {
		VRRecordTrackController controller = VRRecordTrackControllerKeeper.getInstance();
		boolean isRecording = false;
		if (controller != null) {
			controller.getRecordTrack();
			isRecording = controller.isRecording();
		}

		int id_start_pause = isRecording ? R.drawable.ic_track_pause : R.drawable.ic_track_record;
		mBtnStartPause.getImageView().setImageResource(id_start_pause);
		mBtnStop.getImageView().setImageResource(R.drawable.ic_track_stop);
	}

	/**
	 * Registers first and then refreshes, because the recording state may have changed while the
	 * view was detached.
	 */
	protected void onAttachedToWindow() {		
		super.onAttachedToWindow();
		mController.listenersRegister();
		refreshUI();
	};		

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops controller callbacks from reaching a view that is no longer on screen.
		mController.listenersDeregister();
	}


	@Override
	public void onClick(View view) {
		// Compares by identity with the two buttons created in the constructor.
		if (view == mBtnStop) {
			mController.trackStopClicked();
		} else if (view == mBtnStartPause) {
			mController.trackStartPauseClicked();
		}
	}

	@Override
	public void statusChanged() {
		// refreshUI changes views, so it is run through mHandler instead of on whatever thread
		// reported the change.
		MiscUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
			@Override
			public void run() {
				refreshUI();				
			}
		});				
	}

}
