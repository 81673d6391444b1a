/*
 * Static colour lookups for the top bar, the main screen buttons and the account bar. Each method
 * reads the night mode flag from UserSettings when it is called and returns either a night
 * resource colour or a day colour, so nothing is cached and results follow the setting as soon as
 * it changes. Colours are ARGB ints, and the fixed day values all have an FF alpha byte, so they
 * are opaque. Methods that take a Context resolve resources through it, while the others use
 * VRApplication.getColorFromResource and need no context.
 */
package com.normetia.viewranger.android.appbase;

import android.content.Context;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.settings.UserSettings;

@Deprecated
public class VRStyle
{
    /**
     * Day text is opaque white; night text comes from the night mode text resource.
     */
    public static int topBarColorText(Context context) {
        if(UserSettings.getInstance().isNightMode()) {
            return context.getResources().getColor(R.color.vr_night_mode_text);
        } else {
            return 0xFFFFFFFF;
        }
    }

    /**
     * At night this defers to topBarColorText, so images and text share one colour; by day both
     * are white.
     */
    public static int topBarColorImages(Context context) {
        if(UserSettings.getInstance().isNightMode()) {
            return topBarColorText(context);
        } else {
            return 0xFFFFFFFF;
        }
    }

    //top bar gradient: the app's green by day, dark red at night
    public static int topBarColorTop(Context context) {
        if(UserSettings.getInstance().isNightMode()) {
            return context.getResources().getColor(R.color.vr_night_mode_back_top);
        } else {
            return context.getResources().getColor(R.color.colorPrimaryGreen);
        }
    }

    public static int topBarColorBottom(Context context) {
        if(UserSettings.getInstance().isNightMode()) {
            return context.getResources().getColor(R.color.vr_night_mode_back_bottom);
        } else {
            return context.getResources().getColor(R.color.colorPrimaryDarkGreen);
        }
    }

    //main screen buttons: light text on a dark back, focus in the app's green
    public static int buttonsText() {
        if(UserSettings.getInstance().isNightMode()) {
            return VRApplication.getColorFromResource(R.color.vr_night_mode_text);
        } else {
            return 0xFFFFFFFF;
        }
    }

    /**
     * At night the back is 0xFF000000, pure black, and by day it is 0xFF333333, dark grey.
     */
    public static int buttonsBack() {
        if(UserSettings.getInstance().isNightMode()) {
            return 0xFF000000;
        } else {
            return 0xFF333333;
        }
    }

    /**
     * Together with buttonsFocusBorder, this gives top and bottom shades: green and dark green by
     * day, and the night focus top and bottom colours at night.
     */
    public static int buttonsFocus() {
        if(UserSettings.getInstance().isNightMode()) {
            return VRApplication.getColorFromResource(R.color.vr_night_mode_focus_top);
        } else {
            return VRApplication.getColorFromResource(R.color.colorPrimaryGreen);
        }
    }

    public static int buttonsFocusBorder() {
        if(UserSettings.getInstance().isNightMode()) {
            return VRApplication.getColorFromResource(R.color.vr_night_mode_focus_bottom);
        } else {
            return VRApplication.getColorFromResource(R.color.colorPrimaryDarkGreen);
        }
    }

    /**
     * Shares the night text colour at night, but by day uses the primary green, unlike
     * buttonsText, which is white.
     */
    public static int buttonsSelectedIndicator() {
        if(UserSettings.getInstance().isNightMode()) {
            return VRApplication.getColorFromResource(R.color.vr_night_mode_text);
        } else {
            return VRApplication.getColorFromResource(R.color.colorPrimaryGreen);
        }
    }

    //user (account) bar
    public static int userBarBackTop() {
        // By day, 0xFF444444 on top over 0xFF2A2A2A below gives a gradient from lighter to darker
        // grey.
        if(UserSettings.getInstance().isNightMode()) {
            return VRApplication.getColorFromResource(R.color.vr_night_mode_back_top);
        } else {
            return 0xFF444444;
        }
    }

    public static int userBarBackBottom() {
        if(UserSettings.getInstance().isNightMode()) {
            return VRApplication.getColorFromResource(R.color.vr_night_mode_back_bottom);
        } else {
            return 0xFF2A2A2A;
        }
    }

    /**
     * Text and images on the account bar both reuse buttonsText, so changing that method changes
     * all three.
     */
    public static int userBarText() {
        return buttonsText();
    }

    public static int userBarImages() {
        return buttonsText();
    }

    /**
     * The photo border is white by day and the night separator colour at night.
     */
    public static int userBarPhotoBorder() {
        if(UserSettings.getInstance().isNightMode()) {
            return VRApplication.getColorFromResource(R.color.vr_night_mode_separator);
        } else {
            return 0xFFFFFFFF;
        }
    }
}
