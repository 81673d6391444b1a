/*
 * Keeps a cache of wearable device records keyed by node id, stored as JSON in app settings and
 * exposed through RxJava observables. loadDevices fills the map from settings, updateDevices and
 * updateDevice refresh records by sending a stats request to each node, and saveDevices writes the
 * map back and signals subscribers of getUpdatedObservable. The query methods join the currently
 * connected Wear nodes with the cached map to report connected devices, GPS-capable devices and
 * devices holding a given route. Callers share one instance from getInstance, and several methods
 * load the map lazily before first use.
 */
package com.normetia.viewranger.wearable;

import com.normetia.viewranger.JsonSerialization;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.mapobjects.Route;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.wearcommunication.WearDevice;
import com.normetia.viewranger.wearcommunication.WearRequest;
import com.normetia.viewranger.wearcommunication.payloads.DeviceStatsPayload;
import com.normetia.viewranger.wearcommunication.requests.DeviceStatsRequest;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class WearDevices {

    private static WearDevices sInstance;
    private PublishSubject<Void> updateSubject = PublishSubject.create();
    /**
     * Null until loadDevices runs; after that call it is never null, because every path in
     * loadDevices ends with a map.
     */
    private HashMap<String, WearDevice> devices = null;

    public static WearDevices getInstance() {
        if (sInstance == null) {
            sInstance = new WearDevices();
        }
        return sInstance;
    }

    /**
     * Replaces the in-memory map on every call. A missing setting or a JSON parse failure is
     * swallowed and leaves an empty map, so a corrupt store behaves like no known devices.
     */
    public void loadDevices() {
        final Gson gson = JsonSerialization.getGson();
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds WearDevice
        // values rather than plain maps.
        final Type T = new TypeToken<HashMap<String, WearDevice>>(){}.getType();
        final String json = AppSettings.getInstance().getDevicesJson();

        if (json != null) {
            try {
                devices = gson.fromJson(json, T);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (devices == null) {
            devices = new HashMap<>();
        }
    }

    /**
     * Subscribers are notified even when serialization fails, so a notification only means the map
     * changed in memory, not that it was stored.
     */
    private synchronized void saveDevices() {
        final Gson gson = JsonSerialization.getGson();
        try {
            String json = gson.toJson(devices);
            AppSettings.getInstance().setDevicesJson(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateSubject.onNext(null);
    }

    /**
     * Known nodes that are still fresh only get their last-online time updated here. Stale or
     * unknown nodes get an asynchronous stats request, whose reply later stores and saves its own
     * record. The single save at the end therefore persists only the last-online changes.
     */
    public void updateDevices(Set<Node> devices) {
        if (this.devices == null ||this.devices.isEmpty()) {
            loadDevices();
        }
        final String appVersion = VRConfigure.getVersion();
        for (Node node : devices) {
            WearDevice device = null;
            if (this.devices.containsKey(node.getId())) {
                device = this.devices.get(node.getId());
            }

            // Refresh stats when unknown, from another app version, or older than five days
            if (device == null || !appVersion.equals(device.getVersion()) || System.currentTimeMillis() - device.getLastUpdated() > 5 * 24 * 60 * 60 * 1000L) {
                // For example, a record last updated six days ago is 518,400,000 ms old, which
                // exceeds the 432,000,000 ms limit, so a refresh is requested.
                updateDevice(node.getId());
            } else {
                if (node.isNearby()) {
                    device.setLastOnline(System.currentTimeMillis());
                }
            }

        }
        saveDevices();
    }

    /**
     * Sends a DeviceStatsRequest to one node. On reply, the returned stats object replaces any
     * stored record for that id, stamped as connected, with the phone app's version and the
     * current time. Errors are only printed, so a node that never answers keeps its old record.
     */
    public void updateDevice(final String deviceId) {
        if (devices == null) {
            loadDevices();
        }

        WearRequest<String, DeviceStatsPayload> request = new DeviceStatsRequest();
        VRApplication.getVRGoogleApiClient().getRequestHandler().sendRequestTo(deviceId, request);
        request.getObservable().subscribe(new Action1<DeviceStatsPayload>() {
            @Override
            public void call(DeviceStatsPayload deviceStatsPayload) {
                final WearDevice device = deviceStatsPayload.stats;

                device.setConnected(true);
                // Storing the phone's version is what lets the version check in updateDevices pass
                // on later calls.
                device.setVersion(VRConfigure.getVersion());
                device.setLastUpdated(System.currentTimeMillis());

                if (WearDevices.this.devices != null) {
                    WearDevices.this.devices.put(deviceId, device);
                    saveDevices();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }

    public Observable<Void> getUpdatedObservable() {
        return updateSubject.asObservable();
    }

    /**
     * Wraps the callback-based Play Services node query in an observable. Each subscription runs a
     * new query, emits every returned node, then completes; null nodes are dropped.
     */
    public Observable<Node> getConnectedNodes() {
        return Observable.create(new Observable.OnSubscribe<Node>() {
            @Override
            public void call(final Subscriber<? super Node> subscriber) {
                Wearable.NodeApi.getConnectedNodes(VRApplication.getVRGoogleApiClient().getAPIClient()).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                        for (Node node : getConnectedNodesResult.getNodes()) {
                            subscriber.onNext(node);
                        }
                        subscriber.onCompleted();
                    }
                });
            }
        }).filter(new Func1<Node, Boolean>() {
            @Override
            public Boolean call(Node node) {
                return node != null;
            }
        });
    }

    /**
     * Nodes without a cached record are dropped, so a newly paired watch shows up only after
     * updateDevice has stored its stats.
     */
    public Observable<WearDevice> getConnected() {
        if (devices == null) {
            loadDevices();
        }

        return getConnectedNodes().map(new Func1<Node, WearDevice>() {
            @Override
            public WearDevice call(Node node) {
                return WearDevices.this.devices.get(node.getId());
            }
        }).filter(new Func1<WearDevice, Boolean>() {
            @Override
            public Boolean call(WearDevice wearDevice) {
                return wearDevice != null;
            }
        });
    }

    public Observable<WearDevice> getConnectedWithGPS() {
        return getConnected().filter(new Func1<WearDevice, Boolean>() {
            @Override
            public Boolean call(WearDevice wearDevice) {
                // The debug setting makes every connected known device count as GPS-capable.
                return wearDevice.hasGPS() || DebugSettings.getInstance().getWearForceGPS();
            }
        });
    }

    /**
     * Emits true as soon as one GPS-capable device appears, or false if the stream completes
     * without one.
     */
    public Observable<Boolean> hasConnectedWithGPS() {
        return getConnectedWithGPS().map(new Func1<WearDevice, Boolean>() {
            @Override
            public Boolean call(WearDevice wearDevice) {
                return true;
            }
        }).firstOrDefault(false);
    }

    /**
     * Emits all cached records regardless of connection state.
     */
    public Observable<WearDevice> cached () {
        if (devices == null) {
            loadDevices();
        }

        return Observable.from(devices.values());
    }

    /**
     * Blocks the calling thread. Because the source is an in-memory collection, the result is
     * simply whether the cached map is non-empty.
     */
    public boolean hasAnyDevice() {
        return cached().map(new Func1<WearDevice, Boolean>() {
            @Override
            public Boolean call(WearDevice wearDevice) {
                return true;
            }
        }).firstOrDefault(false).toBlocking().first();
    }

    /**
     * Emits a single value only after the connected-node query completes, because toList waits for
     * the whole stream.
     */
    public Observable<Boolean> isRouteOnAnyDevice(final String filename) {
        return getDevicesWithRoute(filename).toList().map(new Func1<List<WearDevice>, Boolean>() {
            @Override
            public Boolean call(List<WearDevice> wearDevices) {
                return wearDevices.size() > 0;
            }
        });
    }

    public Observable<WearDevice> getDevicesWithRoute(final String baseRouteId) {
        return getConnected().filter(new Func1<WearDevice, Boolean>() {
            @Override
            public Boolean call(WearDevice wearDevice) {
                // A device matches when any of its available routes has a map object id equal to
                // the given id.
                for (Route route : wearDevice.getAvailableRoutes()) {
                    if (route.getMapObjectId().equals(baseRouteId)) {
                        return true;
                    }
                }

                return false;
            }
        });
    }
}
