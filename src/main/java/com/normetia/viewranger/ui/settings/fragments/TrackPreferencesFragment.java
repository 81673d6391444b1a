/*
 * Builds the track recording settings screen and fills its list preferences with generated
 * choices. Minimum distance labels are formatted in the user's length unit, the three time lists
 * are built by createTimeValuesForList, and the three stats layout rows save the chosen stats type
 * to UserSettings. updatePreferences then gives the four list rows summaries that show the current
 * choice above a description.
 */
package com.normetia.viewranger.ui.settings.fragments;

import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.settings.BasePreferencesFragment;
import com.normetia.viewranger.ui.settings.items.TrackStatsConfigListPreference;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

public class TrackPreferencesFragment extends BasePreferencesFragment {

    public static TrackPreferencesFragment newInstance() {

        Bundle bundle = new Bundle();

        TrackPreferencesFragment fragment = new TrackPreferencesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void createPreferences(Bundle savedInstanceState, String rootKey){

        // Must come before the create methods, since each looks up its preference by key in the
        // inflated hierarchy.
        setPreferencesFromResource(R.xml.preferences_track, null);
        createMinDistValues();
        createMinTimeValues();
        createSplitValues();
        createMarkValues();
        createTrackUITopLeft();
        createTrackUITopRight();
        createTrackUIBottomLeft();
        updatePreferences();
    }

    private void updatePreferences(){
        Preference pref = findPreference("trackmindist");
        // The leading "%s" is filled by ListPreference with the current entry, so a chosen entry
        // such as the label for 10 appears on the first line and the description on the second.
        String summary = "%s\n" + getString(R.string.prefs_track_minDist_desc);
        pref.setSummary(summary);

        pref = findPreference("trackmintime");
        summary = "%s\n" + getString(R.string.prefs_track_minTime_desc);
        pref.setSummary(summary);

        pref = findPreference("tracksplittime");
        summary = "%s\n" + getString(R.string.prefs_track_splitTime_desc);
        pref.setSummary(summary);

        pref = findPreference("trackmarktime");
        summary = "%s\n" + getString(R.string.prefs_track_markTime_desc);
        pref.setSummary(summary);
    }

    private void createMinDistValues() {
        // Entries are labels in the user's current length type while entry values are the bare
        // numbers, so the stored value stays e.g. "20" whichever unit is displayed.
        int[] values = {1, 5, 10, 20, 50};
        CharSequence[] entries = new CharSequence[values.length];
        CharSequence[] entryvalues = new CharSequence[values.length];
        int lengthType = UserSettings.getInstance().getLengthType();
        for (int i = 0; i < values.length; i++) {
            entries[i] = DistanceFormatter.writeLengthToString(getActivity(), values[i], lengthType, true, false);
            entryvalues[i] = String.valueOf(values[i]);
        }
        ListPreference pref = (ListPreference) findPreference("trackmindist");
        pref.setEntries(entries);
        pref.setEntryValues(entryvalues);
    }

    private void createMinTimeValues() {
        // Values are in milliseconds: 1000 is one second and 5 * 60000 = 300000 is five minutes.
        int[] values = {1000, 5000, 10000, 15000, 20000, 30000, 1 * 60000, 5 * 60000};
        createTimeValuesForList("trackmintime", values, 1);
    }

    private void createSplitValues() {
        // The largest value, 24 * 60 * 60000 = 86400000 for one day, still fits in an int.
        int[] values = {10 * 60000, 30 * 60000, 60 * 60000, 5 * 60 * 60000, 24 * 60 * 60000};
        createTimeValuesForList("tracksplittime", values, 1);
    }

    private void createMarkValues() {
        // This is the only list that starts at 0 and the only call given the extra generic_off
        // string resource.
        int[] values = {0, 1 * 60000, 5 * 60000, 10 * 60000, 15 * 60000, 30 * 60000, 60 * 60000};
        createTimeValuesForList("trackmarktime", values, 1, R.string.generic_off);
    }

    /**
     * The listener saves the chosen stats type and shows its label as the summary;
     * createTrackUITopRight and createTrackUIBottomLeft do the same for their own keys and
     * setters.
     */
    private void createTrackUITopLeft() {
        final TrackStatsConfigListPreference configPref = (TrackStatsConfigListPreference) findPreference("trackStatsConfigTopLeft");
        configPref.setStatsTypeListener(new TrackStatsConfigListPreference.OnStatsTypeSelected() {
            public boolean selected(String label, int statsType) {
                configPref.setSummary(label);
                UserSettings.getInstance().setTrackStatsConfigTopLeft(statsType);
                // Returning true reports the selection as handled once it has been saved.
                return true;
            }
        });
    }

    private void createTrackUITopRight() {
        final TrackStatsConfigListPreference configPref = (TrackStatsConfigListPreference) findPreference("trackStatsConfigTopRight");
        configPref.setStatsTypeListener(new TrackStatsConfigListPreference.OnStatsTypeSelected() {
            public boolean selected(String label, int statsType) {
                configPref.setSummary(label);
                UserSettings.getInstance().setTrackStatsConfigTopRight(statsType);
                return true;
            }
        });
    }

    private void createTrackUIBottomLeft() {
        final TrackStatsConfigListPreference configPref = (TrackStatsConfigListPreference) findPreference("trackStatsConfigBottomLeft");
        configPref.setStatsTypeListener(new TrackStatsConfigListPreference.OnStatsTypeSelected() {
            @Override
            public boolean selected(String label, int statsType) {
                configPref.setSummary(label);
                UserSettings.getInstance().setTrackStatsConfigBottomLeft(statsType);
                return true;
            }
        });
    }

}
