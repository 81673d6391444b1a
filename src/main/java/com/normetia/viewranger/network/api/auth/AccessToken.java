/*
 * Holds an OAuth token response mapped from its JSON keys by the serialized names, plus a local
 * creation timestamp used to decide expiry. Expiry is counted from createTime at half the
 * server-given lifetime. toHeader builds the Authorization value, and the refreshing flag is plain
 * mutable state that callers set and read.
 */
package com.normetia.viewranger.network.api.auth;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AccessToken extends BaseResponse {

    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("token_type")
    public String tokenType;
    @SerializedName("scope")
    public String scope;
    @SerializedName("expires_in")
    public Long expiresIn;
    @SerializedName("refresh_token")
    public String refreshToken;

    /**
     * Stamped when the instance is constructed, so after parsing it marks the time of receipt, not
     * the time the server issued the token.
     */
    public long createTime = System.currentTimeMillis();

    public long getExpiryTime() {
        // Integer division halves the lifetime in seconds before scaling to milliseconds:
        // expires_in 3601 gives 1800 s, so expiry is createTime + 1,800,000 ms. expiresIn is
        // unboxed here, so it must be non-null.
        return createTime + expiresIn/2 * 1000;
    }

    public boolean isExpired() {
        return getExpiryTime() < System.currentTimeMillis();
    }

    public String toHeader() {
        return "Bearer " + accessToken;
    }

    @Override
    public String toString() {
        // An error response prints only the error, because the token fields are absent.
        if(super.getError() != null)
            return "AccessToken{" +
                "error='" + super.getError() + '\'' +
                '}';
        else {
            // Shows only the time of day in the device default zone; the date part is dropped.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
            Date date = new Date(this.getExpiryTime());
            return "AccessToken{" +
                "accessToken='" + accessToken + '\'' +
                ", exp='" + simpleDateFormat.format(date) + '\'' +
                ", tokenType='" + tokenType + '\'' +
                ", scope='" + scope + '\'' +
                ", expiresIn=" + expiresIn +
                ", refreshToken='" + refreshToken + '\'' +
                ", expired='" + isExpired() + '\'' +
                '}';
        }
    }

    private boolean isRefreshing;
    public boolean isRefreshing() {
        return isRefreshing;
    }

    public void setRefreshing(boolean refreshing) {
        isRefreshing = refreshing;
    }
}
