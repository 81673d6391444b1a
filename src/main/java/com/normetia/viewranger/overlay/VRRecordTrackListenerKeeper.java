/*
 * Process-wide hub for track recording events. Each inform method first pushes a TrackEvent to an
 * Rx subject, then calls each registered legacy listener with the same track. Callers subscribe to
 * the observable or register a listener.
 */
package com.normetia.viewranger.overlay;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import rx.Observable;
import rx.subjects.PublishSubject;

public class VRRecordTrackListenerKeeper {
    /**
     * Created lazily by getInstance.
     */
    private static VRRecordTrackListenerKeeper sInstance = null;

    /**
     * Copy-on-write set: duplicates are ignored, and listeners may add or remove themselves during
     * a callback without a ConcurrentModificationException.
     */
    private Set<VRRecordTrackListener> mTrackListeners = new CopyOnWriteArraySet<VRRecordTrackListener>();
    /**
     * A PublishSubject does not replay, so subscribers get only events emitted after they
     * subscribe.
     */
    private PublishSubject<TrackEvent> mTrackRecorderObservable = PublishSubject.<TrackEvent>create();

    public static VRRecordTrackListenerKeeper getInstance() {
        // Fast path without locking once the instance exists; the synchronized block checks again
        // so only one instance is made.
        if (sInstance != null) return sInstance;

        synchronized (VRRecordTrackListenerKeeper.class) {
            if (sInstance == null) {
                sInstance = new VRRecordTrackListenerKeeper();
            }
        }

        return sInstance;
    }

    public Observable<TrackEvent> getTrackRecorderObservable() {
        // Exposes only the observable side, so subscribers cannot push events into the subject.
        return mTrackRecorderObservable.asObservable();
    }

    @Deprecated
    public void addTrackRecordingListener(VRRecordTrackListener trackListener) {
        mTrackListeners.add(trackListener);
    }

    @Deprecated
    public boolean removeTrackRecordingListener(VRRecordTrackListener trackListener) {
        return mTrackListeners.remove(trackListener);
    }

    public void informListenersOfUpdate(VRTrack track) {
        // Rx subscribers are told before the legacy listeners.
        mTrackRecorderObservable.onNext(new TrackEvent(track, TrackEvent.EventType.Update));

        for (VRRecordTrackListener listener : mTrackListeners) {
            listener.onRecordTrackUpdated(track);
        }
    }

    public void informListenersOfStart(VRTrack track) {
        mTrackRecorderObservable.onNext(new TrackEvent(track, TrackEvent.EventType.Start));

        for (VRRecordTrackListener listener : mTrackListeners) {
            listener.onRecordTrackStarted(track);
        }
    }

    public void informListenersOfStop(VRTrack track) {
        mTrackRecorderObservable.onNext(new TrackEvent(track, TrackEvent.EventType.Stop));

        for (VRRecordTrackListener listener : mTrackListeners) {
            listener.onRecordTrackStopped(track);
        }
    }

    public void informListenersOfReset(VRTrack track) {
        mTrackRecorderObservable.onNext(new TrackEvent(track, TrackEvent.EventType.Reset));

        for (VRRecordTrackListener listener : mTrackListeners) {
            listener.onRecordTrackReset(track);
        }
    }

    /**
     * Pairs the track with the kind of change for Rx subscribers.
     */
    public static class TrackEvent {
        public enum EventType {
            Start,
            Stop,
            Reset,
            Update
        }

        public VRTrack track;
        public EventType type;

        public TrackEvent(VRTrack track, EventType type) {
            this.type = type;
            this.track = track;
        }
    }
}
