/*
 * Keeps one navigation session: the object being navigated (a single target or a route), the
 * current target point on it, and the figures shown while navigating, such as distances, bearing,
 * arrow angle, time left and speed toward the target. Callers start a session with navigateTo or
 * navigateAlong and end it with stopNavigating. They call recalculate after each position change.
 * recalculate reads the position (real GPS, or the map centre in fake mode), picks and advances
 * the target point along a route, raises arrival and off-route alarms through triggerAlarm, and
 * then notifies listeners and observables. All of this state lives in the single instance returned
 * by getInstance.
 */
package com.normetia.viewranger.overlay;

import com.normetia.util.VRBoolean;
import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.android.location.VRLocationDrivenService;
import com.normetia.viewranger.android.overlay.routescheduling.BreakListener;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.location.LocationStats;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.map.MapLockState;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.utils.MiscUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class VRNavigator {


    /**
     * Toast types passed to AlarmListener.showToast by showAlarmToast; the values match the bits
     * alarmEnabled tests in the alarm flags setting.
     */
    public static int ALARM_TYPE_ARRIVAL = 1;
    public static int ALARM_TYPE_OFF_ROUTE = 2;

    /**
     * Cached result of isFakeNavigateAllowed, shared by all instances; it stays null until an app
     * context is available.
     */
    private static volatile VRBoolean fakeNaviAllowed;
    private static VRNavigator sInstance = null;

    /**
     * Emits null after each recalculation or navigation change, so subscribers react to the event
     * and read state from the getters.
     */
    private PublishSubject<Void> mNavigationStateObservable = PublishSubject.create();
    /**
     * Emits the POI id of each newly triggered arrival point.
     */
    private PublishSubject<Integer> mNavigationAlarmObservable = PublishSubject.create();

    /**
     * Lazy singleton with a locked second check, so concurrent first calls create only one
     * navigator.
     */
    public static VRNavigator getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (VRNavigator.class) {
            if (sInstance == null) {
                sInstance = new VRNavigator();
            }
        }
        return sInstance;
    }


    public interface AlarmListener {
        public void showToast(int toastType);
    }

    public interface AlarmHandler {

        void stopStandardAlarm();

        void playStandardAlarmForNavigation(boolean arrivalAlarm, String defaultSoundPath,
                                            String ticker, String notificationText,
                                            String audioAvailableString, String arrivedWaypointName, String arrivedWaypointDescription);

        /**
         * Only element 0 of the returned array is read, as whether a media link was played for the
         * arrived point.
         */
        boolean[] findAndPlayMediaLink(VRBaseObject arrivedWaypoint);

    }

    @Deprecated
    public interface RecalculateListener {
        void navigationStateRecalculated();

        void alarmTriggered(int arrivedWaypointID);
    }

    /**
     * The object passed to navigateTo or navigateAlong; non-null exactly while navigating (see
     * isNavigating).
     */
    private VRBaseObject my_navi_obj;
    /**
     * Set when the navigated object is a route; a route point navigated on its own leaves this
     * null.
     */
    private VRRoute mRoute;
    private VRBaseObject mTargetPoint;
    /**
     * The index of the current target point.
     */
    private int mRouteTargetPointIndex;
    /**
     * Used to keep track of the most recent achieved waypoint. It is used to know how far
     * the off route alarm should look ahead to when checking distance to the route.
     */
    private int mRecentAchievedWaypoint;

    /**
     * Angle between the bearing point and the current heading, in radians; its cosine scales
     * speeds to the component toward the target.
     */
    private double my_angle_arrow;
    private double my_bearing;
    private double my_sin_arrow;
    private double my_cos_arrow;
    private double mDistanceToTarget;
    private double my_route_distance_to_go;
    /**
     * Seconds to the current target, or -1 when unknown.
     */
    private int my_time_remain;
    private double my_vmg;
    private double mCurrentSegmentDistance;

    /**
     * Route length from each route point to the route's last point, built lazily by
     * updateRouteDistances and dropped when the object is edited.
     */
    private double[] my_route_distances;
    private VRBaseObject my_last_trigger_point;

    private boolean my_arrival_alarm_triggered;
    private boolean my_arrival_alarm_silenced;
    /**
     * Route point index at which the user silenced the arrival alarm; triggerAlarm stays quiet
     * while the target index equals it. -1 means none.
     */
    private int my_arrival_alarm_silenced_point;
    /**
     * Set when recalculate has just advanced the target past an achieved point, so silenceAlarm
     * can map the silenced alarm back to that point.
     */
    private boolean my_point_to_next_wpt;
    /**
     * Times of the last played arrival and off-route alarms, used to hold back repeats for 10
     * seconds.
     */
    private long my_time_arrival_alarm;

    private boolean my_xte_alarm_triggered;
    private boolean my_xte_alarm_silenced;
    private long my_time_xte_alarm;

    /**
     * Cleared whenever inputs change; while set, a non-forced recalculate returns at once.
     */
    private boolean my_calculation_valid;

    /**
     * Start of a possible break in milliseconds, or -1 when the user is moving.
     */
    private long startBreakTimeStamp = -1;
    private static double MIN_SPEED_FOR_BREAK_IN_KMH = 0.5;
    private static long MIN_TIME_FOR_BREAK = 2 * 60 * 1000;
    /**
     * Guards the break state in checkBreak.
     */
    private Object lock = new Object();

    private AlarmHandler mAlarmCallback = null;
    private VRGPSPosition my_gps_pos = null;
    private AlarmListener alarmListener;

    private VRCoordinate mBearingPoint = null;

    /**
     * Up to six recent map centres in fake mode; the heading is taken from the oldest to the
     * newest.
     */
    private LinkedList<VRCoordinate> my_last_fake_points = new LinkedList<VRCoordinate>();
    private boolean my_fake_navigate = false;

    private Set<RecalculateListener> mRecalcListeners = new CopyOnWriteArraySet<RecalculateListener>();
    private Set<BreakListener> mBreakListeners = new CopyOnWriteArraySet<BreakListener>();

    /**
     * Restores fake navigation from the user setting; setFakeNavigate ignores it unless the flag
     * file check allows fake navigation.
     */
    private VRNavigator() {
        my_gps_pos = new VRGPSPosition();
        setFakeNavigate(UserSettings.getInstance().getFakeNavIsOn());
    }

    public VRBaseObject getTarget() {
        return mTargetPoint;
    }

    /**
     * Returns the target's position within the navigated route, or -1 without a target or route;
     * for a single route point this is its index in its own route.
     */
    public int getTargetIndex() {
        if (mTargetPoint == null) {
            return -1;
        }
        VRRoute route = getNaviRoute();

        if (route == null || mTargetPoint == null) {
            return -1;
        }

        return route.getIndexOfRoutePoint(mTargetPoint);
    }

    /**
     * Index that VRRoute.getNextInterestingTarget gives for the current target index; -1 when not
     * on a route.
     */
    public int getNextInterestingTargetIndex() {
        if (mRoute == null) {
            return -1;
        }
        return mRoute.getNextInterestingTarget(mRouteTargetPointIndex);
    }


    public int getRouteWaypointIndex() {
        return mRouteTargetPointIndex;
    }

    public int getRecentAchievedIndex() {
        return mRecentAchievedWaypoint;
    }

    public boolean getIsValid() {
        return my_gps_pos.isValid();
    }

    public VRCoordinate getBearingCoordinate() {
        return mBearingPoint;
    }

    // Bearing from the users location to the current bearing point
    public double getBearing() {
        return my_bearing;
    }

    public boolean isFakeNavigate() {
        return my_fake_navigate;
    }


    /**
     * Fake navigation is allowed only when a file named FakeNavigate.txt exists in the main app
     * folder. The answer is cached in the static field after the first check that has a context.
     * Without a context, false is returned without caching, so a later call checks again.
     */
    public boolean isFakeNavigateAllowed() {

        if (fakeNaviAllowed != null) {
            return fakeNaviAllowed.getValue();
        }

        if (VRApplication.getAppContext() == null) {
            return false;
        }

        fakeNaviAllowed = new VRBoolean(false);

        VRAppFolder mainFolder = VRAppFolderManager.getMainDefault(VRApplication.getAppContext());

        if (mainFolder != null) {
            String flagFileName = mainFolder.getPath() + File.separator + "FakeNavigate.txt";

            File f = new File(flagFileName);
            fakeNaviAllowed.setValue(f.exists());
        }


        return fakeNaviAllowed.getValue();
    }


    /**
     * Route point at the next interesting target index, or null when not navigating a route.
     */
    public VRBaseObject getNextNavigationTarget() {
        if (mRoute == null) {
            return null;
        }
        int index = mRoute.getNextInterestingTarget(mRouteTargetPointIndex);
        return mRoute.getRoutePointBlocking(index);
    }

    public VRBaseObject getLastTriggerPoint() {
        return my_last_trigger_point;
    }

    public boolean getArrivalAlarmTriggered() {
        return my_arrival_alarm_triggered;
    }

    /**
     * Newest recorded map centre in fake mode, or null before any has been recorded.
     */
    public VRCoordinate getFakePosition() {
        if (my_last_fake_points == null || my_last_fake_points.size() == 0) {
            return null;
        }

        return my_last_fake_points.getLast();
    }

    public int getFakeBearing() {
        return (int) my_gps_pos.heading();
    }

    public double getAngleArrow() {
        return my_angle_arrow;
    }

    public double getDistanceToNextTargetPoint() {
        return mDistanceToTarget;
    }

    // Older names of the values above, kept for their callers
    public int getIndexOfTargetWaypoint() { return getTargetIndex(); }
    public double getDistanceToNext() { return getDistanceToNextTargetPoint(); }
    public double getDistanceToEnd() { return getDistanceToFinish(); }
    public double getXTE() { return getDistanceToCurrentSegment(); }

    /**
     * Calls made while fake navigation is not allowed change neither the flag nor the stored
     * setting.
     */
    public void setFakeNavigate(boolean on) {
        if (this.isFakeNavigateAllowed()) {
            my_fake_navigate = on;
            UserSettings.getInstance().setFakeNavIsOn(on);
        }
    }


    /**
     * Invalidates every derived figure after the navigated object changes. The target index is
     * pulled back to 0 if the route shrank past it. The cached route distances are dropped so they
     * are rebuilt. Distances and time get -1 to mean unknown, which the getters pass on to
     * callers.
     */
    public void naviObjectEdited() {
        my_calculation_valid = false;
        if (mRoute != null && (mRouteTargetPointIndex < 0 || mRouteTargetPointIndex >= mRoute.getNumberRoutePointsBlocking())) {

            mRouteTargetPointIndex = 0;

        }
        my_route_distances = null;
        my_bearing = -1.0;
        mDistanceToTarget = -1.0;
        my_route_distance_to_go = -1.0;
        my_time_remain = -1;
        my_vmg = 0.0;
        mCurrentSegmentDistance = -1;
    }


    /**
     * Shifts the achieved index so it keeps pointing at the same route point after an insertion
     * before it.
     */
    public void routePointInserted(int routePointIndex) {
        if (routePointIndex < mRecentAchievedWaypoint) mRecentAchievedWaypoint++;
    }


    /**
     * Shifts the achieved index back by the number removed when the removal starts at or before
     * it; for example, removing 2 points at index 3 with achieved index 5 gives 3.
     */
    public void routePointRemoved(int routePointIndex, int no) {
        if (routePointIndex <= mRecentAchievedWaypoint) mRecentAchievedWaypoint -= no;
    }

    private void initNavigating() {
    }

    /**
     * Always clears alarm triggered and silenced state. A different non-null object restarts
     * progress at target index 0 with no point achieved. The same object keeps its progress. null
     * clears the session. In every case naviObjectEdited then invalidates the figures.
     */
    private void setNaviObject(VRBaseObject obj) {

        my_arrival_alarm_silenced = false;
        my_arrival_alarm_silenced_point = -1;
        my_xte_alarm_silenced = false;
        my_arrival_alarm_triggered = false;
        my_xte_alarm_triggered = false;
        my_last_trigger_point = null;

        if (obj != null && obj != my_navi_obj) {

            mRouteTargetPointIndex = 0;
            mRecentAchievedWaypoint = -1;

            my_navi_obj = obj;

            // type 8 is a route
            if (my_navi_obj != null && my_navi_obj.getTypeValue() == 8) {
                mRoute = (VRRoute) my_navi_obj;
                mTargetPoint = null;
            } else {
                mRoute = null;
                mTargetPoint = my_navi_obj;
            }

        } else if (obj == null) {
            my_navi_obj = null;
            mRouteTargetPointIndex = 0;
            mRoute = null;
            mRecentAchievedWaypoint = -1;

            mTargetPoint = null;
        }

        naviObjectEdited();
    }

    public VRBaseObject getNaviObject() {
        return my_navi_obj;
    }

    /**
     * Builds the suffix sums from the last point backwards: for three points with legs of 100 m
     * and 50 m, gls is {150, 50, 0}. A missing point adds 0 for its legs. With fewer than two
     * points the array is left unset.
     */
    private void updateRouteDistances() {
        if (my_navi_obj == null) return;
        if (my_navi_obj.getTypeValue() == 8) {
            mRoute = (VRRoute) my_navi_obj;
            int num = mRoute.getNumberRoutePointsBlocking();
            if (num > 1) {
                double gls[] = new double[num];
                gls[num - 1] = 0;
                double l = 0;
                for (int i = num - 2; i >= 0; i--) {

                    VRBaseObject p0 = mRoute.getRoutePointBlocking(i);
                    VRBaseObject p1 = mRoute.getRoutePointBlocking(i + 1);
                    l += (p0 == null || p1 == null) ? 0 : p0.getCoordinate().distanceTo(p1);
                    gls[i] = l;
                }
                my_route_distances = gls;
            }
        }
    }

    public void setGPSNotValid() {
        my_gps_pos.setValid(false);
    }


    /**
     * Refreshes the stored position and then runs the main calculation. In fake mode the position
     * is the map centre, which is appended only when it differs from the last one, and the heading
     * comes from the spread of stored centres; with one centre the heading is -1, which
     * canDrawArrow treats as no heading. Otherwise the GPS provider is asked for a recent position
     * with 60000L, and the stored position is marked invalid if none is returned.
     */
    public void recalculate(boolean true_bearing, boolean force) {
        VRCoordinate coord = my_gps_pos.getCoordinate();
        LocationStats stats = null;


        if (my_fake_navigate) {
            VRMapView map = VRMapView.getVRMapView();
            VRCoordinate pos = null;
            if (map != null) pos = map.getCenterCoordinate();
            if (pos != null) {
                my_gps_pos.setValid(true);

                if (getFakePosition() == null || !getFakePosition().equals(pos)) {
                    // Removing before adding caps the list at six centres.
                    if (my_last_fake_points.size() > 5) {
                        my_last_fake_points.removeFirst();
                    }
                    my_last_fake_points.addLast(pos);
                }

                if (my_last_fake_points.size() > 1) {
                    double heading = my_last_fake_points.getFirst().getBearingTo(my_last_fake_points.getLast());
                    my_gps_pos.setHeading(heading);
                } else {
                    my_gps_pos.setHeading(-1.0);
                }

                coord = pos;
            }
        } else {
            VRLocationProvider loc = VRLocationProvider.getGpsInstance(VRApplication.getAppContext());
            VRGPSPosition recentPosition = loc.getRecentGpsPosition(60000L);
            stats = loc.getLocationStats();
            if (recentPosition != null) {
                my_gps_pos.set(recentPosition);
            } else {
                my_gps_pos.setValid(false);
            }
        }


        recalculate(true_bearing, force, coord, stats);
    }


    /**
     * Main calculation. It chooses the target point, measures the distance to the route, fires
     * alarms, moves to the next point once one is achieved, and then updates bearing, distances,
     * time, speed and break state before notifying listeners. The valid flag is set before the GPS
     * check, so with invalid GPS a later non-forced call also does nothing until the object is
     * edited or auto-follow is reset.
     */
    public void recalculate(boolean true_bearing, boolean force, VRCoordinate coord, LocationStats stats) {

        if (!force && my_calculation_valid) {
            return;
        }

        UserSettings settings = UserSettings.getInstance();

        VRBaseObject obj = my_navi_obj;
        VRRoute route = mRoute;

        if (obj == null) {
            return;
        }

        my_calculation_valid = true;

        if (!my_gps_pos.isValid()) {
            return;
        }

        if (route != null) {
            double xte_limit = settings.getOffRouteAlarmDistance();
            double dist;
            // With auto-follow the target index is found from the position. Without it, the user's
            // chosen index is kept and only the distance to the segment leading to it is measured.
            if (UserSettings.getInstance().autoFollowRoute()) {
                int numPoints = route.getNumberRoutePointsBlocking();
                int index = mRecentAchievedWaypoint;
                // Clamps the achieved index so index and index + 1 are both route points; for
                // example, with 5 points an achieved index of 4 becomes 3.
                if (index >= numPoints - 1) {
                    index = numPoints - 2;
                }
                if (index < -1) {
                    index = 0;
                }
                // Get distance from coord to the earliest segment that has not yet been achieved
                if (mRecentAchievedWaypoint >= 0) {
                    dist = route.getStats().distanceToRouteSegmentBlocking(coord, index);

                    // The search below starts from the point after the last achieved one.
                    ++index;
                } else {
                    // Coord has not yet achieved waypoint 0
                    VRBaseObject p0 = route.getRoutePointBlocking(0);
                    if (p0 != null) {
                        dist = coord.distanceTo(p0);
                    } else {
                        dist = 0;
                    }
                    index = 0;
                }

                VRBaseObject pn = route.getRoutePointBlocking(index);
                // The user counts as on the way to point index while within a third of the
                // achievement distance of the leg ending there. If index is 1 or less, the
                // distance is measured to the point itself. A NaN distance also fails the test
                // below and starts the search.
                double dn = UserSettings.getInstance().getRouteAchievalDistance() / 3.0;
                double dpn = (pn == null) ? 0 : (index - 1 > 0) ? VRCoordinate.getDistanceToLineSegment(coord, route.getRoutePointBlocking(index - 1).getCoordinate(), pn.getCoordinate()) : pn.getCoordinate().distanceTo(coord);
                if (!(dpn < dn)) {
                    // Coord is not on the way to waypoint 'index': choose the route segment with the
                    // lowest cost, where the cost is the distance to the segment plus a penalty that
                    // grows with the route length after the most recently achieved waypoint
                    // (capped at 40 * dn).

                    // Before waypoint 0 has been achieved, check on which side of waypoint 0 the user is
                    int start_index = 0;
                    if ((mRecentAchievedWaypoint < 0) && (route.getNumberRoutePointsBlocking() > 1)) {
                        VRBaseObject pp = route.getRoutePointBlocking(0);
                        VRBaseObject pn2 = route.getRoutePointBlocking(1);
                        double start_bearing1 = pp.getCoordinate().getBearingToRadians(coord);
                        double start_bearing2 = pp.getCoordinate().getBearingToRadians(pn2.getCoordinate());
                        double start_bearing_limit = Math.PI;
                        // If VRMath.isInArc puts the user's bearing from point 0 within the arc of
                        // width pi around the first leg's bearing turned by a quarter circle,
                        // start_index becomes 1. The loop then keeps point 0 as the target instead
                        // of point 1.
                        boolean start_bearings_ok = VRMath.isInArc(start_bearing1, VRMath.cap_to_0_to_2pi(start_bearing2 + Math.PI / 2.0), start_bearing_limit);
                        if (start_bearings_ok) {
                            start_index = 1;
                        }
                    }

                    double mincost = Double.MAX_VALUE;
                    for (int i = Math.max(0, index - 1); i < numPoints - 1; ++i) {
                        double dq = VRCoordinate.getDistanceToLineSegment(coord, route.getRoutePointBlocking(i).getCoordinate(), route.getRoutePointBlocking(i + 1).getCoordinate());

                        // Penalty grows by dn for each started 100 m of route after the last
                        // achieved point. For example, with an achievement distance of 30 m dn is
                        // 10, and 250 m ahead gives ceil(2.5) * 10 = 30 m added to the segment
                        // distance. The penalty is capped at 400 m.
                        double dqn = (i == mRecentAchievedWaypoint) ? 0.0 : route.getStats().getLengthBetweenBlocking(mRecentAchievedWaypoint + 1, i);
                        double achiev = Math.ceil(dqn / 100.0) * dn;
                        double achiev_limit = Math.min(achiev, 40.0 * dn);
                        double cost = dq + achiev_limit;

                        if (cost < mincost) {
                            index = i + 1;
                            mincost = cost;
                            dist = dq;
                        } else if (achiev_limit > mincost) {
                            break;
                        }

                        if (index == 1 && start_index != 0) index = 0;
                    }
                }

                mRouteTargetPointIndex = index;

            } else {
                dist = route.getStats().distanceToRouteSegmentBlocking(coord, mRouteTargetPointIndex - 1);
            }

            // Kept as the cross-track distance returned by getDistanceToCurrentSegment and
            // compared with the previous leg below.
            mCurrentSegmentDistance = dist;


            // Returning within the off-route limit clears both off-route flags, so a later
            // departure alarms again.
            if (dist > xte_limit) {
                triggerAlarm(false, null, force);
            } else {
                my_xte_alarm_triggered = false;
                my_xte_alarm_silenced = false;
            }

        } else {
            VRIntegerPoint p = obj.getCenterPoint();
            // A non-route object without a usable map position stops the calculation before
            // target, distance and listeners are updated.
            if (p == null || (p.x == 0 && p.y == 0)) {
                return;
            }

            mRouteTargetPointIndex = 0;
            mCurrentSegmentDistance = -1;
        }

        my_point_to_next_wpt = false;

        // Falls back to the navigated object when the route has no point at the index.
        mTargetPoint = (route != null) ? route.getRoutePointBlocking(mRouteTargetPointIndex) : obj;
        if (mTargetPoint == null) {
            mTargetPoint = obj;
        }

        double distance = coord.distanceTo(mTargetPoint);

        // A negative per-point alarm distance means use the user setting.
        int arrival_dist = mTargetPoint.getArrivalAlarmDistance();
        if (arrival_dist < 0) {
            arrival_dist = settings.getArrivalAlarmDistance();
        }

        int ach_dist = settings.getRouteAchievalDistance();

        VRBaseObject trigger_point = mTargetPoint;

        boolean trigger_alarm = (distance <= arrival_dist);
        // A zero alarm distance marks the arrival alarm as snoozed, so reaching the point does not
        // sound it.
        boolean snoozing = (arrival_dist == 0);

        // When auto-follow has just moved the target one step past an interesting point, that
        // point's alarm may still be due. It fires if the user is within the achievement distance
        // of it. It also fires if the point's own alarm radius is larger and the user is within 1
        // m of being as close to the previous leg as to the current one. Such a passed point is
        // snoozed only when its radius is below the achievement distance and the user is already
        // outside it.
        if (UserSettings.getInstance().autoFollowRoute() && (route != null) && !my_xte_alarm_triggered && !trigger_alarm && mRouteTargetPointIndex > mRecentAchievedWaypoint) {
            // Check whether the previous route point is interesting and has just been passed
            VRUserMarkerPoint prev_point = route.getRoutePointBlocking(mRouteTargetPointIndex - 1);
            if ((prev_point != null) && prev_point.isInteresting()) {

                double prev_point_dist = coord.distanceTo(prev_point.getCoordinate());
                //check if has passed next route section(not just user marker point)
                //will use a margin in case of track and route section cross, dist = route section distance - margin
                double crossed_route_section = 1;
                //for case the prev_point_dist >= ach_dist but arr_dist > ach_dist
                double prev_route_section_dist = route.getStats().distanceToRouteSegmentBlocking(coord, mRecentAchievedWaypoint - 1);
                int prev_arrival_dist = prev_point.getArrivalAlarmDistance();

                boolean b2 = (prev_point_dist < ach_dist);
                boolean b3 = (ach_dist < prev_arrival_dist) && (prev_route_section_dist < mCurrentSegmentDistance + crossed_route_section);

                if (b2 || b3) {
                    if (prev_arrival_dist < ach_dist) {
                        snoozing = prev_point_dist >= prev_arrival_dist;
                    }
                    trigger_alarm = true;
                    trigger_point = prev_point;
                }
            }
        }

        // Listeners hear of each arrival point once, as it becomes the trigger point, and only for
        // points that belong to a route.
        if (trigger_alarm && my_last_trigger_point != trigger_point && trigger_point != null && trigger_point.getRoute() != null) {
            getInstance().notifyAlarmTriggered(trigger_point.getPOIID());
        }

        if (trigger_alarm && !snoozing) {
            // A new trigger point on an auto-followed route clears an earlier silence, so each
            // waypoint can sound.
            if (route != null && (UserSettings.getInstance().autoFollowRoute()) && (trigger_point != my_last_trigger_point)) {
                my_arrival_alarm_silenced = false;
            }
            triggerAlarm(true, trigger_point, force);
        } else {
            my_arrival_alarm_triggered = false;
        }

        // See if we yet go to the next target point

        if (distance < ach_dist) {
            // Without auto-follow, off a route, or past its end, the target is never advanced.
            // Standing exactly on it returns early, skipping bearing, distances and listeners.
            if ((route == null) || (mRouteTargetPointIndex > route.getNumberRoutePointsBlocking() - 1) || (!UserSettings.getInstance().autoFollowRoute())) {
                if (distance == 0) {
                    return;
                }
            } else {

                // Marks the target achieved and moves to the next point unless it is the last one.
                // The distance is measured again so all figures below refer to the new target.
                mRecentAchievedWaypoint = mRouteTargetPointIndex;

                if (mRouteTargetPointIndex < route.getNumberRoutePointsBlocking() - 1) {
                    ++mRouteTargetPointIndex;
                }

                my_point_to_next_wpt = true;

                mTargetPoint = route.getRoutePointBlocking(mRouteTargetPointIndex);

                distance = coord.distanceTo(mTargetPoint);
            }
        }

        // Calculate the compass bearing point
        calculateBearingPoint(coord, true_bearing);

        // The distance to go on a route adds the cached length from the target to the end. For
        // example, 40 m to target 1 of the route above gives 40 + 50 = 90 m.
        mDistanceToTarget = distance;
        my_route_distance_to_go = mDistanceToTarget;

        if (route != null && mRouteTargetPointIndex >= 0 && mRouteTargetPointIndex < route.getNumberRoutePointsBlocking()) {
            if (my_route_distances == null) {
                updateRouteDistances();
            }

            if (my_route_distances != null && mRouteTargetPointIndex < my_route_distances.length) {
                double dno = my_route_distances[mRouteTargetPointIndex];
                double dr = my_route_distance_to_go + dno;
                my_route_distance_to_go = dr;
            }
        }

        if (stats != null) {
            my_vmg = stats.calculateVelocityFromStack();
        }

        // Calculate remaining time to target

        if (stats != null) {
            // Only the component of the average velocity toward the bearing point counts; moving
            // away gives v of 0 or below and an unknown time of -1.
            double v = stats.calculateAverageVelocity() * my_cos_arrow;

            if (v > 0) {
                double time = mDistanceToTarget / v;

                // Keeps the later cast to int in range.
                if (time < 2.147483E9) {
                    my_time_remain = (int) time;
                } else {
                    my_time_remain = -1;
                }
            } else {
                my_time_remain = -1;
            }
        } else {
            my_time_remain = -1;
        }

        checkBreak();

        notifyRecalculateListeners();
    }

    /**
     * Calculates the point used for determining the bearing and the arrow angle. When
     * navigating a route this is a point ahead on the route, at most as far as the next
     * interesting point, at about the achievement distance plus twice the deviation from
     * the route (capped at 200m) from the nearest point on the current route segment.
     * Otherwise it is the target itself.
     */
    private void calculateBearingPoint(VRCoordinate coord, boolean true_bearing) {
        // The bearing is measured in radians. When true_bearing is false, my_bearing is converted
        // to degrees, corrected by the magnetic variation and wrapped into 0 to 360. The arrow
        // angle and its sine and cosine are computed before that conversion, so they stay in
        // radians. With no bearing point the bearing is NaN.
        VRCoordinate targetPoint = getBearingPointBetweenNextPoints(coord);
        VRBaseObject targetObject = getTarget();
        if ((targetPoint == null) && (targetObject != null)) {
            targetPoint = targetObject.getCoordinate();
        }

        mBearingPoint = targetPoint;
        if (coord != null && targetPoint != null) {
            my_bearing = coord.getBearingToRadians(targetPoint);
        } else {
            my_bearing = Double.NaN;
        }
        my_angle_arrow = my_bearing - VRMath.degreesToRadians(my_gps_pos.heading());

        my_sin_arrow = Math.sin(my_angle_arrow);
        my_cos_arrow = Math.cos(my_angle_arrow);

        if (true_bearing) {
            return;
        }

        double m = UserSettings.getInstance().getMagneticVariation();
        my_bearing = VRMath.radiansToDegrees(my_bearing);
        my_bearing -= m;

        my_bearing = VRMath.cap_to_0_to_360(my_bearing);

    }

    public VRGPSPosition getUserPos() {
        return my_gps_pos;
    }

    private void notifyStartPossibleBreakToBreakListeners(long backTime) {
        for (BreakListener l : mBreakListeners) {
            l.onBreakPossiblyStarting(backTime);
        }
    }

    private void notifyEndBreakToBreakListeners(long startBreakTime, long duration) {
        for (BreakListener l : mBreakListeners) {
            l.onBreakEnded(startBreakTime, duration);
        }
    }

    public void addBreakListener(BreakListener l) {
        mBreakListeners.add(l);
    }

    /**
     * Detects stops from GPS speed. The first reading below 0.5 km/h records the time and reports
     * a possible break. The first reading at or above it ends the stop, reporting it only if it
     * lasted over 120000 ms; for example, a stop of 180000 ms is reported, while a stop of 60000
     * ms is dropped silently. Either way the start is reset.
     */
    private void checkBreak() {
        synchronized (lock) {
            VRLocationProvider provider = VRLocationProvider.getGpsInstance(VRApplication.getAppContext());
            VRGPSPosition gpsPosition = provider.getRecentGpsPosition(-1L);
            if (gpsPosition == null) {
                return;
            }

            double mSpeed = gpsPosition.speedInKph();

            if (mSpeed < MIN_SPEED_FOR_BREAK_IN_KMH && startBreakTimeStamp == -1) {
                startBreakTimeStamp = System.currentTimeMillis();
                notifyStartPossibleBreakToBreakListeners(startBreakTimeStamp);
            } else if (mSpeed >= MIN_SPEED_FOR_BREAK_IN_KMH && startBreakTimeStamp != -1) {
                long breakTimeStamp = System.currentTimeMillis();
                long breakDuration = breakTimeStamp - startBreakTimeStamp;
                if (breakDuration > MIN_TIME_FOR_BREAK) {
                    notifyEndBreakToBreakListeners(startBreakTimeStamp, breakDuration);
                }
                startBreakTimeStamp = -1;
            }
        }
    }

    /**
     * Aims ahead along the route instead of at a plain target point. The look-ahead is twice the
     * distance from the leg plus the achievement distance, capped at 200 m, measured from the
     * nearest point on the current leg. For example, 20 m off the leg with a 30 m achievement
     * distance gives 70 m. With 40 m left to the target and a next leg of 60 m, 30 m remain, so
     * percent 0.5 is passed to getPointBetween. The walk stops early at an interesting point or
     * the route's end.
     */
    private VRCoordinate getBearingPointBetweenNextPoints(VRCoordinate coord) {
        VRRoute tempRoute = mRoute;
        int tempTargetIndex = getTargetIndex();
        VRCoordinate startPointCoord = null;
        if (tempRoute == null) {
            return null;
        }
        VRBaseObject tempTarget = getTarget();
        if (tempTarget == null) {
            return null;
        }
        VRCoordinate targetPointCoord = tempTarget.getCoordinate();
        if (coord == null) {
            coord = tempTarget.getCoordinate();
        }
        if (tempTarget.isInteresting()) {
            return targetPointCoord;
        }
        // The target is the last point of the route
        if (tempRoute.getIndexOfRoutePoint(tempTarget) == tempRoute.getNumberRoutePointsBlocking() - 1) {
            return targetPointCoord;
        }
        if (tempTargetIndex > 0) {
            VRBaseObject startPoint = tempRoute.getRoutePointBlocking(tempTargetIndex - 1);
            if (startPoint != null) {
                startPointCoord = startPoint.getCoordinate();
            }
        }
        UserSettings instance = UserSettings.getInstance();
        int achievalDistance = instance.getRouteAchievalDistance();

        if (startPointCoord == null) {
            return targetPointCoord;
        }

        //Locate the nearest point to coord in the corridor created by startPointCoord -> targetPointCoord
        VRCoordinate nearestPoint = VRCoordinate.getNearestCoordinateBetweenTwoCoordiates(coord, startPointCoord, targetPointCoord);
        double sum = 2 * nearestPoint.distanceTo(coord) + achievalDistance;
        sum = Math.min(200, sum);
        double distance = nearestPoint.distanceTo(targetPointCoord);
        int count = tempTargetIndex;
        while (true) {
            count++;
            if (count >= tempRoute.getNumberRoutePointsBlocking()) {
                return targetPointCoord;
            }
            VRBaseObject nextRoute = tempRoute.getRoutePointBlocking(count);
            if (nextRoute == null) {
                // Missing route points are skipped, and the next index is tried.
                continue;
            }
            VRCoordinate nextRouteCoord = nextRoute.getCoordinate();
            double distance_to_target = nextRouteCoord.distanceTo(targetPointCoord);
            double total_dist = distance + distance_to_target;
            if (total_dist > sum) {
                double d_short = sum - distance;
                double percent = d_short / distance_to_target;
                percent = Math.max(0, Math.min(1, percent));
                VRCoordinate pointBetween = VRCoordinate.getPointBetween(targetPointCoord, nextRouteCoord, percent);
                return pointBetween;
            }
            if (nextRoute.isInteresting()) {
                return nextRouteCoord;
            }
            //to check next point
            targetPointCoord = nextRouteCoord;
            distance = total_dist;
        }
    }

    /**
     * A negative heading means none is known, as in fake mode with one stored centre, so the
     * direction arrow cannot be aimed.
     */
    public boolean canDrawArrow() {
        if (my_navi_obj == null) {
            return false;
        }

        if (mTargetPoint == null) {
            return false;
        }

        if (my_gps_pos.heading() < 0.0) {
            return false;
        }

        return true;
    }


    /**
     * Sets the triggered flag before any early return, so silenceAlarm and eitherAlarmTriggered
     * see the alarm even when nothing sounds. The arrival alarm stays quiet in several cases: it
     * is disabled and the point has no description, it was silenced, it was silenced for this
     * target index, or the point is not interesting. The off-route alarm stays quiet if it is
     * disabled or silenced. A sound plays at most once per 10 seconds per alarm type.
     */
    public void triggerAlarm(boolean arrival_alarm, VRBaseObject trigger_point, boolean force) {
        if (arrival_alarm) {
            my_arrival_alarm_triggered = true;
        } else {
            my_xte_alarm_triggered = true;
        }

        UserSettings set = UserSettings.getInstance();

        boolean allow_local_arrival_alarm = alarmEnabled(true);
        boolean allow_local_xte_alarm = alarmEnabled(false);

        VRBaseObject previous_trigger_point = my_last_trigger_point;

        if (arrival_alarm) {
            my_last_trigger_point = trigger_point;
        }

        // On a route, a point with a non-empty description counts as having a clip, which lets it
        // through even when arrival alarms are disabled.
        boolean audioClip = (mRoute != null && trigger_point != null && trigger_point.getDescription() != null && trigger_point.getDescription().length() > 0);

        if (arrival_alarm && !allow_local_arrival_alarm && !audioClip) {
            return;
        } else if (!arrival_alarm && !allow_local_xte_alarm) {
            return;
        } else if (arrival_alarm && my_arrival_alarm_silenced) {
            return;
        } else if (!arrival_alarm && my_xte_alarm_silenced) {
            return;
        } else if (arrival_alarm && mRoute != null && my_arrival_alarm_silenced_point == mRouteTargetPointIndex) {
            return;
        } else if (arrival_alarm && trigger_point != null && (!trigger_point.isInteresting())) {
            return;
        }

        boolean mediaLinkPlayed = false;

        // Media links are tried only the first time a point triggers.
        if (arrival_alarm && trigger_point != previous_trigger_point && audioClip && mAlarmCallback != null) {

            mediaLinkPlayed = mAlarmCallback.findAndPlayMediaLink(trigger_point)[0];

        }

        boolean play = true;

        long now = System.currentTimeMillis();

        if (arrival_alarm) {
            // The stored times start at 0, so the first alarm of each type always plays; for
            // example, a repeat 4 s later is held back, and one 11 s later plays.
            if (now - my_time_arrival_alarm > 10000) {
                my_time_arrival_alarm = now;
            } else {
                play = false;
            }
        } else if (!arrival_alarm) {
            if (now - my_time_xte_alarm > 10000) {
                my_time_xte_alarm = now;
            } else {
                play = false;
            }
        }

        if (play) {
            if (arrival_alarm) {

                if (mAlarmCallback != null) {
                    String notificationText = null;
                    String ticker;
                    String audioAvailableString = null;
                    String arrivedWaypointName = null;
                    String arrivedWaypointDescription = null;

                    if (allow_local_arrival_alarm) {
                        showAlarmToast(ALARM_TYPE_ARRIVAL);
                    }


                    if (mRoute != null) {
                        ticker = VRStringTable.loadResourceString(R.string.navigation_notification_waypoint_arrived);

                        arrivedWaypointDescription = MiscUtils.getTextOnlyFromHTML(trigger_point.getDescription());
                        // Strips the play-link text from the description; an empty remainder
                        // counts as no description.
                        arrivedWaypointDescription = arrivedWaypointDescription.replace("Click here to play", "").trim();
                        if (arrivedWaypointDescription.length() == 0) {
                            arrivedWaypointDescription = null;
                        }
                        if (mediaLinkPlayed) {
                            audioAvailableString = VRStringTable.loadResourceString(R.string.navigation_notification_audio_available);
                        } else if (arrivedWaypointDescription != null) {
                            audioAvailableString = VRStringTable.loadResourceString(R.string.navigation_notification_description_available);
                        }

                        if (trigger_point.getName() != null && trigger_point.getName().length() > 0) {
                            notificationText = trigger_point.getName();
                            arrivedWaypointName = trigger_point.getName();
                        }

                    } else {
                        ticker = VRStringTable.loadResourceString(R.string.notification_alarm_arrived);
                    }

                    mAlarmCallback.playStandardAlarmForNavigation(true, set.getArrivalAlarmSound(), ticker, notificationText, audioAvailableString, arrivedWaypointName, arrivedWaypointDescription);
                }

            } else {
                if (mAlarmCallback != null) {
                    showAlarmToast(ALARM_TYPE_OFF_ROUTE);
                    mAlarmCallback.playStandardAlarmForNavigation(false, set.getOffRouteAlarmSound(), VRStringTable.loadResourceString(R.string.notification_alarm_exceeded_XTElimit), null, null, null, null);
                }
            }
        }

        // After a media link plays, or when arrival alarms are disabled, the alarm is silenced
        // without stopping sound already started.
        if (mediaLinkPlayed || (arrival_alarm && !allow_local_arrival_alarm))
            silenceAlarm(false);

    }

    /**
     * Records which route point was silenced so the arrival alarm for it is not repeated. If the
     * target has just advanced, the previous index is used. If the last trigger point lies one
     * further back, as when a passed point fired, the index is moved back again. cancelRecord also
     * stops the sound playing.
     */
    public void silenceAlarm(boolean cancelRecord) {

        if (my_arrival_alarm_triggered) {
            my_arrival_alarm_silenced = true;
            if (mRoute != null) {
                my_arrival_alarm_silenced_point = my_point_to_next_wpt ? mRouteTargetPointIndex - 1 : mRouteTargetPointIndex;
                if (my_last_trigger_point != null
                        && mRoute.getRoutePointBlocking(my_arrival_alarm_silenced_point) != my_last_trigger_point
                        && mRoute.getRoutePointBlocking(my_arrival_alarm_silenced_point - 1) == my_last_trigger_point) {
                    my_arrival_alarm_silenced_point--;
                }
            } else {
                my_arrival_alarm_silenced_point = -1;
            }
        }

        if (my_xte_alarm_triggered) {
            my_xte_alarm_silenced = true;
        }

        if (mAlarmCallback != null && cancelRecord) {

            mAlarmCallback.stopStandardAlarm();
        }
    }


    /**
     * Bit 1 of the alarm flags enables arrival alarms and bit 2 enables off-route alarms; for
     * example, flags of 3 enable both.
     */
    private boolean alarmEnabled(boolean arrival) {
        int f = (arrival) ? 1 : 2;
        UserSettings set = UserSettings.getInstance();
        return ((set.getAlarmFlags() & f) != 0);
    }

    /**
     * True only for an alarm that has fired, is not silenced and is enabled in the settings.
     */
    public boolean eitherAlarmTriggered() {
        if (my_arrival_alarm_triggered && !my_arrival_alarm_silenced) {
            if (alarmEnabled(true)) return true;
        }

        if (my_xte_alarm_triggered && !my_xte_alarm_silenced) {
            if (alarmEnabled(false)) return true;
        }

        return false;
    }

    public boolean isARoute() {
        return getNaviRoute() != null;
    }

    /**
     * When a single route point is navigated, returns the route that point belongs to.
     */
    public VRRoute getNaviRoute() {
        if (mRoute != null) {
            return mRoute;
        }

        // type 7 is a route point
        if (my_navi_obj != null && my_navi_obj.getTypeValue() == 7) {
            VRUserMarkerPoint p = (VRUserMarkerPoint) my_navi_obj;
            return p.getRoute();
        }

        return null;
    }

    /**
     * On a route this includes the remaining route length; otherwise it is the distance to the
     * single target.
     */
    public double getDistanceToFinish() {
        if (mRoute != null) {
            return my_route_distance_to_go;
        } else {
            return mDistanceToTarget;
        }
    }

    public double getDistanceToNextPointVisible() {
        return getDistanceToNextPointVisible(null);
    }

    /**
     * Without a point, adds the route length from the current target index to the next interesting
     * index to the distance already computed. With a point, the distance from that point to the
     * target's centre is measured by VRCoordConvertor in metres instead. A missing target route
     * point gives -1.
     */
    public double getDistanceToNextPointVisible(VRIntegerPoint coord) {
        VRRoute route = mRoute;

        if (coord == null) {
            if (route != null) {
                int index = route.getNextInterestingTarget(getRouteWaypointIndex());
                double my_distances = route.getStats().getLengthBetweenBlocking(getRouteWaypointIndex(), index);
                return mDistanceToTarget + my_distances;
            } else {
                return mDistanceToTarget;
            }
        } else {
            if (route != null) {
                int index = route.getNextInterestingTarget(getRouteWaypointIndex());
                double my_distances = route.getStats().getLengthBetweenBlocking(getRouteWaypointIndex(), index);
                VRBaseObject point_to_next = route.getRoutePointBlocking(getRouteWaypointIndex());
                if (point_to_next == null) {
                    return -1.0;
                }
                return VRCoordConvertor.getConvertor().distanceBetweenPointsMetres(coord, point_to_next.getCenterPoint()) + my_distances;
            } else {
                return VRCoordConvertor.getConvertor().distanceBetweenPointsMetres(coord, mTargetPoint.getCenterPoint());
            }
        }
    }

    /**
     * Route name while navigating a route, otherwise the target's name.
     */
    public String getNameEnd() {
        VRBaseObject obj = mRoute;

        if (obj != null) {
            return obj.getName();
        } else {
            return getNameNext();
        }
    }

    /**
     * On a route this names the next interesting point rather than the immediate target.
     */
    public String getNameNext() {
        VRBaseObject next_pt = mTargetPoint;
        VRRoute route = mRoute;

        if (next_pt != null) {
            if (route == null) {
                return next_pt.getName();
            } else {
                int index = route.getNextInterestingTarget(getRouteWaypointIndex());
                VRBaseObject point_to_next = route.getRoutePointBlocking(index);

                if (point_to_next != null) {
                    return point_to_next.getName();
                }
            }
        }
        return null;
    }

    /**
     * Converts the stored seconds to milliseconds; an unknown -1 becomes -1000.
     */
    public long getTimeToNext() {
        return (long) my_time_remain * 1000;
    }

    /**
     * Same velocity projection as in recalculate, but over the whole remaining distance; seconds
     * are truncated before conversion to milliseconds, and -1 means unknown.
     */
    public long getTimeToEnd(LocationStats stats) {
        if (stats == null) {
            return -1;
        }

        double total = getDistanceToFinish();

        long remain = -1;

        double v = stats.calculateAverageVelocity() * my_cos_arrow;

        if (v > 0) {
            double time = total / v;

            if (time < 2.147483E9) {
                remain = (long) time * 1000;
            }
        }
        return remain;
    }

    public double getVMG() {
        return (my_vmg * my_cos_arrow) * 3.6; // From m/s to kph
    }

    /**
     * These three checks require a navigated object that has a route; the first one also requires
     * auto-follow to be off, and the other two require it to be on.
     */
    public boolean canSwitchAutoFollowOn() {
        if (UserSettings.getInstance().autoFollowRoute()) {
            return false;
        }
        VRBaseObject obj = my_navi_obj;
        if (obj == null) {
            return false;
        }
        VRRoute actual_route = obj.getRoute();
        if (actual_route == null) return false;
        return true;
    }

    public boolean canSwitchAutoFollowOff() {
        if (!UserSettings.getInstance().autoFollowRoute()) {
            return false;
        }
        VRBaseObject obj = my_navi_obj;
        if (obj == null) {
            return false;
        }
        VRRoute actual_route = obj.getRoute();
        if (actual_route == null) return false;

        return true;
    }

    public boolean canResetAutoFollow() {
        if (!UserSettings.getInstance().autoFollowRoute()) {
            return false;
        }
        VRBaseObject obj = my_navi_obj;
        if (obj == null) {
            return false;
        }
        VRRoute actual_route = obj.getRoute();
        if (actual_route == null) return false;

        return true;
    }

    /**
     * Forgets all progress and alarm state so the next recalculate works out the target from the
     * position again.
     */
    public void resetAutoFollow() {
        mRecentAchievedWaypoint = -1;
        my_arrival_alarm_silenced = false;
        my_arrival_alarm_silenced_point = -1;
        my_xte_alarm_silenced = false;
        my_arrival_alarm_triggered = false;
        my_xte_alarm_triggered = false;
        my_last_trigger_point = null;
        mTargetPoint = null;

        my_calculation_valid = false;
    }

    /**
     * On a route, a step is possible when the step target lies beyond the current target index.
     * For a single route point, it is possible when the point is not the last in its route.
     */
    public boolean canStepTgtForward() {
        if (mRoute != null) {
            int nextStepTgt = getStepForwardTargetOnRoute();
            if ((nextStepTgt > -1) && (nextStepTgt > mRouteTargetPointIndex)) {
                return true;
            }
        } else {
            VRBaseObject obj = my_navi_obj;
            if (obj == null) return false;
            VRRoute route = obj.getRoute();
            if (route == null) return false;

            if (my_navi_obj.getTypeValue() == 7) {
                VRUserMarkerPoint point = (VRUserMarkerPoint) my_navi_obj;

                int index = route.findPointInRoute(point);

                if (index >= 0) {
                    if (index >= route.getNumberRoutePointsBlocking() - 1) {
                        return false;
                    }

                    //then it's possible
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With auto-follow, only the achieved index is moved, to the interesting point before the step
     * target, and the next recalculate picks the target from there. Without auto-follow the target
     * index is set directly. For a single route point, navigation switches to the next point of
     * its route.
     */
    public void stepTgtForward() {
        if (mRoute != null) {
            int nextStepTgt = getStepForwardTargetOnRoute();

            if (nextStepTgt > 0) {
                if (UserSettings.getInstance().autoFollowRoute()) {
                    mRecentAchievedWaypoint = mRoute.getPreviousInterestingTarget(nextStepTgt - 1);
                } else {
                    mRouteTargetPointIndex = nextStepTgt;
                }
            }
        } else {
            VRBaseObject obj = my_navi_obj;
            if (obj == null) return;
            VRRoute route = obj.getRoute();
            if (route == null || my_navi_obj.getTypeValue() != 7) {
                return;
            }
            VRUserMarkerPoint point = (VRUserMarkerPoint) my_navi_obj;
            int index = route.findPointInRoute(point);

            if (index >= 0) {
                index++;
                VRUserMarkerPoint next = route.getRoutePointBlocking(index);
                if (next != null) setNaviObject(next);
            }
        }
    }

    /**
     * Interesting point after the next interesting one, found from the current target index.
     */
    private int getStepForwardTargetOnRoute() {
        int nri = getNextInterestingTargetIndex();
        return mRoute.getNextInterestingTarget(nri + 1);
    }

    /**
     * Mirror of canStepTgtForward: the step target must lie before the current index, or a single
     * route point must not be the first.
     */
    public boolean canStepTgtBack() {
        if (mRoute != null) {
            int nextStepTgt = getStepBackwardTargetOnRoute();
            if ((nextStepTgt > -1) && (nextStepTgt < mRouteTargetPointIndex)) {
                return true;
            }
        } else {
            VRBaseObject obj = my_navi_obj;
            if (obj == null) return false;
            VRRoute route = obj.getRoute();
            if (route == null) return false;

            if (my_navi_obj.getTypeValue() == 7) {
                VRUserMarkerPoint point = (VRUserMarkerPoint) my_navi_obj;

                int index = route.findPointInRoute(point);

                if (index >= 0) {
                    if (index <= 0) {
                        return false;
                    }
                    //then it's possible
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With auto-follow both indices are moved, and stepping back to point 0 marks nothing
     * achieved. Without auto-follow only the target index is moved.
     */
    public void stepTgtBack() {
        if (mRoute != null) {
            int nextStepTgt = getStepBackwardTargetOnRoute();
            if (nextStepTgt > -1) {
                if (UserSettings.getInstance().autoFollowRoute()) {
                    if (nextStepTgt > 0) {
                        mRecentAchievedWaypoint = mRoute.getPreviousInterestingTarget(nextStepTgt - 1);
                    } else {
                        mRecentAchievedWaypoint = -1;
                    }
                    mRouteTargetPointIndex = nextStepTgt;
                } else {
                    mRouteTargetPointIndex = nextStepTgt;
                }
            }
        } else {
            VRBaseObject obj = my_navi_obj;
            if (obj == null) return;
            VRRoute route = obj.getRoute();
            if (route == null || my_navi_obj.getTypeValue() != 7) {
                return;
            }
            VRUserMarkerPoint point = (VRUserMarkerPoint) my_navi_obj;
            int index = route.findPointInRoute(point);

            if (index >= 0) {
                index--;
                VRUserMarkerPoint next = route.getRoutePointBlocking(index);
                if (next != null) setNaviObject(next);
            }
        }
    }

    /**
     * Interesting point before the next interesting one, found from the current target index.
     */
    private int getStepBackwardTargetOnRoute() {
        int index = getNextInterestingTargetIndex();

        int ind = mRoute.getPreviousInterestingTarget(index - 1);

        return ind;
    }


    public void setAlarmListener(AlarmListener al) {
        alarmListener = al;
    }

    @Deprecated
    public void addRecalculateListener(RecalculateListener l) {
        mRecalcListeners.add(l);
    }

    @Deprecated
    public void removeRecalculateListener(RecalculateListener l) {
        mRecalcListeners.remove(l);
    }

    public Observable getNavigationStateObservable() {
        return mNavigationStateObservable.asObservable();
    }

    public Observable<Integer> getArrivalAlarmObservable() {
        return mNavigationAlarmObservable.asObservable();
    }

    private void showAlarmToast(int toastType) {
        if (alarmListener != null) {
            alarmListener.showToast(toastType);
        }
    }

    /**
     * A failing listener is logged, so the others and the observable still get the event.
     */
    public void notifyRecalculateListeners() {

        for (RecalculateListener l : mRecalcListeners) {
            try {
                l.navigationStateRecalculated();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mNavigationStateObservable.onNext(null);
    }

    /**
     * Unlike notifyRecalculateListeners, listener exceptions here are dropped without logging.
     */
    public void notifyAlarmTriggered(int alarmPoiId) {

        for (RecalculateListener l : mRecalcListeners) {
            try {
                l.alarmTriggered(alarmPoiId);
            } catch (Exception e) {
                // ignored
            }
        }

        mNavigationAlarmObservable.onNext(alarmPoiId);
    }

    public void setAlarmHandler(AlarmHandler obj) {
        mAlarmCallback = obj;
    }

    /**
     * Stops navigation.
     */
    public void stopNavigating() {
        if (getNaviObject() != null) {
            VRMapView mapView = VRMapView.getVRMapView();
            if (mapView != null) {
                if ((mapView.getSelectedObject() == getNaviObject())
                        || (mapView.getSelectedObject() == getNaviObject().getRoute())) {
                    mapView.unselect();
                }
            }
        }
        setNaviObject(null);
        resetAutoFollow();
        silenceAlarm(true);
        VRApplication.getGps().disconnectGPSIfNotNeeded();

        notifyRecalculateListeners();

        MapLockState.getInstance().setMapLockMode(false);
    }


    /**
     * Ends any current session first, so a refused object leaves nothing being navigated. No
     * recalculation runs here; the object change leaves the figures invalid for the next
     * recalculate.
     */
    public boolean navigateTo(VRBaseObject obj) {

        if (isNavigating()) {
            stopNavigating();
        }

        if (VRObjectEditor.canNavigateTo(obj)) {
            initNavigating();

            MapLockState.getInstance().setMapLockMode(true);

            setNaviObject(obj);

            notifyRecalculateListeners();

            return true;
        }

        return false;
    }


    /**
     * Navigates along the route of an object (the object itself if it is a route)
     *
     * @return true if navigation along the route was started
     */
    public boolean navigateAlong(VRBaseObject obj) {

        if (isNavigating()) {
            stopNavigating();
        }

        final VRRoute route = VRObjectEditor.getRoute(obj);
        if (route != null) {
            VRMapView mapView = VRMapView.getVRMapView();
            if (mapView == null) {
                return false;
            }
            initNavigating();

            if (route.isHidden()) {
                route.setHidden(false);
                VRObjectPersistenceController.getObjectPersistenceController().saveObject(route, true);
            }

            UserSettings.getInstance().setAutoFollowRoute(true);
            MapLockState.getInstance().setMapLockMode(true);

            setNaviObject(route);

            resetAutoFollow();
            recalculate(false, true);

            notifyRecalculateListeners();

            if (!VRRecordTrackControllerKeeper.isRecording()) {
                VRRecordTrackController recordController = VRRecordTrackControllerKeeper.getInstance();
                if (recordController != null) {
                    recordController.startRecording(true, route.getPOIID()).subscribe(new Action1<VRTrack>() {
                        @Override
                        public void call(VRTrack track) {
                            if (track != null) {
                                // Replaces the %@ placeholder in the default track name with the
                                // route name, or with nothing if the route has no name.
                                track.setName(VRApplication.getAppContext().getString(R.string.tracks_defaultname_followroute).replace("%@", route.getName() == null ? "" : route.getName()));
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    });
                } else {
                    UserSettings.getInstance().setRecordingATrack(true);
                    VRLocationDrivenService.startIfNot();
                }
            }

            mapView.requestDraw();
            return true;
        }
        return false;
    }

    public boolean isNavigating() {
        return my_navi_obj != null;
    }

    public double getDistanceToCurrentSegment() {
        return mCurrentSegmentDistance;
    }

    /**
     * The route while on one, otherwise the single target point.
     */
    public VRBaseObject getBaseObjectToNav() {
        if (mRoute != null) {
            return mRoute;
        } else {
            return mTargetPoint;
        }
    }
}
