/*
 * Shows the upcoming waypoints of the route being navigated as a scrolling list on a wearable,
 * with a navigation-arrow header that grows and shrinks as the list scrolls. getNormalView and
 * getAmbientView inflate separate layouts, and both rebuild the list and text views through
 * initViews; the scroll position of the first item is saved when the screen enters ambient mode
 * and restored when it returns to normal. updateContent reads the current navigator from
 * WearNavigatorProvider. In normal state it rebuilds the adapter's list only when the session, the
 * first waypoint index or the updated flag calls for it; in ambient state it instead fills in the
 * next waypoint's name and distance. mScreenDataStatus gives the base class validity times,
 * refresh frequencies and a stream of update events, and each of these depends on whether
 * navigation is running.
 */
package com.normetia.viewranger.android.fragments.waypoints;

import android.content.Intent;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.fragments.ScreenDataStatus;
import com.normetia.viewranger.android.fragments.VRAbstractMainWearableFragment;
import com.normetia.viewranger.android.navigator.IWearNavigator;
import com.normetia.viewranger.android.navigator.TetheredNavigationModel;
import com.normetia.viewranger.android.navigator.TetheredRouteNavigator;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;
import com.normetia.viewranger.android.utils.CompassProvider;
import com.normetia.viewranger.android.utils.ScreenUtils;
import com.normetia.viewranger.android.utils.TranslateUtils;
import com.normetia.viewranger.android.utils.UserConfig;
import com.normetia.viewranger.android.waypoint_details.MapObjectsDetailsActivity;
import com.normetia.viewranger.mapobjects.MapObject;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.navigation.INavigator;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;
import com.normetia.viewranger.utilsandroid.R;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;

public class WaypointsFragment extends VRAbstractMainWearableFragment {
    private RecyclerView recyclerView;
    private LinearLayoutManager mRecyclerViewLayoutManager = null;
    private WaypointsAdapter mWaypointsAdapter;
    private TextView mNextWpName = null;
    private TextView mWaypointDistance = null;
    private TextView mWaypointDistanceUnit = null;
    /**
     * Index of the first waypoint in the last list that was built. -2 is the reset value, used
     * when navigation stops or a new session begins.
     */
    private int mFirstWaypointIndexInList = -2;
    /**
     * Last arrival alarm handled. updateContent compares it by reference, so the list scrolls to
     * the top once for each new alarm, not on every update.
     */
    private RouteWaypoint mRecentAlarmedWaypoint = null;
    /**
     * Cleared after each layout inflation, so the next non-ambient updateContent fills the new,
     * empty adapter even when the first index has not changed.
     */
    private boolean mContentUpdated = false;
    /**
     * Session id from the navigator at the last navigating update; -1 until the first one.
     */
    private long mNavigationSession = -1;
    /**
     * Last non-zero height of the time text in the arrow header. scrollToTop uses it; -1 means it
     * has not been measured yet.
     */
    private int mLastHeightOfTimeView = -1;
    /**
     * Pixels that item 0's top sits above the list top, saved on entering ambient and restored by
     * getNormalView; -1 means there is nothing to restore.
     */
    private int mBigArrowOffset = -1;

    public static WaypointsFragment newInstance() {
        return new WaypointsFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWaypointsAdapter != null) {
            mWaypointsAdapter.stopNaviArrow();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWaypointsAdapter != null) {
            mWaypointsAdapter.stopNaviArrow();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ambient layout keeps the arrow stopped, so resuming restarts it only in normal
        // state.
        if (mWaypointsAdapter != null && !isAmbientState()) {
            mWaypointsAdapter.startNaviArrow();
        }
    }

    @Override
    protected View getNormalView() {
        if (getContext() == null)
            return null;
        // Copied before initViews runs, because initViews calls scrollToTop, and that resets
        // mBigArrowOffset to -1.
        int savedOffset = mBigArrowOffset;
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_waypoints, mMainView, false);
        initViews(view);

        if (mWaypointsAdapter != null) {
            mWaypointsAdapter.startNaviArrow();
        }
        mContentUpdated = false;
        if (savedOffset > -1) {
            if (mRecyclerViewLayoutManager != null) {
                // A negative offset puts item 0's top savedOffset pixels above the list top. For
                // example, a saved 120 restores getTop() to -120, as it was when captured.
                mRecyclerViewLayoutManager.scrollToPositionWithOffset(0, -savedOffset);
                mBigArrowOffset = -1;
            }
        }
        return view;
    }

    @Override
    protected View getAmbientView() {
        if (getContext() == null)
            return null;
        if (mRecyclerViewLayoutManager != null) {
            // Item 0 has a view only while it is still laid out; if it has scrolled away, the
            // previous offset stays.
            View firstView = mRecyclerViewLayoutManager.findViewByPosition(0);
            if (firstView != null) {
                // Remember where the view is scrolled to (relative to top of view)
                mBigArrowOffset = -firstView.getTop();
            }
        }
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_waypoints_ambient, mMainView, false);
        initViews(view);

        if (mWaypointsAdapter != null) {
            mWaypointsAdapter.stopNaviArrow();
        }
        mContentUpdated = false;
        return view;
    }

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // If a layout has no list view, the old layout manager and adapter stay as they are.
        // Otherwise both are replaced, and the list stays empty until updateContent sets
        // waypoints.
        if (recyclerView != null) {

            mRecyclerViewLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerViewLayoutManager.setRecycleChildrenOnDetach(true);
            recyclerView.setLayoutManager(mRecyclerViewLayoutManager);
            mWaypointsAdapter = new WaypointsAdapter();
            mWaypointsAdapter.setIsRound(getContext().getResources().getConfiguration().isScreenRound());
            recyclerView.setAdapter(mWaypointsAdapter);

            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // The arrow header is resized on every scroll step, so it shrinks as it moves
                    // off the top.
                    updateNaviArrowSize(true);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });
            mWaypointsAdapter.setClickListener(new WaypointsAdapter.ItemClickListener() {
                @Override
                public void itemClicked(String waypointId) {
                    Intent detailsIntent = MapObjectsDetailsActivity.createIntent(getActivity(), waypointId);
                    startActivity(detailsIntent);
                }
            });
            // Also clears any saved offset; getNormalView restores that offset from its own copy
            // afterwards.
            scrollToTop();
        }

        mNextWpName = (TextView) view.findViewById(R.id.next_waypoint_name);
        mWaypointDistance = (TextView)view.findViewById(R.id.waypoint_distance);
        mWaypointDistanceUnit = (TextView)view.findViewById(R.id.waypoint_distance_unit);
    }

    /**
     * Sizes the arrow holder to the visible part of the screen, and keeps it at least tall enough
     * for the time text, a fixed margin and the bottom spacing.
     */
    private void updateNaviArrowSize(boolean isScrolling) {
        if (!CompassProvider.getInstance().hasCompass()) {
            return;
        }
        View navigationArrowHolder = null;
        // Find view containing navigation arrow and timeTextView
        for (int i = 0; i < 3; i++) {
            // Looks at the first visible item and the next two, because the header can be partly
            // scrolled off while other items are visible.
            View view = mRecyclerViewLayoutManager.findViewByPosition(mRecyclerViewLayoutManager.findFirstVisibleItemPosition() + i);
            if (view != null && view.findViewById(R.id.naviImageHolder) != null) {
                navigationArrowHolder = view;
                break;
            }
        }

        if (navigationArrowHolder != null) {
            View navigationArrow = navigationArrowHolder.findViewById(R.id.naviImageHolder);
            View timeTextView = navigationArrowHolder.findViewById(R.id.first_boundary_time);
            if (navigationArrow != null) {
                int height = timeTextView.getHeight();
                // The time view has not been measured yet, so a one-shot listener reruns the
                // resize after layout. The rerun passes false, so it cannot register another
                // listener.
                if (height == 0 && isScrolling) {
                    timeTextView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                            timeTextView.removeOnLayoutChangeListener(this);
                            updateNaviArrowSize(false); // Doing extra update to make sure timeTextView height has been received
                        }
                    });
                }
                if (height > 0) {
                    mLastHeightOfTimeView = height; // Remember last known height to be able to reset size when scrolling up quickly
                }
                // Starts at 80% of the smaller screen dimension and subtracts how far the holder's
                // top is above the list top. Example: 400 and a top of -100 give 320 - 100 = 220.
                // A positive top subtracts nothing.
                int visibleSpace = (int) (ScreenUtils.getSmallestSize() * 0.8) + Math.min(0, navigationArrowHolder.getTop());
                // With visibleSpace 220, visibleSpace / 8 = 27, which is then clamped between
                // dp(8) and dp(16).
                int spaceBelow = Math.max(ScreenUtils.dp(8), Math.min(ScreenUtils.dp(16), visibleSpace / 8));
                int setSize = Math.max(ScreenUtils.dp(42 + height + spaceBelow), visibleSpace);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) navigationArrow.getLayoutParams();
                params.height = setSize;
                params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                // Add padding to make sure text displays on top of navigation arrow
                navigationArrow.setPadding(0, height, 0, spaceBelow);
                navigationArrow.setLayoutParams(params);
            }
        }
    }

    @Override
    public ScreenDataStatus getDataStatus() {
        return mScreenDataStatus;
    }

    /**
     * Times are in milliseconds. Active navigation gets shorter validity windows and more frequent
     * tethered-model updates than the idle state.
     */
    ScreenDataStatus mScreenDataStatus = new ScreenDataStatus() {
        @Override
        public long getValidTime() {
            INavigator navigator = WearNavigatorProvider.getInstance().getNavigator();
            if (navigator != null && navigator.isNavigating()) {
                return 20*1000; // 20 seconds
            } else {
                return 5*60*1000; // 5 minutes
            }
        }

        @Override
        public long getAmbientValidTime() {
            INavigator navigator = WearNavigatorProvider.getInstance().getNavigator();
            if (navigator != null && navigator.isNavigating()) {
                return 2*60*1000; // 2 minutes
            } else {
                return 5*60*1000; // 5 minutes
            }
        }

        @Override
        public long getUpdateScreenFrequency() {
            return -1;
        }

        @Override
        public long getTetheredModelUpdateFrequency() {
            INavigator navigator = WearNavigatorProvider.getInstance().getNavigator();
            if (navigator != null && navigator.isNavigating()) {
                return 10*1000; // 10 seconds
            } else {
                return 3*60*1000; // 3 minutes
            }
        }

        @Override
        public Observable<Object> getUpdateObservable() {
            // Merges the navigator status stream and the nearby stream. sample passes on at most
            // the latest event in each 500 ms window, so bursts cause only one refresh.
            Observable<Object> routeRelated = WearNavigatorProvider.getInstance().getStatusChangedObservable().cast(Object.class)
                    .mergeWith(WearNavigatorProvider.getInstance().getNearbyObservable().cast(Object.class))
                    .sample(500, TimeUnit.MILLISECONDS);
            return routeRelated;
        }

        @Override
        public Observable<Object> getUpdateObservableAmbient() {
            // Ambient mode listens to the same sampled stream.
            return getUpdateObservable();
        }

        @Override
        public long getUpdateTimestamp() {
            // Every branch returns the current time, so the timestamp is the moment of the query
            // whatever the navigator type.
            IWearNavigator navigator = WearNavigatorProvider.getInstance().getNavigator();
            if (navigator == null) {
                return System.currentTimeMillis();
            }
            else if (navigator instanceof TetheredRouteNavigator) {
                return System.currentTimeMillis();
            }
            else {
                return System.currentTimeMillis();
            }
        }

        @Override
        public String[] getTetheredModelIds() {
            IWearNavigator navigator = WearNavigatorProvider.getInstance().getNavigator();
            // Only a tethered route navigator names a model to keep updated; all other cases
            // return null.
            if (navigator != null && navigator instanceof TetheredRouteNavigator) {
                return new String[]{TetheredNavigationModel.getInstance().getModelId()};
            }
            return null;
        }

        @Override
        public String getNoDataMessage() {
            return VRApplication.getAppContext().getString(R.string.android_wear_waypoints_waiting_data);
        }
    };

    @Override
    protected void updateContent() {
        // Nothing to fill until a layout with a list has created the adapter.
        if (mWaypointsAdapter == null) {
            return;
        }
        WearNavigatorProvider provider = WearNavigatorProvider.getInstance();

        IWearNavigator navigator = provider.getNavigator();
        // Not navigating: the list is emptied, the name shows "--", and the index and alarm are
        // reset, so the next navigation starts with a full rebuild.
        if (navigator == null || !navigator.isNavigating()) {
            mWaypointsAdapter.setWaypoints(null, null);
            if (mNextWpName != null) {
                mNextWpName.setText("--");
            }
            mFirstWaypointIndexInList = -2;
            mRecentAlarmedWaypoint = null;
            return;
        }

        // Reset content if new navigation session has started
        if (mNavigationSession != navigator.getNavigationSession()) {
            mFirstWaypointIndexInList = -2;
            mRecentAlarmedWaypoint = null;
            mNavigationSession = navigator.getNavigationSession();

            // Need to reset this, in case the session has changed but the first waypoint in list (index) hasn't
            mContentUpdated = true;
        }

        RouteWaypoints route = navigator.getNavigationObject();
        // The alarm controller decides which waypoint leads the list. The index can be negative,
        // which is why it is clamped to 0 below.
        int firstWaypointToShow = provider.getWaypointAlarmController().getTopWaypointIndexToShowInWpList(navigator);

        // Update content if not ambient and first waypoint to show has changed (or if content hasn't been updated yet)
        if (!isAmbientState() && (firstWaypointToShow != mFirstWaypointIndexInList || !mContentUpdated)) {
            int startTargetIndex = firstWaypointToShow;

            List<RouteWaypoint> targets = route.getNavigationTargets();
            List<MapObject> waypoints = new LinkedList<MapObject>();
            RouteWaypoint nextRoutePoint = null;
            for (RouteWaypoint target : targets) {
                // Keeps targets at or after the start index, in route order. For example, with
                // targets at indexes 2, 5 and 8 and a start of 5, the list holds 5 and 8.
                if (route.getIndex(target) >= startTargetIndex) {
                    if (nextRoutePoint == null) {
                        nextRoutePoint = target;
                    }
                    waypoints.add(target);
                }
            }
            mWaypointsAdapter.setWaypoints(route, waypoints);

            mFirstWaypointIndexInList = firstWaypointToShow;
            RouteWaypoint latestAlarm = provider.getWaypointAlarmController().getRecentArrivedFirstTime();
            // A new alarm scrolls the list to the top only if its waypoint is in the list built
            // above. With a start of 5, an alarm at index 4 causes no scroll.
            if (latestAlarm != mRecentAlarmedWaypoint) {
                mRecentAlarmedWaypoint = latestAlarm;
                int alarmedWpIndex = route.getIndex(mRecentAlarmedWaypoint);
                // ensure alarmed point is in displayed waypoint list
                if (alarmedWpIndex >= startTargetIndex) {
                    scrollToTop();
                }
            }
        }

        // Ambient updates doesn't update recyclerView, and needs to update next waypoint name and distance
        if (!isAmbientState() || mNextWpName == null) {
            // In normal state the list shows names and distances itself. The summary fields are
            // used only in ambient state and only when the layout has them.
            mContentUpdated = true;
            return;
        }

        // Clamped to the same index as the summary distance below, so the name and the distance
        // refer to the same waypoint.
        RouteWaypoint wp = route.getWaypoint(Math.max(0, firstWaypointToShow));
        String title = TranslateUtils.getWaypointName(getContext(), route, wp, true);
        // As in the list: the way to the target plus the route on from the target to this waypoint.
        double distance = navigator.getDistanceToTarget() + route.getLengthBetween(navigator.getTargetIndex(), Math.max(0, firstWaypointToShow));
        Pair<String, String> pair = DistanceFormatter.writeLengthToValueUnitPair(getContext(), distance, UserConfig.getLengthUnit(), false);
        if (title != null) {
            mNextWpName.setText(title);
        } else {
            mNextWpName.setText("");
        }
        if (mWaypointDistance != null && mWaypointDistanceUnit != null) {
            // If the formatter returns no pair, both distance views are hidden instead of showing
            // stale values.
            if (pair != null) {
                mWaypointDistance.setVisibility(View.VISIBLE);
                mWaypointDistanceUnit.setVisibility(View.VISIBLE);
                mWaypointDistance.setText(pair.first);
                mWaypointDistanceUnit.setText(pair.second);
            } else {
                mWaypointDistance.setVisibility(View.GONE);
                mWaypointDistanceUnit.setVisibility(View.GONE);
            }
        }
        mContentUpdated = true;
    }

    /**
     * Scrolls so that item 1's top sits a little below the list top, leaving part of the arrow
     * header and its time text in view at the top.
     */
    private void scrollToTop() {
        mBigArrowOffset = -1; // Asking for top position, don't need current position
        if (recyclerView != null) {

            // Don't scroll if already at top, as it will display unnecessary space
            if (mRecyclerViewLayoutManager.findFirstVisibleItemPosition() != 0) {
                int offset = ScreenUtils.dp(34);
                if (mLastHeightOfTimeView > 0) {
                    // For example, a measured time height of 50 gives an offset of dp(34) + 50.
                    // Before any measurement, dp(24) is used instead.
                    offset += mLastHeightOfTimeView;
                } else {
                    offset += ScreenUtils.dp(24);
                }
                mRecyclerViewLayoutManager.scrollToPositionWithOffset(1, offset);
            }
            // Resizes the header for the new position, including when no scroll was done.
            updateNaviArrowSize(true);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Selecting the page shows the top of the list. Deselecting drops the saved offset, so
        // getNormalView does not restore an old position.
        if (selected) {
            scrollToTop();
        } else {
            mBigArrowOffset = -1; // If not selected, no need to remember position
        }
    }
}
