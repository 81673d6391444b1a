/*
 * An IntentService that mirrors a task from the TaskRunner registry as notifications. A "start"
 * intent from showForTask looks up the task by id, puts the service in the foreground and
 * subscribes to the task's progress stream. Each update redraws an ongoing notification with a
 * progress bar and an optional cancel button. That button sends a "stop" intent back through
 * onHandleIntent, which cancels the task. When the task finishes or is cancelled, the service
 * leaves the foreground and either swaps the notification for a finished or error message or
 * removes it. Progress and result notifications share the "notificationservice" tag and the id
 * stored for the task in notificationIds.
 */
package com.normetia.viewranger.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.normetia.rxrunner.Task;
import com.normetia.rxrunner.TaskProgress;
import com.normetia.rxrunner.TaskRunner;
import com.normetia.rxrunner.TaskUiHints;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.externalintents.ExternalIntentsActivity;
import com.normetia.viewranger.utilsandroid.NotificationChannelUtils;

import java.util.HashMap;

import rx.functions.Action1;

/**
 * Notification service that monitors tasks and shows notifications for their progress.
 */

@Deprecated
public class NotificationService extends IntentService {

    /**
     * Maps task id to notification id. monitorTask fills it, and getNotificationId reads it with
     * -1 as the fallback.
     */
    private HashMap<String, Integer> notificationIds = new HashMap<>();
    /**
     * Resolved on first use by getChannelId and then kept for the life of this service instance.
     */
    private String notificationChannel = null;

    public NotificationService() {
        super("Notification Service");
    }

    /**
     * Shows a service that will monitor a task and show progress within the lifetime of the service
     * @param context
     * @param task
     */
    public static void showForTask(Context context, Task task) {
        // Only the task id travels in the intent. The service looks the task up again in
        // TaskRunner, so the task must still be registered when the intent is handled.
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction("start");
        intent.putExtra("id", task.getId());
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        String id = intent.getStringExtra("id");

        // Intents without an action or id are ignored. Unknown actions fall through the switch
        // with no effect.
        if (action == null || id == null) {
            return;
        }

        switch (action) {
            case "start": {
                monitorTask(id);
                break;
            }
            case "stop": {
                // Handles the cancel button built in showOngoingNotificationForTask. A task that
                // is no longer registered is skipped.
                Task task = TaskRunner.getInstance().getTask(id);
                if (task != null) {
                    task.cancel();
                }
                break;
            }
        }
    }

    private void monitorTask(String id) {
        final Task task = TaskRunner.getInstance().getTask(id);
        if (task == null) {

            return;
        }

        /** Dont waste IDs and make one here **/
        final int notificationId = (int) (Math.random() * Integer.MAX_VALUE);
        // Stored before subscribing, so the progress callback and startForeground below can read
        // it back through getNotificationId.
        notificationIds.put(id, notificationId);

        task.getProgressObservable().subscribe(new Action1<TaskProgress>() {

            @Override
            public void call(TaskProgress taskProgress) {
                // Finished and cancelled are both terminal. A cancel removes the tagged
                // notification. A finish shows an error or finished message, depending on the
                // state of taskProgress.currentTask.
                if (taskProgress.finished || taskProgress.cancelled) {
                    // Passing true also removes the notification posted by startForeground.
                    stopForeground(true);

                    if (taskProgress.cancelled) {
                        NotificationManager notificationManager = (NotificationManager)getSystemService(
                                Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel("notificationservice", getNotificationId(id));
                    } else {
                        if (taskProgress.currentTask.isError()) {
                            notifyError(id, taskProgress.currentTask, taskProgress.currentTask.getErrorMessage());
                        } else {
                            notifyFinished(id, taskProgress);
                        }
                    }

                } else {
                   showOngoingNotificationForTask(id, task, taskProgress);
                }
            }
        });




        // The foreground notification shows only the task title and uses the same id that the
        // progress updates use.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getChannelId());

        builder.setSmallIcon(R.drawable.ic_vr_mountain);

        builder.setContentTitle(task.getTitle());

        startForeground(getNotificationId(id), builder.build());
    }

    /**
     * Returns -1 for a task id that monitorTask never stored.
     */
    private int getNotificationId(String id) {
        if (notificationIds.containsKey(id)) {
            return notificationIds.get(id);
        }
        return -1;
    }

    private void notifyFinished(String id, TaskProgress taskProgress) {
        // Hints come from taskProgress.currentTask, not from the task looked up in monitorTask.
        Task task = taskProgress.currentTask;
        TaskUiHints uiHints = task.getUiHints();

        NotificationManager notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);

        // A result notification appears only when the hints carry a finished message. Otherwise
        // the tagged notification is cancelled.
        if (uiHints != null && uiHints.finishedMessage != null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getChannelId());

            builder.setSmallIcon(R.drawable.ic_vr_mountain);

            builder.setContentTitle(uiHints.finishedMessage);

            if (uiHints.finishedButtonText != null) {
                // With button text but no URL, the action is still added, with a null
                // PendingIntent.
                PendingIntent buttonCallback = null;
                if (uiHints.finishedButtonUrl != null) {
                    Intent exernalIntent = ExternalIntentsActivity.createIntent(this, Uri.parse(uiHints.finishedButtonUrl));
                    buttonCallback = PendingIntent.getActivity(this, 0, exernalIntent, 0);
                }

                builder.addAction(new NotificationCompat.Action(0, uiHints.finishedButtonText, buttonCallback));
            }

            notificationManager.notify("notificationservice", getNotificationId(id), builder.build());
        } else {
            //Remove the service notification instead
            notificationManager.cancel("notificationservice", getNotificationId(id));
        }

    }

    private void notifyError(String id, Task task, String message) {
        TaskUiHints uiHints = task.getUiHints();

        NotificationManager notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Null hints count as showing errors. Only an explicit false for showErrorMessages removes
        // the notification instead.
        if (uiHints != null && !uiHints.showErrorMessages) {
            //Remove the service notification instead
            notificationManager.cancel("notificationservice", getNotificationId(id));
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getChannelId());

        builder.setSmallIcon(R.drawable.ic_vr_mountain);

        builder.setContentTitle(message);

        if (notificationManager != null) {
            notificationManager.notify("notificationservice", getNotificationId(id), builder.build());
        }
    }

    private void showOngoingNotificationForTask(String id, Task task, TaskProgress taskProgress) {
        Intent intent = new Intent(this, NotificationService.class);
        intent.setAction("stop");
        intent.putExtra("id", id);

        TaskUiHints uiHints = task.getUiHints();

        // Extras are not part of PendingIntent identity. The task's notification id is the request
        // code, so each task keeps its own intent, and FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent buttonCallback = PendingIntent.getService(this, getNotificationId(id), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getChannelId());

        builder.setSmallIcon(R.drawable.ic_vr_mountain);

        // The bar runs from 0 to 100. A progress of 0.42 draws 42, and because the cast truncates,
        // 0.999 draws 99.
        builder.setProgress(100, (int)(taskProgress.progress * 100), false);

        builder.setOngoing(true);
        builder.setContentTitle(taskProgress.title);

        // The cancel action appears only when the hints ask for it. Tapping it delivers the "stop"
        // intent built above.
        if (uiHints != null && uiHints.showCancelButton) {
            builder.addAction(new NotificationCompat.Action(0, getString(R.string.dialog_button_cancel), buttonCallback));
        }

        // A subtitle is shown as expandable big text. Without one, the notification has only the
        // title and the bar.
        if (taskProgress.subTitle != null) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(taskProgress.subTitle);
            builder.setStyle(bigTextStyle);
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify("notificationservice", getNotificationId(id), builder.build());
        }
    }

    private String getChannelId() {
        if (notificationChannel == null) {
            notificationChannel = NotificationChannelUtils.getNotificationChannelForBackgroundWork(getApplicationContext());
        }

        return notificationChannel;
    }
}
