/*
 * Builds a three-button panel (center map, show details, hide) for a user marker point shown as a
 * search result in the selected-object popup. Button icons are requested from the listener's
 * bitmap cache and set when each bitmap arrives, while each click forwards the point last accepted
 * by loadInfo to the listener. Unlike the plain POI panel, there is no toggle, edit menu or
 * coordinate label.
 */
package com.normetia.viewranger.android.map.ui.selectedobject;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.map.ui.VRPopupSelectedObjectCommon;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

class VRMidViewPOISearchResult extends VRMidViewBaseItem {
	/**
	 * Each click handler checks this before calling it, but the constructor dereferences the
	 * listener, so it must be non-null at construction.
	 */
	private VRSelectedObjPopup.VRSelectedObjPopupEventListener mEventHandler = null; 
	private VRUserMarkerPoint loadedPOISearchResult = null;
	
    public VRMidViewPOISearchResult(Context context, VRSelectedObjPopup.VRSelectedObjPopupEventListener eventListener) {
		super(context);
		mEventHandler = eventListener;
		// One cache serves all three icon requests below.
		VRBitmapCache bitmapCache = eventListener.internalActions.getBitmapCache();
		{
			String buttonText = getResources().getString(R.string.generic_map_center);
			mBtnCenter = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), buttonText);
			// The button is assigned before the request, so the callback has a target even if the
			// bitmap is delivered immediately.
			bitmapCache.getBitmap(context, R.drawable.ic_center_on_map, new VRBitmapCache.BitmapPromise() {
				public void gotBitmapInBackground(Bitmap bitmap) {
					mBtnCenter.setImage(bitmap);
				}
			});
			
			mBtnsPnl.addView(mBtnCenter);
			mBtnCenter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mEventHandler != null)
						mEventHandler.focusOnObject(loadedPOISearchResult, false);
				}
			});

			buttonText = getResources().getString(R.string.generic_map_details_button);
			mBtnDetails = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), buttonText);
			bitmapCache.getBitmap(context, R.drawable.ic_info, new VRBitmapCache.BitmapPromise() {
				public void gotBitmapInBackground(Bitmap bitmap) {
					mBtnDetails.setImage(bitmap);
				}
			});
			
			mBtnsPnl.addView(mBtnDetails);
			mBtnDetails.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mEventHandler != null) {
						mEventHandler.showObjectDetails(loadedPOISearchResult);
					}
					
				}
			});

			buttonText = getResources().getString(R.string.dialog_button_hide);
			mBtnHide = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), buttonText);
			// Hide uses the delete icon.
			bitmapCache.getBitmap(context, R.drawable.ic_delete, new VRBitmapCache.BitmapPromise() {
				public void gotBitmapInBackground(Bitmap bitmap) {
					mBtnHide.setImage(bitmap);
				}
			});
				
			mBtnsPnl.addView(mBtnHide);
			mBtnHide.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mEventHandler != null) {
						// Marks the result hidden, then closes the popup.
						mEventHandler.setHidden(loadedPOISearchResult, true);
						mEventHandler.hidePopup();
					}
				}
			});
		}
    }
    
	VRPopupSelectedObjectCommon.OptionsButton mBtnCenter;
	VRPopupSelectedObjectCommon.OptionsButton mBtnDetails;
	VRPopupSelectedObjectCommon.OptionsButton mBtnHide;

	@Override
    public void loadInfo( VRBaseObject poi, int searchID ) {
    	// Only marker points are accepted; anything else leaves the previous result loaded.
    	if( !( poi instanceof VRUserMarkerPoint ) )
    		return;
    	loadedPOISearchResult = (VRUserMarkerPoint) poi;

    	// Only the title is updated; the buttons need no refresh because their state does not
    	// depend on the point.
    	getTitle().setText(loadedPOISearchResult.getName());
    }

}
