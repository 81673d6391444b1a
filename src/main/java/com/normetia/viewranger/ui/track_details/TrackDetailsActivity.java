/*
 * Hosts the track details fragment declared in its layout. It offers three intent builders: by
 * local track, by local track id, or by server track id, each stored as an extra under a fixed
 * key. The fragment is looked up once after the layout is set and is exposed through getFragment.
 * The up button finishes the activity.
 */
package com.normetia.viewranger.ui.track_details;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDelegate;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.ui.BaseActivity;

public class TrackDetailsActivity extends BaseActivity {
    static {
        // Runs once when the class loads and turns on vector drawables from resources for the
        // whole process, before any layout here is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private TrackDetailsFragment fragment;


    public static Intent getIntent(Context context, VRTrack track) {
        Intent intent = new Intent(context, TrackDetailsActivity.class);
        intent.putExtra("trackId", track.getPOIID());

        // The recording flag is added only when true, so readers must treat a missing extra as
        // false.
        if (track.isRecordingTrackFlag())
            intent.putExtra("recordingTrack", true);

        return intent;
    }


    public static Intent getIntent(Context context, int trackId) {
        Intent intent = new Intent(context, TrackDetailsActivity.class);
        intent.putExtra("trackId", trackId);

        return intent;
    }

    public static Intent getLoadFromServerTrackIntent(Context context, String serverTrackId) {
        Intent intent = new Intent(context, TrackDetailsActivity.class);
        // Uses a different key from the local id builders, so the receiver can tell a server track
        // from a local one by which extra is present.
        intent.putExtra("trackServerId", serverTrackId);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_track_details);

        // Null if the layout holds no fragment with this id.
        this.fragment =  (TrackDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public TrackDetailsFragment getFragment()
    {
        return fragment;
    }
}
