/*
 * Exposes synced track-recording statistics (distance, duration, height gain and loss, recording
 * flag) from the "track" data. getInstance creates and registers the single instance. The base
 * class's outdated timer triggers an "_outdated" notification.
 */
package com.normetia.viewranger.wearable.model;

public class VRTrackModel extends VRKeyValueModel {

    private static VRTrackModel sInstance = null;

    public static VRTrackModel getInstance() {
        if (sInstance == null) {
            VRTrackModel trackModel = new VRTrackModel();
            sInstance = trackModel;
            VRModelKeeper.putSyncedDataModel("track", trackModel);
        }
        return sInstance;
    }

    public VRTrackModel() {
        super("track");

        setOutdatedTimer(3000);
    }

    @Override
    protected void onDataOutdated(boolean outdated) {
        // The outdated flag is ignored, so observers must check freshness themselves if they need
        // the direction of the change.
        notifyObservers("_outdated");
    }

    /* GETTERS */

    public String getDistance() {
        // Unlike the unit getters with an explicit "" default, these value getters rely on the
        // base class's one-argument lookup for absent keys.
        return getString("distance");
    }

    public String getDistanceUnit() {
        return getString("distance_unit");
    }

    public String getDuration() {
        return getString("duration");
    }

    public String getHeightGain() {
        return getString("height_gain");
    }

    public String getHeightGainLossUnit() {
        return getString("height_gain_loss_unit", "");
    }

    public String getHeightLoss() {
        return getString("height_loss");
    }

    public boolean isRecordingTrack() {
        // Recording is reported as false when the key is absent, for example before any track data
        // has arrived.
        return getBoolean("recording_track", false);
    }


}
