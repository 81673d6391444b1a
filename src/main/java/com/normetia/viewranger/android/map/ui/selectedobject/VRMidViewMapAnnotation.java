/*
 * Shows a selected map annotation with its name, its centre coordinates written in the user's unit
 * type, and four buttons that are always visible: navigate, center, details and a blank spacer.
 * Button clicks pass the annotation stored by the last loadInfo to the popup listener, or null
 * before the first load. Unlike the buddy item there is no toggle, so refreshButtons and
 * showHideBtns only run at construction and on each load.
 */
package com.normetia.viewranger.android.map.ui.selectedobject;

import android.content.Context;
import android.view.View;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.map.ui.VRPopupSelectedObjectCommon;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRMapAnnotation;
import com.normetia.viewranger.settings.UserSettings;

class VRMidViewMapAnnotation extends VRMidViewBaseItem {

	private VRSelectedObjPopup.VRSelectedObjPopupEventListener mEventHandler=null;
	private VRMapAnnotation loadedPoint=null;
	
	VRPopupSelectedObjectCommon.OptionsButton mBtnNavigate;
	VRPopupSelectedObjectCommon.OptionsButton mBtnCenter;
	VRPopupSelectedObjectCommon.OptionsButton mBtnDetails;
	VRPopupSelectedObjectCommon.OptionsButton mBtnEmpty2;
	
	public VRMidViewMapAnnotation(Context context,VRSelectedObjPopup.VRSelectedObjPopupEventListener eventHandler) {
		super(context);
		mEventHandler=eventHandler;
		String navigateCaption=getResources().getString(R.string.POI_map_navigate);
		mBtnNavigate=new VRPopupSelectedObjectCommon.OptionsButton(getContext(), navigateCaption);
		mBtnNavigate.setImage(R.drawable.ic_navigate);
		mBtnsPnl.addView(mBtnNavigate);
		mBtnNavigate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEventHandler!=null){
					// Each click handler checks for a null listener before passing the annotation
					// on.
					mEventHandler.navigateTo(loadedPoint);
				}
			}
		});
		String centerCaption=getResources().getString(R.string.generic_map_center);
		mBtnCenter=new VRPopupSelectedObjectCommon.OptionsButton(getContext(), centerCaption);
		mBtnCenter.setImage(R.drawable.ic_center_on_map);
		mBtnsPnl.addView(mBtnCenter);
		mBtnCenter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEventHandler!=null){
					mEventHandler.focusOnObject(loadedPoint,false);
				}
			}
		});
		String detailsCaption=getResources().getString(R.string.generic_map_details_button);
		mBtnDetails=new VRPopupSelectedObjectCommon.OptionsButton(getContext(), detailsCaption);
		mBtnDetails.setImage(R.drawable.ic_info);
		mBtnsPnl.addView(mBtnDetails);
		mBtnDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEventHandler!=null){
					mEventHandler.showObjectDetails(loadedPoint);
				}
			}
		});
		// A blank spacer with cleared focus colours and a no-op click fills the fourth button
		// slot.
		mBtnEmpty2=new VRPopupSelectedObjectCommon.OptionsButton(getContext(), " ");
		mBtnEmpty2.bg().clearFocusColors();
		mBtnsPnl.addView(mBtnEmpty2);
		mBtnEmpty2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		refreshButtons();
		showHideBtns();
	}
	
	void refreshButtons(){
		// Nothing happens until loadInfo has stored an annotation, so the constructor's call
		// returns at once.
		if (loadedPoint==null) return;
		mEventHandler.internalActions.getBitmapCache();
	}

	/**
	 * Visibility is fixed; all four buttons are shown whatever is loaded.
	 */
	private void showHideBtns(){
		mBtnNavigate.setVisibility(View.VISIBLE);
		mBtnCenter.setVisibility(View.VISIBLE);
		mBtnDetails.setVisibility(View.VISIBLE);
		mBtnEmpty2.setVisibility(View.VISIBLE);
	}
	
	public void loadInfo(VRBaseObject item, int pointNumber){
		// Any other object type is ignored and the previous annotation and texts stay.
		if (!(item instanceof VRMapAnnotation)) return;
		VRMapAnnotation mapAnnotation=(VRMapAnnotation)item;
		loadedPoint=mapAnnotation;
		getTitle().setText(loadedPoint.getName());
		VRIntegerPoint center=loadedPoint.getCenterPoint();
		String coordinateString=null;
		// Without a centre point the value stays null and the second label shows nothing.
		if (center!=null){
			coordinateString=VRUnits.writeCoordinatesToString(center.x, center.y, UserSettings.getInstance().getUnitType(),true);
		}
		getSecondLabel().setValue(coordinateString);
		refreshButtons();
	}
	

}
