/*
 * Shows a play/pause button, a back button and a seek bar for the shared AudioGuidePlayer
 * instance, and sends user actions on them straight to that player. While the view is attached to
 * a window it subscribes to the player's update observable on the main thread and redraws from
 * each update. It unsubscribes on detach. The bar is hidden whenever there is no player or it
 * cannot play.
 */
package com.normetia.viewranger.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.normetia.viewranger.android.R;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class AudioPlayerView extends LinearLayout {
	
	private ImageButton mPlayButton;
	private ImageButton mBackButton;
	private SeekBar mProgress;
	/**
	 * Lives only from attach to detach; each attach replaces it, so repeated attaches never stack
	 * two subscriptions.
	 */
	private Subscription mSubscription = null;
	
	public AudioPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.navibar_audio_player, this);
        
        mPlayButton = (ImageButton) findViewById(R.id.btn_audio_play_pause);
        mBackButton = (ImageButton) findViewById(R.id.btn_audio_back);
        mProgress = (SeekBar) findViewById(R.id.seek_audio_progress);
        
        mPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playPauseClicked();
			}
		});
        
        mBackButton.setOnClickListener(new OnClickListener() {
        	@Override
			public void onClick(View v) {
        		rewindClicked();
			}
		});
        
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// update() calls setProgress, which also fires this callback with fromUser false;
				// returning here keeps the player's own progress from being written back into it.
				if (!fromUser) {
					return;
				}
				
				progressChanged(progress, fromUser);
			}
		});
        
        // Starts hidden; update() then shows the bar only if the player can already play.
        setVisibility(GONE);
        update();
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Drops any earlier subscription before making a new one.
		if (mSubscription != null) {
			mSubscription.unsubscribe();
		}
		
		mSubscription = AudioGuidePlayer.Companion.getInstance().getUpdateObservable()
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Action1<AudioGuidePlayer>() { //called on main, dont need to post
				@Override
				public void call(AudioGuidePlayer player) {
					update(player);
				}
			});
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// The finished subscription stays in the field; the next attach unsubscribes it again and
		// replaces it.
		if (mSubscription != null) {
			mSubscription.unsubscribe();
		}
	}
	
	private void progressChanged(final int progress, final boolean fromUser) {
		AudioGuidePlayer player = AudioGuidePlayer.Companion.getInstance();
		player.setProgress(progress);
	}
	
	private void rewindClicked() {
		AudioGuidePlayer player = AudioGuidePlayer.Companion.getInstance();
		// The back button does nothing while the player cannot play.
		if (!player.canPlay()) {
			return;
		}
		
		player.rewind();
	}
	
	private void playPauseClicked() {
		AudioGuidePlayer player = AudioGuidePlayer.Companion.getInstance();
		
		// Only toggles the player; the button icon changes later, when update() reads the new
		// state.
		if (player.isPlaying()) {
			player.pause();
		} else {
			player.resume();
		}
	}
	
	private void update() {
		AudioGuidePlayer player = AudioGuidePlayer.Companion.getInstance();
		update(player);
	}
	
	private void update(AudioGuidePlayer player) {
		// Hides the bar, without touching the buttons, when there is nothing to play.
		if (player == null || !player.canPlay()) {
			setVisibility(GONE);
			return;
		}
		
		int state = player.getState();
		
		setVisibility(VISIBLE);
		
		// states 0 and 2 are not playing, so offer the play button
		if (state == 0 || state == 2) {
			mPlayButton.setBackgroundResource(R.drawable.audio_player_play);
		} else {
			mPlayButton.setBackgroundResource(R.drawable.audio_player_pause);
		}
		
		int progress = player.getProgress();
		
		// The player's progress goes to the seek bar unscaled, and progressChanged sends the raw
		// bar value back, so both must use the same scale.
		mProgress.setProgress(progress);
	}
	
}
