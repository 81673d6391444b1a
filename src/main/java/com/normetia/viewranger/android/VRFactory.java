/*
 * Singleton factory that gives the shared persistence layer Android controllers, each already
 * started when it is returned.
 */
package com.normetia.viewranger.android;

import com.normetia.viewranger.android.overlay.VRAndroidObjectPersistenceController;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;

public class VRFactory implements VRObjectPersistenceController.VRObjectPersistenceControllerFactory {
	
	private static VRFactory sInstance = null;

	/**
	 * Skips the lock once the instance exists; the locked recheck keeps racing first calls from
	 * creating two instances.
	 */
	public static VRFactory getInstance() {
		if(sInstance != null) {
			return sInstance;
		}
		synchronized (VRFactory.class) {
			if(sInstance == null)
				sInstance = new VRFactory();
		}
		return sInstance;
	}
	
	private VRFactory() {}
	
	@Override
	public VRObjectPersistenceController newObjectPersistenceController() {
		VRObjectPersistenceController res = new VRAndroidObjectPersistenceController(VRApplication.getAppContext());
		res.onStartUp();
		return res;
	}
}
