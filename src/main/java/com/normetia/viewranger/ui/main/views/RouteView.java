/*
 * Shows one route as a reusable card inside a caller-chosen layout, where any widget may be
 * absent. A route is bound in one of three ways: from a server RouteInfo, from a local VRRoute, or
 * from a database POI id that first loads the VRRoute. Binding a VRRoute fills local data at once
 * and then starts asynchronous loads for the description, length stats, server RouteInfo and watch
 * presence. Each callback drops its result if the view was rebound in the meantime, by comparing a
 * captured id with mRouteId or mRouteInfo. A server RouteInfo that arrives later is merged in
 * through show, with its text and image steps turned off.
 */
package com.normetia.viewranger.ui.main.views;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.dialog.FeatureNeedsNetworkDialog;
import com.normetia.viewranger.ui.profile.ProfileActivity;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.StarsView;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;
import com.normetia.viewranger.wearable.WearDevices;

import java.util.HashMap;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * The constructor arguments fix the card's sizing, reduced and flat modes and search query for the
 * whole life of the view, while the bindData methods can be called again to show another route in
 * the same view.
 */
public class RouteView extends LinearLayout {

    private UrlImageView routeImage;
    private UrlImageView pathImage;
    private TextView titleText;
    private TextView descriptionText;
    private UrlImageView routeCategoryImage;
    private TextView lengthText;
    private TextView topRightText;
    private TextView difficultyText;
    private View routeInfoRow;
    private UrlImageView profileImage;
    private StarsView starsView;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView progressSubText;
    private View mParentView;
    private TextView mRouteInfoText;
    private UrlImageView mRouteCategoryIcon;
    private RatingBar mStarReviews;
    private TextView mCreditView;
    private View watchCompatible;
    private View mExistsOnWatch;
    private View mPaddingSpacer;
    private TextView mShortCodeMatch;
    /**
     * Base object id of the local route currently bound, or null. Asynchronous callbacks compare
     * their captured id with this field to tell whether the view still shows their route.
     */
    private String mRouteId = null;
    /**
     * Server info of the route currently shown. bindData(VRRoute) sets it to null until the server
     * reply arrives, and the credit callbacks use its id to discard stale results.
     */
    private RouteInfo mRouteInfo;
    
    /**
     * A value of 0 in forcedWidth or forcedHeight means no forced size: the layout's own size is
     * kept and image sizes are derived from the screen.
     */
    int forcedWidth = 0;
    int forcedHeight = 0;
    /**
     * When reduced, the image container is hidden and no local path or preview renders are
     * requested.
     */
    private boolean mReduced = false;
    /**
     * Flat view type hides the padding spacer and skips stars, credits, difficulty, length,
     * description, path, category image and the watch-copy badge.
     */
    private boolean mFlatViewType = false;

    /**
     * Short-code search query. When it is non-null, the watch-compatible badge is left alone and a
     * matching short code is shown.
     */
    private String searchString = null;

    /**
     * @param layoutId  Route layout id.
     */
    public RouteView(Context context, int layoutId, int width, int height, boolean reduced, boolean flatViewType, String shortCodeQuery) {
        super(context);

        mReduced = reduced;
        forcedWidth = width;
        forcedHeight = height;
        mFlatViewType = flatViewType;
        searchString = shortCodeQuery;

        this.setGravity(Gravity.CENTER_VERTICAL);

        // The layout is inflated with this view as its parent and attached to it, so the lookups
        // below search only that layout. Any id the layout lacks yields null, and later code
        // null-checks the widgets before use.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutId, this, true);

        routeImage = (UrlImageView) findViewById(R.id.route_image);
        View routeImageContainer = findViewById(R.id.route_image_container);
        pathImage = (UrlImageView) findViewById(R.id.path_image);
        titleText = (TextView) findViewById(R.id.title_text);
        descriptionText = (TextView) findViewById(R.id.description);
        routeCategoryImage = (UrlImageView) findViewById(R.id.routeinfo_type);
        findViewById(R.id.routeinfo_type_container);
        lengthText = (TextView) findViewById(R.id.routeinfo_length);
        topRightText = (TextView) findViewById(R.id.text_topright);
        difficultyText = (TextView) findViewById(R.id.routeinfo_difficulty);
        View cardView = findViewById(R.id.cardview);
        routeInfoRow = findViewById(R.id.routeinfo_row);
        profileImage = (UrlImageView) findViewById(R.id.profile_image);
        starsView = (StarsView) findViewById(R.id.stars_view);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        progressText = (TextView) findViewById(R.id.progress_text);
        progressSubText = (TextView) findViewById(R.id.progress_sub_text);

        mParentView = findViewById(R.id.parent_view);
        mRouteInfoText = (TextView) findViewById(R.id.info_text);
        mRouteCategoryIcon = (UrlImageView) findViewById(R.id.category_icon);
        mStarReviews = (RatingBar) findViewById(R.id.routeinfo_stars);
        mCreditView = (TextView) findViewById(R.id.credits_text);
        watchCompatible = findViewById(R.id.watch_compatible);
        mExistsOnWatch = findViewById(R.id.exists_on_watch);
        mPaddingSpacer = findViewById(R.id.padding_spacer);
        mShortCodeMatch = (TextView) findViewById(R.id.shortCode);

        // A range of 1000 steps pairs with updateProgress, which scales a fraction by 1000.
        if (progressBar != null) {
            progressBar.setMax(1000);
        }

        // Reduced mode removes the whole image area from the layout instead of leaving an empty
        // slot.
        if (reduced && routeImageContainer != null) {
            routeImageContainer.setVisibility(View.GONE);
        }
        
        if (cardView != null) {
            // Below API 21 the CardView corner radius is set to zero.
            if (Build.VERSION.SDK_INT < 21 && cardView instanceof CardView) {
                ((CardView)cardView).setRadius(ScreenUtils.dpF(0));
            }

            // Only non-zero sizes override the layout. For example, width 300 with height 0 sets
            // the width to 300 px and keeps the height from the XML.
            ViewGroup.LayoutParams params = cardView.getLayoutParams();
            if (width != 0)
                params.width = width;
            if (height != 0)
                params.height = height;
            cardView.setLayoutParams(params);
        }

        if (mParentView != null) {
            ViewGroup.LayoutParams params = mParentView.getLayoutParams();
            if (width != 0)
                params.width = width;
            if (height != 0)
                params.height = height;
            mParentView.setLayoutParams(params);
        }

        //Make sure the placeholder color image shows in case we don't have any data
        if (routeImage != null) {
            // Until an image loads, a solid placeholder colour fills the route and profile images.
            routeImage.setImageDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.greenPlaceholder)));
        }

        if (profileImage != null) {
            profileImage.setImageDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.greenPlaceholder)));
        }
    }

    /**
     * Convenience constructors delegate with reduced and flat turned off and no search query,
     * except where a parameter supplies one.
     */
    public RouteView(Context context, int layoutId, int width, int height) {
        this (context, layoutId, width, height, false, false, null);
    }

    public RouteView(Context context, int layoutId, int width, int height, boolean reduced) {
        this (context, layoutId,  width, height, reduced, false, null);
    }

    public RouteView(Context context, int layoutId, int width, int height, String shortCodeQuery) {
        this (context, layoutId, width, height, false, false, shortCodeQuery);
    }


    /**
     * With no forced height, the image's aspect ratio is fixed so that its height follows its
     * width. With a forced height, the layout size set in the constructor applies.
     */
    private void updateImageSize() {
        if (routeImage == null)
            return;

        if (forcedHeight == 0) {
            //Force the image aspect ratio when no height is given
            float aspect = 1.8947369f;
            routeImage.setAspectRatio(aspect);
        }
    }

    /**
     * Binds server data directly. mRouteId is not set here, so the credit callbacks match against
     * mRouteInfo, which is assigned before anything is shown.
     */
    public void bindData(final RouteInfo routeInfo) {
        mRouteInfo = routeInfo;

        // Widgets are reset first, so fields that this RouteInfo leaves empty do not keep values
        // from a previous binding.
        clearData();
        updateImageSize();
        show(routeInfo, true, true);
    }

    /**
     * word controls title, description, length and credit text, and image controls the main and
     * path images. bindData(RouteInfo) passes true for both, while the server callback in
     * loadAdditionalDataFromServer passes false for both, so local values already shown are not
     * overwritten.
     */
    private void show(final RouteInfo routeInfo, boolean word, boolean image) {
        if (mPaddingSpacer != null)
            mPaddingSpacer.setVisibility(mFlatViewType ? GONE : VISIBLE);

        if (word) {
            showText(routeInfo);
            showDescription(routeInfo);
            showLength(routeInfo);
        }

        if (image) {
            showImage(routeInfo);
            showPath(routeInfo);
        }
        showPictureAndIcon(routeInfo);
        showDifficultyText(routeInfo);
        if (word) {
            showCreditText(routeInfo);
        }
        showStars(routeInfo);
        showWatchSyncStatus(routeInfo);
        showSearchMatch(routeInfo);
        // Reached only with word false, that is, from the server callback that runs after
        // bindData(VRRoute) has set mRouteId, which this check relies on.
        if (!word) {
            showCopyOnWatch();
        }
        showImageAndSubText(routeInfo);
        showStarsCreditInfo(routeInfo);
    }

    /**
     * The badge appears only when the route supports watches and at least one wearable is known.
     * Search-result cards (searchString set) never change it.
     */
    private void showWatchSyncStatus(RouteInfo routeInfo) {
        if ((watchCompatible != null) && (searchString == null)) {
            if (routeInfo.isRouteWatchCompatible() && WearDevices.getInstance().hasAnyDevice()) {
                watchCompatible.setVisibility(View.VISIBLE);
            } else {
                watchCompatible.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The short code is shown only for a non-empty query that this route matches. Otherwise the
     * label is hidden, so a reused view does not keep an old match.
     */
    private void showSearchMatch(RouteInfo routeInfo) {
        if (mShortCodeMatch != null) {
            if ((searchString == null) || (searchString.isEmpty()) || (!routeInfo.matchingShortCode(searchString))) {
                mShortCodeMatch.setVisibility(View.GONE);
            } else {
                mShortCodeMatch.setText(searchString);
                mShortCodeMatch.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The badge is hidden first and shown only once the wearable query reports the route as
     * present.
     */
    private void showCopyOnWatch() {
        if (mExistsOnWatch != null && !mFlatViewType) {
            mExistsOnWatch.setVisibility(GONE);

            // The id is captured so the callback can ignore an answer for a route no longer bound
            // to this view.
            final String routeId = mRouteId;
            WearDevices.getInstance().isRouteOnAnyDevice(mRouteId).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean hasRoute) {
                    if (routeId.equals(mRouteId) == false)
                        return;
                    if (hasRoute) {
                        mExistsOnWatch.setVisibility(VISIBLE);
                    } else {
                        mExistsOnWatch.setVisibility(GONE);
                    }
                }
            });
        }
    }

    /**
     * Shows the rating, then checks the local store to choose the credit label: owned if a local
     * copy exists, otherwise the price when above zero. A price of 0 with no local copy leaves the
     * label hidden as clearData set it.
     */
    private void showStarsCreditInfo(final RouteInfo routeInfo) {
        if (mStarReviews != null) {
            mStarReviews.setVisibility(VISIBLE);
            mStarReviews.setRating(routeInfo.getRating());
        }

        if (mCreditView != null) {
            RoutesPersistenceController.loadRouteByServerId(routeInfo.getId())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<VRRoute>() {
                @Override
                public void call(VRRoute vrRoute) {
                    // Stale guard: the view may have been rebound to another route while the local
                    // lookup was running.
                    if ((mRouteInfo == null) || (!mRouteInfo.getId().equals(routeInfo.getId())))
                        return;

                    if (vrRoute != null) {
                        mCreditView.setVisibility(VISIBLE);
                        mCreditView.setText(getContext().getString(R.string.routelabel_price_owned));
                    } else if (routeInfo.getPrice() > 0) {
                        mCreditView.setVisibility(VISIBLE);
                        // The "%@" marker in the resource string is replaced with the price, so a
                        // price of 3 puts "3" in its place.
                        mCreditView.setText(getResources().getString(R.string.available_route_number_of_credits).replace("%@", "" + routeInfo.getPrice()));
                    }
                }
            });
        }
    }

    /**
     * Fills the category icon and a one-line summary of the form "<difficulty> • <length>".
     */
    private void showImageAndSubText(RouteInfo routeInfo) {
        if (mRouteCategoryIcon != null) {
            if (routeInfo.getCategory() != null && routeInfo.getCategory().getIcon() != null) {
                mRouteCategoryIcon.setImageUrl(routeInfo.getCategory().getIcon(), ScreenUtils.dp(16), ScreenUtils.dp(16));
            }
        }

        if (mRouteInfoText != null) {
            // getDifficulty() is used directly as an index into the difficulty string array, so it
            // must lie within that array's bounds.
            String difficultyText = getResources().getStringArray(R.array.list_filter_difficulty)[routeInfo.getDifficulty()];
            // The length is multiplied by 1000 before formatting: a getLength() of 2.5 is passed
            // as 2500.0.
            String lengthText = DistanceFormatter.writeLengthToString(getContext(), 1000.0*routeInfo.getLength(), UserSettings.getInstance().getLengthType(),true);
            String text = difficultyText + " \u2022 " + lengthText;
            mRouteInfoText.setText(text);
        }
    }

    /**
     * The rating is applied after visibility is restored, because clearData hides the stars.
     */
    private void showStars(RouteInfo routeInfo) {
        if (starsView != null && !mFlatViewType) {
            starsView.setVisibility(VISIBLE);
            starsView.setRating(routeInfo.getRating());
        }
    }

    /**
     * Owned routes are labelled at once. Otherwise a lookup in local storage decides between
     * owned, free (price 0) and the credits text with the price put in place of "%@".
     */
    private void showCreditText(final RouteInfo routeInfo) {
        if (topRightText != null && !mFlatViewType) {
            topRightText.setVisibility(VISIBLE);
            if (routeInfo.isOwned()) {
                topRightText.setText(getContext().getString(R.string.routelabel_price_owned));
            } else {
                RoutesPersistenceController.loadRouteByServerId(routeInfo.getId())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<VRRoute>() {
                            @Override
                            public void call(VRRoute vrRoute) {
                                if ((mRouteInfo == null) || (!mRouteInfo.getId().equals(routeInfo.getId())))
                                    return;

                                if (vrRoute != null) {
                                    topRightText.setText(getContext().getString(R.string.routelabel_price_owned));
                                } else {
                                    topRightText.setText(routeInfo.getPrice() == 0 ? getContext().getString(R.string.routelabel_price_free) : getContext().getString(R.string.routelabel_price_credits).replace("%@", "" + routeInfo.getPrice()));
                                }
                            }
                        });
            }
        }
    }

    /**
     * With an author picture, the image loads at the view's layout height with width 0. A tap
     * opens the author's profile through the network-check dialog.
     */
    private void showPictureAndIcon(final RouteInfo routeInfo) {
        if (profileImage != null) {
            if ((routeInfo != null) && (routeInfo.getAuthor() != null) && (routeInfo.getAuthor().picture != null)) {

                profileImage.setImageUrl(routeInfo.getAuthor().picture, 0, profileImage.getLayoutParams().height);

                profileImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Runnable runProfile = new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = ProfileActivity.createIntent(getContext(), routeInfo.getAuthor().id, false, routeInfo.getAuthor());
                                getContext().startActivity(intent);
                            }
                        };
                        // The context is cast to Activity, so this click handler requires the view
                        // to have been created with an Activity context.
                        FeatureNeedsNetworkDialog.showOrRun((Activity) getContext(), runProfile);
                    }
                });
            } else {
                // Without an author picture, the empty-profile drawable is used. If loading it
                // throws, the image is cleared instead.
                try {
                    profileImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_profile_empty));
                } catch (Exception e) {
                    profileImage.setImageBitmap(null);
                }
            }
        }

        if (routeCategoryImage != null) {
            if (routeInfo.getCategory() != null && routeInfo.getCategory().getIcon() != null && !mFlatViewType) {
                routeCategoryImage.setImageUrl(routeInfo.getCategory().getIcon(), ScreenUtils.dp(16), ScreenUtils.dp(16));
            }
        }
    }

    /**
     * The array lookup runs even when the difficulty widget is absent, so the index must be in
     * range whatever the layout.
     */
    private void showDifficultyText(RouteInfo routeInfo) {
        String difficulty = getResources().getStringArray(R.array.list_filter_difficulty)[routeInfo.getDifficulty()];
        if (difficultyText != null && !mFlatViewType) {
            difficultyText.setText(difficulty);
        }
    }

    /**
     * As in showImageAndSubText, the length is scaled by 1000 before formatting, here using the
     * application context.
     */
    private void showLength(RouteInfo routeInfo) {
        if (lengthText != null && !mFlatViewType) {
            String lengthText = DistanceFormatter.writeLengthToString(VRApplication.getAppContext(),routeInfo.getLength()*1000.0f,UserSettings.getInstance().getLengthType(), true);
            this.lengthText.setText(lengthText);
        }
    }

    /**
     * Flattens the short description to one line and shows its HTML as plain text. A null
     * description becomes empty.
     */
    private void showDescription(RouteInfo routeInfo) {
        if (descriptionText != null && !mFlatViewType) {
            String description = routeInfo.getShortDescription();
            if (description == null) {
                description = "";
            }
            // Line breaks become spaces, then each pair of spaces becomes one in a single pass.
            // For example, "a\n\nb" becomes "a  b" and then "a b".
            description = description.replace("<br>", " ");
            description = description.replace("\n", " ");
            description = description.replace("  ", " ");
            Spanned span = Html.fromHtml(description);
            // Only the plain text of the parsed HTML is kept, so any markup styling is dropped.
            descriptionText.setText(span.toString());
        }
    }

    private void showText(RouteInfo routeInfo) {
        if (titleText != null) {
            titleText.setText(routeInfo.getName());
        }
    }

    /**
     * The main image is preferred, with the overview image as fallback.
     */
    private void showImage(RouteInfo routeInfo) {
        if (routeImage != null) {
            String image = null;
            if (routeInfo.getImage() != null) {
                image = routeInfo.getImage();
            } else {
                image = routeInfo.getOverviewImage();
            }

            // With no forced size, the image is requested at the screen's smallest size in width
            // with height 0. If either dimension is forced, both forced values are passed as they
            // are.
            if (forcedWidth == 0 && forcedHeight == 0) {
                routeImage.setImageUrl(image, ScreenUtils.getSmallestSize(), 0);
            } else {
                routeImage.setImageUrl(image, forcedWidth, forcedHeight);
            }
        }
    }

    /**
     * The previous path bitmap is cleared before the new URL loads, so an old path does not show
     * meanwhile.
     */
    private void showPath(RouteInfo routeInfo) {
        if (pathImage != null && !mFlatViewType) {
            pathImage.setVisibility(View.VISIBLE);
            pathImage.setImageDrawable(null);
            pathImage.setImageUrl(routeInfo.getRouteOnlyOverviewImage(), false);
        }
    }

    /**
     * Loads the route by database POI id and binds it on the main thread. mRouteId is set before
     * the load so the result can be checked against the current binding.
     */
    public void bindData(int dbPoiId) {
        updateImageSize();
        clearData();

        mRouteId = VRRoute.getBaseObjectIdFromPoiId(dbPoiId);
        mRouteInfo = null;

        RoutesPersistenceController.loadRoute(dbPoiId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<VRRoute>() {
                    @Override
                    public void call(VRRoute vrRoute) {
                        // The loaded route is used only if it still matches mRouteId, that is, if
                        // no other bindData call replaced it while loading.
                        if ((vrRoute != null) && (mRouteId != null) && vrRoute.getBaseObjectId().equals(mRouteId)) {
                            bindData(vrRoute);
                        }
                    }
                });
    }

    /**
     * Binds a local route. It does not call clearData itself: each widget it touches is set or
     * reset here or in loadAdditionalDataFromServer, and the server RouteInfo arrives later
     * through that method.
     */
    public void bindData(VRRoute vrRoute) {
        mRouteId = vrRoute.getBaseObjectId();
        // mRouteInfo is cleared, so credit callbacks from an earlier server binding no longer
        // match and do nothing.
        mRouteInfo = null;

        updateImageSize();

        if (titleText != null) {
            titleText.setText(vrRoute.getName());
        }

        // The same id is captured and passed to the helpers so that every asynchronous callback
        // checks against it.
        final String routeId = vrRoute.getBaseObjectId();
        showRouteDescription(vrRoute, routeId);

        // A route needing sync gets a visible sync label on a yellow background with black text.
        // Otherwise the label is hidden and emptied.
        if (topRightText != null) {
            if (vrRoute.needsSync()) {
                topRightText.setVisibility(View.VISIBLE);
                topRightText.setBackgroundColor(0xffffd966);
                topRightText.setTextColor(Color.BLACK);
                topRightText.setText(R.string.MA_Sync_label);
            } else {
                topRightText.setVisibility(View.GONE);
                topRightText.setText("");
            }
        }
        
        loadAdditionalDataFromServer(vrRoute, routeId);


        // A small square path render is requested. The last-modified time in the URL makes the URL
        // differ whenever the route changes.
        if (pathImage != null && !mReduced) {
            final int size = ScreenUtils.dp(22);

            pathImage.setImageUrl("localrender://objectwithoutmap/" + size + "/" + size + "/" + vrRoute.getBaseObjectId() + "?moddate=6.2.30-" + vrRoute.getLastModifiedTime());
        }


        // Watch presence is checked for this route, and the callback ignores its answer if
        // mRouteId has changed in the meantime.
        if (mExistsOnWatch != null) {
            WearDevices.getInstance().isRouteOnAnyDevice(mRouteId).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean hasRoute) {
                    if (routeId.equals(mRouteId) == false)
                        return;
                    if (hasRoute) {
                        mExistsOnWatch.setVisibility(VISIBLE);
                    } else {
                        mExistsOnWatch.setVisibility(GONE);
                    }
                }
            });
        }
    }

    /**
     * Resets every widget that a binding may fill: texts to empty, images to placeholder or none,
     * and optional badges, stars and credits to GONE. Visibility is restored by the show steps
     * that apply.
     */
    private void clearData() {
        if (pathImage != null)
            pathImage.setImageDrawable(null);

        if (descriptionText != null)
            descriptionText.setText("");
        if (lengthText != null)
            lengthText.setText("");
        if (difficultyText != null)
            difficultyText.setText("");

        if (routeImage != null) {
            routeImage.setImageDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.greenPlaceholder)));
        }

        if (routeCategoryImage != null)
            routeCategoryImage.setImageBitmap(null);

        if (topRightText != null) {
            topRightText.setVisibility(GONE);
        }
        if (starsView != null) {
            starsView.setVisibility(GONE);
        }


        if (titleText != null)
            titleText.setText("");
        if (profileImage != null) {
            profileImage.setImageDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.greenPlaceholder)));
        }
        if (mRouteCategoryIcon != null) {
            mRouteCategoryIcon.setImageBitmap(null);
        }
        if (watchCompatible != null) {
            watchCompatible.setVisibility(GONE);
        }

        if (mStarReviews != null) {
            mStarReviews.setVisibility(GONE);
            mStarReviews.setRating(0.0f);
        }

        if (mRouteInfoText != null) {
            mRouteInfoText.setText("");
        }

        if (mCreditView != null) {
            mCreditView.setVisibility(GONE);
            mCreditView.setText("");
        }

    }

    /**
     * progress is a fraction: 0.42 becomes 420 of the 1000 steps set in the constructor, so values
     * outside 0 to 1 fall outside the bar's range.
     */
    public void updateProgress(float progress, String statusText, String subText) {
        if (progressBar!=null)
            progressBar.setProgress((int)(progress*1000.0f));
        if (progressText!=null)
            progressText.setText(statusText);
        if (progressSubText!=null) {
            // A null or empty sub text is shown as an empty string.
            if (subText == null || subText.length() <= 0) {
                subText = "";
            }
            progressSubText.setText(subText);
        }
    }

    /**
     * Clears the description, then fills it when the route's text description loads, after the
     * same one-line cleanup as showDescription.
     */
    private void showRouteDescription(VRRoute vrRoute, final String routeId) {
        if (descriptionText == null){
            return;
        }

        descriptionText.setText("");

        vrRoute.getTextDescription()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String description) {
                        if (routeId.equals(mRouteId) == false)
                            return;	// route has changed while we were waiting for the description to load

                        if (description == null) {
                            description = "";
                        }
                        description = description.replace("<br>", " ");
                        description = description.replace("\n", " ");
                        description = description.replace("  ", " ");

                        Spanned span = Html.fromHtml(description);
                        // Unlike showDescription, the parsed HTML span itself is set, so its
                        // styling is kept.
                        descriptionText.setText(span);
                    }
                });
    }

    /**
     * Clears the length, difficulty and category widgets and hides the info row, then fills them
     * from up to three sources: the server RouteInfo (only when the route has a server id), the
     * signed-in user's picture (only when it has none), and the route's computed length.
     */
    @SuppressLint("NewApi")
    private void loadAdditionalDataFromServer(final VRRoute route, final String routeId) {
        if (lengthText != null)
            lengthText.setText("");
        if (difficultyText != null)
            difficultyText.setText("");
        if (routeCategoryImage != null)
            routeCategoryImage.setImageDrawable(null);

        if (mRouteCategoryIcon != null)
            mRouteCategoryIcon.setImageDrawable(null);

        // The row is made fully transparent so it can fade in once data arrives. Both the server
        // callback and the length callback start the fade only when the row's alpha is still 0.
        if (routeInfoRow != null)
            routeInfoRow.setAlpha(0);

        final HashMap<String, Boolean> params = new HashMap<String, Boolean>();

        final User user = new User();


        // A route with a server id gets its server info. On success it is merged in through show.
        // On failure the locally rendered preview is used.
        if (route.getServerId() != null) {
            //server user

            if (profileImage != null) {
                profileImage.setVisibility(View.VISIBLE);
            }

            RoutesService.getService().getMyRoute(route.getServerId(), CacheService.CacheMode.CACHE_THEN_NETWORK).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<RouteInfo>() {
                @Override
                public void call(RouteInfo routeInfo) {

                    // Stale guard: the view may have been rebound to another route while waiting.
                    if (routeId.equals(mRouteId) == false) {
                        return;	// route has changed while we were waiting
                    }

                    // mRouteInfo is set before show, so the credit callbacks started inside show
                    // pass their id check.
                    mRouteInfo = routeInfo;
                    show(routeInfo, false, false);

                    // The server image is used when there is one. Otherwise a preview is rendered
                    // locally from the route's own data.
                    if (routeImage != null) {
                        if (routeInfo.getImage()!=null) {
                            String image = routeInfo.getImage();
                            if (forcedWidth == 0 && forcedHeight == 0) {
                                routeImage.setImageUrl(image, ScreenUtils.getSmallestSize(), 0);
                            } else {
                                routeImage.setImageUrl(image, forcedWidth, forcedHeight);
                            }
                        } else {
                            showLocallyRenderedPreview(route);
                        }
                    }

                    if ((routeInfoRow != null) && (routeInfoRow.getAlpha() == 0)) {
                        ObjectAnimator animation = ObjectAnimator.ofFloat(routeInfoRow, "alpha", 0f, 1f);
                        animation.setDuration(100);
                        animation.start();
                    }

                    if (routeInfo.getImage() == null && routeInfo.getOverviewImage() != null) {
                        route.needsSync();
                    }

                    // A route that needs sync keeps the watch-compatible badge hidden, even if
                    // show has just made it visible.
                    if (watchCompatible != null) {
                        if (route.needsSync()) {
                            watchCompatible.setVisibility(View.GONE);
                        }
                    }
                }
            }, new Action1<Throwable>() {
                // Any failure to get server info falls back to the local preview, so the image
                // area is not left showing the placeholder.
                @Override
                public void call(Throwable throwable) {
                    //Show local path because we were unable to retrieve anything!
                    showLocallyRenderedPreview(route);
                }
            });
        }
        else {
            //user has not been saved to the server yet

            if (!UserIdentity.getInstance().isUserLoggedIn()) {
                //Public user without id
                if (profileImage != null) {
                    profileImage.setVisibility(View.VISIBLE);
                }
            } else {
                //Current user showing pic because we logged in but this route is not saved on the server yet
                if (profileImage != null) {
                    profileImage.setVisibility(View.VISIBLE);

                    //load from server but ignore errors
                    UserService.getService().getMe(CacheService.CacheMode.CACHE_THEN_NETWORK).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<User>() {
                        @Override
                        public void call(User retrievedUser) {
                            // The signed-in user's picture is shown only if the profile has one. A
                            // failure of this request leaves the placeholder in place.
                            if (retrievedUser.hasPicture()) {
                                profileImage.setImageUrl(retrievedUser.picture,0, profileImage.getLayoutParams().height);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            //ignore
                        }
                    });
                }
            }

            // A route without a server id always gets the locally rendered preview.
            showLocallyRenderedPreview(route);
        }

        // The length from local stats is passed to the formatter without the ×1000 scaling applied
        // to RouteInfo lengths.
        route.getStats().getLength()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Double>() {
                @Override
                public void call(Double length) {
                    if (routeId.equals(mRouteId) == false)
                        return;	// route has changed while we were waiting for the stats to load

                    String lengthText = DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), length, UserSettings.getInstance().getLengthType(), true);

                    if (RouteView.this.lengthText != null)
                        RouteView.this.lengthText.setText(lengthText);

                    // The fade is guarded by SDK level 11, and by a zero alpha just as in the
                    // server callback.
                    if (Build.VERSION.SDK_INT >= 11) {
                        if ((routeInfoRow != null) && (routeInfoRow.getAlpha() == 0)) {
                            ObjectAnimator animation = ObjectAnimator.ofFloat(routeInfoRow, "alpha", 0f, 1f);
                            animation.setDuration(100);
                            animation.start();
                        }
                    }
                }
            });

    }


    /**
     * Builds a local render URL for the route drawn on a map. Nothing is requested in reduced mode
     * or when there is no image widget.
     */
    private void showLocallyRenderedPreview(VRRoute vrRoute) {
        if (mReduced || routeImage == null) {
            return;
        }

        int width, height;
        // A forced size of 1 or less in either dimension falls back to a screen-derived size;
        // otherwise the forced size is used as is.
        if (forcedWidth <= 1 || forcedHeight <= 1) {
            // For example, a smallest screen size of 1080 px and a dp(8) of 24 px give 1056. If
            // the view is already 1060 wide, the 4 px difference is below dp(4), so 1060 is used
            // and the height becomes 559.
            width = ScreenUtils.getSmallestSize() - ScreenUtils.dp(8);
            if (routeImage.getWidth() > 1) {
                //adjust our size if we are just off by a few pixels
                if ( Math.abs(routeImage.getWidth() - width) < ScreenUtils.dp(4))
                    width = routeImage.getWidth();
            }

            height = (int) ((float) width / 1.8947369f);
        } else {
            width = forcedWidth;
            height = forcedHeight;
        }

        // As with the path render, the last-modified time makes the URL change whenever the route
        // changes.
        routeImage.setImageUrl("localrender://objectonmap/" + width + "/" + height + "/" + vrRoute.getBaseObjectId() + "?moddate=6.4.22-" + vrRoute.getLastModifiedTime());
    }

    /**
     * Puts the card in an empty state with placeholder images, without binding any route.
     */
    public void loadPlaceholder() {
        updateImageSize();
        clearData();

        if (routeImage != null) {
            routeImage.setImageDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.greenPlaceholder)));
        }

        if (profileImage != null) {
            profileImage.setImageDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.greenPlaceholder)));
        }
    }
}
