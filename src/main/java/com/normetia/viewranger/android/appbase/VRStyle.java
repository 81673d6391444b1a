package com.normetia.viewranger.android.appbase;

import android.content.Context;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.UserSettings;

/**
 * Top bar colours follow the night-mode setting: white by day, the night text colour resource at
 * night.
 */
@Deprecated
public class VRStyle
{
    public static int topBarColorText(Context context) {
        if(UserSettings.getInstance().isNightMode()) {
            return context.getResources().getColor(R.color.vr_night_mode_text);
        } else {
            return 0xFFFFFFFF;
        }
    }

    public static int topBarColorImages(Context context) {
        if(UserSettings.getInstance().isNightMode()) {
            return topBarColorText(context);
        } else {
            return 0xFFFFFFFF;
        }
    }
}
