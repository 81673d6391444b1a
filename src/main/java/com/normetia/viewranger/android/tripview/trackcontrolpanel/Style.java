/*
 * Supplies the colors and pixel sizes used by the track control panel views. Every size derives
 * from the center button width, which is dp(120) on tablets and dp(90) otherwise, so changing that
 * one value rescales the rest. Several colors switch to a night-mode color resource when the user
 * setting is on, and the setting is read again on each call.
 */
package com.normetia.viewranger.android.tripview.trackcontrolpanel;

import android.content.Context;
import android.graphics.Color;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class Style {
    static int backColor(){
        return Color.BLACK;
    }

    static int cornerRadius(){
        return ScreenUtils.dp(3);
    }

    public static int sizesCenterButtonWH(Context context) {
        return ScreenUtils.dp(ScreenUtils.isTablet()? 120 : 90);
    }

    public static int sizesSmallButtonWH(Context context) {
        // The int cast truncates: a center size of 90 px gives 67.5, which becomes 67.
        return (int)(0.75f * sizesCenterButtonWH(context));
    }

    public static int sizesSpaceBetweenTwoRows(Context context) {
        return (int) (0.23f * sizesCenterButtonWH(context));
    }

    public static int sizesSpaceInFields(Context context){
        // For a center size of 90 px, the row space is (int) 20.7 = 20, and (90 - 20) / 2 = 35,
        // plus dp(2).
        return (sizesCenterButtonWH(context) - sizesSpaceBetweenTwoRows(context))/2 + ScreenUtils.dp(2);
    }

    public static int durationTextColor(){
        return 0xFFe5e5e5;
    }

    public static int distanceTextColor(){
        return 0xffe5e5e5;
    }

    /**
     * Night mode is checked on every call, so a caller that caches the result keeps the old color
     * after the setting changes.
     */
    public static int statusViewTextColor() {
        if (UserSettings.getInstance().isNightMode()) {
            return VRApplication.getColorFromResource(R.color.vr_night_mode_text);
        }
        return 0xFFCCCCCC;
    }

    public static int statusViewActiveColor() {
        if (UserSettings.getInstance().isNightMode()) {
            return VRApplication.getColorFromResource(R.color.vr_night_mode_text);
        }
        return 0xFF27AA6C;
    }

    public static int btnTextColor() {
        if(UserSettings.getInstance().isNightMode()){
            return VRApplication.getColorFromResource(R.color.vr_night_mode_text);
        }
        return 0xFFDDDDDD;
    }

    public static int btnBackColor() {
        return 0xFF373737;
    }

    public static int btnFocusedBackColor() {
        if(UserSettings.getInstance().isNightMode()){
            return VRApplication.getColorFromResource(R.color.vr_night_mode_focus_top);
        }
        return 0xFF27AA6C;
    }
}
