/*
 * Shows one online map, picked by the "mapId" intent extra, so the user can frame an area, see how
 * big its download would be, and then download it. onCreate wires the views. getOnlineMap then
 * loads the map and its tile provider in the background and, on the main thread, calls
 * setupMapView and then setupUi. setupMapView builds a MapDrawer with layered overlay providers
 * and restarts the shared SOMREditor selection for that map, while setupUi hooks map movement to
 * the scale bar, GPS following and updateEstimation. The download button fills the editor from the
 * visible bounds, may ask for a name through MapRenameActivity, then queues a SOMRDownloadTask and
 * closes the screen when the queue completes. Switching maps via showOnlineMap reuses the overlay
 * providers and only swaps the drawer.
 */
package com.normetia.viewranger.ui.main.routeplotting;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Magnifier;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.rxrunner.TaskProgress;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.rxrunner.TaskRunner;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRENCoordinate;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.map.VRScaleBarView;
import com.normetia.viewranger.location.LocationProviderRequest;
import com.normetia.viewranger.location.ScreenOnOffLocationProvider;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.InteractiveMapView;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.MultiOverlayProvider;
import com.normetia.viewranger.map.SimpleOverlayProvider;
import com.normetia.viewranger.map.overlays.Overlay;
import com.normetia.viewranger.map.somr.SOMREditor;
import com.normetia.viewranger.map_new.data.CacheDetailsModel;
import com.normetia.viewranger.map_new.data.UnRestrictedFeatureModel;
import com.normetia.viewranger.map_new.mapinfo.MapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.map_new.overlays.DBPOIsMapOverlayProvider;
import com.normetia.viewranger.map_new.overlays.DBRoutesMapOverlayProvider;
import com.normetia.viewranger.map_new.overlays.DBTracksMapOverlayProvider;
import com.normetia.viewranger.map_new.overlays.GPSOverlay;
import com.normetia.viewranger.map_new.overlays.GreenSomrMapOverlay;
import com.normetia.viewranger.map_new.providers.HybridTileProvider;
import com.normetia.viewranger.notifications.TaskNotificationService;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.tasks.SOMRDownloadTask;
import com.normetia.viewranger.tiles.TilesMemoryCache;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsGPSDialog;
import com.normetia.viewranger.ui.dialog.TaskRunnerProgressDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.main.mapoptions.MapOptionsActivity;
import com.normetia.viewranger.ui.maps.MapRenameActivity;
import com.normetia.viewranger.ui.subscription_prompt.PaywallActivity;
import com.normetia.viewranger.ui.tips.ToolTipsDialog;
import com.normetia.viewranger.ui.tips.tooltip.TooltipDrawable;
import com.normetia.viewranger.ui.utils.ActivityNavUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.ViewHelper;
import com.normetia.viewranger.utils.exceptions.ExposedException;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Displays online map for user to select regions to download
 */
public class RoutePlottingActivity extends BaseActivity {

    /**
     * Cancelled in onDestroy and passed to addAllSelectionsWithinRect, so selection work started
     * by the download button can be told to stop once the screen goes away.
     */
    private CancelIndicator mScreenCloseCancel;

    /**
     * True while the map follows GPS fixes; it sets the locate button tint and is cleared when the
     * centre drifts more than 2.0 (distanceTo units) from the last fix.
     */
    private boolean mZoomedOnGps = false;

    private InteractiveMapView mMapView;
    private VRScaleBarView mScaleBar;
    /**
     * Stays null until the first map has loaded; updateEstimation returns early until then, so map
     * movement before loading does nothing.
     */
    private MapInfo mCurrentMap = null;
    /**
     * -1 until setupMapView runs; it is then passed to MapOptionsActivity and reused to reload the
     * map after the paywall returns.
     */
    private int mCurrentOnlineMapId = -1;
    private View mMapOptionsButton;
    /**
     * Location stream for locate-me; it is replaced on each tap, dropped when the user drags away
     * and unsubscribed in onDestroy, because it is not passed to registerSubscription.
     */
    private Subscription mTrackGpsSubscription = null;
    /**
     * Last GPS fix the map was moved to; the drift check compares the map centre against it.
     */
    private VRCoordinate mTrackGpsPosition = null;

    private FloatingActionButton locateMeFab;

    private TextView mEstimationTextView;
    /**
     * Holds the area selection for the current map; created once here and restarted per map by
     * startNewHybridMapSelection, then read by updateEstimation and the download path.
     */
    SOMREditor somrEditor = null;
    private Button mDownloadButton;
    private Button mUpgradeButton;

    /**
     * Created only on API 28 (P) and later, where Magnifier exists; it stays null otherwise, so
     * each use sits behind the same version check.
     */
    Magnifier magnifier = null;

    GPSOverlay mGpsOverlay = null;
    /**
     * Built once on the first setupMapView call. Providers are added bottom to top: the below
     * layer, routes, tracks, POIs, then the top layer with the GPS overlay, matching the field
     * comments on the two simple providers.
     */
    MultiOverlayProvider mOverlayProviders;
    DBPOIsMapOverlayProvider mPoisProvider = null;
    DBTracksMapOverlayProvider mTracksProvider = null;
    DBRoutesMapOverlayProvider mRoutesProvider = null;
    SimpleOverlayProvider mSimpleOverlayProviderBelow = null; //overlays that show below the poi/tracks/routes
    SimpleOverlayProvider mSimpleOverlayProviderTop = null; //overlays that show above the poi/tracks/routes
    /**
     * Lives in the below layer and is created once; later maps only get a new drawer and map set
     * on it.
     */
    GreenSomrMapOverlay mGreenGridOverlay = null;
    private ITileProvider tileProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity_route_plotting layout must supply every view id looked up in this class.
        setContentView(R.layout.activity_route_plotting);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setupMapView later sets the map name as the title through mToolbar.
        mToolbar = toolbar;

        mScreenCloseCancel = new CancelIndicator();
        mMapView = findViewById(R.id.map);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Shown at the view centre straight away; the touch listener below moves it under the
            // finger and hides it on release.
            magnifier = new Magnifier(mMapView);
            magnifier.show(mMapView.getWidth() / 2f, mMapView.getHeight() / 2f);
        }

        mScaleBar = findViewById(R.id.scalebar);

        mEstimationTextView = findViewById(R.id.text_require);
        somrEditor = new SOMREditor();
        mDownloadButton = findViewById(R.id.button_download);
        mUpgradeButton = findViewById(R.id.button_upgrade);
        // The map loads asynchronously, so the touch listener below is installed before any drawer
        // exists, and setupUi runs only once loading succeeds.
        getOnlineMap();
        mMapView.setListener(new InteractiveMapView.OnMapTouch() {
            @Override
            public boolean onSingleTap(MotionEvent e) {
                return false;
            }

            @Override
            public void onOverlaysSelected(List<Overlay> overlays) {

            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                int api = Build.VERSION.SDK_INT;
                // For down and move events the raw screen point is shifted by the view's on-screen
                // origin, because Magnifier.show takes view-relative coordinates. For example, a
                // raw y of 900 on a view whose top is at 200 gives 700.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        int[] location = new int[2];
                        mMapView.getLocationOnScreen(location);

                        if (api >= Build.VERSION_CODES.P) {
                            magnifier.show(event.getRawX() - location[0], event.getRawY() - location[1]);
                        }

                        return true;
                    // Lifting or cancelling the gesture hides the magnifier until the next touch.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (api >= Build.VERSION_CODES.P) {
                            magnifier.dismiss();
                        }

                        return true;
                }

                // Each path returns true, so every touch event is reported as handled by this
                // listener.
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any selection calculation still running from downloadClicked.
        mScreenCloseCancel.cancel();
        if (mTrackGpsSubscription != null) {
            mTrackGpsSubscription.unsubscribe();
        }
    }

    private void getOnlineMap() {
        // The "mapId" extra is read as a decimal string; Integer.parseInt throws
        // NumberFormatException for null or non-numeric text before any observable is built.
        OnlineMaps.getOnlineMap(Integer.parseInt(getIntent().getStringExtra("mapId")))
                .flatMap(new Func1<OnlineMapInfo, Observable<Pair<OnlineMapInfo, ITileProvider>>>() {
                    @Override
                    public Observable<Pair<OnlineMapInfo, ITileProvider>> call(final OnlineMapInfo map) {
                        // A lookup that returns no map becomes an error, which reaches the dialog
                        // in the error handler below.
                        if (map == null) {
                            return Observable.error(new ExposedException("Error: no map found"));
                        }
                        return OnlineMaps.getTileProviderForMap(map)
                            .map(new Func1<ITileProvider, Pair<OnlineMapInfo, ITileProvider>>() {
                                @Override
                                public Pair<OnlineMapInfo, ITileProvider> call(ITileProvider tileProvider) {
                                    if (tileProvider == null) {
                                        // Exceptions.propagate wraps the exception as unchecked so
                                        // it can be thrown inside map and still arrive at onError.
                                        throw Exceptions.propagate(new ExposedException("Error: couldn't create tile provider"));
                                    }
                                    return new Pair<>(map, tileProvider);
                                }
                            });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Pair<OnlineMapInfo, ITileProvider>>() {
                    @Override
                    public void call(Pair<OnlineMapInfo, ITileProvider> p) {
                        // Starts from the "bounds" extra; getBoundsToDisplay swaps it for the
                        // map's own extent when it misses the map or swallows it whole.
                        setupMapView(p.second, p.first, getBoundsToDisplay((VRCoordinateRect)getIntent().getSerializableExtra("bounds"), p.first));
                        // setupUi comes after setupMapView, so mCurrentMap and the selection are
                        // set before the first estimation runs.
                        setupUi();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        // Failures from the lookup, the tile provider or the setup above all end
                        // here as an error dialog.
                        UnknownErrorDetailsDialog.show(RoutePlottingActivity.this, e);
                    }
                });
    }

    private void setupScaleBar() {
        // Debounce scale bar updates while the map is moving.
        registerSubscription(mMapView.getCenterCoordinateChangedObservable()
                .debounce(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        //update scale bar
                        VRCoordinate c1 = mMapView.getCenterCoordinate();
                        // A null centre skips the update. Otherwise a point 10.0 units due east
                        // (bearing 90) is projected next to the centre, and the horizontal pixel
                        // gap between them sets the bar. For example, a 50 px gap passes 100.0 /
                        // 50 = 2.0. A 0 px gap makes that division give Infinity.
                        if (c1 != null) {
                            VRCoordinate c2 = c1.getPointInDirection(90, 10.0);
                            VRDoublePoint p1 = mMapView.getScreenCoordinates(c1);
                            VRDoublePoint p2 = mMapView.getScreenCoordinates(c2);
                            double dist = Math.abs(p1.x - p2.x);
                            mScaleBar.recalculateBarLength(1.0, 100.0 / dist);
                        }
                    }
                }));
    }

    /**
     * Callers pass an OnlineMapInfo, which the cast below requires; any other MapInfo throws
     * ClassCastException.
     */
    private void setupMapView(final ITileProvider tileProvider, MapInfo mapInfo, final VRCoordinateRect bounds) {
        mToolbar.setTitle(mapInfo.getName());

        final OnlineMapInfo onlineMapInfo = (OnlineMapInfo)mapInfo;

        mCurrentOnlineMapId = onlineMapInfo.getIdAsInt();
        mCurrentMap = mapInfo;
        this.tileProvider = tileProvider;
        // Each call builds a fresh drawer whose tile memory cache is looked up by the map's
        // integer id.
        MapDrawer mapDrawer = new MapDrawer(tileProvider, null, 200, TilesMemoryCache.getInstance().getCache(onlineMapInfo.getIdAsInt()));


        // The first call builds the provider stack. Later calls, from showOnlineMap, keep the same
        // providers and point them at the new drawer, so overlays and the GPS update subscription
        // are not duplicated.
        if (mOverlayProviders == null) {
            mOverlayProviders = new MultiOverlayProvider();

            mSimpleOverlayProviderBelow = new SimpleOverlayProvider();
            mOverlayProviders.addOverlayProvider(mSimpleOverlayProviderBelow);

            mRoutesProvider = new DBRoutesMapOverlayProvider(mapDrawer);
            mOverlayProviders.addOverlayProvider(mRoutesProvider);

            mTracksProvider = new DBTracksMapOverlayProvider(mapDrawer);
            mOverlayProviders.addOverlayProvider(mTracksProvider);

            mPoisProvider = new DBPOIsMapOverlayProvider(mapDrawer);
            mOverlayProviders.addOverlayProvider(mPoisProvider);

            mSimpleOverlayProviderTop = new SimpleOverlayProvider();
            mOverlayProviders.addOverlayProvider(mSimpleOverlayProviderTop);

            mGpsOverlay = new GPSOverlay(null, mapDrawer);
            // Location updates for the GPS overlay are registered only here, on first build, so
            // switching maps keeps the single existing subscription.
            registerSubscription(mGpsOverlay.enableAutomaticLocationUpdates());
            mSimpleOverlayProviderTop.addOverlay(mGpsOverlay);
        } else {
            mRoutesProvider.setMapDrawer(mapDrawer);
            mTracksProvider.setMapDrawer(mapDrawer);
            mPoisProvider.setMapDrawer(mapDrawer);
            mGpsOverlay.setMapDrawer(mapDrawer);
        }

        // The grid overlay sits in the below layer; on a map switch it is retargeted to both the
        // new drawer and the new map.
        if (mGreenGridOverlay == null) {
            mGreenGridOverlay = new GreenSomrMapOverlay(mapDrawer, onlineMapInfo);
            mSimpleOverlayProviderBelow.addOverlay(mGreenGridOverlay);
        } else {
            mGreenGridOverlay.setMapDrawer(mapDrawer);
            mGreenGridOverlay.setMap(onlineMapInfo);
        }

        // The drawer receives the combined provider, so all layers draw through it.
        mapDrawer.setOverlayProvider(mOverlayProviders);

        if (tileProvider instanceof HybridTileProvider) {
            // Hybrid providers allow zooming out to 3500 * 1000; every other provider is capped at
            // 500 * 1000.
            mMapView.setMaxOuterZoom(3500 * 1000);
        } else {
            mMapView.setMaxOuterZoom(500 * 1000);
        }
        mMapView.setMapDrawer(mapDrawer);
        mMapView.refresh(true);
        // The bounds are applied once now and again when the one-shot observable from
        // ViewHelper.getOnceTreeObservable emits, followed there by refresh(false).
        mMapView.moveToBounds(bounds);

        ViewHelper.getOnceTreeObservable(mMapView).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                mMapView.moveToBounds(bounds);
                mMapView.refresh(false);
            }
        });

        // Restarting the selection here ties somrEditor to the map now on screen; updateEstimation
        // and downloadClicked both read from it.
        startNewHybridMapSelection(onlineMapInfo);
    }

    private void setupUi() {
        locateMeFab = findViewById(R.id.locateMe);
        // The tint is set to the white colour resource; updateLocateMeButton later switches the
        // icon colour filter.
        locateMeFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
        locateMeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tracking starts only from the Runnable handed to FeatureNeedsGPSDialog.
                FeatureNeedsGPSDialog.showDialogForLowAccuracyLocations(RoutePlottingActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        // Dropping the previous stream first keeps repeated taps from stacking
                        // location subscriptions.
                        if (mTrackGpsSubscription != null) {
                            mTrackGpsSubscription.unsubscribe();
                        }

                        // Each fix is stored as the follow anchor and the map is centred on it;
                        // these moves also reach the drift check below.
                        mTrackGpsSubscription = ScreenOnOffLocationProvider.getInstance().getLocationObservable(new LocationProviderRequest(1000)).subscribe(new Action1<Location>() {
                            @Override
                            public void call(Location loc) {
                                VRCoordinate coord = new VRLatLonCoordinate(loc.getLatitude(), loc.getLongitude());
                                mTrackGpsPosition = coord;
                                mMapView.moveToPosition(coord);
                            }
                        });

                        if (!mZoomedOnGps) {
                            mZoomedOnGps = true;
                        }
                        // Refreshes the tint to match the follow flag set just above.
                        updateLocateMeButton();
                    }
                });
            }
        });

        // Centre and zoom changes are merged and sampled every 200 ms, so at most one event per
        // window reaches the handler, on the main thread.
        registerSubscription(mMapView.getCenterCoordinateChangedObservable().mergeWith(mMapView.getZoomChangedObservabled()).sample(200, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                //stop tracking our position if user drags the map away
                if (mZoomedOnGps) {
                    // Following stops when no fix has arrived yet or the centre is more than 2.0
                    // from the last fix. Before the first fix, any sampled map change in that
                    // window therefore also ends following.
                    if (mTrackGpsPosition == null ||
                            mTrackGpsPosition.distanceTo(mMapView.getCenterCoordinate()) > 2.0) {
                        mZoomedOnGps = false;
                        mTrackGpsPosition = null;
                        if (mTrackGpsSubscription != null) {
                            mTrackGpsSubscription.unsubscribe();
                        }
                        updateLocateMeButton();
                    }
                }
                // Runs on every sampled change, whether or not following is active, so the size
                // estimate tracks the visible area.
                updateEstimation();
            }
        }));

        mMapOptionsButton = findViewById(R.id.mapoptions);
        mMapOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current centre and map id are handed to the options screen.
                final Intent intent = MapOptionsActivity.createIntent(RoutePlottingActivity.this, true, true, mMapView.getCenterCoordinate(), mCurrentOnlineMapId);

                startActivityForResult(intent, new VRActivityResultHandler() {
                    @Override
                    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                        //a new map was selected
                        if (resultCode == RESULT_OK && data.hasExtra("onlineMap")) {
                            // Only RESULT_OK with an "onlineMap" extra switches maps; any other
                            // result returns false and leaves the current map in place.
                            RoutePlottingActivity.this.showOnlineMap(data.getIntExtra("onlineMap", -1));
                            return true;
                        }
                        return false;
                    }
                });
            }
        });

        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // downloadClicked disables the button while it computes, and this check skips
                // clicks in that state.
                if (v.isEnabled()) {
                    downloadClicked();
                }
            }

        });
        setupScaleBar();

        // The onboarding dialog and the animated tooltip never both appear: setupToolTip runs only
        // when setupOnboarding showed nothing.
        if (!setupOnboarding()) {
            setupToolTip();
        }
    }

    private boolean setupOnboarding() {
        // Returns true when the two-page dialog was shown, which happens only while the setting
        // says it has not been shown yet.
        if (!UserSettings.getInstance().hasShownSaveAreaTooltip()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            final ToolTipsDialog dialog = ToolTipsDialog.newInstance(RoutePlottingActivity.this, new String[]{
                            getString(R.string.routes_options_create_somr),
                            getString(R.string.map_area_select_onboarding_screen2_title)},
                    new String[]{
                            getString(R.string.map_area_select_onboarding_screen1_description),
                            getString(R.string.map_area_select_onboarding_screen2_description)},
                    new int[]{
                            R.drawable.tooltip_pinch_map,
                            R.drawable.tooltip_downloading_map});
            dialog.show(fragmentManager, "Tooltip");
            // The listener closes the dialog unless the activity is already finishing.
            dialog.setDismissListener(new ToolTipsDialog.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (isFinishing()) {
                        return;
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            // The flag is saved right after showing, not on dismissal, so the dialog will not
            // reappear even if the user leaves mid-way.
            UserSettings.getInstance().setHasShownSaveAreaTooltip(true);
            return true;
        }
        return false;
    }

    private void setupToolTip() {

        View toolTip = findViewById(R.id.tooltip);

        // The tooltip shows only when the intent asks for it with "showToolTip" and onboarding was
        // already seen; otherwise it is hidden and nothing animates.
        if (getIntent() == null || !getIntent().getBooleanExtra("showToolTip", false) || !UserSettings.getInstance().hasShownSaveAreaTooltip()) {
            toolTip.setVisibility(View.GONE);
            return;
        }

        // The options button must sit in a LinearLayout for this cast to work. The pointer is
        // sized from the button minus 12dp each way; for example, a 48dp button gives 36dp, so the
        // pointer is 18dp wide.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) mMapOptionsButton.getLayoutParams();
        int width = p.width - ScreenUtils.dp(12);
        int height = p.height - ScreenUtils.dp(12);
        TooltipDrawable tooltipDrawable = new TooltipDrawable(2,
                12, height / 2, 0xe6616161);
        tooltipDrawable.setCornerRadius(4);
        tooltipDrawable.setPointerWidth(width / 2);
        tooltipDrawable.setPointerHeight(height / 2);

        if(toolTip != null) {
            // Padding is saved and restored around setBackground, because setting a background
            // drawable can replace the view's padding with the drawable's own.
            int paddingTop = toolTip.getPaddingTop();
            int paddingBottom = toolTip.getPaddingBottom();
            int paddingLeft = toolTip.getPaddingLeft();
            int paddingRight = toolTip.getPaddingRight();

            toolTip.setBackground(tooltipDrawable);
            toolTip.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            toolTip.setVisibility(View.VISIBLE);
        }

        // The options button plays the scale animation first; when it ends, the tooltip starts
        // fading out.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.scale_anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (toolTip != null) {
                    animateToolTip(toolTip);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mMapOptionsButton.startAnimation(anim);
    }

    private void animateToolTip(final View tooltip) {


        // After the slow fade the view is set to GONE, so it no longer takes space or touches once
        // the animation stops.
        Animation alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out_slow);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tooltip.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        tooltip.startAnimation(alphaAnimation);
    }

    private void updateLocateMeButton() {
        // Grey filter while not following GPS, primary green while following.
        if (!mZoomedOnGps) {
            locateMeFab.setColorFilter(0xff7f7f7f);
        } else {
            int color = getResources().getColor(R.color.colorPrimaryGreen);
            locateMeFab.setColorFilter(color);
        }
    }

    private void updateEstimation() {
        // Nothing happens before a map has loaded, and only online maps get an estimate.
        if (mCurrentMap == null) {
            return;
        }
        if (mCurrentMap instanceof OnlineMapInfo) {
            // With no saved map in the editor the text is cleared and the buttons keep their
            // previous state.
            if (somrEditor.getSavedMap() == null) {
                mEstimationTextView.setText("");
                return;
            }
            VRCoordinateRect bounds = mMapView.getVisibleBounds();
            ((OnlineMapInfo) mCurrentMap).getBestPresetPreCacheItem();

            // The count for the visible bounds is compared with the editor's limit; a count equal
            // to the limit still counts as within it.
            long selections = somrEditor.getNumberOfSelectionsInBounds(bounds);
            long maxSelections = somrEditor.getSelectionLimit();
            // No estimate is shown for a negative selection count.
            if (selections < 0) {
                // A negative count shows no estimate and leaves only a disabled download button.
                mEstimationTextView.setText("");
                mDownloadButton.setEnabled(false);
                mDownloadButton.setVisibility(View.VISIBLE);
                mUpgradeButton.setVisibility(View.GONE);
                return;
            }
            boolean tooManyTiles = (selections > maxSelections);

            if (tooManyTiles) {
                UnRestrictedFeatureModel unRestrictedFeatureModel = ((OnlineMapInfo) mCurrentMap).getUnRestrictedFeature();

                // Decide if we should prompt for an upgrade or ask to zoom in
                boolean prompForUpgrade = false;
                // An upgrade is offered only when the map has an unrestricted feature with minZoom
                // >= 0 and maxTilesAtMin > 0, and the unrestricted count is in 1..maxTilesAtMin.
                // For example, with a cap of 60, 40 offers the upgrade; 0 or 80 falls back to the
                // zoom warning.
                if (unRestrictedFeatureModel != null && unRestrictedFeatureModel.getMinZoom() >= 0
                    && unRestrictedFeatureModel.getMaxTilesAtMin() > 0) {
                    long unrestrictedTilesAtMin = somrEditor.getNumberOfUnrestrictedSelectionsInBounds(mMapView.getVisibleBounds());
                    prompForUpgrade = unrestrictedTilesAtMin > 0 && unrestrictedTilesAtMin <= unRestrictedFeatureModel.getMaxTilesAtMin();
                }
                //show text telling the user to upgrade or zoom in
				if (prompForUpgrade) {
                    // Upgrade case: the download button is hidden and the upgrade button takes its
                    // place.
                    mEstimationTextView.setText(R.string.map_somr_upgrade_or_zoom_in_label);
					mEstimationTextView.setTextColor(0xffd41d33);
					mDownloadButton.setEnabled(false);
					mDownloadButton.setVisibility(View.GONE);
					mUpgradeButton.setVisibility(View.VISIBLE);
					// The click listener is reinstalled on each estimation, so it always uses the
					// current feature model.
					mUpgradeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Whatever the paywall returns, the current map is reloaded through
							// showOnlineMap, which rebuilds the drawer and restarts the selection.
							Intent i = PaywallActivity.createIntent(RoutePlottingActivity.this, "saveOfflineMaps", unRestrictedFeatureModel.getCanSavePurchaseUrl(), Analytics.SourceAction.SOMR, true);
                            if (isFinishing()) {
                                return;
                            }
							startActivityForResult(i, new VRActivityResultHandler() {
								@Override
								public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
									showOnlineMap(mCurrentOnlineMapId);
									return true;
								}
							});
						}
					});
				} else {
                    // Zoom case: the warning replaces the estimate and download stays visible but
                    // disabled.
                    mEstimationTextView.setText(R.string.map_area_select_zoom_warning);
					mEstimationTextView.setTextColor(0xffd41d33);
					mDownloadButton.setEnabled(false);
					mDownloadButton.setVisibility(View.VISIBLE);
					mUpgradeButton.setVisibility(View.GONE);
				}
            } else {
                // The size is bitmaps times the average tile size in bytes. For example, 1200 *
                // 15000 = 18000000 bytes, which Formatter shortens before it replaces the first
                // "%@" in the string.
                long bitmapsTarget = somrEditor.getNumberOfBitmapsInBounds(bounds);
                // The average is narrowed to int and then widened, so the multiplication below is
                // done in long.
                long avTileSizeBytes = ((OnlineMapInfo) mCurrentMap).getAvTileSizeBytes().intValue();
                final long estDownloadSize = bitmapsTarget * avTileSizeBytes;
                String text = VRApplication.getAppContext().getString(R.string.map_area_select_download_size).replaceFirst("%@", Formatter.formatShortFileSize(VRApplication.getAppContext(), estDownloadSize));
                mEstimationTextView.setText(text);
                mEstimationTextView.setTextColor(getResources().getColor(R.color.textPrimary));
                // Within the limit, download is enabled and the upgrade button is hidden.
                mDownloadButton.setEnabled(true);
                mDownloadButton.setVisibility(View.VISIBLE);
                mUpgradeButton.setVisibility(View.GONE);
            }
        }
    }

    private void showOnlineMap(int onlineMap) {
        // Uses the same lookup and tile-provider pipeline as getOnlineMap, but does not rerun
        // setupUi, because the listeners are already wired.
        OnlineMaps.getOnlineMap(onlineMap)
                .flatMap(new Func1<OnlineMapInfo, Observable<Pair<OnlineMapInfo, ITileProvider>>>() {
                    @Override
                    public Observable<Pair<OnlineMapInfo, ITileProvider>> call(final OnlineMapInfo map) {
                        if (map == null) {
                            return Observable.error(new ExposedException("Error: no map found"));
                        }
                        return OnlineMaps.getTileProviderForMap(map)
                                .map(new Func1<ITileProvider, Pair<OnlineMapInfo, ITileProvider>>() {
                                    @Override
                                    public Pair<OnlineMapInfo, ITileProvider> call(ITileProvider tileProvider) {
                                        if (tileProvider == null) {
                                            throw Exceptions.propagate(new ExposedException("Error: couldn't create tile provider"));
                                        }
                                        return new Pair<>(map, tileProvider);
                                    }
                                });
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Pair<OnlineMapInfo, ITileProvider>>() {
                    @Override
                    public void call(Pair<OnlineMapInfo, ITileProvider> result) {
                        OnlineMapInfo map = result.first;
                        ITileProvider tiles = result.second;
                        // The current visible bounds are kept if they overlap the new map and do
                        // not contain it entirely; otherwise the new map's own extent is used.
                        VRCoordinateRect bounds = getBoundsToDisplay(mMapView.getVisibleBounds(), map);
                            setupMapView(tiles, map, bounds);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        UnknownErrorDetailsDialog.show(RoutePlottingActivity.this, e);
                    }
                });
    }

    private VRCoordinateRect getBoundsToDisplay(VRCoordinateRect bounds, OnlineMapInfo map) {
        // Chooses the map extent: geographic bounds first, then draw/save bounds, then coordinate
        // bounds.
        VRCoordinateRect mapBounds = map.getCoordinateGeographicBounds() != null ? map.getCoordinateGeographicBounds() :
                (map.getDrawSaveBounds() != null ? map.getDrawSaveBounds() : map.getCoordinateBounds());

        // Requested bounds are replaced when they miss the map completely or cover all of it. For
        // example, a view showing far more than the map gets swapped for the map's own extent.
        if (!mapBounds.intersects(bounds) || bounds.contains(mapBounds)) {
            if (map.getCountry() == 15) {
                // For country 15 a fixed rectangle is built from two VRENCoordinate corners in
                // system 15.
                VRENCoordinate north = new VRENCoordinate(340885, 7031551, (short) 15);
                VRENCoordinate south = new VRENCoordinate(-25841, 6691215, (short) 15);
                bounds = new VRCoordinateRect(south, north);
            } else {
                // Other maps use their draw/save bounds when present, or the map extent passed
                // through multiply(0.6, 0.6).
                bounds = map.getDrawSaveBounds() != null ? map.getDrawSaveBounds() : mapBounds.multiply(0.6, 0.6);
            }
        }
        return bounds;
    }

    private void downloadClicked() {
        // Disable the button while performing a calculation.
        mDownloadButton.setEnabled(false);

        // The selection is cleared and rebuilt from exactly what is visible now, so earlier
        // selections never carry over.
        somrEditor.clearSelection();
        somrEditor.addAllSelectionsWithinRect(mMapView.getVisibleBounds(), mScreenCloseCancel)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean s) {
                        // The button is re-enabled in both outcomes. A false result means the area
                        // failed the limit check and shows the warning; true moves on to naming
                        // and download.
                        mDownloadButton.setEnabled(true);
                        if (!s) {
                            showTooManySelectionsWarning();
                        } else {
                            downloadClickedOnlineSelectionCreated(somrEditor);
                        }
                    }
                });
    }

    private void downloadClickedOnlineSelectionCreated(SOMREditor somrEditor) {
        // Returns silently when there is no editor, no saved-map editor, or no selections, so
        // nothing is downloaded.
        if (somrEditor == null) {
            return;
        }

        final SavedOnlineMapInfo savedMap = somrEditor.getSavedMap();
        final SavedOnlineMapInfo.Editor savedMapEditor = somrEditor.getSavedMapEditor();
        if (savedMapEditor == null) {
            return;
        }
        if (savedMapEditor.getSelectionCount() == 0) {
            return;
        }

        // An unnamed map first needs a name. The count call returns -1 when there are too many
        // selections and -2 for an error, which shows the dialog with no throwable.
        if (savedMap.getName() == null) {
            somrEditor.getMapDownloadSelectionCount()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long selectionCount) {
                            if (selectionCount.longValue() == -1L) {
                                showTooManySelectionsWarning();
                                return;
                            } else if (selectionCount.longValue() == -2L) {
                                UnknownErrorDetailsDialog.show(RoutePlottingActivity.this, null);
                                return;
                            }
                            int layerId = savedMap.getLayerId();
                            VRCoordinate coord = savedMapEditor.guessCenter();
                            // The rename screen gets the layer id, the selection count and a
                            // guessed centre.
                            Intent intent = MapRenameActivity.createIntent(RoutePlottingActivity.this, layerId, selectionCount, coord);
                            RoutePlottingActivity.this.startActivityForResult(intent, new VRActivityResultHandler() {
                                @Override
                                public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                                    // A result with no data is not handled and the download is not
                                    // started; otherwise the returned "result_name" names the map
                                    // before the tiles load.
                                    if (data == null) {
                                        return false;
                                    }
                                    String newMapName = data.getStringExtra("result_name");
                                    savedMap.setName(newMapName);
                                    loadTilesForSavedOnlineMap(somrEditor, savedMap);
                                    return true;
                                }
                            });
                        }
                    });
        } else {
            // An already named map goes straight to the download.
            loadTilesForSavedOnlineMap(somrEditor, savedMap);
        }
    }

    private void showTooManySelectionsWarning() {
        MaterialDialog.Builder alert = new MaterialDialog.Builder(this);

        // The description and recovery suggestion are joined by a blank line; the dialog only
        // offers a close button.
        alert.content(getString(R.string.my_maps_download_not_within_limits_error_description)
                + "\n\n" + getString(R.string.my_maps_download_not_within_limits_error_recovery_suggestion));

        alert.neutralText(R.string.dialog_button_close);
        alert.show();
    }

    public void startNewHybridMapSelection(OnlineMapInfo onlineMap) {
        // The selection is started with the best preset's zoom range and its tile cap at minimum
        // zoom.
        CacheDetailsModel cacheModel = onlineMap.getBestPresetPreCacheItem();
        somrEditor.startNewSelection(onlineMap,
            cacheModel.getZoomMin(),
            cacheModel.getZoomMax(),
            cacheModel.getMaxTilesAtMin());
    }

    private void loadTilesForSavedOnlineMap(final SOMREditor somrEditor, final SavedOnlineMapInfo map) {
        // One queue holds a single SOMRDownloadTask for the named map.
        final TaskQueue taskQueue = new TaskQueue(getString(R.string.map_download_title));
        taskQueue.add(new SOMRDownloadTask(getString(R.string.map_download_title), this, somrEditor, map.getName(), false));
        TaskRunnerProgressDialog progressDialog = new TaskRunnerProgressDialog(this, getString(R.string.map_download_title));
        // The progress dialog closes itself when the queue finishes and lets the user cancel.
        progressDialog.setDismissWhenFinished(true);
        progressDialog.setShowCancelButton(true);
        progressDialog.show(taskQueue);
        TaskNotificationService.showForTask(this, taskQueue);
        // The dialog and the notification are given the queue before TaskRunner starts it.
        TaskRunner.getInstance().run(taskQueue);

        // Progress values are ignored here; an error shows the dialog, and completion closes this
        // screen with finish().
        taskQueue.getProgressObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TaskProgress>() {
                    @Override
                    public void call(TaskProgress taskProgressInfo) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        UnknownErrorDetailsDialog.show(RoutePlottingActivity.this, e);
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        finish();
                    }
                });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared before the Help item (id 1) is added, so repeated prepare calls do
        // not stack duplicate items.
        menu.clear();
        MenuItem item = menu.add(Menu.NONE, 1, 1, "Help");
        item.setIcon(R.drawable.ic_misc_help_white);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Help reopens the same two-page dialog as onboarding without touching the saved flag, and
        // home navigates up. True is returned for every item, including ones not matched here.
        switch (item.getItemId()) {
            case 1:
                final ToolTipsDialog dialog = ToolTipsDialog.newInstance(RoutePlottingActivity.this, new String[]{
                                getString(R.string.routes_options_create_somr),
                                getString(R.string.map_area_select_onboarding_screen2_title)},
                        new String[]{
                                getString(R.string.map_area_select_onboarding_screen1_description),
                                getString(R.string.map_area_select_onboarding_screen2_description)},
                        new int[]{
                                R.drawable.tooltip_pinch_map,
                                R.drawable.tooltip_downloading_map});
                dialog.show(getSupportFragmentManager(), "Tooltip");
                dialog.setDismissListener(new ToolTipsDialog.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (isFinishing()) {
                            return;
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                break;
            case android.R.id.home:
                ActivityNavUtils.navigateUp(this);
                break;
        }

        return true;
    }
}
