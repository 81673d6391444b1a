// Stand-in for com.google.android.wearable.playstore.PlayStoreAvailability (wear support library,
// not served). No phone is paired here, so whether it has the Play Store is unknown.
package com.google.android.wearable.playstore;

import android.content.Context;

public final class PlayStoreAvailability {

    public static final int PLAY_STORE_ON_PHONE_ERROR_UNKNOWN = 0;
    public static final int PLAY_STORE_ON_PHONE_AVAILABLE = 1;
    public static final int PLAY_STORE_ON_PHONE_UNAVAILABLE = 2;

    private PlayStoreAvailability() {
    }

    public static int getPlayStoreAvailabilityOnPhone(Context context) {
        return PLAY_STORE_ON_PHONE_ERROR_UNKNOWN;
    }
}
