/*
 * RecyclerView adapter for a route collection whose rows come from its own copy of a Group list
 * rather than from a RoutesGroup. As in the plain routes list, position 0 is the pass-through or
 * empty header and position 1 is a spacer, and the groups follow from position 2. Groups that
 * report isAd are shown as ad tiles, and groups with a route id become route rows. Groups without
 * a route id are placeholders whose page is requested from the RouteCollectionPager when they are
 * bound. Callers fill the list through setGroups and setGroupAtIndex and must notify the adapter
 * themselves.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.routes_frag;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.Group;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.RouteCollectionPager;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.tiles.TileAds;
import com.normetia.viewranger.ui.main.views.EmptyView;
import com.normetia.viewranger.ui.main.views.RouteView;
import com.normetia.viewranger.ui.misc.GenericHolder;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.PassingRecyclerView;

import java.util.ArrayList;

public class RoutesAdapterCuratedGroup extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private PassingRecyclerView mPassingView;
    /**
     * The adapter keeps its own list; setGroups copies entries into it instead of keeping the
     * caller's list.
     */
    private ArrayList<Group> mRouteGroups = new ArrayList<>();
    private final boolean hasPassingView;
    private final RouteCollectionPager mPager;

    public RoutesAdapterCuratedGroup(RouteCollectionPager pager, PassingRecyclerView routePanelPassingView, boolean hasPassingView) {
        mPassingView = routePanelPassingView;
        this.hasPassingView = hasPassingView;
        mPager = pager;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            RouteView v = new RouteView(parent.getContext(),
                    ScreenUtils.isTablet() ? R.layout.listitem_route2_tablet :
                            R.layout.listitem_route2_phone, 0, 0);
            return new GenericHolder(v);
        } else if (viewType == 2) {
            // The spacer is one third of the panel height, the same as in the plain routes list.
            View v = EmptyView.withHeight(parent.getContext(), mPassingView.getPanelHeight()/3);
            v.setBackgroundColor(0xFFFAFAFA);
            return new GenericHolder(v);
        } else if (viewType == 3) {
            // Ad rows use the TileAds holder itself rather than a GenericHolder.
            return TileAds.newInstance(parent, TileAds.ScreenToShowAd.SHOW_IN_ROUTE_COLLECTION);
        }

        View v = hasPassingView ? mPassingView.getPassView() :
                EmptyView.withHeight(parent.getContext(), 0);
        return new GenericHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The header is found by view type, and its touch listener consumes nothing and, unlike
        // the plain routes list, leaves the passing view enabled.
        if (holder.getItemViewType() == 0) {
            holder.itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
        } else if (position > 1) {
            // The index comes from the holder's adapter position, shifted by the two header rows:
            // position 4 maps to group 2.
            final Group mGroup = mRouteGroups.get(holder.getAdapterPosition() - 2);
            // Ad rows are bound as tiles and skip all route handling.
            if (mGroup.isAd()) {
                TileAds tile = (TileAds) holder;
                tile.bindData(mGroup);
                tile.itemView.invalidate();
                return;
            }

            final Group.GroupRouteInfo info = mGroup.getRouteInfo();
            final RouteView view = (RouteView) ((GenericHolder) holder).itemView;
            // A missing route info, route or id makes the row a placeholder.
            if (getRouteId(mGroup.getRouteInfo()) != null) {
                view.bindData(info.route);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The route id is checked again on click before the route is opened.
                        if (getRouteId(mGroup.getRouteInfo()) != null) {
                            IntentHelper.showRoute(view.getContext(), info.route.getId());
                        }
                    }
                });
            } else {
                view.loadPlaceholder();
                // Requests the page the placeholder group was tagged with; the pager decides
                // whether that page still needs loading.
                mPager.loadPage(mGroup.getPage());
            }
        }
    }

    /**
     * Returns null if any link in the chain is missing, so callers need only one null check.
     */
    private String getRouteId(Group.GroupRouteInfo routeInfo) {
        if (routeInfo == null || routeInfo.route == null || routeInfo.route.getId() == null)
            return null;
        return routeInfo.route.getId();
    }

    public void setGroups(ArrayList<Group> models) {
        // Replaces the whole contents without notifying the adapter.
        mRouteGroups.clear();
        mRouteGroups.addAll(models);
    }

    @Override
    public int getItemCount() {
        if (mRouteGroups == null)
            return 1; //panel top place holder
        // For example 10 groups give 12 rows.
        return mRouteGroups.size() + 2; //+2 - for placeholder and padding
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 0; //top placeholder where the collapse panel overlays
        else if (position == 1)
            return 2; //This is for the empty bar

        // Ad rows get their own type so onCreateViewHolder builds a TileAds holder for them.
        if (mRouteGroups.get(position - 2).isAd())
            return 3; //advertisement
        return 1; //item route representation
    }

    public void setGroupAtIndex(int index, Group group) {
        // The index is into the group list, not the adapter, so the row shown is at index plus 2.
        mRouteGroups.set(index, group);
    }
}
