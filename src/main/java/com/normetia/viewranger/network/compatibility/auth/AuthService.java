/*
 * Manages the login session for the web services. Credentials, device details and the session
 * flags are static, so every instance shares them, while the backlog of waiting requests belongs
 * to each instance. auth posts the credentials through an AuthRequest and records whether the
 * session is authenticated or stale. Requests parked with addWaitingRequest go onto the queue only
 * after a successful login. isAuthenticated can also infer a session from a non-empty PHPSESSID
 * cookie in the HTTP client.
 */
package com.normetia.viewranger.network.compatibility.auth;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.network.compatibility.ApiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class AuthService extends ApiService {
    private ArrayList<Request> mRequestsWaiting = new ArrayList<Request>();
    private AuthRequest mRequest;
    private boolean mAuthenticating;

    private static String sHid;
    private static int sAppStoreFlag;
    private static String sVersion;
    private static int sProductCode;

    private static String sUsername;
    private static String sPassword;
    private static boolean sAuthenticated;
    /**
     * True after new credentials or a failed login; it keeps the cookie check from reviving a
     * session that must be renewed.
     */
    private static boolean sSessionStale;

    public boolean isAuthenticated() {
        // The cookie check runs only while the session is neither authenticated nor stale, and
        // only for a DefaultHttpClient. A non-empty PHPSESSID cookie sets the shared flag for
        // every instance.
        if (!sAuthenticated && !sSessionStale && getHttpClient() instanceof DefaultHttpClient) {
            List<Cookie> cookies = ((DefaultHttpClient) getHttpClient()).getCookieStore().getCookies();
            for (Cookie cookie : cookies) {
                if (cookie.getName() != null && cookie.getName().equals("PHPSESSID")) {
                    if (cookie.getValue() != null && cookie.getValue().length() > 0)
                        sAuthenticated = true;
                }
            }
        }
        return sAuthenticated;
    }

    public boolean hasCredentials() {
        return sUsername != null && sPassword != null;
    }

    public static void setCredentials(String username, String password) {
        sUsername = username;
        sPassword = password;
        // New credentials invalidate the session until the next successful auth.
        sAuthenticated = false;
        sSessionStale = true;
    }

    /**
     * These values are read when auth builds its URL, so a later call affects only later logins.
     */
    public static void setDetails(String hid, String version, int productCode, int appStoreFlag) {
        sHid = hid;
        sVersion = version;
        sAppStoreFlag = appStoreFlag;
        sProductCode = productCode;
    }

    public boolean isAuthenticating() {
        return mAuthenticating;
    }

    public AuthService(RequestQueue queue, HttpClient client) {
        super(queue, client);
    }

    private void queueWaitingRequests() {
        // Adds the requests in the order they were parked, then empties the list so a later
        // success does not send them twice.
        for (Request wrapper : mRequestsWaiting) {
            getQueue().add(wrapper);
        }
        mRequestsWaiting.clear();
    }

    public void addWaitingRequest(Request request) {
        mRequestsWaiting.add(request);
    }

    public void refresh(Response.Listener<Boolean> onResponse, Response.ErrorListener onError) {
        // Reuses the credentials last stored by setCredentials or auth.
        auth(sUsername, sPassword, onResponse, onError);
    }

    public void auth(final String username, final String password, final Response.Listener<Boolean> onResponse, final Response.ErrorListener onError) {
        // Stored before the request completes, so even a failed login replaces the saved
        // credentials.
        sUsername = username;
        sPassword = password;

        String lang = Locale.getDefault().getLanguage();
        String locale = Locale.getDefault().getCountry();

        // The user name and password go in the POST body, so they stay out of logs and caches.
        String url = VRConfigure.getWebServiceBaseUrl() + "authenticateUser2.php?ver=%s&prod=%s&lang=%s&os=%s&appst=%s&region=%s";
        // For language en and country GB this gives lang=en and region=en_GB. The argument order
        // must match the placeholders.
        url = String.format(url, Uri.encode(sVersion), sProductCode, Uri.encode(lang), "android", sAppStoreFlag, Uri.encode(lang + "_" + locale));
        // The hid parameter is optional and is added only when set.
        if (sHid != null)
            url += "&hid=" + Uri.encode(sHid);

        // Set before queueing and cleared by both callbacks.
        mAuthenticating = true;
        mRequest = new AuthRequest(
                getQueue(),
                url,
                new Response.Listener<AuthResponse>() {
                    @Override
                    public void onResponse(AuthResponse response) {
                        sAuthenticated = true;
                        sSessionStale = false;
                        mAuthenticating = false;
                        // The caller is told of success before the parked requests are queued.
                        onResponse.onResponse(true);
                        queueWaitingRequests();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        sAuthenticated = false;
                        sSessionStale = true;
                        mAuthenticating = false;
                        // Parked requests are kept, so they go out after a later successful auth.
                        onError.onErrorResponse(error);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                map.put("uid", username);
                map.put("spwd", password);

                return map;
            }
        };
        // One retry five seconds after the first failure; a second failure reaches the error
        // listener above.
        mRequest.setMaxRetryCount(1);
        mRequest.setRetryTime(5000);
        getQueue().add(mRequest);
    }
}
