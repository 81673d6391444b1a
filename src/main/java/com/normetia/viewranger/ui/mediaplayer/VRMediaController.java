/*
 * A media control bar that never times out: show ignores its timeout, and hide does not hide but
 * asks the listener to finish once playback has stopped. cleanUp performs the real hide, and back
 * and menu keys are consumed and routed to onFinish.
 */
package com.normetia.viewranger.ui.mediaplayer;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

class VRMediaController extends MediaController {
	
	public interface VRPlayerListener {
		public void onFinish();
	}
	
	VRPlayerListener mListener;
	MediaPlayerControl mMediaPlayer;

	public VRMediaController(Context context, VRPlayerListener listener) {
		super(context);
		mListener = listener;
	}
	
	@Override
	public void show(int timeout) {
		super.show(0);
	}

	@Override
	public void setMediaPlayer(MediaPlayerControl player) {
		super.setMediaPlayer(player);
		// Kept here so that hide can check whether the player is playing.
		mMediaPlayer = player;
	}

	@Override
	public void hide() {
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
			if(mListener != null)
				mListener.onFinish();
		}
	}
	
	public void cleanUp() {
		// The only path to the real hide, used before the player is released.
		super.hide();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			if (mListener != null)
				mListener.onFinish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	
}
