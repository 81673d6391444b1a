/*
 * Displays the stored routes, a transfer progress bar while routes are being received, or a
 * message when there are none. updateContent subscribes to UntetherManager's progress and also
 * checks the last progress value directly, switching layouts through showLayout, which keeps at
 * most one of the three visible. Loading the list pulls routes from PersistedRoutes and hands
 * them, together with the user's position, to RouteListAdapter. If no recent fix is known, a
 * one-shot location subscription supplies the position later. Both stored subscriptions are
 * released in onDestroy.
 */
package com.normetia.viewranger.android.fragments.route_list;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.UntetherManager;
import com.normetia.viewranger.android.fragments.ScreenDataStatus;
import com.normetia.viewranger.android.fragments.VRAbstractMainWearableFragment;
import com.normetia.viewranger.android.route_details.RouteDetailsActivity;
import com.normetia.viewranger.android.route_storage.PersistedRoutes;
import com.normetia.viewranger.android.views.ArcProgressView;
import com.normetia.viewranger.location.LocationProvider;
import com.normetia.viewranger.location.VRGpsCoordinate;
import com.normetia.viewranger.mapobjects.Route;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class RouteListFragment extends VRAbstractMainWearableFragment {

    ArcProgressView mProgressView;
    RecyclerView mRecyclerView;
    private View mProgressLayout;
    private View mMessageLayout;
    private View mListLayout;
    RouteListAdapter mAdapter;
    TextView mProgressPercentage;
    Subscription mRouteReceiveSubscription = null;
    Subscription mLocationSubscription = null;
    boolean routesAvailable = false;
    boolean addingRoute = true;
    /**
     * Status handed to the base class through getDataStatus. Its only update source is the
     * PersistedRoutes collection update observable; every other member returns null, 0 or -1.
     */
    ScreenDataStatus mDataStatus = new ScreenDataStatus() {
        @Override
        public Observable<Object> getUpdateObservable() {
            return PersistedRoutes.getInstance().getCollectionUpdateObservable();
        }

        @Override
        public Observable<Object> getUpdateObservableAmbient() {
            return null;
        }

        @Override
        public long getUpdateTimestamp() {
            return 0;
        }

        @Override
        public long getUpdateScreenFrequency() {
            return -1;
        }

        @Override
        public String[] getTetheredModelIds() {
            return null;
        }

        @Override
        public long getTetheredModelUpdateFrequency() {
            return -1;
        }

        @Override
        public long getValidTime() {
            return -1;
        }

        @Override
        public long getAmbientValidTime() {
            return -1;
        }

        @Override
        public String getNoDataMessage() {
            return null;
        }
    };

    public static RouteListFragment newInstance() {
        RouteListFragment page = new RouteListFragment();
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected View getAmbientView() {
        return null;
    }

    @Override
    protected View getNormalView() {
        // Inflated with mMainView as parent for layout parameters but not attached; the view is
        // returned instead.
        LayoutInflater mInflater = LayoutInflater.from(mMainView.getContext());
        View view = mInflater.inflate(R.layout.fragment_main_content_route_list, mMainView, false);
        initView(view);
        return view;
    }

    private void initView(View v) {
        mProgressView = (ArcProgressView) v.findViewById(R.id.line_progress);
        mProgressView.showAsLineProgress(true);
        mProgressLayout = v.findViewById(R.id.progress_layout);
        mMessageLayout = v.findViewById(R.id.message_layout);
        mListLayout = v.findViewById(R.id.route_list_layout);

        mProgressPercentage = (TextView) v.findViewById(R.id.percentage_value);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.route_recycler_view);
        // The adapter and click listener are set up only when the layout has a recycler view;
        // updateRouteList checks mAdapter for the same reason.
        if (mRecyclerView != null) {
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new RouteListAdapter();
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.setClickListener(new RouteListAdapter.ItemClickListener() {
                @Override
                public void itemClicked(int position, String routeId) {
                    // A tap can arrive after the fragment has been detached, when there is no
                    // activity to start from.
                    if (getActivity() == null) {
                        return;
                    }
                    Intent intent = RouteDetailsActivity.createIntent(getActivity(), routeId);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Releases the progress and location subscriptions so their callbacks stop updating this
        // fragment's views.
        if (mRouteReceiveSubscription != null) {
            mRouteReceiveSubscription.unsubscribe();
        }
        if (mLocationSubscription != null) {
            mLocationSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected void updateContent() {
        // Drops the previous progress subscription, so repeated updateContent calls do not stack
        // listeners.
        if (mRouteReceiveSubscription != null) {
            mRouteReceiveSubscription.unsubscribe();
        }
        final UntetherManager manager = UntetherManager.getInstance();
        mRouteReceiveSubscription = manager.getProgressObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                // Values strictly between 0 and 100 mean a transfer is under way. Any other value,
                // including 0 or 100, shows the list, so a finished transfer reloads the routes.
                if (integer > 0 && integer < 100) {
                    showRouteTransferProgress(integer);
                } else {
                    showRouteList();
                }
            }
        });

        boolean showRouteList = true;
        // The stored progress is trusted only if it was updated within the last 5000 ms. For
        // example, progress 42 updated 2 s ago shows the bar at 42%, while the same value 6 s old
        // is ignored and the list is shown.
        if (System.currentTimeMillis() - manager.getCurrentProgressUpdateTimestamp() < 5000) {
            int currentProgress = manager.getCurrentProgress();
            if (currentProgress > 0 && currentProgress < 100) {
                //show progress view
                showRouteTransferProgress(currentProgress);
                showRouteList = false;
            }
        }
        if (showRouteList) {
            showRouteList();
        }
    }

    private void showRouteList() {
        // The list layout is shown right away, then swapped for the message layout if the loaded
        // list is null or empty.
        showLayout(mListLayout);
        PersistedRoutes.getInstance().getRoutes().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<Route>>() {
            @Override
            public void call(List<Route> routeList) {
                if (routeList != null && !routeList.isEmpty()) {
                    showLayout(mListLayout);
                    updateRouteList(routeList);
                } else {
                    showLayout(mMessageLayout);
                }
            }
        });
    }

    private void updateRouteList(List<Route> routeList) {
        if (mAdapter != null) {
            // A stored fix is used if getRecentCoordinate(10000) returns one; otherwise the
            // distance column shows "--" until subscribeForLocation delivers a position.
            LocationProvider instance = LocationProvider.getInstance(getContext());
            VRGpsCoordinate recentCoordinate = instance.getRecentCoordinate(10000);
            if (recentCoordinate == null) {
                subscribeForLocation();
            } else {
                mAdapter.setUserPos(recentCoordinate);
            }
            // The list is set after any known position, so the rebind it triggers already shows
            // distances.
            mAdapter.setRouteList(routeList);
        }
    }

    private void subscribeForLocation() {
        // Replaces any earlier location request, so only one is active at a time.
        if (mLocationSubscription != null) {
            mLocationSubscription.unsubscribe();
        }

        // Waits at most 20 seconds for a location. The first non-null one updates the adapter and
        // ends the subscription, so later fixes do not rebind the list again.
        mLocationSubscription = LocationProvider.getInstance(getContext()).getLocationObservable(10000).timeout(20, TimeUnit.SECONDS)
                .subscribe(new Action1<Location>() {
                    @Override
                    public void call(Location location) {
                        if (location != null) {
                            VRLatLonCoordinate vrLatLonCoordinate = new VRLatLonCoordinate(location.getLatitude(), location.getLongitude());
                            mAdapter.setUserPos(vrLatLonCoordinate);
                            mLocationSubscription.unsubscribe();
                        }
                    }
                }, new Action1<Throwable>() {
                    // Errors, including the timeout, are ignored, which leaves the distances
                    // showing "--".
                    @Override
                    public void call(Throwable throwable) {
                        // Do nothing
                    }
                });
    }

    /**
     * Hides all three layouts and then shows the given one; passing null leaves all of them
     * hidden.
     */
    private void showLayout(View layoutView) {
        if (mProgressLayout != null) {
            mProgressLayout.setVisibility(View.GONE);
        }
        if (mListLayout != null) {
            mListLayout.setVisibility(View.GONE);
        }
        if(mMessageLayout != null) {
            mMessageLayout.setVisibility(View.GONE);
        }
        if (layoutView != null) {
            layoutView.setVisibility(View.VISIBLE);
        }
    }

    private void showRouteTransferProgress(int progress) {

        // Converts the percentage to the fraction passed to the progress view; for example, 42
        // becomes 0.42 while the label reads "42%".
        double progressFraction = progress / 100.0;
        showLayout(mProgressLayout);
        if (mProgressView != null) {
            mProgressView.setProgress(progressFraction);
        }

        if (mProgressPercentage != null) {
            mProgressPercentage.setText(progress + "%");
        }
    }

    @Override
    public ScreenDataStatus getDataStatus() {
        return mDataStatus;
    }
}
