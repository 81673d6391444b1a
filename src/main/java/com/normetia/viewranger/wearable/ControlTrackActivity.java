/*
 * A watch screen with two buttons that start, pause or stop track recording on the other connected
 * devices, and wait for the synced "track" model to confirm the change. Each press cancels any
 * pending DelayedToast and creates a new one tagged "start", "pause" or "stop". It then starts the
 * pressed button's spinner and sends the matching message path. When the model notifies, update()
 * redraws the play/pause button. If the active toast's id matches the new recording_track value,
 * update() marks the toast a success, stops the spinner and finishes the activity.
 */
package com.normetia.viewranger.wearable;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.wearable.controls.CircleView;
import com.normetia.viewranger.wearable.controls.VRToast;
import com.normetia.viewranger.wearable.model.VRKeyValueModel;
import com.normetia.viewranger.wearable.utils.WearableUtils;

import java.util.Observable;
import java.util.Observer;

public class ControlTrackActivity extends VRAbstractWearableActivity implements Observer {

	private static final String TAG = "VRWearable";
	CircleView stop;
	CircleView play_pause;
	TextView play_pause_text;
	VRKeyValueModel mModel;
	
	/**
	 * Holds the single pending request. Its id tells update() which state change would complete
	 * it.
	 */
	VRToast.DelayedToast mDelayedToast = null;

	@Override
	protected void onStart() {
		super.onStart();
		
		// Must run before update(), which reads mModel on its first line.
		setDataModel();
		
		update();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.controller_track_view);
		stop = (CircleView) findViewById(R.id.stop);
		play_pause = (CircleView) findViewById(R.id.play_pause);
		play_pause_text = (TextView) findViewById(R.id.play_pause_text);
		stop.setImageResource(R.drawable.ic_stop);
		
		stop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//if it's recording, request a stop; finishing happens once the model reports the change
				if (mModel.getBoolean("recording_track")) {
					// Deactivating the previous toast means only the newest request can still be
					// confirmed by update().
					if (mDelayedToast!=null) {
						mDelayedToast.deactivate();
					}
					// The finish runnable given to the toast is what stops the spinner when no
					// confirmation completes the request; the toast is built with a 5000 ms fail
					// delay.
					mDelayedToast = new VRToast.DelayedToast(ControlTrackActivity.this)
						.setDelayTillFail(5000)
						.setId("stop")
						.setSuccessMessage("Track recording stopped")
						.setFinishRunnable(new Runnable() {
							@Override
							public void run() {
								stop.stopProgress();
							}
						})
						.start();
					stop.startProgress();
					sendCommand("/stop_track_recording");
				}
			}
		});
		
		play_pause.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (mDelayedToast!=null) {
					mDelayedToast.deactivate();
				}
				
				// The same button toggles. While recording it asks for a pause; otherwise it asks
				// for a start.
				if (mModel.getBoolean("recording_track")) {
					mDelayedToast = new VRToast.DelayedToast(ControlTrackActivity.this)
					.setDelayTillFail(5000)
					.setId("pause")
					.setSuccessMessage("Track recorder paused")
					.setFinishRunnable(new Runnable() {
						@Override
						public void run() {
							play_pause.stopProgress();
						}
					})
					.start();
					play_pause.startProgress();
					
					sendCommand("/pause_track_recording");
				} else {

					mDelayedToast = new VRToast.DelayedToast(ControlTrackActivity.this)
					.setDelayTillFail(5000)
					.setId("start")
					.setSuccessMessage("Recording your track")
					.setFinishRunnable(new Runnable() {
						@Override
						public void run() {
							play_pause.stopProgress();
						}
					})
					.start();
					
					play_pause.startProgress();
					sendCommand("/start_track_recording");
				}

			}
		});
	}
	

	
	private void setDataModel() {
		mModel = getSyncedDataModel("track");
		mModel.addObserver(this);
	}


	@Override
	public void update(Observable observable, Object data) {
		// Hops to the UI thread because update() changes views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				update();
			}
		});
	}
	
	public void update() {
		if (mModel.getBoolean("recording_track")) {
			play_pause.setImageResource(R.drawable.ic_pause);
			play_pause_text.setText(R.string.n_pause_recording_short);
			
			// A start is confirmed once recording_track reads true.
			if (mDelayedToast!=null && mDelayedToast.isActive() && mDelayedToast.getId().equals("start")) {
				mDelayedToast.success();
				play_pause.stopProgress();
				finish();
			}
			
		} else {
			play_pause.setImageResource(R.drawable.ic_record);
			play_pause_text.setText(R.string.n_start_recording_short);
			
			// Stop and pause are both confirmed by recording_track reading false; the toast id
			// decides which button's spinner to stop.
			if (mDelayedToast!=null && mDelayedToast.isActive() && mDelayedToast.getId().equals("stop")) {
				mDelayedToast.success();
				stop.stopProgress();
				finish();
			}
			
			if (mDelayedToast!=null && mDelayedToast.isActive() && mDelayedToast.getId().equals("pause")) {
				mDelayedToast.success();
				play_pause.stopProgress();
				finish();
			}
		}
	}
	
	private void sendCommand(String path) {
		// Sends the path with a null payload through the client inherited from the base activity.
		WearableUtils.sendMessageToEveryone(mGoogleApiClient, path, null);
	}

}
