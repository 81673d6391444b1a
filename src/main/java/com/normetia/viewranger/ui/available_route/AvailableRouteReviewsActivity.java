/*
 * Shows a route's reviews as a paged list in a RecyclerView. The activity is opened in one of two
 * ways. With route summary extras (name, rating, counts, scroll position), the list is built at
 * once. With only a route ID and the showOnlyReview flag, route details are fetched first and the
 * list is built when they arrive. setAdapterDetails creates the adapter and requests page 1, then
 * a child-attach listener requests further pages whenever the adapter's LoadMoreView row is
 * attached. The page, loading and noMoreFeed fields are shared between that listener and the fetch
 * callbacks, which are observed on the main thread.
 */
package com.normetia.viewranger.ui.available_route;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.network.api.models.route.RouteReviews;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsNetworkDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.utils.MiscUtils;
import com.pnikosis.materialishprogress.ProgressWheel;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class AvailableRouteReviewsActivity extends BaseActivity {

    private ProgressWheel mProgressBar;
    private RecyclerView mRecyclerView;
    private Toolbar mToolbar;

    private String routeID;
    /**
     * Next page number to request; starts at 1 and advances only after a non-empty page arrives.
     */
    private int page = 1;
    /**
     * True while a page request is in flight, so the attach listener does not start a second
     * request for the same page.
     */
    private boolean loading = false;
    /**
     * Set once the adapter holds at least totalReviewCount models; the next attach event clears it
     * instead of loading.
     */
    private boolean noMoreFeed;
    private ReviewsAdapter mAdapter;
    private float rating;
    private String routeName;
    private int totalRatingCount;
    private int totalReviewCount;

    /**
     * The list scrolls to position + 1, so the default 0 targets adapter row 1.
     */
    private int position = 0;

    public AvailableRouteReviewsActivity() {
    }

    /**
     * Carries the route summary so onCreate can build the list without fetching the route; the
     * extra keys must match those read in onCreate exactly, including the differing case of
     * "ratingCount" and "reviewcount".
     */
    public static Intent createIntent(Context context, String routeID, String routeName, float rating, int ratingcount, int reviewcount, int postion) {
        Intent intent = new Intent(context, AvailableRouteReviewsActivity.class);
        intent.putExtra("routeID", routeID);
        intent.putExtra("routeName", routeName);
        intent.putExtra("rating", rating);
        intent.putExtra("ratingCount", ratingcount);
        intent.putExtra("reviewcount", reviewcount);
        intent.putExtra("position", postion);
        return intent;
    }

    /**
     * Sets showOnlyReview so onCreate fetches the route details before building the list.
     */
    public static Intent createIntent(Context context, String routeID) {
        Intent intent = new Intent(context, AvailableRouteReviewsActivity.class);
        intent.putExtra("routeID", routeID);
        intent.putExtra("showOnlyReview", true);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_available_route_reviews);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title stays blank until a review count is known.
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        routeID = getIntent().getStringExtra("routeID");
        mProgressBar = (ProgressWheel) findViewById(R.id.progress_bar);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The hasExtra checks keep the field defaults (position 0, counts 0, rating 0) when the
        // activity is opened with the short intent.
        if (getIntent().hasExtra("position")) {
            position = getIntent().getIntExtra("position", 0);
        }
        if (getIntent().hasExtra("reviewcount")) {
            totalReviewCount = getIntent().getIntExtra("reviewcount", 0);
            // For example, 3 gives the plural "n reviews" text and 0 gives the no-reviews string;
            // a negative count leaves the title blank.
            if (totalReviewCount > 0) {
                mToolbar.setTitle(getResources().getQuantityString(R.plurals.route_rating_n_reviews, totalReviewCount,
                        totalReviewCount));
            } else if (totalReviewCount == 0) {
                mToolbar.setTitle(getString(R.string.route_review_no_reviews));
            }
        }
        if (getIntent().hasExtra("routeName")) {
            routeName = getIntent().getStringExtra("routeName");
        }
        if (getIntent().hasExtra("rating")) {
            rating = getIntent().getFloatExtra("rating", 0);
        }
        if (getIntent().hasExtra("ratingCount")) {
            totalRatingCount = getIntent().getIntExtra("ratingCount", 0);
        }
        // On this path, the runnable shows the progress wheel and fetches route details;
        // setAdapterDetails then runs only from that fetch's success callback.
        if (getIntent().hasExtra("showOnlyReview") && getIntent().getBooleanExtra("showOnlyReview", false)) {
            FeatureNeedsNetworkDialog.showOrRun(this, new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.VISIBLE);
                    loadRouteDetails();
                }
            });
        } else {
            mProgressBar.setVisibility(View.GONE);
            setAdapterDetails();
        }
    }

    /**
     * Builds the adapter from the current summary fields, so those must be set first. It then
     * scrolls, requests the first page, and only afterwards registers the pager listener.
     */
    private void setAdapterDetails() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ReviewsAdapter(AvailableRouteReviewsActivity.this, mRecyclerView, routeName, rating,
                totalRatingCount, totalReviewCount);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.getLayoutManager().smoothScrollToPosition(mRecyclerView, null, position + 1);
        // page is still 1 here, so the first response replaces the adapter's models rather than
        // appending to them.
        loadNextReviewPage(page);
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // load the next page once the "load more" row becomes visible
                if (!noMoreFeed && !loading && view instanceof ReviewsAdapter.LoadMoreView) {
                    loadNextReviewPage(page);
                } else if (noMoreFeed) {
                    noMoreFeed = false;
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {

            }
        });
    }

    private void loadRouteDetails() {
        RoutesService.getService().getRoute(routeID,
                CacheService.CacheMode.CACHE_THEN_NETWORK)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<RouteInfo>() {
                    @Override
                    public void call(RouteInfo routeInfo) {
                        mProgressBar.setVisibility(View.GONE);
                        // A null route hides the progress wheel and returns before any adapter is
                        // created, so no review page is ever requested.
                        if (routeInfo == null) {
                            return;
                        }
                        totalReviewCount = routeInfo.getReviewCount();
                        if (totalReviewCount > 0) {
                            mToolbar.setTitle(getResources().getQuantityString(R.plurals.route_rating_n_reviews,
                                    totalReviewCount, totalReviewCount));
                        } else if (totalReviewCount == 0) {
                            mToolbar.setTitle(getString(R.string.route_review_no_reviews));
                        }
                        rating = routeInfo.getRating();
                        routeName = routeInfo.getName();
                        totalRatingCount = routeInfo.getRatingCount();
                        setAdapterDetails();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        mProgressBar.setVisibility(View.GONE);
                        throwable.printStackTrace();
                        UnknownErrorDetailsDialog.show(AvailableRouteReviewsActivity.this, throwable);
                    }
                });
    }

    /**
     * The parameter shadows the page field, and the field is advanced through the qualified
     * this.page. Error flags are reset and load-more is enabled before each request. When offline,
     * only the connection error is flagged and loading stays false, so a later attach can retry.
     */
    private void loadNextReviewPage(int page) {
        if (MiscUtils.isNetworkConnected()) {
            mAdapter.setHasConnectionError(false);
            mAdapter.setHasError(false);
            mAdapter.setCanLoadMore(true);
            noMoreFeed = false;
            loading = true;
            RoutesService.getService().getRouteRatings(routeID, page, CacheService.CacheMode.CACHE_THEN_NETWORK)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<RouteReviews>() {
                @Override
                public void call(RouteReviews routeReviews) {
                    loading = false;
                    // A null or empty page stops paging without advancing page.
                    if (routeReviews == null || routeReviews.getRoutesRating() == null || routeReviews.getRoutesRating().isEmpty()) {
                        mAdapter.setCanLoadMore(false);
                        return;
                    }
                    // The field is advanced first, while the branch below tests the parameter,
                    // which still holds the requested page. For example, requesting 1 makes the
                    // field 2, and the parameter 1 selects setReviewModels.
                    AvailableRouteReviewsActivity.this.page++;
                    if (page == 1) {
                        mAdapter.setReviewModels(routeReviews.getRoutesRating());
                    } else if (page > 1) {
                        mAdapter.addReviewModels(routeReviews.getRoutesRating());
                    }
                    // For example, with 25 total reviews and pages of 10, the adapter holds 25
                    // models after page 3, which ends paging. A total of 0 ends paging after the
                    // first page.
                    if (totalReviewCount <= mAdapter.getModels().size()) {
                        mAdapter.setCanLoadMore(false);
                        noMoreFeed = true;
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // Clearing loading allows a retry; page was not advanced, so the next request
                    // asks for the same page again.
                    loading = false;
                    throwable.printStackTrace();
                    mAdapter.setHasError(true);
                }
            });
        } else {
            mAdapter.setHasConnectionError(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Handles the up arrow enabled in onCreate by going back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
