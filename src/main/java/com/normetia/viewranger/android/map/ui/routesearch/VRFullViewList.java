/*
 * Lists route search results under a top bar of sort buttons and a filter button. All data comes
 * from the VRRouteSearchController given to setSearchController. The adapter reads counts and
 * items straight from it, so with no controller the list is empty. contentsChanged refreshes the
 * rows, reselects the current route or the first row, and reports the chosen item back through
 * EventsHandler. Row info clicks go through the same handler.
 */
package com.normetia.viewranger.android.map.ui.routesearch;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetia.viewranger.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.VRImageButton;
import com.normetia.viewranger.content.VRRouteSearchController;
import com.normetia.viewranger.content.VRRouteSearchItem;

public class VRFullViewList extends RelativeLayout {
	
	public interface EventsHandler {
		
		public void infoBtnClicked(VRRouteSearchItem item);
		
		public VRBitmapCache getCache();

		public void setCurrentPosition(VRRouteSearchItem item);
	}

	private VRRouteSearchController mSearchController1;
	private VRFullViewList.EventsHandler mEventsHandler;
	
	private ContentAdapter mListAdapter;
	private ListView mListView;
	private TopBar mTopBar;
	
	/**
	 * Sort indicators are refreshed at once so they match the new controller's last sort; mTopBar
	 * must already exist here.
	 */
	public void setSearchController(final VRRouteSearchController searchController) {
		mSearchController1 = searchController;
		mTopBar.refreshSortButtons();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		
		// Re-reads the filtered state and re-tints the filter button whenever window focus
		// changes.
		if (mTopBar != null) {
			mTopBar.mFilterBtn.refreshColors();
		}
	}
	
	public void contentsChanged(final VRRouteSearchItem currentRoute) {

		if (mListAdapter != null) {
			mListAdapter.notifyDataSetChanged();
		}

		// The adapter has already been notified; when the route is already selected, the selection
		// and the handler are left alone.
		if (currentRoute != null) {
			if (currentRoute == mListView.getSelectedItem()) {
				return;	// current route is already selected
			}
		}
		
		// Falls back to row 0 when there is no controller, when indexOf returns -1 (route absent
		// or null), or when the lookup throws.
		int index_to_select = 0;
		try {
			if (mSearchController1 != null) {
				index_to_select = mSearchController1.indexOf(currentRoute);
				if (index_to_select < 0) {
					index_to_select = 0;
				}
			}
		}catch (Exception e) {
		}
		
		mListView.setSelection(index_to_select);
		
		// The handler hears about the item at the chosen index, so an absent route reports the
		// first result.
		if ((mEventsHandler != null) && (mSearchController1 != null)) {
			VRRouteSearchItem item = mSearchController1.get(index_to_select);
			mEventsHandler.setCurrentPosition(item);
		}
	}

	public void setCurrent(final int position) {
		try {
			mListView.setSelection(position);
		}catch (Exception e) {
		}
	}
	
	private class TopBar extends LinearLayout {
		
		private LinearLayout mPnlBtns;
		private FilterButton mFilterBtn;
		
		/**
		 * Only SortButton children are updated; any other child of the button panel is skipped.
		 */
		public void refreshSortButtons() {
			int len = mPnlBtns.getChildCount();

			for (int i = 0; i < len; ++i) {
				View v = mPnlBtns.getChildAt(i);
				if (v != null) {
					if (v instanceof SortButton) {
						((SortButton) v).refreshSortIcon(mSearchController1);
					}
				}
			}
		}
		
		protected TopBar() {
			super(null);
		}
	}
	
	private class SortButton extends FrameLayout {
		
		VRRouteSearchItem.VRRouteSearchComparator mSortBy;
		TextView mLabel;

		public void refreshSortIcon(VRRouteSearchController controller) {
			
			if (controller != null) {
				
				String be_tipo = " ";
				int color = getResources().getColor(R.color.vr_list_sort_button);
				
				if (controller != null) {
					if (controller.getLastAppliedSort() == mSortBy.getClass()) {
						if (controller.getLastAppliedSortWasReversed()) {
							if (!mSortBy.isDefaultSortDESC()) {
								be_tipo = "\u25BC";
							}else {
								be_tipo = "\u25B2";
							}
						}else {
							if (!mSortBy.isDefaultSortDESC()) {
								be_tipo = "\u25B2";
							}else {
								be_tipo = "\u25BC";
							}
						}
						color = getResources().getColor(R.color.vr_list_sort_button_active);
					}
				}
				
				// Earlier markers are stripped and the label trimmed before the new prefix, so
				// repeated refreshes never stack markers.
				String s = be_tipo + mLabel.getText().toString().replace("\u25BC", "").replace("\u25B2", "").trim();
				mLabel.setText(s);
				mLabel.setTextColor(color);
			}
		}
		
		protected SortButton() {
			super(null);
		}
	}
	
	private class FilterButton extends VRImageButton {
	
		/**
		 * Uses the active colour only while a controller is set and reports filtered results.
		 */
		public void refreshColors() {
			int color = getResources().getColor(R.color.vr_list_sort_button);
			
			if (mSearchController1 != null) {
				if (mSearchController1.resultsAreFiltered()) {
					color = getResources().getColor(R.color.vr_list_sort_button_active);
				}
			}
			
			getImageView().setOverlayColorStandard(color);
			getImageView().doInvalidate();
		}
		
		protected FilterButton() {
			super(null, 0);
		}
	}
	
	protected VRFullViewList() {
		super(null);
		
	}

	/**
	 * Rows reuse a convertView only when it is a VRFullViewListItem and just reload its data. New
	 * rows get a listener that forwards info clicks and cache lookups to mEventsHandler.
	 */
	private class ContentAdapter extends BaseAdapter {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (mSearchController1 == null) {
				return new View(getContext());
			}
			
			VRRouteSearchItem item = null;
			try {
				item = mSearchController1.get(position);
			}catch (Exception e) {
			}
			
			if (item == null) {
				return null;
			}
			
			VRFullViewListItem view = null;
			
			if ((convertView != null) && (convertView instanceof VRFullViewListItem)) {
				view = (VRFullViewListItem) convertView;
				
				view.loadInfo(item, position);

			}else {
				VRFullViewListItem.EventListener el = new VRFullViewListItem.EventListener() {
					
					// mEventsHandler is read at click time, so recycled rows follow a changed
					// handler.
					@Override
					public void infoBtnClicked(VRRouteSearchItem item) {
						if (mEventsHandler != null) {
							mEventsHandler.infoBtnClicked(item);
						}
					}
					
					@Override
					public VRBitmapCache getCache() {
						return mEventsHandler.getCache();
					}
				};
				
				view = new VRFullViewListItem(getContext(), el);
				view.loadInfo(item, position);
			}
			
			return view;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public Object getItem(int position) {
			return mSearchController1 == null ? new Object() : mSearchController1.get(position);
		}
		
		@Override
		public int getCount() {
			// Without a controller the count is 0, so getView is not asked for rows.
			return mSearchController1 == null ? 0 : mSearchController1.getResultsSize();
		}
	}

}
