/*
 * Turns incoming Firebase data messages into system notifications. The payload keys "title",
 * "body", "iconUrl", "bigImageUrl" and "deepLink" drive a pipeline with three steps. It resolves
 * the deep-link intent, loads the icon and big image, and zips the three results into one
 * NotificationCompat.Builder. On the main thread it then logs a Show event and posts the
 * notification. A tap goes through PushNotificationsAnalyticsReceiver, which records the press
 * before opening the link. A failed image load drops only that image. An error from the deep-link
 * lookup ends the pipeline with no notification.
 */
package com.normetia.viewranger.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.ImageService;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.utils.ImageUtils;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utilsandroid.NotificationChannelUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.pollexor.ThumborUrlBuilder;

import java.util.Map;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func3;

public class PushNotificationsMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        Log.d("MyFirebaseMsgService", "Data: " + remoteMessage.getData().toString());

        // Only messages with at least one data entry reach showNotification; an empty data map is
        // ignored.
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());

            showNotification(remoteMessage.getData());
        }
    }

    /**
     * Missing keys come back null. Downstream, a null title or body becomes empty text, and a null
     * URL or deepLink skips that part.
     */
    private void showNotification(final Map<String, String> data) {
        if (data != null) {
            String title = data.get("title");
            String body = data.get("body");
            String iconUrl = data.get("iconUrl");
            String bigImageUrl = data.get("bigImageUrl");
            String deepLink = data.get("deepLink");

            showNotification(title, body, iconUrl, bigImageUrl, deepLink, data);
        }
    }

    private void showNotification(final String title, final String body, final String iconUrl, final String bigImageUrl, final String deepLink, final Map<String, String> data) {
        createNotification(title, body, iconUrl, bigImageUrl, deepLink, data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<NotificationCompat.Builder>() {
                    @Override
                    public void call(NotificationCompat.Builder builder) {
                        // Show is logged only after a builder was produced, so a failed pipeline
                        // logs nothing.
                        sendAnalytics(data);
                        showNotification(builder);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }

    private void showNotification(NotificationCompat.Builder builder) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(AppSettings.getInstance().getPushNotificationID(), builder.build());
    }

    private Observable<NotificationCompat.Builder> createNotification(final String title, final String body, final String iconUrl, final String bigImageUrl, final String deepLink, final Map<String, String> data) {
        // Observable.just(null) emits one null item, so zip below still gets exactly one value
        // from this source when there is no deep link.
        Observable<Intent> intentObservable = deepLink != null ? IntentHelper.getDeepLinkIntent(this, deepLink, true, Analytics.SourceAction.Push, false)
                : Observable.just(null);

        Observable<Bitmap> iconObservable;
         Observable<Bitmap> bigImageObservable;

        if (iconUrl != null) {
            try {
                // The icon width is 128 dp converted to pixels. A URL that makes the builder throw
                // IllegalArgumentException falls back to no icon.
                ThumborUrlBuilder builder = ImageUtils.getImageUrlBuilderFitInWidth(iconUrl, ScreenUtils.dp(128));

                // onErrorReturn turns a failed download into a null bitmap. The zip then still
                // completes, and the notification simply lacks an icon.
                iconObservable = ImageService.getService().loadBitmap(builder.toUrl()).onErrorReturn(new Func1<Throwable, Bitmap>() {
                    @Override
                    public Bitmap call(Throwable throwable) {
                        return null;
                    }
                });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                iconObservable = Observable.just(null);
            }
        } else {
            iconObservable = Observable.just(null);
        }



        if (bigImageUrl != null) {
            try {
                // The big image is sized to ScreenUtils.getLargestSize rather than a fixed width.
                ThumborUrlBuilder builder = ImageUtils.getImageUrlBuilderFitInWidth(bigImageUrl, ScreenUtils.getLargestSize());

                bigImageObservable = ImageService.getService().loadBitmap(builder.toUrl())
                        .onErrorReturn(new Func1<Throwable, Bitmap>() {
                            @Override
                            public Bitmap call(Throwable throwable) {
                                return null;
                            }
                        });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                bigImageObservable = Observable.just(null);
            }
        } else {
            bigImageObservable = Observable.just(null);
        }

        // zip waits for an item from all three sources before calling the builder. With the null
        // fallbacks above, only the intent source can stop it.
        return Observable
                .zip(iconObservable, bigImageObservable, intentObservable,
                        new Func3<Bitmap, Bitmap, Intent, NotificationCompat.Builder>() {
                            @Override
                            public NotificationCompat.Builder call(Bitmap icon, Bitmap bigImage, Intent intent) {
                                return createNotification(title, body, icon, bigImage, intent, data);
                            }
                        });
    }

    private NotificationCompat.Builder createNotification(String title, String body, Bitmap icon, Bitmap bigPicture, Intent intent, Map<String, String> data) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // This constructor takes no channel; the channel is set explicitly through setChannelId
        // below.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder.setSmallIcon(R.drawable.ic_vr_mountain);
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorPrimaryGreen));
        notificationBuilder.setContentTitle(title == null ? "" : title);
        notificationBuilder.setContentText(body != null ? body : "");
        // Auto-cancel removes the notification once the user taps it.
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setChannelId(NotificationChannelUtils.getNotificationChannelForPush(this));
        notificationBuilder.setSound(defaultSoundUri);

        if (intent != null) {
            Intent receiverIntent = new Intent(this, PushNotificationsAnalyticsReceiver.class);
            // An activity started from a PendingIntent needs FLAG_ACTIVITY_NEW_TASK. setFlags
            // replaces any flags the deep-link intent already carried.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A request code of its own per notification, so a later push with an equal intent
            // gets its own PendingIntents instead of this one's.
            int requestCode = AppSettings.getInstance().getPushNotificationID();
            PendingIntent actionIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The activity PendingIntent is not attached to the notification. It travels to
            // PushNotificationsAnalyticsReceiver, which sends it after recording the tap.
            receiverIntent.putExtra("intent", actionIntent);

            // Tracking ids are copied only when present, matching the receiver's separate hasExtra
            // checks.
            if (data.containsKey("gaTrackingId")) {
                receiverIntent.putExtra("gaTrackingId", data.get("gaTrackingId"));
            }

            if (data.containsKey("vrTrackingId")) {
                receiverIntent.putExtra("vrTrackingId", data.get("vrTrackingId"));
            }

            // FLAG_ONE_SHOT lets this broadcast fire once, in line with the auto-cancel set above.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, requestCode, receiverIntent, PendingIntent.FLAG_ONE_SHOT);

            notificationBuilder.setContentIntent(pendingIntent);
        }

        if (icon != null) {
            notificationBuilder.setLargeIcon(icon);
        }

        // A loaded big picture takes precedence, with the body as its summary. Without a picture,
        // a non-null body gets BigTextStyle so long text can expand.
        if (bigPicture != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(bigPicture);

            bigPictureStyle.setSummaryText(body == null ? "" : body);

            notificationBuilder.setStyle(bigPictureStyle);
        } else if (body != null) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(body);

            notificationBuilder.setStyle(bigTextStyle);
        }

        return notificationBuilder;
    }

    private void sendAnalytics(final Map<String, String> data) {
        // Only pushes with a gaTrackingId are logged. The Show here pairs with the Press logged by
        // PushNotificationsAnalyticsReceiver.
        if (data.containsKey("gaTrackingId")) {
            Analytics.Dimensions dimensions = new Analytics.Dimensions() {
                @Override
                public void assign() {
                    notificationTrackingId = data.get("gaTrackingId");
                }
            };

            Analytics.logEventWithDimensions(Analytics.Category.Notifications, Analytics.Action.Show, "Notification", null, dimensions);
        }
    }
}
