/*
 * Shows a swipeable pager of waypoint items inside a popup, one page per entry in mPoints, under a
 * title line. The constructor wires an inner adapter that builds or reuses item views from
 * mPoints, and a page listener that reports the point on the newly shown page to the handler.
 * resetControl swaps the list, makes the pager rebuild, jumps to the chosen page and sets the
 * title; the adapter and listener both read mPoints, so the list must be replaced before the pager
 * is notified.
 */
package com.normetia.viewranger.android.map.ui.routepoints;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.VRAutoResizedViewPager;
import com.normetia.viewranger.android.map.ui.VRPopupMidViewControl;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

import java.util.ArrayList;
import java.util.List;

class VRWaypointsMidViewControl extends VRPopupMidViewControl{
	public interface EventsHandler extends VRWaypointMidViewItem.EventsHandler{
		public void pointSelected(VRUserMarkerPoint point,int index,boolean userSelected);
	}
	private EventsHandler mEventsHandler;
	private List<VRUserMarkerPoint> mPoints = new ArrayList<VRUserMarkerPoint>();
	
	public VRWaypointsMidViewControl(Context context,EventsHandler eventsHandler)
	{
		super(context);
		mEventsHandler=eventsHandler;
		int titleSize=getResources().getInteger(R.integer.vr_selected_obj_text_size);
		// The handler's cache is read here, so eventsHandler must be non-null at construction even
		// though the page listener checks it for null later.
		super.initContent(titleSize,getResources().getColor(R.color.vr_selected_obj_subtitle_color),new MyContentProider(),mEventsHandler.getCache());
		super.setPageChangeListener(new VRAutoResizedViewPager.VRPageChangeListener() {
			@Override
			public void onPageSelected(int position, boolean changedByUser) {
				VRUserMarkerPoint point=null;
				// A position outside the list leaves point null and nothing is reported, e.g.
				// position 3 with only two points.
				try{point=mPoints.get(position);}catch(Exception e){};
				// A page change made while isPlayerOn() is true is reported as user-selected, just
				// like a swipe.
				boolean userSelected=changedByUser||isPlayerOn();
				if (point!=null&&mEventsHandler!=null){
					mEventsHandler.pointSelected(point,position,userSelected);
				}
			}
		});
		TextView titleView=getTitleTextView();
		titleView.setTextColor(getResources().getColor(R.color.vr_selected_obj_subtitle_color));
		titleView.setTextSize(titleSize);
	}

	public void resetControl(List<VRUserMarkerPoint> points,int selectedIndex,String name) {
		mPoints = points;
		// The pager is rebuilt from the new list first, so the page index set next is checked
		// against the new count rather than the old one.
		mViewPager.notifyDataSetChanged();
		super.setCurrentPageExternally(selectedIndex);
		getTitleTextView().setText(name);
	}
	private class MyContentProider implements VRAutoResizedViewPager.ContentAdapter{
		@Override
		public int getTotalCount() {
			return mPoints.size();
		}
		@Override
		public View getViewForPosition(int position,View convertView) {
			VRUserMarkerPoint point=null;
			try{point=mPoints.get(position);}catch(Exception e){};
			if (point==null) return null;
			VRWaypointMidViewItem popup=null;
			// A recycled view is reused only when it is already a waypoint item; any other view is
			// dropped and a new item is built.
			if (convertView!=null&&convertView instanceof VRWaypointMidViewItem){
				popup=(VRWaypointMidViewItem)convertView;
			}
			if (popup==null){
				popup=new VRWaypointMidViewItem(getContext(),mEventsHandler);
			}
			popup.loadInfo(point, position);
			return popup;
		}
	}
}
