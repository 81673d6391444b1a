/*
 * Chooses which map UI is shown, either the default UI or an old-style UI for POI editing, route
 * waypoint placement or the download grid, based on the map view's cursor mode and grid state. The
 * constructor builds the default UI, starts in Default mode, and re-derives the mode whenever the
 * navigator status or the cursor mode changes, handling both on the main thread. updateUi derives
 * the mode, and setUIMode swaps the old-UI container content and the default UI's active flag.
 * onBackPressed leaves the editing or grid modes by changing map state.
 */
package com.normetia.viewranger.ui.main.tabs.map.utils;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.map.ui.VRDownloadGridModeView;
import com.normetia.viewranger.map.MapLockState;
import com.normetia.viewranger.map.VRMapChangedListeners;
import com.normetia.viewranger.map.VRMapCursorMode;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.tabs.map.DefaultUiMode;
import com.normetia.viewranger.ui.main.tabs.map.MapFragmentInterface;
import com.normetia.viewranger.ui.main.tabs.map.oldcompat.OldMapUi;

import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class UiModeSwitcher implements VRMapChangedListeners.VRMapChangedEventListener
{
	private MapFragmentInterface mMapFragmentInterface;

	DefaultUiMode mDefaultUiMode = null;

	public static enum MapUIMode
	{
		None,
		Default,
		EditingPOI,		// placing new POI or editing existing POI on the map
		EditingRoute,	// placing new Route waypoint
		DownloadGrid,
	};
	/**
	 * Starts as None until the constructor switches to Default. setUIMode compares against it to
	 * decide whether the old UI must be rebuilt.
	 */
	private MapUIMode mCurrentMode = MapUIMode.None;
	private ViewGroup mOldUiContainer;

	public UiModeSwitcher(MainActivity mainActivity, final MapFragmentInterface mapFragmentInterface, boolean isTwoPaneMode)
	{
		super();

		mMapFragmentInterface = mapFragmentInterface;

		// The container must be looked up before the setUIMode call below, because the Default
		// branch clears it.
		mOldUiContainer = (ViewGroup) mMapFragmentInterface.getMainView().findViewById(R.id.oldui_container);

		mDefaultUiMode = new DefaultUiMode(mainActivity, mapFragmentInterface, isTwoPaneMode);

		setUIMode(MapUIMode.Default);
		checkMapLimitExceededInBackground();

		final long delay = 500;

		// Debouncing collapses any burst of status changes within 500 ms into one updateUi call.
		// observeOn moves that call to the main thread, which updateUi needs because it touches
		// views.
		mainActivity.registerSubscription(NavigatorController.getInstance().getStatusChangedObservable().debounce(delay, TimeUnit.MILLISECONDS)
					.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1()
		{
			@Override
			public void call(Object object)
			{
				updateUi();
			}
		}));

		mainActivity.registerSubscription(mapFragmentInterface.getMainMap().getMapView().getCursorModeObservable().observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<Integer>()
			{
				@Override
				public void call(Integer integer)
				{
					updateUi();
				}
			}));
	}

	public void setTabSelected(boolean selected)
	{
		mDefaultUiMode.setTabIsSelected(selected);
	}

	public void updateUi()
	{
		VRMapView mapView = VRMapView.getVRMapView();
		if (mapView != null)
		{
			int mapCursorMode = mapView.getMapViewState().getCursorMode();
			boolean isShowingGrid = VRMapView.getVRMapView().getMapViewState().isShowingDownloadGrid();

			// The cursor mode takes precedence over the grid flag. For example, cursor mode 5
			// while the grid is showing yields EditingPOI, and any other cursor mode without the
			// grid falls back to Default.
			MapUIMode newMode = MapUIMode.Default;
			if (mapCursorMode == 5)	// POI edit cursor mode
			{
				newMode = MapUIMode.EditingPOI;
			}
			else if (mapCursorMode == 6)	// route waypoint cursor mode
			{
				newMode = MapUIMode.EditingRoute;
			}
			else if (isShowingGrid)
			{
				newMode = MapUIMode.DownloadGrid;
			}

			setUIMode(newMode);
			// The top bar is refreshed after every evaluation, even when the mode did not change.
			mMapFragmentInterface.updateTopBar();
		}
	}

	public void onConfigurationChanged(int newOrientation)
	{
		DefaultUiMode defaultUi = getDefaultUiMode();
		defaultUi.onConfigurationChanged(newOrientation);
	}

	/** Returns true if it did something with the back button */
	public boolean onBackPressed()
	{
		// Hides the grid, clears the online selection and unsets the download area, then
		// re-derives the mode. The result is Default unless the cursor mode is 5 or 6.
		if (mCurrentMode == MapUIMode.DownloadGrid)
		{
			mMapFragmentInterface.getMainMap().getMapView().setShowDownloadGrid(false);
			mMapFragmentInterface.getMainMap().getMapView().clearOnlineMapSelection(true);
			mMapFragmentInterface.getMainMap().getMapView().setDownloadArea(false, false);
			updateUi();
			return true;
		}
		else if (mCurrentMode == MapUIMode.EditingPOI || mCurrentMode == MapUIMode.EditingRoute)
		{
			// back to the default cursor mode
			mMapFragmentInterface.getMainMap().getMapView().setMapCursorMode(VRMapCursorMode.PAN_IMAGE, true);
			return true;
		}

		return false;
	}

	public MapUIMode getUIMode()
	{
		return mCurrentMode;
	}

	private void setUIMode(MapUIMode newMode)
	{
		MapUIMode oldMode = mCurrentMode;
		mCurrentMode = newMode;
		// None and Default always empty the old-UI container and differ only in whether the
		// default UI is active.
		if (newMode == MapUIMode.None)
		{
			mOldUiContainer.removeAllViews();

			mDefaultUiMode.setModeIsActive(false);
		}
		else if (newMode == MapUIMode.Default)
		{
			mOldUiContainer.removeAllViews();

			mDefaultUiMode.setModeIsActive(true);
		}
		else if (newMode == MapUIMode.EditingPOI || newMode == MapUIMode.EditingRoute || newMode == MapUIMode.DownloadGrid)
		{
			// Map locks are cleared and the default UI deactivated on every call. The old UI is
			// rebuilt only on an actual mode change, so repeated updateUi calls keep the existing
			// view.
			MapLockState.getInstance().clearAll();

			mDefaultUiMode.setModeIsActive(false);

			if (newMode != oldMode)
			{
				mOldUiContainer.removeAllViews();

				mMapFragmentInterface.getOldMapUi().setUIMode(newMode);
			}

			// Grid buttons are refreshed on every call in grid mode, including repeated ones.
			if (mCurrentMode == MapUIMode.DownloadGrid)
			{
				updateGridModeButtons();
			}
		}
	}

	public DefaultUiMode getDefaultUiMode()
	{
		return mDefaultUiMode;
	}

	public VRDownloadGridModeView getGridModeView()
	{
		VRDownloadGridModeView result = null;

		// Returns null outside grid mode, or when the old UI's current view is not the grid view.
		if (mCurrentMode == MapUIMode.DownloadGrid)
		{
			View currentView = mMapFragmentInterface.getOldMapUi().getCurrentView();
			if (currentView != null && currentView instanceof VRDownloadGridModeView)
			{
				result = (VRDownloadGridModeView) currentView;
			}
		}
		return result;
	}

	public void updateGridModeButtons()
	{
		VRDownloadGridModeView gridModeView = getGridModeView();
		VRMapView mapView = VRMapView.getVRMapView();

		if (gridModeView != null && mapView != null)
		{
			// Buttons show only while the online-map download grid is hidden. The
			// editing-existing-selection query runs only when the buttons are hidden.
			boolean showButtons = !mapView.isShowingOnlineMapDownloadGrid();

			boolean isEditingExistingSelection = !showButtons &&
					mapView.getOnlineMapSelectionManager().isEditingExistingSelection();

			boolean hideOverlay = UserSettings.getInstance().shouldHideOverlay();
			final boolean panningMode = mapView.isCursorModePanning();
			// An unset download area is passed as the grid-mode-setting flag.
			boolean isDownloadGridModeSetting = !mapView.isDownloadAreaSet();
			gridModeView.setButtonsVisibility(showButtons, hideOverlay, panningMode, isDownloadGridModeSetting);
			if (isEditingExistingSelection)
			{
				gridModeView.setSelectedLayerText(null);
			}
		}
	}

	public OldMapUi getOldMapUi()
	{
		return mMapFragmentInterface.getOldMapUi();
	}

	private class CheckMapTileLimitExceededTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... arg0)
		{
			// Runs on a background thread, while onSelectedMapChanged runs the same check on the
			// caller's thread.
			doCheckMapTileLimitExceeded();
			return null;
		}
	}

	@Override
	public void onSelectedMapChanged()
	{
		doCheckMapTileLimitExceeded();
	}

	public void checkMapLimitExceededInBackground()
	{
		// AsyncTask.execute must be called from the main thread, as the constructor does.
		new CheckMapTileLimitExceededTask().execute();
	}

	private void doCheckMapTileLimitExceeded()
	{
	}
}
