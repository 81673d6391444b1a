/*
 * Gives static Rx entry points for loading, searching and saving tracks, each running a blocking
 * TrackStorage call on the database scheduler and emitting one value before completing. A
 * single-track load first checks the object cache and reads storage only on a miss. A save starts
 * writing as soon as save is called, and the returned Observable replays its outcome.
 */
package com.normetia.viewranger.overlay;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.VRUncaughtExceptionHandler;
import com.normetia.viewranger.android.overlay.VRObjectPersistenceCacheController;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class TracksPersistenceController {

    public static Observable<List<VRTrack>> loadAllTracks() {
        return Observable.create(new Observable.OnSubscribe<List<VRTrack>>() {
            @Override
            public void call(Subscriber<? super List<VRTrack>> subscriber) {
                List<VRTrack> tracks = loadAllTracksBlocking();
                subscriber.onNext(tracks);
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.database());
    }

    /**
     * A raw ArrayList is passed so loadTracksWithFlag can fill it in place; the arguments 0 and
     * false are passed through unchanged.
     */
    private static List<VRTrack> loadAllTracksBlocking() {
        ArrayList tracks = new ArrayList<>();
        TrackStorage.getInstance().loadTracksWithFlag(0, false, tracks);
        return tracks;
    }

    /**
     * search database for tracks
     */
    public static Observable<List<TrackDatabaseSearchResult>> searchTracks(final String order) {
        return Observable.create(new Observable.OnSubscribe<List<TrackDatabaseSearchResult>>() {
            @Override
            public void call(Subscriber<? super List<TrackDatabaseSearchResult>> subscriber) {
                List<TrackDatabaseSearchResult> results = searchTracksBlocking(order);
                subscriber.onNext(results);
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.database());
    }

    /**
     * Copies poiId and position from each storage result into this class's own result type,
     * keeping storage order; serverId is left null.
     */
    private static List<TrackDatabaseSearchResult> searchTracksBlocking(String order) {
        ArrayList<TrackStorage.TrackDatabaseSearchResult> found = new ArrayList<>();
        TrackStorage.getInstance().searchTracks(found, null, order);
        ArrayList<TrackDatabaseSearchResult> results = new ArrayList<>();
        for (TrackStorage.TrackDatabaseSearchResult one : found) {
            TrackDatabaseSearchResult result = new TrackDatabaseSearchResult();
            result.poiId = one.poiId;
            result.position = one.position;
            results.add(result);
        }
        return results;
    }

    public static Observable<VRTrack> loadTrack(final int poiId) {
        return Observable.create(new Observable.OnSubscribe<VRTrack>() {
            @Override
            public void call(Subscriber<? super VRTrack> subscriber) {
                VRTrack track = loadTrackBlocking(poiId);
                subscriber.onNext(track);
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.database());
    }

    /**
     * The cache is keyed by the base object id derived from the poi id; TrackStorage is queried
     * only when the cache has no entry.
     */
    private static VRTrack loadTrackBlocking(int poiId) {
        VRTrack track = VRObjectPersistenceCacheController.getTrack(VRTrack.getBaseObjectIdFromPoiId(poiId));
        if (track == null) {
            track = TrackStorage.getInstance().loadTrackBlocking(poiId);
        }

        return track;
    }

    /**
     * cache() makes the write run once: the internal subscribe() below starts it immediately, and
     * every later subscriber gets the replayed true or error without saving again. onErrorReturn
     * wraps only that internal subscription, where it records a custom crash report, so
     * subscribers to the returned Observable still receive any error.
     */
    public static Observable<Boolean> save(final VRTrack track) {
        Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                TrackStorage.getInstance().saveBlocking(track);
                subscriber.onNext(true);
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.database()).cache();

        observable.onErrorReturn(new Func1<Throwable, Boolean>() {
            @Override
            public Boolean call(Throwable throwable) {
                VRUncaughtExceptionHandler.getInstance().saveCustomCrash("error while saving track. Not crashing, but this SHOULD NOT happen.", throwable);
                throwable.printStackTrace();
                return null;
            }
        }).subscribe();

        return observable;
    }

    /**
     * searchTracksBlocking fills poiId and position only.
     */
    public static class TrackDatabaseSearchResult {
        public int poiId;
        public VRCoordinate position;
        public String serverId;
    }
}
