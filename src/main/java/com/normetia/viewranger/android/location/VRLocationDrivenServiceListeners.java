/*
 * Keeps one process-wide registry of listeners for the location-driven service's connected state.
 * A listener added while VRLocationDrivenService reports a running instance is called back at
 * once, so a late listener does not miss a connection that has already happened.
 */
package com.normetia.viewranger.android.location;

import java.util.HashSet;
import java.util.Set;

/**
 * Allows to add listener for ViewRanger location driven service state changes - connected
 */
public class VRLocationDrivenServiceListeners
{
    public interface VRLocationDrivenServiceListener
    {
        void onLocationServiceConnected();
    }
    
    public static VRLocationDrivenServiceListeners getInstance()
    {
        // Once the instance exists this skips the lock; the second null check inside the lock
        // stops two threads that both saw null from creating two registries.
        if (sInstance != null)
        {
            return sInstance;
        }
        
        synchronized (VRLocationDrivenServiceListeners.class)
        {
            if (sInstance == null)
            {
                sInstance = new VRLocationDrivenServiceListeners();
            }
        }
        
        return sInstance;
    }
    
    public void addListener(VRLocationDrivenServiceListener trackAdapter)
    {
        // HashSet.add returns false for a listener already present, so registering the same
        // listener twice gives no second immediate callback.
        if (mTrackListeners.add(trackAdapter))
        {
            VRLocationDrivenService running = VRLocationDrivenService.getRunning();
            if (running != null)
            {
                trackAdapter.onLocationServiceConnected();
            }
        }
    }
    
    public boolean removeListener(VRLocationDrivenServiceListener trackAdapter)
    {
        return mTrackListeners.remove(trackAdapter);
    }

    private static VRLocationDrivenServiceListeners sInstance = null;
    
    private Set<VRLocationDrivenServiceListener> mTrackListeners = new HashSet<>();
}
