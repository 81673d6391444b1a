// Stand-in for com.google.android.gms.wearable.CapabilityApi (play-services-wearable, Wear data
// layer): which nodes declare a capability (res/values*/wear.xml, android_wear_capabilities).
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface CapabilityApi {

    interface CapabilityListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    interface GetCapabilityResult extends Result {
        CapabilityInfo getCapability();
    }

    /** nodeFilter: 0 all nodes that declare it, 1 only reachable ones (here every node is reachable) */
    PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, String capability, int nodeFilter);

    PendingResult<Status> addCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability);

    PendingResult<Status> removeCapabilityListener(GoogleApiClient client, CapabilityListener listener, String capability);
}
