/*
 * Shows one preferences fragment per launch, chosen by the "key" string extra that createIntent
 * sets. onCreate installs the toolbar as the action bar, maps the key to a fragment subclass and
 * uses the root settings fragment for a missing or unmatched key. BasePreferencesFragment calls
 * createIntent for nested screens, so each nested screen runs in a new instance of this activity
 * stacked on the previous one, and the home button goes back through them.
 */
package com.normetia.viewranger.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.settings.fragments.BeaconPreferencesFragment;
import com.normetia.viewranger.ui.settings.fragments.DisplayPreferenceFragment;
import com.normetia.viewranger.ui.settings.fragments.DrawingColorPreferencesFragment;
import com.normetia.viewranger.ui.settings.fragments.DrawingPreferencesFragment;
import com.normetia.viewranger.ui.settings.fragments.GPSPreferencesFragment;
import com.normetia.viewranger.ui.settings.fragments.HelpPreferencesFragment;
import com.normetia.viewranger.ui.settings.fragments.MapPreferencesFragment;
import com.normetia.viewranger.ui.settings.fragments.NavigationPreferencesFragment;
import com.normetia.viewranger.ui.settings.fragments.NotificationsPreferencesFragment;
import com.normetia.viewranger.ui.settings.fragments.PrivacyPreferencesFragment;
import com.normetia.viewranger.ui.settings.fragments.SearchPreferencesFragment;
import com.normetia.viewranger.ui.settings.fragments.SettingsPreferenceFragment;
import com.normetia.viewranger.ui.settings.fragments.SharingPreferencesFragment;
import com.normetia.viewranger.ui.settings.fragments.StorageFoldersPreferencesFragment;
import com.normetia.viewranger.ui.settings.fragments.StoragePreferencesFragment;
import com.normetia.viewranger.ui.settings.fragments.SyncPreferencesFragment;
import com.normetia.viewranger.ui.settings.fragments.TrackPreferencesFragment;
import com.normetia.viewranger.ui.settings.fragments.TroubleshootPreferencesFragment;

public class SettingsPreferenceActivity extends BaseActivity {

  static {
    // The static block runs once when the class is loaded, before any instance inflates its
    // layout, so every settings screen can use vector drawables from resources.
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
  }

  /**
   * Set in onCreate and null at the start of each new instance, which is what the fallback check
   * depends on.
   */
  private BasePreferencesFragment fragment;

  /**
   * Simplify creating intents.
   */
  public static Intent createIntent(Context context, String type) {
    // The extra name "key" must match the one read in onCreate. A null type leads to the root
    // screen.
    Intent intent = new Intent(context, SettingsPreferenceActivity.class);
    intent.putExtra("key", type);
    return intent;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTheme(true);
    setContentView(R.layout.activity_settings);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // The home item this enables is handled in onOptionsItemSelected.
    enableHomeButton();

    // This is null when the extra is missing. The comparisons below call equals on the literal, so
    // null simply matches nothing.
    String key = getIntent().getStringExtra("key");

    if ("preferences_display".equals(key)) {
      fragment = DisplayPreferenceFragment.newInstance(false);
    } else if ("preferences_display_formap".equals(key)) {
      // Same fragment as the plain display key, created with true instead of false.
      fragment = DisplayPreferenceFragment.newInstance(true);
    } else if ("preferences_drawing".equals(key)) {
      fragment = DrawingPreferencesFragment.newInstance();
    } else if ("preferences_drawing_color".equals(key)) {
      fragment = DrawingColorPreferencesFragment.newInstance();
    } else if ("preferences_gps".equals(key)) {
      fragment = GPSPreferencesFragment.newInstance();
    }
     else if ("preferences_track".equals(key)) {
      fragment = TrackPreferencesFragment.newInstance();
    } else if ("preferences_map".equals(key)) {
      fragment = MapPreferencesFragment.newInstance();
    } else if ("preferences_sync".equals(key)) {
      fragment = SyncPreferencesFragment.newInstance();
    } else if ("preferences_beacon".equals(key)) {
      fragment = BeaconPreferencesFragment.newInstance();
    } else if ("preferences_navigation".equals(key)) {
      fragment = NavigationPreferencesFragment.newInstance();
    } else if ("preferences_sharing".equals(key)) {
      fragment = SharingPreferencesFragment.newInstance();
    } else if ("preferences_search".equals(key)) {
      fragment = SearchPreferencesFragment.newInstance();
    } else if ("preferences_storage".equals(key)) {
      fragment = StoragePreferencesFragment.newInstance();
    } else if ("preference_storage_maps_folder".equals(key)) {
      fragment = StorageFoldersPreferencesFragment.newInstance();
    } else if ("preferences_trouble".equals(key)) {
      fragment = TroubleshootPreferencesFragment.newInstance();
    } else if ("preferences_help".equals(key)) {
      fragment = HelpPreferencesFragment.newInstance();
    } else if ("preferences_notifications".equals(key)) {
      fragment = NotificationsPreferencesFragment.newInstance();
      // Only this branch logs an analytics event when its screen opens.
      Analytics.logEvent(Analytics.Category.Notifications, Analytics.Action.Press, "Go to notificaiton preferences");
    }
    else if ("preferences_privacy".equals(key)) {
      fragment = PrivacyPreferencesFragment.newInstance();
    }

    if (fragment == null) {
      // Both a missing key and an unknown key end here.
      fragment = SettingsPreferenceFragment.newInstance("root");
    }

    // After recreation the fragment manager restores the fragment it already holds. Adding it
    // again would stack a duplicate, so the instance created above is left unused in that case.
    if (savedInstanceState == null) {
      // During initial setup, plug in the details fragment.
      getFragmentManager()
          .beginTransaction()
          .replace(R.id.content, fragment)
          .commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      case android.R.id.home:
        // Home behaves like back, so it returns to the previous settings activity in the stack.
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Only calls super; nothing here depends on the new configuration.
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // No extra state is saved. The fragment choice is rebuilt from the intent extra in onCreate.
    super.onSaveInstanceState(outState);
  }
  

}
