/*
 * Exposes the navigation state synced under the key "navigation" through typed getters over a
 * key-value model. getInstance creates one shared instance lazily and registers it with
 * VRModelKeeper on first creation. Missing values default to false for flags, null for the base id
 * and -1 for the modification date and waypoint indices.
 */
package com.normetia.viewranger.android.navigator;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.model.VRKeyValueModel;
import com.normetia.viewranger.android.model.VRModelKeeper;

public class TetheredNavigationModel extends VRKeyValueModel {

    private static TetheredNavigationModel sInstance;

    /**
     * Registration only happens on first creation; an instance built with the public constructor
     * is not registered.
     */
    public static TetheredNavigationModel getInstance() {
        if (sInstance == null) {
            sInstance = new TetheredNavigationModel();
            VRModelKeeper.putSyncedDataModel("navigation", sInstance);
        }
        return sInstance;
    }

    public TetheredNavigationModel() {
        super("navigation");
    }

    public boolean isNavigating() {
        return getBoolean("isNavigating", false);
    }

    public boolean isNavigatingRoute() {
        return getBoolean("isNavigatingRoute", false);
    }

    public String getNavigatingObjectBaseId() {
        return getString("naviObjectBaseId", null);
    }

    /**
     * -1 means no modification date is stored.
     */
    public long getNavigatingObjectModDate() {
        return getLong("naviObjectModDate", -1);
    }

    public VRCoordinate getBearingCoordinate() {
        return getCoordinate("bearingCoordinate");
    }

    public double getBearingAngle() {
        return getDouble("bearingAngle");
    }

    public VRCoordinate getUserPos() {
        return getCoordinate("userPos");
    }
    
    /**
     * The next, achieved and arrived indices are read from separate keys; the arrived index comes
     * from "reachedWaypointIndex".
     */
    public int getNextWaypointIndex() {
        return getInt("nextWaypoint", -1);
    }

    public int getAchievedWaypointIndex() {
        return getInt("achievedWaypointIndex", -1);
    }

    public int getArrivedWaypointIndex() {
        return getInt("reachedWaypointIndex", -1);
    }

    /**
     * Unlike the index getters, the double getters pass no default here.
     */
    public double getOffRouteDistance() {
        return getDouble("offRouteDistance");
    }
}
