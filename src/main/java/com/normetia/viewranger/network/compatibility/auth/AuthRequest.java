/*
 * Posts an authentication request and scans the raw body with regular expressions for an AUKEY or
 * an ERROR tag. A numeric key takes priority over an error tag. An error tag becomes an
 * AuthFailureError carrying its text, and a body with neither becomes a NetworkError. Successful
 * results go to the supplied listener.
 */
package com.normetia.viewranger.network.compatibility.auth;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.normetia.viewranger.network.compatibility.ServiceRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthRequest extends ServiceRequest<AuthResponse> {
    private Response.Listener<AuthResponse> mListener;

    public AuthRequest(RequestQueue mQueue, String url, Response.Listener<AuthResponse> onResponse, Response.ErrorListener listener) {
        super(mQueue, Request.Method.POST, url, listener);
        mListener = onResponse;
    }

    @Override
    protected Response<AuthResponse> parseNetworkResponse(NetworkResponse response) {
        AuthResponse wrapper = new AuthResponse();
        // Decodes the body with the platform default charset.
        String strResponse = new String(response.data);
        // Only digits match, so a key with any other character falls through to the error or
        // network-error branch.
        Pattern authenticationKey = Pattern.compile("<AUKEY>(\\d+)</AUKEY>");
        Matcher authenticationKeyMatch = authenticationKey.matcher(strResponse);
        boolean keyFound = authenticationKeyMatch.find();
        // The reluctant match stops at the first closing tag, and because . does not cross line
        // breaks the text must sit on one line.
        Pattern errorStatus = Pattern.compile("<ERROR>(.*?)</ERROR>");
        Matcher errorStatusMatch = errorStatus.matcher(strResponse);
        boolean errorFound = errorStatusMatch.find();
        Response<AuthResponse> result;

        if (keyFound) {
            wrapper.setAuthKey(Integer.parseInt(authenticationKeyMatch.group(1)));
            result = Response.success(wrapper, getCacheEntry());
        }
        else if (errorFound)
            result = Response.error(new AuthFailureError(errorStatusMatch.group(1)));
        else {
            result = Response.error(new NetworkError());
        }
        return result;
    }

    @Override
    protected void deliverResponse(AuthResponse response) {
        mListener.onResponse(response);
    }
}
