/*
 * Common contract for wear track recorders: recording and paused state, start, pause and stop
 * commands whose observables report success, track statistics, altitude support, and observables
 * for updates and status changes.
 */
package com.normetia.viewranger.android.trackrecorder;

import rx.Observable;

public interface WearTrackRecorderInterface {

    boolean isRecording();

    boolean isPaused();

    boolean isRecordingOrPaused();

    Observable<Boolean> stopRecorder();

    Observable<Boolean> pauseRecorder();

    Observable<Boolean> startRecorder();

    double getLength();

    long getDuration();

    double getAltitudeGain();

    double getAltitudeLoss();

    long getUpdateTimestamp();

    boolean supportsHeightGainLoss();

    Observable<Boolean> getStatusChangedObservable();

    Observable<Object> getUpdateObservable();
}
