/*
 * Keeps one shared set of screens that apply keep-screen-on, and asks each of them to reapply
 * whenever the context or the charger state changes. keepScreenOn() gives true when the user
 * setting is on, or when the while-charging setting is on and the device is charging.
 */
package com.normetia.viewranger.utils;

import com.normetia.viewranger.VRBatteryMonitor;
import com.normetia.viewranger.settings.UserSettings;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class VRScreenOnManager implements VRBatteryMonitor.VRChargerListener {
	
	public interface VRScreenOnInterface {
		// Call to interface renew screenkeepon state using keepScreenOn() method
		public void screenKeepOnReapply();
	}
	
	private static VRScreenOnManager sInstance = null;
	/**
	 * A copy-on-write set lets contextChanged iterate without locking while listeners are added or
	 * removed, and it ignores duplicate registrations.
	 */
	private Set<VRScreenOnInterface> mImplementors = new CopyOnWriteArraySet<VRScreenOnInterface>();
	
	public static VRScreenOnManager getInstance() {
		if (sInstance != null) {
			return sInstance;
		}
		synchronized (VRScreenOnManager.class) {
			if (sInstance == null) {
				sInstance = new VRScreenOnManager();
			}
		}
		return sInstance;
	}
	
	private VRScreenOnManager() {
		// Registering here means charger changes reach chargerStateChanged for the whole life of
		// the singleton.
		VRBatteryMonitor.getInstance().addListener(this);
	}
	
	public synchronized void addListener(VRScreenOnInterface i) {
		mImplementors.add(i);
	}
	
	public synchronized void removeListener(VRScreenOnInterface i) {
		mImplementors.remove(i);
	}
	
	public void contextChanged() {
		for (VRScreenOnInterface i : mImplementors) {
			i.screenKeepOnReapply();
		}
	}
	
	public void startingNewAppSession() {
	    UserSettings settings = UserSettings.getInstance();
	    if (settings.getKeepScreenOn()) {
	        // Each new session clears the plain keep-screen-on setting, then notifies the
	        // listeners.
	        settings.setKeepScreenOn(false);
        }
	    contextChanged();
	}
	
	public boolean keepScreenOn() {
		UserSettings settings = UserSettings.getInstance();
		if (settings.getKeepScreenOn()) {
			return true;
		}
		if (settings.getKeepScreenOnWhileCharging() && VRBatteryMonitor.getState() == VRBatteryMonitor.Charging.Yes) {
			return true;
		}
		return false;
	}

	@Override
	public void chargerStateChanged() {
		contextChanged();
	}
	
}
