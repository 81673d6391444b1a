/*
 * A compound view with pause/resume and finish buttons that reflects track-recording state and
 * forwards taps to VRTrackAndBeaconActionsController. The controller listens only while the view
 * is attached to a window, since attach registers it and detach deregisters it. Its statusChanged
 * callback redraws the buttons on the UI thread. An optional clickListener is told about every tap
 * before the action runs.
 */
package com.normetia.viewranger.ui.main.tabs.map.ActivityControlBottomSheet.views

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.normetia.viewranger.android.R
import com.normetia.viewranger.android.VRTrackAndBeaconActionsController
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper
import com.normetia.viewranger.ui.BaseActivity

import rx.android.schedulers.AndroidSchedulers

/**
 * mContext must be a BaseActivity, because statusChanged casts it to reach runOnUiThread.
 */
class ActivityButtonsUI(var mContext: Context) : LinearLayout(mContext), VRTrackAndBeaconActionsController.VRTrackAndBuddyActionBarLogicListener {
    private lateinit var mTrackBeaconController: VRTrackAndBeaconActionsController
    private lateinit var mPauseResumeButton: Button
    private lateinit var mFinishButton: Button
    /**
     * Matters only when no track is recorded or paused: true shows a Start button, false hides
     * both buttons.
     */
    private var mShowStartButton = false
    private var mClickListener: clickListener? = null

    interface clickListener {
        /**
         * Called on each tap of either button, before any dialog or controller call.
         */
        fun buttonsclicked()
    }

    fun setShowStartButton(show: Boolean) {
        this.mShowStartButton = show
    }

    fun setClickListener(clickListener: clickListener) {
        this.mClickListener = clickListener
    }

    init {
        inflate(mContext, R.layout.activitybuttons_view, this)

        mPauseResumeButton = findViewById<View>(R.id.button_pause_resume) as Button
        mFinishButton = findViewById<View>(R.id.button_finish) as Button

        // Passing this makes the view the controller's listener, so the controller's status
        // changes reach statusChanged.
        mTrackBeaconController = VRTrackAndBeaconActionsController(this.mContext, this)

        // While recording, pausing needs confirmation in a dialog; when paused or idle, the same
        // controller call resumes or starts at once.
        mPauseResumeButton!!.setOnClickListener {
            if (mClickListener != null)
                mClickListener!!.buttonsclicked()

            if (VRRecordTrackControllerKeeper.isRecording()) {
                val dialog = MaterialDialog.Builder(mContext)
                dialog.content(R.string.trackview_pause_track_dialog_title)
                dialog.positiveText(R.string.trackview_pause_track_dialog_button)
                dialog.negativeText(R.string.dialog_button_cancel)
                dialog.cancelable(true)
                dialog.onPositive { _, _ -> mTrackBeaconController!!.trackStartPauseClicked() }
                dialog.show()
            } else {
                mTrackBeaconController!!.trackStartPauseClicked()
            }
        }
        mFinishButton!!.setOnClickListener {
            if (mClickListener != null)
                mClickListener!!.buttonsclicked()

            // The observable emits whether the track should be resumed, and true calls
            // trackStartPauseClicked again. The result is handled on the main thread, and errors
            // are only printed.
            mTrackBeaconController!!.trackStopClickedObservable().observeOn(AndroidSchedulers.mainThread()).subscribe({ resumeTrack ->
                if (resumeTrack!!) {
                    mTrackBeaconController!!.trackStartPauseClicked()
                }
            }) { throwable -> throwable.printStackTrace() }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mTrackBeaconController.listenersRegister()
        // Redraws on attach because recording state may have changed while the view was detached
        // and deregistered.
        updateUI()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mTrackBeaconController.listenersDeregister()
    }

    override fun statusChanged() {
        (mContext as BaseActivity).runOnUiThread { updateUI() }
    }

    /**
     * Paused shows a green Resume button plus Finish. Recording shows a red Pause button and no
     * Finish. Idle shows a green Start button only if mShowStartButton is set, and otherwise hides
     * both.
     */
    private fun updateUI() {
        if (VRRecordTrackControllerKeeper.isRecordingOrPaused() && !VRRecordTrackControllerKeeper.isRecording()) {
            // recording track is paused state... show resume ui
            mPauseResumeButton!!.text = this.resources.getString(R.string.dialog_button_resume)
            mPauseResumeButton!!.background = ContextCompat.getDrawable(getContext(), R.drawable.button_solid_green)
            mPauseResumeButton!!.visibility = View.VISIBLE
            mFinishButton!!.visibility = View.VISIBLE
        } else if (VRRecordTrackControllerKeeper.isRecording()) {
            // recording track is not stopped or paused. Show pause ui
            mPauseResumeButton!!.text = this.resources.getString(R.string.trackview_pause_track)
            mPauseResumeButton!!.background = ContextCompat.getDrawable(getContext(), R.drawable.button_solid_red)
            mPauseResumeButton!!.visibility = View.VISIBLE
            mFinishButton!!.visibility = View.GONE
        } else if (mShowStartButton) {
            // no track is being recorded. Show start ui
            mPauseResumeButton!!.text = this.resources.getString(R.string.trackStats_start)
            mPauseResumeButton!!.background = ContextCompat.getDrawable(getContext(), R.drawable.button_solid_green)
            mPauseResumeButton!!.visibility = View.VISIBLE
            mFinishButton!!.visibility = View.GONE
        } else {
            mPauseResumeButton!!.visibility = View.GONE
            mFinishButton!!.visibility = View.GONE
        }
    }
}
