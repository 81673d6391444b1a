/*
 * Central source of list colours and icons for the settings screens. Most getters read
 * UserSettings night mode on every call. They return either a night colour, often taken from
 * resources, or a fixed ARGB day colour. Callers that cache a result will therefore not follow a
 * later mode switch.
 */
package com.normetia.viewranger.android.settings;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.settings.UserSettings;

public class Style
{
	
	//text 
	public static int itemNameColor()
	{
		// Colours are 0xAARRGGBB ints, and 0xFF in the top byte means fully opaque.
		if (UserSettings.getInstance().isNightMode())
			return VRApplication.getColorFromResource(R.color.vr_night_mode_text);
		else
			return 0xFF333333;
	}
	
	public static int itemSplitterColor()
	{
		// The 0xEC alpha makes the day splitter about 93% opaque (236 of 255).
		if (UserSettings.getInstance().isNightMode())
			return 0xFF333333;
		else
			return 0xECA7A7A7;
	}
	
	public static int itemBackColor()
	{
		if (UserSettings.getInstance().isNightMode())
			return 0xFF111111;
		else
			return 0xFFFAFAFA;
	}
	
	public static int itemFocusColor()
	{
		if (UserSettings.getInstance().isNightMode())
			return VRApplication.getColorFromResource(R.color.vr_night_mode_focus_top);
		else
			return 0xFF00B19C;
	}

	public static int itemCaptionFocusColor()
	{
		if (UserSettings.getInstance().isNightMode())
			return VRApplication.getColorFromResource(R.color.vr_night_mode_text);
		else
			return 0xFFEEEEEE;
	}
	
	public static int backgroundImage()
	{
		// Returns a raw resource id, not a colour, and does not depend on night mode.
		return R.raw.p_grey_lighter;
	}
	
	/**
	 * The same in both modes, like the image getters below.
	 */
	public static int itemCaptionColor()
	{
		return 0xFFAAAAAA;
	}

	public static int itemCaptionGreenColor()
	{
		if (UserSettings.getInstance().isNightMode())
			return VRApplication.getColorFromResource(R.color.vr_night_mode_text);
		else
			return 0xFF2C961E;
	}

	public static int itemDarkGreenColor()
	{
		if (UserSettings.getInstance().isNightMode())
			return VRApplication.getColorFromResource(R.color.vr_night_mode_text);
		else
			return 0xFF1E6614;
	}

	//title rows
	public static int titleNameColor()
	{
		if (UserSettings.getInstance().isNightMode())
			return 0xFF888888;
		else
			return 0xFFBBBBBB;
	}

	public static int titleSeparatorColor()
	{
		// The day separator reuses the day title colour, 0xFFBBBBBB.
		if (UserSettings.getInstance().isNightMode())
			return VRApplication.getColorFromResource(R.color.vr_night_mode_separator);
		else
			return titleNameColor();
	}

	//images
	public static int checkedYesImage()
	{
		return R.drawable.ic_checkmark_yes;
	}

	public static int checkedNoImage()
	{
		return R.drawable.ic_checkmark_no;
	}

	public static int checkedSelectedImage()
	{
		return R.drawable.ic_action_tick;
	}

}
