// Stand-in for com.google.android.gms.wearable.MessageEvent (play-services-wearable, Wear data
// layer): a message as the receiving node gets it.
package com.google.android.gms.wearable;

public interface MessageEvent {

    int getRequestId();

    String getPath();

    byte[] getData();

    String getSourceNodeId();
}
