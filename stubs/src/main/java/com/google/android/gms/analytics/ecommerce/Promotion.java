// Stand-in for Google Analytics (com.google.android.gms.analytics, play-services-analytics-impl, not served):
// a promotion of an ecommerce hit. Setters return nothing, so Kotlin callers can use the
// properties.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Promotion {

    private String mId;
    private String mName;
    private String mPosition;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getPosition() {
        return mPosition;
    }

    public void setPosition(String position) {
        mPosition = position;
    }

    /** The fields as hit parameters under the given prefix, e.g. "&promo1" gives "&promo1id". */
    public Map<String, String> toParams(String prefix) {
        Map<String, String> params = new HashMap<>();
        if (mId != null) {
            params.put(prefix + "id", mId);
        }
        if (mName != null) {
            params.put(prefix + "nm", mName);
        }
        if (mPosition != null) {
            params.put(prefix + "ps", mPosition);
        }
        return params;
    }
}
