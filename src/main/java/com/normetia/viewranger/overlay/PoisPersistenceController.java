/*
 * Wraps blocking POIStorage calls in RxJava observables that run on the database scheduler:
 * loading one POI by id, loading the POIs inside a rectangle into a caller-supplied collection,
 * and saving a POI. Save differs from the loads in starting its work at once and sharing one run
 * among all subscribers.
 */
package com.normetia.viewranger.overlay;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.overlay.storage.POIStorage;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.util.Collection;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class PoisPersistenceController {

    /**
     * Nothing runs until subscription; then the blocking load runs on the database scheduler,
     * emits exactly one value (whatever loadPoiBlocking returns) and completes.
     */
    public static Observable<VRUserMarkerPoint> loadPoi(final int poiPoiId) {
        return Observable.create(new Observable.OnSubscribe<VRUserMarkerPoint>() {
            @Override
            public void call(Subscriber<? super VRUserMarkerPoint> subscriber) {
                subscriber.onNext(loadPoiSync(poiPoiId));
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.database());
    }

    private static VRUserMarkerPoint loadPoiSync(int poiId) {
        VRObjectPersistenceController op = VRObjectPersistenceController.getObjectPersistenceController();
        return POIStorage.getInstance().loadPoiBlocking(poiId);
    }

    public static Observable<Collection<VRBaseObject>> loadPoisInBounds(final VRCoordinateRect bounds, final Collection<VRBaseObject> totalObjectsList) {
        return Observable.create(new Observable.OnSubscribe<Collection<VRBaseObject>>() {
            @Override
            public void call(Subscriber<? super Collection<VRBaseObject>> subscriber) {

                loadPoisInBoundsBlocking(bounds, totalObjectsList);
                // Emits the very collection the caller passed in, so the subscriber receives its
                // own object after the storage call on the database thread.
                subscriber.onNext(totalObjectsList);
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.database());
    }

    /**
     * Passes the rectangle's edges in south, north, west, east order with the caller's collection
     * as target, and returns that same instance rather than a new one.
     */
    public static Collection<VRBaseObject> loadPoisInBoundsBlocking(VRCoordinateRect bounds, Collection<VRBaseObject> totalObjectsList) {
        VRObjectPersistenceController op = VRObjectPersistenceController.getObjectPersistenceController();
        POIStorage.getInstance().loadPOIs(bounds.getSouthLatitude(), bounds.getNorthLatitude(), bounds.getWestLongitude(), bounds.getEastLongitude(), false, true, totalObjectsList, null);
        return totalObjectsList;
    }

    public static Observable<Boolean> save(final VRUserMarkerPoint poi) {
        Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                VRObjectPersistenceController op = VRObjectPersistenceController.getObjectPersistenceController();
                POIStorage.getInstance().savePoiBlocking(poi);
                subscriber.onNext(true);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(VRSchedulers.database())
                .cache();
        // This internal subscribe starts the save immediately, even if the caller never
        // subscribes; the error handler only prints, and the returned observable still delivers
        // any failure.
        observable
                .onErrorReturn(new Func1<Throwable, Boolean>() {
                    @Override
                    public Boolean call(Throwable throwable) {
                        throwable.printStackTrace();
                        return null;
                    }
                })
                .subscribe();
        return observable;
    }
}
