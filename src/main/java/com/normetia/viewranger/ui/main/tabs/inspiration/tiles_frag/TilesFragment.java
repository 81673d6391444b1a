/*
 * Drives a route discovery screen: a bottom-sheet list of route groups over the main map, plus a
 * filtered route search that follows the map's view. onCreateView builds everything once. A
 * TilesPager loads discovery groups page by page. A locally built search group, backed by
 * GallerySearchPager, loads routes that match the filter bar's four filters, the map centre and a
 * radius taken from the visible area. Its successful first page starts a map-heads request, and
 * those routes are drawn as a map overlay. Map pan and zoom streams update the radius and, after a
 * quiet second, reload while the screen is shown; a connectivity receiver registered between
 * onStart and onStop reloads after a failed load. The flags discoveryFailed and searchFailed are
 * shared by both loaders so their error callbacks show the no-connection state only once both have
 * failed.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.normetia.htmltextview.HtmlTextView;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.map.AbstractMapOverlayProvider;
import com.normetia.viewranger.map.VRMapCursorMode;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.network.api.models.Group;
import com.normetia.viewranger.network.api.models.route.RouteCategory;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.network.api.models.route.RoutesResponse;
import com.normetia.viewranger.overlay.overlayproviders.MapHeadMapOverlayProvider;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.GalleryGroupPager;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.GallerySearchPager;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.RoutesGroup;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.TilesPager;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters.BaseFilter;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters.DifficultyFilter;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters.RangeFilter;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters.RatingFilter;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters.TypesFilter;
import com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.tiles.BaseTile;
import com.normetia.viewranger.ui.utils.RecyclerViewSpacesDecoration;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.ViewHelper;
import com.normetia.viewranger.utils.ConnectivityReceiver;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * Passed as the change listener to each filter built in generateFilters, so a filter change runs
 * filterChanged and restarts the search with the new values.
 */
public class TilesFragment extends Fragment implements BaseFilter.OnFilterChanged  {

    /**
     * Visible height of the collapsed sheet, 100dp converted to pixels when the class loads;
     * getScrollOffset also subtracts it.
     */
    public static final int PEEK_HEIGHT = ScreenUtils.dp(100);
    private View mView;
    private RecyclerView mRecyclerView;
    /**
     * Static, so it is shared by every instance. While true, the debounced map handler reloads
     * even when the map cursor is tracking GPS. It is cleared after one such reload and whenever
     * the screen is hidden.
     */
    public static boolean BYPASS_GPS_LOCK;
    /**
     * Set by recyclerTouch once the finger has moved more than 5 pixels vertically since the
     * press.
     */
    private boolean mTouchMoved;
    /**
     * Set when a debounced map change arrives while the screen is hidden, and cleared when the
     * screen is shown again.
     */
    private boolean mHasPanned;
    private int mYOnDown;
    private DiscoverySheetBehavior<RecyclerView> sheetBehavior;
    private LinearLayoutManager mLayoutManager = null;
    private View mFiltersBar;
    private TilesPager mTilesPager;
    /**
     * Mirrors the last onInspirationFragmentSelected call. It gates map-offset updates, map-head
     * drawing, debounced reloads and the map-heads error toast.
     */
    private boolean mInspirationVisible = false;
    private Subscription mapChangeObservable;
    private Subscription positionSubscriber;
    private Subscription radiusSubscriber;
    /**
     * Set by the discovery pager's error callback and cleared by filterChanged; read together with
     * searchFailed to decide the no-connection state and whether a reconnect should reload.
     */
    private boolean discoveryFailed;
    private boolean searchFailed;
    private ProgressBarManager mProgress;
    private HtmlTextView mLegalText;
    private ImageView mMapAttribution;
    private TypesFilter mCategoriesFilter;
    private RangeFilter mLengthFilter;
    private DifficultyFilter mDifficultyFilter;
    private RatingFilter mRatingFilter;
    private Subscription mapSubscriber;
    private ArrayList<BaseFilter> mFilters = new ArrayList<>();
    /**
     * Routes from the last successful map-heads response, kept so they can be drawn again when the
     * screen becomes visible.
     */
    private ArrayList<RouteInfo> mapHeads = new ArrayList<>();
    private TilesAdapter mAdapter;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Map centre recorded at the last filterChanged; onInspirationFragmentSelected compares the
     * current centre with it to decide whether to reload.
     */
    private VRCoordinate lastPosition;

    /**
     * Attaches an empty argument bundle; nothing is read from it here.
     */
    public static TilesFragment newInstance() {
        TilesFragment fragment = new TilesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The view is inflated and wired only on the first call and then kept in mView. Later calls
     * detach the cached view from any old parent and return it, so the list, pagers, filters and
     * subscriptions survive view recreation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_inspiration_tiles, container, false);

            mRecyclerView = (RecyclerView) mView.findViewById(R.id.bottom_sheet);
            mFiltersBar = mView.findViewById(R.id.filter_bar_view);
            // Tablets get a taller filter bar, 60dp, set through its existing layout params.
            if(ScreenUtils.isTablet()) {
                ViewGroup.LayoutParams params = mFiltersBar.getLayoutParams();
                params.height = ScreenUtils.dp(60);
                mFiltersBar.setLayoutParams(params);
            }

            mFiltersBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // pass the touch release on to every filter and consume it
                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        for (BaseFilter filter : mFilters) {
                            filter.onTouchUp(event);
                        }
                        return true;
                    }
                    return false;
                }
            });

            // One progress manager is shared by the filter bar, both pagers and the map-heads
            // request; loadMapHeads calls removeRequest on it when done.
            mProgress = new ProgressBarManager((View) mFiltersBar.findViewById(R.id.progress_bar));

            mLegalText = (HtmlTextView)mView.findViewById(R.id.map_legal);
            // Called here so the legal text is filled at once; the map-change subscription below
            // refreshes it later.
            updateLegalButton();

            mMapAttribution = (ImageView)mView.findViewById(R.id.map_attribution);
            updateMapAttribution();
            // Opens the attribution page in a browser, but only while a map view exists.
            mMapAttribution.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VRMapView vrMapView = VRMapView.getVRMapView();
                    if(vrMapView != null) {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.mapbox.com/about/maps/"));
                        startActivity(myIntent);
                    }
                }
            });

            // The sheet starts half-expanded, with an anchor at 200dp on tablets and 130dp on
            // phones and a 100dp peek when collapsed.
            sheetBehavior = DiscoverySheetBehavior.from(mRecyclerView);
            sheetBehavior.setPeekHeight(PEEK_HEIGHT);
            sheetBehavior.setAnchorPoint(ScreenUtils.dp(ScreenUtils.isTablet() ? 200 : 130));
            sheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
            sheetBehavior.setBottomSheetCallback(new DiscoverySheetBehavior.DiscoverySheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {

                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                    // Keeps the filter bar on the list's top edge during the slide, and while the
                    // screen is shown passes the new getScrollOffset to the main map.
                    updateFilterBarPosition();
                    if (mInspirationVisible && getActivity() != null && ((MainActivity) getActivity()).getMainMap() != null)  {
                        ((MainActivity) getActivity()).getMainMap().setMapOffsetY(getScrollOffset());
                    }
                }
            });

            mLayoutManager = new LinearLayoutManager(getActivity());
            mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(mLayoutManager);
            // All spacing is zero except the last argument, 1; the subclass also paints the area
            // below the first item.
            MyItemDecoration itemDecoration = new MyItemDecoration(getActivity(), 0, 0, 0, 1);
            mRecyclerView.addItemDecoration(itemDecoration);
            mRecyclerView.setNestedScrollingEnabled(true);

            mTilesPager = new TilesPager(getActivity(), mProgress);
            mTilesPager.setPageListener(new TilesPager.PageListener() {
                @Override
                public void pageLoaded(int page, ArrayList<Group> groups) {
                    // Any successful page clears the no-connection state set by an earlier
                    // failure.
                    mAdapter.setNoConnection(false);
                    ArrayList<RoutesGroup> routesGroups = new ArrayList<>();
                    for (Group group : groups) {
                        RoutesGroup routesGroup = new RoutesGroup(group);
                        if(group.getContent() != null) {
                            routesGroup.setPager(new GalleryGroupPager(group, mProgress));
                        }
                        routesGroups.add(routesGroup);
                    }
                    if(page == 1) {
                        mAdapter.setGroups(routesGroups);
                        mAdapter.notifyDataSetChanged();
                        scrollToTop();
                    }
                    if (page > 1) {
                        for (int i = 0; i < routesGroups.size(); i++) {
                            int index = (page - 1) * mTilesPager.mPaging.getDefaultPageSize() + i;
                            mAdapter.setGroupAtIndex(index, routesGroups.get(i));
                            mAdapter.notifyItemChanged(index);
                        }
                    }
                }

                @Override
                public void errorLoading() {
                    discoveryFailed = true;
                    if(searchFailed) {
                        mAdapter.setNoConnection(true);
                        mAdapter.notifyDataSetChanged();
                        scrollToTop();
                    }
                }
            });

            // The search results live in a locally built group rather than one loaded from the
            // server; its overrides feed the shared failure flags and start the map heads.
            Group searchGroup = new Group();
            searchGroup.setType(4);
            RoutesGroup searchRoutesGroup = new RoutesGroup(searchGroup) {
                @Override
                public void errorLoading() {
                    super.errorLoading();
                    searchFailed = true;
                    if(discoveryFailed) {
                        mAdapter.setNoConnection(true);
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void pageLoaded(int page, ArrayList<RouteInfo> routes) {
                    super.pageLoaded(page, routes);
                    mAdapter.setNoConnection(false);
                    if(page == 1) {
                        loadMapHeads();
                    }
                }
            };
            searchRoutesGroup.setPager(new GallerySearchPager(mProgress));

            // The adapter receives both the discovery pager and the search group, so it can show
            // discovery tiles and search results in one list.
            mAdapter = new TilesAdapter(mTilesPager, mRecyclerView, mProgress, searchRoutesGroup);
            mAdapter.setHasPassing(false);
            mRecyclerView.setAdapter(mAdapter);

            // recyclerTouch returns false for every event, so it only records movement and the
            // list still scrolls normally.
            mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return recyclerTouch(event);
                }
            });
            mView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // A layout pass in the collapsed state that moves or resizes the page resets the list to its first item.
                    if(sheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED && (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)) {
                        scrollToTop();
                    }
                    // Runs after every layout so the filter bar follows the list's current top.
                    updateFilterBarPosition();
                }
            });

            // pan the map to invalidate the data
            ViewHelper.getOnceTreeObservable(mView).subscribe(new Action1<Void>() {
                @Override
                public void call(Void vo) {
                    // Pushes one null event into the map's panning-finished subject after the
                    // first layout. The cast assumes the observable is a PublishSubject. After the
                    // debounce this reaches the map handler subscribed below, which loads data if
                    // the screen is shown.
                    VRMapView vrMapView = VRMapView.getVRMapView();
                    if(vrMapView != null) {
                        ((PublishSubject) vrMapView.getPanningFinishedObservable()).onNext(null);
                    }
                }
            });

            // listen for panning events
            if(((MainActivity)getActivity()).getMainMap() != null) {
                // The filters are created only in this branch, when the main map exists.
                generateFilters();

                // Merges position, panning-finished and zoom events. sample keeps at most the
                // latest event in each 200 ms window, and extra events are dropped under
                // backpressure. On the main thread only the search pager's radius is updated;
                // nothing is reloaded here.
                radiusSubscriber = VRMapView.getVRMapView().getPositionObservable().cast(Object.class).mergeWith(VRMapView.getVRMapView().getPanningFinishedObservable().cast(Object.class)).mergeWith(VRMapView.getVRMapView().getZoomObservable().cast(Object.class))
                        .sample(200, TimeUnit.MILLISECONDS)
                        .onBackpressureDrop()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Object>() {
                                    @Override
                                    public void call(Object mapLocation) {
                                        float radius = getRadius();
                                        ((GallerySearchPager)mAdapter.getSearchGroup().getPager()).setFilterRadius(radius);
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                });

                // debounce fires only after 1000 ms with no new pan-finished or zoom event, so a
                // burst of map moves leads to one reload.
                mapSubscriber = VRMapView.getVRMapView().getPanningFinishedObservable().cast(Object.class).mergeWith(VRMapView.getVRMapView().getZoomObservable().cast(Object.class))
                        .debounce(1000, TimeUnit.MILLISECONDS)
                        .onBackpressureDrop()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Object>() {
                                    @Override
                                    public void call(Object newLocation) {
                                        // A change seen while hidden is only recorded here.
                                        if(!mInspirationVisible) mHasPanned = true;

                                        VRMapView vrMapView = VRMapView.getVRMapView();
                                        // Reloads only when the screen is shown and attached, and
                                        // the map is not following GPS unless BYPASS_GPS_LOCK is
                                        // set. For example, pans while tracking GPS do nothing
                                        // until the flag is set, and then one reload happens and
                                        // the flag is cleared.
                                        boolean isVisibleAndAttached = mInspirationVisible && vrMapView != null && isVisible() && ((vrMapView.getMapCursorMode() != VRMapCursorMode.TRACK_GPS) || BYPASS_GPS_LOCK);

                                        if (isVisibleAndAttached) {
                                            if (BYPASS_GPS_LOCK) {
                                                BYPASS_GPS_LOCK = false;
                                            }
                                            reloadPage();
                                        }
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                });
            }

            // When the network is connected again, reloads only if one of the two loaders has
            // failed; otherwise the data already shown stays.
            connectivityReceiver = new ConnectivityReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    super.onReceive(context, intent);
                    if(MiscUtils.isNetworkConnected()) {
                        if(searchFailed || discoveryFailed) {
                            reloadPage();
                        }
                    }
                }
            };

            // Refreshes the legal text and attribution whenever the main map changes, and also on
            // an error so they do not stay stale; without a map controller they are refreshed once
            // now.
            if(VRMapView.getVRMapView() != null && VRMapView.getVRMapView().getMapController() != null) {
                mapChangeObservable = VRMapView.getVRMapView().getMapController().getMainMapChangedObservable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Void>() {
                                    @Override
                                    public void call(Void aVoid) {
                                        updateLegalButton();
                                        updateMapAttribution();
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        throwable.printStackTrace();
                                        updateLegalButton();
                                        updateMapAttribution();
                                    }
                                });
            } else {
                updateLegalButton();
                updateMapAttribution();
            }

        } else {
            // A view that still has a parent cannot be added to a new container, so the cached
            // view is removed from the given container and from any other parent first.
            if (container != null) {
                container.removeView(mView);
            }
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
        }

        return mView;
    }

    private void updateLegalButton()
    {
        if (mLegalText == null) return;
        VRMapView vrMapView = VRMapView.getVRMapView();
        if (vrMapView != null && vrMapView.getMapCopyright() != null) {
            mLegalText.setHtmlFromString(vrMapView.getMapCopyright().toString(), false);
            mLegalText.setMovementMethod(LinkMovementMethod.getInstance());
            ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(getContext(), android.R.color.black));
            SpannableStringBuilder spannedText = new SpannableStringBuilder(mLegalText.getText());
            spannedText.setSpan(fcs, 0, spannedText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            mLegalText.setText(spannedText);

            mLegalText.setVisibility(View.VISIBLE);
        } else {
            mLegalText.setVisibility(View.GONE);
        }
    }

    private void updateMapAttribution() {
        if (mMapAttribution == null) return;

        VRMapView vrMapView = VRMapView.getVRMapView();
        if (vrMapView != null && vrMapView.getMapCopyright() != null && StringUtils.containsIgnoreCase(vrMapView.getMapCopyright().toString(), "mapbox")) {
            mMapAttribution.setVisibility(View.VISIBLE);
        } else {
            mMapAttribution.setVisibility(View.GONE);
        }
    }

    private void updateFilterBarPosition() {
        // Clamping at 0 keeps the bar on screen once the list's top moves above its parent; for
        // example, a top of -40 places the bar at 0.
        mFiltersBar.setY(Math.max(mRecyclerView.getTop(), 0));
    }

    /**
     * This removes every child of mView's parent, not just mView, before the normal teardown.
     */
    @Override
    public void onDestroyView() {
        if(mView != null && mView.getParent() != null) {
            ((ViewGroup)mView.getParent()).removeAllViews();
        }
        super.onDestroyView();
    }

    /**
     * Subscriptions are created once along with the cached view, so they are released only when
     * the fragment itself is destroyed.
     */
    @Override
    public void onDestroy() {
        if(mapSubscriber != null) mapSubscriber.unsubscribe();
        if(radiusSubscriber != null) radiusSubscriber.unsubscribe();
        if(positionSubscriber != null) positionSubscriber.unsubscribe();
        if(mapChangeObservable != null) mapChangeObservable.unsubscribe();

        super.onDestroy();
    }

    /**
     * Shows no connection when offline, or when both loaders have failed, then scrolls up. If
     * online and visible, filterChanged clears the flags and restarts the search, then the first
     * discovery page loads. The adapter's no-connection state stays until a page succeeds.
     * Offline, only the adapter is refreshed to show that state. Online but hidden, nothing loads.
     */
    private void reloadPage() {
        boolean networkConnected = MiscUtils.isNetworkConnected();
        boolean noConnection = !networkConnected || (discoveryFailed && searchFailed);
        mAdapter.setNoConnection(noConnection);
        scrollToTop();
        if (networkConnected && isVisible()) {
            filterChanged();
            mTilesPager.loadFirstPage();
        } else if(!networkConnected) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Records the raw Y position on press and marks a move when the finger drifts more than 5
     * pixels. For example, down at 300 then a move at 306 marks it. It never consumes the event.
     */
    private boolean recyclerTouch(MotionEvent event) {
        switch(event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                mTouchMoved = false;
                mYOnDown = (int)event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                if(Math.abs(mYOnDown - event.getRawY()) > 5) {
                    mTouchMoved = true;
                }
                break;
        }

        return false;
    }

    @Override
    public void filterChanged() {
        discoveryFailed = searchFailed = false;

        GallerySearchPager pager = (GallerySearchPager) mAdapter.getSearchGroup().getPager();

        ArrayList<RouteCategory> rawTypes = mCategoriesFilter.getValue();

        ArrayList<Integer> categories = new ArrayList<>();
        ArrayList<Integer> difficulties = mDifficultyFilter.getValue();

        if (rawTypes != null) {
            for (int i = 0; i < rawTypes.size(); i++) {
                categories.add(rawTypes.get(i).getId());
            }
        }

        // Stored so onInspirationFragmentSelected can tell whether the map has moved since this
        // search.
        lastPosition = ((MainActivity) getActivity()).getMainMap().getMapView().getCenterCoordinate();
        pager.setFilterPosition(lastPosition);
        pager.setFilterCategories(categories);
        pager.setFilterDifficulties(difficulties);
        pager.setFilterLength(mLengthFilter.getValue());
        pager.setRatingFilter(mRatingFilter.getValue() >= 0 ? mRatingFilter.getValue() : 0);
        pager.setFilterRadius(getRadius());

        // The discovery pager gets the same categories but is not reloaded here; reloadPage loads
        // its first page right after calling this.
        mTilesPager.setFilterCategories(categories);

        if(mLengthFilter.getValue() != null && (mLengthFilter.getValue().get(0) > 0 || mLengthFilter.getValue().get(1) < getResources().getIntArray(R.array.list_length_km)[getResources().getIntArray(R.array.list_length_km).length - 1])
            || categories.size() > 0
            || mRatingFilter.getValue() > 0
            || (difficulties != null && difficulties.size() != getResources().getStringArray(R.array.list_filter_difficulty).length)) {
            mAdapter.anyFilterSet(true);
        } else {
            mAdapter.anyFilterSet(false);
        }

        mAdapter.getSearchGroup().getPager().resetPaging();
        mAdapter.getSearchGroup().getPager().loadFirstPage();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every visible tile when the fragment returns to the foreground.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Each filter gets this fragment as its change listener and mView to find its button. The
     * order of mFilters is the order in which the filter bar's touch-up events are passed on.
     */
    private void generateFilters() {
        mCategoriesFilter = new TypesFilter(mView, R.id.button_filter_type, getString(R.string.DI_Filter_Category_Title), "type", this, mProgress);
        mLengthFilter = new RangeFilter(mView, R.id.button_filter_length, getString(R.string.DI_Filter_Route_Length), "length", R.array.list_length_km, this);
        mDifficultyFilter = new DifficultyFilter(mView, R.id.button_filter_difficulty, getString(R.string.DI_Filter_Difficulty_Title), "difficulty", R.array.list_filter_difficulty, this);
        mRatingFilter = new RatingFilter(mView, R.id.button_filter_stars, getString(R.string.DI_Filter_Route_Rating), "stars", this);

        mFilters.add(mCategoriesFilter);
        mFilters.add(mLengthFilter);
        mFilters.add(mDifficultyFilter);
        mFilters.add(mRatingFilter);
    }

    /**
     * Reapplies the map's vertical offset from the sheet's current position, if the main map
     * exists.
     */
    public void restore() {
        if (getActivity() != null && ((MainActivity)getActivity()).getMainMap() != null) {
            ((MainActivity)getActivity()).getMainMap().setMapOffsetY(getScrollOffset());
        }
    }

    public int getScrollOffset() {
        // Half of the height below the list's top, minus the peek height. For example, view height
        // 1600, list top 800 and a peek of 300 px give (1600 - 800) / 2 - 300 = 100.
        int offset = (mView.getHeight() - mRecyclerView.getTop()) / 2 - PEEK_HEIGHT;
        return offset;
    }

    /**
     * On success, the routes are stored and drawn, then the progress request is released. On
     * failure, the request is released too, and a toast is shown only while the screen is visible.
     */
    private void loadMapHeads() {
        ((GallerySearchPager)mAdapter.getSearchGroup().getPager()).loadMapHeads()
                .subscribe(new Action1<RoutesResponse>() {
                               @Override
                               public void call(RoutesResponse routesResponse) {
                                   mapHeads = routesResponse.getRoutes();
                                   displayMapHeads(mapHeads);
                                   mProgress.removeRequest();
                               }
                           },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                mProgress.removeRequest();
                                if(mInspirationVisible && isVisible()) {
                                    Toast.makeText(getActivity(), "Error loading map heads", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                );
    }

    /**
     * Replaces all of the map's overlay providers with a single map-heads provider. Nothing
     * happens when the screen is hidden or when no map view exists.
     */
    private void displayMapHeads(ArrayList<RouteInfo> heads) {
        if(mInspirationVisible && getActivity() != null && ((MainActivity)getActivity()).getMainMap() != null) {
            VRMapView mapView = ((MainActivity)getActivity()).getMainMap().getMapView();
            if(mapView == null) return;
            ArrayList<AbstractMapOverlayProvider> providers = new ArrayList<>();
            providers.add(new MapHeadMapOverlayProvider(getActivity(), mapView, heads));

            mapView.setOverlayProviders(providers);
        }
    }

    /**
     * Stores the visibility and, when shown, redraws cached map heads. It then reloads if no
     * search has run yet or the map centre has moved more than 10, in distanceTo's units, since
     * the last one. Hiding the screen clears BYPASS_GPS_LOCK, and showing it clears mHasPanned.
     * The filter bar is repositioned in every case.
     */
    public void onInspirationFragmentSelected(boolean visible) {
        mInspirationVisible = visible;

        if(mAdapter != null && visible && mapHeads != null && mapHeads.size() >  0) {
            displayMapHeads(mapHeads);
        }

        if (visible && getActivity() != null && ((MainActivity) getActivity()).getMainMap() != null) {
            VRCoordinate currentCoord = ((MainActivity) getActivity()).getMainMap().getMapView().getCenterCoordinate();
            if(lastPosition == null || (currentCoord.distanceTo(lastPosition) > 10)) {
                reloadPage();
            }
        }
        if (!visible && BYPASS_GPS_LOCK) {
            BYPASS_GPS_LOCK = false;
        }
        if (visible && mHasPanned) {
            mHasPanned = false;
        }
        updateFilterBarPosition();
    }

    public void collapseSheet() {
        // Sets the collapsed state only when the sheet is in another state.
        if(sheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    public void reload() {
        reloadPage();
    }

    /**
     * Returns 0 if the activity is gone or finishing, or if no map view exists. Otherwise it
     * measures the visible area's width and height in kilometres through its centre lines and
     * takes half of the shorter one. For example, a 10 km wide by 6 km tall view gives 3.00, which
     * the last step scales to 2.55.
     */
    private float getRadius() {
        if(getActivity() == null || getActivity().isFinishing()) return 0;
        VRMapView mapView = ((MainActivity)getActivity()).getMainMap().getMapView();
        if(mapView == null) return 0;
        VRRectangle rect = mapView.getVisibleArea();
        VRIntegerPoint left = new VRIntegerPoint(rect.left, rect.getCenterPoint().y);
        VRIntegerPoint right = new VRIntegerPoint(rect.right, rect.getCenterPoint().y);
        VRIntegerPoint top = new VRIntegerPoint(rect.getCenterPoint().x, rect.top);
        VRIntegerPoint bottom = new VRIntegerPoint(rect.getCenterPoint().x, rect.bottom);
        double distHorizontal = VRCoordConvertor.getConvertor().distanceBetweenPointsMetres(left, right) / 1000.0;
        double distVertical = VRCoordConvertor.getConvertor().distanceBetweenPointsMetres(top, bottom) / 1000.0;
        // half the shorter side in km, rounded to two decimals
        double radius = Math.round(Math.min(distHorizontal, distVertical) / 2.0 * 100.0) / 100.0f;
        // The rounded half-side is scaled down to 85% before it is returned as the search radius.
        return (float)radius * 0.85f;
    }

    /**
     * Registered for connectivity broadcasts only while started; onStop unregisters the same
     * receiver.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(connectivityReceiver, connectivityFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (connectivityReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(connectivityReceiver);
        }
    }

    /**
     * Forwards the new configuration to each visible tile that is a BaseTile. The filter bar is
     * repositioned 100 ms later, after the new layout has had time to run.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(mLayoutManager == null) {
            return;
        }
        // Both positions are -1 when nothing is visible, which makes the loop below run once with
        // i = -1.
        int start = mLayoutManager.findFirstVisibleItemPosition();
        int end = mLayoutManager.findLastVisibleItemPosition();

        for(int i = start; i <= end; i++) {
            RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(i);
            if(holder instanceof BaseTile) {
                ((BaseTile)holder).onConfigurationChanged(newConfig);
            }
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateFilterBarPosition();
            }
        }, 100);

    }

    public void scrollToTop() {
        // Jumps to the first item without smooth scrolling.
        mRecyclerView.scrollToPosition(0);
    }

    /**
     * Paints a light grey background from the bottom of the first item, position 0, down to the
     * bottom of the list.
     */
    public class MyItemDecoration extends RecyclerViewSpacesDecoration {

        public MyItemDecoration(Context context, int horizontalSpace, int verticalSpace, int maxBottomSpace, int maxRightSpace) {
            super(context, horizontalSpace, verticalSpace, maxBottomSpace, maxRightSpace);
            this.horizontalSpace = horizontalSpace;
            this.verticalSpace = verticalSpace;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // If position 0 is not among the children laid out, max stays 0 and the whole list
            // area is painted. For example, if the first item's bottom is at 420, the fill runs
            // from 420 to the list's height.
            int max = 0;
            for(int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildPosition(child);
                if (position == 0) max = Math.max(position, child.getBottom());
            }

            Paint paint = new Paint();
            paint.setColor(0xfffafafa);
            c.drawRect(0, max, parent.getWidth(), parent.getHeight(), paint);
        }
    }
}
