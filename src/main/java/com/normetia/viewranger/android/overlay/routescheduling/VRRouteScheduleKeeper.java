/*
 * Keeps the app-wide planned schedule (preSchedule) and the schedule refreshed during navigation
 * (currentSchedule), and tells registered listeners when either changes. Each is discarded
 * whenever validForRoute rejects the navigator's current route, checked on every get and set. New
 * schedules are computed asynchronously from the last GPS fix, or the map centre under fake
 * navigation, through VRRouteSchedule.getScheduleForRoute, and results are stored from a
 * background thread. As a navigator listener, it adds finished break durations to the current
 * schedule and refreshes that schedule after navigation recalculations.
 */
package com.normetia.viewranger.android.overlay.routescheduling;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRRoute;

import java.util.List;
import java.util.WeakHashMap;

import org.osito.androidpromise.deferred.Deferred;
import org.osito.androidpromise.deferred.Promise;
import org.osito.androidpromise.deferred.Task;

public class VRRouteScheduleKeeper implements BreakListener, VRNavigator.RecalculateListener {
    private static VRRouteScheduleKeeper sInstance = null;
    /**
     * Schedule computed before or at the start of navigation. Its presence gates recalculation and
     * break handling.
     */
    VRRouteSchedule preSchedule = null;
    /**
     * Schedule kept up to date while navigating; it is recomputed from the current position.
     */
    VRRouteSchedule currentSchedule = null;

    /**
     * Listeners are weak keys, so registering does not keep a listener alive, and a collected
     * listener simply stops being notified.
     */
    private WeakHashMap<VRRouteScheduleListener, Void> mListeners = new WeakHashMap<VRRouteScheduleListener, Void>();

    public static VRRouteScheduleKeeper getInstance() {
        if (sInstance != null) return sInstance;

        // Creation is checked again under the class lock so that two first callers share one
        // instance.
        synchronized (VRRouteScheduleKeeper.class) {
            if(sInstance == null) {
                sInstance = new VRRouteScheduleKeeper();
            }
        }
        return sInstance;
    }

    /**
     * Each instance registers itself with the navigator for break and recalculation events.
     */
    public VRRouteScheduleKeeper() {
        VRNavigator.getInstance().addBreakListener(this);
        VRNavigator.getInstance().addRecalculateListener(this);
    }

    /**
     * Clears preSchedule when it no longer fits the navigator's current route, including when that
     * route has changed.
     */
    private void checkPreScheduleValidity() {
        VRRouteSchedule sch = preSchedule;
        if (sch != null) {
            VRRoute route = VRNavigator.getInstance().getNaviRoute();
            boolean valid = sch.validForRoute(route);
            if (!valid) {
                preSchedule = null;
            }
        }
    }

    private void checkCurrentScheduleValidity() {
        VRRouteSchedule sch = currentSchedule;
        if (sch != null) {
            VRRoute route = VRNavigator.getInstance().getNaviRoute();
            boolean valid = sch.validForRoute(route);
            if (!valid) {
                currentSchedule = null;
            }
        }
    }

    /**
     * Only acts once a planned schedule exists. It recomputes when there is no current schedule,
     * or when the current one is more than 60000 ms old and its goal is not yet reached. With no
     * current schedule it plans from waypoint 0; otherwise reCalculateSchedule keeps the earlier
     * times for passed waypoints. A null promise, which means no GPS fix outside fake navigation,
     * leaves things unchanged. The callback runs later and outside this lock.
     */
    public synchronized void reCalculateCurrentScheduleIfNeccessary() {
        if (preSchedule != null) {
            checkCurrentScheduleValidity();
            final VRRouteSchedule sch = currentSchedule;
            System.out.println("devSample reCalculateCurrentScheduleIfNeccessary " + (sch==null));
            if (sch == null || (System.currentTimeMillis() - sch.getTimeStamp() > 60000
                    && !sch.isGoalReached())) {
                Promise<VRRouteSchedule> s;
                if (sch == null) {
                    s = calculateSchedule(VRNavigator.getInstance().getNaviRoute(), preSchedule.getScheduleParameters());
                } else {
                    s = reCalculateSchedule(sch);
                }

                if (s != null) {
                    s.thenOnBackgroundThread(new Task<VRRouteSchedule>() {
                        @Override
                        public void run(VRRouteSchedule newSchedule) {
                            currentSchedule = newSchedule;
                            // The route may have changed while the calculation ran, so the fresh
                            // result is validated before listeners hear about it.
                            checkCurrentScheduleValidity();

                            notifyListenersOfCurrentScheduleChange();
                        }
                    });
                }
            }
        }
    }

    /**
     * Validity is rechecked on every read, so callers may receive null after a route change.
     */
    public VRRouteSchedule getCurrentSchedule() {
        checkCurrentScheduleValidity();
        return currentSchedule;
    }

    public VRRouteSchedule getPreSchedule() {
        checkPreScheduleValidity();
        return preSchedule;
    }

    public void setCurrentSchedule(VRRouteSchedule schedule) {
        currentSchedule = schedule;
        checkCurrentScheduleValidity();
        notifyListenersOfCurrentScheduleChange();
    }

    public void setPreSchedule(VRRouteSchedule schedule) {
        preSchedule = schedule;
        checkPreScheduleValidity();
        notifyListenersOfPreScheduleChange();
    }

    /**
     * Plans from the navigator's target waypoint. preSchedule is cleared immediately if there is
     * no route, or no GPS fix outside fake navigation. Otherwise the old value stays until the
     * background result replaces it, which is stored without a route check.
     */
    public void calculatePreSchedule() {
        VRRoute route = VRNavigator.getInstance().getNaviRoute();
        if (route == null) {
            preSchedule = null;
            return;
        }

        long startTime = System.currentTimeMillis();
        int nextWaypointIndex = VRNavigator.getInstance().getIndexOfTargetWaypoint();
        VRGPSPosition gpsPosition = VRApplication.getGps().getLastGPSPosition();
        if (gpsPosition == null && !VRNavigator.getInstance().isFakeNavigate()) {
            preSchedule = null;
            return;
        }
        VRIntegerPoint startPoint;
        if (VRNavigator.getInstance().isFakeNavigate()) {
            startPoint = VRMapViewState.getMapsLastCenter();
        } else {
            short country = VRMapDocument.getDocument().getCountry();
            // The GPS fix is converted to grid easting and northing for the document's country.
            startPoint = new VRIntegerPoint(gpsPosition.easting(country), gpsPosition.northing(country));
        }


        Promise<VRRouteSchedule> schedulePromise = VRRouteSchedule.getScheduleForRoute(startPoint, startTime,
                route, nextWaypointIndex,
                VRRouteSchedule.ScheduleParameters.createFromConfig());

        if (schedulePromise != null) {
            schedulePromise.thenOnBackgroundThread(new Task<VRRouteSchedule>() {
                @Override
                public void run(VRRouteSchedule data) {
                    preSchedule = data;
                    notifyListenersOfPreScheduleChange();
                }
            });
        }
    }

    /**
     * Plans the whole route from waypoint 0 starting now. Returns null when there is no GPS fix
     * outside fake navigation.
     */
    public static Promise<VRRouteSchedule> calculateSchedule(VRRoute route, VRRouteSchedule.ScheduleParameters scheduleParams) {
        short country = VRMapDocument.getDocument().getCountry();
        long startTime = System.currentTimeMillis();
        int nextWaypointIndex = 0;

        VRGPSPosition gpsPosition = VRApplication.getGps().getLastGPSPosition();
        if (gpsPosition == null && !VRNavigator.getInstance().isFakeNavigate()) {
            return null;
        }

        VRIntegerPoint startPoint;
        if (VRNavigator.getInstance().isFakeNavigate()) {
            startPoint = VRMapViewState.getMapsLastCenter();
        } else {
            startPoint = new VRIntegerPoint(gpsPosition.easting(country), gpsPosition.northing(country));
        }

        Promise<VRRouteSchedule> promise = VRRouteSchedule.getScheduleForRoute(startPoint, startTime,
                route, nextWaypointIndex,
                scheduleParams);
        return promise;
    }


    /**
     * Computes a fresh schedule from the current position to the target waypoint, then merges it
     * into a copy of the old points. With target 2 and five old points, old entries 2, 3 and 4
     * take the new times of entries 0, 1 and 2, while entries 0 and 1 keep their old times. The
     * merged list is set on the new schedule, and the Deferred resolves with it.
     */
    public static Promise<VRRouteSchedule> reCalculateSchedule(final VRRouteSchedule schedule) {
        long startTime = System.currentTimeMillis();
        final int nextWaypointIndex = VRNavigator.getInstance().getIndexOfTargetWaypoint();
        VRGPSPosition gpsPosition = VRApplication.getGps().getLastGPSPosition();
        if (gpsPosition == null && !VRNavigator.getInstance().isFakeNavigate()) {
            return null;
        }
        VRIntegerPoint startPoint;

        if (VRNavigator.getInstance().isFakeNavigate()) {
            startPoint = VRMapViewState.getMapsLastCenter();
        } else {
            short country = VRMapDocument.getDocument().getCountry();
            startPoint = new VRIntegerPoint(gpsPosition.easting(country), gpsPosition.northing(country));
        }

        final Deferred<VRRouteSchedule> promise = Deferred.newDeferred();

        VRRouteSchedule.getScheduleForRoute(startPoint, startTime,
                VRNavigator.getInstance().getNaviRoute(), nextWaypointIndex,
                schedule.getScheduleParameters())
                 .thenOnBackgroundThread(new Task<VRRouteSchedule>() {
                     @Override
                     public void run(VRRouteSchedule newSchedule) {
                         List<SchedulePoint> oldSchedulePoints = schedule.getCopyOfPointsList();
                         List<SchedulePoint> newSchedulePoints = newSchedule.getCopyOfPointsList();

                         // update the remaining points with the newly calculated times
                         for (int i = nextWaypointIndex; i < oldSchedulePoints.size(); i++) {
                             oldSchedulePoints.get(i).setTimeSincePrevious(newSchedulePoints.get(i - nextWaypointIndex).getTimeSincePrevious(false));
                         }
                         newSchedule.setSchedulePoints(oldSchedulePoints);

                         promise.resolve(newSchedule);
                     }
                 });
        return promise;
    }

    public interface VRRouteScheduleListener {
        void preScheduleChanged();
        void currentScheduleChanged();
    }

    /**
     * Adding the same listener twice keeps one entry, since it is a map key.
     */
    public void addListener(VRRouteScheduleListener l) {
        synchronized (mListeners) {
            mListeners.put(l, null);
        }
    }

    public void removeListener(VRRouteScheduleListener l) {
        synchronized (mListeners) {
            mListeners.remove(l);
        }
    }

    /**
     * Callbacks run while the listener map is locked, so add and remove calls from other threads
     * wait until they finish.
     */
    public void notifyListenersOfPreScheduleChange() {
        synchronized (mListeners) {
            for (VRRouteScheduleListener l : mListeners.keySet()) {
                if (l != null) {
                    l.preScheduleChanged();
                }
            }
        }
    }

    public void notifyListenersOfCurrentScheduleChange() {
        synchronized (mListeners) {
            for (VRRouteScheduleListener l : mListeners.keySet()) {
                if (l != null) {
                    l.currentScheduleChanged();
                }
            }
        }
    }

    @Override
    public void onBreakPossiblyStarting(long startTimeStamp) {

    }

    @Override
    public void onBreakEnded(long endTimeStamp, long breakDuration) {
        if (VRNavigator.getInstance().isNavigating()) {
            if (getPreSchedule() != null) {
                if (VRNavigator.getInstance().getIndexOfTargetWaypoint() >= 0) {
                    VRRouteSchedule schedule = VRRouteScheduleKeeper.getInstance().getCurrentSchedule();
                    if (schedule != null) {
                        long currentBreakTime = schedule.getBreakTime(VRNavigator.getInstance().getIndexOfTargetWaypoint());
                        schedule.setBreakTime(VRNavigator.getInstance().getIndexOfTargetWaypoint(),
                                currentBreakTime + breakDuration);
                        VRRouteScheduleKeeper.getInstance().setCurrentSchedule(schedule);
                        notifyListenersOfCurrentScheduleChange();
                    }
                }
            }
        }
    }

    /**
     * Every navigator recalculation goes through the age check in
     * reCalculateCurrentScheduleIfNeccessary.
     */
    @Override
    public void navigationStateRecalculated() {
        reCalculateCurrentScheduleIfNeccessary();
    }

    @Override
    public void alarmTriggered(int targetPOID) {

    }
}
