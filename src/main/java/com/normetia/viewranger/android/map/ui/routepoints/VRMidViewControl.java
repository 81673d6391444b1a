/*
 * A swipeable pager of route points, built on the shared popup mid-view control. Its content
 * provider serves one VRMidViewItem per point, reusing the previous view when it is one, and its
 * page listener reports the selected point through the events handler. The reported flag is true
 * for touch swipes and also while the player is on. resetControl swaps in a new points list,
 * refreshes the pager, moves to a page and sets the title.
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

class VRMidViewControl extends VRPopupMidViewControl {

	/**
	 * Starts empty so the pager counts zero pages until resetControl supplies points.
	 */
	private List<VRUserMarkerPoint> mPoints = new ArrayList<VRUserMarkerPoint>();
	private EventsHandler mEventsHandler;

	public VRMidViewControl(Context context, EventsHandler eventsHandler) {
		super(context);
		
		this.mEventsHandler = eventsHandler;
		
		//init
		int txt_size = getResources().getInteger( R.integer.vr_selected_obj_text_size );
		int current_count_color = getResources().getColor( R.color.vr_selected_obj_subtitle_color );
		// The handler must be non-null here, since its cache is read during construction.
		super.initContent(txt_size, current_count_color, new MyContentProider(), mEventsHandler.getCache());
		//set listener
		setPageChangeListener(new VRAutoResizedViewPager.VRPageChangeListener() {
			
			@Override
			public void onPageSelected(int position, boolean byTouchScrolling ) {
				VRUserMarkerPoint point = null;
				try {
					// A position outside the list gives a null point and no callback.
					point = mPoints.get( position );
				} catch( Exception exc ) {
					point = null;
				}
				boolean userAction = byTouchScrolling || isPlayerOn();
				if( point != null && mEventsHandler != null ) {
					mEventsHandler.pointSelected(point, position, userAction);
				}
			}
		});
		//tweek a bit
		TextView title = getTitleTextView();
		title.setTextColor( getResources().getColor( R.color.vr_selected_obj_subtitle_color ) );
		title.setTextSize( txt_size );
	}
	
	public interface EventsHandler extends VRMidViewItem.EventsHandler {
		public void pointSelected( VRUserMarkerPoint point, int nPosition, boolean bySwiping );
	}
	
	public void resetControl( List<VRUserMarkerPoint> points, int currentPage, String strTitle ) {
		// Held by reference; both the provider and the page listener read this field.
		this.mPoints = points;
		// The list is swapped and the pager notified before the page is set, so the page is chosen
		// after the pager has been told about the new points.
		mViewPager.notifyDataSetChanged();

		super.setCurrentPageExternally( currentPage );

		TextView title = getTitleTextView();
		title.setText( strTitle );
	}
	
	private class MyContentProider implements VRAutoResizedViewPager.ContentAdapter {

		@Override
		public View getViewForPosition( int position, View previousView ) {
			VRUserMarkerPoint point = null;
			try {
				point = mPoints.get( position );
			} catch( Exception exc ) {
				point = null;
			}
			VRMidViewItem view = null;
			if( point == null ) {
				view = null;
			} else {
				// Reuses the previous view when it is a point item, and reloads it so it shows the
				// new point.
				if( previousView != null && previousView instanceof VRMidViewItem ) {
					view = (VRMidViewItem) previousView;
				}
				if( view == null ) {
					view = new VRMidViewItem(getContext(), mEventsHandler );
				}
				view.loadInfo( point, position );
			}
			return view;
		}

		@Override
		public int getTotalCount() {
			return mPoints.size();
		}

		
	}
}
