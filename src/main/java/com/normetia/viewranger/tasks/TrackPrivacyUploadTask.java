/*
 * Sends a track's privacy value to the tracks service for the given server id. Once the service
 * answers, it clears the track's stored local properties. A failed request becomes a null answer,
 * and then nothing is cleared.
 */
package com.normetia.viewranger.tasks;

import com.normetia.rxrunner.Task;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.network.api.TracksService;
import com.normetia.viewranger.overlay.storage.TrackStorage;

import rx.Observable;

public class TrackPrivacyUploadTask extends Task {

    private int mPrivacy;
    private String mTrackServerId;

    public TrackPrivacyUploadTask(String uniqueKey, String trackServerId, int privacy)
    {
        super(uniqueKey, 1);
        this.mPrivacy = privacy;
        this.mTrackServerId = trackServerId;

        cancelIndicator = new CancelIndicator();
    }

    @Override public Observable<Boolean> execute() throws Exception
    {
        // Errors are mapped to null, so the flatMap below sees a failure as a missing answer
        // instead of an error.
        return TracksService.getService().trackPrivacy(mTrackServerId, mPrivacy)
                .onErrorReturn(throwable -> null)
                .flatMap( trackSharing -> {
                    if (trackSharing != null) {
                        // the server has the privacy setting now - clear the local one so we don't send it again
                        return TrackStorage.getInstance().clearTrackProperties(mTrackServerId);
                    }
                    return null;
                });
    }

}
