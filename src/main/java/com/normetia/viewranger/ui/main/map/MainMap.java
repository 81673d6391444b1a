/*
 * Wraps the app's VRMapView. It builds the view against the shared map controller, restores the
 * saved scale and centre, and wires it to the interactive map view, a heading compass and a set of
 * overlay providers created on demand. Zoom and pan events feed a debounced pipeline that records
 * viewed online areas and decides whether the promo button is enabled, while taps on several
 * objects at once open a picker whose choice is passed back to the map. handleIntent turns extras
 * written by the nested IntentBuilder into map switches, pans, selections and navigation starts.
 * onPause and onResume must be called in pairs to drop and restore the map's listeners and compass
 * sensors.
 */
package com.normetia.viewranger.ui.main.map;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRENCoordinate;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.map.VRMapCursorMode;
import com.normetia.viewranger.map.VRMapHudCompass;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.somr.RetainSOMRs;
import com.normetia.viewranger.map.views.InteractiveMapViewController;
import com.normetia.viewranger.map.views.InteractiveMapViewInterface;
import com.normetia.viewranger.map_new.MapHistory;
import com.normetia.viewranger.map_new.mapinfo.MapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.map_new.utils.MapSelectUtils;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.navigation.RecorderAndNaviServiceManager;
import com.normetia.viewranger.network.api.models.PromoPanelApiModel;
import com.normetia.viewranger.overlay.ObjectsPersistenceController;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.overlayproviders.AllDatabaseObjectsMapOverlayProvider;
import com.normetia.viewranger.overlay.overlayproviders.BuddyBeaconsMapOverlayProvider;
import com.normetia.viewranger.overlay.overlayproviders.FollowingObjectMapOverlayProvider;
import com.normetia.viewranger.overlay.overlayproviders.LabelsMapOverlayProvider;
import com.normetia.viewranger.overlay.overlayproviders.NavigationHintsMapOverlayProvider;
import com.normetia.viewranger.overlay.overlayproviders.RecordingTrackMapOverlayProvider;
import com.normetia.viewranger.overlay.overlayproviders.SelectedObjectMapOverlayProvider;
import com.normetia.viewranger.overlay.overlayproviders.TilePurchaseMapOverlayProvider;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FatFingerDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.tabs.map.DefaultUiMode;
import com.normetia.viewranger.ui.promo_panel.PromoLozengeUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.rx.AppVisibleFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class MainMap {
    /**
     * The host view given to the constructor; setMapOffsetY only acts when it implements
     * InteractiveMapViewInterface.
     */
    View mInteractiveMap;

    //App ui creates VRMapView
    VRMapView mMapView;
    InteractiveMapViewController mInteractiveMapController;
    /**
     * Created at the end of the constructor, after initMapSurfaceView, because it is built on
     * mMapView.
     */
    VRMapHudCompass mMapHudCompass = null;

    /**
     * The overlay providers below stay null until their getter is first called, then are cached
     * for the life of this object.
     */
    AllDatabaseObjectsMapOverlayProvider mAllDatabaseObjectsMapOverlayProvider = null;
    TilePurchaseMapOverlayProvider mTilePurchaseMapOverlayProvider = null;
    RecordingTrackMapOverlayProvider mRecordingTrackMapOverlayProvider = null;
    BuddyBeaconsMapOverlayProvider mBuddyBeaconsMapOverlayProvider = null;
    SelectedObjectMapOverlayProvider mSelectedObjectMapOverlayProvider = null;
    FollowingObjectMapOverlayProvider mFollowingObjectMapOverlayProvider = null;
    NavigationHintsMapOverlayProvider mNavigationHintsMapOverlayProvider = null;
    LabelsMapOverlayProvider mLabelsMapOverlayProvider = null;
    /**
     * Written by the promo pipeline set up in initMapSurfaceView, and also by setShowPromoBtn;
     * read back through showPromoBtn().
     */
    private boolean showPromoBtn = false;

    BaseActivity mActivity;

    /**
     * Order matters here: initMapSurfaceView must run first so that mMapView exists for the
     * settings subscription and for the compass built below.
     */
    public MainMap(BaseActivity activity, View interactiveMap) {
        mActivity = activity;
        mInteractiveMap = interactiveMap;
        initMapSurfaceView(interactiveMap);

        // On any user-settings change, recomputes the scale bar length, redraws the map and
        // refreshes the compass registration; the emitted setting key is ignored. The callback
        // reads mMapHudCompass, which is only assigned once the constructor's last line runs.
        mActivity.registerSubscription(UserSettings.getInstance().getSettingsObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        if (mMapView != null) {
                            mMapView.recalculateBarLength();
                            mMapView.requestDraw();
                            mMapHudCompass.updateRegistration();
                        }
                    }
                }));

        mMapHudCompass = new VRMapHudCompass(mMapView);
    }

    private void initMapSurfaceView(View interactiveMapView) {
        VRApplication vrApplication = VRApplication.getApp();
        // The view is built on the application-wide map controller and online map selection
        // manager, and given the screen density for pixel scaling.
        mMapView = new VRMapView(mActivity, vrApplication.getMapController(), null, vrApplication.getOnlineMapSelectionManager(), mActivity.getResources().getDisplayMetrics().density);
        mInteractiveMapController = new InteractiveMapViewController(mActivity, mMapView, interactiveMapView);
        // The controller is given the map view both in its constructor and in init, so both calls
        // are kept as they are.
        mInteractiveMapController.init(mMapView);

        MapSettings mapSettings = MapSettings.getInstance();
        int onlineLayer = mapSettings.getOnlineMapLayer();
        // The saved online layer is applied before the startup map check and before any saved
        // scale or centre is restored.
        mMapView.switchToOnlineMap(onlineLayer);
        mMapView.checkMapAtStartup();
        // A saved scale of zero or less means none was stored; on an online layer the scale factor
        // then starts at 3600 instead.
        if (mapSettings.getSavedMapScale() <= 0 && mMapView.isUsingOnlineMapLayer()) {
            mMapView.setScaleFactor(3600);
        }
        // Only when a centre was saved are the chosen scale and, for a positive saved scale, the
        // centre and scale restored together.
        if (MapSettings.getInstance().getSavedMapCenterCoordinate() != null) {
            mMapView.setChosenScale(mapSettings.getSavedChosenMapScale());
            if (mapSettings.getSavedMapScale() > 0) {
                mMapView.setCenterAndScale(mapSettings.getSavedMapCenterCoordinate(), mapSettings.getSavedMapScale(), true);
            }
        }

        // A run count of one or less counts as a first launch. Only then, and only if fine
        // location permission is already granted, does the map follow GPS and ask the GPS holder
        // to connect; otherwise the cursor mode is left as restored.
        boolean newUser = AppSettings.getInstance().getTimesAppRun() <= 1;
        if (newUser && ContextCompat.checkSelfPermission(VRApplication.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //auto center on me, new user:
            mMapView.setMapCursorMode(VRMapCursorMode.TRACK_GPS);
            VRApplication.getApp().getGPSHolder().requestConnect(true);
        }

        Subscription sub;

        // Zoom and position events are merged and debounced by 500 ms, so a fling or pinch yields
        // one evaluation after the map has been still for half a second.
        sub = mMapView.getZoomObservable().mergeWith(mMapView.getPositionObservable())
                .debounce(500, TimeUnit.MILLISECONDS)
                .flatMap(new Func1<VRMapView, Observable<MapInfo>>() {
                    @Override
                    public Observable<MapInfo> call(VRMapView vrMapView) {
                        return VRApplication.getApp().getMapController()
                                .getCurentMap(null, false, true);
                    }
                })
                .flatMap(new Func1<MapInfo, Observable<PromoPanelApiModel>>() {
                    @Override
                    public Observable<PromoPanelApiModel> call(MapInfo map) {
                        // For an online map, the area now on screen is reported to RetainSOMRs
                        // under the map's integer id, whether or not a promo is then shown.
                        if (map != null && map instanceof OnlineMapInfo) {
                            VRCoordinateRect bounds = mMapView.getVisibleAreaAsCoordinate();
                            RetainSOMRs.getInstance().onMapAreaViewed(((OnlineMapInfo) map).getIdAsInt(), bounds);
                        }

                        // Any one of these conditions suppresses the promo: the user setting is
                        // off, the promo button view is missing or not about to be visible, the
                        // download grid is showing, navigation, track recording or buddy beacon
                        // reporting is active, or an object is selected. Emitting null rather than
                        // nothing lets the subscriber below disable the button.
                        if (!UserSettings.getInstance().getDisplayPromoButton() ||
                                mActivity.findViewById(R.id.defaultUIMode_promo) == null
                                || !((DefaultUiMode.PromoActionButton) mActivity.findViewById(R.id.defaultUIMode_promo)).isVisibleOrWillBe()
                                || mMapView.isDownloadGridShowing()
                                || NavigatorController.getInstance().isNavigating()
                                || UserSettings.getInstance().getRecordingTrack()
                                || UserSettings.getInstance().getBuddyBeaconReportingActive()
                                || mMapView.getSelectedObject() != null
                                ) {
                            return Observable.just(null);
                        }
                        // Otherwise the promo lookup for the main map is filtered through
                        // AppVisibleFilter before it reaches the subscriber.
                        return PromoLozengeUtils.shouldShowPromoLozenge(mActivity, "mainMap")
                                .compose(new AppVisibleFilter<PromoPanelApiModel>());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<PromoPanelApiModel>() {
                            @Override
                            public void call(PromoPanelApiModel promo) {
                                // Results can arrive after the activity has begun finishing; in
                                // that case they are dropped without touching views or the flag.
                                if (mActivity == null || mActivity.isFinishing()) {
                                    return;
                                }
                                // A non-null promo enables the button and passes it the data. Null
                                // disables the button, so the flag and the button state change
                                // together.
                                if (promo != null) {
                                    showPromoBtn = true;
                                    if (mActivity != null &&
                                            mActivity.findViewById(R.id.defaultUIMode_promo) != null) {
                                        mActivity.findViewById(R.id.defaultUIMode_promo).setEnabled(true);
                                        ((DefaultUiMode.PromoActionButton) mActivity.findViewById(R.id.defaultUIMode_promo)).updateData(promo);
                                    }
                                } else {
                                    showPromoBtn = false;
                                    if (mActivity != null &&
                                            mActivity.findViewById(R.id.defaultUIMode_promo) != null) {
                                        mActivity.findViewById(R.id.defaultUIMode_promo).setEnabled(false);
                                    }
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // Errors are only printed. Since subscribe ends the stream on
                                // error, later map moves no longer update the promo after a
                                // failure.
                                throwable.printStackTrace();
                            }
                        }
                );

        mActivity.registerSubscription(sub);
        // The recorder and navigation service manager singleton is fetched here with this activity
        // as context; the result is not kept.
        initGpsStuff(mActivity);
        initFatFingerDialog(mMapView);
    }

    public boolean showPromoBtn() {
        return showPromoBtn;
    }

    public void setShowPromoBtn(boolean showPromoBtn) {
        this.showPromoBtn = showPromoBtn;
    }

    /**
     * Deregisters the map's listeners, detaches its scale bar and clears the static
     * VRMapView.sInstance, so any code that reads that field afterwards sees null.
     */
    public void unregister() {
        mMapView.listenersDeregister();
        mMapView.setScaleBar(null);
        VRMapView.sInstance = null;

    }

    /**
     * The offset is negated before it is passed on, so a positive yOffset shifts the map view's Y
     * offset by a negative amount.
     */
    public void setMapOffsetY(int yOffset) {
        if (mInteractiveMap instanceof InteractiveMapViewInterface) {
            ((InteractiveMapViewInterface) mInteractiveMap).setYoffset(-yOffset);
        }
    }

    public VRMapView getMapView() {
        return mMapView;
    }

    private void initGpsStuff(Context context) {
        RecorderAndNaviServiceManager.Companion.getInstance(context);
    }

    private void initFatFingerDialog(VRMapView mapView) {
        // When a tap hits several objects, the picker is shown with those objects and the current
        // selection, and the object it emits is passed to objectClicked on the main thread.
        Subscription subscription = mapView.getMultipleObjectsClickedObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<VRBaseObject[], Observable<VRBaseObject>>() {
                    @Override
                    public Observable<VRBaseObject> call(VRBaseObject[] vrBaseObjects) {
                        VRMapView map = getMapView();
                        // Falls back to a null item when there is no map view, so the stream keeps
                        // running and nothing is shown.
                        if (map != null) {
                            return FatFingerDialog.show(mActivity, vrBaseObjects, map.getSelectedObject());
                        }
                        return Observable.just(null);

                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<VRBaseObject>() {
                    @Override
                    public void call(VRBaseObject vrBaseObject) {
                        VRMapView map = getMapView();
                        if (map != null) {
                            map.objectClicked(vrBaseObject);
                        }
                    }
                });

        mActivity.registerSubscription(subscription);
    }

    /**
     * Mirror of onResume: map listeners and compass sensors are released together while the
     * activity is paused.
     */
    public void onPause() {
        VRMapView map = getMapView();
        if (map != null) {
            map.listenersDeregister();
        }
        mMapHudCompass.deRegisterSensorListeners();
    }

    public void onResume() {
        VRMapView map = getMapView();
        if (map != null) {
            // Overlay objects are refreshed before listeners are re-registered and a redraw is
            // requested, so the first frame after resuming shows current data.
            map.updateOverlayObjects(false);
            map.listenersRegister();
            map.requestDraw();
        }

        mMapHudCompass.registerSensorListeners();
    }

    /**
     * Branches for different extras can all run for one intent. Online-switch and bounds work is
     * added to the wait list and runs only when the returned Observable is subscribed, one after
     * another via concat. Premium, scale, route, object and navigation extras act at once or
     * through their own subscriptions. The result emits MainActivity.Tab.Map when a bounds request
     * ran; if nothing emitted true it emits null.
     */
    public Observable<MainActivity.Tab> handleIntent(Intent intent) {
        List<Observable<Boolean>> wait = new ArrayList<>();

        // With no intent, the wait list is empty, so defaultIfEmpty gives false and the caller
        // receives a single null tab.
        if (intent == null) {
            return Observable.concat(wait).filter(new Func1<Boolean, Boolean>() {
                @Override
                public Boolean call(Boolean aBoolean) {
                    return aBoolean;
                }
            }).defaultIfEmpty(false).map(new Func1<Boolean, MainActivity.Tab>() {
                @Override
                public MainActivity.Tab call(Boolean aBoolean) {
                    if (aBoolean) {
                        return MainActivity.Tab.Map;
                    }
                    return null;
                }
            });
        }
        // An intent whose action is "invalid" is ignored in the same way as a null intent.
        if (intent.getAction() != null && intent.getAction().equals("invalid")) {
            return Observable.concat(wait).filter(new Func1<Boolean, Boolean>() {
                @Override
                public Boolean call(Boolean aBoolean) {
                    return aBoolean;
                }
            }).defaultIfEmpty(false).map(new Func1<Boolean, MainActivity.Tab>() {
                @Override
                public MainActivity.Tab call(Boolean aBoolean) {
                    if (aBoolean) {
                        return MainActivity.Tab.Map;
                    }
                    return null;
                }
            });
        }

        if (intent.hasExtra("map_switch_to_online")) {
            final int onlineMapRangeChanged = intent.getIntExtra("map_switch_to_online", 0);

            Observable<OnlineMapInfo> layerObservable;

            //onlineMapRangeChanged == -1 means to use most recent
            if (onlineMapRangeChanged == -1) {
                layerObservable = MapHistory.getMostRecentOnlineMap(true).flatMap(new Func1<OnlineMapInfo, Observable<OnlineMapInfo>>() {
                    @Override
                    public Observable<OnlineMapInfo> call(OnlineMapInfo onlineMapInfo) {
                        if (onlineMapInfo == null) {
                            //get online map default by id
                            return OnlineMaps.getOnlineMap(VRConfigure.getOnlineMapDefaultSourceId());
                        } else {
                            return Observable.just(onlineMapInfo);
                        }
                    }
                });
            } else {
                layerObservable = OnlineMaps.getOnlineMap(onlineMapRangeChanged);
            }

            wait.add(layerObservable.flatMap(new Func1<OnlineMapInfo, Observable<Pair<OnlineMapInfo, Vector<VRMapSearchItem>>>>() {
                @Override
                public Observable<Pair<OnlineMapInfo, Vector<VRMapSearchItem>>> call(final OnlineMapInfo layer) {
                    // A missing layer becomes a null pair, which the map step below turns into
                    // false without changing the map.
                    if (layer == null) return Observable.just(null);
                    return VRMapSearchController.getAvailableMapListForCountry(layer.getCountry())
                            .map(new Func1<Vector<VRMapSearchItem>, Pair<OnlineMapInfo, Vector<VRMapSearchItem>>>() {
                                @Override
                                public Pair<OnlineMapInfo, Vector<VRMapSearchItem>> call(Vector<VRMapSearchItem> mapList) {
                                    return new Pair<>(layer, mapList);
                                }
                            });
                }
            })
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(new Func1<Throwable, Pair<OnlineMapInfo, Vector<VRMapSearchItem>>>() {
                        @Override
                        public Pair<OnlineMapInfo, Vector<VRMapSearchItem>> call(Throwable throwable) {
                            return null;
                        }
                    })
                    .map(new Func1<Pair<OnlineMapInfo, Vector<VRMapSearchItem>>, Boolean>() {
                        @Override
                        public Boolean call(Pair<OnlineMapInfo, Vector<VRMapSearchItem>> pair) {
                            if (pair == null) return false;
                            OnlineMapInfo layer = pair.first;
                            Vector<VRMapSearchItem> mapList = pair.second;

                            boolean alreadySelected = false;
                            // The flag is set when any entry in the list has type "VRC", or has a
                            // country other than 0 and 17. The loop does not stop early, so one
                            // match anywhere in the list is enough.
                            if (mapList != null && mapList.size() > 0) {
                                Iterator<VRMapSearchItem> mapListIt = mapList.iterator();
                                while (mapListIt.hasNext()) {
                                    VRMapSearchItem mapEntry = mapListIt.next();
                                    if (mapEntry.getType().equals("VRC")) {
                                        alreadySelected = true;
                                    }
                                    if (mapEntry.getCountry() != 0 && mapEntry.getCountry() != 17) {
                                        alreadySelected = true;
                                    }
                                }
                            }

                            VRCoordinateRect bounds = layer.getCoordinateGeographicBounds();
                            // In this branch the online layer is switched off and the layer's
                            // country is set. The view then moves to the current visible area, or
                            // to the layer's save bounds when the visible area does not overlap
                            // the layer's bounds.
                            if (alreadySelected) {
                                VRCoordinateRect mapBounds = null, mapSaveBounds = null;
                                VRCoordinateRect visibleMapArea = mMapView.getVisibleAreaAsCoordinate();
                                mapBounds = layer.getCoordinateBounds();
                                // When the layer has no draw-save bounds, its plain coordinate
                                // bounds are used as the fallback target.
                                mapSaveBounds = (layer.getDrawSaveBounds() == null ? mapBounds : layer.getDrawSaveBounds());
                                VRApplication.getApp().getMapController().setUseOnlineMapLayer(0, false, null);
                                MapSettings.getInstance().setCountry(layer.getCountry());
                                if (!mapBounds.intersects(visibleMapArea))
                                    visibleMapArea = mapSaveBounds;
                                VRCoordinateRect zoomBounds = VRApplication.getApp().getMapController().getZoomBounds();
                                // Country 15 ignores the computed area and uses this fixed easting
                                // and northing rectangle instead.
                                if (layer.getCountry() == 15) {
                                    VRENCoordinate botL = new VRENCoordinate(340885, 7031551, (short) 15);
                                    VRENCoordinate topR = new VRENCoordinate(-25841, 6691215, (short) 15);
                                    visibleMapArea = new VRCoordinateRect(topR, botL);
                                }

                                // The area is narrowed only when the controller reports zoom
                                // bounds and the area is wider than them. For example, an area 20
                                // units wide with zoom bounds 8 wide is rebuilt around its centre
                                // with radius 4.
                                if (!(zoomBounds == null || visibleMapArea.width() <= zoomBounds.width())) {
                                    //if this layer is wider than we can zoom, 'clamp' to middle area
                                    visibleMapArea = VRCoordinateRect.fromCenterAndRadius(visibleMapArea.center(), zoomBounds.width() / 2.0);
                                }

                                mMapView.panAndZoomToBounds(visibleMapArea, false, true);
                                mMapView.requestDraw(true);
                            } else {
                                // In this branch the layer itself is shown. newBounds wraps what
                                // switchToOnlineMap returns in the current country.
                                VRCoordinateRect newBounds = new VRCoordinateRect(mMapView.switchToOnlineMap(layer.getIdAsInt()), MapSettings.getInstance().getCountry());
                                // The layer's geographic bounds are used, and a geographic bound
                                // change is flagged, only when they are more than 0.1 degrees of
                                // longitude wide and do not already contain the map centre. A
                                // layer 0.05 degrees wide, or one already around the centre, falls
                                // back to newBounds.
                                if (bounds != null && bounds.widthLon() > 0.1 && !bounds.contains(mMapView.getCenterCoordinate())) {
                                    VRApplication.getApp().getMapController().setGeographicBoundChange(true);
                                } else {
                                    bounds = newBounds;
                                }
                                centerAndZoomToBounds(bounds, true, false);
                            }

                            // Both branches end by rebuilding the download grid and recording the
                            // layer in map history. The result is always false, so an online
                            // switch alone never selects the Map tab.
                            mMapView.recalculateDownloadGrid();
                            MapHistory.addMap(layer);
                            return false;
                        }
                    }));

        }

        if (intent.hasExtra("map_switch_to_premium")) {
            //String map to switch to:
            final String mapFilename = intent.getStringExtra("map_switch_to_premium");
            // The map is looked up synchronously on the calling thread. An unknown filename skips
            // all premium handling.
            VRMapPart map = VRApplication.getApp().getMapController().getMapByFilenameBlocking(mapFilename);
            if (map != null) {
                // With pick-better set, the best local map of the same country for the centre of
                // the visible area replaces the named map, if one is found.
                if (intent.getBooleanExtra("map_switch_to_premium_pick_better", false)) {
                    VRCoordinateRect visBounds = getMapView().getVisibleAreaAsCoordinate();
                    VRMapPart betterMap = VRApplication.getApp().getMapController().findBestMapPartForCoordinateAndCountry(visBounds.center(), map.getCountry(), true);
                    if (betterMap != null) {
                        map = betterMap;
                    }
                }
                boolean autoScale = true;
                VRCoordinateRect mapBounds = map.getZoomBounds();
                // With keep-current-zoom set and the visible area overlapping the map's zoom
                // bounds, the view stays on the visible area and autoScale is turned off.
                // Otherwise it zooms to the map's bounds at the map's own scale.
                if (intent.getBooleanExtra("map_keep_current_zoom_if_in_bounds", false)) {
                    VRCoordinateRect visible = getMapView().getVisibleAreaAsCoordinate();
                    if (visible != null && visible.intersects(mapBounds)) {
                        mapBounds = visible;
                        autoScale = false;
                    }
                }

                // The same call that centerAndZoomToBounds makes before it moves to a local map;
                // it is followed here by adopting the map's country.
                VRApplication.getApp().getMapController().setUseOnlineMapLayer(0, false, null);
                MapSettings.getInstance().setCountry(map.getCountry());
                if (autoScale) {
                    //Scale to bounds
                    getMapView().setChosenScale(map.getScale());
                }

                // The third argument is !autoScale: true when the current visible area is kept,
                // false when zooming to the map's own bounds.
                getMapView().panAndZoomToBounds(mapBounds, false, !autoScale);
                getMapView().requestDraw(true);
                MapHistory.addMap(map);
            }
        }

        if (intent.hasExtra("map_bounds_Top") && intent.hasExtra("map_bounds_Left") && intent.hasExtra("map_bounds_Bottom") && intent.hasExtra("map_bounds_Right")) {
            // The four extras are passed as south, west, north, east, matching the order
            // IntentBuilder.showBounds writes them. All four must be present or the request is
            // ignored.
            final VRCoordinateRect bounds = new VRCoordinateRect(intent.getDoubleExtra("map_bounds_Bottom", 0), intent.getDoubleExtra("map_bounds_Left", 0), intent.getDoubleExtra("map_bounds_Top", 0), intent.getDoubleExtra("map_bounds_Right", 0));
            // Wrapped in a lazy Observable so the centring runs only on subscription, after any
            // online switch queued earlier in the wait list. It emits true, which is what makes
            // the result select the Map tab.
            wait.add(Observable.just(true).map(new Func1<Boolean, Boolean>() {
                @Override
                public Boolean call(Boolean aBoolean) {
                    centerAndZoomToBounds(bounds, true, true);
                    return true;
                }
            }));
        }

        if (intent.hasExtra("map_scale_zoom")) {
            float scale = intent.getFloatExtra("map_scale_zoom", -1);
            // The -1 default for a missing or unreadable float fails this check, so only
            // non-negative scales are applied.
            if (scale >= 0) {
                getMapView().zoom(scale);
            }
        }

        if (intent.hasExtra("show_route")) {
            int routeID = intent.getIntExtra("show_route", 0);
            // Route id 0 means no route and is skipped. The loaded route is made visible, and its
            // bounds in the current country are passed to the following-object overlay provider
            // without moving the map.
            if (routeID != 0) {
                RoutesPersistenceController.loadRoute(routeID).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<VRRoute>() {
                    @Override
                    public void call(VRRoute route) {
                        if (route == null) {
                            return;
                        }
                        VRRectangle routeBoundingRect = VRObjectEditor.makeVisibleAndGetMapMoveToBounds(route);
                        VRCoordinateRect rect = new VRCoordinateRect(routeBoundingRect, MapSettings.getInstance().getCountry());
                        getFollowingObjectMapOverlayProvider().updateObjects(rect, false);
                    }
                });
            }
        }

        if (intent.hasExtra("map_show_route")) {
            int routeID = intent.getIntExtra("map_show_route", 0);
            // Unlike the show_route extra, this one pans and zooms the map to the route's bounds
            // and then selects the route.
            if (routeID != 0) {
                RoutesPersistenceController.loadRoute(routeID).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<VRRoute>() {
                    @Override
                    public void call(VRRoute route) {
                        if (route == null) {
                            return;
                        }
                        VRRectangle routeBoundingRect = VRObjectEditor.makeVisibleAndGetMapMoveToBounds(route);
                        getMapView().panAndZoomToBounds(routeBoundingRect);
                        getMapView().select(route);
                    }
                });

            }
        }

        if (intent.hasExtra("map_show_route_by_server_id")) {
            String routeServerID = intent.getStringExtra("map_show_route_by_server_id");
            // Loads by server-side id instead of the local route id, then pans to and selects the
            // route the same way as map_show_route.
            RoutesPersistenceController.loadRouteByServerId(routeServerID)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<VRRoute>() {
                        @Override
                        public void call(VRRoute route) {
                            VRRectangle routeBoundingRect = VRObjectEditor.makeVisibleAndGetMapMoveToBounds(route);
                            getMapView().panAndZoomToBounds(routeBoundingRect);
                            getMapView().select(route);
                        }
                    });
        }

        if (intent.hasExtra("map_show_object_by_base_object_id")) {
            String baseId = intent.getStringExtra("map_show_object_by_base_object_id");
            // Any base object is loaded by id, made visible and selected. The pan is skipped when
            // no bounds come back, but the object is still selected.
            ObjectsPersistenceController.loadObject(baseId).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<VRBaseObject>() {
                @Override
                public void call(VRBaseObject route) {
                    if (route == null) {
                        return;
                    }
                    VRRectangle routeBoundingRect = VRObjectEditor.makeVisibleAndGetMapMoveToBounds(route);
                    if (routeBoundingRect != null) {
                        getMapView().panAndZoomToBounds(routeBoundingRect);
                    }
                    getMapView().select(route);
                }
            });
        }

        if (intent.hasExtra("map_navigate_route")) {
            int routeID = intent.getIntExtra("map_navigate_route", 0);
            // Starts navigation along the loaded route. There is no observeOn here, so the
            // callback runs on whatever thread loadRoute emits on.
            RoutesPersistenceController.loadRoute(routeID)
                    .subscribe(new Action1<VRRoute>() {
                        @Override
                        public void call(VRRoute route) {
                            NavigatorController.getInstance().start(route);
                        }
                    });
        }

        if (intent.hasExtra("map_navigate_baseobjectid")) {
            String baseId = intent.getStringExtra("map_navigate_baseobjectid");
            // Navigation toward the loaded object starts first, then the object is made visible;
            // the bounds returned by that call are not used to move the map.
            ObjectsPersistenceController.loadObject(baseId).subscribe(new Action1<VRBaseObject>() {
                @Override
                public void call(VRBaseObject wayPoint) {
                    if (wayPoint != null) {
                        NavigatorController.getInstance().start(wayPoint);
                        VRObjectEditor.makeVisibleAndGetMapMoveToBounds(wayPoint);
                    }
                }
            });
        }
        // Only true values pass the filter, and true is produced only by the bounds request, so
        // the caller gets Tab.Map in that case and null otherwise.
        return Observable.concat(wait).filter(new Func1<Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean aBoolean) {
                return aBoolean;
            }
        }).defaultIfEmpty(false)
                .map(new Func1<Boolean, MainActivity.Tab>() {
                    @Override
                    public MainActivity.Tab call(Boolean aBoolean) {
                        if (aBoolean) {
                            return MainActivity.Tab.Map;
                        }
                        return null;
                    }
                });
    }

    /**
     * If the scale is locked, or autoSearch is set and the bounds' centre lies inside the current
     * country, the current map is kept and only panned and zoomed. Auto-scaling is allowed only
     * when the scale is not locked. Otherwise the best premium or local map for the bounds is
     * found asynchronously, using the screen width in dip for both dimensions. If none is found,
     * an invalid-coordinate toast is shown and the map does not move.
     */
    private void centerAndZoomToBounds(final VRCoordinateRect bounds, boolean autoSearch, boolean panAndZoom) {
        VRCoordinate centre = bounds.center();
        if (UserSettings.getInstance().getScaleIsLocked() || (autoSearch && VRCoordConvertor.getConvertor().isPointInBounds(centre.getLatitude(), centre.getLongitude(), MapSettings.getInstance().getCountry()))) {
            mMapView.chosenScaleChanged();
            mMapView.panAndZoomToBounds(bounds, panAndZoom, !UserSettings.getInstance().getScaleIsLocked());
        } else {
            //need to move to a new map, we have a bounds, and need to choose a map for the bounds.
            MapSelectUtils.findBestPremiumLocalMap(null, bounds, ScreenUtils.getScreenWidthInDip(mActivity), ScreenUtils.getScreenWidthInDip(mActivity), true, true, autoSearch)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<VRMapPart>() {
                        @Override
                        public void call(VRMapPart map) {
                            if (map != null) {
                                VRApplication.getApp().getMapController().setUseOnlineMapLayer(0, false, null); //allow Offline/Local maps
                                MapSettings.getInstance().setCountry(map.getCountry());

                                // The found map's own scale becomes the chosen scale before the
                                // pan, and auto-scaling is always allowed on this path.
                                getMapView().setChosenScale(map.getScale());
                                getMapView().panAndZoomToBounds(bounds, panAndZoom, true);
                                getMapView().requestDraw();
                            } else {
                                Toast.makeText(mActivity, R.string.error_invalid_coordinate, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    /**
     * Each getter below creates its provider on first use with this object's activity and/or map
     * view, so it must not be called before the constructor has built mMapView.
     */
    public AllDatabaseObjectsMapOverlayProvider getAllDatabaseObjectsMapOverlayProvider() {
        if (mAllDatabaseObjectsMapOverlayProvider == null) {
            mAllDatabaseObjectsMapOverlayProvider = new AllDatabaseObjectsMapOverlayProvider(mActivity, mMapView);
        }
        return mAllDatabaseObjectsMapOverlayProvider;
    }

    public TilePurchaseMapOverlayProvider getTilePurchaseMapOverlayProvider() {
        if (mTilePurchaseMapOverlayProvider == null) {
            mTilePurchaseMapOverlayProvider = new TilePurchaseMapOverlayProvider(mActivity, mMapView);
        }
        return mTilePurchaseMapOverlayProvider;
    }

    public RecordingTrackMapOverlayProvider getRecordingTrackMapOverlayProvider() {
        if (mRecordingTrackMapOverlayProvider == null) {
            mRecordingTrackMapOverlayProvider = new RecordingTrackMapOverlayProvider();
        }
        return mRecordingTrackMapOverlayProvider;
    }

    /**
     * Builds and caches the buddy beacons provider on first call, like the other getters.
     */
    public BuddyBeaconsMapOverlayProvider getBuddyBoaconsMapOverlayProvider() {
        if (mBuddyBeaconsMapOverlayProvider == null) {
            mBuddyBeaconsMapOverlayProvider = new BuddyBeaconsMapOverlayProvider(mMapView);
        }
        return mBuddyBeaconsMapOverlayProvider;
    }

    public SelectedObjectMapOverlayProvider getSelectedObjectMapOverlayProvider() {
        if (mSelectedObjectMapOverlayProvider == null) {
            mSelectedObjectMapOverlayProvider = new SelectedObjectMapOverlayProvider(mMapView);
        }
        return mSelectedObjectMapOverlayProvider;
    }

    public FollowingObjectMapOverlayProvider getFollowingObjectMapOverlayProvider() {
        if (mFollowingObjectMapOverlayProvider == null) {
            mFollowingObjectMapOverlayProvider = new FollowingObjectMapOverlayProvider(mMapView);
        }
        return mFollowingObjectMapOverlayProvider;
    }

    public NavigationHintsMapOverlayProvider getNavigationHintsMapOverlayProvider() {
        if (mNavigationHintsMapOverlayProvider == null) {
            mNavigationHintsMapOverlayProvider = new NavigationHintsMapOverlayProvider(mMapView);
        }
        return mNavigationHintsMapOverlayProvider;
    }

    public LabelsMapOverlayProvider getLabelsMapOverlayProvider() {
        if (mLabelsMapOverlayProvider == null) {
            mLabelsMapOverlayProvider = new LabelsMapOverlayProvider(mMapView);
        }
        return mLabelsMapOverlayProvider;
    }

    /**
     * Writes the intent extras that handleIntent reads. Each method returns the same intent, so
     * calls can be chained.
     */
    public static class IntentBuilder {
        public static Intent showBounds(Intent intent, VRRectangle r) {
            VRCoordinateRect coordinateRect = new VRCoordinateRect(r, MapSettings.getInstance().getCountry());
            return showBounds(intent, coordinateRect);
        }

        /**
         * All four edges are always written, which satisfies the all-four check in handleIntent.
         */
        public static Intent showBounds(Intent intent, VRCoordinateRect coordinateRect) {
            intent.putExtra("map_bounds_Bottom", coordinateRect.getSouthLatitude());
            intent.putExtra("map_bounds_Top", coordinateRect.getNorthLatitude());
            intent.putExtra("map_bounds_Left", coordinateRect.getWestLongitude());
            intent.putExtra("map_bounds_Right", coordinateRect.getEastLongitude());
            return intent;
        }

        /**
         * Objects without a base object id leave the intent unchanged, so no navigation is
         * requested for them.
         */
        public static Intent navigateTo(Intent intent, VRBaseObject baseObject) {
            if (baseObject.getBaseObjectId() != null) {
                intent.putExtra("map_navigate_baseobjectid", baseObject.getBaseObjectId());
            }
            return intent;
        }

        /**
         * Starts navigating along the route with this POI id.
         */
        public static Intent navigateAlongRoute(Intent intent, int routeId) {
            intent.putExtra("map_navigate_route", routeId);
            return intent;
        }

        public static Intent selectRoute(Intent intent, int routeId) {
            intent.putExtra("map_show_route", routeId);
            return intent;
        }

        /**
         * Routes are selected through their POI id and the map_show_route extra. Other objects use
         * their base object id, or add nothing when that id is null.
         */
        public static Intent select(Intent intent, VRBaseObject baseObject) {
            if (baseObject instanceof VRRoute) {
                selectRoute(intent, baseObject.getPOIID());
            } else {
                if (baseObject.getBaseObjectId() != null) {
                    select(intent, baseObject.getBaseObjectId());
                }
            }
            return intent;
        }

        public static Intent select(Intent intent, String baseObjectId) {
            intent.putExtra("map_show_object_by_base_object_id", baseObjectId);
            return intent;
        }

        /**
         * handleIntent never reads the map_AutoScale extra.
         */
        public static Intent autoScaleToBounds(Intent intent, boolean isAutoZoom) {
            intent.putExtra("map_AutoScale", isAutoZoom);
            return intent;
        }

        /**
         * Pass -1 to have handleIntent switch to the most recently used online map, or to the
         * default online source when there is none.
         */
        public static Intent switchToOnline(Intent intent, int onlineLayerMapId) {
            intent.putExtra("map_switch_to_online", onlineLayerMapId);
            return intent;
        }

        /**
         * useCurrentIfInBounds keeps the current visible area when it overlaps the map, and
         * pickBestAtCentre lets a better map of the same country for the visible centre replace
         * the named file.
         */
        public static Intent switchToPremium(Intent intent, String filename, boolean useCurrentIfInBounds, boolean pickBestAtCentre) {
            intent.putExtra("map_switch_to_premium", filename);
            intent.putExtra("map_keep_current_zoom_if_in_bounds", useCurrentIfInBounds);
            intent.putExtra("map_switch_to_premium_pick_better", pickBestAtCentre);
            return intent;
        }

        /**
         * handleIntent applies this value only when it is zero or more.
         */
        public static Intent setScale(Intent intent, float scale) {
            intent.putExtra("map_scale_zoom", scale);
            return intent;
        }

    }

}
