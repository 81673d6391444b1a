/*
 * A mutable bean pairing a push token with an app store, a handset id and a locale. The fixed
 * serialVersionUID keeps serialized instances readable across class changes as long as the value
 * stays the same.
 */
package com.normetia.viewranger.network.api.models;

import java.io.Serializable;

public class PushTokenModel implements Serializable {

    private static final long serialVersionUID = -2984004936638015285L;
    private String token;
    private String appstore;
    private String handsetId;
    private String locale;

    public String getHandsetId() {
        return handsetId;
    }

    public void setHandsetId(String handsetId) {
        this.handsetId = handsetId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAppstore() {
        return appstore;
    }

    public void setAppstore(String appstore) {
        this.appstore = appstore;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

}
