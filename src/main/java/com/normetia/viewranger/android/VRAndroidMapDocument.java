/*
 * Stores the map document's settings in Android SharedPreferences, spread over three stores that
 * are opened lazily. The default preferences hold most user settings, the account and profile
 * fields. A private app store holds flags, counters, trip view profiles and generic key/value
 * entries. A private map store holds the saved map scale, centre, country and online layer.
 * Getters read a key with a default, and many numeric settings are kept as text and parsed,
 * keeping the default on a parse error. A few values are pushed into superclass fields or cached
 * in memory, and the user's photo is loaded on background threads.
 */
package com.normetia.viewranger.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.normetia.util.VRColor;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMD5;
import com.normetia.viewranger.VRAccountListeners;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.map.VRMapActivity;
import com.normetia.viewranger.android.overlay.VRAndroidIcons;
import com.normetia.viewranger.android.tripview.VRTripViewProfileSettings;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class VRAndroidMapDocument extends VRMapDocument
{

	//vars
	private final String mSelectionColourKey = "selectioncolour";
	/**
	 * Each key string below is the exact name under which a setting is stored. Renaming one leaves
	 * values already saved under the old name unread, so its getter falls back to its default.
	 */
	private final String mTrackStyleKey = "trackstyle";
	private final String mTrackMarkTimeKey = "trackmarktime";
	private final String mTrackcolourKey = "trackcolour";
	private final String mRouteColourKey = "routecolour";
	private final String mRecordTrackColourKey = "recordtrackcolour";
	private final String mMapButtonTintKey = "mapbuttontint";
	private final String mBuddyOutlineColorKey = "buddyoutlinecolor";
	private final String mBuddyReportingColorKey = "buddyreportingcolor";
	private final String mEmergencyServiceActive = "EmergencyService";
	
	private final String mRouteScheduleFlatSpeed = "routeScheduleFlatSpeed";
	private final String mMinTimeWPSchedule = "minTimeWPSchedule";
	private final String mDrawLargeKey = "widelines";
	private final String mDrawBigTextKey = "bigtext";	
	private final String mFasterDrawingKey = "fasterDrawing";
	private final String mMapTripViewFieldsKey = "mapTripViewFields";
	private final String mMapTripViewFieldOneTypeKey = "mapTripViewFieldOneType";
	private final String mMapTripFieldShortcutTypeKey = "mapTripViewFieldShortcutType";
	private final String mTripViewTargetSpeedKey = "tripViewTargetSpeedKey2";
	/**
	 * The context used to open the preference stores, query system services and read resources.
	 * Every accessor depends on it, so it must be non-null.
	 */
	private Context mContext = null;
	private final String mMapTitlebarTripFieldKey = "mapTitlebarTripField"; 
	private final String mMapGestureShortcutsLeftKey = "mapGestureShortcutsLeftKey"; 
	private final String mMapGestureShortcutsRightKey = "mapGestureShortcutsRightKey"; 
	private final String mMapGestureShortcutsTopKey = "mapGestureShortcutsTopKey"; 
	private final String mGpsIntervalRequestKey = "GpsIntervalRequestKey";
	private final String mGpsAutoDisconnectKey = "GpsAutoDisconnect";
	private final String mMapDeviceOrientationKey = "mapDeviceOrientation";
	/**
	 * The three stores start null and are opened on first use by getMapPrefs, getAppPrefs and
	 * getUserPrefs. Accessors go through those getters rather than these fields, so the change
	 * listener is registered before any read.
	 */
	private SharedPreferences mMapPrefs = null;
	private SharedPreferences mAppPrefs = null;

	private SharedPreferences mUserPrefs = null;

	private final String mGPSColourKey = "gpscolour";
	private final String mHeadingVectorTime = "headingvectortime";
	private final String mGPSMode = "SettingsGPSMode";
	private final String mGPSSwitchMode = "GPSSwitchMode";
	private final String mHeadingSamplesKey = "headingsamples";
	private final String mStationarySpeedKey = "stationaryspeed";
	private final String mTrackSplitTimeKey = "tracksplittime";
	private final String mDateTrackCategoriesUpdatedKey = "DateTrackCategoriesUpdated";
	private final String mLastTrackFirstDateKey = "LastTrackFirstDate";
	private final String mPreferredAppFolderIdKey = "PreferredMainAppFolderID";
	private final String mPreferredDefaultAppFolderIdKey = "PreferredDefaultMainAppFolderID";
	private final String mPreferredMapsAppFolderIdKey = "PreferredMapsMainAppFolderID";
	private final String mLastViewrangerFolderIdKey = "LastViewrangerFolderId";
	private final String mTrackMinimumTimeKey = "trackmintime";
	private final String mTrackMinimumDistanceKey = "trackmindist";
	private final String mCoordinatesTypeKey = "coordinates";
	private final String mUnitsKey = "units";
	private final String mCacheSizeKey = "onlinemapcachesize";
	private final String mNationalGridKey = "nationalgrid";
	private final String mCustomFolderKey = "viewrangerfolder";
	private final String mGPXExportIncludeAuthorKey = "GPXExportIncludeAuthorKey";
	
	private final String mPoiWptAlarmKey = "navigationarrivalalarmon";
	private final String mXTEAlarmKey = "navigationxtealarmon";
	private final String mArrivalAlarmDistKey    = "navigationarrivalalarmdistance";
	private final String mXteAlarmDistanceKey    = "navigationxtealarmdistance";
	
	private final String mCompassKey = "showcompass";
	private final String mCompassHudKey = "showHudcompass";
	private final String mScaleBarKey = "showscalebar";
	private final String mMapMultiTouchKey = "mapmultitouch";
	private final String mBuddyOutlineKey = "drawbuddyoutline";
	private final String mSyncDownloadTracksKey = "syncdownloadtracks";
	private final String mSyncDownloadSettingsKey = "syncdownloadsettings";
	private final String mSyncUploadRoutesKey = "syncuploadroutes";

	private final String mTripScrollTime = "tripscrolltime";
	private final String mRememberOfflineKey = "onlinemapsrememberoffline";
	private final String mDisplayTileButtons = "displaytilebuttons";
	
	private final String mOnlineScaleKey = "useronlinemapscale";
	private final String mPremiumScaleKey = "userpremiummapscale";
	
	/**
	 * An in-memory copy of the night mode flag. mNightModeInSync says whether mNightMode has been
	 * loaded from, or written to, the app store, so isNightMode reads the store only once.
	 */
	private boolean mNightMode = false;
	private boolean mNightModeInSync = false;
	
	/**
	 * The cached troubleshooting log flag. Null means it has not been read yet; after the first
	 * read, isLogActive answers from this field without touching the preferences.
	 */
	private Boolean mSyncedLogActive = null;
	
	private final String mScreenOnKey = "ScreenOnKey";
	private final String mScreenOnWhileChargingKey = "ScreenOnWhileChargingKey";	
	
	//ctor
	protected VRAndroidMapDocument(Context c)
	{
		mContext = c;
	}

	/**
	 * Opened lazily, and the change listener is registered once, on first use.
	 */
	private SharedPreferences getAppPrefs()
	{
		if (mAppPrefs == null)
		{
			mAppPrefs = mContext.getSharedPreferences("VRAppPrefs",Context.MODE_PRIVATE);
			mAppPrefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
		}
		return mAppPrefs;
	}

	private SharedPreferences getMapPrefs()
	{
		if (mMapPrefs == null)
		{
			mMapPrefs = mContext.getSharedPreferences("VRMapPrefs",Context.MODE_PRIVATE);		
			mMapPrefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
		}
		return mMapPrefs;
	}
	
	/**
	 * The default shared preferences, which hold most user-facing settings plus the account name,
	 * password and profile fields. It is opened lazily like the other two stores.
	 */
	private SharedPreferences getUserPrefs()
	{
		if (mUserPrefs == null)
		{
			mUserPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			mUserPrefs.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
		}
		return mUserPrefs;
	}
	
	/**
	 * These helpers write one value and call commit(), which writes synchronously before
	 * returning. The type written must match the getter used later: reading a key with a different
	 * type than it was written with makes SharedPreferences throw ClassCastException.
	 */
	private void saveAppString(String key,String value)
	{
		SharedPreferences.Editor editor = getAppPrefs().edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	private void saveAppBoolean(String key,boolean value)
	{
		SharedPreferences.Editor editor = getAppPrefs().edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	private void saveUserLong(String key, long value)
	{
		SharedPreferences.Editor editor = getUserPrefs().edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	private void saveUserString(String key,String value)
	{
		SharedPreferences.Editor editor = getUserPrefs().edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	private void saveUserBoolean(String key, boolean value)
	{
		SharedPreferences.Editor editor = getUserPrefs().edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	private void saveUserInt(String key,int value)
	{
		SharedPreferences.Editor editor = getUserPrefs().edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	private void saveUserFloat(String key,float value)
	{
		SharedPreferences.Editor editor = getUserPrefs().edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	@Override
	public void setSWLicenseAgreed(boolean swLicenseAgreed)
	{
		// The key text includes the trailing colon and space, and the getter below must use
		// exactly the same string. The default is false, so on a fresh install the licence is
		// reported as not agreed.
		SharedPreferences prefs = getAppPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("Software License Agreed: ", swLicenseAgreed);
		editor.commit();
	}
	
	@Override
	public boolean isSWLicenseAgreed()
	{
		return getAppPrefs().getBoolean("Software License Agreed: ", false);
	}
	@Override
	public void setShowAccountReminder(boolean showReminder)
	{
		SharedPreferences prefs = getAppPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("Show Account Reminder: ", showReminder);
		editor.commit();
	}
	
	@Override
	public boolean shouldShowAccountReminder()
	{
		// Unlike the licence flag, this defaults to true, so the reminder shows until something
		// stores false.
		return getAppPrefs().getBoolean("Show Account Reminder: ", true);
	}
	
	//mark as we have set PIN before so will disregard preference sharing at this point
	private void setBuddyPINSet(boolean pinSet)
	{
       SharedPreferences prefs = getAppPrefs();
       SharedPreferences.Editor editor = prefs.edit();
       editor.putBoolean("VRBuddyPinSet",pinSet);
       editor.commit();
	}
	
	/**
	 * Only setBuddyBeaconPin sets this, through setBuddyPINSet(true). While it is false,
	 * getBuddyBeaconPin returns null whatever the beacon pin key holds.
	 */
	private boolean isBuddyPINSet()
	{
		return getAppPrefs().getBoolean("VRBuddyPinSet", false);
	}
	
	/**
	 * Joins the values with commas and no spaces, so {12, -3, 0} becomes "12,-3,0". A null array
	 * gives null and an empty array gives an empty string. deSerializeStringToIntArray reverses
	 * this.
	 */
	private String serializeIntArrayForStorage(int[] array)
	{
		String s = null;
		
		if (array != null)
		{
			StringBuffer buf = new StringBuffer();
			for(int i = 0;i < array.length;i++)
			{
				if (i > 0)
					buf.append(",");							
				buf.append(Integer.toString(array[i]));
			}
			s = buf.toString();
		}
		return s;
	}
	
	
	/**
	 * Joins like the int version, appending each element as it is. A comma inside an element will
	 * therefore be read back as a separator by deSerializeStringToStringArray.
	 */
	private String serializeStringArrayForStorage(String[] array)
	{
		String s = null;
		
		if (array != null)
		{
			StringBuffer buf = new StringBuffer();
			for(int i = 0;i < array.length;i++)
			{
				if (i > 0)
					buf.append(",");							
				buf.append(array[i]);
			}
			s = buf.toString();
		}
		return s;
	}
	
	/**
	 * Splits on commas and parses each token, so "4,8,15" gives {4, 8, 15}. StringTokenizer skips
	 * empty tokens, so "1,,2" gives {1, 2}. Null is returned for a null input, for an input with
	 * no tokens such as ",", and when any token is not a decimal int.
	 */
	private int[] deSerializeStringToIntArray(String storedArray)
	{
		int[] values = null;
		
		if (storedArray != null)
		{
			StringTokenizer st = new StringTokenizer(storedArray, ",");
			values = new int[st.countTokens()];
			if (st.hasMoreTokens())
			{
				try
				{
					for (int i = 0; i < values.length; i++)
					{
						if (st.hasMoreTokens())
							values[i] = Integer.parseInt(st.nextToken());
						else
							values[i] = 0;
					}
				}
				catch (NumberFormatException e)
				{
					values = null;	
				}
			}
			else
				values = null;			
		}
		
		return values;
	}
		
	/**
	 * Splits on commas like the int version, skipping empty tokens, so "A,,B" gives {"A", "B"}. A
	 * null input or an input without tokens gives null. The names are not trimmed.
	 */
	private String[] deSerializeStringToStringArray(String storedArray)
	{
		String[] names = null;
		
		if (storedArray != null)
		{
			StringTokenizer st = new StringTokenizer(storedArray, ",");
			names = new String[st.countTokens()];
			if (st.hasMoreTokens())
			{
				for (int i = 0; i < names.length; i++)
				{
					if (st.hasMoreTokens())
						names[i] = st.nextToken();
					else
						names[i] = "";
				}
			}
			else
				names = null;			
		}
		
		return names;
	}
	
	/**
	 * On an emulator (Build.PRODUCT "sdk" or "google_sdk") the ID is never reported as invalid. On
	 * other devices a null ID or fifteen zeros counts as invalid and sends getIMEI to the MAC
	 * fallback.
	 */
	private boolean isIMEINotValid(String imei)
	{
		final boolean isEmulator = "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT);
		return !isEmulator && (imei == null || imei.equals("000000000000000"));
	}

	@Override
	public void cleanupOnExit()
	{
       super.cleanupOnExit();
	}
	
	/**
	 * Prefers the telephony device ID. A 15-character ID is split into groups of 6, 2, 6 and 1
	 * characters, so "123456789012345" becomes "123456-78-901234-5"; any other non-empty length is
	 * returned unchanged. Otherwise the Wi-Fi MAC is formatted, returned and stored, and a
	 * previously stored MAC is the last fallback. Null, with a warning logged, means none of these
	 * produced a value.
	 */
	@Override
	public String getIMEI()
	{
		String mIMEI = null;
		String imei = null;
				
		//get IMEI number from the device
		TelephonyManager ts = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (ts != null)
		{
			imei = ts.getDeviceId();
		}
		if (!isIMEINotValid(imei))
		{
			if (imei.length() == 15)
				mIMEI = imei.substring(0, 6) + "-" + imei.substring(6, 8) + "-" + imei.substring(8, 14) + "-" + imei.substring(14, 15);
			else if (imei.length() > 0) 
				mIMEI = imei;
		}
		else
		{
			//no IMEI, try with MAC address			
			WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			if (wm != null)
			{
				WifiInfo wi = wm.getConnectionInfo();
				imei = wi.getMacAddress();
				if (imei != null)
				{
					StringBuffer formattedID = new StringBuffer();
					//we have to reformat the MAC address as per our IMEI format
					imei = imei.toLowerCase();
					
					// The MAC was lowercased above. Its colon-separated groups are now
					// concatenated, with a zero added in front of any one-character group, so
					// "A:1B:2c" becomes "0a1b2c".
					StringTokenizer st = new StringTokenizer(imei,":");
					while(st.hasMoreTokens())
					{
						String token = st.nextToken();
						if(token.length() == 1)
							formattedID.append("0");
						formattedID.append(token);						
					}
					imei = formattedID.toString();
					if (imei.length() > 0)
					{
						mIMEI = imei;

						// The formatted MAC is saved in the app store, so a later call that cannot
						// read the MAC can still return the same ID.
						SharedPreferences prefs = getAppPrefs();
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("Device MAC Address: ", imei);
						editor.commit();
					}
				}
			}
			// The stored MAC is consulted only when imei is still null at this point, for example
			// when there was no Wi-Fi manager and no device ID, or when the MAC could not be read.
			if (imei == null)
			{
				//no IMEI, use prev stored MAC				
				imei = getAppPrefs().getString("Device MAC Address: ", null);
				if (imei != null && ((imei.length() > 0)))
					mIMEI = imei;
			}
		}
		
		if (mIMEI == null)
			VRDebug.logWarning(19,"No Valid Device ID Found: " + mIMEI);
		
		return mIMEI;
	}

	@Override
	public VRColor getSelectionColour()
	{
		// The colour is stored as the decimal text of the packed ARGB int, so Color.RED is saved
		// as "-65536". Integer.decode reads it back, and on a parse error the red default is kept.
		int cInt = Color.RED;
		String cString = getUserPrefs().getString(mSelectionColourKey, String.valueOf(cInt));

		try
		{
			cInt = Integer.decode(cString);
		}
		catch(NumberFormatException nfe) { }	
		
		return new VRColor(cInt);
	}

	@Override
	public void setSelectionColour(int value)
	{
		saveUserString(mSelectionColourKey, String.valueOf(value));
	}

	/**
	 * True when bit 0x20 of the track style is set. isTrackDashed tests 0x40 on its own, so a
	 * style of 0x60 is both dotted and dashed.
	 */
	@Override
	public boolean isTrackDotted()
	{
		return 0 != (getTrackStyle() & 0x20);
	}
	
	@Override
	public boolean isTrackDashed()
	{
		return 0 != (getTrackStyle() & 0x40);
	}

	@Override
	public int getTrackStyle()
	{
		int cInt = 0;
		String cString = getUserPrefs().getString(mTrackStyleKey, String.valueOf(cInt));

		try
		{
			// The value is stored as text and read with Integer.decode, so "0x40" and "64" both
			// give 64. An unparsable value gives 0.
			cInt = Integer.decode(cString);
		}
		catch(NumberFormatException nfe) { }	
		
		return cInt;
	}
	
	@Override
	public void setTrackStyle(int value)
	{
		saveUserString(mTrackStyleKey, String.valueOf(value));
	}
	
	@Override
	public int getTrackMarkTime()
	{
		int cInt = 300000; // 5 minutes
		String cString = getUserPrefs().getString(mTrackMarkTimeKey, String.valueOf(cInt));

		try
		{
			// Integer.decode also accepts "0x" or "#" hex and treats a leading 0 as octal, so a
			// stored "010" would read as 8. The setter writes plain decimal text, which avoids
			// that case.
			cInt = Integer.decode(cString);
		}
		catch(NumberFormatException nfe) { }	
		
		return cInt;
	}
	
	@Override
	public void setTrackMarkTime(int value)
	{
		saveUserString(mTrackMarkTimeKey, String.valueOf(value));
	}
	
	/**
	 * Reads a colour written by colorToString and converts it with Draw.colorFromARGB. When
	 * nothing is stored, the decimal text of defaultValue is what gets converted. If the
	 * conversion throws NumberFormatException, the result is black.
	 */
	private int getColor(String key, int defaultValue)
	{
		int cInt = Color.BLACK;
		String cString = getUserPrefs().getString(key, String.valueOf(defaultValue));

		try
		{
			cInt = Draw.colorFromARGB(cString);			
		}
		catch(NumberFormatException nfe) { }	
		
		return cInt;
		
	}
	
	/**
	 * Pairs with getColor: colours saved here are read back through Draw.colorFromARGB. The
	 * selection and GPS colours, by contrast, use plain decimal text and Integer.decode.
	 */
	private String colorToString(int color)
	{
		return Draw.getHexARGB(color);
	}
	
	@Override
	public VRColor getTrackColour()
	{		
		int cInt = getColor(mTrackcolourKey, Color.BLACK);
		
		return new VRColor(cInt);
	}

	@Override
	public void setTrackColour(int color)
	{
		saveUserString(mTrackcolourKey, colorToString(color));
	}

	@Override
	public VRColor getRouteColour()
	{		
		int cInt = getColor(mRouteColourKey, Color.BLUE);
		return new VRColor(cInt);
	}

	@Override
	public void setRouteColour(int color)
	{
		saveUserString(mRouteColourKey, colorToString(color));
	}

	@Override
	public VRColor getRecordTrackColour()
	{		
		int cInt = getColor(mRecordTrackColourKey, Color.GREEN);
		return new VRColor(cInt);
	}

	@Override
	public void setRecordTrackColour(int color)
	{
		saveUserString(mRecordTrackColourKey, colorToString(color));
	}
	
	@Override
	public VRColor getBuddyOutlineColor()
	{
		int cInt = getColor(mBuddyOutlineColorKey, Color.BLACK);
		return new VRColor(cInt);
	}

	@Override
	public void setBuddyOutlineColor(int color)
	{
		saveUserString(mBuddyOutlineColorKey, colorToString(color));
	}
	
	@Override
	public VRColor getBuddyReportingColor()
	{
		int cInt = getColor(mBuddyReportingColorKey, Color.MAGENTA);
		return new VRColor(cInt);
	}

	@Override
	public void setBuddyReportingColor(int color)
	{
		saveUserString(mBuddyReportingColorKey, colorToString(color));
	}

	@Override
	public boolean getEmergencyServiceActive()
	{
		return getUserPrefs().getBoolean(mEmergencyServiceActive, false);
	}

	@Override
	public void setEmergencyServiceActive(boolean value)
	{
		saveUserBoolean(mEmergencyServiceActive, value);
	}
	
	/**
	 * This setting, and the minimum waypoint time below, is stored natively as a float or int
	 * rather than as text. It must be written with putFloat or putInt to be read without a
	 * ClassCastException. The default speed is 5.0.
	 */
	@Override
	public float getRouteScheduleFlatSpeed()
	{
		final float defaultSpeed = 5.0f;
		return getUserPrefs().getFloat(mRouteScheduleFlatSpeed, defaultSpeed);
	}

	@Override
	public int getMinTimeWPSchedule()
	{
		final int defaultTime = 1800000; // 30 minutes
		return getUserPrefs().getInt(mMinTimeWPSchedule, defaultTime);
	}

	@Override
	public boolean getDrawLarge()
	{
		return getUserPrefs().getBoolean(mDrawLargeKey, false);		
	}

	@Override
	public void setDrawLarge(boolean value)
	{
		saveUserBoolean(mDrawLargeKey, value);	
	}
	
	@Override
	public boolean getDrawBigText()
	{
		return getUserPrefs().getBoolean(mDrawBigTextKey, false);		
	}

	@Override
	public void setDrawBigText(boolean value)
	{
		saveUserBoolean(mDrawBigTextKey, value);	
	}	

	/**
	 * Shares its key with getDrawFast. This reader defaults to true when unset, while getDrawFast
	 * derives its default from screen density, so the two can answer differently until a value is
	 * saved.
	 */
	@Override
	public boolean getDrawFaster()
	{
		return getUserPrefs().getBoolean(mFasterDrawingKey, true);		
	}

	@Override
	public void setDrawFaster(boolean value)
	{
		saveUserBoolean(mFasterDrawingKey, value);	
	}	

	@Override
	public void setMapVisibleTripFieldsCount(int visibleFields)
	{
		saveUserInt(mMapTripViewFieldsKey, visibleFields);
	}
	
	@Override
	public int getMapVisibleTripFieldsCount()
	{
		return getUserPrefs().getInt(mMapTripViewFieldsKey, 0);	
	}

	/**
	 * Each trip field has its own key, made by appending the field number, so field 3 uses
	 * "mapTripViewFieldOneType3". -1 means no type has been saved for that field.
	 */
	@Override
	public int getMapTripViewFieldType(int fieldNo)
	{
		return getUserPrefs().getInt(mMapTripViewFieldOneTypeKey + fieldNo, -1);
	}

	@Override
	public void setMapTripViewFieldType(int fieldNo, int type)
	{
		saveUserInt(mMapTripViewFieldOneTypeKey + fieldNo, type);
	}

	/**
	 * Per-field keys are built the same way as the field types, and -1 is returned when unset.
	 */
	@Override
	public int getMapFieldShortcutType(int fieldNo)
	{
		return getUserPrefs().getInt(mMapTripFieldShortcutTypeKey + fieldNo, -1);
	}

	@Override
	public void setMapFieldShortcutType(int fieldNo, int shortcutId)
	{
		saveUserInt(mMapTripFieldShortcutTypeKey + fieldNo, shortcutId);
	}

    @Override
    public boolean getAutoRecord()
    {
        return getUserPrefs().getBoolean("autorecord2", false);
    }

    /**
     * Setters that call Analytics.logSetting report the new value after it has been committed.
     * Settings without that call are stored without any report.
     */
    @Override
    public void setAutoRecord(boolean auto_record)
    {
		SharedPreferences.Editor editor = getUserPrefs().edit();
		editor.putBoolean("autorecord2", auto_record);
		editor.commit();
        Analytics.logSetting(VRApplication.getAppContext(),"autorecord2",auto_record);
    }
	
	/**
	 * Stored natively as a float, unlike the text-encoded numbers, with a default of 4.
	 */
	@Override
	public float getTripViewTargetSpeed()
	{
		return getUserPrefs().getFloat(mTripViewTargetSpeedKey, 4);					
	}

	@Override
	public void setTripViewTargetSpeed(float speed)
	{
		saveUserFloat(mTripViewTargetSpeedKey, speed);
	}

	@Override
	public int getMapTitlebarTripField()
	{
		return getUserPrefs().getInt(mMapTitlebarTripFieldKey, -1);
	}
	
	@Override
	public void setMapTitlebarTripField(int id)
	{
		saveUserInt(mMapTitlebarTripFieldKey, id);
	}

	/**
	 * The left, right and top gesture shortcuts default to the ids 2, 1 and 6 when unset.
	 */
	@Override
	public int getMapGestureShortcutLeft()
	{
		return getUserPrefs().getInt(mMapGestureShortcutsLeftKey, 2);
	}

	@Override
	public void setMapGestureShortcutLeft(int id)
	{
		saveUserInt(mMapGestureShortcutsLeftKey, id);
	}

	@Override
	public int getMapGestureShortcutRight()
	{
		return getUserPrefs().getInt(mMapGestureShortcutsRightKey, 1);
	}

	@Override
	public void setMapGestureShortcutRight(int id)
	{
		saveUserInt(mMapGestureShortcutsRightKey, id);
	}

	@Override
	public int getMapGestureShortcutTop()
	{
		return getUserPrefs().getInt(mMapGestureShortcutsTopKey, 6);
	}

	@Override
	public void setMapGestureShortcutTop(int id)
	{
		saveUserInt(mMapGestureShortcutsTopKey, id);
	}

	@Override
	public int getGpsIntervalRequest()
	{
		return getUserPrefs().getInt(mGpsIntervalRequestKey, 60);
	}
	
	@Override
	public void setGpsIntervalRequest(int val)
	{
		saveUserInt(mGpsIntervalRequestKey, val);
	}

	@Override
	public int getGpsAutoDisconnect()
	{
		return getUserPrefs().getInt(mGpsAutoDisconnectKey, 30);
	}
	
	@Override
	public void setGpsAutoDisconnect(int val)
	{
		saveUserInt(mGpsAutoDisconnectKey, val);
		Analytics.logSetting(VRApplication.getAppContext(),mGpsAutoDisconnectKey,val);
	}

	/**
	 * Stored as an int; when unset, the value of DeviceOrientationLock.AUTO is the default.
	 * DeviceOrientationLock.getFromInt turns the stored int back into the enum.
	 */
	@Override
	public DeviceOrientationLock getMapScreenLockOrientation()
	{
		int pref = getUserPrefs().getInt(mMapDeviceOrientationKey, DeviceOrientationLock.AUTO.getValue());
		DeviceOrientationLock ret = DeviceOrientationLock.getFromInt(pref); 
		return ret;
	}

	@Override
	public int getLastRuntimeVersion()
	{
		return getUserPrefs().getInt("last_rntm_ver", 0);
	}
	
	@Override
	public void setLastRuntimeVersion(int ver)
	{
		saveUserInt("last_rntm_ver", ver);
	}
	
	@Override
	public int getTrackRecodingCategoryId()
	{
		return getUserPrefs().getInt("trackRecodingCategoryId",10);
	}
	
	@Override
	public void setTrackRecodingCategoryId(int id)
	{
		saveUserInt("trackRecodingCategoryId",id);
	}
	
	/**
	 * The stored flag, which defaults to true, is copied into the superclass field first, and the
	 * superclass answer is returned. The setter below writes only the preference; the superclass
	 * field catches up on the next call here.
	 */
	@Override
	public boolean shouldPromptForGazetteerDownload()
	{
		boolean prompt = getUserPrefs().getBoolean("promptforgazetteerdownload", true);
		super.setPromptForGazetteerDownload(prompt);
		return super.shouldPromptForGazetteerDownload();
	}
	
	@Override
	public void setPromptForGazetteerDownload(boolean prompt)
	{
		SharedPreferences.Editor editor = getUserPrefs().edit();
		editor.putBoolean("promptforgazetteerdownload", prompt);
		editor.commit();
	}
	
	@Override
	public boolean getFakeNavIsOn()
	{
		return getUserPrefs().getBoolean("fakeNavIsOn", true);
	}
	
	@Override
	public void setFakeNavIsOn(boolean value)
	{
		saveUserBoolean("fakeNavIsOn", value);
	}	
	
	/**
	 * Uses the same decimal-text storage and Integer.decode parsing as the selection colour, with
	 * red as the fallback.
	 */
	@Override
	public VRColor getGPSColor()
	{
		int cInt = Color.RED;
		String cString = getUserPrefs().getString(mGPSColourKey, String.valueOf(cInt));

		try
		{
			cInt = Integer.decode(cString);
		}
		catch(NumberFormatException nfe) { }
		return new VRColor(cInt);
	}

	@Override
	public void setGPSColor(int value)
	{
		saveUserString(mGPSColourKey, String.valueOf(value));
	}

	@Override
	public int getHeadingVectorTime()
	{
		int cInt = 300000;
		String cString = getUserPrefs().getString(mHeadingVectorTime, String.valueOf(cInt));

		try
		{
			cInt = Integer.decode(cString);
		}
		catch(NumberFormatException nfe) { }
		
		return cInt;
	}

	@Override
	public void setHeadingVectorTime(int value)
	{
		saveUserString(mHeadingVectorTime, String.valueOf(value));
	}

	@Override
	public int getGPSMode()
	{
		int cInt = 0;
		String cString = getUserPrefs().getString(mGPSMode, String.valueOf(cInt));

		try
		{
			cInt = Integer.decode(cString);
		}
		catch(NumberFormatException nfe) { }
		return cInt;
	}


	@Override
	public void setGPSMode(int value)
	{
		saveUserString(mGPSMode, String.valueOf(value));
	}

	@Override
	public int getGPSSwitchMode()
	{
		int cInt = 1;
		String cString = getUserPrefs().getString(mGPSSwitchMode, String.valueOf(cInt));

		try
		{
			cInt = Integer.decode(cString);
		}
		catch(NumberFormatException nfe) { }
		return cInt;
	}

	@Override
	public void setGPSSwitchMode(int value)
	{
		saveUserString(mGPSSwitchMode,String.valueOf(value));
	}

	@Override
	public int getGPSDirectionSampleNumber()
	{
		int cInt = 2;
		String cString = getUserPrefs().getString(mHeadingSamplesKey, String.valueOf(cInt));

		try
		{
			cInt = Integer.decode(cString);
		}
		catch(NumberFormatException nfe) { }

		return cInt;
	}

	@Override
	public void setGPSDirectionSampleNumber(int value)
	{
		saveUserString(mHeadingSamplesKey, String.valueOf(value));
	}

	/**
	 * Stored by setGPSMinimumStationarySpeed through String.valueOf, which always writes '.', so it
	 * is read with '.' first and then with the device locale's number format.
	 */
	@Override
	public double getGPSMinimumStationarySpeed()
	{
		double cValue = 1.0;
		String cString = getUserPrefs().getString(mStationarySpeedKey, String.valueOf(cValue));

		NumberFormat nf = NumberFormat.getNumberInstance(mContext.getResources().getConfiguration().locale);
		
		// The cast requires the locale's number instance to be a DecimalFormat.
		DecimalFormat df = (DecimalFormat)nf;
		try
		{
			try
			{
				// "1.5" is read directly by Double.parseDouble. "1,5" fails there and goes to the
				// locale format, which gives 1.5 under a comma-decimal locale. If the locale parse
				// throws ParseException, dots are swapped for commas and the text is parsed once
				// more. If that also fails, 1.0 is returned.
				cValue = Double.parseDouble(cString);
			}
			catch (NumberFormatException nfe)
			{
				cValue = df.parse(cString).doubleValue();
			}
		}
		catch (ParseException e)
		{
			try
			{
				cString = cString.replace(".", ",");
				cValue = df.parse(cString).doubleValue();
			}
			catch (ParseException e1) { }
		}
		return cValue;
	}

	@Override
	public void setGPSMinimumStationarySpeed(double value)
	{
		saveUserString(mStationarySpeedKey,String.valueOf(value));
	}

	@Override
	public int getTrackSplitTime()
	{
		int cInt = 60000;
		String cString = getUserPrefs().getString(mTrackSplitTimeKey, String.valueOf(cInt));

		try
		{
			cInt = Integer.decode(cString);
		}
		catch(NumberFormatException nfe) { }

		return cInt;
	}
	
	@Override
	public void setTrackSplitTime(int value)
	{
		saveUserString(mTrackSplitTimeKey, String.valueOf(value));
	}
	
	@Override
	public long getDateTrackCategoriesUpdated()
	{
		long cInt = 0;
		
		try
		{
			String cString = getUserPrefs().getString(mDateTrackCategoriesUpdatedKey, String.valueOf(0));
			// Read with Long.parseLong, which, unlike Integer.decode used elsewhere, takes no hex
			// or octal prefix. A missing or unparsable value gives 0.
			cInt = Long.parseLong(cString);
		}
		catch(NumberFormatException nfe) { }
		
		return cInt;
	}
	
	@Override
	public void setDateTrackCategoriesUpdated(long date)
	{
		saveUserString(mDateTrackCategoriesUpdatedKey, String.valueOf(date));
	}
	
	@Override
	public long getLastTrackFirstDate()
	{
		long cInt = 0;
		
		try
		{
			String cString = getUserPrefs().getString(mLastTrackFirstDateKey, String.valueOf(0));
			// Same text storage and Long.parseLong parsing as the track categories date, with 0
			// for missing or bad values.
			cInt = Long.parseLong(cString);
		}
		catch(NumberFormatException nfe) { }
		
		return cInt;
	}
	
	@Override
	public void setLastTrackFirstDate(long date)
	{
		saveUserString(mLastTrackFirstDateKey, String.valueOf(date));
	}

	@Override
	public String getPreferredMainFolderId()
	{
		return getUserPrefs().getString(mPreferredAppFolderIdKey,null);
	}

	@Override
	public String getPreferredMainDefaultFolderId()
	{
		return getUserPrefs().getString(mPreferredDefaultAppFolderIdKey, null);
	}
	
	@Override
	public void setPreferredMainDefaultFolderId(String folderId)
	{
		saveUserString(mPreferredDefaultAppFolderIdKey, folderId);
	}
	
	@Override
	public String getPreferredMainMapsFolderId()
	{
		return getUserPrefs().getString(mPreferredMapsAppFolderIdKey, null);
	}
	
	@Override
	public void setPreferredMainMapsFolderId(String folderId)
	{
		saveUserString(mPreferredMapsAppFolderIdKey, folderId);
	}
	
	@Override
	public int getTrackMinimumTime()
	{
		int cInt = 5000;
		String cString = getUserPrefs().getString(mTrackMinimumTimeKey, String.valueOf(cInt));

		try
		{
			cInt = Integer.decode(cString);
		}
		catch(NumberFormatException nfe) { }
		return cInt;
	}
	
	@Override
	public void setTrackMinimumTime(int value)
	{
		saveUserString(mTrackMinimumTimeKey, String.valueOf(value));
	}

	@Override
	public int getTrackMinimumDistance()
	{
		int cInt = 10;
		String cString = getUserPrefs().getString(mTrackMinimumDistanceKey, String.valueOf(cInt));
		try
		{
			cInt = Integer.decode(cString);
		}
		catch(NumberFormatException nfe) { }
		return cInt;
	}

	@Override
	public void setTrackMinimumDistance(int value)
	{
		saveUserString(mTrackMinimumDistanceKey, String.valueOf(value));
	}
	
	@Override
	public int getCoordinateType()
	{
		int cInt = 5;
		String cString = getUserPrefs().getString(mCoordinatesTypeKey, String.valueOf(cInt));
		try
		{
			cInt = Integer.decode(cString);
		}
		catch(NumberFormatException nfe) { }
		return cInt;
	}
	
	@Override
	public void setCoordinateType(int value)
	{
		saveUserString(mCoordinatesTypeKey, String.valueOf(value));
	}

	@Override
	public int getLengthType()
	{
		int cInt = 6;
		try
		{
			// getString sits inside the try, so a ClassCastException it throws for an int-typed
			// entry reaches the handler below. The setter always writes text, so the next save
			// replaces such an int entry with a string.
			String cString = getUserPrefs().getString(mUnitsKey, Integer.toString(cInt));
			cInt = Integer.decode(cString);
		}
		catch(NumberFormatException nfe) { }
		catch (ClassCastException cce)
		{ 
			//in case the value was stored as an integer
			cInt = getUserPrefs().getInt(mUnitsKey, cInt);
		}
		return cInt;
	}
	
	@Override
	public void setLengthType(int value)
	{
		saveUserString(mUnitsKey, String.valueOf(value));
	}

	@Override
	public int getSavedChosenMapScale()
	{
		// Map view state lives in the separate map store. -1 from the two scale getters means
		// nothing has been saved yet, and the saved centre falls back to (0, 0).
		return getMapPrefs().getInt("Map Scale: ", -1);
	}

	@Override
	public int getSavedMapScale()
	{
		return getMapPrefs().getInt("Map Zoom: ", -1);
	}

	@Override
	public VRIntegerPoint getSavedMapCentre()
	{
		SharedPreferences prefs = getMapPrefs();
		int x = prefs.getInt("Map Centre X: ", 0);
		int y = prefs.getInt("Map Centre Y: ", 0);
		
		return new VRIntegerPoint(x,y);
	}
	
	@Override
	public void setSavedChosenMapScale(int chosenScale)
	{
       SharedPreferences prefs = getMapPrefs();
       SharedPreferences.Editor editor = prefs.edit();
       editor.putInt("Map Scale: ", chosenScale);
       editor.commit();
	}
	
	@Override
	public void setSavedMapScale(int scale)
	{
       SharedPreferences prefs = getMapPrefs();
       SharedPreferences.Editor editor = prefs.edit();
       editor.putInt("Map Zoom: ", scale);
       editor.commit();
	}
	
	@Override
	public void setSavedMapCentre(int x,int y)
	{
       SharedPreferences prefs = getMapPrefs();
       SharedPreferences.Editor editor = prefs.edit();
       // X and Y go through one editor and one commit, so the store never holds a centre with only
       // one coordinate updated.
       editor.putInt("Map Centre X: ", x);
       editor.putInt("Map Centre Y: ", y);
       editor.commit();
	}
	
	@Override
	public short getCountry()
	{
       // Stored as an int and narrowed to short. -1 is returned when no country has been saved.
       return (short) getMapPrefs().getInt("Country: ", -1);
	}
	
	@Override
	public String getMapCopyright()
	{
		return getMapPrefs().getString("MapCC: ", null);
	}
	
	@Override
	public short getMapDrawFlags()
	{
       return (short) getMapPrefs().getInt("Map Draw Flags: ", 0);
	}
	
   @Override
   public void setCountry(short country)
   {
      // The change is detected against the superclass's current value before that value is
      // replaced. Only when the country really differs is it persisted, the beacon manager told,
      // the usable map list rebuilt for it and the map selection cleared. Setting the same country
      // again updates only the superclass.
      short oldCountry = super.getCountry();
	  super.setCountry(country);
	  if(country != oldCountry)
	  {
		  SharedPreferences prefs = getMapPrefs();
	      SharedPreferences.Editor editor = prefs.edit();
	      editor.putInt("Country: ", country);
	      editor.commit();
	      VRApplication.getApp().getBeaconManager().changeCountry();
	      VRApplication.getApp().getMapController().rebuildUsableMapList(country);
	      VRMapActivity.unselect();
	  }
   }

   @Override
   public void setMapCopyright(String mapCopyright)
   {
       SharedPreferences prefs = getMapPrefs();
       SharedPreferences.Editor editor = prefs.edit();
	   editor.putString("MapCC: ", mapCopyright);
	   editor.commit();
   }
   
   @Override
   public int getOnlineMapLayer()
   {
	   return getMapPrefs().getInt("Map Online Layer: ", 0);
   }

   @Override
   public void setOnlineMapLayer(int layer)
   {
       SharedPreferences prefs = getMapPrefs();
       SharedPreferences.Editor editor = prefs.edit();
       editor.putInt("Map Online Layer: ", layer);
       editor.commit();
   }
	
   @Override
   public int getOnlineMapCacheSize()
   {
	   // Online map cache size, stored as text, with 100 as the default and the fallback for
	   // unparsable text.
	   int cInt = 100;
	   String cString = getUserPrefs().getString(mCacheSizeKey, String.valueOf(cInt));
	   
	   try
	   {
		   cInt = Integer.decode(cString);
	   }
	   catch(NumberFormatException nfe) { }
	   
	   return cInt;
   }
   
   @Override
   public void setOnlineMapCacheSize(int value)
   {
	   saveUserString(mCacheSizeKey, String.valueOf(value));
   }
	
   @Override
   public short getOverrideCountryCoordType()
   {
	   String cString = getUserPrefs().getString(mNationalGridKey, "0");
	   short cInt = 0;
	   try
	   {
		   // Short.decode rejects text outside the short range, such as "40000", with
		   // NumberFormatException, so such a value reads as 0.
		   cInt = Short.decode(cString);
	   }
	   catch(NumberFormatException nfe) { }
 
	   return cInt;
   }

   @Override
   public void setOverrideCountryCoordType(short coordType)
   {
	   saveUserString(mNationalGridKey, String.valueOf(coordType));
   }
   
   @Override
   public boolean getUseOnlineMapsOffline()
   {
	   // Defaults to true; the setter also reports the change to analytics.
	   boolean online = getUserPrefs().getBoolean("onlinemapsoffline", true);
	   return online;
   }

   @Override
   public void setUseOnlineMapsOffline(boolean offline)
   {
		SharedPreferences.Editor editor = getUserPrefs().edit();
		editor.putBoolean("onlinemapsoffline", offline);
		editor.commit();
		Analytics.logSetting(VRApplication.getAppContext(),"onlinemapsoffline",offline);
   }  
   
   
   @Override
   public String getPassword()
   {
	   // The stored password and its hashed flag are pushed into the superclass, which decides
	   // what getPassword returns. With no stored password, null is passed.
	   String pwd = getUserPrefs().getString("accountpassword", null);
	   boolean isHashed = getUserPrefs().getBoolean("accountpasswordhashed", false);
	   super.setPasswordFields(pwd, isHashed);
	   return super.getPassword();
   }

   /**
    * Logged in means both the username and the stored password (plain or hashed) are non-empty.
    */
   @Override
   public boolean getUserLoggedIn()
   {
	   String uName = getUsername();
	   String uPass = getHashedPassword();
	   
	   return ((uName != null) && (uPass != null) && (uName.length() > 0) && (uPass.length() > 0));	  
   }
	
   @Override
   public void logOffUser()
   {
	  // Clears the username and password. Because this goes through setUsernameAndPassword, the
	  // profile fields are also cleared when an account name was stored before.
	  setUsernameAndPassword(null, null, false);
   }
   
   @Override
   public String getUsername()
   {
	   return getUserPrefs().getString("account", null);
   }

   @Override
   public void setUsernameAndPassword(String username, String password, boolean passwordHashed)
   {
	   // The change test ignores case and treats null as empty, so switching "abc" to "ABC" keeps
	   // the profile fields, while null to "abc" clears them. The new credentials are committed
	   // first. Only on a change are the first name, last name and photo URL then cleared and the
	   // account listeners told.
	   String newone = username;
	   if(newone == null)
		   newone = "";
	   String oldone = getUsername();
	   if(oldone == null)
		   oldone = "";
	   boolean changed = ! newone.equalsIgnoreCase(oldone);
	   SharedPreferences.Editor editor = getUserPrefs().edit();
	   editor.putString("account", username);
	   editor.putString("accountpassword", password);
	   editor.putBoolean("accountpasswordhashed", passwordHashed);
	   editor.commit();
	   if(changed)
	   {
		   clearUserInfo();
		   VRAccountListeners.getInstance().accountInfoUpdated();
	   }
   }

   private void clearUserInfo()
   { 
	   // Clearing the photo URL goes through setUserLastSyncedPhotoURL, so the local photo file is
	   // deleted when a URL had been stored.
	   setUserFirstName(null);
	   setUserLastName(null);
	   setUserLastSyncedPhotoURL(null);
   }

   @Override
   public String getUserFirstName()
   {
	   // The profile name fields default to null and are set back to null whenever the account
	   // name changes.
	   return getUserPrefs().getString("UserFirstName",null);
   }
	
   @Override
   public void setUserFirstName(String fname)
   {
       SharedPreferences.Editor editor = getUserPrefs().edit();
       editor.putString("UserFirstName", fname);
       editor.commit();
   }
   
   @Override
   public String getUserLastName()
   {
	   return getUserPrefs().getString("UserLastName",null);
   }

   @Override
   public void setUserLastName(String lname)
   {
       SharedPreferences.Editor editor = getUserPrefs().edit();
       editor.putString("UserLastName", lname);
       editor.commit();
   }

   
   @Override
   public String getUserLastSyncedPhotoURL()
   {
	   return getUserPrefs().getString("PhotoLastSyncedURL",null);
   }
   
   @Override
   public void setUserLastSyncedPhotoURL(String url)
   {
	  // The comparison ignores case and treats null as empty. When the URL really changes, the
	  // locally saved photo file for the current username is deleted after the new URL is
	  // committed.
	  String newUrl = url;
	  if(newUrl == null)
		  newUrl = "";
	  String oldUrl = getUserLastSyncedPhotoURL();		  
	  if(oldUrl == null)
		  oldUrl = "";
	  boolean changed = ! newUrl.equalsIgnoreCase(oldUrl);
	  SharedPreferences.Editor editor = getUserPrefs().edit();
	  editor.putString("PhotoLastSyncedURL", url);
      editor.commit();
	  if(changed)
	  {
 	      usersPhotoLocalDelete();
	  }
   }

   @Override
   public boolean autostartBuddyBeacon()
   {
	   // Autostart needs both the stored flag, which defaults to false, and a stored account name.
	   return ((getUserPrefs().getBoolean("beaconautostart", false)) && (getUsername() != null));
   }
   
   @Override
   public String getBuddyBeaconPin()
   {
	   // Returns null until setBuddyBeaconPin has stored a PIN through this class. After that, the
	   // stored PIN (default "0") and its hashed flag are loaded into the superclass, which
	   // supplies the returned value.
	   String buddyBeaconPin = null;
		   
	   if (isBuddyPINSet())
	   {
		   boolean isHashed = getUserPrefs().getBoolean("beaconpinhashed", false);
		   String pin = getUserPrefs().getString("beaconpin", "0");
		   super.setBuddyBeaconPin(pin, isHashed);
		   buddyBeaconPin = super.getBuddyBeaconPin();
	   }
	   return buddyBeaconPin;
   }
   
   @Override
   public boolean getBuddyBeaconPinSet()
   {
	   // True only for a non-null, non-empty PIN from getBuddyBeaconPin, so it is false before any
	   // PIN has been set.
	   String pin = getBuddyBeaconPin();
	   return ((pin != null) && (pin.length() > 0));
   }
   
   @Override
   public int getBuddyBeaconReportPeriod()
   {
	   int cInt = 600000; //10 minutes
	   String cString = getUserPrefs().getString("beaconperiod", String.valueOf(cInt));

	   try
	   {
		   cInt = Integer.decode(cString);
	   }
	   catch(NumberFormatException nfe) { }
	   
	   return cInt;
   }
	
   @Override
   public void setBuddyBeaconReportPeriod(int value)
   {
	   saveUserString("beaconperiod", String.valueOf(value));
   }

   @Override
   public boolean queueBuddyBeaconReports()
   {
	   return getUserPrefs().getBoolean("beaconqueue", true);
   }

   @Override
   public void setQueueBuddyBeaconReports(boolean value)
   {
       saveUserBoolean("beaconqueue", value);
   }

   @Override
   public void setBuddyBeaconAutostart(boolean buddyBeaconAutostart)
   {
	   SharedPreferences.Editor editor = getUserPrefs().edit();
	   editor.putBoolean("beaconautostart", buddyBeaconAutostart);
	   editor.commit();
	   Analytics.logSetting(VRApplication.getAppContext(),"beaconautostart",buddyBeaconAutostart);
   }
   
   @Override
   public boolean getBuddyBeaconAutostartSetting()
   {
	   return getUserPrefs().getBoolean("beaconautostart",false);
   }
   
   @Override
   public void setBuddyBeaconPin(String buddyBeaconPin, boolean isHashed)
   {
	   SharedPreferences.Editor editor = getUserPrefs().edit();
	   editor.putString("beaconpin", buddyBeaconPin);
	   editor.putBoolean("beaconpinhashed", isHashed);
	   editor.commit();
	   
	   // Also records that a PIN has been set, which is what lets getBuddyBeaconPin return it.
	   setBuddyPINSet(true);
   }
   
   @Override
   public boolean autoFollowRoute()
   {
	   return getUserPrefs().getBoolean("navigationautofollow", false);
   }

   @Override
   public void setAutoFollowRoute(boolean value)
   {
	   SharedPreferences.Editor editor = getUserPrefs().edit();
	   editor.putBoolean("navigationautofollow", value);
	   editor.commit();
	   Analytics.logSetting(VRApplication.getAppContext(),"navigationautofollow",value);
   }
   
   @Override
   public short getAlarmFlags()
   {
	   short flags = 0;
	   
	   // 2: cross-track alarm, 1: arrival alarm
	   if (getUserPrefs().getBoolean(mXTEAlarmKey, false))
	   {
		   flags = 2;
	   }
	   
	   // With both alarms on the result is 3; with only the arrival alarm it is 1. The cross-track
	   // part reads mXTEAlarmKey directly, while the arrival part goes through
	   // getPoiWptAlarmSetting.
	   if (getPoiWptAlarmSetting())
	   {
		   flags |= 1;
	   }
	   
	   return flags;
   }

   @Override
   public boolean getGPXExportIncludeAuthor()
   {
	   return getUserPrefs().getBoolean(mGPXExportIncludeAuthorKey,false);
   }

   @Override
   public void setGPXExportIncludeAuthor(boolean value)
   {
	   saveUserBoolean(mGPXExportIncludeAuthorKey,value);
   }

   
	@Override
	public boolean getPoiWptAlarmSetting()
	{
		return getUserPrefs().getBoolean(mPoiWptAlarmKey,false);
	}

	@Override
	public void setPoiWptAlarmSetting(boolean value)
	{
		saveUserBoolean(mPoiWptAlarmKey, value);
	}
	
	@Override
	public boolean getXTEAlarmSetting()
	{
		return getUserPrefs().getBoolean(mXTEAlarmKey,false);
	}

	@Override
	public void setXTEAlarmSetting(boolean value)
	{
		saveUserBoolean(mXTEAlarmKey, value);
	}

	@Override
	public int getArrivalAlarmDistance()
	{
		int cValue = 50;
		String cString = getUserPrefs().getString(mArrivalAlarmDistKey, String.valueOf(cValue));

		try
		{
			cValue = Integer.decode(cString);
		}
		catch(NumberFormatException nfe) { }
		
		return cValue;
	}

	@Override
	public void setArrivalAlarmDistance(int value)
	{
		saveUserString(mArrivalAlarmDistKey, String.valueOf(value));
	}

	@Override
	public String getArrivalAlarmSound()
	{
		// Defaults to the text of the system default notification sound URI when no tone is
		// stored.
		return getUserPrefs().getString("navigationarrivaltone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	}
	
	@Override
	public void setArrivalAlarmSound(String value)
	{
		saveUserString("navigationarrivaltone", value);
	}
	
	@Override
	public int getRouteMoveToNextDistance()
	{
		String cString = getUserPrefs().getString("navigationnextwptdistance", "15");
		
		int cValue = 15;
		try
		{
			// Read with Integer.decode; the default of 15 applies both when unset and when
			// unparsable.
			cValue = Integer.decode(cString);
		}
		catch(NumberFormatException nfe) { }
		
		return cValue;
	}

	@Override
	public void setRouteMoveToNextDistance(int value)
	{
		saveUserString("navigationnextwptdistance", String.valueOf(value));
	}

	@Override
	public int getNavigationArrowMethod()
	{
		// An unset or empty entry means no choice was made. Method 1 is used then, unless the
		// device has no magnetic field sensor, in which case 2. A stored value is parsed with
		// Integer.parseInt, and unparsable text gives 1, even on a device without that sensor.
		int method = 1;
		String cString = getUserPrefs().getString("navigationarrowmethod", "");
		if(cString.equals(""))
		{
			SensorManager mSensorManager = (SensorManager)(mContext.getSystemService(Context.SENSOR_SERVICE));
			if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null)
			{
				method = 2;//gps on devices without compass
			}
		}
		else
		{
			try
			{
				method = Integer.parseInt(cString);
			}
			catch(NumberFormatException nfe) { }
		}
		return method;
	}
	
	@Override
	public void setNavigationArrowMethod(int value)
	{
		saveUserString("navigationarrowmethod", String.valueOf(value));
	}
	
	@Override
	public int getXteAlarmDistance()
	{
		int cValue = 50;
		String cString = getUserPrefs().getString(mXteAlarmDistanceKey, String.valueOf(cValue));

		try
		{
			// Parsed with Integer.parseInt rather than decode, so hex text such as "0x32" is not
			// accepted here and gives the default 50.
			cValue = Integer.parseInt(cString);
		}
		catch(NumberFormatException nfe) { }
		return cValue;
	}

	@Override
	public void setXteAlarmDistance(int value)
	{
		saveUserString(mXteAlarmDistanceKey, String.valueOf(value));
	}

	@Override
	public String getXteAlarmSound()
	{
		return getUserPrefs().getString("navigationxtetone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
	}
	
	@Override
	public void setXteAlarmSound(String value)
	{
		saveUserString("navigationxtetone", value);
	}
	
	@Override
	public boolean showCompass()
	{
		return getUserPrefs().getBoolean(mCompassKey, false);
	}
	
	@Override
	public boolean showHudCompass()
	{
		return getUserPrefs().getBoolean(mCompassHudKey, false);
	}
	
	@Override
	public void setShowHudCompass(boolean value)
	{
		saveUserBoolean(mCompassHudKey, value);
        Analytics.logSetting(VRApplication.getAppContext(),mCompassHudKey,value);
	}

	@Override
	public boolean showScaleBar()
	{
		return getUserPrefs().getBoolean(mScaleBarKey, true);
	}
	
	@Override
	public void setScaleBar(boolean value)
	{
		saveUserBoolean(mScaleBarKey, value);
		Analytics.logSetting(VRApplication.getAppContext(),mScaleBarKey,value);
	}
	
	@Override
	public boolean allowMapMultiTouch()
	{
		return getUserPrefs().getBoolean(mMapMultiTouchKey, true);
	}
	
	@Override
	public void setAllowMapMultiTouch(boolean value)
	{
		saveUserBoolean(mMapMultiTouchKey, value);
        Analytics.logSetting(VRApplication.getAppContext(),mMapMultiTouchKey,value);
	}
	
	@Override
	public boolean showBuddyOutline()
	{
		return getUserPrefs().getBoolean(mBuddyOutlineKey, false);
	}
	
	@Override
	public void setShowBuddyOutline(boolean value)
	{
		saveUserBoolean(mBuddyOutlineKey, value);
	}
	
	@Override
	public boolean searchLocal()
	{
		return getUserPrefs().getBoolean("searchlocal", true);
	}
	
	@Override
	public void setSearchLocal(boolean value)
	{
		saveUserBoolean("searchlocal", value);
	}
	
	@Override
	public boolean searchServer()
	{
		return getUserPrefs().getBoolean("searchserver", false);
	}

	@Override
	public void setSearchServer(boolean value)
	{
		saveUserBoolean("searchserver", value);
	}
	
	@Override
	public boolean autoHideMapTitleBar()
	{
		return getUserPrefs().getBoolean("hidemaptitlebar",false);
	}
	
	@Override
	public String getMACBLE()
	{
		return getUserPrefs().getString("previousMAC", null);
	}
	
	@Override
	public void setMACBLE(String mac)
	{
		saveUserString("previousMAC", mac);
	}
	
	@Override
	public void tripViewProfilesLoad(List<VRTripViewProfileSettings> outProfiles)
	{
		SharedPreferences prefs = getAppPrefs();
		// Each stored list falls back to a resource default when absent: the profile count, the
		// layouts, the names and a flat list of field types holding eight entries per profile.
		int tripViewProfileCount = prefs.getInt("VRTripViewProfileCount", mContext.getResources().getInteger(R.integer.VRTripViewProfileCount));
		
		
		int[] tripViewProfileLayouts = deSerializeStringToIntArray(prefs.getString("VRTripViewProfileLayouts", mContext.getString(R.string.VRTripViewProfileLayouts)));
		int[] tripViewFieldTypes = deSerializeStringToIntArray(prefs.getString("VRTripViewProfileFieldTypes", mContext.getString(R.string.VRTripViewProfileFieldTypes)));
		
		String tripViewNames[] = deSerializeStringToStringArray(prefs.getString("VRTripViewProfileNames", mContext.getString(R.string.VRTripViewProfileNames)));
	
		// True when the names text yields no tokens. Every profile is then unnamed, and the one at
		// the resource's default navigation index gets the navigation profile name.
		boolean loadedDefautlProfiles = tripViewNames == null;

		final int defaultNavigationIndex = mContext.getResources().getInteger(R.integer.VRTripViewProfileDefaultNavigationIndex);
		
		// The count must not exceed the number of layouts, and the field types must hold at least
		// count × 8 values. Profile i copies entries i*8 to i*8+7, so profile 2 takes indexes 16
		// to 23.
		for (int i = 0;i < tripViewProfileCount;i++)
		{
			int currentProfileLayout = tripViewProfileLayouts[i];
			int[] currentProfileTypes = new int[8];
			int currentProfileTypeStartIndex = i * 8;
			System.arraycopy(tripViewFieldTypes, currentProfileTypeStartIndex, currentProfileTypes,0, 8);
			
			String name = null;
			if(tripViewNames != null && i < tripViewNames.length)
				name = tripViewNames[i];
			
			// A missing or empty name becomes the no-name text followed by a space and the 1-based
			// position, so the third profile gets that text plus " 3".
			if(name == null || name.length() <= 0)
			{
				name = mContext.getString(R.string.NO_TRIP_PROFILE_NAME) + " " + (i + 1);
				
				if (loadedDefautlProfiles && i == defaultNavigationIndex)
					name = mContext.getString(R.string.TRIP_PROFILE_NAVIGATION);
			}
			
			VRTripViewProfileSettings currentProfile = new VRTripViewProfileSettings(name, currentProfileLayout, currentProfileTypes); 
			outProfiles.add(currentProfile);
		}
	}
	
	@Override
	public void tripViewProfilesSave(List<VRTripViewProfileSettings>profiles)
	{
		// A null list saves zero profiles. Each profile's layout is stored from getNumberOfFields,
		// and its first eight field types go into a flat array at offset i*8, which the load
		// method splits back the same way. getFieldTypes must therefore have at least eight
		// entries.
		if (profiles == null)
			profiles = new Vector<VRTripViewProfileSettings>();

		int tripViewProfileCount = profiles.size();
		String tripViewNames[] = new String[tripViewProfileCount];
		
		int[] tripViewProfileLayouts = new int[tripViewProfileCount];
		int[] tripViewProfileFieldTypes = new int[tripViewProfileCount * 8];
		
		for (int i = 0;i < tripViewProfileCount;i++)
		{
			VRTripViewProfileSettings currentProfile = profiles.get(i);
			tripViewNames[i] = currentProfile.getName();
			tripViewProfileLayouts[i] = currentProfile.getNumberOfFields();
			int currentProfileTypeStartIndex = i * 8;
			System.arraycopy(currentProfile.getFieldTypes(), 0, tripViewProfileFieldTypes, currentProfileTypeStartIndex, 8);
		}
		
		String tripViewProfileLayoutsString = serializeIntArrayForStorage(tripViewProfileLayouts);
		String tripViweProfileFieldTypesString = serializeIntArrayForStorage(tripViewProfileFieldTypes);
		// Loading splits names on commas and skips empty pieces. Names must be non-empty and
		// comma-free to stay matched to their profiles.
		String tripViewNamesString = serializeStringArrayForStorage(tripViewNames);
			
		// All four keys are written in one commit, so the count, names, layouts and types stay
		// aligned with each other.
		SharedPreferences.Editor editor = getAppPrefs().edit();
		editor.putInt("VRTripViewProfileCount", tripViewProfileCount);
		editor.putString("VRTripViewProfileNames", tripViewNamesString);		
		editor.putString("VRTripViewProfileLayouts", tripViewProfileLayoutsString);
		editor.putString("VRTripViewProfileFieldTypes", tripViweProfileFieldTypesString);
		editor.commit();
	}
	
	@Override
	public double getMaximumRecordedGPSSpeed()
	{
		// Kept as a float, so the double given to the setter loses precision on the round trip.
		// 0.0 means no speed has been recorded.
		float maxSpeed = getAppPrefs().getFloat("VRRecordedMaxSpeed_", 0.0f);
		return maxSpeed;		
	}
	
	@Override
	public void setMaximumRecordedGPSSpeed(double speed)
	{
		SharedPreferences.Editor editor = getAppPrefs().edit();
		editor.putFloat("VRRecordedMaxSpeed_", (float)speed);
		editor.commit();
	}
	
	@Override
	public long getLastServerSyncTime(boolean withTracks)
	{
		SharedPreferences prefs = getAppPrefs();
		long syncTime = prefs.getLong("VRLastSyncTime", 0);

		if (withTracks)
		{
			// With tracks, the earlier of the general and track sync times is returned, so 5000
			// and 3000 give 3000. If tracks were never synced, their time is 0 and so is the
			// result.
			syncTime = Math.min(syncTime, prefs.getLong("VRLastServerTrackSyncTime", 0));
		}
		return syncTime;
	}

	@Override
	public void setLastServerSyncTime(long time, boolean withTracks)
	{
		SharedPreferences.Editor editor = getAppPrefs().edit();
		editor.putLong("VRLastSyncTime", time);
		// A sync without tracks moves only the general time, which is why the track time can lag
		// behind it.
		if (withTracks)
		{
			editor.putLong("VRLastServerTrackSyncTime", time);
		}
		editor.commit();
	}
	
	@Override
	public boolean syncDownloadTracks()
	{
		return getUserPrefs().getBoolean(mSyncDownloadTracksKey, false);
	}

	@Override
	public void setSyncDownloadTracks(boolean value)
	{
		saveUserBoolean(mSyncDownloadTracksKey, value);
		Analytics.logSetting(VRApplication.getAppContext(),mSyncDownloadTracksKey,value);
	}
	
	@Override
	public boolean syncDownloadSettings()
	{
		return getUserPrefs().getBoolean(mSyncDownloadSettingsKey, true);
	}
	
	@Override
	public void setSyncDownloadSettings(boolean value)
	{
		saveUserBoolean(mSyncDownloadSettingsKey, value);
		Analytics.logSetting(VRApplication.getAppContext(),mSyncDownloadSettingsKey,value);
	}
	
	@Override
	public boolean syncUploadRoutes()
	{
		return getUserPrefs().getBoolean(mSyncUploadRoutesKey, false);
	}
	
	@Override
	public void setSyncUploadRoutes(boolean value)
	{
		saveUserBoolean(mSyncUploadRoutesKey, value);
		Analytics.logSetting(VRApplication.getAppContext(),mSyncUploadRoutesKey,value);
	}
	
	@Override
	public int getTripViewScrollTimeWindow()
	{
		int cInt = 900000;//15minutes
		String cString = getUserPrefs().getString(mTripScrollTime, String.valueOf(cInt));
		try
		{
			cInt = Integer.decode(cString);
		}
		catch(NumberFormatException nfe) { }
		
		return cInt;
	}
	
	@Override
	public void setTripViewScrollTimeWindow(int value)
	{
		saveUserString(mTripScrollTime, String.valueOf(value));
	}
	
	@Override
	public boolean rememberOnlineMapsOffline()
	{
		return getUserPrefs().getBoolean(mRememberOfflineKey, false);
	}
	
	@Override
	public void setRememberOnlineMapsOffline(boolean value)
	{
		saveUserBoolean(mRememberOfflineKey, value);
	}
	
	@Override
	public int getDisplayTileButtons()
	{
		return getUserPrefs().getInt(mDisplayTileButtons, 0);
	}
	
	@Override
	public void setDisplayTileButtons(int value)
	{
		saveUserInt(mDisplayTileButtons,value);
		Analytics.logSetting(VRApplication.getAppContext(),mDisplayTileButtons,value);
	}
	
	@Override
	public double getUserOnlineMapScaleCorrection()
	{
		double cScale = 1.0;
		String cString = getUserPrefs().getString(mOnlineScaleKey, String.valueOf(cScale));
		
		try
		{
			// Stored through String.valueOf(double) and read with Double.parseDouble, both
			// independent of locale. Unparsable text gives 1.0.
			cScale = Double.parseDouble(cString);
		}
		catch (NumberFormatException e) { }
		
		return cScale;
	}
	
	@Override
	public void setUserOnlineMapScaleCorrection(double value)
	{
		saveUserString(mOnlineScaleKey, String.valueOf(value));		
	}
	
	@Override
	public double getUserPremiumMapScaleCorrection()
	{
		double cScale = 1.0;
		String cString = getUserPrefs().getString(mPremiumScaleKey, String.valueOf(cScale));
		
		try
		{
			// Same locale-independent text storage as the online scale correction, with 1.0 as the
			// fallback.
			cScale = Double.parseDouble(cString);

		}
		catch (NumberFormatException e) { }
		
		return cScale;		
	}
	
	@Override
	public void setUserPremiumMapScaleCorrection(double value)
	{
		saveUserString(mPremiumScaleKey, String.valueOf(value));	
	}
	
	private String getUsersLocalIconName()
	{
		String s = null;
		String username = getUsername();
		if(username != null)
		{
			try
			{
				// The file name is the MD5 of the MD5 of the username, plus ".png", so each
				// account maps to its own file. With no username, or if hashing throws, the name
				// is null.
				s = VRMD5.getMD5(VRMD5.getMD5(username)) + ".png";
			}
			catch(Exception e) { }	
		}
		return s;
	}
	
	private void usersPhotoLocalDelete()
	{
		VRAndroidIcons.deleteIcon(getUsersLocalIconName());
	}
	
	public void getUsersPhoto(final int thumbnailSize,final VRBitmapCache bitmapCache,final VRBitmapCache.BitmapPromise getter)
	{
		// Runs on a new thread, and the getter is called from that thread or from the download
		// thread it starts, never from the caller's. A bitmap found for the local path is
		// delivered directly; otherwise the download path is taken. Options are created only for a
		// positive thumbnailSize and passed along with it.
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				BitmapFactory.Options options = null;
				if(thumbnailSize > 0)
				{
					options = new BitmapFactory.Options();
				}
				
				String localPath = VRAndroidIcons.fullPathForIconName(getUsersLocalIconName());
				if(localPath == null)
				{
					// A null local path ends the request at once with a null bitmap, without
					// trying a download.
					getter.gotBitmapInBackground(null);
				}
				else
				{
					Bitmap localy_saved_image = bitmapCache.getBitmapWithAbsolutePath(localPath, true, options, thumbnailSize);
					if(localy_saved_image != null)
					{
						getter.gotBitmapInBackground(localy_saved_image);
					}
					else
					{
						usersPhotoLocalDownload(thumbnailSize, bitmapCache, getter);
					}
				}
			}
		});
		t.start();
	}
	
	public void usersPhotoLocalDownload(final int thumbnailSize,final VRBitmapCache bitmapCache,final VRBitmapCache.BitmapPromise getter)
	{
		final String url = getUserLastSyncedPhotoURL();
		final String iconName = getUsersLocalIconName();
		// Downloads only when both the photo URL and the icon name are non-empty. The icon is
		// saved under the local name and then loaded through the bitmap cache on the worker
		// thread. Without a URL or a name, the getter, if any, gets null at once on the calling
		// thread.
		if( url != null && url.length() != 0 && iconName != null && iconName.length() != 0)
		{
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					VRAndroidIcons.downloadAndSaveIcon(iconName, url);
					String localPath = VRAndroidIcons.fullPathForIconName(iconName);
					if(localPath != null)
					{
						BitmapFactory.Options options = null;
						if(thumbnailSize > 0)
						{
							options = new BitmapFactory.Options();
						}
						
						Bitmap bmp = bitmapCache.getBitmapWithAbsolutePath(localPath, true, options, thumbnailSize);
						if(getter != null)
						{
							getter.gotBitmapInBackground(bmp);
						}						
					}
				}
			});
			t.start();
		}
		else
		{
			if(getter != null)
			{
				getter.gotBitmapInBackground(null);
			}
		}
	}
	
	@Override
	public void persistGeneralPref(final String prefName, final String value)
	{
		SharedPreferences prefs = getAppPrefs();
	    SharedPreferences.Editor editor = prefs.edit();
	    // A null value removes the key instead of storing it, so getGeneralPref then returns null
	    // for it.
	    if (value == null)
	    	editor.remove(prefName);
	    else
	    	editor.putString(prefName, value);
	    editor.commit();
	}
	
	@Override
	public String getGeneralPref(final String prefName)
	{
		return getAppPrefs().getString(prefName, null);
	}
	
	@Override
	public long getTimesAppRun()
	{
		return getAppPrefs().getLong("TimesAppRun", 0);
	}
	
	@Override
	public void setTimesAppRun(long times)
	{
		SharedPreferences prefs = getAppPrefs();
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putLong("TimesAppRun", times);
	    editor.commit();
	}
	
	@Override
	public long getInstallationDate()
	{
		return getAppPrefs().getLong("InstallationDate", 0);
	}
	
	@Override
	public void setInstallationDate(long date)
	{
		SharedPreferences prefs = getAppPrefs();
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putLong("InstallationDate", date);
	    editor.commit();
	}
	
	@Override
	public long getRatingPromptTimesAppRun()
	{
		return getAppPrefs().getLong("RatingPromptTimesAppRun", 0);
	}
	
	@Override
	public void setRatingPromptTimesAppRun(long times)
	{
		SharedPreferences prefs = getAppPrefs();
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putLong("RatingPromptTimesAppRun", times);
	    editor.commit();
	}
	
	@Override
	public long getRatingPromptInstallationDate()
	{
		return getAppPrefs().getLong("RatingPromptInstallationDate", 0);
	}
	
	@Override
	public void setRatingPromptInstallationDate(long date)
	{
		SharedPreferences prefs = getAppPrefs();
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putLong("RatingPromptInstallationDate", date);
	    editor.commit();
	}

	@Override
	public boolean getRatingPromptShown()
	{
		return getAppPrefs().getBoolean("RatingPromptShown", false);
	}
	
	@Override
	public void setRatingPromptShown(boolean value)
	{
		SharedPreferences prefs = getAppPrefs();
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putBoolean("RatingPromptShown", value);
	    editor.commit();
	}

	@Override
	public boolean getAnalyticsEnabled()
	{
		// Kept in the app store through the generic boolean helpers, and enabled when unset.
		return getBooleanForKey("AnalyticsEnabled", true);
	}

	@Override
	public void setAnalyticsEnabled(boolean val)
	{
		saveBooleanForKey("AnalyticsEnabled",val);
	}

	@Override
	public boolean isNightMode()
	{
		// Reads the store only on the first call. After that, or after setNightMode, the cached
		// value is returned.
		if (!mNightModeInSync)
		{
			mNightMode = getAppPrefs().getBoolean("NightMode", false);
			mNightModeInSync = true; 
		}
		return mNightMode;
	}
	
	@Override
	public void setNightMode(boolean value)
	{
		mNightMode = value;
		// Marks the cache as in sync, so later isNightMode calls return this value without reading
		// the store.
		mNightModeInSync = true;
		SharedPreferences prefs = getAppPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("NightMode", value);
		editor.commit();
		Analytics.logSetting(VRApplication.getAppContext(),"NightMode",value);
	}
	
	@Override
	public boolean getGpsSingleFix()
	{
		return getUserPrefs().getBoolean("GPSSingleFix", false);
	}
	
	@Override
	public void setGpsSingleFix(boolean value)
	{
		saveUserBoolean("GPSSingleFix", value);
		Analytics.logSetting(VRApplication.getAppContext(),"GPSSingleFix",value);
	}
	
	@Override
	public boolean getMapAutorotate()
	{
		return getUserPrefs().getBoolean("MapAutorotate", false);
	}
	
	@Override
	public void setMapAutorotate(boolean value)
	{
		saveUserBoolean("MapAutorotate", value);
		Analytics.logSetting(VRApplication.getAppContext(),"MapAutorotate",value);
	}
	
	@Override
	public boolean getMapShowZoomButtons()
	{
		return true;
	}

	@Override
	public boolean getScaleIsLocked()
	{
		return getUserPrefs().getBoolean("ScaleIsLocked", false);
	}
	@Override
	public void setScaleIsLocked(boolean value)
	{
		saveUserBoolean("ScaleIsLocked", value);
		Analytics.logSetting(VRApplication.getAppContext(),"ScaleIsLocked",value);
	}
	
	@Override
	public boolean getDrawFast()
	{	
		// When unset, faster drawing defaults to on for screens where one dp is more than 1.2
		// pixels. This shares its key with getDrawFaster.
		return getUserPrefs().getBoolean(mFasterDrawingKey, Draw.dpToPixelF(1) > 1.2f);
	}

	@Override
	public boolean getCrashReportsAutoSend()
	{
		return getUserPrefs().getBoolean("sendVRCrashReports",false);
	}
	
	@Override
	public void setCrashReportsAutoSend(boolean value)
	{
		saveUserBoolean("sendVRCrashReports", value);
	}

	@Override
	public boolean getRecordingTrack()
	{
		boolean res = getUserPrefs().getBoolean("recordingTrack", false);
		return res;
	}

	@Override
	public void setRecordingATrack(boolean value)
	{
		SharedPreferences prefs = getUserPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("recordingTrack", value);
		editor.commit();

		// Turning recording on also saves the current system session id. Turning it off leaves the
		// last saved id in place.
		if (value)
			saveSystemSessionId();
	}

	@Override
	public boolean getBuddyBeaconActive()
	{
		boolean res = getUserPrefs().getBoolean("buddyBeaconActive", false);
		return res;
	}

	@Override
	public void setBuddyBeaconActive(boolean value)
	{
		SharedPreferences prefs = getUserPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("buddyBeaconActive", value);
		editor.commit();
		Analytics.logSetting(VRApplication.getAppContext(),"buddyBeaconActive",value);

		// Beacon activation saves the session id under the same key as recording, so the key holds
		// the session of whichever of the two was switched on last.
		if (value)
			saveSystemSessionId();
	}

	@Override
	public boolean getRecordingWithAutoSplit()
	{
		return getUserPrefs().getBoolean("recordingWithAutoSplit",false);
	}

	@Override
	public void setRecordingWithAutoSplit(boolean value)
	{
		SharedPreferences prefs = getUserPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("recordingWithAutoSplit", value);
		editor.commit();
		Analytics.logSetting(VRApplication.getAppContext(),"recordingTrack",value);
	}

	public void saveSystemSessionId()
	{
		SharedPreferences prefs = getUserPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		// Stores the current VRSystemSession id in the default store; this is called when
		// recording or the beacon is switched on.
		editor.putLong("lastSystemSessionId", VRSystemSession.getCurrentSessionId());
		editor.commit();
	}

	@Override
	public void setLogActive(boolean value)
	{
		saveUserBoolean("troubleshootLogActive", value);
		// Writes through to the store and refreshes the cache, so isLogActive sees the new value
		// at once.
		mSyncedLogActive = new Boolean(value);
	}

	@Override
	public boolean isLogActive()
	{
		boolean active = false;

		if(mSyncedLogActive != null)
		{
			active = mSyncedLogActive;
		}
		else
		{
			boolean res = getUserPrefs().getBoolean("troubleshootLogActive", false);
			mSyncedLogActive = new Boolean(res);
			active = res;
		}

		return active;
	}

	@Override
	public void setExceptionCausedCrash(boolean value)
	{
		SharedPreferences.Editor editor = getUserPrefs().edit();
		editor.putBoolean("exceptionCausedCrash", value);
		editor.commit();
	}

	@Override
	public boolean didExceptionCausedCrash()
	{
		return getUserPrefs().getBoolean("exceptionCausedCrash", false);
	}

	@Override
	public void setMapPromptDontShowAgain(boolean value)
	{
		SharedPreferences.Editor editor = getUserPrefs().edit();
		editor.putBoolean("mapPromptDontShowAgain", value);
		editor.commit();
	}

	@Override
	public boolean getMapPromptDontShowAgain()
	{
		return getUserPrefs().getBoolean("mapPromptDontShowAgain", false);
	}

	@Override
	public VRColor getGPSInvalidColor()
	{
		return new VRColor(0xFF888888);
	}

	@Override
	public void disconnectGPSIfNotNeeded()
	{
		// Asks the GPS holder to disconnect only when isGPSNeeded finds no beacon reporting,
		// navigation or recording in progress.
		if (!isGPSNeeded())
		{
			VRApplication.getApp().getGPSHolder().requestDisconnect();
		}
	}

	@Override
	public boolean isGPSNeeded()
	{
		// True while any one of beacon position reporting, navigation or track recording is
		// active.
		VRApplication app = VRApplication.getApp();
		boolean beaconReporting = app.getBeaconManager().isReportingPosition();
		boolean navigating = VRNavigator.getInstance().isNavigating();
		boolean recording = false;
		VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
		if(rc != null)//do not create controller
			recording = rc.isRecording();
		return  beaconReporting || navigating || recording;
	}

	@Override
	public int getScreenOn()
	{
		return getUserPrefs().getInt(mScreenOnKey, 0);
	}

	@Override
	public void setScreenOn(int val)
	{
		saveUserInt(mScreenOnKey, val);
	}

	@Override
	public boolean getScreenOnWhileCharging()
	{
		return getUserPrefs().getBoolean(mScreenOnWhileChargingKey, false);
	}

	@Override
	public void setScreenOnWhileCharging(boolean val)
	{
		saveUserBoolean(mScreenOnWhileChargingKey, val);
	}

	@Override
	public String getStringForKey(String key, String defaultValue)
	{
		// The generic string and boolean accessors use the app store, while the long accessors
		// below use the default store. A null key reads as null here and as the given default for
		// booleans and longs; writes with a null key are ignored.
		return key == null ? null : getAppPrefs().getString(key, defaultValue);
	}

	@Override
	public void saveStringForKey(String key, String value)
	{
		if (key != null) {
			saveAppString(key, value);
		}
	}

	@Override
	public boolean getBooleanForKey(String key, boolean defaultValue)
	{
		return key != null ? getAppPrefs().getBoolean(key, defaultValue) : defaultValue;
	}

	@Override
	public void saveBooleanForKey(String key, boolean value)
	{
		if(key != null) {
			saveAppBoolean(key, value);

		}
	}

	@Override
	public void saveLongForKey(String key, long value)
	{
		if (key != null)
		{
			saveUserLong(key, value);
		}
	}

	@Override
	public long getLongForKey(String key, long defaultValue)
	{
		return key != null ? getUserPrefs().getLong(key, defaultValue) : defaultValue;
	}

	private final String mUserBirthKey = "userBirthKey";
	@Override
	public Date getUserBirth()
	{
		Date date = null;
		// The birth date is kept as "dd-MM-yyyy" text in the app store, for example "07-03-1990".
		// Parsing uses the default locale and time zone, and text that cannot be parsed gives
		// null.
		String time = getStringForKey(mUserBirthKey, null);
		if (time != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
			try {
				date = sdf.parse(time);
			} catch (ParseException e) {
				// Nothing, so null will be retained
			}
		}
		return date;
	}

	@Override
	public void setUserBirth(Date value)
	{
		// A null date is ignored, so any stored birth date is kept.
		if (value != null) {
			saveStringForKey(mUserBirthKey, new SimpleDateFormat("dd-MM-yyyy").format(value));
		}
	}

	private final String mUserGenderKey = "userGenderKey";

	@Override
	public int getUserGender()
	{
		// -1 when no gender has been stored; the value is kept natively as an int in the default
		// store.
		int value = getUserPrefs().getInt(mUserGenderKey, -1);
		return value;
	}

	@Override
	public void setUserGender(int value)
	{
		saveUserInt(mUserGenderKey, value);
	}
}
