/*
 * Shows the details of one map as a list, choosing the list adapter from whichever intent extras
 * the activity was started with. Each static factory writes one set of extra keys, and onCreate
 * checks those same keys to build an online, saved online, available saved online, tiles or
 * premium adapter for the RecyclerView. The chosen adapter is kept in mAdapter, so the options
 * menu can be handed to a premium adapter and onDestroy can release it.
 */
package com.normetia.viewranger.ui.maps.details;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.utils.CollectionAdapter;

public class MapDetailsActivity extends BaseActivity {

    CollectionAdapter mAdapter = null;
    RecyclerView mRecyclerView;

    public static Intent createOnlineIntent(Context context, int onlineId) {
        Intent intent = new Intent(context, MapDetailsActivity.class);
        intent.putExtra("online", onlineId);
        return intent;
    }

    public static Intent createSavedOnlineIntent(Context context, long onlineId) {
        Intent intent = new Intent(context, MapDetailsActivity.class);
        intent.putExtra("savedOnline", onlineId);
        return intent;
    }

    public static Intent createAvailableSavedOnlineIntent(Context context, long onlineId) {
        Intent intent = new Intent(context, MapDetailsActivity.class);
        intent.putExtra("availableSavedOnline", onlineId);
        return intent;
    }

    public static Intent createMapTilesIntent(Context context, int countryId, int scale) {
        Intent intent = new Intent(context, MapDetailsActivity.class);
        intent.putExtra("mapTilesCountry", countryId);
        intent.putExtra("mapTilesScale", scale);
        return intent;
    }

    public static Intent createPremiumIntent(Context context, String mapFileName,
            String localFileName) {
        Intent intent = new Intent(context, MapDetailsActivity.class);
        intent.putExtra("premium", mapFileName);
        intent.putExtra("premiumLocalFileName", localFileName);
        return intent;
    }

    /**
     * Delegates to the file-name overload with a null local file name, so the
     * "premiumLocalFileName" key is still written but holds null. It then adds the network flag,
     * which onCreate reads with getBoolean and which yields false when the key is absent.
     */
    public static Intent createPremiumIntent(Context context, String mapName,
            boolean forceNetwork) {
        Intent intent = createPremiumIntent(context, mapName, null);
        intent.putExtra("forceNetwork", forceNetwork);
        return intent;
    }

    public static Intent createPremiumIntentForLayerId(Context context, int layerId) {
        Intent intent = new Intent(context, MapDetailsActivity.class);
        intent.putExtra("premiumLayerId", layerId);
        return intent;
    }

    public static Intent createPremiumLocalIntent(Context context, String localFileName) {
        Intent intent = new Intent(context, MapDetailsActivity.class);
        intent.putExtra("premiumLocal", localFileName);
        return intent;
    }

    /**
     * Reuses the "premium" key, so onCreate takes the same premium branch. "zipContentId" is what
     * makes it pass an entry id, and the file name key is written only when a name is given.
     */
    public static Intent createPremiumZipEntryIntent(Context context, String localFileName,
            int entryId, String fileName) {
        Intent intent = new Intent(context, MapDetailsActivity.class);
        intent.putExtra("premium", localFileName);
        intent.putExtra("zipContentId", entryId);
        if (fileName != null) {
            intent.putExtra("premiumLocalFileName", fileName);
        }
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.setTheme(false);
        super.onCreate(savedInstanceState);

        super.setContentView(R.layout.activity_my_maps_details_new);
        // mToolbar is assigned inside the call so the same toolbar can be given its title a few
        // lines below.
        super.setSupportActionBar(mToolbar = (Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setTitle(R.string.my_maps_details_title);

        Bundle bundle = getIntent().getExtras();

        mRecyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));


        // The checks are not exclusive: each matching key replaces the adapter chosen before it,
        // so if several keys are present the last match wins. When none match, mAdapter stays null
        // and the list gets no adapter.
        if (bundle.containsKey("premium")) {
            // The entry id is passed only when the zip key exists; otherwise null is passed in its
            // place.
            mAdapter = new AvailablePremiumMapDetailsAdapter(this, bundle.getString("premium"), bundle.containsKey("zipContentId") ? bundle.getInt("zipContentId") : null, bundle.getString("premiumLocalFileName"), bundle.getBoolean("forceNetwork"));
        }
        if (bundle.containsKey("premiumLayerId")) {
            mAdapter =
                    new AvailablePremiumMapDetailsAdapter(this, bundle.getInt("premiumLayerId"));
        }
        if (bundle.containsKey("premiumLocal")) {
            mAdapter = new AvailablePremiumMapDetailsAdapter(this, bundle.getString("premiumLocal"));
        }
        if (bundle.containsKey("online")) {
            mAdapter =
                    new OnlineMapDetailsAdapter(this, bundle.getInt("online"));
        }
        if (bundle.containsKey("mapTilesCountry")) {
            mAdapter = new MapTilesDetailsAdapter(this, bundle.getInt("mapTilesCountry"), bundle.getInt("mapTilesScale"));
        }
        // This branch creates and attaches its own adapter through showSavedOnlineMap. The
        // setAdapter call at the end then attaches that same adapter again, unless the available
        // saved online key replaces it.
        if (bundle.containsKey("savedOnline")) {
            showSavedOnlineMap(bundle.getLong("savedOnline"));
        }
        if (bundle.containsKey("availableSavedOnline")) {
            mAdapter = new AvailableSavedOnlineMapDetailsAdapter(this, bundle.getLong("availableSavedOnline"));
        }

        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Replaces mAdapter and reattaches it, so later menu handling and onDestroy act on this new
     * adapter.
     */
    public void showSavedOnlineMap(long savedMapId) {
        mAdapter = new SavedOnlineMapDetailsAdapter(this, savedMapId);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        // Only the premium adapter handles menu items; for any other adapter, or none, the event
        // is reported as consumed.
        if (mAdapter != null) {
            if (mAdapter instanceof AvailablePremiumMapDetailsAdapter) {
                return ((AvailablePremiumMapDetailsAdapter) mAdapter).onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Menu creation is delegated only to the premium adapter; otherwise true is returned with
        // no items added.
        if (mAdapter != null) {
            if (mAdapter instanceof AvailablePremiumMapDetailsAdapter) {
                return ((AvailablePremiumMapDetailsAdapter) mAdapter).onCreateOptionsMenu(menu);
            }
        }
        return true;
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The adapter is null when no extras key matched, hence the check before releasing it.
        if (mAdapter != null) {
            mAdapter.destroy();
        }
    }


}
