/*
 * Process-wide, lazily created registry of settings-change listeners. On request it broadcasts one
 * call to each registered listener.
 */
package com.normetia.viewranger.android.settings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VRSettingsChangedListenerKeeper
{
	private static VRSettingsChangedListenerKeeper sInstance;
	/**
	 * A set, so adding the same listener twice registers it only once. Call order is unspecified.
	 */
	private Set<VRSettingsChangedListener> mTrackListeners = new HashSet<VRSettingsChangedListener>();
	
	public static VRSettingsChangedListenerKeeper getInstance()
	{
		if (sInstance != null)
			return sInstance;
		
		synchronized (VRSettingsChangedListenerKeeper.class)
		{
			if (sInstance == null)
			{
				sInstance = new VRSettingsChangedListenerKeeper();
			}
		}
			
		return sInstance;
	}
	
	
	
	public void addListener(VRSettingsChangedListener l)
	{
		mTrackListeners.add(l);
	}
	
	public boolean removeListener(VRSettingsChangedListener l)
	{
		return mTrackListeners.remove(l);
	}
	
	
	public void informListenersOfUpdate()
	{
		// Copying first lets a listener add or remove listeners inside settingsChanged without
		// disturbing the set being iterated.
		List<VRSettingsChangedListener> listeners = new ArrayList<VRSettingsChangedListener>();
				
		try{
			listeners.addAll(mTrackListeners);
		}catch (Exception e){}
		
		for (VRSettingsChangedListener l : listeners)
			l.settingsChanged();
	}
	
}
