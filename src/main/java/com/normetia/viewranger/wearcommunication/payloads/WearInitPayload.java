/*
 * Wraps an AuthenticationPayload for serialization; the nested class has three public String
 * fields that stay null until a caller assigns them.
 */
package com.normetia.viewranger.wearcommunication.payloads;

import java.io.Serializable;

public class WearInitPayload implements Serializable {
    private static final long serialVersionUID = 1L;

    public AuthenticationPayload auth;

    public WearInitPayload(AuthenticationPayload auth) {
        this.auth = auth;
    }

    public static class AuthenticationPayload implements Serializable {
        private static final long serialVersionUID = 1L;

        public String username;
        public String hashedPassword;
        public String authProvider;
    }
}
