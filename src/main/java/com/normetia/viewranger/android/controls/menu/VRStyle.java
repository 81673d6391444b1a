/*
 * Static lookup for menu colours and the menu corner radius. Most colour getters check night mode
 * each time they are called. In night mode they return a colour resource; otherwise they return a
 * fixed ARGB constant. Callers that store the results have to query again after the mode changes.
 * Some getters delegate to others, so related colours stay equal.
 */
package com.normetia.viewranger.android.controls.menu;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.settings.UserSettings;

/**
 * Single point place for holding menu style - colors, dimensions etc.
 * Basically all methods of this class are static.
 * 
 *
 */
public class VRStyle {

	/**
	 * Normal label colour for main buttons and, through multipleOptionsNotSelectedText, for
	 * unselected options.
	 */
	public static int getMenuBtnText() {
		if(UserSettings.getInstance().isNightMode()){
			return VRApplication.getColorFromResource(R.color.vr_night_mode_text);
		}
		return 0xFF323232;
	}

	//options of a multiple-choice row: the selected one green, the others like a plain button
	public static int multipleOptionsSelectedTop() {
		if(UserSettings.getInstance().isNightMode()){
			return VRApplication.getColorFromResource(R.color.vr_night_mode_focus_top);
		}
		return 0xFF2C961E;
	}

	public static int multipleOptionsSelectedBottom() {
		if(UserSettings.getInstance().isNightMode()){
			return VRApplication.getColorFromResource(R.color.vr_night_mode_focus_bottom);
		}
		return 0xFF1E6614;
	}

	/**
	 * Unlike most getters here, both modes return fixed constants rather than resources.
	 */
	public static int multipleOptionsSelectedBorer() {
		if(UserSettings.getInstance().isNightMode()){
			return 0xFF000000;
		}
		return 0xFF073313;
	}

	/**
	 * The unselected-option getters delegate to the plain button colours, so unselected options
	 * match ordinary buttons in both modes.
	 */
	public static int multipleOptionsNotSelectedTop() {
		return getMenuBtnBackTop();
	}

	public static int multipleOptionsNotSelectedBottom() {
		return getMenuBtnBackBtm();
	}

	public static int multipleOptionsNotSelectedText() {
		return getMenuBtnText();
	}

	/**
	 * Label colour that VRPopupMenuButton.setColors uses for disabled Main and MainMedium buttons.
	 */
	public static int getMenuBtnTextInactive() {
		if(UserSettings.getInstance().isNightMode()){
			return VRApplication.getColorFromResource(R.color.vr_night_mode_text_inactive);
		}
		return 0xFF999999;
	}

	public static int getMenuBtnBackTop() {
		if(UserSettings.getInstance().isNightMode()){
			return VRApplication.getColorFromResource(R.color.vr_night_mode_back_top);
		}
		return 0xFFFFFFFF;
	}

	public static int getMenuBtnBackBtm() {
		if(UserSettings.getInstance().isNightMode()){
			return VRApplication.getColorFromResource(R.color.vr_night_mode_back_bottom);
		}
		return 0xFFEEEEEE;
	}

	/**
	 * In light mode the border equals the top fill colour. Night mode returns a fixed constant.
	 */
	public static int getMenuBtnBackBorder() {
		if(UserSettings.getInstance().isNightMode()){
			return 0xFF000000;
		}
		return getMenuBtnBackTop();
	}

	public static int getMenuBtnSeparatorFirst() {
		if(UserSettings.getInstance().isNightMode()){
			return VRApplication.getColorFromResource(R.color.vr_night_mode_separator);
		}
		return 0xFFBBBBBB;
	}

	public static int getMenuBtnSeparatorSecond() {
		if(UserSettings.getInstance().isNightMode()){
			return VRApplication.getColorFromResource(R.color.vr_night_mode_separator);
		}
		return 0xFFFAFAFA; 
	}

	public static int getMenuBtnBackFocusedTop() {
		if(UserSettings.getInstance().isNightMode()){
			return VRApplication.getColorFromResource(R.color.vr_night_mode_focus_top);
		}
		return 0xFF078613;
	}

	/**
	 * In light mode this equals the focused top colour, so the focused fill has a single colour.
	 */
	public static int getMenuBtnBackFocusedBtm() {	
		if(UserSettings.getInstance().isNightMode()){
			return VRApplication.getColorFromResource(R.color.vr_night_mode_focus_bottom);
		}
		return 0xFF078613; 
	}

	/**
	 * In night mode the focused border reuses the focused-top resource.
	 */
	public static int getMenuBtnBackFocusedBorder() {		
		if(UserSettings.getInstance().isNightMode()){
			return VRApplication.getColorFromResource(R.color.vr_night_mode_focus_top);
		}	
		return 0xFF073313; 
	}

	public static int getMenuBtnTextFocused() {
		if(UserSettings.getInstance().isNightMode()){
			return VRApplication.getColorFromResource(R.color.vr_night_mode_text);
		}
		return 0xFFEEEEEE;
	}

	/**
	 * The small-button text and focused text getters return the same values in both modes, so
	 * Secondary labels do not change colour on focus.
	 */
	public static int getMenuBtnSmallText() {
		if(UserSettings.getInstance().isNightMode()){
			return VRApplication.getColorFromResource(R.color.vr_night_mode_text);
		}
		return 0xFFEEEEEE;
	}

	public static int getMenuBtnSmallTextFocused() {
		if(UserSettings.getInstance().isNightMode()){
			return VRApplication.getColorFromResource(R.color.vr_night_mode_text);
		}
		return 0xFFEEEEEE;
	}

	/**
	 * Focused background for Secondary buttons. Their standard background is transparent.
	 */
	public static int getMenuBtnSmallBackFocused() {
		if(UserSettings.getInstance().isNightMode()){
			return VRApplication.getColorFromResource(R.color.vr_night_mode_focus_top);
		}
		return 0x88000000;
	}

	public static int getMenuBtnSmallSeparatorFirst() {
		if(UserSettings.getInstance().isNightMode()){
			return VRApplication.getColorFromResource(R.color.vr_night_mode_separator);
		}
		return 0xFFBBBBBB;
	}

	public static int getMenuBtnSmallSeparatorSecond() {
		if(UserSettings.getInstance().isNightMode()){
			return VRApplication.getColorFromResource(R.color.vr_night_mode_separator);
		}
		return 0xFFFAFAFA;
	}

	/**
	 * Value in dip. Callers convert it with ScreenUtils.dp, and Secondary buttons use half of it.
	 */
	public static int getMenuBtnRadiusDip() {
		return 5;
	}
}
