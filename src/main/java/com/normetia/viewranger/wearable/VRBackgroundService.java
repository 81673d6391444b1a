/*
 * Background service that sends "/watch_is_alive_notification" to all wearable nodes about once a
 * second while the screen is on, and tells the NotificationController about the screen state.
 * Screen on and off broadcasts reach ScreenOnOffReceiver, which restarts the service with a
 * "screen_state" extra. onStartCommand records that state, and maybeSendPing starts the handler's
 * tick loop if none is running. The loop keeps pinging until the screen has been off for 5 seconds
 * or the service stops, then clears mSendingAlivePing so a later screen-on can start it again.
 */
package com.normetia.viewranger.wearable;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.normetia.viewranger.wearable.utils.WearableUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Wearable;

import java.util.concurrent.atomic.AtomicBoolean;

public class VRBackgroundService extends Service implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    /**
     * Static flag set in onCreate and cleared in onDestroy. startService and stopService check it
     * to skip redundant start or stop requests.
     */
    public static boolean running = false;
    static boolean mScreenIsOn = false;
    /**
     * True while a tick loop is scheduled. The getAndSet in maybeSendPing lets only one loop
     * start.
     */
    static AtomicBoolean mSendingAlivePing = new AtomicBoolean(false);
    private static long mSentKeepAlivePingTimestamp = -1;
    BroadcastReceiver mScreenReceiver = null;
    /**
     * Time of the last screen change seen while pinging, or -1. The loop uses it for the 5 second
     * grace period before it stops.
     */
    long mScreenOffTimestamp = -1;

    GoogleApiClient mGoogleApiClient = null;

    Handler handler = null;

    @Override
    public void onCreate() {
        super.onCreate();

        running = true;

        if (mGoogleApiClient == null) {

            mGoogleApiClient = new GoogleApiClient.Builder(VRApplication.getAppContext()).addApi(Wearable.API).build();
            mGoogleApiClient.registerConnectionFailedListener(this);
            mGoogleApiClient.registerConnectionCallbacks(this);
            mGoogleApiClient.connect();
        }

        if (handler == null) {
            handler = new Handler(VRApplication.getAppContext().getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 1) {
                        long now = System.currentTimeMillis();
                        // stop pinging once the screen has been off for 5 seconds or the service stopped
                        if (!mScreenIsOn && (mScreenIsOn || mScreenOffTimestamp == -1 || now - mScreenOffTimestamp >= 5000) || !running) {
                            mSendingAlivePing.set(false);
                            if (mScreenOffTimestamp != -1) {
                                mScreenOffTimestamp = -1;
                                VRApplication.getNotificationController().setScreenIsOn(mScreenIsOn);
                            }
                        } else {
                            if (now - mSentKeepAlivePingTimestamp > 900) {
                                mSentKeepAlivePingTimestamp = now;
                                WearableUtils.sendMessageToEveryone(mGoogleApiClient, "/watch_is_alive_notification", null);
                            }
                            handler.sendEmptyMessageDelayed(1, 1000);
                        }
                    }
                }
            };
        }

        PowerManager powermanager = (PowerManager) VRApplication.getAppContext().getSystemService(POWER_SERVICE);

        // The initial state comes from PowerManager because no screen broadcast has arrived yet.
        mScreenIsOn = powermanager.isInteractive();

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenReceiver = new ScreenOnOffReceiver();
        registerReceiver(mScreenReceiver, filter);

        maybeSendPing();
        VRApplication.getNotificationController().setScreenIsOn(mScreenIsOn);
    }

    public static void startService() {
        if (!running) {
            VRApplication.getAppContext().startService(new Intent(VRApplication.getAppContext(), VRBackgroundService.class));
        }
    }

    public static void stopService() {
        if (running) {
            VRApplication.getAppContext().stopService(new Intent(VRApplication.getAppContext(), VRBackgroundService.class));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.hasExtra("screen_state")) {
                boolean screenon = intent.getBooleanExtra("screen_state", false);

                mScreenIsOn = screenon;
                // While no loop runs, the state goes to the controller at once. While pinging, the
                // state is deferred by recording the time, and the loop reports it when it stops.
                if (!mSendingAlivePing.get()) {
                    VRApplication.getNotificationController().setScreenIsOn(screenon);
                } else {
                    mScreenOffTimestamp = System.currentTimeMillis();
                }
            }
        }

        maybeSendPing();

        // START_STICKY asks the system to recreate the service after it is killed, which is when
        // onStartCommand can receive a null intent.
        return START_STICKY;
    }

    private void maybeSendPing() {
        // Nothing starts while the screen is off or the service is stopped.
        if (mScreenIsOn && running) {
            if (!mSendingAlivePing.getAndSet(true)) {
                handler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        running = false;

        if (mScreenReceiver != null) {
            unregisterReceiver(mScreenReceiver);
        }
    }

    private static class ScreenOnOffReceiver extends BroadcastReceiver {
        /**
         * Starts false and keeps its last value for any action other than the two screen actions.
         */
        private boolean screenOn;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
            }

            // Routes the new state through startService, so it is handled in onStartCommand.
            Intent i = new Intent(context, VRBackgroundService.class);
            i.putExtra("screen_state", screenOn);
            context.startService(i);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }
}
