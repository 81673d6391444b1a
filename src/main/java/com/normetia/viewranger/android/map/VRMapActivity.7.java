package com.normetia.viewranger.android.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRActivityResultClasses;
import com.normetia.viewranger.android.VRAndroidMapDocument;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRFragmentActivity;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.controls.VRPopup;
import com.normetia.viewranger.android.controls.VRPopupManager;
import com.normetia.viewranger.android.controls.VRTouchDetectorLayout;
import com.normetia.viewranger.android.map.ui.VRDownloadGridModeView;
import com.normetia.viewranger.android.map.ui.VRMapLayoutView;
import com.normetia.viewranger.android.map.ui.routepoints.VRWaypointPopup;
import com.normetia.viewranger.android.map.ui.routesearch.VRRouteSearchPopup;
import com.normetia.viewranger.android.map.ui.selectedobject.VRSelectedObjPopup;
import com.normetia.viewranger.content.VRRouteSearchController;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.content.VRRouteSearchResultHandler;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.location.VRGPSStatusListener;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapViewListener;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBeaconListeners;
import com.normetia.viewranger.overlay.VRBeaconManager;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRecordTrackListener;
import com.normetia.viewranger.overlay.VRRecordingErrorMonitor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.overlay.tilesbutton.VRBuyMapTileButton;
import com.normetia.viewranger.overlay.tilesbutton.VRBuyMapTileButtonDownloader;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.VRScreenOnManager;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

public class VRMapActivity extends VRFragmentActivity
							implements VRTouchDetectorLayout.VRTouchDetectorListener, VRMapUIActionsListener, VRRouteSearchResultHandler, VRGPSStatusListener, VRMapView.ScaleBar, VRMapViewListener, VRBeaconListeners.VRBeaconReportingListener, VRRecordTrackListener, VRRecordingErrorMonitor.VRRecordingErrorListener, VRBuyMapTileButtonDownloader.OnCreditsListener, VRScreenOnManager.VRScreenOnInterface {

	private StateFragment mStateFragment = null;
	
	// Buddy stuff
	private VRPollForBuddyTask mBuddyTask = null;
	private boolean mWatchAfterPoll = false;
	private boolean mNavigateAfterPoll = false;
	private int mBuddyDialogToShowOnAdd = -1;
	
	private boolean mTouchTimeoutExpired = false;
	
	private VRMapLayoutView mLayout = null;
	private VRMapView mMapView = null;
	
	private boolean mDontHideButtonsBeauseOfTip = false;

	/**
	 * dialogType is also the managed dialog id. Every exit path calls removeDialog so that the
	 * next showDialog builds the dialog again with the current buddy names. Type 13 sets
	 * watch-after-poll; type 14 sets both watch and navigate-after-poll. Any other type sets
	 * neither.
	 */
	private Dialog createBuddyListDialog(final int dialogType){

		VRApplication app = (VRApplication) getApplicationContext();
		VRBeaconManager bMgr = app.getBeaconManager();
		final String[] buddyNames = bMgr.getBuddyNames();

		if(buddyNames != null && buddyNames.length > 0){
			Dialog dialog = new AlertDialog.Builder(this)
			.setTitle(dialogType == 14 ? 
					2131559847 :
						dialogType == 13 ? 
							2131560738 : 2131559701 )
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
						
						// The buddy is selected on the map before its poll task starts.
						getMapView().select(target);
						mBuddyTask = new VRPollForBuddyTask();
						mBuddyTask.execute(target);
						removeDialog(dialogType);
					}

				}).setNeutralButton(2131558904, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent buddyAddIntent = VRIntentBuilder.getAddBuddyIntent(VRMapActivity.this);
						startActivityForResult(buddyAddIntent, 7);
						// Records which dialog type opened the add-buddy screen (request 7). The
						// field starts at -1.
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
			// With no buddies, the user is offered only adding one or cancelling. Both paths
			// discard the managed dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
												.setTitle(2131560736)
												.setMessage(2131559883)
												.setPositiveButton(2131558904, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int id) {
														Intent buddyAddIntent = VRIntentBuilder.getAddBuddyIntent(VRMapActivity.this);
														startActivityForResult(buddyAddIntent, 7);
														mBuddyDialogToShowOnAdd = dialogType;
														removeDialog(dialogType);
													}
												})
												.setNegativeButton(2131559033, new DialogInterface.OnClickListener() {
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
	
	private void action_buddy_locate()
	{
		VRApplication app = (VRApplication) getApplicationContext();
		VRBeaconManager bMgr = app.getBeaconManager();
		final String[] buddyNames = bMgr.getBuddyNames();

		if(buddyNames != null && buddyNames.length > 0)
		{
			// A single buddy is located directly without a chooser.
			if (buddyNames.length == 1)
			{
				doLocateOneBuddy(buddyNames[0]);
			}
			else
			{
				final Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(2131559701)
					.setItems(buddyNames, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doLocateOneBuddy(buddyNames[which]);
						}
	
					}).setNeutralButton(2131558904, new DialogInterface.OnClickListener() {
	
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
				// Any exception from show or dismiss is swallowed, so this path never propagates
				// one.
				try { dialog.show(); } catch (Exception e) {}
	
			}
		}
		else
		{
			// No buddies: go straight to the add-buddy screen with request code 7.
			Intent buddyAddIntent = VRIntentBuilder.getAddBuddyIntent(this);
			startActivityForResult(buddyAddIntent, 7);
		}
	}
	
	private void doLocateOneBuddy(String buddyName)
	{
		VRApplication app = VRApplication.getApp();
		VRBeaconManager bMgr = app.getBeaconManager();
		VRBuddy target = bMgr.getBuddyForName(buddyName);
		if (target != null) {
			// Locating only polls and selects. It clears the watch flag, unlike dialog types 13
			// and 14.
			this.mWatchAfterPoll = false;
			this.getMapView().select(target);
			this.mBuddyTask = new VRPollForBuddyTask();
			this.mBuddyTask.execute(target);
		}
	}
	
	@Override
	public void onLocationServiceConnected() {
				
		// When the location service connects, navigation resumes for any object the navigator
		// still holds, passing whether it is a route.
		VRBaseObject naviObject = VRNavigator.getInstance().getNaviObject();
		if (naviObject != null) {
			startNavigating(naviObject, VRNavigator.getInstance().isARoute());
		}
		
		updateWidgetVisibility();
	}
	
	private Dialog buildRouteFromTrackDialog(final int dialogId) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		TextView label = new TextView(this);
		label.setText(2131559327);
		layout.addView(label, params);
		final EditText input = new EditText(this);
		// The default tolerance is 30 metres, shown in the document's length units. len_t keeps
		// the unit type chosen for that value, so whatever the user types is converted back to
		// metres with the same unit. For example, if 30 m is shown in feet, a typed 100 is read as
		// 100 feet.
		final double tol = 30.0;
		input.setText(VRUnits.writeLengthToString(tol, VRMapDocument.getDocument().getLengthType(), false));
		layout.addView(input, params);
		final int len_t = VRUnits.getTypeForLength(tol, VRMapDocument.getDocument().getLengthType());
		String prompt = getString(2131560539);
		prompt = prompt.replaceFirst("%U", VRUnits.writeLengthUnitToString(tol, VRMapDocument.getDocument().getLengthType()));
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle(prompt)
		.setView(layout)
		.setPositiveButton(getString(2131559981), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog is dismissed first, so it closes whether or not the tolerance parses.
				dismissDialogAndRestoreScreenOrientation(dialogId);
				try {
					// DecimalFormat.getInstance() follows the default locale, so the decimal
					// separator matches what the user types. NumberFormat.parse reads a leading
					// number and can ignore trailing text. Input with no leading number throws
					// ParseException, which only logs a warning and creates no route.
					double finalTol = DecimalFormat.getInstance().parse(input.getText().toString()).doubleValue();
					finalTol = VRUnits.convertLengthToMeters(finalTol, len_t);
					boolean success = VRObjectEditor.createRouteFromTrack(getMapView().getSelectedObject(), finalTol);
					if (success) {
						Toast.makeText(VRMapActivity.this, 2131559234, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(VRMapActivity.this, 2131559942, Toast.LENGTH_SHORT).show();
					}
					updateVisibleObjects(false);
				} catch (ParseException e) {
					VRDebug.logWarning("Cancelling route from track, invalid tolerance: " + input.getText());
				}
			}
		})
		.setNegativeButton(getString(2131559033), new DialogInterface.OnClickListener() {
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
		// Widget visibility touches views, so GPS callbacks post the update to the UI thread.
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
		// The view is fetched lazily from the static instance and cached once non-null. Callers
		// receive null while neither is set.
		if(mMapView == null)
			mMapView = VRMapView.sInstance;
		return mMapView;
	}
	
	
	private boolean getFirstRun(){
		// Without the state fragment the getters fall back to firstRun true, autoScale true and
		// showGrid false, and the setters do nothing.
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
	private boolean shouldHideButtons() {
		boolean hide = false;
		// With no layout, the layout's canHideButtons check is skipped. Buttons stay in cursor
		// modes 5 and 6, in download grid mode, while the tip flag is set, or when a popup needs
		// them.
		if (mLayout == null || mLayout.getDefaultView().canHideButtons()) {
			VRMapView mapView = getMapView();
			hide = !(popupNeedsButtons() ||
					mapView.getMapCursorMode() == 6 || 
					mapView.getMapCursorMode() == 5 ||
					mapView.isDownloadGridShowing() ||
					mDontHideButtonsBeauseOfTip);
		}
		return hide;
	}
	private boolean popupNeedsButtons() {
		boolean needs = false;
		VRPopupManager pm = getPopupMgr();
		if (pm != null) {
			List<VRPopup> popus = pm.getAllVisible();
			for (VRPopup one : popus) {
				// Popups already animating closed do not keep the buttons shown.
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
			// A popup that needs buttons forces them visible even when auto-hide conditions all
			// hold.
			boolean buttonsVisible = !(timeoutExpired &&
								doc.autoHideMapTitleBar() &&
								shouldHideBtns)
								|| popupNeedsButtons();
			boolean navigationDashVisible = isNavigating() && !isDownloadMode;
			boolean compassVisible = doc.showCompass() && !isDownloadMode;
			boolean scaleBarVisible = doc.showScaleBar();
			boolean overlaysHidden = doc.shouldHideOverlay();
			boolean isMapPanning = mapView.isCursorModePanning();
			boolean downloadGridSelctionModeArea = mapView.isDownloadAreaSet();
			VRMapLayoutView.MapUIMode uimode = VRMapLayoutView.MapUIMode.Default;
			// Cursor modes 5 and 6 take precedence over download grid mode.
			if (mapCursorMode == 5 || mapCursorMode == 6) {
				uimode = VRMapLayoutView.MapUIMode.EditingPOIorRoute;
			} else if (isDownloadMode) {
				uimode = VRMapLayoutView.MapUIMode.DownloadGrid;
			}
			mLayout.setUIMode(uimode);
			
			VRDownloadGridModeView downloadGrid = mLayout.getGridModeView();
			if (downloadGrid != null) {
				// The clear-grid button is hidden while the online map download grid is shown.
				boolean showClearGridButton = !mapView.isShowingOnlineMapDownloadGrid();
				downloadGrid.setButtonsVisibility(showClearGridButton, overlaysHidden, isMapPanning, !downloadGridSelctionModeArea);
			}
		}
	}
	private void updateVisibleObjects(boolean replace){
		getMapView().updateObjectsList(replace);
	}
	@Override
	public void onOldDataImportComplete(boolean wasRunning) {
		
	}
	
	/**
	 * Called when the user taps on, or selects via cursor keys, a map object
	 * @param obj
	 */
	public void objectClicked(VRBaseObject obj) {		
		// A null object is ignored.
		if(obj != null) {
			// A search result whose route is already loaded gets the normal object popup.
			// Otherwise it goes to the route search popup.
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
				case ERROR_CHECKING:
					/* Click to retry */
					button.setState(VRBuyMapTileButton.STATE.WAITING_FOR_CHECK);
					// Redraw so the retry state is drawn immediately.
					VRMapView.sInstance.requestDraw();
					break;
				case NEED_CREDIT:
					/* Check credit */
					button.setState(VRBuyMapTileButton.STATE.CHECKING_CREDITS);
					// Only this state passes the activity as listener, so a shortfall comes back
					// through needsCredits. The others pass null.
					button.downloadTiles(this);
					break;
				case BUY_ME:
					/* Purchase */ 
					button.downloadTiles(null);
					break;
				case OWNED:
					/* Download */
					button.downloadTiles(null);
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
					button.downloadTiles(null);
				}
				// Returns true whatever the request code.
				return true;
			}
		});
		// The store is opened for the button's centre point in the document's country, and the
		// result arrives with request code 8234.
		Intent storeIntent = VRIntentBuilder.getInAppStoreUrlIntent(this, VRAndroidMapDocument.getDocument().getCountry(), button.getCenterPoint(), url, true);
		startActivityForResult(storeIntent, 8234);
	}
	
	/**
	 * Handle clicks on route search result pins
	 * 
	 * @param obj
	 */
	private void routeSearchResultClicked(VRRouteSearchItem obj) {
		VRPopupManager pm = getPopupMgr();
		if (pm != null) {
			List<VRPopup> popups = pm.getAllVisible();
			// An already visible route search popup is reused and moved to this result instead of
			// opening a second one.
			for (VRPopup one : popups) {
				if (one.meAsView() instanceof VRRouteSearchPopup) {
					((VRRouteSearchPopup)one).goToRoute(obj);
					return;
				}
			}
			// Listener for centerOnRoute AND panAndZoomToBounds
			VRRouteSearchPopup.EventListener listener = new VRRouteSearchPopup.EventListener() {
				// Used as the orientation to restore if unlocking happens before any lock has
				// stored a rotation.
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
						getMapView().panAndZoomToGPSAndBoundsOf(route);
					}
				}
				@Override
				public void lockOrientation(boolean enable) {
					// The rotation is captured before rotation is disabled, so unlocking restores
					// the orientation the user had.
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
		// Nothing happens without a popup manager or a route on the point.
		if (pm != null && point.getRoute() != null) {
			// Called with false, this returns true when point data still has to be loaded. The
			// load then runs off the UI thread, and step 2 is posted back through the popup
			// manager so that the popup is shown on the UI thread.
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
	
}
