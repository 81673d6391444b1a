/*
 * Pairs a session token string with its expiry; User holds one.
 */
package com.normetia.viewranger.network.api.models;

import java.io.Serializable;

public class OASessionToken implements Serializable {

    public String token;
    public DateApiModel expiry;
}
