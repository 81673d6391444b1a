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
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message with a deep link becomes a notification whose tap opens the linked tab through the analytics receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsMessagingServiceTest {

    @Test
    public void pushWithDeepLinkShowsNotificationOpeningTheLinkedTab() throws Exception {
        PushNotificationsMessagingService service = Robolectric.buildService(PushNotificationsMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").addData("title", "New routes")
                .addData("body", "Look at the map").addData("deepLink", "https://my.example.com/tab/map")
                .addData("vrTrackingId", "42").build());
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("New routes", notification.extras.getString(Notification.EXTRA_TITLE));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PushNotificationsAnalyticsReceiver.class.getName(), tap.getComponent().getClassName());
        assertEquals("42", tap.getStringExtra("vrTrackingId"));
        PendingIntent open = tap.getParcelableExtra("intent");
        assertNotNull(open);
        Intent target = shadowOf(open).getSavedIntent();
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(MainActivity.Tab.Map.name(), target.getStringExtra("main_switch_tab"));
    }
}
