/*
 * Feeds a RecyclerView with a summary row at position 0, one row per review after it, and at most
 * one trailing row that shows either a load-more indicator, a general error or a connection error.
 * The row count and each row's view type are both worked out from the review list plus three
 * flags, so getItemCount and getItemViewType must stay in step when either changes. Flipping the
 * load-more flag notifies at once, while the two error flags notify through a delayed retry that
 * waits until the RecyclerView is not computing layout. Reviews arrive through addReviewModels,
 * which appends, or setReviewModels, which replaces.
 */
package com.normetia.viewranger.ui.available_route;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.route.RouteReview;

import java.util.ArrayList;

/**
 * Shows the reviews of a route below a summary header
 */

public class ReviewsAdapter extends RecyclerView.Adapter<ReviewsAdapter.ViewHolder>{
    public static class ViewHolder extends RecyclerView.ViewHolder{
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    Context context;
    /**
     * getModels hands out this same list, so changes made through it are not followed by any
     * notify.
     */
    private ArrayList<RouteReview> routeReviews = new ArrayList<RouteReview>();
    private final RecyclerView recyclerView;
    private String routeName;
    private float rating;
    private int ratingCount;
    /**
     * Starts true, so a new adapter with no reviews has a count of 2: the header plus a load-more
     * row.
     */
    private boolean canLoadMore = true;
    private boolean hasError = false;
    private boolean hasConnectionError = false;

    public ReviewsAdapter(Context context, RecyclerView recyclerView, String routeName, float rating, int ratingCount, int size) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.routeName = routeName;
        this.rating = rating;
        this.ratingCount = ratingCount;
    }

    // View types: 1 load more, 2 error, 3 connection error, 11 summary, 12 review
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        if (viewType == 1) {
            view = new LoadMoreView(parent.getContext());
        } else if (viewType == 2) {
            view = new ErrorView(parent.getContext(), R.layout.listitem_reviews_error);
        } else if (viewType == 3) {
            view = new ErrorView(parent.getContext(), R.layout.listitem_reviews_connection_error);
        } else if (viewType == 12) {
            view = new ReviewMessageView(context);
        } else if (viewType == 11) {
            view = new ReviewSummaryView(context);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        int viewType = holder.getItemViewType();
        // Review rows sit one below their list index because position 0 is the header; for
        // example, adapter position 3 binds routeReviews.get(2). Footer rows have nothing to bind.
        if (viewType == 12) {
            ((ReviewMessageView) holder.itemView).setReviewModel(this.routeReviews.get(holder.getAdapterPosition() - 1));
        } else if (viewType == 11) {
            ((ReviewSummaryView) holder.itemView).setSummary(routeName, rating, ratingCount);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Errors win over the connection error, which wins over load-more. For example, with 2
        // reviews and canLoadMore set, the count is 4 and position 3 gets type 1. With all flags
        // false the count is 3, and the last position 2 falls through to a review row.
        if (position == 0) {
            return 11;
        } else if (position == getItemCount() - 1) {
            if (hasError) {
                return 2;
            } else if (hasConnectionError) {
                return 3;
            } else if (canLoadMore) {
                return 1;
            }
        }
        return 12;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        // Notifies only on a real change, and uses a full refresh because the footer row appears
        // or disappears, which changes the count.
        if (this.canLoadMore != canLoadMore) {
            this.canLoadMore = canLoadMore;
            notifyDataSetChanged();
        }
    }

    public void setHasError(boolean hasError) {
        if (this.hasError != hasError) {
            this.hasError = hasError;
            postNotify();
        }
    }

    public void setHasConnectionError(boolean hasConnectionError) {
        if (this.hasConnectionError != hasConnectionError) {
            this.hasConnectionError = hasConnectionError;
            postNotify();
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the adapter.
     */
    private Handler handler = new Handler();
    /**
     * Each call schedules its own chain: after 100 ms it notifies, or, if RecyclerView is
     * mid-layout (where a notify would throw), it schedules another 100 ms wait.
     */
    private void postNotify() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    notifyDataSetChanged();
                } else {
                    postNotify();
                }
            }
        }, 100);
    }

    @Override
    public int getItemCount() {
        // The trailing row is counted whenever any of the three flags is set, which matches the
        // cases getItemViewType gives a footer type.
        return routeReviews.size() // existing reviews
                +  1 // header
                + ((canLoadMore || hasError || hasConnectionError) ? 1 : 0); // error view or load more view
    }

    /**
     * Adds review models
     * @param newModels - ArrayList of review models
     */
    public void addReviewModels(ArrayList<RouteReview> newModels) {
        // A null list leaves both the reviews and the views untouched.
        if (newModels == null) {
            return;
        }

        this.routeReviews.addAll(newModels);
        notifyDataSetChanged();
    }

    /**
     * New review models replace the old ones
     * @param newModels - ArrayList of review models
     */
    public void setReviewModels(ArrayList<RouteReview> newModels) {
        if (newModels == null) {
            return;
        }

        // Cleared before adding so the old reviews do not remain ahead of the new ones.
        this.routeReviews.clear();
        this.routeReviews.addAll(newModels);
        notifyDataSetChanged();
    }

    public ArrayList<RouteReview> getModels() {
        return this.routeReviews;
    }

    public class ErrorView extends LinearLayout {
        public ErrorView(Context context, int layout) {
            super(context);
            LayoutInflater.from(context).inflate(layout, this, true);
            this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    public class LoadMoreView extends LinearLayout {
        public LoadMoreView(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.listitem_feeds_load_more, this, true);
            this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }
}
