package com.normetia.viewranger.network.compatibility.map_tiles;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.normetia.viewranger.network.compatibility.ServiceRequest;
import com.google.gson.Gson;

/**
 * Parses the map tile price reply. The listener is held strongly and must be non-null, because
 * deliverResponse calls it without a check.
 */
public class MapTileRequest extends ServiceRequest<MapTileResponse> {
    private Response.Listener<MapTileResponse> mListener;
    /**
     * Creates a new request with the given method.
     *  @param queue
     * @param method the request {@link Method} to use
     * @param url URL to fetch the JSON at
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener, or null to ignore errors
     */
    public MapTileRequest(RequestQueue queue, int method, String url, Response.Listener<MapTileResponse> listener, Response.ErrorListener errorListener) {
        super(queue, method, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<MapTileResponse> parseNetworkResponse(NetworkResponse response) {
        // The body is decoded with the platform default charset. Nothing is caught here, so a null
        // result or a null getMapTilePrices() throws.
        MapTileResponse tiles = new Gson().fromJson(new String(response.data), MapTileResponse.class);

        // A non-null error message in the body becomes an AuthFailureError carrying that message,
        // even when the HTTP call itself succeeded.
        return (tiles.getMapTilePrices().getErrorMessage() != null) ?
                Response.<MapTileResponse>error(new AuthFailureError(tiles.getMapTilePrices().getErrorMessage()))
                :
                Response.success(tiles, getCacheEntry());
    }

    @Override
    protected void deliverResponse(MapTileResponse response) {
        mListener.onResponse(response);
    }
}
