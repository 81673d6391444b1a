/*
 * Converts between pixels and dip, and chooses list margins, gutters and grid span counts from the
 * screen width. The static block fills the s-prefixed fields from the default display the first
 * time the class is used, so the cached sizes and density never change afterwards. The
 * getScreen*In* methods instead read the current resource metrics on each call.
 */
package com.normetia.viewranger.ui.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.utils.MiscUtils;

public class ScreenUtils {

    static int sScreenSmallest;
    static int sScreenLargest;
    static int sScreenLargestDip;
    static int sScreenSmallestDip;
    static float sDensity = 1;

    static {
        // Reads the display through the application object, so VRApplication.getApp() must already
        // be available when this class is first touched.
        Display display = ((WindowManager) VRApplication.getApp().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        // Taking the min and max of width and height makes these values independent of
        // orientation: 1080x2160 and 2160x1080 both give smallest 1080 and largest 2160.
        sScreenSmallest = Math.min(screenWidth, screenHeight);
        sScreenLargest = Math.max(screenWidth, screenHeight);

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        sDensity = metrics.density;
        // The cast truncates: at density 2.625, 2160 px is 822.857 dip, stored as 822.
        sScreenLargestDip = (int) (sScreenLargest / sDensity);
        sScreenSmallestDip = (int) (sScreenSmallest / sDensity);
    }

    public static int getSmallestSize() {
        return sScreenSmallest;
    }

    public static int getLargestSize() {
        return sScreenLargest;
    }

    public static int getLargestSizeDip() {
        return sScreenLargestDip;
    }

    public static int getSmallestSizeDip() {
        return sScreenSmallestDip;
    }

    /**
     * Unlike the cached getters, this reads the resources' current metrics on every call.
     */
    public static int getScreenHeightInDip(Context context) {
        return pixelToDp(context.getResources().getDisplayMetrics().heightPixels);
    }

    public static int getScreenHeightInPx(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidthInDip(Context context) {
        return pixelToDp(context.getResources().getDisplayMetrics().widthPixels);
    }

    public static int getScreenWidthInPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isTablet() {

        return VRApplication.getAppContext().getResources().getBoolean(R.bool.isSmallTablet);

    }

    public static boolean isLargeTablet() {
        return VRApplication.getAppContext().getResources().getBoolean(R.bool.isLargeTablet);
    }

    /**
     * This is only the negation of the isSmallTablet flag; isLargeTablet is not consulted.
     */
    public static boolean isPhone() {
        return !isTablet();
    }

    public static float getDensity() {
        return sDensity;
    }

    /**
     * Truncates toward zero: dp(10) at density 2.625 is 26.25, returned as 26.
     */
    public static int dp(float value) {
        return (int) (sDensity * value);
    }

    public static float dpF(float value) {
        return (sDensity * value);
    }

    public static int pixelToDp(int px) {
        return (int) (px / sDensity);
    }

    /**
     * Returns a margin in pixels. Tablets always get 80 dip. Otherwise a positive dipWidth is
     * used, and any other value falls back to the current screen width in dip.
     */
    public static int getListMargins(Context context, int dipWidth) {
        if (isTablet()) {
            return dp(80);
        } else {
            int width;
            if (dipWidth > 0) {
                width = dipWidth;
            } else {
                width = ScreenUtils.getScreenWidthInDip(context);
            }
            // Below 500 dip the large_padding dimension applies, below 650 dip it is 40 dip, and
            // otherwise 80 dip. A width of 600 at density 2.625 gives dp(40) = 105 px.
            if (width < 500)
                return (int) context.getResources().getDimension(R.dimen.large_padding);
            if (width < 650)
                return dp(40);
            return dp(80);
        }
    }

    public static int getListMargins(Context context) {
        return getListMargins(context, -1);
    }

    /**
     * The result is a pixel value, because both branches convert through dp().
     */
    public static int getListGutterSpaceDP(Context context) {

        int widthDp = ScreenUtils.getScreenWidthInDip(context);
        int smallestWidth = ScreenUtils.getSmallestSizeDip();
        if (widthDp < 600) {
            return dp(16);
        } else if (widthDp >= 600 && widthDp < 960) {
            // Between 600 and 959 dip wide, the gutter is 24 dip only when the cached smallest
            // screen side is also at least 600 dip; a device whose short side is under 600 keeps
            // 16 even when wide.
            if (smallestWidth < 600) {
                return dp(16);
            } else {
                return dp(24);
            }
        } else {
            return dp(24);
        }
    }

    /**
     * Subtracts the padding once, and integer division floors the count: width 1080, padding 40
     * and column 300 give 1040 / 300 = 3. A zero or negative available width returns 0.
     * columnWidth must be non-zero whenever that width is positive.
     */
    public static int getSpanCount(Context context, int columnWidth, int paddingOneSide) {
        int spanCount;
        int availableSize = MiscUtils.getScreenCurrentWidth(context) - paddingOneSide;
        if (availableSize > 0) {
            spanCount = availableSize / columnWidth;
        } else {
            spanCount = 0;
        }
        return spanCount;
    }
}
