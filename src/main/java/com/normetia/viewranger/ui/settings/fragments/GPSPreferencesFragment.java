/*
 * Builds the GPS settings screen from an XML resource and fills its lists with generated time and
 * speed choices. updatePreferences rebuilds the whole screen; it runs once at creation and again
 * whenever the settings observable reports a change to the GPS mode key, so the interval entry is
 * shown only outside continuous mode. The disconnect entry stops recording, navigation and
 * periodic position reporting, then asks for the GPS to disconnect. Once the connection state
 * settles, it rebuilds the screen so the entry's summary and enabled state match the connection.
 */
package com.normetia.viewranger.ui.settings.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.location.AltitudeProvider;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.settings.BasePreferencesFragment;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class GPSPreferencesFragment extends BasePreferencesFragment {

	/**
	 * The bundle is empty; no state is passed in through the arguments.
	 */
	public static GPSPreferencesFragment newInstance() {
		Bundle args = new Bundle();
		GPSPreferencesFragment fragment = new GPSPreferencesFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void createPreferences(Bundle savedInstanceState, String s) {
		// Builds the screen once now; the subscription, handed to the hosting activity (which must
		// be a BaseActivity or the cast throws), rebuilds it only for the GPS mode key, since that
		// key decides whether the interval entry exists.
		updatePreferences();
		((BaseActivity)getActivity()).registerSubscription(UserSettings.getInstance().getSettingsObservable().subscribe(new Action1<String>() {
			@Override
			public void call(String s) {
				// The observable emits the changed key; a null key and all other keys are ignored.
				if(s != null && s.equals("SettingsGPSMode")) {
					updatePreferences();
				}
			}
		}));
	}

	/**
	 * Passing a null root key inflates the whole resource as a new screen, so every summary,
	 * listener and generated list below is set up again on each call, which is why this can be
	 * rerun safely.
	 */
	private void updatePreferences() {
		setPreferencesFromResource(R.xml.preferences_gps, null);
		final Preference gpsModePref = findPreference("SettingsGPSMode");
		// For a ListPreference, androidx replaces %s with the selected entry's label, so the
		// summary shows the current choice and then the description on the next line.
		gpsModePref.setSummary("%s\n" + getString(R.string.prefs_GPS_GPSmode_desc));

		Preference autoDisconnectPref = findPreference("GpsAutoDisconnect");
		autoDisconnectPref.setSummary("%s\n" + getString(R.string.prefs_GPS_autoDisconnect_desc));

		// Set up the heading vector time preference.
		final Preference headingVectorTimePreference = findPreference("headingvectortime");
		headingVectorTimePreference.setSummary("%s\n" + getString(R.string.prefs_GPS_vectorTime_desc));

		// In continuous mode the interval entry is removed from the freshly inflated screen;
		// because the screen is rebuilt on each mode change, it comes back after switching to
		// another mode.
		if (UserSettings.getInstance().getGPSMode() == UserSettings.GPS_MODE_CONTINUOUS) {
			removePreference("GpsIntervalRequestKey");
		} else {
			createIntervalValues();
		}
		createAutoDisconnectValues();
		createHeadingValues();
		createStationaryValues();

		Preference disconnectNow = findPreference("gps_disconnect_now");

		// Ensure preference state matches the current connection
		disconnectNow.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Returning false leaves the click unhandled, so default preference click handling
				// still runs.
				disconnectGps();
				return false;
			}
		});
		// Summary and enabled state are read once per rebuild and refresh when the subscriber in
		// disconnectGps calls updatePreferences again.
		if(VRLocationProvider.getGpsInstance().isGpsConnected()) {
			disconnectNow.setSummary(getString(R.string.prefs_GPS_disconnect_now_description_on));
			disconnectNow.setEnabled(true);
		} else {
			disconnectNow.setSummary(getString(R.string.prefs_GPS_disconnect_now_description_off));
			disconnectNow.setEnabled(false);
		}

		// Set up altitude correction preference.
		final Preference correctGpsAltitudePreference = findPreference("correctGpsAltitude");
		correctGpsAltitudePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {
				// The new value goes to the altitude provider at once; returning true lets the
				// preference store it, and the cast assumes a boolean preference.
				Context context = getActivity().getApplicationContext();
				AltitudeProvider altProvider = AltitudeProvider.getInstance(context);
				altProvider.setCorrectWGS84Altitude((Boolean) o);
				return true;
			}
		});
	}

	/**
	 * Values here are seconds, 60 to 3600, passed with a factor of 1000.
	 */
	private void createIntervalValues() {
		createTimeValuesForList("GpsIntervalRequestKey",
				new int[]{60, 120, 180, 240, 300, 360, 420, 480, 540, 600, 900, 1200, 1500, 1800, 2100, 2400, 2700, 3000, 3300, 3600}, 1000);
	}

	/**
	 * This list starts at 0 and also passes a label resource, the never string, alongside the 1000
	 * factor.
	 */
	private void createAutoDisconnectValues() {
		createTimeValuesForList("GpsAutoDisconnect",
				new int[]{0, 30, 60, 120, 180, 240, 300, 600, 900, 1200, 1500, 1800, 2100, 2400, 2700, 3000, 3300, 3600}, 1000, R.string.GPS_autoDisconnect_never);
	}

	/**
	 * These values are already written in milliseconds (1000 * 60 is one minute), so the factor is
	 * 1 instead of 1000.
	 */
	private void createHeadingValues() {
		createTimeValuesForList("headingvectortime",
				new int[]{0, (1000 * 60), (1000 * 60 * 2), (1000 * 60 * 5), (1000 * 60 * 10), (1000 * 60 * 15), (1000 * 60 * 30)}, 1, R.string.generic_off);
	}

	private void createStationaryValues() {
		final ListPreference stationarySpeedPreference = (ListPreference) findPreference("stationaryspeed");
		final int numberOfValues = 6;
		CharSequence[] entries = new String[numberOfValues];
		CharSequence[] entryValues = new String[numberOfValues];
		int lengthType = UserSettings.getInstance().getLengthType();

		// Each stored value is km/h as a double string, while the label divides by 3.6 to get
		// metres per second; for i = 2 the value is "2.0" and the label formats about 0.556 m/s in
		// the user's length unit, with 0 as the last argument for length type 0 and 1 otherwise.
		for(int i = 0; i < numberOfValues; i++) {
			entryValues[i] = String.valueOf((double) i); // kph
			entries[i] = DistanceFormatter.writeSpeedMetresPerSecondToString(getActivity(), (i / 3.6), lengthType, true,
					(lengthType == 0) ? 0 : 1);
		}
		stationarySpeedPreference.setEntries(entries);
		stationarySpeedPreference.setEntryValues(entryValues);
	}

	/**
	 * Stops location consumers before the disconnect request so nothing is left relying on the
	 * GPS.
	 */
	public void disconnectGps() {
		VRRecordTrackController recordTrackController = VRRecordTrackControllerKeeper.getInstance(getActivity());
		if (recordTrackController != null) {
			recordTrackController.stopRecording();
		}
		NavigatorController.getInstance().stop();

		BuddyManager buddyManager = BuddyManager.getInstance();

		buddyManager.setPeriodicPositionReporting(false);

		VRApplication.getApp().getGPSHolder().requestDisconnect();
		// debounce emits only after one second with no new value, so a settled state triggers the
		// rebuild; timeout raises an error if no value arrives within 10 seconds, which the empty
		// handler absorbs, and the rebuild runs on the main thread because it touches the views.
		VRLocationProvider.getGpsInstance().getConnectedObservable(false)
				.debounce(1000, TimeUnit.MILLISECONDS)
				.timeout(10, TimeUnit.SECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Boolean>() {
					@Override
					public void call(Boolean aBoolean) {
						updatePreferences();
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {

					}
				});
	}

}
