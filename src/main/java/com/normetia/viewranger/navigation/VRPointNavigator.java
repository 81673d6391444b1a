/*
 * Navigates to a single target point. After each blocking recalculation it runs a lazily created
 * waypoint alarm controller, whose alarm point is the target whenever the user position lies
 * within the user's arrival alarm distance of it. Alarm types other than 0 and 3 are pushed to
 * subscribers of getAlarmObservable. When navigation is not active, the controller is reset
 * instead, which clears its arrival records.
 */
package com.normetia.viewranger.navigation;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.settings.UserSettings;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Navigator which takes one VRPoint only as a target.
 *
 */
public class VRPointNavigator extends AbstractPointNavigator<INavigableWaypoints<VRBaseObject>, VRBaseObject> {

    WaypointAlarmController<VRBaseObject> mAlarmController = null;
    /**
     * A PublishSubject delivers only the alarms emitted after a subscriber joins; earlier alarms
     * are not replayed.
     */
    private PublishSubject<Integer> mAlarmSubject = PublishSubject.create();

    /**
     * Creates a new navigator.
     *
     * @param configuration
     *            configuration object for the navigator
     */
    public VRPointNavigator(NavigatorConfiguration configuration) {
        super(configuration);
    }

    @Override
    public void recalculateBlocking() {
        super.recalculateBlocking();
        // Alarm evaluation runs after the superclass recalculation on every call.
        calculateNearby();
    }



    private void calculateNearby() {

        WaypointAlarmController<VRBaseObject> alarmController = getWaypointAlarmController();

        if (!isNavigating()) {
            alarmController.reset();
            return;

        } else {
            int alarmType = alarmController.calculateAlarm(this, getHistory());
            // Type 0 means no alarm and is never emitted, and type 3 is filtered out too, so
            // subscribers receive only the other codes, such as 1 and 2.
            if (alarmType != 3) {
                if (alarmType != 0) {
                    mAlarmSubject.onNext(alarmType);
                }
            }

        }

    }

    public WaypointAlarmController<VRBaseObject> getWaypointAlarmController() {
        if (mAlarmController == null) {
            // Double-checked lazy creation: the second null test inside the lock stops two threads
            // that both saw null from each building a controller.
            synchronized (this) {
                if (mAlarmController == null) {
                    mAlarmController = new WaypointAlarmController<VRBaseObject>() {

                        @Override
                        protected VRBaseObject getAlarmPoint(INavigator navigator, INavigationHistory<VRBaseObject> history) {
                            VRBaseObject targetWaypoint = getTarget();
                            // mUserPos is read once into a local, so the null test and the
                            // distance calculation use the same position.
                            VRCoordinate currentPosition = mUserPos;

                            if (currentPosition == null || targetWaypoint == null) {
                                return null;
                            } else {
                                double distance = currentPosition.distanceTo(targetWaypoint.getCoordinate());
                                // The comparison is strict: with an arrival alarm distance of 50,
                                // a distance of 49.9 yields the target and exactly 50 yields null.
                                if (distance < UserSettings.getInstance().getArrivalAlarmDistance()) {
                                    return targetWaypoint;
                                } else {
                                    return null;
                                }
                            }

                        }


                    };
                }
            }
        }
        return mAlarmController;
    }

    public Observable<Integer> getAlarmObservable() {
        return mAlarmSubject.asObservable();
    }



}
