/*
 * Route search layout that, on contentsChanged, passes the handler's current route to its full
 * list; nothing happens until both the list and the handler are set.
 */
package com.normetia.viewranger.android.map.ui.routesearch;

import android.widget.RelativeLayout;

import com.normetia.viewranger.content.VRRouteSearchItem;

class VRFullViewControl extends RelativeLayout {

	public interface Handler {
		VRRouteSearchItem getCurrentRoute();
	}
	
	private VRFullViewList mList;

	private Handler mHandler;
	
	public void contentsChanged() {
		if ((mList != null) && (mHandler != null)) {
			mList.contentsChanged(mHandler.getCurrentRoute());
		}
	}
	
	protected VRFullViewControl() {
		super(null);
		
	}
}
