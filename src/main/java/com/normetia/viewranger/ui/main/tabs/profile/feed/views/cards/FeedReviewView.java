/*
 * Review card with a header, an HTML title, an optional subtitle, the review text followed by a
 * closing quotation mark, and a star rating with a description. The body's review is used, or its
 * rating when there is no review, and that one object feeds both the text and the stars. Review
 * text longer than three lines is cut to three with an ellipsis after its first layout, and
 * tapping the text switches between three lines and full length. Tapping the card opens the title
 * action's deep link when there is one.
 */
package com.normetia.viewranger.ui.main.tabs.profile.feed.views.cards;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRatingBar;

import com.normetia.htmltextview.HtmlTextView;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.models.feed.FeedItemBody;
import com.normetia.viewranger.network.api.models.feed.FeedItemModel;
import com.normetia.viewranger.network.api.models.feed.FeedReviewModel;
import com.normetia.viewranger.ui.utils.IntentHelper;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class FeedReviewView extends FeedBaseView {
    private final FeedHeaderView mHeader;

    private final HtmlTextView title;
    private final TextView subTitle;
    private final View reviewTextWrapper;
    private final TextView reviewText;
    private final TextView starsText;
    private final AppCompatRatingBar ratingBar;

    public FeedReviewView(Context context) {
        super(context, R.layout.listitem_feeds_review, "Review");

        mHeader = (FeedHeaderView) findViewById(R.id.header);

        title = findViewById(R.id.title);
        subTitle = findViewById(R.id.subtitle);

        reviewTextWrapper = findViewById(R.id.review_wrapper);
        reviewText = (TextView) findViewById(R.id.review);
        // The toggle reads the laid-out line count: a count above three means the text is
        // expanded, so it collapses to three lines. A collapsed count of three expands to
        // unlimited lines.
        reviewText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reviewText.getLineCount() > 3) {
                    reviewText.setMaxLines(3);
                    reviewText.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    reviewText.setMaxLines(Integer.MAX_VALUE);
                    reviewText.setEllipsize(null);
                }
            }
        });

        starsText = (TextView) findViewById(R.id.stars_text);
        ratingBar = (AppCompatRatingBar) findViewById(R.id.rating_stars);
    }

    @Override
    protected void bindData(final FeedItemModel model) {
        mHeader.showData(model);

        final FeedItemBody body = model.getCardBody();

        if (body.getCardTitle() != null) {
            title.setHtmlFromString(body.getCardTitle(), false);
        } else {
            // Empty text clears the previous item's title when this model has none.
            title.setText("");
        }
        title.removeUnderlineForLinks();

        // Made visible before the check so a subtitle hidden by an earlier bind can reappear.
        subTitle.setVisibility(View.VISIBLE);
        if (body.getSubTitle() != null) {
            subTitle.setText(body.getSubTitle().getReplacedSubTitle());
        } else {
            subTitle.setVisibility(View.GONE);
        }

        // Example: a body with no review but with a rating uses the rating's text, description and
        // value for the whole card.
        FeedReviewModel ratingDigest = body.getReview();
        if (ratingDigest == null) {
            ratingDigest = body.getRating();
        }

        if (ratingDigest != null && ratingDigest.getReview() != null) {
            SpannableStringBuilder builder = new SpannableStringBuilder();

            SpannableString reviewSpan = new SpannableString(ratingDigest.getReview());
            builder.append(reviewSpan);

            SpannableString quotationEndSpan = new SpannableString(reviewText.getContext().getString(R.string.quotation_end));
            // Only the closing quotation mark gets the medium grey span; the review text keeps the
            // view's own color.
            quotationEndSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.mediumGrey)), 0, quotationEndSpan.length(), 0);
            builder.append(quotationEndSpan);

            reviewText.setText(builder);

            reviewTextWrapper.setVisibility(View.VISIBLE);
           // Let the system recalculate the view and get the accurate line count
            reviewText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself so the check runs once per bind. Returning false
                    // after collapsing cancels this frame, so the next draw uses the three-line
                    // layout.
                    reviewText.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (reviewText.getLayout() != null && reviewText.getLayout().getLineCount() > 3) {
                        reviewText.setMaxLines(3);
                        reviewText.setEllipsize(TextUtils.TruncateAt.END);
                        reviewText.setClickable(true);
                        return false;
                    } else {
                        return true;
                    }
                }
            });
        } else {
            reviewTextWrapper.setVisibility(View.GONE);
        }

        // With neither review nor rating, the description is cleared and the stars reset to zero,
        // so a reused card shows no old rating.
        if (ratingDigest != null) {
            starsText.setText(ratingDigest.getDescription());
            ratingBar.setRating(ratingDigest.getValue());
        } else {
            starsText.setText("");
            ratingBar.setRating(0);
        }

        // When the body has no title action, tapping the card does nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (body.getCardTitleAction() != null) {
                    IntentHelper.getDeepLinkIntent(getContext(), body.getCardTitleAction(), false, Analytics.SourceAction.Feed, false).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Intent>() {
                        @Override
                        public void call(Intent intent) {
                            getContext().startActivity(intent);
                        }
                    });

                }
            }
        });
    }
}
