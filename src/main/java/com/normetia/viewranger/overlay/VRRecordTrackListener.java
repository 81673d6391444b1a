package com.normetia.viewranger.overlay;

/**
 * An interface used to observe events triggered whilst recording a track.
 */
@Deprecated
public interface VRRecordTrackListener {
    /**
     * Invoked when the track recording has started.
     *
     * @param track The track that has just started to record
     */
    void onRecordTrackStarted(VRTrack track);

    /**
     * Invoked when the track recording has updated ie a new position or annotation has been added.
     *
     * @param track The track whoes record has been updated
     */
    void onRecordTrackUpdated(VRTrack track);

    /**
     * Invoked when the track recording has been re-started and the track has been reset.
     *
     * @param track The track that has been reset.
     */
    void onRecordTrackReset(VRTrack track);

    /**
     * Invoked when the track recording has been stopped.
     *
     * @param track The track that has been stopped
     */
    void onRecordTrackStopped(VRTrack track);
}
