/*
 * Decides whether the screen should stay on and tells registered implementors to reapply that
 * decision. The single instance subscribes to the battery monitor when it is created, so both
 * charger changes and explicit contextChanged calls reach every implementor's screenKeepOnReapply.
 * keepScreenOn combines the screen-on mode and the charging setting from VRMapDocument with the
 * current battery state.
 */
package com.normetia.viewranger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VRScreenOnManager implements VRBatteryMonitor.VRChargerListener {
    public interface VRScreenOnImplementor {
        void screenKeepOnReapply();
    }

    private static VRScreenOnManager sInstance = null;
    private Set<VRScreenOnImplementor> mImplementors = new CopyOnWriteArraySet<VRScreenOnManager.VRScreenOnImplementor>();

    public static VRScreenOnManager getInstance() {

        // Returns an existing instance without locking; otherwise the instance is created under
        // the class lock, and the second null check stops a duplicate when two threads arrive
        // together.
        if (sInstance != null) return sInstance;
        synchronized (VRScreenOnManager.class) {
            if (sInstance == null)
                sInstance = new VRScreenOnManager();
        }
        return sInstance;
    }

    private VRScreenOnManager() {
        // Registers during construction, so the first getInstance call also starts charger
        // notifications.
        VRBatteryMonitor.getInstance().addListener(this);
    }

    public synchronized void addListener(final VRScreenOnImplementor aListener) {
        mImplementors.add(aListener);
    }

    public synchronized void removeListener(final VRScreenOnImplementor aListener) {
        mImplementors.remove(aListener);
    }

    public void contextChanged() {
        // Iterates over a snapshot of the copy-on-write set, so an implementor may add or remove
        // listeners during its callback.
        for (VRScreenOnManager.VRScreenOnImplementor one : mImplementors) {
            one.screenKeepOnReapply();
        }
    }

    public void startingNewAppSession() {
        if (VRMapDocument.getDocument().getScreenOn() == 1) {
            // Screen-on mode 1 does not carry over into a new session
            VRMapDocument.getDocument().setScreenOn(0);
        }
        // Runs even when the mode was not reset, so implementors reapply their state at every
        // session start.
        contextChanged();
    }

    public boolean keepScreenOn() {
        VRMapDocument doc = VRMapDocument.getDocument();
        int aState = doc.getScreenOn();
        // Mode 0 with the charging setting on and Charging.Yes gives true; mode 0 while not
        // charging gives false.
        boolean ret = (aState == 1 || aState == 2 || (doc.getScreenOnWhileCharging() && VRBatteryMonitor
                .getState() == VRBatteryMonitor.Charging.Yes));
        return ret;
    }

    @Override
    public void chargerStateChanged() {
        // charger state is part of what keepScreenOn computes
        contextChanged();
    }
}
