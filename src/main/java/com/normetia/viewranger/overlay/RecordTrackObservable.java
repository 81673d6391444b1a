/*
 * Keeps one RecordTrackObservable for the process, created lazily under a class lock, and exposes
 * its streams through static shortcuts. Publishers call the informListenersOf methods. Subscribers
 * choose the full stream, the full stream passed through AppVisibleFilter, or the state-change
 * stream. PublishSubjects replay nothing, so a subscriber sees only events sent after it
 * subscribed.
 */
package com.normetia.viewranger.overlay;

import com.normetia.viewranger.utils.rx.AppVisibleFilter;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Process-wide hub for track recording events. Every event goes to the main stream. Start, Stop
 * and Reset also go to the state-change stream, so listeners that only care about transitions are
 * not woken by frequent Update events. Each event is handed on to VRRecordTrackListenerKeeper's
 * listeners too (trip fields, the older watch's models).
 */
public class RecordTrackObservable {

    /**
     * Every event enters here; both mTrackRecorderObservable and its visibility-filtered form read
     * from this subject, so they share one source.
     */
    private PublishSubject<TrackEvent> mTrackRecorderSubject =
            PublishSubject.create();
    private PublishSubject<TrackEvent> mTrackRecorderStateChangeSubject =
            PublishSubject.create();
    private Observable<TrackEvent> mTrackRecorderObservable =
            mTrackRecorderSubject.asObservable();
    /**
     * Built once when the instance is created, so every caller asking for suppression receives the
     * same filtered Observable rather than a fresh composition.
     */
    private Observable<TrackEvent>
            mTrackRecorderObservableSuppressWhenInvisible =
                    mTrackRecorderObservable
                            .compose(new AppVisibleFilter
                                    <TrackEvent>());

    private static RecordTrackObservable sInstance;

    public static RecordTrackObservable getInstance() {
        // Once the instance exists it is returned without locking; the synchronized block checks
        // again so two first callers do not each create an instance.
        if (sInstance != null) {
            return sInstance;
        }
        synchronized(RecordTrackObservable.class) {
            if (sInstance == null) {
                sInstance = new RecordTrackObservable();
            }
            return sInstance;
        }
    }

    public static Observable<TrackEvent> getObservable(
            boolean suppressWhenMapNotViewable) {
        return getInstance().getTrackRecorderObservable(
                suppressWhenMapNotViewable);
    }

    public static Observable<TrackEvent> getStateChangeObservable() {
        return getInstance().getTrackRecorderStateChangeObservable();
    }

    public Observable<TrackEvent> getTrackRecorderObservable(
            boolean suppressIfMapNotViewable) {
        if (suppressIfMapNotViewable) {
            return mTrackRecorderObservableSuppressWhenInvisible;
        } else {
            return mTrackRecorderObservable;
        }
    }

    public Observable<TrackEvent> getTrackRecorderStateChangeObservable() {
        // asObservable hides the subject, so subscribers can listen but cannot push events into
        // it.
        return mTrackRecorderStateChangeSubject.asObservable();
    }

    public void informListenersOfUpdate(VRTrack track) {
        // Update events go only to the main stream, never to the state-change stream.
        mTrackRecorderSubject.onNext(new TrackEvent(track,
                TrackEvent.EventType.Update));
        VRRecordTrackListenerKeeper.getInstance().informListenersOfUpdate(track);
    }

    public void informListenersOfStart(VRTrack track) {
        TrackEvent event = new TrackEvent(track,
                TrackEvent.EventType.Start);
        // The same event object goes to both subjects before the keeper's listeners are told.
        mTrackRecorderSubject.onNext(event);
        mTrackRecorderStateChangeSubject.onNext(event);
        VRRecordTrackListenerKeeper.getInstance().informListenersOfStart(track);
    }

    public void informListenersOfStop(VRTrack track) {
        TrackEvent event = new TrackEvent(track,
                TrackEvent.EventType.Stop);
        mTrackRecorderSubject.onNext(event);
        mTrackRecorderStateChangeSubject.onNext(event);
        VRRecordTrackListenerKeeper.getInstance().informListenersOfStop(track);
    }

    public void informListenersOfReset(VRTrack track) {
        TrackEvent event = new TrackEvent(track,
                TrackEvent.EventType.Reset);
        mTrackRecorderSubject.onNext(event);
        mTrackRecorderStateChangeSubject.onNext(event);
        VRRecordTrackListenerKeeper.getInstance().informListenersOfReset(track);
    }

    /**
     * Pairs the affected track with what happened to it; both public fields are set by the
     * constructor.
     */
    public static class TrackEvent {
        public enum EventType {
            Start, Stop, Reset, Update, Init
        }

        public EventType type;
        public VRTrack track;

        public TrackEvent(VRTrack track, EventType type) {
            this.type = type;
            this.track = track;
        }
    }
}
