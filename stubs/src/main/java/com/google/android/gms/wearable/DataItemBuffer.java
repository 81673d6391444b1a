// Stand-in for com.google.android.gms.wearable.DataItemBuffer (play-services-wearable, Wear data
// layer): the data items of the network, as DataApi.getDataItems answers them.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataItemBuffer implements Result, Iterable<DataItem> {

    private final Status mStatus;
    private final List<DataItem> mItems;

    DataItemBuffer(Status status, List<DataItem> items) {
        mStatus = status;
        mItems = new ArrayList<>(items);
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    @Override
    public Iterator<DataItem> iterator() {
        return mItems.iterator();
    }

    public void release() {
    }
}
