/*
 * Track recorder for tethered mode. It reads state from the shared TetheredTrackRecorderModel and
 * sends start, pause and stop commands as TrackControllerWearRequests through the app's request
 * handler. The constructor subscribes to model updates to note when data last arrived, and
 * getDuration uses that time to estimate elapsed time between updates while recording. Command
 * observables turn an "OK" or "NOOP" reply into true, and anything else or an error into false.
 * The status observable lets through only those model updates where the recording or paused flag
 * changed.
 */
package com.normetia.viewranger.android.trackrecorder;

import android.util.MutableBoolean;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.wearcommunication.requests.TrackControllerWearRequest;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Tethered track recorder which uses TrackControllerWearRequest to send track controller actions to the tethered device
 * and reads track recorder data stored in a TetheredTrackRecorderModel.
 * Implements WearTrackRecorderInterface.
 */
public class WearTetheredTrackRecorder implements WearTrackRecorderInterface {

    TetheredTrackRecorderModel mModel = TetheredTrackRecorderModel.getInstance();
    /**
     * Wall-clock milliseconds when the last model update arrived; it stays 0 until the first
     * update, which turns off duration estimation.
     */
    private long mReceiveTimestamp;

    public WearTetheredTrackRecorder(){
        // Each model update refreshes mReceiveTimestamp.
        mModel.getUpdateObservable().subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                mReceiveTimestamp = System.currentTimeMillis();
            }
        });
    }

    public boolean isRecording() {
        return mModel.isRecording();
    }

    public boolean isPaused() {
        return mModel.isPaused();
    }

    public boolean isRecordingOrPaused(){
        return mModel.isRecording() || mModel.isPaused();
    }

    public Observable<Boolean> stopRecorder() {
        return sendCommand("stop");
    }

    public Observable<Boolean> pauseRecorder() {
        return sendCommand("pause");
    }

    public Observable<Boolean> startRecorder() {
        return sendCommand("start");
    }

    private Observable<Boolean> sendCommand( String command ){
        TrackControllerWearRequest r = new TrackControllerWearRequest(command);
        // The request is sent while sendCommand runs, not on subscription, so the command goes out
        // even if the returned observable is never subscribed.
        VRApplication.getApp().getRequestHandler().sendRequest(r);
        return r.getObservable().map(new Func1<String, Boolean>() {
            @Override
            public Boolean call(String response) {
                // A null response would throw inside map, and onErrorReturn below turns that error
                // into false.
                if ( response.equals("NOOP") || response.equals("OK"))
                    return true;
                return false;
            }
        }).onErrorReturn(new Func1<Throwable, Boolean>() {
            @Override
            public Boolean call(Throwable throwable) {
                return false;
            }
        });
    }


    public double getLength() {
        return mModel.getLength();
    }


    public long getDuration() {
        long modelDuration = mModel.getDuration();
        if ( isRecording() && ! isPaused() ){
            // estimate duration for when model does not update timer every second
            long currentTime = System.currentTimeMillis();
            // Example: the model reports 60000 ms and the last update came 3000 ms ago, giving
            // 63000; if it came 25000 ms ago, the extra time is capped at 10000, giving 70000. No
            // time is added before the first update or while the model duration is 0.
            long extraTime = mReceiveTimestamp > 0 && modelDuration > 0 ? Math.min( currentTime - mReceiveTimestamp, 10000 ) : 0;
            return modelDuration + extraTime;
        }
        return modelDuration;
    }


    public double getAltitudeGain() {
        return mModel.getAltitudeGain();
    }


    public double getAltitudeLoss() {
        return mModel.getAltitudeLoss();
    }


    public long getUpdateTimestamp() {
        return mModel.getUpdateTimestamp();
    }

    public Observable<Boolean> getStatusChangedObservable() {
        // These holders are created per call and shared by every subscriber of the returned
        // observable; they start from the flags as they stand at call time.
        final MutableBoolean mutableRecording = new MutableBoolean(mModel.isRecording());
        final MutableBoolean mutablePaused = new MutableBoolean(mModel.isPaused());
        return mModel.getUpdateObservable()
                .map( new Func1<Object, Boolean>() {
                    @Override
                    public Boolean call(Object o) {
                        // The emitted value is recording or paused, worked out before the filter
                        // runs.
                        return isRecordingOrPaused();
                    }
                })
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean obj) {
                        // Example: stored recording=true and paused=false, then an update shows
                        // false and true; this passes and emits true. The next update with the
                        // same flags is filtered out because the holders were just refreshed.
                        boolean hasChanged = mutableRecording.value != mModel.isRecording() ||
                            mutablePaused.value != mModel.isPaused();
                        mutablePaused.value = mModel.isPaused();
                        mutableRecording.value = mModel.isRecording();
                        return hasChanged;
                    }
                });
    }

    @Override
    public Observable<Object> getUpdateObservable() {
        return mModel.getUpdateObservable();
    }

    @Override
    public boolean supportsHeightGainLoss() {
        // The tethered recorder always reports altitude gain and loss support.
        return true;
    }
}
