// Stand-in for Google Analytics (com.google.android.gms.analytics, play-services-analytics-impl, not served):
// keeps the fields set on it; hits go nowhere.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final Map<String, String> mFields = new HashMap<>();

    Tracker() {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        set("&ate", enabled ? "1" : "0");
    }

    public void set(String key, String value) {
        if (value == null) {
            mFields.remove(key);
        } else {
            mFields.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /** The hit would carry the tracker's fields and these parameters; no server is called. */
    public void send(Map<String, String> params) {
    }
}
