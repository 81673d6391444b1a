/*
 * Feeds a RecyclerView with a route's waypoints: one stats row at the top, one row per waypoint
 * that passes the isInteresting(false) filter, and a 90dp empty spacer at the bottom. setRoute
 * builds the filtered list plus a per-row media flag and resets the expanded flags.
 * onBindViewHolder turns an adapter position into a filtered-list index by subtracting one.
 * Expanded state lives in a map keyed by filtered index, so it survives view recycling. The owning
 * fragment reads and writes that map through package-private helpers to expand a chosen waypoint.
 */
package com.normetia.viewranger.ui.route_details_local.waypointstab;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTagField;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.ui.frag_with_header.FragmentWithPlaceholder;
import com.normetia.viewranger.ui.main.views.EmptyView;
import com.normetia.viewranger.ui.misc.GenericHolder;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class RouteWaypointsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private VRRoute mRoute;
    /**
     * Keyed by filtered-list index; a missing key means collapsed.
     */
    private HashMap<Integer, Boolean> mExpandedPoints = new HashMap<>();
    /**
     * Keyed by filtered-list index: 1 marks a non-blank description, 2 an audio link tag, and an
     * absent key is passed to the row as 0.
     */
    private HashMap<Integer, Integer> mMultimediaState = new HashMap<>();
    private List<VRUserMarkerPoint> filteredWaypoints = new ArrayList<>();
    private boolean hasRouteImage;

    public RouteWaypointsAdapter(Activity activity, boolean hasRouteImage) {
        super();
        this.hasRouteImage = hasRouteImage;
    }

    /**
     * Until this is called the filtered list is empty, so only the stats row (which ignores a null
     * route) and the spacer are shown.
     */
    public void setRoute(VRRoute route) {
        final ArrayList<VRUserMarkerPoint> wayPoints = new ArrayList<>(route.count());
        mMultimediaState = new HashMap<>();
        for (int i = 0; i < route.count(); i++) {
            VRUserMarkerPoint waypoint = route.getWaypoint(i);
            if (waypoint != null && waypoint.isInteresting(false)) {
                wayPoints.add(waypoint);
                // keyed by position in the filtered list, as looked up when binding
                int listPos = wayPoints.size() - 1;
                // Whitespace-only descriptions do not count; "  " trims to empty and leaves the
                // flag unset.
                if (waypoint.getDescription() != null && !waypoint.getDescription().trim().equals("")) {
                    // text description
                    mMultimediaState.put(listPos, 1);
                }
                for (VRTagField f : route.getWaypoint(i).getTags()) {
                    if (f.isLinkAudio()) {
                        // an audio link takes precedence over text
                        mMultimediaState.put(listPos, 2);
                    }
                }
            }
        }
        mRoute = route;
        // Expanded flags are cleared because old indices would point at different waypoints in the
        // new filtered list.
        mExpandedPoints = new HashMap<>();
        filteredWaypoints = wayPoints;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        // Type 0 builds an empty placeholder tagged with FragmentWithPlaceholder.TAG_PLACEHOLDER,
        // sized by the header dimension that matches hasRouteImage.
        if (i == 0) {
            View placeholderView = EmptyView.withDimens(viewGroup.getContext(),
                    hasRouteImage ? R.dimen.localroute_header_placeholder_height : R.dimen.localroute_header_tabs_height);

            placeholderView.setTag(FragmentWithPlaceholder.TAG_PLACEHOLDER);

            return new GenericHolder(placeholderView, i);
        } else if (i == 2) {
            return new GenericHolder(EmptyView.withHeight(viewGroup.getContext(), ScreenUtils.dp(90)), i);
        } else if (i == 3) {
            return new GenericHolder(new RouteWaypointStatsView(viewGroup.getContext(), R.layout.listitem_waypoint_stats), i);
        } else {
            // Any other type, in practice 1, gets a waypoint description row.
            return new GenericHolder(new RouteWaypointDescView(viewGroup.getContext()), i);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
        final GenericHolder generic = (GenericHolder) viewHolder;
        if (generic.mType == 3) {
            ((RouteWaypointStatsView) generic.itemView).bindData(mRoute);
        } else if (generic.mType != 0 && generic.mType != 2) {
            // Position 0 is the stats row, so adapter position i maps to filtered index i - 1;
            // with 3 waypoints, positions 1..3 map to indices 0..2.
            final int adjustedPos = i - 1;
            VRUserMarkerPoint waypoint = filteredWaypoints.get(adjustedPos);
            boolean isExpanded = mExpandedPoints.get(adjustedPos) == null ? false : mExpandedPoints.get(adjustedPos);
            int mediaType = !mMultimediaState.containsKey(adjustedPos) ? 0 : mMultimediaState.get(adjustedPos);
            ((RouteWaypointDescView) generic.itemView).bindData(mRoute, adjustedPos, waypoint, isExpanded, mediaType);
            ((RouteWaypointDescView) generic.itemView).getExpandButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The new state is read from the view itself and stored by filtered index, so
                    // a row recycled for another waypoint does not inherit it, and the same
                    // waypoint comes back in that state when rebound.
                    boolean currentState = ((RouteWaypointDescView) viewHolder.itemView).isExpanded();
                    mExpandedPoints.put(adjustedPos, !currentState);
                    ((RouteWaypointDescView) viewHolder.itemView).setExpanded(!currentState);
                }
            });

        }
    }

    public int getArrivedPointIndex(VRBaseObject obj) {
        return getArrivedPointIndex(obj.getPOIID());
    }

    /**
     * Returns the index in the filtered list, not the adapter position, which is one higher.
     * Returns -1 for an empty list, for the DEFAULT_POI_ID sentinel or for an id not present, and
     * the first match when ids repeat.
     */
    public int getArrivedPointIndex(int poiId) {
        if (filteredWaypoints != null && filteredWaypoints.size() > 0 && poiId != WaypointsTabFragment.DEFAULT_POI_ID) {
            for (int i = 0; i < filteredWaypoints.size(); i++) {
                if (filteredWaypoints.get(i).getPOIID() == poiId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the live map, so changes the caller makes show up on the next bind.
     */
    HashMap<Integer, Boolean> getExpandedList() {
        return mExpandedPoints;
    }

    void addItemToExpandList(int index, boolean value) {
        mExpandedPoints.put(index, value);
    }

    /**
     * The reference check against Boolean.TRUE works because put autoboxes through
     * Boolean.valueOf, which returns the cached TRUE; a missing key gives null and so false.
     */
    boolean hasItemExpanded(int index) {
        return mExpandedPoints.get(index) == Boolean.TRUE;
    }


    /**
     * Position 0 is the stats row (type 3), the last position is the spacer (type 2) and
     * everything between is a waypoint (type 1); with no waypoints there are just two rows, 0 and
     * 1.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 3;
        }
        if (position == (getItemCount() - 1)) {
            return 2;
        }

        return 1;
    }

    @Override
    public int getItemCount() {
        // The two extra rows are the stats row at the top and the spacer at the bottom.
        return filteredWaypoints.size() + 2;
    }
}
