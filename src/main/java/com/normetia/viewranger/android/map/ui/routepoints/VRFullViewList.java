/*
 * A full-height list of route points, with a top bar showing the name of the first point's route
 * and a button that hands that route to the event handler. The ListView is filled by an inner
 * adapter that reads straight from the points list, reusing VRFullViewListItem rows and loading
 * each one with its point and position. A row tap is reported to the handler with the item and
 * index that the row view itself holds. setCurrent scrolls the list to a given position.
 */
package com.normetia.viewranger.android.map.ui.routepoints;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRLinearLayout;
import com.normetia.viewranger.android.controls.VRSeparatorView;
import com.normetia.viewranger.android.map.ui.VRPopupSelectedObjectCommon;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

import java.util.List;

class VRFullViewList extends RelativeLayout {
	
	/**
	 * Held by reference; the adapter reads it on every call rather than keeping its own copy.
	 */
	private List<VRUserMarkerPoint> mPoints;
	/**
	 * Supplies the bitmap cache and receives row and route-button events; the constructor uses it
	 * without a null check, so it must be set then.
	 */
	private VRWaypointPopup.EventHandler mEventsHandler;
	private TopBar mTopBar;
	private ListView mListView;
	private ContentAdapter mListAdapter;
	
	public VRFullViewList(Context context, List<VRUserMarkerPoint> points, VRWaypointPopup.EventHandler eventsHandler ) {
		super(context);
		
		mPoints = points;
		mEventsHandler = eventsHandler;

		//topBar + list
		LinearLayout pnlBack = new LinearLayout(getContext());
		pnlBack.setOrientation(LinearLayout.VERTICAL);
		this.addView( pnlBack, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );

		
		//TOP BAR
		mTopBar = new TopBar(getContext(), mEventsHandler.getBitmapCache().getBitmapOnSameThread(context, R.drawable.ic_route));
		pnlBack.addView(mTopBar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
		// The title comes only from the first point's route; with no points, or no route, the
		// title stays empty.
		if( mPoints != null && !mPoints.isEmpty()) {
			VRRoute route = mPoints.get( 0 ).getRoute();
			if( route != null ) {
				mTopBar.mTitle.setText( route.getName() );
			}
		}
			
		//list
		mListView = new ListView( getContext() );
		// A transparent cache hint and background let whatever is behind the list show through,
		// including while it scrolls.
		mListView.setCacheColorHint( Color.argb( 0, 0, 0, 0 ) );
		mListView.setBackgroundColor( Color.argb( 0, 0, 0, 0 ) );
		mListView.setFadingEdgeLength( 0 );
		mListView.setPadding(2, 2, 2, 2);
		mListView.setFastScrollEnabled( true );
		//add
		pnlBack.addView(mListView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		//and size
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mListView.getLayoutParams();
		// Height 0 with weight 1 makes the list fill the height left below the top bar in the
		// vertical panel.
		lp.height = 0;
		lp.weight = 1;			
			
		//adapter
		mListAdapter = new ContentAdapter();
		mListView.setAdapter( mListAdapter );
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VRUserMarkerPoint item = null;
				int index = -1;
				// The index comes from the row view, not the position argument; for any other
				// view, item stays null and no event is sent.
				if( view instanceof VRFullViewListItem ) {
					item = ((VRFullViewListItem) view).getItem();
					index = ((VRFullViewListItem) view).getItemsIndex();
				}
				if( mEventsHandler != null && item != null ) {
					mEventsHandler.itemClickedOnList( item, index );
				}
			}
		});
	}

	public void setCurrent(int mCurrentPosition) {
		try {
			// Any exception from the selection is ignored and the list stays where it was.
			mListView.setSelection(mCurrentPosition);
		} catch (Exception e) {}
	}

	private class ContentAdapter extends BaseAdapter {

		@Override
		public long getItemId(int position) {
			// Row ids are simply positions.
			return position;
		}

		@Override
		public Object getItem(int position) {
			return mPoints.get(position);
		}

		@Override
		public int getCount() {
			return mPoints.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A position outside the list gives a null point instead of an exception, and then no
			// row view is returned.
			VRUserMarkerPoint p = null;
			try {
				p = mPoints.get( position );
			} catch( Exception exc ) {
				p = null;
			}
			VRFullViewListItem view = null;
			
			if( p == null ) {
				view = null;
			} else if( convertView != null && convertView instanceof VRFullViewListItem ) {
				view = (VRFullViewListItem) convertView;
				//load info
				view.loadInfo( p, position );
			} else {
				view = new VRFullViewListItem(getContext(), mEventsHandler );
				//load info
				view.loadInfo( p, position );
			}
			return view;
		}
		
	}

	private class TopBar extends VRLinearLayout {
		private TextView mTitle;
		public TopBar(Context context, Bitmap bmp) {
			super(context);
			
			// Minimum bar height is four times the default text size.
			setMinimumHeight( Draw.getDefaultTextSize(getContext()) * 4 );
			
			int txt_size = getResources().getInteger( R.integer.vr_selected_obj_text_size );
			int txt_Color = getResources().getColor( R.color.vr_selected_obj_list_topbar_text );
			bg().bottomLineWidth = Draw.dpToPixel(getResources(), 1);
			bg().bottomLineColor = txt_Color;
			bg().colorsNormal().topColor = getResources().getColor( R.color.vr_route_search_list_topbar_top );
			bg().colorsNormal().btmColor = getResources().getColor( R.color.vr_route_search_list_topbar_btm );
			mTitle = new TextView(getContext());
			mTitle.setTextColor( txt_Color );
			// The title is 1.15 times the shared object text size, limited to two lines and
			// ellipsized at the end.
			mTitle.setTextSize( txt_size * 1.15f );
			mTitle.setTypeface(Typeface.DEFAULT);
			mTitle.setGravity(Gravity.LEFT);
			mTitle.setEllipsize( TextUtils.TruncateAt.END );
			mTitle.setLines( 2 );
			mTitle.setPadding( txt_size, txt_size/2, txt_size, txt_size/2 );
			addView(mTitle, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTitle.getLayoutParams();
			lp.gravity = Gravity.CENTER_VERTICAL;
			// Width 0 with weight 1 lets the title take all free width, pushing the separator and
			// button to the right edge.
			lp.width = 0;
			lp.weight = 1;
			
			//view split
			{
	    		// A 2 dp separator between the title and the route button, using a pale white and
	    		// a faded text colour.
	    		VRSeparatorView view = new VRSeparatorView( context );
	    		view.firstClr = Color.argb(40, 255, 255, 255);
	    		view.secondClr = Draw.colorChageAlpha(txt_Color, 100);
			    addView( view, Draw.dpToPixel(getResources(), 2), LayoutParams.MATCH_PARENT );
			}
			
			//go to route
			{
				// The button uses the route label and the bitmap that the constructor passed in.
				VRPopupSelectedObjectCommon.TopBarButton btnGoToRoute = new VRPopupSelectedObjectCommon.TopBarButton(context, getResources().getString( R.string.q_route ), bmp );
				addView(btnGoToRoute, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
				LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) btnGoToRoute.getLayoutParams();
				lp1.gravity = Gravity.CENTER_VERTICAL;
				//set listener
				btnGoToRoute.setOnClickListener( new OnClickListener() {
					
					@Override
					public void onClick( View v ) {
						goToRouteClicked();
					}
				});
			}
		}
	}
	
	/**
	 * Does nothing unless there is a handler, at least one point, and a route on the first point.
	 */
	private void goToRouteClicked() {
		if( mEventsHandler != null ) {
			if( mPoints != null && !mPoints.isEmpty() ) {
				VRRoute route = mPoints.get( 0 ).getRoute();
				if( route != null ) {
					mEventsHandler.goToRouteClicked(route);
				}
			}
		}
	}
}
