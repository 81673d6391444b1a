/*
 * Shows a selected buddy with its name, time of last fix and two alternating button sets behind a
 * more/back toggle: navigate, center, details and locate-now, or two blank spacers, edit and
 * watch. Each click hands the buddy stored by loadInfo to the popup listener, which is null until
 * the first load. refreshButtons derives the watch and toggle captions and icons from the buddy,
 * the BuddyManager periodic-update state and the mBtnsMoreShown flag, while showHideBtns applies
 * that flag to visibility.
 */
package com.normetia.viewranger.android.map.ui.selectedobject;

import android.content.Context;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.VRMenu;
import com.normetia.viewranger.android.map.ui.VRPopupSelectedObjectCommon;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;

import java.text.DateFormat;

class VRMidViewBuddy extends VRMidViewBaseItem {

	private VRSelectedObjPopup.VRSelectedObjPopupEventListener mEventHandler=null;
	private VRBuddy mLoadedItem=null;
	
	VRPopupSelectedObjectCommon.OptionsButton mBtnNavigate;
	VRPopupSelectedObjectCommon.OptionsButton mBtnCenter;
	VRPopupSelectedObjectCommon.OptionsButton mBtnDetails;
	VRPopupSelectedObjectCommon.OptionsButton mBtnLocateNow;
	VRPopupSelectedObjectCommon.OptionsButton mBtnEmpty1;
	VRPopupSelectedObjectCommon.OptionsButton mBtnEmpty2;
	VRPopupSelectedObjectCommon.OptionsButton mBtnEdit;
	VRPopupSelectedObjectCommon.OptionsButton mBtnWatch;
	VRPopupSelectedObjectCommon.OptionsButton mBtnMoreLess;
	
	private boolean mOnWatchTurnOn=true;

	public VRMidViewBuddy(Context context,VRSelectedObjPopup.VRSelectedObjPopupEventListener eventHandler) {
		super(context);
		mEventHandler=eventHandler;
		boolean navigationOn=NavigatorController.getInstance().isNavigating();
		
		// Caption and icon follow the navigation state at construction only; the click handler
		// reads it again at click time.
		String navigateCaption=navigationOn?getResources().getString(R.string.navigation_route_stop_title)	:getResources().getString(R.string.BuddyBeacon_navigateTo);
		mBtnNavigate=new VRPopupSelectedObjectCommon.OptionsButton(getContext(), navigateCaption);
		if (navigationOn) mBtnNavigate.setImage(R.drawable.ic_dropdown_navigation_stop);
		else mBtnNavigate.setImage(R.drawable.ic_dropdown_navigation_start);
		mBtnsPnl.addView(mBtnNavigate);
		mBtnNavigate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEventHandler!=null){
					VRBuddy objectToNavigate=null;
					boolean navigationOn=NavigatorController.getInstance().isNavigating();
					// While navigating, null is passed, matching the stop caption shown then;
					// otherwise the loaded buddy is passed.
					if (!navigationOn){objectToNavigate=mLoadedItem;}
					mEventHandler.navigateTo(objectToNavigate);
				}
			}
		});

		String centerCaption=getResources().getString(R.string.generic_map_center);
		mBtnCenter=new VRPopupSelectedObjectCommon.OptionsButton(getContext(), centerCaption);
		mBtnCenter.setImage(R.drawable.ic_dropdown_center_map);
		mBtnsPnl.addView(mBtnCenter);
		mBtnCenter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEventHandler!=null){
					mEventHandler.focusOnObject(mLoadedItem,false);
				}
			}
		});

		String detailsCaption=getResources().getString(R.string.generic_map_details_button);
		mBtnDetails=new VRPopupSelectedObjectCommon.OptionsButton(getContext(), detailsCaption);
		mBtnDetails.setImage(R.drawable.ic_dropdown_details);
		mBtnsPnl.addView(mBtnDetails);
		mBtnDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEventHandler.showObjectDetails(mLoadedItem);
			}
		});

		String locateCaption=getResources().getString(R.string.BuddyBeacon_locateNow);
		mBtnLocateNow=new VRPopupSelectedObjectCommon.OptionsButton(getContext(), locateCaption);
		mBtnLocateNow.setImage(R.drawable.ic_search);
		mBtnsPnl.addView(mBtnLocateNow);
		mBtnLocateNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEventHandler.buddyLocateNow(mLoadedItem);
			}
		});
		
		// Blank spacers with cleared focus colours and no-op clicks give the second set five
		// slots, like the first, so the row keeps its layout when switching.
		mBtnEmpty1=new VRPopupSelectedObjectCommon.OptionsButton(getContext(), " ");
		mBtnEmpty1.bg().clearFocusColors();
		mBtnsPnl.addView(mBtnEmpty1);
		mBtnEmpty1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mBtnEmpty2=new VRPopupSelectedObjectCommon.OptionsButton(getContext(), " ");
		mBtnEmpty2.bg().clearFocusColors();
		mBtnsPnl.addView(mBtnEmpty2);
		mBtnEmpty2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		String editCaption=getResources().getString(R.string.dialog_button_edit);
		mBtnEdit=new VRPopupSelectedObjectCommon.OptionsButton(getContext(), editCaption);
		mBtnEdit.setImage(R.drawable.ic_dropdown_edit);
		mBtnsPnl.addView(mBtnEdit);
		mBtnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditMenu();
			}
		});

		// The caption starts empty and gets its text and icon only from refreshButtons, which
		// skips them until a buddy is loaded.
		mBtnWatch=new VRPopupSelectedObjectCommon.OptionsButton(getContext(), "");
		mBtnsPnl.addView(mBtnWatch);
		mBtnWatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mOnWatchTurnOn was set by the last refreshButtons, so true asks to start
				// watching; the buttons are refreshed again afterwards to show the new state.
				mEventHandler.buddyWatchOnOff(mLoadedItem,mOnWatchTurnOn);
				refreshButtons();
			}
		});

		String moreCaption=getResources().getString(R.string.dialog_button_more);
		mBtnMoreLess=new VRPopupSelectedObjectCommon.OptionsButton(getContext(), moreCaption);
		mBtnMoreLess.setImage(R.drawable.ic_more_horiz_white);
		mBtnsPnl.addView(mBtnMoreLess);
		mBtnMoreLess.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnMoreClicked();
			}
		});
		// mLoadedItem is still null here, so refreshButtons returns at once and only showHideBtns
		// takes effect, showing the first set.
		refreshButtons();
		showHideBtns();
	}
	
	private boolean mBtnsMoreShown=false;
	
	void refreshButtons(){
		// The early return also skips the more/back caption, which keeps its constructor text
		// until a buddy is loaded.
		if (mLoadedItem==null) return;
		boolean periodicUpdating = BuddyManager.getInstance().isPeriodicUpdating();
		int watchCaption;
		int watchImage;
		// Stop is offered only when the buddy is on and periodic updating runs; a buddy that is on
		// while updating is off still offers watch.
		if (mLoadedItem.isOn() && periodicUpdating) {
			watchCaption=R.string.BuddyBeacon_stopWatchTrack;
			watchImage=R.drawable.ic_cancel_grey;
			mOnWatchTurnOn=false;
		}else{
			watchCaption=R.string.BuddyBeacon_watchTrack;
			watchImage=R.drawable.ic_check_white_old;
			mOnWatchTurnOn=true;
		}
		mBtnWatch.setText(getResources().getString(watchCaption));
		mBtnWatch.setImage(watchImage);
		// The toggle reads back while the second set is shown and more while the first is.
		int moreCaption=showingMoreBtns()?R.string.dialog_button_back:R.string.dialog_button_more;
		mBtnMoreLess.setText(getResources().getString(moreCaption));
		int moreImage=showingMoreBtns()?R.drawable.ic_dropdown_back:R.drawable.ic_more_horiz_white;
		mBtnMoreLess.setImage(moreImage);
	}
	
	private boolean showingMoreBtns(){
		return mBtnsMoreShown;
	}
	
	private void btnMoreClicked(){
		mBtnsMoreShown=!mBtnsMoreShown;
		refreshButtons();
		showHideBtns();
	}
	
	/**
	 * The more/back toggle is not touched here, so it stays visible in both sets.
	 */
	private void showHideBtns(){
		boolean more=showingMoreBtns();
		mBtnNavigate.setVisibility(more?View.GONE:View.VISIBLE);
		mBtnCenter.setVisibility(more?View.GONE:View.VISIBLE);
		mBtnDetails.setVisibility(more?View.GONE:View.VISIBLE);
		mBtnLocateNow.setVisibility(more?View.GONE:View.VISIBLE);
		mBtnEmpty1.setVisibility(more?View.VISIBLE:View.GONE);
		mBtnEmpty2.setVisibility(more?View.VISIBLE:View.GONE);
		mBtnEdit.setVisibility(more?View.VISIBLE:View.GONE);
		mBtnWatch.setVisibility(more?View.VISIBLE:View.GONE);
	}
	
	private void showEditMenu(){
		VRMenu menu=new VRMenu();
		// Each menu action hands the buddy to the listener and then hides the popup, both skipped
		// when no listener was given.
		menu.add(getResources().getString(R.string.BuddyBeacon_edit_properties), new Runnable() {
			@Override
			public void run() {
				if (mEventHandler!=null){
					mEventHandler.showEditActivity(mLoadedItem);
					mEventHandler.hidePopup();
				}
			}
		});
		menu.add(getResources().getString(R.string.dialog_button_delete), new Runnable() {
			@Override
			public void run() {
				if (mEventHandler!=null){
					mEventHandler.deleteItem(mLoadedItem);
					mEventHandler.hidePopup();
				}
			}
		});
		menu.show(getContext(), mBtnEdit);
	}
	
	public void loadInfo(VRBaseObject item, int pointNumber){
		// Any other object type is ignored and the previous buddy and texts stay.
		if (!(item instanceof VRBuddy)) return;
		VRBuddy buddy=(VRBuddy)item;
		mLoadedItem=buddy;
		getTitle().setText(buddy.getName());
		long lastTime=buddy.getLastTime(0);
		String lastTimeText=null;
		// A time of zero or below leaves the text null, so the value label shows nothing.
		if (lastTime>0){
			// within the last 5 hours only the time is shown
			if (System.currentTimeMillis()-lastTime<1000*60*60*5){
				// A fix two hours old is 7,200,000 ms, below the 18,000,000 ms limit, so only a
				// short time is shown; a six-hour-old fix shows a short date and time.
				lastTimeText=DateFormat.getTimeInstance(DateFormat.SHORT).format(lastTime);
			}else{
				lastTimeText=DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(lastTime);
			}
		}
		getSecondLabel().setValue(lastTimeText);
		refreshButtons();
	}
	

}
