// Stand-in for com.google.android.gms.wearable.CapabilityInfo (play-services-wearable, Wear data
// layer): the nodes that declare a capability.
package com.google.android.gms.wearable;

import java.util.Set;

public interface CapabilityInfo {

    Set<Node> getNodes();
}
