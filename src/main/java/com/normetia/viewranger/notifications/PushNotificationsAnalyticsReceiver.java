/*
 * Handles a tap on a push notification. PushNotificationsMessagingService wraps the real target
 * PendingIntent in the "intent" extra, with optional tracking id extras. For "gaTrackingId" this
 * receiver logs a Press event to Analytics, and for "vrTrackingId" it reports "pressed" to
 * PushNotificationsService together with the registered token. It then sends the wrapped
 * PendingIntent so the deep link still opens.
 */
package com.normetia.viewranger.notifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.network.api.PushNotificationsService;
import com.normetia.viewranger.settings.NotificationSettings;

import rx.functions.Func1;

public class PushNotificationsAnalyticsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.hasExtra("gaTrackingId")) {
            Analytics.Dimensions dimensions = new Analytics.Dimensions() {
                @Override
                public void assign() {
                    notificationTrackingId = intent.getStringExtra("gaTrackingId");
                }
            };

            Analytics.logEventWithDimensions(Analytics.Category.Notifications, Analytics.Action.Press, "Notification", null, dimensions);
        }

        if (intent.hasExtra("vrTrackingId")) {
            PushNotificationsService.getInstance()
                    .pushAnalyticsEvent(intent.getStringExtra("vrTrackingId"), NotificationSettings.getInstance().getRegisteredToken(), "pressed")
                    .onErrorReturn(new Func1<Throwable, Void>() {
                        @Override
                        public Void call(Throwable throwable) {
                            return null;
                        }
                    })
                    .subscribe();
        }

        Parcelable actionIntent = intent.getParcelableExtra("intent");

        // A missing extra, or one of another type, is skipped. A PendingIntent cancelled in the
        // meantime is only logged.
        if (actionIntent instanceof PendingIntent) {
            try {
                ((PendingIntent) actionIntent).send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }
}
