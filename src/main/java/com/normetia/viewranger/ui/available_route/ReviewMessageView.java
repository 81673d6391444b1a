/*
 * Shows one route review as a row. The constructor inflates the layout into the view itself and
 * finds its children. setReviewModel then fills the avatar, author name, stars, date and text from
 * one review and makes the author area open that author's profile. A row can be bound again, and
 * each call replaces the click listener.
 */
package com.normetia.viewranger.ui.available_route;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.route.RouteReview;
import com.normetia.viewranger.ui.profile.ProfileActivity;
import com.normetia.viewranger.ui.views.UrlImageView;

public class ReviewMessageView extends LinearLayout {

    UrlImageView profileImage;
    View authorView;
    TextView authorName;
    RatingBar rating;
    TextView ratingDate;
    TextView reviewText;
    /**
     * Kept so the placeholder drawable can be loaded and the profile screen started from the click
     * handler.
     */
    Context mContext;

    public ReviewMessageView(Context context) {
        super(context);

        LayoutInflater mInflater = LayoutInflater.from(context);
        // Passing this with true attaches the inflated content directly, so the findViewById calls
        // below search the row itself.
        mInflater.inflate(R.layout.listitem_route_reviews, this, true);

        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));

        mContext = context;

        profileImage = findViewById(R.id.author_profile_image);
        authorView = findViewById(R.id.author_view);
        authorName = findViewById(R.id.author_name);
        rating = findViewById(R.id.rating_stars);
        ratingDate = findViewById(R.id.rating_date);
        reviewText = findViewById(R.id.review_text);
    }

    public void setReviewModel(final RouteReview review) {
        // A remote picture loads only when the author exists and the picture string is non-empty;
        // otherwise the empty-profile drawable is set, so a rebound row does not keep an earlier
        // avatar.
        if(review.getAuthor()!=null && review.getAuthor().getPic()!=null && !review.getAuthor().getPic().isEmpty()){
            profileImage.setImageUrl(review.getAuthor().getPic(),true);
        } else {
            profileImage.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_profile_empty));
        }

        // With no author the name view is cleared rather than left with earlier text.
        authorName.setText(review.getAuthor() != null ? review.getAuthor().getName() : null);
        rating.setRating(review.getRating());
        ratingDate.setText(review.getReviewDate());
        reviewText.setText(review.getReview());
        authorView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A review without an author makes the tap do nothing; otherwise the numeric
                // author id is turned into text for the profile intent.
                if (review.getAuthor() == null) {
                    return;
                }
                Intent userProfile = ProfileActivity.createIntent(mContext, String.valueOf(review.getAuthor().getId()), false, null);
                mContext.startActivity(userProfile);
            }
        });

    }
}
