/*
 * Feeds a RecyclerView with a list of routes framed by a header row at the top and a spacer row at
 * the bottom. The adapter keeps its own copy of the routes plus the user's last known position,
 * and setRouteList and setUserPos each replace that state and trigger a full rebind. Each route
 * row shows the route's name, its stored length and its distance from the user, formatted by
 * DistanceFormatter in the configured length unit. A tap reports the route to the
 * ItemClickListener, while a long press opens RouteDeleteActivity for that route.
 */
package com.normetia.viewranger.android.fragments.route_list;

import android.content.Intent;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.utils.UserConfig;
import com.normetia.viewranger.mapobjects.Route;
import com.normetia.viewranger.mapobjects.route_stats.PersistedRouteStats;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.util.ArrayList;
import java.util.List;

public class RouteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Routes in display order; adapter position p maps to listItems index p - 1 because of the
     * header row.
     */
    private ArrayList<Route> listItems = new ArrayList<>();
    private ItemClickListener mClickListener;
    /**
     * Position used for the distance column; while it is null every route row shows "--".
     */
    private VRCoordinate mUserPos;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder = null;

        // View types match getItemViewType: 0 is the header, 1 a route row, 2 the spacer.
        if (viewType == 0) {
            View view = mInflater.inflate(R.layout.route_list_header_view, parent, false);
            holder = new HeaderViewHolder(view);
        } else if (viewType == 1) {
            View view = mInflater.inflate(R.layout.route_list_item_layout, parent, false);
            holder = new RouteItemViewHolder(view);
        } else if (viewType == 2){
            View spacerView = mInflater.inflate(R.layout.spacer_view, parent, false);
            holder = new SpacerHolder(spacerView);
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 3 routes: getItemCount is 5, position 0 is the header, positions 1 to 3 are
        // routes, and position 4 (size + 1) is the spacer. With an empty list, position 0 is the
        // header and position 1 the spacer.
        if (position == 0) {
            return 0;
        } else if (position == (listItems.size() + 1)) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        // One header and one footer row are always counted, so an empty list still yields 2 rows.
        int footer = 1;
        int header = 1;
        int itemCount = header + footer;
        return listItems.size() + itemCount;
    }

    class RouteItemViewHolder extends RecyclerView.ViewHolder {
        private TextView routeName;
        private TextView routeLength;
        private TextView routelengthUnit;
        private TextView distance;
        private TextView distanceUnit;
        private View mItemView;

        public RouteItemViewHolder(View v) {
            super(v);
            mItemView = v;
            routeName = (TextView) v.findViewById(R.id.route_name);
            routeLength = (TextView) v.findViewById(R.id.route_length);
            routelengthUnit = (TextView) v.findViewById(R.id.route_length_unit);
            distance = (TextView) v.findViewById(R.id.route_distance);
            distanceUnit = (TextView) v.findViewById(R.id.route_distance_unit);
        }

        /**
         * Fills one route row; missing persisted stats give a length of 0, which is still
         * formatted and shown.
         */
        public void setRouteItemDetails(final Route route, VRCoordinate userPos) {
            routeName.setText(route.getName());
            PersistedRouteStats stats = route.getPersistedStats();
            double lengthInM = 0;
            if (stats != null) {
                lengthInM = stats.getLength();
            }

            Pair routeLengthDistanceValueAndUnit = DistanceFormatter.writeLengthToValueUnitPair(VRApplication.getAppContext(),
                    lengthInM, UserConfig.getLengthUnit(), false);
            if (routeLengthDistanceValueAndUnit != null) {
                routeLength.setText((CharSequence) routeLengthDistanceValueAndUnit.first);
                routelengthUnit.setText((CharSequence) routeLengthDistanceValueAndUnit.second);
                // Capitals are applied only when UserConfig.getLengthUnit() returns 1; other units
                // keep the case the formatter produced.
                routelengthUnit.setAllCaps(UserConfig.getLengthUnit() == 1);
            }
            updateDistanceToRoute(userPos, route);
            // The listener is replaced on each bind, so a recycled row always targets the route it
            // currently shows. Returning true consumes the long press, so the tap listener does
            // not also fire.
            mItemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent routeDeleteIntent = RouteDeleteActivity.createIntent(itemView.getContext(), route.getMapObjectId());
                    itemView.getContext().startActivity(routeDeleteIntent);
                    return true;
                }
            });
        }

        /**
         * Shows "--" with an empty unit when the user position or the route's coordinate is
         * unknown; otherwise it formats the value from userPos.distanceTo in the configured unit.
         */
        private void updateDistanceToRoute(VRCoordinate userPos, Route route) {
            if (userPos == null || route == null || route.getCoordinate() == null) {
                distance.setText("--");
                distanceUnit.setText("");
            } else {
                double dtor = userPos.distanceTo(route.getCoordinate());
                Pair routeLengthDistanceValueAndUnit = DistanceFormatter.writeLengthToValueUnitPair(VRApplication.getAppContext(),
                        dtor, UserConfig.getLengthUnit(), false);
                if (routeLengthDistanceValueAndUnit != null) {
                    distance.setText((CharSequence) routeLengthDistanceValueAndUnit.first);
                    distanceUnit.setText((CharSequence) routeLengthDistanceValueAndUnit.second);
                    distanceUnit.setAllCaps(UserConfig.getLengthUnit() == 1);
                }
            }
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View v) {
            super(v);
        }
    }

    class SpacerHolder extends RecyclerView.ViewHolder {
        public SpacerHolder(View v) {
            super(v);

        }
    }

    /**
     * Copies the routes into the adapter's own list, so later additions or removals in the
     * caller's list are not seen. A null argument clears the list, leaving only the header and
     * spacer rows.
     */
    public void setRouteList(List<Route> list) {
        listItems.clear();
        if (list != null) {
            for (Route route : list) {
                listItems.add(route);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * A new position forces every row to rebind, so all distances are recalculated from it.
     */
    public void setUserPos(VRCoordinate coordinate) {
        mUserPos = coordinate;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Only route rows need binding; the header and spacer carry no data.
        switch (holder.getItemViewType()) {
            case 1: {
                final RouteItemViewHolder routeItemViewHolder = (RouteItemViewHolder)holder;
                // list positions are shifted by one because of the header row
                final Route route = listItems.get(holder.getAdapterPosition() - 1);
                routeItemViewHolder.setRouteItemDetails(route, mUserPos);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at tap time rather than captured at bind time, so
                        // it reflects the row's current place. The id comes from the route bound
                        // to this row.
                        mClickListener.itemClicked(holder.getAdapterPosition() - 1, route.getMapObjectId());
                    }
                });
                break;
            }
        }
    }

    public void setClickListener(ItemClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * RouteListFragment implements this to open the tapped route's details. The position given is
     * the index into the route list, not the adapter position.
     */
    interface ItemClickListener {
        void itemClicked(int position, String routeId);
    }
}
