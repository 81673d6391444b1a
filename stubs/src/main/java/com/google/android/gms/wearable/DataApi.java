// Stand-in for com.google.android.gms.wearable.DataApi (play-services-wearable, Wear data layer):
// data items shared by the nodes of the network, and listeners told of their changes.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface DataApi {

    interface DataListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    PendingResult<Status> addListener(GoogleApiClient client, DataListener listener);

    PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener);

    PendingResult<Status> putDataItem(GoogleApiClient client, PutDataRequest request);

    PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client);
}
