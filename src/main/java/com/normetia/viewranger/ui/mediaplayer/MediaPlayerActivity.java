/*
 * Plays one audio URI in a dimmed overlay activity with a media control bar. It closes on
 * completion, on a background tap, on back, or when the controller calls onFinish. onCreate wires
 * the controller to mMediaPlayer, stops any audio guide, and calls setFileAndPlay, which prepares
 * the player synchronously. Playback then starts at once, or waits for window focus through
 * mWaitingToPlay. onPause and onResume pause and resume through mPausedAudio, and the player is
 * released in onDestroy or in onPause when finishing.
 */
package com.normetia.viewranger.ui.mediaplayer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.navigation.AudioGuidePlayer;

import java.io.IOException;

public class MediaPlayerActivity extends VRActivity implements VRMediaController.VRPlayerListener {

	private MediaPlayer mMediaPlayer = null;
	private VRMediaController mMediaController = null;
	/**
	 * True only when onPause paused a playing player, so onResume restarts only what it paused.
	 */
	private boolean mPausedAudio = false;
	private Uri mMediaFile = null;
	/**
	 * Decides in playMedia whether the control bar is shown or hidden.
	 */
	private boolean mShowPlayerControls = true;
	/**
	 * Set when the player is ready before the window is active; onWindowFocusChanged clears it and
	 * starts playback.
	 */
	private boolean mWaitingToPlay = false;
	
	/**
	 * The URI goes in as intent data, which onCreate and onNewIntent read back with getData().
	 */
	public static Intent createIntentForAudio(Context context, Uri fileToPlay) {
		Intent i = new Intent(context, MediaPlayerActivity.class);
		i.setAction(Intent.ACTION_VIEW);
        i.setData(fileToPlay);
        return i;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mediaplayer);
		
		// Dims whatever is behind this window to half brightness.
		getWindow().getAttributes().dimAmount = 0.5f;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
        mMediaController = new VRMediaController(this, this);
        if (mMediaController != null) {
            // Every call checks mMediaPlayer for null, so the bar can query before preparation or
            // after release and gets 0 or false. Buffering is always reported as 100 and the
            // session id as 0.
            mMediaController.setMediaPlayer(new MediaController.MediaPlayerControl() {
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
					return (mMediaPlayer != null ? mMediaPlayer.isPlaying() : false);
				}

				@Override
				public int getDuration() {
					return (mMediaPlayer != null ? mMediaPlayer.getDuration() : 0);
				}

				@Override
				public int getCurrentPosition() {
					return (mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0);
				}

				@Override
				public boolean canPause() {
					return true;
				}

				@Override
				public boolean canSeekBackward() {
					return true;
				}

				@Override
				public boolean canSeekForward() {
					return true;
				}
				
				@Override
				public int getAudioSessionId() {
					return 0;
				}

				@Override
				public int getBufferPercentage() {
					return 100;
				}
			});
            
            View anchor = findViewById(R.id.anchor);
            anchor.setVisibility(View.INVISIBLE);
            if(anchor != null) {
            	mMediaController.setAnchorView(anchor);
            }
            
            mMediaController.setEnabled(true);
            mMediaController.setBackgroundColor(0xffeeeeee);
        }
		
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Stops the audio guide so that two sources never play over each other.
        AudioGuidePlayer.Companion.getInstance().stop(); // Stop any audio guide playback
        
		if (mMediaFile == null) {
			setFileAndPlay(getIntent().getData());
		}
	}

	@Override
	protected void onDestroy() {
		if (mMediaPlayer != null) {
			if (mMediaController != null)
				mMediaController.cleanUp();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Override the key up to include a back as meaning finish
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back finishes the activity when the key is released.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
			finish();
			return true;
		} else
			return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Playback restarts unless this same URI is already playing. A different URI, or the same
		// one while paused, is reloaded from the start.
		if (!mMediaPlayer.isPlaying() || !intent.getData().equals(mMediaFile))
			setFileAndPlay(intent.getData());
		super.onNewIntent(intent);
	}

	private void setFileAndPlay(Uri fileToPlay) {
		
		mMediaFile = fileToPlay;
		// On the first call, the player is created and prepared synchronously, so prepare() blocks
		// until the media is ready. Any exception is logged and closes the activity.
		if (mMediaPlayer == null) {
			try {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setDataSource(this, mMediaFile);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setWakeMode(this, PowerManager.SCREEN_DIM_WAKE_LOCK);
				mMediaPlayer.prepare();
			} catch (Exception e) {
				VRDebug.logWarning("Could not open media file: " + mMediaFile.getPath());
				VRDebug.logException(e);
				finish();
				return;
			}
		} else {
			// A reused player is stopped and reset to the idle state, because setDataSource is
			// only allowed from idle.
			if (mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			mMediaPlayer.reset();
			try {
				mMediaPlayer.setDataSource(this, mMediaFile);
				mMediaPlayer.prepare();
			} catch (IOException e) {
				VRDebug.logWarning("Could not open media file2: " + mMediaFile.getPath());
				finish();
				return;
			}
		}
		if (mMediaPlayer != null) {
			// The activity closes as soon as the track ends.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					finish();
				}
			});
		}


		// Playback waits for an active window and is otherwise left to onWindowFocusChanged.
		if (getWindow() == null || !getWindow().isActive())
			mWaitingToPlay = true;
		else
			playMedia();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A tap while paused closes the activity; while playing, the touch goes to the superclass.
		if(mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
			finish();
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// start playback deferred until the window gained focus
		if (hasFocus && mWaitingToPlay) {
			mWaitingToPlay = false;
			playMedia();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	private void playMedia() {
		if (mMediaPlayer != null)
			mMediaPlayer.start();
        if (mMediaController != null) {
        	if (mShowPlayerControls)
        		mMediaController.show(0);
        	else
        		mMediaController.hide();
        }
	}

	@Override
	protected void onPause() {
		// Only a playing player is paused. When finishing, it is released here rather than in
		// onDestroy, and mMediaFile is cleared.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mPausedAudio = true;
			mMediaPlayer.pause();
			if (isFinishing()) {
				if (mMediaController != null)
					mMediaController.cleanUp();
				mMediaPlayer.release();
				mMediaPlayer = null;
				mMediaFile = null;
			}
		}
        VRApplication.activityPaused();
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mPausedAudio) {
			mPausedAudio = false;
			playMedia();
		}
        VRApplication.activityResumed(this);
		super.onResume();
	}

	@Override
	public void onFinish() {
		finish();
	}
}
