package com.normetia.viewranger.ui.utils;

import com.normetia.viewranger.overlay.VRIcons;

/**
 * The drawn size of a map icon. Shaping waypoints are only route bends and are drawn at half the
 * size of other icons; every other icon gets the full size.
 */
public class IconSizeUtils {

    public static float getIconsize(String iconName, float size) {
        if (VRIcons.getDefaultShapingWptIcon().equals(iconName)) {
            return size / 2f;
        }
        return size;
    }

    public static float getIconsize(String iconName, int size) {
        return getIconsize(iconName, (float) size);
    }
}
