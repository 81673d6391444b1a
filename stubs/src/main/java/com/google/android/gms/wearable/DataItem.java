// Stand-in for com.google.android.gms.wearable.DataItem (play-services-wearable, Wear data layer):
// a data item's bytes (a DataMap's, for items put from a PutDataMapRequest).
package com.google.android.gms.wearable;

public interface DataItem {

    byte[] getData();
}
