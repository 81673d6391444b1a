/*
 * Shows one track in a detail screen with a map header, a time slider and tabbed pages. The track
 * comes from the current recording, from the server, or from local storage; local tracks are also
 * re-delivered whenever storage reports a change. Each loaded track goes through a chain of
 * schedulers: the title is set on the main thread, point data is loaded on the IO scheduler, and a
 * missing points file marks the track corrupted. The track is then drawn on the map and handed to
 * the tab fragments. Moving the slider or picking a time in the graph tab calls onCursorMove,
 * which finds the nearest point, moves the map cursor, labels it and forwards the move to the
 * tabs. A progress bar counter is raised with addRequest and lowered with removeRequest around
 * each asynchronous step.
 */
package com.normetia.viewranger.ui.track_details;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.InternalMapUtils;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.MapView;
import com.normetia.viewranger.map.SimpleOverlayProvider;
import com.normetia.viewranger.map_new.overlays.TrackOverlay;
import com.normetia.viewranger.map_new.providers.LocalTileProvider;
import com.normetia.viewranger.map_new.providers.OnlineTileProvider;
import com.normetia.viewranger.map_new.utils.MapSelectUtils;
import com.normetia.viewranger.map_new.utils.MapShowObjectsUtils;
import com.normetia.viewranger.network.api.TracksService;
import com.normetia.viewranger.network.api.models.track.TrackApiModel;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRTrackPoint;
import com.normetia.viewranger.overlay.VRTrackStats;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.DeleteBaseObjectDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.frag_with_header.FragmentWithHeader;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.main.tabs.misc.GpxImportExportDialogs;
import com.normetia.viewranger.ui.share.TrackShareContentProvider;
import com.normetia.viewranger.ui.track_details.tabs.graphs.TrackDetailsGraphFragment;
import com.normetia.viewranger.ui.track_details.tabs.images.TrackDetailsImagesFragment;
import com.normetia.viewranger.ui.track_details.tabs.summary.TrackDetailsSummaryFragment;
import com.normetia.viewranger.ui.track_details.views.TrackCursorOverlay;
import com.normetia.viewranger.ui.track_details.views.TrackProgressView;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.ui.utils.ViewHelper;
import com.normetia.viewranger.ui.views.ShareBar;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.SyncUtils;
import com.normetia.viewranger.utils.exceptions.ExposedException;
import com.google.android.material.tabs.TabLayout;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Fragment for the track detail screen; it also receives slider events as the
 * TrackProgressView.OnHandleMove listener and relays them to the tab fragments.
 */
public class TrackDetailsFragment extends FragmentWithHeader implements TrackProgressView.OnHandleMove {

    /**
     * Local track id read from the "trackId" intent extra, 0 when the extra is absent; it is used
     * to load from storage and to filter change events.
     */
    private int mTrackId;
    /**
     * When non-null, the track is fetched from the server, storage change events are not merged
     * in, and the options menu shows only sharing.
     */
    private String mTrackServerId;
    private VRTrack mTrack;

    private MapView mMapView;
    private TrackOverlay mTrackOverlay;
    private TrackCursorOverlay mTrackCursorOverlay;
    private TrackProgressView mTrackSlider;

    /**
     * Set from the "recordingTrack" intent extra; when true, the track is taken as-is from
     * VRRecordTrackControllerKeeper instead of being loaded.
     */
    private boolean mIsRecordingTrack = false;
    private boolean notifyListeners = true;
    private ViewPager mViewPager;
    private ProgressBarManager mProgressBarManager;
    private TrackDetailsPageAdapter mPagerAdapter;

    /**
     * Checked by the load pipeline and passed to the stats calls; onCreate and onDestroy cancel it
     * so late results are dropped.
     */
    private CancelIndicator mCancelIndicator = null;
    /**
     * Set once the track's duration turns out to be null or not positive; from then on no cursor
     * overlay is added to the map.
     */
    private boolean mTrackHasNoTime = false;
    boolean mMapIsFullscreen = false;
    private ImageView expandButton;
    /**
     * Bounds that were visible before the map grew, restored when the map shrinks again.
     */
    private VRCoordinateRect mVisibleBoundsBeforeGoingFullscreen;
    private VRCoordinateRect mOriginalMapBounds = null;
    private Toolbar mToolbar;
    /**
     * Holds the sticky header's top from before the last size toggle, so the next toggle can
     * animate the header back to it.
     */
    private int savedHeaderPos;
    /**
     * Track duration as returned by the stats; it sets the slider's upper bound.
     */
    private long totalDuration = 0;
    /**
     * Set when the loaded track's points file is missing; it limits the menu to delete and
     * re-download and blocks uploads.
     */
    private boolean corruptedTrack;
    private ShareBar mShareBar = null;
    private Subscription mTrackChangedSubscription;
    private View mShareBarWrapper = null;
    /**
     * Tracks whether the share bar is slid in; showShareBar compares against it to skip redundant
     * animations.
     */
    private boolean mShareBarVisible = true;
    /**
     * Counts nonzero scroll callbacks since the last showShareBar call; starts at -1 so the first
     * run needs one extra event before it can toggle.
     */
    private int mShareBarChangeCounter = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cancels any indicator left from an earlier onCreate on this instance before creating a
        // fresh one for the new load.
        if (mCancelIndicator != null) mCancelIndicator.cancel();
        mCancelIndicator = new CancelIndicator();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The collapsed header height is the placeholder; the expanded height is the map plus the
        // progress strip below it.
        setHeaderSize(getResources().getDimensionPixelSize(R.dimen.track_header_placeholder_height),
                getResources().getDimensionPixelSize(R.dimen.track_header_map_height)+
                getResources().getDimensionPixelSize(R.dimen.track_header_progress_height));
        // The view is inflated only once per fragment instance; on later calls the cached view is
        // detached from its old parent and returned, keeping map and tab state.
        if (mView == null) {
            View v = inflater.inflate(R.layout.fragment_track_details, container, false);
            mView = v;

            mToolbar = mView.findViewById(R.id.toolbar);
            ((BaseActivity) getActivity()).setSupportActionBar(mToolbar);
            //noinspection ConstantConditions
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            //noinspection ConstantConditions
            ((BaseActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

            mStickyView = mView.findViewById(R.id.sticky_header);
            mStickyPreview = mView.findViewById(R.id.map_container);
            mMapView = mView.findViewById(R.id.map);
            mMapView.setEnabled(false);
            parallaxEnabled = false;

            mProgressBarManager = new ProgressBarManager((View) mView.findViewById(R.id.progress_bar));
            mTrackId = getActivity().getIntent().getIntExtra("trackId", 0);
            mTrackServerId = getActivity().getIntent().getStringExtra("trackServerId");
            mIsRecordingTrack = getActivity().getIntent().getBooleanExtra("recordingTrack",
                    false);
            mPagerAdapter = new TrackDetailsPageAdapter(getChildFragmentManager(),mTrackId);
            mViewPager = mView.findViewById(R.id.viewpager);
            mViewPager.setAdapter(mPagerAdapter);
            // Keeping every page alive lets getTabFragment find each tab fragment by tag at any
            // time, which trackLoaded and onCursorMove depend on.
            mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
            mViewPager.setCurrentItem(0);

            mCurrentFrag = 0;

            mTrackSlider = mView.findViewById(R.id.track_progress);
            mTrackSlider.setEnabled(false);

            expandButton = mView.findViewById(R.id.expand_map_button);
            expandButton.setVisibility(View.GONE);
            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleMap();
                }
            });

            mShareBarWrapper = mView.findViewById(R.id.share_bar_wrapper);
            mShareBar = mView.findViewById(R.id.share_bar);
            mShareBar.setOnShareClickedListener(new ShareBar.OnShareClickedListener() {
                @Override
                public void onShareClicked(int shareId) {
                    share(shareId, null, null);
                }

                @Override
                public void onShareClicked(String mainImagePath, String sharePatternDescription) {
                    share(-1, mainImagePath, sharePatternDescription);
                }
            });

            TabLayout tabLayout = mView.findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(mViewPager);
            mViewPager.addOnPageChangeListener(this);
            // On Lollipop and later the tab strip gets a 4dp elevation; older versions set a
            // background color on the sticky header instead.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                tabLayout.setElevation(ScreenUtils.dp(4));
            else
                mStickyView.setBackgroundColor(0xffffff);


            // Reveal the share bar after a short delay
            mShareBarWrapper.setVisibility(View.INVISIBLE);
            // The flag is forced to false before calling showShareBar(true); otherwise
            // showShareBar would see no change and return without animating the bar in.
            mView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mShareBarWrapper.setVisibility(View.VISIBLE);
                    mShareBarVisible = false;
                    showShareBar(true);
                }
            }, 1000);

        } else {
            // A reused view may still be attached to an earlier container, and a view cannot be
            // added to a second parent, so it is removed first.
            if (container != null) {
                container.removeView(mView);
            }
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
        }

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This request is removed in trackLoaded once a track arrives, or in the corrupted-file
        // branch below.
        mProgressBarManager.addRequest();

        Observable<VRTrack> mergedObservable;
        Observable<VRTrack> latestObservable;

        // Chooses the track source: the recording in progress, a server fetch converted to
        // VRTrack, or a load from local storage by id.
        if (mIsRecordingTrack) {
            latestObservable = Observable.just(VRRecordTrackControllerKeeper.getRecordTrack());
        }else{
            if (mTrackServerId != null) {
                latestObservable = TracksService.getService().getTrack(mTrackServerId, true)
                        .map(new Func1<TrackApiModel, VRTrack>() {
                            @Override
                            public VRTrack call(TrackApiModel trackApiModel) {
                                // If the fragment was torn down while the request was in flight,
                                // null is emitted; the subscriber then ignores it because the
                                // indicator is cancelled.
                                if (mCancelIndicator != null && mCancelIndicator.isCancelled()) return null;
                                return trackApiModel.toVRTrack();
                            }
                        });
            }else {
                latestObservable = TrackStorage.getInstance().loadTrack(mTrackId);
            }
        }

        // Only local tracks listen for storage changes; events are kept only for this track id and
        // debounced for 200 ms, so a burst of edits reloads the screen once.
        if (!mIsRecordingTrack && mTrackServerId == null) {
            Observable<VRTrack> changeObservable = TrackStorage.getInstance().getTrackChangedObservable()
                    .filter(new Func1<VRTrack, Boolean>() {
                        @Override
                        public Boolean call(VRTrack point) {
                            if (point != null && point.getPOIID() == mTrackId) return Boolean.TRUE;
                            return Boolean.FALSE;
                        }
                    }).debounce(200, TimeUnit.MILLISECONDS);

            mergedObservable = latestObservable.mergeWith(changeObservable);
        } else {
            mergedObservable = latestObservable;
        }

        // Each emitted track, the first load or a later change, runs through the same chain: title
        // on the main thread, point loading on IO, corruption check on the main thread, then
        // trackLoaded.
        mTrackChangedSubscription = mergedObservable
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<VRTrack, VRTrack>() {
                    @Override
                    public VRTrack call(VRTrack track) {
                        trackLoadedWithoutPoints(track);
                        return track;
                    }
                })
                .observeOn(Schedulers.io())
                .map(new Func1<VRTrack, VRTrack>() {
                    @Override
                    public VRTrack call(VRTrack track) {
                        // Point data is loaded on the IO scheduler so that reading the points file
                        // never blocks the UI thread; a null track passes through untouched.
                        if (track!=null) track.loadPointDataIfNecessary();
                        return track;
                    }
                })
                .subscribeOn(VRSchedulers.disk())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<VRTrack, Observable<VRTrack>>() {
                    @Override
                    public Observable<VRTrack> call(VRTrack track) {
                        // A track whose points file is missing is still stored so that the menu
                        // can offer delete and re-download; the pipeline then ends with an error
                        // that is shown in a dialog.
                        if (track != null && track.getPointsFileMissing()) {
                            mTrack = track;
                            TrackDetailsFragment.this.corruptedTrack = true;
                            TrackDetailsFragment.this.setHasOptionsMenu(true);
                            TrackDetailsFragment.this.getActivity().invalidateOptionsMenu();
                            mProgressBarManager.removeRequest();

                            return Observable.error(new ExposedException("Track file lost or corrupted"));
                        }
                        return Observable.just(track);
                    }
                })
                .subscribe(new Action1<VRTrack>() {
                    @Override
                    public void call(VRTrack track) {
                        // Results that arrive after onDestroy has cancelled the indicator are
                        // ignored, so a dead view is never updated.
                        if (mCancelIndicator.isCancelled()) return;
                        trackLoaded(track);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        UnknownErrorDetailsDialog.show(getActivity(), throwable);
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Cancelling first stops in-flight mapping steps and duration lookups, and unsubscribing
        // stops further storage change events.
        if (mCancelIndicator != null) {
            mCancelIndicator.cancel();
        }

        if (mTrackChangedSubscription != null) mTrackChangedSubscription.unsubscribe();

        super.onDestroy();
    }

    /**
     * Runs before point data is loaded, so the toolbar title shows as soon as the track header is
     * available; a null track leaves the title unchanged.
     */
    private void trackLoadedWithoutPoints(VRTrack track) {
        if (track == null) {
            return;
        }

        TextView title = mView.findViewById(R.id.toolbar_title);
        title.setText(track.getName());
    }

    /**
     * Receives each loaded track, refreshes the menu, draws the map and pushes the track into the
     * graph, summary and images tabs. A null track only shows a message.
     */
    private void trackLoaded(VRTrack track) {
        mTrack = track;
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().supportInvalidateOptionsMenu();
        }

        if (mTrack == null) {
            SnackBarCompat.Builder builder=new SnackBarCompat.Builder(getActivity());
            builder.withMessage("Couldn't find track");
            builder.show();
            return;
        }

        mProgressBarManager.removeRequest();

        // Adds the overlay and chooses a tile provider; the cursor and slider are set up later in
        // mapLoaded once the provider is ready.
        showTrackOnMap();

        // graph tab
        int graphPos = mPagerAdapter.getPositionFromId(633);
        // getPositionFromId returns a negative value when that tab is not part of the adapter; a
        // null fragment means it has not been attached yet.
        if (graphPos >= 0) {
            TrackDetailsGraphFragment f =(TrackDetailsGraphFragment) getTabFragment(graphPos);
            if (f != null) {
                f.trackLoaded(mTrack, mProgressBarManager);
                // Times picked in the graph are debounced for 100 ms, then move the slider cursor
                // and run onCursorMove. The subscription is registered with the activity for
                // cleanup.
                Subscription subscription = f.getTimeSelectedObservable()
                        .debounce(100, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long time) {
                                mTrackSlider.setCursor(time.intValue());
                                mTrackSlider.invalidate();
                                onCursorMove(time, true);
                            }
                        });
                ((BaseActivity) getActivity()).registerSubscription(subscription);

            }
        }

        // summary tab
        int summaryPos = mPagerAdapter.getPositionFromId(631);
        if (summaryPos >= 0) {
            TrackDetailsSummaryFragment f = (TrackDetailsSummaryFragment) getTabFragment(summaryPos);
            if (f!=null) f.trackLoaded(mTrack, mProgressBarManager);
        }

        // images tab
        int imagesPos = mPagerAdapter.getPositionFromId(630);
        if (imagesPos >= 0) {
            TrackDetailsImagesFragment f = (TrackDetailsImagesFragment) getTabFragment(imagesPos);
            if (f!=null) f.trackLoaded(mTrack, mProgressBarManager);
        }

        setHasOptionsMenu(true);

        // A null or non-positive duration means the track has no time data: the slider is hidden
        // and any cursor overlay already added in mapLoaded is removed from the map.
        track.getStats()
            .getDuration(mCancelIndicator)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
            @Override
            public void call(Long duration) {
                if (duration == null || duration <= 0) {
                    mTrackSlider.setVisibility(View.GONE);
                    mTrackHasNoTime = true;
                    if (mTrackCursorOverlay != null) {
                        ((SimpleOverlayProvider) mMapView.getMapDrawer().getOverlayProvider()).removeOverlay(mTrackCursorOverlay);
                        mTrackCursorOverlay = null;
                    }
                }
            }
        });
    }


    /**
     * Draws the track and fits the map to its bounds, scaled up by 1.1 and 1.3 for a margin. A
     * track without bounds leaves the map empty and skips mapLoaded.
     */
    private void showTrackOnMap() {
        mTrackOverlay = new TrackOverlay();
        mTrackOverlay.setTrack(mTrack);

        mProgressBarManager.addRequest();


        VRCoordinateRect mapBounds = mTrack.reCalculateBounds();
        if (mapBounds == null) {
            mProgressBarManager.removeRequest();
            return;
        }

        mOriginalMapBounds = mapBounds.multiply(1.1f, 1.3f);

        // The tile provider is chosen for the track's important coordinates within a square the
        // size of the screen's smallest side; the map is shown once the provider arrives.
        MapSelectUtils.getBestTileProvider(mTrack.getImportantCoordinates(), mOriginalMapBounds, ScreenUtils
                .getSmallestSize(), ScreenUtils.getSmallestSize(), false, true, true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ITileProvider>() {
                    @Override
                    public void call(ITileProvider provider) {
                        MapShowObjectsUtils.showMapWithBounds(mMapView, provider, mOriginalMapBounds, false);
                        ((SimpleOverlayProvider)mMapView.getMapDrawer().getOverlayProvider()).addOverlay
                                (mTrackOverlay);
                        // For a local provider with at least six step flags, an unavailable step
                        // at index 5 caps how far the map can zoom out at that step's zoom.
                        if (provider instanceof LocalTileProvider) {
                            LocalTileProvider localTileProvider = (LocalTileProvider) provider;
                            boolean[] steps = localTileProvider.getSteps();
                            if (steps != null && steps.length >= 6) {
                                if (!steps[5]) {
                                    // Step 5 is not available, limit the outer zoom
                                    mMapView.setMaxOuterZoom(localTileProvider.getZoomForStep(5));
                                }
                            }
                        }


                        // mapLoaded needs a map drawer and tile provider, so it runs only after
                        // showMapWithBounds has set up the provider.
                        mapLoaded();
                        mProgressBarManager.removeRequest();
                    }
                });

    }

    /**
     * Finishes the map setup after the provider is set: legend, attribution, start cursor and
     * inner zoom limit, then enables the map and starts the slider.
     */
    private void mapLoaded() {

        mProgressBarManager.addRequest();

        MapDrawer drawer = mMapView.getMapDrawer();
        if (drawer == null) {
            // no map drawer available
            mProgressBarManager.removeRequest();
            return;
        }
        // The legend is shown only for online tile providers.
        if (drawer.getTileProvider() != null) {
            mMapView.setLegendEnabled(drawer.getTileProvider() instanceof OnlineTileProvider);
            mMapView.invalidate();
        }

        if (getContext() != null
                && drawer.getCopyright() != null) {
            if (StringUtils.containsIgnoreCase(drawer.getCopyright(), "mapbox")) {
                mMapView.setAttributionEnabled(true);
                mMapView.setAttributionDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_mapbox_logo_icon_png));
            }
        }

        // The cursor starts on the first point that has a position; tracks already known to lack
        // time get no cursor.
        VRTrackPoint firstPoint = mTrack.getFirstPointHavingPosition();
        if (firstPoint != null) {
            // place the cursor marker at the first point of the track
            if (!mTrackHasNoTime) {
                VRCoordinate coord = firstPoint.getCoordinate();
                if (coord != null) {
                    mTrackCursorOverlay = new TrackCursorOverlay(coord.asLatLon());
                    ((SimpleOverlayProvider) mMapView.getMapDrawer().getOverlayProvider()).addOverlay(mTrackCursorOverlay);
                }
            }
        }

        // limit the inner zoom to the track bounds
        ITileProvider provider = mMapView.getMapDrawer().getTileProvider();
        // The inner zoom limit is the zoom that fits the whole track inside a square the size of
        // the screen's largest side, using the provider's dip scale.
        int size = ScreenUtils.getLargestSize();

        float scale = provider.getDipScale();
        if (provider instanceof OnlineTileProvider) {
            // Online providers multiply the scale by the deblur extension factor, so the computed
            // zoom matches how their tiles are enlarged.
            scale *= MapShowObjectsUtils.getDeblurExtentionScale();
        }
        int zoom =
                InternalMapUtils.getZoomForBounds(mMapView.getMapDrawer(),
                        mTrackOverlay.getBounds(), size, size, scale);
        mMapView.setMaxInnerZoom(zoom);
        mMapView.setEnabled(true);

        expandButton.setVisibility(View.VISIBLE);

        // The slider is set up last because it reads the track overlay and moves the cursor
        // overlay created above.
        initSlider();

        mProgressBarManager.removeRequest();
    }

    /**
     * Loads the track's duration and uses it as the slider's range. The slider is enabled and the
     * cursor is placed at time 0.
     */
    private void initSlider() {

        mProgressBarManager.addRequest();

        mTrack.getStats().getDuration(mCancelIndicator)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
            @Override
            public void call(Long duration) {

                // If the activity is gone or finishing, the result is dropped before any views are
                // touched.
                if (TrackDetailsFragment.this.getActivity() == null || TrackDetailsFragment.this.getActivity().isFinishing())
                    return;

                // With no duration the slider stays disabled and only the progress request is
                // removed.
                if (duration == null) {
                    mProgressBarManager.removeRequest();
                    return;
                }

                totalDuration = duration;

                mTrackSlider.setMin(0);
                mTrackSlider.setEnabled(true);
                // The duration is cast to int for the slider; the range runs from 0 to the full
                // duration, with the upper limit handle at the end.
                mTrackSlider.setMax((int) totalDuration);

                mTrackSlider.setHigher((int) totalDuration);


                // The overlay's first and last point follow the slider's range, here 0 and the
                // full duration.
                mTrackOverlay.setFirstPoint(mTrackSlider.getMin());
                mTrackOverlay.setLastPoint(mTrackSlider.getMax());

                // The listener is set only after the range is final, so no cursor events fire with
                // a partial range.
                mTrackSlider.setListener(TrackDetailsFragment.this);

                mTrackSlider.setCursor(0);
                mTrackSlider.postInvalidate();

                // The initial cursor move runs in a try block so that an exception there cannot
                // skip removing the progress request.
                try {
                    onCursorMove(0, false);
                } catch (Exception e) {

                }
                mProgressBarManager.removeRequest();
            }
        });
    }

    /**
     * Finds the index of the point whose time is closest to the given time by scanning points 0 to
     * the maximum index in the stats. The distance stats are fetched blocking on the calling
     * thread.
     */
    private int getNearestIndex(long time) {
        VRTrackStats.SpeedDistanceDurationHeightStats stats =
                mTrack.getStats().getUpdatedDistanceStatsBlocking(mCancelIndicator);
        // index is -1 until the first non-null point is seen, so the first valid point always
        // becomes the starting candidate.
        long smallestTimeDiff = -1;
        int index = -1;

        for (int i = 0; i <= stats.getMaxTrackPointIndex(); i++) {
            VRTrackPoint point = mTrack.getPoint(i);
            if (point == null) continue;

            // Example: times 0, 1000 and 2500 with a target of 1800 give differences of 1800, 800
            // and 700, so index 2 wins. The strict less-than keeps the earlier index on ties.
            long diff = Math.abs(time-stats.getTimeArray().get(i));
            if (index == -1 || diff<smallestTimeDiff) {
                index = i;
                smallestTimeDiff = diff;
            }
        }
        if (index >= 0) {
            return index;
        }

        // If no point matched, a positive time maps to the last point, or the one before it for a
        // recording track; otherwise index 0.
        if (time > 0 && mTrack.getCount() > 0) {
            return mTrack.getCount() - (mTrack.isRecordingTrackFlag() ? 2 : 1);
        }
        return 0;
    }

    /**
     * Handles a new cursor time, from the slider, the graph tab or initSlider. The time is mapped
     * to the nearest point, then the map cursor, its label and the tabs are updated.
     */
    @Override
    public void onCursorMove(long time, boolean changedFromSlider) {

        int chartPage;

        // Time 0 maps straight to index 0 without the blocking scan in getNearestIndex.
        int index = 0;
        if (time>0) {
            index = getNearestIndex(time);
         }

        final VRTrackPoint point = mTrack.getPoint(index);

        if (point == null) return;

        VRLatLonCoordinate position = point.getCoordinate();
      // The label's elapsed time is measured from point 0's timestamp; for example a point at
      // 1,000,000 ms with point 0 at 940,000 ms gives 60,000 ms.
      final long  firsttime = mTrack.getPoint(0).getTime();

        // Everything below runs only when a cursor overlay exists and its position differs from
        // the new point's position. Repeated moves to the same point therefore update nothing but
        // the map redraw.
        if (mTrackCursorOverlay != null) {
            if (mTrackCursorOverlay.getPosition() == null ||
                    !mTrackCursorOverlay.getPosition().equals(position)) {
                if (position != null) {
                    mTrackCursorOverlay.setPosition(position);
                }

                    // The distance at the point comes from the distance stats, which can be loaded
                    // asynchronously; the label is set on the main thread, and only if the overlay
                    // still exists.
                    getDistanceAtPoint(index)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Double>() {
                               @Override
                                public void call(Double distanceAtPoint) {

                                    // The distance is written in the user's chosen length unit,
                                    // followed by two spaces and the elapsed time.
                                    int type = UserSettings.getInstance().getLengthType();
                                    String distance = VRUnits.writeLengthToString(distanceAtPoint, type, true);
                                    String formatted = String.format("%s  %s", distance, VRUnits.writeHoursMinutesSecondsFromMillis(point.getTime()-firsttime));
                                   if (mTrackCursorOverlay != null) {
                                       mTrackCursorOverlay.setText(formatted);
                                       mMapView.postInvalidate();
                                   }

                                }
                            });

                // The tabs found at ids 630 and 631 receive the point index, not the time.
                if (notifyListeners) {
                    chartPage = mPagerAdapter.getPositionFromId(630);
                    if (chartPage >= 0) {
                        TrackProgressView.OnHandleMove f = (TrackProgressView.OnHandleMove) getTabFragment(chartPage);
                        if (f != null) {
                            f.onCursorMove(index, changedFromSlider);
                        }
                    }
                    int summaryPage = mPagerAdapter.getPositionFromId(631);
                    if (summaryPage >= 0) {
                        TrackProgressView.OnHandleMove f = (TrackProgressView.OnHandleMove) getTabFragment(summaryPage);
                        if (f != null) {
                            f.onCursorMove(index, changedFromSlider);
                        }
                    }


                }
                // The graph tab receives the raw time, not the index, because its callback works
                // in time units.
                int graphPosition = mPagerAdapter.getPositionFromId(633);
                if (graphPosition >= 0) {
                    TrackProgressView.OnHandleMove f = (TrackProgressView.OnHandleMove) getTabFragment(graphPosition);
                    if (f != null) {
                        f.onCursorMove(time, changedFromSlider);
                    }
                }
            }
        }
        mMapView.postInvalidate();

    }

    /**
     * Emits the elapsed distance at the given point index; NaN stands for missing stats or a
     * missing distance array.
     */
    private Observable<Double> getDistanceAtPoint(final int child) {

        return mTrack.getStats()
                .getUpdatedDistanceStats(mCancelIndicator)
                .map(new Func1<VRTrackStats.SpeedDistanceDurationHeightStats, Double>() {
                    @Override
                    public Double call(VRTrackStats.SpeedDistanceDurationHeightStats stats) {
                        if (stats == null || stats.getElapsedDistanceArray() == null) {
                            return Double.NaN;
                        }
                        return stats.getElapsedDistanceArray().get(child);
                    }
                });

    }

    @Override
    public void onLimitMove(long lower, long higher) {
        getNearestIndex(lower);
        getNearestIndex(higher);
    }

    private void toggleMap() {
        setMapFullscreen(!mMapIsFullscreen);
    }

    /**
     * Grows or shrinks the map header with a 300 ms height animation. The sticky header is moved
     * back to its previously saved top, and in portrait the visible map area is zoomed to match.
     */
    private void setMapFullscreen(boolean fullscreen) {
        final int smallSize = getResources().getDimensionPixelSize(R.dimen.track_header_map_height);
        final int largeSize = getResources().getDimensionPixelSize(R.dimen.track_header_progress_height);

        int newSize;
        // Full size is the container's height minus the progress strip, so the slider stays
        // visible below the map.
        if (fullscreen) {
            newSize = mView.findViewById(R.id.container).getHeight() - largeSize;
            expandButton.setImageResource(R.drawable.ic_reduce_track_map);
            mMapIsFullscreen = true;
        } else {
            newSize = smallSize;
            expandButton.setImageResource(R.drawable.ic_expand_track_map);
            mMapIsFullscreen = false;
        }

        // The zoom is animated only in portrait and when the visible bounds have a width over 100
        // and span less than 45 degrees of longitude; otherwise only the size changes.
        VRCoordinateRect visibleBounds = mMapView.getVisibleBounds();
        // only change zoom when not in landscape mode and the visible bounds are within range
        if (!MiscUtils.isInLandScape(getActivity()) && visibleBounds.width() > 100 &&
                visibleBounds.widthLon() < 45) {
            // Going full screen saves the current bounds and animates to bounds scaled by 0.8 and
            // 0.5; shrinking restores the saved bounds if there are any.
            if (fullscreen) {
                mVisibleBoundsBeforeGoingFullscreen = visibleBounds;
                VRCoordinateRect newBounds = visibleBounds.multiply(0.8, 0.5);
                mMapView.animateTo(newBounds, 500);
            } else if (mVisibleBoundsBeforeGoingFullscreen != null) {
                mMapView.animateTo(mVisibleBoundsBeforeGoingFullscreen, 500);
            }
        }
        // Both animators start from the current values, so a toggle during a running animation
        // continues from wherever the map and header are.
        ValueAnimator sizer = ValueAnimator.ofInt(mMapView.getMeasuredHeight(), newSize);
        ValueAnimator top = ValueAnimator.ofInt(ViewHelper.getTop(mStickyView), savedHeaderPos);
        // The header's current top is saved after the animator has captured the old saved value,
        // so the next toggle swaps the two positions back.
        savedHeaderPos = ViewHelper.getTop(mStickyView);
        top.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewHelper.setTop(mStickyView, (int) animation.getAnimatedValue());
            }
        });
        sizer.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The height is applied through layout params only when SDK_INT is above 11; on
                // older versions the map keeps its size.
                if (Build.VERSION.SDK_INT > 11) {
                    int value = (Integer) animation.getAnimatedValue();
                    ViewGroup.LayoutParams params = mMapView.getLayoutParams();
                    params.height = value;
                    mMapView.setLayoutParams(params);
                }
            }
        });
        sizer.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            // The map is refreshed once the animation ends, after the height is final.
            @Override
            public void onAnimationEnd(Animator animation) {
                mMapView.refresh(false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        sizer.setDuration(300);
        sizer.start();

        top.setDuration(299);
        top.start();
    }

    /**
     * A rotation changes the container height, so full-screen mode is reapplied after a 100 ms
     * delay to recompute the target size from the new layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Observable.just(null)
                .delay(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                               @Override
                               public void call(Object o) {
                                   if (mMapIsFullscreen) {
                                       setMapFullscreen(true);
                                   }
                               }
                           }
                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                UnknownErrorDetailsDialog.show(getActivity(), throwable);
                            }
                        });

    }

    /**
     * Finds a tab fragment by the tag that FragmentPagerAdapter gives its pages, built from the
     * pager id and the item id. It returns null if the page is not attached.
     */
    @Override
    public Fragment getTabFragment(int index) {
        return getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + mPagerAdapter.getItemId(index));

    }

    public void onTrackPhotosLoaded(int photoCount) {
        System.out.println("kimtest: "+photoCount);
        mPagerAdapter.setPhotosCount(photoCount);
    }

    @Override
    public int getFragmentCount() {
        return mPagerAdapter.getCount();
    }

    /**
     * Builds the menu in one of three modes: server track (sharing only), corrupted track (delete
     * and optional re-download), or normal local track.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated before the null check and cleared if the track has not loaded yet;
        // trackLoaded invalidates the menu later so it is rebuilt.
        inflater.inflate(R.menu.menu_track_details, menu);

        if (mTrack == null) {
            menu.clear();
            return;
        }


        // For server tracks, share is left visible from the inflated menu and every other action
        // is hidden.
        if (mTrackServerId != null) {
            // only sharing allowed
            menu.findItem(R.id.action_track_export).setVisible(false);
            menu.findItem(R.id.action_track_upload).setVisible(false);
            menu.findItem(R.id.action_track_reupload).setVisible(false);
            menu.findItem(R.id.action_track_redownload).setVisible(false);
            menu.findItem(R.id.action_track_hide_all).setVisible(false);
            menu.findItem(R.id.action_track_show_all).setVisible(false);
            menu.findItem(R.id.action_track_delete).setVisible(false);
            return;
        }
        // For a corrupted track, re-download is shown only when the editor allows it, and delete
        // is always shown.
        if (corruptedTrack) {
            // only deleting and re-downloading allowed
            menu.findItem(R.id.action_track_share).setVisible(false);
            menu.findItem(R.id.action_track_export).setVisible(false);
            menu.findItem(R.id.action_track_upload).setVisible(false);
            menu.findItem(R.id.action_track_reupload).setVisible(false);
            menu.findItem(R.id.action_track_redownload).setVisible(VRObjectEditor.canReDownload(mTrack));
            menu.findItem(R.id.action_track_hide_all).setVisible(false);
            menu.findItem(R.id.action_track_show_all).setVisible(false);
            menu.findItem(R.id.action_track_delete).setVisible(true);
            return;
        }

        // In normal mode delete is hidden, and export, upload, re-upload and re-download each
        // depend on what VRObjectEditor allows for this track.
        menu.findItem(R.id.action_track_delete).setVisible(false);

        // all normal editing options available
        menu.findItem(R.id.action_track_export).setVisible(VRObjectEditor.canExportObject(mTrack, false));
        menu.findItem(R.id.action_track_upload).setVisible(VRObjectEditor.canUpload(mTrack));
        menu.findItem(R.id.action_track_reupload).setVisible(VRObjectEditor.canReUpload(mTrack));
        menu.findItem(R.id.action_track_redownload).setVisible(VRObjectEditor.canReDownload(mTrack));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_track_share) {
            share(-1, null, null);
            return true;
        }
        if (item.getItemId() == R.id.action_track_hide_all) {
            // Show-all and hide-all run with a progress dialog showing the "please wait" message;
            // they differ only in the first argument passed to showOrHideAll.
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    VRObjectEditor.showOrHideAll(true, false, false, true);
                }
            };
            MaterialProgressDialog.runAndShow(getActivity(), run, null, getString(R.string.dialog_message_pleaseWait));
            return true;
        }
        if (item.getItemId() == R.id.action_track_show_all) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    VRObjectEditor.showOrHideAll(false, false, false, true);
                }
            };
            MaterialProgressDialog.runAndShow(getActivity(), run, null, getString(R.string.dialog_message_pleaseWait));
            return true;
        }

        if (item.getItemId() == R.id.action_track_delete) {
            DeleteBaseObjectDialog.show(getActivity(), mTrack, new Runnable() {
                @Override
                public void run() {
                    getActivity().finish();
                }
            });
            return true;
        }

        // Below API 19 the user picks an export file name; from 19 on, the track is exported to
        // the downloads folder.
        if (item.getItemId() == R.id.action_track_export) {
            GpxImportExportDialogs dialogs = new GpxImportExportDialogs(getActivity());
            if (Build.VERSION.SDK_INT < 19) {
                dialogs.showExportFilenameDialog(mTrack);
            } else {
                dialogs.showDownloadsFolder(mTrack, false);
            }
            return true;
        }

        // Re-downloading needs a network connection; without one, a snackbar is shown and nothing
        // is started.
        if (item.getItemId() == R.id.action_track_redownload) {
            if (!MiscUtils.isNetworkConnected()) {
                SnackBarCompat.Builder builder=new SnackBarCompat.Builder(getActivity());
                builder.withMessageId(R.string.dialog_message_internetRequired);
                builder.show();
                return true;
            }
            SyncUtils.downloadAgain(getActivity(), mTrack);
            return true;
        }

        // Upload and re-upload share one path: corrupted tracks and offline devices are refused
        // first, then the upload runs once the user is logged in.
        if (item.getItemId() == R.id.action_track_reupload || item.getItemId() == R.id.action_track_upload) {
            if (corruptedTrack) {
                SnackBarCompat.Builder builder=new SnackBarCompat.Builder(getActivity());
                builder.withMessage("Cannot upload corrupted track");
                builder.show();
                return true;
            }
            if (!MiscUtils.isNetworkConnected()) {
                SnackBarCompat.Builder builder=new SnackBarCompat.Builder(getActivity());
                builder.withMessageId(R.string.dialog_message_internetRequired);
                builder.show();
                return true;
            }
            FeatureNeedsLoginDialog.showOrRun(getActivity(), 0, new Runnable() {
                @Override
                public void run() {
                    SyncUtils.uploadTrack(getActivity(), mTrack, true);
                }
            });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every share route ends here. A shareId of -1 with null image and description is the plain
     * share used by the menu item.
     */
    private void share(int shareId, String mainImagePath, String sharePatternDescription) {
        TrackShareContentProvider.share(getActivity(), mTrack, mTrackServerId, shareId, mainImagePath, sharePatternDescription);
    }

    /**
     * Scrolling up (negative) shows the share bar and scrolling down hides it, but only after more
     * than three nonzero scroll events since the last toggle check.
     */
    @Override
    public void onScrolled(Fragment fragment, int scroll) {
        super.onScrolled(fragment, scroll);
        // Example: after a reset to 0, four scroll events raise the counter to 4, and the fourth
        // one calls showShareBar, which resets it to 0 again.
        if (scroll > 0 || scroll < 0) {
            mShareBarChangeCounter++;
            if (mShareBarChangeCounter > 3) {
                showShareBar(scroll < 0);
            }
        }
    }

    /**
     * Slides the share bar over 100 ms: showing moves its translationY from its own height to 0,
     * hiding moves it from 0 down by its height.
     */
    private void showShareBar(boolean show) {
        mShareBarChangeCounter = 0;
        // The counter resets even when the state is unchanged, so the next toggle again needs a
        // fresh run of scroll events.
        if (mShareBarVisible == show) return;
        mShareBarVisible = show;

        // The height is read when the animation starts, so the bar must already be laid out; the
        // delayed first call in onCreateView runs after layout.
        final int height = mShareBarWrapper.getHeight();
        ObjectAnimator.ofFloat(mShareBarWrapper, "translationY",
                show ? height : 0 ,
                show ? 0 : height)

                .setDuration(100).start();
    }



    @Override
    public void onResume() {
        super.onResume();
    }

}
