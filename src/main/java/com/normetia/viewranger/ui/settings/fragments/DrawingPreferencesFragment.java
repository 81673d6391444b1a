/*
 * Drawing settings screen in which the code manages one item, the default waypoint icon. Clicking
 * it opens IconSelectActivity for a result. The result handler stores the chosen icon id in
 * UserSettings, or null for no choice or the default id, then refreshes the summary through
 * getIconCaption. getIconCaption maps the stored id to a string resource.
 */
package com.normetia.viewranger.ui.settings.fragments;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.icon_select.IconSelectActivity;
import com.normetia.viewranger.ui.settings.BasePreferencesFragment;

public class DrawingPreferencesFragment extends BasePreferencesFragment {

    public static DrawingPreferencesFragment newInstance() {
        final Bundle args = new Bundle();
        final DrawingPreferencesFragment fragment = new DrawingPreferencesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void createPreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_drawing, rootKey);

        final Preference pref = findPreference("default_waypoint_icon");
        pref.setSummary(getIconCaption());

        // Returns false after launching the picker, so the click is not marked as handled.
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final BaseActivity activity = (BaseActivity)getActivity();

                Intent intent = IconSelectActivity.createIntent(
                        activity,
                        true,
                        activity.getString(R.string.Preferences_default_waypoint_icon));

                activity.startActivityForResult(intent, new BaseActivity.VRActivityResultHandler() {
                    @Override
                    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                        // With no result data the setting and summary stay unchanged, and the
                        // handler reports false.
                        if (data == null) return false;
                        final String iconID = data.getStringExtra("iconID");
                        // A missing, empty or "defaultwaypoint" id is stored as null, so this
                        // handler stores only other ids.
                        if(iconID != null && !iconID.equals("") && !iconID.equals("defaultwaypoint")){
                            UserSettings.getInstance().setDefaultWaypointIcon(iconID);
                        }else{
                            UserSettings.getInstance().setDefaultWaypointIcon(null);
                        }
                        pref.setSummary(getIconCaption());
                        return true;
                    }
                });

                return false;
            }
        });
    }

    /**
     * Returns an empty caption when no id is stored or when getStringID gives 0 for the id.
     */
    private String getIconCaption(){
        final String id = UserSettings.getInstance().getDefaultWaypointIcon();
        if (id == null) return "";
        final int stringID = VRIcons.getStringID(id);
        if (stringID == 0) return "";
        return getActivity().getString(stringID);
    }

}
