/*
 * Starts sync work for map objects: a re-download that includes media, a plain upload exposed as
 * an Observable, a track upload run through a TaskQueue with a progress dialog and a notification,
 * and a background upload job that waits for an unmetered network. Each call builds its own task
 * or queue, so calls share no state.
 */
package com.normetia.viewranger.utils;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import com.normetia.rxrunner.Task;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.rxrunner.TaskRunner;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.content.VRSyncManager;
import com.normetia.viewranger.notifications.TaskNotificationService;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.sync.uploadqueue.trackphotos.JobSchedulerService;
import com.normetia.viewranger.tasks.TrackUploadTask;
import com.normetia.viewranger.ui.dialog.TaskRunnerProgressDialog;
import com.normetia.viewranger.ui.misc.SyncAsyncTask;

import rx.Observable;
import rx.subjects.PublishSubject;

public class SyncUtils {

    /**
     * Re-fetches obj with media downloads enabled and returns at once, because the work runs on
     * the SyncAsyncTask.
     */
    public static void downloadAgain(Activity context, VRBaseObject obj) {

        VRSyncManager.SyncOptions syncOptions = new VRSyncManager.SyncOptions();
        syncOptions.downloadMedia = true;

        //start as a download operation
        new SyncAsyncTask(context, 2, syncOptions).execute(obj, true);
    }

    /**
     * Emits obj once and then completes when the task's finish runnable runs. A PublishSubject
     * does not replay, so a subscriber added after the task has finished sees only completion, and
     * callers should subscribe right away.
     */
    public static Observable<VRBaseObject> upload(Activity context, final VRBaseObject obj){
        final PublishSubject<VRBaseObject> finishSubject = PublishSubject.create();
        SyncAsyncTask asyncTask = new SyncAsyncTask(context, 1);
        asyncTask.setRunOnFinish(new Runnable() {
            @Override
            public void run() {
                finishSubject.onNext(obj);
                finishSubject.onCompleted();
            }
        });
        //start as an upload operation
        asyncTask.execute(obj);
        // asObservable hides the subject, so callers cannot push values into it.
        return finishSubject.asObservable();
    }

    /**
     * @return the queue holding the TrackUploadTask
     * */
    public static Task uploadTrack(final Activity context, final VRTrack track, boolean showProgress) {
        // The queue and task names carry the track's POI id, so each track gets its own queue
        // name.
        final TaskQueue queue = new TaskQueue("track_upload_queue_" + track.getPOIID());
        TrackUploadTask trackUploadTask = new TrackUploadTask("track_upload_" + track.getPOIID(), track);
        int trackPrivacy = getTrackPrivacy(track);
        // setPrivacy is called only when getTrackPrivacy found a value.
        if (trackPrivacy != -1) {
            trackUploadTask.setPrivacy(trackPrivacy);
        }

        queue.add(trackUploadTask);
        // The dialog and the notification are attached to the queue before TaskRunner starts it.
        if (showProgress) {
            new TaskRunnerProgressDialog(context, context.getString(R.string.notification_uploading)).show(queue);
        }
        TaskNotificationService.showForTask(context, queue);
        TaskRunner.getInstance().run(queue);
        return queue;
    }

    /**
     *
     * @param track
     * @return 0 or 1 for the privacy of a not yet uploaded track, -1 if no privacy set.
     */
    private static int getTrackPrivacy(VRTrack track) {
        // Returns 1 for true and 0 for false, but only for a track that has no server id yet and
        // has an unuploaded privacy value. A null track or one that already has a server id gives
        // -1.
        if (track != null && track.getServerId() == null && track.getUnuploadedTrackPrivacy() != null) {
            Boolean trackPrivacy = track.getUnuploadedTrackPrivacy();
            if (trackPrivacy == null) {
                return -1;
            } else {
                return trackPrivacy ? 1 : 0;
            }
        } else {
            return -1;
        }
    }

    public static void scheduleUploadTrackJob(Context context, int trackPoiId, int privacy) {
        // JobScheduler exists only from API 21, so older devices schedule nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // The job id is the track's POI id, so scheduling the same track again replaces its
        // pending job instead of adding a second one.
        JobInfo.Builder builder = new JobInfo.Builder(trackPoiId,
                new ComponentName(context, JobSchedulerService.class.getName()));

        PersistableBundle bundle = new PersistableBundle();
        bundle.putInt("track_poi_id", trackPoiId);
        bundle.putInt("trackPrivacy", privacy);
        bundle.putInt("job_type", 2);

        builder.setExtras(bundle);

        // The job runs only once the device is on an unmetered network.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.schedule(builder.build());
        }
    }

}
