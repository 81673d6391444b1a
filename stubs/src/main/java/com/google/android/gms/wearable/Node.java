// Stand-in for com.google.android.gms.wearable.Node (play-services-wearable, Wear data layer): a
// device of the wear network (see DataLayer).
package com.google.android.gms.wearable;

public interface Node {

    String getId();

    boolean isNearby();
}
