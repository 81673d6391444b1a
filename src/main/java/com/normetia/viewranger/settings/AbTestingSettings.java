/*
 * Keeps A/B test flags in their own "VRAbTestingPrefs" preferences file through the BaseSettings
 * read and write helpers. One lazily created instance is shared by all callers.
 */
package com.normetia.viewranger.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class AbTestingSettings extends BaseSettings {
    private static AbTestingSettings sInstance;

    public static AbTestingSettings getInstance() {
        if (sInstance == null) {
            sInstance = new AbTestingSettings();
        }
        return sInstance;
    }

    @Override
    protected SharedPreferences createPreference(Context context) {
        if(context == null){
            return null;
        }
        return context.getSharedPreferences("VRAbTestingPrefs", 0);
    }

    private static final String PREF_KEY_ABTEST_AUTO_FREE_TRIAL = "abtesting_auto_free_trial";
    public void setAutoFreeTrial(boolean val) {
        putBoolean(PREF_KEY_ABTEST_AUTO_FREE_TRIAL, val);
    }

    public boolean getAutoFreeTrial() {
        // Returns false until a value has been stored, and also whenever no preferences file can
        // be opened.
        return getBoolean(PREF_KEY_ABTEST_AUTO_FREE_TRIAL, false);
    }
}
