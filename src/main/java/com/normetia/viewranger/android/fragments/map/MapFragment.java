/*
 * Shows a map screen on a wearable, centred on the device's recent location, and keeps it in step
 * with navigation and rotary input. When tethered, updateContent requests map details from the
 * connected device for an area around the recent coordinate and caches the reply in a JSON file.
 * When untethered, it reads the details persisted for the current route. If a source yields
 * nothing it falls back to that cache, then to built-in default details. setMapDetails and
 * setupMap build the tile provider, overlays and zoom limits. updateContent, setMapDetails and the
 * rotary handlers use the map view without a null check, and it is only assigned in getNormalView,
 * so that view must exist before they run.
 */
package com.normetia.viewranger.android.fragments.map;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import androidx.core.util.Pair;
import android.support.wearable.input.RotaryEncoder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.normetia.viewranger.JsonSerialization;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoubleRectangle;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.fragments.ScreenDataStatus;
import com.normetia.viewranger.android.fragments.VRAbstractMainWearableFragment;
import com.normetia.viewranger.android.fragments.map.overlay.BearingPointOverlay;
import com.normetia.viewranger.android.fragments.map.overlay.GPSOverlay;
import com.normetia.viewranger.android.fragments.map.overlay.RouteOverlay;
import com.normetia.viewranger.android.model.MapFragmentModel;
import com.normetia.viewranger.android.navigator.IWearNavigator;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;
import com.normetia.viewranger.android.route_storage.PersistedMap;
import com.normetia.viewranger.android.utils.UserConfig;
import com.normetia.viewranger.location.LocationProvider;
import com.normetia.viewranger.location.VRGpsCoordinate;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.MapView;
import com.normetia.viewranger.map.SimpleOverlayProvider;
import com.normetia.viewranger.mapobjects.MapObject;
import com.normetia.viewranger.navigation.INavigator;
import com.normetia.viewranger.utilsandroid.VRLogger;
import com.normetia.viewranger.wearcommunication.requests.map.MapDetails;
import com.normetia.viewranger.wearcommunication.requests.map.MapDetailsRequest;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class MapFragment extends VRAbstractMainWearableFragment {

    /**
     * Assigned only when the normal view is inflated; its MapDrawer is replaced by each setupMap
     * call.
     */
    private MapView map;
    private BearingPointOverlay mBearingPointOverlay;
    private GPSOverlay mGpsOverlay;
    private MapFragmentModel mModel = MapFragmentModel.getInstance();
    private RouteOverlay mRouteOverlay = null;
    private View mWaitingGPSLayout;
    /**
     * Details currently drawn; compared by id in setMapDetails so that the same map is not
     * rebuilt.
     */
    private MapDetails mMapDetails = null;
    /**
     * Model map id last requested, or the marker "cached" when the details came from the cache
     * file; isMapChangeRequired compares it with the model's id.
     */
    private String mCurrentMapId = null;
    /**
     * Route id whose persisted map is shown when untethered; null after tethered or cached loads,
     * which forces a new request once untethered.
     */
    private String mMapForUntetheredRouteId = null;
    private View mNormalView;
    /**
     * Time of the last successful tethered reply; starting at 0 makes the first tethered check
     * exceed the refresh interval.
     */
    private long lastMapUpdate = 0;

    /**
     * Attaches an empty argument bundle.
     */
    public static MapFragment newInstance() {
        Bundle args = new Bundle();
        MapFragment self = new MapFragment();
        self.setArguments(args);
        return self;
    }

    /**
     * Inflates the view once and reuses it until onDestroy clears it. Focus is requested on every
     * call so that the view keeps receiving key and rotary events. lockedScale is reset to the
     * current draw scale as the base for rotary scaling.
     */
    @Override
    protected View getNormalView() {
        if (mNormalView == null) {
            mNormalView = LayoutInflater.from(mMainView.getContext())
                    .inflate(R.layout.frag_map_normal_view, mMainView, false);

            mWaitingGPSLayout = mNormalView.findViewById(R.id.android_wear_map_waiting_layout);
            map = (MapView) mNormalView.findViewById(R.id.android_wear_mapview);
            map.setClickable(false);

            // rotary input
            mNormalView.setOnKeyListener(new View.OnKeyListener() {
                // Returning false leaves every key event unconsumed.
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return false;
                }
            });
            mNormalView.setFocusableInTouchMode(true);
            mNormalView.requestFocus();
        }
        mNormalView.requestFocus();

        map.setBackgroundColor(getResources().getColor(R.color.app_transparent_black_opaque));
        lockedScale = map.getDrawScale();
        return mNormalView;
    }

    /**
     * Returns null, so no separate ambient layout is provided.
     */
    @Override
    protected View getAmbientView() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requests focus on the root view so that input reaches this screen once it is created.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        v.requestFocus();
        return v;
    }

    /**
     * Single subject shared by every subscriber of getRotaryInputObservable; the two rotary
     * streams in mDataStatus both subscribe to it.
     */
    PublishSubject<Float> mRotaryInputSubject = PublishSubject.create();

    /**
     * Each subscription installs a generic motion listener on the view, replacing any earlier one.
     * On unsubscribe the listener is removed only when no observers remain, so one subscription
     * ending does not cut off the other.
     */
    public Observable<Float> getRotaryInputObservable(final View view) {
        return mRotaryInputSubject.doOnSubscribe(new Action0() {
            @Override
            public void call() {

                View.OnGenericMotionListener onGenericListener = new View.OnGenericMotionListener() {
                    @Override
                    public boolean onGenericMotion(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_SCROLL &&
                                RotaryEncoder.isFromRotaryEncoder(event)) {
                            // Inverts the axis value and scales it for the context; for example an
                            // axis value of 0.5 with a factor of 40 emits -20.
                            float delta = -RotaryEncoder.getRotaryAxisValue(event) * RotaryEncoder.getScaledScrollFactor(getContext());
                            mRotaryInputSubject.onNext(delta);
                            // Consumes rotary scroll events; every other motion event is left for
                            // other handlers.
                            return true;
                        }
                        return false;
                    }
                };
                view.setOnGenericMotionListener(onGenericListener);
            }
        }).doOnUnsubscribe(new Action0() {
            @Override
            public void call() {
                if (!mRotaryInputSubject.hasObservers()) {
                    view.setOnGenericMotionListener(null);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Clearing the cached view makes the next getNormalView inflate and wire a fresh one.
        super.onDestroy();
        // btw we dont release overlays/tile provider... maybe to-do
        mNormalView = null;
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
    }

    /**
     * Runs on each update trigger. It refetches map details when isMapChangeRequired says so, then
     * refreshes the route overlay and recentres on the recent location. Nothing happens in ambient
     * state.
     */
    @Override
    protected void updateContent() {
        if (isAmbientState()) {
            // no update of content for map in ambient !
            return;
        }

        if (isMapChangeRequired()) {
            VRLogger.logw("WMM", "map change required");

            // With no map id yet, shows the cached details at once so that something is drawn
            // while the request is pending.
            if (mCurrentMapId == null) {
                VRLogger.logw("WMM", "map id is null, try cache");

                MapDetails cached = loadCachedMapDetails();
                if (cached != null) {
                    VRLogger.logw("WMM", "map loaded from cache");
                    mCurrentMapId = "cached";
                    setMapDetails(cached);

                }
            }
            // Stored before the reply arrives, so later updates with the same model id do not send
            // a duplicate request until the tethered interval expires.
            mCurrentMapId = mModel.getMapId();

            VRLogger.logw("WMM", "map id to load " + mCurrentMapId);
            // Results are observed on the main thread because setMapDetails changes views.
            getMapDetails().observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Pair<MapDetails, String>>() {
                        @Override
                        public void call(Pair<MapDetails, String> mapdetailsPair) {
                            // getMapDetails replaces empty results with defaults; this null check
                            // is a further guard before falling back to the cache.
                            MapDetails details = mapdetailsPair != null ? mapdetailsPair.first : null;

                            if (details == null) {

                                // no good map received, immediately fallback to cache
                                details = loadCachedMapDetails();
                                if (details == null) {
                                    // no cached version either... really have to give up then.

                                    return;
                                }
                                mCurrentMapId = "cached";

                            }
                            setMapDetails(details);
                            // Untethered pairs carry the route id, tethered ones carry null, which
                            // feeds the route check in isMapChangeRequired.
                            mMapForUntetheredRouteId = mapdetailsPair != null ? mapdetailsPair.second : null;
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {

                            // On a failed request the cached details are shown instead. If no
                            // cache exists the current map stays as it is.
                            MapDetails cached = loadCachedMapDetails();
                            if (cached != null) {
                                setMapDetails(cached);
                                mMapForUntetheredRouteId = null;
                                mCurrentMapId = "cached";
                            }
                        }
                    });
        }

        IWearNavigator navigator = WearNavigatorProvider.getInstance().getNavigator();

        // Refreshes the route overlay only when its route state disagrees with the navigator, for
        // example when navigation has started but no route is drawn yet.
        if (mRouteOverlay != null) {
            mRouteOverlay.setSimpleRendering(false);
            if (mRouteOverlay.hasRoute() != navigator.isNavigating()) {
                mRouteOverlay.refresh();
            }
        }

        // Uses only a location from the last 20000 ms; a null result leaves the map centre
        // unchanged.
        Location location = LocationProvider.getInstance(getContext()).getRecentLocation(20000L);
        updateMapLocation(location);
        map.refresh(false);
    }

    /**
     * Rebuilds the drawer only when the details' id differs from the shown one. Tile steps, the
     * route id, zoom limits and the position are applied on every call.
     */
    private void setMapDetails(MapDetails details) {
        VRLogger.logw("WMM", "setMapDetails " + details);
        if (details != null && (mMapDetails == null || !mMapDetails.id.equals(details.id))) {
            mMapDetails = details;
            setupMap(details);
        }
        // The casts rely on setupMap having installed an AsyncTileProvider as the drawer's tile
        // provider.
        if (details != null && map != null && map.getMapDrawer() != null) {
            AsyncTileProvider tileProvider = (AsyncTileProvider) map.getMapDrawer().getTileProvider();
            ((AsyncTileProvider) map.getMapDrawer().getTileProvider()).setInnerStep(details.innerStep);
            ((AsyncTileProvider) map.getMapDrawer().getTileProvider()).setOuterStep(details.outerStep);

            IWearNavigator navigator = WearNavigatorProvider.getInstance().getNavigator();

            if (navigator.isNavigating()) {
                tileProvider.setRouteId(navigator.getNavigationObject().getMapObjectId());
            } else {
                tileProvider.setRouteId(null);
            }

            // Caps the outer zoom from the outer step's zoom. With a step zoom of 16, type 0 gives
            // 8, type 2 gives 24, and any other type gives 16.
            int outerStepZoom = tileProvider.getZoomForStep(details.outerStep);
            if (details.type == 0) {
                map.setMaxOuterZoom(outerStepZoom / 2);
            } else if (details.type == 2) {
                map.setMaxOuterZoom((int) (1.5f * outerStepZoom));
            } else {
                map.setMaxOuterZoom(outerStepZoom);
            }

            int innerZoom = tileProvider.getZoomForStep(details.innerStep);
            // Raises the zoom to at least the inner step's zoom; for example zoom 4 with an inner
            // zoom of 8 becomes 8, while zoom 10 stays.
            if (map.getZoom() < innerZoom) {
                map.setZoom(innerZoom);
            }
        } else {
            VRLogger.logw("WMM", "error setting map details somehow");
        }
        Location location = LocationProvider.getInstance(getContext()).getRecentLocation(20000L);
        updateMapLocation(location);

        // Tiles are enabled even when the details could not be applied.
        map.setMapTilesEnabled(true);
    }

    /**
     * Builds a single stream of details paired with the untethered route id. When tethered with no
     * recent coordinate it starts from Observable.just(null), which the final map turns into the
     * defaults.
     */
    private Observable<Pair<MapDetails, String>> getMapDetails() {

        Observable<Pair<MapDetails, String>> mapDetailsObs = Observable.just(null);

        // Untethered: looks up the map persisted for the route that the navigator is following.
        if (!WearNavigatorProvider.getInstance().isTethered()) {
            // when untethered, use the map stored for the current route

            final String routeId = ((MapObject) WearNavigatorProvider.getInstance().getNavigator().getNavigationObject()).getMapObjectId();
            mapDetailsObs = PersistedMap.getMapForRoute(routeId).map(new Func1<MapDetails, Pair<MapDetails, String>>() {
                @Override
                public Pair<MapDetails, String> call(MapDetails mapDetails) {
                    return new Pair<>(mapDetails, routeId);
                }
            });

        } else {

            // Needs a coordinate from the last 60000 ms; the requested area is a rectangle of
            // radius 1000 around it.
            VRGpsCoordinate coord = LocationProvider.getInstance(getContext()).getRecentCoordinate(60000L);
            if (coord != null) {
                VRLogger.logw("WMM", "getMapDetails request map for bounds");

                VRCoordinateRect coordinateRect = VRCoordinateRect.fromCenterAndRadius(coord, 1000);
                final MapDetailsRequest request = new MapDetailsRequest(coordinateRect);
                // The request is sent now, and its reply is delivered through
                // request.getObservable() below.
                VRApplication.getApp().getRequestHandler().sendRequest(request);

                mapDetailsObs = request.getObservable().map(new Func1<MapDetails, Pair<MapDetails, String>>() {
                    @Override
                    public Pair<MapDetails, String> call(MapDetails mapDetails) {
                        // A reply with details stamps lastMapUpdate and writes the cache file; an
                        // empty reply maps to null and ends up as the defaults.
                        if (mapDetails != null) {
                            lastMapUpdate = System.currentTimeMillis();
                            VRLogger.logw("WMM", "getMapDetails got map, cache it");
                            cacheMapDetails(mapDetails);
                            return new Pair<MapDetails, String>(mapDetails, null);
                        }
                        return null;
                    }
                });
            } else {
                VRLogger.logw("WMM", "getMapDetails no position!");
            }
        }


        // Ensures subscribers always get a pair with details: a null pair or null details become
        // fixed default details with no route id.
        return mapDetailsObs.map(new Func1<Pair<MapDetails, String>, Pair<MapDetails, String>>() {
            @Override
            public Pair<MapDetails, String> call(Pair<MapDetails, String> mapDetailsPair) {
                if (mapDetailsPair == null || mapDetailsPair.first == null) {
                    VRLogger.logw("WMM", "no map available fallback to OST");
                    return new Pair<>(new MapDetails(85, 256, 18, 3), null);
                }
                return mapDetailsPair;
            }
        });
    }

    /**
     * Writes the details as Gson JSON to tetheredMap.json in the app files directory; a write
     * failure is printed and otherwise ignored.
     */
    private void cacheMapDetails(MapDetails details) {
        try {
            FileUtils.write(new File(VRApplication.getAppContext().getFilesDir(), "tetheredMap.json"),
                    JsonSerialization.getGson().toJson(details));
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing or cannot be read or parsed, so callers treat failures
     * like an absent cache.
     */
    private MapDetails loadCachedMapDetails() {
        try {
            File cachedFile = new File(VRApplication.getAppContext().getFilesDir(), "tetheredMap.json");
            if (!cachedFile.exists()) {
                return null;
            }
            String fileText = FileUtils.readFileToString(cachedFile);
            MapDetails cached = JsonSerialization.getGson().fromJson(fileText, MapDetails.class);

            return cached;
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return null;
    }

    /**
     * Checks in order: no details at all; untethered route mismatch; then, when tethered, the
     * 180000 ms (three minute) refresh interval or a changed model map id.
     */
    private boolean isMapChangeRequired() {

        // we dont have any map...
        if (mMapDetails == null) {
            return true;
        }

        if (!WearNavigatorProvider.getInstance().isTethered()) {
            // in case of untethered wear, we request again only if we have no map for the current route or the route changed
            String routeId = ((MapObject) WearNavigatorProvider.getInstance().getNavigator().getNavigationObject()).getMapObjectId();
            return (mMapForUntetheredRouteId == null ||
                    !mMapForUntetheredRouteId.equals(routeId));
        } else {

            if (System.currentTimeMillis() - lastMapUpdate > 180000) {
                // we have to give the server once in a while opportunity to "update" our map version
                return true;
            }
            return (mCurrentMapId == null ||
                    !mCurrentMapId.equals(mModel.getMapId()));
        }
    }

    /**
     * Feeds a location to the GPS and bearing overlays and recentres the map; a null location does
     * nothing.
     */
    private void updateMapLocation(Location location) {

        if (location == null) {
            return;
        }

        VRGpsCoordinate coord = new VRGpsCoordinate(location);

        if (mGpsOverlay != null) {
            mGpsOverlay.setLocation(location);
            mGpsOverlay.setPosition(coord);
            mGpsOverlay.enable(!isAmbientState());
        }

        // The bearing overlay exists only in debug UI; it points at the navigator's bearing
        // coordinate while navigating and is cleared otherwise.
        if (mBearingPointOverlay != null) {
            INavigator navigator = WearNavigatorProvider.getInstance().getNavigator();
            if (navigator != null && navigator.isNavigating()) {
                mBearingPointOverlay.setPosition(navigator.getBearingCoordinate());
            } else {
                mBearingPointOverlay.setPosition(null);
            }
        }

        if (map != null) {

            // getAccuracy is in metres, so 10e3 means 10 km. A location with no accuracy value
            // also reveals the map.
            if (!location.hasAccuracy() ||
                    location.getAccuracy() < 10e3) {
                // with a really bad location the map is not revealed
                this.showMap();
            }

            map.setCenterCoordinate(coord);
        }
    }

    /**
     * Picks the tile provider by type: 1 online, 2 hybrid, 0 local. An unknown type returns early
     * and keeps the previous drawer.
     */
    private void setupMap(MapDetails map) {
        SimpleOverlayProvider provider = setupOverlay();

        VRLogger.logw("WMM", "setupMap " + map);
        AsyncTileProvider tileProvider = null;
        if (map.type == 1) {
            tileProvider = new AsyncOnlineTileProvider(map);
        } else if (map.type == 2) {
            tileProvider = new AsyncHybridTileProvider(map);
        } else if (map.type == 0) {
            tileProvider = new AsyncLocalTileProvider(map);
        } else {
            VRLogger.logw("WMM", "error setting up map somehow");
            return;
        }

        MapDrawer mapDrawer = new MapDrawer(tileProvider, provider, 200, null);

        // retain covered bounds
        VRDoubleRectangle bounds = null;
        // Captures the visible bounds before the drawer is replaced, then moves the new drawer to
        // them, so a map change keeps the same viewport.
        if (this.map.getMapDrawer() != null) {
            bounds = this.map.getViewBounds();
        }

        this.map.setMapDrawer(mapDrawer);

        if (bounds != null) {
            VRCoordinateRect boundsRect = new VRCoordinateRect(bounds);
            this.map.moveToBounds(boundsRect);
            showMap();
        }

        this.map.setClickable(true);
        this.map.refresh(false);
        if (mNormalView != null) {
            mNormalView.requestFocus();
        }
    }

    private void showMap() {
        if (mWaitingGPSLayout == null || map == null) {
            return;
        }
        mWaitingGPSLayout.setVisibility(View.GONE);
        map.setVisibility(View.VISIBLE);
    }

    /**
     * Creates new route, GPS and optional bearing overlays on each call and replaces the fields,
     * so the overlay updates elsewhere reach the drawer now in use.
     */
    private SimpleOverlayProvider setupOverlay() {
        SimpleOverlayProvider overlayProvider = new SimpleOverlayProvider();
        mRouteOverlay = new RouteOverlay();
        mGpsOverlay = new GPSOverlay(null);

        if (UserConfig.getDebugUi()) {
            mBearingPointOverlay = new BearingPointOverlay();
            overlayProvider.addOverlay(mBearingPointOverlay);
        }

        overlayProvider.addOverlay(mRouteOverlay);
        overlayProvider.addOverlay(mGpsOverlay);
        return overlayProvider;
    }

    /**
     * On devices whose manufacturer string matches, key codes 265 and 266 on key down halve or
     * double the zoom. It always returns false.
     */
    public boolean onKeydown(int keyCode, KeyEvent event) {

        if (Build.MANUFACTURER.equals("CASIO")) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == 265) {
                map.setZoom(map.getZoom() / 2);
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == 266) {
                map.setZoom(map.getZoom() * 2);
            }
        }
        // no need for the device to pass this to another fragment
        return false;
    }

    /**
     * Last sampled rotary delta. It is not reset when the scale is committed, so the next
     * gesture's first step is compared with the previous gesture's last delta.
     */
    private float prevSpan;
    /**
     * Cumulative scale multiplier for the current gesture, kept within 0.1 to 5.
     */
    private float factor = 1.0f;
    /**
     * Draw scale at the start of a gesture; the live scale is lockedScale times factor.
     */
    private float lockedScale = 0;

    @Override
    public ScreenDataStatus getDataStatus() {
        return mDataStatus;
    }

    /**
     * Describes how often this screen's data updates and which events trigger an update.
     */
    ScreenDataStatus mDataStatus = new ScreenDataStatus() {
        @Override
        public long getValidTime() {
            return MapFragmentModel.getInstance().getValidTime();
        }

        @Override
        public long getTetheredModelUpdateFrequency() {
            // 60000 / 3 gives a 20000 ms tethered model update period.
            return 60000 / 3;
        }

        @Override
        public long getAmbientValidTime() {
            return -1;
        }

        @Override
        public long getUpdateTimestamp() {
            // Untethered data is local, so it is always reported as current.
            if (WearNavigatorProvider.getInstance().isTethered()) {
                return MapFragmentModel.getInstance().getReceiveTime();
            } else {
                return System.currentTimeMillis();
            }
        }

        @Override
        public String[] getTetheredModelIds() {
            return new String[]{MapFragmentModel.getInstance().getModelId()};
        }


        @Override
        public Observable<Object> getUpdateObservable() {
            // Model updates, navigator status changes and the implicit streams below each trigger
            // an update.
            return MapFragmentModel.getInstance().getUpdateObservable().mergeWith(WearNavigatorProvider.getInstance().getStatusChangedObservable()).
                    mergeWith(getImplicitUpdatesObservable());
        }

        @Override
        public Observable<Object> getUpdateObservableAmbient() {
            return null;
        }

        @Override
        public long getUpdateScreenFrequency() {
            return -1;
        }

        @Override
        public String getNoDataMessage() {
            return VRApplication.getAppContext().getString(com.normetia.viewranger.utilsandroid.R.string.android_wear_map_waiting_data);
        }

        // ignoreElements drops every item, so these streams act only through the side effects in
        // their map functions.
        private Observable<Object> getImplicitUpdatesObservable() {
            /* these events bring implicit updates not synchronized using ordinary mechanism
             * rotary input, location recepption, navigation start etc.

             */

            // refresh the map canvas when significant location recepption occurs
            Observable<Object> locationObservable =
                    LocationProvider.getInstance(getContext()).getLocationObservable(5000).map(new Func1<Location, Object>() {
                        @Override
                        public Object call(Location location) {
                            // Each location emitted at the 5000 argument moves the overlays and
                            // the map centre.
                            updateMapLocation(location);
                            return location;
                        }
                    });

            Observable<Object> navModulatedObservable =
                    WearNavigatorProvider.getInstance().getStatusChangedObservable().debounce(1000,
                            TimeUnit.MILLISECONDS).map(new Func1<Void, Object>() {
                        @Override
                        public Object call(Void aVoid) {
                            // Status changes are debounced by 1000 ms, so a burst of changes
                            // causes a single route overlay refresh and redraw.
                            if (mRouteOverlay != null) {
                                mRouteOverlay.refresh();
                            }
                            if (map != null) {
                                map.postInvalidate();
                            }
                            return aVoid;
                        }
                    });

            Observable<Object> rotaryInputObservable =
                    getRotaryInputObservable(mNormalView)
                            .sample(50, TimeUnit.MILLISECONDS).map(new Func1<Float, Object>() {
                        @Override
                        public Object call(Float f) {
                            // Rotary deltas are sampled every 50 ms. The step size is half the
                            // relative change from the previous delta. For example, with prevSpan
                            // -20 and f -30 it gives 0.5 * |1 - 1.5| = 0.25, and because f is
                            // negative the multiplier is 0.75. The first delta, with prevSpan 0,
                            // gives a multiplier of exactly 1.
                            float val = prevSpan == 0 ? 0 : 0.5f * Math.abs((1 - f / prevSpan));

                            // scale up or down depending on the rotation direction
                            if (f > 0) {
                                val = 1 + val;
                            } else {
                                val = 1 - val;
                            }

                            factor *= val;

                            // The clamp keeps a long rotation from scaling the drawing below 0.1
                            // or above 5 times the base.
                            factor = Math.max(0.1f, Math.min(factor, 5f));

                            prevSpan = f;

                            float newScale = lockedScale * factor;
                            map.setDrawScale(newScale);
                            map.postInvalidate();
                            return null;
                        }
                    });

            Observable<Object> rotaryInputObservable2 = getRotaryInputObservable(mNormalView)
                    .debounce(100, TimeUnit.MILLISECONDS).map(new Func1<Float, Object>() {
                        @Override
                        public Object call(Float f) {
                            // Fires once rotation has paused for 100 ms. It resets factor, makes
                            // the current draw scale the new base and reapplies the zoom, which
                            // commits the gesture.
                            factor = 1.0f;
                            lockedScale = map.getDrawScale();
                            map.setZoom(map.getZoom());
                            return null;
                        }
                    });

            // Both rotary streams subscribe to the same subject, so its listener stays installed
            // until both unsubscribe.
            return navModulatedObservable.mergeWith(locationObservable).
                    mergeWith(rotaryInputObservable).
                    mergeWith(rotaryInputObservable2).ignoreElements();
        }
    };
}
