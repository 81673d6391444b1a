/*
 * Shows a route's waypoints in a RecyclerView and can bring one waypoint into focus by expanding
 * its row and smooth-scrolling it to the top. onStart loads the route through
 * RoutesPersistenceController and, while this same route is being navigated, listens to the
 * navigator's alarm stream. onStop cancels both through one CompositeSubscription. A waypoint id
 * from the arguments is focused once after loading, and alarm events focus the waypoint the alarm
 * controller reports as most recently arrived at. Indices from the adapter are filtered-list
 * indices, and the matching list position is one higher because of the stats row.
 */
package com.normetia.viewranger.ui.route_details_local.waypointstab;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.navigation.WaypointAlarmController;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRRoute;

import java.util.HashMap;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class WaypointsTabFragment extends Fragment {

    /**
     * Sentinel meaning no waypoint to focus; getArrivedPointIndex returns -1 for it.
     */
    public static int DEFAULT_POI_ID = -333221;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private RouteWaypointsAdapter mAdapter;
    private int mRouteId = 0;
    private VRRoute mRoute = null;
    private View mView;
    private int arrivedPointPOIId = DEFAULT_POI_ID;
    /**
     * Recreated in every onStart because onStop unsubscribes it, and in RxJava 1 an unsubscribed
     * CompositeSubscription immediately unsubscribes anything added later.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();


    /**
     * hasRouteImage selects the header placeholder height in the adapter.
     */
    public static WaypointsTabFragment newInstance(int routePoiId, boolean hasRouteImage) {
        WaypointsTabFragment fragment = new WaypointsTabFragment();
        Bundle args = new Bundle();
        args.putInt("routePoiId", routePoiId);
        args.putBoolean("hasRouteImage", hasRouteImage);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Also stores the waypoint to focus; onStart copies it into arrivedPointPOIId.
     */
    public static WaypointsTabFragment newInstance(int routePoiId, int baseObjectPoiID) {
        WaypointsTabFragment fragment = new WaypointsTabFragment();
        Bundle args = new Bundle();
        args.putInt("routePoiId", routePoiId);
        args.putBoolean("hasRouteImage", true);
        args.putInt("baseObjectPoiID", baseObjectPoiID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_route_local_waypoints, container, false);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        // Arguments must be set, as both factories do, since they are read here and again in
        // onStart.
        mAdapter = new RouteWaypointsAdapter(getActivity(), getArguments().getBoolean("hasRouteImage", true));
        mRecyclerView.setAdapter(mAdapter);
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(subscriptions != null) {
            subscriptions.unsubscribe();
        }

        subscriptions = new CompositeSubscription();

        if (getArguments() != null && getArguments().containsKey("baseObjectPoiID")) {
            arrivedPointPOIId = getArguments().getInt("baseObjectPoiID");
        }

        loadRoute(getArguments().getInt("routePoiId"));
    }

    /**
     * The route is loaded asynchronously; the alarm listener is attached only when the navigator
     * is running on this same route.
     */
    public void loadRoute(int routeId) {
        mRouteId = routeId;
        subscriptions.add(RoutesPersistenceController.loadRoute(routeId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<VRRoute>() {
                    @Override
                    public void call(VRRoute route) {
                        // Results for another route id are ignored, so if loadRoute runs again
                        // before an earlier load finishes, only the route currently requested is
                        // shown.
                        if (route != null && route.getPOIID() == mRouteId) {
                            mRoute = route;

                            // This must run before the expand flag is set, because setRoute
                            // replaces the expanded map and would drop a flag set earlier; the
                            // flag set next is read when rows are bound in the layout that
                            // notifyDataSetChanged requested.
                            onRouteLoaded();

                            if (arrivedPointPOIId != DEFAULT_POI_ID) {
                                int index = mAdapter.getArrivedPointIndex(arrivedPointPOIId); //expands and scroll
                                mAdapter.addItemToExpandList(index, true);
                                // The scroll starts 500 ms later so the new rows have had time to
                                // lay out; index + 1 converts the filtered index to a list
                                // position, so a waypoint not found (-1) scrolls to position 0,
                                // the stats row.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        snapToPosition(index + 1);
                                    }
                                }, 500);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                }));

        if (NavigatorController.getInstance().isNavigating() && NavigatorController.getInstance().getCurrentNaviObject() != null
                && NavigatorController.getInstance().getCurrentNaviObject().getPOIID() == mRouteId) {
            subscriptions.add(NavigatorController.getInstance().getAlarmObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Integer>() {
                        @Override
                        public void call(Integer integer) {
                            // Only alarm value 1 triggers focusing; other values are ignored.
                            if (integer != null && integer == 1) {
                                WaypointAlarmController waypointAlarmController = NavigatorController.getInstance().getWaypointAlarmController();
                                if (waypointAlarmController != null && waypointAlarmController.getRecentArrivedFirstTime() != null) {
                                    if (waypointAlarmController.getRecentArrivedFirstTime() instanceof VRBaseObject &&
                                            waypointAlarmController.getRecentArrivedFirstTime() != null) {
                                        expandParticularWaypoint(mAdapter.getArrivedPointIndex(((VRBaseObject) waypointAlarmController.getRecentArrivedFirstTime())));

                                    }
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                        }
                    }));
        }
    }

    /**
     * Returns when the fragment is detached, since the delayed runnables can fire after that;
     * SNAP_TO_START puts the target row's top at the top of the list.
     */
    private void snapToPosition(int position) {
        if (getContext() == null)
            return;

        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }

        };
        smoothScroller.setTargetPosition(position);
        mLinearLayoutManager.startSmoothScroll(smoothScroller);
    }

    /**
     * Takes a filtered index whose list position index + 1 must be a waypoint row (type 1); a -1
     * from a missing waypoint maps to position 0, the stats row, so nothing happens.
     */
    private void expandParticularWaypoint(final int index) {
        // skips if a subheading is scrolled to
        if (mAdapter.getItemViewType(index + 1) == 1) {
            collapseAllItems(index);
            // notifyDataSetChanged is only needed when the flag changes; an already expanded row
            // is just scrolled to.
            if (!mAdapter.hasItemExpanded(index)) {
                mAdapter.addItemToExpandList(index, true);
                mAdapter.notifyDataSetChanged();
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    snapToPosition(index + 1);
                }
            }, 500);
        }
    }

    /**
     * Collapses every expanded waypoint row except the one given. Writing to existing keys during
     * entrySet iteration is not a structural change to the HashMap, so the loop does not throw
     * ConcurrentModificationException.
     */
    private void collapseAllItems(int except) {
        HashMap<Integer, Boolean> expandedMap = mAdapter.getExpandedList();
        if (expandedMap != null && expandedMap.size() > 0) {
            for (Map.Entry<Integer, Boolean> entrySet : expandedMap.entrySet()) {

                if (entrySet.getValue() && entrySet.getKey() != except) {
                    // skip if the view is a heading
                    if (mAdapter.getItemViewType(entrySet.getKey() + 1) == 1) {
                        mAdapter.addItemToExpandList(entrySet.getKey(), false);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void onRouteLoaded() {
        // Leaves the adapter untouched once the fragment is no longer attached, although mRoute
        // has already been updated.
        if (!isAdded()) {
            return;
        }

        mAdapter.setRoute(mRoute);
    }

    @Override
    public void onStop() {
        // Pairs with onStart: pending route loads and alarm events are dropped while the fragment
        // is stopped.
        subscriptions.unsubscribe();
        super.onStop();
    }

}
