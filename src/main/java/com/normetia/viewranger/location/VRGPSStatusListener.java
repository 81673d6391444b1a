/*
 * Notified by VRGPSHolder when GPS becomes ready and when it disconnects.
 */
package com.normetia.viewranger.location;

public interface VRGPSStatusListener {
    void onGPSConnected();

    void onGPSDisconnected();
}
