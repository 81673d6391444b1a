/*
 * Trip-field tile that shows only the icon of one map gesture shortcut and ignores the text and
 * value updates other trip fields receive. While attached to a window it listens for beacon
 * reporting changes, track recording start and stop, and overlay visibility changes. Each of these
 * posts a refresh that redraws the current shortcut on the UI thread. Detaching removes those
 * listeners and recycles the cached bitmaps.
 */
package com.normetia.viewranger.ui.tripfields.fields;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.R;
import com.normetia.viewranger.VROverlayHiddenToggleListeners;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.map.VRMapGestureShortcutsMgr;
import com.normetia.viewranger.overlay.VRBeaconListeners;
import com.normetia.viewranger.overlay.VRRecordTrackListener;
import com.normetia.viewranger.overlay.VRRecordTrackListenerKeeper;
import com.normetia.viewranger.overlay.VRTrack;

public class VRTripFieldShortcutView extends VRTripFieldView implements
		VROverlayHiddenToggleListeners.VROverlayHiddenToggleListener,
		VRBeaconListeners.VRBeaconReportingListener,
		VRRecordTrackListener {

	private FrameLayout mPnl;
	private VRImageView mImg;
	/**
	 * Holds the icon bitmaps loaded through setImage; it is cleared and recycled on detach.
	 */
	private VRBitmapCache mBitmapCache = new VRBitmapCache();

	public VRTripFieldShortcutView(Context context, ContainerType inContainer) {
		super(context, inContainer);

		mPnl = new FrameLayout(context);
		addView(mPnl, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);// Android trickery. Wrapping imageView in
								// FrameLayout to give it initial Layout Params

		mImg = new VRImageView(context);
		// The icon is a fixed 28dp square, centred in the full-size frame.
		int imgWH = Draw.dp(28.0F);
		mPnl.addView(mImg, imgWH, imgWH);
		((FrameLayout.LayoutParams) mImg.getLayoutParams()).gravity = Gravity.CENTER;
	}

	public void refresh() {
		// getHandler is the UI-thread handler of an attached view, so listener callbacks from
		// other threads end up redrawing on the UI thread. It returns null when the view is not
		// attached, and the listeners are registered only while it is attached.
		this.getHandler().post(new Runnable() {
			@Override
			public void run() {
				setShortcut(mShorcutShown);
			}
		});

	}

	/**
	 * The last shortcut passed to setShortcut, possibly null; refresh redraws this one.
	 */
	private VRMapGestureShortcutsMgr.Shortcut mShorcutShown = null;

	public void setShortcut(VRMapGestureShortcutsMgr.Shortcut shortcut) {
		VRMapGestureShortcutsMgr.adjustIfNeeded(getContext(), shortcut);

		mShorcutShown = shortcut;
		// A null shortcut shows the "none" icon, tinted the same way as a colorized shortcut.
		boolean imgColorize = true;
		int image = R.drawable.ic_shortcut_none;

		if (shortcut != null) {
			imgColorize = shortcut.getImgColorize();
			image = shortcut.getImageResource();
		}

		if (imgColorize)
			mImg.setOverlayColorStandard(0xFFF3F3F3);
		else
			mImg.clearColorFilter();
		mImg.setImage(image, mBitmapCache);
		// Both the tile and the image are invalidated with postInvalidate, so this method also
		// works when called off the UI thread.
		postInvalidate();
		mImg.postInvalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		VRBeaconListeners.getInstance()
				.removeReportingChangedListener(this);
		VRRecordTrackListenerKeeper
				.getInstance().removeTrackRecordingListener(this);
		VROverlayHiddenToggleListeners.getInstance().removeListener(this);
		mBitmapCache.clearAndRecycle();
	}

	@Override
	protected void onAttachedToWindow() {
		// Registers with the three listener registries and then draws the current shortcut at
		// once, so changes made while the view was detached show up on attach.
		super.onAttachedToWindow();
		VRBeaconListeners.getInstance()
				.addReportingChangedListener(this);
		VRRecordTrackListenerKeeper
				.getInstance().addTrackRecordingListener(this);
		VROverlayHiddenToggleListeners.getInstance().addListener(this);
		refresh();
	}

	/**
	 * Label, unit, value and position updates do nothing here, because this field shows only the
	 * shortcut icon.
	 */
	@Override
	public void setLabel(String label) {
	}

	@Override
	public void setUnits(String units) {
	}

	@Override
	public void setValue(String value) {
	}

	@Override
	public void setValue(double value) {
	}

	@Override
	public void prepareField() {
	}

	@Override
	public void onPositionUpdate(VRGPSPosition newPosition) {
	}

	protected void onRecordTrackUpdatedSecondStep(VRTrack recordTrack) {
	}

	@Override
	protected void onNavigationStateRecalculatedSecondStep() {
	}

	public void alarmTriggered(int poiID) {
	}

	/**
	 * Reporting changes, recording start and stop, and overlay visibility changes each redraw the
	 * current shortcut; track resets and updates do not.
	 */
	@Override
	public void onReportingStateChanged(boolean newState) {
		refresh();
	}

	@Override
	public void onRecordTrackStarted(VRTrack recordTrack) {
		refresh();
	}

	@Override
	public void onRecordTrackStopped(VRTrack recordTrack) {
		refresh();
	}

	@Override
	public void onRecordTrackReset(VRTrack recordTrack) {
	}

	@Override
	public void onRecordTrackUpdated(VRTrack recordTrack) {
	}

	@Override
	public void overlayHiddenChanged() {
		refresh();
	}

}
