package com.normetia.viewranger.wearable.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Layout;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.HapticFeedbackConstants;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is intended to hold a collection of utility methods
 */

public class VRUtils {

    public static final double METERS_IN_MILE = 1609.344;
    public static final double METERS_IN_NAUTICAL_MILE = 1852.0d;
    public static final double YARDS_IN_MILE = 1760d;
    /**
     * Equal to 1 / 0.3048. Yards are derived from it by dividing by 3.
     */
    public static final double FEET_IN_METER = 3.2808398950131235;

    /**
     * 24 × 3600 × 1000. One hour is 3600 × 1000.
     */
    public static final long ONE_DAY_MILLIS = 86400000L;
    public static final long ONE_HOUR_MILLIS = 3600000L;

    /**
     * Values 0–2 are composite systems that getLengthTypeToUse resolves into one of the single
     * units 3–8.
     */
    public static final int LT_METRIC = 0;
    public static final int LT_IMPERIAL = 1;
    public static final int LT_NAUTICAL_IMPERIAL = 2;
    public static final int LT_KM = 3;
    public static final int LT_MILES = 4;
    public static final int LT_NAUTICAL_MILES = 5;
    public static final int LT_METRES = 6;
    public static final int LT_FEET = 7;
    public static final int LT_YARDS = 8;

    public static final int L2T_LENGTH = 0;
    public static final int L2T_TYPE = 1;

    /**
     * Approximately √2, used for the inscribed-square side.
     */
    public static final double SQUARE2 = 1.414213562;

    /**
     * @return the default name of the currently running device, with the upper-cased manufacturer
     *         prepended to the model
     */
    public static String getDeviceNameDefault() {

        String res = "";

        try {

            // toUpperCase uses the default locale.
            String manufacturer = Build.MANUFACTURER.toUpperCase();
            String model = Build.MODEL;

            // Assigned before Build.MODEL is read, so if reading the model throws, the upper-cased
            // manufacturer alone is returned. An empty manufacturer avoids a leading space.
            res = manufacturer;

            if (model.length() > 0) {
                if (res.length() > 0) {
                    res += " ";
                }

                res += model;
            }

        } catch (Exception ex) {

        }

        return res;
    }

    /**
     * Check if the user interface is currently in landscape orientation
     * 
     * @param context the context used to access phone parameters
     * @return true if phone ui is in landscape mode, false if it is not (or if either the width or
     *         height of the display cannot be obtained)
     */
    public static boolean isInLandScape(final Context context) {

        boolean result = false;

        try {
            final DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // A square display counts as not landscape.
            if (dm.widthPixels > dm.heightPixels) {
                result = true;
            }
        } catch (Throwable t) {

        }

        return result;
    }

    /**
     * Check whether a textView can display its content at the current width/height, without the
     * need to display an ellipsized version
     * 
     * @param txtView The TextView under consideration
     * @return true if the displayed content is an ellipsized version, false otherwise
     */
    public static boolean textIsEllipsised(final TextView txtView) {

        boolean result = false;

        final Layout layout = txtView.getLayout();
        if (layout != null) {
            final int lines = layout.getLineCount();
            // Only the last line is checked for ellipsis. Before the view has been laid out the
            // layout is null and this reports false.
            if ((lines > 0) && (layout.getEllipsisCount(lines - 1) > 0)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Obtain the requested screen orientation of the activity
     * 
     * @param activity - activity bearing the view
     * @return the activity's requested orientation
     */
    public static int currentRotation(final Activity activity) {

        int currentRotation;

        // This is the requested ActivityInfo orientation constant, not a Surface rotation.
        currentRotation = activity.getRequestedOrientation();

        return currentRotation;
    }

    /**
     * Enable screen rotations for the activity passed in
     * 
     * @param activity - activity bearing the view
     */
    public static void enableRotation(final Activity activity) {
        // SCREEN_ORIENTATION_UNSPECIFIED lets the system choose the orientation again.
        enableRotation(activity, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Set the requested orientation of the activity passed in to the given value
     * 
     * @param activity - activity bearing the view
     * @param savedRotation - orientation value to request
     */
    public static void enableRotation(final Activity activity, final int savedRotation) {

        activity.setRequestedOrientation(savedRotation);
    }

    /**
     * Detects if the un-rotated display is in portrait or landscape mode.
     * 
     * @param activity activity whose display is tested
     * @return true if display is shown in portrait mode, false otherwise (e.g. tablets)
     */
    public static boolean isDefaultOrientationPortrait(Activity activity) {
        // Test default orientation
        int rotation;

        // getRotation exists from API 8; older versions only have getOrientation.
        if (Build.VERSION.SDK_INT >= 8) {
            rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        } else {
            rotation = activity.getWindowManager().getDefaultDisplay().getOrientation();
        }

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        boolean seemsLandscape = dm.widthPixels > dm.heightPixels;
        boolean isLandscape = false;
        // Width greater than height at rotation 0 or 180 means the natural orientation is
        // landscape.
        isLandscape = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                && seemsLandscape;

        boolean isPortrait;
        if (isLandscape) {
            isPortrait = false;
        } else {
            // Portrait-looking metrics at rotation 90 or 270 also mean a landscape natural
            // orientation. For example, rotation 90 with 800x1280 gives false.
            isPortrait = !((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                    && !seemsLandscape);
        }

        return isPortrait;
    }

    /**
     * SubSplit List of items in equal groups of maxPerGroup
     * 
     * @param mainList - original list of items to be split
     * @param maxPerGroup - maximum number of items in each group list
     * @return List of groups containing <= maxPerGroup items within result list
     */
    public static <T> List<List<T>> splitItemsInGroup(final List<T> mainList, final int maxPerGroup) {

        final List<List<T>> res = new ArrayList<List<T>>();

        // Null or empty input, or maxPerGroup below 1, gives an empty list rather than null.
        if ((mainList != null) && !mainList.isEmpty() && (maxPerGroup >= 1)) {

            List<T> curList;
            res.add(new ArrayList<T>());

            for (T curItem : mainList) {
                curList = res.get(res.size() - 1);
                // Always fills the last group, so every group except the final one holds exactly
                // maxPerGroup items before the rebalance.
                if (curList.size() >= maxPerGroup) {
                    curList = new ArrayList<T>();
                    res.add(curList);
                }

                curList.add(curItem);
            }

            // Avoid a last group holding a single item by moving one item from the previous group
            if (maxPerGroup > 1 && res.size() > 1) {
                curList = res.get(res.size() - 1);
                if (curList.size() == 1) {
                    List<T> prevList = res.get(res.size() - 2);
                    T movedItem = prevList.remove(prevList.size() - 1);
                    curList = res.get(res.size() - 1);
                    curList.add(0, movedItem);
                }
            }
        }

        return res;
    }

    /**
     * run a runnable on the UI thread if possible otherwise post it to handler
     * 
     * @param handler handler to receive the runnable
     * @param r runnable
     */
    public static void runOnUIThreadOrPost(final Handler handler, final Runnable r) {

        if (r != null) {
            // On the main thread the runnable runs synchronously before this returns. Otherwise it
            // is queued, and it is silently dropped if handler is null.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                // Run on current thread
                r.run();
            } else {
                // Post it to UI thread
                if (handler != null) {
                    handler.post(r);
                }
            }
        }
    }

    /**
     * Get a display-able version of HTML, with all tags and linefeeds stripped out but keeping the
     * text content. All links (http, https, file, ftp) are removed from text
     * 
     * @param inHtml - string of HTML text
     * @return Stripped HTML text
     */
    public synchronized static String getTextOnlyFromHTML(String inHtml) {
        String s = "";

        try {
            if (  inHtml == null ) {
                s = "";
            } else {
                // Each tag match stops at the first '>'. Tags are removed before newlines become
                // spaces, and URLs are removed last.
                s = inHtml.replaceAll("\\<.*?>", "");
                s = s.replaceAll("\n", " ");
                // and get rid of any http://, ftp://, file://
                s = s.replaceAll(regexURL, "");
            }
        } catch (Exception e) {
            // something went wrong, we return empty string 
        }
        
        return s;
    }

    /**
     * Matches http, https, ftp and file URLs
     */
    private static final String regexURL = "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
    private static Pattern urlPattern = null;
    
    public static String stringMaxLength(final String in, final int maxLength) {

        String result = null;
        if (in != null) {

            // maxLength must not be negative, because substring would throw. Null input returns
            // null.
            if (in.length() > maxLength) {
                result = in.substring(0, maxLength);
            } else {
                result = in;
            }
        }

        return result;
    }

    /**
     * Create a default drawable for use with state_selector, using the focused colour as the
     * default colour and a zero alpha colour for normal colour
     * 
     * @param focusColor - colour to be drawn when view is in focus
     * @return - newly created drawble
     */
    public static Drawable getStateListDrawable(int focusColor) {

        return getStateListDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)), focusColor);
    }

    /**
     * Create a default drawable for use with state_selector, using the normal drawable and a drawle
     * containing the focused colour in focused state
     * 
     * @param normalDrawble - default drawble for normal state
     * @param focusColor - color use fillor focused state
     * @return - newly created drawble
     */
    public static Drawable getStateListDrawable(Drawable normalDrawble, int focusColor) {

        return getStateListDrawable(normalDrawble, new ColorDrawable(focusColor));
    }

    /**
     * Create a default drawable for use with state_selector, using the normal drawable and passed
     * in filled drawble in focused state
     * 
     * @param normalDrawble - default drawble for selected state
     * @param activeDrawable - drawable use fillor focused state
     * @return - newly created drawble
     */
    public static Drawable getStateListDrawable(Drawable normalDrawble, Drawable activeDrawable) {

        return getStateListDrawable(normalDrawble, activeDrawable, false);
    }

    /**
     * Create a default drawable for use with state_selector, using the normal drawable and passed
     * in filled drawble in focused state
     * 
     * @param normalDrawble - default drawble for selected state
     * @param activeDrawable - drawable use fillor focused state
     * @param addFocusedState - whether or not to handle focused state
     * @return - newly created drawble
     */
    public static Drawable getStateListDrawable(Drawable normalDrawble, Drawable activeDrawable,
            boolean addFocusedState) {

        int[] activeStates;
        if (addFocusedState) {
            activeStates = new int[] {
                    android.R.attr.state_pressed, android.R.attr.state_focused
            };
        } else {
            activeStates = new int[] {
                    android.R.attr.state_pressed
            };
        }

        Drawable drawable;

        if (Build.VERSION.SDK_INT >= 11) {

            StateListDrawable stateList = new StateListDrawable();

            // The state list returns the first entry whose states are all present. WILD_CARD
            // matches anything, so it has to be added last or the active drawable would never
            // show. With addFocusedState the entry needs pressed and focused together.
            stateList.addState(activeStates, activeDrawable);
            stateList.addState(StateSet.WILD_CARD, normalDrawble);
            drawable = stateList;

        } else {

            StateListDrawable stateList = new StateListDrawable();

            stateList.addState(activeStates, activeDrawable);
            stateList.addState(StateSet.WILD_CARD, normalDrawble);
            stateList.setDither(false);
            drawable = stateList;
        }

        return drawable;
    }

    /**
     * Create a default ColorState List for use with state_selector, using the normal color and
     * focused color in focused state
     * 
     * @param normalColor - default color for selected state
     * @param focusedColor - color use fillor focused state
     * @return - newly created ColorStateList
     */
    public static ColorStateList getStateListColors(int normalColor, int focusedColor) {

        // Same first-match rule: pressed is checked before focused, and the empty state set is the
        // catch-all default, so it must stay last.
        return new ColorStateList(new int[][] {
                new int[] {
                        android.R.attr.state_pressed
                }, new int[] {
                        android.R.attr.state_focused
                }, new int[] {}
        }, new int[] {
                focusedColor, focusedColor, normalColor
        });
    }

    /**
     * Test what is the smaller size of the dimensions of the current screen 
     * 
     * @param context - context to use for width calculation
     * @return smaller size 
     */
    public static int getScreenMinWidth(final Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Min and max do not depend on the current orientation, unlike the current width and
        // height below.
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Test what is the larger size of the dimensions of the current screen 
     * 
     * @param context - context to use for width calculation
     * @return larger size 
     */
    public static int getScreenMaxWidth(final Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.max(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Get the current width of the screen
     * 
     * @param context - context to use for width calculation
     * @return current width in pixels
     */
    public static int getScreenCurrentWidth(final Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    /**
     * Get the current height of the screen
     * 
     * @param context - context to use for height calculation
     * @return current height in pixels
     */
    public static int getScreenCurrentHeight(final Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Determine if we are connected to a Wifi network
     * 
     * @param context - application context
     * @return true if we are on Wifi, false if we are not
     */
    public static boolean isWiFiConnected(final Context context) {

        boolean result = false;

        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if ((wm != null) && wm.isWifiEnabled()) {
                WifiInfo wi = wm.getConnectionInfo();
                // getNetworkId is -1 when the device is not associated with any network, even with
                // Wi-Fi enabled.
                if (wi != null && (wi.getNetworkId() >= 0)) {
                    result = true;
                }
            }
        } catch (SecurityException ex) {
            // Occurs when the ACCESS_WIFI_STATE permission is missing from the manifest
        }
        return result;
    }

    private final static Object mNumberOfCoresLock = new Object();
    private static int mNumberOfCores = -1;

    /**
     * Gets the number of cores available in this device, across all processors. Requires: Ability
     * to peruse the filesystem at "/sys/devices/system/cpu"
     * 
     * @return The number of cores, or 1 if failed to get result
     */
    public static int getNumberOfCPUCores() {

        int numberOfCores;

        // -1 marks "not computed yet". A result of 0 is cached as well and is returned on later
        // calls without recounting.
        if (mNumberOfCores >= 1) {
            numberOfCores = mNumberOfCores;
        } else {

            synchronized (mNumberOfCoresLock) {

                if (mNumberOfCores == -1) {
                    mNumberOfCores = getNumCores();
                }
            }

            numberOfCores = mNumberOfCores;
        }

        return numberOfCores;
    }

    private static int getNumCores() {

        int cores = 1;

        try {
            // Local class to list only CPU devices in the directory listing
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    // Check if filename is "cpu", followed by a single digit number
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }

            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());

            // Return the number of cores (virtual CPU devices)
            cores = files.length;

        } catch (Exception e) {
            // Default to return 1 core
        }

        return cores;
    }

    /**
     * Get information about the current device, formatted into a string
     * 
     * @return - string containing android version, model and manufacturer
     */
    public static String getDeviceInfoAsString() {
        String res = "";
        // If a field throws partway through, the partially built string is returned.
        try {
            res = Build.VERSION.RELEASE; // Android version
            res += ", " + Build.MODEL; // Model of the device
            res += ", " + Build.MANUFACTURER; // Manufacturer of the device
        } catch (Exception ex) {

        }

        return res;
    }

    /**
     * Convert a string to a primitive integer without errors
     * 
     * @param text - input text
     * @return an integer representation of the input text, or zero if text parsing fails for
     *         whatever reason
     */
    public static int parseSafeInt(final String text) {

        int result = 0;

        if (text != null) {

            try {
                // Trimmed first, so " 42 " parses as 42. Overflowing values such as "3000000000"
                // give 0, as do null and non-numeric text.
                result = Integer.parseInt(text.trim());
            } catch (Exception ex) {

            }
        }

        return result;
    }

    /**
     * Convert a string to a primitive double without errors
     * 
     * @param text - input text
     * @return a double representation of the input text, or 0.0 if text parsing fails for whatever
     *         reason
     */
    public static double parseSafeDouble(final String text) {

        double result = 0.0;

        if (text != null) {

            try {
                // Double.parseDouble also accepts forms such as "NaN", "Infinity" and "1.5d", so
                // these do not fall back to 0.0.
                result = Double.parseDouble(text.trim());
            } catch (Exception ex) {

            }
        }

        return result;
    }

    /**
     * Create haptic feedback by calling performHapticFeedback() on view parameter
     * 
     * @param view - view to initiate haptic feedback
     */
    public static void hapticFeedback(final View view) {
        hapticFeedback(view, false);
    }

    /**
     * Create haptic feedback by calling performHapticFeedback() on view parameter
     * 
     * @param view - view to initiate haptic feedback
     * @param flush - whether feedback should ignore the global haptic feedback setting
     */
    public static void hapticFeedback(final View view,
                                      final boolean flush)
    {

        if (view != null) {
            // 0 keeps the default behaviour. The flush option passes 2 instead.
            final int flag = flush ? 2 : 0;
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, flag);
        }
    }

    /**
     * Create a predefined vibration on actual device
     * 
     * @param context - current application context
     * @param duration - duration (in milliseconds) for the vibration to be active
     */
    public static void vibrate(final Context context,
                               final long duration) {

        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            if (v != null) {
                // Any exception, such as a missing vibrate permission, is swallowed.
                v.vibrate(duration);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Get display size in inches
     * 
     * @param dm - display metrics to be used in size calculation
     * @return - size of display in inches
     */
    public static double getDisplayInches(final DisplayMetrics dm) {
        // widthPixels is an int divided by a float dpi, so this is floating-point division. For
        // example, 1080x1920 at 400 dpi gives sqrt(2.7² + 4.8²) ≈ 5.51 inches.
        final double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        final double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        final double screenInches = Math.sqrt(x + y);

        return screenInches;
    }

    /**
     * Get the distance between two points
     * 
     * @param a - first point
     * @param b - second point
     * @return The distance between the points, or -1 if either of the point parameters are null
     */
    public static double getDistanceOfPoints(final Point a,
                                             final Point b) {

        double result = -1;

        if ((a != null) && (b != null)) {

            // -1 is a sentinel for a null point, since a real distance is never negative.
            result = getDistanceOfPoints(a.x, a.y, b.x, b.y);
        }

        return result;
    }

    /**
     * Get the distance between two points
     * 
     * @param ax - x co-ordinate of first point
     * @param ay - y co-ordinate of first point
     * @param bx - x co-ordinate of second point
     * @param by - y co-ordinate of second point
     * @return distance between two points, measured in positive pixels
     */
    public static double getDistanceOfPoints(final double ax,
                                             final double ay,
                                             final double bx,
                                             final double by)
    {
        // For example, (0,0) and (3,4) give sqrt(9 + 16) = 5.
        final double powX = (ax - bx) * (ax - bx);
        final double powY = (ay - by) * (ay - by);

        final double result = Math.sqrt(powX + powY);

        return result;
    }

    /**
     * Calculates the angle between 3 points on a circle. This will return the angle point A should
     * be rotated about the center until point B is in the same position.
     * 
     * @param centerx - center x co-ordinate of circle
     * @param centery - center y co-ordinate of circle
     * @param ax - x co-ordinate of first point
     * @param ay - y co-ordinate of first point
     * @param bx - x co-ordinate of second point
     * @param by - y co-ordinate of second point
     * @return angle in radians
     */
    public static double angleBetweenPointsOnCircle(final double centerx,
                                                    final double centery,
                                                    final double ax,
                                                    final double ay,
                                                    final double bx,
                                                    final double by)
    {
        final double vax = ax - centerx;
        final double vay = ay - centery;
        final double vbx = bx - centerx;
        final double vby = by - centery;

        // atan2 of the cross and dot products gives a signed angle in (-π, π]. For example, center
        // (0,0), a (1,0) and b (0,1) give π/2. In screen coordinates, where y grows downward,
        // positive means clockwise. A point equal to the center gives 0.
        double result = Math.atan2((vax * vby - vay * vbx), (vax * vbx + vay * vby));

        return result;
    }

    /**
     * Prepares a view for drawing. No preparation is currently performed on any android version.
     * 
     * @param view - view to be prepared for drawing
     */
    public static void prepareViewForDrawing(final View view) {

        if (view == null) {

        } else if ((Build.VERSION.SDK_INT >= 11) && (Build.VERSION.SDK_INT < 14)) {

        } else if (Build.VERSION.SDK_INT >= 14) {

        }
    }

    /**
     * Get the hypotenuse from the two sides, using pythagoras where (h^2 = a^2 + b^2)
     * 
     * @param sideA - first known side
     * @param sideB - second known side
     * @return The unknown side of the triangle
     */
    public static double getHypotenuse(double sideA,
                                       double sideB) {
        return Math.sqrt(sideA * sideA + sideB * sideB);
    }

    /**
     * Obtain the length of the side, of the square contained within a circle of radius radius
     * 
     * @param radius - radius of enclosing circle
     * @return return length of inscribed square
     */
    public static double sideOfMaxSquareInCircleOfRadius(double radius) {

        // The inscribed square's diagonal is the diameter, so its side is 2r/√2 = r·√2. For
        // example, r = 10 gives about 14.14.
        return SQUARE2 * radius;
    }

    /**
     * Set the text color for all text views contained in view
     * 
     * @param view - view containing text views
     * @param color - color to assign to all text views
     */
    public static void setTextColorToAllTextViews(final View view, final int color) {

        View current = view;

                
        // instanceof also matches TextView subclasses such as Button. Recursion depth follows the
        // view tree depth. A null view matches neither branch.
        if ( current instanceof TextView)
        {
            ((TextView) current).setTextColor(color);
        } else if (current instanceof ViewGroup) {
            ViewGroup grp = (ViewGroup) current;
            int len = grp.getChildCount();
            for (int i = 0; i < len; i++)
                setTextColorToAllTextViews(grp.getChildAt(i), color);
        }
    }

    /**
     * Remove any defined urls in the text passed in
     * 
     * @param inputText The text string to remove urls from
     * @return a sanitised version of the text string passed in
     */
    public static String removeUrls(String inputText) {
        String textWithoutURLs = inputText;

        // Case-insensitive, and it also accepts backslashes as the separator after the scheme.
        String regex = "((https?|ftp|gopher|telnet|file|http):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)";
        
        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(textWithoutURLs);
        
        // The matcher runs over the original text. String.replace removes every copy of the match
        // and the whole string is re-trimmed each time, so later repeats of a URL that is already
        // gone replace nothing. Input must not be null.
        while (m.find()) {
            textWithoutURLs = textWithoutURLs.replace(m.group(), "").trim();
        }
        
        return textWithoutURLs;
    }

    /**
     * Write a length in the current unit
     * 
     * @param length_in - length in meters
     * @param current_units - units (metric, nautical miles etc) to use for string return
     * @param append_units - whether or not to append units string to string representation
     * @return - length in format [value] + [units]
     */
    public static String writeLengthToString(final double length_in,
                                             final int current_units,
                                             final boolean append_units)
   {

        return writeLengthToString(length_in, current_units, append_units, false);
    }

    /**
     * Write a length in the current unit
     * 
     * @param length_in - length in meters
     * @param current_units - units (metric, nautical miles etc) to use for string return
     * @param append_units - whether or not to append units string to string representation
     * @param noFractionDigits - whether fraction digits should be displayed at all 
     * @return - length in format [value] + [units]
     */
    public static String writeLengthToString(final double length_in,
                                             final int current_units,
                                             final boolean append_units,
                                             final boolean noFractionDigits)
    {

        double[] converted = VRUtils.convertLengthToType(length_in, current_units);
        // L2T_LENGTH and L2T_TYPE index the two-element array returned by convertDistanceToType.
        // The type is stored as a double and cast back.
        double length = converted[L2T_LENGTH];
        int type_to_use = (int) converted[L2T_TYPE];

        final String result = writeDistanceToString( length, type_to_use, append_units, noFractionDigits );

        return result;
    }

    /**
     * Convert a value in meters into distance in passed units
     * 
     * @param length_in - value in meters
     * @param current_units - value units to be returned in
     * @return - converted distance, and changed units (if altered due to length being out of range
     *         for units passed in)
     */
    public static double[] convertLengthToType(final double length_in, final int current_units)
    {

        // The composite unit must be resolved before converting, otherwise LT_METRIC would always
        // convert to km, even for a few metres.
        int type_to_use = getLengthTypeToUse( length_in, current_units );
        return convertDistanceToType( length_in, type_to_use );
    }

    /**
     * Convert a distance value in meters to a given distance unit type
     * 
     * @param length - value in meters
     * @param type_to_use - units to convert meter distance value into
     * @return [converted length, unit conversion type used in conversion (which may different to
     *         type_to_use parameter if type_to_use) was undefined]
     */
    public static double[] convertDistanceToType(final double length, int type_to_use) {

        double return_value = 0;
        // LT_METRIC, LT_IMPERIAL and LT_NAUTICAL_IMPERIAL fall through on purpose: the composite
        // type is swapped for its large unit and then converted by the next case, so 1500 m as
        // LT_METRIC gives {1.5, LT_KM}. An unknown type gives a length of 0 with the type
        // unchanged.
        switch (type_to_use) {
            case VRUtils.LT_METRIC:
                type_to_use = VRUtils.LT_KM;
            case VRUtils.LT_KM:
                return_value = length / 1000.0d;
                break;
            case VRUtils.LT_IMPERIAL:
                type_to_use = VRUtils.LT_MILES;
            case VRUtils.LT_MILES:
                return_value = length / VRUtils.METERS_IN_MILE;
                break;
            case VRUtils.LT_NAUTICAL_IMPERIAL:
                type_to_use = VRUtils.LT_NAUTICAL_MILES;
            case VRUtils.LT_NAUTICAL_MILES:
                return_value = length / VRUtils.METERS_IN_NAUTICAL_MILE;
                break;
            case VRUtils.LT_FEET:
                return_value = length * VRUtils.FEET_IN_METER;
                break;
            case VRUtils.LT_YARDS:
                return_value = VRUtils.FEET_IN_METER * length / 3.0;
                break;
            case VRUtils.LT_METRES:
                return_value = length;
                break;
        }

        return new double[] {
                return_value, type_to_use
        };
    }

    /**
     * Determine the most appropriate type of distance for the unit conversion type and length in
     * meters passed in
     * 
     * @param length - value of meters to return distance for
     * @param type - conversion unit containing possible different units
     * @return - conversion unit identifier of unit which should be applied to distance
     */
    public static int getLengthTypeToUse(double length, int type) {

        int type_to_use = type;

        length = Math.abs(length);

        // Thresholds are in metres and compared with the absolute value, so negative lengths pick
        // the same unit as positive ones. Types other than the three composites are returned
        // unchanged. For example, 20 m imperial gives LT_FEET, 500 m gives LT_YARDS, and 1200 m
        // gives LT_MILES.
        if (type == VRUtils.LT_IMPERIAL || type == VRUtils.LT_NAUTICAL_IMPERIAL) {
            // check if we should be showing yards or feet
            if (length > 1000) {
                if (type == VRUtils.LT_NAUTICAL_IMPERIAL) {
                    type_to_use = VRUtils.LT_NAUTICAL_MILES;
                } else {
                    type_to_use = VRUtils.LT_MILES;
                }
            } else {
                // do we use yards or feet
                if (length > 30) {
                    type_to_use = VRUtils.LT_YARDS;
                } else {
                    type_to_use = VRUtils.LT_FEET;
                }
            }
        } else if (type == VRUtils.LT_METRIC) {
            // check if we should be showing metres or km
            if (length > 999) {
                type_to_use = VRUtils.LT_KM;
            } else {
                type_to_use = VRUtils.LT_METRES;
            }
        }

        return type_to_use;
    }

    /**
     * Get the distance abbreviation used for a given distance unit
     * 
     * @param type - distance unit used in conversion
     * @return - distance abbreviation for unit passed in
     */
    public static String getLengthUnitAbbreviation(int type) {

        String result;

        switch (type) {
            case VRUtils.LT_KM:
                result = VRStringTable.getString(5);
                break;

            case VRUtils.LT_MILES:
                result = VRStringTable.getString(7);
                break;

            case VRUtils.LT_NAUTICAL_MILES:
                result = VRStringTable.getString(10);
                break;

            case VRUtils.LT_METRES:
                result = VRStringTable.getString(8);
                break;

            case VRUtils.LT_FEET:
                result = VRStringTable.getString(9);
                break;

            case VRUtils.LT_YARDS:
                result = VRStringTable.getString(6);
                break;

            // Composite types land here and get null, which writeDistanceToString also maps to a
            // null result.
            default:
                result = null;
                break;
        }

        return result;
    }

    /**
     * Convert a distance value into a string, using correct number pf decimal places and suffix
     * based on it's value
     * 
     * @param length - value in the unit given by type_to_use
     * @param type_to_use - unit type for length parameter
     * @param append_units - whether or not to display units in return string
     * @param noFractionDigits - whether fraction digits should be displayed at all
     * @return - distance string in format [float string value] + [units string]
     */
    private static String writeDistanceToString(final double length, final int type_to_use,
            final boolean append_units, final boolean noFractionDigits)
    {

        String lengthUnitAbbreviation = getLengthUnitAbbreviation(type_to_use);
        String result;

        switch (type_to_use) {
            case VRUtils.LT_KM:
            case VRUtils.LT_MILES:
            case VRUtils.LT_NAUTICAL_MILES:
            case VRUtils.LT_METRES:
            case VRUtils.LT_FEET:
            case VRUtils.LT_YARDS:

                // Uses the default locale, so the decimal and grouping separators follow the
                // device language.
                NumberFormat df = DecimalFormat.getInstance();
                df.setMinimumIntegerDigits(1);
                // Decimal places shrink as the value grows. For example, 1.5 gives "1.50", 65.6168
                // gives "65.6", and 1200 gives "1,200" in a locale that groups thousands. Negative
                // values are always below 10, so they always get two places.
                if (length < 10) {
                    df.setMaximumFractionDigits(2);
                    df.setMinimumFractionDigits(2);
                } else if (length < 100) {
                    df.setMaximumFractionDigits(1);
                    df.setMinimumFractionDigits(1);
                } else {
                    df.setMaximumFractionDigits(0);
                    df.setMinimumFractionDigits(0);
                }

                // Applied after the magnitude rule so that it overrides it in every range.
                if ( noFractionDigits ) {
                    df.setMaximumFractionDigits(0);
                    df.setMinimumFractionDigits(0);
                }
                
                // The abbreviation is appended with no space between number and unit.
                result = df.format(length) + (append_units == false ? "" : lengthUnitAbbreviation);
                break;

            // Composite types must be resolved by getLengthTypeToUse first, otherwise the result
            // is null.
            default:
                result = null;
        }

        return result;
    }
}
