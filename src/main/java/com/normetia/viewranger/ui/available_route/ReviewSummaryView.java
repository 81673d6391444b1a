/*
 * Shows a summary header with the route name, a star rating and, in brackets, the review count.
 * The constructor inflates the layout into the view itself, and setSummary fills all three views
 * in one call.
 */
package com.normetia.viewranger.ui.available_route;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.normetia.viewranger.android.R;

public class ReviewSummaryView extends LinearLayout {

    private TextView mRouteName;
    private RatingBar mRating;
    private TextView mRatingAverage;

    public ReviewSummaryView(Context context) {
        super(context);

        LayoutInflater mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.listitem_route_review_summary, this, true);

        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));

        mRouteName = findViewById(R.id.route_name);
        mRating = findViewById(R.id.routeinfo_stars);
        mRatingAverage = findViewById(R.id.rating_average);
    }


    public void setSummary(String name, float averageRatring, int reviewCount) {
        mRouteName.setText(name);
        mRating.setRating(averageRatring);
        // This view shows the review count, not the average: 12 reviews read "(12)".
        mRatingAverage.setText("(" + reviewCount + ")");
    }
}
