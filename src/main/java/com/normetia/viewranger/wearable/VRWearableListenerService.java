/*
 * Receives Wearable messages from the system and forwards each one to the app's shared
 * VRGoogleApiClient; peer connect and disconnect events do nothing.
 */
package com.normetia.viewranger.wearable;

import android.os.Build;

import com.normetia.viewranger.android.VRApplication;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

public class VRWearableListenerService extends WearableListenerService {
    @Override
    public void onPeerConnected(Node peer) {
    }

    @Override
    public void onPeerDisconnected(Node peer) {
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // Messages are dropped below API level 18.
        if (Build.VERSION.SDK_INT<18) return;

        messageEvent.getPath();

        VRApplication.getVRGoogleApiClient().onMessageReceived(messageEvent);
    }
}
