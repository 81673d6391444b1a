/*
 * Hosts CoordinateEntryFragment in a bare frame container so a map position can be picked from
 * typed coordinates. createIntent stores the start position as the double extras X and Y. onCreate
 * reads them back and passes them to the fragment. The action bar's up arrow closes the screen.
 */
package com.normetia.viewranger.ui.main.tabs.map.ActivityControlBottomSheet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.main.tabs.search.coordinates.CoordinateEntryFragment;

/**
 * Coordinate entry opened from the activity bottom sheet, starting at the given position. The
 * fragment returns the chosen map point as the int extras posX and posY with RESULT_OK.
 */
public class CoordinatesEntryActivity extends BaseActivity {

    private static final String TAG_FRAGMENT = "CoordinateEntry";

    /**
     * The keys "X" and "Y" must match the ones onCreate reads; a missing extra falls back to 0.
     */
    public static Intent createIntent(Context context, double x, double y) {
        Intent intent = new Intent(context, CoordinatesEntryActivity.class);
        intent.putExtra("X", x);
        intent.putExtra("Y", y);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.content);
        setContentView(container);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // After a configuration change the fragment manager has already restored the tagged
        // fragment, and adding it again would stack a second copy in the container.
        if (getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT) == null) {
            CoordinateEntryFragment fragment = CoordinateEntryFragment.newInstance(
                    getIntent().getDoubleExtra("X", 0), getIntent().getDoubleExtra("Y", 0));
            getSupportFragmentManager().beginTransaction().add(R.id.content, fragment, TAG_FRAGMENT).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing without setResult hands the caller RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
