/*
 * Fetches the maps that can be bought for a route, once the session inherited from AuthService
 * allows it. The constructor chooses the account, either the logged-in user or a fixed demo
 * account, and sets device and app details. getMapsForRoute then sends the GET request at once, or
 * parks it while credentials refresh, or fails.
 */
package com.normetia.viewranger.network.compatibility.route_maps;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.network.compatibility.auth.AuthService;

import org.apache.http.client.HttpClient;

public class RouteMapsService extends AuthService {

    public RouteMapsService(RequestQueue queue, HttpClient client) {
        super(queue, client);

        // Stored credentials are always set here, so hasCredentials() normally holds for this
        // service.
        if (VRMapDocument.getDocument().getUserLoggedIn()) {
            setCredentials(VRMapDocument.getDocument().getUsername(), VRMapDocument.getDocument().getHashedPassword());
        } else {
            setCredentials("vrdemo1", "DEMO_PASSWORD_HASH_PLACEHOLDER");
        }

        // Passes the device IMEI together with the app version, product code and store flag.
        setDetails(VRMapDocument.getDocument().getIMEI(), VRConfigure.getVersion(), VRConfigure.getProductCode(), VRConfigure.getAppStoreFlag());
    }

    public void getMapsForRoute(final String routeId, final Response.Listener<RouteMapsResponse> listener, final Response.ErrorListener onError) {
        if (isAuthenticated()) {
            getQueue().add(getMapsForRouteRequest(routeId, listener, onError));
        } else if (!isAuthenticated() && this.hasCredentials()) {
            // When this call starts the refresh, the request is parked only after the refresh
            // succeeds; on failure it is never built.
            if (!this.isAuthenticating()) {
                refresh(new Response.Listener<Boolean>() {
                            @Override
                            public void onResponse(Boolean response) {
                                addWaitingRequest(getMapsForRouteRequest(routeId, listener, onError));
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                onError.onErrorResponse(new AuthFailureError("Auth Error"));
                            }
                        }
                );
            } else {
                // A refresh already in progress will pick up this parked request.
                addWaitingRequest(getMapsForRouteRequest(routeId, listener, onError));
            }
        } else {
            // Reached only if no credentials are stored.
            onError.onErrorResponse(new AuthFailureError("No credentials"));
        }
    }

    private Request getMapsForRouteRequest(final String routeId, Response.Listener<RouteMapsResponse> listener, Response.ErrorListener onError) {
        String url = VRConfigure.getWebServiceBaseUrl() + "purchaseRoute.php?route=" + routeId;

        RouteMapsRequest request = new RouteMapsRequest(getQueue(), Request.Method.GET, url, listener, onError);

        // No caching, one retry and a retry time of 5000.
        request.setShouldCache(false);
        request.setMaxRetryCount(1);
        request.setRetryTime(5000);

        return request;
    }
}
