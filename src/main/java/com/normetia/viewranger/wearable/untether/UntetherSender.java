/*
 * Shared base for transfers to a watch that keeps the session id, watch id, progress counters,
 * title, cancel indicator and a text log. Each notify method calls the optional OnSenderUpdated
 * listener and then publishes a SenderDetails snapshot to UntetherManager's subject, with action 1
 * for an update, 2 for finish, 3 for error and 4 for cancel. Subclasses implement send() and drive
 * these notify calls, ending with endSession on success. The two notification builders only store
 * a Notification in the public field; posting it is left to the caller.
 */
package com.normetia.viewranger.wearable.untether;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.utilsandroid.NotificationChannelUtils;
import com.normetia.viewranger.wearable.WearDevices;
import com.normetia.viewranger.wearcommunication.RequestHandler;
import com.normetia.viewranger.wearcommunication.WearRequest;
import com.normetia.viewranger.wearcommunication.payloads.UntetherPayload;
import com.normetia.viewranger.wearcommunication.requests.untether.UntetherSessionRequest;

import rx.Subscriber;

public abstract class UntetherSender {

    /**
     * Optional; every notify method checks it for null before use.
     */
    protected OnSenderUpdated listener;
    /**
     * progress and maxProgress are set by subclasses and feed both the notification bar and
     * SenderDetails.
     */
    protected int progress = 0;
    protected int maxProgress = 0;
    public Notification notification;
    public int sessionId;
    /**
     * Collects every message passed to l, so an error report can carry the whole transfer trace.
     */
    private StringBuilder log;
    /**
     * A single instance, mutated and returned by getSenderDetails on every publish.
     */
    protected final SenderDetails senderDetails;
    private String title = "";
    protected String watchId;
    /**
     * Subclasses poll this between steps, and it is also passed to tile loading.
     */
    protected CancelIndicator cancelIndicator = new CancelIndicator();

    public void updateNotification(Context context) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Tapping the notification opens MainActivity with its parent back stack.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(context, UntetherSyncService.class);
        stopIntent.setAction("STOP");
        stopIntent.putExtra("stopId", this.sessionId);
        // The stop action sends "STOP" with this session id to UntetherSyncService; using the
        // session id as request code keeps one PendingIntent per session, since intents that
        // differ only in extras would otherwise share one.
        PendingIntent stopPendingIntent = PendingIntent.getService(context, this.sessionId, stopIntent, 0);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        // Determinate progress bar; for example, progress 12 of 57 shows about a fifth full.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NotificationChannelUtils.getNotificationChannelForBackgroundWork(context))
                .setSmallIcon(R.drawable.ic_vr_mountain)
                .setProgress(this.maxProgress, this.progress, false)
                .setContentIntent(resultPendingIntent);
        mBuilder.setContentTitle(title);
        mBuilder.addAction(R.drawable.ic_notification_stop, getString(R.string.dialog_button_cancel), stopPendingIntent);
        // Ongoing, so the user cannot swipe it away while the transfer runs.
        mBuilder.setOngoing(true);
        if (largeIcon != null) {
            mBuilder.setLargeIcon(Bitmap.createScaledBitmap(largeIcon, 128, 128, false));
        }
        this.notification = mBuilder.build();
    }

    public void makeErrorNotification(Context context, String error) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NotificationChannelUtils.getNotificationChannelForBackgroundWork(context))
                .setSmallIcon(R.drawable.ic_vr_mountain)
                .setContentIntent(resultPendingIntent);
        // Unlike the progress notification, this one can be dismissed and has no progress bar or
        // stop action.
        mBuilder.setOngoing(false);
        if (largeIcon != null) {
            mBuilder.setLargeIcon(Bitmap.createScaledBitmap(largeIcon, 128, 128, false));
        }
        // The error text only reaches the debug log; the notification shows a fixed error title.
        Log.d("ViewRangerError", error);
        mBuilder.setContentTitle(getString(R.string.android_wear_transfer_error));
        this.notification = mBuilder.build();
    }

    public abstract void send();

    public UntetherSender(int sessionId, String watchId, String title, OnSenderUpdated listener) {
        this.sessionId = sessionId;
        this.watchId = watchId;
        this.listener = listener;
        this.title = title;
        // Progress starts at zero, and the title given here is also the first reported title.
        senderDetails = new SenderDetails(sessionId, 0, 0, title);
        this.log = new StringBuilder();
    }

    protected void endSession() {
        RequestHandler requestHandler = VRApplication.getVRGoogleApiClient().getRequestHandler();
        // Action 1 closes the session; only a reply marks the transfer finished and refreshes the
        // stored device entry.
        WearRequest<UntetherSessionRequest.RequestPayload, UntetherPayload> sessionRequest = new UntetherSessionRequest(this.sessionId, 1);
        requestHandler.sendRequestTo(this.watchId, sessionRequest);

        sessionRequest.getObservable().subscribe(new Subscriber<UntetherPayload>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                notifyError("Error finalizing session", e);
            }

            @Override
            public void onNext(UntetherPayload untetherPayload) {
                notifyFinished();
                WearDevices.getInstance().updateDevice(watchId);
            }
        });
    }

    public void notifyError(String error, Throwable e) {
        String errorMessage;
        if (error != null) {
            errorMessage = error;
        } else {
            // A null message is replaced so that analytics and the listener always receive text.
            errorMessage = "no error?";
        }
        // The accumulated log is appended to the message, so the report shows every step that ran.
        if (VRApplication.getAppContext() != null)
            Analytics.logError(VRApplication.getAppContext(), e, errorMessage + "\n\n" + log.toString(), false);
        if (this.listener != null) {
            this.listener.error(this, errorMessage);
        }
        UntetherManager.getInstance().getSubject().onNext(getSenderDetails(3));
    }

    protected void notifyFinished() {
        if (this.listener != null) {
            this.listener.finish(this, true);
        }
        UntetherManager.getInstance().getSubject().onNext(getSenderDetails(2));
    }

    protected void notifyCancelled() {
        if (this.listener != null) {
            this.listener.finish(this, false);
        }
        // The cancel event is published before the watch is told; if that request then fails,
        // notifyError also publishes action 3.
        UntetherManager.getInstance().getSubject().onNext(getSenderDetails(4));
        RequestHandler requestHandler = VRApplication.getVRGoogleApiClient().getRequestHandler();
        WearRequest<UntetherSessionRequest.RequestPayload, UntetherPayload> sessionRequest = new UntetherSessionRequest(this.sessionId, 2);
        requestHandler.sendRequestTo(this.watchId, sessionRequest);

        sessionRequest.getObservable().subscribe(new Subscriber<UntetherPayload>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                notifyError("Error cancelling session", e);
            }

            @Override
            public void onNext(UntetherPayload untetherPayload) {

            }
        });
    }

    protected void notifyUpdated() {
        if (this.listener != null) {
            this.listener.updated(this);
        }
        UntetherManager.getInstance().getSubject().onNext(getSenderDetails(1));
    }

    private SenderDetails getSenderDetails(int action) {
        // Copies the current counters into the shared instance, so a subscriber holding an earlier
        // emission sees later values too.
        this.senderDetails.maxProgress = maxProgress;
        this.senderDetails.progress = progress;
        this.senderDetails.title = title;
        this.senderDetails.action = action;
        return this.senderDetails;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    protected String getString(int resId) {
        return VRApplication.getApp().getString(resId);
    }

    /**
     * Callback for sender state; finish gets true from notifyFinished and false from
     * notifyCancelled.
     */
    interface OnSenderUpdated {
        void updated(UntetherSender sender);

        void error(UntetherSender sender, String error);

        void finish(UntetherSender sender, boolean result);
    }

    protected void l(String message) {
        // Guards against a null log, although the constructor already creates one.
        if (log == null) {
            log = new StringBuilder();
        }
        Log.d("RobinUT", message);
        // Each message becomes one line of the trace sent with error reports.
        log.append(message);
        log.append("\n");
    }
}
