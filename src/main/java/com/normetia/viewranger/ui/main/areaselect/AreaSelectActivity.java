/*
 * Lets the user frame an area of an online map and save the tiles under it for offline use. The
 * map id from the launching intent is loaded into a map view with route, track, POI, GPS and
 * selection-grid overlays, and a selection is started in the shared somrEditor. Each sampled pan
 * or zoom re-estimates the download and switches between the download button, an upgrade button or
 * a zoom-in warning. Pressing download fills somrEditor with the selections inside the visible
 * bounds and asks for a name if the map has none. It then runs an SOMRDownloadTask in a TaskQueue
 * and finishes the activity when the queue completes. somrEditor is created in onCreate and must
 * get a selection in setupMapView before updateEstimation or downloadClicked can report or save
 * anything.
 */
package com.normetia.viewranger.ui.main.areaselect;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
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
import com.normetia.viewranger.network.api.models.DisabledFeatureMessage;
import com.normetia.viewranger.notifications.TaskNotificationService;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.tasks.SOMRDownloadTask;
import com.normetia.viewranger.tiles.TilesMemoryCache;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsGPSDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsSubscriptionDialog;
import com.normetia.viewranger.ui.dialog.TaskRunnerProgressDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.main.mapoptions.MapOptionsActivity;
import com.normetia.viewranger.ui.maps.MapRenameActivity;
import com.normetia.viewranger.ui.outdooractive.OAIntentHelper;
import com.normetia.viewranger.ui.subscription_prompt.PaywallActivity;
import com.normetia.viewranger.ui.tips.ToolTipsDialog;
import com.normetia.viewranger.ui.tips.tooltip.TooltipDrawable;
import com.normetia.viewranger.ui.utils.ActivityNavUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.ViewHelper;
import com.normetia.viewranger.utils.FeatureDisabledUtils;
import com.normetia.viewranger.utils.exceptions.ExposedException;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class AreaSelectActivity extends BaseActivity {
    /**
     * Intent extra keys shared by createIntent and the readers in getOnlineMap and setupToolTip;
     * the map id travels as a String and is parsed to an int on arrival.
     */
    private static final String ARG_MAP_ID = "mapId";
    private static final String ARG_BOUNDS = "bounds";
    private static final String ARG_SHOW_TOOLTIP = "showToolTip";
    private InteractiveMapView mMapView;
    private VRScaleBarView mScaleBar;
    private TextView mEstimationTextView;
    private Button mDownloadButton;
    private Button mUpgradeButton;

    /**
     * Cancelled in onDestroy and passed to addAllSelectionsWithinRect, so a selection build still
     * running when the screen closes is told to stop.
     */
    private CancelIndicator mScreenCloseCancel;


    /**
     * True while the map follows GPS fixes; it drives the locate-me tint and is cleared once the
     * user pans or zooms away from the last fix.
     */
    private boolean mZoomedOnGps = false;

    /**
     * Null until the first map loads, and updateEstimation does nothing while it is null.
     */
    private MapInfo mCurrentMap = null;

    //this is the map id of the map that you will save
    private int mCurrentOnlineMapId = -1;
    /**
     * Live location stream that recentres the map; at most one exists, because each new one
     * replaces and unsubscribes the previous one.
     */
    private Subscription mTrackGpsSubscription = null;
    /**
     * Last GPS fix applied to the map, compared with the map centre to tell a user pan from a GPS
     * move.
     */
    private VRCoordinate mTrackGpsPosition = null;
    private FloatingActionButton locateMeFab;
    private View mMapOptionsButton;

    /**
     * The bounds must be Serializable because getOnlineMap reads them back with
     * getSerializableExtra, and mapId must be a decimal integer string for Integer.parseInt.
     */
    public static Intent createIntent(Context context, String mapId, VRCoordinateRect bounds, boolean showToolTip) {
        Intent intent = new Intent(context, AreaSelectActivity.class);
        intent.putExtra(ARG_BOUNDS, bounds);
        intent.putExtra(ARG_MAP_ID, mapId);
        intent.putExtra(ARG_SHOW_TOOLTIP, showToolTip);
        return intent;
    }

    /**
     * Finds the views and builds somrEditor before getOnlineMap starts, because the async result
     * ends in setupMapView and startNewHybridMapSelection, which both need them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_select);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mScreenCloseCancel = new CancelIndicator();

        mMapView = findViewById(R.id.map);

        mScaleBar = findViewById(R.id.scalebar);

        mEstimationTextView = findViewById(R.id.text_require);
        somrEditor = new SOMREditor();

        mDownloadButton = findViewById(R.id.button_download);
        mUpgradeButton = findViewById(R.id.button_upgrade);

        // The map view and the rest of the UI are set up only after this async load succeeds; on
        // failure an error dialog is shown and setupUi never runs.
        getOnlineMap();
    }

    /**
     * Stops any running selection build and the locate-me location stream so neither keeps working
     * after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mScreenCloseCancel.cancel();
        if (mTrackGpsSubscription != null) {
            mTrackGpsSubscription.unsubscribe();
        }
    }

    /**
     * Resolves the intent's map id to an OnlineMapInfo and its tile provider, then sets up the map
     * view and UI on the main thread, starting at the intent bounds or a fallback from
     * getBoundsToDisplay.
     */
    private void getOnlineMap() {

        // A missing or non-numeric mapId extra makes parseInt throw here, before any asynchronous
        // work starts.
        int mapId = Integer.parseInt(getIntent().getStringExtra(ARG_MAP_ID));
        OnlineMaps.getOnlineMap(mapId)
                .flatMap(new Func1<OnlineMapInfo, Observable<Pair<OnlineMapInfo, ITileProvider>>>() {
                    @Override
                    public Observable<Pair<OnlineMapInfo, ITileProvider>> call(final OnlineMapInfo onlineMapInfo) {
                        // A null map turns into an error that reaches the error callback below and
                        // is shown by UnknownErrorDetailsDialog.
                        if (onlineMapInfo == null) {
                            return Observable.error(new ExposedException("Error: no map found"));
                        }

                        return OnlineMaps.getTileProviderForMap(onlineMapInfo)
                                .map(new Func1<ITileProvider, Pair<OnlineMapInfo, ITileProvider>>() {
                                    @Override
                                    public Pair<OnlineMapInfo, ITileProvider> call(ITileProvider tileProvider) {
                                        // Exceptions.propagate wraps the checked exception so it
                                        // can be thrown from map() and arrive as onError at the
                                        // same error dialog.
                                        if (tileProvider == null) {
                                            throw Exceptions.propagate(new ExposedException("Error: couldn't create tile provider"));
                                        }
                                        return new Pair<>(onlineMapInfo, tileProvider);
                                    }
                                });

                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Pair<OnlineMapInfo, ITileProvider>>() {
                               @Override
                               public void call(Pair<OnlineMapInfo, ITileProvider> result) {


                                   // getBoundsToDisplay keeps the intent bounds only if they
                                   // overlap the map without covering all of it; otherwise it
                                   // swaps in default bounds.
                                   setupMapView(
                                           result.second,
                                           result.first,
                                           getBoundsToDisplay((VRCoordinateRect) getIntent().getSerializableExtra(ARG_BOUNDS), result.first)
                                   );
                                   setupUi();
                               }
                           },

                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                UnknownErrorDetailsDialog.show(AreaSelectActivity.this, throwable);
                            }
                        });
    }


    /**
     * Recomputes the scale bar after the centre coordinate settles for 100 ms, so a fling triggers
     * one recalculation instead of one per frame.
     */
    private void setupScaleBar() {


        registerSubscription(
                mMapView.getCenterCoordinateChangedObservable()
                        .debounce(100, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Object>() {
                            @Override
                            public void call(Object o) {
                                VRCoordinate coord = mMapView.getCenterCoordinate();
                                double metersPerScreenMeter;
                                if (coord != null) {
                                    // Projects the centre and a second coordinate, reported 10
                                    // away at bearing 90, onto the screen; their horizontal pixel
                                    // gap gives the scale.
                                    VRCoordinate nextCoord = coord.getPointInDirection(90, 10);
                                    VRDoublePoint tmp1 = mMapView.getScreenCoordinates(coord);
                                    VRDoublePoint tmp2 = mMapView.getScreenCoordinates(nextCoord);
                                    // The ratio is 100 divided by the pixel gap; for example a 50
                                    // px gap gives 2.0. If both points land on the same pixel
                                    // column, the double division gives Infinity and does not
                                    // throw.
                                    metersPerScreenMeter = 100 / Math.abs(tmp1.x - tmp2.x);
                                    mScaleBar.recalculateBarLength(1.0, metersPerScreenMeter);
                                }
                            }
                        })
        );
    }

    /**
     * Binds a tile provider and map to the view. The first call builds the overlay stack; later
     * calls from showOnlineMap only rebind the existing overlays to the new MapDrawer, so overlays
     * and their subscriptions are not duplicated. mapInfo must be an OnlineMapInfo or the casts
     * below throw ClassCastException.
     */
    private void setupMapView(ITileProvider tileProvider, MapInfo mapInfo, VRCoordinateRect initialLocation) {

        mToolbar.setTitle(mapInfo.getName());

        // This id is later passed to MapOptionsActivity and reloaded after the paywall returns.
        mCurrentOnlineMapId = ((OnlineMapInfo) mapInfo).getIdAsInt();
        mCurrentMap = mapInfo;
        this.tileProvider = tileProvider;
        // The drawer uses the in-memory tile cache keyed by this map's id, so switching maps does
        // not mix cached tiles between maps.
        MapDrawer mapDrawer
                =
                new MapDrawer(tileProvider, null, 200,
                        TilesMemoryCache.getInstance().getCache(((OnlineMapInfo) mapInfo).getIdAsInt()));

        // Providers are added in this order: the lower simple provider (which receives the
        // selection grid), routes, tracks, POIs, then the upper simple provider (which receives
        // the GPS marker).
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

            //this is the gps overlay to show the current location:
            mGpsOverlay = new GPSOverlay(null, mapDrawer);
            // The automatic location subscription goes through registerSubscription because it is
            // created only once, here, and is not recreated on map switches.
            registerSubscription(mGpsOverlay.enableAutomaticLocationUpdates());
            mSimpleOverlayProviderTop.addOverlay(mGpsOverlay);


        } else {

            // The overlays already exist from an earlier map, so they only need to draw through
            // the new drawer.
            mRoutesProvider.setMapDrawer(mapDrawer);
            mTracksProvider.setMapDrawer(mapDrawer);
            mPoisProvider.setMapDrawer(mapDrawer);
            mGpsOverlay.setMapDrawer(mapDrawer);
        }

        //Add the SOMR grid overlay for the current map:
        if (mGreenGridOverlay == null) {
            // The grid overlay is tied to one OnlineMapInfo, so a map switch must update both its
            // drawer and its map.
            mGreenGridOverlay = new GreenSomrMapOverlay(mapDrawer, (OnlineMapInfo) mapInfo);
            mSimpleOverlayProviderBelow.addOverlay(mGreenGridOverlay);

        } else {
            // Updates the existing grid overlay so it draws with the new drawer and for the new
            // map.
            mGreenGridOverlay.setMapDrawer(mapDrawer);
            mGreenGridOverlay.setMap((OnlineMapInfo) mapInfo);
        }


        mapDrawer.setOverlayProvider(mOverlayProviders);
        // Hybrid tile providers may zoom out to an outer zoom of 3500000, and all other providers
        // stop at 500000.
        if (tileProvider instanceof HybridTileProvider) {
            mMapView.setMaxOuterZoom(3500000);
        } else {
            mMapView.setMaxOuterZoom(500000);
        }
        mMapView.setMapDrawer(mapDrawer);
        mMapView.refresh(true);
        mMapView.moveToBounds(initialLocation);
        //we are not certain that the bounds have been applied when the position is set.
        //Therefore re-issue the position setting when the tree is attached:

        ViewHelper.getOnceTreeObservable(mMapView).subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                mMapView.moveToBounds(initialLocation);
                mMapView.refresh(false);
            }
        });


        // Resets somrEditor to a fresh selection for this map, so a selection built on a previous
        // map is not carried over.
        startNewHybridMapSelection((OnlineMapInfo) mapInfo);

    }

    /**
     * Overlay state kept across map switches; it is null until the first setupMapView call, and
     * the else branches there rely on it having been built once.
     */
    private ITileProvider tileProvider;
    MultiOverlayProvider mOverlayProviders;
    GPSOverlay mGpsOverlay = null;
    DBPOIsMapOverlayProvider mPoisProvider = null;
    DBTracksMapOverlayProvider mTracksProvider = null;
    DBRoutesMapOverlayProvider mRoutesProvider = null;
    SimpleOverlayProvider mSimpleOverlayProviderBelow = null, mSimpleOverlayProviderTop = null;
    GreenSomrMapOverlay mGreenGridOverlay = null;


    /**
     * Wires the locate-me button, pan and zoom tracking, map options, download and the scale bar,
     * then shows either onboarding or the tooltip. It is called only from the first successful
     * load, so listeners are not registered twice.
     */
    private void setupUi() {
        //Location updates:
        locateMeFab = findViewById(R.id.locateMe);
        // The white is taken from the wearable support library's colour resources and used as the
        // button's background tint.
        locateMeFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, android.support.wearable.R.color.white)));
        locateMeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tracking code only runs through this dialog helper, which receives it as a
                // Runnable.
                FeatureNeedsGPSDialog.showDialogForLowAccuracyLocations(AreaSelectActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        //if button has been pressed, track the location, and update the map position:
                        if (mTrackGpsSubscription != null) {
                            // Dropping the old stream first means repeated taps leave a single
                            // location stream moving the map.
                            mTrackGpsSubscription.unsubscribe();
                        }
                        // Each fix is stored in mTrackGpsPosition before the map moves there; the
                        // pan check below compares the centre with that stored fix.
                        mTrackGpsSubscription = ScreenOnOffLocationProvider.getInstance().getLocationObservable(new LocationProviderRequest(1000))
                                .subscribe(new Action1<Location>() {
                                    @Override
                                    public void call(Location location) {
                                        VRCoordinate loc = new VRLatLonCoordinate(location.getLatitude(), location.getLongitude());
                                        mTrackGpsPosition = loc;
                                        mMapView.moveToPosition(loc);
                                    }
                                });

                        // Marks follow mode on; the tint change happens in updateLocateMeButton.
                        if (!mZoomedOnGps) {
                            mZoomedOnGps = true;
                        }
                        updateLocateMeButton();
                    }
                });


            }
        });

        //register checking changed position to stop the tracking:
        registerSubscription(
                mMapView.getCenterCoordinateChangedObservable()
                        .mergeWith(mMapView.getZoomChangedObservabled())
                        .sample(200, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Object>() {
                            @Override
                            public void call(Object o) {
                                // Centre and zoom changes are sampled every 200 ms. While
                                // following, a centre more than 2 away from the last fix (via
                                // distanceTo) is taken as a user pan and ends tracking. GPS moves
                                // put the centre on the fix, so the distance is about 0 and
                                // tracking stays on. A change sampled before the first fix arrives
                                // finds mTrackGpsPosition null and also ends tracking.
                                if (mZoomedOnGps) {
                                    if (mTrackGpsPosition == null || mTrackGpsPosition.distanceTo(mMapView.getCenterCoordinate()) > 2) {
                                        mZoomedOnGps = false;
                                        mTrackGpsPosition = null;
                                        if (mTrackGpsSubscription != null) {
                                            mTrackGpsSubscription.unsubscribe();
                                        }
                                        updateLocateMeButton();
                                    }
                                }

                                //so we can update the estimation of how much it will download
                                updateEstimation();
                            }
                        })

        );

        mMapOptionsButton = findViewById(R.id.mapoptions);
        // Opens map options at the current centre and map id; a result carrying "onlineMap"
        // switches to that map in place through showOnlineMap.
        mMapOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = MapOptionsActivity.createIntent(AreaSelectActivity.this, true, true, mMapView.getCenterCoordinate(), mCurrentOnlineMapId);
                startActivityForResult(intent, new VRActivityResultHandler() {
                    @Override
                    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                        // Returning false leaves cancelled results, or results without a map id,
                        // unhandled by this callback.
                        if (resultCode == RESULT_OK) {
                            if (data.hasExtra("onlineMap")) {
                                //show the map:
                                showOnlineMap(data.getIntExtra("onlineMap", -1));
                                return true;
                            }
                        }

                        return false;
                    }
                });

            }
        });


        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The enabled check guards against clicks while updateEstimation has disabled the
                // button or a selection build is running.
                if (v.isEnabled()) {
                    downloadClicked();
                }
            }
        });

        // The scale bar starts after the map exists, because its listener reads the view's centre
        // and screen projection.
        setupScaleBar();
        // On the first visit the onboarding pages are shown and the button tooltip is skipped, so
        // the two do not appear together.
        boolean onboarding = setupOnboarding();
        if(!onboarding) {
            setupToolTip();
        }
    }

    /**
     * Shows the two-page area-select onboarding once per install and returns true when it was
     * shown now.
     */
    private boolean setupOnboarding() {

        if(!UserSettings.getInstance().hasShownSaveAreaTooltip()) {
            FragmentManager fm = AreaSelectActivity.this.getSupportFragmentManager();
            final ToolTipsDialog dialog = ToolTipsDialog.newInstance(this,
                    new String[]{getString(R.string.routes_options_create_somr), getString(R.string.map_area_select_onboarding_screen2_title)},
                    new String[]{getString(R.string.map_area_select_onboarding_screen1_description), getString(R.string.map_area_select_onboarding_screen2_description)},
                    new int[]{R.drawable.tooltip_pinch_map, R.drawable.tooltip_downloading_map});
            // The dismiss listener closes the dialog itself, but only while the activity is not
            // finishing.
            dialog.show(fm, "Tooltip");
            dialog.setDismissListener(new ToolTipsDialog.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (!isFinishing() && dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            // The flag is saved as soon as the dialog is shown, so it counts as seen even if the
            // user leaves without finishing the pages.
            UserSettings.getInstance().setHasShownSaveAreaTooltip(true);
            return true;
        }

        return false;
    }

    /**
     * Shows a pointer bubble next to the map options button when the intent asks for it and
     * onboarding was already seen, after a scale animation on the button. Otherwise the bubble
     * view is hidden.
     */
    private void setupToolTip() {
        final View mTooltipView = findViewById(R.id.tooltip);

        if (getIntent() != null && getIntent().getBooleanExtra(ARG_SHOW_TOOLTIP, false) && UserSettings.getInstance().hasShownSaveAreaTooltip()) {
            LinearLayout.LayoutParams btnlp = (LinearLayout.LayoutParams) mMapOptionsButton.getLayoutParams();
            // The bubble is sized from the options button's layout params minus 12 dp; for example
            // a 48 dp button gives 36 dp, so the pointer is 18 dp wide and 18 dp high.
            int tw = btnlp.width - ScreenUtils.dp(12.0F);
            int th = btnlp.height - ScreenUtils.dp(12.0F);
            TooltipDrawable tooltipDrawable = new TooltipDrawable(2, 12, th / 2, 0xE6616161);
            tooltipDrawable.setCornerRadius(4);
            tooltipDrawable.setPointerWidth(tw / 2);
            tooltipDrawable.setPointerHeight(th / 2);
            if (mTooltipView != null) {
                // The padding is saved and put back because setBackground can replace a view's
                // padding with the padding of the new drawable.
                int paddingTop = mTooltipView.getPaddingTop();
                int paddingBottom = mTooltipView.getPaddingBottom();
                int paddingLeft = mTooltipView.getPaddingLeft();
                int paddingRight = mTooltipView.getPaddingRight();

                mTooltipView.setBackground(tooltipDrawable);
                mTooltipView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                mTooltipView.setVisibility(View.VISIBLE);
            }

            Animation anim = AnimationUtils.loadAnimation(this, R.anim.scale_anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mTooltipView != null) {
                        // The bubble fades out only after the button's scale animation ends, so
                        // the two animations run one after the other.
                        animateToolTip(mTooltipView);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mMapOptionsButton.startAnimation(anim);
        } else {
            // The tooltip view stays in the layout but takes no space when no tooltip is wanted.
            mTooltipView.setVisibility(View.GONE);
        }
    }

    /**
     * Fades the view out slowly and sets it to GONE when the fade ends, so it no longer takes
     * space or touches.
     */
    private void animateToolTip(final View view) {
        Animation fadeAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out_slow);
        fadeAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(fadeAnim);
    }

    /**
     * Grey means not following GPS and primary green means following; it is called each time
     * mZoomedOnGps changes.
     */
    private void updateLocateMeButton() {
        if (!mZoomedOnGps) {
            locateMeFab.setColorFilter(0xFF7F7F7F);
        } else {
            locateMeFab.setColorFilter(getResources().getColor(R.color.colorPrimaryGreen));
        }
    }


    /**
     * Called on every sampled pan or zoom. It selects one of four states: not ready (text cleared,
     * download disabled), too many tiles with an upgrade offer, too many tiles with a zoom-in
     * warning, or within the limit with a size estimate and download enabled.
     */
    private void updateEstimation() {
        if (mCurrentMap == null) {
            return;
        }
        if (mCurrentMap instanceof OnlineMapInfo) {
            final OnlineMapInfo onlineMap = (OnlineMapInfo) mCurrentMap;


            // With no saved map in the editor yet, there is nothing to estimate, so the text is
            // cleared and the buttons are left unchanged.
            if (somrEditor.getSavedMap() == null) {
                mEstimationTextView.setText("");

            } else {
                VRCoordinateRect bounds = mMapView.getVisibleBounds();

                onlineMap.getBestPresetPreCacheItem();
                // A count equal to the limit still counts as within it; only counts above the
                // limit show the warning or upgrade states.
                final long limit = somrEditor.getSelectionLimit();
                final long tileCountUnrounded = somrEditor.getNumberOfSelectionsInBounds(bounds);
                // A negative count means the editor cannot count selections yet, so download stays
                // disabled instead of showing a wrong size.
                if (tileCountUnrounded < 0) {
                    //not ready yet
                    mEstimationTextView.setText("");

                    mDownloadButton.setEnabled(false);
                    mDownloadButton.setVisibility(View.VISIBLE);
                    mUpgradeButton.setVisibility(View.GONE);

                } else if (tileCountUnrounded > limit) {

                    //show the zoom in message:
                    final UnRestrictedFeatureModel model = onlineMap.getUnRestrictedFeature();

                    // The upgrade offer appears only if the map has an unrestricted feature with a
                    // min zoom of 0 or more, a positive tile cap, and a visible area whose
                    // unrestricted count is between 1 and that cap. For example, with a cap of
                    // 100, a count of 80 offers the upgrade and 150 falls back to the zoom
                    // warning.
                    boolean showUpgrade = false;
                    if (model != null) {
                        if (model.getMinZoom() >= 0 && model.getMaxTilesAtMin() > 0) {
                            long tileCountUnRestrictedUnrounded = somrEditor.getNumberOfUnrestrictedSelectionsInBounds(mMapView.getVisibleBounds());
                            if (tileCountUnRestrictedUnrounded > 0 && tileCountUnRestrictedUnrounded <= model.getMaxTilesAtMin()) {
                                //show the upgrade button
                                showUpgrade = true;
                            }
                        }
                    }

                    if (showUpgrade) {
                        mEstimationTextView.setText(R.string.map_somr_upgrade_or_zoom_in_label);
                        mEstimationTextView.setTextColor(0xFFD41D33);
                        mDownloadButton.setEnabled(false);

                        mDownloadButton.setVisibility(View.GONE);
                        mUpgradeButton.setVisibility(View.VISIBLE);

                        // The click listener is set again on each estimate so it carries the model
                        // from the latest update.
                        mUpgradeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //check if the ability to upgrade is enabled:
                                checkSubscriptionPurchaseDisabled(model);
                            }
                        });
                    } else {
                        mEstimationTextView.setText(R.string.map_area_select_zoom_warning);
                        mEstimationTextView.setTextColor(0xFFD41D33);
                        mDownloadButton.setEnabled(false);
                        mDownloadButton.setVisibility(View.VISIBLE);
                        mUpgradeButton.setVisibility(View.GONE);
                    }

                } else {
                    // The size is the bitmap count times the map's average tile size; for example
                    // 400 bitmaps at 20000 bytes gives 8,000,000 bytes, which formatShortFileSize
                    // prints in a short unit form.
                    final long bitmapCount = somrEditor.getNumberOfBitmapsInBounds(bounds);
                    final long tileSize = onlineMap.getAvTileSizeBytes().intValue();
                    final long diskUsage = bitmapCount * tileSize;

                    // The string resource holds a "%@" placeholder; only its first occurrence is
                    // replaced with the formatted size.
                    String msg = VRApplication.getAppContext()
                            .getString(R.string.map_area_select_download_size)
                            .replaceFirst("%@", Formatter.formatShortFileSize(VRApplication.getAppContext(), diskUsage));

                    mEstimationTextView.setText(msg);
                    mEstimationTextView.setTextColor(getResources().getColor(R.color.textPrimary));
                    mDownloadButton.setEnabled(true);

                    mDownloadButton.setVisibility(View.VISIBLE);
                    mUpgradeButton.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Checks whether subscription purchases are switched off. If not, it opens the paywall; if
     * they are, it shows the service's message, whose positive button opens a landing URL.
     */
    private void checkSubscriptionPurchaseDisabled(final UnRestrictedFeatureModel model) {


        FeatureDisabledUtils.checkSubscriptionPurchasesDisabled()
                .flatMap(new Func1<Boolean, Observable<DisabledFeatureMessage>>() {
                    @Override
                    public Observable<DisabledFeatureMessage> call(Boolean disabled) {
                        // When purchases are allowed, the paywall is launched here and null is
                        // emitted so the subscriber below shows no dialog.
                        if (!disabled) {
                            Intent intent = PaywallActivity.createIntent(AreaSelectActivity.this, "saveOfflineMaps", model.getCanSavePurchaseUrl(), Analytics.SourceAction.SOMR, false);
                            startActivityForResult(intent, new VRActivityResultHandler() {
                                @Override
                                public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                                    // The current map is reloaded on return from the paywall,
                                    // whatever the result code, so the view and limits are rebuilt
                                    // for the same map id.
                                    showOnlineMap(mCurrentOnlineMapId);
                                    return true;
                                }
                            });

                            return Observable.just(null);
                        } else {
                            // When purchases are disabled, the message comes from this second
                            // request and is shown on the main thread below.
                            return FeatureDisabledUtils.getSubscriptionPurchasesDisabledMessage();
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DisabledFeatureMessage>() {
                    @Override
                    public void call(final DisabledFeatureMessage message) {
                        if (message != null) {
                            MaterialDialog.Builder dialog = FeatureDisabledUtils.showSubscriptionNotAvailableMessage(AreaSelectActivity.this, message);
                            dialog.onAny(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    if (which.equals(DialogAction.POSITIVE)) {
                                        // The feature name is appended as an extra query
                                        // parameter, so message.url must already contain a query
                                        // string for the "&" to fit.
                                        String fullUrlString = message.url + "&feature=" + FeatureNeedsSubscriptionDialog.FEATURE_SAVEOFFLINEMAPS;
                                        OAIntentHelper.INSTANCE.handleOABannerLandingPage(AreaSelectActivity.this, fullUrlString);
                                    }
                                }
                            });
                            dialog.show();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        //errors are ignored
                    }
                });

    }


    /**
     * Loads another online map by id and rebinds the view through setupMapView; it does not call
     * setupUi again, so no listeners are added twice. Failures show the same error dialog as the
     * first load.
     */
    private void showOnlineMap(int onlineMapId) {
        OnlineMaps.getOnlineMap(onlineMapId)
                .flatMap(new Func1<OnlineMapInfo, Observable<Pair<OnlineMapInfo, ITileProvider>>>() {
                    @Override
                    public Observable<Pair<OnlineMapInfo, ITileProvider>> call(final OnlineMapInfo onlineMapInfo) {
                        if (onlineMapInfo == null) {
                            return Observable.error(new ExposedException("Error: no map found"));
                        }

                        return OnlineMaps.getTileProviderForMap(onlineMapInfo)
                                .map(new Func1<ITileProvider, Pair<OnlineMapInfo, ITileProvider>>() {
                                    @Override
                                    public Pair<OnlineMapInfo, ITileProvider> call(ITileProvider tileProvider) {
                                        if (tileProvider == null) {
                                            throw Exceptions.propagate(new ExposedException("Error: couldn't create tile provider"));
                                        }
                                        return new Pair<>(onlineMapInfo, tileProvider);
                                    }
                                });

                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Pair<OnlineMapInfo, ITileProvider>>() {
                    @Override
                    public void call(Pair<OnlineMapInfo, ITileProvider> result) {
                        final OnlineMapInfo onlineMapInfo = result.first;
                        // The current visible bounds are kept if they overlap the new map and do
                        // not cover all of it; otherwise the new map's default bounds are used.
                        VRCoordinateRect bounds = getBoundsToDisplay(mMapView.getVisibleBounds(), onlineMapInfo);
                        setupMapView(
                                result.second,
                                onlineMapInfo,
                                bounds
                        );
                    }
                },

                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        UnknownErrorDetailsDialog.show(AreaSelectActivity.this, throwable);
                    }
                });
    }

    /**
     * Chooses the area to show for a map. The requested bounds are returned unchanged when they
     * overlap the map's extent but do not contain all of it. Otherwise a default is returned: a
     * fixed rectangle for one country code, else the map's draw-save bounds or the extent scaled
     * by 0.6.
     */
    private VRCoordinateRect getBoundsToDisplay(VRCoordinateRect bounds, OnlineMapInfo onlineMapInfo) {
        VRCoordinateRect mapBounds;

        // The map extent is taken from geographic bounds first, then draw-save bounds, then plain
        // coordinate bounds.
        if(onlineMapInfo.getCoordinateGeographicBounds() != null) {
            mapBounds = onlineMapInfo.getCoordinateGeographicBounds();
        } else if (onlineMapInfo.getDrawSaveBounds() != null) {
            mapBounds = onlineMapInfo.getDrawSaveBounds();
        } else {
            mapBounds = onlineMapInfo.getCoordinateBounds();
        }

        //keep the requested bounds if they overlap the map without covering it completely
        if(mapBounds.intersects(bounds) && !bounds.contains(mapBounds))
            return bounds;
        // This country code gets a fixed default rectangle in its own easting/northing system,
        // built from two hard-coded corners.
        if(onlineMapInfo.getCountry() == 15) {
                final VRENCoordinate saveTopLeftBound = new VRENCoordinate(340885.0, 7031551.0, (short) 15);
                final VRENCoordinate saveBottomRightBound = new VRENCoordinate(-25841.0, 6691215.0, (short) 15);
                bounds = new VRCoordinateRect(saveBottomRightBound, saveTopLeftBound);
        } else {
            // For example, a view zoomed out past the whole map contains the extent, so it is
            // replaced by the draw-save bounds, or by the extent shrunk to 0.6 of its size when
            // there are none.
            bounds = (onlineMapInfo.getDrawSaveBounds() != null? onlineMapInfo.getDrawSaveBounds() : mapBounds.multiply(0.6, 0.6));
        }

        return bounds;
    }


    /**
     * Rebuilds the selection from the currently visible area and moves on to naming and
     * downloading, or warns when too many selections are needed.
     */
    private void downloadClicked() {

        // The button stays disabled while the selection is being built, so a second tap cannot
        // start an overlapping build.
        mDownloadButton.setEnabled(false);
        // Clearing first means the download covers only what is visible now, not earlier
        // selections.
        somrEditor.clearSelection();
        // Building may be long-running; mScreenCloseCancel lets onDestroy stop it, and the result
        // is handled on the main thread.
        somrEditor.addAllSelectionsWithinRect(mMapView.getVisibleBounds(), mScreenCloseCancel)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        mDownloadButton.setEnabled(true);
                        // false means the visible area needed more selections than the editor
                        // allows.
                        if (!aBoolean) {
                            showTooManySelectionsWarning();
                        } else {
                            //continue:
                            downloadClickedOnlineSelectionCreated(AreaSelectActivity.this.somrEditor);
                        }
                    }
                });


    }

    /**
     * Runs after the selection exists. Unnamed maps go through a tile count check and the rename
     * screen before downloading; named maps start downloading at once. Null or empty editor state
     * returns quietly.
     */
    private void downloadClickedOnlineSelectionCreated(SOMREditor editor) {
        if (editor == null) {
            //not ready yet
            return;
        }
        final SavedOnlineMapInfo savedOnlineMapInfo = editor.getSavedMap();
        final SavedOnlineMapInfo.Editor savedOnlineMapInfoEditor = editor.getSavedMapEditor();

        if (savedOnlineMapInfoEditor == null) {
            //not ready yet
            return;
        }
        // An empty selection means there is nothing to download, so the method returns without any
        // dialog.
        if (savedOnlineMapInfoEditor.getSelectionCount() == 0) {
            //not ready yet
            return;
        }


        if (savedOnlineMapInfo.getName() == null) {
            // The tile count is needed before naming: -1 means over the limit, -2 means an error,
            // and any other value is passed to the rename screen.
            editor.getMapDownloadSelectionCount()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Long>() {
                        @Override
                        public void call(Long numberOfTiles) {
                            if (numberOfTiles == -1) {
                                showTooManySelectionsWarning();
                                return;
                            } else if (numberOfTiles == -2) {
                                UnknownErrorDetailsDialog.show(AreaSelectActivity.this, null);
                                return;
                            }

                            // The layer id, tile count and guessed centre are passed to the rename
                            // screen.
                            int disposition = savedOnlineMapInfo.getLayerId();
                            VRCoordinate centerCoordinate = savedOnlineMapInfoEditor.guessCenter();

                            //next, let the user name the map:
                            Intent intent = MapRenameActivity.createIntent(AreaSelectActivity.this, disposition, numberOfTiles, centerCoordinate);
                            startActivityForResult(intent, new VRActivityResultHandler() {
                                @Override
                                public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                                    // A null result (for example the user backed out) leaves the
                                    // map unnamed and starts no download.
                                    if (data == null) {
                                        return false;
                                    }
                                    // The name is stored on the saved map before the download task
                                    // is created, because loadTilesForSavedOnlineMap passes
                                    // savedMap.getName() to the task.
                                    savedOnlineMapInfo.setName(data.getStringExtra("result_name"));

                                    loadTilesForSavedOnlineMap(editor, savedOnlineMapInfo);
                                    return true;
                                }
                            });

                        }
                    });


        } else {


            //start the loading process
            loadTilesForSavedOnlineMap(editor, savedOnlineMapInfo);
        }

    }

    /**
     * Shared by downloadClicked and the -1 tile count case: one dialog with the description, a
     * blank line, the recovery hint and a close button.
     */
    private void showTooManySelectionsWarning() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);

        builder.content(
                getString(R.string.my_maps_download_not_within_limits_error_description)
                        + "\n\n" +
                        getString(R.string.my_maps_download_not_within_limits_error_recovery_suggestion)
        );
        builder.neutralText(com.normetia.viewranger.android.R.string.dialog_button_close);

        builder.show();

    }


    /**
     * Holds the current area selection for the displayed map. It is created in onCreate, reset per
     * map in startNewHybridMapSelection, and read by estimation and download.
     */
    SOMREditor somrEditor = null;

    /**
     * Starts a fresh selection using the zoom range and tile cap of the map's best preset. The map
     * must offer such a preset, or getZoomMin fails on null.
     */
    public void startNewHybridMapSelection(OnlineMapInfo map) {


        CacheDetailsModel cacheDetailsModel = map.getBestPresetPreCacheItem();
        somrEditor.startNewSelection(
                map,
                cacheDetailsModel.getZoomMin(),
                cacheDetailsModel.getZoomMax(),
                cacheDetailsModel.getMaxTilesAtMin()
        );

    }


    /**
     * Downloads the saved map in a one-task queue with a cancellable progress dialog and a
     * notification. The activity finishes when the queue completes, and an error in the queue's
     * progress stream shows the error dialog.
     */
    private void loadTilesForSavedOnlineMap(SOMREditor editor, SavedOnlineMapInfo savedMap) {
        TaskQueue mapDownLoaderQueue = new TaskQueue(getString(R.string.map_download_title));
        SOMRDownloadTask downloadTask = new SOMRDownloadTask(getString(R.string.map_download_title), this, editor, savedMap.getName(), false);

        mapDownLoaderQueue.add(downloadTask);

        // The dialog closes itself when the queue finishes and offers a cancel button.
        TaskRunnerProgressDialog dialog = new TaskRunnerProgressDialog(this, getString(R.string.map_download_title));
        dialog.setDismissWhenFinished(true);
        dialog.setShowCancelButton(true);
        dialog.show(mapDownLoaderQueue);

        // The notification keeps progress visible outside this screen while the download runs.
        TaskNotificationService.showForTask(AreaSelectActivity.this, mapDownLoaderQueue);

        // The dialog and notification are attached to the queue before TaskRunner is given it to
        // run.
        TaskRunner.getInstance().run(mapDownLoaderQueue);


        // Progress events are ignored here; only the error and completion callbacks act.
        mapDownLoaderQueue.getProgressObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TaskProgress>() {
                    @Override
                    public void call(TaskProgress progress) {
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        UnknownErrorDetailsDialog.show(AreaSelectActivity.this, throwable);
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        // Completion closes this screen, returning the user to whatever opened it.
                        finish();
                    }
                });

    }

    /**
     * The menu is cleared and rebuilt on each prepare, so the single Help item with id 1 is never
     * added twice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MenuItem tooltips = menu.add(Menu.NONE, 1, 1, "Help");
        tooltips.setIcon(R.drawable.ic_misc_help_white);
        tooltips.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Id 1 reopens the same onboarding pages as setupOnboarding without touching the saved flag;
     * home navigates up.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                FragmentManager fm = AreaSelectActivity.this.getSupportFragmentManager();
                final ToolTipsDialog dialog = ToolTipsDialog.newInstance(this,
                        new String[]{getString(R.string.routes_options_create_somr), getString(R.string.map_area_select_onboarding_screen2_title)},
                        new String[]{getString(R.string.map_area_select_onboarding_screen1_description), getString(R.string.map_area_select_onboarding_screen2_description)},
                        new int[]{R.drawable.tooltip_pinch_map, R.drawable.tooltip_downloading_map});
                dialog.show(fm, "Tooltip");
                dialog.setDismissListener(new ToolTipsDialog.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (!isFinishing() && dialog != null)
                            dialog.dismiss();
                    }
                });
                break;
            case android.R.id.home:
                ActivityNavUtils.navigateUp(this);
                break;
        }
        // true is returned for every item, including ids not handled above.
        return true;
    }

}
