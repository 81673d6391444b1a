/*
 * Builds OAuth token requests for each sign-in mode and posts them to one JSON endpoint through a
 * Retrofit interface, returning the parsed AccessToken as an Rx Observable. A single lazily
 * created instance holds the adapter and the client id and secret, which are read from
 * configuration once at construction. Every public method fills a TokenRequest with those
 * credentials and a grant type. getLoginToken reads the stored user identity and picks the social
 * path, the password path, or an error.
 */
package com.normetia.viewranger.network.api.auth;

import android.util.Base64;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.BaseService;
import com.normetia.viewranger.network.compatibility.http.HttpBaseService;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;

public class AuthService extends BaseService {

    private static AuthService sAuthService;
    /**
     * Fields initialise in declaration order, so the adapter must be built before mService is
     * created from it.
     */
    private Retrofit mAdapter = createRestAdapterBuilder().build();
    private IAuthService mService = mAdapter.create(IAuthService.class);
    private String clientId = VRConfigure.getApiClientId();
    private String clientSecret = VRConfigure.getApiSecret();

    public static AuthService getService() {
        if(sAuthService == null) {
            sAuthService = new AuthService();
        }

        return sAuthService;
    }

    /**
     * provider must be non-null because equals is called on it. The provider name is sent as the
     * grant type and the code is sent as token.
     */
    public Observable<AccessToken> getSocialToken(String code, String provider) {
        TokenRequest tokenRequest = new TokenRequest(code, null, provider, clientId, clientSecret, true);

        //Apple login uses other request parameters.
        if(provider.equals("apple")) {
            // For this provider the code is wrapped as {"refreshToken": code, "isAndroid": 1},
            // turned into UTF-8 bytes, Base64-encoded without line breaks and sent in appleLogin,
            // with token left null.
            JSONObject jsonFields = new JSONObject();
            try {
                jsonFields.put("refreshToken", code);
                jsonFields.put("isAndroid", 1);
                String refreshToken = Base64.encodeToString(jsonFields.toString().getBytes("UTF-8"), Base64.NO_WRAP);
                tokenRequest = new TokenRequest(null, refreshToken, provider, clientId, clientSecret, true);

            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return mService.getAccessToken(tokenRequest);
    }

    public Observable<AccessToken> getToken(String username, String password) {
        // Uses the five-argument form, so only the username, password and grant type fields are
        // set.
        TokenRequest tokenRequest = new TokenRequest(username, password, "password", clientId, clientSecret);
        return mService.getAccessToken(tokenRequest);
    }

    public Observable<AccessToken> getLoginToken() {
        UserIdentity userIdentity = UserIdentity.getInstance();
        String username = userIdentity.getUsername();
        String password = userIdentity.getHashedPassword();
        String socialToken = userIdentity.getSocialToken();
        String authProvider = userIdentity.getAuthProvider();

        // Constants come first in each equals, so a null provider falls through to the error
        // branch instead of throwing.
        if("facebook".equals(authProvider) ||
            "google".equals(authProvider) ||
            "apple".equals(authProvider)) {
            return getSocialToken(socialToken, authProvider);

        } else if("viewranger".equals(authProvider) &&
            password != null &&
            username != null) {
            return getToken(username, password);

        } else {
            // The failure is emitted through the Observable, so subscribers receive it in onError
            // rather than as a thrown exception.
            return Observable.error(new HttpBaseService.AuthException("Invalid auth provider"));
        }
    }

    public Observable<AccessToken> getAnonToken() {
        // A client-credentials request carries no user fields, only the app id and secret.
        TokenRequest tokenRequest = new TokenRequest(null, null, "client_credentials", clientId, clientSecret);
        return mService.getAccessToken(tokenRequest);
    }

    public Observable<AccessToken> refreshToken(String refreshToken) {
        // The four-argument constructor stores this value in refresh_token.
        TokenRequest tokenRequest = new TokenRequest(refreshToken, "refresh_token", clientId, clientSecret);
        return mService.getAccessToken(tokenRequest);
    }

    /**
     * All flows post to the same path; only the grant_type and filled fields in the body tell them
     * apart.
     */
    interface IAuthService {
        @Headers("Content-Type: application/json")
        @POST("/oauth")
        Observable<AccessToken> getAccessToken(@Body TokenRequest tokenRequest);
    }
}
