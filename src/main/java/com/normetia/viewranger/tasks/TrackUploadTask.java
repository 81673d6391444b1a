/*
 * Uploads one track to the sync service and, when it runs inside a task queue, queues follow-up
 * work for it. The track is either given directly or located in execute: the recording in progress
 * when the id is zero, or a track loaded from storage otherwise. After the upload, progress jumps
 * to complete and a photo upload task is queued. A separate privacy task is also queued with the
 * track's server id when a privacy value was set and public sharing is not enforced. Both setters
 * must be called before execute, which is the only place their fields are read.
 */
package com.normetia.viewranger.tasks;

import com.normetia.rxrunner.Task;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.content.VRSyncManager;
import com.normetia.viewranger.network.compatibility.http.HttpSyncService;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhotoUploadTask;

import rx.Observable;

public class TrackUploadTask extends Task {

    /**
     * Zero selects the track being recorded, and any other value is loaded from storage; used only
     * when no track is given.
     */
    int mTrackPoiId;
    VRTrack mTrack;
    /**
     * Passed to the upload; when set, it also stops a separate privacy task from being queued.
     */
    boolean mEnforcePublic = false;
    // -1: no privacy setting specified
    private int privacy = -1;

    /**
     * The title starts generic and is replaced in execute once the track and its name are known.
     */
    public TrackUploadTask(final String uniqueKey, int trackPoiId) {
        super(uniqueKey, 1);
        this.mTrackPoiId = trackPoiId;
        this.title =  VRApplication.getAppContext().getString(R.string.track_share_sending);

        cancelIndicator = new CancelIndicator();
    }

    public TrackUploadTask(final String uniqueKey, VRTrack track) {
        super(uniqueKey, 1);
        this.mTrack = track;

        // The track name replaces the %@ placeholder, and a null name becomes empty.
        title = VRApplication.getAppContext().getString(R.string.upload_uploading_named_track).replace("%@", mTrack.getName() != null ? mTrack.getName() : "");

        cancelIndicator = new CancelIndicator();
    }

    public void setEnforcePublic(boolean enforcePublic)
    {
        this.mEnforcePublic = enforcePublic;
    }

    public void setPrivacy(int p)
    {
        this.privacy = p;
    }

    @Override public Observable<Boolean> execute() throws Exception {

        TaskQueue queue = null;

        // Follow-up tasks are queued only when the parent is a TaskQueue.
        if (parent != null && parent instanceof TaskQueue) {
            queue = (TaskQueue) parent;
        }

        reportProgress(1, 10); // hmm, it is super-fast to locate it, usually...

        if (mTrack == null) {
            if (mTrackPoiId == 0) {
                mTrack = VRRecordTrackControllerKeeper.getRecordTrack();
            } else {
                // Blocks while loading; the track can still be null afterwards, which the queueing
                // checks below allow for.
                mTrack = TrackStorage.getInstance().loadTrackBlocking(mTrackPoiId);
            }
        }

        if (mTrack != null) {
            this.title = VRApplication.getAppContext().getString(R.string.upload_uploading_named_track).replace("%@", mTrack.getName() != null ? mTrack.getName() : "");
        }

        reportProgress(2, 10);

        // The last argument is true only when the task is not running in a queue.
        String error = VRSyncManager.uploadTrack(HttpSyncService.getInstance(), mTrack, mEnforcePublic, queue == null);

        // A non-null message is reported as the task's error.
        if (error != null) error(error);

        reportProgress(10, 10);

        // If we are being executed in a queue, add any new finishing tasks (upload photos) that come after us
        if (queue != null && mTrack != null) {
            // The photo task is keyed by the track's POI id.
            final TrackPhotoUploadTask photosTask = new TrackPhotoUploadTask(mTrack.getPOIID(), true);
            photosTask.setScheduleInCaseOfError(true); // re-try if failed
            queue.addExpectedTask(photosTask);
        }

        // if the privacy setting is specified, let the upload queue send it separately
        // to our servers, not as part of the track upload
        if (queue != null && privacy != -1 && !mEnforcePublic && mTrack != null && mTrack.getServerId() != null) {
            // Uses the server id checked just above, and every track gets the same fixed key.
            queue.addExpectedTask(new TrackPrivacyUploadTask("trackPrivacy", mTrack.getServerId(), privacy));
        }

        return null;
    }

    /**
     * Resets the limits to the given total on each call, so the calls for 1, 2 and then 10 of 10
     * fill the bar in three steps.
     */
    public void reportProgress(int progress, int total) {

        setProgressLimits(0, total);
        updateProgress(this, progress, null);
    }

}
