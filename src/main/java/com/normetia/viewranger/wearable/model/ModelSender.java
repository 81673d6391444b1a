/*
 * Pushes a model's serialized bytes to wearable nodes as messages on the "/model_sync" path. The
 * constructor sends once right away and then again whenever the model's modification stream fires,
 * at most once per second. Those sends pass no node id, so they go to every connected node; a
 * caller can pass one node id to reach just that node. Serializing and delivery run on a scheduler
 * thread, and nothing is sent while the API client is disconnected.
 */
package com.normetia.viewranger.wearable.model;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ModelSender {

    VRModel mModel;
    GoogleApiClient mGoogleApiClient;
    private Scheduler mScheduler = null;

    public ModelSender(GoogleApiClient googleApiClient, VRModel model) {
        mGoogleApiClient = googleApiClient;
        mModel = model;

        // sample keeps only the latest modification in each one-second window and emits nothing
        // for a quiet window, so five modifications within 300 ms lead to a single send.
        mModel.getModificationObservable()
                .sample(1000, TimeUnit.MILLISECONDS)
                .subscribe(new Action1<VRModel>() {
                    @Override
                    public void call(VRModel kidModel) {
                        sendIfAlive();
                    }
                });
        // Initial push, so connected nodes get the current state without waiting for a first
        // modification.
        sendIfAlive();
    }

    public String getModelId() { return mModel.getModelId(); }

    private void sendIfAlive() {
        long time = System.currentTimeMillis();
        send(null);
    }

    /**
     * A null nodeId broadcasts to all connected nodes. When the client is disconnected the call
     * just returns and the data is not queued for later.
     */
    public void send(final String nodeId) {
        if (!mGoogleApiClient.isConnected()) {
            return;
        }

        // Created on the first connected send and reused by every later one.
        if (mScheduler == null) {
            mScheduler = Schedulers.newThread();
        }

        // Both toByteArray, which may block, and the blocking node lookup below run on the
        // scheduler thread, not the caller's.
        Observable.just(mModel)
                .observeOn(mScheduler)
                .map(new Func1<VRModel, byte[]>() {
                    @Override
                    public byte[] call(VRModel kidModel) {
                        return mModel.toByteArray();
                    }
                })
                .subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        // Null bytes mean the model had nothing to send or its serializing failed,
                        // so no message goes out.
                        if (bytes != null) {
                            if (nodeId != null) {
                                Wearable.MessageApi.sendMessage(mGoogleApiClient, nodeId, "/model_sync", bytes);
                            }
                            else {
                                // await blocks this scheduler thread until the connected-node list
                                // arrives.
                                NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                                List<Node> nodes = result.getNodes();
                                for (Node node : nodes) {
                                    Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), "/model_sync", bytes);
                                }
                            }
                        }

                    }
                });
    }

}
