// Stand-in for com.google.android.gms.wearable.MessageApi (play-services-wearable, Wear data
// layer): messages from one node to another.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface MessageApi {

    interface MessageListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    interface SendMessageResult extends Result {
        /** -1 when the message could not be sent */
        int getRequestId();
    }

    PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener);

    PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data);
}
