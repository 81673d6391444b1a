/*
 * Keeps a lazily created singleton set of license key strings. The set is loaded from AppSettings
 * once, when the instance is built, and is written back each time addKey adds a new key. Keys are
 * stored as one string, with each key followed by "~". Loading splits on "~", trims each piece and
 * drops empty ones, so the trailing separator yields no empty key.
 */
package com.normetia.viewranger;

import com.normetia.viewranger.settings.AppSettings;

import java.util.HashSet;
import java.util.Set;

public class VRLicenseKeysTemporaryKeeper {
	private static VRLicenseKeysTemporaryKeeper sInstance;
	
	public static VRLicenseKeysTemporaryKeeper getInstance() {
		if(sInstance != null) return sInstance;
		synchronized (VRLicenseKeysTemporaryKeeper.class) {
			if(sInstance == null) {
				sInstance = new VRLicenseKeysTemporaryKeeper();
			}
		}
		return sInstance;
	}
	
	private VRLicenseKeysTemporaryKeeper() {
		mKeys = loadFromStorage();
	}
	
	private Set<String> mKeys = null;
	private Set<String> loadFromStorage() {
		Set<String> keys = new HashSet<String>();
		final String strKeys = AppSettings.getInstance().getLicenseStorage();
		if(strKeys == null || strKeys.length() == 0) return keys;
		for(String k : strKeys.split("~")) {
			if(k == null) continue;
			k = k.trim();
			if(k.length() > 0) {
				keys.add(k);
			}
		}
		return keys;
	}
	
	/**
	 * Callers get a new HashSet, so changing it leaves the kept keys untouched.
	 */
	public Set<String> getCopyOfKeys() {
		Set<String> copy = new HashSet<String>();
		copy.addAll(mKeys);
		return copy;
	}
	
	private synchronized void save() {
		StringBuilder sb = new StringBuilder();
		for(String k : mKeys) {
			sb.append(k);
			sb.append("~");
		}
		AppSettings.getInstance().setLicenseStorage(sb.toString());
	}
	
	public synchronized void addKey(String key) {
		if(key == null) return;
		// Set.add returns false for a key already present, so storage is rewritten only when the
		// set actually grows.
		if(mKeys.add(key)) {
			// key added
			save();
		}
	}
}
