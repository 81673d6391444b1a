/*
 * Builds the action panel shown in the selected-object popup for a user marker point, with buttons
 * to navigate to it, center the map on it, show details, edit, hide and share it, plus a More/Back
 * toggle that swaps between two button sets. Every click forwards the point last accepted by
 * loadInfo to the event listener. The toggle flag drives both the captions and icons
 * (refreshButtons) and which buttons are visible (showHideBtns), so both must run after it
 * changes.
 */
package com.normetia.viewranger.android.map.ui.selectedobject;

import android.content.Context;
import android.view.View;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.VRMenu;
import com.normetia.viewranger.android.map.ui.VRPopupSelectedObjectCommon;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.UserSettings;

class VRMidViewPOI extends VRMidViewBaseItem {
	/**
	 * May be null; each handler checks it first, so a null listener makes the buttons do nothing.
	 */
	private VRSelectedObjPopup.VRSelectedObjPopupEventListener mEventHandler = null; 
	/**
	 * Set only by loadInfo and stays null until then, so clicks before that pass null to the
	 * listener.
	 */
	private VRUserMarkerPoint loadedPOI = null;

    public VRMidViewPOI(Context context, VRSelectedObjPopup.VRSelectedObjPopupEventListener eventListener) {
		super(context);
		mEventHandler = eventListener;
		{
			// Buttons are added to the panel in this order; showHideBtns later decides which of
			// them show, with Navigate, Center, Details and Edit forming the primary set.
			String buttonText = getResources().getString(R.string.POI_details_navigate_to);
			mBtnNavigate = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), buttonText);
			mBtnNavigate.setImage(R.drawable.ic_dropdown_navigation_start);
			mBtnsPnl.addView(mBtnNavigate);
			mBtnNavigate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mEventHandler != null) {
						mEventHandler.navigateTo(loadedPOI);
					}
				}
			});
			buttonText = getResources().getString(R.string.generic_map_center);
			mBtnCenter = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), buttonText);
			mBtnCenter.setImage(R.drawable.ic_dropdown_center_map);
			mBtnsPnl.addView(mBtnCenter);
			mBtnCenter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mEventHandler != null)
						mEventHandler.focusOnObject(loadedPOI, false);
				}
			});

			buttonText = getResources().getString(R.string.generic_map_details_button);
			mBtnDetails = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), buttonText);
			mBtnDetails.setImage(R.drawable.ic_dropdown_details);
			mBtnsPnl.addView(mBtnDetails);
			mBtnDetails.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mEventHandler != null) {
						mEventHandler.showObjectDetails(loadedPOI);
					}
					
				}
			});
			buttonText = getResources().getString(R.string.dialog_button_edit);
			mBtnEdit = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), buttonText);
			mBtnEdit.setImage(R.drawable.ic_dropdown_edit);
			mBtnsPnl.addView(mBtnEdit);
			mBtnEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Edit opens a pop-up menu instead of calling the listener directly.
					showEditMenu();
				}
			});

			// A blank caption, no focus colors and a no-op click handler make this a filler that
			// is visible only in the secondary set, alongside mBtnEmpty2.
			buttonText = " ";
			mBtnEmpty1 = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), buttonText);
			{
				mBtnEmpty1.bg().clearFocusColors();
			}
			mBtnsPnl.addView(mBtnEmpty1);
			mBtnEmpty1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
			buttonText = " ";
			mBtnEmpty2 = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), buttonText);
			{
				mBtnEmpty2.bg().clearFocusColors();
			}
			mBtnsPnl.addView(mBtnEmpty2);
			mBtnEmpty2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});

			buttonText = getResources().getString(R.string.dialog_button_hide);
			mBtnHide = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), buttonText);
			mBtnHide.setImage(R.drawable.ic_dropdown_hide);
			mBtnsPnl.addView(mBtnHide);
			mBtnHide.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mEventHandler != null) {
						// Marks the point hidden, then closes the popup.
						mEventHandler.setHidden(loadedPOI, true);
						mEventHandler.hidePopup();
					}
				}
			});

			buttonText = getResources().getString(R.string.popupTitle_share);
			mBtnSharing = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), buttonText);
			mBtnSharing.setImage(R.drawable.ic_dropdown_share);
			mBtnsPnl.addView(mBtnSharing);
			mBtnSharing.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mEventHandler != null) {
						mEventHandler.exportToGPX(loadedPOI);
					}
				}
			});

			buttonText = getResources().getString(R.string.dialog_button_more);
			mBtnMoreLess = new VRPopupSelectedObjectCommon.OptionsButton(getContext(), buttonText);
			// The flag is still false here, because field initializers run before the constructor
			// body, so the More icon is chosen.
			mBtnMoreLess.setImage(sBtnsMoreShown ? R.drawable.ic_dropdown_back : R.drawable.ic_more_horiz_white);
			mBtnsPnl.addView(mBtnMoreLess); 
			mBtnMoreLess.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					btnMoreClicked();
				}
			});

			// refreshButtons returns at once here, since no point is loaded yet, so the captions
			// set above stay; showHideBtns applies the primary set.
			refreshButtons();
			showHideBtns();
		}
    }
    
    VRPopupSelectedObjectCommon.OptionsButton mBtnMoreLess;
	VRPopupSelectedObjectCommon.OptionsButton mBtnCenter;
	VRPopupSelectedObjectCommon.OptionsButton mBtnNavigate;
	VRPopupSelectedObjectCommon.OptionsButton mBtnHide;
	VRPopupSelectedObjectCommon.OptionsButton mBtnDetails;
	VRPopupSelectedObjectCommon.OptionsButton mBtnEdit;
	VRPopupSelectedObjectCommon.OptionsButton mBtnEmpty1;
	VRPopupSelectedObjectCommon.OptionsButton mBtnEmpty2;
	VRPopupSelectedObjectCommon.OptionsButton mBtnSharing;
	
	void refreshButtons() {
		// Nothing to refresh before a point is loaded; loadInfo calls this again once it is.
		if (loadedPOI == null) return;
		{
			// Resets the Edit caption and icon to their defaults on every refresh.
			mBtnEdit.setImage(R.drawable.ic_dropdown_edit); 
			String t = getResources().getString(R.string.dialog_button_edit);
			mBtnEdit.setText(t);
		}
		// The caption reads Back while the secondary set is showing and More otherwise, and the
		// icon follows the same flag.
		mBtnMoreLess.setText(getResources().getString(
				showingMoreBtns() ? R.string.dialog_button_back : R.string.dialog_button_more));
		mBtnMoreLess.setImage(sBtnsMoreShown ? R.drawable.ic_dropdown_back : R.drawable.ic_more_horiz_white);
		
	}
	
	/**
	 * Per-instance despite the prefix; false means the primary set is shown.
	 */
	private boolean sBtnsMoreShown = false;
	private boolean showingMoreBtns() {
		return sBtnsMoreShown;
	}
	private void btnMoreClicked() {
		// Without the showHideBtns call, the toggle would change its label but not which buttons
		// are visible.
		sBtnsMoreShown = !showingMoreBtns();
		refreshButtons();
		showHideBtns();
		
	}
	
	/**
	 * The More/Back button is never hidden here. This runs only from the constructor and from the
	 * toggle, not from loadInfo, so Hide reflects the navigation state at the last toggle.
	 */
	private void showHideBtns() {
		boolean more = showingMoreBtns(); 
		mBtnNavigate.setVisibility(more ? GONE : VISIBLE);
		mBtnCenter.setVisibility(more ? GONE : VISIBLE);
		mBtnDetails.setVisibility(more ? GONE : VISIBLE);
		mBtnEdit.setVisibility(more ? GONE : VISIBLE);
		mBtnEmpty1.setVisibility(more ? VISIBLE : GONE);
		mBtnEmpty2.setVisibility(more ? VISIBLE : GONE);
		if (mBtnHide != null) {
			// the object currently being navigated to cannot be hidden
			boolean isNavi = NavigatorController.getInstance().isNavigating() 
				&& NavigatorController.getInstance().getCurrentNaviObject() != null
				&& loadedPOI != null
				&& NavigatorController.getInstance().getCurrentNaviObject().getPOIID() == loadedPOI.getPOIID();
			// Hide appears only in the secondary set and only when the loaded point is not the
			// navigation target; e.g. while navigating to POI ID 7 with POI 7 loaded, Hide stays
			// GONE.
			mBtnHide.setVisibility(!isNavi && more ? VISIBLE : GONE);
		}
		mBtnSharing.setVisibility(more ? VISIBLE : GONE);
	}
	
	/**
	 * Builds a four-item menu anchored on the Edit button. The first three actions also close the
	 * popup after calling the listener, while Delete leaves closing to the listener.
	 */
	private void showEditMenu() {
        Runnable menuClick = new Runnable() {
			public void run() {
				if (mEventHandler != null) {
					mEventHandler.showEditActivity(loadedPOI);
					mEventHandler.hidePopup();
				}
			}
		};
		Runnable moveClick = new Runnable() {
			public void run() {
				if (mEventHandler != null) {
					mEventHandler.poiMovePoint(loadedPOI);
					mEventHandler.hidePopup();
				}
			}
		};
		Runnable manualLocClick = new Runnable(){
			public void run() {
				if (mEventHandler != null) {
					mEventHandler.poiManualLocation(loadedPOI);
					mEventHandler.hidePopup();
				}
			} 
		};
		Runnable deleteClick = new Runnable(){
			public void run() {
				if (mEventHandler != null) {
					mEventHandler.deleteItem(loadedPOI);
				}
			}
		};
		// Items appear in the order they are added.
		VRMenu menu = new VRMenu();
		menu.add(getResources().getString(R.string.POI_edit_properties), menuClick);
		menu.add(getResources().getString(R.string.R_Q_HUDOPTION_MOVE_OBJECT), moveClick);
		menu.add(getResources().getString(R.string.generic_manual_location_button), manualLocClick);
		menu.add(getResources().getString(R.string.dialog_button_delete), deleteClick);
		menu.show(getContext(), mBtnEdit);
	}

	@Override
    public void loadInfo( VRBaseObject poi, int searchID ) {
    	// Objects other than marker points are ignored, leaving the previous point and labels in
    	// place.
    	if( !( poi instanceof VRUserMarkerPoint ) )
    		return;
		loadedPOI = (VRUserMarkerPoint) poi;

    	getTitle().setText(loadedPOI.getName());

        String coordTxt = null;
        VRIntegerPoint pt = loadedPOI.getCenterPoint();
        // Without a center point, the second label is given null; otherwise the coordinates are
        // written in the user's chosen unit type.
        if (pt != null) {
        	coordTxt = VRUnits.writeCoordinatesToString(pt.x, pt.y, UserSettings.getInstance().getUnitType(), true);
        }
        getSecondLabel().setValue(coordTxt);
		// Updates captions for the new point; visibility is left as it was.
		refreshButtons();
    }

}
