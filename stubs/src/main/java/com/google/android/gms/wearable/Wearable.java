// Stand-in for com.google.android.gms.wearable.Wearable (play-services-wearable, Wear data layer):
// the Wearable API of a GoogleApiClient (play-services-base, served) and its Data, Message, Node
// and Capability APIs. Its client needs no Play services: it connects to the data layer of this
// process (DataLayer: one phone node and one watch node). Calls made before the client connects
// wait for it, as GoogleApiClient queues them; results come on the client's looper.
package com.google.android.gms.wearable;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.common.internal.StandInApiClient;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class Wearable {

    private static final Api.ClientKey<WearableClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Wearable.API",
            new Api.AbstractClientBuilder<WearableClient, Api.ApiOptions.NoOptions>() {
                @Override
                public WearableClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    DataLayer layer = DataLayer.get(context);
                    return new WearableClient(layer, layer.nodeOfCaller(), looper, callbacks);
                }
            }, CLIENT_KEY);

    public static final DataApi DataApi = new DataApi() {
        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, final DataListener listener) {
            return client.enqueue(new StatusCall(client) {
                @Override
                Status call(WearableClient c) {
                    c.layer.addListener(c, listener);
                    return Status.RESULT_SUCCESS;
                }
            });
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, final DataListener listener) {
            return client.enqueue(new StatusCall(client) {
                @Override
                Status call(WearableClient c) {
                    return c.layer.removeListener(c, listener) ? Status.RESULT_SUCCESS : new Status(UNKNOWN_LISTENER);
                }
            });
        }

        @Override
        public PendingResult<Status> putDataItem(GoogleApiClient client, final PutDataRequest request) {
            // The result is a bare Status, unlike Play services, whose putDataItem gives a
            // DataItemResult carrying the stored DataItem, so callers get no item back here.
            return client.enqueue(new StatusCall(client) {
                @Override
                Status call(WearableClient c) {
                    c.layer.putDataItem(c, request.mPath, request.mData);
                    return Status.RESULT_SUCCESS;
                }
            });
        }

        @Override
        public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client) {
            return client.enqueue(new Call<DataItemBuffer>(client) {
                @Override
                DataItemBuffer call(WearableClient c) {
                    return new DataItemBuffer(Status.RESULT_SUCCESS, c.layer.dataItems());
                }

                @Override
                protected DataItemBuffer createFailedResult(Status status) {
                    return new DataItemBuffer(status, Collections.<DataItem>emptyList());
                }
            });
        }
    };

    public static final MessageApi MessageApi = new MessageApi() {
        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, final MessageListener listener) {
            return client.enqueue(new StatusCall(client) {
                @Override
                Status call(WearableClient c) {
                    c.layer.addListener(c, listener);
                    return Status.RESULT_SUCCESS;
                }
            });
        }

        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, final String nodeId,
                final String path, final byte[] data) {
            return client.enqueue(new Call<SendMessageResult>(client) {
                @Override
                SendMessageResult call(WearableClient c) {
                    int requestId = c.layer.sendMessage(c, nodeId, path, data);
                    return sendMessageResult(requestId == -1 ? new Status(TARGET_NODE_NOT_CONNECTED) : Status.RESULT_SUCCESS, requestId);
                }

                @Override
                protected SendMessageResult createFailedResult(Status status) {
                    return sendMessageResult(status, -1);
                }
            });
        }

        private SendMessageResult sendMessageResult(final Status status, final int requestId) {
            return new SendMessageResult() {
                @Override
                public int getRequestId() {
                    return requestId;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            };
        }
    };

    public static final NodeApi NodeApi = new NodeApi() {
        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            return client.enqueue(new Call<GetConnectedNodesResult>(client) {
                @Override
                GetConnectedNodesResult call(WearableClient c) {
                    return connectedNodes(Status.RESULT_SUCCESS, c.layer.peersOf(c.node));
                }

                @Override
                protected GetConnectedNodesResult createFailedResult(Status status) {
                    return connectedNodes(status, Collections.<Node>emptyList());
                }
            });
        }

        private GetConnectedNodesResult connectedNodes(final Status status, final List<Node> nodes) {
            return new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return nodes;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            };
        }

        @Override
        public PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
            return client.enqueue(new Call<GetLocalNodeResult>(client) {
                @Override
                GetLocalNodeResult call(WearableClient c) {
                    return localNode(Status.RESULT_SUCCESS, c.node);
                }

                @Override
                protected GetLocalNodeResult createFailedResult(Status status) {
                    return localNode(status, null);
                }
            });
        }

        private GetLocalNodeResult localNode(final Status status, final Node node) {
            return new GetLocalNodeResult() {
                @Override
                public Node getNode() {
                    return node;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            };
        }
    };

    public static final CapabilityApi CapabilityApi = new CapabilityApi() {
        @Override
        public PendingResult<GetCapabilityResult> getCapability(GoogleApiClient client, final String capability,
                int nodeFilter) {
            return client.enqueue(new Call<GetCapabilityResult>(client) {
                @Override
                GetCapabilityResult call(WearableClient c) {
                    // nodeFilter is ignored, so every node the data layer lists as declaring the
                    // capability is returned, whereas Play services returns only reachable nodes
                    // when asked with FILTER_REACHABLE.
                    return capabilityResult(Status.RESULT_SUCCESS, c.layer.nodesDeclaring(capability));
                }

                @Override
                protected GetCapabilityResult createFailedResult(Status status) {
                    return capabilityResult(status, null);
                }
            });
        }

        private GetCapabilityResult capabilityResult(final Status status, final Set<Node> nodes) {
            return new GetCapabilityResult() {
                @Override
                public CapabilityInfo getCapability() {
                    return nodes == null ? null : new CapabilityInfo() {
                        @Override
                        public Set<Node> getNodes() {
                            return nodes;
                        }
                    };
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            };
        }

        // The nodes and what their app declares stay the same while this process runs, so a
        // capability never changes and its listeners are never called.
        @Override
        public PendingResult<Status> addCapabilityListener(GoogleApiClient client, CapabilityListener listener,
                String capability) {
            return client.enqueue(new StatusCall(client) {
                @Override
                Status call(WearableClient c) {
                    return Status.RESULT_SUCCESS;
                }
            });
        }

        @Override
        public PendingResult<Status> removeCapabilityListener(GoogleApiClient client, CapabilityListener listener,
                String capability) {
            return client.enqueue(new StatusCall(client) {
                @Override
                Status call(WearableClient c) {
                    return Status.RESULT_SUCCESS;
                }
            });
        }
    };

    /** WearableStatusCodes */
    static final int TARGET_NODE_NOT_CONNECTED = 4000;
    static final int UNKNOWN_LISTENER = 4002;

    private Wearable() {
    }

    /** A call that GoogleApiClient runs once this API's client is connected. */
    abstract static class Call<R extends Result> extends BaseImplementation.ApiMethodImpl<R, WearableClient> {

        Call(GoogleApiClient client) {
            super(API, client);
        }

        abstract R call(WearableClient client);

        @Override
        protected void doExecute(WearableClient client) {
            setResult(call(client));
        }
    }

    abstract static class StatusCall extends Call<Status> {

        StatusCall(GoogleApiClient client) {
            super(client);
        }

        @Override
        protected Status createFailedResult(Status status) {
            return status;
        }
    }

    /** The connection of one GoogleApiClient to the data layer, as one node of it. */
    static final class WearableClient extends StandInApiClient {

        final DataLayer layer;
        final Node node;
        final Looper looper;
        private volatile boolean mConnecting;
        private volatile boolean mConnected;

        private final GoogleApiClient.ConnectionCallbacks mCallbacks;

        WearableClient(DataLayer layer, Node node, Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            this.layer = layer;
            this.node = node;
            this.looper = looper;
            mCallbacks = callbacks;
        }

        /** As a Play services client: the service is bound, then asked for, then connected; each
         *  step reported on the client's looper. */
        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            mConnecting = true;
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    if (mConnecting) {
                        callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
                    }
                }
            });
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
            new Handler(looper).post(new Runnable() {
                @Override
                public void run() {
                    if (mConnecting) {
                        mConnecting = false;
                        mConnected = true;
                        mCallbacks.onConnected(null);
                    }
                }
            });
        }

        @Override
        public void disconnect(String reason) {
            disconnect();
        }

        /** A client's listeners go with its connection. */
        @Override
        public void disconnect() {
            mConnecting = false;
            mConnected = false;
            layer.removeListeners(this);
        }

        @Override
        public boolean isConnected() {
            return mConnected;
        }

        @Override
        public boolean isConnecting() {
            return mConnecting;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            // The Wearable client of Play services reports true here; false lets GoogleApiClient
            // connect this client without Play services installed.
            return false;
        }
    }
}
