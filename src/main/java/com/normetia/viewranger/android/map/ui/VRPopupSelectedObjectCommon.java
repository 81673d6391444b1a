/*
 * Shared pieces for map object popups. One helper builds a waypoint's display label from its name
 * and position. Two button classes set the look of top-bar buttons and option buttons, with the
 * icon over the caption on a clear background that lights up while touched.
 */
package com.normetia.viewranger.android.map.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRBackground;
import com.normetia.viewranger.android.controls.VRButtonWithCaption;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class VRPopupSelectedObjectCommon
{
	/**
	 * Uses the point's name, or the 1-based index when the name is null or empty. If the label is
	 * a plain integer, or becomes one once "WP" and spaces are removed, it is replaced by the
	 * localized waypoint string with %d set to index+1, not to the number in the name. For
	 * example, "WP 07" at index 2 gives the string with 3, and "Summit" is kept as is.
	 */
	public static String getWaypointDesciption(Context context, VRUserMarkerPoint point,int index) {
        String desc = point.getName();
        if (desc == null || desc.length() == 0) {
            desc = String.valueOf(index+1);
        }
        
        boolean isNumber = false;
        try {
            Integer.parseInt(desc.trim());
            isNumber = true;
        } catch (Exception exc) {}
        
        if (!isNumber) {
            try {
                // Only uppercase "WP" is removed, so a name like "wp 3" fails to parse and is kept
                // unchanged.
                Integer.parseInt(desc.trim().replace("WP", "").replace(" ", ""));
                isNumber = true;
            } catch (Exception exc) {}
        }
        if (isNumber) {
            desc = context.getResources().getString(R.string.route_waypoint_number).replace("%d", ""+(index+1));
        }
        return desc;
    }
	
	/**
	 * A button of a popup list's top bar: the icon over its text, in the bar's text colour, on a
	 * clear back that lights up while touched.
	 */
	public static class TopBarButton extends VRButtonWithCaption {

		public TopBarButton(Context context, String text, Bitmap icon) {
			super(context);
			int p = Draw.getDefaultTextSize(getContext());
			int textColor = context.getResources().getColor(R.color.vr_selected_obj_list_topbar_text);
			setStandardImageWH(ScreenUtils.dp(24));
			bg().colorsNormal().set(Color.argb(0, 0, 0, 0));
			bg().setColorsForTouchFocus(new VRBackground.Colors(Color.argb(80, 255, 255, 255)));
			setImagePadding(p, p / 4, p, 0);
			getImageView().setColorFilter(textColor);
			setImage(icon);
			getTextView().setTextColor(textColor);
			setText(text);
			getSeparator().setVisibility(GONE);
		}
	}

	/**
	 * A button with a 1dp border, a clear background and corners from a resource. Its caption
	 * always takes two lines, anchored to the top and centred. Its image is a transparent
	 * resource, so the icon slot keeps its space while showing nothing.
	 */
	public static class OptionsButton extends VRButtonWithCaption{
		
		public OptionsButton(Context context,String text) {
			// Without a theme, the platform's android.R.style.Theme is used.
			this(context, text, android.R.style.Theme);
		}

		public OptionsButton(Context context, String text, int theme){
			super(context, theme);
			int p = Draw.getDefaultTextSize(getContext());
			
			// Icons are 28dp on tablets and 24dp otherwise.
			setStandardImageWH(ScreenUtils.dp(ScreenUtils.isTablet() ? 28 : 24));
			int textColor;
			int iconColor;
			// In night mode the icon and the text share the night text colour. Otherwise the icon
			// uses a fixed light colour and the text uses its own resource colour.
			if (UserSettings.getInstance().isNightMode()) {
				iconColor = textColor = context.getResources().getColor(R.color.vr_night_mode_text);
			} else {
				iconColor = 0xffeeeeee;
				textColor = context.getResources().getColor(R.color.vr_selected_obj_optionbtns_txt);
			}

            bg().borderWidth = ScreenUtils.dp(1);
			bg().colorsNormal().set(Color.argb(0, 0, 0 ,0));
			
			bg().setColorsForTouchFocus(new VRBackground.Colors(Color.argb(80, 255, 255, 255)));
			bg().getCorners().setAll(getResources().getInteger(R.integer.vr_selected_obj_popup_corner_radius));
			
			setImagePadding(p, p/4, p, 0);
			this.getImageView().setColorFilter(iconColor);
			setImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_transparent,  null));
			
			getTextView().setTypeface(Typeface.DEFAULT);
			getTextView().setTextColor(textColor);
			getTextView().setLines(2);
			getTextView().setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL);
			setText(text);

            getSeparator().setVisibility(GONE);
		}
	}
}
