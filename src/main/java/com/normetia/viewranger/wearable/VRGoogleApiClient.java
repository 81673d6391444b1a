/*
 * Connects the phone app to paired watches through the Play services Wearable API. The constructor
 * starts a single GoogleApiClient and listens for watch nodes that advertise the
 * "viewranger_watch" capability. Four synced models and their senders are built lazily by
 * initialize, once a node is seen or a message arrives. onMessageReceived first asks the
 * RequestHandler to decode a request package and dispatches it by URI, with each branch answering
 * through sendResponse, usually from an Rx callback. Messages that are not request packages are
 * read as path commands that resend models or pass bytes to a model, and a second client from
 * another package handles notification state and termination.
 */
package com.normetia.viewranger.wearable;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map_new.providers.HybridTileProvider;
import com.normetia.viewranger.map_new.providers.LocalTileProvider;
import com.normetia.viewranger.map_new.providers.OnlineTileProvider;
import com.normetia.viewranger.map_new.utils.MapSelectUtils;
import com.normetia.viewranger.mapobjects.MapObject;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.navigation.OffRouteAlarmController;
import com.normetia.viewranger.navigation.RecorderAndNaviServiceManager;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.ImageService;
import com.normetia.viewranger.overlay.ObjectsPersistenceController;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRTrackPoint;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.utils.ImageUtils;
import com.normetia.viewranger.utils.GPSCheckHelper;
import com.normetia.viewranger.wearable.model.ModelSender;
import com.normetia.viewranger.wearable.model.VRModel;
import com.normetia.viewranger.wearable.model.WearMapFragmentModel;
import com.normetia.viewranger.wearable.model.WearNavigationModel;
import com.normetia.viewranger.wearable.model.WearPhoneSettingsModel;
import com.normetia.viewranger.wearable.model.WearTrackRecorderModel;
import com.normetia.viewranger.wearcommunication.DataPackage;
import com.normetia.viewranger.wearcommunication.RequestHandler;
import com.normetia.viewranger.wearcommunication.payloads.ByteArrayPayload;
import com.normetia.viewranger.wearcommunication.payloads.WearImageUrlPayload;
import com.normetia.viewranger.wearcommunication.payloads.WearInitPayload;
import com.normetia.viewranger.wearcommunication.requests.FileWearRequest;
import com.normetia.viewranger.wearcommunication.requests.ImageUrlWearRequest;
import com.normetia.viewranger.wearcommunication.requests.InitWearRequest;
import com.normetia.viewranger.wearcommunication.requests.MapObjectWearRequest;
import com.normetia.viewranger.wearcommunication.requests.NavigationWearRequest;
import com.normetia.viewranger.wearcommunication.requests.TrackControllerWearRequest;
import com.normetia.viewranger.wearcommunication.requests.TrackSyncRequest;
import com.normetia.viewranger.wearcommunication.requests.WaypointIconWearRequest;
import com.normetia.viewranger.wearcommunication.requests.map.MapDetails;
import com.normetia.viewranger.wearcommunication.requests.map.MapDetailsRequest;
import com.normetia.viewranger.wearcommunication.requests.map.TileRequest;
import com.normetia.viewranger.wearcommunication.requests.mapobject.WearRouteJsonSerializer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.CapabilityApi;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.squareup.pollexor.ThumborUrlBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Registers itself as the connection, failure, data and capability listener of its own client; the
 * listener service reaches the shared instance through VRApplication.getVRGoogleApiClient.
 */
public class VRGoogleApiClient implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener, CapabilityApi.CapabilityListener {

    /**
     * Created lazily by getRequestHandler and handed to the WearMapProvider, so tile answers and
     * every other answer go out through the same handler.
     */
    private RequestHandler requestHandler;
    private WearMapProvider wearMapProvider;


    /**
     * Set before any work in initialize, so the models and senders are registered only once even
     * when both onConnected and onMessageReceived call it.
     */
    boolean initialized;
    private GoogleApiClient mGoogleApiClient;


    /**
     * Every add and every loop synchronizes on this list, so sendModels and sendModel never
     * iterate it while initialize is filling it.
     */
    private final List<ModelSender> mModelSenders;
    /**
     * Keyed by each model's getModelId and read by messageToModel; it stays empty until initialize
     * runs.
     */
    private HashMap<String, VRModel> mModels;

    private WearTrackRecorderModel mTrackRecorderModel;
    private WearMapFragmentModel mMapFragmentModel;
    private WearNavigationModel mNavigationModel;
    private WearPhoneSettingsModel mPhoneSettingModel;

    /** The older watch app's end: its models and its "/watch_is_alive" pings. */
    private final com.normetia.viewranger.android.VRGoogleApiClient mNotificationClient;

    /**
     * Builds the client and starts connecting, then registers the data and capability listeners
     * without waiting for the connection; the models are not built until onConnected finds a node
     * or a message arrives.
     */
    public VRGoogleApiClient() {
        initialized = false;
        mModelSenders = new ArrayList<>();
        mModels = new HashMap<>();

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(VRApplication.getAppContext());
        builder.addApi(Wearable.API);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        mGoogleApiClient = builder.build();

        // connect returns at once; the outcome arrives later through onConnected or
        // onConnectionFailed.
        mGoogleApiClient.connect();

        Wearable.DataApi.addListener(mGoogleApiClient, this);

        // Changes to the set of nodes offering this capability are delivered to
        // onCapabilityChanged.
        Wearable.CapabilityApi.addCapabilityListener(mGoogleApiClient, this, "viewranger_watch");

        mNotificationClient = new com.normetia.viewranger.android.VRGoogleApiClient();
    }

    /**
     * Each of the four models is stored under its id and wrapped in a ModelSender bound to the
     * same client. They are added in the order track recorder, phone settings, navigation, map
     * fragment, which is also the order in which sendModels pushes them.
     */
    private void initialize() {
        if (initialized) return;
        initialized = true;

        mTrackRecorderModel = new WearTrackRecorderModel();
        mModels.put(mTrackRecorderModel.getModelId(), mTrackRecorderModel);
        synchronized (mModelSenders) {
            mModelSenders.add(new ModelSender(mGoogleApiClient, mTrackRecorderModel));
        }

        mPhoneSettingModel = new WearPhoneSettingsModel();
        mModels.put(mPhoneSettingModel.getModelId(), mPhoneSettingModel);
        synchronized (mModelSenders) {
            mModelSenders.add(new ModelSender(mGoogleApiClient, mPhoneSettingModel));
        }

        mNavigationModel = new WearNavigationModel();
        mModels.put(mNavigationModel.getModelId(), mNavigationModel);
        synchronized (mModelSenders) {
            mModelSenders.add(new ModelSender(mGoogleApiClient, mNavigationModel));
        }

        mMapFragmentModel = new WearMapFragmentModel();
        mModels.put(mMapFragmentModel.getModelId(), mMapFragmentModel);
        synchronized (mModelSenders) {
            mModelSenders.add(new ModelSender(mGoogleApiClient, mMapFragmentModel));
        }

        // Loads the stored devices before the connected-node count is requested below.
        WearDevices.getInstance().loadDevices();

        // Counts the nodes emitted and, on completion, logs one Wear Connect analytics event
        // carrying that count; a count of zero or an error logs nothing.
        WearDevices.getInstance().getConnectedNodes().subscribe(new Subscriber<Node>() {
            int connectedNodes = 0;
            @Override
            public void onCompleted() {
                if (connectedNodes > 0) {
                    Analytics.logEvent(Analytics.Category.Wear, Analytics.Action.Connect, (long)connectedNodes);
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Node node) {
                connectedNodes++;
            }
        });
    }

    public void onTerminate()
    {
        mNotificationClient.onTerminate();
    }

    /**
     * Sends every registered model to one node while holding the lock; before initialize the list
     * is empty and nothing is sent.
     */
    private void sendModels(String nodeId) {
        synchronized (mModelSenders) {
            for (ModelSender sender: mModelSenders) {
                sender.send(nodeId);
            }
        }
    }

    /**
     * Scans the senders by id and sends each one that matches, so an unknown id sends nothing.
     */
    private void sendModel(String modelId, String nodeId) {
        synchronized (mModelSenders) {
            for (ModelSender sender: mModelSenders) {
                if (sender.getModelId().equals(modelId)) {
                    sender.send(nodeId);
                }
            }
        }
    }

    /**
     * An id with no model, or any id before initialize, is dropped without a reply.
     */
    private void messageToModel(String modelId, byte[] data) {
        VRModel model = mModels.get(modelId);
        if (model != null) model.message(data);
    }

    /**
     * Starts two independent asynchronous queries. The capability query refreshes WearDevices only
     * when it succeeds and returns a capability. The node query calls initialize when at least one
     * node of any kind is connected.
     */
    @Override
    public void onConnected(final Bundle bundle) {
        Wearable.CapabilityApi.getCapability(mGoogleApiClient, "viewranger_watch", 0).setResultCallback(new ResultCallback<CapabilityApi.GetCapabilityResult>() {
            @Override
            public void onResult(CapabilityApi.GetCapabilityResult getCapabilityResult) {
                if (getCapabilityResult.getStatus().isSuccess()) {
                    if (getCapabilityResult.getCapability() != null) {
                        WearDevices.getInstance().updateDevices(getCapabilityResult.getCapability().getNodes());
                    }
                }
            }
        });

        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                if (getConnectedNodesResult.getNodes()!=null && getConnectedNodesResult.getNodes().size()>0) {
                    // connected
                    initialize();
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
    }

    /**
     * Calls initialize first so that models exist before any path command is handled.
     * handleMessage returns a package for request messages and null otherwise. Each URI branch
     * casts the payload to the type it expects.
     */
    public void onMessageReceived(MessageEvent messageEvent)
    {
        initialize();

        String path = messageEvent.getPath();

        final DataPackage requestPackage = getRequestHandler().handleMessage(messageEvent);
        if (requestPackage != null) {

            final Serializable payload = requestPackage.getPayload();

            // The payload is a map object id. The loaded object is converted to a route unless it
            // already is RouteWaypoints, then serialized to JSON. A null object still sends a null
            // response, so the watch always gets an answer.
            if (requestPackage.getUri().equals(MapObjectWearRequest.MAP_OBJECT_REQUEST)) {
                ObjectsPersistenceController.loadMapObject((String)payload, true).subscribe(new Action1<MapObject>() {
                    @Override
                    public void call(MapObject mapObject) {
                        String result = null;
                        if (mapObject!=null) {
                            result = WearRouteJsonSerializer.routeWaypointsToJson(mapObject instanceof RouteWaypoints ? (RouteWaypoints) mapObject : WearRouteJsonSerializer.convertMapObjectToRoute(mapObject)).toString();
                        }
                        getRequestHandler().sendResponse(requestPackage, result);
                    }
                });
            }

            // The payload carries an icon id and size; the compressed icon bytes are sent back
            // wrapped in a ByteArrayPayload.
            if (requestPackage.getUri().equals(WaypointIconWearRequest.WAYPOINT_ICON_REQUEST)) {
                WaypointIconWearRequest.WaypointIconRequestPayload iconRequestPayload = (WaypointIconWearRequest.WaypointIconRequestPayload)payload;

                VRIcons.getCompressedIcon(iconRequestPayload.id, iconRequestPayload.size).subscribe(new Action1<byte[]>() {
                    @Override
                    public void call(byte[] bytes) {
                        getRequestHandler().sendResponse(requestPackage, new ByteArrayPayload(bytes));
                    }
                });
            }

            // The payload is the file name to search for. Only the first match is sent, and a null
            // or empty result sends a FilePayload holding null bytes.
            if (requestPackage.getUri().equals(FileWearRequest.FILE_REQUEST)) {
                VRAppFolderManager.findFiles((String)payload, true, false, null).subscribe(new Action1<File[]>() {
                    @Override
                    public void call(File[] files) {
                        if (files!=null && files.length > 0) {
                            getRequestHandler().sendResponse(requestPackage, new FileWearRequest.FilePayload(files[0]));
                        } else {
                            getRequestHandler().sendResponse(requestPackage, new FileWearRequest.FilePayload((byte[])null));
                        }
                    }
                });
            }

            // Only the "dismiss_offroute_alarm" string is acted on. It answers "OK" even when
            // there is no alarm controller, and any other string gets no response.
            if (requestPackage.getUri().equals(NavigationWearRequest.NAVIGATION_REQUEST)) {
                if (((String)payload).equals("dismiss_offroute_alarm")) {
                    OffRouteAlarmController offRouteAlarmController = NavigatorController.getInstance().getOffRouteAlarmController();
                    if (offRouteAlarmController != null) {
                        offRouteAlarmController.dismiss();
                    }
                    getRequestHandler().sendResponse(requestPackage, "OK");
                }
            }

            // The payload is an action string; "stop", "start" and "pause" are handled, and any
            // other action gets no response.
            if (requestPackage.getUri().equals(TrackControllerWearRequest.TRACK_CONTROLLER_REQUEST)) {
                String action = (String)payload;

                if (action.equals("stop")) {
                    // On stop, the watch gets "OK" or "ERROR" according to the reset result, while
                    // navigation is stopped right away without waiting for that reset. It answers
                    // "NOOP" when nothing is recording or paused.
                    if (VRRecordTrackControllerKeeper.isRecordingOrPaused()) {
                        VRRecordTrackControllerKeeper.getInstance(mGoogleApiClient.getContext()).reset().subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean isOk) {
                                if (isOk) {
                                    getRequestHandler().sendResponse(requestPackage, "OK");
                                } else {
                                    getRequestHandler().sendResponse(requestPackage, "ERROR");
                                }
                            }
                        });

                        NavigatorController.getInstance().stop();
                    } else {
                        getRequestHandler().sendResponse(requestPackage, "NOOP");
                    }
                }

                if (action.equals("start")) {
                    // Obtains the service manager before the permission check; the check's second
                    // argument is passed as true.
                    RecorderAndNaviServiceManager.Companion.getInstance(mGoogleApiClient.getContext());
                    if (!GPSCheckHelper.checkLocationPermissionStatus(mGoogleApiClient.getContext(), true)) {
                        getRequestHandler().sendResponse(requestPackage, "ERROR");
                    } else {
                        // When a recorder exists but is idle, GPS is asked to connect before
                        // recording starts, and the reply is sent on the main thread: "OK" with
                        // the track, or "ERROR" on failure. If it is already recording, the reply
                        // is "NOOP".
                        if (VRRecordTrackControllerKeeper.getInstance() != null) {
                            if (!VRRecordTrackControllerKeeper.isRecording()) {
                                VRApplication.getApp().getGPSHolder().requestConnect(true);
                                VRRecordTrackControllerKeeper.getInstance(mGoogleApiClient.getContext()).startRecording(true, 0).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<VRTrack>() {
                                    @Override
                                    public void call(VRTrack track) {
                                        getRequestHandler().sendResponse(requestPackage, "OK");
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        getRequestHandler().sendResponse(requestPackage, "ERROR");
                                    }
                                });
                            } else {
                                getRequestHandler().sendResponse(requestPackage, "NOOP");
                            }
                        } else {
                            // no recorder yet: only store the settings for recording a track
                            UserSettings settings = UserSettings.getInstance();
                            // Turns the buddy beacon on only when its autostart setting is set,
                            // then obtains the service manager again and answers "OK" without
                            // starting a recorder here.
                            settings.setRecordingATrack(true);
                            if (settings.getAutostartBuddyBeacon())
                                settings.setBuddyBeaconReportingActive(true);

                            RecorderAndNaviServiceManager.Companion.getInstance(mGoogleApiClient.getContext());
                            getRequestHandler().sendResponse(requestPackage, "OK");
                        }
                    }
                }

                // Pause stops recording through stopRecording and answers "OK"; when not recording
                // it answers "NOOP".
                if (action.equals("pause")) {
                    if (VRRecordTrackControllerKeeper.isRecording()) {
                        VRRecordTrackControllerKeeper.getInstance().stopRecording();
                        getRequestHandler().sendResponse(requestPackage, "OK");
                    } else {
                        getRequestHandler().sendResponse(requestPackage, "NOOP");
                    }
                }
            }

            // The payload is the watch's visible rectangle, and the best high-res provider for it
            // is chosen. Details are read only from online, hybrid or local providers; any other
            // provider type sends null details.
            if (requestPackage.getUri().equals(MapDetailsRequest.MAP_DETAILS_REQUEST)) {
                VRCoordinateRect visibleRect = (VRCoordinateRect)payload;
                Log.w("SimoneWM", "map details request");

                MapSelectUtils.getBestHighResTileProvider(null, visibleRect, true).subscribe(new Action1<ITileProvider>() {
                    @Override
                    public void call(ITileProvider tileProvider) {
                        MapDetails mapDetails = null;
                        if (tileProvider instanceof OnlineTileProvider) {
                            mapDetails = ((OnlineTileProvider) tileProvider).getMapDetails();
                        } else if (tileProvider instanceof HybridTileProvider) {
                            mapDetails = ((HybridTileProvider) tileProvider).getMapDetails();
                        } else if (tileProvider instanceof LocalTileProvider) {
                            mapDetails = ((LocalTileProvider) tileProvider).getMapDetails();
                        }

                        Log.w("SimoneWM", "found map details for request " + mapDetails);

                        getRequestHandler().sendResponse(requestPackage, mapDetails);
                    }
                });
            }

            if (requestPackage.getUri().equals(ImageUrlWearRequest.IMAGE_URL_REQUEST)) {
                final WearImageUrlPayload imagePayload = (WearImageUrlPayload)payload;

                String imageUrl = imagePayload.url;
                // Takes the text after the last dot, so ".../b.png" gives "png"; a URL with no dot
                // gives the whole URL, because lastIndexOf returns -1.
                String imageExtension = imageUrl.substring(imageUrl.lastIndexOf(".")+1);

                // Looks for a copy in the map download folder, named from the icon name for this
                // URL plus the extension; if it exists, it is loaded from disk and no resize URL
                // is built.
                File cachedFile = new File(VRAppFolderManager.getMapDownloadFolder() + File.separator + VRIcons.getIconNameForURL(imageUrl) + "." + imageExtension);
                if (cachedFile.exists()) {
                    imageUrl = "file://" + cachedFile.getAbsolutePath();
                } else {
                    // A Thumbor resize URL is built only when a positive width or height was
                    // requested and the URL is not a local file. fitIn keeps the aspect ratio
                    // inside the box, and WEBP output is requested on API 17 and above.
                    if ((imagePayload.height>0 || imagePayload.width > 0) && !imageUrl.startsWith("file://")) {
                        ThumborUrlBuilder thumborUrlBuilder = ImageUtils.getImageUrlBuilder(imageUrl);

                        thumborUrlBuilder.resize(imagePayload.width, imagePayload.height);
                        thumborUrlBuilder.fitIn();

                        if (Build.VERSION.SDK_INT >= 17) {
                            thumborUrlBuilder.filter(ThumborUrlBuilder.format(ThumborUrlBuilder.ImageFormat.WEBP));
                        }

                        imageUrl = thumborUrlBuilder.toUrl();
                    }
                }

                ImageService.getService().loadBitmap(imageUrl).subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap image) {
                        byte[] payloadData = null;

                        if (image != null) {
                            // The image is scaled down only when it exceeds a requested positive
                            // dimension. The ratio is the larger overshoot: 800x600 with a request
                            // of 200x0 gives a ratio of 4 and a result of 200x150.
                            if ((image.getWidth() > imagePayload.width && imagePayload.width > 0) || (image.getHeight() > imagePayload.height && imagePayload.height > 0)) {
                                int originalWidth = image.getWidth();
                                int originalHeight = image.getHeight();

                                float ratio = 1f;
                                if (originalWidth > imagePayload.width && imagePayload.width > 0) {
                                    ratio = Math.max(ratio, originalWidth / (float) imagePayload.width);
                                }
                                if (originalHeight > imagePayload.height && imagePayload.height > 0) {
                                    ratio = Math.max(ratio, originalHeight / (float) imagePayload.height);
                                }

                                // Overshoots of 1.2 or less are sent unscaled, so a 230-pixel
                                // width for a 200 request (ratio 1.15) stays at 230. Math.max(1,
                                // ...) keeps each side at least one pixel.
                                if (ratio > 1.2) {
                                    image = Bitmap.createScaledBitmap(image, Math.max(1, (int) (originalWidth / ratio)), Math.max(1, (int) (originalHeight / ratio)), true);
                                }
                            }

                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            // Quality 40, as WEBP on API 17 and above or JPEG below; a null bitmap
                            // skips this and sends a payload with null bytes.
                            image.compress(Build.VERSION.SDK_INT >= 17 ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG, 40, output);

                            payloadData = output.toByteArray();
                        }

                        getRequestHandler().sendResponse(requestPackage, new ByteArrayPayload(payloadData));
                    }
                });
            }

            if (requestPackage.getUri().equals(TileRequest.TILE_REQUEST)) {
                // WearMapProvider answers tile requests itself, using the shared request handler.
                getWearMapProvider().processTileRequest(requestPackage);
            }

            if (requestPackage.getUri().equals(InitWearRequest.INIT_REQUEST)) {
                // Answers with the current login state; the string payload is passed as the token
                // argument.
                sendWearInitPayload(requestPackage, (String)payload);
            }

            if (requestPackage.getUri().equals(TrackSyncRequest.SYNC_REQUEST)) {
                // The payload is the timestamp of the last point the watch holds. At most 50
                // points after it are sent, and no reply is sent when there is no recording track.
                long lastTimeStamp = (Long)payload;

                VRTrack recordTrack = VRRecordTrackControllerKeeper.getRecordTrack();

                if (recordTrack != null) {
                    List<VRTrackPoint> points = recordTrack.getPointsSinceTimestamp(lastTimeStamp, 50, true);
                    ArrayList<TrackSyncRequest.TrackSyncPointPayload> trackSyncPointPayloads = new ArrayList<>();
                    for (VRTrackPoint p : points) {
                        TrackSyncRequest.TrackSyncPointPayload nav;

                        // Points without a position carry only their time. Altitude is added only
                        // when it is neither NaN nor exactly zero, so a real 0 m reading is left
                        // out.
                        if (p.hasPosition()) {
                            nav = new TrackSyncRequest.TrackSyncPointPayload(p.getLatitude(), p.getLongitude(), p.getTime());
                        } else {
                            nav = new TrackSyncRequest.TrackSyncPointPayload(p.getTime());
                        }

                        if (!Double.isNaN(p.getAltitude()) && p.getAltitude() != 0) {
                            nav.alt = p.getAltitude();
                        }

                        if (p.isSegmentStart()) {
                            nav.segmentStart = true;
                        }

                        trackSyncPointPayloads.add(nav);
                    }

                    TrackSyncRequest.TrackSyncPayload payload1 = new TrackSyncRequest.TrackSyncPayload(trackSyncPointPayloads);
                    getRequestHandler().sendResponse(requestPackage, payload1);
                }
            }

        } else {
            // "/send_everything" pushes all models to the sender node.
            if (path.equals("/send_everything")) {
                sendModels(messageEvent.getSourceNodeId());
            } else if (path.startsWith("/send_model_")) {
                // "/send_model_" is 12 characters, so "/send_model_nav" yields the id "nav".
                String modelId = path.substring(12);
                sendModel(modelId, messageEvent.getSourceNodeId());
            } else if (path.startsWith("/message_to_model_")) {
                // "/message_to_model_" is 18 characters; the rest of the path is the model id, and
                // the raw message bytes are forwarded.
                String modelId = path.substring(18);
                messageToModel(modelId, messageEvent.getData());
            } else if (path.equals("/start_gps")) {
            }
        }

    }

    /**
     * Does nothing unless the client is connected. Otherwise it fetches the connected nodes and
     * sends the same path and bytes to each, without checking the send results.
     */
    public void sendMessage(final String messagePath, final byte[] data) {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                @Override
                public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                    for (Node node : getConnectedNodesResult.getNodes()) {
                        Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), messagePath, data);
                    }
                }
            });
        }
    }

    /**
     * Created on first use; this also creates the request handler if it does not exist yet.
     */
    public WearMapProvider getWearMapProvider() {
        if (wearMapProvider == null) {
            wearMapProvider = new WearMapProvider(getRequestHandler());
        }
        return wearMapProvider;
    }

  /**
   * Created on first use and bound to this class's client; every response path above goes through
   * this one handler.
   */
  public RequestHandler getRequestHandler() {
        if (requestHandler == null) {
            requestHandler = new RequestHandler(mGoogleApiClient, false);
        }
        return requestHandler;
    }

    public GoogleApiClient getAPIClient() {
        return mGoogleApiClient;
    }

    /**
     * Passes straight through to the second client.
     */
    public void sendNotificationState() {
        mNotificationClient.sendNotificationState();
    }

    /**
     * Keeps WearDevices in step whenever the set of nodes offering the watch capability changes.
     */
    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        WearDevices.getInstance().updateDevices(capabilityInfo.getNodes());
    }

    /**
     * Logged out, authProvider is set to an empty string and username and hashedPassword stay
     * unset. Logged in, the provider, username and hashed password are copied from UserIdentity.
     */
    private void sendWearInitPayload(DataPackage dataPackage, String token) {
        final WearInitPayload.AuthenticationPayload authenticationPayload = new WearInitPayload.AuthenticationPayload();

        if (!UserIdentity.getInstance().isUserLoggedIn()) {
            authenticationPayload.authProvider = "";
        } else {
            authenticationPayload.authProvider = UserIdentity.getInstance().getAuthProvider();
            authenticationPayload.username = UserIdentity.getInstance().getUsername();
            authenticationPayload.hashedPassword = UserIdentity.getInstance().getHashedPassword();
        }

        final WearInitPayload payload = new WearInitPayload(authenticationPayload);

        getRequestHandler().sendResponse(dataPackage, payload);
    }

}
