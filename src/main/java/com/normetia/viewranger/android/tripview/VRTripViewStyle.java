/*
 * Applies the trip view's title-strip colours to a TabLayout or a TitlePageIndicator. Both get the
 * toolbar colour as background and white text, and night mode switches the text to the night text
 * colour.
 */
package com.normetia.viewranger.android.tripview;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.settings.UserSettings;
import com.google.android.material.tabs.TabLayout;
import com.viewpagerindicator.TitlePageIndicator;

public class VRTripViewStyle {

    public static void styleTitlePageIndicator(TabLayout layout, int initialItem) {
        // Tabs scroll sideways. Unselected text gets a fixed pale tint and selected text gets
        // white.
        layout.setTabMode(TabLayout.MODE_SCROLLABLE);
        layout.setTabTextColors(0xffc8e9da, layout.getResources().getColor(R.color.white));
        // The indicator line stays white in both modes.
        layout.setSelectedTabIndicatorColor(layout.getResources().getColor(R.color.white));
        VROneStateDrawable drawable = new VROneStateDrawable();
        drawable.setView(layout);
        drawable.getColors().set(layout.getResources().getColor(R.color.tripview_title_back_top), layout.getResources().getColor(R.color.tripview_title_back_bottom));
        layout.setBackgroundColor(layout.getResources().getColor(R.color.toolbar));

        // Night mode sets one colour for both text states, so the selected tab is marked only by
        // the indicator line.
        if (UserSettings.getInstance().isNightMode()) {
            int color = layout.getContext().getResources().getColor(R.color.vr_night_mode_text);
            layout.setTabTextColors(color, color);
        }
    }

    /**
     * The same colours for the title strip of the selected-object view: light text on the toolbar
     * colour, or the night text colour in night mode.
     */
    public static void styleTitlePageIndicator(TitlePageIndicator indicator, boolean unused) {
        indicator.setBackgroundColor(indicator.getResources().getColor(R.color.toolbar));
        indicator.setTextColor(indicator.getResources().getColor(UserSettings.getInstance().isNightMode() ? R.color.vr_night_mode_text : R.color.white));
    }
}
