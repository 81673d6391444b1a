/*
 * Stateless static helpers used across the app: device and build strings, orientation detection
 * and locking, thread dispatch, HTML-to-text stripping, view and drawable setup, network status
 * checks, geometry math, keyboard control and byte conversions. Most methods stand alone, apart
 * from a few chains. disableRotation goes through getScreenOrientation, which calls
 * isDefaultOrientationPortrait. The getStateListDrawable overloads all end in the four-argument
 * form. Most network checks read system services through VRApplication.getAppContext(). Many
 * helpers catch exceptions and return a neutral value such as an empty string, false, 0 or null
 * instead of throwing.
 */
package com.normetia.viewranger.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMaps;
import com.normetia.viewranger.network.compatibility.http.HttpMapService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import rx.Observable;
import rx.functions.Func2;

public class MiscUtils {

	/**
	 * Builds "MANUFACTURER MODEL" with the manufacturer upper-cased, skipping an empty part so no
	 * stray space appears; if reading a Build field throws, whatever was appended so far is
	 * returned.
	 */
	public static String getDeviceNameDefault() {
		StringBuilder sb = new StringBuilder();
		try {
			String manufacturer = Build.MANUFACTURER;
			manufacturer = manufacturer.toUpperCase();
			final String model = Build.MODEL;
			if(manufacturer.length() > 0) {
				sb.append(manufacturer);
			}
			if(model.length() > 0) {
				if(sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(model);
			}

			return sb.toString();
		}
		catch(Exception ignored) {
			return sb.toString();
		}
	}

	public static URL rewriteUrlToHttps(URL url) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				if (url.getProtocol().equalsIgnoreCase("http")) {
					String httpsProtocolReplace = "https://";
					String httpUrlString = url.toString();
					String removedHttpProtocolUrl = httpUrlString.substring(7);
					String urlString = httpsProtocolReplace + removedHttpProtocolUrl;

					return new URL(urlString);
				}
			}
		} catch (Exception e) {

		}

		return url;
	}

	/**
	 * Reads the current configuration orientation; any failure, including a null context, yields
	 * false.
	 */
	public static boolean isInLandScape(Context c){
		boolean inLandScape = false;
		try{
			inLandScape = (c.getResources().getConfiguration()).orientation == Configuration.ORIENTATION_LANDSCAPE;
		}
		catch(Throwable t){

		}
		return inLandScape;
	}

	/**
	 * Maps length unit codes 3 to 8 to their short unit strings; any other code returns an empty
	 * string.
	 */
	public static String getLengthTypeShortDescription(Context cx, int type) {
		String res = "";
		switch (type) {
			case 3:
				res = cx .getString(R.string.units_km);
				break;
			case 4:
				res = cx .getString(R.string.units_mile);
				break;
			case 5:
				res = cx .getString(R.string.units_nauticalMile);
				break;
			case 6:
				res = cx .getString(R.string.units_metre);
				break;
			case 7:
				res = cx .getString(R.string.units_feet);
				break;
			case 8:
				res = cx .getString(R.string.units_yds);
				break;
		}
		return res;
	}

	/**
	 * Locks the activity in its current orientation and returns the locked value, which
	 * enableRotation(activity, int) can later reapply.
	 */
	public static int disableRotation(Activity activity) {
		int orientation = getScreenOrientation(activity);
		activity.setRequestedOrientation(orientation);
		return orientation;
	}

	/**
	 * SCREEN_ORIENTATION_UNSPECIFIED hands the choice of orientation back to the system, undoing a
	 * lock.
	 */
	public static void enableRotation(Activity activity) {
		enableRotation(activity, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public static void enableRotation(Activity activity, int orientation) {
		activity.setRequestedOrientation(orientation);
	}

	/**
	 * Finds the device's natural orientation by comparing the current rotation with the display's
	 * aspect. At rotation 0 or 180, a width greater than the height means natural landscape. At 90
	 * or 270, a height at least equal to the width also means natural landscape. E.g. a 1280x800
	 * display at rotation 0 returns false, while 800x1280 at rotation 0 returns true.
	 */
	public static boolean isDefaultOrientationPortrait(Activity act) {
		int screenOrientation = Surface.ROTATION_0;
		if (Build.VERSION.SDK_INT >= 8) {
			screenOrientation = act.getWindowManager().getDefaultDisplay().getRotation();
		}
		else {
			//noinspection deprecation
			screenOrientation = act.getWindowManager().getDefaultDisplay().getOrientation();
		}
		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		boolean isDefaultNormalized = metrics.widthPixels > metrics.heightPixels;
		boolean w0and180 = false;
		if((screenOrientation == Surface.ROTATION_0 || screenOrientation == Surface.ROTATION_180) && isDefaultNormalized) {
			w0and180 = true;
		}
		boolean w90and270 = false;
		if((screenOrientation == Surface.ROTATION_90 || screenOrientation == Surface.ROTATION_270) && !isDefaultNormalized) {
			w90and270 = true;
		}
		// either case means the natural orientation is landscape
		return !w0and180 && !w90and270;
	}

	/**
	 * Turns the current rotation plus the configuration orientation into an
	 * ActivityInfo.SCREEN_ORIENTATION_* value and also applies it with setRequestedOrientation, so
	 * calling it locks the screen as a side effect.
	 */
	public static int getScreenOrientation(Activity activity) {
		int orientation = activity.getResources().getConfiguration().orientation;
		int result = -99;
		int screenOrientation = Surface.ROTATION_0;
		if (Build.VERSION.SDK_INT >= 8) {
			screenOrientation = activity.getWindowManager().getDefaultDisplay().getRotation();
		} else {
			//noinspection deprecation
			screenOrientation = activity.getWindowManager().getDefaultDisplay().getOrientation();
		}
		boolean isDefaultPortrait = isDefaultOrientationPortrait(activity);
		// Natural-portrait devices: rotations 0 and 90 give plain landscape or portrait by
		// configuration, while 180 and 270 give the reverse variants; e.g. rotation 180 with
		// portrait configuration gives REVERSE_PORTRAIT.
		if (isDefaultPortrait) {
			switch (screenOrientation) {
				case Surface.ROTATION_0:
				case Surface.ROTATION_90:
					result = orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_180:
				case Surface.ROTATION_270:
					switch (orientation) {
						case Configuration.ORIENTATION_PORTRAIT:
							result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
							break;
						case Configuration.ORIENTATION_LANDSCAPE:
							result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
							break;
						default:
							result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					}
					break;
				default:
					result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		} else {
			// Natural-landscape devices: rotation 0 gives LANDSCAPE, 90 REVERSE_PORTRAIT, 180
			// REVERSE_LANDSCAPE and 270 PORTRAIT, because isDefaultPortrait is false on this
			// branch.
			switch (screenOrientation) {
				case Surface.ROTATION_0:
					result = isDefaultPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_90:
					result = isDefaultPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case Surface.ROTATION_180:
					result = isDefaultPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				case Surface.ROTATION_270:
					result = isDefaultPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				default:
					result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}
		activity.setRequestedOrientation(result);
		return result;
	}

	/**
	 * Runs r at once when called on the main thread, otherwise posts it to mHandler to run on that
	 * handler's looper; a null runnable, or a null handler off the main thread, means r never runs
	 * and no error is raised.
	 */
	public static void runOnUIThreadOrPost(Handler mHandler, Runnable r) {
		if (r == null) {
			return;
		}
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			r.run();
		} else {
			if (mHandler != null) {
				mHandler.post(r);
			}
		}
	}

	/**
	 * Strips HTML to plain text in order. First, source newlines become spaces so that only
	 * literal lowercase <br> tags produce line breaks; <br/> or <BR> are simply stripped. Next,
	 * every remaining tag is removed with a non-greedy match. Then http, https, ftp and file URLs
	 * are deleted. E.g. "a\nb<br><i>c</i>" becomes "a b\nc". Null input or any failure yields an
	 * empty string.
	 */
	public synchronized static String getTextOnlyFromHTML(String str) {
		if (str == null) {
			return "";
		}
		try {
			String textRes;
			textRes = str.replace("\n", " ");
			textRes = textRes.replace("<br>", "\n");
			textRes = textRes.replaceAll("\\<.*?>", "");

			String regex = "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
			textRes = textRes.replaceAll(regex, "");

			// Single pass over non-overlapping pairs: three consecutive newlines become two, not
			// one.
			textRes = textRes.replace("\n\n", "\n");
			return textRes;

		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Truncates to at most maxLength characters, e.g. ("abcdef", 3) gives "abc"; null passes
	 * through, and a negative maxLength makes substring throw.
	 */
	public static String stringMaxLength(String str, int maxLength) {
		if (str == null) {
			return null;
		}
		if (str.length() <= maxLength) {
			return str;
		}
		return str.substring(0, maxLength);
	}

	/**
	 * Clears backgrounds and images depth-first, children before their parent; each level catches
	 * its own exceptions, so one failing child does not stop its siblings from being cleared.
	 */
	public static void nullViewDrawablesRecursive(View v) {
		if (v == null) {
			return;
		}
		try {
			if (v instanceof ViewGroup) {
				int count = ((ViewGroup) v).getChildCount();
				for (int i = 0; i < count; i++) {
					nullViewDrawablesRecursive(((ViewGroup) v).getChildAt(i));
				}
			}

			nullViewDrawable(v);
		} catch (Exception e) {
		}
	}

	private static void nullViewDrawable(View v) {
		try {
			setBackgroundDrawable(v, null);
			if (v instanceof ImageView) {
				((ImageView) v).setImageDrawable(null);
			}
			if (v instanceof VRImageView) {
				((VRImageView) v).setImage(null);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * setBackground exists only from API 16, so older releases use the deprecated
	 * setBackgroundDrawable; a null drawable removes the background.
	 */
	@SuppressWarnings("deprecation")
	public static void setBackgroundDrawable(View _view, Drawable _drawable) {
		if (Build.VERSION.SDK_INT < 16) {
			_view.setBackgroundDrawable(_drawable);
		} else {
			_view.setBackground(_drawable);
		}
	}

	/**
	 * The argument becomes the pressed colour, layered over a fully transparent normal state.
	 */
	public static Drawable getStateListDrawable(int normalColor) {
		return getStateListDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)), normalColor);
	}

	public static Drawable getStateListDrawable(Drawable normalDrawable, int pressedColor) {
		return getStateListDrawable(normalDrawable, new ColorDrawable(pressedColor));
	}

	public static Drawable getStateListDrawable(Drawable normalDrawable, Drawable pressedDrawable) {
		return getStateListDrawable(normalDrawable, pressedDrawable, false);
	}

	/**
	 * The pressed entry is added before the wildcard entry because StateListDrawable picks the
	 * first matching entry; in the reverse order normalDrawable would always show. With
	 * includeFocus the pressed entry needs both the pressed and the focused state together, not
	 * either one.
	 */
	public static Drawable getStateListDrawable(Drawable normalDrawable, Drawable pressedDrawable, boolean includeFocus) {
		int pressedStateAttr = android.R.attr.state_pressed;
		int focusStateAttr = android.R.attr.state_focused;
		int[] pressedState;
		if (includeFocus) {
			pressedState = new int[2];
			pressedState[0] = pressedStateAttr;
			pressedState[1] = focusStateAttr;
		} else {
			pressedState = new int[1];
			pressedState[0] = pressedStateAttr;
		}
		// Both branches build the same drawable; the older branch also turns dithering off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(pressedState, pressedDrawable);
			stateListDrawable.addState(StateSet.WILD_CARD, normalDrawable);
			return stateListDrawable;
		} else {
			//noinspection deprecation
			StateListDrawable stateListDrawable = new StateListDrawable();
			stateListDrawable.addState(pressedState, pressedDrawable);
			stateListDrawable.addState(StateSet.WILD_CARD, normalDrawable);
			stateListDrawable.setDither(false);
			return stateListDrawable;
		}
	}

	/**
	 * Pressed or focused yields pressedColor; the empty final state set matches any state, so it
	 * must stay last to act as the normalColor default.
	 */
	public static ColorStateList getStateListColors(int normalColor, int pressedColor) {
		int[][] states = new int[][]{
				new int[]{android.R.attr.state_pressed},
				new int[]{android.R.attr.state_focused},
				new int[]{},
		};

		int[] colors = new int[]{
				pressedColor,
				pressedColor,
				normalColor,
		};

		ColorStateList colorList = new ColorStateList(states, colors);
		return colorList;
	}

	/**
	 * Shorter screen side in pixels, the same in portrait and landscape, e.g. 1080 for a 1080x1920
	 * display either way.
	 */
	public static int getScreenMinWidth(Context contect) {
		DisplayMetrics displayMetrics = contect.getResources().getDisplayMetrics();
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		return Math.min(width, height);
	}

	public static int getScreenCurrentWidth(Context contect) {
		DisplayMetrics displayMetrics = contect.getResources().getDisplayMetrics();
		int width = displayMetrics.widthPixels;
		return width;
	}

	public static int getScreenCurrentHeight(Context contect) {
		DisplayMetrics displayMetrics = contect.getResources().getDisplayMetrics();
		int height = displayMetrics.heightPixels;
		return height;
	}

	/**
	 * Wi-Fi counts as connected only when it is enabled and the connection info carries a
	 * non-negative network id, which is -1 when not associated; a missing service or a
	 * SecurityException yields false.
	 */
	public static boolean isWiFiConnected(Context context) {

		try {
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null && wifiManager.isWifiEnabled()) {
				WifiInfo wi = wifiManager.getConnectionInfo();

				if (wi == null) {
					return false;
				}

				return wi.getNetworkId() >= 0;
			}
		}
		catch (SecurityException ex){
			/* No permission access_wifi_state */
		}

		return false;
	}

	/**
	 * True whenever an active network exists, without checking that it is actually connected.
	 */
	public static boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) VRApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null;
	}

	public static boolean isNetworkMetered() {
		ConnectivityManager cm = (ConnectivityManager) VRApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is reported as metered, so callers take the cautious path.
		if (cm == null) {
			return true;
		}
		return cm.isActiveNetworkMetered();
	}

	public static boolean isFastNetworkConnected() {
		// Passes true, so roaming connections count as not fast.
		return isFastNetworkConnected(true);
	}

	/**
	 * Requires a connected active network, and with includeRoaming set any roaming connection
	 * counts as not fast. After those checks, Wi-Fi counts as fast. Mobile counts as fast unless
	 * its subtype is one of the listed 2G-era types. Every other network type returns false.
	 */
	public static boolean isFastNetworkConnected(boolean includeRoaming) {
		ConnectivityManager cm = (ConnectivityManager) VRApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			if (ni.isRoaming() && includeRoaming) {
				return false;
			}
			if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
				return true;
			}
			if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
				int type = ni.getSubtype();
				boolean isSlow = false;
				switch (type) {
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						isSlow = true;
						break;
					default:
						isSlow = false;
				}
				return !isSlow;
			}
		}
		return false;
	}

	/**
	 * Joins release, model and manufacturer with ", "; any failure gives an empty string.
	 */
	public static String getDeviceInfoAsString() {
		try {
			String result = Build.VERSION.RELEASE; // VERSION
			result += ", " + Build.MODEL; // MODEL
			result += ", " + Build.MANUFACTURER; // MANUFACTURER
			return result;
		}
		catch (Exception ignored) {
			return "";
		}
	}

	/**
	 * Null, empty or unparseable input all give 0, which cannot be told apart from a real zero; "
	 * 3.5 " parses to 3.5.
	 */
	public static double parseSafeDouble(String in) {
		if (in == null) {
			return 0;
		}
		try {
			return Double.parseDouble(in.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	// Screen geometry helpers, joined from android.utils.VRUtils

	/** The requested orientation, to restore later with enableRotation(activity, int) */
	public static int currentRotation(Activity activity) {
		return activity.getRequestedOrientation();
	}

	/**
	 * PNG is lossless, so the quality value of 100 has no effect on the output.
	 */
	public static byte[] bitmapToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	/** -1 for a null point */
	public static double getDistanceOfPoints(Point a, Point b) {
		return a == null || b == null ? -1 : getDistanceOfPoints(a.x, a.y, b.x, b.y);
	}

	/**
	 * Euclidean distance, e.g. (0,0) to (3,4) gives 5.
	 */
	public static double getDistanceOfPoints(double ax, double ay, double bx, double by) {
		return Math.sqrt((ax - bx) * (ax - bx) + (ay - by) * (ay - by));
	}

	/** Signed angle in radians (-pi to pi) that turns A onto B about the center */
	public static double angleBetweenPointsOnCircle(double centerx, double centery, double ax, double ay, double bx, double by) {
		final double Ax = ax - centerx, Ay = ay - centery, Bx = bx - centerx, By = by - centery;
		// atan2 of the cross and dot products of the two center-relative vectors; e.g. center
		// (0,0), A (1,0), B (0,1) gives pi/2, and swapping A and B gives -pi/2.
		return Math.atan2(Ax * By - Ay * Bx, Ax * Bx + Ay * By);
	}

	/** Side of the largest square that fits in a circle of radius r: r * sqrt(2) */
	public static double sideOfMaxSquareInCircleOfRadius(double r) {
		return Math.sqrt(2) * r;
	}

	public static void hapticFeedback(View view) {
		hapticFeedback(view, false);
	}

	/**
	 * Plays the long-press haptic pattern; with ignoreGlobalSetting the user's system haptic
	 * preference is bypassed.
	 */
	public static void hapticFeedback(View view, boolean ignoreGlobalSetting) {
		if(view == null) {
			return;
		}
		view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, ignoreGlobalSetting ? HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING : 0);
	}

	/**
	 * Diagonal in inches from the physical size of each axis, e.g. 1080x1920 at 480 dpi on both
	 * axes gives sqrt(2.25^2 + 4^2), about 4.59.
	 */
	public static double getDisplayInches(DisplayMetrics dm) {
		return Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));
	}

	/**
	 * Fills pixel size and diagonal inches from the default display; any failure returns null, so
	 * callers must check for it.
	 */
	public static HttpMapService.ScreenSpecs getScreenSpecs() {
		try {
			HttpMapService.ScreenSpecs ss = new HttpMapService.ScreenSpecs();
			Display defaultDisplay = ((WindowManager) VRApplication.getApp().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			final DisplayMetrics displayMetrics = new DisplayMetrics();
			defaultDisplay.getMetrics(displayMetrics);

			ss.widthPixels = displayMetrics.widthPixels;
			ss.heightPixels = displayMetrics.heightPixels;
			ss.inches = getDisplayInches(displayMetrics);
			return ss;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Currently does nothing beyond the null check.
	 */
	public static void prepareViewForDrawing(View view) {
		if(view == null) {
			return;
		}
	}

	public static double getHypotenuse(double x, double y) {
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * Hides the soft keyboard for the window the view is attached to, identified by its window
	 * token.
	 */
	public static void dismissKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		IBinder windowToken;

		try {
			windowToken = view.getWindowToken();
			imm.hideSoftInputFromWindow(windowToken, 0);
		}
		catch (Exception ex) {
			// view may be null or already detached
		}
	}

	/**
	 * Only an Activity has a current focus to use; other contexts do nothing, and a null focus is
	 * absorbed by the two-argument overload.
	 */
	public static void dismissKeyboard(Context context) {
		if (context instanceof Activity) {
			Activity parentActivity = (Activity) context;
			dismissKeyboard(context, parentActivity.getCurrentFocus());

		}
	}

	/**
	 * SHOW_IMPLICIT is a request the system may decline, so the keyboard is not certain to appear.
	 */
	public static void openKeyboard(Context context, EditText editText) {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Reads the stream in 1024-byte chunks until read returns -1 and returns all bytes. The stream
	 * is left open for the caller to close. An IOException yields null rather than a partial
	 * array.
	 */
	public static byte[] inputStreamToByteArray(InputStream inputStream) {
		try {
			// buffer for read and count for write
			byte[] buffer = new byte[1024];
			int read;
			ByteArrayOutputStream fileOutputSteam = new ByteArrayOutputStream();

			// read from is to buffer
			while ((read = inputStream.read(buffer)) !=- 1){
				fileOutputSteam.write(buffer, 0, read);
			}

			return fileOutputSteam.toByteArray();
		} catch(IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static rx.Observable<Boolean> hasMapsOnDevice() {
		// Zip emits only once both sources have emitted, pairing their values in order; each
		// result is true if either source reported maps.
		return rx.Observable.zip(VRApplication.getApp().getMapController().hasPremiumMaps(), SavedOnlineMaps.getInstance().hasSavedOnlineMaps(), new Func2<Boolean, Boolean, Boolean>() {
			@Override
			public Boolean call(Boolean hasPremiumMaps, Boolean hasSavedDownloads) {
				return hasPremiumMaps || hasSavedDownloads;
			}
		});
	}

	public static boolean equals(Object a, Object b) {
		// even if both are null, returns true
		return (a == b) || (a != null && a.equals(b));
	}

}
