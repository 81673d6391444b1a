/*
 * Key-value model holding track recorder state, registered with VRModelKeeper as synced data model
 * "track_recorder" when getInstance first creates it. The getters read the recording and paused
 * flags (false when absent), length, duration and height gain and loss from the model's keys.
 */
package com.normetia.viewranger.android.trackrecorder;

import com.normetia.viewranger.android.model.VRKeyValueModel;
import com.normetia.viewranger.android.model.VRModelKeeper;

/**
 * Tethered track recorder model, registered as the synced data model "track_recorder"
 */
public class TetheredTrackRecorderModel extends VRKeyValueModel {

    private static TetheredTrackRecorderModel sInstance = null;

    public static TetheredTrackRecorderModel getInstance() {
        if (sInstance == null) {
            sInstance = new TetheredTrackRecorderModel();
            // Registration happens only on this lazy path, so an instance built with the public
            // constructor is not registered.
            VRModelKeeper.putSyncedDataModel("track_recorder", sInstance);
        }
        return sInstance;
    }

    public TetheredTrackRecorderModel() {
        super("track_recorder");
    }

    public boolean isRecording() {
        return getBoolean("recording", false);
    }

    public boolean isPaused() {
        return getBoolean("paused", false);
    }

    public double getLength() {
        return getDouble("length");
    }

    public long getDuration() {
        return getLong("duration");
    }

    public double getAltitudeGain() {
        return getDouble("height_gain");
    }

    public double getAltitudeLoss() {
        return getDouble("height_loss");
    }
}
