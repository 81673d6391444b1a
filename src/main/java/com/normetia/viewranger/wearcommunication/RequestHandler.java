/*
 * Sends WearRequest packages between handheld and watch over the Wearable message API and pairs
 * replies with the requests that caused them. A request is serialized and sent on a path made of a
 * request prefix plus its id, then kept in a map under that id. The receiving side gets the
 * package from handleMessage and answers through sendResponse, which targets the source node on
 * the matching response path. When the response arrives, handleMessage finds the request by id,
 * passes it the payload and drops it from the map; timedOutRequest also drops it.
 */
package com.normetia.viewranger.wearcommunication;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

public class RequestHandler {

    /**
     * Requests waiting for a reply, keyed by package id; entries leave on a matched response or
     * through timedOutRequest.
     */
    private HashMap<String, WearRequest>    mDispatchedRequests = new HashMap<>();
    private GoogleApiClient                 mApiClient;
    /**
     * Chooses which capability a broadcast looks for: a watch sends to handheld nodes and a
     * handheld sends to watch nodes.
     */
    private boolean                         mIsWatch;

    public RequestHandler(GoogleApiClient apiClient, boolean isFromWatch) {
        mApiClient = apiClient;
        mIsWatch = isFromWatch;
    }

    public WearRequest sendRequest(WearRequest request) {
        return sendRequestTo(null, request);
    }

    public WearRequest sendRequestTo(String nodeId, WearRequest request) {
        request.setRequestHandler(this);
        String id = request.getId();

        if (nodeId == null)
            sendMessageToEveryone("wear_request_" + id, RequestUtils.serialize(request.getPackage()), request);
        else
            sendMessageTo(nodeId, "wear_request_" + id, RequestUtils.serialize(request.getPackage()), request);

        // Sending only schedules async callbacks, so the request is registered whether or not it
        // later reaches a node.
        mDispatchedRequests.put(id, request);
        request.setStatus(WearRequest.Status.WAITING);

        return request;
    }

    public void sendResponse(DataPackage requestPkg, Serializable data) {
        DataPackage responsePkg = new DataPackage(requestPkg, data);

        String path = "wear_response_" + requestPkg.getId();
        sendMessageTo(requestPkg.getSourceId(), path, RequestUtils.serialize(responsePkg), null);
    }

    public DataPackage handleMessage(MessageEvent event) {
        String path = event.getPath();

        // A path with neither prefix belongs to other traffic and yields null without being
        // deserialized.
        boolean isRequest = (path.indexOf("wear_request_") == 0);
        boolean isResponse = (path.indexOf("wear_response_") == 0);

        if (!isRequest && !isResponse)
            return null;

        DataPackage pkg = (DataPackage)RequestUtils.deserialize(event.getData());
        // The source id comes from the event, not the payload, so sendResponse can reply to the
        // exact node; deserialize returns null on bad data.
        if (pkg != null) pkg.setSourceId(event.getSourceNodeId());

        if (isRequest)
            return pkg;
        else if (isResponse && pkg != null){
            String pkgId = pkg.getId();
            WearRequest request = mDispatchedRequests.get(pkgId);
            // A response with no waiting request, for example one arriving after a timeout removed
            // it, is ignored.
            if (request == null)
                return null;

            request.processResponse(pkg);
            mDispatchedRequests.remove(pkgId);
            request.setStatus(WearRequest.Status.COMPLETED);
            return pkg;
        }
        return null;
    }

    private void sendMessageToEveryone(final String path, final byte bytes[], final WearRequest request) {
        // When not connected the message is dropped. A connect is started if none is underway, but
        // the request is not failed, so it ends only through its timeout.
        if (!mApiClient.isConnected()) {
            if (!mApiClient.isConnecting()) {
                mApiClient.connect();
            }
            return;
        }

        PendingResult<CapabilityApi.GetCapabilityResult> result = Wearable.CapabilityApi.getCapability(mApiClient, (mIsWatch
                ? "viewranger_handheld"
                : "viewranger_watch"), 0
        );

        result.setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
            @Override
            public void onResult (CapabilityApi.GetCapabilityResult getCapabilityResult) {
                boolean canSend = false;
                if (getCapabilityResult.getStatus().isSuccess()) {
                    Set<Node> connectedNodes = getCapabilityResult.getCapability().getNodes();
                    for (Node node : connectedNodes) {
                        // Only nearby nodes are sent to, and the result of each send is not
                        // checked.
                        if (node.isNearby()) {
                            Wearable.MessageApi.sendMessage(mApiClient, node.getId(), path, bytes != null ? bytes : new byte[0]);
                            canSend = true;
                        }
                    }
                }
                // If the lookup failed or no nearby node was found, the request fails at once
                // through onNotAbleToSend.
                if (!canSend && request != null) {
                    request.onNotAbleToSend();
                }
            }
        });
    }

    private void sendMessageTo(String nodeId, String path, byte[] bytes, final WearRequest request) {
        // Unlike the broadcast path, no reconnect is tried here. Responses pass a null request, so
        // a failed reply reports nothing.
        if (!mApiClient.isConnected()) return;

        PendingResult<MessageApi.SendMessageResult> result = Wearable.MessageApi.sendMessage(mApiClient, nodeId, path, bytes != null ? bytes : new byte[0]);
        result.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
            @Override
            public void onResult(MessageApi.SendMessageResult result) {
                // A null result or a request id of -1 is treated as a send that did not go out.
                if (result == null || result.getRequestId() == -1)
                    if (request != null)
                        request.onNotAbleToSend();
            }
        });
    }

    public void timedOutRequest(WearRequest request) {
        mDispatchedRequests.remove(request.getId());
    }

}
