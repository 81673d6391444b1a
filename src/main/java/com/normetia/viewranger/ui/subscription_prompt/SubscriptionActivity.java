/*
 * Hosts the subscription paywall for one country. onCreate reads the country, buy mode, optional
 * "dsa" flag and source action from the intent and records when the prompt was shown. On first
 * creation it fetches that country's subscriptions and uses the funnel version of the first one to
 * choose which fragment to add under the "Paywall" tag. The Up and back presses both log a "Back"
 * analytics event, built from the stored country and action, before navigating away.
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
import com.normetia.viewranger.network.api.models.subscriptions.SubscriptionModel;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.utils.ABTest;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class SubscriptionActivity extends BaseActivity {

    /**
     * Kept after onCreate so registerAnalyticsBackEvent can report it as the country id.
     */
    private int country;
    private Fragment mFragment;
    /**
     * Source of the prompt; it goes to the V2 fragment and is compared with MainMap when the back
     * event is logged.
     */
    private Analytics.SourceAction action;

    /**
     * Never sets the "dsa" extra, so activities started through this method always get the default
     * of true in onCreate.
     */
    public static Intent createIntent(Context context, int country, boolean buyMode, Analytics.SourceAction action) {
        Intent intent = new Intent(context, SubscriptionActivity.class);
        intent.putExtra("country", country);
        intent.putExtra("buy", buyMode);
        intent.putExtra("action", action);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        // Initialize the action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Falls back to country 0 when the extra is missing.
        country = getIntent().getIntExtra("country", 0);
        boolean buys = getIntent().getBooleanExtra("buy", false);
        boolean isDSA = true;
        // "dsa" stays true unless a caller sets the extra directly on the intent.
        if (getIntent().hasExtra("dsa")) {
            isDSA = getIntent().getBooleanExtra("dsa", true);
        }
        // Is null when the caller supplied no "action" extra.
        action = (Analytics.SourceAction) getIntent().getSerializableExtra("action");

        // Runs on every onCreate, including recreation after a configuration change, so the stored
        // time is refreshed each time.
        UserSettings.getInstance().setSubscriptionPromptLastTimeShown(System.currentTimeMillis());
        // After recreation the fragment manager restores the fragment added under "Paywall". This
        // lookup stops a second copy from being added and the API from being called again.
        mFragment = getSupportFragmentManager().findFragmentByTag("Paywall");
        if (mFragment == null) {
            loadFromApiAndDecideWhichUiToShow(country, buys, isDSA);
        }
    }


    /**
     * Load the display information from api and then display it.
     *
     * @param country the country we want to display
     * @param buys    indicating whether the buy options or the prompt page should be displayed
     * @param isDSA   passed on to the prompt page
     */
    private void loadFromApiAndDecideWhichUiToShow(final int country, final boolean buys, final boolean isDSA) {
        // Results are observed on the main thread because the success callback commits a fragment
        // transaction. A failure only shows the error details dialog, and no fragment is added.
        MapPromptOptionsManager.getInstance().getSubscriptions(country).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ArrayList<SubscriptionModel>>() {
            @Override
            public void call(ArrayList<SubscriptionModel> subs) {
                int funnelVersion;
                // A null or empty list, or a first entry without a version, is treated as funnel
                // version 1.
                if (subs == null || subs.isEmpty() || subs.get(0).mapFunnelVersion == null) {
                    funnelVersion = 1;
                } else {
                    funnelVersion = subs.get(0).mapFunnelVersion;
                }
                // newer funnel versions fall back to the latest one handled here
                if (funnelVersion > 2) {
                    funnelVersion = 2;
                }
                // The buy flag only matters for version 1, where it picks buy options over the
                // prompt. Version 2 always shows the V2 prompt, with the source action.
                if (buys) {
                    if (funnelVersion == 2) {
                        mFragment = SubscriptionPromptV2Fragment.newInstance(country, action);
                    } else {
                        mFragment = SubscriptionBuyOptionsFragment.newInstance(country);
                    }
                } else {
                    if (funnelVersion == 2) {
                        mFragment = SubscriptionPromptV2Fragment.newInstance(country, action);
                    } else {
                        mFragment = SubscriptionPromptFragment.newInstance(country, isDSA);
                    }
                }
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // The tag must stay "Paywall" to match the lookup in onCreate.
                ft.add(R.id.content, mFragment, "Paywall");
                ft.commit();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                UnknownErrorDetailsDialog.show(SubscriptionActivity.this, throwable);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                {
                    FragmentManager fm = this.getSupportFragmentManager();
                    // Logged before popping or navigating, while the current fragments can still
                    // be found by tag.
                    registerAnalyticsBackEvent();
                    // Pops a fragment back-stack entry if there is one. Otherwise it navigates up
                    // to the parent activity and leaves this screen.
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack();
                    } else {
                        NavUtils.navigateUpFromSameTask(this);
                    }
                    return true;
                }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed(){
        // Logs first, then lets the default back handling pop fragments or finish the activity.
        registerAnalyticsBackEvent();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Logs that the user went back from the subscription screen.
     */
    public void registerAnalyticsBackEvent() {
        // The fields are filled in assign(). general becomes "v2" when the fragment tagged
        // "SubscriptionPrompt" is a V2 prompt. An experiment id is added only for a MainMap source
        // on the first app run, while the "map_funnel_button_color" experiment is active.
        Analytics.Dimensions sourceDimension = new Analytics.Dimensions() {
            @Override
            public void assign() {
                this.countryId = String.valueOf(country);
                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment =  fm.findFragmentByTag("SubscriptionPrompt");
                if (fragment != null) {
                    this.general = fragment instanceof SubscriptionPromptV2Fragment ? "v2" : null;

                    if (action == Analytics.SourceAction.MainMap && AppSettings.getInstance().getTimesAppRun() == 1) {
                        if (fragment instanceof SubscriptionPromptV2Fragment) {
                            if (ABTest.getInstance().isInExperiment("map_funnel_button_color")) {
                                this.experiment = ABTest.getInstance().getAnalyticsIdentifier("map_funnel_button_color");
                            }
                        }
                    }
                }
                // Repeats the lookup for the "SubscriptionBuy" tag. When that fragment exists, its
                // general value replaces the one set above.
                Fragment buyOpertions =  fm.findFragmentByTag("SubscriptionBuy");
                if (buyOpertions != null) {
                    this.general = buyOpertions instanceof SubscriptionPromptV2Fragment ? "v2" : null;

                    if (action == Analytics.SourceAction.MainMap && AppSettings.getInstance().getTimesAppRun() == 1) {
                        if (fragment instanceof SubscriptionPromptV2Fragment) {
                            if (ABTest.getInstance().isInExperiment("map_funnel_button_color")) {
                                this.experiment = ABTest.getInstance().getAnalyticsIdentifier("map_funnel_button_color");
                            }
                        }
                    }
                }
                // Set whether or not any tagged fragment was found.
                this.appRunCount = String.valueOf(AppSettings.getInstance().getTimesAppRun());
            }
        };
        Analytics.logEventWithDimensions(Analytics.Category.Subscriptions, Analytics.Action.Press, "Back", null, sourceDimension);
    }
}
