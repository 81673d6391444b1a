/*
 * Service with no binding: onBind returns null, and it defines nothing else.
 */
package com.normetia.viewranger.android.overlay;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

@Deprecated
public class VRBuddyBeaconService extends Service {

    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
