/*
 * Hosts the developer settings screen from the preferences_debug resource, and opens only on dev
 * builds. onCreate shows the API endpoints in use and the stored notification token. The two API
 * platform lists and the fake GPS setting offer an app restart when changed. Other entries open
 * DebugPreferencesActivity for four preference files, clear promo panel rate limits, or open the
 * GPS map picker. getSharedPreferences is overridden so preferences this activity reads or writes
 * through it land in one debug file.
 */
package com.normetia.viewranger.ui.settings.dev;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toolbar;

import androidx.appcompat.app.AlertDialog;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.settings.NotificationSettings;
import com.normetia.viewranger.ui.promo_panel.PromoPanelRateLimiting;

public class DebugSettingsActivity extends PreferenceActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Non-dev builds finish at once, before any layout or preference lookups.
        if (!DebugSettings.getInstance().isDevBuild()) {
            finish();
            return;
        }

        // From API 21 a platform Toolbar is built in code and inserted at index 0 of the
        // LinearLayout three parents above the list, so it sits above the preferences;
        // setActionBar then makes it the action bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Toolbar toolbar = new Toolbar(this);
            toolbar.setTitle("Debug settings");
            toolbar.setBackgroundColor(getResources().getColor(R.color.toolbar));
            LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent()
                    .getParent();
            root.addView(toolbar, 0);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setNavigationIcon(R.drawable.ic_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            setActionBar(toolbar);
        }

        // Must run before the findPreference calls below, which return null for keys not yet on
        // the screen.
        addPreferencesFromResource(R.xml.preferences_debug);
        ListPreference e = (ListPreference) getPreferenceScreen().findPreference("debugsettings_old_api_platform");
        // Both summaries show the endpoint currently in effect according to VRConfigure, not the
        // selected list entry.
        e.setSummary(VRConfigure.getWebServiceBaseUrl());
        ListPreference new_endpoint = (ListPreference) getPreferenceScreen().findPreference("debugsettings_new_api_platform");
        new_endpoint.setSummary(VRConfigure.getApiEndpoint());
        EditTextPreference token = (EditTextPreference) getPreferenceScreen().findPreference("firebase_notification_token");
        // Pre-fills the token field with the registered notification token so it can be viewed on
        // the screen.
        token.setText(NotificationSettings.getInstance().getRegisteredToken());

        // Shared by the two API platform lists and the fake GPS setting. Returning true saves the
        // new value at once, whether or not the user then chooses to restart.
        Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                AlertDialog.Builder b = new AlertDialog.Builder(DebugSettingsActivity.this);
                b.setTitle("Restart App?");
                b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts the app's launch intent, then System.exit(0) ends the current
                        // process, so the launched app starts in a new process that rereads the
                        // changed settings.
                        Intent i = DebugSettingsActivity.this.getBaseContext().getPackageManager().getLaunchIntentForPackage(
                                DebugSettingsActivity.this.getBaseContext().getPackageName());
                        i.addFlags(0);
                        DebugSettingsActivity.this.startActivity(i);
                        System.exit(0);
                    }
                });
                b.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                b.show();
                return true;
            }
        };

        new_endpoint.setOnPreferenceChangeListener(preferenceChangeListener);
        e.setOnPreferenceChangeListener(preferenceChangeListener);

        getPreferenceScreen().findPreference("debug_preferences_user").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(DebugSettingsActivity.this, DebugPreferencesActivity.class);
                // The type extra selects the file in DebugPreferencesActivity: 0 default, 1 app, 2
                // map, 3 subscription. Returning false leaves the click to the framework's default
                // handling.
                intent.putExtra("type", 0);
                DebugSettingsActivity.this.startActivity(intent);
                return false;
            }
        });
        getPreferenceScreen().findPreference("debugsetting_promo_clear").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Resets the promo panel rate-limiting state held by PromoPanelRateLimiting.
                PromoPanelRateLimiting.getInstance().clear();
                return false;
            }
        });
        getPreferenceScreen().findPreference("debug_preferences_app").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(DebugSettingsActivity.this, DebugPreferencesActivity.class);
                intent.putExtra("type", 1);
                DebugSettingsActivity.this.startActivity(intent);
                return false;
            }
        });
        getPreferenceScreen().findPreference("debug_preferences_map").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(DebugSettingsActivity.this, DebugPreferencesActivity.class);
                intent.putExtra("type", 2);
                DebugSettingsActivity.this.startActivity(intent);
                return false;
            }
        });
        getPreferenceScreen().findPreference("debug_preferences_sub").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(DebugSettingsActivity.this, DebugPreferencesActivity.class);
                intent.putExtra("type", 3);
                DebugSettingsActivity.this.startActivity(intent);
                return false;
            }
        });
        // Changing the fake GPS setting also raises the restart dialog.
        getPreferenceScreen().findPreference("debugsetting_forcefakegps")
                .setOnPreferenceChangeListener(preferenceChangeListener);

        getPreferenceScreen().findPreference("debugsetting_gps_open_map").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the map screen where the forced GPS position is picked.
                Intent intent = new Intent(DebugSettingsActivity.this, DebugMapGPSActivity.class);
                DebugSettingsActivity.this.startActivity(intent);
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_debug_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Same restart as the dialog; System.exit ends the process, so the super call below is
            // not reached for this item.
            case R.id.debug_restart:
                Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(
                        getBaseContext().getPackageName());
                i.addFlags(0);
                startActivity(i);
                System.exit(0);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // The requested name and mode are ignored: every call on this activity, including those
        // the preference framework makes for this screen, gets the private VRDebugPref file.
        return VRApplication.getAppContext().getSharedPreferences("VRDebugPref", Context.MODE_PRIVATE);
    }

    /**
     * Builds the intent that opens this screen from any context.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, DebugSettingsActivity.class);
    }
}
