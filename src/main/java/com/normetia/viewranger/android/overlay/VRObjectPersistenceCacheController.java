package com.normetia.viewranger.android.overlay;

import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.settings.MapSettings;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/** caches the most recently loaded objects by their base IDs so we can avoid
 * reloading and parsing everything again from the database.
 *
 * Objects are held through weak references; a cached object is only returned
 * while its coordinate type matches the current map country.
 */
public class VRObjectPersistenceCacheController {

    /**
     * Values are weak, so the cache never keeps an object alive. A cleared entry is removed only
     * when get finds it.
     */
    private static final HashMap<String, WeakReference<VRBaseObject>> baseObjectCache = new HashMap<String, WeakReference<VRBaseObject>>();
    private static ReferenceQueue<VRBaseObject> referenceQueue = new ReferenceQueue<VRBaseObject>() {
        @Override
        public Reference<? extends VRBaseObject> poll() {
            return super.poll();
        }
    };

    public static void add(VRBaseObject object) {
        if (object == null) return;

        // tracks are only cached when stored and not recording
        if (object instanceof VRTrack) {
            if (object.getPOIID() == 0 || ((VRTrack) object).isRecordingTrackFlag()) {
                return;
            }
        }

        String baseObjectID = object.getBaseObjectId();
        if (baseObjectID == null) return;
        synchronized (baseObjectCache) {
            // This replaces any earlier entry with the same base ID.
            baseObjectCache.put(baseObjectID, new WeakReference<VRBaseObject>(object,
                    referenceQueue));
        }
        //this flushes the queue to avoid memory leaks
        while (referenceQueue.poll() != null) {
        }
    }

    public static VRBaseObject get(String baseObjectID) {
        if (baseObjectID == null) return null;
        synchronized (baseObjectCache) {
            WeakReference<VRBaseObject> objectReference = baseObjectCache.get(baseObjectID);
            if (objectReference == null) return null;
            VRBaseObject object = objectReference.get();
            if (object == null) {
                baseObjectCache.remove(baseObjectID);
                return null;
            } else if (object.getGridPositionCoordType() != MapSettings.getInstance().getCountry()) {
                return null;
            } else
                return object;
        }
    }

    public static VRTrack getTrack(String baseObjectID) {
        VRBaseObject object = get(baseObjectID);
        if (object != null && object instanceof VRTrack) return (VRTrack) object;
        else return null;
    }

    public static VRRoute getRoute(String baseObjectID) {
        VRBaseObject object = get(baseObjectID);
        if (object instanceof VRRoute) return (VRRoute) object;
        else return null;
    }

    public static void remove(String baseObjectID) {
        synchronized (baseObjectCache) {
            if (baseObjectID != null) baseObjectCache.remove(baseObjectID);
        }
    }

    public static void clear() {
        synchronized (baseObjectCache) {
            baseObjectCache.clear();
        }
    }

}
