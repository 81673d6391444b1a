/*
 * Chooses the tethered or untethered recorder on every getTrackRecorder call, based on
 * WearNavigatorProvider.isTethered, creating each one lazily and then reusing it. When the choice
 * changes, the subscriptions to the old recorder's status and update observables are replaced by
 * ones on the new recorder. Their events are relayed through two subjects owned by the provider,
 * so subscribers here do not need to resubscribe after a switch. A switch also pushes a null
 * update and the current recording flag. The static helpers go through getTrackRecorder and so can
 * trigger a switch themselves.
 */
package com.normetia.viewranger.android.trackrecorder;

import com.normetia.viewranger.android.navigator.WearNavigatorProvider;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * Exposes one of WearTetheredTrackRecorder or WearUntetheredTrackRecorder, depending on navigation mode:
 * mTetheredTrackRecorder if wear device is currently tethered, otherwise mUntetheredTrackRecorder.
 * The recorder returned by getTrackRecorder() is actively updated by this class, which relays its update and status changed Observables
 */
public class WearTrackRecorderProvider {

    private static WearTrackRecorderProvider sInstance = null;

    /**
     * The recorder picked by the latest getTrackRecorder call; it is null until the first call.
     */
    private WearTrackRecorderInterface mCurrentRecorder = null;

    private WearTetheredTrackRecorder mTetheredTrackRecorder = null;
    private WearUntetheredTrackRecorder mUntetheredTrackRecorder = null;

    /**
     * Relay subjects that outlive any single recorder; the Subscription fields track what must be
     * unsubscribed on a switch.
     */
    private PublishSubject<Boolean> mStatusChangedSubject = PublishSubject.create();
    private Subscription mStatusChangedSubscription = null;

    private PublishSubject<Object> mUpdateSubject = PublishSubject.create();
    private Subscription mUpdateSubscription = null;

    public static WearTrackRecorderProvider getInstance() {
        if (sInstance == null) {
            sInstance = new WearTrackRecorderProvider();
        }
        return sInstance;
    }

    public WearTrackRecorderInterface getTrackRecorder() {
        updateCurrentRecorder();
        return mCurrentRecorder;
    }

    private void updateCurrentRecorder(){
        if ( WearNavigatorProvider.getInstance().isTethered()) {
            registerCurrentRecorder(getTetheredTrackRecorder());
        } else {
            registerCurrentRecorder(getUntetheredTrackRecorder());
        }
    }

    private void registerCurrentRecorder( WearTrackRecorderInterface recorder ){
        if ( recorder == null )
            return;

        // The comparison is by identity, so registering the recorder that is already current does
        // nothing.
        if ( mCurrentRecorder == null || mCurrentRecorder != recorder ){
            mCurrentRecorder = recorder;

            if ( mStatusChangedSubscription != null ){
                mStatusChangedSubscription.unsubscribe();
            }
            // Errors on the status stream are swallowed, and an error still ends this subscription
            // until the next switch subscribes again.
            mStatusChangedSubscription = mCurrentRecorder.getStatusChangedObservable().subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    mStatusChangedSubject.onNext( aBoolean );
                }
            },new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                }
            });

            if ( mUpdateSubscription != null ){
                mUpdateSubscription.unsubscribe();
            }
            mUpdateSubscription = mCurrentRecorder.getUpdateObservable().subscribe(new Action1<Object>() {
                @Override
                public void call(Object o) {
                    mUpdateSubject.onNext(o);
                }
            });
            // Announces the switch. isRecording() calls getTrackRecorder again, which reaches this
            // method with the same recorder, fails the identity check and so does not recurse.
            mUpdateSubject.onNext( null );
            mStatusChangedSubject.onNext( isRecording() );
        }
    }

    private WearTetheredTrackRecorder getTetheredTrackRecorder() {
        if (mTetheredTrackRecorder == null) {
            mTetheredTrackRecorder = new WearTetheredTrackRecorder();
        }
        return mTetheredTrackRecorder;
    }

    private WearUntetheredTrackRecorder getUntetheredTrackRecorder() {
        if (mUntetheredTrackRecorder == null) {
            mUntetheredTrackRecorder = new WearUntetheredTrackRecorder();
        }
        return mUntetheredTrackRecorder;
    }

    /**
     * Goes through getTrackRecorder, so a call can switch recorders and fire both relay subjects.
     */
    public static boolean isRecording(){
        WearTrackRecorderInterface recorder = WearTrackRecorderProvider.getInstance().getTrackRecorder();
        if ( recorder == null )
            return false;
        return recorder.isRecording();
    }

    public static boolean isRecordingOrPaused(){
        WearTrackRecorderInterface recorder = WearTrackRecorderProvider.getInstance().getTrackRecorder();
        if ( recorder == null )
            return false;
        return recorder.isRecordingOrPaused();
    }

    public Observable<Boolean> getStatusChangedObservable(){
        return mStatusChangedSubject.asObservable();
    }

    public Observable<Object> getUpdateObservable(){
        return mUpdateSubject.asObservable();
    }
}
