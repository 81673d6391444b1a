/*
 * A panel hosted in a transparent activity for choosing a trip field's type or setting a speed or
 * time value for it. In TargetSpeed mode it first shows two buttons. One asks the listener to open
 * the field type picker and then closes. The other reveals the hidden speed panel. FlatSpeed and
 * TimeBetweenWP open the speed panel directly. The panel's number field starts from
 * listener.getTargetSpeed, and Done returns its value through setTargetSpeed. The dialog keeps its
 * own bitmap cache for the number field and recycles it when detached.
 */
package com.normetia.viewranger.android.tripview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRTransparentActivity;
import com.normetia.viewranger.android.VRViewsTempStorage;
import com.normetia.viewranger.android.controls.VRDialogPanel;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class VRTripTargetSpeedDialog extends VRDialogPanel implements View.OnClickListener {
	
	/**
	 * Used only by the number field. Buttons draw from the base panel's getBitmapCache instead.
	 * Cleared in onDetachedFromWindow.
	 */
	private VRBitmapCache mBitmapCache = new VRBitmapCache();
	
	private EditNumberField mEditField;
	private VRRoundedButton mBtnSave;

	private VRRoundedButton mBtnShowSpeedPanel;
	private VRRoundedButton mBtnPickFieldType;
	private Handler mHandler = new Handler();

	private Activity mActivity = null;
	private LinearLayout mPnlConfigSpeed;

	private VRTripTargetSpeedDialogListener mListener;	
	
	/**
	 * Selects the caption and whether the speed panel opens at once. All three modes report
	 * through the same getTargetSpeed and setTargetSpeed pair.
	 */
	public enum Mode {
		TargetSpeed,
		FlatSpeed,
		TimeBetweenWP,
	}
	
	/**
	 * mode is final so the anonymous factory can capture it and pass it to the constructor.
	 */
	public static void show(Context context, final Mode mode, VRTripTargetSpeedDialogListener listener){
		
		final VRTripTargetSpeedDialogListener finalListener = listener;
								
		VRTransparentActivity.showView(context, new VRViewsTempStorage.VRInitAndGetView() {
			
			public View getView(VRActivity activity) {					
				return new VRTripTargetSpeedDialog(activity, mode, finalListener);
			}
		});
	}
	
	private VRTripTargetSpeedDialog(Activity activity, Mode mode, VRTripTargetSpeedDialogListener listener) {
		
		super(activity);
		
		mActivity = activity;
		
		this.mListener = listener;		
			
		LinearLayout pnlItems = getItemsPanel();
		pnlItems.setGravity(Gravity.CENTER_HORIZONTAL);
		
		final int btnHeight = ScreenUtils.dp(48);
		
		mBtnPickFieldType = new VRRoundedButton(activity);
		mBtnPickFieldType.setOnClickListener(this);
		mBtnPickFieldType.colorsSemiTransparent();
		mBtnPickFieldType.setMinimumHeight(btnHeight);
		mBtnPickFieldType.getLbl().setTextSize(18);		
		mBtnPickFieldType.setText(getResources().getString(R.string.trackview_setField));
		mBtnPickFieldType.setImgLeft(R.drawable.ic_edit, getBitmapCache(), mHandler);
		pnlItems.addView(mBtnPickFieldType, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		mBtnShowSpeedPanel = new VRRoundedButton(activity);
		mBtnShowSpeedPanel.setOnClickListener(this);
		mBtnShowSpeedPanel.colorsSemiTransparent();
		mBtnShowSpeedPanel.setMinimumHeight(btnHeight);
		mBtnShowSpeedPanel.getLbl().setTextSize(18);		
		mBtnShowSpeedPanel.setText(getResources().getString(R.string.tripview_target_speed));
		mBtnShowSpeedPanel.setImgLeft(R.drawable.ic_gears2, getBitmapCache(), mHandler);
		pnlItems.addView(mBtnShowSpeedPanel, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
		
		LinearLayout.LayoutParams lpb = (LinearLayout.LayoutParams) mBtnShowSpeedPanel.getLayoutParams();
		lpb.topMargin = ScreenUtils.dp(5);
		
		mPnlConfigSpeed = new LinearLayout(activity);
		{			
			// Starts hidden. showSpeedPanel is the only place that reveals it.
			mPnlConfigSpeed.setVisibility(View.GONE);
			
			mPnlConfigSpeed.setOrientation(LinearLayout.VERTICAL);
			mPnlConfigSpeed.setPadding(ScreenUtils.dp(10), 0, ScreenUtils.dp(10), 0);
			
			pnlItems.addView(mPnlConfigSpeed, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
		
		
		{
			int captionResId = R.string.tripview_target_speed;
			
			// TargetSpeed keeps the target speed caption. The other two modes switch to the speed
			// display caption.
			if (mode != Mode.TargetSpeed){
				captionResId = R.string.trackview_speed_display;
			}
			
			TextView lblProperties = new TextView(getContext());
			// TimeBetweenWP overrides the choice above with the max time caption and no unit
			// suffix. For example, FlatSpeed shows the speed display text followed by " (km/h)".
			if (mode != Mode.TimeBetweenWP){
				lblProperties.setText(getResources().getString(captionResId) + " (km/h)");
			}else{
				lblProperties.setText(getResources().getString(R.string.trackview_max_time));
			}		
			lblProperties.setTextColor(0xFFFFFFFF);
			lblProperties.setTextSize(18);
			lblProperties.setGravity(Gravity.LEFT);
			
			mPnlConfigSpeed.addView(lblProperties, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			View splitterProperties = getSplitter();			
			mPnlConfigSpeed.addView(splitterProperties, LinearLayout.LayoutParams.WRAP_CONTENT, ScreenUtils.dp(2));
			
			LinearLayout.LayoutParams lpSplitterProps = (LinearLayout.LayoutParams)splitterProperties.getLayoutParams();
			lpSplitterProps.topMargin = ScreenUtils.dp(10);
			lpSplitterProps.bottomMargin = ScreenUtils.dp(18);
		}
				
		{//speed field
			mEditField = new EditNumberField(getContext(), mBitmapCache, "0.0");
			// Seeded from the listener before the 1.5 to 150 range is applied.
			mEditField.setValue(mListener.getTargetSpeed());			
			mEditField.setMinMax(1.5f, 150);
			mPnlConfigSpeed.addView(mEditField, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			((LinearLayout.LayoutParams) mEditField.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
		}
				
		{
			mBtnSave = new VRRoundedButton(activity);
			mBtnSave.colorsSemiTransparent();
			mBtnSave.setMinimumHeight(btnHeight);
			mBtnSave.getLbl().setTextSize(18);
			mBtnSave.setText(getResources().getString(R.string.dialog_button_done));
			mBtnSave.setImgLeft(R.drawable.ic_check_white_old, getBitmapCache(), mHandler);
			mBtnSave.setOnClickListener(this);
						
			mPnlConfigSpeed.addView(mBtnSave, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mBtnSave.getLayoutParams();
			lp.topMargin =  ScreenUtils.dp(30);
		}
				
		this.setOnBackgroundClicked(new Runnable() {
			public void run() {
				closeDialog();
			}
		});
		
		// These modes skip the two buttons and show the editor straight away. TargetSpeed waits
		// for a tap on mBtnShowSpeedPanel.
		if (mode==Mode.FlatSpeed || mode==Mode.TimeBetweenWP){
			showSpeedPanel();
		}
				
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Recycles the number field's bitmaps before the base class detaches.
		mBitmapCache.clearAndRecycle();
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onClick(View v) {
		
		// Each handled button returns, so only one action runs per click.
		if (v == mBtnPickFieldType){
			mListener.showFieldTypePicker();
			this.closeDialog();
			return;
		}
		
		if (v == mBtnSave){
			// Passes the field's current value to the listener, then closes.
			mListener.setTargetSpeed(mEditField.getValue());
			this.closeDialog();
			return;
		}
		
		if (v == mBtnShowSpeedPanel){
			showSpeedPanel();
		}
	}
	
	/**
	 * One-way switch: the two top buttons disappear and the panel shows. Nothing in this class
	 * reverses it.
	 */
	private void showSpeedPanel() {
		mBtnPickFieldType.setVisibility(View.GONE);
		mBtnShowSpeedPanel.setVisibility(View.GONE);
		mPnlConfigSpeed.setVisibility(View.VISIBLE);
	}

	private void closeDialog() {		
		// Closing finishes the hosting activity, which removes this panel with it.
		if (mActivity!=null){
			mActivity.finish();
		}		
	}
	
	public static interface VRTripTargetSpeedDialogListener {

		void showFieldTypePicker();

		void setTargetSpeed(float speed);

		float getTargetSpeed();

	}
	
}
