/*
 * Runs background upload jobs started by the Android job scheduler, choosing the work from the
 * "job_type" extra: type 1 uploads queued track photos and type 2 uploads a single track with a
 * privacy setting. Every started task is recorded in mRunningTasks under its job id, and its
 * progress observable is watched. When the task reports finished or cancelled, its entry is
 * removed and jobFinished is called with the task's wantsReSchedule answer. onStopJob cancels and
 * removes the task and tells the scheduler whether to retry.
 */
package com.normetia.viewranger.sync.uploadqueue.trackphotos;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.normetia.rxrunner.Task;
import com.normetia.rxrunner.TaskProgress;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.rxrunner.TaskRunner;
import com.normetia.rxrunner.TaskUiHints;
import com.normetia.viewranger.notifications.TaskNotificationService;
import com.normetia.viewranger.tasks.TrackUploadTask;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.functions.Action1;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerService extends JobService
{
    /**
     * Entries are added when a task starts and removed when it finishes, is cancelled or the job
     * is stopped, so onStopJob can find the task to cancel by job id.
     */
    private final ConcurrentHashMap<Integer, Task> mRunningTasks = new ConcurrentHashMap<>();

    @Override
    public boolean onStartJob(final JobParameters params) {
        // getInt returns 0 when the extra is absent, which matches neither branch, so such a job
        // returns false and the scheduler treats it as having no work.
        int jobType = params.getExtras().getInt("job_type");

        if (jobType == 1)
        {
            // The photo task comes already built from the uploader, so this branch only tracks it
            // and does not wrap it in a queue or show a notification.
            TrackPhotoUploadTask task = TrackPhotosUploader.getInstance().uploadPhotos(this, true);
            handleRunningTask(task, params);
            // Returning true tells the scheduler the work continues asynchronously until
            // jobFinished is called from the progress subscription.
            return true;
        }
        else if (jobType == 2)
        {
            int trackPoiId = params.getExtras().getInt("track_poi_id");
            TrackUploadTask uploadTask = new TrackUploadTask("track_upload_" + trackPoiId, trackPoiId);
            int privacy = params.getExtras().getInt("trackPrivacy");
            uploadTask.setPrivacy(privacy);
            startTask(uploadTask, params);
            return true;
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Removing before cancelling means the progress callback triggered by the cancel no longer
        // finds the entry to remove.
        Task runningTask = mRunningTasks.remove(params.getJobId());
        if (runningTask != null)
        {
            runningTask.cancel();
        }
        int jobType = params.getExtras().getInt("job_type");

        if (jobType == 1)
        {
            // A true result asks the scheduler to retry: photo jobs are retried only while no fast
            // network is connected, and track uploads are never retried from here.
            return !MiscUtils.isFastNetworkConnected();
        }
        else if (jobType == 2)
        {
            return false;
        }
        return false;
    }


    private void startTask(Task originalTask, final JobParameters params) {
        Task taskToRun = originalTask;
        // A plain task is wrapped in a one-item queue named after it, e.g. id "track_upload_5"
        // gives "track_upload_5_queue", so the hints and notification below always work on a
        // TaskQueue.
        if (!(taskToRun instanceof TaskQueue))
        {
            TaskQueue queue = new TaskQueue(taskToRun.getId() + "_queue");
            queue.add(taskToRun);
            taskToRun = queue;
        }
        TaskQueue queue = (TaskQueue)taskToRun;

        // Default hints are applied only when the queue has none, so hints already set are kept.
        if (queue.getUiHints() == null) {
            TaskUiHints hints = new TaskUiHints();
            hints.showErrorMessages = false;
            hints.showCancelButton = true;
            queue.setUiHints(hints);
        }

        TaskNotificationService.showForTask(this, taskToRun);

        TaskRunner.getInstance().run(taskToRun);

        handleRunningTask(taskToRun, params);

    }

    private void handleRunningTask(final Task task, final JobParameters params) {
        mRunningTasks.put(params.getJobId(), task);

        Observable<TaskProgress> progressObservable = task.getProgressObservable();
        progressObservable.subscribe(new Action1<TaskProgress>() {
            @Override
            public void call(TaskProgress taskProgress) {
                if (taskProgress.finished || taskProgress.cancelled)
                {
                    // The two-argument remove drops the entry only while it still maps to this
                    // task, so a newer task stored under the same job id is kept.
                    mRunningTasks.remove(params.getJobId(), task);
                    // The reschedule flag comes from the task itself, e.g. TrackPhotoUploadTask
                    // asks for a retry after being offline or after errors.
                    jobFinished(params, task.wantsReSchedule());

                }
            }
        });
    }
}
