/*
 * Keeps one shared record of whether the last recording attempt succeeded, and notifies registered
 * listeners only when that outcome flips. succeeded() and failed() both go through update, which
 * compares the result with the stored flag, so repeated successes or repeated failures produce no
 * callback.
 */
package com.normetia.viewranger.overlay;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 *
 * Monitor Recording error state / success. Tracks state changes
 *
 */
public class VRRecordingErrorMonitor {

    public enum Issue {
        None,
        CantBeSaved,
    }

    /**
     * Starts true, so a first success is silent and a first failure notifies.
     */
    private boolean mLastAttemptSuccessful;

    public VRRecordingErrorMonitor() {
        mLastAttemptSuccessful = true;
        // A copy-on-write set lets a listener add or remove itself during a callback without
        // disturbing the loop in informListeners.
        mTrackListeners = new CopyOnWriteArraySet<>();
    }

    private static VRRecordingErrorMonitor sInstance;
    /**
     * The second null check inside the lock stops two racing first callers from each building an
     * instance.
     */
    public static VRRecordingErrorMonitor getInstance(){
        if (sInstance != null) return sInstance;
        synchronized(VRRecordingErrorMonitor.class){
            if (sInstance == null){
                sInstance = new VRRecordingErrorMonitor();
            }
        }
        return sInstance;
    }


    public void succeeded() {
        update(true, Issue.None);
    }

    public void failed(Issue issue){
        update(false, issue);
    }

    private void update(boolean result, Issue issue){
        if (result == mLastAttemptSuccessful) return;

        mLastAttemptSuccessful = result;
        informListeners();
    }

    private void informListeners() {
        for (VRRecordingErrorListener listener : mTrackListeners){
            listener.onRecordingMonitorStateChanged();
        }
    }

    private Set<VRRecordingErrorListener> mTrackListeners;

    public void addTrackRecordingListener(VRRecordingErrorListener listener) {
        mTrackListeners.add(listener);
    }

    public void removeTrackRecordingListener(VRRecordingErrorListener listener) {
        mTrackListeners.remove(listener);
    }

    public boolean getLastAttemptSuccessful() {
        return mLastAttemptSuccessful;
    }

    public interface VRRecordingErrorListener {
        void onRecordingMonitorStateChanged();
    }

}
