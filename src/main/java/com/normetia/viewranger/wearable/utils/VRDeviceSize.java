/*
 * Classifies the device as small, medium or big from the diagonal screen size and caches the
 * result in a static field. The query methods only read that cache, so refreshType must run first;
 * until then every query answers as for SMALL.
 */
package com.normetia.viewranger.wearable.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

public class VRDeviceSize
{
	private static final int SMALL                   = 1;
	private static final int MEDIUM                  = 2;
	private static final int BIG                     = 3;

	private static int sType = SMALL;
	
	public static void refreshType(Context context)
	{
		// API level 10 or lower is always treated as SMALL without measuring the screen.
		if (Build.VERSION.SDK_INT <= 10)
		{
			sType = SMALL;
		}
		else
		{
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			double screenInches = VRUtils.getDisplayInches(dm);

			// Example: a 7-inch diagonal gives MEDIUM, 10 inches gives BIG and 5 inches gives
			// SMALL.
			if (screenInches >= 9)
				sType = BIG;
			else
			if (screenInches >= 6.5)
				sType = MEDIUM;
			else
				sType = SMALL;
		}	
	}
	
	public static int getType()
	{
		return sType;
	}
	
	public static boolean likePhone()
	{
		return sType == SMALL;
	}
	
	public static boolean isTablet()
	{
		return sType == MEDIUM || sType == BIG;
	}
	
	public static boolean isTabletBig()
	{
		return sType == BIG;
	}
	
	public static boolean isTabletMedium()
	{
		return sType == MEDIUM;
	}
}
