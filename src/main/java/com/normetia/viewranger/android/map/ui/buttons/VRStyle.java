/*
 * Supplies the colors for map buttons, reading the document's night mode each time a method is
 * called. The two setters fill a drawable's three colors and its gradient border, and
 * getTextAndImageColor tints icons and labels.
 */
package com.normetia.viewranger.android.map.ui.buttons;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.controls.VROneStateDrawable;

public class VRStyle {

    public static int getBackTransparent() {
        return 0x88202020;
    }

    public static void setColorsForNormal(VROneStateDrawable d) {

        if (VRMapDocument.getDocument().isNightMode()) {
            d.getColors().set(0xff111111, 0xff111111, 0xFF000000);
            // The border stays transparent over the first 40% of the gradient, then ramps to the
            // edge color.
            d.setGradientBorder(new int[]{0x00000000, 0x00000000, 0xb0dd0000}, new float[]{0, 0.4f, 1});
        } else {
            d.getColors().set(0xff333333, 0xff333333, 0xff111111);
            d.setGradientBorder(new int[]{0x00000000, 0x00000000, 0xb0dddddd}, new float[]{0, 0.4f, 1});
        }
    }

    public static void setColorsForFocus(VROneStateDrawable d) {

        if (VRMapDocument.getDocument().isNightMode()) {
            // Night focus fill comes from a color resource rather than a constant.
            int color = VRApplication.getAppContext().getColor(R.color.vr_button2_night_b);
            d.getColors().set(color, color, 0xFF000000);
            d.setGradientBorder(new int[]{0x00000000, 0x00000000, 0xb0dd0000}, new float[]{0, 0.4f, 1});
        } else {
            d.getColors().set(0xff008800, 0xff007700, 0xff111111);
            // The day focus border uses a two-stop gradient instead of three stops.
            d.setGradientBorder(new int[]{0x00f7f7f7, 0xb0f7f7f7}, new float[]{0, 1});
        }
    }

    public static int getTextAndImageColor() {
        if (VRMapDocument.getDocument().isNightMode()) {
            return VRApplication.getAppContext().getColor(R.color.br_grey_n);
        }
        // In day mode the color is a fixed constant; night mode reads the br_grey_n resource.
        return 0xfff0f0f0;
    }
}
