/*
 * Starts or stops RecorderAndNaviService depending on whether a track is being recorded or
 * navigation is active. On construction it first checks the saved settings against the recorder.
 * If settings say a track is recording but the recorder is not recording and will not auto-split
 * on start, it starts recording and only then finishes initializing. Once initialized, it
 * re-evaluates the service on the main thread after every recording event and every navigator
 * status change. A single shared instance is reached through getInstance.
 */
package com.normetia.viewranger.navigation

import android.app.NotificationManager
import android.content.Context

import com.normetia.viewranger.overlay.RecordTrackObservable
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper
import com.normetia.viewranger.overlay.VRTrackRecorder
import com.normetia.viewranger.settings.UserSettings

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class RecorderAndNaviServiceManager(
    private val mContext: Context,
    private val mTrackRecorder: VRTrackRecorder
) {
    /**
     * Set only by onInitialized; until then updateService returns at once, so events that arrive
     * before settings and recorder are reconciled cannot start or stop the service.
     */
    private var mInitialized: Boolean = false

    init {
        if (UserSettings.getInstance().recordingTrack && !VRRecordTrackControllerKeeper.getInstance(mContext).isRecording && !VRRecordTrackControllerKeeper.getInstance(mContext).willAutoSplitOnStart()) {
            println("flotest: stickytest: init(): settings say recording, but recorder says otherwise. start recorder.")
            // Both the success and error callbacks call onInitialized, so initialization completes
            // even when starting the recorder fails.
            VRRecordTrackControllerKeeper.getInstance(mContext).startRecording(false, 0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ ignored -> onInitialized() }, { ignored -> onInitialized() })
        } else {
            println("flotest: stickytest: init(): user config and recorder say the same.")
            onInitialized()
        }
    }

    private fun onInitialized() {
        println("flotest: stickytest: init(): onInitialized")
        mInitialized = true
        // Both streams are cast to Any so they can be merged; any emission from either one runs
        // updateService.
        RecordTrackObservable.getObservable(false)
            .cast(Any::class.java)
            .mergeWith(NavigatorController.getInstance().statusChangedObservable.cast(Any::class.java))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { ignored -> updateService(mContext) }
        // Applies the current state right away rather than waiting for the first event.
        updateService(mContext)
    }

    protected fun updateService(context: Context) {
        println("flotest: stickytest: manager: updateService(), initialized: $mInitialized")
        if (!mInitialized) {
            return
        }
        val isRecording = VRRecordTrackControllerKeeper.isRecording()
        val isNavigating = NavigatorController.getInstance().isNavigating
        val isPaused = VRRecordTrackControllerKeeper.isPaused()
        // One active source is enough: recording false and navigating true still starts the
        // service.
        if (isRecording || isNavigating) {
            println("flotest: stickytest: manager: updateService(): start service: $isRecording $isNavigating")
            RecorderAndNaviService.start(context)
        } else {
            println("flotest: stickytest: manager: updateService(): stop service: $isRecording $isNavigating")
            RecorderAndNaviService.stop(context)
            // While recording is paused, the notification with this id is left in place even
            // though the service stops.
            if (!isPaused) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                notificationManager?.cancel(10003)
            }
        }
    }

    val trackRecorder: VRTrackRecorder
        get() = mTrackRecorder

    companion object {
        @Volatile
        private var instance: RecorderAndNaviServiceManager? = null

        /**
         * Double-checked locking on the volatile field builds the instance once; the context from
         * the first call is kept, and contexts passed on later calls are ignored.
         */
        fun getInstance(context: Context): RecorderAndNaviServiceManager {
            return instance ?: synchronized(this) {
                instance ?: run {
                    val trackRecorder = VRRecordTrackControllerKeeper.getInstance(context)
                        .recorder
                    RecorderAndNaviServiceManager(context, trackRecorder).also {
                        instance = it
                    }
                }
            }
        }
    }

    /**
     * Callable from any thread: the update is posted to the main thread and uses the context given
     * here.
     */
    fun update(context: Context) {
        Observable.just<Void?>(null)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { updateService(context) }
    }
}
