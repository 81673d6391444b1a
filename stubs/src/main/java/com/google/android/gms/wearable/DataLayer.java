// Stand-in for the wear network of Google Play services (play-services-wearable's data layer, which
// the device's Play services runs): here one phone node and one watch node, both in this one
// process, always connected and nearby, each running the app of this manifest.
// - A client (Wearable.API) is on the phone node when the code that builds it is one of the classes
//   the manifest's "wearable.phone_side" meta-data names (the phone's end of the link), else on the
//   watch node; the manifest's WearableListenerServices belong to the nodes the same way.
// - A node declares the capabilities of the app's android_wear_capabilities array, read under that
//   node's configuration (the watch's: ui mode watch, res/values-watch).
// - A message goes from the sender's node to the node it names: to that node's message listeners, on
//   their client's looper, and to that node's WearableListenerServices whose intent filter matches
//   com.google.android.gms.wearable.MESSAGE_RECEIVED and wear://<sender>/<path>, on the service's thread.
// - A data item (wear://<node>/<path>) that changes is told to the data listeners of both nodes and
//   to the services whose filter matches DATA_CHANGED and its uri.
package com.google.android.gms.wearable;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

final class DataLayer {

    static final String ACTION_MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    static final String ACTION_DATA_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED";

    private static DataLayer sInstance;

    /** The data layer of the running application (a new one for each application object). */
    static synchronized DataLayer get(Context context) {
        Application app = (Application) context.getApplicationContext();
        // A new application object gets a new, empty layer, and the old layer's data items,
        // listeners and services are dropped; on a device, Play services keeps data items until
        // they are deleted.
        if (sInstance == null || sInstance.mApp != app) {
            if (sInstance != null) {
                sInstance.stopServices();
            }
            sInstance = new DataLayer(app);
        }
        return sInstance;
    }

    private final Application mApp;
    private final Handler mMainHandler;
    /**
     * Node ids are the fixed names "phone" and "watch"; real Play services nodes have generated
     * ids.
     */
    private final NodeImpl mPhone = new NodeImpl("phone");
    private final NodeImpl mWatch = new NodeImpl("watch");
    private final Set<String> mPhoneSide = new HashSet<>();
    private final Map<Node, List<String>> mCapabilities = new HashMap<>();
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private final Map<Uri, byte[]> mDataItems = new LinkedHashMap<>();
    private final Map<String, WearableListenerService> mServices = new HashMap<>();
    private final AtomicInteger mRequestIds = new AtomicInteger();

    private DataLayer(Application app) {
        mApp = app;
        mMainHandler = new Handler(Looper.getMainLooper());
        try {
            Bundle metaData = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String phoneSide = metaData != null ? metaData.getString("wearable.phone_side") : null;
            if (phoneSide != null) {
                for (String name : phoneSide.split(",")) {
                    mPhoneSide.add(name.trim());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        mCapabilities.put(mPhone, declaredCapabilities(Configuration.UI_MODE_TYPE_NORMAL));
        mCapabilities.put(mWatch, declaredCapabilities(Configuration.UI_MODE_TYPE_WATCH));
    }

    private List<String> declaredCapabilities(int uiModeType) {
        Configuration config = new Configuration(mApp.getResources().getConfiguration());
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_TYPE_MASK) | uiModeType;
        Resources res = mApp.createConfigurationContext(config).getResources();
        int id = res.getIdentifier("android_wear_capabilities", "array", mApp.getPackageName());
        return id == 0 ? Collections.<String>emptyList() : Arrays.asList(res.getStringArray(id));
    }

    private boolean onPhone(String className) {
        int nested = className.indexOf('$');
        return mPhoneSide.contains(nested < 0 ? className : className.substring(0, nested));
    }

    /** The node of a client being built: that of the first caller outside Play services' classes. */
    Node nodeOfCaller() {
        // The node is picked from the first calling class outside com.google.android.gms, checked
        // against the wearable.phone_side list. A phone-side helper class left off that list gets
        // the watch node, whereas on a device every client is on the local device's node.
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (!frame.getClassName().startsWith("com.google.android.gms.")) {
                return onPhone(frame.getClassName()) ? mPhone : mWatch;
            }
        }
        // If no frame qualifies, the client lands on the watch node.
        return mWatch;
    }

    private Node node(String id) {
        return mPhone.getId().equals(id) ? mPhone : mWatch.getId().equals(id) ? mWatch : null;
    }

    List<Node> peersOf(Node node) {
        return Collections.<Node>singletonList(node == mPhone ? mWatch : mPhone);
    }

    Set<Node> nodesDeclaring(String capability) {
        Set<Node> nodes = new LinkedHashSet<>();
        for (Map.Entry<Node, List<String>> entry : mCapabilities.entrySet()) {
            if (entry.getValue().contains(capability)) {
                nodes.add(entry.getKey());
            }
        }
        return nodes;
    }

    // listeners

    void addListener(Wearable.WearableClient client, Object listener) {
        mListeners.add(new Listener(client, listener));
    }

    boolean removeListener(Wearable.WearableClient client, Object listener) {
        for (Listener l : mListeners) {
            if (l.client == client && l.listener == listener) {
                l.active = false;
                return mListeners.remove(l);
            }
        }
        return false;
    }

    void removeListeners(Wearable.WearableClient client) {
        for (Listener l : mListeners) {
            if (l.client == client) {
                l.active = false;
                mListeners.remove(l);
            }
        }
    }

    // messages

    /** The message's request id, or -1 when no such node is connected. */
    int sendMessage(Wearable.WearableClient client, String nodeId, String path, byte[] data) {
        Node target = node(nodeId);
        if (target == null) {
            return -1;
        }
        int requestId = mRequestIds.incrementAndGet();
        final MessageEvent event = new MessageEventImpl(requestId, path, data, client.node.getId());
        for (final Listener l : mListeners) {
            if (l.client.node == target && l.listener instanceof MessageApi.MessageListener) {
                l.post(new Runnable() {
                    @Override
                    public void run() {
                        ((MessageApi.MessageListener) l.listener).onMessageReceived(event);
                    }
                });
            }
        }
        startServices(target, ACTION_MESSAGE_RECEIVED, wearUri(client.node, path), new ServiceCall() {
            @Override
            public void call(WearableListenerService service) {
                service.onMessageReceived(event);
            }
        });
        return requestId;
    }

    // data items

    void putDataItem(Wearable.WearableClient client, String path, byte[] data) {
        final Uri uri = wearUri(client.node, path);
        synchronized (mDataItems) {
            if (Arrays.equals(mDataItems.get(uri), data)) {
                return;
            }
            mDataItems.put(uri, data);
        }
        final DataItem item = new DataItemImpl(data);
        // Only change events arise here, since nothing in this layer removes an item; the real
        // data layer also sends TYPE_DELETED events.
        final DataEvent event = new DataEvent() {
            @Override
            public int getType() {
                return TYPE_CHANGED;
            }

            @Override
            public DataItem getDataItem() {
                return item;
            }
        };
        for (final Listener l : mListeners) {
            if (l.listener instanceof DataApi.DataListener) {
                l.post(new Runnable() {
                    @Override
                    public void run() {
                        ((DataApi.DataListener) l.listener).onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
                    }
                });
            }
        }
        for (Node node : Arrays.<Node>asList(mPhone, mWatch)) {
            startServices(node, ACTION_DATA_CHANGED, uri, new ServiceCall() {
                @Override
                public void call(WearableListenerService service) {
                    service.onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
                }
            });
        }
    }

    List<DataItem> dataItems() {
        List<DataItem> items = new ArrayList<>();
        synchronized (mDataItems) {
            for (byte[] data : mDataItems.values()) {
                items.add(new DataItemImpl(data));
            }
        }
        return items;
    }

    // services

    private interface ServiceCall {
        void call(WearableListenerService service);
    }

    private static Uri wearUri(Node node, String path) {
        return new Uri.Builder().scheme("wear").authority(node.getId()).path(path).build();
    }

    private void startServices(Node node, String action, Uri uri, final ServiceCall call) {
        Intent intent = new Intent(action, uri).setPackage(mApp.getPackageName());
        for (ResolveInfo info : mApp.getPackageManager().queryIntentServices(intent, 0)) {
            final String name = info.serviceInfo.name;
            if (onPhone(name) == (node == mPhone)) {
                // services are created on the main thread, then called on their own
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final WearableListenerService service = service(name);
                        service.dispatch(new Runnable() {
                            @Override
                            public void run() {
                                call.call(service);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Services are made by reflection, attached through Service's hidden six-argument attach,
     * created once and kept until the layer is replaced; on a device the system creates, binds and
     * destroys each WearableListenerService itself.
     */
    private WearableListenerService service(String name) {
        WearableListenerService service = mServices.get(name);
        if (service == null) {
            try {
                service = (WearableListenerService) Class.forName(name, true, mApp.getClassLoader())
                        .getDeclaredConstructor().newInstance();
                // what the system does before onCreate (Service.attach: context, thread, class
                // name, token, application, activity manager)
                for (Method attach : Service.class.getDeclaredMethods()) {
                    if (attach.getName().equals("attach") && attach.getParameterTypes().length == 6) {
                        attach.setAccessible(true);
                        attach.invoke(service, mApp, null, name, null, mApp, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to start " + name, e);
            }
            service.onCreate();
            mServices.put(name, service);
        }
        return service;
    }

    private void stopServices() {
        for (WearableListenerService service : mServices.values()) {
            service.onDestroy();
        }
        mServices.clear();
    }

    // the network's pieces

    private final class Listener {
        final Wearable.WearableClient client;
        final Object listener;
        final Handler handler;
        volatile boolean active = true;

        Listener(Wearable.WearableClient client, Object listener) {
            this.client = client;
            this.listener = listener;
            this.handler = new Handler(client.looper);
        }

        void post(final Runnable callback) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (active) {
                        callback.run();
                    }
                }
            });
        }
    }

    private static final class NodeImpl implements Node {
        private final String mId;

        NodeImpl(String id) {
            mId = id;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public boolean isNearby() {
            return true;
        }

        @Override
        public String toString() {
            return mId;
        }
    }

    private static final class MessageEventImpl implements MessageEvent {
        private final int mRequestId;
        private final String mPath;
        private final byte[] mData;
        private final String mSourceNodeId;

        MessageEventImpl(int requestId, String path, byte[] data, String sourceNodeId) {
            mRequestId = requestId;
            mPath = path;
            mData = data;
            mSourceNodeId = sourceNodeId;
        }

        @Override
        public int getRequestId() {
            return mRequestId;
        }

        @Override
        public String getPath() {
            return mPath;
        }

        @Override
        public byte[] getData() {
            return mData;
        }

        @Override
        public String getSourceNodeId() {
            return mSourceNodeId;
        }
    }

    private static final class DataItemImpl implements DataItem {
        private final byte[] mData;

        DataItemImpl(byte[] data) {
            mData = data;
        }

        @Override
        public byte[] getData() {
            return mData;
        }
    }
}
