/*
 * Volley request base that turns off caching and asks for JSON. It retries failed requests itself
 * by re-adding them to the queue after a delay, up to a configured count.
 */
package com.normetia.viewranger.network.compatibility;

import android.os.Handler;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public abstract class ServiceRequest<T> extends Request<T> {
    private RequestQueue mQueue;

    private int retryCount;
    private int maxRetryCount;
    private int retryTime;

    public ServiceRequest(RequestQueue queue, int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
        // No request built on this class uses the response cache.
        setShouldCache(false);
        mQueue = queue;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<>();
        params.put("Accept", "application/json");
        return params;
    }

    @Override
    public void deliverError(VolleyError error) {
        // With the default of zero retries, errors go straight to the listener. With maxRetryCount
        // 1 and retryTime 5000, the first error re-queues the same request after five seconds and
        // the second error reaches the listener.
        if (getRetryCount() < getMaxRetryCount()) {
            // new Handler() uses the current thread's Looper, so this needs to run on a thread
            // that has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mQueue.add(ServiceRequest.this);
                }
            }, getRetryTime());
            retryCount++;
        } else
            super.deliverError(error);
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getRetryTime() {
        return retryTime;
    }

    public void setRetryTime(int retryTime) {
        this.retryTime = retryTime;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }
}
