/*
 * Hosts popups as full-size children of a FrameLayout. show makes the manager visible, brings it
 * to the front, lets the popup prepare, and adds the popup's view. It also hands the popup the
 * closed-by-user callback. notifyAllToHide asks each showing popup to hide itself. Within this
 * class a popup's view leaves the layout only through popupCanBeFinallyRemoved. getAllVisible and
 * isAnyVisible scan the children for VRPopup instances, so they reflect whatever views are still
 * attached.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class VRPopupManager extends FrameLayout {

	public VRPopupManager(Context parContext)
	{
		super(parContext);
	}
	
	private Runnable mOnPopupClosedByUser = null;

	/**
	 * Run when the user closes a popup; handed to each popup shown after this call.
	 */
	public void setOnPopupClosedByUser(Runnable onPopupClosedByUser) {
		mOnPopupClosedByUser = onPopupClosedByUser;
	}

	public void show(VRPopup popup)
	{
		// A null popup is ignored, and the manager's visibility stays as it was.
		if (popup==null) return;
		setVisibility(VISIBLE);
		this.bringToFront();
		// willBeShown runs before the view is added, so the popup is not yet a child when it is
		// prepared.
		popup.willBeShown(this);
		
		android.view.View meAsView = popup.meAsView();
		// On API levels Honeycomb through Ice Cream Sandwich MR1, the popup view is given a
		// software layer.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT<=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			meAsView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		addView(meAsView, android.widget.FrameLayout.LayoutParams.MATCH_PARENT, android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
		popup.meAsView().bringToFront();
		
		popup.setOnClosedByUser(mOnPopupClosedByUser);
	}

	
	public void notifyAllToHide(boolean parCloseOnlyAutoCloseables){
		notifyAllToHide(parCloseOnlyAutoCloseables, null);
	}

	public void notifyAllToHide(boolean parCloseOnlyAutoCloseables, VRPopup onlyIgnoreThis){
		// getAllVisible returns a new list, so a hide that removes views cannot disturb this loop.
		for (VRPopup p: getAllVisible()){
			// Close only if it should be autoclose, or all should be closed anyway
			if (onlyIgnoreThis!=null && p==onlyIgnoreThis) continue;
			
			// With parCloseOnlyAutoCloseables set, popups whose autoCloseOnBackgroundClicked is
			// false stay open.
			if (parCloseOnlyAutoCloseables && !p.autoCloseOnBackgroundClicked()) continue;
			p.hide(this);
		}
	}
	
	public boolean isAnyVisible(){
		try{
			for (int c=0, l=getChildCount(); c<l; c++){
				View childAt = getChildAt(c);
				// A popup counts only when its child view is itself the VRPopup object.
				if (childAt instanceof VRPopup){
					return true;
				}
			}
		}catch(Exception e){}
		return false;
	}
	
	
	public List<VRPopup> getAllVisible(){
		List<VRPopup> arr = new ArrayList<VRPopup>();
		try{
			for (int c=0, l=getChildCount(); c<l; c++){
				View childAt = getChildAt(c);
				if (childAt instanceof VRPopup){
					arr.add((VRPopup) childAt);
				}
			}
		}catch(Exception e){}
		return arr;
	}
	
	
	
	public void popupCanBeFinallyRemoved(final VRPopup parPopup)
	{
		if (parPopup==null) return;
		removeView(parPopup.meAsView());
	}
	
}
