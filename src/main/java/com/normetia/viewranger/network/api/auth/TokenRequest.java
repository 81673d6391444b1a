/*
 * Request body for the token endpoint. Each constructor fills a different subset of fields for its
 * grant type and leaves the rest null, and scope always starts as the fixed platform string.
 */
package com.normetia.viewranger.network.api.auth;

public class TokenRequest {

    public String grant_type;
    public String client_id;
    public String client_secret;
    public String username;
    public String password;
    public String refresh_token;
    public String token;
    public String appleLogin;
    public String scope = "platform-android";

    /**
     * Refresh form: despite the parameter name, the value goes into refresh_token.
     */
    public TokenRequest(String accessToken, String grantType, String clientId, String clientSecret) {
        this.refresh_token = accessToken;
        this.grant_type = grantType;
        this.client_id = clientId;
        this.client_secret = clientSecret;
    }

    public TokenRequest(String username, String password, String grantType, String clientId, String clientSecret) {
        this.grant_type = grantType;
        this.username = username;
        this.password = password;
        this.client_id = clientId;
        this.client_secret = clientSecret;
    }

    /**
     * Social form: token carries the provider code and the refreshToken argument is stored in
     * appleLogin. The boolean only selects this overload and is not stored.
     */
    public TokenRequest(String token, String refreshToken, String grantType, String clientId, String clientSecret, boolean isSocialLogin) {
        this.token = token;
        this.grant_type = grantType;
        this.client_id = clientId;
        this.client_secret = clientSecret;
        this.appleLogin = refreshToken;
    }
}
