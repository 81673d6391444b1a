/*
 * Decides which waypoint of a navigated list has come near the user, one waypoint per call, and
 * remembers every waypoint it has reported so that none is returned twice in one navigation
 * session. Distances come from a SmartNearbySettings, either passed in by the caller or held in
 * the private fixed-distance implementation. calculateNearby compares the navigator's session id
 * with the stored one and clears the remembered set when it differs, so callers need no explicit
 * reset between sessions.
 */
package com.normetia.viewranger.navigation;

import com.normetia.viewranger.mapobjects.INavigableMapObject;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;

import java.util.HashSet;

/**
 * Monitor for nearby waypoints; can be configured with distances;
 * 
 */
public class SmartNearbyWaypointMonitor <P extends INavigableMapObject, W extends INavigableWaypoints<P>> {

    public interface SmartNearbySettings {
        public double getBehindDistance();
        public double getAheadDistance();
    }
    
    /**
     * Session id seen on the last calculateNearby call, and 0 after reset.
     */
    long mNavigationSession = 0;
    /**
     * Waypoints already returned in the current session.
     */
    HashSet<P> mNearby = new HashSet<P>();
    SmartNearbySettings mSettings;
    
    public SmartNearbyWaypointMonitor(SmartNearbySettings settings) {
        mSettings = settings;
    }

    /** A monitor with fixed distances, changed with setDistances */
    public SmartNearbyWaypointMonitor(double behindDistance, double aheadDistance) {
        this(new DistanceSettings());
        setDistances(behindDistance, aheadDistance);
    }

    /** Only for a monitor made with fixed distances */
    public void setDistances(double behindDistance, double aheadDistance) {
        ((DistanceSettings) mSettings).mBehind = behindDistance;
        ((DistanceSettings) mSettings).mAhead = aheadDistance;
    }

    private static class DistanceSettings implements SmartNearbySettings {
        double mBehind, mAhead;

        public double getBehindDistance() { return mBehind; }

        public double getAheadDistance() { return mAhead; }
    }
   
    public P calculateNearby(INavigator<W, P> navigator, W waypoints, int recentArrivedIndex, int targetIndex) {

        long navigationSession = navigator.getNavigationSession(); 
        INavigationHistory<P> history = navigator.getHistory(); 
        if (mNavigationSession != navigationSession) {
            reset();
            mNavigationSession = navigationSession;
        }

        P recentAchieved = navigator.getRecentAchieved();
        // The navigator's recently achieved point takes priority: if the history confirms it and
        // it has not been reported yet, it is returned before any scan.
        if (history.hasAchieved(recentAchieved)) {
            if (!mNearby.contains(recentAchieved)) {
                mNearby.add(recentAchieved);
                return recentAchieved;
            }
        }

        // Scans backwards from the target down to recentArrivedIndex inclusive, so the waypoint
        // nearest the target wins when several qualify; with target 5 and recentArrivedIndex 3 it
        // checks 5, 4, then 3. If recentArrivedIndex is above targetIndex, the loop does not run.
        for (int i=targetIndex; i>=recentArrivedIndex; --i) {
            
            P p = waypoints.getWaypoint(i);
            if (p == null) {
                continue;
            }
            
            if (mNearby.contains(p)) {
                continue;
            }

            double arrivalAlarmDistance = p.getArrivalAlarmDistance();
            // Any per-waypoint distance below -0.5 counts as having no own distance, so the behind
            // distance from the settings is used instead.
            if (arrivalAlarmDistance < -.5) {
                arrivalAlarmDistance = mSettings.getBehindDistance();
            }

            // A waypoint is near when its minimum distance ahead in the history is under the ahead
            // setting, or its minimum distance behind is under the alarm distance chosen above.
            if (history.getMinDistanceAhead(p) < mSettings.getAheadDistance()
                    || history.getMinDistanceBehind(p) < arrivalAlarmDistance) {
                mNearby.add(p);
                return p;
            }
            
        }

        return null;
    
    }

    public void reset() {
        mNavigationSession = 0;
        mNearby.clear();
    }
    
}
