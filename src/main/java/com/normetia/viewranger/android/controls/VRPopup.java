package com.normetia.viewranger.android.controls;

import android.view.View;

@Deprecated
	public interface VRPopup {

		public void willBeShown(VRPopupManager mngr);
		public void hide(VRPopupManager mngr);
		
		//popup may be configured for not being closed by tap outside
		public boolean autoCloseOnBackgroundClicked();
		
		//popup may implement their own 'closed' button - then this will be called
		public void setOnClosedByUser(Runnable r);
		
		//the view that represents this popup
		public View meAsView();
		
		//true while the popup is still running its closing animation
		public default boolean animatingClose() {
			return false;
		}
		
	}
