/*
 * Shows one route as a card with its name, author and overall rating, plus the current user's own
 * star rating and review text. In read-only mode, a tap on the card or the stars opens
 * RouteReviewActivity and copies the returned text back through setReview. In editable mode, a
 * star tap sets the rating, reveals the text field and picks a hint. loadRoute fills the card once
 * a route id is set, and it prefers a review saved through RoutesLocalService over the one from
 * RoutesService. oldReview, set by loading or by setReview, is the baseline that hasReviewChanged
 * compares the current text against.
 */
package com.normetia.viewranger.ui.available_route.review;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.RoutesLocalService;
import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.network.api.models.route.RouteReview;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.views.UrlImageView;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class RouteReviewView extends LinearLayout {
	private final RatingBar reviewRating;
	private final RatingBar routeRating;
    private final TextView routeName;
    private final TextView authorName;
    private final UrlImageView authorImage;
    private final EditText editableReviewText;
    private final TextView displayReviewText;
    /**
     * Null until setRouteId is called; loadRoute does nothing while it is null.
     */
    private String routeId;
    /**
     * Read from the review_editable attribute at construction. It decides which text view
     * getReview, setReview and the load result use.
     */
    private boolean editable;
    /**
     * Baseline text for hasReviewChanged. It stays null until a non-empty loaded review or
     * setReview supplies one.
     */
    private String oldReview;

    public RouteReviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RouteReviewView, 0, 0);

        int initialRating = 0;

        try {
            // Any failure keeps false and 0, and recycle runs either way.
            this.editable = styledAttrs.getBoolean(R.styleable.RouteReviewView_review_editable, false);
            initialRating = styledAttrs.getInteger(R.styleable.RouteReviewView_review_rating, 0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            styledAttrs.recycle();
        }

        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_route_review_card, this, true);

        final View parentView = findViewById(R.id.parent);
        reviewRating = (RatingBar) findViewById(R.id.review_rating);
        reviewRating.setRating(initialRating);
        routeRating = (RatingBar) findViewById(R.id.route_rating);
        routeName = (TextView) findViewById(R.id.route_name);
        authorName = (TextView) findViewById(R.id.author_name);
        authorImage = (UrlImageView) findViewById(R.id.card_profile_image);
        editableReviewText = (EditText) findViewById(R.id.editable_review_text);
        displayReviewText = (TextView) findViewById(R.id.display_review_text);
        TextView cardTitle = (TextView) findViewById(R.id.card_title);

        // These visibilities are fixed here from the XML attribute; a later setEditable call does
        // not revisit them.
        if (!this.editable) {
            cardTitle.setVisibility(View.VISIBLE);
            editableReviewText.setVisibility(View.GONE);
        } else {
            displayReviewText.setVisibility(View.GONE);
            cardTitle.setVisibility(View.GONE);
        }

        reviewRating.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    // The star comes from the touch position. For a 500-pixel bar, x = 230 gives
                    // 2.3, which truncates to 2, plus 1 makes star 3; x = 0 gives star 1.
                    // Truncation goes toward zero, so x = -50 still gives star 1. Only x at or
                    // left of -100 gives 0 or less, and the check below ignores that.
                    float rating = e.getX() / reviewRating.getWidth() * 5;
                    int rt = (int) rating + 1;

                    if (rt > 0) {
                        reviewRating.setRating(rt);

                        if (!editable) {
                            startReviewActivity(routeId, rt);
                        } else {
                            editableReviewText.setVisibility(View.VISIBLE);
                            setHint(rt);
                        }
                        // clear the pressed state
                        v.setPressed(false);
                    }
                }
                // Down and cancel also clear the pressed state, as the up branch does for an
                // accepted tap.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setPressed(false);
                }
                if (e.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setPressed(false);
                }
                // Returning true consumes every event, so the bar's own touch handling never runs
                // and the rating comes only from the code above.
                return true;
            }
        });

        // Unlike the card and star listeners, this one does not check the editable flag.
        displayReviewText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startReviewActivity(routeId, (int) reviewRating.getRating());
            }
        });

        parentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editable) {
                    startReviewActivity(routeId, (int) reviewRating.getRating());
                }
            }
        });

        // routeId is still null here, so this returns at once; the real load starts from
        // setRouteId.
        loadRoute();
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
        // Each call starts a fresh load, so setting the id twice issues two requests.
        loadRoute();
    }

    private void loadRoute() {
        if (routeId == null) {
            return;
        }

        // Read once and captured for the local lookup further down the chain.
        final long myUserId = UserIdentity.getInstance().getUserId();

        // The route is read cache-then-network, and its header fields are filled on the main
        // thread. Next the user's locally saved review is looked up, and the server's copy is
        // requested only when that yields null.
        RoutesService.getService()
            .getRoute(routeId, CacheService.CacheMode.CACHE_THEN_NETWORK)
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap(new Func1<RouteInfo, Observable<RouteReview>>() {
                @Override
                public Observable<RouteReview> call(RouteInfo route) {
                    // The publisher string's %@ placeholder is replaced with the author's full
                    // name.
                    authorName.setText(
                            getResources().getString(R.string.route_review_publisher).replace("%@",
                                    route.getAuthor().getFullName()));
                    if (route.getAuthor().picture != null) {
                        authorImage.setImageUrl(route.getAuthor().picture, true);
                    }
                    routeName.setText(route.getName());
                    routeRating.setRating(route.getRating());

                    return RoutesLocalService.getInstance().getReview(myUserId, routeId);
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap(new Func1<RouteReview, Observable<RouteReview>>() {
                @Override
                public Observable<RouteReview> call(RouteReview review) {
                    if (review != null) {
                        return Observable.just(review);
                    }

                    return RoutesService.getService().getMyReview(routeId, CacheService.CacheMode.CACHE_THEN_NETWORK);
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<RouteReview>() {
                @Override
                public void call(RouteReview review) {
                    if (review == null) {
                        return;
                    }

                    // An editable view keeps a rating already chosen, such as one passed in
                    // through the intent, and takes the loaded rating only while its bar is at 0.
                    // A read-only view always shows the loaded rating.
                    if (reviewRating.getRating() <= 0 || !editable) {
                        reviewRating.setRating(review.getRating());
                    }

                    // Non-empty text becomes the editing baseline and fills the editor, or fills
                    // the display text when read-only. With empty or null text, an editor gets a
                    // hint matching the rating, and a read-only view hides its display text.
                    if (review.getReview() != null && !review.getReview().isEmpty()) {
                        if (isEditable()){
                            editableReviewText.setVisibility(View.VISIBLE);
                            oldReview = review.getReview();
                            editableReviewText.setText(review.getReview());
                        } else {
                            displayReviewText.setVisibility(View.VISIBLE);
                            displayReviewText.setText(review.getReview());
                        }
                    } else if (isEditable()) {
                        setHint((int) reviewRating.getRating());
                    } else {
                        displayReviewText.setVisibility(View.GONE);
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // Load errors are only printed; the card keeps whatever it showed before.
                    throwable.printStackTrace();
                }
            });
    }

    public int getRating() {
        return (int)reviewRating.getRating();
    }

    /**
     * Sets the stars and hint together. A rating of 0 or less hides both text views and any
     * positive rating shows both, whatever the editable flag says.
     */
    public void setRating(int rating) {
        reviewRating.setRating(rating);
        setHint(rating);
        if (rating <= 0) {
            if (displayReviewText != null) { displayReviewText.setVisibility(GONE); }
            if (editableReviewText != null) { editableReviewText.setVisibility(GONE); }
        } else {
            if (displayReviewText != null) { displayReviewText.setVisibility(VISIBLE); }
            if (editableReviewText != null) { editableReviewText.setVisibility(VISIBLE); }
        }
        postInvalidate();
    }

    /**
     * Ratings below 3 get the low-score hint, ratings above 3 get the high-score hint, and exactly
     * 3 gets the medium one.
     */
    private void setHint(int rating) {
        if (rating < 3) {
            editableReviewText.setHint(R.string.route_rating_low_score_placeholder_text);
        } else if (rating > 3) {
            editableReviewText.setHint(R.string.route_rating_high_score_placeholder_text);
        } else {
            editableReviewText.setHint(R.string.route_rating_medium_score_placeholder_text);
        }
    }

    /**
     * Resets the baseline as well as the shown text, so hasReviewChanged reports false right
     * afterwards.
     */
    public void setReview(final String review) {
        oldReview = review;

        if(isEditable()) {
            editableReviewText.setText(review);
        }
        else
            displayReviewText.setText(review);
    }

    /**
     * Reads from whichever text view the editable flag selects, never from both.
     */
    public String getReview() {
        if(isEditable()) {
           return editableReviewText.getText().toString();
        }
        else
           return displayReviewText.getText().toString();
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Only updates the flag; the visibilities chosen in the constructor stay as they were.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Traced cases: baseline "Nice" with text "Nice" gives false, baseline null with empty text
     * gives false, baseline null with text "Nice" gives true, and a non-null baseline with null
     * text gives true.
     */
    public boolean hasReviewChanged() {
        String newReview = getReview();

        if(oldReview != null && newReview != null) {
            return !oldReview.equals(newReview);
        }
        else if(oldReview == null && newReview != null && !newReview.isEmpty()) {
            return true;
        }
        else if(oldReview != null) {
            return true;
        }
        else
            return false;
    }

    /**
     * The host context must be a BaseActivity, or the cast throws ClassCastException. The handler
     * copies the returned review extra into this view only for result code 101, which
     * RouteReviewActivity.finishReview sets, and it returns true for every result.
     */
    private void startReviewActivity(final String routeServerId, final int rating) {
        Intent intent = RouteReviewActivity.createIntent(getContext(), routeServerId, rating);

        ((BaseActivity)getContext()).startActivityForResult(intent, new BaseActivity.VRActivityResultHandler() {
            @Override
            public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                if(resultCode == 101) {
                    setReview(data.getStringExtra("review"));
                }

                return true;
            }
        });
    }
}
