/*
 * Keeps one process-wide charging state, created lazily and starting at No. setState notifies
 * every registered listener in turn, on the caller's thread, only when the value changes.
 */
package com.normetia.viewranger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** A singleton for monitoring changes to external charging state, notifying listeners
 * when the state changes.
 */
public class VRBatteryMonitor {

	private static VRBatteryMonitor sInstance = null;
	
	public static VRBatteryMonitor getInstance() {
		if (sInstance != null) {
			return sInstance;
		}
		// The class lock is taken only while no instance exists, so two racing first calls still
		// create just one.
		synchronized (VRBatteryMonitor.class) {
			if (sInstance == null) {
				sInstance = new VRBatteryMonitor();
			}
			
		}
		return sInstance;
	}
	
	private VRBatteryMonitor() {
		
	}

	public enum Charging { Yes, No };
	private Charging mState = Charging.No;
	
	public interface VRChargerListener {
		public void chargerStateChanged();
	};
	
	/**
	 * A copy-on-write set drops duplicate listeners, and adding one during notification doesn't
	 * disturb a loop already running.
	 */
	private Set<VRChargerListener> mListeners = new CopyOnWriteArraySet<VRBatteryMonitor.VRChargerListener>();
	public synchronized void addListener(VRChargerListener listener) {
		mListeners.add(listener);
	}
	
	public static Charging getState() {
		return getInstance().mState;
	}
	public static void setState(Charging newState) {
		VRBatteryMonitor instance = getInstance();
		// Setting the current value again notifies no one.
		if (instance.mState == newState) {
			return;
		}
		instance.mState = newState;
		for (VRChargerListener listener: instance.mListeners) {
			listener.chargerStateChanged();
		}

		
	}
	
	
}
