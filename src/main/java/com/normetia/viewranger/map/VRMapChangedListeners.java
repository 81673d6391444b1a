/*
 * Keeps a process-wide registry of map-change listeners and fans out selected-map-changed events
 * to them. Listeners are held as weak keys, so one no longer referenced elsewhere drops out
 * without removeListener. Notification copies the keys under the map's lock and calls them outside
 * it, so a listener may add or remove listeners during its callback.
 */
package com.normetia.viewranger.map;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class VRMapChangedListeners
{
    private static VRMapChangedListeners sInstance;
    /**
     * Used as a weak set: only keys matter and each value is null. Every access synchronizes on
     * this map.
     */
    private WeakHashMap<VRMapChangedEventListener, Void> mListeners = new WeakHashMap<VRMapChangedEventListener, Void>();

    public interface VRMapChangedEventListener
    {
        void onSelectedMapChanged();
    }

    //Thread safe singleton access.
    public static VRMapChangedListeners getInstance()
    {
        if (sInstance != null) return sInstance;

        synchronized (VRMapChangedListeners.class)
        {
            if (sInstance == null)
                sInstance = new VRMapChangedListeners();
        }
        return sInstance;
    }

    public synchronized void addListener(VRMapChangedEventListener listener)
    {
        synchronized (mListeners)
        {
            mListeners.put(listener, null);
        }
    }

    public void removeListener(VRMapChangedEventListener listener)
    {
        synchronized (mListeners)
        {
            mListeners.remove(listener);
        }
    }

    public void notifyListenersOfNewLayerSelected()
    {
        List<VRMapChangedEventListener> listeners = new ArrayList<VRMapChangedEventListener>();

        synchronized (mListeners)
        {
            try
            {
                listeners.addAll(mListeners.keySet());
            }
            catch (Exception e)
            { }
        }

        // Callbacks run on the notifying thread in no fixed order, since WeakHashMap key order is
        // unspecified.
        for (VRMapChangedEventListener l : listeners)
        {
            l.onSelectedMapChanged();
        }
    }
}
