/*
 * Keeps the track currently being recorded as the overlay's only selectable object, so the base
 * class can draw it with the other overlays. updateObjects reads the track from the shared
 * record-track controller and refills the queue. drawObjectsFirst then makes sure the track's
 * point data is loaded before the base drawing runs. The concurrent queue lets an update clear and
 * refill the list while a draw is reading it.
 */
package com.normetia.viewranger.overlay.overlayproviders;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.map.AbstractMapOverlayProvider;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;

import java.util.Collection;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A special type of overlay provider that shows the active recording track from VRRecordTrackController
 */
public class RecordingTrackMapOverlayProvider extends AbstractMapOverlayProvider {
    /**
     * Holds zero or one object: the recording track, or nothing when no track is recorded.
     */
    private Collection<VRBaseObject> mObjects = new ConcurrentLinkedQueue<>();

    @Override
    public Collection<VRBaseObject> getSelectableObjects() {
        return mObjects;
    }

    @Override
    public void updateObjects(VRCoordinateRect vrCoordinateRect, boolean bCompletingUpdate) {
        VRRecordTrackController controller = VRRecordTrackControllerKeeper.getInstance();
        // With no controller instance the previous contents are kept; with a controller but no
        // track the queue is emptied.
        if (controller != null) {
            VRTrack recordingTrak = controller.getRecordTrack();
            if (recordingTrak != null) {
                // Clearing before adding keeps at most one entry, even though the same track is
                // added again on every update.
                mObjects.clear();
                mObjects.add(recordingTrak);
            } else {
                mObjects.clear();
            }
        }
    }

    @Override
    public void drawObjectsFirst(VRMapView vrMapView, VRAndroidObjectDrawer objectDrawer, VRMapViewState toDrawState) {
        if (mObjects != null && !mObjects.isEmpty()) {
            try {
                VRTrack recTrack = (VRTrack) mObjects.iterator().next();
                if (recTrack != null) {
                    // Loading happens before super.drawObjectsFirst so the base drawing sees the
                    // track's point data.
                    recTrack.loadPointDataIfNecessary();
                }
            } catch (NoSuchElementException e) {
                // it's possible track has been removed between mObjects.isEmpty() and mObjects.iterator() calls
            }
        }
        super.drawObjectsFirst(vrMapView, objectDrawer, toDrawState);
    }

    @Override
    public void onAfterMapDraw(VRAndroidObjectDrawer objectDrawer, VRMapViewState toDrawState, VRMapController mapController) {
        //Do nothing
    }
}
