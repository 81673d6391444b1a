package com.normetia.viewranger.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.normetia.rxrunner.Task;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.rxrunner.TaskRunner;
import com.normetia.rxrunner.TaskUiHints;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Observable;

/** A task run by TaskRunner and shown by TaskNotificationService: a foreground progress notification, then the finish message. */
@RunWith(RobolectricTestRunner.class)
public class TaskNotificationServiceTest {

    /** Stands for a download: half done at once, done when the latch opens. */
    private static class Step extends Task {
        final CountDownLatch done = new CountDownLatch(1);

        Step() {
            super("step", 1);
            setProgressLimits(0, 1);
        }

        @Override
        public Observable<Boolean> execute() {
            updateProgress(this, 0.5f, null);
            return Observable.fromCallable(() -> {
                done.await();
                return true;
            });
        }
    }

    @Test
    public void runningTaskShowsProgressThenFinishMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TaskQueue queue = new TaskQueue("map_download");
        TaskUiHints hints = new TaskUiHints();
        hints.finishedMessage = "Map downloaded";
        queue.setUiHints(hints);
        Step step = new Step();
        queue.add(step);

        TaskRunner.getInstance().run(queue);
        TaskNotificationService.showForTask(app, queue);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TaskNotificationService.class.getName(), start.getComponent().getClassName());
        TaskNotificationService service = Robolectric.buildService(TaskNotificationService.class, start).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        step.done.countDown();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = null;
        for (int i = 0; i < 50 && (shown == null || shown.isEmpty()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shown = shadowOf(manager).getAllNotifications();
        }
        assertEquals(1, shown.size());
        assertEquals("Map downloaded", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
