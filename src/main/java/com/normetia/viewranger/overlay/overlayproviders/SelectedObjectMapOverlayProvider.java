/*
 * Mirrors the map view's current selection into a one-element collection so the selected object is
 * drawn as an overlay. Each selection the view emits is handled on the main thread: the collection
 * is replaced and the view is asked to redraw. A completing update re-reads the selection from the
 * view and does the same. An object that has a route is shown as that route rather than as itself.
 */
package com.normetia.viewranger.overlay.overlayproviders;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.map.AbstractMapOverlayProvider;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.overlay.VRBaseObject;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * used to show the currently selected object, ie POI, recording track etc
 */
public class SelectedObjectMapOverlayProvider extends AbstractMapOverlayProvider {
    private VRMapView mMapView;
    /**
     * Holds zero or one object; showObject swaps in a new queue each time instead of editing this
     * one.
     */
    private Collection<VRBaseObject> mObjects = new ConcurrentLinkedQueue<>();

    public SelectedObjectMapOverlayProvider(VRMapView mapView) {
        mMapView = mapView;
        // Subscribed in the constructor and observed on the main thread, so showObject and
        // requestDraw run there.
        mapView.getObjectSelectedObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<VRBaseObject>() {
                @Override
                public void call(VRBaseObject vrBaseObject) {
                    showObject(vrBaseObject);
                    updateObjects(null,false); // make sure we show it
                }
            });
    }

    private void showObject(VRBaseObject object) {
        if (object == null) {
            mObjects = new ConcurrentLinkedQueue<>();
        } else {
            mObjects = new ConcurrentLinkedQueue<>();
            // For example, an object whose getRoute() returns R is stored and drawn as R, not as
            // the object itself.
            mObjects.add(object.getRoute() != null ? object.getRoute() : object);
        }
        mMapView.requestDraw(); // make sure we refresh
    }

    @Override
    public Collection<VRBaseObject> getSelectableObjects() {
        return mObjects;
    }

    @Override
    public void updateObjects(VRCoordinateRect vrCoordinateRect, boolean bCompletingUpdate) {
        // Only completing updates refresh from the view; partial updates keep the current
        // selection.
        if (bCompletingUpdate) {
            VRBaseObject object = mMapView.getSelectedObject();
            mObjects.clear();
            showObject(object);
        }
    }

    @Override
    public void onAfterMapDraw(VRAndroidObjectDrawer objectDrawer, VRMapViewState toDrawState, VRMapController mapController) {
        //Do nothing
    }
}
