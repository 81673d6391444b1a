package com.normetia.viewranger.android.map;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.Toast;
import com.normetia.util.VRIntegerPoint;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.VRTipsShown;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRFragmentActivity;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.VRPrompts;
import com.normetia.viewranger.android.VRTrackAndBeaconActionsController;
import com.normetia.viewranger.android.VRTransparentActivity;
import com.normetia.viewranger.android.controls.VRMenu;
import com.normetia.viewranger.android.controls.VRTouchDetectorLayout;
import com.normetia.viewranger.android.controls.gestureshortcuts.VRGestureShortcutProfile;
import com.normetia.viewranger.android.controls.tip.VRTipMapTilesButtons;
import com.normetia.viewranger.android.controls.tip.VRTipMapTilesChooseLayer;
import com.normetia.viewranger.android.map.ui.VRDownloadGridModeView;
import com.normetia.viewranger.android.map.ui.VRMapLayoutView;
import com.normetia.viewranger.android.overlay.VRBuddyBeaconService;
import com.normetia.viewranger.android.settings.VRSettingsShow;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.content.VRMapSearchResultHandler;
import com.normetia.viewranger.content.VRRouteSearchResultHandler;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.location.VRGPSStatusListener;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewListener;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBeaconListeners;
import com.normetia.viewranger.overlay.VRBeaconManager;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRecordTrackListener;
import com.normetia.viewranger.overlay.VRRecordingErrorMonitor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.overlay.tilesbutton.VRBuyMapTileButtonDownloader;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.VRScreenOnManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class VRMapActivity extends VRFragmentActivity implements
		VRTouchDetectorLayout.VRTouchDetectorListener,
		VRMapUIActionsListener,

		VRRouteSearchResultHandler,
		VRGPSStatusListener,
		VRMapView.ScaleBar,
		VRMapViewListener,
		VRBeaconListeners.VRBeaconReportingListener,
		VRRecordTrackListener,
		VRRecordingErrorMonitor.VRRecordingErrorListener,
		VRBuyMapTileButtonDownloader.OnCreditsListener,
		VRScreenOnManager.VRScreenOnInterface {

	private boolean mNightModeWhenLoaded = false;
	private VRMapLayoutView mLayout = null;
	private Handler mHandler = null;
	private VRBitmapCache mBitmapCache = new VRBitmapCache();


	private VRTrackAndBeaconActionsController mTrackAndBuddyActionsController = null;

	
	private int mDownloadTiles_SelectedGridId = 0;
	private Runnable mDownloadSummaryText = null;
	private static class TilesSelection {
		public int layerIndex = -1;
		public String layerDescr = null;
		public int gridId = -1;
	}
	private static TilesSelection sTilesLastSelection = null;

	@Override
	public void actionsDownloadGridDownloadClicked() {
		// Online layers start the download at once; any other layer needs a signed-in user, and
		// the same job is handed to the sign-in prompt.
		Runnable job = new Runnable() {
			@Override
			public void run() {
				startMapDownload();
			}
		};
		if (getMapView().isUsingOnlineMapLayer()) {
			job.run();
		} else {
			if (VRMapDocument.getDocument().getUserLoggedIn()) {
				job.run();
			} else {
				VRPrompts.promptToSignIn(this, this, job);

			}

		}
	}

	@Override
	public void actionsCreateModePanModeToggle() {
		if (getMapView().isCursorModePanning()) {
			getMapView().setCursorModePlacing();
		} else {
			getMapView().setCursorModePanning();
		}
		this.updateWidgetVisibility();
	}

	@Override
	public void actionsCreateModeEditPOIClicked() {
	}

	@Override
	public void actionsShowTripview() {
		showTripview();

	}

	@Override
	public void actionsTitleBarScreensBtnClicked() {
		mLayout.sideBarShowMenu();
	}

	@Override
	public void actionsShowDownloadGrid() {
		if (getMapView().isUsingOnlineMapLayer()
				&& !getMapView().canShowDownloadGrid()) {
			showMessage(getString(2131559026),
					false);
		} else {
			promptOrEnterMapDownloadMode(false, false);
		}
	}

	@Override
	public void actionsManualLocationClicked() {

	}

	@Override
	public void actionsDisconnectGps() {
		disconnectGPS(false);
	}

	@Override
	public void actionsOnlineMapsToggleOffline() {
		boolean isOffline = VRMapDocument.getDocument()
				.getUseOnlineMapsOffline();
		VRMapDocument doc = VRMapDocument.getDocument();
		doc.setUseOnlineMapsOffline(!isOffline);
		getMapView().requestDraw(false);
		if (mLayout != null) {
			mLayout.invalidate();
		}
	}

	@Override
	public void actionsSearchForRoutesClicked() {
		startSearchForRoutes();
	}

	@Override
	public void actionsSearchForPoiClicked() {
		startSearchForPOIs();
	}

	@Override
	public void actionsClearRoutesSearchResults() {
		clearSearchRoute();
	}

	@Override
	public void actionsClearPoiSearchResults() {
		clearSearchPOIS();
	}

	@Override
	public void actionsCreateRouteClicked() {
		promptForRouteName();
	}

	@Override
	public void actionsCreatePoiClicked() {
		promptForWaypointName();
	}

	@Override
	public void actionsBeaconLocateBuddyNow() {
		showDialogAndLockScreenOrientation(12);
	}

	@Override
	public void actionsBeaconRepeatOnOff(boolean on) {

		if (on) {

			startBeaconReporting();

		} else {
			VRApplication appCtx = (VRApplication) getApplicationContext();

			VRBuddyBeaconService.setBeaconReporting(appCtx,
					appCtx.getBeaconManager(), false);

		}

	}

	@Override
	public void actionsBeaconSendNow() {
		VRIntegerPoint centre = getMapView().getCenterPoint();
		Intent beaconNowIntent = VRIntentBuilder.getSendBeaconNowIntent(this,
				VRUnits.convertENtoLatLong(centre.x, centre.y));
		startActivity(beaconNowIntent);
	}

	@Override
	public void actionsBeaconWatchBuddyClicked() {

		showDialogAndLockScreenOrientation(13);

	}

	@Override
	public void actionsBeaconWatchBuddyOffClicked() {
		VRApplication appCtx = (VRApplication) getApplicationContext();

		VRBuddyBeaconService.setRequestBuddyPositions(appCtx,
				appCtx.getBeaconManager(), false);
		getMapView().requestDraw();

	}

	@Override
	public void actionsMapPrefsSettingsChanged() {
		// A night-mode change since the map was loaded restarts the whole map; any other settings
		// change only refreshes the widgets.
		if (mNightModeWhenLoaded != VRMapDocument.getDocument().isNightMode()) {
			restartMap();
		} else {
			updateWidgetVisibility();
		}

	}

	private void resetDeviceOrientationLock() {
		VRMapDocument.DeviceOrientationLock mode = VRMapDocument.getDocument()
				.getMapScreenLockOrientation();
		if (mode == VRMapDocument.DeviceOrientationLock.LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (mode == VRMapDocument.DeviceOrientationLock.PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	@Override
	public void actionsCreateModeDoneClicked() {
		if(getMapView()==null){
			return;
		}
		int mode = getMapView().getMapCursorMode();
		// only the route/point editing cursor modes are saved and left here
		if (mode == 5
				|| mode == 6) {
			// The save runs through doAsyncRunnable. Cursor mode reset and widget update below run
			// at once and do not wait for it.
			doAsyncRunnable(new Runnable() {

				@Override
				public void run() {
					VRRoute route = getMapView().getCurrentRoute();
					if (route != null) {
						route.clearPositionOriginal();
						route.recalcBounds();
						route.setLastModifiedTime(System.currentTimeMillis());
						route.clearCachedLength();
						VRObjectPersistenceController.getObjectPersistenceController()
								.saveObject(route);

						// The selection follow-up is posted through mHandler, so it runs after the
						// route has been saved.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								VRBaseObject point = getMapView()
										.getSelectedObject();
								// The waypoint is reopened only if the selection still belongs to
								// the route just saved, since the selection may have changed
								// during the save.
								if (point != null && point.getRoute() == route) {
									if (point instanceof VRUserMarkerPoint) {
										waypoint_clicked_step1(
												(VRUserMarkerPoint) point, false);
									}
								}
							}
						});
					} else if (getMapView().getSelectedObject() != null) {
						// Not editing a route, so save the selected object
						VRBaseObject obj = getMapView().getSelectedObject();
						if (obj != null) {
							obj.clearPositionOriginal();
						}
						VRObjectPersistenceController.getObjectPersistenceController().saveObject(obj);
					}

				}
			}, null);
			updateWidgetVisibility();
			// Mode 0 is set before the async save has finished.
			getMapView().setMapCursorMode(0);
			if (mMessageHandler != null) {
				mMessageHandler.sendEmptyMessage(3);
			}
		}

	}

	@Override
	public void actionsCreateModeDeleteWaypointClicked() {
		try {
			VRBaseObject object = getMapView().getSelectedObject();
			final VRRoute route = getMapView().getCurrentRoute();
			if (route != null) {
				// still has waypoints left
				if (route.getNumberRoutePoints() > 1) {
					VRObjectEditor.deleteLastWaypoint(object);
					getMapView().select(
							route.getRoutePoint(route.getNumberRoutePoints() - 1));
					VRIntegerPoint c = getMapView().getSelectedObject().getCenterPoint();
					getMapView().moveCursorTo(c.x, c.y);
				} else {
					// Removing the only point leaves nothing to keep, so the whole route is
					// deleted in the background and visible objects are refreshed afterwards.
					VRObjectEditor.deleteLastWaypoint(object);
					final VRRoute dRoute = route;
					doAsyncRunnable(new Runnable() {
						@Override
						public void run() {
							VRObjectEditor.delete(dRoute);
						}
					}, new Runnable() {
						@Override
						public void run() {
							updateVisibleObjects(true);
						}
					});

					getMapView().unselect();
					this.updateWidgetVisibility();
					getMapView().setMapCursorMode(0);
				}
			}

		} finally {
			// Runs even if deleting throws, so the map is always redrawn.
			getMapView().requestDraw();
		}
	};

	/**
	 * Rebuilds the gesture shortcut list in left, right, top order. Ids with no matching shortcut
	 * are skipped, so the list can hold fewer than three entries.
	 */
	private void resetGestureShortcuts() {
		VRGestureShortcutProfile configureItem = new VRGestureShortcutProfile();
		configureItem.setTitle(getString(2131559452));
		// The bitmap arrives in the background and is set on the profile later, so items can first
		// appear without an image.
		mBitmapCache.getBitmap(this, 2130837905,
				new VRBitmapCache.BitmapPromise() {

					@Override
					public void gotBitmapInBackground(Bitmap bitmap) {
						configureItem.setImage(bitmap);
					}
				});
		configureItem.setOnClick(new Runnable() {

			@Override
			public void run() {
				VRSettingsShow.showGestureShortcutsConfiguration(VRMapActivity.this);
			}
		});
		VRMapDocument doc = VRMapDocument.getDocument();
		List<VRMapGestureShortcutsMgr.Shortcut> userPrefs = new ArrayList<>();
		VRMapGestureShortcutsMgr.Shortcut s = VRMapGestureShortcutsMgr.getShortcutForId(doc
				.getMapGestureShortcutLeft());
		if (s != null) {
			userPrefs.add(s);
		}
		s = VRMapGestureShortcutsMgr.getShortcutForId(doc
				.getMapGestureShortcutRight());
		if (s != null) {
			userPrefs.add(s);
		}
		s = VRMapGestureShortcutsMgr.getShortcutForId(doc
				.getMapGestureShortcutTop());
		if (s != null) {
			userPrefs.add(s);
		}
		List<VRGestureShortcutProfile> shortcuts = new ArrayList<VRGestureShortcutProfile>();
		for (final VRMapGestureShortcutsMgr.Shortcut pref : userPrefs) {
			VRMapGestureShortcutsMgr.adjustIfNeeded(this, pref);
			VRGestureShortcutProfile one = new VRGestureShortcutProfile();
			one.setTitle(getString(pref.getTitleResource()));
			one.setImgColorize(pref.getImgColorize());
			final VRGestureShortcutProfile one2 = one;
			mBitmapCache.getBitmap(this, pref.getImageResource(),
					new VRBitmapCache.BitmapPromise() {

						@Override
						public void gotBitmapInBackground(Bitmap bitmap) {
							one2.setImage(bitmap);
						}
					});
			final int shortcutType = pref.getId();
			one.setOnClick(new Runnable() {
				@Override
				public void run() {
					action_handleShortcutClick(shortcutType);
				}
			});
			shortcuts.add(one);
		}
		mLayout.getDefaultView().setShortcuts(shortcuts, configureItem);
	}

	/**
	 * Shortcut ids with no matching branch do nothing, but the shortcuts are still rebuilt
	 * afterwards.
	 */
	public void action_handleShortcutClick(int shortcutType) {
		if (shortcutType == 1) {
			showTripview();
		} else if (shortcutType == 2) {
			showOrganizer();
		} else if (shortcutType == 3) {
			Intent i = VRIntentBuilder.getInAppStoreIntentForPage(this,
					VRIntentBuilder.DirectPage.Friends);
			startActivity(i);
		} else if (shortcutType == 5) {
			promptForRouteName();
		} else if (shortcutType == 4) {
			promptForWaypointName();
		} else if (shortcutType == 6) {
			getTrackAndBuddyActionsController().trackStartPauseClicked();
		} else if (shortcutType == 7) {
			VRBeaconManager bm = VRApplication.getApp().getBeaconManager();
			// The message is picked before the toggle, so it follows the reporting state from
			// before the click.
			int i = (bm.isReportingPosition() ? 2131558989
					: 2131558990);
			getTrackAndBuddyActionsController().beaconStartStopClicked();
			Toast.makeText(this, i, Toast.LENGTH_SHORT).show();
		} else if (shortcutType == 8) {
			action_buddy_locate();
		} else if (shortcutType == 9) {
			actionsShowHideOverlaysToggle();
		}
		resetGestureShortcuts();
	}

	/**
	 * Created on first use and reused afterwards.
	 */
	private VRTrackAndBeaconActionsController getTrackAndBuddyActionsController() {
		if (mTrackAndBuddyActionsController == null) {
			mTrackAndBuddyActionsController = new VRTrackAndBeaconActionsController(
					this,
					new VRTrackAndBeaconActionsController.VRTrackAndBuddyActionBarLogicListener() {

						@Override
						public void statusChanged() {
							// not needed

						}
					});
		}
		return mTrackAndBuddyActionsController;
	}




	private void showOrganizer() {
		Intent viewOrganizer = VRIntentBuilder.getOrganizerIntent(this,
				0, VRMapDocument
						.getDocument().getCountry(), getMapView()
						.getCenterPoint(), null, null);
		startActivity(viewOrganizer);
	}

	private void showTripview() {
		VRIntentBuilder.showTripView(this);
	}

	private void downloadTilesDoSelectLayer(boolean alwayShowMenu) {
		downloadTilesDoSelectLayer(alwayShowMenu, false);
	}

	private void downloadTilesDoSelectLayer(final boolean alwayShowMenu,
			final boolean looping) {
		VRMenu menu = new VRMenu();
		// The layer menu is modal only while no grid has been selected in this activity.
		menu.setModal(mDownloadTiles_SelectedGridId == 0);
		menu.setTitle(getString(2131559770));

		int autoSelectIndex = -1;
		// sTilesLastSelection is static, so the last choice outlives this activity. It is reused
		// only when its grid id matches the current one, the grid id is not -1 and the index is
		// not negative.
		if (sTilesLastSelection != null) {
			int currentGridID = downloadTilesGetCurrentGridId();
			if (sTilesLastSelection.gridId == currentGridID
					&& currentGridID != -1 && sTilesLastSelection.layerIndex > -1) {
				autoSelectIndex = sTilesLastSelection.layerIndex;
			}
		}

		if (getMapView().isUsingOnlineMapLayer()) {

			String[] layerNames = getMapView()
					.getAvailableOnlinePreCacheSettingNames();
			// A null name list is treated as empty, so the menu-empty path below handles it.
			if (layerNames == null) {
				layerNames = new String[0];
			}
			// A single layer is always auto-selected, overriding any remembered index.
			if (layerNames.length == 1) {
				autoSelectIndex = 0;
			}
			for (int i = 0; i < layerNames.length; i++) {
				final String descr = layerNames[i];
				final int index = i;
				VRMenu.MenuItem mni = menu.add(descr, new Runnable() {
					@Override
					public void run() {
						layerSelected(true, index, descr, null);
					}
				});
				// When auto-selecting, the item is run directly and the menu is never shown. With
				// alwayShowMenu set, nothing is auto-run.
				if (!alwayShowMenu && autoSelectIndex == i) {
					mni.run();
					return;
				}
			}
		} else {
			Vector<VRMapSearchItem> mapLayers = getMapLayers(getMapView()
					.getCursorPoint(), true);
			String[] layerNames = new String[mapLayers != null ? mapLayers
					.size() : 0];
			for (int i = 0; i < layerNames.length; i++) {
				VRMapSearchItem one = mapLayers.elementAt(i);
				layerNames[i] = one.getName();
			}
			if (layerNames.length == 1) {
				autoSelectIndex = 0;
			}
			for (int i = 0; i < layerNames.length; i++) {
				final String descr = layerNames[i];
				final int index = i;
				VRMenu.MenuItem mni = menu.add(descr, new Runnable() {
					@Override
					public void run() {
						layerSelected(false, index, descr, mapLayers);
					}
				});
				if (!alwayShowMenu && autoSelectIndex == i) {
					mni.run();
					return;
				}
			}
		}
		Runnable onError = new Runnable() {
			@Override
			public void run() {
				actionsCancelMapDownloadMode();
				showMessageError(getString(2131559440));
			}
		};
		// An empty first attempt reloads the cached map list and retries once with looping set. A
		// second empty result reports an error, so the retry cannot repeat without end.
		if (menu.isEmpty()) {
			if (looping) {
				onError.run(); // already tried to fetch, give up
			} else {
				VRMapSearchController
						.loadCachedMapList(new VRMapSearchResultHandler() {
							@Override
							public void onAvailableMapUpdateFailed(String why) {
								mHandler.post(onError);
							}

							@Override
							public void onAvailableMapUpdateComplete() {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										downloadTilesDoSelectLayer(
												alwayShowMenu, true);
									}
								});
							}
						});
			}
		} else {
			menu.show(this);
			// The layer tip is shown at most once, and only if neither tiles tip has been shown
			// yet.
			if (!VRTipsShown.shared().hasBeenShown(4)
					&& !VRTipsShown.shared().hasBeenShown(
							5)) {
				VRTipsShown.shared().saveAsShown(
						4);
				VRTipMapTilesChooseLayer.show(this);
			}
		}
	}

	private void layerSelected(boolean online, int index, String descr,
			Vector<VRMapSearchItem> premiumLayers) {
		// The selection is recorded before the range check below, so an out-of-range index is
		// still remembered.
		sTilesLastSelection = new TilesSelection();
		sTilesLastSelection.gridId = downloadTilesGetCurrentGridId();
		sTilesLastSelection.layerDescr = descr;
		sTilesLastSelection.layerIndex = index;

		mDownloadTiles_SelectedGridId = sTilesLastSelection.gridId;

		if (getMapView().isUsingOnlineMapLayer()) {
			getMapView().startNewOnlineMapSelection(index);
			// Zooms in one step at a time until the view is within the maximum online selection
			// zoom.
			while (getMapView().isOutsideMaxOnlineSelectionZoom()) {
				getMapView().zoom(true);
			}
			getMapView().setShowDownloadGrid(true);
		} else {
			if (premiumLayers == null || index >= premiumLayers.size()) {
				return;
			}
			VRMapSearchController.setDownloadGridScale(premiumLayers
					.elementAt(index));
		}
		VRDownloadGridModeView gridView = mLayout.getGridModeView();
		if (gridView != null) {
			gridView.setSelectedLayerText(descr);
		}
		getMapView().recalculateDownloadGrid();
		getMapView().requestDraw();
		// A second redraw 300 ms later follows the immediate one.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getMapView().requestDraw();
			}
		}, 300);
		if (!VRTipsShown.shared().hasBeenShown(5)
				&& gridView != null) {
			// Touches are blocked for 500 ms before the buttons tip appears. The tip is marked
			// shown at once, so it appears only once.
			VRTransparentActivity.blockTouchFor(this, 500);
			VRTipsShown.shared().saveAsShown(5);
			VRTipMapTilesButtons.show(this, gridView.getComboView(),
					gridView.getDownloadButton());
		}
	}

	private void configureDownloadSummaryText() {
		if (mDownloadSummaryText == null) {
			// Built once and reused, so repeated calls do not create new runnables.
			mDownloadSummaryText = new Runnable() {
				@Override
				public void run() {
					if (mLayout != null) {
						VRDownloadGridModeView v = mLayout.getGridModeView();
						if (v != null) {
							v.updateProgressText();
						}
					}
				}
			};
		}
		MiscUtils.runOnUIThreadOrPost(mHandler, mDownloadSummaryText);
	}

	private void doLockToGps(boolean checkAutoAndBeacon) {
		// The mode is switched, the GPS connected and the map centred only when the mode is not
		// already 1. Widget visibility is updated in both cases.
		if (getMapView().getMapCursorMode() != 1) {
			getMapView().setMapCursorMode(1);
			connectGPS(checkAutoAndBeacon, checkAutoAndBeacon);
			getMapView().centerOnLastGps();
		}
		updateWidgetVisibility();

	}

}
