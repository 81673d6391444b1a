/*
 * Hosts the map tab inside MainActivity around the activity's shared MainMap. The layout is
 * inflated first, and once the activity exists the fragment builds the old map UI and a
 * UiModeSwitcher, then subscribes to navigator, fullscreen and track-recording streams to rebuild
 * overlays and refresh the top bar. The selection flag set by onFragmentSelected gates most of
 * this work: top bar, map offset and debounced overlay rebuilds apply only while the tab is
 * selected, and deselecting clears map selection, popups and lock state. Intents built by the
 * nested IntentBuilder carry extras that handleIntent reads to open dialogs, editors, tile
 * wizards, buddy beacon import or the download grid. Back presses go to the old UI menu first,
 * then fullscreen mode, then the mode switcher.
 */
package com.normetia.viewranger.ui.main.tabs.map;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.map.VRScaleBarView;
import com.normetia.viewranger.android.sharing.VRLinkParser;
import com.normetia.viewranger.map.AbstractMapOverlayProvider;
import com.normetia.viewranger.map.MapLockState;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.RecordTrackObservable;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.MainFragmentPagerAdapter;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.map.olduicompat.OldUiVRMapUIActionsListener;
import com.normetia.viewranger.ui.main.tabs.map.dialogs.StartActivityDialog;
import com.normetia.viewranger.ui.main.tabs.map.oldcompat.OldMapUi;
import com.normetia.viewranger.ui.main.tabs.map.utils.UiModeSwitcher;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.BuddyBeaconUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class MapTabFragment extends Fragment implements MapFragmentInterface, MainFragmentPagerAdapter.MainFragmentInterface {

    public static MapTabFragment newInstance() {
        return new MapTabFragment();
    }

	/**
	 * Stays null until initUi succeeds, so every use checks for null first.
	 */
	private OldMapUi mOldUi;
    /**
     * Also null until initUi; pause, resume, configuration and back handling skip it while it is
     * null.
     */
    UiModeSwitcher mUiModeSwitcher = null;
    ViewGroup mMain = null;
    /**
     * Taken from MainActivity in initUi; startCreateRoute uses it directly, so initUi must have
     * run before that call.
     */
    OldUiVRMapUIActionsListener mOldUiActionsListener = null;
	/**
	 * Half of the last reported navi bar height. It is kept even while the tab is not selected, so
	 * getMapOffsetY can still report it.
	 */
	private int mMapOffsetY;
	/**
	 * Can be set before the activity exists, because onFragmentSelected stores it first. initUi
	 * passes it to the UiModeSwitcher so the switcher starts in the matching state.
	 */
	boolean mFragmentSelected = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in mMain because later lookups of the scale bar, selection text and old UI
        // container search this tree, and getMainView returns it.
        mMain = (ViewGroup) inflater.inflate(R.layout.fragment_map_tab, container, false);
        return mMain;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the default UI mode is paused and resumed, and only once initUi has created the
        // switcher.
        if (mUiModeSwitcher != null) mUiModeSwitcher.getDefaultUiMode().pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mUiModeSwitcher != null) mUiModeSwitcher.getDefaultUiMode().resume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// Both init steps need the inflated view and the activity's MainMap. If either is missing
		// they return without doing anything.
		initSelectionTextView();
        initUi();
    }

    private void initUi() {
        // When the host is not a MainActivity or has no map yet, nothing is built and the UI
        // fields stay null.
        if (getActivity() instanceof MainActivity && getMainMap() != null) {
            mOldUiActionsListener = ((MainActivity) getActivity()).getOldUiMapActionsListener();

            // The old UI spans two containers: the activity's fullscreen front overlay and this
            // tab's own oldui_container. It also drives the shared map view.
            mOldUi = new OldMapUi((BaseActivity) getActivity(),
                    (ViewGroup) getActivity().findViewById(R.id.overlay_container_front_fullscreen),
                    (ViewGroup) mMain.findViewById(R.id.oldui_container), getMainMap().getMapView(), mOldUiActionsListener);

            mUiModeSwitcher = new UiModeSwitcher(((MainActivity) getActivity()), this, mFragmentSelected);
            // Hands the switcher to the shared actions listener as its old map layout.
            mOldUiActionsListener.setOldMapLayout(mUiModeSwitcher);

            VRScaleBarView scalebar = (VRScaleBarView) mMain.findViewById(R.id.scalebar);
            getMainMap().getMapView().setScaleBar(scalebar);

            // Debounced by 500 ms, so a burst of navigator status changes gives one overlay
            // rebuild after half a second of quiet. Results arrive on the main thread because the
            // map's providers are replaced.
            Subscription navigatorSubscription = NavigatorController.getInstance().getStatusChangedObservable()
                    .debounce(500, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1() {
                        @Override
                        public void call(Object o) {
                            if (isFragmentSelected()) {
                                showOverlayProviders();
                            }
                        }
                    });
            ((BaseActivity) getActivity()).registerSubscription(navigatorSubscription);

            // The three sources emit different types, so they are cast to Object before merging.
            // Any event from any of them re-evaluates the top bar, with no debounce.
            Subscription mFullscreenSubscription = MapLockState.getInstance().getFullScreenObservable(true)
                    .cast(Object.class)
                    .mergeWith(NavigatorController.getInstance().getStatusChangedObservable().cast(Object.class))
                    .mergeWith(RecordTrackObservable.getStateChangeObservable())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            updateTopBar();
                        }
                    });
            ((BaseActivity) getActivity()).registerSubscription(mFullscreenSubscription);

        }
    }

    Subscription mSelectionTextSubscription = null;
    private void initSelectionTextView() {
        // Exits when the activity is gone or finishing, or when the view or map is missing.
        if (getActivity() == null || getActivity().isFinishing() || mMain == null || getMainMap() == null) return;

        final View wrapper = mMain.findViewById(R.id.selection_text_wrapper);
        final TextView textView = (TextView) mMain.findViewById(R.id.selection_text);

        // Drops any earlier subscription, so repeated calls do not stack listeners on the same
        // views.
        if (mSelectionTextSubscription != null) mSelectionTextSubscription.unsubscribe();

        mSelectionTextSubscription = getMainMap().getMapView().getSelectionTextObservable(true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                // A null selection text hides the whole wrapper. Any other string, including an
                // empty one, shows it.
                if (s == null) {
                    wrapper.setVisibility(View.GONE);
                } else {
                    wrapper.setVisibility(View.VISIBLE);
                    textView.setText(s);
                }
            }
        });
        ((BaseActivity) getActivity()).registerSubscription(mSelectionTextSubscription);
    }

    @Override
    public void onFragmentSelected(boolean selected) {
		// Stored before the activity check, so a selection made before attachment is still picked
		// up by initUi.
		this.mFragmentSelected = selected;
        if (getActivity()==null) return;
        if (mUiModeSwitcher != null) mUiModeSwitcher.setTabSelected(selected);

        if (selected) {
            // Selecting the tab rebuilds the overlays, shows or hides the top bar and turns the
            // map crosshair on.
            showOverlayProviders();
            updateTopBar();
            ((MainActivity) getActivity()).getMainMap().getMapView().setCrosshairEnabled(true);
        } else {
            // Deselecting clears the map selection, closes old UI popups and resets MapLockState,
            // so a fullscreen or lock state does not carry over to other tabs.
            MainMap mainMap = getMainMap();
            VRMapView mapView = mainMap != null ? mainMap.getMapView() : null;
            if (mapView != null) {
                mapView.unselect();
            }
            if (mOldUi != null) mOldUi.dismissPopups();
            MapLockState.getInstance().clearAll();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mUiModeSwitcher != null) mUiModeSwitcher.onConfigurationChanged(newConfig.orientation);
    }

    @Override
    public void updateTopBar() {
        // Does nothing while the tab is not selected, so other tabs keep control of the top bar.
        if (!isFragmentSelected()) return;
        boolean showTopBar = true;
        UiModeSwitcher.MapUIMode uiMode = mUiModeSwitcher != null ? mUiModeSwitcher.getUIMode() : null;
        // Editing a POI or route, or showing the download grid, hides the bar. A null mode, before
        // initUi, keeps it.
        if (uiMode == UiModeSwitcher.MapUIMode.EditingPOI || uiMode == UiModeSwitcher.MapUIMode.EditingRoute || uiMode == UiModeSwitcher.MapUIMode.DownloadGrid) showTopBar = false;
        // On a phone, navigating and recording at the same time hides the bar. On a tablet the
        // same pair leaves it shown unless another rule hides it.
        if (NavigatorController.getInstance().isNavigating() && !ScreenUtils.isTablet()
                && VRRecordTrackControllerKeeper.getInstance(getActivity()).isRecording()) showTopBar = false;
        if (MapLockState.getInstance().isFullScreen()) {
            showTopBar = false;
        }

        if (getActivity() != null) {
            ((MainActivity) getActivity()).setTopBar(showTopBar ? MainActivity.TopBar.Tabs : MainActivity.TopBar.None);
        }
    }

    private void showOverlayProviders() {
        MainMap mainMap = getMainMap();
        if (mainMap == null) return;
        
        // A fresh list is built on every call and replaces the map's whole provider set.
        Collection<AbstractMapOverlayProvider> providers = new ArrayList<AbstractMapOverlayProvider>();

        // While navigating, the map shows hints, the followed object and the selected object.
        // Otherwise it shows every database object, plus labels when the debug setting is on.
        if (NavigatorController.getInstance().isNavigating()) {
            providers.add(mainMap.getNavigationHintsMapOverlayProvider());
            providers.add(mainMap.getFollowingObjectMapOverlayProvider());
            providers.add(mainMap.getSelectedObjectMapOverlayProvider());
        } else {
            providers.add(mainMap.getAllDatabaseObjectsMapOverlayProvider());
            if (DebugSettings.getInstance().getVEShowMapLabels()) {
                providers.add(mainMap.getLabelsMapOverlayProvider());
            }
        }
        // These three are added in both cases. For example, not navigating with labels off gives
        // four providers.
        providers.add(mainMap.getBuddyBoaconsMapOverlayProvider());
        providers.add(mainMap.getRecordingTrackMapOverlayProvider());
        providers.add(mainMap.getTilePurchaseMapOverlayProvider());
        mainMap.getMapView().setOverlayProviders(providers);
    }

    public MainActivity.Tab handleIntent(Intent intent) {
		// Always returns null. A null intent, or one with action "invalid", is ignored.
		if (intent == null) return null;
		if (intent.getAction() != null && intent.getAction().equals("invalid")) return null;

		// Each flag below is checked on its own, so one intent can trigger several actions, run in
		// this order.
		if (intent.getBooleanExtra("maptab_open_start_dialog", false)) {
            new StartActivityDialog((BaseActivity) getActivity()).show();
        }

        if (intent.getBooleanExtra("maptab_create_poi", false)) {
            ((MainActivity) getActivity()).getOldUiMapActionsListener().actionsCreatePoiClicked();
        }

        if (intent.getBooleanExtra("maptab_create_route", false)) {
            startCreateRoute();
        }

        // Triggered by the key's presence, not its value. The scale is set before the wizard or
        // grid starts, so it takes effect there.
        if (intent.hasExtra("maptab_show_map_tiles_wizard")) {
            String vrcPath = intent.getStringExtra("maptab_show_map_tiles_wizard_path");
            if (intent.hasExtra("maptab_show_map_tiles_wizard_scale")) {
                ((MainActivity)getActivity()).getOldUiMapActionsListener().setDownloadTilesDefaultScale(
                        intent.getIntExtra("maptab_show_map_tiles_wizard_scale", -1));
            }

            // With a path, the wizard opens for that file. Without one, the download grid opens
            // instead.
            if (vrcPath != null) {
                ((MainActivity) getActivity()).getOldUiMapActionsListener().startDownloadTilesWizard(vrcPath);
            } else {
                ((MainActivity) getActivity()).getOldUiMapActionsListener().actionsShowDownloadGrid();
            }
        }

        if (intent.hasExtra("maptab_add_buddy_beacons")) {
            // Reverses IntentBuilder.addBuddyBeacons by casting each Parcelable back to
            // BuddyBeaconToAdd before import.
            Parcelable[] buddies = intent.getParcelableArrayExtra("maptab_add_buddy_beacons");
            ArrayList<VRLinkParser.BuddyBeaconToAdd> buddyList = new ArrayList<VRLinkParser.BuddyBeaconToAdd>(buddies.length);
            for (int i = 0; i < buddies.length; i++) {
                buddyList.add((VRLinkParser.BuddyBeaconToAdd) buddies[i]);
            }
            new BuddyBeaconUtils(getActivity()).importBuddyBeacons(buddyList);
        }

        if (intent.getBooleanExtra("maptab_show_download_grid", false)) {

            // A mapId extra opens that existing online map selection for editing. Without it, the
            // plain download grid is shown.
            if (intent.hasExtra("mapId")) {
                getMainMap().getMapView().editExistingOnlineMapSelection(intent.getLongExtra("mapId", -1));
            } else {
                getMainMap().getMapView().setShowDownloadGrid(true);
            }
        }

        return null;
    }

	public int getMapOffsetY() {
		return mMapOffsetY;
	}

    @Override
    public boolean onBackPressed() {
        // Order matters. An open old UI main menu takes the press first, then fullscreen is left
        // (both the saved setting and the live state), then the switcher decides. Returning false
        // lets the caller handle the press.
        if (mOldUi != null && mOldUi.getOldUiMainMenu().dismiss()) return true;
        if (MapLockState.getInstance().isFullScreen()) {
            UserSettings.getInstance().setMapFullScreenMode(false);
            MapLockState.getInstance().setFullScreen(false);
            return true;
        }

        if (mUiModeSwitcher == null) return false;
        return mUiModeSwitcher.onBackPressed();

    }

	@Override
	public ViewGroup getMainView() {
		return mMain;
	}

	public MainMap getMainMap() {
		// Returns null while detached. Otherwise it assumes the host is a MainActivity.
		FragmentActivity activity = getActivity();
		if (activity == null) return null;
		return ((MainActivity)activity).getMainMap();
	}

	@Override
	public void onNaviBarPositionChange(int height) {
		// Negative heights clamp to 0. For example, a height of 120 gives an offset of 60.
		if (height < 0) height = 0;
		mMapOffsetY = height/2;

		// The offset is applied to the map only while the tab is selected. Otherwise it is just
		// stored.
		if (mFragmentSelected && getMainMap() != null) {
			getMainMap().setMapOffsetY(mMapOffsetY);
		}

	}

	@Override
	public boolean isFragmentSelected() {
		return mFragmentSelected;
	}

	@Override
	public OldMapUi getOldMapUi() {
		return mOldUi;
	}

    public void startCreateRoute() {
        mOldUiActionsListener.actionsCreateRouteClicked();
    }

    /**
     * Static helpers that write the extras handleIntent reads. Each one changes the given intent
     * and returns that same object, so calls can be chained.
     */
    public static class IntentBuilder {
        public static Intent openStartDialog(Intent intent) {
            intent.putExtra("maptab_open_start_dialog", true);
            return intent;
        }

        public static Intent createPoi(Intent intent) {
            intent.putExtra("maptab_create_poi", true);
            return intent;
        }

        public static Intent createRoute(Intent intent) {
            intent.putExtra("maptab_create_route", true);
            return intent;
        }

        /**
         * The defaultZoom value goes under the scale key, which handleIntent passes to
         * setDownloadTilesDefaultScale.
         */
        public static Intent showVRCMapTilesWizard(Intent intent, String vrcPath, int defaultZoom) {
            intent.putExtra("maptab_show_map_tiles_wizard", true);
            intent.putExtra("maptab_show_map_tiles_wizard_path", vrcPath);
            intent.putExtra("maptab_show_map_tiles_wizard_scale", defaultZoom);
            return intent;
        }

        public static Intent showMapTilesWizard(Intent intent, int defaultZoom) {
            intent.putExtra("maptab_show_map_tiles_wizard", true);
            intent.putExtra("maptab_show_map_tiles_wizard_scale", defaultZoom);
            return intent;
        }

        public static Intent showMapDownloadGrid(Intent intent) {
            intent.putExtra("maptab_show_download_grid", true);
            return intent;
        }

        /**
         * With no path and no scale, handleIntent leaves the default scale alone and opens the
         * download grid.
         */
        public static Intent showMapTilesWizard(Intent intent) {
            intent.putExtra("maptab_show_map_tiles_wizard", true);
            return intent;
        }

        public static Intent addBuddyBeacons(Intent intent, LinkedList<VRLinkParser.BuddyBeaconToAdd> buddyBeaconToAdds) {
            // The list is copied into a Parcelable array to match putExtra's array overload. An
            // empty list gives an empty array, and handleIntent then imports an empty list.
            Parcelable[] array = new Parcelable[buddyBeaconToAdds.size()];
            int i = 0;
            for (VRLinkParser.BuddyBeaconToAdd buddyBeaconToAdd : buddyBeaconToAdds) {
                array[i] = buddyBeaconToAdd;
                i++;
            }
            intent.putExtra("maptab_add_buddy_beacons", array);
            return intent;
        }

    }
}
