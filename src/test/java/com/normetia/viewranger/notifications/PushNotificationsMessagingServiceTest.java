/*
 * Feeds two data-only pushes to the messaging service, then checks what the notification manager
 * holds. Each notification's tap must first reach the analytics receiver with that push's tracking
 * id. The receiver's extra must in turn wrap a pending intent for the main activity naming the
 * pushed tab. Notifications are matched by title, so the order the manager lists them in does not
 * matter.
 */
package com.normetia.viewranger.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.normetia.viewranger.ui.main.MainActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A push message with a deep link becomes a notification whose tap opens the linked tab through the analytics
 * receiver; with two pushes shown, each tap opens and reports its own.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsMessagingServiceTest {

    @Test
    public void eachPushShowsNotificationOpeningItsLinkedTab() throws Exception {
        PushNotificationsMessagingService service = Robolectric.buildService(PushNotificationsMessagingService.class).create().get();
        String[][] pushes = {{"New routes", "map", "42"}, {"Find a walk", "search", "43"}}; // title, tab, tracking id
        for (String[] push : pushes) {
            service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("title", push[0])
                    .addData("body", "Look at the " + push[1]).addData("deepLink", "https://my.example.com/tab/" + push[1])
                    .addData("vrTrackingId", push[2]).build());
            // Advances the paused main looper in 100 ms steps, 2 s per push, and sleeps briefly so
            // work posted to it from other threads can run before the next push arrives.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
        }

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // One per push; if the second push had replaced the first notification, this count would
        // be one.
        assertEquals(2, shown.size());
        // Keyed by title, so the two pushes need distinct titles or one entry would overwrite the
        // other.
        Map<String, Notification> byTitle = new HashMap<>();
        for (Notification notification : shown) {
            byTitle.put(notification.extras.getString(Notification.EXTRA_TITLE), notification);
        }
        for (String[] push : pushes) {
            Notification notification = byTitle.get(push[0]);
            assertNotNull(push[0], notification);
            // The saved intent is the one the pending intent was built from, so the tap target is
            // read without sending it.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(PushNotificationsAnalyticsReceiver.class.getName(), tap.getComponent().getClassName());
            assertEquals(push[2], tap.getStringExtra("vrTrackingId"));
            // The activity's pending intent rides inside the receiver's intent, so opening the tab
            // happens only after the receiver runs.
            PendingIntent open = tap.getParcelableExtra("intent");
            assertNotNull(open);
            Intent target = shadowOf(open).getSavedIntent();
            assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
            // Lowercased, so the tab extra need only match the pushed tab's letters, not their
            // case.
            assertEquals(push[1], target.getStringExtra("main_switch_tab").toLowerCase());
        }
    }
}
