/*
 * Base view for one trip-view field cell, used in the trip view, the map title bar and the map
 * display, that formats its labels and keeps its shown values current. The static factory picks a
 * concrete subclass from a numeric field type and calls setFieldType, which runs prepareField and
 * decides whether a one-second refresh timer is needed. While attached to a window, the view is
 * registered with the track-recording, GPS, navigator and settings listener keepers and forwards
 * their events to the subclass "SecondStep" hooks. In the trip view, a custom background fades in
 * while the cell is held and fires the click action once the hold lasts long enough.
 */
package com.normetia.viewranger.android.tripview.fields;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRDeviceSize;
import com.normetia.viewranger.android.VRUiRefreshOnInterval;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRGradientDrawable;
import com.normetia.viewranger.android.settings.VRSettingsChangedListener;
import com.normetia.viewranger.android.settings.VRSettingsChangedListenerKeeper;
import com.normetia.viewranger.android.tripview.VRTripTargetSpeedDialog;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPickerListener;
import com.normetia.viewranger.android.utils.VRUtils;
import com.normetia.viewranger.location.VRGPSHolder;
import com.normetia.viewranger.location.VRGPSPositionListener;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRecordTrackListener;
import com.normetia.viewranger.overlay.VRRecordTrackListenerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.tripview.VRTripViewUtils;

public abstract class VRTripFieldView extends RelativeLayout implements VRGPSPositionListener, VRRecordTrackListener, VRNavigator.RecalculateListener, VRSettingsChangedListener{
	
	public static int TEXT_SIZE_SECONDARY_MAPS_TITLE_BAR = 7;
	public static int TEXT_SIZE_SECONDARY_TRIPVIEW = 12;

	public enum ContainerType { TripView, MapTitleBar, MapDisplay };
	
	/**
	 * Stays -1 until setFieldType runs, which getViewForType does right after constructing each
	 * subclass.
	 */
	private int mFieldType = -1;
	private ContainerType mContainerType = ContainerType.TripView;
	private VRUiRefreshOnInterval mRefreshTimer = null;
	private VRTripViewPickerListener mOnFieldTypeChanged = null;
	/**
	 * Set when settings change while detached, so the next attach re-runs prepareField once.
	 */
	private boolean mNeedsToPrepare = false;
	private boolean mAttached = false;
    
	public VRTripFieldView(Context context, ContainerType containerType) {
		super(context);
		mContainerType = containerType;
	}
	
	protected void formatLabelTextView(TextView label) 
	{
		if (label != null)
		{
			// The night-mode colour replaces the normal label colour whenever the map document
			// reports night mode.
			int textLabelColor = this.getResources().getColor(R.color.tripview_text_label_normal);
			if (VRMapDocument.getDocument().isNightMode())
				textLabelColor = getResources().getColor(R.color.vr_night_mode_text);
			
			label.setDuplicateParentStateEnabled(true);		
			label.setSingleLine();
			label.setGravity(Gravity.CENTER);
			label.setTextColor(textLabelColor);	
			// TextView.setTextSize(float) reads the value in scaled pixels, so this is 7 or 12 sp
			// depending on the container.
			label.setTextSize(this.secondaryTextSize());

			// Horizontal padding is half the scaled text size in pixels, e.g. a 24 px label gets
			// 12 px on the left and right, while top and bottom padding are kept.
			int lrPadding = ((int) (label.getTextSize()/2.0f)); 
			label.setPadding(lrPadding, label.getPaddingTop(), lrPadding, label.getPaddingBottom());
		}		
	}
	
	protected void formatLabelBackground(View label)
	{
		// override in child classes
	}
	
	/**
	 * Prepares the field first, then creates or drops the interval timer that calls refreshValues
	 * every 1000 ms for time-dependent types.
	 */
	protected void setFieldType(int type) {
		mFieldType = type;
		prepareField();
		if (VRTripViewUtils.requiresRefreshOnInterval(type)) {
			if (mRefreshTimer == null) {
				// A timer made here only starts ticking once onAttachedToWindow calls
				// attachedToWindow on it.
				mRefreshTimer = new VRUiRefreshOnInterval(1000, new Runnable() { public void run() { refreshValues();} } );
			}
		} else {
			// The reference is cleared before the old timer is detached, so it is no longer held
			// by this view.
			VRUiRefreshOnInterval existing = mRefreshTimer;
			mRefreshTimer = null;
			if (existing != null) {
				existing.detachedFromWindow();
			}
		}
	}
	
	public int getFieldType() {
		return mFieldType;
	}
	
	public ContainerType getContainerType() {
		return mContainerType;
	}
	
	public void setOnFiledTypeChanged(VRTripViewPickerListener onchange) {
		mOnFieldTypeChanged = onchange;
	}
	
	/**
	 * Fixed field types ignore the press; target-speed types open the speed dialog, and all others
	 * open the type picker.
	 */
	private void itemWasClicked() {
		if (!VRTripViewUtils.fieldTypeCannotBeChanged(mFieldType)) {
			if (VRTripViewUtils.requiresTargetSpeedAdjustment(mFieldType)) {
				showSpeedAdjustmentDialog();
			} else {
				showFieldTypePicker();
			}
		}
	}
	
	private void showFieldTypePicker() {
		if (mOnFieldTypeChanged != null) {
			// The picker takes a different ContainerType enum, so the constant is matched by name
			// and both enums must share the same constant names.
			VRTripViewPicker.show(getContext(), com.normetia.viewranger.ui.tripfields.fields.VRTripFieldView.ContainerType.valueOf(mContainerType.name()), mOnFieldTypeChanged);
		}		
	}
	
	private void showSpeedAdjustmentDialog() {
		 VRTripTargetSpeedDialog.show(getContext(), VRTripTargetSpeedDialog.Mode.TargetSpeed, new VRTripTargetSpeedDialog.VRTripTargetSpeedDialogListener() {					
					public void showFieldTypePicker() {
						VRTripFieldView.this.showFieldTypePicker();						
					}
					
					// Storing the speed and then notifying settings listeners also reaches this
					// view's settingsChanged, which re-prepares or marks it for preparation.
					public void setTargetSpeed(float value) {
						VRMapDocument.getDocument().setTripViewTargetSpeed(value);
						VRSettingsChangedListenerKeeper.getInstance().informListenersOfUpdate();
					}
					
					public float getTargetSpeed() {
						return VRMapDocument.getDocument().getTripViewTargetSpeed();
					}
				});
		
	}
	
	protected float secondaryTextSize()
	{
		return ((mContainerType == ContainerType.MapTitleBar)
			 || (mContainerType == ContainerType.MapDisplay) 
			 ? TEXT_SIZE_SECONDARY_MAPS_TITLE_BAR 
			 : TEXT_SIZE_SECONDARY_TRIPVIEW);
			
	}
	
	protected void setTextSizeForSecondaryLabel(TextView lbl)
	{
		if (lbl != null) {
			lbl.setTextSize(this.secondaryTextSize());
		}
	}
		
	/**
	 * Pressed-state background whose animation is driven by repeated invalidate() calls from draw
	 * rather than by a timer.
	 */
	private class TripBackground extends Drawable {

		private final double DURATION_FULL_ALPHA = 550;
		private final double EXTRA_DURATION_TO_CLICK = 50;
		/**
		 * Fade-out length is 550 + 50 + 700 = 1300 ms.
		 */
		private final double DURATION_ZERO_ALPHA = DURATION_FULL_ALPHA + EXTRA_DURATION_TO_CLICK + 700; 
		
		private boolean mLastWasPressed = false;
		
		private VRGradientDrawable mFocusDrawable = null;
		private long mTimePressStarted = 0;
		private boolean mFiredClick = false;
		private Rect mRect = new Rect();
		private double mLastPressedProgress = 0;
		private long mLastPressedTime = 0;
		private long mLastClickTime = 0;
		private int mBackColor = 0xff000000;

		public TripBackground() {		
			mBackColor = getResources().getColor(R.color.tripview_back_color);
		}

		public int getOpacity() {
			return 0;
		}

		public void setAlpha(int alpha) {}
		public void setColorFilter(ColorFilter cf) {}

		private void initDrawableIfNot() {	
			if (mFocusDrawable == null) {
				
		    	int pressedTop ;
		    	int pressedBottom;

		    	if (VRMapDocument.getDocument().isNightMode()) {
		    		pressedTop = getResources().getColor(R.color.vr_night_mode_focus_top);
		    		pressedBottom = getResources().getColor(R.color.vr_night_mode_focus_bottom);					  		
		    	} else {
		    		pressedTop = getResources().getColor(R.color.tripview_field_background_pressed_start);
		    		pressedBottom = getResources().getColor(R.color.tripview_field_background_pressed_end);
		    	}
				
				mFocusDrawable = new VRGradientDrawable();
				mFocusDrawable.setColors(new int[] {pressedTop, pressedBottom}, new float[] {0.0f, 1.0f});
			}				
		}
		
		/** Draws the trip view background colour, fades the pressed highlight in while pressed
		 * and out afterwards, and fires a click once the press has lasted long enough */
		public void draw(Canvas canvas) {
			boolean pressed = false;
			// Reads the host view's drawable state, not this drawable's own state, to find out
			// whether the cell is pressed.
			int[] states = getDrawableState();
			for (int i=0; i<states.length; ++i)
			{
				if (states[i] == android.R.attr.state_pressed) {
					pressed = true;
					break;
				}
			}
			
			mRect.set(0, 0, getWidth(), getHeight());
			canvas.drawColor(mBackColor);
			
			if (!pressed) {
				mLastWasPressed = false;
				// mLastPressedTime is stamped on every pressed frame, so the fade-out counts from
				// the last frame drawn while pressed and stops once progress passes 1.
				if (mLastPressedTime > 0) {
					double progress = ((double)(System.currentTimeMillis() - mLastPressedTime) ) / DURATION_ZERO_ALPHA;
					if (progress > 1) {
						mLastPressedTime = 0;
					} else {
						// if we just clicked, we want to remove straight away
						if ((System.currentTimeMillis() - mLastClickTime) < 300)
							progress = 0;
						
						initDrawableIfNot();
						mFocusDrawable.setBounds(mRect);
						// Fade-out starts from the alpha reached while pressed, e.g. a 275 ms
						// press reached progress 0.5, and 650 ms after release progress is 0.5,
						// giving 255 × 0.5 × 0.5 = 63.
						mFocusDrawable.setAlpha((int)(255 * mLastPressedProgress * (1-progress)));
						mFocusDrawable.draw(canvas);
						
						invalidate();
					}
				}
			} else {
				if (!mLastWasPressed) {
					// A new press restarts the timing and allows one more click to fire.
					mTimePressStarted = System.currentTimeMillis();
					mFiredClick = false;
				}
				mLastWasPressed = true;
				
				// Alpha ramps linearly to full over 550 ms, e.g. 110 ms into a press gives 255 ×
				// 0.2 = 51.
				double progress = ((double)(System.currentTimeMillis() - mTimePressStarted) ) / DURATION_FULL_ALPHA;
				if (progress > 1) {
					progress = 1;
				}
				mLastPressedProgress = progress;
				
				initDrawableIfNot();
				mFocusDrawable.setBounds(mRect);
				mFocusDrawable.setAlpha((int)(255 * progress));
				mFocusDrawable.draw(canvas);
				
				// After 600 ms of continuous press the click action runs exactly once per press,
				// guarded by mFiredClick.
				if ((System.currentTimeMillis() - mTimePressStarted) > (DURATION_FULL_ALPHA + EXTRA_DURATION_TO_CLICK)) {
					if (!mFiredClick) {
						mFiredClick = true;
						VRTripFieldView.this.itemWasClicked();
						mLastClickTime = System.currentTimeMillis();
					}
				}
				mLastPressedTime = System.currentTimeMillis();
				// Redraws continuously while pressed so the ramp and the click check advance
				// without further input.
				invalidate();
			}				
		}
		
	}
	
	/**
	 * Returns null when the id is missing or the view found is not a TextView.
	 */
	protected TextView getTextViewById(int id) 
	{
		View v = this.findViewById(id);
		if (v != null && v instanceof TextView)
			v = (TextView) v;
		else
			v = null;
		return (TextView) v;
	}
	
	protected abstract void setLabel(String s);
	protected abstract void setUnits(String s);
	protected abstract void setValue(String s);
	protected abstract void setValue(double d);
	
	/**
	 * Returns an empty string when the resource lookup throws.
	 */
	protected String str(int resource) {
		String s = "";
		try {
			s = getResources().getString(resource);
		} catch (Exception ex)
		{
			
		}
		return s;
	}
	
	private void setStyle() {
		// the track control panel field (type 38) keeps its own background
		if (mFieldType != 38 && mContainerType == ContainerType.TripView) {
			setClickable(true);
			setFocusable(true);

			Drawable bg = new TripBackground();
			// The same drawable is used for both states, since draw itself checks for the pressed
			// state.
			setBackgroundDrawable(VRUtils.getStateListDrawable(bg, bg));
		}
	}
	
	/**
	 * Field types not listed below fall back to a blank field view; setFieldType is then applied
	 * to whichever view was built.
	 */
	public static VRTripFieldView getViewForType(Context context, int type, ContainerType containerType) {
		VRTripFieldView res = null;
		
		switch (type) {
		
			case 7 :
			case 8 :
			case 9 :
			case 10 :
			case 11 :
			case 12 :
			case 13 :
			case 14 :
			case 15 :
			case 16 :
			case 17 :
			case 18 :
			case 19 :
			case 20 :
			case 21 :
			case 23 :
			case 24 :
			case 25 :
			case 26 :
			case 27 :
			case 28 :
			case 29 :
			case 30 :
			case 31 :
			case 32 :
			case 33 :
			case 40 :
			case 48 :
				res = new VRTripFieldTextView(context, containerType);
				break;

			case 34 :
			case 35 :
			case 36 :
			case 37 : 
				res = new VRTripFieldGraphView(context, containerType);
				break;
						
			case 3 :
				res = new VRTripFieldClockView(context, containerType, VRTripFieldClockView.ClockMode.TimeOfDay);
				break;
				
			case 2 :
				res = new VRTripFieldCompassView(context, containerType);
				break;
				
			case 42 :
			case 44 :
			case 45 :
				res = new VRTripFieldSpeedometerView(context, containerType);
				break;
				
			case 43 :
				res = new VRTripFieldPaceDialView(context, containerType);
				break;

			case 4 :
				res = new VRTripFieldSunriseNoonView(context, containerType);
				break;
				
			case 22 :
				res = new VRTripFieldNaviArrowView(context, containerType);
				break;

			case 41 :
				res = new VRTripFieldClockView(context, containerType, VRTripFieldClockView.ClockMode.TrackDuration);
				break;
				
			case 49 :
				res = new VRTripFieldShortcutView(context, containerType);
				break;
		}

		if (res == null) {
			res = new VRTripFieldBlankView(context, containerType);
		}
		
		res.setFieldType(type);
		
		return res;
	}
	
	
	// --------------------------------------------------------------------------------------------------------------
	// GPS and record track and navigation update/////////////////////////////////////////////////////////////////////
	// --------------------------------------------------------------------------------------------------------------
	
	private final void updateFromTrack(VRTrack recordTrack) {
		onRecordTrackUpdatedSecondStep(recordTrack);
	}	
	public void onRecordTrackStarted(VRTrack recordTrack) {
		updateFromTrack(recordTrack);
	}
	public void onRecordTrackStopped(VRTrack recordTrack) {
		updateFromTrack(recordTrack);
	}
	public void onRecordTrackUpdated(VRTrack recordTrack) {
		updateFromTrack(recordTrack);
	}
	public void onRecordTrackReset(VRTrack recordTrack) {
		updateFromTrack(recordTrack);
	}
	protected abstract void onRecordTrackUpdatedSecondStep(VRTrack recordTrack);
	
	// from VRNavigator.RecalculateListener
	public void navigationStateRecalculated() {
		if (VRTripViewUtils.requiresNavigation(mFieldType)) {
			// only called if required
			onNavigationStateRecalculatedSecondStep();
		}
	}
	protected abstract void onNavigationStateRecalculatedSecondStep();
	
	/**
	 * Null positions are dropped, so subclasses only ever receive a non-null position.
	 */
	public void positionUpdate(VRGPSPosition newPosition) {
		if (newPosition != null) {
			onPositionUpdateSecondStep(newPosition);
		}
	}
	protected abstract void onPositionUpdateSecondStep(VRGPSPosition newPosition);

	@Override
	public void onGpsPositionUpdate(VRGPSPosition newPosition) {
		positionUpdate(newPosition);
	}

	@Override
	public void alarmTriggered(int alarmIndex) {
	}
	
	// update everything incase the values are tied to time
	public void refreshValues() {
		// force an update from the navigation
		navigationStateRecalculated();		
		// force an update of the position
		VRGPSHolder gps = VRApplication.getGps();
		VRGPSPosition position = gps.getLastGPSPosition();
		positionUpdate(position);
		// force an update of the track
		VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
		// Subclasses receive null here when there is no record track controller.
		final VRTrack recordTrack = (rc != null) ? rc.getRecordTrack() : null;
		updateFromTrack(recordTrack);
	}
	
	protected abstract void prepareField();

	private void listenersRegister()
	{
	    VRRecordTrackListenerKeeper.getInstance().addTrackRecordingListener(this);
	    VRApplication.getGps().addGPSPositionListener(this);
	    VRNavigator.getInstance().addRecalculateListener(this);
	    VRSettingsChangedListenerKeeper.getInstance().addListener(this);
	}
	private void listenersDeregister()
	{
	    VRRecordTrackListenerKeeper.getInstance().removeTrackRecordingListener(this);
	    VRApplication.getGps().removeGPSPositionListener(this);
	    VRNavigator.getInstance().removeRecalculateListener(this);
	    VRSettingsChangedListenerKeeper.getInstance().removeListener(this);
	}
	@Override
	protected void onAttachedToWindow() 
	{
	    mAttached = true;
	    setStyle();
		super.onAttachedToWindow();
        listenersRegister();
        if (mRefreshTimer != null)
        	mRefreshTimer.attachedToWindow();
        refreshValues();
        // Runs the preparation deferred by settingsChanged while the view was off screen.
        if (mNeedsToPrepare) {
            prepareField();
            mNeedsToPrepare = false;
        }
	}
	
	@Override
	protected void onDetachedFromWindow() 
	{
	    mAttached = false;
		super.onDetachedFromWindow();
        // Deregistering on detach keeps the global keepers from holding and calling this view
        // after it leaves the window.
        listenersDeregister();
        if (mRefreshTimer != null)
        	mRefreshTimer.detachedFromWindow();
	}

	/**
	 * While detached, preparation is only flagged and done on the next attach.
	 */
	public void settingsChanged() {
	    if (mAttached) {
	        prepareField();
	    } else {
	        mNeedsToPrepare = true;
	    }
	}

    protected enum SizeType {
        Unknown,
        Small,
        Big,
    };
    
    /** Called when the size of this cell has changed, useful to update fields for small cells */
    public void onSizeTypeChanged(SizeType newType)
    {
        
    }

    private SizeType mCurrentSizeType = SizeType.Unknown;
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        SizeType newType = calculateSizeType();
        if (newType != mCurrentSizeType) {
            mCurrentSizeType = newType;
            onSizeTypeChanged(newType);
        }
    }

    protected SizeType calculateSizeType() {
        // A zero width or height gives Unknown; non-phone devices always give Big.
        if (getWidth() * getHeight() == 0) {
            return SizeType.Unknown;
        } else if (!VRDeviceSize.likePhone()) {
            return SizeType.Big;
        } else if (VRUtils.isInLandScape(getContext())) {
            // In landscape a cell is Small at up to a quarter of the screen width, in portrait up
            // to half, e.g. on a 1080 px wide portrait screen 540 px is Small and 541 px is Big.
            return (getWidth() <=  (VRUtils.getScreenCurrentWidth(getContext()) / 4)) ? SizeType.Small : SizeType.Big;
        } else {
            return (getWidth() <=  (VRUtils.getScreenCurrentWidth(getContext()) / 2)) ? SizeType.Small : SizeType.Big;
        }
    }
    /**
     * Converts density-independent pixels to device pixels using this view's resources.
     */
    int dip(float dipPixels)
    {
    	return Draw.dpToPixel(getResources(), dipPixels);	
    }
}
