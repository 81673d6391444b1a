/*
 * Loads map labels for the visible bounds through LabelProvider on the computation scheduler, then
 * requests a redraw on the main thread. The shared mObjects collection is handed to addLabels and
 * returned by getSelectableObjects; this class itself only clears it. mCancel holds the indicator
 * of the latest load, so a newer updateObjects call cancels an older one still running.
 */
package com.normetia.viewranger.overlay.overlayproviders;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.labels.LabelProvider;
import com.normetia.viewranger.map.AbstractMapOverlayProvider;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.overlay.VRBaseObject;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class LabelsMapOverlayProvider extends AbstractMapOverlayProvider {
    Collection<VRBaseObject> mObjects = new ConcurrentLinkedQueue<VRBaseObject>();
    VRMapView mMapView;
    CancelIndicator mCancel = null;
    public LabelsMapOverlayProvider(VRMapView mapView) {
        mMapView = mapView;
    }

    @Override
    public void updateObjects(final VRCoordinateRect bounds, boolean replaceAll) {
        // Any in-flight load is cancelled before starting a new one or deciding to show nothing.
        if(mCancel != null)
            mCancel.cancel();
        // The distance between the north-east and south-west corners of the bounds decides this.
        // Above 30000, the labels are cleared without requesting a redraw.
        double distance = bounds.getNorthEast().distanceTo(bounds.getSouthWest());
        if (distance > 30000) {
            // no labels when the visible area is too large
            mObjects.clear();
            return;
        }
        Observable.just(mObjects).observeOn(Schedulers.computation()).flatMap(new Func1<Collection<VRBaseObject>, Observable<Collection<VRBaseObject>>>() {
            @Override
            public Observable<Collection<VRBaseObject>> call(Collection<VRBaseObject> vrBaseObjects) {
                if(mCancel != null)
                    mCancel.cancel();
                // The new indicator is created on the worker thread after cancelling any indicator
                // set meanwhile, and is passed to addLabels.
                mCancel = new CancelIndicator();
                return LabelProvider.getInstance().addLabels(vrBaseObjects,bounds,null,mCancel);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Collection<VRBaseObject>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Errors are only printed; no redraw is requested.
                e.printStackTrace();
            }

            @Override
            public void onNext(Collection<VRBaseObject> vrBaseObjects) {
                // The check uses the current mCancel field, so results arrive only if the latest
                // load has not been cancelled. Results are dropped when null.
                if(mCancel != null && mCancel.isCancelled())
                    return;
                if (vrBaseObjects!= null) {
                    mMapView.requestDraw();
                }
            }
        });
    }

    @Override
    public Collection<VRBaseObject> getSelectableObjects() {
        return mObjects;
    }

    @Override
    public void onAfterMapDraw(VRAndroidObjectDrawer objectDrawer, VRMapViewState state, VRMapController controller) {
        // not needed here
    }

}
