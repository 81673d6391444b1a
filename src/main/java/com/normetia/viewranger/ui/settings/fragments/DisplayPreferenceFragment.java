/*
 * Display settings screen that adapts to the device and to whether it is opened for the map.
 * createPreferences loads the XML and checks for a magnetic field sensor to decide whether compass
 * options exist. It attaches listeners that push changes to the host activity, the map view and
 * the screen-on manager, and builds the trip scroll time and map rotation lists in code. Its last
 * step reads the "formap" argument set by newInstance and removes the group of items that mode
 * does not use.
 */
package com.normetia.viewranger.ui.settings.fragments;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.bullitt.BullittUtils;
import com.normetia.viewranger.ui.settings.BasePreferencesFragment;
import com.normetia.viewranger.utils.VRScreenOnManager;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

public class DisplayPreferenceFragment extends BasePreferencesFragment {

    /**
     * forMap is stored under "formap" and read at the end of createPreferences.
     */
    public static DisplayPreferenceFragment newInstance(boolean forMap) {
        final Bundle args = new Bundle();
        args.putBoolean("formap", forMap);
        final DisplayPreferenceFragment fragment = new DisplayPreferenceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void createPreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_display, rootKey);
        // A magnetic field sensor counts as a compass. Without one, showCompass is removed and the
        // compass rotation choice is left out.
        SensorManager s = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        boolean hasCompass = true;

        if (s.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
            hasCompass = false;
        }

        CheckBoxPreference darkModePref = (CheckBoxPreference) findPreference("NightMode");
        // Accepts every change; the cast value is not used.
        darkModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean newDarkModeChecked = (Boolean) newValue;
                return true;
            }
        });

        // remove compass hide/show preference if there is no compass hardware
        if (!hasCompass) {
            removePreference("showCompass");
        }

        if(!BullittUtils.isItLRDevice()) {
            removePreference("mapTripViewFields");
        }

        // Null-checked lookup. When the item is present, each change reapplies the orientation
        // lock, but only if the host activity is a BaseActivity that is not finishing.
        Preference deviceOrientationLockPref = (ListPreference) findPreference("deviceOrientationLock");
        if (deviceOrientationLockPref != null) {
            deviceOrientationLockPref.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Activity activity = getActivity();
                            if (activity != null && !activity.isFinishing() && activity instanceof BaseActivity) {
                                ((BaseActivity) activity).applyDeviceOrientationLock();
                            }
                            return true;
                        }
                    });
        }

        CheckBoxPreference coordinatesPref =
                (CheckBoxPreference)findPreference("showcoordinatesbar");
        coordinatesPref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Toggling the coordinates bar notifies the current map view, if one
                        // exists, that panning has finished.
                        VRMapView mapView = VRMapView.getVRMapView();
                        if ( mapView != null ) mapView.notifyPanningFinished();
                        return true;
                    }
                });

        CheckBoxPreference keepScreenOnPref = (CheckBoxPreference) findPreference("ScreenOnKey");
        keepScreenOnPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The warning toast appears only when switching on; both on and off notify the
                // screen-on manager.
                boolean newValueBool = (Boolean) newValue;
                if (newValueBool) {
                    Toast.makeText(
                        getActivity(),
                        R.string.prefs_display_screenOnForSessionWarning,
                        Toast.LENGTH_SHORT).show();
                }
                VRScreenOnManager.getInstance().contextChanged();
                return true;
            }
        });

        CheckBoxPreference keepScreenOnPrefWhenCharging = (CheckBoxPreference) findPreference("ScreenOnWhileChargingKey");
        keepScreenOnPrefWhenCharging.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The charging variant notifies the screen-on manager in the same way.
                VRScreenOnManager.getInstance().contextChanged();
                return true;
            }
        });

        // Trip scroll periods in milliseconds: 6, 15, 30, 60 and 180 minutes and 12 hours. For
        // example 15 * 60 * 1000 = 900000, and the largest, 43200000, fits in an int.
        int[] secs = new int[] { 6 * 60 * 1000, 15 * 60 * 1000, 30 * 60 * 1000,
                60 * 60 * 1000, 180 * 60 * 1000, 12 * 3600 * 1000 };
        CharSequence[] choices = new CharSequence[secs.length];
        CharSequence[] values = new CharSequence[secs.length];
        for (int i = 0; i < secs.length; i++) {
            // Labels come from timeToText; the stored values are the millisecond counts as
            // strings.
            choices[i] = DistanceFormatter.timeToText(getActivity(),
                    secs[i], false);
            values[i] = String.valueOf(secs[i]);
        }
        ListPreference tripListPref = (ListPreference) findPreference("tripscrolltime");
        tripListPref.setEntries(choices);
        tripListPref.setEntryValues(values);

        // Stored rotation values are "0" for off, "1" for GPS and "2" for compass. Without a
        // compass only "0" and "1" are offered.
        final ListPreference mapRotationPref = (ListPreference)findPreference("MapAutorotate");
        CharSequence[] newChoices;
        CharSequence[] newValues;
        if (hasCompass) {
            newChoices = new CharSequence[] {
                    getString(R.string.prefs_display_autoRotate_dont),
                    getString(R.string.prefs_display_autoRotate_gps),
                    getString(R.string.prefs_display_autoRotate_compass) };

            newValues = new CharSequence[] { "0", "1", "2" };
        } else {
            newChoices = new CharSequence[] {
                    getString(R.string.prefs_display_autoRotate_dont),
                    getString(R.string.prefs_display_autoRotate_gps) };

            newValues = new CharSequence[] { "0", "1" };
        }
        mapRotationPref.setEntries(newChoices);
        mapRotationPref.setEntryValues(newValues);
        // Defaults to false when the argument is missing. Removal comes after all the listeners
        // above have been attached, so some listeners belong to items dropped here.
        boolean forMap = getArguments().getBoolean("formap", false);
        // For the map this drops grid, coordinates, units, multitouch, charging screen-on and trip
        // scroll. Otherwise it drops the orientation lock and the session screen-on item.
        if (forMap) {
            removePreference("nationalgrid");
            removePreference("coordinates");
            removePreference("units");
            removePreference("mapmultitouch");
            removePreference("ScreenOnWhileChargingKey");
            removePreference("tripscrolltime");
        } else {
            removePreference("deviceOrientationLock");
            removePreference("ScreenOnKey");
        }
    }
}
