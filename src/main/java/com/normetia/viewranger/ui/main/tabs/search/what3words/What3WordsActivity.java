/*
 * Hosts the what3words screen: a caller builds the launch intent from a coordinate, and onCreate
 * places a What3WordsFragment in the content container, handing it the intent's extras so the
 * fragment reads the same "lat" and "lon" keys.
 */
package com.normetia.viewranger.ui.main.tabs.search.what3words;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.BaseActivity;

public class What3WordsActivity extends BaseActivity {

    What3WordsFragment mFragment;

    public static Intent createIntent(Context context, VRCoordinate coordinate) {
        Intent intent = new Intent(context, What3WordsActivity.class);
        intent.putExtra("lat", coordinate.getLatitude());
        intent.putExtra("lon", coordinate.getLongitude());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(false);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_route_details_local);

        // Looks for an existing fragment first so that, when the activity is recreated from saved
        // state, the restored fragment is reused and no second copy is added.
        mFragment = (What3WordsFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        if (mFragment == null) {
            mFragment = What3WordsFragment.newInstance(getIntent().getExtras());
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content, mFragment);
            transaction.commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true without calling the superclass, so the menu is shown each time it is
        // prepared.
        return true;
    }

}
