/*
 * Feeds a RecyclerView with a few fixed rows at the top (an optional passing view, a placeholder,
 * a banner, then either the search gallery or an error view), one row per RoutesGroup, and a
 * bottom spacer. getItemViewType maps each position to a view type, onCreateViewHolder builds the
 * matching tile or plain view, and onBindViewHolder fills it, starting page loads and registering
 * update listeners on the groups. getItemCount and getRoutesGroup share the same offset arithmetic
 * driven by hasPassing and mNoConnection, so they must change together. setGroups, setGroupAtIndex
 * and setHasPassing do not notify, so callers refresh the adapter themselves.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.Group;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.RoutesGroup;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.TilesPager;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.tiles.BaseTile;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.tiles.TileAds;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.tiles.TileAdvert;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.tiles.TileCurated;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.tiles.TileGallery;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.tiles.TileGallerySearch;
import com.normetia.viewranger.ui.main.views.BannerItemView;
import com.normetia.viewranger.ui.main.views.EmptyView;
import com.normetia.viewranger.ui.misc.GenericHolder;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.PassingRecyclerView;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;

public class TilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Loads the page named by a type-3 group when that group's row is bound.
	 */
	private TilesPager mPager;
	/**
	 * Supplies the pass view for row 0 and is disabled when that row is touched.
	 */
	private RecyclerView mRecyclerView;
	private ArrayList<RoutesGroup> mRouteGroups;
	private RoutesGroup mSearchGroup;
	/**
	 * Last search holder created; the type-8 spacer gets its coloured view only once this is set,
	 * otherwise it gets the zero-height empty view.
	 */
	private TileGallerySearch searchTile;
	/**
	 * Adds the pass view at position 0 and shifts every other row down by one.
	 */
	private boolean hasPassing = true;
	/**
	 * When set, the list ends after the fixed rows and the search slot shows the error view.
	 */
	private boolean mNoConnection;
	/**
	 * Replaced each time a type-1 holder is created, so it refers to the latest placeholder.
	 */
	public View placeholder;
	private boolean isAnyFilterSet = false;

	public TilesAdapter(TilesPager pager, RecyclerView recyclerView, ProgressBarManager progressManager, RoutesGroup searchGroup) {

		mPager = pager;
		mRecyclerView = recyclerView;
		mRouteGroups = new ArrayList<>();
		mSearchGroup = searchGroup;
	}

	public class ErrorView extends LinearLayout {

		private ImageView statusImage;
		private TextView mTitleMessage;
		private TextView mSubTitleMessage;

		public ErrorView(Context context, boolean isServerError, int zeroPixels) {
			super(context);

			LayoutInflater.from(context).inflate(R.layout.inspiration_tile_no_connection, this, true);

			// The height comes from the caller; onCreateViewHolder passes 300dp.
			setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, zeroPixels));

			statusImage = findViewById(R.id.status_image);
			mTitleMessage = findViewById(R.id.titleMessage);
			mSubTitleMessage = findViewById(R.id.subtitleMessage);

			if (isServerError) {
				statusImage.setImageResource(R.drawable.ic_discovery_server_error);
				mTitleMessage.setText(getResources().getString(R.string.discovery_server_error_title));
				mSubTitleMessage.setText(getResources().getString(R.string.discovery_server_error_message));
			}else{
				statusImage.setImageResource(R.drawable.ic_discovery_no_data);
				mTitleMessage.setText( getResources().getString(R.string.discovery_network_error_title) );
				mSubTitleMessage.setText(getResources().getString(R.string.discovery_network_error_message));
			}

		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		// passing view
		if (viewType == 0 && mRecyclerView instanceof PassingRecyclerView) {

			// Type 0 on a recycler view that is not a PassingRecyclerView skips this and ends as
			// the zero-height empty view.
			View passView = ((PassingRecyclerView)mRecyclerView).getPassView();
			return new GenericHolder(passView);
		}

		// placeholder
		if (viewType == 1 && mRecyclerView!=null) {

			placeholder = EmptyView.withHeight(parent.getContext(), ScreenUtils.dp(44));
			placeholder.setTag("TAG:PLACEHOLDER");
			placeholder.setBackgroundResource(R.drawable.shadow_bottom);
			return new GenericHolder(placeholder);
		}

		// no connection
		if (viewType == 9 && mRecyclerView!=null) {

			// With no network the no-data message is shown; if the network is up while the
			// no-connection row is shown, the server-error message is used instead.
			if (!MiscUtils.isNetworkConnected()){
				return new GenericHolder(new ErrorView(parent.getContext(),false, ScreenUtils.dp(300)));
			}else{
				return new GenericHolder(new ErrorView(parent.getContext(),true, ScreenUtils.dp(300)));
			}
		}

		// bottom spacer
		if (viewType == 8 && searchTile != null) {

			EmptyView spacer = EmptyView.withHeight(parent.getContext(), 0);
			spacer.bgcolor(0xFFfafafa);
			return new GenericHolder(spacer);
		}

		// NORMAL TILES
		if (viewType == 2) {

			// Kept so the bottom spacer can be built with a background colour.
			searchTile = TileGallerySearch.newInstance(parent);
			return searchTile;
		}

		if (viewType == 4) {

			return TileGallery.newInstance(parent);
		}

		if (viewType == 6) {

			return TileAdvert.newInstance(parent);
		}

		if (viewType == 3) {

			return TileCurated.newInstance(parent);
		}

		if (viewType == 10) {

			return TileAds.newInstance(parent, TileAds.ScreenToShowAd.SHOW_IN_DISCOVERY);
		}

		// pager row
		if (viewType == 7) {

			EmptyView vwNoData = EmptyView.withHeight(parent.getContext(), 300);
			vwNoData.bgcolor(0xFFfafafa);
			return new GenericHolder(vwNoData);
		}

		// banner
		if (viewType == 11) {
			Context context = parent.getContext();
			BannerItemView bannerItemView = new BannerItemView(context);
			bannerItemView.setMinWidth(ScreenUtils.getSmallestSize());
			bannerItemView.setMinimumWidth(ScreenUtils.getSmallestSize());
			bannerItemView.setUserBannerModel(Analytics.Screen.DiscoveryTab, Analytics.SourceAction.DiscoveryTab, null);
			return new GenericHolder(bannerItemView);
		}

		// Unknown types, including the -1 from getItemViewType, become an invisible zero-height
		// row.
		EmptyView empty = EmptyView.withHeight(parent.getContext(), 0);
		GenericHolder genericHolder = new GenericHolder(empty);
		return genericHolder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

		final RoutesGroup routesGroup = getRoutesGroup(position);

		// Disable the recycler view when the passing view is touched
		boolean passTouchBug = holder instanceof GenericHolder && position == 0 && hasPassing;
		if (passTouchBug) {
			View.OnTouchListener touchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mRecyclerView.setEnabled(false);
					// Returning false leaves the touch unconsumed, so the pass view still handles
					// it.
					return false;
				}
			};

			holder.itemView.setOnTouchListener(touchListener);
		}else if (holder instanceof TileGallerySearch) {
			// Replaces any earlier listener, so only the latest bound search tile is refreshed,
			// using the current filter flag.
			mSearchGroup.setListener(new RoutesGroup.RouteListener() {
				@Override
				public void routesUpdated() {
					((TileGallerySearch)holder).getAdapter().notifyDataSetChanged();
					((TileGallerySearch)holder).setFilterAvailable(isAnyFilterSet);
					((TileGallerySearch)holder).bindData(mSearchGroup, position);

				}
			});

			// Until the first page is loaded the tile shows a placeholder; the listener above
			// rebinds it when routes arrive.
			if (mSearchGroup.getPager().shouldLoadPage(1)) {
				((TileGallery) holder).loadPlaceholder(mSearchGroup);
			}else{
				((TileGallerySearch) holder).bindData(mSearchGroup, position);
			}

		} else if (routesGroup != null) {

			// PAGER ROUTE
			int type = routesGroup.getGroup().getType();
			// Binding a pager row starts loading its page, so scrolling down to it fetches the
			// next page.
			if (type == 3) {

				int page = routesGroup.getGroup().getPage();
				mPager.loadPage(page);

			}else if (holder instanceof TileAdvert) {

				TileAdvert advert = (TileAdvert) holder;
				advert.bindData(routesGroup.getGroup().getPromotion());

			} else if (holder instanceof TileCurated) {
				TileCurated curated = (TileCurated) holder;
				curated.bindData(routesGroup);
				curated.itemView.invalidate();

			} else if (holder instanceof TileAds) {

				TileAds ads = (TileAds) holder;
				ads.bindData(routesGroup.getGroup());
				ads.itemView.invalidate();

			} else if (holder instanceof TileGallery) {

				if (routesGroup.getPager().shouldLoadPage(1)) {

					// The first page load starts here and the placeholder is shown until
					// routesUpdated fires.
					routesGroup.getPager().loadFirstPage();
					((TileGallery) holder).loadPlaceholder(routesGroup);

				}else{
					((TileGallery) holder).bindData(routesGroup, position);
				}

				routesGroup.setListener(new RoutesGroup.RouteListener() {
					@Override
					public void routesUpdated() {
						// The holder may have been recycled for another row before the update
						// arrives; updating it then would show the wrong group.
						if (getRoutesGroup(holder.getAdapterPosition()) != routesGroup) {
							return;
						}
						((TileGallery) holder).getAdapter().notifyDataSetChanged();
						((TileGallery) holder).bindData(routesGroup, position);
					}
				});

			}
		}

		View itemView = holder.itemView;
		if (itemView == null) {
			return;
		}
		View spacer = itemView.findViewById(R.id.spacer);
		if (spacer != null) {

			// Past the last group this returns null, because that position is the bottom spacer.
			RoutesGroup nextRoutesGroup = getRoutesGroup(position + 1);//What is the next item in the list
			int sideMargin = ScreenUtils.getListMargins(spacer.getContext());

			// A zero left margin is used when this row or the next one is an ad.
			if ((nextRoutesGroup != null && nextRoutesGroup.getGroup().isAd()) || (routesGroup != null && routesGroup.getGroup().isAd())) {
				sideMargin = 0;
			}
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spacer.getLayoutParams();
			// Sets the list margin on the left and 24dp on top.
			params.setMargins(sideMargin, ScreenUtils.dp(24), 0, 0);
			spacer.setLayoutParams(params);
		}
	}

	@Override
	public int getItemViewType(int position) {
		// With passing: 0 pass, 1 placeholder, 2 banner, 3 search or error. Without it, every row
		// moves up by one.
		if (hasPassing) {

			if (position == 0) {
				return 0;
			}

			if (position == 1) {
				return 1;
			}

			if (position == 2) {
				return 11;
			}

			if (position == 3 && (!mNoConnection)) {
				return 2;
			}else if (position == 3 && (mNoConnection)){
				return 9;
			}
		} else {

			if (position == 0) {
				return 1;
			}

			if (position == 1) {
				return 11;
			}

			if (position == 2 && (!mNoConnection)) {
				return 2;
			}else if (position == 2 && (mNoConnection)){
				return 9;
			}
		}

		// BOTTOM SPACER
		if (position == getItemCount()-1) {
			return 8;
		}

		// GENERIC TILES
		RoutesGroup routesGroup = getRoutesGroup(position);
		if (routesGroup == null) {
			return -1;
		}

		Group group = routesGroup.getGroup();
		// Group types map to view types: 2 gallery, 0 curated, 1 advert, 3 pager row, 5 ads.
		if (group.getType() == 2) {
			return 4;
		}

		if (group.getType() == 0) {
			return 3;
		}

		if (group.getType() == 1) {
			return 6;
		}

		if (group.getType() == 3) {
			return 7;
		}

		if (group.getType() == 5) {
			return 10;
		}

		return -1;
	}

	@Override
	public int getItemCount() {

		// fixed rows before the groups plus the bottom spacer
		int offset = (hasPassing) ? 3 : 2;
		// Counts the search or error row. For example, with passing and 5 groups: 4 + 5 + 1 = 10
		// rows, and the spacer is at 9.
		offset ++;

		// Without a connection only the fixed rows are shown, with no groups and no spacer.
		if (mNoConnection)
			return offset;

		// The fixed rows, one row per group and the bottom spacer.
		return offset+mRouteGroups.size()+1;
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
		super.onViewAttachedToWindow(holder);

		// Each tile gets onConfigurationChanged(null) whenever it is attached, so it re-runs that
		// handling each time it comes back on screen.
		if (holder instanceof BaseTile) {
			((BaseTile)holder).onConfigurationChanged(null);
		}
	}

	/**
	 * return a route group based on the adapter position and the offset
	 *
	 * @param position adapter position
	 * @return the group or 'null' if not available
	 */
	private RoutesGroup getRoutesGroup(int position) {

		// Groups start after the fixed rows: at adapter position 4 with the passing row and at 3
		// without it.
		int offset = (hasPassing) ? 1 : 0;
		// Gives 4 with passing or 3 without, matching the fixed rows counted in getItemCount. For
		// example, position 6 with passing maps to index 2.
		offset = 3 + offset;

		// The spacer row is excluded even when the index would be in range.
		if (position < offset || position == getItemCount()-1) {
			return null;
		}

		int index = position - offset;

		// Covers positions beyond the list, such as position + 1 in the spacer lookup.
		if (index >= mRouteGroups.size()) {
			return null;
		}

		return mRouteGroups.get(index);
	}

	public void setGroups(ArrayList<RoutesGroup> groups) {
		// Copies the elements into the adapter's own list; the adapter is not notified.
		mRouteGroups.clear();
		mRouteGroups.addAll(groups);
	}

	public void setGroupAtIndex(int index, RoutesGroup routesGroup) {
		// The index is into the group list, not an adapter position; adapter position is index
		// plus 4 with passing, or plus 3 without. ArrayList.set throws if it is out of range.
		mRouteGroups.set(index, routesGroup);
	}

	public RoutesGroup getSearchGroup() {
		return mSearchGroup;
	}

	public void setHasPassing(boolean hasPassing) {
		// Changes every row position, yet the adapter is not notified here.
		this.hasPassing = hasPassing;
	}

	public void setNoConnection(boolean noConnection) {
		// Notifies only on a real change, since the count and the row-3 or row-2 type depend on
		// this flag.
		if (noConnection != mNoConnection) {
			mNoConnection = noConnection;
			notifyDataSetChanged();
		}
	}

	public void anyFilterSet(boolean filterSet){
		// Read when the search group's routes update, to show or hide the filter indicator.
		isAnyFilterSet = filterSet;
	}
}
