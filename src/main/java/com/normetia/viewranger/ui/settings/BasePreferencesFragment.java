/*
 * Base class for settings screens built on the androidx preference library. Subclasses build their
 * preference tree in createPreferences, which onCreatePreferences calls before tinting the root's
 * icons. onCreateRecyclerView keeps the list so that onViewCreated can restyle it: white
 * background, no dividers, no parent padding and custom side padding on each row. Tapping a nested
 * PreferenceScreen opens a new SettingsPreferenceActivity for that screen's key and sends its
 * result to activityResult. Three custom preference types get their own dialog fragments through
 * onPreferenceDisplayDialog, each with this fragment as its target.
 */
package com.normetia.viewranger.ui.settings;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.wearable.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.settings.items.EditTextPreferenceDialogFragment;
import com.normetia.viewranger.ui.settings.items.StorageListPreference;
import com.normetia.viewranger.ui.settings.items.StorageListPreferenceDialog;
import com.normetia.viewranger.ui.settings.items.TrackStatsConfigListPreference;
import com.normetia.viewranger.ui.settings.items.TrackStatsConfigListPreferenceDialog;
import com.normetia.viewranger.ui.settings.items.UserSettingsEditTextPreference;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

public abstract class BasePreferencesFragment extends PreferenceFragment
    implements PreferenceFragment.OnPreferenceDisplayDialogCallback {

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The color comes from the wearable support library's R class, not from the app's own
    // resources.
    view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

    // A divider height of zero hides the dividers the library draws between rows.
    setDividerHeight(0);

    // The cast requires the host to be a BaseActivity; any other host throws ClassCastException.
    // The title is skipped when the activity has no action bar.
    ActionBar actionBar = ((BaseActivity)getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(getPreferenceScreen().getTitle());
    }

    // Computed once and captured by the decoration below, so it is not recalculated for each row.
    final int margin = ScreenUtils.getListMargins(getActivity());

    ((ViewGroup)mRecyclerView.getParent()).setPadding(0,0,0,0);

    // The offsets in outRect are left unchanged; instead each row's own padding is rewritten
    // whenever offsets are requested, so recycled rows are reset too. With margin 16 px and
    // dp(2.0f) giving 4 px, a row gets left 20 and right 16, keeping its top and bottom padding.
    // This needs mRecyclerView, which onCreateRecyclerView sets during view creation, before this
    // method runs.
    mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override
      public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        view.setPadding(margin + ScreenUtils.dp(2.0f), view.getPaddingTop(), margin, view.getPaddingBottom());
      }
    });
  }

  /**
   * Null until the library calls onCreateRecyclerView.
   */
  RecyclerView mRecyclerView = null;

  @Override
  public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

    // The list is created by the library and only kept here, so its default setup is unchanged.
    mRecyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState);
    return mRecyclerView;
  }

  @Override
  public boolean onPreferenceTreeClick(Preference preference) {
    // A nested screen opens in a separate activity keyed by the screen's key. The super call below
    // still runs afterwards, and its result is returned.
    if (preference instanceof PreferenceScreen) {
      String screenKey = preference.getKey();

      Intent startIntent = SettingsPreferenceActivity.createIntent(getActivity(), screenKey);
      
      ((BaseActivity)getActivity()).startActivityForResult(startIntent, new BaseActivity.VRActivityResultHandler() {
        @Override
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {

          // Every result from the child settings activity is forwarded to the activityResult hook.
          BasePreferencesFragment.this.activityResult(requestCode, resultCode, data);

          return false;
        }
      });
    }
    return super.onPreferenceTreeClick(preference);
  }

  /**
   * Empty hook that subclasses override to react to results from nested settings screens.
   */
  protected void activityResult (int requestCode, int resultCode, Intent data) {
  }

  /**
   * findPreference searches the whole tree, but removal is only asked of the root screen, so only
   * a direct child of the root is removed.
   */
  public void removePreference(String key) {
    Preference preference = findPreference(key);
    getPreferenceScreen().removePreference(preference);
  }

  /**
   * Set entries and entry values for ListPreference using the time values.
   * Formatted text in ListPreference used by user will be formatted using DistanceFormatter's timeToText.
   *
   * @param key          preference key
   * @param values       values in seconds
   * @param valueFactor  value will be multiplied by this value
   */
  protected void createTimeValuesForList(String key, int values[], int valueFactor) {
    createTimeValuesForList(key, values, valueFactor, 0);
  }


  /**
   * Set entries and entry values for ListPreference using the time values.
   * Formatted text in ListPreference used by user will be formatted using DistanceFormatter's timeToText.
   *
   * @param key          preference key
   * @param values       values in seconds
   * @param valueFactor  value will be multiplied by this value
   * @param DistanceFormatterID string resource shown for a zero value; unused if not positive
   */
  protected void createTimeValuesForList(String key, int values[], int valueFactor, int DistanceFormatterID) {
    // entries and entryValues are parallel arrays: index i holds the label and the stored value
    // for values[i].
    CharSequence entries[] = new CharSequence[values.length];
    CharSequence entryValues[] = new CharSequence[values.length];
    for (int i=0; i<values.length; i++) {
      // Example with values {0, 5}, valueFactor 60 and a positive resource id: entry 0 shows that
      // string and entry 1 formats 300. The stored entry values stay "0" and "5", without the
      // factor.
      if ((DistanceFormatterID > 0) && (values[i] == 0)) {
        entries[i] = getString(DistanceFormatterID);
      }
      else {
        entries[i] = DistanceFormatter.timeToText(getActivity(), values[i]*valueFactor, false);
      }
      entryValues[i] = String.valueOf(values[i]);
    }
    // The key must name a ListPreference, or the cast throws ClassCastException.
    ListPreference listPreference = (ListPreference)findPreference(key);
    listPreference.setEntries(entries);
    listPreference.setEntryValues(entryValues);
  }

  /**
   * Subclasses build their preference tree here; onCreatePreferences calls it before tinting the
   * icons.
   */
  public abstract void createPreferences(Bundle bundle, String rootKey);

  @Override
  public boolean onPreferenceDisplayDialog(PreferenceFragment caller, Preference pref) {
    // The preference key is what each dialog gets to locate its preference.
    String tag = pref.getKey();

    if (pref instanceof UserSettingsEditTextPreference) {
      DialogFragment dialogFragment = EditTextPreferenceDialogFragment.newInstance(tag, ((UserSettingsEditTextPreference) pref).getInputTypes());
      // The target fragment gives the dialog a way back to this fragment's preferences when it
      // reads or saves the value.
      dialogFragment.setTargetFragment(this, 0);
      dialogFragment.show(getFragmentManager(), "VR.EditTextPreferenceDialogFragment");
      return true;
    } else if (pref instanceof StorageListPreference) {
      DialogFragment dialogFragment = StorageListPreferenceDialog.newInstance(pref.getKey());
      dialogFragment.setTargetFragment(this, 0);
      dialogFragment.show(getFragmentManager(), "VR.StorageListPreferenceDialog");
      return true;
    } else if (pref instanceof TrackStatsConfigListPreference) {
      DialogFragment dialogFragment = TrackStatsConfigListPreferenceDialog.newInstance(pref.getKey());
      dialogFragment.setTargetFragment(this, 0);
      dialogFragment.show(getFragmentManager(), "VR.TrackStatsConfigListPreferenceDialog");
      return true;
    }


    // Returning false lets the library fall back to its default dialog for any other preference
    // type.
    return false;
  }

  @Override
  public Fragment getCallbackFragment() {
    return this;
  }
  
  @Override
  public void onCreatePreferences(Bundle bundle, java.lang.String rootKey) {
    createPreferences(bundle, rootKey);

    // Only direct children of the root screen are visited, so icons inside nested groups are not
    // tinted.
    PreferenceGroup preferenceGroup = getPreferenceScreen();
      int numberOfPreferences = preferenceGroup.getPreferenceCount();

    // One filter is shared by all icons. SRC_ATOP paints this fixed ARGB color over each icon's
    // opaque pixels and keeps its transparent areas.
    PorterDuffColorFilter icColorFilter = new PorterDuffColorFilter(
        0xFF27AA6C,
        PorterDuff.Mode.SRC_ATOP);

    for (int i = 0; i < numberOfPreferences; i++) {
      Preference preference = preferenceGroup.getPreference(i);
      Drawable icon = preference.getIcon();
      if (icon != null) {
        icon.setColorFilter(icColorFilter);
      }
    }

  }
  
}
