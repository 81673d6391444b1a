/*
 * Builds a map bottom sheet that shows trip statistic fields, activity buttons and a beacon status
 * row, and tracks how tall its collapsed part is. The constructor inflates the layout and wires
 * the beacon, point-of-interest and photo buttons. Attaching to a window registers the
 * track/beacon controller's listeners, subscribes to beacon send events and calls refreshUI;
 * detaching undoes the registration and the subscription. refreshUI rebuilds both stat rows from
 * the user's settings and measures them to get the peek height, which the host reads through
 * getPeekHeight. Tooltips are shown at most once, gated by user settings, and any tap on the
 * sheet's controls dismisses them.
 */
package com.normetia.viewranger.ui.main.tabs.map.ActivityControlBottomSheet.views

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.normetia.viewranger.VRDoublePoint
import com.normetia.viewranger.VRIntegerPoint
import com.normetia.viewranger.android.R
import com.normetia.viewranger.android.VRIntentBuilder
import com.normetia.viewranger.android.VRTrackAndBeaconActionsController
import com.normetia.viewranger.android.organizer.VROrganizerActivity
import com.normetia.viewranger.buddybeacon.BuddyManager
import com.normetia.viewranger.map.VRMapView
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper
import com.normetia.viewranger.settings.UserSettings
import com.normetia.viewranger.ui.BaseActivity
import com.normetia.viewranger.ui.dialog.FeatureNeedsPermissionDialog
import com.normetia.viewranger.ui.main.MainActivity
import com.normetia.viewranger.ui.main.tabs.map.ActivityControlBottomSheet.CoordinatesEntryActivity
import com.normetia.viewranger.ui.main.tabs.map.ActivityControlBottomSheet.TakePhotoActivity
import com.normetia.viewranger.ui.main.tabs.map.dialogs.BuddyBeacon_OptionsDialog
import com.normetia.viewranger.ui.tips.tooltip.TooltipWindow
import com.normetia.viewranger.ui.tripfields.fields.VRTripFieldTextView
import com.normetia.viewranger.ui.tripfields.fields.VRTripFieldView
import com.normetia.viewranger.ui.utils.ScreenUtils

import java.util.Date
import java.util.concurrent.TimeUnit

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * Receives statusChanged from VRTrackAndBeaconActionsController and buttonsclicked from
 * ActivityButtonsUI. Several handlers cast mContext to BaseActivity or MainActivity, so the sheet
 * must be built with such an activity as its context.
 */
class ActivityBottomSheetUI(val mContext: Context) :
    LinearLayout(mContext),
    VRTrackAndBeaconActionsController.VRTrackAndBuddyActionBarLogicListener,
    ActivityButtonsUI.clickListener {

    /**
     * Starts at a fixed 76 dp and is replaced by a measured value on each refreshUI call.
     */
    private var mPeekHeight = ScreenUtils.dp(76.0f)
    private lateinit var mParentView: View
    private lateinit var mStatTopRow: LinearLayout
    private lateinit var mStatBottomRow: LinearLayout
    private lateinit var mExpandIcon: ImageView

    private lateinit var mTrackBeaconController: VRTrackAndBeaconActionsController
    private var mButtonsView: ActivityButtonsUI? = null

    private lateinit var mBuddyBeaconButton: LinearLayout
    private lateinit var mBuddyBeaconStatusText: TextView
    private lateinit var mBuddyBeaconIcon: ImageView
    private lateinit var mPOIButton: LinearLayout
    private lateinit var mTakePhotoButton: LinearLayout
    private lateinit var mBottomRightView: VRTripFieldView
    /**
     * Nullable because it is only created while recording. After a refresh in another state it
     * still holds the old view, but removeAllViews has detached it, so its parent is null;
     * showTooltip relies on that.
     */
    private var mTopLeftView: VRTripFieldView? = null

    private var mCoordinatesTooltipWindow: TooltipWindow? = null
    private var mTripViewTooltipWindow:TooltipWindow? = null


    init {
        inflate(mContext, R.layout.bottomsheet_view, this)
        mParentView = findViewById(R.id.parentView)
        mStatTopRow = findViewById(R.id.row_top)
        mStatBottomRow = findViewById(R.id.row_bottom)
        mExpandIcon = findViewById(R.id.expandIcon)
        // The controller is given this sheet as its listener, but its listeners are only
        // registered between attach and detach.
        mTrackBeaconController = VRTrackAndBeaconActionsController(mContext, this)

        mBuddyBeaconButton = findViewById(R.id.buddybeacon)
        mBuddyBeaconButton.setOnClickListener {
            hideTooltip()
            val dialog = BuddyBeacon_OptionsDialog(mContext as BaseActivity, false)
            dialog.show()

        }
        mBuddyBeaconStatusText = findViewById(R.id.buddybeacon_status)
        mBuddyBeaconIcon = findViewById(R.id.buddybeacon_icon)

        mPOIButton = findViewById(R.id.poi)
        mPOIButton.setOnClickListener {
            hideTooltip()
            val intent = Intent(mContext, VROrganizerActivity::class.java)
                .putExtra("ListMode", 4)
            mContext.startActivity(intent)
        }
        mTakePhotoButton = findViewById(R.id.photo)
        mTakePhotoButton.setOnClickListener {
            hideTooltip()
            // On devices without a camera the tap does nothing beyond hiding tooltips. Otherwise
            // openCamera runs once both permissions are available, and the empty lambda makes
            // denial a no-op.
            if (mContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                FeatureNeedsPermissionDialog.showOrRun(
                    mContext as BaseActivity,
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    { openCamera() },
                    {},
                    0,
                    true
                )
            }
        }
    }

    fun getPeekHeight() : Int {
        return mPeekHeight
    }

    private fun openCamera() {
        val intent = TakePhotoActivity.createIntent(mContext);
        mContext.startActivity(intent)
    }

    /**
     * Assigned in onAttachedToWindow, so onDetachedFromWindow depends on an attach having happened
     * first.
     */
    private lateinit var mSubscription: Subscription

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mTrackBeaconController.listenersRegister()
        // Each send event is cast to Any and sampled to at most one item per second. startWith
        // emits one item at once, so the status row is filled on attach. observeOn moves delivery
        // to the main thread because updateBuddyBeacon touches views. An error is only printed,
        // and the stream then ends.
        mSubscription = BuddyManager.getInstance()
            .buddySendObservable
            .cast(Any::class.java)
            .sample(1000, TimeUnit.MILLISECONDS)
            .startWith(Any())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { _ -> updateBuddyBeacon() },
                { e -> e.printStackTrace() })
        // Runs on every attach, so changes to the stat settings appear the next time the sheet is
        // shown.
        refreshUI()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mTrackBeaconController.listenersDeregister()
        mSubscription.unsubscribe()
    }

    /**
     * The controller may call this off the main thread, so the view update is posted to the UI
     * thread.
     */
    override fun statusChanged() {
        (mContext as BaseActivity).runOnUiThread(Runnable { updateBuddyBeacon() })
    }

    /**
     * For example, while paused isRecording is false but isRecordingOrPaused is true, giving state
     * 2, so the top row holds only the activity buttons.
     */
    fun refreshUI() {
        // 1 = recording, 2 = paused, 3 = not recording
        val currentState =
            if (VRRecordTrackControllerKeeper.isRecording()) 1
            else if (VRRecordTrackControllerKeeper.isRecordingOrPaused() && !VRRecordTrackControllerKeeper.isRecording()) 2
            else 3

        // Both rows are emptied first, so repeated refreshes replace views instead of stacking
        // them.
        if (mStatBottomRow.childCount > 0) {
            mStatBottomRow.removeAllViews()
        }
        if (mStatTopRow.childCount > 0) {
            mStatTopRow.removeAllViews()
        }
        val typedValue = TypedValue()
        // The ripple background is resolved once and applied to every stat view. If the attribute
        // is not found, the views keep their default backgrounds.
        val foundValue =
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)

        // Draw the top row with stat views if recording
        if (currentState == 1) {

            mTopLeftView = VRTripFieldView.getViewForType(
                context, UserSettings.getInstance().trackStatsConfigTopLeft,
                VRTripFieldView.ContainerType.MapBottomSheet
            )
            // Width 0 with weight 1 splits the row evenly: while recording, the two stats and the
            // buttons each get a third; otherwise the buttons fill the row.
            mStatTopRow.addView(
                mTopLeftView,
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f)
            )

            if (foundValue) {
                mTopLeftView?.setBackgroundResource(typedValue.resourceId)
            }
            mTopLeftView?.setOnClickListener {
                hideTooltip()
                openTripView()
            }

            // Top Right Stat
            val tripTopRightView = VRTripFieldView.getViewForType(
                context,
                UserSettings.getInstance().trackStatsConfigTopRight,
                VRTripFieldView.ContainerType.MapBottomSheet
            )
            mStatTopRow.addView(
                tripTopRightView,
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f)
            )
            if (foundValue) {
                tripTopRightView.setBackgroundResource(typedValue.resourceId)
            }
            tripTopRightView.setOnClickListener {
                hideTooltip()
                openTripView()
            }
        }
        // Add the activity buttons
        mButtonsView = ActivityButtonsUI(context)
        // A new buttons view is made on each refresh. Setting this sheet as its listener sends
        // button taps to buttonsclicked.
        mButtonsView?.setClickListener(this)
        mStatTopRow.addView(mButtonsView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f))

        // Get height of the peek view
        var layoutParams: ViewGroup.LayoutParams = mParentView.layoutParams as LayoutParams
        var expandIconHeight = 0
        // measure(0, 0) passes UNSPECIFIED for both dimensions, so measuredHeight is the icon's
        // natural height, not one limited by the parent.
        mExpandIcon.measure(0, 0)
        expandIconHeight = mExpandIcon.measuredHeight

        mStatTopRow.measure(0, 0)
        var topRowHeight = mStatTopRow.measuredHeight
        var topRowLayoutParams = mStatTopRow.layoutParams
        topRowLayoutParams.width = LayoutParams.MATCH_PARENT
        // Fixes the row to its measured height, so the laid-out row matches the height used for
        // the peek computation below.
        topRowLayoutParams.height = topRowHeight
        mStatTopRow.layoutParams = topRowLayoutParams

        // The peek height is the top row height plus the expand icon height
        var topMaxHeight = mStatTopRow.measuredHeight

        // For example, a 120 px top row and a 24 px expand icon give a peek height of 144 px.
        mPeekHeight = topMaxHeight + expandIconHeight

        // set up the other elements to go down the sheet
        // Bottom row Stat (Left)
        // If the user changes their settings that should be reflected here
        val bottomLeftTripView = VRTripFieldView.getViewForType(
            context,
            UserSettings.getInstance().trackStatsConfigBottomLeft,
            VRTripFieldView.ContainerType.MapBottomSheet
        )
        // With WRAP_CONTENT widths, the weights 2 and 1 share the leftover width 2:1 between this
        // left stat and the right field.
        mStatBottomRow.addView(
            bottomLeftTripView,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 2.0f)
        )
        if (foundValue) {
            bottomLeftTripView.setBackgroundResource(typedValue.resourceId)
        }
        bottomLeftTripView.setOnClickListener {
            hideTooltip()
            openTripView()
        }
        // Unlike the other fields, this one does not come from the user settings. Its click
        // handler casts it to VRTripFieldTextView, so getViewForType must return that subclass for
        // these arguments.
        mBottomRightView = VRTripFieldView.getViewForType(
            context,
            7,
            VRTripFieldView.ContainerType.MapBottomSheet,
            true
        )
        mStatBottomRow.addView(
            mBottomRightView,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f)
        )
        // Size the bottom row to its measured height
        mStatBottomRow.measure(0, 0)
        var height = mStatBottomRow.measuredHeight
        layoutParams = mStatBottomRow.layoutParams
        layoutParams.width = LayoutParams.MATCH_PARENT
        layoutParams.height = height
        mStatBottomRow.layoutParams = layoutParams
        if (foundValue) {
            mBottomRightView.setBackgroundResource(typedValue.resourceId)
        }
        mBottomRightView.setOnClickListener {
            hideTooltip()
            // gpsPositionValue may be null, and openCoordinatesSearchScreen then returns without
            // opening anything.
            val tripGPSView = mBottomRightView as VRTripFieldTextView

            openCoordinatesSearchScreen(tripGPSView.gpsPositionValue)
        }
    }

    /**
     * Shows tooltips only after the expand/collapse hint has been shown and before this sheet's
     * own tooltip flag is set. It also needs refreshUI to have run and the top-left stat to be in
     * the top row, which only happens while recording. Setting the flag afterwards stops the
     * tooltips from showing again.
     */
    fun showTooltip() {
        if (!UserSettings.getInstance().isShownHowToExpandCollapse)
            return

        if (UserSettings.getInstance().isToolTipTrackBottomSheetShown)
            return

        if (this::mBottomRightView.isInitialized && mTopLeftView?.parent != null) {

            val coordinatesTooptip = mContext.getString(R.string.activity_sheet_coordinates_tt2)
            // Each call makes new windows and replaces any earlier references.
            mCoordinatesTooltipWindow =
                TooltipWindow(mContext, coordinatesTooptip, 2, 10)
            if (!mCoordinatesTooltipWindow!!.isTooltipShown)
                mCoordinatesTooltipWindow!!.showToolTip(mBottomRightView)

            val viewStatsTooltip = mContext.getString(R.string.activity_sheet_see_more_stats_tt)
            mTripViewTooltipWindow =
                TooltipWindow(mContext, viewStatsTooltip, 1, 11)
            if (!mTripViewTooltipWindow!!.isTooltipShown)
                mTripViewTooltipWindow!!.showToolTip(mTopLeftView)

            UserSettings.getInstance().setTooltipTrackBottomSheetShown(true)


        }
    }

    /**
     * Does nothing when showTooltip never created the windows. It is called from every tap
     * handler, so any interaction clears both tooltips.
     */
    fun hideTooltip() {

        if (mCoordinatesTooltipWindow != null) {
            if (mCoordinatesTooltipWindow!!.isTooltipShown)
                mCoordinatesTooltipWindow!!.dismissTooltip()
        }

        if (mTripViewTooltipWindow != null) {
            if (mTripViewTooltipWindow!!.isTooltipShown)
                mTripViewTooltipWindow!!.dismissTooltip()
        }
    }

    private fun updateBuddyBeacon() {
        val manager: com.normetia.viewranger.buddybeacon.BuddyManager =
            BuddyManager.getInstance()

        // The icon is green whenever periodic reporting is on. The text shows the last successful
        // send time, inserted at "%@" in the locale's time format; a time of 0 or less means no
        // send has succeeded yet, so the plain title is shown.
        if (manager.isPeriodicReportingPosition()) {
            val time = manager.lastPeriodicRequestSucceededTime()
            if (time > 0L) {
                val date = Date(time)
                val timeFormat = android.text.format.DateFormat.getTimeFormat(context)
                val sentAtText =
                    context.getString(R.string.activity_sheet_buddybeacon_sentAt)
                        .replace("%@", timeFormat.format(date))
                mBuddyBeaconStatusText.setText(sentAtText)
            } else {
                mBuddyBeaconStatusText.setText(R.string.Map_StartPopup_BuddyBeaconTitle)
            }
            mBuddyBeaconIcon.setBackgroundResource(R.drawable.green_circle)
        } else {
            mBuddyBeaconStatusText.setText(R.string.Map_StartPopup_BuddyBeaconTitle)
            mBuddyBeaconIcon.setBackgroundResource(R.drawable.grey_circle)
        }
    }

    private fun openTripView() {
        VRIntentBuilder.showTripView(mContext);
    }

    /**
     * A null point does nothing. The handler recenters the map only for RESULT_OK with data
     * present, and missing posX/posY extras default to 0. If the cursor mode is 1, it is set to 0
     * before centering. The handler returns true in every case.
     */
    private fun openCoordinatesSearchScreen(p: VRDoublePoint?) {
        if (p == null) return
        val coordinatesIntent = CoordinatesEntryActivity.createIntent(mContext, p.x, p.y)
        val activityResultHandler =
            BaseActivity.VRActivityResultHandler { requestCode, resultCode, data ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Assumes the sheet's context is MainActivity, so its main map view can be
                    // reached.
                    val mainMap = (mContext as MainActivity).mainMap

                    val mapView: VRMapView? = mainMap.getMapView()

                    if (mapView != null) {
                        val point = VRIntegerPoint(
                            data.getIntExtra("posX", 0),
                            data.getIntExtra("posY", 0)
                        )
                        if (mapView.mapCursorMode == 1) {
                            mapView.mapCursorMode =
                                0
                        }
                        mapView.setCenterPoint(point, true)
                    }
                }
                true
            }
        (mContext as BaseActivity).startActivityForResult(
            coordinatesIntent,
            activityResultHandler
        )
    }

    /**
     * Any activity button tap dismisses the tooltips, the same as the sheet's other controls.
     */
    override fun buttonsclicked() {
        hideTooltip()
    }
}
