/*
 * Fetches the purchase options for a route and turns the JSON body into a RouteMapsResponse. Both
 * the success and the error listener are held only through weak references, so a pending request
 * does not keep its caller alive. If a listener has been garbage collected by the time Volley
 * delivers, the result is dropped silently.
 */
package com.normetia.viewranger.network.compatibility.route_maps;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.normetia.viewranger.network.compatibility.ServiceRequest;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;

public class RouteMapsRequest extends ServiceRequest<RouteMapsResponse> {
    /**
     * Wraps an error listener weakly and forwards errors only while the wrapped listener is still
     * reachable.
     */
    private static class WeakErrorListener implements Response.ErrorListener {
        WeakReference<Response.ErrorListener> mListener;

        public WeakErrorListener(Response.ErrorListener listener) {
            mListener = new WeakReference<>(listener);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (mListener != null) {
                Response.ErrorListener listener = mListener.get();
                if (listener != null) {
                    listener.onErrorResponse(error);
                }
            }
        }
    }

    /**
     * The caller must keep its own strong reference to the listener, or the response may never be
     * delivered.
     */
    private WeakReference<Response.Listener<RouteMapsResponse>> mListener;

    /**
     * Creates a new request with the given method.
     *
     * @param queue
     * @param method        the request {@link Method} to use
     * @param url           URL to fetch the JSON at
     * @param listener      Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public RouteMapsRequest(RequestQueue queue, int method, String url, Response.Listener<RouteMapsResponse> listener, Response.ErrorListener errorListener) {
        // The error listener is wrapped before it reaches the superclass, so errors follow the
        // same weak rule as successes.
        super(queue, method, url, new WeakErrorListener(errorListener));

        mListener = new WeakReference<>(listener);
    }

    @Override
    protected Response<RouteMapsResponse> parseNetworkResponse(NetworkResponse response) {
        // Decodes the body with the platform default charset.
        String strResponse = new String(response.data);

        Response result;

        try {
            RouteMapsResponse maps = new Gson().fromJson(strResponse, RouteMapsResponse.class);
            // A body without routePurchaseOptions is treated as an authentication failure rather
            // than as a success with no data.
            result = (maps.routePurchaseOptions == null) ?
                    Response.<RouteMapsResponse>error(new AuthFailureError()) :
                    Response.success(maps, getCacheEntry());
        } catch (Exception ex) {
            // Any exception thrown while parsing becomes a VolleyError, so bad JSON reaches the
            // error listener instead of escaping.
            result = Response.error(new VolleyError(ex));
        }

        return result;
    }

    @Override
    protected void deliverResponse(RouteMapsResponse response) {
        if (mListener != null) {
            Response.Listener<RouteMapsResponse> listener = mListener.get();
            if (listener != null) {
                listener.onResponse(response);
            }
        }
    }
}
