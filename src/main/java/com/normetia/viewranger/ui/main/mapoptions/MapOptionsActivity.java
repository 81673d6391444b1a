/*
 * Runs the map options screen: a grid of recently used or suggested maps, a card for getting more
 * tiles or saving the current map offline, a toggle for map overlays and a button for the full
 * maps list. Intent extras pick one of two modes: normal use, or choosing a map for offline
 * download, which fills the grid from a different data set and hides the overlay row. Each list or
 * card is built from RxJava observables, combined off the UI thread and applied on the main
 * thread; most subscriptions are kept in one set and released in onDestroy. A tap on a map either
 * returns an id to the caller, switches the main map through a MainActivity intent, or leads to a
 * paywall or subscription prompt.
 */
package com.normetia.viewranger.ui.main.mapoptions;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VROnlineMapPart;
import com.normetia.viewranger.map_new.MapHistory;
import com.normetia.viewranger.map_new.data.MapModel;
import com.normetia.viewranger.map_new.data.MapsModel;
import com.normetia.viewranger.map_new.mapinfo.MapInfo;
import com.normetia.viewranger.map_new.mapinfo.MapOptions;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.network.api.models.PromoPanelApiModel;
import com.normetia.viewranger.network.api.models.subscriptions.SubscriptionModel;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.areaselect.AreaSelectActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.tabs.map.MapTabFragment;
import com.normetia.viewranger.ui.maps.MapsActivity;
import com.normetia.viewranger.ui.promo_panel.PromoPanelDialog;
import com.normetia.viewranger.ui.subscription_prompt.MapPromptOptionsManager;
import com.normetia.viewranger.ui.subscription_prompt.OtherCountriesNoSubActivity;
import com.normetia.viewranger.ui.subscription_prompt.SubscriptionActivity;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.functions.Func3;

public class MapOptionsActivity extends BaseActivity {
    /**
     * Shared map view from a static accessor; it may be null, in which case the centre comes only
     * from the intent, getDetailsAboutCurrentMap does nothing and the overlay toggle only saves
     * the setting.
     */
    private VRMapView mMainmap;
    private TextView mGetMoreTilesTitle;
    private TextView mGetMoreTilesSubtitle;
    private View mGetMoreTilesSpacer;
    private View mGetMoreTiles;
    private Button mMoreMaps;
    /**
     * Taken from the "mapCenter" extra, or else from the main map's centre; stays null when
     * neither is available.
     */
    private VRCoordinate mMapCenterCoordinate;
    /**
     * Written inside getDetailsAboutCurrentMap's flatMap and read by its callback,
     * updateGetMoreTiles and offlineAreaClicked; it stays null until that lookup emits, and in
     * offline-download mode it is never set.
     */
    private MapInfo mCurrentMap;
    /**
     * Selects the grid's data source in loadMapRecycleView, hides the overlay row, is passed to
     * the adapter and makes map picks finish this screen.
     */
    private boolean forOfflineDownload = false;
    /**
     * When true, tapping an online map finishes with RESULT_OK and its id instead of opening
     * MainActivity.
     */
    private boolean mReturnAsActivityResult = false;
    private RecentlyUsedMapsAdapter mRecentlyUsedMapsAdapter;
    private GridLayoutManager mLayoutManager;
    /**
     * Starts at -1 and is set by showMapPromptScreen; it is a field so that the later subscription
     * callbacks read the country that was last chosen.
     */
    private int countryCode = -1;
    /**
     * Chosen in onCreate from the intent and mode; only the offline-download branch of
     * loadMapRecycleView subscribes to it.
     */
    private Observable<MapInfo> mCurrentMapObservable = null;
    /**
     * Each subscription in this set that is still active is unsubscribed in onDestroy, which stops
     * late emissions from touching views of a destroyed screen.
     */
    private Set<Subscription> mSubscriptions = new HashSet<>();
    private UrlImageView mGetMoreTilesIcon;

    /**
     * No extras, so the screen opens in normal mode, takes its centre from the main map and finds
     * the current map through the map controller.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, MapOptionsActivity.class);
    }

    /**
     * The centre is stored as a Serializable extra and read back with getSerializableExtra;
     * without "currentOnlineMap" the current map is looked up by mode.
     */
    public static Intent createIntent(Context context, boolean forOfflineDownload, boolean returnAsActivityResult, VRCoordinate mapCenterCoordinate) {
        Intent intent = new Intent(context, MapOptionsActivity.class);
        intent.putExtra("forOfflineDownload", forOfflineDownload);
        intent.putExtra("returnAsActivityResult", returnAsActivityResult);
        intent.putExtra("mapCenter", mapCenterCoordinate);

        return intent;
    }

    /**
     * Adds "currentOnlineMap", which onCreate prefers over both map controller lookups when it
     * picks the current map.
     */
    public static Intent createIntent(Context context, boolean forOfflineDownload, boolean returnAsActivityResult, VRCoordinate mapCenterCoordinate, int currentMapId) {
        Intent intent = new Intent(context, MapOptionsActivity.class);
        intent.putExtra("forOfflineDownload", forOfflineDownload);
        intent.putExtra("returnAsActivityResult", returnAsActivityResult);
        intent.putExtra("mapCenter", mapCenterCoordinate);
        intent.putExtra("currentOnlineMap", currentMapId);

        return intent;
    }

    /**
     * Reads the extras before building the views, because forOfflineDownload goes into the adapter
     * and decides which rows are shown. The layout manager must exist before applyConfiguration
     * can set its span count, and loadMapRecycleView runs last so that its subscriptions find the
     * adapter and button ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map_options);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getString(R.string.map_options_title));
        }

        mMainmap = VRMapView.getVRMapView();

        // Without the extra the field keeps its default of false.
        if(getIntent().hasExtra("forOfflineDownload"))
            forOfflineDownload = getIntent().getBooleanExtra("forOfflineDownload", false);

        mReturnAsActivityResult = getIntent().getBooleanExtra("returnAsActivityResult", false);

        // The centre from the intent wins; the main map's centre is only the fallback.
        if(getIntent().hasExtra("mapCenter")) {
            mMapCenterCoordinate = (VRCoordinate) getIntent().getSerializableExtra("mapCenter");
        } else if(mMainmap != null){
            mMapCenterCoordinate = mMainmap.getCenterCoordinate();
        }

        // The order of precedence is an explicit online map id, then the map selected for
        // downloading around the centre, then the current map at the centre; the -1 default is
        // never used because hasExtra has already been checked.
        if (getIntent().hasExtra("currentOnlineMap")) {
            mCurrentMapObservable = OnlineMaps.getOnlineMap(getIntent().getIntExtra("currentOnlineMap", -1))
                    .cast(MapInfo.class);
        } else if (forOfflineDownload) {
            mCurrentMapObservable = VRApplication.getApp().getMapController().getMapSelectedForDownloading(mMapCenterCoordinate);
        } else {
            mCurrentMapObservable = VRApplication.getApp().getMapController().getCurentMap(mMapCenterCoordinate, true, false);
        }
        mGetMoreTiles = findViewById(R.id.more_tiles_view);
        mGetMoreTilesIcon = findViewById(R.id.more_tiles_logo);
        mGetMoreTilesTitle = findViewById(R.id.more_tiles_title);
        mGetMoreTilesSubtitle = findViewById(R.id.more_tiles_subtitle);
        // A plain green drawable fills the icon until getDetailsAboutCurrentMap or
        // updateGetMoreTiles loads an image URL into it.
        mGetMoreTilesIcon.setImageDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.greenPlaceholder)));
        // The card's action depends on mCurrentMap, so it only behaves as intended after
        // getDetailsAboutCurrentMap has emitted.
        mGetMoreTiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offlineAreaClicked();
            }
        });
        mGetMoreTilesSpacer = findViewById(R.id.more_tiles_spacer);
        RecyclerView getRecentMaps = findViewById(R.id.recent_maps);
        getRecentMaps.setNestedScrollingEnabled(false);
        // The adapter reports taps back with the MapInfo; the mode flag is captured so the click
        // handler can finish the screen in offline-download mode.
        mRecentlyUsedMapsAdapter = new RecentlyUsedMapsAdapter(this, new RecentlyUsedMapsAdapter.ItemClickListener() {
            @Override
            public void itemClicked(MapInfo mapInfo) {
                getRecentMapItemClick(MapOptionsActivity.this, mapInfo, forOfflineDownload);
            }
        }, forOfflineDownload);
        getRecentMaps.setAdapter(mRecentlyUsedMapsAdapter);
        // Starts with the span count for the present orientation; applyConfiguration recomputes it
        // later on resume and on configuration changes.
        mLayoutManager = new GridLayoutManager(MapOptionsActivity.this, numberOfColumns());
        getRecentMaps.setLayoutManager(mLayoutManager);
        applyConfiguration();

        mMoreMaps = findViewById(R.id.more_maps_button);
        // Kept hidden until the normal-mode list loads with at least one entry; in
        // offline-download mode it is never shown.
        mMoreMaps.setVisibility(View.GONE);
        mMoreMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreMapsClicked();
            }
        });
        View mapOverlay = findViewById(R.id.map_overlay);
        View mapSpacer = findViewById(R.id.mapoverlaySpacer);

        if (forOfflineDownload) {
            mapOverlay.setVisibility(View.GONE);
            mapSpacer.setVisibility(View.GONE);
        } else {
            mapOverlay.setVisibility(View.VISIBLE);
            mapSpacer.setVisibility(View.VISIBLE);
        }
        // Tapping the row toggles the switch, which fires its listener, so the row and the switch
        // share one path to mapOverlayclicked.
        final SwitchCompat mMapOverlaySwitch = findViewById(R.id.map_overlay_switch);
        mapOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapOverlaySwitch.toggle();
            }
        });
        // The switch shows the inverse of the stored hide-overlay setting.
        mMapOverlaySwitch.setChecked(!UserSettings.getInstance().shouldHideOverlay());
        // The listener ignores isChecked and flips the stored setting, which stays in step because
        // the switch starts from that setting and each change flips it once.
        mMapOverlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mapOverlayclicked();
            }
        });
        // In offline-download mode the tiles card keeps its layout defaults and mCurrentMap stays
        // null.
        if (!forOfflineDownload) {
            getDetailsAboutCurrentMap();
        }
        loadMapRecycleView();
    }

    /**
     * Finds the map at the main map's centre, not at mMapCenterCoordinate, and sets up the tiles
     * card from it. For a premium VRMapPart it asks for layers available around the centre of the
     * part's bounds and shows a premium offer when any are found; for an OnlineMapInfo it offers
     * offline saving when the layer allows it.
     */
    private void getDetailsAboutCurrentMap() {
        if (mMainmap == null) {
            return;
        }
        VRCoordinate coord = mMainmap.getCenterCoordinate();
        mSubscriptions.add(VRApplication.getApp().getMapController().getCurentMap(coord, true, false).
                flatMap(new Func1<MapInfo, Observable<Vector<VRMapSearchItem>>>() {
                    @Override
                    public Observable<Vector<VRMapSearchItem>> call(MapInfo mapInfo) {
                        // Stored here, off the main thread, so the subscriber and the card's click
                        // handler can read the map after this step.
                        mCurrentMap = mapInfo;
                        if (mapInfo!= null && mapInfo instanceof VRMapPart) {
                            VRMapPart mapPart = (VRMapPart) mapInfo;
                            return VRMapSearchController.getAvailableLayersWithDownloadGrid(mapPart.getCountry(), mapPart.getBounds().getCenterPoint(), true, null, true, VRApplication.getApp().getMapController());
                        } else {
                            // Emitting null rather than nothing keeps the subscriber running; for
                            // a map part a null result hides the card.
                            return Observable.just(null);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Vector<VRMapSearchItem>>() {
                    @Override
                    public void call(Vector<VRMapSearchItem> layersCloseToLocation) {
                        // For a premium map part the card is shown only when layers came back, and
                        // its icon is loaded separately by updateGetMoreTiles.
                        if (mCurrentMap != null && mCurrentMap instanceof VRMapPart) {
                            if (layersCloseToLocation == null || forOfflineDownload) {
                                mGetMoreTiles.setVisibility(View.GONE);
                                mGetMoreTilesSpacer.setVisibility(View.GONE);
                            } else {
                                updateGetMoreTiles(true);
                                mGetMoreTilesTitle.setText(getString(R.string.map_options_loadmore_premium));
                                mGetMoreTilesSubtitle.setText(getString(R.string.map_options_loadmore_premium_subtitle));
                                mGetMoreTiles.setVisibility(View.VISIBLE);
                                mGetMoreTilesSpacer.setVisibility(View.VISIBLE);
                            }
                        }
                        // For an online map the card is shown only when the region can be saved
                        // and the map can be drawn; the icon URL is preferred, then the preview,
                        // and with neither the placeholder stays.
                        if (mCurrentMap != null && mCurrentMap instanceof OnlineMapInfo) {
                            if (!forOfflineDownload && ((OnlineMapInfo) mCurrentMap).canSaveRegion() && ((OnlineMapInfo) mCurrentMap).getCanDrawMap()) {
                                mGetMoreTilesTitle.setText(getString(R.string.my_maps_save_for_offline_use_menu_item));
                                mGetMoreTilesSubtitle.setText(getString(R.string.map_options_loadmore_online_subtitle));
                                if (((OnlineMapInfo) mCurrentMap).getIconURL() != null) {
                                    mGetMoreTilesIcon.setImageUrl(((OnlineMapInfo) mCurrentMap).getIconURL());
                                } else if (((OnlineMapInfo) mCurrentMap).getPreview() != null) {
                                    mGetMoreTilesIcon.setImageUrl(((OnlineMapInfo) mCurrentMap).getPreview());
                                }
                                mGetMoreTiles.setVisibility(View.VISIBLE);
                                mGetMoreTilesSpacer.setVisibility(View.VISIBLE);
                            } else {
                                mGetMoreTiles.setVisibility(View.GONE);
                                mGetMoreTilesSpacer.setVisibility(View.GONE);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Errors are only printed, so the card keeps whatever state it had before.
                        throwable.printStackTrace();
                    }
                }));
    }

    /**
     * Loads the map options and looks for a model with layers whose country equals the current map
     * part's country. With isCached true the first layer's icon URL is used and the callback ends;
     * with false the first layer that has a preview is used. getDetailsAboutCurrentMap passes
     * true.
     */
    private void updateGetMoreTiles(boolean isCached) {
        mSubscriptions.add(MapOptions.getMapOptions(false, true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MapsModel>() {
                    @Override
                    public void call(MapsModel mapsModel) {
                        // The options may arrive after the user has left, so nothing is touched
                        // once the activity is finishing.
                        if (isFinishing()) {
                            return;
                        }
                        if (mapsModel != null && mapsModel.getMaps() != null) {
                            List<MapModel> mapModels = mapsModel.getMaps();
                            for (MapModel mapModel : mapModels) {
                                // The cast relies on mCurrentMap being a VRMapPart, which holds on
                                // the premium branch that calls this method; countries are
                                // compared as numbers with ==.
                                if (mapModel.getLayers() != null && mapModel.getLayers().size() > 0 && mapModel.getCountry() ==  ((VRMapPart)mCurrentMap).getCountry()) {
                                    
                                    if (mGetMoreTilesIcon != null && isCached) {
                                        // Clearing the drawable removes the green placeholder
                                        // before the URL image loads.
                                        mGetMoreTilesIcon.setImageDrawable(null);
                                        mGetMoreTilesIcon.setImageUrl(mapModel.getLayers().get(0).getIconURL());
                                        // Returning ends the whole callback, so only the first
                                        // matching model sets the icon.
                                        return;
                                    } else if (mGetMoreTilesIcon != null && !isCached) {

                                        for (OnlineMapInfo info : mapModel.getLayers()) {
                                            if (info.getPreview() != null) {
                                                mGetMoreTilesIcon.setImageDrawable(null);
                                                mGetMoreTilesIcon.setImageUrl(info.getPreview());
                                                // The break leaves only the inner loop; the outer
                                                // loop goes on, so a later matching model can
                                                // replace this preview.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }));
    }

    /**
     * Fills the grid. In offline-download mode it lists the current map, then saveable online maps
     * from history, then every other saveable online map, with no repeated ids. In normal mode it
     * shows up to six history entries, tops them up with promoted layers and may add a promo
     * country card.
     */
    private void loadMapRecycleView() {
        if (forOfflineDownload) {
            // zip waits for one item from each of the three sources and combines them into a
            // single list; if any source fails, the error handler runs and the grid stays empty.
            mSubscriptions.add(Observable.zip(OnlineMaps.getOnlineMaps(false), mCurrentMapObservable, MapHistory.getHistoryForMapOptionsMenu(),
                    new Func3<ArrayList<OnlineMapInfo>, MapInfo, Collection<MapInfo>, ArrayList<MapInfo>>() {
                        @Override
                        public ArrayList<MapInfo> call(ArrayList<OnlineMapInfo> onlineMapInfos, MapInfo currentMapInfo, Collection<MapInfo> mapInfos) {
                            if (isFinishing()) {
                                return null;
                            }
                            ArrayList<MapInfo> models = new ArrayList<>();
                            // The current map always goes first, so the dedupe checks below keep
                            // it at the front.
                            models.add(currentMapInfo);
                            // Only history entries that are online maps, can save a region and can
                            // be drawn are kept, and an id already in the list is skipped.
                            // Example: current "A", history [B, A] gives [A, B].
                            for (MapInfo mapInfo : mapInfos) {
                                if (mapInfo instanceof OnlineMapInfo && ((OnlineMapInfo) mapInfo).canSaveRegion() && ((OnlineMapInfo) mapInfo).getCanDrawMap()) {
                                    boolean allow = true;
                                    for (MapInfo tmpMapInfo : models) {
                                        if (tmpMapInfo.getId().equals(mapInfo.getId())) {
                                            allow = false;
                                            break;
                                        }
                                    }
                                    if (allow) {
                                        models.add(mapInfo);
                                    }

                                }
                            }

                            // Then every other saveable, drawable online map is appended with the
                            // same id check; continuing the example, online maps [A, B, C] give
                            // [A, B, C].
                            for (OnlineMapInfo info : onlineMapInfos) {
                                if (info.canSaveRegion() && info.getCanDrawMap()) {
                                    boolean allow = true;
                                    for (MapInfo tmpMapInfo : models) {
                                        if (tmpMapInfo.getId().equals(info.getId())) {
                                            allow = false;
                                            break;

                                        }
                                    }

                                    if (allow) {
                                        models.add(info);
                                    }
                                }
                            }

                            // move the further maps of country 1 right behind the first one of that country
                            ArrayList<MapInfo> snapshot = new ArrayList<>(models);
                            int firstIndex = -1;
                            for (int i = 0; i < snapshot.size(); i++) {
                                MapInfo info = snapshot.get(i);
                                if (Integer.valueOf(info.getCountryId()) == 1) {
                                    if (firstIndex == -1) {
                                        firstIndex = i;
                                    } else if (i > firstIndex) {
                                        models.remove(i);
                                        models.add(firstIndex + 1, info);
                                    }
                                }
                            }

                            return models;
                        }
                    }
            ).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ArrayList<MapInfo>>() {
                        @Override
                        public void call(ArrayList<MapInfo> models) {
                            // A null result (activity finishing) or an empty list leaves the
                            // adapter as it was.
                            if (models != null && !models.isEmpty()) {
                                mRecentlyUsedMapsAdapter.setModels(models);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }));
        } else {
            // Normal mode pairs the map options with the history; zipWith emits once both have
            // produced an item.
            mSubscriptions.add(MapOptions.getMapOptions(false, true)
                    .zipWith(MapHistory.getHistoryForMapOptionsMenu(), new Func2<MapsModel, Collection<MapInfo>, ArrayList<MapInfo>>() {
                        @Override
                        public ArrayList<MapInfo> call(MapsModel mapsModel, Collection<MapInfo> objects) {
                            if (isFinishing()) {
                                return null;
                            }
                            ArrayList<MapInfo> mapInfos = new ArrayList<>(objects);
                            // Keeps only the first six history entries; for example nine entries
                            // become six.
                            if (mapInfos.size() > 6) {
                                mapInfos.subList(6, mapInfos.size()).clear();
                            }
                            if (mapsModel != null && mapsModel.getMap_panel() != null) {
                                MapsModel.PromoLayers promoLayers = mapsModel.getMap_panel().getPromoLayers();
                                if (promoLayers != null && promoLayers.getPromoLayerIds() != null) {
                                    List<String> ids = promoLayers.getPromoLayerIds();
                                    if (ids.size() > 0) {
                                        // Each promoted layer id that is not yet listed is looked
                                        // up in the cached online maps and appended while the list
                                        // holds fewer than six; ids missing from the cache are
                                        // skipped.
                                        for (String id : ids) {
                                            // Despite its name, found stays true only when no
                                            // listed map has this id, and that is the case that
                                            // adds the layer.
                                            boolean found = true;
                                            for (MapInfo mapInfo : mapInfos) {
                                                if ((mapInfo).getId() != null && mapInfo.getId().equals(id)) {
                                                    found = false;
                                                }
                                            }
                                            if (found) {
                                                if (mapInfos.size() < 6) {
                                                    MapInfo mapInfo = getMapInfo(id, OnlineMaps.getCached());
                                                    if (mapInfo != null) {
                                                        mapInfos.add(mapInfo);
                                                    }
                                                }
                                            }

                                        }
                                    }
                                }

                            }
                            // addPromoCard changes mapInfos in place, so its return value is not
                            // needed here.
                            addPromoCard(mapsModel, mapInfos);
                            return mapInfos;
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ArrayList<MapInfo>>() {
                        @Override
                        public void call(ArrayList<MapInfo> models) {
                            if (models != null && !models.isEmpty()) {
                                mRecentlyUsedMapsAdapter.setModels(models);
                                // This is the only place the more maps button becomes visible.
                                mMoreMaps.setVisibility(View.VISIBLE);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }));
        }
    }

    /**
     * Looks only at the first promo country, and does nothing if a listed map already has that
     * country id (compared as strings). Otherwise it adds the country's last non-overview premium
     * map, or a MapPromoInfo card when none is found. Below six entries it appends; at six it
     * replaces the last one, so the list never grows past six. Example: six entries with none for
     * that country mean the sixth is replaced.
     */
    private ArrayList<MapInfo> addPromoCard(MapsModel mapsModel, ArrayList<MapInfo> mapInfos) {
        if (mapsModel != null && mapsModel.getMap_panel() != null && mapsModel.getMap_panel().getPromoCountries() != null) {
            MapsModel.PromoCountries promoCountries = mapsModel.getMap_panel().getPromoCountries();
            if (promoCountries.getPromoCountryList() != null && promoCountries.getPromoCountryList().size() > 0) {
                List<MapsModel.PromoCountry> promoCountriesList = promoCountries.getPromoCountryList();

                // get first item only
                MapsModel.PromoCountry promoCountry = promoCountriesList.get(0);
                if (promoCountry != null) {
                    boolean hasCountryId = false;
                    for (MapInfo mapInfo : mapInfos) {
                        if (mapInfo.getCountryId().equals(promoCountry.getCountryId())) {
                            hasCountryId = true;
                            break;
                        }
                    }
                    if (!hasCountryId) {
                        VRMapController mapController = VRApplication.getApp().getMapController();
                        // The promo country id is parsed as a short; a non-numeric id throws here,
                        // which reaches the zip's error handler and leaves the grid unfilled.
                        short countryId = Short.valueOf(promoCountry.getCountryId());
                        // A positive map count does not ensure a non-overview part is found below;
                        // in that case overviewMap stays null and the promo card is used.
                        if (mapController != null && mapController.getCountryMapCount(countryId, false) > 0) {
                            VRMapPart overviewMap = null;
                            List<VRMapPart> maps = mapController.getPremiumMapList();
                            for (int i = 0; i < maps.size(); i++) {
                                VRMapPart mapPart = maps.get(i);
                                // There is no break, so the last matching part in the premium list
                                // is the one chosen.
                                if (mapPart.getCountry() == countryId && !mapPart.isOverviewMap()) {
                                    overviewMap = mapPart;
                                }
                            }
                            if (mapInfos.size() < 6) {
                                mapInfos.add(overviewMap == null ? new MapPromoInfo(promoCountry) : overviewMap);
                            } else {
                                mapInfos.set(mapInfos.size() - 1, overviewMap == null ? new MapPromoInfo(promoCountry) : overviewMap);
                            }
                        } else {
                            if (mapInfos.size() < 6) {
                                mapInfos.add(new MapPromoInfo(promoCountry));
                            } else {
                                mapInfos.set(mapInfos.size() - 1, new MapPromoInfo(promoCountry));
                            }
                        }
                    }
                }
            }
        }
        return mapInfos;
    }

    /**
     * Linear search of the cached online maps for an exact id match; returns null when the cache
     * is null or the id is absent.
     */
    private MapInfo getMapInfo(String mapId, ArrayList<OnlineMapInfo> cached) {
        if (cached == null)
            return null;
        for (MapInfo mapInfo : cached) {
            if (mapInfo.getId().equals(mapId)) {
                return mapInfo;
            }
        }
        return null;
    }

    /**
     * Flips and saves the hide-overlay setting first, so the choice is kept even when no map view
     * exists; then it rebuilds the main map's overlay objects and asks for a redraw.
     */
    private void mapOverlayclicked() {

        UserSettings.getInstance().setHideOverlay(!UserSettings.getInstance().shouldHideOverlay());

        if (mMainmap == null) {
            return;
        }
        mMainmap.updateOverlayObjects(false);
        mMainmap.requestDraw();
    }

    /**
     * Sends the user on according to the type of the tapped entry: an online map, a VRMapPart, or
     * a MapPromoInfo card. Other MapInfo types do nothing.
     */
    private void getRecentMapItemClick(final Context context, final MapInfo mapInfo, final boolean forOfflineDownload) {
        Intent intent = MainActivity.createIntent(context);
        if (mapInfo instanceof OnlineMapInfo) {
            // In result mode the chosen online map id goes back under "onlineMap" and the screen
            // closes without opening any map.
            if (mReturnAsActivityResult) {
                Intent i = new Intent();
                i.putExtra("onlineMap", ((OnlineMapInfo) mapInfo).getIdAsInt());
                setResult(RESULT_OK, i);
                finish();
            } else {
                OnlineMapInfo onlineMapInfo = (OnlineMapInfo) mapInfo;
                // The map is opened when it can be drawn or when there is no purchase URL; only an
                // undrawable map with a purchase URL goes to the paywall.
                if (onlineMapInfo.getCanDrawMap() || onlineMapInfo.getCanDrawPurchaseURL() == null) {
                    MainMap.IntentBuilder.switchToOnline(intent, onlineMapInfo.getIdAsInt());
                    MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
                    context.startActivity(intent);
                } else {
                    // This paywall subscription is not added to mSubscriptions, so onDestroy does
                    // not cancel it.
                    IntentHelper.getPaywallIntent(context, Analytics.SourceAction.MapOptions, onlineMapInfo.getCanDrawPurchaseURL()).subscribe(
                        new Action1<Intent>() {
                            @Override
                            public void call(Intent intent) {
                                startActivity(intent);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                UnknownErrorDetailsDialog.show(MapOptionsActivity.this, throwable);
                            }
                        }
                    );
                }
            }
        } else if (mapInfo instanceof VRMapPart) {
            // Online map parts and overview maps are always set as the premium map to show,
            // whatever the result of the check below.
            if (mapInfo instanceof VROnlineMapPart || ((VRMapPart) mapInfo).isOverviewMap()) {
                MainMap.IntentBuilder.switchToPremium(intent, ((VRMapPart) mapInfo).getFilename(), true, true);
            }
            // Without any non-overview premium map the prompt flow starts; the MainActivity intent
            // below is still started in either case.
            if (!hasPremiumOrSubscription()) {
                showMapPromptScreen(mapInfo);
            } else {
                MainMap.IntentBuilder.switchToPremium(intent, ((VRMapPart) mapInfo).getFilename(), true, true);
            }
            MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);

            // In offline-download mode the tiles wizard is requested with -1 and this screen
            // finishes before MainActivity opens.
            if (forOfflineDownload) {
                MapTabFragment.IntentBuilder.showMapTilesWizard(intent, -1);
                finish();
            }
            context.startActivity(intent);
        } else if (mapInfo instanceof MapPromoInfo) {
            // A promo card leads straight to the paywall for its country, parsed from the string
            // id; in offline-download mode this screen finishes first.
            IntentHelper.getPaywallIntent(context, Integer.valueOf(mapInfo.getCountryId()), Analytics.SourceAction.MapOptions, null).subscribe(
                new Action1<Intent>() {
                    @Override
                    public void call(Intent intent) {
                        if (forOfflineDownload) {
                            finish();
                        }
                        startActivity(intent);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        UnknownErrorDetailsDialog.show(MapOptionsActivity.this, throwable);
                    }
                }
            );
        }
    }

    /**
     * Returns true when the map controller lists at least one premium map that is not an overview
     * map; a null controller gives false. If maps are not loaded yet, they are loaded at the saved
     * scale, blocking the calling thread. Example: a list of two overview maps counts 0 and
     * returns false.
     */
    private boolean hasPremiumOrSubscription() {
        VRMapController mapController = VRApplication.getApp().getMapController();
        if (mapController == null) {
            return false;
        }
        if (!mapController.hasLoadedMaps()) {
            mapController.loadMapsBlocking(MapSettings.getInstance().getSavedChosenMapScale());
        }
        int premiumCount = 0;
        List<VRMapPart> premiumMapList = mapController.getPremiumMapList();
        for (VRMapPart premiumMap : premiumMapList) {
            if (!premiumMap.isOverviewMap()) {
                premiumCount++;
            }
        }

        return premiumCount > 0;
    }

    /**
     * Takes the country from a map part or a promo card; for any other type countryCode keeps its
     * previous value, -1 at first. With a country it fetches that country's prompt options and
     * opens either the subscription check or OtherCountriesNoSubActivity; with a negative code it
     * opens OtherCountriesNoSubActivity directly.
     */
    public void showMapPromptScreen(MapInfo mapInfo) {
        if (mapInfo instanceof VRMapPart) {
            countryCode = ((VRMapPart) mapInfo).getCountry();
        }

        if (mapInfo instanceof MapPromoInfo) {
            countryCode = Integer.valueOf(((MapPromoInfo) mapInfo).getCountryId());
        }

        if (countryCode >= 0) {
            mSubscriptions.add(MapPromptOptionsManager.getInstance().getMapPromptCountryOptions(Integer.valueOf(countryCode)).
                    observeOn(AndroidSchedulers.mainThread()).
                    subscribe(new Action1<VRWebServiceResponse.MapPromptCountryOptions>() {
                        @Override
                        public void call(VRWebServiceResponse.MapPromptCountryOptions options) {
                            // A null options result shows a snackbar instead: an unknown-error
                            // message when online, an internet-required message when offline.
                            if (options == null) {
                                if (isFinishing()) {
                                    return;
                                }

                                boolean isConnected = MiscUtils.isNetworkConnected();
                                int message = isConnected
                                        ? R.string.errorcontent_unknownError
                                        : R.string.dialog_message_internetRequired;
                                new SnackBarCompat.Builder(MapOptionsActivity.this).withMessageId(message).show();
                                return;
                            }

                            if (options.useSubscripton) {
                                userHasSubscriptions(countryCode);
                            } else {
                                startActivity(OtherCountriesNoSubActivity.createIntent(MapOptionsActivity.this, Integer.valueOf(countryCode)));
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }));
        } else {
            startActivity(OtherCountriesNoSubActivity.createIntent(MapOptionsActivity.this, Integer.valueOf(countryCode)));
        }
    }

    /**
     * Fetches the country's subscriptions and opens SubscriptionActivity when there is at least
     * one, otherwise OtherCountriesNoSubActivity. The intents read the countryCode field, which
     * holds the same value as the argument when showMapPromptScreen calls this.
     */
    private void userHasSubscriptions(final int countryCode) {
        mSubscriptions.add(MapPromptOptionsManager.getInstance().getSubscriptions(countryCode).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Action1<ArrayList<SubscriptionModel>>() {
                    @Override
                    public void call(ArrayList<SubscriptionModel> subscriptions) {
                        if (subscriptions.size() > 0) {
                            startActivity(SubscriptionActivity.createIntent(MapOptionsActivity.this, MapOptionsActivity.this.countryCode, false, Analytics.SourceAction.MapOptions));
                        } else {
                            startActivity(OtherCountriesNoSubActivity.createIntent(MapOptionsActivity.this, Integer.valueOf(MapOptionsActivity.this.countryCode)));
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }));
    }

    /**
     * Opens the full maps list on top of this screen, which stays open.
     */
    public void MoreMapsClicked() {
        startActivity(new Intent(this, MapsActivity.class));
    }

    /**
     * For an online current map it may show the "save_offline_map" promo panel, then opens area
     * selection for the chosen map and finishes this screen. For any other current map it casts to
     * VRMapPart and opens the main map tab on that premium file with the tiles wizard, leaving
     * this screen open.
     */
    private void offlineAreaClicked() {

        if (mCurrentMap instanceof OnlineMapInfo) {

            // firstOrDefault(null) lets the flow go on with null when the panel emits nothing,
            // which leads to the current map below.
            mSubscriptions.add(PromoPanelDialog.showIfNeeded(this, "save_offline_map", null).firstOrDefault(null)
                    .flatMap(new Func1<PromoPanelApiModel.PromoPanelButtonActionModel, Observable<MapInfo>>() {
                        @Override
                        public Observable<MapInfo> call(PromoPanelApiModel.PromoPanelButtonActionModel model) {
                            // A panel button that names an after-purchase layer replaces the
                            // current map with that online layer.
                            if (model != null && model.afterPurchaseLayerId != null) {
                                return OnlineMaps.getOnlineMap(model.afterPurchaseLayerId)
                                        .cast(MapInfo.class);
                            }
                            return Observable.just(mCurrentMap);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<MapInfo>() {
                        @Override
                        public void call(MapInfo mapInfo) {
                            // A null map (for example when mCurrentMap was never set) ends the
                            // flow without opening area selection.
                            if (mapInfo == null) {
                                return;
                            }
                            // Area selection starts from the bounds saved as visible in
                            // MapSettings, not from this screen's centre coordinate.
                            Intent intent = AreaSelectActivity.createIntent(MapOptionsActivity.this, mapInfo.getId(), MapSettings.getInstance().getVisibleMapBounds(), false);
                            startActivity(intent);
                            finish();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            UnknownErrorDetailsDialog.show(MapOptionsActivity.this, throwable);
                        }
                    }));
        } else {
            Intent intent = MainActivity.createIntent(MapOptionsActivity.this);
            MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
            MainMap.IntentBuilder.switchToPremium(intent, ((VRMapPart) mCurrentMap).getFilename(), true, true);
            MapTabFragment.IntentBuilder.showMapTilesWizard(intent, -1);
            startActivity(intent);
        }
    }

    /**
     * Recomputes the column count and rebinds items each time the screen comes back to the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applyConfiguration();
    }

    @Override
    protected void onDestroy() {

        for (Subscription subscription : mSubscriptions) {
            if (!subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
        }

        super.onDestroy();
    }

    /**
     * Applies the layout now and again 100 ms later, so the span count also reflects what
     * numberOfColumns reads after that delay.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        applyConfiguration();
        // apply the configuration again after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                applyConfiguration();
            }
        }, 100);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Rebinds every item and then sets the span count from numberOfColumns; the null checks cover
     * calls made before onCreate has created the adapter and layout manager.
     */
    private void applyConfiguration() {
        if (mRecentlyUsedMapsAdapter != null) {
            mRecentlyUsedMapsAdapter.notifyDataSetChanged();
        }
        if (mLayoutManager != null) {
            mLayoutManager.setSpanCount(numberOfColumns());
            mLayoutManager.requestLayout();
        }
    }

    /**
     * Three columns only in landscape on a screen whose largest side exceeds 480 dp, and, from
     * Android N onward, only outside multi-window mode; otherwise two. Example: 640 dp landscape
     * with a single window gives 3, the same device in portrait gives 2.
     */
    private int numberOfColumns() {
        return MiscUtils.isInLandScape(this) && ScreenUtils.getLargestSizeDip() > 480 && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !isInMultiWindowMode())
                ? 3 : 2;
    }

    /**
     * A MapInfo built from a promo country, so the grid can show a country card next to real maps;
     * getRecentMapItemClick and showMapPromptScreen detect it with instanceof. As a non-static
     * inner class, each instance holds a reference to the activity.
     */
    public class MapPromoInfo implements MapInfo{

        private String countryId;
        private String countryName;
        private String previewUrl;
        private String supplierUrl;

        public MapPromoInfo(MapsModel.PromoCountry promoCountry) {
            this.countryId = promoCountry.getCountryId();
            this.countryName = promoCountry.getCountryName();
            this.previewUrl = promoCountry.getPreview();
            this.supplierUrl = promoCountry.getSupplierLogoURL();
        }

        @Override
        public String getName() {
            return countryName;
        }

        @Override
        public String getId() {
            return countryId;
        }

        @Override
        public String getCountryId() {
            return countryId;
        }

        public String getPreviewUrl() {
            return previewUrl;
        }

        public String getSupplierUrl() {
            return supplierUrl;
        }

        @Override
        public Observable<Object> getModificationObservable() {
            return null;
        }
    }
}
