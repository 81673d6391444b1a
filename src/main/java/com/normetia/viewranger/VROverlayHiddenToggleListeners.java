/*
 * Holds a lazily created singleton registry of callbacks that notifyListeners invokes one by one
 * on the caller's thread. Listeners sit in a CopyOnWriteArraySet, so adding the same listener
 * twice keeps one entry. Each notification walks a snapshot, so listeners may add or remove
 * listeners during a callback without ConcurrentModificationException.
 */
package com.normetia.viewranger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VROverlayHiddenToggleListeners 
{
    private static VROverlayHiddenToggleListeners sInstance;
    private Set<VROverlayHiddenToggleListener> mListeners = new CopyOnWriteArraySet<VROverlayHiddenToggleListener>();
    
    private VROverlayHiddenToggleListeners()
    {
    }
    
    public static VROverlayHiddenToggleListeners getInstance()
    {
        if( sInstance != null ) return sInstance;
        synchronized( VROverlayHiddenToggleListeners.class )
        {
            if( sInstance == null )
                sInstance = new VROverlayHiddenToggleListeners();
        }
        return sInstance;
    }

    public void addListener(VROverlayHiddenToggleListener listener)
    {
        mListeners.add(listener);
    }

    public void removeListener(VROverlayHiddenToggleListener listener)
    {
        mListeners.remove(listener);
    }

    public void notifyListeners()
    {
        for( VROverlayHiddenToggleListener l : mListeners )
        {
            l.overlayHiddenChanged();
        }
    }
    
    public static interface VROverlayHiddenToggleListener 
    {
        public void overlayHiddenChanged();
    }
}
