/*
 * Runs the map screen. onCreate reuses or builds the shared map view and wraps it in a
 * VRMapLayoutView. The activity then listens to that layout's buttons, menus, gesture shortcuts
 * and touch detector, and to GPS, recording, beacon, search and tile-purchase callbacks, and
 * mostly turns them into calls on the map view, the navigator, the beacon manager and the map
 * document. State is spread over four places: the document singleton, a retained StateFragment,
 * static fields that outlive one instance, and the map view that getMapView takes from
 * VRMapView.sInstance. The launch intent is kept in onCreate and replayed through onNewIntent 300
 * ms into onResume, and onPause writes map centre and scales to the document, where createMapView
 * reads them on the next creation. Work from other threads reaches the views through
 * runOnUiThread, mHandler or mMessageHandler; dialogs are built by id in onCreateDialog, and
 * results are dispatched by request code in onActivityResult.
 */
package com.normetia.viewranger.android.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import androidx.fragment.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentManager;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRGPXConvertor;
import com.normetia.viewranger.VRLicenseKeysTemporaryKeeper;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.VRTipsShown;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRActivityResultClasses;
import com.normetia.viewranger.android.VRAndroidMapDocument;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRFragmentActivity;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.VRParametersTempStorage;
import com.normetia.viewranger.android.VRPrompts;
import com.normetia.viewranger.android.VRStartupActivity;
import com.normetia.viewranger.android.VRTrackAndBeaconActionsController;
import com.normetia.viewranger.android.VRTransparentActivity;
import com.normetia.viewranger.android.VRUserLog;
import com.normetia.viewranger.android.VRViewsTempStorage;
import com.normetia.viewranger.android.appbase.VRMainActivitiesManager;
import com.normetia.viewranger.android.controls.DialogCheckboxView;
import com.normetia.viewranger.android.controls.VRMenu;
import com.normetia.viewranger.android.controls.VRMessageViewFromBottomPopup;
import com.normetia.viewranger.android.controls.VRPopup;
import com.normetia.viewranger.android.controls.VRPopupManager;
import com.normetia.viewranger.android.controls.VRTouchDetectorLayout;
import com.normetia.viewranger.android.controls.gestureshortcuts.VRGestureShortcutProfile;
import com.normetia.viewranger.android.controls.tip.VRTip;
import com.normetia.viewranger.android.controls.tip.VRTipHomeMenu;
import com.normetia.viewranger.android.controls.tip.VRTipMapFirstTime;
import com.normetia.viewranger.android.controls.tip.VRTipMapTilesButtons;
import com.normetia.viewranger.android.controls.tip.VRTipMapTilesChooseLayer;
import com.normetia.viewranger.android.controls.tip.VRTipNaviStep1;
import com.normetia.viewranger.android.location.VRLocationDrivenService;
import com.normetia.viewranger.android.location.VRLocationDrivenServiceListeners;
import com.normetia.viewranger.android.map.ui.VRDownloadGridModeView;
import com.normetia.viewranger.android.map.ui.VRMapLayoutView;
import com.normetia.viewranger.android.map.ui.menu.VRMapMainMenu;
import com.normetia.viewranger.android.map.ui.menu.VRMapMenuOnlineMapsView;
import com.normetia.viewranger.android.map.ui.menu.VRMapSearchMenu;
import com.normetia.viewranger.android.map.ui.routepoints.VRWaypointMidViewItem;
import com.normetia.viewranger.android.map.ui.routepoints.VRWaypointPopup;
import com.normetia.viewranger.android.map.ui.routesearch.VRRouteSearchPopup;
import com.normetia.viewranger.android.map.ui.selectedobject.VRSelectedObjPopup;
import com.normetia.viewranger.android.mapprompt.VRMapPromptViewMgr;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.android.overlay.VRBuddyBeaconService;
import com.normetia.viewranger.android.overlay.VRObjectDetailsActivity;
import com.normetia.viewranger.android.overlay.routescheduling.VRRouteSchedule;
import com.normetia.viewranger.android.overlay.routescheduling.VRRouteScheduleKeeper;
import com.normetia.viewranger.android.sensors.VRDeviceScanActivity;
import com.normetia.viewranger.android.sensors.VRSensorsHolder;
import com.normetia.viewranger.android.settings.VRSettingsShow;
import com.normetia.viewranger.android.settings.VRUsernameFilter;
import com.normetia.viewranger.android.sharing.VRLinkParser;
import com.normetia.viewranger.android.store.VRBilling;
import com.normetia.viewranger.android.store.VRBillingPurchaseObserver;
import com.normetia.viewranger.android.wizard.followroute.VRFollowRouteWizardActivity;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.content.VRMapSearchResultHandler;
import com.normetia.viewranger.content.VRPOISearchController;
import com.normetia.viewranger.content.VRRouteSearchController;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.content.VRRouteSearchResultHandler;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.location.VRGPSHolder;
import com.normetia.viewranger.location.VRGPSStatusListener;
import com.normetia.viewranger.map.MapLockState;
import com.normetia.viewranger.map.VRBuyMapTileManager;
import com.normetia.viewranger.map.VRHeightMapController;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewListener;
import com.normetia.viewranger.map.somr.SOMREditor;
import com.normetia.viewranger.notifications.NotificationService;
import com.normetia.viewranger.tasks.SOMRDownloadTask;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.rxrunner.TaskRunner;
import com.normetia.viewranger.map.VRMapCursorMode;
import com.normetia.viewranger.map.VROnlineMapSelection;
import com.normetia.viewranger.map.VROnlineMapSelectionManager;
import com.normetia.viewranger.net.VRHttpInterface;
import com.normetia.viewranger.net.VRWebServiceResponse;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBeaconListeners;
import com.normetia.viewranger.overlay.VRBeaconManager;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRecordTrackListener;
import com.normetia.viewranger.overlay.VRRecordTrackListenerKeeper;
import com.normetia.viewranger.overlay.VRRecordingErrorMonitor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.overlay.tilesbutton.VRBuyMapTileButton;
import com.normetia.viewranger.overlay.tilesbutton.VRBuyMapTileButtonDownloader;
import com.normetia.viewranger.ui.main.map.olduicompat.OldUiVRMapUIActionsListener;
import com.normetia.viewranger.ui.main.tabs.misc.GpxImportExportDialogs;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.VRScreenOnManager;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Future;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Actions;

/**
 *	Main map view activity.
 * Map screen. onResume registers it with the track-recording, beacon, recording-error and
 * screen-on keepers, and onPause removes it from all four, so new registrations need a matching
 * removal there.
 * Map screen activity. It routes back presses, route search results, dialog creation, scale bar
 * updates and the start of navigation through the map view and its layout.
 * Map screen activity. It implements the listener interfaces for touch, map, GPS, beacon,
 * recording, credit and screen-on events.
 */
public class VRMapActivity extends VRFragmentActivity implements VRTouchDetectorLayout.VRTouchDetectorListener, VRMapUIActionsListener, VRRouteSearchResultHandler, VRGPSStatusListener, VRMapView.ScaleBar, VRMapViewListener, VRBeaconListeners.VRBeaconReportingListener, VRRecordTrackListener, VRRecordingErrorMonitor.VRRecordingErrorListener, VRBuyMapTileButtonDownloader.OnCreditsListener, VRScreenOnManager.VRScreenOnInterface, VRLocationDrivenServiceListeners.VRLocationDrivenServiceListener {
	/**
	 * Set to retain its instance, so these flags survive configuration changes such as rotation
	 * instead of being reset with the activity.
	 * Because it calls setRetainInstance, these fields survive configuration changes such as
	 * rotation.
	 * Because setRetainInstance(true) is set, these flags survive configuration changes such as
	 * rotation. A recreated activity does not reset them.
	 */
	public static class StateFragment extends Fragment {
		/**
		 * Cleared after the first onCreate runs the old-data import step, and set back to true by
		 * cleanUpForExit, so the next start after an in-app exit runs that step again.
		 */
		public boolean firstRun = true;

		/**
		 * Passed to panAndZoomToShow by setTargetBounds; onNewIntent rewrites it for every handled
		 * view intent, from the "AutoScale" extra or true when the extra is missing.
		 */
		public boolean autoScale = true;

		/**
		 * True while download-grid mode is entered through enterMapDownloadMode, false after
		 * actionsCancelMapDownloadMode; onResume re-enters grid mode when this is set but the map
		 * view no longer shows the grid, which covers a recreated activity.
		 */
		public boolean showGrid = false;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// keep the state across configuration changes
			setRetainInstance(true);
		}
	}

	/**
	 * Remembers the layer last picked in the download-layer menu together with the grid it was
	 * picked for, so downloadTilesDoSelectLayer can pick it again without showing the menu when
	 * the user comes back to the same grid.
	 */
	private static class TilesSelection {
		public int layerIndex = -1; // online map layer index
		public String layerDescr = null; // online map description
		/**
		 * Filled from downloadTilesGetCurrentGridId, so it holds the online layer id while an
		 * online layer is shown and the document's country otherwise.
		 */
		public int gridId = -1; // identifies a specific grid
	}
	/**
	 * Static fields are shared by every instance of this activity and outlive any single one.
	 * These action strings are public static but not final, so any code can reassign them.
	 */
	public static String ACTION_MAP_EXIT = "com.normetia.viewranger.android.VRMapActivity.ACTION_MAP_EXIT";
	/**
	 * onNewIntent answers this action by reading the "MapFileFullPath" extra and starting the
	 * download-tiles wizard for that map file; without the extra nothing happens.
	 */
	public static String ACTION_LOAD_MAP_N_CONTINUE_TILES_WIZARD = "com.normetia.viewranger.android.VRMapActivity.ACTION_LOAD_MAP_N_CONTINUE_TILES_WIZARD";
	/**
	 * onNewIntent answers this action by hiding popups, loading a map file or switching to an
	 * online layer id, then selecting, zooming to and opening the popup of a route found by its
	 * server id.
	 */
	public static String ACTION_LOAD_MAP_AND_ROUTE = "com.normetia.viewranger.android.VRMapActivity.ACTION_LOAD_MAP_AND_ROUTE";
	/**
	 * Gate for first-time tips checked by canShowTip; tipsCanNowBeShown and the "View map" choice
	 * after a wizard download set it true, and a "CanShowTips" intent extra can set it either way.
	 */
	private static boolean sCanShowTips = true;
	/**
	 * Static, so a layer choice made before the activity is recreated still drives auto-selection
	 * afterwards; null until the first choice.
	 */
	private static TilesSelection sTilesLastSelection = null;
	/**
	 * Time in milliseconds of the last recording-error popup, shared by all instances; starting at
	 * 0 puts the gap from the current time above the one-hour limit, so the first error shows at
	 * once.
	 */
	private static long sLastTrackErrorMessageShown = 0L;
	/**
	 * Holds the retained fragment found or added by restoreOrCreateState; the getters and setters
	 * below fall back to defaults or do nothing while it is null.
	 */
	private StateFragment mStateFragment = null;
	/**
	 * Set by promptOrEnterMapDownloadMode; when true, picking a layer in dialog 9 starts the
	 * download at once and clears it, and cancelling dialog 9 clears it too. It also makes dialog
	 * 9 list layers without covered areas.
	 */
	private boolean mDownloadOnGridSelect = false;
	/**
	 * Name typed in the online selection dialog; showMessageOnlineMapDownloadCompleted puts it at
	 * the top of the result message and then resets it to null.
	 */
	private String mOnlineMapSelectionSaveName = null;
	// Buddy stuff
	private VRPollForBuddyTask mBuddyTask = null;
	/**
	 * Text shown by dialog 11; onCreateDialog uses the generic error string when it is null, and
	 * dialog 11 removes itself after use so the next show picks up the current text.
	 */
	private String mErrorText = null;
	private boolean mWatchAfterPoll = false; // watch after poll completes
	private boolean mNavigateAfterPoll = false; // navigate after poll completes
	/**
	 * Id of the buddy list dialog to reopen when the add-buddy activity (request 7) returns
	 * RESULT_OK; -1 means none, and it goes back to -1 after reopening.
	 */
	private int mBuddyDialogToShowOnAdd = -1;
	/**
	 * Set in onCreate and cleared in onDestroy; the static helpers unselect and tipsCanNowBeShown
	 * do nothing while it is null.
	 */
	private static VRMapActivity sActivityInstance = null;
	/**
	 * The map view's user scale correction factor at creation or at the last pause; onResume
	 * compares it with the current factor to detect a change made on another screen.
	 */
	private double mLastUserScaleCorrection = 1.0;
	private VRMapLayoutView mLayout = null;
	/**
	 * Created in onCreate on the main thread, so timer callbacks and background results posted
	 * here run on the main thread.
	 */
	private Handler mHandler = null;
	/**
	 * Shared with the layout and used to load shortcut images; onDestroy clears and recycles its
	 * bitmaps.
	 */
	private VRBitmapCache mBitmapCache = new VRBitmapCache();
	private VRBillingPurchaseObserver mBillingObserver = null;
	/**
	 * Filled lazily by getMapView from VRMapView.sInstance and kept once non-null.
	 */
	private VRMapView mMapView = null;
	/**
	 * Static, so an intent received in onCreate is kept across activity recreation until it is
	 * handled.
	 */
	// intent to be handled once the activity has resumed
	private static Intent mIntentToHandleOnResume = null;
	/**
	 * Built without a looper argument while the activity is constructed, so messages are handled
	 * on the main thread. Codes: 9 widget visibility, 3 redraw, 7 and 8 overlay update with arg1
	 * non-zero meaning replace, 4 title text, 5 selection text carried in obj.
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
						// Example: what 7 with arg1 1 reloads the overlay objects with replace
						// true; arg1 0 only updates them.
						updateVisibleObjects(msg.arg1 != 0);
						break;
					case 4:
						refreshTitleText();
						break;
					case 5:
						if (null != activity) {
							// The selection text is applied only when obj is a String; a null text
							// from objectSelected skips it but still updates the widgets.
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
	/**
	 * Non-null while a tip check is pending; tipTimerStop cancels it, and the timer task clears it
	 * when it fires.
	 */
	private Timer mShowTipsTimer = null;
	private boolean mTipTimerStartedOnce = false;
	private boolean mPromptsEnabled = true;
	/**
	 * True from the start of the first-time tip until its last step runs; shouldHideButtons keeps
	 * the buttons shown while it is set.
	 */
	private boolean mDontHideButtonsBeauseOfTip = false;

	/**
	 * Set true when the touch detector hides items, the user closes a popup or back hides popups,
	 * and false when the detector shows items; updateWidgetVisibility reads it.
	 */
	private boolean mTouchTimeoutExpired = false;

	/**
	 * Returns null until onCreate has built the layout, which is why callers check the result.
	 */
	private VRPopupManager getPopupMgr() {
		if (mLayout == null) {
			return null;
		}
		return mLayout.getPopupMgr();
	}
	/**
	 * Created on first use by getTrackAndBuddyActionsController and reused after that.
	 */
	private VRTrackAndBeaconActionsController mTrackAndBuddyActionsController = null;

	/**
	 * Order matters here: the intent is kept before the startup check, the state fragment is
	 * restored before getFirstRun, the map view exists before the layout wraps it, and the layout
	 * exists before listeners that update widgets are attached.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VRMainActivitiesManager.getInstance().killEveryoneExceptMe(this);
		Intent intent = getIntent();
		if (intent != null) {
			// Kept in a static field so onResume can replay it through onNewIntent once the views
			// exist.
			mIntentToHandleOnResume = intent;
		}
		// When startup must run first, this instance passes on the extras and data of the kept
		// intent, finishes and returns before any view, listener or static instance is set up;
		// clearing the kept intent stops it being replayed from here.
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
		// Published before the views exist; the static helpers also check for a null map view.
		sActivityInstance = this;
		mHandler = new Handler();
		restoreOrCreateState();
		// A map view left by an earlier instance is reused as it is; only when none exists is a
		// new one built, and only then does the "TurnOnGps" extra decide the first scale and the
		// GPS lock.
		if (getMapView() == null) {
			boolean turnOnGps = false;
			if (intent.hasExtra("TurnOnGps")) {
				if (intent.getBooleanExtra("TurnOnGps", false)) {
					turnOnGps = true;
				}
			}
			createMapView(turnOnGps);
			if (turnOnGps) {
				doLockToGps(true);
			}
		}
		// The view can outlive earlier activities, so its listener and scale bar are pointed at
		// this instance on every creation; onDestroy detaches them again.
		getMapView().setMapViewListener(this);
		getMapView().setScaleBar(this);
		getMapView().requestDraw(true);
		// Baseline for the onResume check that nudges the zoom when the correction changes.
		mLastUserScaleCorrection = getMapView().getUserScaleCorrectionFactor();
		mLayout = new VRMapLayoutView(this, getMapView(), mBitmapCache);
		setContentView(mLayout);
		mLayout.setTouchDetectorListener(this);
		VRMapView.setEmptyRoutePrompt(getString(R.string.map_empty_route_prompt));
		VRLocationDrivenService.startIfNot();
		VRMapDocument doc = VRMapDocument.getDocument();
		// The correction is cut to int before the comparison, so 1.0 and 1.5 both count as not set
		// while 2.0 or 0.5 count as set; only a set correction triggers the zoom(1.0F) below on an
		// online layer.
		boolean mapCorrectionSet = (int) doc
				.getUserOnlineMapScaleCorrection() == 1 ? false : true;
		if (mapCorrectionSet && getMapView().isUsingOnlineMapLayer()) {
			getMapView().zoom(1.0F); // applies the user's magnification to the online map
		}
		// pick up the message if onCreate is called after onGPSConnected has
		// already been called
		VRApplication g = (VRApplication) getApplicationContext();

		// Removed again in onDestroy; checking isGPSConnected right after registering catches a
		// connection made before this listener existed.
		g.getGPSHolder().addGPSStatusListener(this);

		if (g.getGPSHolder().isGPSConnected()) {

			onGPSConnected();

		}
		// The flag is cleared before the import step, so the step runs once until cleanUpForExit
		// sets the flag back.
		if (getFirstRun()) {
			setFirstRun(false);
			checkForAndImportOldData();
		}
		// A grid left showing by an earlier instance reopens layer selection; with alwayShowMenu
		// false a remembered or single layer is picked without a menu.
		if (getMapView().isDownloadGridShowing()) {

			downloadTilesDoSelectLayer(false);

		}
		refreshTitleText();
		// Snapshot compared in onResume and actionsMapPrefsSettingsChanged; a different night-mode
		// setting makes the screen restart.
		mNightModeWhenLoaded = VRMapDocument.getDocument().isNightMode();
		mLayout.setListener(this);
	}

	@Deprecated
	public void refreshTitleText() {
	}
	/**
	 * Set at the end of onCreate and false until then.
	 */
	private boolean mNightModeWhenLoaded = false;
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Posts code 9 with a 100 ms delay, so widget visibility is recomputed after the new
		// configuration has been applied rather than inside the callback.
		if (mMessageHandler != null) {
			mMessageHandler.sendEmptyMessageDelayed(9, 100);
		}
	}

	/**
	 * Does nothing when no timer is pending.
	 */
	private void tipTimerStop() {
		if (mShowTipsTimer != null) {
			mShowTipsTimer.cancel();
			mShowTipsTimer = null;
		}
	}

	/**
	 * Starts a new 500 ms wait only when canShowTip is true now; the timer fires on its own
	 * thread, so the work is posted back through mHandler, where tipShowIfShould checks canShowTip
	 * again.
	 */
	private void tipTimerStart() {
		tipTimerStop();
		if (canShowTip()) {
			mShowTipsTimer = new Timer();
			mShowTipsTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					mShowTipsTimer = null;
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							tipShowIfShould();
						}
					});
				}
			}, 500);
			mTipTimerStartedOnce = true;
		}

	}

	/**
	 * Off while a tip of the map screen is open, so no other tip is started over it.
	 */
	private void setPromptsEnabled(boolean enabled) {
		mPromptsEnabled = enabled;
	}

	/**
	 * Tips need prompts enabled, the default view, cursor mode 0 or 1, no visible popup, a
	 * non-exiting activity, the static gate, no download grid and no other tip on screen. Mode 1
	 * is also the mode isGpsLocked treats as locked, and getPopupMgr is non-null here because
	 * mLayout was checked.
	 */
	private boolean canShowTip() {
		boolean rvc = false;
		if (mPromptsEnabled && mLayout != null && mLayout.getIsShowingDefaultView()) {
			int mode = getMapView().getMapCursorMode();
			if (mode == 0 || mode == 1) {
				if (getPopupMgr().getAllVisible().isEmpty() && !mIsExiting && sCanShowTips && !getMapView().isDownloadGridShowing() && !VRTip.isOneCurrentlyVisible()) {
					rvc = true;
				}
			}
		}
		return rvc;
	}

	/**
	 * Only tip 101 is shown here, and once: it is saved as shown before display, rotation is
	 * locked at the current rotation, and buttons stay visible until the chain of tips ends.
	 */
	private void tipShowIfShould() {
		if (canShowTip()) {
			// Forces the default UI with the side bar hidden so the buttons the tip points at are
			// on screen.
			mLayout.setUIMode(VRMapLayoutView.MapUIMode.Default);
			mLayout.sideBarHide();
			updateWidgetVisibility();
			if (!VRTipsShown.shared().hasBeenShown(101)) {
				// save the orientation so it can be restored once the tip is done
				final int savedRotation = MiscUtils.currentRotation(VRMapActivity.this);
				MiscUtils.disableRotation(VRMapActivity.this);
				mLayout.resetShowWidgetsTimeout();
				mDontHideButtonsBeauseOfTip = true;
				VRTipsShown.shared().saveAsShown(101);
				// Lets the tip check canShowTip again at the moment it would appear.
				VRTip.TipConfirmShowing l = new VRTip.TipConfirmShowing() {

					@Override
					public boolean showTip() {
						return canShowTip();
					}
				};
				// Last step of the chain, run whether or not the second tip appears: buttons may
				// hide again and rotation goes back to the saved value.
				final Runnable afterSecondGroup = new Runnable() {

					@Override
					public void run() {
						mDontHideButtonsBeauseOfTip = false;
						MiscUtils.enableRotation(VRMapActivity.this, savedRotation);
					}
				};
				// Runs after the first tip is tapped: opens the side bar menu, then waits 500 ms
				// before looking for the track button that anchors the second tip.
				Runnable afterTapSetupTip = new Runnable() {

					@Override
					public void run() {
						mLayout.sideBarShowMenu();
						mHandler.postDelayed(new Runnable() {


							@Override
							public void run() {
								//post the rest so the button can be found.
								View v = mLayout.getMenuTrackButton();
								// Without the button, or with the side bar already closed, the
								// second tip is skipped and the chain ends at once.
								if (v != null && mLayout.isSidebarVisible()) {
									new VRTipHomeMenu(VRMapActivity.this, v, afterSecondGroup);
								} else {
									afterSecondGroup.run();
								}
							}
						}, 500);
					}
				};
				new VRTipMapFirstTime(VRMapActivity.this, mLayout.getDefaultView().getGpsButton(),
						mLayout.getDefaultView().getMapOptionsButton(), mLayout.getDefaultView().getHomeMenuBtn(), afterTapSetupTip, l);
			}
		}

	}

	/**
	 * Static entry point for other screens; does nothing without a live instance or map view.
	 */
	public static void unselect() {
		VRMapActivity activity = sActivityInstance;
		if (activity != null) {
			VRMapView view = activity.getMapView();
			if (view != null) {
				view.unselect();
			}
		}
	}

	/**
	 * Opens the gate and, when an instance is live, restarts the tip timer so a pending tip can
	 * appear now.
	 */
	public static void tipsCanNowBeShown() {
		sCanShowTips = true;
		VRMapActivity activity = sActivityInstance;
		if (activity != null) {
			activity.tipTimerStart();
		}
	}

	/**
	 * Builds the shared map view and restores it from the document: last GPS position, chosen
	 * scale, saved centre and scale (only when the saved scale is positive), the saved online
	 * layer, and a startup map check.
	 */
	private void createMapView(boolean centreOnGPS) {
		VRApplication g = ((VRApplication) getApplicationContext());
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		VRMapView mapView = new VRMapView(this, g.getMapController(), null, g.getOnlineMapSelectionManager(), metrics.density);

		if (mapView != null) {
			VRGPSHolder gps = g.getGPSHolder();
			// The map view follows GPS status and position itself (listenersRegister in onResume);
			// it is seeded with the last known position so it does not wait for the next fix.
			mapView.onGpsPositionUpdate(gps.getLastGPSPosition());

			VRMapDocument doc = VRMapDocument.getDocument();
			doc.setCountry(doc.getCountry());

			// These are the values onPause writes to the document, so the map reopens where it was
			// left.
			mapView.setChosenScale(doc.getSavedChosenMapScale());
			if (doc.getSavedMapScale() > 0) {
				mapView.setCenterAndScale(doc.getSavedMapCentre(), doc.getSavedMapScale(), true);
			}
			int onlineMapLayer = doc.getOnlineMapLayer();
			// Called from onCreate before mLayout exists, so it returns without effect there.
			updateWidgetVisibility();
			mapView.switchToOnlineMap(onlineMapLayer);
			mapView.checkMapAtStartup();
			// Without a saved scale, an online layer started with GPS centring gets scale factor
			// 3600; other first starts keep the scale the view chose.
			if (doc.getSavedMapScale() <= 0) {
				if (mapView.isUsingOnlineMapLayer() && centreOnGPS) {
					mapView.setScaleFactor(3600);
				}
			}
		}
	}

	/**
	 * Passes false to notifyAllToHide, while the menu actions below pass true.
	 */
	private void hidePopups() {
		if (mLayout != null) {
			mLayout.getPopupMgr().notifyAllToHide(false);
		}
	}
	/**
	 * Popups are hidden before the shortcuts appear so the two do not overlap.
	 */
	@Override
	public void shortcutsWillBeShown() {
		hidePopups();
		updateWidgetVisibility();
	}

	/**
	 * Restarts the layout's widget timeout once the shortcuts are gone, so the buttons do not hide
	 * at once.
	 */
	@Override
	public void shortcutsHaveBeenHidden() {
		updateWidgetVisibility();
		mLayout.resetShowWidgetsTimeout();
	}
	@Override
	public void actionsZoomButtonClicked(boolean in) {
		getMapView().zoom(in);
	}

	/**
	 * Each menu action hides every visible popup before showing its own, so menus replace one
	 * another instead of stacking.
	 */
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
	/**
	 * Opens the main menu directly at its Navigation part.
	 */
	@Override
	public void actionsNaviArrowClicked() {
		VRPopupManager mgr = getPopupMgr();
		if (mgr != null) {
			mgr.notifyAllToHide(true);
			VRMapMainMenu.MapMenuJumpTo jump = VRMapMainMenu.MapMenuJumpTo.Navigation;
			mgr.show(new VRMapMainMenu(this, mgr, this, jump, VRMapMainMenu.ExtraAction.None));
		}
	}

	/**
	 * Also reached through launchCommand 4 in onNewIntent.
	 */
	public void actionsMenuMaps() {
		VRPopupManager mgr = getPopupMgr();
		if (mgr != null) {
			mgr.notifyAllToHide(true);
			mgr.show(new VRMapMainMenu(this, mgr, this, VRMapMainMenu.MapMenuJumpTo.MapsSubmenu, VRMapMainMenu.ExtraAction.None));
		}
	}


	/**
	 * Also reached through launchCommand 8 in onNewIntent.
	 */
	private void menuBeaconSubmenu() {
		VRPopupManager mgr = getPopupMgr();
		if (mgr != null) {
			mgr.notifyAllToHide(true);
			mgr.show(new VRMapMainMenu(this, mgr, this, VRMapMainMenu.MapMenuJumpTo.BeaconSubmenu, VRMapMainMenu.ExtraAction.None));
		}
	}

	/**
	 * Switches to layer 0, the same id viewOnPremiumMap passes to setUseOnlineMapLayer to leave
	 * online layers, then checks the returned visible rectangle; when no installed map part covers
	 * it, the document's online layer comes back and dialog 10 offers to get a map.
	 */
	@Override
	public void actionsMapsSelectPremium() {
		VRRectangle visRect = getMapView().switchToOnlineMap(
				0);

		if (!VRApplication.getApp().getMapController().anyPartsVisible(visRect)) {

			// nothing of the premium maps is visible here:
			// swap back to the user's selected map.
			int onlineMapLayer = VRMapDocument.getDocument().getOnlineMapLayer();
			getMapView().switchToOnlineMap(onlineMapLayer);
			showDialogAndLockScreenOrientation(10);

		}

	}
	/**
	 * The premium option is offered only while an online layer is shown and premium tiles exist at
	 * the centre of the visible area.
	 */
	@Override
	public boolean actionsMapsShouldShowPremiumOption() {
		VRRectangle visRect = getMapView().getVisibleArea();
		boolean anyPremiumTilesHere = VRApplication.getApp().getMapController().areTherePremiumTilesForPoint(visRect.getCenterPoint());
		return getMapView().isUsingOnlineMapLayer() && anyPremiumTilesHere;
	}

	/**
	 * The picker opens after the map list refresh whether it succeeds or fails, and the progress
	 * dialog is hidden on both paths.
	 */
	@Override
	public void actionsShowOnlineMapPicker() {
		showProgressDialog(getString(R.string.dialog_please_wait));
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
	/**
	 * The picker view lives in a transparent activity; the runnable given to it finishes that
	 * activity, not the map screen.
	 */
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
	/**
	 * Opens the organizer at page 1 for the current country with no centre point, while
	 * showOrganizer opens page 0 at the map centre.
	 */
	@Override
	public void actionsShowMyMaps() {
		VRIntegerPoint centrePoint = null;
		short country = VRMapDocument.getDocument().getCountry();
		Intent intent = VRIntentBuilder.getOrganizerIntent(this, 1, country, centrePoint, null, null);
		startActivity(intent);
	}

	/**
	 * The first press locks the map to GPS; pressing again while already tracking only recentres
	 * on the last fix.
	 */
	@Override
	public void actionsGpsClicked() {
		if (getMapView().getMapCursorMode() != VRMapCursorMode.TRACK_GPS) {
			doLockToGps(true);
		}
		else {
			getMapView().centerOnLastGps();
		}
		updateWidgetVisibility();
	}

	/**
	 * True only when GPS is connected and the cursor mode is 1.
	 */
	@Override
	public boolean isGpsLocked() {
		boolean rvc = false;
		if (VRApplication.getGps().isGPSConnected()) {
			int cursorMode = getMapView().getMapCursorMode();
			rvc = (cursorMode == 1);
		}
		return rvc;
	}

	/**
	 * The document flag is flipped, then widgets, map and shortcuts are refreshed, so shortcut 9,
	 * which calls this, shows the new state.
	 */
	@Override
	public void actionsShowHideOverlaysToggle() {
		VRMapDocument doc = VRMapDocument.getDocument();
		doc.setHideOverlay(!doc.shouldHideOverlay());
		updateWidgetVisibility();
		getMapView().requestDraw();
		resetGestureShortcuts();
	}

	/**
	 * Toggles between panning the map and placing the selection while in download mode.
	 */
	@Override
	public void actionsDownloadTilesPanModeToggle() {
		if (getMapView().isCursorModePanning()) {
			getMapView().setCursorModePlacing();
		}
		else {
			getMapView().setCursorModePanning();
		}
		updateWidgetVisibility();
	}

	/**
	 * Clears with false and then refreshes the grid's summary text so it matches the empty
	 * selection.
	 */
	@Override
	public void actionsDownloadTilesClearSelection() {
		getMapView().clearOnlineMapSelection(false);
		configureDownloadSummaryText();
	}

	/**
	 * Flips between area and point selection; startMapDownload reads the same flag to pick its
	 * download mode.
	 */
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
	//Flag for when we're cleaning up for app exit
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

	/**
	 * Downloads on an online layer start at once; other downloads start at once only for a
	 * signed-in user, otherwise the sign-in prompt receives the job to run.
	 */
	@Override
	public void actionsDownloadGridDownloadClicked() {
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

	/**
	 * Same toggle as actionsDownloadTilesPanModeToggle, used while creating or moving objects.
	 */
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

	/**
	 * On an online layer that cannot show a grid only a message appears; otherwise grid mode is
	 * prompted or entered without auto-download and outside the wizard.
	 */
	@Override
	public void actionsShowDownloadGrid() {
		if (getMapView().isUsingOnlineMapLayer()
				&& !getMapView().canShowDownloadGrid()) {
			showMessage(getString(R.string.map_download_grid_unavailable),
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

	/**
	 * Flips offline use of online maps in the document; the redraw passes false and the layout is
	 * invalidated so the map is drawn under the new setting.
	 */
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

	/**
	 * Turning on goes through startBeaconReporting; turning off only stops periodic position
	 * reporting in BuddyManager.
	 */
	@Override
	public void actionsBeaconRepeatOnOff(boolean on) {

		if (on) {

			startBeaconReporting();

		} else {
			BuddyManager.getInstance().setPeriodicPositionReporting(false);

		}

	}

	/**
	 * The beacon is sent for the map centre, not for the GPS position.
	 */
	@Override
	public void actionsBeaconSendNow() {
		Intent beaconNowIntent = VRIntentBuilder.getSendBeaconNowIntent(this,
				getMapView().getCenterCoordinate());
		startActivity(beaconNowIntent);
	}

	@Override
	public void actionsBeaconWatchBuddyClicked() {

		showDialogAndLockScreenOrientation(13);

	}

	/**
	 * Stops periodic buddy requests and redraws so buddies are drawn in their new state.
	 */
	@Override
	public void actionsBeaconWatchBuddyOffClicked() {
		BuddyManager.getInstance().setPeriodicBuddyPositionRequesting(false);
		getMapView().requestDraw();

	}

	/**
	 * A changed night-mode setting restarts the whole screen; any other change only refreshes
	 * widget visibility.
	 */
	@Override
	public void actionsMapPrefsSettingsChanged() {
		if (mNightModeWhenLoaded != VRMapDocument.getDocument().isNightMode()) {
			restartMap();
		} else {
			updateWidgetVisibility();
		}

	}

	/**
	 * LANDSCAPE and PORTRAIT lock the orientation; any other setting follows the sensor.
	 */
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

	/**
	 * Leaves an editing mode by saving in the background and switching to pan mode at once; the
	 * widget update and redraw do not wait for the save to finish.
	 */
	@Override
	public void actionsCreateModeDoneClicked(int itemType, VRBaseObject mapObject) {
		if(getMapView()==null){
			return;
		}
		int mode = getMapView().getMapCursorMode();
		// only the route/point editing cursor modes are saved and left here
		if (mode == 5
				|| mode == 6) {
			doAsyncRunnable(new Runnable() {

				@Override
				public void run() {
					// Read when the background runnable runs, not when Done was pressed.
					VRRoute route = getMapView().getCurrentRoute();
					if (route != null) {
						// A route has its original positions cleared, bounds and modified time
						// updated and stats dropped before saving, so it is stored as edited.
						route.clearPositionOriginal();
						route.recalcBounds();
						route.setLastModifiedTime(System.currentTimeMillis());
						route.clearStats();
						VRObjectPersistenceController.getObjectPersistenceController()
								.saveObject(route);

						// Back on the main thread, the waypoint popup reopens only if the selected
						// point still belongs to this same route instance.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								VRBaseObject point = getMapView()
										.getSelectedObject();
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
			getMapView().setMapCursorMode(VRMapCursorMode.PAN_IMAGE);
			if (mMessageHandler != null) {
				mMessageHandler.sendEmptyMessage(3);
			}
		}

	}

	/**
	 * With more than one point, the last point is removed and the new last point is selected with
	 * the cursor moved to it; with a single point the route itself is deleted in the background
	 * and the map returns to pan mode. The redraw in finally runs on every path, including a
	 * throw.
	 */
	@Override
	public void actionsCreateModeDeleteWaypointClicked() {
		try {
			VRBaseObject object = getMapView().getSelectedObject();
			final VRRoute route = getMapView().getCurrentRoute();
			if (route != null) {
				// still has waypoints left
				if (route.getNumberRoutePoints() > 1) {
					// deleteLastWaypoint receives the selected object.
					VRObjectEditor.deleteLastWaypoint(object);
					// Example: a route of three points has two left after the deletion, so index 2
					// - 1 = 1 is selected.
					getMapView().select(
							route.getRoutePoint(route.getNumberRoutePoints() - 1));
					VRIntegerPoint c = getMapView().getSelectedObject().getCenterPoint();
					getMapView().moveCursorTo(c.x, c.y);
				} else {
					VRObjectEditor.deleteLastWaypoint(object);
					final VRRoute dRoute = route;
					// The route is deleted off the main thread and the overlay reload with replace
					// runs after it, while unselect and pan mode apply at once.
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
					getMapView().setMapCursorMode(VRMapCursorMode.PAN_IMAGE);
				}
			}

		} finally {
			getMapView().requestDraw();
		}
	};

	/**
	 * Rebuilds the gesture shortcut list: a configure item plus one item per valid user choice, in
	 * left, right, top order; ids with no matching shortcut are dropped, so there are zero to
	 * three user items. Images arrive later through the bitmap cache and are set on the items when
	 * ready.
	 */
	private void resetGestureShortcuts() {
		VRGestureShortcutProfile configureItem = new VRGestureShortcutProfile();
		configureItem.setTitle(getString(R.string.shortcut_configure));
		mBitmapCache.getBitmap(this, R.drawable.ic_shortcuts_configure,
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
			// Runs before title, colour and image are read, so any change it makes to the shortcut
			// shows in the item.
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
			// Copied into a final local so the click runnable dispatches on this shortcut's id.
			final int shortcutType = pref.getId();
			one.setOnClick(new Runnable() {
				@Override
				public void run() {
					action_handleShortcutClick(shortcutType);
				}
			});
			shortcuts.add(one);
		}
		// The list and the configure item replace whatever the default view showed before.
		mLayout.getDefaultView().setShortcuts(shortcuts, configureItem);
	}

	/**
	 * Ids: 1 trip view, 2 organizer, 3 store friends page, 4 new waypoint, 5 new route, 6 track
	 * start or pause, 7 beacon start or stop, 8 locate buddy, 9 overlay toggle. Unknown ids do
	 * nothing, but shortcuts are rebuilt after every click.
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
			// The toast text is taken from the reporting state before the toggle, so it names the
			// action just taken: stop when it was reporting, start otherwise.
			int i = (bm.isReportingPosition() ? R.string.shortcut_beacon_stop
					: R.string.shortcut_beacon_start);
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
	 * Created on first use; its status callback is ignored here.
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

	/**
	 * Builds the layer menu for the download grid, modal only while no grid has been chosen. When
	 * alwayShowMenu is false and an auto-select index matches, that item runs and no menu appears.
	 * An empty menu first loads the cached map list and retries once with looping true; a second
	 * empty result shows the no-layers error and leaves grid mode.
	 */
	private void downloadTilesDoSelectLayer(final boolean alwayShowMenu,
			final boolean looping) {
		VRMenu menu = new VRMenu();
		menu.setModal(mDownloadTiles_SelectedGridId == 0);
		menu.setTitle(getString(R.string.map_download_select_layer));

		int autoSelectIndex = -1;
		if (sTilesLastSelection != null) {
			int currentGridID = downloadTilesGetCurrentGridId();
			// The remembered layer is reused only for the same grid id, a real grid (not -1) and a
			// valid index.
			if (sTilesLastSelection.gridId == currentGridID
					&& currentGridID != -1 && sTilesLastSelection.layerIndex > -1) {
				autoSelectIndex = sTilesLastSelection.layerIndex;
			}
		}

		if (getMapView().isUsingOnlineMapLayer()) {

			// One selection setting per online layer: the layer itself.
			String layerName = getMapView().getOnlineMapLayerName();
			// An online layer offers one entry, its own name; a null name gives an empty menu, and
			// one entry makes index 0 the automatic choice.
			String[] layerNames = layerName != null ? new String[] { layerName } : null;
			if (layerNames == null) {
				layerNames = new String[0];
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
						layerSelected(true, index, descr, null);
					}
				});
				if (!alwayShowMenu && autoSelectIndex == i) {
					mni.run();
					return;
				}
			}
		} else {
			// For installed maps the layers come from the map list at the cursor point, covered
			// areas included.
			Vector<VRMapSearchItem> mapLayers = getMapLayers(getMapView()
					.getCursorPoint(), true);
			String[] layerNames = new String[mapLayers != null ? mapLayers
					.size() : 0];
			for (int i = 0; i < layerNames.length; i++) {
				VRMapSearchItem one = mapLayers.elementAt(i);
				layerNames[i] = one.getName();
			}
			// Example: three layers with a remembered index 2 for the same grid auto-select the
			// third; a single layer is auto-selected unless alwayShowMenu is true.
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
				showMessageError(getString(R.string.map_download_no_layers));
			}
		};
		// An empty menu triggers one cached-list load; looping marks the retry so it cannot
		// repeat.
		if (menu.isEmpty()) {
			if (looping) {
				onError.run(); // already tried to fetch, give up
			} else {
				VRMapSearchController
						.loadCachedMapList(new VRMapSearchResultHandler() {
							@Override
							public void onAvailableMapUpdateFailed(String why) {
								// Both callbacks post to mHandler, so the error or the retry runs
								// on the main thread.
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
			// The layer tip appears only while neither it (4) nor the grid buttons tip (5) has
			// been shown, and is marked shown at once.
			if (!VRTipsShown.shared().hasBeenShown(4)
					&& !VRTipsShown.shared().hasBeenShown(
							5)) {
				VRTipsShown.shared().saveAsShown(
						4);
				VRTipMapTilesChooseLayer.show(this);
			}
		}
	}

	/**
	 * Stores the pick in the static last selection with the current grid id, which also makes
	 * later layer menus non-modal. Online layers clear the selection, zoom in to the selection
	 * zoom limit and show the grid; other layers set the download grid scale from the picked item.
	 * Then label, grid and map are refreshed, with a second redraw 300 ms later.
	 */
	private void layerSelected(boolean online, int index, String descr,
			Vector<VRMapSearchItem> premiumLayers) {
		sTilesLastSelection = new TilesSelection();
		sTilesLastSelection.gridId = downloadTilesGetCurrentGridId();
		sTilesLastSelection.layerDescr = descr;
		sTilesLastSelection.layerIndex = index;

		mDownloadTiles_SelectedGridId = sTilesLastSelection.gridId;

		if (getMapView().isUsingOnlineMapLayer()) {
			getMapView().clearOnlineMapSelection(true);
			// Zooms in one step at a time until the map is within the maximum online selection
			// zoom.
			while (getMapView().isOutsideMaxOnlineSelectionZoom()) {
				getMapView().zoom(true);
			}
			getMapView().setShowDownloadGrid(true);
		} else {
			// An index outside the list returns after the static selection and grid id were
			// already updated, but before label and grid are refreshed.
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
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getMapView().requestDraw();
			}
		}, 300);
		// The buttons tip shows once, with touches blocked for 500 ms so a tap meant for the menu
		// does not dismiss it.
		if (!VRTipsShown.shared().hasBeenShown(5)
				&& gridView != null) {
			VRTransparentActivity.blockTouchFor(this, 500);
			VRTipsShown.shared().saveAsShown(5);
			VRTipMapTilesButtons.show(this, gridView.getComboView(),
					gridView.getDownloadButton());
		}
	}

	/**
	 * The runnable is built once and reused; runOnUIThreadOrPost runs it now on the main thread or
	 * posts it through mHandler from other threads.
	 */
	private void configureDownloadSummaryText() {
		if (mDownloadSummaryText == null) {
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

	/**
	 * Only when not already tracking does it switch to GPS tracking, request a connection (passing
	 * checkAutoAndBeacon) and recentre; widget visibility is refreshed either way.
	 */
	private void doLockToGps(boolean checkAutoAndBeacon) {
		if (getMapView().getMapCursorMode() != VRMapCursorMode.TRACK_GPS) {
			getMapView().setMapCursorMode(VRMapCursorMode.TRACK_GPS);
			VRApplication.getApp().getGPSHolder().requestConnect(checkAutoAndBeacon);
			getMapView().centerOnLastGps();
		}
		updateWidgetVisibility();

	}

    /**
     * Arrow keys pan the map. The pan step is smaller while the cursor is
     * active.
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (getMapView() == null) {
            return super.onKeyUp(keyCode, event);
        }

        boolean handlledKey = false;

        // Example: an arrow press pans by 3 normally and by 1 while creating a route or moving a
        // POI; Shift is forwarded to pan as its third argument.
        int bigPanMultiplier = 3;
        if (getMapView().getMapCursorMode() == VRMapCursorMode.CREATE_ROUTE
                || getMapView().getMapCursorMode() == VRMapCursorMode.MOVE_POI) {
            bigPanMultiplier = 1;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up pans with positive y and down with negative y; left uses negative x.
                getMapView().pan(0,
                        bigPanMultiplier, event.isShiftPressed());
                handlledKey = true;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                getMapView().pan(0,
                        -bigPanMultiplier, event.isShiftPressed());
                handlledKey = true;
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                getMapView().pan(-bigPanMultiplier,
                        0, event.isShiftPressed());
                handlledKey = true;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                getMapView().pan(bigPanMultiplier, 0,
                        event.isShiftPressed());
                handlledKey = true;
                break;
        }

        // Keys other than the four arrows fall through to the default handling.
        return handlledKey ? true : super.onKeyUp(keyCode, event);
    }

    /**
     * Will try and get the fragment used to store default state or
     * will create it if it doesn't exist.
     */
    private void restoreOrCreateState() {
        // A fragment found under tag "state" after recreation keeps its retained flags; otherwise
        // a new one is added. The commit is not run at once, but mStateFragment is set immediately
        // so the getters work during this onCreate.
        FragmentManager fm = getSupportFragmentManager();
        StateFragment stateFragment = (StateFragment) fm.findFragmentByTag("state");

        if (stateFragment != null) {
            mStateFragment = stateFragment;
        } else {
            mStateFragment = new StateFragment();
            fm.beginTransaction().add(mStateFragment, "state").commit();
        }
    }

    /**
     * Registers listeners, restores state and replays a pending intent; if the night-mode setting
     * changed since load, the screen restarts and everything after that check, including keeper
     * registrations and the intent replay, is skipped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Removed in onPause.
        VRLocationDrivenServiceListeners.getInstance().addListener(this);

        // Recentres on GPS while navigating only when activityResumed returns more than 15000.
        if (VRApplication.activityResumed(this) > 15000L) {
            if (VRNavigator.getInstance().isNavigating()) {
                getMapView().centerOnLastGps();
            }
        }

        // Cached tile-button data and their UI are refreshed on every resume.
        VRBuyMapTileManager.refreshCachedButtonsApiData();
        VRBuyMapTileManager.refreshCachedButtonsUi();

        VRLocationDrivenService.startIfNot();
        resetDeviceOrientationLock();

        boolean canLockToGPS = true;

        // The selection is captured before overlays reload, so objectSelected can announce it
        // again afterwards.
        VRBaseObject selectedObject = getMapView().getSelectedObject();

        mLayout.checkMapLimitExceededInBackground();

        // Read before listeners and overlay reloads run, so it reflects what the previous instance
        // left.
        boolean restoreShowGrid = getShowGrid();

        getMapView().listenersRegister();

        updateVisibleObjects(true);

        // Re-enters grid mode after recreation; enterMapDownloadMode also reopens layer selection.
        if (restoreShowGrid && !getMapView().isDownloadGridShowing()) {
            enterMapDownloadMode();
        }

        objectSelected(selectedObject);
        // Passing null clears the status text.
        onMapStateChanged(null);

        if (mNightModeWhenLoaded != VRMapDocument.getDocument().isNightMode()) {
            restartMap();
        } else {
            getMapView().recalculateBarLength(); // in case of view changes

            updateWidgetVisibility();
            if (mLayout != null) {
                mLayout.resetShowWidgetsTimeout();
            }
            enableDisableHUDsensorIfNeeded();

            getMapView().requestDraw(true);


            VRPopupManager pm = getPopupMgr();
            if (pm != null) {
                // A popup closed by the user counts as an expired touch timeout, so buttons can
                // hide as if the map had not been touched.
                pm.setOnPopupClosedByUser(new Runnable() {
                    public void run() {
                        setTouchTimeoutExpired(true);
                        updateWidgetVisibility();
                    }
                });
            }


            tipTimerStart();

            // Done once per instance: when a track is being recorded or the beacon is active, the
            // map locks to GPS without the auto and beacon check.
            if (canLockToGPS && !triedToRestoreGPSLockOnce) {
                triedToRestoreGPSLockOnce = true;
                if (VRMapDocument.getDocument().getRecordingTrack() || VRMapDocument.getDocument().getBuddyBeaconActive()) {
                    doLockToGps(false); // restore
                }
            }

            // The factor is saved in onPause, so a change made elsewhere while paused is caught
            // here; zoom(1.0F) keeps the scale but makes the map recompute.
            double uscf = getMapView().getUserScaleCorrectionFactor();
            if (mLastUserScaleCorrection != uscf) {
                mLastUserScaleCorrection = uscf;
                // small change in zoom, to nudge the map update itself (scales, etc)
                getMapView().zoom(1.0F);
                getMapView().recalculateBarLength();
            }

            // The licence manager reads the keys kept by VRLicenseKeysTemporaryKeeper itself.

            if (!VRMapDocument.getDocument().hasCheckedInAppBilling()) {
                // Asked only until the document records a result; the observer stores whether
                // billing is supported and then unregisters itself.
                final VRBilling billing = new VRBilling(this);
                mBillingObserver = new VRBillingPurchaseObserver() {
                    @Override
                    public void onPurchaseStateChange(int purchaseState, String itemId, long purchaseTime) { }
                    @Override
                    public void onRequestPurchaseResponse(String transactionId, boolean resultOK, int resultCode) { }
                    @Override
                    public void onBillingSupported(boolean verdict) {
                        VRMapDocument.getDocument().setInAppBillingAvailable(verdict);
                        billing.unregisterObserver(mBillingObserver);
                        mBillingObserver = null;
                    }
                };
                billing.registerObserver(mBillingObserver);
                billing.checkBillingSupported();
            }

            VRRecordTrackListenerKeeper.getInstance().addTrackRecordingListener(this);
            VRBeaconListeners.getInstance().addReportingChangedListener(this);
            VRRecordingErrorMonitor.getInstance().addTrackRecordingListener(this);
            VRScreenOnManager.getInstance().addListener(this);

            // Recording and beacon state may have changed while paused, so shortcuts are rebuilt.
            resetGestureShortcuts();
            screenKeepOnReapply();

            // A second overlay update, without replace, runs 250 ms after the first.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getMapView().updateOverlayObjects(false);
                    getMapView().requestDraw();
                }
            }, 250);

            // The kept intent is replayed 300 ms later; it is checked again inside because it may
            // have been cleared in between, and it is cleared afterwards either way.
            if (mIntentToHandleOnResume != null) {
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        if (mIntentToHandleOnResume != null) {
                            onNewIntent(mIntentToHandleOnResume);
                        }
                        mIntentToHandleOnResume = null;
                    }
                }, 300);
            }


            if (VRApplication.vrGoogleApiClient != null) {
                VRApplication.vrGoogleApiClient.sendNotificationState();
            }
            // Shows or hides the recording-error popup to match the monitor's current state.
            onRecordingMonitorStateChanged();
        }
    }

    /**
     * Pans and zooms the map to show the given bounds. A single gazetteer
     * point is widened first. Without bounds, the visible objects are
     * refreshed instead.
     *
     * @param bounds
     */
    private void setTargetBounds(VRRectangle bounds) {

        VRBaseObject selObj = getMapView().getSelectedObject();

        if (bounds != null) {
            VRDoublePoint lt2 = null;
            if (selObj != null) {
                // Example: a gazetteer point with zero-size bounds at scale factor 45 is inflated
                // by 45 * 1000 / 30 = 1500 in both directions, so the map does not zoom onto a
                // single point.
                if (selObj.isAPointType() && selObj.isAMarker() && ((VRMarker) selObj).isGazetteerItem() && bounds.width() == 0 && bounds.height() == 0) {
                    int longMoverDist = getMapView().getScaleFactor() * 1000 / 30;
                    bounds.inflateRect(longMoverDist, longMoverDist);
                }
            }

            // The centre is converted to latitude and longitude and checked against the current
            // country's bounds; outside them only a toast appears and the map stays put.
            lt2 = VRUnits.convertENtoLatLong(bounds.getCenterPoint().x,
                    bounds.getCenterPoint().y);
            if (VRCoordConvertor.getConvertor().isPointInBounds(lt2.x, lt2.y,
                    VRMapDocument.getDocument().getCountry())) {
                getMapView().chosenScaleChanged();
                getMapView().panAndZoomToShow(bounds, getAutoScale(), false);
            } else {
                Toast.makeText(this, R.string.map_nothing_to_show, Toast.LENGTH_LONG).show();
            }

        } else {
            updateVisibleObjects(true);
        }
    }

    /**
     * Pans and zooms the map to show both the GPS position and the given bounds.
     *
     * @param bounds
     */
    private void centerAndZoomToBounds(VRRectangle bounds) {

        // The bounds must not be null; unlike setTargetBounds there is no fallback for a missing
        // rectangle.
        VRDoublePoint lt2 = VRUnits.convertENtoLatLong(bounds.getCenterPoint().x,
                bounds.getCenterPoint().y);
        if (VRCoordConvertor.getConvertor().isPointInBounds(lt2.x, lt2.y,
                VRMapDocument.getDocument().getCountry())) {

            getMapView().chosenScaleChanged();
            getMapView().panAndZoomToBounds(bounds);
        } else {
            Toast.makeText(this, R.string.map_nothing_to_show,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registers the sensor listeners when the HUD compass is shown,
     * deregisters them otherwise.
     */
    private void enableDisableHUDsensorIfNeeded() {
        // Called on resume and when the compass button is pressed, so sensor registration follows
        // the HUD compass setting.
        if (VRMapDocument.getDocument().showHudCompass()) {
            registerSensorListeners();
        } else {
            deRegisterSensorListeners();
        }
    }

    /**
     * Shows a restart view in a transparent activity and finishes this one.
     */
    public void restartMap() {
        // The restart view is hosted by a transparent activity, and this activity finishes right
        // after asking for it.
        VRTransparentActivity.showView(this, new VRViewsTempStorage.VRInitAndGetView() {
            public View getView(VRActivity activity) {
                return new VRRestartMap(activity,
                        getString(R.string.dialog_please_wait));
            }
        });

        finish();
    }

    /**
     * Saves the map state and releases listeners and resources.
     */
    @Override
    protected void onPause() {
        super.onPause();
        VRLocationDrivenServiceListeners.getInstance().removeListener(this);

        VRApplication.activityPaused();

        getMapView().listenersDeregister();
        VRNavigator.getInstance().setAlarmListener(null);

        VRMapDocument map = VRMapDocument.getDocument();
        map.setSavedChosenMapScale(getMapView().getChosenScale());

        VRIntegerPoint mapCentre = getMapView().getCenterPoint();
        map.setSavedMapCentre(mapCentre.x, mapCentre.y);
        map.setSavedMapScale(getMapView().getScaleFactor());
        map.setMapCopyright(getMapView().getMapCopyright() != null ? getMapView().getMapCopyright().toString() : null);

        tipTimerStop();

        if (mLayout != null) {
            mLayout.getMapSurface().releaseIconCache();
        }

        // Baseline for the next onResume comparison.
        mLastUserScaleCorrection = getMapView().getUserScaleCorrectionFactor();

        VRRecordTrackListenerKeeper.getInstance().removeTrackRecordingListener(this);
        VRBeaconListeners.getInstance().removeReportingChangedListener(this);
        VRScreenOnManager.getInstance().removeListener(this);
        VRRecordingErrorMonitor.getInstance().removeTrackRecordingListener(this);
        // Sensors stop with the screen; onResume registers them again when the HUD compass is on.
        deRegisterSensorListeners();
    }

    /**
     * We only deal with the menu button; the layout shows its own menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the system options menu from opening; the key press is handed to
        // the layout instead.
        if (mLayout != null) {
            mLayout.menuHardKeyClicked();
        }
        return false;
    }

    /**
     * Leaves GPS cursor mode, stops recording and navigating, stops beacon
     * reporting unless exiting, and asks the GPS to disconnect.
     */
    protected void disconnectGPS(boolean isGoingToExit) {
        // cleanUpForExit passes isGoingToExit true, which skips the reporting stop here because
        // cleanup stops reporting itself afterwards.
        if (getMapView().getMapCursorMode() == VRMapCursorMode.TRACK_GPS) {
            getMapView().setMapCursorMode(VRMapCursorMode.PAN_IMAGE);
        }

        getMapView().onGPSDisconnected();

        VRRecordTrackController trackController = VRRecordTrackControllerKeeper.getInstance();
        if (trackController != null) {
            trackController.stopRecording();
        }

        VRNavigator.getInstance().stopNavigating();

        // stop reporting the buddy location
        if (!isGoingToExit) {
            BuddyManager.getInstance().setPeriodicPositionReporting(false);
        }

        VRApplication.getApp().getGPSHolder().requestDisconnect();
    }

    /**
     * Does nothing when no sensor holder exists.
     */
    protected void disconnectSensor() {
        VRSensorsHolder s = VRApplication.getSensor();
        if (s != null) {
            s.disconnect();
        }
    }

    /**
     * Refreshes the map and its state after returning from another activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes: 6 and 5 redraw on success, 0 reloads objects on success, 2 premium
        // download, 16 online selection download, 17 follow-route wizard, 13 watch period, 12
        // buddy locate, 7 add buddy, 14151 ignored; anything else goes to the superclass.
        if (requestCode == 6) {

            if (resultCode == Activity.RESULT_OK) {
                getMapView().requestDraw(true);
            }

        } else if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK) {
                getMapView().requestDraw(true);
            }
        } else if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                updateVisibleObjects(true);
            }
        } else if (requestCode == 2) { //premium upgrade

            // The grid is recalculated and redrawn now and again 300 ms later.
            getMapView().recalculateDownloadGrid(); // when job started, recalculates chosen maps. Now it's done, recalculate again
            getMapView().requestDraw(true);

            //but we also still need the responsiveness...
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    getMapView().recalculateDownloadGrid();
                    getMapView().requestDraw();
                }
            }, 300);

            // Result 90001 carries the downloaded map file path; the extra is read only when data
            // exists and holds it.
            if (resultCode == 90001) {
                String filepathTogo = null;
                if (data != null && data.hasExtra("extra_mapfile_fullpath")) {
                    filepathTogo = data.getExtras().getString("extra_mapfile_fullpath");
                }

                if (filepathTogo != null) {
                    downloadGridPremiumTileDownloaded(filepathTogo);

                }
            }
        } else if (requestCode == 16) {
            // RESULT_OK counts as tiles downloaded; any other code, including RESULT_CANCELED from
            // a failed task, reports failure.
            boolean anyTilesDownloaded = resultCode == Activity.RESULT_OK;

            showMessageOnlineMapDownloadCompleted(anyTilesDownloaded);

            getMapView().recalculateDownloadGrid(); // when job started, recalculates chosen maps. Now it's done, recalculate again
            getMapView().requestDraw();

            //but we also still need the responsiveness...
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    configureDownloadSummaryText();
                    getMapView().requestDraw();
                }
            }, 300);

        } else if (requestCode == 17) {
            // On success, route and schedule are removed from temporary storage by the ids the
            // wizard returned, so each is handed over once; a missing extra looks up -1.
            if (resultCode == Activity.RESULT_OK) {
                // follow route
                VRRoute r = (VRRoute)VRParametersTempStorage.getInstance().remove(data.getLongExtra(VRFollowRouteWizardActivity.KEY_ROUTE, -1));
                VRRouteSchedule s = (VRRouteSchedule)VRParametersTempStorage.getInstance().remove(data.getLongExtra(VRFollowRouteWizardActivity.KEY_SCHEDULE, -1));
                if (r != null) {
                    startNavigating(r, true);
                    getMapView().pandAndZoomToBoundsOf(r);
                    getMapView().select(r);
                    updateWidgetVisibility();
                    VRRouteScheduleKeeper.getInstance().setPreSchedule(s);
                    VRRouteScheduleKeeper.getInstance().reCalculateCurrentScheduleIfNeccessary();
                }
            } else {
                // A cancelled wizard disconnects GPS unless the document says GPS is still needed,
                // since the wizard was opened after a connect request.
                VRGPSHolder holder = ((VRApplication) getApplicationContext()).getGPSHolder();
                if (!VRMapDocument.getDocument().isGPSNeeded()) {
                    holder.requestDisconnect();
                }
            }
        } else if (requestCode == 13) {
            if (resultCode == Activity.RESULT_OK) {
                // Assumes the selected object is a buddy, as the watch flow selected one before
                // the period activity opened.
                watchBuddies((VRBuddy) getMapView().getSelectedObject(), false);
            }
        } else if (requestCode == 12) {
            updateVisibleObjects(true); //redraw map
        } else if (requestCode == 7) {
            // The buddy list dialog remembered before the add-buddy activity is reopened only on
            // success.
            if (resultCode == Activity.RESULT_OK && mBuddyDialogToShowOnAdd > -1) {
                showDialogAndLockScreenOrientation(mBuddyDialogToShowOnAdd);
                mBuddyDialogToShowOnAdd = -1;
            }
        } else if (requestCode == 14151) {
            // nothing to do
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Opens a file in the organizer, or handles a store page or buddy beacon
     * link.
     * @param uri
     */
    private void handleExternalURI(Uri uri) {

        //File MAY be sent, in which case we try to open these too
        if (uri != null) {
            // A path with an importable extension opens the organizer on that file; otherwise the
            // URI is parsed as a link and the kind of the first result decides: a store page opens
            // the in-app store, a buddy entry starts importing buddies.
            String externalFileToOpen = getPathOfFileToImpot(uri);

            if (externalFileToOpen != null) {
                startActivity(VRIntentBuilder.getOrganizerIntent(VRMapActivity.this, externalFileToOpen));

            } else { // uri is string with proper encoded link
                final List<VRLinkParser.VRUrlResult> results = VRLinkParser.parseUrl(uri);
                if (results != null && !results.isEmpty()) {
                    VRLinkParser.VRUrlResult result  = results.get(0);
                    if (result instanceof VRLinkParser.StorePage) {
                        VRLinkParser.StorePage storePage = (VRLinkParser.StorePage)result;
                        Intent intent = VRIntentBuilder.getInAppStoreUrlIntent(
                                VRMapActivity.this,
                                VRMapDocument.getDocument().getCountry(),
                                getMapView().getCenterPoint(), storePage.inappUrl, false);
                        startActivity(intent);
                    } else if (result instanceof VRLinkParser.BuddyBeaconToAdd) {
                        // imports the buddies one after another
                        Runnable nextBuddy = new Runnable() {
                            @Override
                            public void run() {
                                if (!results.isEmpty()) {
                                    VRLinkParser.VRUrlResult result = results.remove(0);
                                    if (result instanceof VRLinkParser.BuddyBeaconToAdd) {
                                        handleBuddyImport((VRLinkParser.BuddyBeaconToAdd)result, this);
                                    }
                                }
                            }
                        };
                        // Starts the chain: each step removes the next entry from the shared list
                        // and passes itself to handleBuddyImport, which runs it when that buddy is
                        // done; an entry that is not a buddy, or an import that stops early, ends
                        // the chain.
                        nextBuddy.run();
                    }
                }
            }
        }
    }

    /**
     * A buddy with the same name is removed first, and its stored PIN is used when the link has no
     * password. With a password the PIN is checked and the buddy added in the background; without
     * one the user is asked. A null username does nothing and ends the chain.
     */
    private void handleBuddyImport(final VRLinkParser.BuddyBeaconToAdd buddy, final Runnable nextBuddy) {
        if (buddy.username != null) {
            VRBeaconManager beaconManager = VRApplication.getApp().getBeaconManager();
            VRBuddy current = beaconManager.getBuddyForName(buddy.username);
            if (current != null) {
                beaconManager.removeBuddy(current);
            }
            if (buddy.password == null && current != null) {
                buddy.password = current.getPin();
            }
            if (buddy.password != null) {
                String currentPin = null;
                if (current != null) {
                    currentPin = current.getPin();
                }
                checkBuddyPasswordAndAdd(buddy, currentPin, nextBuddy);
            } else { // no pin
                askForPasswordAndAddBuddy(buddy.username, nextBuddy);
            }
        }
    }

	/**
	 * Refreshes widgets, the selection text and the map whenever the map view changes cursor mode.
	 */
	@Override
	public void cursorModeChanged(int mode)
	{
		updateWidgetVisibility();
		if (mLayout != null)
		{
			mLayout.getDefaultView().setSelectionText(getMapView().getSelectionText());
		}
		
		getMapView().requestDraw();
	}
	
	/**
	 * The text is read here and applied through message 5, so the view update runs on the main
	 * thread.
	 */
	@Override
	public void objectSelected(VRBaseObject selected)
	{
		String selectText = null;
		if (getMapView() != null)
		{
			selectText = getMapView().getSelectionText();
		}
		mMessageHandler.sendMessage(mMessageHandler.obtainMessage(5, selectText));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	}        
	
	/**
	 * Builds a username field prefilled with the given name and a masked numeric PIN field. OK
	 * with an empty name or a name already in the list shows a toast and ends the import chain;
	 * otherwise the buddy is added with its PIN marked not encoded, located, and the chain
	 * continues.
	 */
	@SuppressWarnings("deprecation")
	private void askForPasswordAndAddBuddy(final String username, final Runnable afterwards)
	{		
		// A vertical layout stacks the labels and fields.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		TextView namelabel = new TextView(this);
		namelabel.setText(R.string.IDS_USERNAME);
		layout.addView(namelabel, params);
		
		
		final EditText watchname = new EditText(this);
		watchname.setText(username);
		watchname.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
		watchname.setFilters(new InputFilter[]{new VRUsernameFilter()});
		layout.addView(watchname, params);
		
		TextView pinlabel = new TextView(this);
		pinlabel.setText(R.string.IDS_ENTER_PASSWORD);
		layout.addView(pinlabel, params);
		
		final EditText pin = new EditText(this);
		pin.setInputType(InputType.TYPE_CLASS_NUMBER);
		pin.setTransformationMethod(PasswordTransformationMethod.getInstance());
		layout.addView(pin, params);
		
		ScrollView scrollview = new ScrollView(this);
		scrollview.addView(layout);

		AlertDialog alertdialog = new AlertDialog.Builder(this).setTitle(R.string.IDS_ADD_BUDDY)
				.setView(scrollview)
				.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						VRBeaconManager manager = VRApplication.getApp().getBeaconManager();
						
						String name = watchname.getText().toString();
						if (name != null  &&  name.length() != 0)
						{
							//add
							if (manager.getBuddyForName(name) != null)
							{
								Toast.makeText(VRMapActivity.this, R.string.IDS_DUPLICATE_BUDDY, Toast.LENGTH_LONG).show();
								setResult(RESULT_CANCELED);
							}
							else
							{
								manager.userAddBuddy(name, pin.getText().toString(), false);
								
								//make him locate himself.
								doLocateOneBuddy(name);
								
								afterwards.run();
							}
						}
						else
						{
							Toast.makeText(VRMapActivity.this, R.string.IDS_MUST_PASS_NAME, Toast.LENGTH_LONG).show();
							setResult(RESULT_CANCELED);
						}
						
						try
						{
							dialog.dismiss();
						}
						catch (Exception e)
						{
						}
					}
				})
				.setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						dialog.cancel();
					}
				})
				.create();
		
		alertdialog.show();
	}
	
	/**
	 * The whole path is lowercased, so the returned path is lowercase too; null comes back for a
	 * null URI or a path whose extension cannot be imported.
	 */
	private String getPathOfFileToImpot(Uri uri)
	{
		if (uri == null)
		{
			return null;
		}
		
		String filePath = uri.getPath();
		filePath = filePath.toLowerCase();
		if (VRGPXConvertor.getExtensionCanBeImported(filePath, true))
		{
			return filePath;
		}
		
		return null;
	}
	
	/**
	 * Runs on a new thread. A stored PIN that checkPin accepts for the username is preferred and
	 * flagged as already encoded; otherwise the link's password is used, flagged encoded only if
	 * checkPin accepts it. After adding, locating and the next import step are posted to the main
	 * thread.
	 */
	private void checkBuddyPasswordAndAdd(final VRLinkParser.BuddyBeaconToAdd buddy,
			final String alternativeEncodedPassword, final Runnable afterwards)
	{
		Runnable run = new Runnable()
		{
			public void run()
			{
				String encodedPassword = null;
				boolean pinHasAlreadyBeenEncoded = false;
				
				//prefer pre-encoded password if it is valid pin
				if (alternativeEncodedPassword != null  &&
						VRBeaconManager.checkPin(buddy.username, alternativeEncodedPassword))
				{
					encodedPassword = alternativeEncodedPassword;
					pinHasAlreadyBeenEncoded = true;
				}
				
				//use explicit password passed in link
				if (encodedPassword == null)
				{
					//test if "explicit password" is already encoded
					encodedPassword = buddy.password;
					if (VRBeaconManager.checkPin(buddy.username, buddy.password))
					{
						pinHasAlreadyBeenEncoded = true;
					}
					else
					{
						pinHasAlreadyBeenEncoded = false;
					}
				}
				
				// In this case the next step runs on the worker thread, not the main thread.
				if (encodedPassword == null)
				{
					//no password available - nothing to add
					afterwards.run();
				}
				else
				{
					//add to users buddy list.
					VRBeaconManager man = VRApplication.getApp().getBeaconManager();
					man.userAddBuddy(buddy.username, encodedPassword, pinHasAlreadyBeenEncoded);
					
					//make him locate himself.
					mHandler.post(new Runnable()
					{
						public void run()
						{
							doLocateOneBuddy(buddy.username);
							afterwards.run();
						}
					});
				}
			}
		};
		
		Thread thread = new Thread(run);
		thread.start();
	}
	
	
	
	/**
	 * Handles intents whose action is set and not "invalid"; afterwards the activity's own intent
	 * is marked "invalid" and cleared so it is not handled twice. super.onNewIntent runs for every
	 * non-null intent.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if(intent != null)
		{
			if ((intent != null) && (intent.getAction() != null) && (!intent.getAction().equals("invalid")))
			{
				if (intent.hasExtra("CanShowTips"))
				{
					sCanShowTips = intent.getBooleanExtra("CanShowTips", true);
				}
				// Any running prompt wizard is finished before the intent acts on the map.
				VRMapPromptViewMgr.finishRunningWizard();
				
				if (intent.getAction().equals(Intent.ACTION_VIEW))
				{
                    VRPopupManager popupManager = getPopupMgr();
                    if (popupManager != null) {
                        popupManager.notifyAllToHide(true);
                    }

					//open data passed with the intent
					Uri uri = intent.getData();
					if (uri != null)
					{
						handleExternalURI(uri);
					}
					//select a stored object
					if (intent.hasExtra("ObjectPoiId") && intent.hasExtra("ObjectTypeValue"))
					{
						// Needs both the id and type extras; the object is loaded from storage,
						// and the track being recorded is the fallback when storage has nothing.
						VRBaseObject obj = null;
						obj = VRObjectPersistenceController.getObjectPersistenceController()
								.loadObject(intent.getIntExtra("ObjectPoiId", 0), 
										intent.getIntExtra("ObjectTypeValue", -1));
						VRRecordTrackController controller = VRRecordTrackControllerKeeper.getInstance();
						int recTrackPOIID = -1;
						VRTrack recordTrack = null;
						if (controller != null)
						{
							recordTrack = controller.getRecordTrack();
							if (recordTrack != null)
							{
								recTrackPOIID = recordTrack.getPOIID();
							}
						}
						//the track being recorded is not stored yet, so use it directly
						if (obj == null
								&& intent.getIntExtra("ObjectTypeValue", -1) == 9
								&& intent.getIntExtra("ObjectPoiId", 0) == recTrackPOIID)
						{
							if (recordTrack != null)
							{
								obj = recordTrack;
							}
						}

						// doSelectObj only decides whether selection happens; the loaded object,
						// not the matched waypoint, is what gets selected and clicked.
						VRBaseObject doSelectObj = obj;
						if (obj != null)
						{
							if (intent.hasExtra("RouteWaypointPoiId"))
							{
								int waypointPOI = intent.getIntExtra("RouteWaypointPoiId", -1);
								VRRoute tmpRoute = obj.getRoute();
								if (tmpRoute != null)
								{
									int waypointIndex = tmpRoute.findPointInRoute(waypointPOI);
									if (waypointIndex >= 0)
									{										
										doSelectObj = tmpRoute.getRoutePoint(waypointIndex);
									}
								}
							}
						}
						
						if (doSelectObj != null)
						{
							getMapView().select(obj);
							// The popup opens unless "dontOpenTopMenu" is true.
							if (!intent.getBooleanExtra("dontOpenTopMenu", false))
								objectClicked(obj);
						}
					}
					
					VRApplication app = ((VRApplication)getApplicationContext());
					// The bound-change flag is cleared first and set only when the map jumps to
					// the online layer's bounds below.
					app.getMapController().setGeographicBoundChange(false);
					//show an online map layer
					if (intent.hasExtra("ShowOnline"))
					{
						int layerId = intent.getIntExtra("ShowOnline", 0);
						// switchToOnlineMap returns the rectangle to show; it is replaced by the
						// layer's geographic bounds when those are non-empty and the map centre
						// lies outside them.
						VRRectangle newPan = getMapView().switchToOnlineMap(layerId);
						VRMapSearchItem mapItem = VRMapSearchController.getAvailableOnlineMap(layerId);
						if (mapItem != null)
						{
							VRRectangle bounds = mapItem.getGeographicBounds();
							if (bounds != null
									&&
									!bounds.isRectEmpty()
									&&
									//only move to the layer's bounds when the map centre
									//is not already within them
									!bounds.isPointInRect(getMapView().getCenterPoint()))
							{
								newPan.setRect(bounds);
								app.getMapController().setGeographicBoundChange(true);
							}
						}
						setTargetBounds(newPan);
					}
					if (intent.hasExtra("Top") && intent.hasExtra("Left") && intent.hasExtra("Bottom") && intent.hasExtra("Right"))
					{
						// All four edge extras must be present; they are passed as left, top,
						// right, bottom.
						VRRectangle r = new VRRectangle(intent.getIntExtra("Left", 0),
								intent.getIntExtra("Top", 0),
								intent.getIntExtra("Right", 0),
								intent.getIntExtra("Bottom", 0));
						centerAndZoomToBounds(r);
					}
					
					// Every handled view intent resets auto scale, to the extra's value or to true
					// when absent.
					if (intent.hasExtra("AutoScale"))
					{
						setAutoScale(intent.getBooleanExtra("AutoScale", true));
					}

					else
					{
						setAutoScale(true);
					}
					
					if (intent.hasExtra("ShowGrid"))
					{
						setShowGrid(intent.getBooleanExtra("ShowGrid", false));
					}
					
					if (intent.hasExtra("LockToWatch"))
					{
						if (intent.getBooleanExtra("LockToWatch", false))
						{
							getMapView().setMapCursorMode(VRMapCursorMode.WATCH_BEACON);
						}
					}
					
					if (intent.hasExtra("SetMapMode"))
					{
						// A missing value keeps the current mode.
						int newMode = intent.getIntExtra("SetMapMode", getMapView().getMapCursorMode());
						getMapView().setMapCursorMode(newMode);
					}
					
					if (intent.hasExtra("extraLink"))
					{
						String link = intent.getExtras().getString("extraLink");
						// The waypoint id defaults to -1; openLinkInNavBar opens the link only
						// while navigating.
						openLinkInNavBar(intent.getExtras().getInt("RouteWaypointPoiId", -1), link);
					}
					
					if (intent.hasExtra("launchCommand"))
					{
						// Commands: 3 premium maps, 4 maps menu, 5 new route, 6 new POI, 8 beacon
						// menu; other values are ignored.
						int whichCommand = intent.getIntExtra("launchCommand", 0);
						switch (whichCommand)
						{
							case 3:
								actionsMapsSelectPremium();
								break;
							case 4:
								actionsMenuMaps();
								break;
							case 5:
								actionsCreateRouteClicked();
								break;
							case 6:
								actionsCreatePoiClicked();
								break;
							case 8:
								menuBeaconSubmenu();
								break;
							default:			
								break;
						}
					}
				}
                else if (intent.getAction().equals(ACTION_MAP_EXIT))
				{
					exitApp();
				}
                else if (intent.getAction().equals(ACTION_LOAD_MAP_N_CONTINUE_TILES_WIZARD))
				{	        
					if (intent.hasExtra("MapFileFullPath"))
					{
						String mapPath = intent.getExtras().getString("MapFileFullPath");

						startDownloadTilesWizard(mapPath);
					}
				}
                else if (intent.getAction().equals(ACTION_LOAD_MAP_AND_ROUTE))
				{
                    // A map file path wins over an online layer id, and layer id 0 means no
                    // switch. A route found by its server id is made visible, selected, zoomed to
                    // and given its popup.
                    getPopupMgr().notifyAllToHide(true);
					String mapPath = null;
					int onlMapLyrId = 0;
					String routeId = null;
			        
					if (intent.hasExtra("MapFileFullPath"))
					{
						mapPath = intent.getExtras().getString("MapFileFullPath");
					}
					if (intent.hasExtra("ShowOnlineMapWithLayerId"))
					{
						onlMapLyrId = intent.getExtras().getInt("ShowOnlineMapWithLayerId");
					}
					if (intent.hasExtra("ShowRouteWithId"))
					{
						routeId = intent.getExtras().getString("ShowRouteWithId");
					}
					
					if (mapPath != null)
					{
						loadMapFromFileName(mapPath);
					}
					else
					{
						if (onlMapLyrId != 0)
						{
							getMapView().switchToOnlineMap(onlMapLyrId);
						}
					}
					if (routeId != null)
					{
						VRBaseObject obj = VRObjectEditor.getRouteForServerId(routeId);
						if (obj != null)
						{
							VRObjectEditor.makeVisibleAndGetMapMoveToBounds(obj);
							getMapView().select(obj);
		        			
							getMapView().pandAndZoomToBoundsOf(obj);
							getMapView().requestDraw();
		        			
		        			showPopupForMapObject(obj);
						}
					}
				}		
					
				//mark the intent as handled
				if (getIntent() != null)
				{
					// Marking the old intent invalid keeps a later replay from acting on it again.
					getIntent().setAction("invalid");
				}
				setIntent(null);
			} 	
			super.onNewIntent(intent);
		}
	}
	
	/**
	 * Any exception from showDialog is swallowed, so a failed show leaves no dialog instead of
	 * propagating.
	 */
	@Override
	protected void doShowDialog(int dialogId)
	{
		try
		{
			super.showDialog(dialogId);
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Looks the map up by file name with a blocking call; an unknown file does nothing. Otherwise
	 * download mode is left, the premium map for the part's country and scale is used without
	 * opening a new map screen, and the view zooms to a 1200 by 1200 rectangle at the part's
	 * centre.
	 */
	public void loadMapFromFileName(String mapPath)
	{
		VRApplication app = ((VRApplication)getApplicationContext());
		VRMapPart part = app.getMapController().getMapByFilenameBlocking(mapPath);
		if (part != null)
		{
			actionsCancelMapDownloadMode();			
			viewOnPremiumMap(part.getCountry(), part.getScale(), part.getBounds(), false);
			
			VRRectangle newBounds = new VRRectangle(part.getBounds().getCenterPoint(), 1200, 1200);
			getMapView().panAndZoomToShow(newBounds, false, false);
		}
	}

	/**
	 * Leaves any online layer for the premium maps of the country, at the scale when both it and
	 * the current scale are positive (as OldUiVRMapUIActionsListener does); with showMap the map
	 * screen is opened on bounds. Country 0 does nothing.
	 */
	private void viewOnPremiumMap(short country, int scale, VRRectangle bounds, boolean showMap) {
		if (country == 0) {
			return;
		}
		boolean viewUsingShowMap = true;
		VRMapController mc = VRApplication.getApp().getMapController();
		// Example: with current scale 25000 and part scale 50000 the scale becomes 50000 and
		// show-map is turned off; a current scale of 0 leaves the scale alone and show-map on.
		if (mc.getCurrentScale() > 0 && scale > 0) {
			mc.setCurrentScale(scale);
			viewUsingShowMap = false;
		}
		mc.setUseOnlineMapLayer(0, false, null);
		OldUiVRMapUIActionsListener.changeCountryIfRequired(country);
		if (showMap) {
			startActivity(VRIntentBuilder.getMapIntent(this, bounds, viewUsingShowMap, false, false, false, false));
		}
	}
	
	/**
	 * The default name is the untitled text plus the current date and time. OK creates the mark at
	 * the map centre, selects it and switches to MOVE_POI so it can be placed; a failed create
	 * only closes the dialog.
	 */
	private void promptForWaypointName()
	{
		String name = getString(R.string.IDS_UNTITLED_WAYPOINT) + " " + DateFormat.getDateTimeInstance().format(new Date());
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.IDS_NEW_WAYPOINT_TITLE);
		
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(name);
		alert.setView(input);

		alert.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
		      String name = input.getText().toString();
		      VRUserMarkerPoint m = VRObjectEditor.createMark(
		    		  name,
		    		  getMapView().getCenterPoint(), null);
		      if (m != null)
		      {
		    	  getMapView().select(m);
		    	  getMapView().setMapCursorMode(VRMapCursorMode.MOVE_POI);
		    	  getMapView().setCenterPoint(m.getPoint(), true);

					if (mLayout != null)
					{
						mLayout.resetShowWidgetsTimeout();						
					}
					
		    	  mMessageHandler.sendEmptyMessage(3);
		      }
		      try
		      {
			      dialog.dismiss();
		      }
		      catch (Exception e)
		      {
		      }
		    }
		});

		alert.setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton) {
		      dialog.cancel();
		    }
		});

		alert.show();
	}

	/**
	 * Same flow as promptForWaypointName, for a new route.
	 */
	private void promptForRouteName()
	{
		String name = getString(R.string.IDS_UNTITLED_ROUTE) + " " + DateFormat.getDateTimeInstance().format(new Date());
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.IDS_NEW_ROUTE_TITLE);
		
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(name);
		alert.setView(input);

		alert.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
		      String name = input.getText().toString();
		      // The route starts empty; its points are placed on the map in cursor mode 6.
		      VRRoute m = VRObjectEditor.createRoute(name);
		      if (m != null)
		      {
		    	  getMapView().select(m);
		    	  // CREATE_ROUTE lets points be added by placing them on the map.
		    	  getMapView().setMapCursorMode(VRMapCursorMode.CREATE_ROUTE);
		    	  
					if (mLayout != null)
					{
						mLayout.resetShowWidgetsTimeout();
					}

		    	  mMessageHandler.sendEmptyMessage(3);
		      }
		      
			  try
			  {
				  dialog.dismiss();
			  }
			  catch (Exception e)
			  {
			  }
		    }
		});

		alert.setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
		      dialog.cancel();
		    }
		});

		alert.show();
	}
		
	/**
	 * Cancel only cancels the dialog; OK runs impl, which does all the work.
	 */
	private void promptOkCancel(String title, String prompt, DialogInterface.OnClickListener impl)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		alert.setMessage(prompt);
		alert.setPositiveButton(R.string.IDS_OK, impl);

		alert.setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int whichButton)
		    {
		      dialog.cancel();
		    }
		});

		alert.show();
	}
	
	/**
	 * Each navigation action below acts only while the location service runs; otherwise the press
	 * is ignored.
	 */
	public void actionsNavigationSilencealarm()
	{
		if (VRLocationDrivenService.isRunning())
		{
			VRNavigator.getInstance().silenceAlarm(true);
	
			// Silencing recalculates with the second argument false, while stepping the target
			// passes true and also recalculates the route schedule.
			VRNavigator.getInstance().recalculate(true, false);
			getMapView().requestDraw();
		}
	}


	public void actionsNavigationStepTargetForward()
	{
		if (VRLocationDrivenService.isRunning())
		{
			VRNavigator.getInstance().stepTgtForward();
	
			VRNavigator.getInstance().recalculate(true, true);
			getMapView().requestDraw();
	
			VRNavigator.getInstance().notifyRecalculateListeners();
			//Recalculate Schedule
			VRRouteScheduleKeeper.getInstance().calculatePreSchedule();
		}
	}


	public void actionsNavigationStepTargetBack()
	{
		if (VRLocationDrivenService.isRunning())
		{
			VRNavigator.getInstance().stepTgtBack();
	
			VRNavigator.getInstance().recalculate(true, true);
			getMapView().requestDraw();
	
			VRNavigator.getInstance().notifyRecalculateListeners();
			//Recalculate Schedule
			VRRouteScheduleKeeper.getInstance().calculatePreSchedule();
		}
	}


	/**
	 * The auto-follow setting is stored in the document even when the service is not running; only
	 * the navigator reset needs the service.
	 */
	public void actionsNavigationAutofollowOn(boolean toOnOffState)
	{
		VRMapDocument.getDocument().setAutoFollowRoute(toOnOffState);
		if (VRLocationDrivenService.isRunning())
		{
			VRNavigator.getInstance().resetAutoFollow();
	
			VRNavigator.getInstance().recalculate(true, false);
			getMapView().requestDraw();
		}
	}


	public void actionsNavigationStop()
	{
		if (VRLocationDrivenService.isRunning())
		{
			VRNavigator nav = VRNavigator.getInstance();
	
			nav.stopNavigating();
			nav.recalculate(true, false);
			updateWidgetVisibility();
			getMapView().requestDraw();
		}
	}

    public void actionsNavigationAutofollowReset()
    {
        if(VRLocationDrivenService.isRunning())
        {
            VRNavigator.getInstance().resetAutoFollow();
            VRNavigator.getInstance().recalculate(true, false);
            getMapView().requestDraw();

            VRNavigator.getInstance().notifyRecalculateListeners();
            VRRouteScheduleKeeper.getInstance().calculatePreSchedule();
        }
    }

    @Override
    public void actionsNavigationFakeOn(boolean on) {
        if(VRLocationDrivenService.isRunning())
        {
            VRNavigator.getInstance().setFakeNavigate(on);
            VRNavigator.getInstance().recalculate(true, true);
            getMapView().requestDraw();
        }
    }

    @Override
    public void actionsShowMapPrompt() {
        Runnable job = new Runnable() {
            @Override
            public void run() {
                userSignedInShowMapPrompt();
            }
        };
        // Signed-in users go straight to the request; others are asked to sign in with the job to
        // run afterwards.
        if (VRMapDocument.getDocument().getUserLoggedIn()) {
            job.run();
        } else {
            VRPrompts.promptToSignIn(this, this, job);
        }
    }

    private void userSignedInShowMapPrompt() {
        // Checked again because the job can run after a sign-in prompt.
        if (VRMapDocument.getDocument().getUserLoggedIn()) {
            Future<VRWebServiceResponse> req = VRHttpInterface.getInstance().mapPromptCountryOptions(MiscUtils.getScreenSpecs());
            VRHttpInterface.AsyncRequest t = new VRHttpInterface.AsyncRequest(req, new VRHttpInterface.WebCallResultHandler() {
                @Override
                public void onResultFromBackThread(VRWebServiceResponse result) {
                    // Runs on a background thread. An error shows its text if there is one; a
                    // valid options result opens the map prompt; finally hides the progress dialog
                    // on every outcome, a null result included.
                    try {
                        if (result != null && result.isError()) {
                            if (result.getErrorText() != null) {
                                showMessageError(result.getErrorText());
                            }
                            return;
                        }
                        if (result != null && !result.isError()) {
                            VRWebServiceResponse.MapPromptCountryOptions options = result.getCountryMapOptionsResponse();
                            if (options != null && options.isOk()) {
                                VRMapPromptViewMgr.show(VRMapActivity.this, options, true);
                            }
                        }
                    } finally {
                        hideProgressDialog();
                    }
                }
            });
            // Shown before the request starts, so it is up before any result can arrive.
            showProgressDialog(getString(R.string.vrw_progress_authenticating));
            t.start();
        }
    }

    /**
     * A buddy will temporarily become 'fixed'
     * @param buddy - when null, all will show
     */
    private void watchBuddies( VRBuddy buddy, boolean checkPeriod )
    {
        // When asked to check the period while no periodic requests run, the period activity
        // (request 13) opens and its result calls back here with checkPeriod false. Otherwise a
        // given buddy becomes the only enabled one, periodic requests start, the map zooms to
        // enabled buddies with valid non-zero bounds, and the cursor mode becomes WATCH_BEACON.
        VRBeaconManager mgr = ((VRApplication)getApplicationContext()).getBeaconManager();
        
        //Some buddies are still on a timer and we aren't currently watching them:
        if (checkPeriod && mgr.isPeriodicRequesting() == false) {
            //Ask the user for the time:
            startActivityForResult( VRIntentBuilder.getBuddyWatchIntent(VRMapActivity.this), 13);
            return;
        }
            
        if (buddy != null) {
            mgr.setAllDisabledExcept(buddy);
        }
        
            VRApplication appCtx = ((VRApplication)getApplicationContext()); 
            BuddyManager.getInstance().setPeriodicBuddyPositionRequesting(true);
            
            //Zoom to buddies, or all region
            VRRectangle bounds = appCtx.getBeaconManager().getBoundsOfEnabledAndValid();
            if (bounds != null) {
                if (!bounds.isRectZero()) {
                    getMapView().panAndZoomToShow( bounds, true, false );
                }
            }

            getMapView().setMapCursorMode(VRMapCursorMode.WATCH_BEACON);
            getMapView().requestDraw();
    }

    /**
     * The prompt names the kind: track, route, buddy, a waypoint on a route, or a plain waypoint.
     * On OK a buddy is removed from the beacon manager; anything else is deleted in the background
     * with an overlay reload after. Navigation to the deleted object stops, and navigation along
     * the deleted point's route is reset.
     */
    private void deleteSelectedObject() {
        VRBaseObject selected = getMapView().getSelectedObject();
        if (selected != null) {
            int promptId;
            if (selected instanceof VRTrack) {
                promptId = R.string.vrw_prompt_deletetrack;
            } else if (selected instanceof VRRoute) {
                promptId = R.string.vrw_prompt_deleteroute;
            } else if (selected instanceof VRBuddy) {
                promptId = R.string.vrw_prompt_deletebuddy;
            } else if (selected instanceof VRMarker) {
                if (selected.getRoute() != null) {
                    promptId = R.string.vrw_prompt_deleterouteandwaypoint;
                } else {
                    promptId = R.string.vrw_prompt_deletewaypoin;
                }
            } else {
                promptId = R.string.vrw_prompt_deletewaypoin;
            }
            String prompt = getString(promptId) + " \"" + selected.getName() + "\"";
            promptOkCancel(getString(R.string.vrw_title_generalconfirmation), prompt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (selected instanceof VRBuddy) {
                        getMapView().unselect();
                        VRBeaconManager bMgr = ((VRApplication)getApplicationContext()).getBeaconManager();
                        bMgr.removeBuddy((VRBuddy)selected);
                        // Periodic buddy requests stop once no enabled buddy is left.
                        if(bMgr.hasEnabledBuddies() == false && bMgr.isRequestingBuddyPositions())
                        {
                            BuddyManager.getInstance().setPeriodicBuddyPositionRequesting(false);
                        }
                    } else {
                        // Decided before the background delete starts, so a recording track is
                        // still recognised; its controller then deletes the track as well.
                        boolean isRecordTrack = VRRecordTrackControllerKeeper.isRecordTrack(selected);
                        final VRBaseObject dSelected = selected;
                        doAsyncRunnable(new Runnable() {
                            @Override
                            public void run() {
                                VRObjectEditor.delete(dSelected);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                updateVisibleObjects(true);
                            }
                        });
                        getMapView().unselect();
                        final VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
                        if (rc != null && isRecordTrack) {
                            rc.deleteTrack();
                        }
                    }
                    if (VRLocationDrivenService.isRunning()) {
                        VRNavigator navigator = VRNavigator.getInstance();
                        if (navigator.getNaviObject() == selected) {
                            navigator.stopNavigating();
                            navigator.recalculate(true, false);
                            updateWidgetVisibility();
                        } else if (navigator.getNaviObject() == selected.getRoute()) {
                            navigator.resetAutoFollow();
                            navigator.recalculate(true, false);
                        }
                    }
                }
            });
        }
    }


    //--------------------------------------
    // search for route dynamically
    //--------------------------------------
    private void startSearchForRoutes() {
        if (VRMapDocument.getDocument().shouldHideOverlay()) {
            actionsShowHideOverlaysToggle(); //Toggle the overlay so the results can be seen
        }
        VRIntegerPoint cursorPoint = getMapView().getCenterPoint();
        // The search runs in the store's route search page for the map centre, which hands its
        // results to VRRouteSearchController for the map.
        startActivity(VRIntentBuilder.getInAppStoreIntent(this, VRMapDocument.getDocument().getCountry(),
                cursorPoint, true, true, false));
    }


    //--------------------------------------
    // search for POIs
    //--------------------------------------
    private void startSearchForPOIs() {
        if (VRMapDocument.getDocument().shouldHideOverlay()) {
            actionsShowHideOverlaysToggle(); //Toggle the overlay so the results can be seen
        }
        // onSearchRequested is the platform's search request on the activity.
        onSearchRequested();
    }

    private void clearSearchRoute()
    {
        VRRouteSearchController.shared().clearSearchResults();
        getMapView().unselect();
        if (mLayout != null) {
            // The icon cache is released so the map draws its icons afresh after the results are
            // cleared.
            mLayout.getMapSurface().releaseIconCache();
        }
        getMapView().requestDraw();
    }

    private void clearSearchPOIS()
    {
        VRPOISearchController.clearLastSearchResults();
        getMapView().unselect();
        if (mLayout != null) {
            mLayout.getMapSurface().releaseIconCache();
        }
        getMapView().requestDraw();
    }

    /**
     * On an online grid, dialog 16 asks for a selection name. Otherwise a layer is chosen for
     * country, visible area and current scale: area mode downloads the clamped visible area (mode
     * 1), point mode downloads around the cursor (mode 0), both with request code 2. No layer
     * gives a toast.
     */
    private void startMapDownload()
    {
        if(getMapView().isShowingOnlineMapDownloadGrid())
        {
            doShowDialog(16);
        }
        else {
            short country = VRMapDocument.getDocument().getCountry();

            VRMapSearchItem layer = VRMapSearchController.chooseAndValidateDownloadGridScale(country, false, getMapView().getVisibleArea(), VRApplication.getApp().getMapController().getCurrentScale());
            if (layer != null) {
                if (getMapView().isDownloadAreaSet()) {
                    //User has visually selected an area:
                    startActivityForResult(VRIntentBuilder.getMapDownloadIntent(this, layer, 1,
                            layer.clampDownloadArea(getMapView().getVisibleArea()), true), 2);
                } else {
                    //Download from a point on the map:
                    startActivityForResult(VRIntentBuilder.getMapDownloadIntent(this, layer, 0,
                            getMapView().getCursorPoint(), true), 2);
                }
            } else {
                Toast.makeText(this, R.string.vrw_error_maplofidata, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stores whether to download on selection and whether the wizard called, and resets the
     * once-per-session prompts. Online layers refresh the map list, then enter grid mode;
     * installed maps enter at once when the list exists, otherwise update it without asking for
     * the wizard or after "don't show again", or ask first.
     */
    private void promptOrEnterMapDownloadMode(boolean downloadOnComplete, boolean fromWizard) {
        mDownloadOnGridSelect = downloadOnComplete;
        mDownloadGridForWizard = fromWizard;
        mDownloadGridPromptedToViewMap = false;
        mDownloadGridMesageShownTimes = 0;

        if (getMapView().isUsingOnlineMapLayer()) {
            //Online map:
            showProgressDialog(getString(R.string.vrw_progress_authenticating));
            VRMapSearchController.doMapListUpdate(new VRMapSearchResultHandler() {
                @Override
                public void onAvailableMapUpdateComplete() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            dismissDialogAndRestoreScreenOrientation(8);
                            enterMapDownloadMode();
                        }
                    });
                }

                @Override
                public void onAvailableMapUpdateFailed(final String why) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            dismissDialogAndRestoreScreenOrientation(8);
                            String s = why != null ? why : getString(R.string.vrw_fmt_download_map_file_invalid);
                            showMessage(s, true);
                        }
                    });
                }
            });
        } else {
            //Without a downloaded map list, the user is asked whether to update it first
            if (VRMapSearchController.isDownloadListAvailable()) {
                enterMapDownloadMode();
            } else {
                boolean downloadFileWithoutAsking = fromWizard;
                // The checkbox saves the choice as soon as it changes, even if the user then
                // cancels.
                if (VRMapDocument.getDontShowAgain().get("VRMapActivity.promptOrEnterMapDownloadMode.1")) {
                    downloadFileWithoutAsking = true;
                }

                if (downloadFileWithoutAsking) {
                    updateMapListAndContinueToGrid(true);
                } else {
                    final DialogCheckboxView chb = new DialogCheckboxView(this, getString(R.string.vrw_prompt_dontshowagain), false);
                    chb.setOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            VRMapDocument.getDontShowAgain().set("VRMapActivity.promptOrEnterMapDownloadMode.1", isChecked);
                        }
                    });
                    new AlertDialog.Builder(this).setView(chb)
                            .setMessage(R.string.vrw_prompt_maplistnotupdated).setPositiveButton(R.string.vrw_generic_update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateMapListAndContinueToGrid(true);
                        }
                    }).setNegativeButton(R.string.vrw_generic_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).setCancelable(true).show();
                }
            }
        }
    }

    /** Updates the map list and then enters download mode */
    private void updateMapListAndContinueToGrid( final boolean launchGridOnSuccess ) {
        // Dialog 8 can be cancelled, which calls cancelUpdate; on failure the message shows only
        // when the grid was to be launched.
        showDialogAndLockScreenOrientation(8);
        VRMapSearchController.doMapListUpdate(new VRMapSearchResultHandler() {
            @Override
            public void onAvailableMapUpdateComplete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialogAndRestoreScreenOrientation(8);
                        if (launchGridOnSuccess) {
                            enterMapDownloadMode();
                        }
                    }
                });
            }

            @Override
            public void onAvailableMapUpdateFailed(final String why) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialogAndRestoreScreenOrientation(8);
                        if (launchGridOnSuccess) {
                            String s = why != null ? why : getString(R.string.vrw_fmt_download_map_file_invalid);
                            showMessage(s, true);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets the retained flag so recreation restores grid mode, shows the grid in point selection,
     * resets the selected grid to 0 so the layer menu is modal, and opens layer selection, which
     * may auto-pick.
     */
    private void enterMapDownloadMode() {
        setShowGrid(true);
        getMapView().setShowDownloadGrid(true);
        getMapView().setDownloadArea(false, false);
        configureDownloadSummaryText();
        updateWidgetVisibility();
        refreshTitleText();
        updateWidgetVisibility();
        mDownloadTiles_SelectedGridId = 0;
        downloadTilesDoSelectLayer(false);
        getMapView().requestDraw();
    }

    /** Gets the currently shown online map layer id OR country id */
    private int downloadTilesGetCurrentGridId() {
        return getMapView().isUsingOnlineMapLayer() ?
                getMapView().getOnlineMapLayerId() : VRMapDocument.getDocument().getCountry();
    }

    /**
     * Reverse of enterMapDownloadMode: clears the retained flag, hides the grid and resets area
     * selection.
     */
    @Override
    public void actionsCancelMapDownloadMode() {
        setShowGrid(false);
        getMapView().setShowDownloadGrid(false);
        getMapView().setDownloadArea(false, false);
        refreshTitleText();
        updateWidgetVisibility();
        getMapView().requestDraw(false);

        if (mLayout != null) {
            mLayout.invalidate();
            mLayout.resetShowWidgetsTimeout();
        }
    }

    @Override
    protected void onDestroy() {
        // A running buddy poll is cancelled so it does not act on a destroyed activity.
        if(mBuddyTask != null)
        {
            mBuddyTask.cancel(true);
        }

        mBitmapCache.clearAndRecycle();

        // Pending messages 3, 4 and 5 are removed; codes 7, 8 and 9 are not.
        mMessageHandler.removeMessages(3);
        mMessageHandler.removeMessages(4);
        mMessageHandler.removeMessages(5);
        Log.d("map_activity", "onDestroy: remove reference to: " + VRMapActivity.this);

        sActivityInstance = null;

        VRMapView mapView = getMapView();
        // The shared map view stops calling this activity; a later instance attaches itself in
        // onCreate.
        if (mapView != null) {
            mapView.setMapViewListener(null);
            mapView.setScaleBar(null);
        }

        VRNavigator.getInstance().setAlarmListener(null);

        ((VRApplication)getApplicationContext()).getGPSHolder().removeGPSStatusListener(this);

        super.onDestroy();
    }

    /**
     * @return Always true
     */
    private boolean exitApp() {
        if(VRMapDocument.getDocument().isLogActive())
        {
            VRUserLog.msg("MAIN","Exiting");
        }

        cleanUpForExit();
        finish();

        return true;
    }

    /**
     * Stops GPS, sensors, recording, beacons and background services and releases
     * the map view and search results before the activity is finished.
     */
    private void cleanUpForExit() {
        // canShowTip checks this, so no tip starts during cleanup.
        mIsExiting = true;

        if(mBuddyTask != null)
        {
            mBuddyTask.cancel(true);
        }

        //If this activity is exited, we need to tell any running wizard to stop now:
        VRMapPromptViewMgr.finishRunningWizard();

        // Turn off
        VRMapDocument.getDocument().setRecordingATrack(false);

        // Turn off beacon (stop sending to server)
        VRMapDocument.getDocument().setBuddyBeaconActive(false);

        // GPS and sensors disconnect after the document flags are off.
        disconnectGPS(true);
        disconnectSensor();

        //Close the track controller
        VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
        if (rc != null) {
            rc.stopRecording();
        }

        //Stop beacon service from running in background
        BuddyManager.getInstance().setPeriodicPositionReporting(false);
        BuddyManager.getInstance().setPeriodicBuddyPositionRequesting(false);
        VRApplication.getApp().killBackgroundServicesAndStopRecording();

        getMapView().setMapViewListener(null);
        getMapView().setScaleBar(null);

        // Set application back to non-initialised state
        VRApplication appContext = ((VRApplication)getApplicationContext());
        if (appContext != null) {
            appContext.setInitialised( false );

            // Declare the map view not to be a GPS listener any longer
            getMapView().listenersDeregister();
            appContext.getGPSHolder().onExit();
        }


        // Restores the first-run flag so the next start runs the first-run step.
        setFirstRun(true);

        VRHeightMapController.destroyInstance();

        // Clear the search results
        VRRouteSearchController.shared().clearSearchResults();
        VRPOISearchController.clearLastSearchResults();

        // Reset the cache
        if (mLayout!=null&&mLayout.getMapSurface() != null) {
            mLayout.getMapSurface().releaseIconCache();
        }

        //Drop the static map view reference
        VRMapView.sInstance = null;

        if (VRApplication.vrGoogleApiClient != null) {
            VRApplication.vrGoogleApiClient.sendNotificationState();
        }
    }//--END cleanUpForExit--

    /**
     * Back is handled in this order: the layout, visible popups, the download grid, an open
     * navigation view, editing modes (back to pan), and only then exit. Exit is immediate when the
     * location service is not running and no sensor is connected; otherwise a confirmation lists
     * what will stop.
     */
    @Override
    public void onBackPressed() {
        if (mLayout == null || !mLayout.consumeBackButtonClick()) {
            final VRPopupManager pm = getPopupMgr();
            if (pm != null && pm.isAnyVisible()) {
                pm.notifyAllToHide(false);

                setTouchTimeoutExpired(true);
                updateWidgetVisibility();
            } else if (getMapView().isDownloadGridShowing()) {
                actionsCancelMapDownloadMode();
            } else if (mLayout.getDefaultView().closeNavigationIfOpened()) {
                // Do nothing
            } else if (getMapView().getMapCursorMode() == VRMapCursorMode.CREATE_ROUTE
                    || getMapView().getMapCursorMode() == VRMapCursorMode.MOVE_POI) {
                getMapView().setMapCursorMode(VRMapCursorMode.PAN_IMAGE);
                updateVisibleObjects(true);
                mLayout.getDefaultView().setSelectionText(getMapView().getSelectionText());
            } else {
                final VRSensorsHolder sensorController = VRApplication.getSensor();
                if (!VRLocationDrivenService.isRunning() && (sensorController == null || !sensorController.isConnected())) {
                    exitApp();
                } else {
                    boolean askForExit = false;
                    String reason = "";
                    boolean buddy = false;
                    // Example: recording plus beacon reporting adds two bullet lines after the
                    // confirmation text.
                    final VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
                    if (rc != null && rc.isRecording()) {
                        askForExit = true;
                        reason += "\n\u2022 " + getString(R.string.please_confirm_recording_stop);
                    }

                    if (VRNavigator.getInstance().getNaviObject() != null) {
                        askForExit = true;
                        reason += "\n\u2022 " + getString(R.string.please_confirm_navigation_stop);
                    }
                    if (((VRApplication) getApplicationContext()).getBeaconManager().isReportingPosition()) {
                        askForExit = true;
                        buddy = true;
                        reason += "\n\u2022 " + getString(R.string.please_confirm_stop_share);
                    }

                    // The document's recording flag asks for confirmation without adding a line.
                    if (VRMapDocument.getDocument().getRecordingTrack()) askForExit = true;
                    if (VRMapDocument.getDocument().getBuddyBeaconActive()) {
                        askForExit = true;
                        // The sharing line is added once even when both the manager and the
                        // document report sharing.
                        if (!buddy) {
                            reason += "\n\u2022 " + getString(R.string.please_confirm_stop_share);
                        }
                    }

                    if (sensorController != null && sensorController.isConnected()) {
                        askForExit = true;
                        reason += "\n\u2022 " + getString(R.string.please_confirm_sensor_disconnection);
                    }

                    if (askForExit) {
                        promptOkCancel(getString(R.string.exit_title), getString(R.string.please_confirm_exit) + reason,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exitApp();
                                    }
                                });
                    } else {
                        exitApp();
                    }
                }
            }
        }
    }

    /**
     * Acts only when the result is still the selected object.
     */
    public void routeDetailSearchComplete(VRRouteSearchItem route) {
        if (route == getMapView().getSelectedObject()) {
            dismissDialogAndRestoreScreenOrientation(7);
            viewObjectDetails(route, getMapView().getCenterPoint());
        }
    }

    /**
     * Dismisses dialog 7 on the calling thread, then on the UI thread checks whether any result
     * lies in the central 80% of the view. If none does, the view grows by 5% a step, up to 200
     * steps, until its central 80% holds the closest result, and zooms there only when the
     * diagonal is under 500 km. A toast reports the count.
     */
    @Override
    public void routeSearchComplete(final Vector<VRRouteSearchItem> results) {

        dismissDialogAndRestoreScreenOrientation(7);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (results != null && results.size() > 0) {
                    VRRectangle mapsBounds = getMapView().getVisibleArea();
                    VRIntegerPoint mapCenter = mapsBounds.getCenterPoint();
                    mapsBounds = mapsBounds.multiply(0.8f, 0.8f);

                    VRRouteSearchItem closestResult = results.get(0);
                    double closestDistance = mapCenter.distance(closestResult.getCenterPoint());
                    boolean anyVisible = false;

                    for (VRRouteSearchItem route : results) {
                        if (mapsBounds.containsPoint(route.getCenterPoint())) {
                            anyVisible = true;
                            break;
                        } else {
                            double distance = mapCenter.distance(route.getCenterPoint());
                            if (distance < closestDistance) {
                                closestDistance = distance;
                                closestResult = route;
                            }
                        }
                    }

                    if (!anyVisible) {
                        // Grow the visible area until the closest result would be shown
                        VRRectangle boundsToShow = getMapView().getVisibleArea();
                        boolean zoomOut = false;
                        // 200 steps of 1.05 allow up to about 17,000 times the starting size.
                        for (int i = 0; i < 200; i++) {
                            VRRectangle toCheck = new VRRectangle(boundsToShow);
                            toCheck = toCheck.multiply(0.8, 0.8);
                            if (toCheck.containsPoint(closestResult.getCenterPoint())) {
                                zoomOut = true;
                                break;
                            } else {
                                boundsToShow = boundsToShow.multiply(1.05, 1.05);
                            }
                        }
                        if (zoomOut) {

                            // Without a convertor the distance stays at 500000, which fails the
                            // check below and so blocks the zoom.
                            double distance = 500000; /*m*/
                            VRCoordConvertor cc = VRCoordConvertor.getConvertor();
                            if (cc != null) {
                                distance = cc.distanceBetweenPointsMetres(boundsToShow.getTopLeft(), boundsToShow.getBottomRight());
                            }
                            if (distance < 500000) {
                                zoomOut = true;
                            } else {
                                zoomOut = false;
                            }
                        }
                        if (zoomOut) {
                            getMapView().panAndZoomToShow(boundsToShow, true, false);
                            getMapView().requestDraw();
                        }
                    }
                }
                String routesFound;
                if (results != null && results.size() > 0) {
                    // "%N" in the string is replaced by the number of results.
                    routesFound = getString(R.string.routes_found_N).replaceFirst("%N", Integer.toString(results.size()));
                } else {
                    routesFound = getString(R.string.no_routes_found);
                }
                getMapView().requestDraw();
                Toast.makeText(VRMapActivity.this, routesFound, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog, so the dialogs that
     * show changing data remove themselves after use to be rebuilt on the next show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Search progress; it can be cancelled, also by a touch outside.
        if (id == 7) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            // Cancelling the search dialog does nothing more; the search itself is not stopped
            // here.
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setTitle(R.string.searching);
            progressDialog.setMessage(getString(R.string.please_wait_));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        } else if (id == 8) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setTitle(R.string.download_more);
            progressDialog.setMessage(getString(R.string.checking_for_maps_));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the map-list dialog aborts the update.
                    VRMapSearchController.cancelUpdate();
                }
            });
        } else if (id == 10) {
            dialog = new AlertDialog.Builder(this).setTitle(R.string.get_a_map)
                    .setMessage(R.string.no_downloaded_map)
                    .setPositiveButton(R.string.browse_maps, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            Intent intent = VRIntentBuilder.getOrganizerIntent(VRMapActivity.this, 1, VRMapDocument.getDocument().getCountry(),
                                    getMapView().getCenterPoint(), null, null);
                            dismissDialogAndRestoreScreenOrientation(10);
                            startActivity(intent);
                        }
                    }).setNeutralButton(R.string.download_more, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            Intent intent = VRIntentBuilder.getInAppStoreIntent(VRMapActivity.this, VRMapDocument.getDocument().getCountry(),
                                    getMapView().getCenterPoint(), false, false, false);
                            dismissDialogAndRestoreScreenOrientation(10);
                            startActivity(intent);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialogAndRestoreScreenOrientation(10);
                        }
                    }).setCancelable(false).create();
        } else if (id == 9) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.download_choose_map);
            // Covered areas are listed unless the download is to start as soon as a layer is
            // picked.
            final Vector<VRMapSearchItem> mapLayers = getMapLayers(getMapView().getCursorPoint(), mDownloadOnGridSelect ? false : true);
            if (mapLayers != null && mapLayers.size() > 0) {
                String[] layerNames = new String[mapLayers.size()];
                for (int i = 0; i < layerNames.length; i++) {
                    final VRMapSearchItem layerItem = mapLayers.elementAt(i);
                    // Example: a layer with no description and scale 50000 is labelled with its
                    // name followed directly by "1:50000".
                    layerNames[i] = layerItem.getName() + (layerItem.getDesc() != null ? layerItem.getDesc() : ("1:" + layerItem.getScale()));
                }
                builder.setItems(layerNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        VRMapSearchController.setDownloadGridScale(mapLayers.elementAt(item));
                        enterMapDownloadMode();
                        dismissDialogAndRestoreScreenOrientation(9);
                        removeDialog(9);
                        // Starts the download once and clears the flag, so a later pick only
                        // enters grid mode.
                        if (mDownloadOnGridSelect) {
                            mDownloadOnGridSelect = false;
                            startMapDownload();
                        }
                    }
                });
            } else {
                builder.setMessage(R.string.no_more_maps);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            }
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mDownloadOnGridSelect = false;
                    dismissDialogAndRestoreScreenOrientation(9);
                    removeDialog(9);
                }
            });
            AlertDialog alert = builder.create();
            dialog = alert;
        } else if (id == 11) {
            // Uses the generic error text when no message was set.
            String message = mErrorText != null ? mErrorText : getString(R.string.error_occurred);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissDialogAndRestoreScreenOrientation(11);
                            removeDialog(11);
                        }
                    }).create();
        } else if (id == 12
                || id == 13
                || id == 14) {
            // Ids 12, 13 and 14 share one builder that picks title and action from the id.
            dialog = createBuddyListDialog(id);
        } else if (id == 15) {
            dialog = buildRouteFromTrackDialog(id);
        } else if (id == 16) {
            dialog = buildOnlineSelectionSaveDialog();
        } else if (id == 17) {
            dialog = null;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The name line appears only when a name was stored; the name is cleared afterwards, and a
     * failure is shown as an error.
     */
    private void showMessageOnlineMapDownloadCompleted(boolean completed) {
        StringBuffer message = new StringBuffer();
        if (mOnlineMapSelectionSaveName != null) {
            message.append(mOnlineMapSelectionSaveName);
            message.append("\n");
        }
        if (completed) {
            message.append(getString(R.string.selection_saved));
        } else {
            message.append(getString(R.string.failed_to_save_selection));
        }
        mOnlineMapSelectionSaveName = null;
        showMessage(message.toString(), !completed);
    }

    /**
     * Builds the "Enter name for online map selection" dialog
     */
    public Dialog buildOnlineSelectionSaveDialog() {
        final EditText selectionName;

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        ViewGroup.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView label = new TextView(this);
        label.setText(R.string.enter_download_selection_name);
        linearLayout.addView(label, params);
        selectionName = new EditText(this);
        selectionName.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        // Prefilled with the online layer's name and fully selected on focus, so typing
        // replaces it.
        selectionName.setText(getMapView().getOnlineMapLayerName());
        selectionName.setSelectAllOnFocus(true);
        linearLayout.addView(selectionName, params);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(linearLayout);

        final Dialog dialog =
                new AlertDialog
                        .Builder(this)
                        .setTitle(R.string.selection)
                        .setView(scrollView)
                        .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The name is stored in the field before the download starts;
                                // showMessageOnlineMapDownloadCompleted reads it from there.
                                mOnlineMapSelectionSaveName = selectionName.getText().toString();

                                // The selection edited on the map is saved under that name and its
                                // tiles are downloaded by a task, as on the current map screen;
                                // its end is handled as the result of request 16.
                                final SOMREditor selectionManager = getMapView().getOnlineMapSelectionManager();
                                // Without a selection manager or saved map nothing is downloaded
                                // and request 16 never reports back; the dialog is removed either
                                // way.
                                if (selectionManager != null && selectionManager.getSavedMap() != null) {
                                    selectionManager.getSavedMap().setName(mOnlineMapSelectionSaveName);
                                    String title = getString(R.string.map_download_title);
                                    TaskQueue taskQueue = new TaskQueue(title);
                                    taskQueue.add(new SOMRDownloadTask(title, VRMapActivity.this, selectionManager,
                                            mOnlineMapSelectionSaveName, false));
                                    NotificationService.showForTask(VRMapActivity.this, taskQueue);
                                    TaskRunner.getInstance().run(taskQueue);
                                    // Progress values are ignored; an error reports request 16 as
                                    // cancelled and completion as OK, both on the main thread, so
                                    // onActivityResult shows the outcome.
                                    taskQueue.getProgressObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(
                                            Actions.empty(),
                                            new Action1<Throwable>() {
                                                @Override
                                                public void call(Throwable throwable) {
                                                    onActivityResult(16, Activity.RESULT_CANCELED, null);
                                                }
                                            },
                                            new Action0() {
                                                @Override
                                                public void call() {
                                                    onActivityResult(16, Activity.RESULT_OK, null);
                                                }
                                            });
                                }
                                // Removed so the next show prefills the current layer name again.
                                removeDialog(16);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    // Ignore errors while dismissing
                                }
                                removeDialog(16);
                            }
                        })
                        .create();

        return dialog;
    }

    /**
     * A null result triggers a cached map list load and one more lookup; the callbacks of that
     * load do nothing.
     */
    private Vector<VRMapSearchItem> getMapLayers(VRIntegerPoint pt, boolean includeCoveredAreas) {
        Vector<VRMapSearchItem> res = _getMapLayers(pt, includeCoveredAreas);
        if (res == null) {
            VRMapSearchController.loadCachedMapList(new VRMapSearchResultHandler() {

                @Override
                public void onAvailableMapUpdateFailed(String message) {

                }

                @Override
                public void onAvailableMapUpdateComplete() {

                }
            });
            res = _getMapLayers(pt, includeCoveredAreas);
        }
        return res;
    }

    private Vector<VRMapSearchItem> _getMapLayers(VRIntegerPoint pt, boolean includeCoveredAreas) {
        return VRMapSearchController.getAvailableLayersWithDownloadGridBlocking(VRMapDocument.getDocument().getCountry(),
                pt, true, null, includeCoveredAreas, ((VRApplication) getApplicationContext()).getMapController());
    }

    /**
     * Dismisses the search progress dialog and shows the failure, with the unable-to-connect text
     * when no message is given.
     */
    public void onRouteDetailSearchFailed(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialogAndRestoreScreenOrientation(7);

                new AlertDialog.Builder(VRMapActivity.this).setTitle(R.string.route_details_failed)
                        .setMessage(message != null ? message : getString(R.string.unable_to_connect))
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();
            }
        });
    }

    @Override
    public void onRouteSearchFailed(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialogAndRestoreScreenOrientation(7);

                new AlertDialog.Builder(VRMapActivity.this).setTitle(R.string.route_search_failed)
                        .setMessage(message != null ? message : getString(R.string.unable_to_connect))
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).show();
            }
        });
    }

    /**
     * Runs on the UI thread; a null message clears the status text.
     */
    @Override
    public void onMapStateChanged(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLayout != null) mLayout.getDefaultView().setStatusText(message);
                updateWidgetVisibility();
            }
        });
    }

    /**
     * The scale bar gets its new length and overlays are updated without replacing them.
     */
    @Override
    public void recalculateBarLength(double scaleFactor, double pixelsAtCentre) {
        if (mLayout != null) {
            mLayout.getDefaultView().recalculateScaleBarLength(scaleFactor, pixelsAtCentre);
        }
        updateVisibleObjects(false);
    }

    /**
     * Does nothing without a target or a running location service. Connects GPS, navigates along
     * the object's route when asked and a route exists, else to the object, then recalculates and
     * notifies listeners. A first-time tip for route navigation turns prompts off until it closes,
     * and a locked map switches to GPS tracking.
     */
    private void startNavigating(VRBaseObject naviTo, boolean along) {
        if (naviTo == null || !VRLocationDrivenService.isRunning()) {
            return;
        }

        // Shown only the first time navigation starts on or along a route, and only when the
        // layout exists.
        final boolean tip = (naviTo instanceof VRRoute || along) && mLayout != null
                && !VRTipsShown.shared().hasBeenShown(8);

        if (tip) {
            setPromptsEnabled(false);
        }

        VRApplication.getApp().getGPSHolder().requestConnect(true);
        VRMapView mapview = getMapView();
        VRNavigator nav = VRNavigator.getInstance();
        VRRoute route = VRObjectEditor.getRoute(naviTo);
        if (nav != null && mapview != null) {
            if (along && route != null) {
                nav.navigateAlong(route);
            } else {
                nav.navigateTo(naviTo);
            }
            nav.recalculate(false, true);
            nav.notifyRecalculateListeners();
            updateWidgetVisibility();
            mapview.requestDraw();
        }

        if (tip) {
            VRTipsShown.shared().saveAsShown(8);
            final View gap = mLayout.getDefaultView().getNavigationViewGap();
            final Runnable onTipClosed = new Runnable() {
                @Override
                public void run() {
                    // After the tip, the navigation menu opens with its share tip and prompts are
                    // turned on again.
                    showNavMenuAndTipForShare();
                    setPromptsEnabled(true);
                }
            };
            new VRTipNaviStep1(this, gap, onTipClosed, null);
        }

        if (MapLockState.getInstance().isMapLocked() && getMapView() != null) {
            getMapView().setMapCursorMode(VRMapCursorMode.TRACK_GPS);
            getMapView().centerOnLastGps();
        }
    }

    private void showNavMenuAndTipForShare() {
        final VRPopupManager pm = getPopupMgr();
        if (pm != null) {
            pm.notifyAllToHide(true);
            pm.show(new VRMapMainMenu(this, pm, this,
                    VRMapMainMenu.MapMenuJumpTo.Navigation, VRMapMainMenu.ExtraAction.ShowShareTip));
        }
    }

	/**
	 * Titles: 14 navigate, 13 watch, otherwise locate. Picking a buddy selects it and starts a
	 * poll; 13 sets watch-after-poll, 14 sets watch and navigate. Add opens request 7 and
	 * remembers this dialog to reopen. Every path removes the dialog so it is rebuilt with current
	 * names.
	 */
	private Dialog createBuddyListDialog(final int dialogType){

		VRApplication app = (VRApplication) getApplicationContext();
		VRBeaconManager bMgr = app.getBeaconManager();
		final String[] buddyNames = bMgr.getBuddyNames();

		if(buddyNames != null && buddyNames.length > 0){
			Dialog dialog = new AlertDialog.Builder(this)
			.setTitle(dialogType == 14 ? 
					R.string.buddy_navigate_title :
						dialogType == 13 ? 
							R.string.buddy_watch_title : R.string.buddy_locate_title )
				.setItems(buddyNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						VRApplication app = (VRApplication)getApplicationContext();
						VRBeaconManager bMgr = app.getBeaconManager();
						VRBuddy target = bMgr.getBuddyForName(buddyNames[which]);
						if (dialogType == 13) {
							mWatchAfterPoll = true;
						}
						if (dialogType == 14) {
							mWatchAfterPoll = true;
							mNavigateAfterPoll = true;
						}
						
						getMapView().select(target);
						mBuddyTask = new VRPollForBuddyTask();
						mBuddyTask.execute(target);
						removeDialog(dialogType);
					}

				}).setNeutralButton(R.string.buddy_add_button, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent buddyAddIntent = VRIntentBuilder.getAddBuddyIntent(VRMapActivity.this);
						startActivityForResult(buddyAddIntent, 7);
						mBuddyDialogToShowOnAdd = dialogType;
						removeDialog(dialogType);
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						removeDialog(dialogType);
					}
				}).create();

				return dialog;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
												.setTitle(R.string.dialog_title_warning)
												.setMessage(R.string.buddy_none_message)
												.setPositiveButton(R.string.buddy_add_button, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int id) {
														Intent buddyAddIntent = VRIntentBuilder.getAddBuddyIntent(VRMapActivity.this);
														startActivityForResult(buddyAddIntent, 7);
														mBuddyDialogToShowOnAdd = dialogType;
														removeDialog(dialogType);
													}
												})
												.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int id) {
														removeDialog(dialogType);
													}
												})
												.setOnCancelListener(new DialogInterface.OnCancelListener() {
													@Override
													public void onCancel(DialogInterface dialog) {
														removeDialog(dialogType);
													}
												});
			return builder.create();
		}
	}
	
	/**
	 * One buddy is located directly, several bring up a list, and none opens the add-buddy
	 * activity with no dialog to reopen afterwards.
	 */
	private void action_buddy_locate()
	{
		VRApplication app = (VRApplication) getApplicationContext();
		VRBeaconManager bMgr = app.getBeaconManager();
		final String[] buddyNames = bMgr.getBuddyNames();

		if(buddyNames != null && buddyNames.length > 0)
		{
			if (buddyNames.length == 1)
			{
				doLocateOneBuddy(buddyNames[0]);
			}
			else
			{
				final Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.buddy_locate_title)
					.setItems(buddyNames, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doLocateOneBuddy(buddyNames[which]);
						}
	
					}).setNeutralButton(R.string.buddy_add_button, new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent buddyAddIntent = VRIntentBuilder.getAddBuddyIntent(VRMapActivity.this);
							startActivityForResult(buddyAddIntent, 7);
							try { dialog.dismiss(); } catch (Exception e) {}
						}
	
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							try { dialog.dismiss(); } catch (Exception e) {}
						}
					}).create();
				try { dialog.show(); } catch (Exception e) {}
	
			}
		}
		else
		{
			Intent buddyAddIntent = VRIntentBuilder.getAddBuddyIntent(this);
			startActivityForResult(buddyAddIntent, 7);
		}
	}
	
	/**
	 * An unknown name does nothing. Clearing watch-after-poll makes the poll only zoom to and open
	 * the buddy; mNavigateAfterPoll is left as it is.
	 */
	private void doLocateOneBuddy(String buddyName)
	{
		VRApplication app = VRApplication.getApp();
		VRBeaconManager bMgr = app.getBeaconManager();
		VRBuddy target = bMgr.getBuddyForName(buddyName);
		if (target != null) {
			this.mWatchAfterPoll = false;
			this.getMapView().select(target);
			this.mBuddyTask = new VRPollForBuddyTask();
			this.mBuddyTask.execute(target);
		}
	}
	
	/**
	 * When the service connects with a navigation target already set, navigation restarts along a
	 * route or to the point, as the navigator reports.
	 */
	@Override
	public void onLocationServiceConnected() {
				
		VRBaseObject naviObject = VRNavigator.getInstance().getNaviObject();
		if (naviObject != null) {
			startNavigating(naviObject, VRNavigator.getInstance().isARoute());
		}
		
		updateWidgetVisibility();
	}
	
	/**
	 * The tolerance field starts at 30 m written in the user's length units, and len_t records
	 * that unit so the typed value converts back to metres. The value is parsed with the locale's
	 * number format; a parse failure logs a warning and creates nothing. Creation runs blocking on
	 * the UI thread.
	 */
	private Dialog buildRouteFromTrackDialog(final int dialogId) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		TextView label = new TextView(this);
		label.setText(R.string.route_from_track_tolerance_label);
		layout.addView(label, params);
		final EditText input = new EditText(this);
		final double tol = 30.0;
		input.setText(VRUnits.writeLengthToString(tol, VRMapDocument.getDocument().getLengthType(), false));
		layout.addView(input, params);
		final int len_t = VRUnits.getTypeForLength(tol, VRMapDocument.getDocument().getLengthType());
		String prompt = getString(R.string.route_from_track_prompt);
		prompt = prompt.replaceFirst("%U", VRUnits.writeLengthUnitToString(tol, VRMapDocument.getDocument().getLengthType()));
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle(prompt)
		.setView(layout)
		.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissDialogAndRestoreScreenOrientation(dialogId);
				try {
					double finalTol = DecimalFormat.getInstance().parse(input.getText().toString()).doubleValue();
					finalTol = VRUnits.convertLengthToMeters(finalTol, len_t);
					boolean success = VRObjectEditor.createRouteFromTrackBlocking(getMapView().getSelectedObject(), finalTol) != null;
					if (success) {
						Toast.makeText(VRMapActivity.this, R.string.settings_done_toast, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(VRMapActivity.this, R.string.route_from_track_created, Toast.LENGTH_SHORT).show();
					}
					updateVisibleObjects(false);
				} catch (ParseException e) {
					VRDebug.logWarning("Cancelling route from track, invalid tolerance: " + input.getText());
				}
			}
		})
		.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dismissDialogAndRestoreScreenOrientation(dialogId);
			}
		}).setCancelable(true).create();
		
		return dialog;
		
	}
	
	@Override
	public void onGPSConnected() {
		// The callback may come from any thread, so the widget update is moved to the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateWidgetVisibility();
			}
			
		});
	}

	@Override
	public void onGPSDisconnected() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				updateWidgetVisibility();
			}
			
		});
	}

	/**
	 * Objects reload with replace after a sync so updated items are drawn.
	 */
	@Override
	protected void onSyncTaskComplete(VRBaseObject object, String resultText) {
		super.onSyncTaskComplete(object, resultText);
		updateVisibleObjects(true);
	}

	/**
	 * Functions below shouldn't interact with mMapView directly - the view
	 * might be in the middle of being destroyed and recreated.
	 */
	@Override
	public VRMapView getMapView() {
		// May return null before any map view exists; once found, the reference is kept even if
		// sInstance changes later.
		if(mMapView == null)
			mMapView = VRMapView.sInstance;
		return mMapView;
	}
	
	
	/**
	 * Defaults while no fragment is attached: firstRun true, autoScale true, showGrid false; the
	 * setters then do nothing.
	 */
	private boolean getFirstRun(){
		return mStateFragment != null ? mStateFragment.firstRun : true;
	}
	private boolean getAutoScale() {
		return mStateFragment != null ? mStateFragment.autoScale : true;
	}
	private boolean getShowGrid() {
		return mStateFragment != null ? mStateFragment.showGrid : false;
	}
	
	private void setFirstRun(boolean firstRun){
		if (mStateFragment != null) {
			mStateFragment.firstRun = firstRun;
		}
	}
	private void setAutoScale(boolean autoScale) {
		if (mStateFragment != null) {
			mStateFragment.autoScale = autoScale;
		}
	}
	private void setShowGrid(boolean showGrid) {
		if (mStateFragment != null) {
			mStateFragment.showGrid = showGrid;
		}
	}

	private void setTouchTimeoutExpired(boolean expired) {
		mTouchTimeoutExpired = expired;
	}
	private boolean hasTouchTimeoutExpired() {
		return mTouchTimeoutExpired;
	}
	/**
	 * Buttons may hide only when the default view allows it and nothing needs them: no popup that
	 * needs buttons, no route creation or POI move, no download grid and no first-time tip.
	 */
	private boolean shouldHideButtons() {
		boolean hide = false;
		if (mLayout == null || mLayout.getDefaultView().canHideButtons()) {
			VRMapView mapView = getMapView();
			hide = !(popupNeedsButtons() ||
					mapView.getMapCursorMode() == VRMapCursorMode.CREATE_ROUTE || 
					mapView.getMapCursorMode() == VRMapCursorMode.MOVE_POI ||
					mapView.isDownloadGridShowing() ||
					mDontHideButtonsBeauseOfTip);
		}
		return hide;
	}
	/**
	 * True when a visible popup that is not closing is a selected-object, waypoint or route-search
	 * popup.
	 */
	private boolean popupNeedsButtons() {
		boolean needs = false;
		VRPopupManager pm = getPopupMgr();
		if (pm != null) {
			List<VRPopup> popus = pm.getAllVisible();
			for (VRPopup one : popus) {
				if (!one.animatingClose()) {
					if (one instanceof VRSelectedObjPopup || one instanceof VRWaypointPopup 
							|| one instanceof VRRouteSearchPopup) {
						needs = true;
						break;
					}
				}
			}
		}
		return needs;
	}
	/**
	 * Applies the UI mode: cursor modes 5 and 6 mean editing, a shown grid means download mode,
	 * otherwise default; in grid mode the grid buttons follow online use, hidden overlays, panning
	 * and point or area selection.
	 */
	private void updateWidgetVisibility() {
		if (mLayout != null) {
			VRMapView mapView = getMapView();
			VRMapDocument doc = VRMapDocument.getDocument();
			boolean isDownloadMode = mapView.isDownloadGridShowing();
			boolean isObjectSelected = mapView.getSelectedObject() != null;
			int mapCursorMode = mapView.getMapCursorMode();
			boolean isLockedToGPS = mapCursorMode == 1;
			boolean timeoutExpired = hasTouchTimeoutExpired();
			// Visible shortcuts are treated like an expired touch timeout
			if (mLayout.getShortcutsVisible()) {
				timeoutExpired = true;
			}
			boolean shouldHideBtns = shouldHideButtons();
			// Example: an expired timeout with auto-hide on and shouldHideButtons true gives
			// false, unless a popup needs buttons.
			boolean buttonsVisible = !(timeoutExpired &&
								doc.autoHideMapTitleBar() &&
								shouldHideBtns)
								|| popupNeedsButtons();
			boolean navigationDashVisible = VRNavigator.getInstance().isNavigating() && !isDownloadMode;
			boolean compassVisible = doc.showCompass() && !isDownloadMode;
			boolean scaleBarVisible = doc.showScaleBar();
			boolean overlaysHidden = doc.shouldHideOverlay();
			boolean isMapPanning = mapView.isCursorModePanning();
			boolean downloadGridSelctionModeArea = mapView.isDownloadAreaSet();
			VRMapLayoutView.MapUIMode uimode = VRMapLayoutView.MapUIMode.Default;
			if (mapCursorMode == 5 || mapCursorMode == 6) {
				uimode = VRMapLayoutView.MapUIMode.EditingPOIorRoute;
			} else if (isDownloadMode) {
				uimode = VRMapLayoutView.MapUIMode.DownloadGrid;
			}
			mLayout.setUIMode(uimode);
			
			VRDownloadGridModeView downloadGrid = mLayout.getGridModeView();
			if (downloadGrid != null) {
				boolean showClearGridButton = !mapView.isShowingOnlineMapDownloadGrid();
				downloadGrid.setButtonsVisibility(showClearGridButton, overlaysHidden, isMapPanning, !downloadGridSelctionModeArea);
			}
		}
	}
	/**
	 * replace true reloads the overlay objects; false updates them.
	 */
	private void updateVisibleObjects(boolean replace){
		getMapView().updateOverlayObjects(replace);
	}
	/**
	 * Data of older app versions would be imported here; no reader of that format is left in this
	 * code, so no import runs and it is reported as done at once.
	 */
	private void checkForAndImportOldData() {
		onOldDataImportComplete(false);
	}

	public void onOldDataImportComplete(boolean wasRunning) {
		
	}
	
	/**
	 * Called when the user taps on, or selects via cursor keys, a map object
	 * @param obj
	 */
	public void objectClicked(VRBaseObject obj) {		
		// Route search results with a local route open the object popup and others the route
		// search popup; route waypoints open the waypoint popup; tile buttons act by state;
		// anything else opens the object popup. null does nothing.
		if(obj != null) {
			if(obj instanceof VRRouteSearchItem) {
				final VRRoute localRoute = ((VRRouteSearchItem)obj).getRoute();
				if (localRoute != null) {
					showPopupForMapObject(localRoute);
				} else {
					routeSearchResultClicked((VRRouteSearchItem)obj);
				}
			} else if (obj instanceof VRUserMarkerPoint && obj.getRoute() != null) { // Map waypoint -- NB excludes registered markers
				waypoint_clicked_step1((VRUserMarkerPoint)obj, false);		
			} else if (obj instanceof VRBuyMapTileButton) {
				final VRBuyMapTileButton button = (VRBuyMapTileButton) obj;
				switch (button.getState()) {
				// A failed check goes back to waiting and the map is redrawn so the button shows
				// its new state.
				case ERROR_CHECKING:
					/* Click to retry */
					button.setState(VRBuyMapTileButton.STATE.WAITING_FOR_CHECK);
					VRMapView.sInstance.requestDraw();
					break;
				case NEED_CREDIT:
					/* Check credit */
					button.setState(VRBuyMapTileButton.STATE.CHECKING_CREDITS);
					// Only this state passes the activity as credits listener, so needsCredits can
					// be called back.
					button.downloadTiles(this, this);
					break;
				case BUY_ME:
					/* Purchase */ 
					button.downloadTiles(null, this);
					break;
				case OWNED:
					/* Download */
					button.downloadTiles(null, this);
					break;
				case DOWNLOADING:
					/* Clicking while downloading cancels the download */
					button.cancelDownload();
					break;
				default:
					break;
				}
			} else {
				showPopupForMapObject(obj);
			}
		}
	}
	
	/**
	 * Called if we have 'checked credits' and need credit to download a map tile
	 */
	@Override
	public void needsCredits(final VRBuyMapTileButton button, final String url) {

		/* Set handler and launch */
		setResultHandler(new VRActivityResultClasses.VRActivityResultHandler() {
			@Override
			public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
				if (requestCode == 8234) { // Request code used to launch the store
					/* Assume a purchase was made: refresh the maps and start the download */
					getMapView().updateMaps();
					getMapView().recalculateDownloadGrid();
					getMapView().requestDraw();
					button.setState(VRBuyMapTileButton.STATE.DOWNLOADING);
					button.downloadTiles(null, VRMapActivity.this);
				}
				return true;
			}
		});
		// The handler set above treats any return from request 8234 as a purchase: maps and grid
		// are refreshed and the tile download starts; it returns true for every request code.
		Intent storeIntent = VRIntentBuilder.getInAppStoreUrlIntent(this, VRAndroidMapDocument.getDocument().getCountry(), button.getCenterPoint(), url, true);
		startActivityForResult(storeIntent, 8234);
	}
	
	/**
	 * Handle clicks on route search result pins
	 * 
	 * @param obj
	 */
	private void routeSearchResultClicked(VRRouteSearchItem obj) {
		// An open route search popup is moved to the clicked result; otherwise a new popup is
		// built with a listener that selects and moves the map.
		VRPopupManager pm = getPopupMgr();
		if (pm != null) {
			List<VRPopup> popups = pm.getAllVisible();
			for (VRPopup one : popups) {
				if (one.meAsView() instanceof VRRouteSearchPopup) {
					((VRRouteSearchPopup)one).goToRoute(obj);
					return;
				}
			}
			// Listener for centerOnRoute AND panAndZoomToBounds
			VRRouteSearchPopup.EventListener listener = new VRRouteSearchPopup.EventListener() {
				// Starts at 2 and holds the rotation saved when the popup locks orientation,
				// restored when it unlocks.
				int lastOrientation = 2;
				@Override
				public void centerOnRoute(VRRouteSearchItem route) {
					if (route != null) {
						getMapView().select(route);
						getMapView().centerMapOnObj(route);
					}
				}
				@Override
				public void resultsChangedDoRefresh() {
					getMapView().requestDraw();
				}
				@Override
				public void reloadObjects() {
					updateVisibleObjects(true);
				}
				@Override
				public void panAndZoomToBounds(VRRoute route) {
					if (route != null) {
						getMapView().select(route);
						getMapView().pandAndZoomToBoundsOf(route);
					}
				}
				@Override
				public void lockOrientation(boolean enable) {
					if (enable) {
						/* Remember the current rotation and lock it */
						lastOrientation = MiscUtils.currentRotation(VRMapActivity.this);
						MiscUtils.disableRotation(VRMapActivity.this);
					} else {
						/* Allow re-instating previous orientation */
						MiscUtils.enableRotation(VRMapActivity.this, lastOrientation);					
					}
				}
			};
			VRRouteSearchPopup p = new VRRouteSearchPopup(this, pm, listener, VRRouteSearchController.shared(), obj);
			pm.show(p);
		}
	}
	
	/**
	 * Popup for route points
	 * 
	 * (1) Background threaded load of point data
	 * (2) UI thread, show popup
	 * 
	 * See waypoint_clicked_step2
	 */
	private void waypoint_clicked_step1(final VRUserMarkerPoint point, final boolean showList) {
		final VRPopupManager pm = getPopupMgr();
		// loadPointDataIfNeccessary(false) returning true means the points still need loading;
		// they are then loaded with true on a new thread and step 2 is posted back through the
		// popup manager.
		if (pm != null && point.getRoute() != null) {
			if (point.getRoute().loadPointDataIfNeccessary(false)) {
				/**
				 * We will need to load the point data
				 */
				Thread loadPoints = new Thread(new Runnable() {
					@Override public void run() {
						point.getRoute().loadPointDataIfNeccessary(true);
						pm.post(new Runnable() {
							@Override public void run() {
								/* Back on UI thread */
								waypoint_clicked_step2(point, showList);
							}
						});
					}
				});
				loadPoints.start();
			} else {
				/* No need to load the points */
				waypoint_clicked_step2(point, showList);
			}
		}
	}

    /**
     * Returns when the route is gone or its points are still not loaded. A visible waypoint popup
     * that can show the point is reused; otherwise a new one opens at the point's index, and a
     * point not found in the route shows nothing.
     */
    private void waypoint_clicked_step2(final VRUserMarkerPoint point, final boolean showList) {
        if (point.getRoute() == null || point.getRoute().loadPointDataIfNeccessary(false)) {
            return;
        }
        else {
            final VRPopupManager pm = getPopupMgr();
            if (pm != null) {
                List<VRPopup> popups = pm.getAllVisible();
                for (VRPopup one : popups) {
                    if (one.meAsView() instanceof VRWaypointPopup) {
                        final VRWaypointPopup popup = (VRWaypointPopup) one.meAsView();
                        if (popup.canShow(point)) {
                            popup.showPoint(point, showList);
                            return;
                        }
                    }
                }

                VRWaypointPopup.EventHandler events_handler = new VRWaypointPopup.EventHandler() {
                    @Override
                    public void focusOnPoint(VRUserMarkerPoint item) {
                        if (item != null) {
                            getMapView().select(item);
                            getMapView().centerMapOnObj(item);
                        }
                    }

                    // With the route wizard, a GPS connection is requested and the wizard returns
                    // through request 17; without it navigation starts directly along the route.
                    public void followRoute(VRRoute item) {
                        if (VRConfigure.isRouteWizardEnabled()) {
                            ((VRApplication) getApplicationContext()).getGPSHolder().requestConnect(false);
                            Intent wizard = VRFollowRouteWizardActivity.newInstance(VRMapActivity.this, item);
                            startActivityForResult(wizard, 17);
                        } else {
                            getMapView().select(item);
                            startNavigating(item, true);
                        }
                    }

                    @Override
                    public void navigateTo(VRUserMarkerPoint point, int route_point_index) {
                        getMapView().select(point);
                        startNavigating(point, false);
                    }

                    @Override
                    public void selectRoute(VRRoute route) {
                        getMapView().select(route);
                        showPopupForMapObject(route);
                    }

                    public VRIntegerPoint getMapCenter() {
                        return getMapView().getCenterPoint();
                    }

                    @Override
                    public Runnable getMovePointRunnable(final VRUserMarkerPoint item) {
                        if (!VRObjectEditor.canMoveWithCursor(item)) {
                            return null;
                        }
                        return new Runnable() {
                            @Override
                            public void run() {
                                pm.notifyAllToHide(false);
                                getMapView().select(item);
                                getMapView().setMapCursorMode(VRMapCursorMode.MOVE_POI);
                            }
                        };
                    }

                    @Override
                    public Runnable getInsertPointBeforeRunnable(final VRUserMarkerPoint item, int index) {
                        if (!VRObjectEditor.canInsertRoutePointBefore(item)) {
                            return null;
                        }
                        return new Runnable() {
                            @Override
                            public void run() {
                                VRRoute route = item.getRoute();
                                if (route != null && VRObjectEditor.insertRoutePointBefore(item)) {
                                    pm.notifyAllToHide(false);
                                    // After inserting before the item, the new point sits just
                                    // before it, so the item's index minus one selects it: an item
                                    // now at 4 means the new point is at 3.
                                    getMapView().select(route.getRoutePoint(route.getIndexOfRoutePoint(item) - 1));
                                    getMapView().setMapCursorMode(VRMapCursorMode.MOVE_POI);
                                }
                            }
                        };
                    }

                    @Override
                    public Runnable getInsertPointAfterRunnable(final VRUserMarkerPoint item, int index) {
                        if (!VRObjectEditor.canInsertRoutePointAfter(item)) {
                            return null;
                        }
                        return new Runnable() {
                            @Override
                            public void run() {
                                VRRoute route = item.getRoute();
                                if (route != null && VRObjectEditor.insertRoutePointAfter(item)) {
                                    pm.notifyAllToHide(false);
                                    try {
                                        // After inserting after the item, the new point is at the
                                        // item's index plus one.
                                        getMapView().select(route.getRoutePoint(route.getIndexOfRoutePoint(item) + 1));
                                        getMapView().setMapCursorMode(VRMapCursorMode.MOVE_POI);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        };
                    }

                    @Override
                    public Runnable getManualLocationRunnable(VRUserMarkerPoint item) {
                        if (!VRObjectEditor.canSetPosition(item)) {
                            return null;
                        }
                        // The manual-location runnable does nothing when run.
                        return new Runnable() {
                            @Override
                            public void run() {
                            }
                        };
                    }

                    @Override
                    public Runnable getDeleteRunnable(final VRUserMarkerPoint item) {
                        if (!VRObjectEditor.canDelete(item)) {
                            return null;
                        }
                        return new Runnable() {
                            @Override
                            public void run() {
                                pm.notifyAllToHide(false);
                                getMapView().select(item);
                                deleteSelectedObject();
                            }
                        };
                    }
                };

                final List<VRUserMarkerPoint> points = point.getRoute().getRouteArrayBlocking();
                int position = points.indexOf(point);
                if (position >= 0) {
                    VRWaypointPopup p = new VRWaypointPopup(VRMapActivity.this, pm, points, position, events_handler, showList);
                    pm.show(p);
                }
            }
        }
    }

    /**
     * Marks the recording track so showEditActivity can tell it is being recorded; returns null
     * without a controller or track.
     */
    VRTrack getCurrentRecordingTrack() {
        VRTrack recordTrack;
        VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
        if (rc != null) {
            recordTrack = rc.getRecordTrack();
            if (recordTrack != null) {
                recordTrack.setIsRecordingTrackFlag(true);
            }
        } else {
            recordTrack = null;
        }
        return recordTrack;
    }

    /**
     * Collects displayable buddies, stored objects with flag 4, POI search results, search routes
     * whose route id is not yet in the set and, with curVisOnly, the track being recorded; the
     * HashSet drops duplicates.
     */
    public Collection<VRBaseObject> loadVisibleObjectsFromDB(boolean curVisOnly) {
        Collection<VRBaseObject> res = new HashSet();
        VRBuddy[] buddies = VRApplication.getApp().getBeaconManager().getBuddies();
        if (buddies == null) {
            buddies = new VRBuddy[0];
        }
        for (VRBuddy b : buddies) {
            if (b.isDisplayableOnMap()) {
                res.add(b);
            }
        }
        VRObjectPersistenceController pc = VRObjectPersistenceController.getObjectPersistenceController();
        if (pc != null) {
            // Note the inverted flag: curVisOnly true passes false to the loader. The POI search
            // results below are all taken.
            Collection<VRBaseObject> list = pc.loadAllObjectsWithFlag(4, !curVisOnly, new LinkedList());
            if (list != null) {
                res.addAll(list);
            }
        }
        List<VRMarker> list = VRPOISearchController.getLastSearchResults();
        if (list != null) {
            res.addAll(list);
        }
        if (VRRouteSearchController.shared().hasSearchResults()) {
            for (VRRouteSearchItem one : VRRouteSearchController.shared().getRouteSearchList()) {
                VRRoute localroute = one.getRoute();
                if (localroute != null) {
                    boolean toAdd = true;
                    // skip search results whose route is already in the set
                    for (VRBaseObject route : res) {
                        if ((route instanceof VRRoute) && ((VRRoute) route).getRouteId() == localroute.getRouteId()) {
                            toAdd = false;
                            break;
                        }
                    }
                    if (toAdd) {
                        res.add(localroute);
                    }
                }
            }
        }
        if (curVisOnly) {
            VRTrack track = getCurrentRecordingTrack();
            if (track != null) {
                res.add(track);
            }
        }
        return res;
    }

    /**
     * An open selected-object popup that can move to the object is reused; otherwise a new one is
     * shown with a listener for object actions and a waypoint handler whose methods do nothing.
     */
    private void showPopupForMapObject(VRBaseObject obj) {
        VRPopupManager popupMgr = getPopupMgr();
        if (popupMgr != null) {
            for (VRPopup one : popupMgr.getAllVisible()) {
                if ((one.meAsView() instanceof VRSelectedObjPopup) && ((VRSelectedObjPopup) one).goToObjectIfPossible(obj)) {
                    return;
                }
            }
            final VRSelectedObjPopup.VRSelectedObjPopupEventListener eventHandler = new VRSelectedObjPopup.VRSelectedObjPopupEventListener() {


                @Override
                public void focusOnObject(VRBaseObject item, boolean keepPopup) {
                    if (item != null) {
                        getMapView().select(item);
                        getMapView().centerMapOnObj(item);
                    }
                }

                @Override
                public void pandAndZoomToBoundsOf(VRBaseObject obj) {
                    getMapView().select(obj);
                    getMapView().pandAndZoomToBoundsOf(obj);
                    getMapView().select(obj);
                }

                @Override
                public void navigateTo(VRBaseObject point) {
                    startNavigating(point, false);
                }

                public VRIntegerPoint getMapCenter() {
                    return getMapView().getCenterPoint();
                }

                public void setLocked(VRBaseObject item, boolean state) {
                    if (item != null) {
                        item.setLocked(state);
                        VRObjectPersistenceController.getObjectPersistenceController().saveObject(item);
                    }
                }

                @Override
                public void setHidden(final VRBaseObject item, final boolean state) {
                	// Runs on a worker thread: the object is selected, hidden or shown, unselected
                	// and saved synchronously, then overlays reload and the progress dialog is
                	// hidden from that thread.
                	showHideProgressIndicator(true);
                	Thread th = new Thread(new Runnable() {
                    	@Override
                    	public void run() {
                            if (item != null) {
                            	getMapView().select(item);
                                item.setHidden(state);
                                getMapView().unselect();
                                VRObjectPersistenceController.getObjectPersistenceController().saveObjectSynchronously(item);
                            }
                            updateVisibleObjects(true);
                            showHideProgressIndicator(false);
                    	}
                    });
                	th.start();
                }

                @Override
                public Collection<VRBaseObject> loadVisibleObjectsFromDB(boolean visibleOnly) {
                    return VRMapActivity.this.loadVisibleObjectsFromDB(visibleOnly);
                }

                // Clears object sync times and sets the last server sync time to 0 on a worker
                // thread, behind a progress dialog.
                @Override
                public void resetRouteTrackSyn() {
                	showProgressDialog(getString(R.string.please_wait));
                	Thread th = new Thread(new Runnable() {
                    	@Override
                    	public void run() {
                    		VRObjectEditor.resetObjectSyncTimes();
                    		VRMapDocument.getDocument().setLastServerSyncTime(0, true);
                			hideProgressDialog();
                    	}
                    });
                	th.start();
                }

                @Override
                public void showEditActivity(VRBaseObject item) {
                    if (item != null) {
                        boolean isRecording = false;
                        if ((item instanceof VRTrack) && ((VRTrack) item).isRecordingTrackFlag()) {
                            isRecording = true;
                        }
                        startActivity(VRIntentBuilder.getEditIntent(VRMapActivity.this, item, isRecording));
                        hidePopup();
                    }
                }

                private void showDetailsOfObject(VRBaseObject obj) {
                    startActivity(VRObjectDetailsActivity.getDetailsIntent(VRMapActivity.this, obj, getMapCenter(), false));
                }

                @Override
                public void routeShowDetails(VRRoute item) {
                    showDetailsOfObject(item);
                }

                // An index outside the point list falls back to the first point; index 10 on a
                // four-point route selects point 0.
                @Override
                public void routeZoomAndSelectWaypoint(VRRoute route, int waypoint_idx) {
                    if (route != null) {
                        Vector<VRUserMarkerPoint> points = route.getRouteArrayBlocking();
                        if (points != null && !points.isEmpty()) {
                            getMapView().select(route);
                            pandAndZoomToBoundsOf(route);
                            getMapView().requestDraw();
                            VRUserMarkerPoint point;
                            try {
                                point = points.get(waypoint_idx);
                            } catch (Exception err) {
                                point = points.get(0);
                            }
                            getMapView().select(point);
                            waypoint_clicked_step1(point, false);
                            hidePopup();
                        }
                    }
                }

                // The wizard path returns without hiding the popup; direct navigation zooms to the
                // route, selects it and hides the popup.
                public void routeFollow(VRRoute item) {
                    if (item != null) {
                        if (VRConfigure.isRouteWizardEnabled()) {
                            ((VRApplication) getApplicationContext()).getGPSHolder().requestConnect(false);
                            Intent wizard = VRFollowRouteWizardActivity.newInstance(VRMapActivity.this, item);
                            startActivityForResult(wizard, 17);
                            return;
                        }
                        startNavigating(item, true);
                        getMapView().pandAndZoomToBoundsOf(item);
                        getMapView().select(item);
                        hidePopup();
                    }
                }

                @Override
                public void routeExtendRoute(VRRoute item) {
                    // A null point does nothing; (0, 0) keeps the map where it is but still enters
                    // route creation.
                    VRIntegerPoint pt = VRObjectEditor.extendRoute(item);
                    if (pt != null) {
                        if (!(pt.x == 0 && pt.y == 0)) {
                            getMapView().moveTo(pt.x, pt.y);
                        }
                        getMapView().setMapCursorMode(VRMapCursorMode.CREATE_ROUTE);
                        getMapView().requestDraw();
                        hidePopup();
                    }
                }

                @Override
                public void deleteItem(VRBaseObject item) {
                    popupMgr.notifyAllToHide(false);
                    getMapView().select(item);
                    deleteSelectedObject();
                }

                @Override
                public void exportToGPX(VRBaseObject item) {
                    hidePopup();
                    new GpxImportExportDialogs(VRMapActivity.this).showExportFilenameDialog(item);
                }

                public void trackShowDetails(VRTrack item) {
                    showDetailsOfObject(item);
                }

                @Override
                public void trackRouteFromTrack(VRTrack item) {
                    showDialogAndLockScreenOrientation(15);
                    hidePopup();
                }

                @Override
                public void trackRemoveSpikes(VRTrack item) {
                    if (VRObjectEditor.removeVelocitySpikes(item)) {
                        hidePopup();
                        VRMapActivity.this.updateVisibleObjects(true);
                        Toast.makeText(VRMapActivity.this, R.string.VRMapActivity_spikes_removed, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void trackUploadAgain(VRTrack item) {
                    if (item != null) {
                        doSyncObjectUpload(item);
                    }
                }

                @Override
                public void trackDownloadAgain(VRTrack item) {
                }

                @Override
                public void poiMovePoint(VRUserMarkerPoint item) {
                    popupMgr.notifyAllToHide(false);
                    getMapView().select(item);
                    getMapView().setMapCursorMode(VRMapCursorMode.MOVE_POI);
                }

                @Override
                public void poiManualLocation(VRUserMarkerPoint item) {
                    popupMgr.notifyAllToHide(false);
                    getMapView().select(item);
                }

                @Override
                public void showObjectDetails(VRBaseObject item) {
                    showDetailsOfObject(item);
                }

                @Override
                public void updateVisibleObjectsOnMap() {
                    updateVisibleObjects(true);
                }
                
                public void showHideProgressIndicator(boolean visible) {
                	if (visible) {
                		showProgressDialog(getString(R.string.please_wait));
                	} else {
            			hideProgressDialog();
                	}
                }

                @Override
                public VRRouteSearchItem getSearchResultOfLocalRoute(VRRoute route) {
                    if (route == null) {
                        return null;
                    }
                    for (VRRouteSearchItem one : VRRouteSearchController.shared().getRouteSearchList()) {
                        VRRoute onesRoute = one.getRoute();
                        if (onesRoute != null && onesRoute.getPOIID() == route.getPOIID()) {
                            return one;
                        }
                    }
                    return null;
                }
                
                // Only polls the buddy; the watch and navigate flags are left unchanged.
                @Override
                public void buddyLocateNow(VRBuddy buddy) {
                    if (buddy != null) {
                        mBuddyTask = new VRPollForBuddyTask();
                        mBuddyTask.execute(new VRBuddy[]{buddy});
                    }
                }

                @Override
                public void buddyWatchOnOff(VRBuddy buddy, boolean switchOn) {
                    // Switching on polls the buddy, and watching starts after the poll only if
                    // mWatchAfterPoll is set; switching off stops periodic requests for every
                    // buddy.
                    if (buddy != null) {
                        if (switchOn) {
                            mBuddyTask = new VRPollForBuddyTask();
                            mBuddyTask.execute(new VRBuddy[]{buddy});
                        } else {
                            BuddyManager.getInstance().setPeriodicBuddyPositionRequesting(false);
                        }
                    }
                }


            };
            VRWaypointMidViewItem.EventsHandler waypointsEventHandler = new VRWaypointMidViewItem.EventsHandler() {

                @Override
                public void centerMapOnPoint(VRUserMarkerPoint item) {
                }

                @Override
                public void navigateTo(VRUserMarkerPoint item, int routePointIndex) {
                }

                public void followRoute(VRRoute route) {
                }

                @Override
                public void showDetails(VRUserMarkerPoint item, int routePointIndex) {
                }

                @Override
                public void selectRoute(VRRoute route) {
                }

                @Override
                public VRBitmapCache getCache() {
                    return null;
                }

                @Override
                public void showEditOptions(VRUserMarkerPoint point, int routePointIndex, View viewThatTriggeredIt, Runnable afterRunnable) {
                }
            };

            VRSelectedObjPopup p = new VRSelectedObjPopup(VRMapActivity.this, popupMgr, obj, eventHandler, waypointsEventHandler);
            popupMgr.show(p);
        }
    }

    
    /**
     * Looks the map up with a blocking call and shows it at its crop bounds, then centres on the
     * last GPS fix with a 1200-wide rectangle when that fix is in the map's country, or else on
     * the map centre. GPS is then disconnected and grid mode starts with auto-download, as the
     * wizard.
     */
    private void startDownloadTilesWizard(String mapFilename) {
        if (mapFilename != null) {
            VRMapPart map = ((VRApplication) getApplicationContext()).getMapController().getMapByFilenameBlocking(mapFilename);
            if (map != null) {
            	viewOnPremiumMap(map.getCountry(), map.getScale(), map.getCropBounds(), false);
            	if (getMapView().lastGPSExistsInCountryBounds(map.getCountry())) {
                	int zoomRectWH = 20*(60);
                	getMapView().centerOnLastGPSWithRectSized(zoomRectWH);
                } else {
                    VRRectangle mapBounds = map.getBounds();
                    if (mapBounds != null) {
                        // Example: bounds of 3000 by 1000 give min 1000 times 0.5 = 500; bounds of
                        // 2000 by 4000 give 1000, capped at 800.
                        int zoomRectWH = Math.min((int) (Math.min(mapBounds.width(), mapBounds.height()) * 0.5d), 800);
                        VRRectangle rect = new VRRectangle(mapBounds.getCenterPoint(), zoomRectWH, zoomRectWH);
                        getMapView().panAndZoomToShow(rect, false, false);
                    }
                }
                disconnectGPS(false);
                promptOrEnterMapDownloadMode(true, true);
            }
        }
    }


    /**
     * Acts only in grid mode. For the wizard's first download a dialog offers to view the new map,
     * once per session; otherwise the cheapest-tiles message shows at most once per session, as
     * promptOrEnterMapDownloadMode resets the counter.
     */
    private void downloadGridPremiumTileDownloaded(String filepath) {
        VRMapView mapView = getMapView();
        if (mapView.isDownloadGridShowing()) {
            if (mDownloadGridForWizard && !mDownloadGridPromptedToViewMap) {
                mDownloadGridPromptedToViewMap = true;
                VRApplication app = (VRApplication) getApplicationContext();
                final VRMapPart map = app.getMapController().getMapByFilenameBlocking(filepath);
                if (map != null) {
                    new AlertDialog.Builder(this).setTitle(getString(R.string.vr_downloaded))
                            .setMessage(getString(R.string.vr_follow_route_apply_downloaded_map_option))
                            .setPositiveButton(getString(R.string.vr_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) { }
                                }
                            })
                            .setNegativeButton(R.string.vr_view_map, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception e) { }
                                    // Leaves grid mode, shows the downloaded map zoomed to 1200 by
                                    // 1200 around its centre and opens the tip gate again.
                                    actionsCancelMapDownloadMode();
                                    viewOnPremiumMap(map.getCountry(), map.getScale(), map.getBounds(), false);
                                    final VRRectangle bounds = new VRRectangle(map.getBounds().getCenterPoint(), 1200, 1200);
                                    getMapView().panAndZoomToShow(bounds, false, false);
                                    sCanShowTips = true;
                                    tipTimerStart();
                                }
                            }).create().show();
                    return;
                }
            }
            if (mDownloadGridMesageShownTimes<1) {
                mDownloadGridMesageShownTimes++;
                showMessage(getString(R.string.vr_cheapest_tiles_now), false);
            }
        }
    }

    /**
     * Warning-coloured bottom popup; its class is what onRecordingMonitorStateChanged looks for
     * among visible popups.
     */
    private class RecordingErrorPopup extends VRMessageViewFromBottomPopup {

        public RecordingErrorPopup(Context context) {
            super(context);
            setText(getString(R.string.vr_fc_gps_signal_weak));
            colorsWarning();
        }
    }

    @Override
    public boolean touchDetectorHideItems() {
        // Returns false after hiding; the value goes back to the touch detector.
        setTouchTimeoutExpired(true);
        updateWidgetVisibility();

        return false;
    }

    @Override
    public void touchDetectorShowItems() {
        setTouchTimeoutExpired(false);
        updateWidgetVisibility();
    }

    /**
     * Shortcuts depend on beacon and recording state, so they are rebuilt when either changes.
     */
    @Override
    public void onReportingStateChanged(boolean didItStart) {
        resetGestureShortcuts();
    }

    @Override
    public void onRecordTrackStarted(VRTrack recordTrack) {
        resetGestureShortcuts();
    }

    @Override
    public void onRecordTrackStopped(VRTrack recordTrack) {
        resetGestureShortcuts();
    }

    @Override
    public void onRecordTrackReset(VRTrack recordTrack) {

    }

    @Override
    public void onRecordTrackUpdated(VRTrack recordTrack) {

    }

    @Override
    public void screenKeepOnReapply() {
        // Applies the screen-on manager's current choice to the layout.
        if (mLayout!=null) mLayout.setKeepScreenOn(VRScreenOnManager.getInstance().keepScreenOn());
    }

    @Override
    public void onRecordingMonitorStateChanged() {
        // On the UI thread: in the error state a popup shows if none is open and more than an hour
        // has passed since the last one, across instances; otherwise any open one is hidden. A
        // second error 30 minutes after the first shows nothing.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VRRecordingErrorMonitor monitor = VRRecordingErrorMonitor.getInstance();
                boolean isErrorState = !monitor.getLastAttemptSuccessful();

                // we only allow a maximum of one popup at a time
                RecordingErrorPopup existingErrorPopup = null;
                VRPopupManager pmgr = getPopupMgr();
                if (null != pmgr) {
                    List<VRPopup> popups = pmgr.getAllVisible();
                    for (VRPopup popup : popups) {
                        if (popup instanceof RecordingErrorPopup) {
                            existingErrorPopup = (RecordingErrorPopup) popup;
                            break;
                        }
                    }
                }

                if (isErrorState) {
                    // show the error at most once an hour
                    boolean shouldShow = System.currentTimeMillis() - sLastTrackErrorMessageShown > 3600000L;
                    if (null != pmgr && null == existingErrorPopup && shouldShow) {
                        sLastTrackErrorMessageShown = System.currentTimeMillis();
                        VRPopup popup = new RecordingErrorPopup(VRMapActivity.this);
                        pmgr.show(popup);
                    }
                } else {
                    if (null != existingErrorPopup) {
                        existingErrorPopup.hide(pmgr);
                    }
                }
            }
        });
    }

    @Override
    public VRMapSearchItem getCurrentOnlineLayer() {
        // Layer id 0 means no online layer, which returns null.
        int wfsMapId = getMapView().getOnlineMapLayerId();
        return 0 == wfsMapId ? null : VRMapSearchController.getAvailableOnlineMap(wfsMapId);
    }

    /**
     * No current online layer shows nothing; an expired one gets the expired dialog, others the
     * tile limit dialog.
     */
    @Override
    public void action_showMapTileLimitExceededDialog() {
        VRMapSearchItem layer = getCurrentOnlineLayer();
        if (null != layer) {
            if (layer.isExpired()) {
                showMapExpiredDialog();
            } else {
                showDialogMaxSavedTilesLimitReached();
            }
        }
    }

    /**
     * Shows the layer name, plus the over-limit summary when the count is positive; the buttons
     * cancel, open this layer's saved online maps, or go to the store page. All four views must be
     * found for the dialog to show.
     */
    private void showDialogMaxSavedTilesLimitReached() {
        final VRMapSearchItem layer = getCurrentOnlineLayer();
        if (null != layer) {

            int overLimit = 0;

            VROnlineMapSelectionManager sm = VROnlineMapSelectionManager.getInstance();
            if (null != sm) {
                overLimit = sm.getTilesOverLimitForLayer(layer);
            }

            StringBuilder sb = new StringBuilder();
            sb.append(layer.getName()).append("\n\n");

            if (overLimit > 0) {
                String text = getString(R.string.vr_online_maps_apply_limit_max_saved_tiles_summary, String.valueOf(overLimit), layer.getName());
                sb.append(text);
            }

            LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.tile_limit_dialog_layout, null);
            if (null != view) {
                final TextView txt = (TextView) view.findViewById(R.id.tile_limit_text);
                final Button btnOk = (Button) view.findViewById(R.id.tile_limit_btn_ok);
                final Button btnMaps = (Button) view.findViewById(R.id.tile_limit_btn_maps);
                final Button btnStore = (Button) view.findViewById(R.id.tile_limit_btn_store);

                //disable store button in this case
                btnStore.setVisibility(View.GONE);

                if (null != txt && null != btnOk && null != btnStore && null != btnMaps) {
                    AlertDialog.Builder bldr = new AlertDialog.Builder(this);
                    bldr.setTitle(R.string.vr_online_maps_limit_dialog_title_max_saved_tiles).setView(view);
                    final Dialog dialog = bldr.create();

                    txt.setText(sb.toString());

                    btnOk.setText(getString(R.string.vr_cancel));
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) { }
                        }
                    });

                    btnMaps.setText(getString(R.string.vr_online_maps_open_my_maps));
                    btnMaps.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = VRIntentBuilder.getOrganizerIntentSavedOnlineMapsOnlyForLayer(VRMapActivity.this, layer.getIntId());
                            startActivity(i);
                            try {
                                dialog.dismiss();
                            } catch (Exception e) { }
                        }
                    });

                    final String storeUpgradeUrl = layer.getTotalTilesAtMaxZoomUpgradeStorePage();
                    btnStore.setText(getString(R.string.vr_onlinemaps_info_term_plans));
                    if (null == storeUpgradeUrl) {
                        btnStore.setVisibility(View.GONE);
                    } else {
                        btnStore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = VRIntentBuilder.getInAppStoreUrlIntent(VRMapActivity.this, VRMapDocument.getDocument().getCountry(), getMapView().getCenterPoint(), storeUpgradeUrl, false);
                                startActivity(i);
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) { }
                            }
                        });
                    }

                    dialog.show();
                }
            }
        }
    }

    /**
     * Without a layer only a message appears. Recheck refreshes the map list, then switches to the
     * layer if it is no longer expired or shows this dialog again; a failed refresh shows the
     * error.
     */
    private void showMapExpiredDialog() {
        final VRMapSearchItem layer = getCurrentOnlineLayer();
        if (null == layer) {
            showMessage(getString(R.string.vr_online_maps_subscription_expired), false);
            return;
        }

        String msg = layer.getName() + "\n\n" + getString(R.string.vr_online_maps_subscription_expired);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.tile_limit_dialog_layout, null);
        if (null != view) {
            final TextView txt = (TextView) view.findViewById(R.id.tile_limit_text);
            final Button btnOk = (Button) view.findViewById(R.id.tile_limit_btn_ok);
            final Button btnRecheck = (Button) view.findViewById(R.id.tile_limit_btn_maps);
            final Button btnStore = (Button) view.findViewById(R.id.tile_limit_btn_store);

            if (null != txt && null != btnOk && null != btnStore && null != btnRecheck) {
                AlertDialog.Builder bldr = new AlertDialog.Builder(this);
                bldr.setTitle(R.string.vr_onlinemaps_subscription_expired_dialog_title).setView(view);
                final Dialog dialog = bldr.create();

                txt.setText(msg);

                btnOk.setText(getString(R.string.vr_ok2));
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) { }
                    }
                });

                btnRecheck.setText(getString(R.string.vr_onlinemaps_subscription_expired_btn_recheck));
                btnRecheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) { }

                        showProgressDialog(getString(R.string.vr_online_maps_recheck_progress));

                        VRMapSearchController.doMapListUpdate(new VRMapSearchResultHandler() {
                            @Override
                            public void onAvailableMapUpdateComplete() {
                                VRMapActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        dismissDialogAndRestoreScreenOrientation(8);

                                        int onlineLayerId = layer.getIntId();
                                        VRMapSearchItem updatedLayer = VRMapSearchController.getAvailableOnlineMap(onlineLayerId);
                                        if (null != updatedLayer &&
                                                !updatedLayer.isExpired()) {
                                            getMapView().switchToOnlineMap(onlineLayerId);

                                        } else {
                                            showMapExpiredDialog();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onAvailableMapUpdateFailed(final String why) {
                                VRMapActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        dismissDialogAndRestoreScreenOrientation(8);
                                        String s = null == why ? getString(R.string.vr_online_maps_updatelayerlist_unknown_error) : why;
                                        showMessage(s, true);
                                    }
                                });
                            }
                        });
                    }
                });

                final String storeUpgradeUrl = layer.getTotalTilesAtMaxZoomUpgradeStorePage();
                btnStore.setText(getString(R.string.vr_onlinemaps_info_term_plans));
                if (null == storeUpgradeUrl) {
                    btnStore.setVisibility(View.GONE);
                } else {
                    btnStore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = VRIntentBuilder.getInAppStoreUrlIntent(VRMapActivity.this, VRMapDocument.getDocument().getCountry(), getMapView().getCenterPoint(), storeUpgradeUrl, false);
                            startActivity(i);
                        }
                    });
                }

                dialog.show();
            }
        }
    }

    @Override
    public void action_showUpgradeMapSubscriptionDialog() {
        showDialogMaxSavedTilesLimitReached();
    }

    /**
     * Static: recycles the shared drawer's bitmaps.
     */
    public static void clearMapRelatedIconCaches() {
        VRAndroidObjectDrawer.recycleBitmaps();
    }

    /**
     * mSensorManager doubles as the registered flag, so a second call while registered does
     * nothing; the orientation sensor is read at game rate.
     */
    private void registerSensorListeners() {
        // Direction
        if (mSensorManager == null) {

            mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            if (mSensorManager != null) {

                mSensorManager.registerListener(mAccelListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);

            }
        }

    }

    /**
     * Clearing mSensorManager lets the next register call register again.
     */
    private void deRegisterSensorListeners() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mAccelListener);
        }

        mSensorManager = null;
    }

    @Override
    public void actionHUDcompassClicked() {

        enableDisableHUDsensorIfNeeded();
    }

    ////////////// Lock to GPS
    @Override
    public void actionsLockClicked() {
        VRNavigator.getInstance();

        // Flips the lock; when it ends up locked, the map tracks GPS and recentres.
        MapLockState.getInstance().setMapLockMode(!MapLockState.getInstance().getMapLockMode());
        if (MapLockState.getInstance().isMapLocked()) {
            getMapView().setMapCursorMode(VRMapCursorMode.TRACK_GPS);
            getMapView().centerOnLastGps();
        }
        updateWidgetVisibility();
    }

    /**
     * schedule dialog clicked
     */
    @Override
    public void actionsScheduleClicked() {

        // Does nothing without a navigation route; with the wizard enabled it opens with request
        // 17, otherwise navigation restarts along the route.
        VRRoute route = VRNavigator.getInstance().getNaviRoute();
        Log.d("schedule", "clicked");
        if (route != null) {

            if (VRConfigure.isRouteWizardEnabled()) {
                ((VRApplication) getApplicationContext()).getGPSHolder().requestConnect(false);
                Intent intent = VRFollowRouteWizardActivity.newInstance(this, route);
                startActivityForResult(intent, 17);
            } else {

                getMapView().select(route);
                startNavigating(route, true);

            }

        }

    }

    private void openLinkInNavBar(final int targetPOID, final String link) {

        // Acts only with a link while navigating; the open is posted through a new Handler on the
        // calling thread's looper.
        if (link!=null && VRNavigator.getInstance().isNavigating()) {
            final Handler uiHandler = new Handler();
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLayout.getDefaultView().getNavigationView().openLink(targetPOID, link);
                }
            });
        }
    }

    @Override
    public void actionsDisconnectHR() {
        VRApplication.getApp().getSensorsHolder().disconnect();
    }

    @Override
    public void actionsConnectHR(boolean showConnectionDialog) {

        // Without the dialog flag, reconnecting the previous device is tried first and a success
        // ends here; otherwise the device scan screen opens.
        if (!showConnectionDialog) {
            boolean connectionSuccessful = VRApplication.getApp().getSensorsHolder().connectPreviousDevice();
            if (connectionSuccessful) {
                //connected to the preselected device
                return;
            }
        }

        Intent intent = new Intent(this, VRDeviceScanActivity.class);
        startActivity(intent);

    }

    /**
     * Polls one buddy or, with null, all enabled buddies, with rotation locked and a cancellable
     * progress dialog up. On success it zooms to the buddy or the enabled buddies, then runs any
     * pending watch or navigate flag; no bounds or an error shows dialog 11.
     */
    private class VRPollForBuddyTask extends AsyncTask<VRBuddy, Integer, String> {
        private ProgressDialog pDialog = null;
        private int oldScreenOrientation = -1;
        private VRBuddy buddy;

        @Override
        protected void onPreExecute() {
            // The requested orientation is saved so onPostExecute and onCancelled can restore it.
            oldScreenOrientation = getRequestedOrientation();
            MiscUtils.disableRotation(VRMapActivity.this);

            pDialog = ProgressDialog.show(VRMapActivity.this, getString(R.string.vr_wait), getString(R.string.vr_watch_buddy_cancel), true, true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {

                    // Cancel fetching
                    cancel(true);

                }
            });
        }

        protected String doInBackground(VRBuddy... params) {
            this.buddy = params[0];
            // Returns the beacon manager's error text, or null on success.
            String errorText = buddy == null ? ((VRApplication) getApplicationContext()).getBeaconManager().updateEnabledBuddiesNow() : ((VRApplication) getApplicationContext()).getBeaconManager().updateBuddyNow(params[0]);
            return errorText;
        }

        // Post Results!
        protected void onPostExecute(String errorText) {
            if (pDialog != null && pDialog.isShowing()) {

                try {
                    pDialog.dismiss();
                } catch (final IllegalArgumentException e) {
                    // ignore
                }

            }
            setRequestedOrientation(oldScreenOrientation);
            VRRectangle boundsToShow = null;
            if (errorText == null && !isCancelled()) {

                // Only a buddy with a valid location is made visible, selected and opened;
                // otherwise bounds stay null and the no-plottable error appears.
                if (buddy != null) {
                    VRBuddy origBuddy = buddy;

                    // Make the object visible
                    if (origBuddy.isLocationValid()) {
                        boundsToShow = VRObjectEditor.makeVisibleAndGetMapMoveToBounds(origBuddy);
                        getMapView().select(buddy);
                        VRMapActivity.this.objectClicked(buddy);
                    }

                } else {
                    boundsToShow = ((VRApplication) getApplicationContext()).getBeaconManager().getBoundsOfEnabledAndValid();
                }

                // Do we have a 'smallest bounds to show' rectangle? If so, move map to it.
                if (null != boundsToShow) {
                    getMapView().panAndZoomToShow(boundsToShow, false, false);
                    if (mWatchAfterPoll) {
                        mWatchAfterPoll = false;
                        watchBuddies(buddy, true);
                    }
                    if (mNavigateAfterPoll) {
                        mNavigateAfterPoll = false;
                        // startNavigating returns at once for a null buddy.
                        startNavigating(buddy, false);
                    }
                } else {
                    mErrorText = getString(R.string.vr_watch_buddy_error_no_plottable_buddies);
                    showDialogAndLockScreenOrientation(11);
                }
            } else {
                if (errorText == null && isCancelled()) {
                    errorText = getString(R.string.vr_cancel);
                }

                // Set the error text and display it.
                mErrorText = errorText;
                showDialogAndLockScreenOrientation(11);
            }
            // Cleared so onDestroy and cleanup no longer try to cancel a finished task.
            mBuddyTask = null;
        }

        /**
         * Restores orientation and drops the task reference when the poll is cancelled.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            setRequestedOrientation(oldScreenOrientation);
            mBuddyTask = null;
        }
    }
}
