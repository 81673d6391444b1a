/*
 * Requests map tile prices for one layer and a list of tile ids, gated on the authentication state
 * inherited from AuthService. getTiles sends the request at once, or starts or joins a credential
 * refresh and parks the request as waiting, or fails straight away. getTilesRequest builds the
 * POST, with the layer and a comma-joined tile list as form fields.
 */
package com.normetia.viewranger.network.compatibility.map_tiles;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.network.compatibility.auth.AuthService;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;

public class TilesService extends AuthService {

    public TilesService(RequestQueue queue, HttpClient client) {
        super(queue, client);
    }

    //layer, tiles
    public void getTiles(final int layer, final int[] tileIds, final Response.Listener<MapTileResponse> listener, final Response.ErrorListener onError) {
        // With a live session the request goes straight onto the shared Volley queue.
        if (isAuthenticated()) {
            getQueue().add(getTilesRequest(layer, tileIds, listener, onError));
        } else if (!isAuthenticated() && this.hasCredentials()) {
            // Only one refresh is started at a time; if one is already running, the request is
            // simply parked below.
            if (!this.isAuthenticating()) {
                refresh(new Response.Listener<Boolean>() {
                            @Override
                            public void onResponse(Boolean response) {

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed refresh reaches the caller as an AuthFailureError, not
                                // as the original VolleyError.
                                onError.onErrorResponse(new AuthFailureError("Auth Error"));
                            }
                        }
                );
            }
            // The request is parked whether or not this call started the refresh.
            addWaitingRequest(getTilesRequest(layer, tileIds, listener, onError));
        } else {
            // With no session and no stored credentials the call fails at once, without any
            // network traffic.
            onError.onErrorResponse(new AuthFailureError("No credentials"));
        }
    }

    private Request getTilesRequest(final int layer, final int[] tileIds, Response.Listener<MapTileResponse> listener, Response.ErrorListener onError) {
        String url = VRConfigure.getWebServiceBaseUrl() + "mapTilePrices.php";
        StringBuilder builder = new StringBuilder();
        // Joins the ids with commas and no trailing comma, e.g. {12, 34, 56} gives "12,34,56"; an
        // empty array fails on tileIds[-1] with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < tileIds.length - 1; i++) {
            builder.append(tileIds[i]);
            builder.append(",");
        }
        builder.append(tileIds[tileIds.length - 1]);
        String coordsStr = builder.toString();
        url = String.format(url, layer, builder.toString());
        MapTileRequest request = new MapTileRequest(getQueue(), Request.Method.POST, url, listener, onError) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("layer", String.valueOf(layer));
                map.put("tiles", coordsStr);

                return map;
            }
        };

        // Caching is off, so every call reaches the server.
        request.setShouldCache(false);
        request.setMaxRetryCount(1);
        request.setRetryTime(5000);

        return request;
    }
}
