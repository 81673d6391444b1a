// Stand-in for Google Analytics (com.google.android.gms.analytics, play-services-analytics-impl, not served):
// hands out trackers; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** The tracker configuration resource is not read; the tracker sends nowhere. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
