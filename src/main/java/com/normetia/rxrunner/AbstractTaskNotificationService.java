/*
 * Runs a foreground service that shows one task's progress from TaskRunner in a notification and
 * replaces it with a finish or error notice when the task ends. Intents carry an action and an
 * "id" extra: "start" looks the task up and subscribes to its batched progress, "stop" cancels it,
 * and any other action only enters foreground. Progress events are posted to a Handler made in
 * onCreate, so updateProgress runs on the thread that created the service. Every path shares the
 * map of notification ids, the current taskId and the foreground flag. A subclass supplies the
 * channel, the icon and the intent for URLs.
 */
package com.normetia.rxrunner;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;

import rx.functions.Action1;

public abstract class AbstractTaskNotificationService extends Service
{
    /**
     * Maps each monitored task id to the random notification id picked in monitorTask; entries are
     * not removed here, so the finish or error notice reuses the same id.
     */
    private HashMap<String, Integer> notificationIds = new HashMap<>();
    /**
     * Cached result of getNotificationChannel, filled on the first getChannelId call.
     */
    private String notificationChannel = null;
    /**
     * Id of the task most recently passed to monitorTask; only that task's end removes foreground
     * status in updateProgress.
     */
    private String taskId = null;
    /**
     * True from the startForeground call until the monitored task ends, so
     * startForegroundWithoutReason does not replace the task notification with a blank one.
     */
    private boolean gotForegroundPriority = false;

    /**
     * Created in onCreate on the service's thread; buffered progress is emitted on an Rx scheduler
     * thread and is posted here.
     */
    private Handler mHandler = null;

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is started, not bound, so binding returns no interface.
        return null;
    }

    @Override
    public void onCreate()
    {
        System.out.println("flotest: notificationtest: onCreate()");
        mHandler = new Handler();
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        System.out.println("flotest: notificationtest: onDestroy()");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intentFromActivity, int flags, int startId)
    {
        // A null intent carries no task to show, so stop() enters foreground with a blank
        // notification and then ends the service.
        if (intentFromActivity == null)
        {
            stop();
            return super.onStartCommand(intentFromActivity, flags, startId);
        }

        String action = intentFromActivity.getAction();
        String taskId = intentFromActivity.getStringExtra("id");
        // Both the action and the "id" extra are required; if either is missing, the service ends
        // the same way.
        if (action == null || taskId == null)
        {
            stop();
            return super.onStartCommand(intentFromActivity, flags, startId);
        }

        switch (action)
        {
            case "start":
            {
                monitorTask(taskId);
                break;
            }

            case "stop":
            {
                // Cancelling makes the task emit a cancelled, finished event, which reaches
                // updateProgress and removes the notification. A task already gone from the runner
                // is ignored.
                Task task = TaskRunner.getInstance().getTask(taskId);
                if (task != null)
                {
                    task.cancel();
                }
                break;
            }

            default:
            {
                // Unknown actions only make sure the service is in the foreground; it keeps
                // running.
                startForegroundWithoutReason();
                break;
            }
        }

        return super.onStartCommand(intentFromActivity, flags, startId);
    }

    /**
     * The foreground call comes before stopSelf, so a start that reached no task still posts a
     * notification first.
     */
    private void stop()
    {
        startForegroundWithoutReason();
        stopSelf();
    }

    private void monitorTask(final String taskId)
    {
        // Set before any early return, so a missing task id still becomes the id used by
        // startForegroundWithoutReason.
        this.taskId = taskId;

        final Task task = TaskRunner.getInstance().getTask(taskId);
        if (task == null)
        {
            System.out.println("flotest: notificationtest: call stop because task is null");
            stop();
            return;
        }

        TaskProgress taskProgress = task.getCurrentProgress();
        // A task that already ended emits no more progress, so there is nothing to track.
        if (taskProgress != null && taskProgress.finished)
        {
            System.out.println("flotest: notificationtest: call stop because progress is finished before we even started");
            stop();
            return;
        }

        if (task.finished)
        {
            System.out.println("flotest: notificationtest: call stop because task is finished before we even started");
            stop();
            return;
        }

        // store a random notification id for this task
        notificationIds.put(taskId, (int) (Math.random() * Integer.MAX_VALUE));

        // Each batched progress event is handed to the Handler, so notification updates run on the
        // service's thread in order of arrival.
        task.getProgressObservable().subscribe(new Action1<TaskProgress>() {
            @Override
            public void call(final TaskProgress taskProgress)
            {
                mHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        System.out.println("flotest: notificationtest: progress observed on task, call updateProgress()");
                        updateProgress(taskId, task, taskProgress);
                    }
                });
            }
        });

        // Uses the current snapshot, or the task title with an empty bar when no progress has been
        // emitted yet.
        NotificationCompat.Builder notification = getNotificationForTask(taskId, task,
                task.getCurrentProgress());

        final int notificationID = getNotificationId(taskId);

        System.out.println("flotest: notificationtest: start foreground normally: thread: " + Thread.currentThread().getName() + "; id: " + notificationID);
        // Blanks the title for the first foreground notification; the next update through
        // getNotificationForTask sets it again.
        notification.setContentTitle("");
        startForeground(notificationID, notification.build());
        gotForegroundPriority = true;

        // Shows real content at once when progress already exists, instead of waiting for the next
        // 200 ms batch.
        TaskProgress currentProgress = task.getCurrentProgress();
        if (currentProgress != null)
        {
            updateProgress(taskId, task, currentProgress);
        }
    }

    protected void startForegroundWithoutReason()
    {
        // Only one foreground start is made until updateProgress clears the flag; later calls
        // return here.
        if (gotForegroundPriority)
        {
            return;
        }

        gotForegroundPriority = true;
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, getChannelId());
        notification.setSmallIcon(getNotificationIcon());
        notification.setOngoing(true);
        notification.setWhen(0);
        notification.setContentTitle("");
        notification.setContentText("");
        notification.setAutoCancel(false);

        // Without an entry for taskId the id is -1, for example while taskId is still null.
        final int notificationsId = getNotificationId(taskId);

        System.out.println("flotest: notificationtest: creating notification and starting foreground for no reason " + Thread.currentThread().getName() + "; id: " + notificationsId);
        startForeground(getNotificationId(taskId), notification.build());
        System.out.println("flotest: notificationtest: finished");
    }

    private void updateProgress(String taskId, Task task, TaskProgress taskProgress)
    {
        if (taskProgress.finished || taskProgress.cancelled)
        {
            System.out.println("flotest: notificationtest: updateProgress(): stopping because progress is finished");
            // Foreground is dropped only for the task this instance is monitoring.
            // stopForeground(true) also removes that notification before the closing notice is
            // posted under the same id.
            if (taskId.equals(this.taskId))
            {
                stopForeground(true);
                gotForegroundPriority = false;
            }
            // Cancelled wins over error, and error wins over a normal finish; a cancelled task
            // only loses its notification.
            if (taskProgress.cancelled)
            {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getNotificationId(taskId));
            }
            else if (taskProgress.currentTask.isError())
            {
                notifyError(taskId, taskProgress.currentTask, taskProgress.currentTask.getErrorMessage());
            }
            else
            {
                notifyFinished(taskId, taskProgress);
            }
        }
        else
        {
            showOngoingNotificationForTask(taskId, task, taskProgress);
        }
    }

    /**
     * Unknown task ids give -1.
     */
    private int getNotificationId(String taskId)
    {
        if (notificationIds.containsKey(taskId))
        {
            return notificationIds.get(taskId);
        }

        return -1;
    }

    private void notifyFinished(String taskId, TaskProgress taskProgress)
    {
        TaskUiHints uiHints = taskProgress.currentTask.getUiHints();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Without a finish message there is nothing to announce, so the progress notification is
        // removed.
        if (uiHints == null || uiHints.finishedMessage == null)
        {
            System.out.println("flotest: notificationtest: notifyFinished(): no finished message, remove notification");
            notificationManager.cancel(getNotificationId(taskId));
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getChannelId());
        builder.setSmallIcon(getNotificationIcon());
        builder.setContentTitle(uiHints.finishedMessage);

        // The button is added whenever text is set; without a URL its PendingIntent stays null.
        if (uiHints.finishedButtonText != null)
        {
            PendingIntent pendingIntent = null;

            if (uiHints.finishedButtonUrl != null)
            {
                pendingIntent = PendingIntent.getActivity(this, 0, getIntentForUrl(uiHints.finishedButtonUrl), 0);
            }

            builder.addAction(new NotificationCompat.Action(0, uiHints.finishedButtonText, pendingIntent));
        }

        System.out.println("flotest: notificationtest: notifyFinished(): show finish message");
        // Reuses the task's id, so the notice takes the place of the progress notification.
        notificationManager.notify(getNotificationId(taskId), builder.build());
    }

    protected abstract Intent getIntentForUrl(String url);

    private void notifyError(String taskId, Task task, String errorMessage)
    {
        TaskUiHints uiHints = task.getUiHints();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Errors are shown when no hints exist; hints can hide them, and then the notification is
        // removed instead.
        if (uiHints == null || uiHints.showErrorMessages)
        {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getChannelId());
            builder.setSmallIcon(getNotificationIcon());
            builder.setContentTitle(errorMessage);
            if (notificationManager != null)
            {
                notificationManager.notify(getNotificationId(taskId), builder.build());
            }
        }
        else
        {
            notificationManager.cancel(getNotificationId(taskId));
        }
    }

    private void showOngoingNotificationForTask(String taskId, Task task, TaskProgress taskProgress)
    {
        // Posting again under the task's id updates the existing notification in place.
        NotificationCompat.Builder builder = getNotificationForTask(taskId, task, taskProgress);

        final int notificationsId = getNotificationId(taskId);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            System.out.println("flotest: notificationtest: showOngoingNotificationForTask(): just showing normal notification: thread: " + Thread.currentThread().getName() + "; id: " + notificationsId);
            notificationManager.notify(
                    notificationsId,
                    builder.build());
        }
    }

    private NotificationCompat.Builder getNotificationForTask(String taskId, Task task, TaskProgress taskProgress)
    {
        // Targets the concrete subclass with action "stop", so the cancel button comes back
        // through onStartCommand.
        Intent cancelIntent = new Intent(this, getClass());
        cancelIntent.setAction("stop");
        cancelIntent.putExtra("id", taskId);

        TaskUiHints uiHints = task.getUiHints();

        // The task's notification id is the request code, so each task has its own cancel
        // PendingIntent carrying its own "id" extra.
        PendingIntent cancelPendingIntent = PendingIntent.getService(this, getNotificationId(taskId), cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getChannelId());
        builder.setSmallIcon(getNotificationIcon());
        // The bar runs from 0 to 100 and the 0 to 1 fraction is truncated; for example, 0.456
        // becomes 45.
        builder.setProgress(100, taskProgress == null ? 0 : (int) (taskProgress.progress * 100), false);
        builder.setOngoing(true);
        builder.setContentTitle(taskProgress == null ? task.getTitle() : taskProgress.title);
        if (uiHints != null && uiHints.showCancelButton)
        {
            builder.addAction(new NotificationCompat.Action(0, getString(R.string.dialog_button_cancel), cancelPendingIntent));
        }

        if (taskProgress != null)
        {
            String subTitle = taskProgress.subTitle;
            // A subtitle switches to the expanded text style so longer text can be shown.
            if (subTitle != null)
            {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(subTitle);
                builder.setStyle(bigTextStyle);
            }
        }
        return builder;
    }

    protected String getChannelId()
    {
        // Asks the subclass once with the application context and keeps the answer.
        if (notificationChannel == null)
        {
            notificationChannel = getNotificationChannel(getApplicationContext());
        }

        return notificationChannel;
    }

    protected abstract String getNotificationChannel(Context context);

    protected abstract int getNotificationIcon();

    public static void cancelAll(Context context)
    {
    }
}
