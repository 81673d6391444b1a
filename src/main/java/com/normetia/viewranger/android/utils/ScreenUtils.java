/*
 * Measures the default display once, when the class loads, and caches its shorter and longer sides
 * in pixels and dips along with the density. The dp helpers convert dips to pixels with that
 * density. The two context-based methods read the current metrics on each call, while the cached
 * sizes stay as measured at load.
 */
package com.normetia.viewranger.android.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.normetia.viewranger.android.VRApplication;

public class ScreenUtils {
	static int sScreenSmallest;
	static int sScreenLargest;
	static float sDensity = 1;
	static int sScreenLargestDip;
	static int sScreenSmallestDip;

	static {
		WindowManager wm = (WindowManager) VRApplication.getApp().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width;
		int height;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;
		} else {
			width = display.getWidth();
			height = display.getHeight();
		}
		// Keeping min and max makes the cached sizes independent of the orientation at load time.
		sScreenSmallest = Math.min(width, height);
		sScreenLargest = Math.max(width, height);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		sDensity = displayMetrics.density;

		// Truncated. Example: 1080x1920 at density 2.625 gives 411 and 731 dips.
		sScreenLargestDip = (int) (sScreenLargest / sDensity);
		sScreenSmallestDip = (int) (sScreenSmallest / sDensity);
	}

	public static int getSmallestSize() {
		return sScreenSmallest;
	}
	public static int getLargestSize() {
		return sScreenLargest;
	}

	public static int getScreenHeightInPx(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return displayMetrics.heightPixels;
	}

	public static int getScreenWidthInPx(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return displayMetrics.widthPixels;
	}

	public static float getDensity() {
		return sDensity;
	}

	/**
	 * Truncates toward zero. Example: dp(10.5) at density 1.5 is 15.75, which becomes 15.
	 */
	public static int dp(float dp) {
		return (int) (dp * sDensity);
	}

	public static float dpF(float dp) {
		return dp * sDensity;
	}
}
