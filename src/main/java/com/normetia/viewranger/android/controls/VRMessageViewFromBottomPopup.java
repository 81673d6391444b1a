/*
 * Turns the bottom message view into a VRPopup. Before it shows, it asks the manager to hide all
 * other popups. It never animates its close, so hide tells the manager at once that it can be
 * removed.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.view.View;

public class VRMessageViewFromBottomPopup extends VRMessageViewFromBottom implements VRPopup
{
	public VRMessageViewFromBottomPopup(Context context)
	{
		super(context);
		
		onEndTryToFinishActivity=false;
	}
	
	public boolean autoCloseOnBackgroundClicked()
	{
		return true;
	}

	@Override
	public View meAsView() {
		return this;
	}
	@Override
	public void setOnClosedByUser(Runnable r) {
	}

	@Override
	public boolean animatingClose() {
		return false;
	}
	@Override
	public void hide(VRPopupManager mngr) {
		if(mngr!=null)
			mngr.popupCanBeFinallyRemoved(this);
	}
	@Override
	public void willBeShown(VRPopupManager mgr) {
		mgr.notifyAllToHide(false);
	}
	
	

	

}
