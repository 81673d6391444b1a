package com.normetia.viewranger.android;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.normetia.viewranger.utils.MiscUtils;

/**
 * Classifies the device once refreshType has run. Until then, every query answers as for a phone.
 */
public class VRDeviceSize {
	private static final int TYPE_SMALL_PHONE = 1; // phone with a small screen
	private static final int TYPE_PHONE = 2; 
	private static final int TYPE_TABLET = 3; // tablet with display size < 9 inches
	private static final int TYPE_BIG_TABLET = 4; // tablet or phablet with display size >= 9 inches
	
	private static int sType = TYPE_PHONE;

	public static void refreshType(Context context) {
		// Applies to API level 10 and below.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			sType = TYPE_PHONE; // on devices before Honeycomb it's always a phone, not a tablet
			return;
		}
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		
		// Example: a 720 × 1280 px screen at density 2.0 gives 360. Below 355 the device counts
		// as a small phone.
		float dpWidth = Math.min(dm.heightPixels,dm.widthPixels) / dm.density;
		
		if(dpWidth < 355f) {
			sType = TYPE_SMALL_PHONE;
			return;
		}
		
		double display = MiscUtils.getDisplayInches(dm);
						
		// Screens of 9 inches or more are big tablets, and screens below 6.5 are phones.
		if(display >= 9.0d) {
			sType = TYPE_BIG_TABLET;
		}else if(display >= 6.5d) {
			sType = TYPE_TABLET;
		}else {
			sType = TYPE_PHONE;
		}
	}
	
	public static boolean isPhone() {
		return sType == TYPE_PHONE;
	}
	
	public static boolean isTablet() {
		return sType == TYPE_TABLET || sType == TYPE_BIG_TABLET;
	}
	
	public static boolean isBigTablet() {
		return sType == TYPE_BIG_TABLET;
	}
	
	public static boolean isSmallPhone() {
		return sType == TYPE_SMALL_PHONE;
	}

	/**
	 * A phone of any size.
	 */
	public static boolean likePhone() {
		return sType == TYPE_PHONE || sType == TYPE_SMALL_PHONE;
	}
}
