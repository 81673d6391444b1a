/*
 * Base for API services. It holds a shared Volley request queue and the Apache HTTP client, and
 * makes sure a process-wide cookie manager is installed. newRequestQueue builds an already started
 * queue whose network goes through the given client, with a disk cache under the app's cache
 * directory.
 */
package com.normetia.viewranger.network.compatibility;

import android.content.Context;
import android.util.Log;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import org.apache.http.client.HttpClient;

public class ApiService {
    private HttpClient mClient;
    private RequestQueue mQueue;

    public static CookieManager getCookieManager() {
        // Reuses the installed default and only creates an accept-all manager when none exists, so
        // repeated calls share one instance.
        CookieManager cm = (CookieManager)CookieHandler.getDefault();
        if (cm == null) {
            cm = new CookieManager();
            cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cm);
        }
        return cm;
    }

    public ApiService(RequestQueue queue, HttpClient client) {
        // Called only to install the default cookie manager before any request is made.
        getCookieManager();
        mQueue = queue;
        mClient = client;
    }

    public RequestQueue getQueue() {
        return mQueue;
    }

    public HttpClient getHttpClient() {
        return mClient;
    }

    public static RequestQueue newRequestQueue(Context context, HttpClient client) {
        Log.w("volley", "new queue");
        File cacheDir = new File(context.getCacheDir(), "volley");
        Network network = new BasicNetwork(new HttpClientStack(client));
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
        // Started here, so callers get a queue that is already dispatching.
        queue.start();
        return queue;
    }
}
