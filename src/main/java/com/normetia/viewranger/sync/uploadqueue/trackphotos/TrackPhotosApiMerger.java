/*
 * Adds photos still waiting in TrackPhotosUploadDatabase to a track's server photo list, so the
 * photo viewer shows them before they upload. Each queued row is converted with
 * TrackPhoto.asApiModel. A server entry with the same id is replaced in place; otherwise the photo
 * is appended and the counts go up. Every photo in the result is then stamped with the local track
 * id.
 */
package com.normetia.viewranger.sync.uploadqueue.trackphotos;

import com.normetia.viewranger.android.VRUserLog;
import com.normetia.viewranger.network.api.models.track.TrackMediaApiModel;
import com.normetia.viewranger.settings.UserSettings;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * Merges any track photos in TrackPhotosUploadDatabase to the photo list in the 'read' api
 */
public class TrackPhotosApiMerger {

    /**
     * The merge runs only when the observable is subscribed, on whatever thread subscribes, and
     * emits exactly one value.
     */
    public static Observable<TrackMediaApiModel> merge(final int trackPoiId, final TrackMediaApiModel response) {
        return Observable.create(new Observable.OnSubscribe<TrackMediaApiModel>() {
            @Override
            public void call(Subscriber<? super TrackMediaApiModel> subscriber) {
                TrackMediaApiModel merged = mergeBlocking(trackPoiId, response);
                subscriber.onNext(merged);
                subscriber.onCompleted();
            }
        });
    }

    public static TrackMediaApiModel mergeBlocking(int trackPoiId, TrackMediaApiModel response) {
        TrackPhotosUploadDatabase database = TrackPhotosUploadDatabase.getInstance();
        List<TrackPhoto> trackPhotos = database.loadAllForTrack(trackPoiId);
        // With no queued photos, the response is returned unchanged apart from the track id
        // stamping, and it can still be null.
        if (trackPhotos!=null && !trackPhotos.isEmpty())
        {
            // Missing levels are created so queued photos can be shown even when the server
            // returned nothing.
            if (response == null)
            {
                response = new TrackMediaApiModel();
            }

            if (response.UserMedia == null)
            {
                response.UserMedia = new TrackMediaApiModel.UserMedia();
            }
            if (response.UserMedia.UserPhotos == null)
            {
                response.UserMedia.UserPhotos = new ArrayList<>();
            }

            // add them to the 'read' response so they view in the photo viewer
            int photosAdded = 0;
            for (TrackPhoto photo : trackPhotos) {
                TrackMediaApiModel.UserMedia.UserPhotoApiModel photoApiModel = photo.asApiModel();
                boolean replaced = false;

                // The loop does not stop at the first match, so every entry with an equal id is
                // replaced by the local model.
                for (int i = 0; i < response.UserMedia.UserPhotos.size(); i++) {
                    if (response.UserMedia.UserPhotos.get(i).id.equals(photoApiModel.id))
                    {
                        response.UserMedia.UserPhotos.set(i, photoApiModel);
                        replaced = true;
                    }
                }

                if (!replaced)
                {
                    response.UserMedia.UserPhotos.add(photoApiModel);
                    photosAdded ++;
                }
            }
            // Only appended photos raise the totals because replaced ones were already counted,
            // e.g. 2 queued photos with 1 id match add 1 to both counts.
            response.TotalCount += photosAdded;
            response.UserPhotosCount += photosAdded;

            if (UserSettings.getInstance().isLogActive()) {
                VRUserLog.msg("TRACKPHOTO","TrackPhotosApiMerger.mergeBlocking() photocount " + response.TotalCount + " , " + response.UserPhotosCount);
            }
        }

        // Every photo in the list gets the local track id, including server-only entries and
        // responses that had no queued photos merged.
        if (response!=null && response.UserMedia!=null && response.UserMedia.UserPhotos!=null) {
            for (TrackMediaApiModel.UserMedia.UserPhotoApiModel userPhoto : response.UserMedia.UserPhotos) {
                userPhoto.setTrackPoiId(trackPoiId);
            }
        }

        return response;
    }

}
