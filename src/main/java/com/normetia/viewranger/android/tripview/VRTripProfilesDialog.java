/*
 * Builds a panel for adding, editing or deleting a trip profile, hosted in a transparent activity
 * through show(). The constructor takes everything it displays from the listener: the object being
 * edited, its name, the current and maximum field counts, and whether delete may appear. onClick
 * routes the delete, add and done buttons to deleteClicked, addClicked and saveClicked. Each of
 * these then finishes the host activity. When getEditingObject returns null the dialog is in add
 * mode: the edit panel and the delete button are hidden, leaving only the add button.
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
import com.normetia.viewranger.android.VRTransparentActivity;
import com.normetia.viewranger.android.VRViewsTempStorage;
import com.normetia.viewranger.android.controls.VRDialogPanel;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.android.controls.VRSlider;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class VRTripProfilesDialog extends VRDialogPanel implements View.OnClickListener {
	
	/**
	 * Captured once in the constructor and handed back unchanged to saveClicked and deleteClicked,
	 * so the listener can tell which profile was edited.
	 */
	private Object mRefObject = null;

	private EditNameField mName;
	
	private VRRoundedButton mBtnSave;
	private VRRoundedButton mBtnDelete;
	private VRRoundedButton mBtnAdd;
	
	private VRSlider mSliderFieldsNo;
	private TextView mSliderValue;

	private Activity mActivity = null;
	private String mSliderDescrPrefix;

	private Handler mHandler;

	private VRTripProfilesDialogListener mListener;
	
	/**
	 * Builds nothing immediately. The factory is called with the host activity and returns the
	 * dialog view that activity shows.
	 */
	public static void show(Context context, VRTripProfilesDialogListener listener){
		
		// Copied to a final local so the anonymous factory can capture it.
		final VRTripProfilesDialogListener finalListener = listener;					
		VRTransparentActivity.showView(context, new VRViewsTempStorage.VRInitAndGetView() {
			
			public View getView(VRActivity activity) {					
				return new VRTripProfilesDialog(activity, finalListener);
			}
		});
	}
	
	private VRTripProfilesDialog(Activity activity, VRTripProfilesDialogListener listener) {
		
		super(activity);
		
		mActivity = activity;
		
		this.mListener = listener;	
		
		// Created on the constructing thread and given to each button's setImgLeft along with the
		// bitmap cache.
		mHandler = new Handler();
			
		// The listener is called straight away here and below, so it must not be null.
		mRefObject = mListener.getEditingObject();		
		
		LinearLayout pnlItems = getItemsPanel();			
		
		
		final int btnHeight = ScreenUtils.dp(48);
		final int btnHeightAdd = btnHeight;
		{
			mBtnAdd = new VRRoundedButton(activity);
			mBtnAdd.setOnClickListener(this);
			mBtnAdd.colorsSemiTransparent();
			mBtnAdd.setMinimumHeight(btnHeightAdd);
			mBtnAdd.getLbl().setTextSize(18);		
			mBtnAdd.setText(getResources().getString(R.string.trackview_edit_addTripProfile_button));
			mBtnAdd.setImgLeft(R.drawable.ic_add, getBitmapCache(), mHandler);
			pnlItems.addView(mBtnAdd, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);			
		}
		
		{
			mBtnDelete = new VRRoundedButton(activity);
			mBtnDelete.setOnClickListener(this);
			mBtnDelete.colorsSemiTransparent();
			mBtnDelete.setMinimumHeight(btnHeight);
			mBtnDelete.getLbl().setTextSize(18);		
			mBtnDelete.setText(getResources().getString(R.string.trackview_edit_deleteTripProfile));
			mBtnDelete.setImgLeft(R.drawable.delete, getBitmapCache(), mHandler);
			pnlItems.addView(mBtnDelete, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			// LayoutParams only exist after addView, and addView on a LinearLayout creates
			// LinearLayout.LayoutParams, so the cast holds and margins can be set afterwards. The
			// same pattern recurs for the other margins in this constructor.
			LinearLayout.LayoutParams lpb = (LinearLayout.LayoutParams) mBtnDelete.getLayoutParams();
			lpb.topMargin = ScreenUtils.dp(5);
		}
		
		LinearLayout pnlConfig = new LinearLayout(activity);
		{			
			pnlConfig.setOrientation(LinearLayout.VERTICAL);
			pnlConfig.setPadding(ScreenUtils.dp(10), 0, ScreenUtils.dp(10), 0);
			
			pnlItems.addView(pnlConfig, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);				
			LinearLayout.LayoutParams lpPnlMain = (LinearLayout.LayoutParams)pnlConfig.getLayoutParams();
			// Separates the edit section from the add and delete buttons above it.
			lpPnlMain.topMargin = ScreenUtils.dp(40);
			
		}
		
		{//title
			TextView lblProperties = new TextView(activity);
			lblProperties.setTextColor(0xFFAAAAAA);
			lblProperties.setShadowLayer(1, +1, +1, 0xFF000000);				
			lblProperties.setTextSize(18);
			lblProperties.setGravity(Gravity.LEFT);
			lblProperties.setText(getResources().getString(R.string.trackview_edit_currentProfile));
			pnlConfig.addView(lblProperties, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					
			View splitterProperties = getSplitter();			
			pnlConfig.addView(splitterProperties, LinearLayout.LayoutParams.WRAP_CONTENT, ScreenUtils.dp(2));
			
			LinearLayout.LayoutParams lpSplitterProps = (LinearLayout.LayoutParams)splitterProperties.getLayoutParams();
			lpSplitterProps.topMargin = ScreenUtils.dp(2);
			lpSplitterProps.bottomMargin = ScreenUtils.dp(8);
		}
		
		mName = new EditNameField(activity, getBitmapCache());
		{			
			mName.setTextSize(18);			
			// The label keeps showing the current name, while the edit box starts out holding the
			// same name to be changed.
			mName.setLabel(getResources().getString(R.string.generic_edit_name)+": "+listener.getObjectsName());
			mName.setTextToEdit(listener.getObjectsName());
			mName.getLabel().setTextColor(0xFFFFFFFF);			
			pnlConfig.addView(mName, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
				
		{//number of fields field
			mSliderDescrPrefix = getResources().getString(R.string.trackview_edit_fieldNumber);
			mSliderValue = new TextView(getContext());
			mSliderValue.setTextColor(0xFFFFFFFF);
			mSliderValue.setTextSize(18);
			mSliderValue.setGravity(Gravity.LEFT);		
			
			pnlConfig.addView(mSliderValue, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams lpSlider = (LinearLayout.LayoutParams)mSliderValue.getLayoutParams();			
			lpSlider.topMargin = ScreenUtils.dp(10);
			lpSlider.bottomMargin = ScreenUtils.dp(20);
			
			int slideHeight = VRSlider.SLIDER_HEIGHT(activity);		
			mSliderFieldsNo = new VRSlider(activity, slideHeight);		
			mSliderFieldsNo.setMultiplier(3);		
			// The slider spans 1 to the listener's maximum and starts at the listener's current
			// count.
			mSliderFieldsNo.setMinMaxInt(1, mListener.getMaxFiledsNumber());		
			mSliderFieldsNo.setValueInt(mListener.getCurrentFieldsNumber());		
			
			pnlConfig.addView(mSliderFieldsNo, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);	
			
			// Keeps the description text in step with the slider while it moves.
			mSliderFieldsNo.setListener(new VRSlider.SliderValueChangedListener() {				
				public void onProgressChanged(VRSlider seekBar, int progress, boolean fromUser) {
					refreshSliderDescription();
				}
			});			
		}
				
		{
			mBtnSave = new VRRoundedButton(activity);
			mBtnSave.colorsSemiTransparent();
			mBtnSave.setMinimumHeight(btnHeight);
			mBtnSave.getLbl().setTextSize(18);
			mBtnSave.setText(getResources().getString(R.string.dialog_button_done));
			mBtnSave.setImgLeft(R.drawable.ic_check_white_old, getBitmapCache(), mHandler);
			mBtnSave.setOnClickListener(this);
						
			pnlConfig.addView(mBtnSave, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mBtnSave.getLayoutParams();
			lp.topMargin =  ScreenUtils.dp(30);
		}
		// Called once after the slider is set up so the label shows the starting value before any
		// drag.
		refreshSliderDescription();		
		
		
		// A null editing object means add mode. Only the add button is left visible.
		if (mListener.getEditingObject() == null){
			//add mode
			pnlConfig.setVisibility(View.GONE);			
			mBtnDelete.setVisibility(View.GONE);
		}
		
		// Checked separately, so delete can be hidden in edit mode too.
		if (!mListener.canShowDelete()){
			mBtnDelete.setVisibility(View.GONE);
		}
		
		// Tapping outside the panel closes it without calling the listener.
		this.setOnBackgroundClicked(new Runnable() {
			public void run() {
				closeDialog();
			}
		});
				
	}
		
	private void refreshSliderDescription() {
		// With prefix P and slider value 4, the label reads "P: 4".
		mSliderValue.setText(mSliderDescrPrefix +": "+mSliderFieldsNo.getValueInt());
	}
		
	@Override
	public void onClick(View v) {
			
		// Every branch reports to the listener first and then finishes the host activity, so the
		// listener runs while the dialog is still attached.
		if (v == mBtnDelete){
			mListener.deleteClicked(mRefObject);
			closeDialog();
		}else 
			
		if (v==mBtnAdd){
			mListener.addClicked();
			closeDialog();
		}else 
			
		if (v==mBtnSave){
			// The name is passed exactly as typed and the count as the slider's integer value. No
			// check on either is made here.
			mListener.saveClicked(mRefObject, mName.getEditedText(), mSliderFieldsNo.getValueInt());		
			closeDialog();
		}
	}
		
	private void closeDialog() {		
		// Closing finishes the whole hosting activity, not just this panel.
		if (mActivity!=null){
			mActivity.finish();
		}		
	}
	
	public static interface VRTripProfilesDialogListener {

		public void saveClicked(Object objectPassedOnCreation, String newName,int fieldsNumer);

		public void deleteClicked(Object objectPassedOnCreation);

		public void addClicked();

		public String getObjectsName();

		public int getCurrentFieldsNumber();

		public int getMaxFiledsNumber();

		public Object getEditingObject();

		public boolean canShowDelete();

	}
	
}
