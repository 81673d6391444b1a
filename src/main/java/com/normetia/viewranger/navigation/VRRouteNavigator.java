/*
 * Navigates along a route and, after each blocking recalculation, derives two signals for
 * subscribers: waypoint arrival alarms and off-route state changes. A WaypointAlarmController
 * produces the arrivals, and its alarm point is chosen by a SmartNearbyWaypointMonitor that scans
 * back from the target index; both use the user's arrival alarm distance. An
 * OffRouteAlarmController, fed the current segment distance and a position tolerance, produces the
 * off-route state, which mOffRoute tracks between alarm and return. The helpers are created lazily
 * and reset together with the navigator, and inserting or removing a route point stops navigation
 * through NavigatorController.
 */
package com.normetia.viewranger.navigation;

import com.normetia.util.V;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.location.VRGpsCoordinate;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.UserSettings;

import rx.Observable;
import rx.subjects.PublishSubject;

public class VRRouteNavigator extends AbstractRouteNavigator<VRRoute, VRUserMarkerPoint> {

    private SmartNearbyWaypointMonitor<VRUserMarkerPoint, VRRoute> mNearbyMonitor = null;
    private WaypointAlarmController<VRUserMarkerPoint> mAlarmController = null;
    private PublishSubject<Integer> mAlarmSubject = PublishSubject.create();
    private PublishSubject<Boolean> mOffRouteSubject = PublishSubject.create();
    private OffRouteAlarmController mOffRouteController = null;
    /**
     * Last off-route state pushed to subscribers; it ensures a return to the route is announced
     * only after an off-route alarm, and only once.
     */
    private boolean mOffRoute = false;

    /**
     * Creates a new navigator.
     *
     * @param configuration
     *            configuration object for the navigator
     */
    public VRRouteNavigator(NavigatorConfiguration configuration) {
        super(configuration);
    }


    public VRRoute getRoute() {
        return mWaypoints;
    }

    public SmartNearbyWaypointMonitor<VRUserMarkerPoint, VRRoute> getNearbyMonitor() {
        if (mNearbyMonitor == null) {
            synchronized (this) {
                if (mNearbyMonitor == null) {
                    // Both the ahead and behind distances read the arrival alarm distance from
                    // UserSettings on each call, so a changed setting takes effect without
                    // recreating the monitor.
                    mNearbyMonitor = new SmartNearbyWaypointMonitor<VRUserMarkerPoint, VRRoute>(new SmartNearbyWaypointMonitor.SmartNearbySettings() {

                        @Override
                        public double getBehindDistance() {
                            return UserSettings.getInstance().getArrivalAlarmDistance();
                        }

                        @Override
                        public double getAheadDistance() {
                            return UserSettings.getInstance().getArrivalAlarmDistance();
                        }
                    });
                }
            }

        }
        return mNearbyMonitor;
    }


    @Override
    public void reset() {
        super.reset();
        // Helpers that were never created are still null and are skipped.
        if (mNearbyMonitor != null) {
            mNearbyMonitor.reset();
        }
        if (mAlarmController != null) {
            mAlarmController.reset();
        }
        if (mOffRouteController != null) {
            mOffRouteController.reset();
        }
    }

    public void routePointInserted(int index) {

        // Any change to the route's points stops the whole navigation rather than adjusting the
        // stored indices.
        NavigatorController.getInstance().stop();
    }

    public void routePointRemoved(int index, int count) {

        NavigatorController.getInstance().stop();
    }

    public WaypointAlarmController<VRUserMarkerPoint> getWaypointAlarmController() {

        if (mAlarmController == null) {
            synchronized (this) {
                if (mAlarmController == null) {
                    mAlarmController = new WaypointAlarmController<VRUserMarkerPoint>() {

                        @Override
                        protected VRUserMarkerPoint getAlarmPoint(INavigator navigator, INavigationHistory<VRUserMarkerPoint> history) {

                            VRRoute route = getNavigationObject();
                            if (route == null) {
                                return null;
                            }
                            // The scan's lower bound is the smaller of the recent achieved index
                            // and the value getPreviousInteresting gives for the point before the
                            // target. For example, achieved index 4, that value 2 and target 6
                            // make the monitor check indices 6 down to 2.
                            int lastRecentArrived = Math.min(getRecentAchievedIndex(), route.getPreviousInteresting(getTargetIndex() - 1));
                            VRUserMarkerPoint p = getNearbyMonitor().calculateNearby(VRRouteNavigator.this, route, lastRecentArrived, getTargetIndex());
                            return p;
                        }


                    };

                }
            }

        }
        return mAlarmController;

    }

    private void calculateNearby() {

        WaypointAlarmController<VRUserMarkerPoint> alarmController = getWaypointAlarmController();
        SmartNearbyWaypointMonitor<VRUserMarkerPoint, VRRoute> nearbyMonitor = getNearbyMonitor();

        if (!isNavigating()) {
            alarmController.reset();
            nearbyMonitor.reset();
            return;

        } else {

            VRRoute navigationObject = getNavigationObject();
            // Without a route there is nothing to scan, so both helpers are cleared, as they are
            // when not navigating.
            if (navigationObject == null) {
                alarmController.reset();
                nearbyMonitor.reset();
                return;
            }


            int alarmType = alarmController.calculateAlarm(this, getHistory());
            // Type 0 means no alarm and type 3 is held back, so only the other codes reach
            // subscribers.
            if (alarmType != 3) {
                if (alarmType != 0) {
                    System.out.println("devtest: navitest: VRRouteNavigator: emit alarm of type: " + alarmType);
                    mAlarmSubject.onNext(alarmType);
                }
            }

        }

    }

    @Override
    public void recalculateBlocking() {
        super.recalculateBlocking();
        calculateNearby();
        // Off-route runs after calculateNearby, so an arrival at the last route point recorded in
        // this same pass already suppresses the off-route check.
        calculateOffRoute();
    }

    public Observable<Integer> getAlarmObservable() {
        return mAlarmSubject.asObservable();
    }

    public OffRouteAlarmController getOffRouteAlarmController() {

        if (mOffRouteController == null) {
            // Created without a lock, with a repeat distance of 20 and a repeat interval of 30 *
            // 1000 = 30000.
            mOffRouteController = new OffRouteAlarmController(new OffRouteAlarmController.OffRouteAlarmConfiguration() {
                @Override
                public double getOffRouteRadius() {
                    return UserSettings.getInstance().getOffRouteAlarmDistance();
                }

                @Override
                int getAlarmRepeatDistance() {
                    return 20;
                }

                @Override
                int getAlarmRepeatInterval() {
                    return 30* 1000;
                }
            });
            // The off-route controller shares this navigator's logger, so both write through the
            // same V.logging() check.
            mOffRouteController.setLogger(mNaviLogger);
        }
        return mOffRouteController;

    }

    private void calculateOffRoute() {
        // When the setting is off, the method returns before any reset, so the controller state
        // and mOffRoute keep their last values.
        if (!UserSettings.getInstance().getOffRouteAlarmSetting()) { //don't calculate off route if alarm is not set
            return;
        }
        OffRouteAlarmController offRouteController = getOffRouteAlarmController();
        if (!isNavigating()) {
            offRouteController.reset();
            return;

        } else {

            VRRoute route = this.mWaypoints;
            if (route == null) {
                return;
            }

            route.getRoute();
            if (route.getDisableOffRouteAlarm()) {
                return;
            }

            // No off-route check runs while the target index equals the recent achieved index.
            if (getTargetIndex() == getRecentAchievedIndex()) {
                return;
            }

            VRCoordinate currentPosition = mUserPos;
            if (currentPosition == null) {
                return;
            }

            double maxDeviation = 0;
            if (currentPosition instanceof VRGpsCoordinate) {
                VRGpsCoordinate gpsPosition = (VRGpsCoordinate) currentPosition;
                // The tolerance is the GPS accuracy plus the fix age in milliseconds; accuracy 10
                // with an age of 3,000,000,000 ns (3000 ms) gives 3010. The integer division drops
                // the sub-millisecond rest, and positions that are not GPS fixes get a tolerance
                // of 0.
                maxDeviation = gpsPosition.getAccuracy() + (double) (gpsPosition.getAgeInNanoseconds() / 1000000L); // nanoseconds to milliseconds
            }


            boolean offRouteAlarm = false;
            // Once the waypoint alarm controller has recorded arrival at the route's last point,
            // offRouteAlarm stays false.
            if (!getWaypointAlarmController().hasArrivedAt(route.getLastPointBlocking())) {
                offRouteAlarm = offRouteController.calculateOffRoute(this, getCurrentSegmentDistance(), currentPosition, maxDeviation, System.currentTimeMillis());
            }

            if (mNaviLogger != null) {
                String logStr = "navigator off route: alarm: "+offRouteAlarm+"; prev off route: "+mOffRoute+"; off route: "+offRouteController.isOffRoute()+"; on route: "+offRouteController.isOnRoute();
                mNaviLogger.log(logStr);
            }


            // Both checks run in the same call, so an alarm raised while the controller also
            // reports being on route sends true and then false.
            if (offRouteAlarm) {
                mOffRoute = true;
                mOffRouteSubject.onNext(true);
            }

            if (mOffRoute && offRouteController.isOnRoute()) {
                mOffRoute = false;
                mOffRouteSubject.onNext(false);
            }

        }

    }

    public Observable<Boolean> getOffRouteObservable() {
        return mOffRouteSubject.asObservable();
    }


    /**
     * Forwards messages only when V.logging() is true; it is passed to the off-route controller
     * when that controller is created.
     */
    private INavigationLogger mNaviLogger = new INavigationLogger() {
        @Override
        public void log(String message) {
            if (V.logging()) {
                VRDebug.logWarning(11, "Navi: "+message);
            }
        }
    };
}
