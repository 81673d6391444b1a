/*
 * Base activity for the wearable screens that keeps a Google API client connected to the Wearable
 * API while started, and feeds synced data into shared models. onStart connects, listens for data
 * changes, loads every existing data item and asks all nodes with "/send_everything" for fresh
 * data. onStop removes the listener and disconnects. Each data map is routed to a VRKeyValueModel
 * keyed by its "modelId" and to VRModelKeeper. While resumed, a handler loop pings all nodes about
 * once a second, and it calls onDataOutdated when no data change has arrived for more than five
 * seconds.
 */
package com.normetia.viewranger.wearable;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.normetia.viewranger.wearable.model.VRKeyValueModel;
import com.normetia.viewranger.wearable.model.VRModelKeeper;
import com.normetia.viewranger.wearable.utils.WearableUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.HashMap;
import java.util.Iterator;

public abstract class VRAbstractWearableActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        DataApi.DataListener {
    /**
     * Static, so the models keyed by model id are shared by every activity instance and outlive
     * any one activity.
     */
    public static HashMap<String, VRKeyValueModel> mSyncedDataModels = new HashMap<String, VRKeyValueModel>();
    public GoogleApiClient mGoogleApiClient = null;
    private static final int REQUEST_RESOLVE_ERROR = 1000;

    /**
     * True while a connection resolution started by onConnectionFailed is pending. While it is
     * set, onStart and onStop leave the client alone, and onActivityResult clears it.
     */
    private boolean mResolvingError = false;

    /**
     * Static, so the once-a-second ping rate is shared across activity instances.
     */
    private static long mSentKeepAlivePingTimestamp = -1;
    private boolean mIsRunning = false;
    /**
     * Stays at -1 until the first onDataChanged, so the handler reports data as outdated from its
     * first tick until data arrives.
     */
    private long mDataReceivedTimestamp = -1;

    static final long OUTDATED_TIMEOUT = 5000L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!mResolvingError) {
            mGoogleApiClient.connect();
            Wearable.DataApi.addListener(mGoogleApiClient, this);

            // Loads the items already in the data layer, so the models are filled without waiting
            // for changes. The buffer is released after every map has been applied.
            PendingResult<DataItemBuffer> result = Wearable.DataApi.getDataItems(mGoogleApiClient);
            result.setResultCallback(new ResultCallback<DataItemBuffer>() {
                @Override
                public void onResult(DataItemBuffer dataItems) {
                    if (dataItems != null) {
                        for (Iterator<DataItem> itr = dataItems.iterator(); itr.hasNext(); ) {
                            DataItem item = itr.next();
                            DataMap dm = DataMap.fromByteArray(item.getData());
                            updateSyncedModelDataMap(dm);
                        }
                        dataItems.release();
                    }
                }
            });
        }

        // Asks every node to resend its data. This runs on each start, including while a
        // resolution is pending.
        WearableUtils.sendMessageToEveryone(mGoogleApiClient, "/send_everything", null);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsRunning = true;
        // Starts the tick loop. After onPause, a tick that sees mIsRunning false neither pings nor
        // reschedules, so the loop ends.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsRunning = false;
    }

    @Override
    protected void onStop() {
        if (!mResolvingError) {
            Wearable.DataApi.removeListener(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (!mResolvingError) {
            if (result.hasResolution()) {
                try {
                    mResolvingError = true;
                    // Opens the resolution UI, whose outcome arrives in onActivityResult with
                    // REQUEST_RESOLVE_ERROR. If the intent cannot be sent, the client simply
                    // retries connect.
                    result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    mGoogleApiClient.connect();
                }
            } else {
                mResolvingError = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            mResolvingError = false;
            // Reconnects and re-adds the data listener only after a successful resolution, and
            // only when the client is neither connecting nor connected.
            if (resultCode == RESULT_OK && !mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
                Wearable.DataApi.addListener(mGoogleApiClient, this);
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        mResolvingError = false;
    }

    public void onPeerConnected(Node peer) {
    }

    public void onPeerDisconnected(Node peer) {
    }

    /**
     * While the activity is running, sends a keep-alive ping to all nodes every second
     * and reports when no data has been received for too long.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each tick reschedules itself after 1000 ms. The 900 ms guard lets a tick that runs
            // slightly early still ping. It also stops two overlapping chains from pinging more
            // than once in 900 ms, such as one queued by onResume while an earlier delayed tick is
            // still pending.
            if (msg.what == 1 && mIsRunning) {
                long now = System.currentTimeMillis();
                if (now - mSentKeepAlivePingTimestamp > 900) {
                    mSentKeepAlivePingTimestamp = now;
                    WearableUtils.sendMessageToEveryone(mGoogleApiClient, "/watch_is_alive", null);
                }
                handler.sendEmptyMessageDelayed(1, 1000);
                // Example: with the last data change at 10000 ms, a tick at 15500 ms calls
                // onDataOutdated(5500). This repeats on every tick until onDataChanged refreshes
                // the timestamp.
                if (now - mDataReceivedTimestamp > OUTDATED_TIMEOUT) {
                    onDataOutdated(now - mDataReceivedTimestamp);
                }
            }
        }
    };

    /**
     * Callback for when data is outdated
     *
     * @param ms the time elapsed
     */
    protected void onDataOutdated(long ms) {
    }

    @Deprecated
    public static VRKeyValueModel getSyncedDataModel(String modelId) {
        VRKeyValueModel retval = null;
        if (modelId == null) {
            return null;
        }
        retval = mSyncedDataModels.get(modelId);
        if (retval == null) {
            retval = new VRKeyValueModel(modelId);
            mSyncedDataModels.put(modelId, retval);
        }

        return retval;
    }

    @Deprecated
    public void putSyncedDataModel(String modelId, VRKeyValueModel model) {
        mSyncedDataModels.put(modelId, model);
    }

    @Deprecated
    private static void updateSyncedModelDataMap(DataMap dm) {
        // Maps without a "modelId" string update only VRModelKeeper.
        String modelId = dm.getString("modelId", null);

        if (modelId != null) {
            VRKeyValueModel model = VRAbstractWearableActivity.getSyncedDataModel(modelId);

            model.updateEverything(dm);
        }
        // the models the cards and fragments render from
        VRModelKeeper.updateSyncedModelDataMap(dm);
    }

    @Deprecated
    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        // Stamped before processing, so any change batch resets the outdated timer, even one that
        // holds only deletions.
        mDataReceivedTimestamp = System.currentTimeMillis();
        for (DataEvent event : dataEventBuffer) {
            // Only changed items are parsed and applied; deleted items leave the models as they
            // are.
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataMap dm = DataMap.fromByteArray(event.getDataItem().getData());
                updateSyncedModelDataMap(dm);
            } else if (event.getType() == DataEvent.TYPE_DELETED) {
            }
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }
}
