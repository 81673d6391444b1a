/*
 * Inflates a small audio-player layout into itself and forwards play/pause taps, rewind taps and
 * user seeks to one listener set through setMediaListener. setAudio drives the display from
 * outside. State 0 hides the whole view. Any other state shows it, picks the pause or play icon
 * and moves the seek bar.
 */
package com.normetia.viewranger.android.navigationbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.normetia.viewranger.android.R;

public class NavAudioPlayer extends LinearLayout {
        
  private ImageButton mPlayBot;
  private ImageButton mBackBot;
  private SeekBar mProgress;
  
  public NavAudioPlayer(final Context context , final AttributeSet attrs) {
    super(context, attrs);
    
    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflating with this view as the root attaches the layout's children here, so the
    // findViewById calls below can find them.
    li.inflate(R.layout.navibar_audio_player, this);
    
    mPlayBot = (ImageButton) findViewById(R.id.btn_audio_play_pause);
    mBackBot = (ImageButton) findViewById(R.id.btn_audio_back);
    mProgress = (SeekBar) findViewById(R.id.seek_audio_progress);
    
    mPlayBot.setOnClickListener(new OnClickListener() {
      
      @Override
      public void onClick(final View v) {
        // Taps are ignored until a listener is set.
        if (mListener != null) mListener.onPlayPauseClicked();
      }
    });
    
    mBackBot.setOnClickListener(new OnClickListener() {
      
      @Override
      public void onClick(final View v) {
        if (mListener != null) mListener.onRewindClicked();
      }
    });
    
    mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      
      @Override
      public void onStartTrackingTouch(final SeekBar seekBar) {
      }
      
      @Override
      public void onStopTrackingTouch(final SeekBar seekBar) {
      }
      
      @Override
      public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // Only user drags are forwarded, so setProgress calls from setAudio do not echo back to
        // the listener. userInitiated is therefore always true when it arrives.
        if (mListener != null && fromUser) mListener.onProgressChanged(progress, fromUser);
      }
    });
  }

  public interface AudioPlayerListener {
    public void onPlayPauseClicked();
    public void onRewindClicked();
    public void onProgressChanged(int progress, boolean userInitiated);
  }
  
  /**
   * There is one listener slot, and each call to setMediaListener replaces the previous listener.
   */
  private AudioPlayerListener mListener;
  
  public void setMediaListener(final AudioPlayerListener listener) {
    mListener = listener;
  }
  
  /**
   * 
   * @param state 0 = stopped (hide), 1 play (show pause), 2 pause (show play)
   */
  public void setAudio(final int state, final int progress) {
    if (state == 0) {
      
      setVisibility(View.GONE);
      
    } else {
      
      setVisibility(View.VISIBLE);
      
      // Any state other than 0 and 1 shows the play icon, not only state 2.
      if (state == 1) mPlayBot.setBackgroundResource(R.drawable.audio_player_pause);
      else mPlayBot.setBackgroundResource(R.drawable.audio_player_play);
      
      mProgress.setProgress(progress);
      
    }
  }

}
