/*
 * Reports on the device's location readiness in two forms: labelled text lines that checkGPS joins
 * into a diagnostic report, and boolean checks for hardware, permission, location mode and battery
 * saving. The text checks read the platform state as it is, while most boolean checks first
 * consult the DebugSettings force-GPS flag and, when it is set, return the answer that lets
 * location proceed. Checks that depend on Settings.Secure.LOCATION_MODE or
 * PowerManager.isPowerSaveMode are gated on the SDK level, with fallbacks for older releases.
 */
package com.normetia.viewranger.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.normetia.viewranger.settings.DebugSettings;

public class GPSCheckHelper {
    /**
     * Each of the five checks contributes one line in a fixed order, with a newline after the last
     * one as well.
     */
    public static String checkGPS(Context context) {
        return checkGPSHardware(context) + "\n" +
               checkLocationPermission(context) + "\n" +
               checkLocationMode(context) + "\n" +
               checkLocationEnabled(context) + "\n" +
                checkBatterySavingMode(context)+ "\n" ;
    }

    public static String checkGPSHardware(Context context) {
        return "Hardware  " + hasGPSHardware(context);
    }

    public static boolean hasGPSHardware(Context context)
    {
        // With force-GPS on, hardware is reported as present even on devices without the GPS
        // feature.
        if (DebugSettings.getInstance().getForceGPS())
        {
            return true;
        }

        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public static String checkLocationPermission(Context context) {
        return "Location Permission  " + (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Only the fine location permission is tested; gpsMode does not affect the result.
     */
    public static boolean checkLocationPermissionStatus(Context context,boolean gpsMode){
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

    }

    public static String checkLocationEnabled(Context context) {
        //Location Provider Availibility
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        // Asks for the best enabled provider offering fine accuracy together with bearing,
        // altitude and speed; getBestProvider may return null, which then appears in the text.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setBearingRequired(true);
        criteria.setAltitudeRequired(true);
        criteria.setSpeedRequired(true);
        String locationProvider = "LocationService Provider :"
                + locationManager.getBestProvider(criteria, true);

        return locationProvider;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static String checkBatterySavingMode(Context context) {
        // isPowerSaveMode needs API 23, so older releases report only their SDK level.
        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return "Battery Saver mode " + powerManager.isPowerSaveMode();
        } else {
            //ToDo : Need to check how to know for pre-23 versions.
            return "BatterySaver/SDK version"+ Build.VERSION.SDK_INT;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean checkBatterySavingModeStatus(Context context)
    {
        // Force-GPS reports battery saving as off, so it cannot block location use.
        if (DebugSettings.getInstance().getForceGPS())
        {
            return false;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return powerManager.isPowerSaveMode();
        } else {

            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String checkLocationMode(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // LOCATION_MODE is read from secure settings; a value outside the four known
                // modes, or a missing setting, falls through to the SDK-level line below.
                int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                if (mode == Settings.Secure.LOCATION_MODE_OFF) {
                    return "LocationMode LOCATION_MODE_OFF";
                } else if (mode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
                    return "LocationMode LOCATION_MODE_SENSORS_ONLY";
                } else if (mode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
                    return "LocationMode LOCATION_MODE_BATTERY_SAVING";
                } else if (mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                    return "LocationMode LOCATION_MODE_HIGH_ACCURACY";
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        return "LocationMode/SDK version "+Build.VERSION.SDK_INT;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean checkLocationModeEnabled(Context context)
    {
        if (DebugSettings.getInstance().getForceGPS())
        {
            return true;
        }

        // Starts as off, so only a successfully read mode other than off counts as enabled.
        int mode = Settings.Secure.LOCATION_MODE_OFF;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                // fall back to the list of allowed providers
                String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                // When the mode setting is absent, a non-empty list of allowed providers is taken
                // to mean location is on.
                return !TextUtils.isEmpty(locationProviders);
            }

            return mode != Settings.Secure.LOCATION_MODE_OFF;
        }
        else
        {
            // Before KitKat there is no location mode, so the allowed-providers string decides.
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean checkLocationModeBatterySaver(Context context)
    {
        if (DebugSettings.getInstance().getForceGPS())
        {
            return true;
        }

        int mode = Settings.Secure.LOCATION_MODE_OFF;
        // The mode is read only from KitKat up to, but not including, Pie; outside that range the
        // check passes.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.P))
        {
            try {
                mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            // assume it is fine
            	return true;
            }

            // True means the location mode is anything except battery saving, off included.
            return mode != Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
        }
        else
        {
            return true;
        }
    }
}
