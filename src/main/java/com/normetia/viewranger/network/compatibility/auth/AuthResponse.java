/*
 * Holds the numeric key parsed from an authentication reply.
 */
package com.normetia.viewranger.network.compatibility.auth;

public class AuthResponse {
    private int AuthKey;

    public void setAuthKey(int authKey) {
        AuthKey = authKey;
    }
}
