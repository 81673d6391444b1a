/*
 * Shows the details of a published online route inside a scrolling screen. A RouteInfo arrives
 * through the fragment arguments and fills the header image pager, the summary lines, the author,
 * the description, the surface, attribute, tag and review sections and a nearby-routes strip. In
 * the background the route is then fetched with its points, which draws the map and computes total
 * ascent. Scroll events drive a parallax header and slide and recolour the toolbar and status bar.
 * mShowOpaqueToolBar, set from whether the route has any header image, chooses between a
 * transparent toolbar over the header and a solid toolbar above the content. The host must be both
 * a BaseActivity and an AvailableRouteDetailsActivity, because both casts appear in the code.
 */
package com.normetia.viewranger.ui.available_route;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.map.MapView;
import com.normetia.viewranger.map.SimpleOverlayProvider;
import com.normetia.viewranger.map.overlays.Overlay;
import com.normetia.viewranger.map_new.overlays.RouteOverlay2;
import com.normetia.viewranger.map_new.utils.MapShowObjectsUtils;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.mapobjects.route_stats.RouteStats;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.network.api.models.Group;
import com.normetia.viewranger.network.api.models.route.RouteAttributes;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.network.api.models.route.RouteReview;
import com.normetia.viewranger.network.api.models.route.RouteTags;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsNetworkDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.GallerySearchPager;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.RoutesGroup;
import com.normetia.viewranger.ui.profile.ProfileActivity;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;
import com.normetia.viewranger.wearable.WearDevices;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * The fragment is registered as the image pager's page-change listener, but its interface methods
 * further down are empty. The scroll reactions come from an anonymous listener set in
 * onCreateView, not from this class's own onScrollChange.
 */
public class AvailableRouteDetailsFragment extends Fragment implements NestedScrollView.OnScrollChangeListener, ViewPager.OnPageChangeListener {
    private MapView mMapView;
    private View mHeader;
    private UrlImageView mAuthorImage;
    private TextView mDescriptionTitle, mDescriptionText, mDescReadMore;
    private TextView mNameText;
    private TextView mLocationText;
    private TextView mInfoText;
    private TextView mRatingCount;
    private TextView mReviewCount;
    private RatingBar mStarsView;
    private TextView mAuthorName;
    private LinearLayout mAttributesList1, mAttributesList2;
    private TextView mSurfaceTypeName;
    private TextView mAscentView;
    private LinearLayout mTagsList;
    private LinearLayout mReviewList;
    private FrameLayout mReviewView;
    /**
     * mView holds the root view across onCreateView calls, so the layout is inflated and its
     * listeners are wired only once. Later calls detach the same view from its old parent and
     * return it again.
     */
    private View mView, mAttributesView, mTagsView, routeReviewsSeparator, mAuthorView, mTopPublisher, mLocationView, mSurfaceType, mWatchCompatible, mWatchCompatibleSeparator, mAudioGuide, mAudioGuideSeparator, mAttributesSeparator, mTagsSeparator;
    private ViewPager mMediaImagesPager;
    private TabLayout tabLayout;
    private LinearLayout mAllReviews;
    private NestedScrollView mScrollView;
    private ImagesAdapter mMediaImagesPagerAdapter;
    private Toolbar mToolbar;
    /**
     * mRouteInfo stays null until updateRouteInfo runs. Several click handlers and onResume check
     * for that null before using it.
     */
    private RouteInfo mRouteInfo = null;
    /**
     * mRoutePoints stays null until the points load emits a value, and it is null again if the
     * service emits null. The stats screen and the map screen are opened with whatever it holds at
     * click time.
     */
    private RouteWaypoints mRoutePoints = null;
    private LinearLayout mNearByRoutesView;
    /**
     * mLoadingRoutePoints is set when a load starts and is never cleared, so each fragment
     * instance requests points at most once. mShowOpaqueToolBar is true when the route has no
     * header image; the toolbar is then solid and the header never moves.
     */
    private boolean mLoadingRoutePoints = false, mShowOpaqueToolBar = false;
    /**
     * descMaxLines is the number of lines the collapsed description keeps. statusBarHeight is in
     * pixels and stays 0 until showRouteDetails measures it on Lollipop and later. statusBarColor
     * is the last status bar colour, saved in onPause and reapplied in onResume.
     */
    private int reviewPosition, descMaxLines = 4, statusBarHeight = 0, statusBarColor;
    /**
     * These are tri-state flags. null means no colour transition has happened yet; otherwise each
     * holds the argument of the last transition. scrollAnimation fades back to transparent only
     * once a flag is non-null.
     */
    Boolean mToolbarVisible = null, mStatusBarVisible = null;
    private CharSequence mFullText;

    /**
     * The route is stored as a Serializable under the key "route", and onCreateView reads it back
     * under the same key. Both places must use the same key.
     */
    public static AvailableRouteDetailsFragment newInstance(
            RouteInfo routeInfo) {
        AvailableRouteDetailsFragment detailsFragment = new AvailableRouteDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("route", routeInfo);
        detailsFragment.setArguments(arguments);
        return detailsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Lollipop and later, the window lays content out behind the status bar and the bar is
        // made transparent, so the header image can extend up under it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            statusBarColor = ContextCompat.getColor(getContext(), R.color.transparent);
            window.setStatusBarColor(statusBarColor);
        }
    }


    @Override
    public void onResume() {
        // restore the status bar color saved in onPause
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The colour saved by onPause is reapplied before super.onResume. The status bar comes
            // back as it was, even in the middle of a scroll-driven fade.
            getActivity().getWindow().setStatusBarColor(statusBarColor);
        }
        super.onResume();

        // The download button is refreshed only after a route has been set. The cast fails unless
        // the host is an AvailableRouteDetailsActivity.
        if (mRouteInfo == null)
            return;
        ((AvailableRouteDetailsActivity)getActivity()).updateDownloadButtonView();
    }
    @Override
    public void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The window's current colour is read here rather than the target in statusBarColor. A
            // fade that is still running is therefore resumed at the colour it had reached.
            statusBarColor = getActivity().getWindow().getStatusBarColor();
        }
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The route is read from the arguments on every view creation. When it is null, the view
        // is returned without route content, and a later updateRouteInfo call can fill it.
        final RouteInfo routeInfo = (RouteInfo) getArguments().getSerializable("route");
        if (mView == null) {
            // The view is inflated without attaching it to the container, because the fragment
            // manager attaches the returned view itself.
            mView = inflater.inflate(R.layout.fragment_route_online_summary, container, false);
            mScrollView = (NestedScrollView) mView.findViewById(R.id.scroll_view);
            mToolbar = (Toolbar) mView.findViewById(R.id.toolbar);
            ((BaseActivity) getActivity()).setSupportActionBar(mToolbar);
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mHeader = mView.findViewById(R.id.header);
            mMediaImagesPager = (ViewPager) mView.findViewById(R.id.headerImagePager);
            // The adapter gets a max width of 0 and the placeholder height as its max height. Its
            // image list stays empty until showRouteDetails fills it.
            mMediaImagesPagerAdapter = new ImagesAdapter(getActivity(), 0, (int) getResources().getDimension(R.dimen.route_header_placeholder_height));
            tabLayout = (TabLayout) mView.findViewById(R.id.tabDots);
            LinearLayout mContent = (LinearLayout) mView.findViewById(R.id.content);
            // The fragment starts in opaque mode. showRouteDetails switches to transparent mode
            // only when the route has at least one header image.
            handleToolBarVisibility(false);
            mScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView nestedScrollView, int x, int y, int oldX, int oldY) {
                    scrollAnimation(y, oldY);
                }
            });
            mNameText = (TextView) mView.findViewById(R.id.route_name);
            mStarsView = (RatingBar) mView.findViewById(R.id.routeinfo_stars);
            mRatingCount = (TextView) mView.findViewById(R.id.rating_count);
            mReviewCount = (TextView) mView.findViewById(R.id.review_count);
            mLocationView = mView.findViewById(R.id.location_view);
            mLocationText = (TextView) mView.findViewById(R.id.route_location);
            mInfoText = (TextView) mView.findViewById(R.id.route_info);

            mWatchCompatible = mView.findViewById(R.id.watch_compatible);
            mWatchCompatibleSeparator = mView.findViewById(R.id.watch_compatible_separator);

            mAudioGuide = mView.findViewById(R.id.audio_guide);
            mAudioGuideSeparator = mView.findViewById(R.id.audio_guide_separator);

            mAuthorView = mView.findViewById(R.id.author_view);
            mAuthorName = (TextView) mView.findViewById(R.id.author_name);
            mAuthorImage = (UrlImageView) mView.findViewById(R.id.author_profile_image);
            mTopPublisher = mView.findViewById(R.id.top_publisher);

            mDescriptionTitle = (TextView) mView.findViewById(R.id.description_title);
            mDescriptionText = (TextView) mView.findViewById(R.id.description_text);
            // Tapping the description toggles it. When the current layout has more than
            // descMaxLines + 2 lines (more than 6), the text is fully expanded, so it collapses to
            // 4 lines with an ellipsis and "read more" appears. Otherwise it expands. Example: an
            // expanded 10-line text collapses; a collapsed text reports 4 lines, 4 > 6 fails, and
            // it expands. mDescReadMore is assigned just below, before any click can reach this
            // code.
            mDescriptionText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mDescriptionText != null) {
                        if (mDescriptionText.getLineCount() > descMaxLines + 2) {
                            mDescriptionText.setMaxLines(descMaxLines);
                            mDescriptionText.setEllipsize(TextUtils.TruncateAt.END);
                            mDescReadMore.setVisibility(View.VISIBLE);
                        } else {
                            mDescriptionText.setMaxLines(Integer.MAX_VALUE);
                            mDescriptionText.setEllipsize(null);
                            mDescriptionText.setText(mFullText);
                            mDescReadMore.setVisibility(View.GONE);
                        }
                    }
                }
            });
            mDescReadMore = (TextView) mView.findViewById(R.id.desc_readmore);
            // "Read more" only expands. Collapsing again is done by tapping the text itself.
            mDescReadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDescriptionText != null) {
                        mDescriptionText.setMaxLines(Integer.MAX_VALUE);
                        mDescriptionText.setEllipsize(null);
                        mDescriptionText.setText(mFullText);
                        mDescReadMore.setVisibility(View.GONE);
                    }
                }
            });

            // The stats screen can be opened before the points load finishes, in which case
            // mRoutePoints is passed as null.
            mView.findViewById(R.id.elevationSurface_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRouteInfo == null)
                        return;
                    Intent intent = AvailableRouteStatsActivity.createIntent(getContext(), mRouteInfo, mRoutePoints);
                    startActivity(intent);
                }
            });
            mSurfaceType = mView.findViewById(R.id.surfacetype_view);
            mSurfaceTypeName = (TextView) mView.findViewById(R.id.surfacetype_name);
            mAscentView = (TextView) mView.findViewById(R.id.ascent_descent);

            mAttributesSeparator = mView.findViewById(R.id.routeAttributes_separator);
            mAttributesView = mView.findViewById(R.id.routeAttributes);
            // Tapping the attributes section opens the attributes screen at index 0. Each
            // attribute row opens it at its own index instead.
            mAttributesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRouteInfo == null)
                        return;
                    Intent intent = AvailableRouteAttributesActivity.createIntent(getContext(), mRouteInfo.getRouteAttributesList(),0);
                    startActivity(intent);
                }
            });
            mAttributesList1 = (LinearLayout) mView.findViewById(R.id.attributesList1);
            // Any children the layout declares are cleared once here, and again each time the
            // attribute columns are rebuilt.
            mAttributesList1.removeAllViews();
            mAttributesList2 = (LinearLayout) mView.findViewById(R.id.attributesList2);
            mAttributesList2.removeAllViews();

            mTagsSeparator = mView.findViewById(R.id.routeTags_separator);
            mTagsView = mView.findViewById(R.id.routeTags);
            mTagsList = (LinearLayout) mView.findViewById(R.id.routeTagsList);

            mReviewView = (FrameLayout) mView.findViewById(R.id.review_view);
            mReviewList = (LinearLayout) mView.findViewById(R.id.review_list);
            mAllReviews = (LinearLayout) mView.findViewById(R.id.more_reviews);
            routeReviewsSeparator = mView.findViewById(R.id.routeReviews_separator);

            mNearByRoutesView = (LinearLayout) mView.findViewById(R.id.nearby_routes_layout);

            mMapView = (MapView) mView.findViewById(R.id.mapview);

        } else {
            // A reused view still has a parent from its last attachment, and adding a view that
            // already has a parent throws IllegalStateException. So it is removed from the new
            // container and from its actual parent before being returned.
            if (container != null)
                container.removeView(mView);
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
        }
        // The route is re-applied on every view creation. Because mRoutePoints and
        // mLoadingRoutePoints survive, no second points load starts.
        if (routeInfo != null) {
            updateRouteInfo(routeInfo);
        }
        return mView;
    }

    private void scrollAnimation(int y, int oldY) {
        // In transparent mode, scrolling down slides the toolbar up only once the header has moved
        // past toolbar height + statusBarHeight / 2. Scrolling up always slides it back, clamped
        // to statusBarHeight. The header's translation is updated last, so these checks use the
        // previous event's value. Example: toolbar 168 px and status bar 72 px give a 204 px
        // threshold, which the header (moving at y / 2) passes at about y = 408.
        if (!mShowOpaqueToolBar) {
            if (oldY < y) {
                if (mHeader.getTranslationY() > mToolbar.getMeasuredHeight() + (statusBarHeight / 2)) {
                    // The toolbar's Y drops by the scroll delta but not below statusBarHeight
                    // minus its height, so it can hide fully behind the status bar and no further.
                    // Example: at 72 with a 30 px scroll it moves to max(-96, 42) = 42.
                    mToolbar.setY(Math.max(statusBarHeight - mToolbar.getMeasuredHeight(), mToolbar
                            .getY() - (y - oldY)));
                    // false fades the status bar from transparent to the solid status bar colour.
                    // The duplicate check inside stops repeated scroll events from restarting the
                    // fade.
                    changeStatusBarColour(false);
                }
            } else {
                mToolbar.setY(Math.min(statusBarHeight, mToolbar.getY() + (oldY - y)));
                // Back near the top, both bars fade to transparent, but only after an earlier
                // transition has made their flags non-null. The toolbar turns solid only when
                // translation - statusBarHeight exceeds toolbar height + statusBarHeight. With 168
                // and 72 that needs a translation above 312, meaning y above 624.
                if (mHeader.getTranslationY() < mToolbar.getMeasuredHeight() + (statusBarHeight / 2)) {
                    if (mStatusBarVisible != null)
                        changeStatusBarColour(true);
                    if (mToolbarVisible != null)
                        changeToolBarColour(true);
                } else if (mHeader.getTranslationY() - statusBarHeight > mToolbar.getMeasuredHeight() + (statusBarHeight)) {
                    changeToolBarColour(false);
                }
            }
            // The header moves at half the scroll speed, which gives the parallax effect. It is
            // never translated in opaque mode.
            mHeader.setTranslationY(y / 2.0F);
        } else {
            if (oldY < y) {
                // In opaque mode only the toolbar slides. On Lollipop and later its range is
                // [statusBarHeight - height, statusBarHeight], because content sits behind the
                // status bar; before Lollipop the range is [-height, 0].
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mToolbar.setY(Math.max(statusBarHeight - mToolbar.getMeasuredHeight(), mToolbar
                            .getY() - (y - oldY)));
                } else {
                    mToolbar.setY(Math.max(-mToolbar.getMeasuredHeight(), mToolbar
                            .getY() - (y - oldY)));
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mToolbar.setY(Math.min(statusBarHeight, mToolbar.getY() + (oldY - y)));
                } else {
                    mToolbar.setY(Math.min(0, mToolbar.getY() + (oldY - y)));
                }
            }
        }
    }

    /**
     * true animates from the toolbar colour and white title to transparent, and false animates the
     * reverse. The colours are resolved before the duplicate check, so a repeated request only
     * costs the resource lookups.
     */
    private void changeToolBarColour(boolean toSolidColor) {
        int actionBarColor, toActionBarColor, titleToColor;
        int titleColor;
        if (toSolidColor) {
            actionBarColor = getResources().getColor(R.color.toolbar);
            toActionBarColor = getResources().getColor(R.color.transparent);
            titleColor = getResources().getColor(android.support.wearable.R.color.white);
            titleToColor = getResources().getColor(R.color.transparent);
        } else {
            actionBarColor = getResources().getColor(R.color.transparent);
            toActionBarColor = getResources().getColor(R.color.toolbar);
            titleColor = getResources().getColor(R.color.transparent);
            titleToColor = getResources().getColor(android.support.wearable.R.color.white);
        }
        // This returns when the requested state is already the last one applied, so at most one
        // pair of animators starts per change of direction.
        if (mToolbarVisible != null && mToolbarVisible == toSolidColor)
            return;
        mToolbarVisible = toSolidColor;
        // ArgbEvaluator interpolates each colour channel separately. The background fades over 250
        // ms and the title over 200 ms, both started together.
        ValueAnimator toolbarBgAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), actionBarColor, toActionBarColor);
        toolbarBgAnimation.setDuration(250);
        toolbarBgAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mToolbar.setBackgroundColor((Integer) animator.getAnimatedValue());
            }

        });
        toolbarBgAnimation.start();

        ValueAnimator titleColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), titleColor, titleToColor);
        titleColorAnimation.setDuration(200);
        titleColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                mToolbar.setTitleTextColor((Integer) animator.getAnimatedValue());
            }

        });
        titleColorAnimation.start();
    }

    /**
     * true animates from the status bar colour to transparent, and false animates the reverse. The
     * target is also stored in statusBarColor right away, before the animation finishes.
     */
    private void changeStatusBarColour(boolean toSolidColor) {
        int actionBarColor, toActionBarColor;
        if (toSolidColor) {
            actionBarColor = ContextCompat.getColor(getContext(), R.color.statusBar);
            toActionBarColor = ContextCompat.getColor(getContext(), R.color.transparent);
        } else {
            actionBarColor = ContextCompat.getColor(getContext(), R.color.transparent);
            toActionBarColor = ContextCompat.getColor(getContext(), R.color.statusBar);
        }
        if (mStatusBarVisible != null && mStatusBarVisible == toSolidColor)
            return;
        mStatusBarVisible = toSolidColor;
        statusBarColor = toActionBarColor;
        ValueAnimator toolbarBgAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), actionBarColor, toActionBarColor);
        toolbarBgAnimation.setDuration(250);
        toolbarBgAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Each frame re-checks the SDK level and the activity, because the animation can
                // keep running after the fragment loses its activity. Such frames do nothing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    return;

                if (getActivity() == null || getActivity().getWindow() == null)
                    return;

                getActivity().getWindow().setStatusBarColor((Integer) animator.getAnimatedValue());
            }
        });
        toolbarBgAnimation.start();
    }

    @Override
    public void onDestroyView() {
        // Removing all children from the parent detaches mView, so the kept view can be attached
        // again when onCreateView reuses it.
        if (mView != null && mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeAllViews();
        }
        super.onDestroyView();
    }

    /**
     * Callers can push a route in directly. Details are re-rendered every time, but points are
     * requested only on the first call, while mRoutePoints is null and no load has started. Later
     * calls keep the points already held.
     */
    public void updateRouteInfo(RouteInfo routeInfo) {
        mRouteInfo = routeInfo;
        showRouteDetails();
        if (mRoutePoints == null && !mLoadingRoutePoints)
            loadRoutePoints(mRouteInfo.getId());
    }

    private void loadRoutePoints(String routeId) {
        mLoadingRoutePoints = true;
        // The route is fetched with its points through CACHE_THEN_NETWORK and mapped to
        // RouteWaypoints, with null passed through unchanged. Results are delivered on the main
        // thread.
        RoutesService.getService()
                .getRouteWithPoints(routeId, CacheService.CacheMode.CACHE_THEN_NETWORK)
                .map(new Func1<RouteInfo, RouteWaypoints>() {
                    @Override
                    public RouteWaypoints call(RouteInfo routeInfo) {
                        if (routeInfo == null)
                            return null;
                        return routeInfo.toRouteWaypoints();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<RouteWaypoints>() {
                    @Override
                    public void call(RouteWaypoints routeWaypoints) {
                        // Every emitted value replaces mRoutePoints and re-runs the map and stats
                        // setup. A null value leaves the map without an overlay and skips the
                        // stats.
                        mRoutePoints = routeWaypoints;
                        onRouteWaypointsLoaded();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed load shows the error details dialog for the current activity.
                        // mLoadingRoutePoints stays true, so no retry happens from this fragment.
                        UnknownErrorDetailsDialog.show(getActivity(), throwable);
                    }
                });
    }

    public void showRouteDetails() {
        // This does nothing until the fragment is attached. Because of that, onCreateView calls it
        // again when the view is built.
        if (getActivity() == null) {
            return;
        }
        // The image list is cleared first so that repeated calls do not accumulate images.
        mMediaImagesPagerAdapter.images.clear();
        // With no main image and no media images, the header is hidden and opaque mode is used.
        // Otherwise the header is shown in transparent mode.
        if (mRouteInfo.getImage() == null && (mRouteInfo.getMediaImages() == null || mRouteInfo.getMediaImages().size() <= 0)) {
            handleToolBarVisibility(false);
            mHeader.setVisibility(View.GONE);
        } else {
            handleToolBarVisibility(true);
            mHeader.setVisibility(View.VISIBLE);
            // The main image comes first, followed by media images not already in the list.
            // Example: image "a" with media ["a", "b"] gives ["a", "b"].
            if (mRouteInfo.getImage() != null)
                mMediaImagesPagerAdapter.images.add(mRouteInfo.getImage());
            if (mRouteInfo.getMediaImages() != null && mRouteInfo.getMediaImages().size() > 0) {
                for (String image : mRouteInfo.getMediaImages()) {
                    if (!mMediaImagesPagerAdapter.images.contains(image))
                        mMediaImagesPagerAdapter.images.add(image);
                }
            }
            mMediaImagesPager.setAdapter(mMediaImagesPagerAdapter);
            mMediaImagesPager.addOnPageChangeListener(this);
            // Two pages are kept alive on each side of the current one, so nearby images do not
            // reload while swiping.
            mMediaImagesPager.setOffscreenPageLimit(2);
            mMediaImagesPagerAdapter.notifyDataSetChanged();
            // The dot indicator appears only when there is more than one image to page through.
            if (mMediaImagesPagerAdapter.images.size() > 1) {
                tabLayout.setupWithViewPager(mMediaImagesPager, true);
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
        }

        mToolbar.setTitle(mRouteInfo.getName());

        if (!mShowOpaqueToolBar) {
            mToolbar.setTitleTextColor(ContextCompat.getColor(getContext(), R.color.transparent));
            mToolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The status bar height is taken from the platform's status_bar_height dimension
                // when that resource exists, and otherwise falls back to 48dp. The toolbar gets it
                // as a top margin so that it sits below the bar.
                statusBarHeight = ScreenUtils.dp(48);
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mToolbar.getLayoutParams();
                lp.setMargins(0, statusBarHeight, 0, 0);
            }
        } else {
            mToolbar.setTitleTextColor(ContextCompat.getColor(getContext(), android.support.wearable.R.color.white));
            mToolbar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.toolbar));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.statusBar));
                statusBarColor = ContextCompat.getColor(getContext(), R.color.statusBar);
                statusBarHeight = ScreenUtils.dp(48);
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mToolbar.getLayoutParams();
                lp.setMargins(0, statusBarHeight, 0, 0);
            }

            // In opaque mode the scroll content is padded down by the theme's actionBarSize plus
            // the status bar height, so it starts below the solid toolbar. Example: 168 + 72 gives
            // 240 px of top padding.
            TypedValue typedValue = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                int actionBarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
                mView.findViewById(R.id.scroll_layout).setPadding(0, actionBarSize + statusBarHeight, 0, 0);
            }
        }


        mNameText.setText(mRouteInfo.getName());

        if (mRouteInfo.getLocation() != null) {
            mLocationView.setVisibility(View.VISIBLE);
            mLocationText.setText(mRouteInfo.getLocation());
        } else
            mLocationView.setVisibility(View.GONE);

        String[] items = getResources().getStringArray(R.array.list_filter_difficulty);
        // The route's difficulty is used directly as an index into the difficulty string array, so
        // it must lie within that array's bounds.
        final String difficulty = items[mRouteInfo.getDifficulty()];

        int unitsLength = UserSettings.getInstance().getLengthType();
        // The route length is multiplied by 1000 before it is formatted in the user's chosen
        // length unit.
        String len = DistanceFormatter.writeLengthToString(getContext(), mRouteInfo.getLength() * 1000., unitsLength, true);
        StringBuilder infoText = new StringBuilder();
        if (mRouteInfo.getCategory() != null && mRouteInfo.getCategory().getAdjective() != null) {
            infoText.append(mRouteInfo.getCategory().getAdjective());
        }
        // The info line reads as "adjective • difficulty • distance (time)". When there is no
        // category adjective, the line starts with " • ".
        infoText = infoText.append(" • ").append(difficulty).append(" • ");

        StringBuilder span2 = new StringBuilder();
        span2.append(len);
        if (mRouteInfo.getWalkingTime() != null) {
            String walkingTime = " (" + mRouteInfo.getWalkingTime() + ")";
            span2.append(walkingTime);
        }
        // Spaces inside the distance and time part become non-breaking spaces, so "12 km (3h)"
        // wraps as one unit and is never split across lines.
        String requiredString = span2.toString().replace(" ", "\u00A0");
        infoText = infoText.append(requiredString);
        mInfoText.setText(infoText);

        mStarsView.setVisibility(View.VISIBLE);
        mStarsView.setRating(mRouteInfo.getRating());
        // The rating count in brackets appears only when both the count and the rating are
        // positive.
        if (mRouteInfo.getRatingCount() > 0 && mRouteInfo.getRating() > 0) {
            mRatingCount.setText("(" + mRouteInfo.getRatingCount() + ")");
            mRatingCount.setVisibility(View.VISIBLE);
        } else
            mRatingCount.setVisibility(View.GONE);

        // Review Count
        if (mRouteInfo.getRating() > 0 && mRouteInfo.getReviewCount() > 0) {
            mReviewCount.setVisibility(View.VISIBLE);
            mReviewCount.setTextColor(ContextCompat.getColor(getContext(), R.color.accentBlue));
            mReviewCount.setText(getResources().getQuantityString(R.plurals.route_rating_n_reviews, mRouteInfo.getReviewCount(), mRouteInfo.getReviewCount()));
            mReviewCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = AvailableRouteReviewsActivity.createIntent(getContext(),
                            mRouteInfo.getId(),
                            mRouteInfo.getName(),
                            mRouteInfo.getRating(),
                            mRouteInfo.getRatingCount(),
                            mRouteInfo.getReviewCount(), reviewPosition);
                    getActivity().startActivity(intent);
                }
            });
        } else if (mRouteInfo.getReviewCount() == 0) {
            mReviewCount.setTextColor(ContextCompat.getColor(getContext(), R.color.mediumGrey));
            mReviewCount.setText(getResources().getString(R.string.route_review_no_reviews));
            mReviewCount.setVisibility(View.VISIBLE);
        }
        // The watch badge needs both a watch-compatible route and at least one device known to
        // WearDevices.
        if (mRouteInfo.isRouteWatchCompatible() && WearDevices.getInstance().hasAnyDevice()) {
            mWatchCompatibleSeparator.setVisibility(View.VISIBLE);
            mWatchCompatible.setVisibility(View.VISIBLE);
        } else {
            mWatchCompatibleSeparator.setVisibility(View.GONE);
            mWatchCompatible.setVisibility(View.GONE);
        }

        if (mRouteInfo.hasAudio()) {
            mAudioGuideSeparator.setVisibility(View.VISIBLE);
            mAudioGuide.setVisibility(View.VISIBLE);
        } else {
            mAudioGuideSeparator.setVisibility(View.GONE);
            mAudioGuide.setVisibility(View.GONE);
        }


        //Author
        mAuthorName.setText(mRouteInfo.getAuthor().getFullName());
        // The author picture loads from its URL when one is present; a null or empty URL falls
        // back to the empty profile drawable.
        if (mRouteInfo.getAuthor().picture != null && !mRouteInfo.getAuthor().picture.isEmpty()) {
            mAuthorImage.setImageUrl(mRouteInfo.getAuthor().picture, true);
        } else {
            mAuthorImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_profile_empty));
        }
        if (mRouteInfo.getAuthor().isTopPublisher)
            mTopPublisher.setVisibility(View.VISIBLE);
        else
            mTopPublisher.setVisibility(View.GONE);

        //Description
        final String desc = mRouteInfo.getShortDescription();
        if (desc != null && !desc.isEmpty()) {
            // Line breaks become spaces, and each pair of spaces collapses in a single pass, so
            // three spaces become two. Html.fromHtml then turns markup and entities into text, and
            // toString drops any spans. mFullText keeps this result for expanding.
            String htmlDesc = Html.fromHtml(desc.replace("<br>", " ").replace("\n", " ").replace("  ", " ")).toString();
            mFullText = htmlDesc;
            mDescriptionText.setText(htmlDesc);
            mDescriptionText.setVisibility(View.VISIBLE);
            mDescriptionTitle.setVisibility(View.VISIBLE);
            if (mDescriptionText != null && mDescriptionText.getVisibility() == View.VISIBLE) {
                ViewTreeObserver vto = mDescriptionText.getViewTreeObserver();
                // The listener waits for the first layout to learn the real line count and removes
                // itself so it runs only once. Text is collapsed only above descMaxLines + 2, that
                // is above 6 lines, so a 5 or 6 line text stays in full. Returning false cancels
                // that draw, and the next pass draws the collapsed text.
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        mDescriptionText.getViewTreeObserver().removeOnPreDrawListener(this);
                        if (mDescriptionText.getLayout() != null) {
                            int lineCnt = mDescriptionText.getLayout().getLineCount();
                            if (lineCnt > descMaxLines) {
                                if (lineCnt > descMaxLines + 2) {
                                    mDescReadMore.setVisibility(View.VISIBLE);
                                    mDescriptionText.setMaxLines(descMaxLines);
                                    mDescriptionText.setEllipsize(TextUtils.TruncateAt.END);
                                    return false;
                                }
                            }
                        }

                        return true;
                    }
                });
            }
        } else {
            mDescriptionTitle.setVisibility(View.GONE);
            mDescriptionText.setVisibility(View.GONE);
        }

        if (mRouteInfo.getRouteSurface() != null && mRouteInfo.getRouteSurface().getSurfaceName() != null) {
            mSurfaceType.setVisibility(View.VISIBLE);
            mSurfaceTypeName.setText(mRouteInfo.getRouteSurface().getSurfaceName());
        } else {
            mSurfaceType.setVisibility(View.GONE);
        }

        // The attribute views are cleared before rebuilding. showAttributeList then chooses one or
        // two columns for the current screen.
        if (mRouteInfo.getRouteAttributesList() != null && mRouteInfo.getRouteAttributesList().length > 0) {
            mAttributesView.setVisibility(View.VISIBLE);
            mAttributesSeparator.setVisibility(View.VISIBLE);
            mAttributesList1.removeAllViews();
            mAttributesList2.removeAllViews();
            showAttributeList();
        } else {
            mAttributesView.setVisibility(View.GONE);
            mAttributesSeparator.setVisibility(View.GONE);
        }

        // With no tags, nothing here hides the tags section, so it keeps whatever visibility the
        // layout or an earlier call gave it.
        if (mRouteInfo.getRouteTags() != null && mRouteInfo.getRouteTags().length > 0) {
            mTagsSeparator.setVisibility(View.VISIBLE);
            mTagsView.setVisibility(View.VISIBLE);
            mTagsList.removeAllViews();
            showTagsList(mRouteInfo.getRouteTags());
        }
        // Recent reviews need a positive review count and a non-empty review list. The "all
        // reviews" link appears only above 3 reviews and always opens at position 0.
        if (mRouteInfo.getReviewCount() > 0 && mRouteInfo.getReviews() != null && mRouteInfo.getReviews().size() > 0) {
            mReviewView.setVisibility(View.VISIBLE);
            showRecentReview(mRouteInfo.getReviews());
            if (mRouteInfo.getReviewCount() > 3) {
                mAllReviews.setVisibility(View.VISIBLE);
                routeReviewsSeparator.setVisibility(View.VISIBLE);
                mAllReviews.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = AvailableRouteReviewsActivity.createIntent(getContext(),
                                mRouteInfo.getId(),
                                mRouteInfo.getName(),
                                mRouteInfo.getRating(),
                                mRouteInfo.getRatingCount(),
                                mRouteInfo.getReviewCount(), 0);
                        getActivity().startActivity(intent);
                    }
                });
            } else {
                mAllReviews.setVisibility(View.GONE);
                routeReviewsSeparator.setVisibility(View.GONE);
            }
        } else {
            mReviewView.setVisibility(View.GONE);
        }

        showNearbyRoutes();

        mAuthorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile launch is wrapped in a Runnable and handed to
                // FeatureNeedsNetworkDialog.showOrRun, which runs it or shows its dialog instead.
                FeatureNeedsNetworkDialog.showOrRun(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        Intent profileIntent = ProfileActivity.createIntent(getActivity(), mRouteInfo.getAuthor().id, false, mRouteInfo.getAuthor());
                        getActivity().startActivity(profileIntent);
                    }
                });
            }
        });
    }


    private void showRecentReview(ArrayList<RouteReview> reviews) {
        // reviewPosition is reset here and then counts the reviews that have an author. Each row's
        // click reads the field when tapped, so every row opens the reviews screen at the final
        // count. Example: three reviews with authors all open at position 3.
        reviewPosition = 0;

        if (reviews == null)
            return;
        mReviewList.removeAllViews();

        for (int n = 0; n < reviews.size(); n++) {
            // Rows are inflated with no parent and then added to mReviewList. Each rebuild clears
            // the list first.
            View convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_route_reviews, null);
            UrlImageView imageView = (UrlImageView) convertView.findViewById(R.id.author_profile_image);
            View author_view = convertView.findViewById(R.id.author_view);
            TextView authorName = (TextView) convertView.findViewById(R.id.author_name);
            RatingBar ratingStarsView = (RatingBar) convertView.findViewById(R.id.rating_stars);
            TextView ratingDate = (TextView) convertView.findViewById(R.id.rating_date);
            TextView reviewView = (TextView) convertView.findViewById(R.id.review_text);
            reviewView.setMaxLines(4);
            reviewView.setEllipsize(TextUtils.TruncateAt.END);

            View separatorLine = convertView.findViewById(R.id.separator_line);
            // The separator is hidden on the last row only, so there is no divider under the final
            // review.
            if (n == reviews.size() - 1) {
                separatorLine.setVisibility(View.GONE);
            } else {
                separatorLine.setVisibility(View.VISIBLE);
            }
            final RouteReview review = reviews.get(n);
            final RouteReview.Author author = review.getAuthor();

            // A review without an author gets no picture, no name and no click listeners, and it
            // does not advance reviewPosition.
            if (author != null) {
                String imageUrl = author.getPic();
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    imageView.setImageUrl(imageUrl, true);
                } else {
                    imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_profile_empty));
                }
                authorName.setText(author.getName());
                author_view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FeatureNeedsNetworkDialog.showOrRun(getActivity(), new Runnable() {
                            @Override
                            public void run() {
                                // The author id is turned into a String for the profile screen,
                                // and no author object is passed, unlike the route author's
                                // profile launch.
                                Intent profileIntent = ProfileActivity.createIntent(getActivity(), String.valueOf(author.getId()), false, null);
                                getActivity().startActivity(profileIntent);
                            }
                        });
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = AvailableRouteReviewsActivity.createIntent(getContext(), mRouteInfo.getId(), mRouteInfo.getName(), mRouteInfo.getRating(), mRouteInfo.getRatingCount(), mRouteInfo.getReviewCount(), reviewPosition);
                        getActivity().startActivity(intent);
                    }
                });
                reviewPosition = reviewPosition + 1;
            }
            ratingDate.setText(review.getReviewDate());
            ratingStarsView.setRating(review.getRating());
            reviewView.setText(review.getReview());
            mReviewList.addView(convertView);
        }
    }

    private void showNearbyRoutes() {
        // The nearby strip is rebuilt on every call. Its search group is built from an empty Group
        // of type search, wrapped in a RoutesGroup with its own GallerySearchPager.
        mNearByRoutesView.removeAllViews();

        final NearbyGallerySearch viewHolder = NearbyGallerySearch.newInstance(mNearByRoutesView);
        // Before Lollipop the strip is drawn with a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            viewHolder.itemView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mNearByRoutesView.addView(viewHolder.itemView);

        Group group = new Group();

        final RoutesGroup searchRoutesGroup = new RoutesGroup(group);
        GallerySearchPager mGallerySearchPager = new GallerySearchPager(null);
        group.setType(Group.Type.search);
        searchRoutesGroup.setPager(mGallerySearchPager);
        // Results are limited to a radius of 5 around the route's start point, with this route
        // excluded by its id.
        mGallerySearchPager.setFilterRadius(5.f);

        mGallerySearchPager.setFilterPosition(mRouteInfo.getStartPoint().getCoordinate());
        mGallerySearchPager.setExcludeRouteFilter(mRouteInfo.getId());
        viewHolder.bindData(searchRoutesGroup, -1);

        // Page 1 is requested first, and the listener is set afterwards. Each later update
        // refreshes the holder's adapter and rebinds the group.
        searchRoutesGroup.loadPage(1);
        searchRoutesGroup.setListener(new RoutesGroup.RouteListener() {
            @Override
            public void routesUpdated() {
                viewHolder.getAdapter().notifyDataSetChanged();
                viewHolder.bindData(searchRoutesGroup, -1);
            }
        });
    }

    private void showRouteStats() {
        // Stats need loaded points. "-" stays on screen until the height statistics arrive.
        if (mRoutePoints == null)
            return;
        mAscentView.setText("-");
        // Height statistics come from HeightProvider and are delivered on the main thread. A
        // result that arrives after the activity has finished, or is finishing, is dropped.
        mRoutePoints.getRouteStats().getHeightStatistics(HeightProvider.getInstance(), null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<RouteStats.HeightStatistics>() {
                    @Override
                    public void call(RouteStats.HeightStatistics heightStatistics) {
                        if (getActivity() == null || getActivity().isFinishing())
                            return;
                        if (heightStatistics != null) {
                            // The total ascent is rounded to a whole number and formatted in the
                            // user's length unit.
                            String ascentText = DistanceFormatter.writeHeightToString(getContext(), Math.round(heightStatistics.totalAscent), UserSettings.getInstance().getLengthType(), true);
                            mAscentView.setText(ascentText);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // The "-" stays in place when the statistics cannot be loaded.
                    }
                });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When called, this rebuilds the attribute columns for the new orientation, but only once
        // a route with attributes has been set.
        if (mRouteInfo == null || mRouteInfo.getRouteAttributesList() == null)
            return;
        showAttributeList();
    }

    private void showAttributeList() {
        // A portrait phone gets one column. Landscape, or any tablet, gets two columns fed
        // alternately by populateAttributesList.
        if (!MiscUtils.isInLandScape(getContext()) && !ScreenUtils.isTablet()) {
            mAttributesList1.removeAllViews();
            mAttributesList2.removeAllViews();
            mAttributesList1.setVisibility(View.VISIBLE);
            mAttributesList2.setVisibility(View.GONE);
            populateAttributesList(false);
        } else {
            mAttributesList1.removeAllViews();
            mAttributesList2.removeAllViews();
            mAttributesList1.setVisibility(View.VISIBLE);
            mAttributesList2.setVisibility(View.VISIBLE);
            populateAttributesList(true);
        }
    }

    private void populateAttributesList(boolean twoColumns) {
        // The first five attributes (indices 0 to 4) become rows, index 5 becomes a "+N more" row,
        // and the loop stops there, so there are at most six rows. Example: 9 attributes give five
        // rows and then "4" more (9 - 5).
        for (int i = 0; i < mRouteInfo.getRouteAttributesList().length; ++i) {
            final RouteAttributes attributes = mRouteInfo.getRouteAttributesList()[i];
            View attributesView = getActivity().getLayoutInflater().inflate(R.layout.listitem_route_attributes, null);
            View attributeItem = attributesView.findViewById(R.id.attribute_item);
            TextView attributes_text_view = (TextView) attributesView.findViewById(R.id.attributeName);
            ImageView attributes_icon = (ImageView) attributesView.findViewById(R.id.attributeIcon);

            View mMoreItemView = attributesView.findViewById(R.id.more_item);
            TextView moreItemTV = (TextView) attributesView.findViewById(R.id.more_text);

            if (i < 5) {
                attributeItem.setVisibility(View.VISIBLE);
                attributes_text_view.setText(attributes.getAttributeName());
                // The icon is shown only when getAttributeIcon returns a positive resource id for
                // the attribute's id; otherwise it is hidden.
                if (attributes.getAttributeIcon(attributes.getAttributeId()) > 0) {
                    attributes_icon.setVisibility(View.VISIBLE);
                    attributes_icon.setImageResource(attributes.getAttributeIcon(attributes.getAttributeId()));
                } else {
                    attributes_icon.setVisibility(View.GONE);
                }
            } else if (i == 5) {
                attributeItem.setVisibility(View.GONE);
                mMoreItemView.setVisibility(View.VISIBLE);
                String text = "" + (mRouteInfo.getRouteAttributesList().length - i);

                // The count is put into the string resource by replacing "%d" with plain text, not
                // by format arguments.
                moreItemTV.setText(getString(R.string.available_route_attributes_more).replace("%d", text));
            } else {
                break;
            }

            // Each row opens the attributes screen at its own index, and the "more" row opens it
            // at index 5.
            final int position = i;
            attributesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRouteInfo == null)
                        return;
                    Intent intent = AvailableRouteAttributesActivity.createIntent(getContext(), mRouteInfo.getRouteAttributesList(),position);
                    startActivity(intent);
                }
            });

            if (twoColumns) {
                // In two-column mode even indices go to the first list and odd ones to the second.
                // Example: with 9 attributes the left column holds 0, 2 and 4, and the right holds
                // 1, 3 and the "more" row.
                if (i % 2 == 0) {
                    mAttributesList1.addView(attributesView);
                } else {
                    mAttributesList2.addView(attributesView);
                }
            } else {
                mAttributesList1.addView(attributesView);
            }
        }
    }

    private void showTagsList(RouteTags[] tagsList) {

        int n = 0;
        for (RouteTags tag : tagsList) {
            View convertView = getActivity().getLayoutInflater().inflate(R.layout.listitem_route_tags, null);
            LinearLayout parent = (LinearLayout) convertView.findViewById(R.id.parent);
            // The first tag gets large left padding, the last gets large right padding, and the
            // rest get 8dp on the right. A single tag matches the first branch, so it gets large
            // left and 8dp right padding.
            if (n == 0) {
                parent.setPadding((int) getResources().getDimension(R.dimen.large_padding), 0, ScreenUtils.dp(8), 0);
            } else if (n == tagsList.length - 1) {
                parent.setPadding(0, 0, (int) getResources().getDimension(R.dimen.large_padding), 0);
            } else {
                parent.setPadding(0, 0, ScreenUtils.dp(8), 0);
            }
            TextView tv = (TextView) convertView.findViewById(R.id.tagName);
            tv.setText(tag.getTag());
            mTagsList.addView(convertView);
            n++;
        }
    }

    private void onRouteWaypointsLoaded() {
        // The map, the stats and the activity's findSOMRAllowed run only while the fragment is
        // attached.
        if (getActivity() == null)
            return;
        showMap();
        showRouteStats();
        ((AvailableRouteDetailsActivity) getActivity()).findSOMRAllowed();
    }

    private void showMap() {
        if (mRoutePoints != null) {
            // The map is fitted to the route's bounds scaled by 1.1 in both directions.
            VRCoordinateRect bounds = mRoutePoints.getRoute().getBounds();
            MapShowObjectsUtils.showOnlineMapWithBounds(mMapView, 634, bounds.multiply(1.1, 1.1), false);
            MapShowObjectsUtils.getOverlayForMapObject(mRoutePoints, false, 0)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Overlay>() {
                        @Override
                        public void call(Overlay overlay) {
                            // The route overlay's base icon size is 22 on tablets and 20
                            // otherwise. A new provider holding only this overlay replaces the
                            // map's current overlay provider.
                            if (overlay instanceof RouteOverlay2) {
                                ((RouteOverlay2) overlay).setBaseIconSize(ScreenUtils.isTablet() ? 22f : 20f);
                            }
                            SimpleOverlayProvider overlayProvider = new SimpleOverlayProvider();
                            overlayProvider.addOverlay(overlay);
                            mMapView.getMapDrawer().setOverlayProvider(overlayProvider);
                        }
                    });
        }
        // The map click is set even without points, in which case the map screen gets null bounds.
        // It is started through the activity, so the result is delivered to the activity, not to
        // this fragment.
        mMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null)
                    return;
                AvailableRouteDetailsActivity.DownloadButtonInformation downloadButtonInformation = ((AvailableRouteDetailsActivity) getActivity()).getDownloadButtonInformation();
                Intent intent = AvailableRouteMapActivity.createIntent(getActivity(), mRouteInfo.getId(), mRouteInfo.getName(), mRoutePoints != null ? mRoutePoints.getRoute().getBounds() : null, downloadButtonInformation);
                getActivity().startActivityForResult(intent, 2155);
            }
        });
    }

    /**
     * Returns null until the points load emits a non-null value.
     */
    public RouteWaypoints getRouteWaypoints() {
        return mRoutePoints;
    }

    /**
     * The flag is inverted: a visible header selects transparent mode, and a missing header
     * selects opaque mode. The colours and margins themselves are applied in showRouteDetails.
     */
    private void handleToolBarVisibility(boolean visible) {
        if (visible) {
            mShowOpaqueToolBar = false;
        } else {
            mShowOpaqueToolBar = true;
        }
    }

    @Override
    public void onScrollChange(NestedScrollView nestedScrollView, int i, int i1, int i2, int i3) {

    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }


    /**
     * The adapter is static, so it holds no reference to the fragment. Its public images list is
     * filled directly by showRouteDetails, which then calls notifyDataSetChanged.
     */
    private static class ImagesAdapter extends PagerAdapter {
        public ArrayList<String> images = new ArrayList<>();
        Context mContext;
        int mMaxWidth = 0, mMaxHeight = 0;

        public ImagesAdapter(Context context, int maxWidth, int maxHeight) {
            mMaxHeight = maxHeight;
            mMaxWidth = maxWidth;
            mContext = context;
        }


        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            LayoutInflater inflater = LayoutInflater.from(mContext);

            View layout = inflater.inflate(R.layout.listitem_route_overview_header, container, false);

            UrlImageView handlerIcon = (UrlImageView) layout.findViewById(R.id.image);
            handlerIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            try {
                // The image is loaded within the given maximum size. An IllegalArgumentException
                // from the URL load leaves the page without an image.
                handlerIcon.setImageUrl(images.get(position), mMaxWidth, mMaxHeight);

            } catch (IllegalArgumentException e) {
                handlerIcon.setImageBitmap(null);
            }
            View morePhotosView = layout.findViewById(R.id.more_photos_view);
            // The "more photos" overlay needs a position of at least 5 and more than 6 images.
            // With getCount capped at 6, only page 5 can show it. Example: 9 images give pages 0
            // to 5, and page 5 carries the overlay.
            if (position >= 5 && images.size() > 6) {
                morePhotosView.setVisibility(View.VISIBLE);
            } else {
                morePhotosView.setVisibility(View.GONE);
            }
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, AvailableRouteGalleryActivity.class);
                    // The gallery gets the whole image list, not just the six pages shown, plus
                    // the tapped position.
                    intent.putExtra("imageUrls", images);
                    intent.putExtra("currentPosition", position);
                    mContext.startActivity(intent);
                }
            });
            // Under PagerAdapter's contract, the page view must be added to the container and
            // returned as its key. isViewFromObject and destroyItem rely on that key being the
            // view itself.
            container.addView(layout);
            return layout;
        }

        @Override
        public int getCount() {
            // At most six pages are shown, however many images the route has.
            return images.size() <= 6 ? images.size() : 6;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
