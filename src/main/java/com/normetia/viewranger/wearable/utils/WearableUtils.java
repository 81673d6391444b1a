package com.normetia.viewranger.wearable.utils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

/**
 * Messages of the data layer to the connected devices.
 */
public class WearableUtils {

    /**
     * Sends the message to every connected device, in the background; a device that can't be
     * reached just doesn't get it.
     */
    public static void sendMessageToEveryone(final GoogleApiClient client, final String path, final byte[] data) {
        if (client == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(client).await();
                if (result == null || result.getNodes() == null) {
                    return;
                }
                for (Node node : result.getNodes()) {
                    Wearable.MessageApi.sendMessage(client, node.getId(), path, data);
                }
            }
        }).start();
    }
}
