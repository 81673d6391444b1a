/*
 * Answers requests that arrive from the paired wearable over the Wearable message API. Each
 * incoming message goes first to the app's RequestHandler, which either turns it into a
 * DataPackage or returns null. A package's URI is checked against each known request type, and
 * every matching branch does its work and replies through the same handler. Messages that do not
 * become a package are matched on their raw path instead, and their source node is recorded in
 * WearableUtils. The device-stats reply is built in steps: local node id, then screen and GPS
 * details, then the persisted routes, delivered on the main thread.
 */
package com.normetia.viewranger.android;

import android.content.Context;
import android.os.Build;

import com.normetia.viewranger.android.main.MainActivity;
import com.normetia.viewranger.android.model.VRModelKeeper;
import com.normetia.viewranger.android.route_storage.PersistedRoutes;
import com.normetia.viewranger.android.utils.AppConfig;
import com.normetia.viewranger.android.utils.ScreenUtils;
import com.normetia.viewranger.android.utils.UserConfig;
import com.normetia.viewranger.android.utils.WearableUtils;
import com.normetia.viewranger.location.LocationProvider;
import com.normetia.viewranger.mapobjects.Route;
import com.normetia.viewranger.utilsandroid.VRLogger;
import com.normetia.viewranger.wearcommunication.DataPackage;
import com.normetia.viewranger.wearcommunication.RequestHandler;
import com.normetia.viewranger.wearcommunication.WearDevice;
import com.normetia.viewranger.wearcommunication.payloads.DeviceStatsPayload;
import com.normetia.viewranger.wearcommunication.payloads.UntetherPayload;
import com.normetia.viewranger.wearcommunication.requests.CrashReportingWearRequest;
import com.normetia.viewranger.wearcommunication.requests.DeviceStatsRequest;
import com.normetia.viewranger.wearcommunication.requests.GetLogsWearRequest;
import com.normetia.viewranger.wearcommunication.requests.LoggingWearRequest;
import com.normetia.viewranger.wearcommunication.requests.RouteDeleteRequest;
import com.normetia.viewranger.wearcommunication.requests.untether.UntetherDataRequest;
import com.normetia.viewranger.wearcommunication.requests.untether.UntetherSessionRequest;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class VRWearableListenerService2 extends WearableListenerService {

    /**
     * Shared singleton that does the untether session and data work, so any state carried between
     * messages lives there and not in this service instance.
     */
    private UntetherManager untetherManager = UntetherManager.getInstance();

    @Override
    public void onMessageReceived(final MessageEvent messageEvent) {
        final RequestHandler requestHandler = VRApplication.getApp().getRequestHandler();
        // A null result means the handler did not recognise the message as a request package, and
        // the raw-path branch below handles it.
        final DataPackage requestPackage = requestHandler.handleMessage(messageEvent);
        if (requestPackage != null) {
            // These URI checks are separate ifs rather than else-ifs, so every branch whose
            // constant matches runs in turn.
            if (requestPackage.getUri().equals(DeviceStatsRequest.DEVICE_STATS_REQUESTS)) {
                sendDeviceStats(requestPackage);
            }
            if (requestPackage.getUri().equals(UntetherSessionRequest.UNTETHER_SESSION)) {
                // Starts false so that an exception thrown before the assignment still reaches the
                // error reply in the finally block.
                boolean handled = false;
                try {
                    handled = untetherManager.handleSession(VRApplication.getAppContext(), requestPackage);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // reply with an error whenever the session was not handled, even on errors
                    if (!handled) {
                        // The session error reply is an UntetherPayload, while the data branch
                        // below replies with a plain string.
                        requestHandler.sendResponse(requestPackage, new UntetherPayload(500, 0, 0));
                    }
                }
            }
            // A prefix test rather than equals: any URI that starts with the untether data
            // constant, including ones with a suffix after it, is sent here.
            if (requestPackage.getUri().indexOf(UntetherDataRequest.UNTETHER_DATA) == 0) {
                boolean handled = false;
                try {
                    handled = untetherManager.handleData(VRApplication.getAppContext(), requestPackage);
                } catch (Exception ex) {
                    VRLogger.logw("UNT", "Exception!!! check stack trace");
                    ex.printStackTrace();
                } finally {
                    if (handled) {
                        VRLogger.logw("UNT", "ok");
                    } else {
                        VRLogger.logw("UNT", "ERROR!!!");
                        // Runs both when handleData returned false and when it threw, because
                        // handled is then still false.
                        requestHandler.sendResponse(requestPackage, "ERROR");
                    }
                }
            }
            if (requestPackage.getUri().equals(RouteDeleteRequest.ROUTE_DELETE_REQUEST)) {
                String routePath = (String) requestPackage.getPayload();
                // Deletes on the listener's thread and waits for it, so the reply reflects the
                // real outcome of the delete.
                boolean isOk = PersistedRoutes.getInstance().deleteRouteBlocking(routePath);
                requestHandler.sendResponse(requestPackage, isOk ? "OK" : "ERROR");
            }
            if (requestPackage.getUri().equals(LoggingWearRequest.LOGGING_REQUEST)) {
                // A null payload leaves the setting unchanged, so the same request works as a
                // query; the reply always reports the value in effect afterwards.
                Boolean p = (Boolean) requestPackage.getPayload();
                if (p != null) AppConfig.setLoggingEnabled(p);
                requestHandler.sendResponse(requestPackage, AppConfig.getLoggingEnabled());
            }
            if (requestPackage.getUri().equals(GetLogsWearRequest.GET_LOGS_REQUEST)) {
                Boolean clearAfter = (Boolean) requestPackage.getPayload();
                // The log is read before the optional clear, so the reply still holds the entries
                // that the clear removes.
                String log = VRLogger.getLog();
                if (clearAfter.booleanValue()) VRLogger.clear();
                requestHandler.sendResponse(requestPackage, log);
            }
            if (requestPackage.getUri().equals(CrashReportingWearRequest.CRASH_REPORTING_REQUEST)) {
                // Same query-or-set pattern as the logging request, applied to crash reporting.
                Boolean p = (Boolean) requestPackage.getPayload();
                if (p != null) AppConfig.setCrashReportingEnabled(p);
                requestHandler.sendResponse(requestPackage, AppConfig.getCrashReportingEnabled());
            }
        } else {
            if (messageEvent.getPath().equals("/kill_app")) {
                MainActivity.stop();
            }
            if (messageEvent.getPath().equals("/model_sync")) {
                VRModelKeeper.updateModel(messageEvent.getData());
            }
            // Only messages that were not turned into a request package update the last-seen node
            // id.
            WearableUtils.lastSeenNodeId = messageEvent.getSourceNodeId();
        }
    }

    /**
     * Runs asynchronously: the local node lookup calls back, then the routes observable emits, and
     * only then is the reply sent.
     */
    private void sendDeviceStats(final DataPackage requestPackage) {
        final RequestHandler requestHandler = VRApplication.getApp().getRequestHandler();
        Wearable.NodeApi.getLocalNode(VRApplication.getApp().getGoogleApiClient()).setResultCallback(new ResultCallback<NodeApi.GetLocalNodeResult>() {
            @Override
            public void onResult(NodeApi.GetLocalNodeResult getLocalNodeResult) {
                Node localNode = getLocalNodeResult.getNode();
                // getDeviceStats starts the device with an empty route list, which is filled in
                // below.
                final WearDevice device = getDeviceStats(localNode.getId());
                PersistedRoutes.getInstance().getRoutes()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ArrayList<Route>>() {
                        @Override
                        public void call(ArrayList<Route> routes) {
                            // A null or empty route list leaves the device's empty list in place,
                            // so the reply is still sent with no routes.
                            if (routes != null && !routes.isEmpty()) {
                                device.setAvailableRoutes(routes);
                            }
                            // Sent on the main thread for each list that getRoutes emits.
                            requestHandler.sendResponse(requestPackage, new DeviceStatsPayload(device));
                        }
                    });
            }
        });
    }

    private WearDevice getDeviceStats(String nodeId) {
        Context context = VRApplication.getAppContext();
        int screenWidth = ScreenUtils.getScreenWidthInPx(context);
        int screenHeight = ScreenUtils.getScreenHeightInPx(context);
        float density = ScreenUtils.getDensity();
        LocationProvider provider = LocationProvider.getInstance(context);
        // Reports GPS when the device has a local GPS chip or when the debug flag forces it on, so
        // a device without GPS can still report true.
        boolean hasGps = provider.hasGpsChipLocally() || UserConfig.getDebugEnforceGps();
        return new WearDevice(
                nodeId,
                hasGps,
                System.currentTimeMillis(),
                new ArrayList<Route>(),
                1,
                screenWidth, screenHeight, density,
                android.os.Build.MODEL,
                android.os.Build.MANUFACTURER);
    }

    /**
     * The data-change and peer connect/disconnect callbacks are overridden with empty bodies, so
     * those events are ignored.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {

    }

    @Override
    public void onPeerConnected(Node node) {

    }

    @Override
    public void onPeerDisconnected(Node node) {

    }

}
