// Stand-in for com.google.android.gms.wearable.PutDataRequest (play-services-wearable, Wear data
// layer): a path and the bytes to put there.
package com.google.android.gms.wearable;

public class PutDataRequest {

    final String mPath;
    final byte[] mData;

    PutDataRequest(String path, byte[] data) {
        mPath = path;
        mData = data;
    }
}
