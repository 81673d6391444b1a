/*
 * A process-wide singleton that stores objects under increasing long keys, starting at 1, so they
 * can be passed by key and taken out once; a null or unknown key yields null.
 */
package com.normetia.viewranger.android;

import java.util.HashMap;

// 以自增键临时保存对象，取出时移除。
public class VRParametersTempStorage {

	private static volatile VRParametersTempStorage instance = null;
	private HashMap<Long, Object> storage = new HashMap<Long, Object>();
	private long counter = 0;

	public static VRParametersTempStorage getInstance() {
		if (instance == null) {
			synchronized (VRParametersTempStorage.class) {
				if (instance == null) {
					instance = new VRParametersTempStorage();
				}
			}
		}

		return instance;
	}
	
	// 参数inObj可以是对象（实例）或数组，
	public synchronized long addAndGetKey(Object inObj) {
		counter++;
		storage.put(counter, inObj);
		return counter;
	}
	
	public synchronized Object remove(Long index) {
		if ( index == null ) return null;
		return storage.remove(index);
	}

}
