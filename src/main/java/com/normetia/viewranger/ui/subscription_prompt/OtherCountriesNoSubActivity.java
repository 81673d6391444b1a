/*
 * Screen that hosts OtherCountriesNoSubFragment for an optional country. On creation it stamps the
 * current time as the last prompt showing, which is the value MapPromptChecker's time gate
 * compares against. Up presses and back presses pop the fragment back stack when it has entries,
 * and a back press with stacked entries also logs an analytics event carrying the country.
 */
package com.normetia.viewranger.ui.subscription_prompt;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;

public class OtherCountriesNoSubActivity extends BaseActivity {

  private Fragment mFragment;
  private Integer country;
  private boolean dsa;

  /**
   * The returned intent always carries dsa set to true.
   */
  public static Intent createIntent(Context context, Integer country) {
    Intent intent = new Intent(context, OtherCountriesNoSubActivity.class);
    intent.putExtra("country", country);
    intent.putExtra("dsa", true);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_subscription);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
    }
    // A missing extra reads as -1, and any negative value is normalised to null, which is what the
    // fragment receives as "no country".
    country = getIntent().getIntExtra("country", -1);
    if (country < 0) {
      country = null;
    }
    // Without a "dsa" extra the flag defaults to true.
    dsa = getIntent().hasExtra("dsa") ? getIntent().getBooleanExtra("dsa", true) : true;
    // Record when the prompt was last shown
    UserSettings.getInstance().setSubscriptionPromptLastTimeShown(System.currentTimeMillis());
    dsa = getIntent().getBooleanExtra("dsa", true);
    // After recreation the existing fragment is found by its tag, so a second copy is not added on
    // top of it.
    mFragment = getSupportFragmentManager().findFragmentByTag("NoSubscriptionPrompt");
    if (mFragment == null) {
      mFragment = OtherCountriesNoSubFragment.newInstance(country, dsa);
      FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.add(R.id.content, mFragment, "NoSubscriptionPrompt");
      fragmentTransaction.commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up pops one back-stack entry when there is one, and otherwise navigates up to the parent
    // activity.
    switch (item.getItemId()) {
      case android.R.id.home:
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {

          fragmentManager.getBackStackEntryAt(
                  fragmentManager.getBackStackEntryCount() - 1);

          fragmentManager.popBackStack();
        } else {
          NavUtils.navigateUpFromSameTask(this);
        }
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {

    FragmentManager fragmentManager = getSupportFragmentManager();
    // The analytics event fires only while entries remain, and super then performs the actual back
    // handling.
    if (fragmentManager.getBackStackEntryCount() > 0) {

      fragmentManager.getBackStackEntryAt(
              fragmentManager.getBackStackEntryCount() - 1);

      registerAnalyticsBackEvent();
    }
    super.onBackPressed();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * The country goes through String.valueOf, so a null country is logged as "null".
   */
  public void registerAnalyticsBackEvent() {
    Analytics.Dimensions d = new Analytics.Dimensions() {
      @Override
      public void assign() {
        countryId = String.valueOf(OtherCountriesNoSubActivity.this.country);
      }
    };
    Analytics.logEventWithDimensions(Analytics.Category.MapPrompt, Analytics.Action.Press, "Back", null, d);
  }
}
