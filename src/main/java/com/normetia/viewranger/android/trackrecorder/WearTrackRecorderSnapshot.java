/*
 * Copies a recorder's readings once, at construction, into plain fields, and implements the same
 * interface plus Serializable. It can therefore stand in where a recorder is read. The command and
 * observable methods return null and the update timestamp is 0, so anything that needs live
 * control or updates gets nothing from a snapshot.
 */
package com.normetia.viewranger.android.trackrecorder;

import java.io.Serializable;

import rx.Observable;

/**
 * Snapshot of a track recorder state
 */
public class WearTrackRecorderSnapshot implements WearTrackRecorderInterface, Serializable{

    private static WearTrackRecorderSnapshot sInstance = null;

    private boolean recording = false;
    private boolean paused = false;
    private double length;
    private long duration;
    private double height_gain;
    private double height_loss;
    private boolean supportsHeightGainLoss = true;


    /**
     * getDuration is read from the source, so when the source is a tethered recorder the copy
     * includes the time estimated since the last update at this moment.
     */
    public WearTrackRecorderSnapshot( WearTrackRecorderInterface recorder ){
        length = recorder.getLength();
        height_gain = recorder.getAltitudeGain();
        height_loss = recorder.getAltitudeLoss();
        duration = recorder.getDuration();
        recording = recorder.isRecording();
        paused = recorder.isPaused();
        supportsHeightGainLoss = recorder.supportsHeightGainLoss();
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isRecordingOrPaused() {
        return recording || paused;
    }

    @Override
    public Observable<Boolean> stopRecorder() {
        return null;
    }

    @Override
    public Observable<Boolean> pauseRecorder() {
        return null;
    }

    @Override
    public Observable<Boolean> startRecorder() {
        return null;
    }

    @Override
    public double getLength() {
        return length;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public double getAltitudeGain() {
        return height_gain;
    }

    @Override
    public double getAltitudeLoss() {
        return height_loss;
    }

    @Override
    public long getUpdateTimestamp() {
        return 0;
    }

    @Override
    public boolean supportsHeightGainLoss() {
        return supportsHeightGainLoss;
    }

    @Override
    public Observable<Boolean> getStatusChangedObservable() {
        return null;
    }

    @Override
    public Observable<Object> getUpdateObservable() {
        return null;
    }
}
