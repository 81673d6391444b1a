/*
 * Keeps view factories under numeric keys, so one caller can store a factory and pass the key on,
 * and another can later take it back out.
 */
package com.normetia.viewranger.android;

import android.view.View;

import java.util.HashMap;

/**
 * Used to store views with ability to get View from it when needed
 */
@Deprecated
public class VRViewsTempStorage {

    @Deprecated
    public static abstract class VRInitAndGetView {
        public abstract View getView(VRActivity forActivity);
    }

    private static volatile VRViewsTempStorage si;

    public static VRViewsTempStorage getInstance() {
        if (si == null) {
            synchronized (VRViewsTempStorage.class) {
                if (si == null) {
                    si = new VRViewsTempStorage();
                }
            }
        }
        return si;
    }

    private HashMap<Long, VRInitAndGetView> storage = new HashMap<>();
    private long counter = 0;

    /**
     * Keys start at 1 and rise by one per add; removeView returns null for an unknown or already
     * removed key.
     */
    public synchronized long addViewAndGetKey(VRInitAndGetView view) {
        storage.put(++counter, view);
        return counter;
    }

    public synchronized VRInitAndGetView removeView(Long key) {
        return storage.remove(key);
    }

}
