// Stand-in for com.google.android.gms.wearable.WearableListenerService (play-services-wearable,
// Wear data layer): a service the data layer starts (DataLayer) when a message or a data event
// matches the intent filter the manifest gives it. As with Play services, its callbacks run on a
// thread of its own, one at a time.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {

    private HandlerThread mThread;
    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread("WearableListenerService");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    @Override
    public void onDestroy() {
        mThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }

    final void dispatch(Runnable callback) {
        mHandler.post(callback);
    }
}
