/*
 * Shows route search results as pages of a resizable popup pager, one VRMidViewItem per route.
 * Until resetDataAndPosition supplies a controller, the count is 0 and no page view is built. That
 * method also registers a callback, so any later data change in the controller refreshes the
 * pager. Each selected page is stored and passed on to the event handler, and contentsChanged uses
 * the stored page to restore the position after a refresh.
 */
package com.normetia.viewranger.android.map.ui.routesearch;

import android.content.Context;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.VRAutoResizedViewPager;
import com.normetia.viewranger.android.map.ui.VRPopupMidViewControl;
import com.normetia.viewranger.content.VRRouteSearchController;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.utils.MiscUtils;

class VRMidViewControl extends VRPopupMidViewControl implements VRAutoResizedViewPager.ContentAdapter {
	private VRRouteSearchController mSearchController1 = null;
    private VRRouteSearchPopup.EventListener mEventsHandler;

	/**
	 * Updated only by the page listener; contentsChanged returns the pager to this page.
	 */
	private int mLastPositionShown = 0;

	@SuppressWarnings("ConstantConditions")
	public VRMidViewControl(Context context, VRRouteSearchPopup.EventListener eventsHandler) {
		super(context);
		mEventsHandler = eventsHandler;

		int txt_size = getResources().getInteger(R.integer.text_size);
		int current_count_color = getResources().getColor(R.color.almost_black);

		// Registered before initContent, so page selections made while the content is set up are
		// tracked too.
		setPageChangeListener(new VRAutoResizedViewPager.VRPageChangeListener() {
			@Override
			public void onPageSelected(int position, boolean byTouch) {
				mLastPositionShown = position;
				if (mEventsHandler != null)
					mEventsHandler.willShowAnotherRoute(position, byTouch);
			}
		});

		// Passes this object as the content adapter, so paging calls getTotalCount and
		// getViewForPosition.
		super.initContent(txt_size, current_count_color, this, mEventsHandler.getCache());

		if (MiscUtils.isInLandScape(context))
			hideTopBar();
	}


	/**
	 * The controller is stored before the refresh so that getTotalCount already sees the new
	 * result count when the position is set.
	 */
	public void resetDataAndPosition(VRRouteSearchController searchController, int position) {
		mSearchController1 = searchController;
		notifyDataSetChanged();
		setCurrentPageExternally(position);

		// Installs a new callback on each call, replacing the one the controller held before.
		mSearchController1.setRouteSearchInterface(new VRRouteSearchController.RouteSearchInterface() {
			@Override public void dataChanged() { notifyDataSetChanged(); }
		});
	}


	@Override public View getViewForPosition(int position, View convertView) {
		VRMidViewItem view = null;
		if (mSearchController1 != null) {
			VRRouteSearchItem route_ = null;
			// Any exception from the lookup is treated as if there were no item at that position.
			try { route_ = mSearchController1.get(position); } catch (Exception e) { route_ = null; }
			if (route_ != null) {
				final VRRouteSearchItem froute = route_;

				// A convertView is reused only if it is a VRMidViewItem; anything else leads to a
				// new item.
				if (convertView != null && convertView instanceof VRMidViewItem)
					view = (VRMidViewItem)convertView;
				if (view == null)
					view = new VRMidViewItem(getContext(), mEventsHandler);

				view.loadInfo(froute);
			}
		}
		// Null when there is no controller or no route at the position.
		return view;
	}

	@Override public int getTotalCount() {
		return mSearchController1 == null ? 0
				: mSearchController1.getResultsSize();
	}

	/**
	 * If the refresh or the move back to the last page throws, the popup is hidden.
	 */
	public void contentsChanged() {
		try { notifyDataSetChanged();
			mViewPager.setCurrentItem(mLastPositionShown);
		} catch (Exception ex) {
			// the pager could not be updated, so hide the whole popup
			if (mEventsHandler != null) mEventsHandler.hidePopup();
		}
	}
}
