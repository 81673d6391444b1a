/*
 * Mirrors navigation state to the watch under the id "navigation". Navigator update and alarm
 * events are handled on the Android main thread and compare the live navigator against cached
 * fields. A modification is reported when navigation starts or stops, or during navigation when
 * the target index, the achieved index or the object's modification time changes. toByteArray
 * reads the live navigator again instead of the cached fields. Its JSON has short validity and
 * refresh intervals while navigating and long ones otherwise, and adds bearing, position and
 * progress details only when a navigator and an object both exist.
 */
package com.normetia.viewranger.wearable.model;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.location.VRGpsCoordinate;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;
import com.normetia.viewranger.navigation.INavigator;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class WearNavigationModel extends VRModel {

    /**
     * Cached values that are compared on each recalculation, so repeated events with unchanged
     * state emit nothing; -1 means no value has been stored yet.
     */
    private int mNextTarget = -1;
    private boolean mIsNavigating = false;
    private int mAchieved = -1;
    private long mModDate = -1;

    public WearNavigationModel() {
        super("navigation");

        // Runs before any subscriber can attach, so a notification fired here reaches no one; it
        // mainly seeds the cached fields.
        navigationStateRecalculated(); // init values

        NavigatorController.getInstance().getUpdateObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        navigationStateRecalculated();
                    }
                });


        NavigatorController.getInstance().getAlarmObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        navigationStateRecalculated();
                    }
                });
    }

    private void navigationStateRecalculated() {
        NavigatorController navC = NavigatorController.getInstance();

        boolean isNavigating = navC.isNavigating();
        VRBaseObject object = navC.getCurrentNaviObject();
        // Navigation with no current object counts as not navigating.
        if (object == null) {
            isNavigating = false;
        }

        // A start or stop only flips the flag and returns without storing indices. The next event
        // during navigation then compares against the old values, -1 at first, so it notifies a
        // second time and stores them; e.g. start notifies once, then next=0 differs from -1 and
        // notifies again.
        if (isNavigating != mIsNavigating) {
            mIsNavigating = isNavigating;
            notifyDataModified();
            return;
        }

        if (isNavigating) {
            INavigator<INavigableWaypoints<VRBaseObject>, VRBaseObject> navigator = navC.getCurrentNavigator();
            int next = navigator.getTargetIndex();
            int achieved = navigator.getRecentAchievedIndex();
            long modDate = object.getLastModifiedTime();

            // Any one of the three differing is enough to store all three and notify once.
            if (next != mNextTarget || achieved != mAchieved || modDate != mModDate) {
                mNextTarget = next;
                mAchieved = achieved;
                mModDate = modDate;

                notifyDataModified();
            }
        }
    }

    @Override
    public byte[] toByteArray() {
        try {
            JSONObject json = new JSONObject();
            json.put("modelId", getModelId());

            NavigatorController navC = NavigatorController.getInstance();

            boolean isNavigating = navC.isNavigating();
            // The object is read only while navigating, so isNavigatingRoute is false whenever
            // navigation is off.
            VRBaseObject object = isNavigating ? navC.getCurrentNaviObject() : null;

            // While navigating: valid and valid_ambient are both 120000 ms and update_after is
            // 3000 ms. Idle: valid is 1 hour, valid_ambient is 2 hours and update_after is 5
            // minutes.
            json.put("valid", isNavigating ? 120 * 1000 : 60 * 60 * 1000);
            json.put("valid_ambient", isNavigating ? 120 * 1000 : 120 * 60 * 1000);

            json.put("update_after", isNavigating ? 3 * 1000 : 5 * 60 * 1000);

            json.put("isNavigating", isNavigating);
            json.put("isNavigatingRoute", object != null && object instanceof VRRoute);

            INavigator<INavigableWaypoints<VRBaseObject>, VRBaseObject> navigator = navC.getCurrentNavigator();

            // If any of the three is missing, the JSON holds only the flags and the intervals.
            if (isNavigating && object != null && navigator != null) {

                json.put("naviObjectBaseId", object.getBaseObjectId());
                json.put("naviObjectModDate", object.getLastModifiedTime());

                json.put("nextWaypoint", navigator.getTargetIndex());

                VRCoordinate bearingCoord = navigator.getBearingCoordinate();
                if (bearingCoord != null) {
                    json.put("bearingCoordinate", coordinateToJson(bearingCoord));
                }

                double bearingAngle = navigator.getBearingAngle();
                // org.json rejects NaN doubles with a JSONException, so an unknown angle is left
                // out rather than failing the whole message.
                if (!Double.isNaN(bearingAngle)) {
                    json.put("bearingAngle", bearingAngle);
                }

                VRGpsCoordinate userCoord = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentCoordinate(-1L);
                if (userCoord != null) {
                    json.put("userPos", coordinateToJson(userCoord));
                }

                json.put("achievedWaypointIndex", navigator.getRecentAchievedIndex());
                VRBaseObject recentAchieved = navigator.getRecentAchieved();
                // A reached index is looked up only when a route is navigated and the achieved
                // item is a marker point; every other case writes -1.
                if (recentAchieved != null && object instanceof VRRoute && recentAchieved instanceof VRUserMarkerPoint) {
                    json.put("reachedWaypointIndex", ((VRRoute)object).getIndex((VRUserMarkerPoint) recentAchieved));
                }
                else {
                    json.put("reachedWaypointIndex", -1);
                }

                double off = navigator.getCurrentSegmentDistance();
                // Same NaN guard as the bearing angle, so a missing segment distance leaves the
                // key out.
                if (!Double.isNaN(off)) {
                    json.put("offRouteDistance", off);
                }

            }

            return json.toString().getBytes();
        } catch (JSONException e) {
            e.printStackTrace();
            // Null tells ModelSender to skip the send.
            return null;
        }
    }

}
