/*
 * Plays one audio URI taken from the launching intent, with a MediaController that stays on
 * screen. setFileAndPlay creates a MediaPlayer the first time and resets and re-prepares it later.
 * It then starts playback at once if the window is active, or sets mWaitingToPlay so
 * onWindowFocusChanged starts it. The activity finishes when playback completes, on the back or
 * menu key, or on a touch or controller hide while nothing is playing. onPause pauses audio and
 * onResume restarts it; when finishing, the player is released and the fields are cleared.
 */
package com.normetia.viewranger.android.overlay;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRApplication;

import java.io.IOException;

///////////////////////////////////////////////////////////////////////////////
// VRSoundPlayerActivity - Activity for audio playback
//

public class VRSoundPlayerActivity extends VRActivity {

	private MediaPlayer     mMediaPlayer	    = null;
	private VRMediaController mMediaController  = null;
	/**
	 * True only when onPause interrupted playback; onResume uses it to restart the audio.
	 */
	private boolean         mPausedAudio	    = false;
	private Uri             mMediaFile	    = null;
	/**
	 * Set when a file is ready but the window is not yet active; cleared when playback actually
	 * starts.
	 */
	private boolean         mWaitingToPlay	    = false;

	private class VRMediaController extends MediaController {

		public VRMediaController(Context context) {
			super(context);
		}

		/**
		 * Ignores the requested timeout: a timeout of 0 keeps the controller shown until hide() is
		 * called.
		 */
		@Override
		public void show( int timeout ) {
			super.show(0);
		}

		/**
		 * While audio plays the controller refuses to hide. Once the player is paused or stopped,
		 * a hide request ends the activity instead.
		 */
		@Override
		public void hide() {
			if (mMediaPlayer != null && !mMediaPlayer.isPlaying())
				finish();
		}

		/**
		 * The only path to the real hide, used before the player is released.
		 */
		public void cleanUp() {
			super.hide();
		}

		/**
		 * Back and menu keys reach the controller while it has focus, so they finish the activity
		 * here.
		 */
		@Override
		public boolean dispatchKeyEvent( KeyEvent event ) {
			int keyCode = event.getKeyCode();
			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
				finish();
				return true;
			}
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
                setContentView(R.layout.vr_layout_mediaplayer);
                super.onCreate(savedInstanceState);

		lockScreenOrientation();
		
		// Configure the media controller
		mMediaController = new VRMediaController(this);
		if (mMediaController != null) {
			// Every call forwards to mMediaPlayer with a null guard, because the player may not be
			// created yet or may have been released in onPause.
			mMediaController.setMediaPlayer(new MediaController.MediaPlayerControl(){
				
				@Override
				public void start() {
					if (mMediaPlayer != null) mMediaPlayer.start();
				}
				
				@Override
				public void seekTo(int pos) {
					if (mMediaPlayer != null) mMediaPlayer.seekTo(pos);
				}
				
				@Override
				public void pause() {
					if (mMediaPlayer != null) mMediaPlayer.pause();
				}
				
				@Override
				public boolean isPlaying() {
					return (mMediaPlayer != null) ? mMediaPlayer.isPlaying() : false;
				}
				
				@Override
				public int getDuration() {
					return (mMediaPlayer != null) ? mMediaPlayer.getDuration() : 0;
				}
				
				@Override
				public int getCurrentPosition() {
					return (mMediaPlayer != null) ? mMediaPlayer.getCurrentPosition() : 0;
				}
				
				@Override
				public int getBufferPercentage() {
					// Reports buffering as complete, so the progress bar shows no buffering gap.
					return 100; 
				}
				
				@Override
				public boolean canSeekForward() {
					return true;
				}
				
				@Override
				public boolean canSeekBackward() {
					return true;
				}
				
				@Override
				public boolean canPause() {
					return true;
				}
				
				@Override
				public int getAudioSessionId() {
					return 0;
				}
				
			});
                        TextView txt = (TextView)findViewById(R.id.vr_media_txt);
                        txt.setVisibility(View.INVISIBLE);
                        if (txt != null) {
                            // The controller is positioned relative to the file-path text view.
                            mMediaController.setAnchorView(txt);
                        }
			mMediaController.setEnabled(true);
		}

		// Make sure that key volume controls adjust music stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// If no file has been set yet, play the one from the launching intent
		if (mMediaFile == null) setFileAndPlay(getIntent().getData());
	}

	@Override
	protected void onDestroy() {

		restoreScreenOrientation();
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event ) {
		// Finishes when the back key is released.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
			// Finish the activity
			finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent( Intent intent ) {

		// This intent is received when we're already running - usually after selecting
		// another media file. In this case we check if the file we're supposed to play is
		// the same as the one we are currently playing.
		if (!mMediaPlayer.isPlaying() || !intent.getData().equals(mMediaFile)) setFileAndPlay(intent.getData());
		super.onNewIntent(intent);
	}

	private void setFileAndPlay( Uri mediaFile ) {

		mMediaFile = mediaFile;
		TextView txt = (TextView)findViewById(R.id.vr_media_txt);
		if (txt != null) txt.setText(mMediaFile.getPath());
		// The first use builds the player with MediaPlayer.create, which prepares it and returns
		// null on failure. Later files reuse the player by stopping it, resetting it to idle,
		// setting the source and preparing again, in the order MediaPlayer requires.
		if (mMediaPlayer == null) {
			mMediaPlayer = MediaPlayer.create(this, mMediaFile);
			if (mMediaPlayer == null) {
				VRDebug.logWarning("Could not open media file: "+mMediaFile.getPath());
				finish();
				return;
			}
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Holds a dim-screen wake lock while playing, which needs the WAKE_LOCK permission.
			mMediaPlayer.setWakeMode(this, PowerManager.SCREEN_DIM_WAKE_LOCK);
		} else {
			if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
			mMediaPlayer.reset();
			try {
				mMediaPlayer.setDataSource(this, mMediaFile);								//Prepares the player for playback, synchronously. After setting the datasource and the display surface, you need to either call prepare() or prepareAsync
				mMediaPlayer.prepare();
			} catch (IOException e) {
				VRDebug.logWarning("Could not open media file: "+mMediaFile.getPath());
				finish();
				return;
			}
		}
		// The activity ends as soon as the file finishes playing.
		mMediaPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		// Starting before the window is active is deferred to focus gain.
		if (getWindow() != null && getWindow().isActive()) playMedia();
		else mWaitingToPlay = true; 										// will play in onWindowFocusChanged
	}

	@Override
    public boolean onTouchEvent( MotionEvent event ) {
		VRDebug.logDebug("Touch Event for SoundPlayerActivity Fired!");
		// A touch while not playing closes the player; while playing, the touch is handled
		// normally.
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) finish();
		else return super.onTouchEvent(event);
		return true;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus && mWaitingToPlay) {
			mWaitingToPlay = false;
			playMedia();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	private void playMedia() {
		if (mMediaPlayer != null) mMediaPlayer.start();
		if (mMediaController != null) mMediaController.show(0);
	}

	@Override
	protected void onPause() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mPausedAudio = true;
			mMediaPlayer.pause();
		}
		// Only a finishing activity releases the player. Clearing mMediaFile lets a later onCreate
		// pick up the intent's file again.
		if (mMediaPlayer != null && isFinishing()) {
			if (mMediaController != null)mMediaController.cleanUp();
			mMediaPlayer.release();
			mMediaPlayer = null;
			mMediaFile = null;
		}
		VRApplication.activityPaused();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Restarts audio that onPause interrupted and shows the controller again.
		if (mPausedAudio) {
			mPausedAudio = false;
			playMedia();
		}
		VRApplication.activityResumed(this);
		super.onResume();
	}

	public void onLocationServiceConnected() {
	}

	public void onLocationServiceDisconnected() {
	}
}
