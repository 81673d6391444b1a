package com.normetia.viewranger.navigation;

import com.normetia.viewranger.mapobjects.INavigableMapObject;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;

import java.util.HashMap;

/**
 * Controls the waypoint alarm.
 *
 */
public abstract class WaypointAlarmController <P extends INavigableMapObject> {

    private long mNavigatorSession = 0;
    private HashMap<P, Long> mArrivedTimestamps = new HashMap<P, Long>();
    private P mCurrentArrived = null;
    protected P mRecentArrived;
    protected P mRecentArrivedFirstTime = null;
    
    /**
     * Calculate and return the alarm type:
     * 0 for none, 1 for the first arrival at an interesting point,
     * 2 for arriving again at an interesting point.
     */
    public synchronized int calculateAlarm(INavigator navigator, INavigationHistory<P> history) {
        
        long navigationSession = navigator.getNavigationSession(); 
        // A changed session clears arrivals before the candidate is checked; mRecentArrived
        // survives the reset.
        if (navigationSession != mNavigatorSession) {
            mNavigatorSession = navigationSession;
            reset();
        }

        P candidate = getAlarmPoint(navigator, history);
        if (candidate == null) {
            // Clearing the current point when none is near means the next candidate is treated as
            // a fresh approach.
            mCurrentArrived = null;
            return 0;

        } else {
            // For a point already arrived at, the result is 0 while still at it or when coming
            // from no point. Only a move straight from another point to an interesting one returns
            // 2.
            if (mArrivedTimestamps.containsKey(candidate)) {
                //was already arrived!
                
                if (mCurrentArrived == null || mCurrentArrived == candidate) {
                    return 0;
                    
                }
                mCurrentArrived = candidate;
                if (candidate.isInteresting()) {
                    mRecentArrived = candidate;
                    return 2;

                } else {
                    return 0;
                }
                
                
            } else {
                mCurrentArrived = candidate;
                // Only key presence is read back; the stored time is kept per point.
                mArrivedTimestamps.put(candidate, System.currentTimeMillis());
                
                if (candidate.isInteresting()) {
                    mRecentArrived = candidate;
                    mRecentArrivedFirstTime = mRecentArrived;
                    return 1;
                    
                } else {
                    return 0;
                }
            }
        }
        
    }
    
    /**
     * mRecentArrived is not cleared here.
     */
    public void reset() {
        mArrivedTimestamps.clear();
        mRecentArrivedFirstTime = null;
        mCurrentArrived = null;
    }
    

    /**
     * Returns point to control or null.
     */
    protected abstract P getAlarmPoint(INavigator navigator, INavigationHistory<P> history);
    
    public P getRecentArrivedFirstTime() {
        return mRecentArrivedFirstTime;
    }
    
    /**
     * True if we have already arrived to the point in this navigation session.
     * (Validity is checked automatically by calculateAlarm method.)
     */
    public boolean hasArrivedAt(P point) {
        // Points are matched by their equals and hashCode.
        return mArrivedTimestamps.containsKey(point);
    }

    /**
     * When the point was first arrived at in this navigation session, or 0.
     */
    public long getArrivalTimestamp(P point) {
        Long timestamp = mArrivedTimestamps.get(point);
        return timestamp == null ? 0 : timestamp;
    }

    /**
     * The waypoint list starts with the interesting waypoint arrived at in the last minute (the
     * list's "just arrived" time), else with the navigator's target.
     */
    public int getTopWaypointIndexToShowInWpList(INavigator navigator) {
        P arrived = mRecentArrived;
        INavigableWaypoints waypoints = navigator.getNavigationObject();
        if (arrived != null && waypoints != null && System.currentTimeMillis() - getArrivalTimestamp(arrived) <= 60000L) {
            for (int i = 0; i < waypoints.count(); i++) {
                if (arrived.equals(waypoints.getWaypoint(i))) return i;
            }
        }
        return navigator.getTargetIndex();
    }

}
