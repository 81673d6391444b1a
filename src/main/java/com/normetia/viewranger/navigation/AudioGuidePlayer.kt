/*
 * Plays one audio guide at a time from a link and tracks its state (stopped, playing, paused) and
 * its progress in percent. Callers use the shared instance, start audio with playAudioGuide, then
 * drive it with pause, resume, setProgress, rewind, stop or reset. Each playback creates a fresh
 * MediaPlayer in playSound, which prepares asynchronously and starts in the prepared callback. A
 * runnable on the main looper then polls the position every half second while playing. Every state
 * or progress change goes through setAudioState, which pushes the player itself to the update
 * subject.
 */
package com.normetia.viewranger.navigation

import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

import com.normetia.viewranger.overlay.VRBaseObject

import rx.Observable
import rx.subjects.PublishSubject

class AudioGuidePlayer {

    private val mHandler: Handler
    private var mMediaPlayer: MediaPlayer? = null
    /**
     * Emits this player on each change so subscribers can re-read state, progress and map object;
     * notAtMapObjectAnyMore can emit null instead.
     */
    private val mUpdateSubject: PublishSubject<AudioGuidePlayer>

    private var mPlayerState: Int = 0
    private var mPlayerProgress: Int = 0
    /**
     * Percent to seek to once the next preparation completes; 0 means no seek is pending.
     */
    private var mRequestedAudioStart: Int = 0
    private var mAudioLink: String? = null
    private var mCurrentMapObject: VRBaseObject? = null
    /**
     * Progress poller built by playSound; it is posted when playback starts or resumes and
     * re-posts itself every 500 ms while playing.
     */
    private var mRunnable: Runnable? = null

    init {
        // Bound to the main looper, so the poller runs on the main thread whatever thread starts
        // playback.
        mHandler = Handler(Looper.getMainLooper())
        mUpdateSubject = PublishSubject.create()
    }

    fun playAudioGuide(audioLink: String, currentMapObject: VRBaseObject?) {
        playAudioGuide(audioLink, currentMapObject, true)
    }

    fun playAudioGuide(audioLink: String, currentMapObject: VRBaseObject?, startPlaying: Boolean) {
        mAudioLink = audioLink
        mCurrentMapObject = currentMapObject
        if (startPlaying) {
            playSound(audioLink)
        } else {
            // Records the link and map object without creating a player, but still notifies
            // subscribers.
            mUpdateSubject.onNext(this)
        }
    }

    fun notAtMapObjectAnyMore() {
        mCurrentMapObject = null
        // Subscribers get a null update only when nothing is playing; a guide that is playing
        // continues with no map object attached.
        if (!isPlaying) mUpdateSubject.onNext(null)
    }

    /**
     * Plays sound from the given url.
     *
     * @param audioLink the url of audio link
     */
    private fun playSound(audioLink: String?) {
        if (audioLink == null || audioLink.length == 0) {
            // no audio data
            return
        }

        // clean-up of a previous player
        if (mMediaPlayer != null) {
            // The old player is released before it is replaced; its listeners are not reused.
            mMediaPlayer!!.release()
        }

        val player = MediaPlayer()
        mMediaPlayer = player

        // Marks the state as playing with progress 0 before preparation finishes, so subscribers
        // see playing while buffering.
        setAudioState(STATE_PLAYING, 0)
        mMediaPlayer!!.setOnPreparedListener { mp ->
            println("kimtest: audioguidetest: onPrepared()")

            setAudioState(STATE_PLAYING, 0)

            // play the sound
            mp.start()

            // request start from position x one time only
            if (mRequestedAudioStart > 0) {
                // Example: duration 200000 ms and a requested 25 seeks to 50000 ms.
                mp.seekTo(mp.duration * mRequestedAudioStart / 100)
                mRequestedAudioStart = 0
            }

            val runnable = mRunnable
            if (runnable != null) {
                // Reads mRunnable when the callback fires, not when it is registered, so it picks
                // up the poller that playSound assigns after prepareAsync.
                mHandler.post(runnable)
            }
        }
        mMediaPlayer!!.setOnCompletionListener { mp ->
            println("kimtest: audioguidetest: onCompletion()")

            // Completion with a positive position is reported as stopped and progress resets to 0;
            // the player stays allocated, so resume can start it again.
            if (mp.currentPosition > 0) {
                setAudioState(STATE_STOPPED, 0)
                mp.pause()
            }
        }
        try {
            mMediaPlayer!!.setDataSource(audioLink)
            mMediaPlayer!!.prepareAsync()
        } catch (e: Exception) {
            println("kimtest: audioguidetest: exception on prepare: " + e)
            e.printStackTrace()
            // A failed setDataSource or prepareAsync releases this player and leaves none, so a
            // later resume calls playSound again.
            player.release()
            mMediaPlayer = null
            setAudioState(STATE_STOPPED, 0)
        }

        // Runs every half a second. Checks
        // current player position and
        // broadcast it.
        mRunnable = object : Runnable {
            override fun run() {
                println("kimtest: audioguidetest: runnable run()")
                val player = mMediaPlayer
                // Sampled before the update, so the re-post decision reflects the player at the
                // start of this tick; after pause or stop the chain ends.
                val stillPlaying = isPlaying

                if (player != null) {
                    var progress = 0
                    try {
                        if (player.duration > 0) {
                            // Example: position 30000 of duration 120000 gives 30000*100/120000 =
                            // 25 percent.
                            progress = player.currentPosition * 100 / player.duration
                        }
                    } catch (e: Exception) {
                        // progress stays 0
                    }

                    println("kimtest: audioguidetest: runnable: current position: " + progress)

                    // Publishes the polled percent through setAudioState, which also notifies
                    // subscribers.
                    setAudioState(-1, progress)
                }

                // continue playing? pause or stop cancels
                if (stillPlaying) {
                    mHandler.postDelayed(this, 500)
                }
            }
        }

    }

    private fun setAudioState(state: Int, progress: Int) {
        println("kimtest: audioguidetest: setAudioState: " + state + "; progress: " + progress + "; previous state: " + mPlayerState)
        val previousState: Int
        if (state == -1) {
            // -1 keeps the current state and only updates the progress
            previousState = mPlayerState
        } else {
            // previousState holds the effective state: the new one, or the current one when -1 is
            // passed.
            previousState = state
            mPlayerState = previousState
        }

        // Non-zero progress is dropped while stopped; for example, state -1 with progress 40 after
        // stop leaves progress at 0.
        if (previousState == STATE_PLAYING || previousState == STATE_PAUSED || progress == 0) {
            // update progress only while playing or paused
            // allow reset to 0 in any state
            mPlayerProgress = progress
        }

        mUpdateSubject.onNext(this)
    }

    fun isPlaying(mapObject: VRBaseObject?): Boolean {
        if (mapObject == null) return false

        // Matches by baseObjectId, so a different instance of the same object still counts.
        return if (mCurrentMapObject != null && mCurrentMapObject!!.baseObjectId == mapObject.baseObjectId) {
            isPlaying
        } else false

    }

    val isPlaying: Boolean
        get() {
            // MediaPlayer.isPlaying throws IllegalStateException in some player states, and that
            // case is reported as not playing.
            try {
                if (mMediaPlayer != null && mMediaPlayer!!.isPlaying) {
                    println("kimtest: audioguidetest: isPlaying(): return true")
                    return true
                }
            } catch (e: IllegalStateException) {
                // treated as not playing
            }
            println("kimtest: audioguidetest: isPlaying(): return false")
            return false
        }

    fun canPlay(): Boolean {
        return mAudioLink != null
    }

    fun getUpdateObservable(): Observable<AudioGuidePlayer> {
        return mUpdateSubject.asObservable()
    }

    val state: Int
        get() = mPlayerState

    fun resume() {
        if (!isPlaying && mAudioLink != null) {
            if (mMediaPlayer != null) {
                // Keeps the stored progress instead of resetting it, then restarts the poller.
                setAudioState(STATE_PLAYING, mPlayerProgress)
                mMediaPlayer!!.start()

                val runnable = mRunnable
                if (runnable != null) {
                    mHandler.post(runnable)
                }
            } else {
                // With no player (after stop or a failed prepare), playback restarts from the
                // beginning.
                playSound(mAudioLink)
            }
        }
    }

    fun pause() {
        // Only a player that is actually playing is paused; the poller ends on its next tick
        // because isPlaying is then false.
        if (mMediaPlayer != null && mMediaPlayer!!.isPlaying) {
            setAudioState(STATE_PAUSED, mPlayerProgress)
            mMediaPlayer!!.pause()
        }
    }

    val progress: Int
        get() = mPlayerProgress

    /**
     *
     * @param progress 0 to 100; 0 - start, 100 - end.
     */
    fun setProgress(progress: Int) {
        val mediaPlayer = mMediaPlayer

        if (mAudioLink != null) {
            if (mediaPlayer == null) {
                // player has to be started instead of seeking
                // will seek from preparing callback
                mRequestedAudioStart = progress
                playSound(mAudioLink)
            } else {
                // Example: duration 60000 and progress 50 seek to 30000 ms; the progress is stored
                // at once, without waiting for the seek.
                mediaPlayer!!.seekTo(mediaPlayer!!.duration * progress / 100)
                setAudioState(-1, progress)
            }
        }
    }

    /**
     * Mimics rewind() that works on normal audio players
     */
    fun rewind() {
        if (canPlay()) {
            if (mMediaPlayer != null) {
                // The reset player is then released and replaced by playSound, which starts from
                // the beginning.
                mMediaPlayer!!.reset()
            }
            playSound(mAudioLink)
        }
    }

    /**
     * [.stop] releases the player and resets state and progress.
     * [.reset] additionally forgets the audio link and the map object.
     */
    fun stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer!!.release()
        }
        mMediaPlayer = null
        // Progress resets to 0 but the link and map object stay, so canPlay remains true and
        // resume starts over.
        setAudioState(STATE_STOPPED, 0)
    }

    /**
     * [.stop] releases the player and resets state and progress.
     * [.reset] additionally forgets the audio link and the map object.
     */
    fun reset() {
        mCurrentMapObject = null
        // Clearing the link makes canPlay false, so resume, setProgress and rewind do nothing
        // until playAudioGuide is called again.
        mAudioLink = null

        if (mMediaPlayer != null) {
            mMediaPlayer!!.release()
        }
        mMediaPlayer = null
        setAudioState(STATE_STOPPED, 0)
    }

    fun getMapObject(): VRBaseObject? {
        // Returns null after reset, since both the link and the object are cleared.
        return if (canPlay() && mCurrentMapObject != null) {
            mCurrentMapObject
        } else null

    }

    companion object {

        private const val STATE_STOPPED = 0
        private const val STATE_PLAYING = 1
        private const val STATE_PAUSED = 2

        /**
         * Created eagerly with the class; the synchronized getter only returns this one instance.
         */
        private val mInstance = AudioGuidePlayer()

        val instance: AudioGuidePlayer
            @Synchronized get() = mInstance
    }

}
