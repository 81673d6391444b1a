/*
 * Chooses which navigator drives wear navigation and relays its events to listeners through shared
 * subjects. The untethered navigator is used while it reports navigating, and the tethered one
 * otherwise. Many public methods call updateCurrentNavigator first, so the choice is re-checked
 * before they answer. On a switch, alarm state is reset and subscriptions move to the new
 * navigator. Each update from that navigator runs off-route and nearby checks before it is
 * forwarded, so listeners see state that was just recomputed. One instance is shared through
 * getInstance.
 */
package com.normetia.viewranger.android.navigator;

import android.util.Log;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.trackrecorder.WearTrackRecorderProvider;
import com.normetia.viewranger.android.utils.UserConfig;
import com.normetia.viewranger.location.LocationProvider;
import com.normetia.viewranger.location.VRGpsCoordinate;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.navigation.INavigationHistory;
import com.normetia.viewranger.navigation.INavigator;
import com.normetia.viewranger.navigation.OffRouteAlarmController;
import com.normetia.viewranger.navigation.SmartNearbyWaypointMonitor;
import com.normetia.viewranger.navigation.WaypointAlarmController;
import com.normetia.viewranger.wearcommunication.requests.NavigationWearRequest;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class WearNavigatorProvider {
    private IWearNavigator mCurrentNavigator = null;
    private TetheredRouteNavigator mTetheredNavigator = null;
    private UntetheredNavigator mUntetheredNavigator = null;

    /**
     * Re-emits every update of the current navigator after the off-route and nearby checks have
     * run; outside readers only see it sampled every 2 seconds.
     */
    private PublishSubject<Void> mUpdateSubject = PublishSubject.create();
    private Subscription mUpdateSubscription = null;

    /**
     * Carries the alarm category computed by the waypoint alarm controller; categories 0 and 3 are
     * never pushed here.
     */
    private PublishSubject<Integer> mNearbySubject = PublishSubject.create();

    private WaypointAlarmController<RouteWaypoint> mAlarmController = null;
    private SmartNearbyWaypointMonitor<RouteWaypoint, RouteWaypoints> mNearbyMonitor = null;

    private PublishSubject<Void> mStatusChangedSubject = PublishSubject.create();
    private Subscription mStatusChangedSubscription = null;
    private PublishSubject<Boolean> mOffRouteSubject = PublishSubject.create();
    private OffRouteAlarmController mOffRouteController = null;
    /**
     * Last off-route state published on mOffRouteSubject; it is cleared when navigation stops or
     * when the controller reports being back on route.
     */
    private boolean mOffRoute = false;

    private static WearNavigatorProvider sInstance = null;

    private final static int MODE_TETHERED = 1;
    private final static int MODE_UNTETHERED = 2;

    /**
     * Static, while the navigator fields are per instance; each updateCurrentNavigator call
     * overwrites it.
     */
    private static int mMode = MODE_TETHERED;

    /**
     * Creates the shared instance lazily on first call; later calls return the same object.
     */
    public static WearNavigatorProvider getInstance() {
        if (sInstance == null) {
            sInstance = new WearNavigatorProvider();
        }

        return sInstance;
    }

    /**
     * Creating the provider creates both navigators and subscribes to the initial one.
     */
    public WearNavigatorProvider() {
        updateCurrentNavigator();
    }

    public IWearNavigator getNavigator() {
        updateCurrentNavigator();
        return mCurrentNavigator;
    }

    public UntetheredNavigator getUntetheredNavigator() {
        if (mUntetheredNavigator == null) {
            mUntetheredNavigator = new UntetheredNavigator();
        }

        return mUntetheredNavigator;
    }

    public TetheredRouteNavigator getTetheredNavigator() {
        if (mTetheredNavigator == null) {
            mTetheredNavigator = new TetheredRouteNavigator();
        }

        return mTetheredNavigator;
    }

    /**
     * Untethered wins whenever it is navigating. For example, the route details start button calls
     * navigateAlong and then this method, which moves control to the untethered navigator.
     */
    public void updateCurrentNavigator() {
        IWearNavigator tetheredNavigator = getTetheredNavigator();
        UntetheredNavigator untetheredNavigator = getUntetheredNavigator();

        mMode = untetheredNavigator.isNavigating() ? MODE_UNTETHERED : MODE_TETHERED;

        registerCurrentNavigator(mMode == MODE_UNTETHERED ? untetheredNavigator : tetheredNavigator);
    }

    private void registerCurrentNavigator(final IWearNavigator navigator) {
        if (navigator == null) {
            return;
        }

        // Only a change of navigator does any work, so repeated calls in the same mode keep the
        // existing subscriptions and alarm state.
        if (mCurrentNavigator == null || mCurrentNavigator != navigator) {

            // The outgoing tethered navigator is stopped before it is replaced; start() is called
            // again at the end if it becomes current later.
            if (mCurrentNavigator != null && mCurrentNavigator instanceof TetheredRouteNavigator) {
                ((TetheredRouteNavigator)mCurrentNavigator).stop();
            }

            mCurrentNavigator = navigator;

            // Alarm and nearby state belong to the previous navigator's route, so they are cleared
            // before the new one reports.
            if (mAlarmController != null) {
                mAlarmController.reset();
            }

            if (mNearbyMonitor != null) {
                mNearbyMonitor.reset();
            }

            // Dropping the old subscription ensures only the current navigator feeds
            // mUpdateSubject.
            if (mUpdateSubscription != null) {
                mUpdateSubscription.unsubscribe();
            }
            mUpdateSubscription = navigator.getUpdateObservable().subscribe(new Action1<Void>() {
                @Override
                public void call(Void aVoid) {
                    // Off-route and nearby are computed before forwarding, so a listener reacting
                    // to the update reads the freshly computed mOffRoute and nearby events.
                    calculateOffRoute();
                    calculateNearby();
                    mUpdateSubject.onNext(aVoid);
                }
            });

            if (mStatusChangedSubscription != null) {
                mStatusChangedSubscription.unsubscribe();
            }
            mStatusChangedSubscription = navigator.getStatusChangedObservable().subscribe(new Action1<Void>() {
                @Override
                public void call(Void aVoid) {
                    mStatusChangedSubject.onNext(aVoid);

                    //clear the off-route state once navigation has stopped
                    if (mOffRoute && !navigator.isNavigating()) {
                        mOffRoute = false;
                        mOffRouteSubject.onNext(mOffRoute);
                    }

                    Log.i("servicetest", " in navigator status change");
                }
            });

            // Emits once immediately so listeners refresh for the new navigator even before it
            // produces its own events.
            mStatusChangedSubject.onNext(null);
            mUpdateSubject.onNext(null);

            // The tethered navigator is started only after its update and status observables have
            // been subscribed.
            if (navigator instanceof TetheredRouteNavigator) {
                ((TetheredRouteNavigator)navigator).start();
            }
        }
    }

    /**
     * getNavigator() may switch navigators as a side effect. With no navigation or no route, both
     * the controller and the monitor are reset so no stale nearby alarm remains.
     */
    private void calculateNearby() {
        WaypointAlarmController<RouteWaypoint> controller = getWaypointAlarmController();
        SmartNearbyWaypointMonitor<RouteWaypoint, RouteWaypoints> monitor = getNearbyMonitor();
        IWearNavigator navigator = getNavigator();
        if (navigator == null || !navigator.isNavigating()) {
            controller.reset();
            monitor.reset();
        } else {
            RouteWaypoints routeWaypoints = navigator.getNavigationObject();
            if (routeWaypoints == null) {
                controller.reset();
                monitor.reset();
            } else {
                // Only categories other than 0 and 3 are published as nearby events.
                int alarmCategory = controller.calculateAlarm(navigator, navigator.getHistory());
                // alarm categories 3 and 0 are not reported as nearby
                if (alarmCategory != 3 && alarmCategory != 0) {
                    mNearbySubject.onNext(alarmCategory);
                }
            }
        }
    }

    /**
     * The early returns below leave mOffRoute unchanged, so a previously raised off-route state
     * stays until navigation stops or the controller reports being on route.
     */
    private void calculateOffRoute() {
        OffRouteAlarmController offRouteController = getOffRouteAlarmController();
        IWearNavigator navigator = getNavigator();
        if (navigator == null || !navigator.isNavigating()) {
            offRouteController.reset();
        } else {
            RouteWaypoints route = navigator.getNavigationObject();
            if (route != null && route.getRoute() != null) {
                if (route.getRoute().getProperties().getBoolean("disableOffRouteAlarms", false)) {
                    return; //offroute alarms are disabled
                }

                // Stops offroutes after destination has been achieved
                if( navigator.getTargetIndex() == navigator.getRecentAchievedIndex() ) {
                    return;
                }

                // With no coordinate recent enough for the 1000 * 10 window, the check is skipped
                // entirely.
                VRGpsCoordinate coordinate =
                        LocationProvider.getInstance(VRApplication.getAppContext()).getRecentCoordinate(1000 * 10);
                if (coordinate == null) {
                    return;
                }

                double gpsAge;
                if( coordinate instanceof VRGpsCoordinate ) {
                    // Age is converted from nanoseconds with integer division and accuracy is
                    // added. For example, 2,500,000 ns gives 2, and with an accuracy of 8 the
                    // result is 10.0.
                    gpsAge = (double)(coordinate.getAgeInNanoseconds()/1000000L) + coordinate.getAccuracy();
                }
                else {
                    gpsAge = 0.0;
                }

                boolean offRouteNow = false;
                // Once the last waypoint has been arrived at, offRouteNow stays false, but a
                // raised off-route state can still be cleared below.
                if (!getWaypointAlarmController().hasArrivedAt(route.getLast())) {
                    if (isTethered()) {
                        // Measures the distance to the segment that starts one waypoint before the
                        // target. For example, target index 4 uses segment index 3.
                        double routeDistance = route.distanceToRouteSegmentBlocking(coordinate, navigator.getTargetIndex() - 1);
                        offRouteNow = offRouteController.calculateOffRoute(navigator, routeDistance, coordinate, gpsAge, System.currentTimeMillis());
                    } else {
                        //Untethered: use the navigator's current segment distance.
                        double distanceToUpcomingWaypoint = navigator.getCurrentSegmentDistance();
                        offRouteNow = offRouteController.calculateOffRoute(navigator, distanceToUpcomingWaypoint, coordinate, gpsAge, System.currentTimeMillis());
                    }
                }

                // Publishes true on every update the controller reports off-route, not only on the
                // first one.
                if (offRouteNow) {
                    mOffRoute = true;
                    mOffRouteSubject.onNext(true);
                }
                // Clearing needs both a previously raised state and the controller reporting on
                // route.
                if (mOffRoute && offRouteController.isOnRoute()) {
                    mOffRoute = false;
                    mOffRouteSubject.onNext(false);
                }
            }
        }
    }

    /**
     * Dismisses locally, and in tethered mode also sends a "dismiss_offroute_alarm" request
     * through the app's request handler.
     */
    public void dismissOffRouteAlarm() {
        if (mOffRouteController != null) {
            mOffRouteController.dismiss();
        }
        if (isTethered()) {
            NavigationWearRequest request = new NavigationWearRequest("dismiss_offroute_alarm");
            VRApplication.getApp().getRequestHandler().sendRequest(request);
        }
    }

    public Observable<Void> getUpdateObservable() {
        // sample() passes on only the latest update in each 2-second window; other updates, and
        // any the subscriber can't keep up with, are dropped.
        return mUpdateSubject.sample(2, TimeUnit.SECONDS).onBackpressureDrop().asObservable();
    }

    public Observable<Void> getStatusChangedObservable() {
        // Re-checking the mode first means the navigator subscriptions behind this subject are in
        // place when a caller subscribes.
        updateCurrentNavigator();
        return mStatusChangedSubject.asObservable();
    }

    public Observable<Integer> getNearbyObservable() {
        updateCurrentNavigator();
        return mNearbySubject.asObservable();
    }

    private SmartNearbyWaypointMonitor<RouteWaypoint, RouteWaypoints> getNearbyMonitor() {
        if (mNearbyMonitor == null) {
            mNearbyMonitor = new SmartNearbyWaypointMonitor<>(UserConfig.getRouteAchievalDistanceToUse(), UserConfig.getRouteArrivalDistanceToUse());
        }
        return mNearbyMonitor;
    }

    public WaypointAlarmController<RouteWaypoint> getWaypointAlarmController() {
        if (mAlarmController == null) {
            // The controller's alarm point is taken from the current navigator only. It is null
            // when another navigator is passed in or there is no route.
            mAlarmController = new WaypointAlarmController<RouteWaypoint>() {
                @Override
                protected RouteWaypoint getAlarmPoint(INavigator navigator, INavigationHistory<RouteWaypoint> history) {
                    if (navigator != getNavigator()) {
                        return null;
                    }

                    IWearNavigator navigator1 = getNavigator();
                    RouteWaypoints routeWaypoints = navigator1.getNavigationObject();
                    if (routeWaypoints == null) {
                        return null;
                    }

                    // The search starts at the smaller of the last achieved index and
                    // getPreviousInteresting(target - 1). For example, if achieved is 5 and that
                    // call returns 6, it starts at 5.
                    int index = Math.min(
                            navigator1.getRecentAchievedIndex(),
                            routeWaypoints.getPreviousInteresting(navigator1.getTargetIndex() - 1)
                    );

                    // The nearby monitor looks for a waypoint between the start index and the
                    // target index.
                    return getNearbyMonitor().calculateNearby(navigator1, routeWaypoints, index, navigator1.getTargetIndex());
                }
            };
        }

        return mAlarmController;
    }

    public Observable<Boolean> getOffRouteObservable() {
        return mOffRouteSubject.asObservable();
    }

    /**
     * Created once with the user's off-route distance; updateConfig refreshes that radius later.
     */
    public OffRouteAlarmController getOffRouteAlarmController() {
        updateCurrentNavigator();
        if (mOffRouteController == null) {
            mOffRouteController = new OffRouteAlarmController();
            mOffRouteController.setOffRouteRadius(UserConfig.getOffRouteDistance());
        }
        return mOffRouteController;
    }

    public boolean isTethered() {
        updateCurrentNavigator();
        return mMode == MODE_TETHERED;
    }

    public boolean isNavigating() {
        updateCurrentNavigator();
        // Non-null here because updateCurrentNavigator always registers one of the two navigators,
        // and their getters create them.
        return mCurrentNavigator.isNavigating();
    }

    /**
     * Pause is read from the wear track recorder only in untethered mode; tethered mode always
     * reports false.
     */
    public boolean isPaused() {
        if (!isTethered()) {
            return WearTrackRecorderProvider.getInstance().getTrackRecorder().isPaused();
        }

        return false;
    }

    /**
     * Pushes the current UserConfig distances into the monitor and the off-route controller,
     * creating either one if it does not exist yet.
     */
    public void updateConfig() {
        getNearbyMonitor().setDistances(UserConfig.getRouteAchievalDistanceToUse(), UserConfig.getRouteArrivalDistanceToUse());
        getOffRouteAlarmController().setOffRouteRadius(UserConfig.getOffRouteDistance());
    }
}
