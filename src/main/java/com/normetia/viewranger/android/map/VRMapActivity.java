package com.normetia.viewranger.android.map;

import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import com.normetia.util.VRIntegerPoint;
import com.normetia.util.VRRectangle;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.VRTipsShown;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRFragmentActivity;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.VRStartupActivity;
import com.normetia.viewranger.android.VRTrackAndBeaconActionsController;
import com.normetia.viewranger.android.VRTransparentActivity;
import com.normetia.viewranger.android.VRViewsTempStorage;
import com.normetia.viewranger.android.appbase.VRMainActivitiesManager;
import com.normetia.viewranger.android.controls.VRPopupManager;
import com.normetia.viewranger.android.controls.VRTouchDetectorLayout;
import com.normetia.viewranger.android.controls.tip.VRTip;
import com.normetia.viewranger.android.controls.tip.VRTipHomeMenu;
import com.normetia.viewranger.android.location.VRLocationDrivenService;
import com.normetia.viewranger.android.map.ui.VRMapLayoutView;
import com.normetia.viewranger.android.map.ui.menu.VRMapMainMenu;
import com.normetia.viewranger.android.map.ui.menu.VRMapMenuOnlineMapsView;
import com.normetia.viewranger.android.map.ui.menu.VRMapSearchMenu;
import com.normetia.viewranger.android.store.VRBillingPurchaseObserver;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchResultHandler;
import com.normetia.viewranger.content.VRRouteSearchResultHandler;
import com.normetia.viewranger.location.VRGPSHolder;
import com.normetia.viewranger.location.VRGPSStatusListener;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewListener;
import com.normetia.viewranger.overlay.VRBeaconListeners;
import com.normetia.viewranger.overlay.VRRecordTrackListener;
import com.normetia.viewranger.overlay.VRRecordingErrorMonitor;
import com.normetia.viewranger.overlay.tilesbutton.VRBuyMapTileButtonDownloader;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.VRScreenOnManager;
import java.util.Timer;
import java.util.TimerTask;

/**
 *	Main map view activity.
 */
public class VRMapActivity extends VRFragmentActivity implements VRTouchDetectorLayout.VRTouchDetectorListener, VRMapUIActionsListener, VRRouteSearchResultHandler, VRGPSStatusListener, VRMapView.ScaleBar, VRMapViewListener, VRBeaconListeners.VRBeaconReportingListener, VRRecordTrackListener, VRRecordingErrorMonitor.VRRecordingErrorListener, VRBuyMapTileButtonDownloader.OnCreditsListener, VRScreenOnManager.VRScreenOnInterface {
	/**
	 * Set to retain its instance, so these flags survive configuration changes such as rotation
	 * instead of being reset with the activity.
	 */
	public static class StateFragment extends Fragment {
		public boolean firstRun = true;

		public boolean autoScale = true;

		public boolean showGrid = false;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}

	private static class TilesSelection {
		/**
		 * A value of -1 in the index fields means nothing has been selected yet.
		 */
		public int layerIndex = -1; // online map layer index
		public String layerDescr = null; // online map description
		public int gridId = -1; // identifies a specific grid
	}
	/**
	 * Static fields are shared by every instance of this activity and outlive any single one.
	 */
	public static String ACTION_MAP_EXIT = "com.normetia.viewranger.android.VRMapActivity.ACTION_MAP_EXIT";
	public static String ACTION_LOAD_MAP_N_CONTINUE_TILES_WIZARD = "com.normetia.viewranger.android.VRMapActivity.ACTION_LOAD_MAP_N_CONTINUE_TILES_WIZARD";
	public static String ACTION_LOAD_MAP_AND_ROUTE = "com.normetia.viewranger.android.VRMapActivity.ACTION_LOAD_MAP_AND_ROUTE";
	private static boolean sCanShowTips = true;
	private static TilesSelection sTilesLastSelection = null;
	private static long sLastTrackErrorMessageShown = 0L;
	private StateFragment mStateFragment = null;
	private boolean mDownloadOnGridSelect = false;
	private String mOnlineMapSelectionSaveName = null;
	private VRPollForBuddyTask mBuddyTask = null;
	private String mErrorText = null;
	private boolean mWatchAfterPoll = false; // watch after poll completes
	private boolean mNavigateAfterPoll = false; // navigate after poll completes
	private int mBuddyDialogToShowOnAdd = -1;
	/**
	 * Set in onCreate only when startup is not diverted; the static helpers do nothing while it is
	 * null.
	 */
	private static VRMapActivity sActivityInstance = null;
	private double mLastUserScaleCorrection = 1.0;
	private VRMapLayoutView mLayout = null;
	private Handler mHandler = null;
	private VRBitmapCache mBitmapCache = new VRBitmapCache();
	private VRBillingPurchaseObserver mBillingObserver = null;
	private VRMapView mMapView = null;
	/**
	 * Static, so an intent received in onCreate is kept across activity recreation until it is
	 * handled.
	 */
	private static Intent mIntentToHandleOnResume = null;
	/**
	 * Runs on the thread that created the activity. Messages 7 and 8 both pass arg1 as a flag,
	 * where nonzero means true.
	 */
	private Handler mMessageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			VRMapActivity activity = VRMapActivity.this;
			if (activity != null) {
				switch (msg.what) {
					case 9:
						updateWidgetVisibility();
						break;
					case 3:
						getMapView().requestDraw();
						break;
					case 7:
						updateVisibleObjects(msg.arg1 != 0);
						break;
					case 4:
						refreshTitleText();
						break;
					// The selection text is only replaced when obj is a String; widget visibility
					// is refreshed either way.
					case 5:
						if (null != activity) {
							if (null != activity.mLayout
									&& msg != null
									&& msg.obj instanceof String) {
								activity.mLayout.getDefaultView()
										.setSelectionText((String) msg.obj);
							}
							activity.updateWidgetVisibility();
						}
						break;
					case 8:
						updateVisibleObjects(msg.arg1 != 0);
						break;
				}

			}
			super.handleMessage(msg);
		}
	};
	private Timer mShowTipsTimer = null;
	private boolean mTipTimerStartedOnce = false;
	private boolean mDontHideButtonsBeauseOfTip = false;

	private boolean mTouchTimeoutExpired = false;

	private VRPopupManager getPopupMgr() {
		if (mLayout == null) {
			return null;
		}
		return mLayout.getPopupMgr();
	}
	private VRTrackAndBeaconActionsController mTrackAndBuddyActionsController = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first, so no other main activity stays alive next to this one, even when startup is
		// diverted below.
		VRMainActivitiesManager.getInstance().killEveryoneExceptMe(this);
		Intent intent = getIntent();
		if (intent != null) {
			mIntentToHandleOnResume = intent;
		}
		// When startup must run first, the extras and data are forwarded to it and this instance
		// finishes. Nothing below runs, so no map view or listeners are created and
		// sActivityInstance is left unchanged.
		if (VRStartupActivity.shouldLaunch()) {
			// start-up runs first and gets the original intent to continue with
			Intent startupIntent = VRIntentBuilder.getStartupIntent(this);
			startupIntent.putExtra(VRIntentBuilder.ORIGINAL_INTENT_EXTRA, mIntentToHandleOnResume.getExtras());
			startupIntent.setData(mIntentToHandleOnResume.getData());
			startActivity(startupIntent);
			finish();
			mIntentToHandleOnResume = null;
			return;
		}
		Log.d("TAG", "dupetest: onCreate: set reference to: " + this);
		Log.d("vrMapActivity", "onCreate " + this);
		sActivityInstance = this;
		mHandler = new Handler();
		restoreOrCreateState();
		// A map view that already exists is reused, so the TurnOnGps extra only takes effect when
		// a new one is created.
		if (getMapView() == null) {
			boolean turnOnGps = false;
			if (intent.hasExtra("TurnOnGps")) {
				if (intent.getBooleanExtra("TurnOnGps", false)) {
					turnOnGps = true;
				}
			}
			createMapView(turnOnGps);
			if (turnOnGps) {
				// The GPS lock is applied only after the map view exists.
				doLockToGps(true);
			}
		}
		getMapView().setMapViewListener(this);
		getMapView().setScaleBar(this);
		getMapView().requestDraw(true);
		mLastUserScaleCorrection = getMapView().getUserScaleCorrectionFactor();
		mLayout = new VRMapLayoutView(this, getMapView(), mBitmapCache);
		setContentView(mLayout);
		mLayout.setTouchDetectorListener(this);
		VRMapView.setEmptyRoutePrompt(getString(2131559301));
		VRLocationDrivenService.startIfNot();
		VRMapDocument doc = VRMapDocument.getDocument();
		// The cast truncates before comparing, so any correction from 1.0 up to just under 2.0
		// counts as not set. For example, 1.5 becomes 1 (not set) and 2.0 becomes 2 (set).
		boolean mapCorrectionSet = (int) doc
				.getUserOnlineMapScaleCorrection() == 1 ? false : true;
		if (mapCorrectionSet && getMapView().isUsingOnlineMapLayer()) {
			getMapView().fixOnlineMapsMagnification();
		}
		// pick up the message if onCreate is called after onGPSConnected has
		// already been called
		VRApplication g = (VRApplication) getApplicationContext();

		g.getGPSHolder().addGPSStatusListener(this);

		if (g.getGPSHolder().isGPSConnected()) {

			onGPSConnected();

		}
		// The retained flag is cleared before the import, so old data is checked once per retained
		// state and not again after rotation.
		if (getFirstRun()) {
			setFirstRun(false);
			checkForAndImportOldData();
		}
		if (getMapView().isDownloadGridShowing()) {

			downloadTilesDoSelectLayer(false);

		}
		refreshTitleText();
		mNightModeWhenLoaded = VRMapDocument.getDocument().isNightMode();
		mLayout.setListener(this);
	}

	@Deprecated
	public void refreshTitleText() {
	}
	private boolean mNightModeWhenLoaded = false;
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (mMessageHandler != null) {
			// Widget visibility is recomputed through message 9 after 100 ms instead of directly
			// inside this callback.
			mMessageHandler.sendEmptyMessageDelayed(9, 100);
		}
	}

	private void tipTimerStop() {
		if (mShowTipsTimer != null) {
			mShowTipsTimer.cancel();
			mShowTipsTimer = null;
		}
	}

	private void tipTimerStart() {
		// Any pending timer is cancelled first, so at most one tip check is scheduled at a time.
		tipTimerStop();
		if (canShowTip()) {
			mShowTipsTimer = new Timer();
			mShowTipsTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					mShowTipsTimer = null;
					// The TimerTask runs on the Timer's own thread, so the UI work is posted to
					// mHandler.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// canShowTip is checked again here because the conditions can change
							// during the 500 ms delay.
							tipShowIfShould();
						}
					});
				}
			}, 500);
			mTipTimerStartedOnce = true;
		}

	}

	private boolean canShowTip() {
		boolean rvc = false;
		if (mLayout != null && mLayout.getIsShowingDefaultView()) {
			int mode = getMapView().getMapCursorMode();
			if (mode == 0 || mode == 1) {
				// getPopupMgr() cannot return null here because mLayout was checked above. Tips
				// are blocked by any visible popup, by exiting, by the download grid or by another
				// tip already on screen.
				if (getPopupMgr().getAllVisible().isEmpty() && !mIsExiting && sCanShowTips && !getMapView().isDownloadGridShowing() && !VRTip.isOneCurrentlyVisible()) {
					rvc = true;
				}
			}
		}
		return rvc;
	}

	private void tipShowIfShould() {
		if (canShowTip()) {
			mLayout.setUIMode(VRMapLayoutView.MapUIMode.Default);
			mLayout.sideBarHide();
			updateWidgetVisibility();
			// Tip 101 is saved as shown before it appears, so it is offered at most once even if
			// the sequence is interrupted.
			if (!VRTipsShown.shared().hasBeenShown(101)) {
				// save the orientation so it can be restored once the tip is done
				final int savedRotation = MiscUtils.currentRotation(VRMapActivity.this);
				MiscUtils.disableRotation(VRMapActivity.this);
				mLayout.resetShowWidgetsTimeout();
				mDontHideButtonsBeauseOfTip = true;
				VRTipsShown.shared().saveAsShown(101);
				VRTip.TipConfirmShowing l = new VRTip.TipConfirmShowing() {

					@Override
					public boolean showTip() {
						return canShowTip();
					}
				};
				final Runnable afterSecondGroup = new Runnable() {

					@Override
					public void run() {
						mDontHideButtonsBeauseOfTip = false;
						MiscUtils.enableRotation(VRMapActivity.this, savedRotation);
					}
				};
				Runnable afterTapSetupTip = new Runnable() {

					@Override
					public void run() {
						mLayout.sideBarShowMenu();
						mHandler.postDelayed(new Runnable() {


							@Override
							public void run() {
								//post the rest so the button can be found.
								View v = mLayout.getMenuTrackButton();
								if (v != null && mLayout.isSidebarVisible()) {
									new VRTipHomeMenu(VRMapActivity.this, v, afterSecondGroup);
								} else {
									afterSecondGroup.run();
								}
							}
						}, 500);
					}
				};
			}
		}

	}

	public static void unselect() {
		VRMapActivity activity = sActivityInstance;
		if (activity != null) {
			VRMapView view = activity.getMapView();
			if (view != null) {
				view.unselect();
			}
		}
	}

	public static void tipsCanNowBeShown() {
		// The flag is set even when no activity exists, so a later instance may still show tips.
		sCanShowTips = true;
		VRMapActivity activity = sActivityInstance;
		if (activity != null) {
			activity.tipTimerStart();
		}
	}

	private void createMapView(boolean centreOnGPS) {
		VRApplication g = ((VRApplication) getApplicationContext());
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		VRMapView mapView = new VRMapView(g.getMapController(), this, g.getBeaconManager(), g.getOnlineMapSelectionManager(), metrics.density);

		if (mapView != null) {
			VRGPSHolder gps = g.getGPSHolder();
			// The map view listens to both GPS status and position, then is seeded with the last
			// known position so it does not wait for the next fix.
			gps.addGPSStatusListener(mapView);
			gps.addGPSPositionListener(mapView);
			mapView.onGpsPositionUpdate(gps.getLastGPSPosition());

			VRMapDocument doc = VRMapDocument.getDocument();
			doc.setCountry(doc.getCountry());

			mapView.setChosenScale(doc.getSavedChosenMapScale());
			// A saved scale above zero restores both centre and scale. Otherwise the 3600 scale
			// factor applies only to an online layer centred on GPS.
			if (doc.getSavedMapScale() > 0) {
				mapView.setCenterAndScale(doc.getSavedMapCentre(), doc.getSavedMapScale(), true);
			}
			int onlineMapLayer = doc.getOnlineMapLayer();
			updateWidgetVisibility();
			mapView.swapToShowOnlineMap(onlineMapLayer, gps);
			mapView.checkMapAtStartup();
			if (doc.getSavedMapScale() <= 0) {
				if (mapView.isUsingOnlineMapLayer() && centreOnGPS) {
					mapView.setScaleFactor(3600);
				}
			}
		}
	}

	private void hidePopups() {
		if (mLayout != null) {
			mLayout.getPopupMgr().notifyAllToHide(false);
		}
	}
	@Override
	public void shortcutsWillBeShown() {
		hidePopups();
		updateWidgetVisibility();
	}

	@Override
	public void shortcutsHaveBeenHidden() {
		updateWidgetVisibility();
		mLayout.resetShowWidgetsTimeout();
	}
	@Override
	public void actionsZoomButtonClicked(boolean in) {
		getMapView().zoom(in);
	}

	@Override
	public void actionsSearchClicked() {
		VRPopupManager mgr = getPopupMgr();
		if (mgr != null) {
			mgr.notifyAllToHide(true);
			mgr.show(new VRMapSearchMenu(this, mgr, this));
		}
	}
	@Override
	public void actionsMenuClicked() {
		VRPopupManager mgr = getPopupMgr();
		if (mgr != null) {
			mgr.notifyAllToHide(true);
			mgr.show(new VRMapMainMenu(this, mgr, this, VRMapMainMenu.MapMenuJumpTo.Standard, VRMapMainMenu.ExtraAction.None));
		}
	}
	@Override
	public void actionsNaviArrowClicked() {
		VRPopupManager mgr = getPopupMgr();
		if (mgr != null) {
			mgr.notifyAllToHide(true);
			VRMapMainMenu.MapMenuJumpTo jump = VRMapMainMenu.MapMenuJumpTo.Navigation;
			mgr.show(new VRMapMainMenu(this, mgr, this, jump, VRMapMainMenu.ExtraAction.None));
		}
	}

	public void actionsMenuMaps() {
		VRPopupManager mgr = getPopupMgr();
		if (mgr != null) {
			mgr.notifyAllToHide(true);
			mgr.show(new VRMapMainMenu(this, mgr, this, VRMapMainMenu.MapMenuJumpTo.MapsSubmenu, VRMapMainMenu.ExtraAction.None));
		}
	}


	private void menuBeaconSubmenu() {
		VRPopupManager mgr = getPopupMgr();
		if (mgr != null) {
			mgr.notifyAllToHide(true);
			mgr.show(new VRMapMainMenu(this, mgr, this, VRMapMainMenu.MapMenuJumpTo.BeaconSubmenu, VRMapMainMenu.ExtraAction.None));
		}
	}

	@Override
	public void actionsMapsSelectPremium() {
		// Layer 0 is swapped in first so its visible area can be tested. If no part of it covers
		// that area, the saved layer is restored and dialog 10 is shown.
		VRRectangle visRect = getMapView().swapToShowOnlineMap(
				0, VRApplication.getGps());

		if (!VRApplication.getApp().getMapController().anyPartsVisible(visRect)) {

			// nothing of the premium maps is visible here:
			// swap back to the user's selected map.
			int onlineMapLayer = VRMapDocument.getDocument().getOnlineMapLayer();
			getMapView().swapToShowOnlineMap(onlineMapLayer,
					VRApplication.getGps());
			showDialogAndLockScreenOrientation(10);

		}

	}
	@Override
	public boolean actionsMapsShouldShowPremiumOption() {
		VRRectangle visRect = getMapView().getVisibleArea();
		// Only the centre point of the visible area is tested, not the whole rectangle.
		boolean anyPremiumTilesHere = VRApplication.getApp().getMapController().areTherePremiumTilesForPoint(visRect.getCenterPoint());
		return getMapView().isUsingOnlineMapLayer() && anyPremiumTilesHere;
	}

	@Override
	public void actionsShowOnlineMapPicker() {
		showProgressDialog(getString(2131560758));
		// The picker opens whether the list update succeeds or fails. The progress dialog is
		// hidden in both cases.
		VRMapSearchController.doMapListUpdate(new VRMapSearchResultHandler() {

			@Override
			public void onAvailableMapUpdateFailed(String reason) {
				hideProgressDialog();
				doShowOnlineMapPicker();
			}

			@Override
			public void onAvailableMapUpdateComplete() {
				hideProgressDialog();
				doShowOnlineMapPicker();
			}
		});

	}
	private void doShowOnlineMapPicker() {
		VRTransparentActivity.showView(this, new VRViewsTempStorage.VRInitAndGetView() {

			@Override
			public View getView(final VRActivity activity) {
				return new VRMapMenuOnlineMapsView(activity, new Runnable() {

					@Override
					public void run() {
						activity.finish();
					}
				});
			}

		});
	}
	@Override
	public void actionsShowMyMaps() {
		VRIntegerPoint centrePoint = null;
		short country = VRMapDocument.getDocument().getCountry();
		Intent intent = VRIntentBuilder.getOrganizerIntent(this, 1, country, centrePoint, null, null);
		startActivity(intent);
	}

	@Override
	public void actionsGpsClicked() {
		// The first press locks to GPS. While already in cursor mode 1, the map is only recentred
		// on the last fix.
		if (getMapView().getMapCursorMode() != 1) {
			doLockToGps(true);
		}
		else {
			getMapView().centerOnLastGps();
		}
		updateWidgetVisibility();
	}

	@Override
	public boolean isGpsLocked() {
		boolean rvc = false;
		// Cursor mode 1 alone does not count as locked while GPS is disconnected.
		if (VRApplication.getGps().isGPSConnected()) {
			int cursorMode = getMapView().getMapCursorMode();
			rvc = (cursorMode == 1);
		}
		return rvc;
	}

	@Override
	public void actionsShowHideOverlaysToggle() {
		VRMapDocument doc = VRMapDocument.getDocument();
		doc.setHideOverlay(!doc.shouldHideOverlay());
		updateWidgetVisibility();
		getMapView().requestDraw();
		resetGestureShortcuts();
	}

	@Override
	public void actionsDownloadTilesPanModeToggle() {
		// Toggles between only two states, panning and placing.
		if (getMapView().isCursorModePanning()) {
			getMapView().setCursorModePlacing();
		}
		else {
			getMapView().setCursorModePanning();
		}
		updateWidgetVisibility();
	}

	@Override
	public void actionsDownloadTilesClearSelection() {
		getMapView().clearOnlineMapSelection();
		configureDownloadSummaryText();
	}

	@Override
	public void actionsDownloadTileSelectionModeToggle() {
		getMapView().setDownloadArea(!getMapView().isDownloadAreaSet());
		updateWidgetVisibility();
		getMapView().requestDraw();
	}

	@Override
	public void actionsDownloadGridComboClicked() {
		downloadTilesDoSelectLayer(true);
	}

	private int mDownloadTiles_SelectedGridId = 0;
	private Runnable mDownloadSummaryText = null;
	private boolean triedToRestoreGPSLockOnce = false;
	boolean mIsExiting = false;
	private Runnable mMapLongClickedRunnable = null;

	private int mCurrentIndex = -1;

	private SensorManager mSensorManager = null;
	private final SensorEventListener mAccelListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			// The heading is rounded to whole degrees. Sums are not wrapped to 0–360, so a reading
			// of 300 at ROTATION_270 passes 570. Other rotation values leave the orientation
			// unchanged.
			float degree = Math.round(event.values[0]);
			Display display = getWindowManager().getDefaultDisplay();
			int deviceRot = display.getRotation();
			// the map heading is the sensor heading plus the screen rotation
			switch (deviceRot) {
				case Surface.ROTATION_0:
					getMapView().changeOrientation(degree);
					break;
				case Surface.ROTATION_90:
					getMapView().changeOrientation(90 + degree);
					break;
				case Surface.ROTATION_180:
					getMapView().changeOrientation(180 + degree);
					break;
				case Surface.ROTATION_270:
					getMapView().changeOrientation(270 + degree);
					break;
			}
		}
	};

	private boolean mDownloadGridForWizard = false;
	private boolean mDownloadGridPromptedToViewMap = false;
	private int mDownloadGridMesageShownTimes = 0;
}
