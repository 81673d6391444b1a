/*
 * Builds the map screen as layers inside a touch-detecting frame: the map parent at the bottom,
 * then a tile-limit warning, a panel for the current mode view, the popup manager, and the gesture
 * shortcut overlay on top. setUIMode swaps the mode panel between one reused default view and a
 * newly built download-grid view. setListener hands the UI actions listener to those views.
 * Map-change events and a background task both run the tile-limit check, which reads the
 * listener's online layer off the UI thread and posts the warning's visibility and text through a
 * Handler.
 */
package com.normetia.viewranger.android.map.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRDeviceSize;
import com.normetia.viewranger.android.appbase.VRScreenBaseView;
import com.normetia.viewranger.android.appbase.VRScreens;
import com.normetia.viewranger.android.controls.VRPopupManager;
import com.normetia.viewranger.android.controls.VRTouchDetectorLayout;
import com.normetia.viewranger.android.controls.gestureshortcuts.VRGestureShortcutsOverlayView;
import com.normetia.viewranger.android.map.VRMapUIActionsListener;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.map.VRMapChangedListeners;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VROnlineMapSelectionManager;
import com.normetia.viewranger.map.views.InteractiveMapViewController;
import com.normetia.viewranger.map.views.VRMapViewParent;

/**
 * The basic view that holds a map with panels on it for selected map mode.
 *
 */
public class VRMapLayoutView extends VRScreenBaseView implements VRMapChangedListeners.VRMapChangedEventListener {
	private VRBitmapCache mBitmapCache;
	private VRMapUIActionsListener mListener = null;
	private VRTouchDetectorLayout mTouchDetector;
	private VRMapViewParent mMapParent;
	private InteractiveMapViewController mMapSurface;
	private VRMapTileLimitExceededView mTileLimitExceededView;
	private FrameLayout mMapViewsPanel;
	private VRMapDefaultModeView mDefaultView;
	private VRPopupManager mPopupMgr;
	private VRMapUiModeView mCurrentView = null;
	private VRGestureShortcutsOverlayView mGestureShortcutsOverlay;
	/**
	 * Created on the thread that builds the view, so runnables posted by the background check run
	 * on that thread, where views may be changed.
	 */
	private Handler mHandler = new Handler();

	/**
	 * None matches no branch in setUIMode, so passing it leaves the current view in place.
	 */
	public static enum MapUIMode {
		None,
		Default,
		EditingPOIorRoute,
		DownloadGrid
	}

	public VRMapLayoutView(Context c, VRMapView mapview, VRBitmapCache bitmapCache) {
		super(c);
		mBitmapCache = bitmapCache;
		mTouchDetector = new VRTouchDetectorLayout(c);
		mTouchDetector.setNoTouchTimeout(10000L);
		setMainView(mTouchDetector);

		// Children added later draw above earlier ones, so the add order below stacks the layers
		// from the map up to the shortcut overlay.
		FrameLayout back = mTouchDetector;

		/* first we put the MapParent that contains the MapView */
		mMapParent = new VRMapViewParent(c);
		back.addView(mMapParent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mMapSurface = new InteractiveMapViewController(c, mapview, null);

		mTileLimitExceededView = new VRMapTileLimitExceededView(c);
		// Stays hidden until the tile-limit check finds tiles over the limit or an expired layer.
		mTileLimitExceededView.setVisibility(View.GONE);
		back.addView(mTileLimitExceededView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		mMapViewsPanel = new FrameLayout(c);
		back.addView(mMapViewsPanel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		mPopupMgr = new VRPopupManager(c);
		back.addView(mPopupMgr, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		mGestureShortcutsOverlay = new VRGestureShortcutsOverlayView(c);
		back.addView(mGestureShortcutsOverlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// Built once and kept: setUIMode re-adds this same instance whenever the screen returns to
		// default or editing mode.
		mDefaultView = new VRMapDefaultModeView(c, bitmapCache);
		setUIMode(MapUIMode.Default);

		checkMapLimitExceededInBackground();
	}

	public VRPopupManager getPopupMgr() {
		return mPopupMgr;
	}

	public VRMapViewParent getMapParent() {
		return mMapParent;
	}

	public InteractiveMapViewController getMapSurface() {
		return mMapSurface;
	}

	public VRGestureShortcutsOverlayView getGestureShortcutOverlay() {
		return mGestureShortcutsOverlay;
	}

	public boolean getShortcutsVisible() {
		return mGestureShortcutsOverlay.getShortcutsVisible();
	}

	public void setListener(VRMapUIActionsListener listener) {
		mListener = listener;
		mDefaultView.setEventListener(listener, this);
		// The default view already got the listener above, so skipping it here avoids setting it
		// twice. A grid view created later takes mListener when setUIMode builds it.
		if (mCurrentView != null && mCurrentView != mDefaultView) {
			mCurrentView.setEventListener(listener, this);
		}
		if (mTileLimitExceededView != null) {
			mTileLimitExceededView.setEventListener(listener);
		}
	}

	public void setUIMode(MapUIMode mode) {
		// Both modes share the default view and differ only by the flag passed to setMode, so
		// switching between them never rebuilds the panel.
		if (mode == MapUIMode.Default || mode == MapUIMode.EditingPOIorRoute) {
			// The panel's children are replaced only when leaving another view, so repeated calls
			// in the same mode just update the flag.
			if (mCurrentView != mDefaultView) {
				mCurrentView = mDefaultView;
				mMapViewsPanel.removeAllViews();
				mMapViewsPanel.addView(mDefaultView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				requestLayout();
			}
			mDefaultView.setMode(mode == MapUIMode.EditingPOIorRoute);
		}
		else if (mode == MapUIMode.DownloadGrid) {
			// A new grid view is built each time grid mode is entered from another view, while an
			// existing grid view is kept as it is.
			if (mCurrentView == null || !(mCurrentView instanceof VRDownloadGridModeView)) {
				VRDownloadGridModeView downloadGrid = new VRDownloadGridModeView(getContext());
				downloadGrid.setEventListener(mListener, this);
				mMapViewsPanel.removeAllViews();
				downloadGrid.animateIn();
				mMapViewsPanel.addView(downloadGrid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				mCurrentView = downloadGrid;
				requestLayout();
			}
		}
	}

	public boolean getIsShowingDefaultView() {
		return mCurrentView == mDefaultView;
	}

	public VRMapDefaultModeView getDefaultView() {
		return mDefaultView;
	}

	public VRDownloadGridModeView getGridModeView() {
		// Null unless the current mode view is a download-grid view.
		VRDownloadGridModeView gridView = null;
		if (mCurrentView != null && mCurrentView instanceof VRDownloadGridModeView) {
			gridView = (VRDownloadGridModeView) mCurrentView;
		}
		return gridView;
	}

	/**
	 * This layout has no side bar: the map menu is the popup (VRMapMainMenu) that the listener
	 * opens and the popup manager holds, so the side-bar calls of the map screen act on it.
	 */
	public void sideBarShowMenu() {
		if (mListener != null) {
			mListener.actionsMenuClicked();
		}
	}

	public void sideBarHide() {
		mPopupMgr.notifyAllToHide(true);
	}

	public boolean isSidebarVisible() {
		return mPopupMgr.isAnyVisible();
	}

	public void menuHardKeyClicked() {
		// Any visible popup counts as the menu being shown, so the key hides all popups; otherwise
		// it asks the listener to open the menu.
		if (isSidebarVisible()) {
			sideBarHide();
		} else {
			sideBarShowMenu();
		}
	}

	/**
	 * Only a side bar takes Back before the screen does; popups are closed by the activity.
	 */
	public boolean consumeBackButtonClick() {
		return false;
	}

	/**
	 * The button that opens the menu, for tips about the menu.
	 */
	public View getMenuTrackButton() {
		return mDefaultView.getHomeMenuBtn();
	}

	public static interface VRMapUiModeView {
		void setEventListener(VRMapUIActionsListener listener, VRMapLayoutView layoutView);
	}

	public void setTouchDetectorListener(VRTouchDetectorLayout.VRTouchDetectorListener listener) {
		mTouchDetector.setListener(listener);
	}

	public void resetShowWidgetsTimeout() {
		mTouchDetector.triggerShowItems();
	}

	public static int getMaxTripFieldsOnMap() {
		return VRDeviceSize.isPhone() ? 1 : 3;
	}

	@Override
	protected void onAttachedToWindow() {
		// Registration follows window attachment and is removed on detach, so the singleton only
		// calls this view while it is attached.
		VRMapChangedListeners.getInstance().addListener(this);
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		VRMapChangedListeners.getInstance().removeListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onSelectedMapChanged() {
		doCheckMapTileLimitExceeded();
	}

	public void onMapListUpdated() {
		doCheckMapTileLimitExceeded();
	}

	private void doCheckMapTileLimitExceeded() {
		// verify that not too many tiles are shown and/or map date expired
		VRMapUIActionsListener listener = mListener;
		if (listener != null) {
			int tilesOver = 0;
			boolean hasExpired = false;
			final VROnlineMapSelectionManager sm = VROnlineMapSelectionManager.getInstance();

			final VRMapSearchItem onlineLayer = listener.getCurrentOnlineLayer();
			if (onlineLayer != null) {
				hasExpired = onlineLayer.isExpired();
				// With no selection manager, the tile count stays 0 and only expiry can show the
				// warning.
				if (sm != null) {
					tilesOver = sm.getTilesOverLimitForLayer(onlineLayer);
				}
			}

			final int tilesOverF = tilesOver;
			final boolean hasExpiredF = hasExpired;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// onlineLayer is never null here, because both conditions can only become true
					// inside the non-null branch above. For example, 0 tiles over and not expired
					// hides the warning, while 5 over shows it with that count.
					if (tilesOverF > 0 || hasExpiredF) {
						mTileLimitExceededView.setVisibility(View.VISIBLE);
						mTileLimitExceededView.updateText(hasExpiredF, tilesOverF, onlineLayer.getName());
					}
					else {
						mTileLimitExceededView.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	public void checkMapLimitExceededInBackground() {
		new CheckMapTileLimitExceededTask().execute();
	}

	private class CheckMapTileLimitExceededTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// The check posts its own view changes through the handler, so the task needs no
			// onPostExecute and returns null.
			doCheckMapTileLimitExceeded();
			return null;
		}
	}

}
