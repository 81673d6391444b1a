/*
 * Hosts one shop fragment in R.id.content and picks which one from the launch intent: a credits
 * page, the search screen, the homepage or a numbered page. The static factories write the extras
 * that onCreate reads back, so the key strings must match on both sides. Results coming back from
 * started activities make the fragment reload and pass result code 42 on to whoever launched the
 * shop.
 */
package com.normetia.viewranger.ui.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.maps.maptree.MapTreeProvider;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ShopActivity extends BaseActivity {

    /**
     * The one fragment in R.id.content; it may be null until onCreate runs, which is why reload
     * checks it.
     */
    private AbstractShopFragment mFragment;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ShopActivity.class);
        return intent;
    }

    /**
     * onCreate treats a pageId of -1 as the homepage, so passing -1 here gives the same screen as
     * the one-argument factory.
     */
    public static Intent createIntent(Context context, int pageId) {
        Intent intent = new Intent(context, ShopActivity.class);
        intent.putExtra("pageId", pageId);
        return intent;
    }

    public static Intent createIntentForCredits(Context context) {
        Intent intent = new Intent(context, ShopActivity.class);
        intent.putExtra("forCredits", true);
        return intent;
    }

    /**
     * The remaining credits go under "creditUsed" and the required credits under "creditPerTile";
     * onCreate reads these exact keys.
     */
    public static Intent createIntentForCredits(Context context, String currentRouteId, float currentCreditsRemaining, float currentCreditsRequired) {
        Intent intent = new Intent(context, ShopActivity.class);
        intent.putExtra("forCredits", true);
        intent.putExtra("routeId", currentRouteId);
        intent.putExtra("creditUsed", currentCreditsRemaining);
        intent.putExtra("creditPerTile", currentCreditsRequired);
        return intent;
    }

    public static Intent createIntentForSearch(Context context) {
        Intent intent = new Intent(context, ShopActivity.class);
        intent.putExtra("forSearch", true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView so the theme takes effect before any view
        // is inflated.
        super.setTheme(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        int pageId = getIntent().getIntExtra("pageId", -1);
        // After a configuration change the fragment manager restores the old fragment, so a new
        // one is only added when none is attached; otherwise a second fragment would stack in
        // R.id.content.
        mFragment = (AbstractShopFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        if (mFragment == null) {
            // Precedence is forCredits, then forSearch, then pageId; an intent with forCredits and
            // pageId 5 opens the credits page.
            if (getIntent().getBooleanExtra("forCredits", false)) {
                // A missing routeId becomes null and missing amounts default to 0.
                mFragment = ShopPageFragment.newInstanceForCredits(getIntent().hasExtra("routeId") ? getIntent().getStringExtra("routeId") : null, getIntent().getFloatExtra("creditUsed", 0), getIntent().getFloatExtra("creditPerTile", 0));
            } else if (getIntent().getBooleanExtra("forSearch", false)) {
                mFragment = ShopSearchFragment.newInstance();
            } else if (pageId == -1) {
                mFragment = ShopPageFragment.newInstanceForHomepage();
            } else {
                mFragment = ShopPageFragment.newInstanceForPage(pageId);
            }
            FragmentTransaction fs = getSupportFragmentManager().beginTransaction();
            fs.add(R.id.content, mFragment);
            fs.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 42 means the shop content changed; the shop reloads and reports 42 to its own
        // caller.
        if(resultCode == 42) {
            // Reload shop screen
            reload(true);
            // Pass back the 42 result
            setResult(42);
        }

        // Clears the list and shows progress, then refreshes the map tree; reload runs on both
        // success and error so the spinner is never left up. setResult runs at once, without
        // waiting for the refresh.
        if(resultCode == 9965)
        {
            if (mFragment != null) {
                mFragment.show(null);
                mFragment.showProgress();
            }

            MapTreeProvider.getInstance().updateFromNetwork()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PremiumMapApiModel>() {
                    @Override
                    public void call(PremiumMapApiModel premiumMapApiModel) {
                        reload(true);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        reload(true);
                    }
                });
            setResult(42);
        }

        // Checked by request code, not result code, and independently of the checks above, so one
        // result can trigger more than one reload.
        if(requestCode == 321)
        {
            reload(true);
            setResult(42);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing before a fragment exists.
     */
    public void reload(boolean force) {
        if (mFragment != null) {
            mFragment.reload(force);
        }
    }
}
