/*
 * Shows a muted promotional video with a title, body text and thumbnail, and plays or pauses it as
 * the user taps and as the panel appears, hides or detaches. Two state holders drive this:
 * WantedVideoStatus records whether playback is wanted, and CurrentVideoStatus mirrors what the
 * player and the view report. Every media callback, lifecycle hook and tap updates one of them and
 * then calls updatePlaying, which reconciles the player with both. Playback only starts once the
 * video is prepared, attached to a window and the panel is visible.
 */
package com.normetia.viewranger.ui.subscription_prompt.views;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.widget.NestedScrollView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.subscriptions.PaywallEmbeddedModel;
import com.normetia.viewranger.ui.subscription_prompt.PaywallFragment;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.MiscUtils;

public class PaywallVideoPanelView extends PaywallPanelBaseView {
    PaywallFragment mFragment;
    private String videoUrl;
    private UrlImageView thumbnailView;
    private View playButtonView;
    private TextView title;
    private TextView body;
    private VideoView videoView;
    private View clickOverlay;
    /**
     * Whether playback is wanted; until the user taps, this falls back to an autoplay rule based
     * on the network.
     */
    private WantedVideoStatus wantedStatus = new WantedVideoStatus();
    /**
     * What the player and view currently report, updated by the media callbacks and the window and
     * visibility hooks.
     */
    private CurrentVideoStatus currentStatus = new CurrentVideoStatus();

    private NestedScrollView mScrollView;

    public PaywallVideoPanelView(Context context, PaywallFragment fragment) {
        super(context, R.layout.paywall_panel_video, "PANEL_VIDEO");

        mFragment = fragment;

        title = (TextView) findViewById(R.id.title);
        body = (TextView) findViewById(R.id.body);
        videoView = (VideoView) findViewById(R.id.videoView);
        // On API 26 and above, the view will not request audio focus, so the muted video leaves
        // other apps' audio alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        }
        ViewGroup videoSurfaceContainer = findViewById(R.id.videoViewWrapper);

        thumbnailView = findViewById(R.id.thumbnail);
        playButtonView = findViewById(R.id.button_play);
        clickOverlay = findViewById(R.id.clickOverlay);
        mScrollView = findViewById(R.id.scrollView);
        // Same toolbar offset as the other panels: the scroll view's top margin keeps content
        // below the placeholder, and the cast assumes a FrameLayout parent.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mScrollView.getLayoutParams();
        params.topMargin = getToolBarPlaceholderHeight();
        mScrollView.setLayoutParams(params);
    }

    @Override
    protected void bindData(PaywallEmbeddedModel.PaywallPanelModel model) {
        if (model == null) {
            return;
        }
        if (model.videoPanel != null) {
            if (title != null && model.videoPanel.title != null) {
                title.setVisibility(View.VISIBLE);
                title.setText(model.videoPanel.title);
            }
            if (body != null) if (model.videoPanel.bodyText != null)
                if (model.videoPanel.bodyText.string != null) {
                    body.setVisibility(View.VISIBLE);
                    body.setText(model.videoPanel.bodyText.string);
                }
            if (thumbnailView != null) {
                if (model.videoPanel.video != null)
                    if (model.videoPanel.video.thumbnail != null) {
                        thumbnailView.setImageUrl(model.videoPanel.video.thumbnail);
                    }
            }
            if (videoView != null) {
                if (model.videoPanel.video != null) {
                    if (model.videoPanel.video.url != null) {
                        videoUrl = model.videoPanel.video.url;

                        if (URLUtil.isValidUrl(videoUrl)) {
                            videoView.setVideoURI(Uri.parse(videoUrl));

                            View.OnClickListener listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The toggle inverts the current answer, including the
                                    // network-based default. For example, on a fast unmetered
                                    // connection the default is true, so the first tap stores
                                    // false.
                                    wantedStatus.setShouldPlay(!wantedStatus.shouldPlay());
                                    updatePlaying();
                                }
                            };
                            clickOverlay.setOnClickListener(listener);
                            playButtonView.setOnClickListener(listener);

                            // The info listener is only registered from API 17, which is why
                            // CurrentVideoStatus treats older devices as already showing video.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                    @Override
                                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                        // The volume is forced to zero on each info event as well
                                        // as on prepare, keeping the video muted.
                                        mp.setVolume(0, 0);
                                        // the first video frame has been rendered
                                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                            // The first rendered frame proves the stream is
                                            // showing, so it also marks the video prepared,
                                            // buffering and playing.
                                            currentStatus.onVideoShowingStream();
                                        }
                                        updatePlaying();
                                        // Returning false reports the info event as not handled by
                                        // this listener.
                                        return false;
                                    }
                                });
                            }
                            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // On completion the wanted state is reset to false, so the
                                    // play button returns and a later tap asks for playback again.
                                    wantedStatus.setShouldPlay(false);
                                    currentStatus.playing = false;
                                    updatePlaying();
                                }
                            });
                            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mp) {
                                    mp.setVolume(0, 0);
                                    currentStatus.prepared = true;
                                    updatePlaying();
                                }
                            });
                            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    currentStatus.error = true;
                                    updatePlaying();
                                    // Returning true marks the error as handled, so VideoView does
                                    // not show its own error dialog.
                                    return true;
                                }
                            });
                        }
                    }
                }
            }
            // Runs once even when no playable video was set, so the play button and the fragment's
            // flag reflect the initial wanted state.
            updatePlaying();
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        currentStatus.attachedToWindow = true;
        updatePlaying();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        currentStatus.attachedToWindow = false;
        updatePlaying();
    }

    @Override
    public void onGotVisible(boolean visible) {
        super.onGotVisible(visible);
        currentStatus.panelVisible = visible;
        updatePlaying();
    }

    /**
     * Reconciles the player with both states in a fixed order. An error stops playback and shows
     * the thumbnail. Nothing else happens until the video is prepared, or while it is detached and
     * not playing. The first wanted play primes buffering. A hidden or detached panel pauses
     * playback. Otherwise the player is started or paused to match the wanted state.
     */
    private void updatePlaying() {
        updatePlayButton();

        // The fragment is told the wanted state on every call, before any early return.
        mFragment.setPlayingVideo(wantedStatus.shouldPlay());

        if (currentStatus.error) {
            if (currentStatus.playing) {
                currentStatus.playing = false;
                videoView.stopPlayback();
            }
            if (currentStatus.prepared) {
                currentStatus.prepared = false;
            }
            // After an error the thumbnail replaces the video and the play button stays hidden,
            // since playback cannot resume.
            thumbnailView.setVisibility(View.VISIBLE);
            playButtonView.setVisibility(View.GONE);
            return;
        }
        if (!currentStatus.prepared) {
            return;
        }

        // A detached video that is not playing needs no work; one still marked playing falls
        // through so it can be paused below.
        if (!currentStatus.attachedToWindow && !currentStatus.playing) {
            return;
        }

        if (!currentStatus.startedBuffering) {
            if (wantedStatus.shouldPlay()) {
                // The start-then-pause runs once per instance and only when playback is wanted, so
                // the player begins loading the stream before real playback.
                videoView.start();
                videoView.pause();
                currentStatus.startedBuffering = true;
            }
        }
        if (!currentStatus.panelVisible || !currentStatus.attachedToWindow) {
            if (currentStatus.playing) {
                videoView.pause();
                currentStatus.playing = false;
            }
        } else {
            // hide the thumbnail once the video has shown a frame
            if (currentStatus.wasEverShowingVideo && thumbnailView.getVisibility()  ==  View.VISIBLE) {
                thumbnailView.setVisibility(View.GONE);
            }
            {
                // Requires both the flag and the player's own report, so a flag left true after
                // the player stopped still leads to a new start.
                boolean actualPlayingVideo = currentStatus.playing && videoView.isPlaying();
                boolean shouldPlayVideo = wantedStatus.shouldPlay();
                if (shouldPlayVideo != actualPlayingVideo) {
                    if (shouldPlayVideo) {
                        videoView.start();
                    } else {
                        videoView.pause();
                    }
                    currentStatus.playing = shouldPlayVideo;
                    if (shouldPlayVideo) {
                        currentStatus.wasEverPlaying = true;
                    }
                    updatePlayButton();
                }
            }
        }
    }

    /**
     * Hides the play button while the video plays without error and shows it whenever the video is
     * not playing. While an error coincides with a playing flag, the button is left as it is.
     */
    private void updatePlayButton() {
        if (currentStatus.playing && !currentStatus.error) {
            if (playButtonView.getVisibility() == View.VISIBLE) {
                playButtonView.setVisibility(View.GONE);
            }
        } else {
            if (!currentStatus.playing) {
                if (playButtonView.getVisibility() == View.GONE) {
                    playButtonView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private static class CurrentVideoStatus {

        public boolean playing = false; // if the video is playing or not
        /**
         * Older than API 17 this starts true because no rendering-start event arrives, so the
         * thumbnail can be hidden without one.
         */
        public boolean wasEverShowingVideo = Build.VERSION.SDK_INT < 17; // onInfo is not listened to with sdk < 17 so do not require it
        public boolean wasEverPlaying;
        public boolean startedBuffering = false; // tell if the video has started buffering so starting it manually
        public boolean prepared = false; // tell if the video is ready to be played (loaded)
        public boolean panelVisible = false; // if the video is visible on screen
        public boolean attachedToWindow = false;// if the video is attached or not to the window
        public boolean error = false;

        /**
         * Called on the first rendered frame. It sets every flag that frame proves, so
         * updatePlaying can skip priming and hide the thumbnail.
         */
        public void onVideoShowingStream() {
            prepared = true;
            startedBuffering = true;
            playing = true;
            wasEverShowingVideo = true;
        }
    }


    private static class WantedVideoStatus {
        /**
         * A null choice means the user has not tapped yet. The autoplay rule is then evaluated on
         * every call, so the answer can change with the network until the first tap fixes it.
         */
        public boolean shouldPlay() {
            // without an explicit choice, autoplay only on a fast, unmetered connection
            if (shouldPlay == null)
                return MiscUtils.isFastNetworkConnected() && !MiscUtils.isNetworkMetered();
            return shouldPlay;
        }

        public void setShouldPlay(boolean b) {
            shouldPlay = b;
        }

        private Boolean shouldPlay = null;
    }
}
