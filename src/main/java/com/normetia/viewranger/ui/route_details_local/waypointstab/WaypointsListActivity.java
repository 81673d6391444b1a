/*
 * Full-screen host for the waypoint list of one route. The route id and an optional waypoint id
 * arrive as intent extras, the toolbar title comes from the route name, and a WaypointsTabFragment
 * is added to the content container. Passing a waypoint id makes the fragment expand and scroll to
 * that waypoint once the route loads.
 */
package com.normetia.viewranger.ui.route_details_local.waypointstab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.BaseActivity;

public class WaypointsListActivity extends BaseActivity {

    private WaypointsTabFragment mFragment;

    /**
     * The extra keys written here must match the ones onCreate reads.
     */
    public static Intent createIntent(Context context, int routePoiId, String routeName) {
        Intent intent = new Intent(context, WaypointsListActivity.class);
        intent.putExtra("routeId", routePoiId);
        intent.putExtra("routeName", routeName);
        return intent;
    }

    public static Intent createIntentForRouteWaypoint(Context context, int routePoiId, int waypointPOIID, String routeName) {
        Intent intent = new Intent(context, WaypointsListActivity.class);
        intent.putExtra("routeId", routePoiId);
        intent.putExtra("routeName", routeName);
        intent.putExtra("baseObjectPOIID", waypointPOIID);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waypoint_list);

        // A missing routeId extra falls back to 0.
        int routePoiId = getIntent().getIntExtra("routeId", 0);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (getIntent().hasExtra("routeName")) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("routeName"));
        }

        // After recreation the fragment manager has already restored the fragment into
        // R.id.content, so a new one is only added when none is found; otherwise a second copy
        // would be stacked on top.
        mFragment = (WaypointsTabFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        if (mFragment == null) {
            if (getIntent().hasExtra("baseObjectPOIID")) {
                // Both branches end up with hasRouteImage true; this one also hands over the
                // waypoint id, with DEFAULT_POI_ID as the fallback that means no waypoint to
                // focus.
                mFragment = WaypointsTabFragment.newInstance(routePoiId, getIntent().getIntExtra("baseObjectPOIID", WaypointsTabFragment.DEFAULT_POI_ID));
            } else {
                mFragment = WaypointsTabFragment.newInstance(routePoiId, true);
            }

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.content, mFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The toolbar's up arrow behaves exactly like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
