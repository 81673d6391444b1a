/*
 * Screen shown after a recorded track ends, hosting EndTrackFragment for naming, saving or
 * deleting the track, plus a review view for the route. The route rating id comes from the
 * "routeServerId" intent extra, or, when that is absent, asynchronously from the current record
 * track; the review container stays hidden until an id is known. Every onResume runs this lookup
 * and puts a fresh fragment in place. The save button collects the fragment's save result and
 * finishes the activity only when every emitted value is true.
 */
package com.normetia.viewranger.ui.available_route.review;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.ui.BaseActivity;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class EndTrackAndReviewActivity extends BaseActivity {
    static {
        // Runs once when the class loads, letting compat widgets use vector drawables from
        // resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private String mRouteRatingId = null;
    private EndTrackFragment mEndTrackFragment = null;
    private RouteReviewView reviewView;

    public static Intent createIntentForEndTrack(Context context, String routeRatingId) {
        Intent intent = new Intent(context, EndTrackAndReviewActivity.class);
        // Same key that onCreate reads back into mRouteRatingId.
        intent.putExtra("routeServerId", routeRatingId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_end_track_and_review);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getString(R.string.track_save_complete_title));

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if (getIntent().hasExtra("routeServerId")) {
            mRouteRatingId = getIntent().getStringExtra("routeServerId");
        }

        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveButtonPress();
            }
        });

        reviewView = (RouteReviewView) findViewById(R.id.review_view);
    }

    private void getRatingAndLoadFragments() {
        // If the lookup emits null, showFragments still runs: the review part stays hidden and the
        // fragment gets a null id, which selects its plain delete dialog.
        if (mRouteRatingId == null) {
            // Hide review part because we don't have rating id yet
            findViewById(R.id.review_container).setVisibility(View.GONE);
            getRouteRatingId().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
                @Override
                public void call(String ratingId) {
                    mRouteRatingId = ratingId;
                    showFragments();
                }
            });
        } else {
            showFragments();
        }
    }

    private void showFragments() {
        if (mRouteRatingId != null) {
            // Add review
            reviewView.setRouteId(mRouteRatingId);
            findViewById(R.id.review_container).setVisibility(View.VISIBLE);
        }

        // onResume calls this each time, so every resume replaces the previous EndTrackFragment
        // with a new one.
        mEndTrackFragment = EndTrackFragment.newInstance(mRouteRatingId);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.end_track_container, mEndTrackFragment);
        transaction.commit();
    }

    private void onSaveButtonPress() {
        // Starts empty so that, with no fragment yet, all() sees no items and emits true, and the
        // activity finishes.
        Observable<Boolean> observable = Observable.empty();
        if (mEndTrackFragment != null) {
            observable = observable.mergeWith(mEndTrackFragment.onSavePressed(this));
        }

        // all() emits one value: true only if every merged value was true, false as soon as one is
        // false.
        observable.all(new Func1<Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean aBoolean) {
                return aBoolean;
            }
        }).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean success) {
                if (success) {
                    EndTrackAndReviewActivity.this.finish();
                }
            }
        });
    }

    /**
     * Emits null when there is no record controller or no record track; otherwise defers to the
     * track's own lookup.
     */
    public static Observable<String> getRouteRatingId() {
        VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
        if (rc == null) {
            return Observable.just(null);
        }
        VRTrack track = rc.getRecordTrack();
        if (track == null) {
            return Observable.just(null);
        }

        return track.getRouteServerId(false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Runs before super and on every resume, including the first one after onCreate.
        getRatingAndLoadFragments();
        super.onResume();
    }
}
