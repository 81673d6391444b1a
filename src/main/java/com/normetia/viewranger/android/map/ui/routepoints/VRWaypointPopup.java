/*
 * Hosts a draggable popup whose mid-height content is a paged control over the ordered points of
 * one route, with a page for each point. The popup is its own content adapter:
 * getContentFor_MidHeight creates the control and its handler once, then on every call resets the
 * control with the points, the last selected index and the route name. Taps on a page come back
 * through that handler and go on to the EventHandler given at construction, which also supplies
 * the actions of the edit menu. A bitmap cache made in the constructor is shared with that handler
 * and is cleared when the popup leaves the window.
 */
package com.normetia.viewranger.android.map.ui.routepoints;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.controls.VRMenu;
import com.normetia.viewranger.android.controls.VRPopupDragable;
import com.normetia.viewranger.android.controls.VRPopupManager;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.List;

public class VRWaypointPopup extends VRPopupDragable implements VRPopupDragable.PopupAdapter{

	private VRBitmapCache mBitmapCache;
	private List<VRUserMarkerPoint> mOrderedPoints;
	private int mSelectedIndex;
	/**
	 * Callers subclass this to connect the popup to the map and to route editing; each Runnable
	 * the get methods return becomes an edit-menu action, added through addIfNotNull.
	 */
	public abstract static class EventHandler{
		

		public abstract void focusOnPoint(VRUserMarkerPoint loadedPoint);

		public abstract void selectRoute(VRRoute route);

		public abstract void navigateTo(VRUserMarkerPoint loadedPoint, int loadedPointPosition);

		public abstract Runnable getMovePointRunnable(VRUserMarkerPoint point);

		public abstract Runnable getInsertPointBeforeRunnable(VRUserMarkerPoint point, int position);

		public abstract Runnable getInsertPointAfterRunnable(VRUserMarkerPoint point, int position);

		public abstract Runnable getDeleteRunnable(VRUserMarkerPoint point);

		public abstract Runnable getManualLocationRunnable(VRUserMarkerPoint point);

		/** Set by the popup, which shares its bitmap cache with its lists. */
		private VRBitmapCache mBitmapCache = null;

		public VRBitmapCache getBitmapCache() {
			return mBitmapCache;
		}

		/** A point tapped in the full list of the route's points is focused on the map. */
		public void itemClickedOnList(VRUserMarkerPoint point, int position) {
			focusOnPoint(point);
		}

		/** The route button of the full list selects the route. */
		public void goToRouteClicked(VRRoute route) {
			selectRoute(route);
		}

	}

	/**
	 * showPoint looks the point up by the same equality, so a point this rejects would give it an
	 * index of -1.
	 */
	public boolean canShow(VRUserMarkerPoint point){
		return mOrderedPoints.contains(point);
	}
	
	public void showPoint(VRUserMarkerPoint point, boolean fullHeight) {
		gotoMidheight();
		// indexOf gives -1 for a point not in the list; any exception from paging or resizing is
		// swallowed, leaving the popup at mid height.
		try{
			int index = mOrderedPoints.indexOf(point);
			midviewControlGoTo(index);
			if(fullHeight)
				gotoFullHeight(false);
		}catch(Exception e){}
	}
	
	
	
	public void hideMe(){
		hide(mPopupManager);
	}
	
	
	private EventHandler mEventHandler;
	/**
	 * Does nothing until the mid-height content has been built for the first time.
	 */
	public void midviewControlGoTo(int index){
		if(mLastMidControl!=null)
			mLastMidControl.setCurrentPageExternally(index);
	}
	/**
	 * Properties is always the first entry; it opens the edit screen and hides the popup. The
	 * handler's actions follow in a fixed order: move, insert before, insert after, manual
	 * location, delete.
	 */
	private void showEditMenu(final VRUserMarkerPoint point, final int position, View anchor, Runnable onClosed){
		if(point == null)
			return;
		if(mEventHandler == null)
			return;
		
		VRMenu menu = new VRMenu();
		menu.add(getResources().getString(R.string.waypoint_properties), new Runnable() {
			
			@Override
			public void run() {
				getContext().startActivity(VRIntentBuilder.getEditIntent(getContext(), point, false));
				hideMe();
			}
		});
		
		
		menu.addIfNotNull(getResources().getString(R.string.R_Q_HUDOPTION_MOVE_OBJECT), mEventHandler.getMovePointRunnable(point));
		menu.addIfNotNull(getResources().getString(R.string.plot_route_insertBefore), mEventHandler.getInsertPointBeforeRunnable(point, position));
		
		
		menu.addIfNotNull(getResources().getString(R.string.plot_route_insertAfter), mEventHandler.getInsertPointAfterRunnable(point, position));

		menu.addIfNotNull(getResources().getString(R.string.generic_manual_location_button), mEventHandler.getManualLocationRunnable(point));
		menu.addIfNotNull(getResources().getString(R.string.dialog_button_delete), mEventHandler.getDeleteRunnable(point));
		
		menu.show(getContext(), anchor);
	}
	
	private VRWaypointsMidViewControl mLastMidControl;
	private VRWaypointsMidViewControl.EventsHandler mHorizontalScrollerEventsHandler;

	@Override
	protected boolean autoDisableAnimationsIfShould(){
		return true;
	}
	
	@Override
	public View getContentFor_MidHeight(Context context, boolean autoDisableAnimations) {
		String routeName = null;
		// An empty list or a point without a route throws here, and the catch leaves routeName
		// null.
		try{ routeName = mOrderedPoints.get(0).getRoute().getName(); }catch(Exception e){}
		// The handler and control are made once and reused, so later calls only reset the existing
		// control; mSelectedIndex, updated on each page change, lets rebuilt content open on the
		// last page viewed.
		if(mHorizontalScrollerEventsHandler==null){
			mHorizontalScrollerEventsHandler = new VRWaypointsMidViewControl.EventsHandler(){

				@Override
				public void pointSelected(VRUserMarkerPoint loadedPoint,
						int loadedPointPosition, boolean itisSelfScroll) {
					mSelectedIndex = loadedPointPosition;
					// The map follows the page only when the control reports itisSelfScroll; the
					// index is recorded either way.
					if(itisSelfScroll){
						if(mEventHandler!=null)
							mEventHandler.focusOnPoint(loadedPoint);
					}
					
				}

				@Override
				public void centerMapOnPoint(VRUserMarkerPoint loadedPoint) {
					if(mEventHandler!=null)
						mEventHandler.focusOnPoint(loadedPoint);
				}

				@Override
				public void navigateTo(VRUserMarkerPoint loadedPoint,
						int loadedPointPosition) {
					if(mEventHandler==null)
						return;
					mEventHandler.navigateTo(loadedPoint, loadedPointPosition);
					// Navigating to the point and selecting the route both close the popup, while
					// centering and details leave it open.
					hideMe();
				}

				@Override
				public void showDetails(VRUserMarkerPoint loadedPoint,
						int loadedPointPosition) {
					// The handler is not used below, but a missing one still blocks details; a
					// point with no details intent opens nothing.
					if(mEventHandler==null)
						return;
					Intent intent = IntentHelper.getDetailsIntentForBaseObject(getContext(), loadedPoint);
					if (intent != null) {
						getContext().startActivity(intent);
					}
				}

				@Override
				public void selectRoute(VRRoute route) {
					if(mEventHandler==null)
						return;
					
					mEventHandler.selectRoute(route);
					hideMe();
				}

				@Override
				public void showEditOptions(VRUserMarkerPoint loadedPoint,
						int loadedPointPosition, View root, Runnable onClose) {
					showEditMenu(loadedPoint, loadedPointPosition, root, onClose);
				}

				@Override
				public VRBitmapCache getCache() {
					return mBitmapCache;
				}
			};
		}
		
		if(mLastMidControl == null){
			mLastMidControl = new VRWaypointsMidViewControl(context,
					mHorizontalScrollerEventsHandler);
		}
		
		mLastMidControl.resetControl(mOrderedPoints, mSelectedIndex, routeName);
		
		return mLastMidControl;
	}
	
	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		// Frees the shared cache's bitmaps and drops the drawables in this view tree once the
		// popup leaves the window.
		mBitmapCache.clearAndRecycle();
		MiscUtils.nullViewDrawablesRecursive(this);
	}
	
	protected VRWaypointPopup(){
		super(null, null);
	}

	/**
	 * Opens on the point at selectedIndex of orderedPoints (the points of one route, in order);
	 * showList opens it at full height.
	 */
	public VRWaypointPopup(Activity activity, VRPopupManager popupManager, List<VRUserMarkerPoint> orderedPoints,
			int selectedIndex, EventHandler eventHandler, boolean showList) {
		// The cache is made and handed to the handler before the adapter is set, so pages built
		// from then on find it through getCache; with showList the popup opens straight at full
		// height.
		super(activity, popupManager);
		mBitmapCache = new VRBitmapCache();
		mOrderedPoints = orderedPoints;
		mSelectedIndex = selectedIndex;
		mEventHandler = eventHandler;
		if (eventHandler != null) {
			eventHandler.mBitmapCache = mBitmapCache;
		}
		setPopupContentAdapter(this);
		if (showList) {
			gotoFullHeight(false);
		}
	}
}
