package com.normetia.viewranger.android.utils;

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
import android.widget.ImageView;
import android.widget.TextView;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.net.VRHttpInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Static helpers for device info, screen orientation, drawables, parsing and geometry.
 */
public class VRUtils {

	// Regex matching URLs
	private static final String regexURL = "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
	private static Pattern urlPattern = null;
	
	/**returns Device Manufacturer (upper case) and Model*/ 
	public static String getDeviceNameDefault(){
		// Stays empty if reading the build fields throws; manufacturer "abc" and model "X1" give
		// "ABC X1", and an empty model gives "ABC" with no trailing space.
		String res = "";
		try {
			res = Build.MANUFACTURER.toUpperCase();
			String model = Build.MODEL;
			if( model.length() > 0 ) {
				if( res.length() > 0 ) {
					res += " ";
				}
				res += model;
			}
		} catch(Exception ex) {}
		return res;
	}
	
	public static byte[] bitmapToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		return byteArray;
	}

	public static boolean isInLandScape(Context context) {
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// A square screen counts as portrait, and any failure also returns false.
			return dm.widthPixels > dm.heightPixels; 
		}
		catch (Throwable t) {
			return false;
		}
	}
	
	/**
	 * Maps a length type code to its short unit label; codes not listed here give an empty string.
	 */
	public static String getLengthTypeShortDescription(Context context, int LENGTH_TYPE) {
		String description = "";
        switch (LENGTH_TYPE) {
        case 3:
        	description = context.getString(R.string.q_km);
            break;
        case 5:
        	description = context.getString(R.string.q_nm);
            break;
        case 4:
        	description = context.getString(R.string.q_mi);
            break;
        case 6:
            description = context.getString(R.string.q_m);
            break;
        case 7:
            description = context.getString(R.string.q_ft);
            break;
        case 8:
            description = context.getString(R.string.q_yds);
            break;
        default:
            break;
            
        }
        
        return description;
	}
	
	/**
	 * @param txtView textview control 
	 * @return true, if the last line of the text is ellipsised because of the size
	 */
	public static boolean textIsEllipsised(TextView txtView) {
		boolean ellipsised = false;
		Layout layout = txtView.getLayout();
		if (layout != null) {
			int lines = layout.getLineCount();
			// Only the last line is checked, and before the view has a layout the result is false.
			if (lines > 0 && layout.getEllipsisCount(lines-1)>0) {
				ellipsised = true;
			}
				
		}
		return ellipsised;
	}
	
	
	/**disable screen rotation, and return the current rotation;<br>
	 * it should be restored later */
	public static int disableRotation(Activity activity)
	{
		// getScreenOrientation has already locked the activity to this value.
		int current = VRUtils.getScreenOrientation(activity);
		activity.setRequestedOrientation(current);
		return current;
	}
	
	/**
	 * Returns the requested orientation, not the physical rotation; read it before disableRotation
	 * to restore it later with enableRotation(activity, int).
	 */
	public static int currentRotation(Activity activity)
	{
		return activity.getRequestedOrientation();
	}
	
	/**enable screen rotation, with unknown previous mode*/
	public static void enableRotation(Activity activity)
	{
		// UNSPECIFIED hands the orientation choice back to the system.
		enableRotation(activity, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	/**enable screen rotation, with to previous mode*/
	public static void enableRotation(Activity activity, int savedRotation)
	{
		activity.setRequestedOrientation(savedRotation);
	}

	/**
	 * The rotation read here is the current one. Returns false when the current rotation and
	 * aspect point to a landscape natural orientation: width greater than height at 0 or 180
	 * degrees, or height at least width at 90 or 270 degrees. For example 1280x800 at ROTATION_0
	 * gives false, and 1920x1080 at ROTATION_90 gives true.
	 */
	public static boolean isDefaultOrientationPortrait(Activity activity) {
		
		//current display rotation
		int defaultRotation;
		// Below API 8 the deprecated getOrientation is used to read the rotation.
		if(Build.VERSION.SDK_INT >= 8) {
			defaultRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		}
		else {
			defaultRotation = activity.getWindowManager().getDefaultDisplay().getOrientation();
		}
		final DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		boolean sizeIsNotTheSameSeemsLikeLandscape = (dm.widthPixels > dm.heightPixels);
		boolean defaultRotationIsLandscape = (
			(defaultRotation == Surface.ROTATION_0 || defaultRotation == Surface.ROTATION_180) 
							&&  
							sizeIsNotTheSameSeemsLikeLandscape);
		
		// rotated by 90 degrees while looking like portrait - the natural orientation is landscape as well
		boolean defaultRotationIsPortrait = 
			(defaultRotation == Surface.ROTATION_90 || defaultRotation == Surface.ROTATION_270) && !sizeIsNotTheSameSeemsLikeLandscape;
		
		boolean defaultRotationAmbiguous = !defaultRotationIsLandscape && !defaultRotationIsPortrait;
		
		return defaultRotationAmbiguous;
	}

	/**Current screen orientation as ActivityInfo.SCREEN_ORIENTATION_* value; the activity is also locked to it*/
	public static int getScreenOrientation(Activity activity) {
		
		// The reverse orientation constants only exist from API 9, so their values are written
		// directly; up to API 8 they fall back to plain landscape and portrait.
		int SCREEN_ORIENTATION_REVERSE_LANDSCAPE = 8;
		int SCREEN_ORIENTATION_REVERSE_PORTRAIT = 9;
		// reverse orientations are not available on older versions
		if (Build.VERSION.SDK_INT <= 8) {
			SCREEN_ORIENTATION_REVERSE_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			SCREEN_ORIENTATION_REVERSE_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		// Stays portrait when no branch below matches, e.g. for an undefined configuration
		// orientation.
		int result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		
		Configuration config = activity.getResources().getConfiguration();
		int currentRotation;										
		if(Build.VERSION.SDK_INT >= 8) {
			currentRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		}
		else {
			currentRotation = activity.getWindowManager().getDefaultDisplay().getOrientation();
		}
		
		boolean defaultIsPortrait = isDefaultOrientationPortrait(activity);

		//now, certainly define the rotation
		if (defaultIsPortrait) {
			// Portrait-natural devices: rotations 0 and 90 map to the forward orientations and 180
			// and 270 to the reverse ones, with the configuration choosing portrait or landscape.
			if (currentRotation == Surface.ROTATION_0 || currentRotation == Surface.ROTATION_90) {
				if (config.orientation == Configuration.ORIENTATION_PORTRAIT) 
					result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) 
					result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			else if (currentRotation == Surface.ROTATION_180 || currentRotation == Surface.ROTATION_270) {
				if (config.orientation == Configuration.ORIENTATION_PORTRAIT) 
					result = SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) 
					result = SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		} 
		else { //landscape is default
			// defaultIsPortrait is always false in this branch, so only the else arms run: 0 gives
			// landscape, 90 reverse portrait, 180 reverse landscape and 270 portrait.
			if (currentRotation == Surface.ROTATION_0) {
				if (defaultIsPortrait)
					result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				else 
					result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			else if (currentRotation == Surface.ROTATION_90) {
				if (defaultIsPortrait)
					result = SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				else
					result = SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
			else if (currentRotation == Surface.ROTATION_180) {
				if (defaultIsPortrait)
					result = SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				else
					result = SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
			else if (currentRotation == Surface.ROTATION_270) {
				if (defaultIsPortrait)
					result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				else
					result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}
		
		// Reading the orientation also locks the activity to it, which disableRotation relies on.
		activity.setRequestedOrientation(result);
		
		return result;
	}
	
	/**
	 * Splits items into consecutive groups of at most maxPerGroup. A null or empty list, or
	 * maxPerGroup below 1, gives an empty result. For example 7 items with a maximum of 3 give 3,
	 * 3, 1, and the step below turns that into 3, 2, 2.
	 */
	public static <T> List<List<T>> splitItemsInGroup(List<T> items, int maxPerGroup) {
		List<List<T>> res = new ArrayList<List<T>>();
		
		if( (items == null) || (items.isEmpty()) || (maxPerGroup < 1) ) return res;
		
		res.add(new ArrayList<T>());
		for( T item : items ) {
			// Last is full?
			List<T> lastList = res.get(res.size() - 1);
			if( lastList.size() >= maxPerGroup ) {
				// Yep - start a new group
				lastList = new ArrayList<T>();
				res.add(lastList);				
			}
			lastList.add(item);
		}
		
		// Check - we do not want to have single item in last cell
		if( maxPerGroup > 1 && res.size() > 1 && res.get(res.size() - 1).size() == 1 ) {
			List<T> prevGroup = res.get(res.size() - 2);
			T item = prevGroup.remove(prevGroup.size() - 1);
			res.get(res.size() - 1).add(0, item);
		}
		
		return res;
	}
	
	/**
	 * Runs at once on the main thread; otherwise posts to the handler. Off the main thread with a
	 * null handler, the runnable is dropped.
	 */
	public static void runOnUIThreadOrPost(Handler handler, Runnable runnable) {
		if( runnable == null ) return;
		
		if( Looper.getMainLooper().getThread() == Thread.currentThread() ) {
			runnable.run();
		} else if( handler != null ) {
			handler.post(runnable);
		}
	}
	
	/**
	 * 3,600,000 ms in an hour and 86,400,000 ms in a day.
	 */
	public static final long ONE_HOUR_MILLIS = 60L*60L*1000L;
	public static final long ONE_DAY_MILLIS = 24L*ONE_HOUR_MILLIS;
	
	synchronized public static String getTextOnlyFromHTML(String inHtml) {
		String res = "";
		try {
			if (inHtml==null) return "";
			
			res = inHtml.replaceAll("\\<.*?>","");
			res = res.replaceAll("\n", " ");
			res = res.replaceAll(regexURL, "");
								
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * max must not be negative, or substring throws; null stays null.
	 */
	public static String stringMaxLength(String in, int max) {
		
		String result = null;
		
		if( in == null ) {
			result = null;
		} else if( in.length() > max ) {
			result = in.substring(0, max);
		} else {
			result = in;
		}
		
		return result;
	}
	
	/** View.setBackgroundDrawable(null) */
	public static void nullViewDrawablesRecursive(View view) {
		// Children are cleared before their parent. Each call catches its own exceptions, so one
		// failing child does not stop its siblings.
		if( view == null ) return;
		try {
			if (view instanceof ViewGroup) {
				int childCount = ((ViewGroup) view).getChildCount();
				for (int index = 0; index < childCount; index++) {
					nullViewDrawablesRecursive(((ViewGroup) view).getChildAt(index));
				}
			}
			nullViewDrawable(view);
		} catch (Exception e) {
			// Doesn't really matter.
		}
	}

	/**View.setBackgroundDrawable(null)*/
	private static void nullViewDrawable(View view) {
		try {
			view.setBackgroundDrawable(null);
			if (view instanceof ImageView) {
				((ImageView) view).setImageDrawable(null);
			}
			if (view instanceof VRImageView) {
				((VRImageView) view).setImage(null);
			}
		} catch (Exception e) {
			
		}
	}


	/**create and return state list drawable, which has state_pressed state equal
	 * to the 'color', while base color is transparent.
	 * Same color is used both in 2.3 and in 3.x for the same effect
	 * @param color - the base color to make the state drawable for*/
	public static Drawable getStateListDrawable(int color) {
		// A fully transparent base means only the pressed state shows the color.
		return getStateListDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)), color);
	}

	
	/**
	 * create state list drawable from supplied normal drawable and active color
	 * @param normalDrawble - drawable for normal state
	 * @param focusColor - color, which will be used for the PRESSED state
	 * @return state list drawable with normal and active states
	 */
	public  static  Drawable getStateListDrawable(Drawable normalDrawble, int focusColor) {
		return getStateListDrawable(normalDrawble,new ColorDrawable(focusColor));
	}
	
	
	public static Drawable getStateListDrawable(Drawable normalDrawble, Drawable activeDrawable) {
		return getStateListDrawable(normalDrawble, activeDrawable, false);
	}
	
	@SuppressWarnings("deprecation")
	/**
	 * create state list drawable from supplied normal drawable and active drawable
	 * @param normalDrawble - drawable for normal state
	 * @param activeDrawable - drawable for active state
	 * @param addFocusedState - flag whether to add state_focused state
	 * @return state list drawable with normal and focused/active states
	 */
	public static Drawable getStateListDrawable(Drawable normalDrawble, Drawable activeDrawable, boolean addFocusedState) {
		// StateListDrawable uses the first state set that matches, so the WILD_CARD entry must be
		// added last or it would hide the active one.
		Drawable drawable;
		
		int [] activeSet;
		if (addFocusedState) {
			activeSet = new int [] {android.R.attr.state_pressed,android.R.attr.state_focused};
		}
		else {
			activeSet = new int [] {android.R.attr.state_pressed};
		}
		
		// Both branches build the same drawable, except that below API 11 dithering is also turned
		// off.
		if(Build.VERSION.SDK_INT >= 11) {
			drawable = new StateListDrawable();
			((StateListDrawable)drawable).addState(activeSet, activeDrawable);
			((StateListDrawable)drawable).addState(StateSet.WILD_CARD, normalDrawble);
		}
		else {
			drawable = new StateListDrawable();
			((StateListDrawable)drawable).addState(activeSet, activeDrawable);
			((StateListDrawable)drawable).addState(StateSet.WILD_CARD, normalDrawble);
			drawable.setDither(false);
		}
		
		return drawable;
	}
	
	/**
	 * @param normal - color for normal state of the colors
	 * @param focused - color for pressed or focused states
	 * @return colorstatelist with three states - pressed, focused and normal, 
	 * pressed and focused states are having the same colors
	 */
	public static ColorStateList getStateListColors(int normal, int focused){
		// The first matching state wins, so the empty set is the fallback and must stay last.
		ColorStateList newCSL = new ColorStateList(new int[][]{
				new int[]{android.R.attr.state_pressed},
				new int[]{android.R.attr.state_focused},
				new int[0]
			},
			new int[]{
				focused,
				focused,
				normal
			});
		return newCSL;
	}



	/**
	 * Ignores the current orientation: 1080x1920 and 1920x1080 both give 1080.
	 */
	public static int getScreenMinWidth(Context c) {
		
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		return Math.min(dm.widthPixels, dm.heightPixels);
	}
	public static int getScreenMaxWidth(Context c) {
				
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		return Math.max(dm.widthPixels, dm.heightPixels);
	}

	/**@return current screen width*/
	public static int getScreenCurrentWidth(Context c) {
				
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}
	
	/**@return current screen height*/
	public static int getScreenCurrentHeight(Context c) {
				
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}
	
	/**
	 * @param context
	 * @return null context will cause NullPointerException
	 */
	public static boolean isWiFiConnected(Context context) {
		// A network id of -1 means not connected to a configured network. A SecurityException,
		// e.g. from a missing permission, leaves the result false.
		boolean result = false;
		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wm!=null) {
				if (wm.isWifiEnabled()) {
					WifiInfo wi = wm.getConnectionInfo();
					if (wi!=null) {
						result = (wi.getNetworkId() >=0);
					}
				}
			}
		}
		catch(SecurityException e) {
			// do nothing
		}

    	return result;
			
    }

	/**Default application color - sometimes used for overlays, labels, etc.*/
	public static int getAppColor(Context c) {
		// Night mode is read from the shared document on every call, so the color follows mode
		// changes.
		return VRMapDocument.getDocument().isNightMode() ? c.getResources().getColor(R.color.vr_night_mode_text) 
				: c.getResources().getColor(R.color.vr_app_color);
	}

	private static int mNumberOfCores = -1;
	private static final Object mNumberOfCoresLock = new Object();

	/**
	 * Lazily cached; the lookup runs only while the value is -1, so a count of 0 is also kept.
	 */
	public static int getNumberOfCPUCores() {
			if (mNumberOfCores>=1)
				return mNumberOfCores;
			
			synchronized (mNumberOfCoresLock) {
				if (mNumberOfCores==-1)
					mNumberOfCores = getNumCores(); 
			}
			
			return mNumberOfCores;
	}
	
	/**
	 * Counts the entries cpu0 to cpu9 in sysfs, so "cpufreq" and "cpuidle" do not match and the
	 * count is at most 10. If the listing fails, the result is 1.
	 */
	private static int getNumCores() {
	    //Private Class to display only CPU devices in the directory listing
	    class CpuFilter implements FileFilter {
	        @Override
	        public boolean accept(File pathname) {
	            //Check if filename is "cpu", followed by a single digit number
	            if(Pattern.matches("cpu[0-9]", pathname.getName())) {
	                return true;
	            }
	            return false;
	        }      
	    }
	    
	    int result = 1;
	    try {
	        //Get directory containing CPU info
	        File dir = new File("/sys/devices/system/cpu/");
	        //Filter to only list the devices we care about
	        File[] files = dir.listFiles(new CpuFilter());
	        //Return the number of cores (virtual CPU devices)
	        result = files.length;
	    } catch(Exception e) { }
	    return result;
	}

	/**Return device OS version, model and manufacturer*/
	public static String getDeviceInfoAsString() {
		
		// For example "4.4.2, X1, abc"; an exception returns whatever was built so far.
		String res = "";
		try {
			res = Build.VERSION.RELEASE; 	// Android release value
			res += ", " + Build.MODEL;	// Android model name
			res += ", " + Build.MANUFACTURER;	// manufacturer
			
		} catch(Exception ex) {}
		return res;
	}

	/**
	 * Input is trimmed before parsing. Null, unparsable or out-of-range input gives 0, the same as
	 * a real "0": " 42 " gives 42, while "4.2" gives 0.
	 */
	public static int parseSafeInt(String in) {
		int result = 0;
		if (in != null) {
			try {
				result = Integer.parseInt(in.trim());
			} catch (Exception e) {
				// do nothing
			}
		}

		return result;
	}

	/**
	 * Null or unparsable input gives 0; "NaN" and "Infinity" parse to those values.
	 */
	public static double parseSafeDouble(String in) {
		double result = 0;
		if (in != null) {
			try {
				result = Double.parseDouble(in.trim());
			} catch (Exception e) {
				// do nothing
			}
		}

		return result;
	}

	public static void hapticFeedback(View view) {
		hapticFeedback(view,false);
	}
	
	/**Perform haptic feedback, if enabled;<br>ignores the global setting, if strongFeedback is supplied*/
	public static void hapticFeedback(View view, boolean strongFeedback) {
		if (view!=null) {
			view.performHapticFeedback(
					HapticFeedbackConstants.LONG_PRESS, 
					strongFeedback ? HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING : 0);
		}
	}

	@SuppressWarnings("deprecation")
	public static void vibrate(Context context, long timeMillis) {
		try {
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (v!=null)
				v.vibrate(timeMillis);
			
		} catch (Exception ex) {
		}
	}

    public static double getDisplayInches(final DisplayMetrics dm) {

        // Pixel counts are divided by the physical dpi of each axis: 1080x1920 at 480 dpi gives
        // 2.25 and 4.0 inches, for a diagonal of about 4.59.
        final double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        final double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        final double screenInches = Math.sqrt(x + y);

        return screenInches;
    }

	/**
	 * Returns null if the metrics cannot be read.
	 */
	public static VRHttpInterface.ScreenSpecs getScreenSpecs(Activity activity) {
		try {
			VRHttpInterface.ScreenSpecs sp = new VRHttpInterface.ScreenSpecs();
			
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			sp.widthPixels = dm.widthPixels;
			sp.heightPixels = dm.heightPixels;
			sp.inches = getDisplayInches(dm); 
			
			return sp;
		} catch (Exception e) {
			
		}
		return null;
	}

	public static double getDistanceOfPoints(Point a, Point b) {
		// Distances are never negative, so -1 marks a null point.
		return a == null || b == null ? -1 : getDistanceOfPoints(a.x, a.y, b.x, b.y);
	}
	
	public static double getDistanceOfPoints(double ax, double ay, double bx, double by) {
		
		double distance;
		final double x0 = ax;
		final double y0 = ay;
		final double x1 = bx;
		final double y1 = by;
		
		final double xdiff = x0-x1;
		final double ydiff = y0-y1;
		final double mult = xdiff*xdiff + ydiff*ydiff;
		
		distance = Math.sqrt(mult);
		
		return distance;
	}

	/**
	 * Signed angle in radians from A to B around the center, in the range -pi to pi. With the
	 * center at 0,0, A at (1,0) and B at (0,1), cross is 1 and dot is 0, giving pi/2. A point on
	 * the center gives 0.
	 */
	public static double angleBetweenPointsOnCircle(double centerx, double centery, double ax, double ay, double bx, double by) {
		
		final double Ax = ax - centerx;
		final double Ay = ay - centery;
		final double Bx = bx - centerx;
		final double By = by - centery;
		
		// return the atan2 of the cross and dot products
		final double cross = Ax*By - Ay*Bx;
		final double dot = Ax*Bx + Ay*By;
		
		return Math.atan2(cross, dot);
	}
	
	/**
	 * on 3.x versions, sets the software layer type for the view;<br>
	 * call in the zoomed/moved view prior to attaching to real view.<br>
	 * this usually is needed, when custom drawing is performed in the view,
	 * using the canvas functions. Usual drawable (bitmap, etc) objects do not need
	 * to call this.
	 * 
	 * @param view view to prepare for custom drawing - change the layer type 
	 */
	public static void prepareViewForDrawing(View view) {
		// Only API levels 11 to 13 are affected.
		if (view != null && Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 14) {
			view.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**@return hypotenuse of right-angled triangle with catets 'a' and 'b' */
	public static double getHypotenuse(double a, double b) {
		return Math.sqrt(a*a+b*b);
	}
	
	/**@return the length of the side of the max-sized square which can fit in circle of radius 'r'*/
	public static double sideOfMaxSquareInCircleOfRadius(double r) {
		// The diagonal equals the diameter 2r, so the side is 2r/sqrt(2): r = 1 gives about 1.414.
		return SQUARE2*r;
	}
	
	public static final double SQUARE2 = 1.414213562;

	/**
	 * Subclasses of TextView are recolored too; other views are left alone.
	 */
	public static void setTextColorToAllTextViews(View view, int textColor) {
		View p = view;
		if (p instanceof TextView) {
			((TextView) p).setTextColor(textColor);
		} else if (p instanceof ViewGroup) {
			ViewGroup grp = (ViewGroup) p;
			int len = grp.getChildCount();
			for (int i=0; i<len; i++) {
				setTextColorToAllTextViews(grp.getChildAt(i), textColor);
			}
		}
	}
	
	
	
}
