/*
 * Starts uploads of queued track photos and passes upload results on to listeners. uploadPhotos
 * builds a TrackPhotoUploadTask for one track or for all tracks, attaches a notification to it,
 * hands it to the TaskRunner and returns it. scheduleJob asks JobScheduler to run
 * JobSchedulerService once an unmetered network is available. Results enter through
 * onPhotoUploaded and reach subscribers through getUploadObservable, or through its filter for a
 * single track.
 */
package com.normetia.viewranger.sync.uploadqueue.trackphotos;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.core.util.Pair;

import com.normetia.rxrunner.TaskRunner;
import com.normetia.viewranger.network.api.models.track.TrackMediaApiModel;
import com.normetia.viewranger.notifications.TaskNotificationService;

import rx.Observable;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class TrackPhotosUploader {
    private static TrackPhotosUploader sInstance;
    /**
     * Each item pairs the local photo with the photo model the server returned; being a
     * PublishSubject, it gives late subscribers only later uploads.
     */
    private PublishSubject<Pair<TrackPhoto, TrackMediaApiModel.UserMedia.UserPhotoApiModel>> mUploadSubject = PublishSubject.create();

    public static TrackPhotosUploader getInstance() {
        if (sInstance == null) {
            sInstance = new TrackPhotosUploader();
        }
        return sInstance;
    }

    public TrackPhotoUploadTask uploadPhotos(Context context, Integer trackPoiId, boolean filterOutDefinitivelyFailedPhotos) {
        TrackPhotoUploadTask task;
        // A null trackPoiId picks the constructor without a track id; the filter flag is passed on
        // in both cases.
        if (trackPoiId == null) {
            task = new TrackPhotoUploadTask(filterOutDefinitivelyFailedPhotos);
        } else {
            task = new TrackPhotoUploadTask(trackPoiId, filterOutDefinitivelyFailedPhotos);
        }
        // The notification is attached before the task is handed to the runner.
        TaskNotificationService.showForTask(context, task);
        TaskRunner.getInstance().run(task);
        return task;
    }

    public TrackPhotoUploadTask uploadPhotos(Context context, boolean filterOutDefinitivelyFailedPhotos) {
        return uploadPhotos(context, null, filterOutDefinitivelyFailedPhotos);
    }

    public void scheduleJob(Context context) {
        // A fixed id means a second call replaces the pending job instead of adding another one.
        int jobId = 1;

        // JobScheduler first appeared in API 21.
        if (Build.VERSION.SDK_INT < 21) {
            // This is not supported on older SDKs
            return;
        }

        ComponentName jobService = new ComponentName(context, JobSchedulerService.class.getName());
        JobInfo.Builder builder = new JobInfo.Builder(jobId, jobService);

        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);

        PersistableBundle persistableBundle = new PersistableBundle();
        // The service receives job_type 1 among the job's extras.
        persistableBundle.putInt("job_type", 1);
        builder.setExtras(persistableBundle);

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // getSystemService may return null, and then nothing is scheduled.
        if (jobScheduler != null) {
            jobScheduler.schedule(builder.build());
        }
    }

    public Observable<Pair<TrackPhoto, TrackMediaApiModel.UserMedia.UserPhotoApiModel>> getUploadObservable(){
        return mUploadSubject.asObservable();
    }

    public Observable<Pair<TrackPhoto, TrackMediaApiModel.UserMedia.UserPhotoApiModel>> getUploadObservableForTrack(final int trackPoiId){
        return getUploadObservable().filter(new Func1<Pair<TrackPhoto, TrackMediaApiModel.UserMedia.UserPhotoApiModel>, Boolean>() {
            @Override
            public Boolean call(Pair<TrackPhoto, TrackMediaApiModel.UserMedia.UserPhotoApiModel> trackPhotoUserPhotoApiModelPair) {
                // Drops null pairs, pairs without a photo and photos of other tracks; for example,
                // with trackPoiId 7 only pairs whose photo has trackPoiId 7 get through.
                return trackPhotoUserPhotoApiModelPair != null && trackPhotoUserPhotoApiModelPair.first != null && trackPhotoUserPhotoApiModelPair.first.trackPoiId == trackPoiId;
            }
        });
    }

    public void onPhotoUploaded(TrackPhoto trackPhoto, TrackMediaApiModel.UserMedia.UserPhotoApiModel userMediaApiModel) {
        // Emits synchronously on the caller's thread to all current subscribers.
        mUploadSubject.onNext(new Pair<TrackPhoto, TrackMediaApiModel.UserMedia.UserPhotoApiModel>(trackPhoto, userMediaApiModel));
    }
}
