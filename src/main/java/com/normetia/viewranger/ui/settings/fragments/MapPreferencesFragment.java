/*
 * Builds the map settings screen. It checks the online cache size the user types, opens the
 * clear-cache dialogs, and fills two magnification lists with percentage labels and decimal factor
 * values. Changing the online magnification stores the value itself, then fits the map back to the
 * area that was visible before the change.
 */
package com.normetia.viewranger.ui.settings.fragments;

import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.settings.BasePreferencesFragment;
import com.normetia.viewranger.ui.settings.dialogs.ClearCacheDialogs;

public class MapPreferencesFragment extends BasePreferencesFragment {

	public static MapPreferencesFragment newInstance() {
		Bundle args = new Bundle();
		MapPreferencesFragment fragment = new MapPreferencesFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void createPreferences(Bundle savedInstanceState, String s) {
		// The root key s is passed through, so the screen can open at a nested key when one is
		// given.
		setPreferencesFromResource(R.xml.preferences_map, s);

		final EditTextPreference offlineCacheSizePreference = (EditTextPreference) findPreference("onlinemapcachesize");
		offlineCacheSizePreference.setSummary(String.valueOf(UserSettings.getInstance().getOnlineMapCacheSize()) + "\n" + getString(R.string.prefs_maps_cacheSize_desc));
		offlineCacheSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Starting at -1 makes non-numeric input fail the range check; only 1 to 20000
				// inclusive is accepted, so "0", "abc" and "20001" return false and the change is
				// rejected.
				int value = -1;
				try {
					value = Integer.parseInt(((String) newValue));
				} catch (NumberFormatException ignored) {
				}
				if (value < 1 || value > 20000) {
					return false;
				}
				// This summary holds the number itself rather than %s, so it is rewritten by hand
				// on each accepted change.
				offlineCacheSizePreference.setSummary(String.valueOf(value) + "\n" + getString(R.string.prefs_maps_cacheSize_desc));
				return true;
			}
		});

		Preference clearCache = findPreference("preference_map_clear_cache");
		clearCache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				ClearCacheDialogs clearCacheDialogs = new ClearCacheDialogs(getActivity());
				clearCacheDialogs.showDialog();
				return false;
			}
		});

		// Premium magnification setting
		String[] entries = {"50%", "75%", "100%", "125%", "150%", "175%", "200%", "225%", "250%"};
		// Labels and values are matched by index, so both arrays must stay the same length and
		// order; "125%" pairs with "1.25".
		String[] entryValues = {"0.5", "0.75", "1.0", "1.25", "1.5", "1.75", "2.0", "2.25", "2.5"};
		ListPreference listPref = (ListPreference) findPreference("userpremiummapscale");
		listPref.setEntries(entries);
		listPref.setEntryValues(entryValues);
		// With no stored value the default becomes entryValues[2], "1.0", shown as 100%.
		if(listPref.getValue() == null) {
			listPref.setDefaultValue(entryValues[2]);
		}

		listPref.setSummary("%s\n" + getString(R.string.prefs_maps_premiumMagnificationDesc));

		// Online magnification setting
		entries = new String[]{"50%", "75%", "100%", "125%", "150%", "175%", "200%", "225%", "250%", "300%", "400%", "500%"};
		// The online list adds 300%, 400% and 500% to the premium choices, giving 12 pairs.
		entryValues = new String[]{"0.5", "0.75", "1.0", "1.25", "1.5", "1.75", "2.0", "2.25", "2.5", "3.0", "4.0", "5.0"};
		listPref = (ListPreference) findPreference("useronlinemapscale");
		listPref.setEntries(entries);
		listPref.setEntryValues(entryValues);
		if(listPref.getValue() == null) {
			listPref.setDefaultValue(entryValues[2]);
		}

		listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The visible area is read before the new scale is stored, then the map pans and
				// zooms back to it so the same ground stays in view; with no map view or no area,
				// only the setting is stored.
				VRMapView mapView = VRMapView.getVRMapView();
				VRCoordinateRect visibleArea = null;
				if(mapView != null) {
					visibleArea = mapView.getVisibleAreaAsCoordinate();
				}
				UserSettings.getInstance().setValueByKey(preference.getKey(), (String) newValue);
				if(mapView != null && visibleArea != null) {
					mapView.panAndZoomToBounds(visibleArea, false, true);
				}
				return true;
			}
		});

		listPref.setSummary("%s\n" + getString(R.string.prefs_maps_onlineMagnificationDesc));
	}

}
