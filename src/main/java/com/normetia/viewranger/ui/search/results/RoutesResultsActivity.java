/*
 * Shows the route results for a keyword search. createIntent packs the search string; onCreate
 * puts it in the toolbar title and hosts a RoutesResultsFragment that runs the search. Tapping the
 * title closes the screen so the user can search again. Back or the toolbar home button opens
 * MainActivity on the Inspiration tab before finishing. Each path logs an analytics event.
 */
package com.normetia.viewranger.ui.search.results;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.main.MainActivity;

public class RoutesResultsActivity extends BaseActivity {

	private RoutesResultsFragment mFragment;

	/**
	 * The "searchString" key must match the one read in onCreate and passed to the fragment.
	 */
	public static Intent createIntent(Context context, String searchString) {
		Intent intent = new Intent(context, RoutesResultsActivity.class);
		intent.putExtra("searchString", searchString);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);

		// Expects the intent to carry extras, which is the case when it is built by createIntent.
		String searchString = getIntent().getExtras().getString("searchString");
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		final TextView title = (TextView) findViewById(R.id.searchTitle);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			title.setText(searchString);
		}
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.logEvent(Analytics.Category.Search, Analytics.Action.Press, "Search Again");
				finish();
			}
		});
		Analytics.logShowScreen(Analytics.Screen.KeywordSearchResults);

		// After recreation, the fragment manager restores the fragment into R.id.content, so a new
		// one is added only on first creation and two are never stacked.
		mFragment = (RoutesResultsFragment) getSupportFragmentManager().findFragmentById(R.id.content);
		if (mFragment == null) {
			mFragment = RoutesResultsFragment.newInstance(searchString);
			FragmentManager supportFragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = supportFragmentManager.beginTransaction();
			transaction.add(R.id.content, mFragment);
			transaction.commit();
		}
	}

	@Override
	public void onBackPressed() {
		//Cancel search and go to tabs
		Intent intent = new Intent(MainActivity.createIntent(this));
		MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Inspiration);
		startActivity(intent);

		Analytics.logEvent(Analytics.Category.Search, Analytics.Action.Press, "Back");
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Sends the toolbar up button through the same back handling, so both exits log
				// and navigate alike.
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
