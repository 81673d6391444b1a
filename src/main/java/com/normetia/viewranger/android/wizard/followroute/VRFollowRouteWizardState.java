/*
 * Holds the choices a user makes across the follow-route wizard screens (emergency calls, map
 * scroll lock, waypoint and off-track alarms, route and schedule parameters) and broadcasts each
 * change to weak observers. loadFromGlobalConfig seeds the fields from the shared map document and
 * lock state, the setters change them and call notify, and applyToGlobalConfig writes them back.
 * Changes that affect timing ask VRRouteScheduleKeeper for a new schedule. The result arrives on
 * the main thread through setSchedule, which takes over the schedule's own parameters and notifies
 * again with the schedule flag set.
 */
package com.normetia.viewranger.android.wizard.followroute;

import com.normetia.util.WeakObservable;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.overlay.routescheduling.VRRouteSchedule;
import com.normetia.viewranger.android.overlay.routescheduling.VRRouteScheduleKeeper;
import com.normetia.viewranger.map.MapLockState;
import com.normetia.viewranger.overlay.VRRoute;

import org.osito.androidpromise.deferred.Promise;
import org.osito.androidpromise.deferred.Task;

/**
 *
 *  All information collected from user.
 *  Will be neeeded between screens
 *
 */
public class VRFollowRouteWizardState extends WeakObservable {

    /**
     * Last schedule delivered by the keeper; null until the first calculation completes.
     */
    private VRRouteSchedule schedule;
    private boolean emergencyCalls = false;
    /**
     * Defaults to locked until loadFromGlobalConfig(true) reads the current lock mode.
     */
    private boolean lockMapScrolling = true;

    private boolean alarmNextWaypoint = false;
    private boolean alarmOffTrack = false;

    private VRRoute route;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean updateMode = false;

    /**
     * Created from config on first use by the methods that need it, so getScheduleParameters can
     * still return null before any of them runs.
     */
    private VRRouteSchedule.ScheduleParameters mScheduleParameters = null;

    public VRFollowRouteWizardState(){
        super();
    }

    public void applyToGlobalConfig(){
        VRMapDocument doc = VRMapDocument.getDocument();
        doc.setEmergencyServiceActive(emergencyCalls);
        MapLockState.getInstance().setMapLockMode(lockMapScrolling);
        VRMapDocument.getDocument().setPoiWptAlarmSetting(alarmNextWaypoint);
        VRMapDocument.getDocument().setXTEAlarmSetting(alarmOffTrack);

        // The route category is copied to the track recording setting only when parameters exist;
        // otherwise the document keeps its current category.
        if(mScheduleParameters!=null) {
            VRMapDocument.getDocument().setTrackRecodingCategoryId(mScheduleParameters.routeCategory);
        }
    }


    /**
     * With forFollowing false, the emergency-call and map-lock fields keep their current values;
     * the alarms and schedule parameters are always reloaded, which discards parameters set
     * earlier.
     */
    public void  loadFromGlobalConfig(boolean forFollowing){
        VRMapDocument doc = VRMapDocument.getDocument();
        if(forFollowing) {
            emergencyCalls = doc.getEmergencyServiceActive();
            lockMapScrolling = MapLockState.getInstance().getMapLockMode();
        }
        mScheduleParameters = VRRouteSchedule.ScheduleParameters.createFromConfig();

        alarmNextWaypoint = VRMapDocument.getDocument().getPoiWptAlarmSetting();
        alarmOffTrack = VRMapDocument.getDocument().getXTEAlarmSetting();

    }

    public void updateSchedule(){
        if(mScheduleParameters==null)
            mScheduleParameters = VRRouteSchedule.ScheduleParameters.createFromConfig();

        // Calculation is asynchronous. A null promise means nothing is started and the existing
        // schedule stays; otherwise the result is applied on the main thread, where setSchedule
        // notifies observers.
        Promise<VRRouteSchedule> promise = VRRouteScheduleKeeper.calculateSchedule(this.route, mScheduleParameters);
        if(promise!=null){
            promise.thenOnMainThread(new Task<VRRouteSchedule>() {
                @Override
                public void run(VRRouteSchedule vrRouteSchedule) {
                    setSchedule(vrRouteSchedule);
                }
            });
        }
    }

    /**
     * Notifies observers about a change.
     * @param updateSchedule  whether the schedule is recalculated first
     * @param scheduleRecalculation  passed to observers as whether the schedule changed
     */
    public void notify(boolean updateSchedule, boolean scheduleRecalculation){
        if(updateSchedule){
            updateSchedule();
        }

        // Observers receive the scheduleRecalculation flag, boxed as a Boolean, as the update
        // argument.
        setChanged();
        boolean didPrescheduleChange = scheduleRecalculation;

        notifyObservers(didPrescheduleChange);
    }

    public void setRouteCategory(int routeCategory){
        if(mScheduleParameters==null)
            mScheduleParameters= VRRouteSchedule.ScheduleParameters.createFromConfig();

        mScheduleParameters.routeCategory = routeCategory;

        // Observers hear twice: once now, and again from setSchedule if a calculation was started.
        notify(true, true);
    }

    public int getRouteCategoryId(){
        if(mScheduleParameters==null)
            mScheduleParameters= VRRouteSchedule.ScheduleParameters.createFromConfig();

        return mScheduleParameters.routeCategory;
    }

    public VRRouteSchedule.ScheduleParameters getScheduleParameters() {
        return mScheduleParameters;
    }


    /**
     * A missing parameter set is created from config and a schedule is requested first. The speed
     * is then compared with Double.equals, so passing 1.4 when 1.4 is stored triggers no further
     * reschedule, while a different value or a stored null does.
     */
    public void setFlatSpeedMps(Double mflatSpeedMps) {
        if(mScheduleParameters==null){
            mScheduleParameters = VRRouteSchedule.ScheduleParameters.createFromConfig();
            notify(true, true);
        }

        // Reschedule only if the speed changed
        if(mScheduleParameters.flatSpeedMps==null || !mScheduleParameters.flatSpeedMps.equals(mflatSpeedMps)) {
            mScheduleParameters.flatSpeedMps = mflatSpeedMps;
            notify(true, true);
        }
    }

    public boolean isEmergencyCalls() {
        return emergencyCalls;

    }

    /**
     * Only a real change notifies; the schedule is not recalculated and observers get false.
     */
    public void setEmergencyCalls(boolean emergencyCalls) {
        if(this.emergencyCalls!=emergencyCalls) {
            this.emergencyCalls = emergencyCalls;
            notify(false, false);
        }
    }

    public boolean isLockMapScrolling() {
        return lockMapScrolling;
    }

    public void setLockMapScrolling(boolean lockMapScrolling) {
        if(this.lockMapScrolling!=lockMapScrolling) {
            this.lockMapScrolling = lockMapScrolling;
            notify(false, false);
        }
    }


    public boolean isAlarmNextWaypoint(){
        return alarmNextWaypoint;
    }

    /**
     * Unlike the emergency and lock setters, this notifies even when the value is unchanged.
     */
    public void setAlarmNextWaypoint(boolean alb){
        this.alarmNextWaypoint = alb;
        notify(false, false);
    }


    public boolean isAlarmOffTrack(){
        return alarmOffTrack;
    }

    public void setAlarmOffTrack(boolean alb){
        this.alarmOffTrack = alb;
        notify(false, false);
    }

    public VRRouteSchedule getSchedule() {
        return schedule;
    }

    public void setSchedule(VRRouteSchedule schedule) {
        this.schedule = schedule;
        // The schedule must not be null, since its parameters are read; they replace the local
        // ones, so later setters edit the schedule's own parameter object.
        this.mScheduleParameters= schedule.getScheduleParameters();
        notify(false, true);
    }

    public VRRoute getRoute() {
        return route;
    }

    public void setRoute(VRRoute route) {
        // Setting the route neither notifies nor reschedules; updateSchedule must be called to
        // calculate for the new route.
        this.route = route;
    }

    public boolean isUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(boolean updateMode) {
        this.updateMode = updateMode;
    }
}
