/*
 * Shows a circular title-bar field whose content follows the track-recording state: while
 * recording, a live trip field of the type stored in the map document; otherwise a static, tinted
 * trip icon. refreshUI picks the view for the current state and swaps it in only when the state no
 * longer matches the view shown. It runs at construction, on attach, and after recording start and
 * stop events, which are posted to the view's handler. A long press opens a picker; the chosen
 * type is saved in the document and the live field is rebuilt in place. Recording and BLE
 * listeners are registered on attach and removed on detach.
 */
package com.normetia.viewranger.android.map.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.sensors.VRBLEStatusListener;
import com.normetia.viewranger.android.sensors.VRSensorsHolder;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPickerListener;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRecordTrackListener;
import com.normetia.viewranger.overlay.VRRecordTrackListenerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.ui.tripfields.fields.VRTripFieldView;
import com.normetia.viewranger.utils.MiscUtils;

public class VRMapTitleBarTripField extends VRMapCircleFieldPanel 
	implements VRBLEStatusListener, VRRecordTrackListener {

	private VRBitmapCache mBitmapCache;
	/**
	 * The child currently shown; refreshUI checks its class against the recording state so an
	 * unchanged state rebuilds nothing.
	 */
	private View mCurrentView;
	private Context mContext;
	
	public VRMapTitleBarTripField(Context context, VRBitmapCache bitmapCache) {
		super(context, true, false);
		mCurrentView = null;
		mBitmapCache = bitmapCache;
		mContext = context;
		setDuplicateParentStateEnabled(true);
		refreshUI();
	}
	
	public void longClicked() {
		showFieldTypeChooser();
	}
		
	private void showFieldTypeChooser() {
		// Read once so getSelectedTypeId keeps reporting the type that was active when the picker
		// opened.
		final int currentType = VRMapDocument.getDocument().getMapTitlebarTripField();	
		
		VRTripViewPicker.show(getContext(), VRTripFieldView.ContainerType.MapTitleBar, new VRTripViewPickerListener() {
			@Override
			public void itemSelected(int newType) {
				VRMapDocument.getDocument().setMapTitlebarTripField(newType);
				// Only a live field is refreshed, because the icon view does not depend on the
				// field type; a later ActiveView reads the saved type when it is built.
				View v = mCurrentView;
				if(v != null && v instanceof ActiveView) {
					((ActiveView)v).refreshField();
				}
			}

			@Override
			public int getSelectedTypeId() {
				return currentType;
			}
		});
	
	}
	
	/**
	 * Example: recording with a TripView shown builds an ActiveView and swaps it in; recording
	 * with an ActiveView already shown returns with no change.
	 */
	private void refreshUI() {
		
		View view = mCurrentView;
		
		if (VRRecordTrackControllerKeeper.isRecording()) {
			
			if(view instanceof ActiveView) {
				return;
			}
			
			view = new ActiveView(getContext());
		}
		else {
			if(view instanceof TripView) {
				return;
			}
			view = new TripView(getContext());
		}
		
		setView(view);
		mCurrentView = view;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		VRRecordTrackListenerKeeper.getInstance().addTrackRecordingListener(this);
		VRSensorsHolder mAttachedToSensorHolder = VRApplication.getApp().getSensorsHolder();
		if(mAttachedToSensorHolder != null) {
			mAttachedToSensorHolder.addBLEStatusListener(this);
		}
		// Refreshed on attach because recording may have started or stopped while detached, when
		// no events were received.
		refreshUI();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		VRRecordTrackListenerKeeper.getInstance().removeTrackRecordingListener(this);
		VRSensorsHolder mAttachedToSensorHolder = VRApplication.getApp().getSensorsHolder();
		if(mAttachedToSensorHolder != null) {
			mAttachedToSensorHolder.removeBLEStatusListener(this);
		}
	}

	@Override
	public void onRecordTrackStarted(VRTrack recordTrack) {
		// Posting runs the view swap on the handler's thread, the UI thread for an attached view,
		// instead of the thread that reported the event.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				VRMapTitleBarTripField.this.refreshUI();				
			}
		});		
	}

	/**
	 * Updates are ignored, since only start and stop change which view is shown.
	 */
	@Override
	public void onRecordTrackUpdated(VRTrack recordTrack) {
	}

	@Override
	public void onRecordTrackStopped(VRTrack recordTrack) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				VRMapTitleBarTripField.this.refreshUI();				
			}
		});
	}

	@Override
	public void onRecordTrackReset(VRTrack recordTrack) {
	}

	/**
	 * A centered, tinted icon sized to fit inside the circular field.
	 */
	private class InactiveView extends FrameLayout {

		@SuppressWarnings("deprecation")
		public InactiveView(Context context, int imgResource) {
			super(context);
			
			double maxSquareSize = (int) MiscUtils.sideOfMaxSquareInCircleOfRadius(Draw.dp(getFieldSize()) / 2f);
			// The icon takes 90% of the largest square that fits in the circle; if that square's
			// side is 100 px, the icon is 90 px.
			int imgSize = (int) (0.9 * maxSquareSize);
			
			//@#$ fix the colors
			int color = 0xffeeeeee;
			// Night mode replaces the default tint with the br_grey_n resource color.
			if(VRMapDocument.getDocument().isNightMode()) {
				color = getResources().getColor(R.color.br_grey_n);
			}			
			
			final VRImageView img = new VRImageView(context);
			img.setOverlayColorStandard(color);

			addView(img , imgSize, imgSize);
			((LayoutParams)img.getLayoutParams()).gravity = Gravity.CENTER;

			// The bitmap is delivered later through the cache callback, so the image stays blank
			// until it arrives.
			mBitmapCache.getBitmap(context, imgResource, new VRBitmapCache.BitmapPromise() {
				@Override
				public void gotBitmapInBackground(Bitmap bitmap) {
					img.setImage(bitmap);					
				}
			});
		}
	}
	
	
	private class TripView extends InactiveView {
		public TripView(Context context) {
			super(context, R.drawable.trip);
		}
	}
	
	
	private class ActiveView extends FrameLayout {

		
		public ActiveView(Context context) {
			super(context);
			refreshField();
		}

		public void refreshField() {
			
			int t = VRMapDocument.getDocument().getMapTitlebarTripField();
			// A stored value of -1 falls back to type 8.
			if (t == -1) {
				t = 8;
			}
			VRTripFieldView view = VRTripFieldView.getViewForType(getContext(), t, VRTripFieldView.ContainerType.MapTitleBar);			
			
			// Old children are removed first so only one field shows; if no view exists for the
			// type, the panel is left empty.
			removeAllViews();
			if(view != null) {
				addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}			
		}
	}
}
