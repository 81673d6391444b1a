/*
 * Hosts an editable RouteReviewView so the user can rate and review one route, using the route id,
 * initial rating and toolbar title that createIntent packs into the intent. Leaving through Back
 * or the Up button goes through askConfirmation, which asks before throwing away unsaved edits.
 * The done item hands saveReview to FeatureNeedsLoginDialog. saveReview posts the rating and text
 * through RoutesService and, if that fails, stores them through RoutesLocalService instead. Both
 * success paths end in finishReview, which returns the review text to the caller with result code
 * 101.
 */
package com.normetia.viewranger.ui.available_route.review;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.RoutesLocalService;
import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.network.api.models.route.CreatedRouteReview;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.route_details_local.RouteDetailsLocalActivity;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class RouteReviewActivity extends BaseActivity {
    private RouteReviewView reviewView;
    /**
     * Rating the screen was opened with, or -1 when the intent has no rating extra;
     * askConfirmation compares the current rating against it.
     */
    private int oldRating;
    private MenuItem settingsMenuItem;

    /**
     * The title depends on the caller: a RouteDetailsLocalActivity context gets the my-review
     * title, and any other context gets the section title. onCreate reads back the extra keys set
     * here.
     */
    public static Intent createIntent(final Context context, final String routeServerId, final int rating) {
        Intent intent = new Intent(context, RouteReviewActivity.class);
        intent.putExtra("routeServerId", routeServerId);
        intent.putExtra("rating", rating);
        intent.putExtra("title", context.getResources().getString(
                context instanceof RouteDetailsLocalActivity ? R.string.route_review_my_review_title : R.string.route_review_section_title));
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_review);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle(getIntent().getStringExtra("title"));

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        reviewView = (RouteReviewView) findViewById(R.id.review_view);
        reviewView.setEditable(true);
        // Setting the id starts the view's asynchronous load of the route and of any existing
        // review.
        reviewView.setRouteId(getIntent().getStringExtra("routeServerId"));
        // -1 marks a missing extra, and only 0 or more is pushed into the view. setRating(0) hides
        // the text fields, while any positive value shows them.
        oldRating = getIntent().getIntExtra("rating", -1);

        if (oldRating >= 0) {
            reviewView.setRating(oldRating);
        }

        reviewView.getReview();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_route_review, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ok = super.onPrepareOptionsMenu(menu);
        settingsMenuItem = menu.findItem(R.id.menu_review_done);
        return ok;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same check as the Up button, so it never closes the screen
        // directly.
        askConfirmation();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                askConfirmation();
                break;

            case R.id.menu_review_done:
                FeatureNeedsLoginDialog.showOrRun(this, 0, new Runnable() {
                    @Override
                    public void run() {
                        saveReview();
                    }
                });
                break;
        }

        // Every item, handled or not, still falls through to the base class.
        return super.onOptionsItemSelected(item);
    }

    private void askConfirmation() {
        // The review counts as changed when the text differs from the loaded baseline or the
        // rating differs from oldRating. If the screen opened with rating 4, the bar is still at 4
        // and the text is untouched, it closes at once. When oldRating is -1, any rating from 0 up
        // differs, so the dialog always appears.
        if(reviewView.hasReviewChanged() || oldRating != reviewView.getRating()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.content(getString(R.string.route_review_edit_unsaved_changes_warning_message));
            builder.cancelable(true);
            // Positive only dismisses the dialog so editing can go on; negative dismisses it and
            // closes the screen.
            builder.positiveText(getString(R.string.route_review_edit_keep_editing));
            builder.negativeText(getString(R.string.route_review_edit_discard));
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
            });
            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.show();
        }
        else
            finish();
    }

    private void saveReview() {
        String routeId = reviewView.getRouteId();
        int rating = reviewView.getRating();
        String review = reviewView.getReview();

        RoutesService.getService().rate(routeId, rating, review)
            .map(new Func1<CreatedRouteReview, CreatedRouteReview>() {
                @Override
                public CreatedRouteReview call(CreatedRouteReview review) {
                    // This step runs before the switch to the main thread. A null response skips
                    // the local delete but still reaches finishReview. The created review's id is
                    // turned into a String by concatenation.
                    if (review != null) {
                        // The review was posted on the backend. Delete any local saved review.
                        RoutesLocalService.getInstance().deleteReview("" + review.getId());
                    }

                    return review;
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<CreatedRouteReview>() {
                @Override
                public void call(CreatedRouteReview createdRouteReview) {
                    finishReview();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // A failed post falls back to saving the same rating and text locally, so the
                    // input is kept rather than lost.
                    throwable.printStackTrace();
                    storeReview();
                }
            });
    }

    private void storeReview() {
        String routeId = reviewView.getRouteId();
        int rating = reviewView.getRating();
        String review = reviewView.getReview();

        // The second argument is passed as null. finishReview runs whatever Boolean comes back;
        // only an error keeps the screen open and shows a toast.
        RoutesLocalService.getInstance()
                .save(routeId, null, rating, review)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean saved) {
                        finishReview();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        Toast.makeText(RouteReviewActivity.this, "Error posting your review", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void finishReview() {
        Intent intent = getIntent();
        // The launching intent is reused as the result data. RouteReviewView.startReviewActivity
        // reads the review extra back when the code is 101.
        intent.putExtra("review", reviewView.getReview());
        setResult(101, intent);
        finish();
    }
}
