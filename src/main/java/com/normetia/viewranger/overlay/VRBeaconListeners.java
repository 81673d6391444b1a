/*
 * A process-wide registry of beacon-reporting listeners and buddy listeners, reached through a
 * lazily created single instance. Each set is a CopyOnWriteArraySet, so a listener added twice is
 * kept once. The getters return a new list copy, and callers notify from that copy while others
 * add or remove.
 */
package com.normetia.viewranger.overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VRBeaconListeners {


    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance created by
     * another thread.
     */
    private static volatile VRBeaconListeners sInstance;
    private Set<VRBeaconReportingListener> mReportingListeners = new CopyOnWriteArraySet<>();
    private Set<VRBuddyListener> mBuddyListeners = new CopyOnWriteArraySet<>();

    public static VRBeaconListeners getInstance() {
        if (sInstance != null)
            return sInstance;
        else {
            synchronized (VRBeaconListeners.class) {
                // Checked again under the class lock, so two threads racing past the first check
                // still create only one instance.
                if (sInstance == null) {
                    sInstance = new VRBeaconListeners();
                }
            }
        }
        return sInstance;
    }

    public void addReportingChangedListener(VRBeaconReportingListener listener) {
        mReportingListeners.add(listener);
    }

    public boolean removeReportingChangedListener(VRBeaconReportingListener listener) {
        return mReportingListeners.remove(listener);
    }

    /**
     * The returned ArrayList is a copy; changing it does not change the registered listeners.
     */
    public List<VRBeaconReportingListener> getReportingListeners() {
        List<VRBeaconReportingListener> list = new ArrayList<VRBeaconReportingListener>();
        try{
            list.addAll(mReportingListeners);
        }catch(Exception e){

        }
        return list;
    }

    public interface VRBeaconReportingListener {
        void onReportingStateChanged(boolean reportingEnabled);
    }

    @Deprecated
    public void addBuddyListener(VRBuddyListener listener) {
        mBuddyListeners.add(listener);
    }

    @Deprecated
    public boolean removeBuddyListener(VRBuddyListener listener) {
        return mBuddyListeners.remove(listener);
    }

    public List<VRBuddyListener> getBuddyListeners() {
        List<VRBuddyListener> list = new ArrayList<VRBuddyListener>();
        try{
            list.addAll(mBuddyListeners);
        }catch (Exception e){

        }
        return list;

    }

    public interface VRBuddyListener {
        void buddiesUpdated();
    }
}
