/*
 * Returns the picker's colours as ARGB ints; most switch to a darker or night value when
 * UserSettings reports night mode, and two night values come from colour resources.
 */
package com.normetia.viewranger.android.tripview.picker;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.settings.UserSettings;

class Style {
    public static int titleNameColor() {
        if (UserSettings.getInstance().isNightMode()) {
            return 0xff888888;
        }
        return 0xffBBBBBB;
    }

    public static int titleSeparetorColor() {
        if (UserSettings.getInstance().isNightMode()) {
            return VRApplication.getColorFromResource(R.color.vr_night_mode_separator);
        }
        // In day mode the title separator reuses the title text colour, 0xffBBBBBB.
        return titleNameColor();
    }

    public static int itemBackColor() {
        if (UserSettings.getInstance().isNightMode()) {
            return 0xff000000;
        }
        return 0xfffafafa;
    }

    public static int itemNameColor() {
        if (UserSettings.getInstance().isNightMode()) {
            return VRApplication.getColorFromResource(R.color.vr_night_mode_text);
        }
        return 0xff656565;
    }

    public static int itemSeparetorColor() {
        // The same in both modes: black with a very low alpha of 0x08, giving a faint line on
        // either background.
        return 0x08000000;
    }
}
