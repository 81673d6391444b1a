/*
 * Hosts a PaywallFragment and chooses how to build it from the intent extras. Each createIntent
 * overload stores the action plus one selector (country, feature, product id or subscription name)
 * and sometimes a deep link. onCreate reads whichever extras are present, records the time the
 * prompt was shown and creates the fragment only when none is registered under the tag "Paywall".
 * It picks the factory by a fixed priority, with a dev-build override. Home pops the back stack
 * before navigating up, Back lets the fragment log an event first, and result code 9965 from a
 * child activity is passed on to this activity's caller.
 */
package com.normetia.viewranger.ui.subscription_prompt;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;

public class PaywallActivity extends BaseActivity
{
	/**
	 * Extra keys. countryCode and forceCountry are read in onCreate but are not set by any
	 * createIntent here.
	 */
	private static final String ARGUMENT_NAME__COUNTRY    = "country";
	private static final String ARGUMENT_NAME__FORCE_COUNTRY = "forceCountry";
	private static final String ARGUMENT_NAME__COUNTRY_CODE = "countryCode";
	private static final String ARGUMENT_NAME__FEATURE    = "feature";
	private static final String ARGUMENT_NAME__DEEP_LINK  = "deepLink";
	private static final String ARGUMENT_NAME__PRODUCT_ID = "productId";
	private static final String ARGUMENT_NAME__SUBSCRIPTION_NAME = "subscriptionName";
	private static final String ARGUMENT_NAME__ACTION     = "action";

	private static final String ARGUMENT_NAME__PLAY_FIRST_VIDEO_COMPLETELY = "playFirstVideoCompletely";
	/**
	 * Zero defaults let the country > 0 and productId > 0 tests treat a missing extra as absent.
	 */
	private int country = 0;
	private int productId = 0;
	private String subscriptionName;
	private String feature = null;
	private String deepLink;
	private String countryCode;
	boolean playFirstVideoCompletely = false;
	private boolean forceCountry;

	private Analytics.SourceAction action;

	/**
	 * Country selector; with a country above zero, onCreate takes the country branch first,
	 * whatever else is present.
	 */
	public static Intent createIntent(Context context, int country, Analytics.SourceAction action, String deepLink)
	{
		Intent intent = new Intent(context, PaywallActivity.class);
		intent.putExtra(ARGUMENT_NAME__COUNTRY, country);
		intent.putExtra(ARGUMENT_NAME__ACTION, action);
		intent.putExtra(ARGUMENT_NAME__DEEP_LINK, deepLink);
		return intent;
	}

	/**
	 * Feature selector; playFirstVideoCompletely is used only on the feature branch.
	 */
	public static Intent createIntent(Context context, String feature, String deepLink, Analytics.SourceAction action, boolean playFirstVideoCompletely)
	{
		Intent intent = new Intent(context, PaywallActivity.class);
		intent.putExtra(ARGUMENT_NAME__ACTION, action);
		intent.putExtra(ARGUMENT_NAME__FEATURE, feature);
		intent.putExtra(ARGUMENT_NAME__DEEP_LINK, deepLink);
		intent.putExtra(ARGUMENT_NAME__PLAY_FIRST_VIDEO_COMPLETELY, playFirstVideoCompletely);
		return intent;
	}

	public static Intent createIntent(Context context, int productId, Analytics.SourceAction action)
	{
		Intent intent = new Intent(context, PaywallActivity.class);
		intent.putExtra(ARGUMENT_NAME__ACTION, action);
		intent.putExtra(ARGUMENT_NAME__PRODUCT_ID, productId);
		return intent;
	}


	public static Intent createIntent(Context context, String subscriptionName, Analytics.SourceAction action)
	{
		Intent intent = new Intent(context, PaywallActivity.class);
		intent.putExtra(ARGUMENT_NAME__ACTION, action);
		intent.putExtra(ARGUMENT_NAME__SUBSCRIPTION_NAME, subscriptionName);
		return intent;
	}

	private PaywallFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// From Lollipop on, content is laid out behind the status bar, and the bar is tinted black
		// at alpha 0x33.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.setStatusBarColor(0x33000000);
		}

		setContentView(R.layout.activity_paywall);
		if (getIntent() != null)
		{
			// Each hasExtra guard leaves the field default when the extra is absent.
			if (getIntent().hasExtra(ARGUMENT_NAME__COUNTRY)) {
				country = getIntent().getIntExtra(ARGUMENT_NAME__COUNTRY, 0);
			}
			if (getIntent().hasExtra(ARGUMENT_NAME__FEATURE)) {
				feature = getIntent().getStringExtra(ARGUMENT_NAME__FEATURE);
			}
			if (getIntent().hasExtra(ARGUMENT_NAME__DEEP_LINK)) {
				deepLink = getIntent().getStringExtra(ARGUMENT_NAME__DEEP_LINK);
			}
			if (getIntent().hasExtra(ARGUMENT_NAME__COUNTRY_CODE)) {
				countryCode = getIntent().getStringExtra(ARGUMENT_NAME__COUNTRY_CODE);
			}
			if(getIntent().hasExtra(ARGUMENT_NAME__FORCE_COUNTRY)){
				forceCountry = getIntent().getBooleanExtra(ARGUMENT_NAME__FORCE_COUNTRY, false);
			}
			if (getIntent().hasExtra(ARGUMENT_NAME__PRODUCT_ID)) {
				productId = getIntent().getIntExtra(ARGUMENT_NAME__PRODUCT_ID, productId);
			}
			if (getIntent().hasExtra(ARGUMENT_NAME__SUBSCRIPTION_NAME)) {
				subscriptionName = getIntent().getStringExtra(ARGUMENT_NAME__SUBSCRIPTION_NAME);
			}
			if (getIntent().hasExtra(ARGUMENT_NAME__ACTION)) {
				// Read back as a Serializable, matching how createIntent stored the action, and
				// cast to SourceAction.
				action = (Analytics.SourceAction) getIntent().getSerializableExtra(ARGUMENT_NAME__ACTION);
			}
			if (getIntent().hasExtra(ARGUMENT_NAME__PLAY_FIRST_VIDEO_COMPLETELY)) {
				playFirstVideoCompletely = getIntent().getBooleanExtra(ARGUMENT_NAME__PLAY_FIRST_VIDEO_COMPLETELY, false);
			}
		}
		// Stamped on every onCreate, including re-creation after a configuration change.
		UserSettings.getInstance().setSubscriptionPromptLastTimeShown(System.currentTimeMillis());

		// After re-creation the fragment manager restores the fragment under this tag, so the
		// lookup prevents adding a second one.
		mFragment = (PaywallFragment) getSupportFragmentManager().findFragmentByTag("Paywall");
		if (mFragment == null)
		{
			// First match wins: an intent with country 12 and a deep link uses the country branch
			// and passes the link along; an intent with only a deep link reaches the deepLink
			// branch with true.
			if (country > 0) {
				mFragment = PaywallFragment.newInstance(country, deepLink, action);
			} else if (feature != null) {
				mFragment = PaywallFragment.newInstance(feature, deepLink, action, playFirstVideoCompletely);
			} else if (productId > 0){
				mFragment = PaywallFragment.newInstance(productId, action);
			} else if(subscriptionName != null){
				mFragment = PaywallFragment.newInstance(subscriptionName, false, action);
			} else if (deepLink != null) {
				mFragment = PaywallFragment.newInstance(deepLink, true, action);
			} else {
				mFragment = PaywallFragment.newInstance(0, null, action);
			}

			// In dev builds, with forceCountry set and a country code given, this replaces
			// whichever fragment was chosen above.
			if(DebugSettings.getInstance().isDevBuild() && forceCountry && countryCode != null){
				mFragment = PaywallFragment.newInstance(deepLink,true, countryCode, action);
			}

			getSupportFragmentManager().beginTransaction().add(R.id.content, mFragment, "Paywall").commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				
				FragmentManager fragmentManager = getSupportFragmentManager();
				// Fragments pushed onto the back stack are popped one at a time before Up leaves
				// the activity.
				if (fragmentManager.getBackStackEntryCount() > 0) 
				{
					fragmentManager.popBackStack();
				}
				else 
				{
					NavUtils.navigateUpFromSameTask(this);
				}				
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// Runs before super, which may finish the activity, so the fragment logs while still
		// attached.
		if(mFragment != null) mFragment.registerAnalyticsBackEvent();
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only code 9965 is relayed as this activity's result; other result codes are not passed
		// on.
		if (resultCode == 9965) {
			setResult(9965);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
