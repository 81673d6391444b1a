/*
 * Runs one store download flow, chosen by the launching intent's action: a premium map, a route, a
 * plain file, a gazetteer, or an online map selection. onCreate copies the intent extras into
 * fields and starts the first step. Each VRDownloadTask execution sends one web service request,
 * and handleCurrentResult switches on the reply's response type to choose the next step, a prompt
 * or the finish. All background tasks share this activity's fields through mParent, drive one
 * shared progress dialog and report back on the UI thread. The outcome goes back to the caller
 * through setResult, carrying the map file path or the route id.
 */
package com.normetia.viewranger.android.store;

import com.normetia.viewranger.ui.main.map.olduicompat.OldUiVRMapUIActionsListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.DialogAction;
import com.normetia.util.VRDebug;
import com.normetia.util.VRFileUtils;
import com.normetia.viewranger.R;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRAppFolder;
import com.normetia.viewranger.VRAppFolderManager;
import com.normetia.viewranger.VRGPXConvertor;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.VRProgressHandler;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRAndroidFileUtils;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.VRWakeAndWifiLock;
import com.normetia.viewranger.android.controls.DialogCheckboxView;
import com.normetia.viewranger.android.organizer.VROrganizerActivity;
import com.normetia.viewranger.content.VRArchiveExtractor;
import com.normetia.viewranger.content.VRPOISearchController;
import com.normetia.viewranger.content.VRRouteSearchController;
import com.normetia.viewranger.content.VRRouteSearchItem;
import com.normetia.viewranger.content.VRSyncManager;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.map.VRHeightMapController;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map.VROnlineMapLayer;
import com.normetia.viewranger.map.VROnlineMapSelection;
import com.normetia.viewranger.map.VROnlineMapSelectionManager;
import com.normetia.viewranger.net.VRHttpInterface;
import com.normetia.viewranger.net.VRWebServiceResponse;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTagField;
import com.normetia.viewranger.utils.MiscUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * mDownloadType holds the flow: 0 premium map, 1 route, 2 plain file, 3 gazetteer, 4 online map
 * selection. The integer passed to executeNewDownloadTask selects which request
 * VRDownloadTask.doInBackground sends.
 */
public class VRDownloadActivity extends VRActivity {
	/**
	 * Each task field is set when its task starts. The download, unzip and files tasks clear their
	 * own field when they complete; showProgressDialog's cancel listener cancels every task field
	 * that is non-null.
	 */
	private VRWebMapDownloadTask mWebMapDownloadTask = null;
	private VRDownloadTask mDownloadTask = null;
	private VRUnzipTask mUnzipTask = null;
	private VRFilesDownloadTask mFilesDownloadTask = null;
	/**
	 * Holds the last reply handed over by VRDownloadTask.onPostExecute. It is null after a failed
	 * or cancelled request, and handleCurrentResult treats null as failure or cancellation,
	 * depending on mCancelled.
	 */
	private VRWebServiceResponse mWebServiceResult = null;
	private int mDownloadType = -1;
	/**
	 * Set when the user cancels the progress dialog or the accept dialog, and by
	 * VRDownloadTask.onCancelled. While it is true, VRDownloadTask.onPostExecute ignores the
	 * reply.
	 */
	private boolean mCancelled = false;
	/**
	 * When true, showProgressDialog skips the determinate branches and shows the indeterminate
	 * "contacting server" look. dismissProgressDialog clears it.
	 */
	private boolean mForceIndeterminate = false;
	private boolean mUnzipping = false;
	private boolean mDownloadingFiles = false;
	
	/**
	 * Filled by showCompleteDialog with the downloaded route's tags that still need their media;
	 * its size goes into the files progress title.
	 */
	Vector<VRTagField> mTagsToDownload = null;

	/**
	 * Credit strings from the last start or route reply, inserted into the accept message; a null
	 * value is shown as "0".
	 */
	private String mCreditsCost = null;
	private String mCreditsRemaining = null;
	
	/**
	 * Intent data string. When non-null, steps 5 and 10 fetch this URL directly instead of
	 * building the start or route request.
	 */
	private String mStartingDownloadUrl = null;
	private String mRouteId = null;
	
	//Download a premium map:
	private short mMapCountry = -1;
	/**
	 * The scale comes from the intent, with 0 when absent. doViewDownloadedMap divides it by 1000
	 * before viewing.
	 */
	private int mMapScale = -1;
	private String mMapId = null;
	/**
	 * Passed unchanged to makeDownloadStartRequest. The default of 2 matches the intent default
	 * used in onCreate.
	 */
	private int mMapDownloadType = 2;
	/**
	 * Built only when all four edge extras are present; otherwise the start request gets null and
	 * the map view has no area.
	 */
	private VRRectangle mMapDownloadArea = null;

	//Download a file
	private String mFilename = null;
	/**
	 * Step 8 writes the file into this folder, under mFilename, and only when isPathInsideFolder
	 * accepts the combination.
	 */
	private String mFileDestinationFolder = null;
	/**
	 * Expected size, used as the progress maximum and as the size shown in the accept dialog.
	 */
	private int mFilesize = 0;
	private String mFileUrl = null;
	
	/**
	 * Set by response 6. It makes response 8 continue with the completion request (9) instead of
	 * finishing as a plain file download.
	 */
	private boolean mIsDownloadAMap = false;
	
	private boolean mForceOnlineMapRefresh = false;
	/**
	 * Index of the online map selection, sent to VRWebMapDownloadTask; it is -1 when the intent
	 * has no index.
	 */
	private int mWebMapSelectionId = -1;
	
	/**
	 * Local copies found by checkForFileAndPromptToStartDownload. handleFileDownloadComplete
	 * deletes them before unzipping a fresh archive.
	 */
	private File[] mExistingFiles = null;
	
	/**
	 * Replaced by each call to showProgressDialog; updateProgress and dismissProgressDialog act on
	 * the latest one.
	 */
	private VRDownloadActivityProgressDialog mProgressDialog = null;

	/**
	 * The value 1 makes the existing-file and completion paths finish at once, with the file path
	 * as the result.
	 */
	private int mForWizard = 0;
	private boolean mLauncedFromDownloadGrid = false;

	// When false, the prompt dialogs that let the user make a choice are skipped,
	// for example the download complete dialog offering to view the map.
	private boolean mShowPrompts = true;

	private String XmDownloadingRouteId = null;
	/**
	 * Set by response 11 and read by the media download and the tag counting in
	 * showCompleteDialog. mDownloadingRoute refers to the same route and supplies the id returned
	 * on response 12.
	 */
	private VRRoute mDownloadedRoute = null;

	/**
	 * When false for a route flow, showCompleteDialog skips its dialog and opens the route on the
	 * map.
	 */
	private boolean mShowCompletePrompt = true;
	private VRRoute mDownloadingRoute = null;

	/**
	 * Uses the high-performance Wi-Fi lock on API 12 and later, where that mode exists, and the
	 * plain full lock on older releases.
	 */
	private static final int getWifiLockMode() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) ? WifiManager.WIFI_MODE_FULL_HIGH_PERF : WifiManager.WIFI_MODE_FULL;
	}

	/**
	 * Resolves both paths canonically and requires the target to start with the folder plus a
	 * separator. Example: folder "/sd/maps" and name "../x.vrc" resolve to "/sd/x.vrc", which does
	 * not start with "/sd/maps/", so the result is false. The appended separator also rejects
	 * sibling folders such as "/sd/maps2". Any IOException during resolution gives false.
	 */
	private static boolean isPathInsideFolder(String folder, String filename) {
		try {
			String basePath = new File(String.valueOf(folder)).getCanonicalPath();
			String targetPath = new File(folder + File.separator + filename).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return targetPath.startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The returned holder is read back in onCreate through getLastCustomNonConfigurationInstance,
	 * where each task's mParent is pointed at the new activity. Only the download, unzip and web
	 * map tasks are copied into it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Save any running download task:
		DownloadState ds = new DownloadState();
		ds.mDownloadTask = mDownloadTask;
		ds.mUnzipTask = mUnzipTask;
		ds.mWebMapDownloadTask = mWebMapDownloadTask;
		return ds;
	}

	/**
	 * Returns true for every type, so every VRDownloadTask step opens the progress dialog, and
	 * onPostExecute dismisses it whenever the result is non-null.
	 */
	private static boolean shouldShowProgressForTask(int taskType) {
		return true;
	}

	/**
	 * Only the file get (8) and the route accept (11) are allowed to show a determinate dialog;
	 * every other step shows the indeterminate server-contact dialog.
	 */
	private void setIndeterminateProgressIfRequired(int taskType) {
		if (taskType == 8 || taskType == 11) {
			mForceIndeterminate = false;
		} else {
			mForceIndeterminate = true;
		}
	}

	/**
	 * Adds the imported objects on a worker thread. The document country is switched to the
	 * download's country, or kept when mMapCountry is -1, and restored afterwards, because the
	 * import depends on the current country. The progress dialog is dismissed and the completion
	 * dialog shown on the UI thread. A null list returns before any of this.
	 */
	protected void doSaveImport(final Vector<VRBaseObject> importList) {
		if (importList == null)
			return;
		
		// Forced indeterminate because the import reports no progress counts.
		mForceIndeterminate = true;
		showProgressDialog();
		Thread t = new Thread() {
			public void run() {
				// Import the objects using the country of the download:
				short countryBefore = VRMapDocument.getDocument().getCountry();
				short country = mMapCountry;
				if (country == -1)
					country = VRMapDocument.getDocument().getCountry();
				VRMapDocument.getDocument().setCountry(country);
				
				for (int i=0; i<importList.size(); i++)
					VRObjectEditor.addObject(importList.elementAt(i));
				
				VRMapDocument.getDocument().setCountry(countryBefore);
				
				runOnUiThread(new Runnable() {
					public void run() {
						dismissProgressDialog();
						mForceIndeterminate = false;
						VRDownloadActivity.this.showCompleteDialog();
					}
				});
			}
		};
		t.start();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The orientation stays locked for the whole flow; onDestroy restores it.
		this.lockScreenOrientation();

		// Non-null only when the activity is being recreated. In that case the retained tasks are
		// adopted below and no new step is started.
		DownloadState ds = (DownloadState) getLastCustomNonConfigurationInstance();

		//Get the intent parameters:
		Intent i = this.getIntent();
		boolean startAtRouteAccept = false;
		
		// Both route actions use flow 1. VRAcceptRoute skips the route request (10) and starts at
		// the accept request (11).
		if (i.getAction().equals("VRDownloadRoute") || i.getAction().equals("VRAcceptRoute")) {
			mDownloadType = 1;
			if (i.hasExtra("VRRouteId")) {
				mRouteId = i.getStringExtra("VRRouteId");
			} else {
				mRouteId = null;
			}
			startAtRouteAccept = i.getAction().equals("VRAcceptRoute");
		} else if (i.getAction().equals("VRDownloadPremiumMap")) {
			mDownloadType = 0;
			mMapCountry = i.getShortExtra("VRMapCountry", (short)-1);
			mMapScale = i.getIntExtra("VRMapScale", 0);
			// A positive scale is stored as the preferred purchase scale; 0 leaves the preference
			// unchanged.
			if (mMapScale > 0)
				VRMapDocument.getDocument().persistGeneralPref("preferred_map_buy_scale", "" + mMapScale);
			mMapId = i.getStringExtra("VRMapLayer");
			mMapDownloadType = i.getIntExtra("VRMapDownloadType", 2);
			String downloadFolderPath = VRAppFolderManager.getMapDownloadFolder();
			if (downloadFolderPath != null) {
				mFileDestinationFolder = downloadFolderPath;
			}

			// The VRRectangle constructor takes left, top, right, bottom in that order.
			if (i.hasExtra("VRMapTop") && i.hasExtra("VRMapRight") && i.hasExtra("VRMapBottom") && i.hasExtra("VRMapLeft")) {
				mMapDownloadArea = new VRRectangle(i.getIntExtra("VRMapLeft", 0), i.getIntExtra("VRMapTop", 0), i.getIntExtra("VRMapRight", 0), i.getIntExtra("VRMapBottom", 0));
			}

		} else if (i.getAction().equals("VRDownloadFile")) {
			mDownloadType = 2;
			mFileUrl = i.getDataString();
			if (i.hasExtra("VRFileName")) {
				mFilename = i.getStringExtra("VRFileName");
			} else if (mFileUrl != null) {
				mFilename = mFileUrl.substring(mFileUrl.lastIndexOf("/"));	
			}
			if (i.hasExtra("VRTargetFolder")) {
				mFileDestinationFolder = i.getStringExtra("VRTargetFolder");
			} else {
				String downloadFolderPath = VRAppFolderManager.getMapDownloadFolder();
				if (downloadFolderPath != null) {
					mFileDestinationFolder = downloadFolderPath;
				}
			}
			mFilesize = i.getIntExtra("VRFileSize", 0);

		} else if (i.getAction().equals("VRDownloadGazetteer")) {
			mDownloadType = 3;
			mMapCountry = i.getShortExtra("VRMapCountry", (short)-1);
		} else if (i.getAction().equals("VRDownloadWebMap")) {
			mWebMapSelectionId = i.getIntExtra("VROnlineMapSelection.Index", -1);
			mForceOnlineMapRefresh = i.getBooleanExtra("VROnlineMapSelection.Refresh", false);
			mDownloadType = 4;		
		}

		//If this intent was started with a data to download, save that here:
		mStartingDownloadUrl = i.getDataString();

		if (i != null) {
			if (i.hasExtra("VRForWizard")) {
				mForWizard = i.getIntExtra("VRForWizard", 0);
			}
			if (i.hasExtra("VRFromDownloadGridOnMap")) {
				mLauncedFromDownloadGrid = i.getBooleanExtra("VRFromDownloadGridOnMap", false);
			}
			if (i.hasExtra("extra_show_prompts")) {
				mShowPrompts = i.getBooleanExtra("extra_show_prompts", true);
			}
			if (i.hasExtra("extra_show_complete_prompt")) {
				mShowCompletePrompt = i.getBooleanExtra("extra_show_complete_prompt", true);
			}
		}

		// Re-parenting lets the adopted tasks report to this instance instead of the one that was
		// torn down.
		if (ds != null) {
			//Restore the download task:
			mDownloadTask = ds.mDownloadTask;
			mFilesDownloadTask = ds.mFilesDownloadTask;
			mUnzipTask = ds.mUnzipTask;
			mWebMapDownloadTask = ds.mWebMapDownloadTask;

			//Set the task's parent to ourself:
			if (mDownloadTask != null)
				mDownloadTask.mParent = this;
			if (mFilesDownloadTask != null)
				mFilesDownloadTask.mParent = this;
			if (mUnzipTask != null)
				mUnzipTask.mParent = this;
			if (mWebMapDownloadTask != null)
				mWebMapDownloadTask.mParent = this;
		} else {
			// A route action without a route id cannot make a request, so it shows the unknown
			// dialog, which finishes with RESULT_CANCELED when cancelled.
			if (mDownloadType == 1) {
				if (mRouteId != null) {
					if (startAtRouteAccept) {
						executeNewDownloadTask(11);
					} else {
						executeNewDownloadTask(10);
					}
				} else {
					buildUnknownDialog().show();
				}
			} else if (mDownloadType == 0) {
				//Execute a task to start the download:
				this.executeNewDownloadTask(5);
			} else if (mDownloadType == 2) {
				//Check if the file exists:
				this.checkForFileAndPromptToStartDownload();
			} else if (mDownloadType == 3) {
				buildGazatteerDownloadPrompt().show();
			} else if (mDownloadType == 4) {
				// Online map selections go straight to the tile download, with no accept prompt.
				executeNewWebMapDownloadTask(mWebMapSelectionId); 
			} else {
				// An unrecognised action reaches the error dialog with no reply, so the generic
				// HTTP failure text is shown.
				buildErrorDialog().show();
			}
		}
	}

	@Override
	protected void onPause() {

		// Tasks are cancelled only when the activity is finishing, so a pause without finishing
		// leaves downloads running. Each cancelled task's onCancelled checks isFinishing and skips
		// its follow-up handling.
		if (this.isFinishing()) {
			//Cancel all running tasks:
			if (mDownloadTask != null)
				mDownloadTask.cancel(true);
			if (mFilesDownloadTask != null)
				mFilesDownloadTask.cancel(true);
			if (mUnzipTask != null)
				mUnzipTask.cancel(true);
			if (mWebMapDownloadTask != null) 
				mWebMapDownloadTask.cancel(true);
		}
		VRApplication.activityPaused();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		this.restoreScreenOrientation();
		super.onDestroy();
	}

	public void onLocationServiceConnected() {
		//Override, do nothing.
	}

	/**
	 * Posting both calls to the UI thread lets worker threads and task callbacks finish the
	 * activity; setResult runs before finish, so the caller receives it.
	 */
	private void setResultAndFinishOnUiThread(final int result) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				VRDownloadActivity.this.setResult(result);
				VRDownloadActivity.this.finish();
			}
		});
	}

	private void executeUnzipTask() {
		mUnzipTask = new VRUnzipTask(this);
		mUnzipTask.execute();
	}

	private void executeFilesDownload() {
		mFilesDownloadTask = new VRFilesDownloadTask(this);
		mFilesDownloadTask.execute();
	}

	/**
	 * A new task replaces the field without cancelling the previous one; the earlier task has
	 * already cleared the field in onPostExecute before handleCurrentResult starts the next step.
	 */
	private void executeNewDownloadTask(int responseCode) {
		mDownloadTask = new VRDownloadTask(this);
		mDownloadTask.execute(responseCode);
	}

	/**
	 * Any running tile download is cancelled before a new selection starts.
	 */
	private void executeNewWebMapDownloadTask(int mapSelectionId) {
		if (mWebMapDownloadTask != null) {
			mWebMapDownloadTask.cancel(true);
		}
		mWebMapDownloadTask = new VRWebMapDownloadTask(this);
		mWebMapDownloadTask.execute(mapSelectionId);
	}

	/**
	 * The central step dispatcher, always called on the UI thread from
	 * VRDownloadTask.onPostExecute or onCancelled. Without a map download folder it returns and
	 * leaves the activity open.
	 */
	private void handleCurrentResult() {

		String downloadFolderPath = VRAppFolderManager.getMapDownloadFolder();
		if (downloadFolderPath == null) {
			return;
		}
		
		if (mWebServiceResult != null) {
			if (mWebServiceResult.isError()) {
				// An error that carries a store link opens the in-app store at that link and
				// finishes this activity with RESULT_CANCELED.
				if (mWebServiceResult.getInAppStoreLink() != null) {
					Intent intent = VRIntentBuilder.getInAppStoreIntent(VRDownloadActivity.this, VRMapDocument.getDocument().getCountry(), null, false, false, false);
					Uri data = Uri.parse(mWebServiceResult.getInAppStoreLink());
					intent.setData(data);
					setResultAndFinishOnUiThread(RESULT_CANCELED);
					startActivity(intent);
				} else {
					buildErrorDialog().show();
				}

			} else {
				// Premium map chain: 5 start, then the accept prompt, then 6 accept giving the
				// URL, 8 file fetched, 9 completion with the licence. Route chain: 10 route info,
				// 11 accepted route, 12 completion. Gazetteer chain: 31 info, then 8. Rejection
				// gives 7.
				int responseType = mWebServiceResult.getResponseType();
				switch (responseType) {
					case 5:
						mFilename = mWebServiceResult.getFileName();
						mFilesize = mWebServiceResult.getFileSize();
						mCreditsCost = mWebServiceResult.getCreditUse();
						mCreditsRemaining = mWebServiceResult.getCreditLeft();
	
						//Check if the file exists:
						this.checkForFileAndPromptToStartDownload();
						break;
					case 6:
						mFileUrl = mWebServiceResult.getMapUrl();
                        mIsDownloadAMap = true;
	
						this.executeNewDownloadTask(8);
						break;
					case 7:
						this.cancelDownload();
						break;
	
					case 8:
						//Successfully downloaded the map, now finish off the download:
						if (mIsDownloadAMap) {
						    this.executeNewDownloadTask(9);
						} else {
						    if (mDownloadType == 3) {
								// Cached gazetteer info is cleared before the new gazetteer file
								// is handled.
								VRPOISearchController.clearCachedGazetteerInfo();
						    }
						    // a plain file download, for example a gazetteer file
						    this.handleFileDownloadComplete(mFilename);
						}
						break;
	
					case 9:
						if (mWebServiceResult.getLicenseKey() != null) {
							// The licence key is added before completion handling registers or
							// unzips the file.
							VRMapDocument.getDocument().getLicenseManager().addLicenseKey(mWebServiceResult.getLicenseKey());
						}
						this.handleFileDownloadComplete(mFilename);

						break;

					case 10:
						mCreditsCost = mWebServiceResult.getCreditUse();
						mCreditsRemaining = mWebServiceResult.getCreditLeft();
						// Route info proceeds without the accept prompt;
						// downloadingProceedToNextStep sends 11 for the route flow.
						downloadingProceedToNextStep();
						break;

					case 11: {
						VRRoute dRoute;
						dRoute = mWebServiceResult.getDownloadedRoute();
						if (dRoute != null) {
							mDownloadedRoute = dRoute;
							this.mDownloadingRoute = mDownloadedRoute;
							VROrganizerActivity.refreshOnNextResume();
							// The route is marked new with the current time, linked to the search
							// result with the same id when one exists, and added to the document
							// before the server is told the download is complete (12).
							dRoute.setNew(System.currentTimeMillis());
							VRRouteSearchItem routeSearch = (VRRouteSearchItem) VRRouteSearchController.shared().getRouteSearchItemById(mRouteId);
							if (routeSearch != null) {
								routeSearch.setRoute(dRoute);
							}
							VRObjectEditor.addObject(dRoute);
							executeNewDownloadTask(12);
						} else {
							buildErrorDialog().show();
						}
					}
						break;

					case 12:
						// Returns the route id with RESULT_OK. With prompts off the activity
						// finishes; otherwise the completion dialog offers the route media.
						setResultForDownloadingRoute(RESULT_OK, mDownloadingRoute.getRouteId());
						if (!mShowPrompts) {
							finish();
						} else {
							showCompleteDialog();
						}
						break;

					case 31:
						mFileUrl = mWebServiceResult.getMapUrl();
						// A successful reply with no URL means no gazetteer for this country. The
						// reply is turned into an error with a country-specific message, and the
						// country is marked so the gazetteer prompt is not offered again for it.
						if (mFileUrl == null || mFileUrl.length() == 0) {
							// no errors, but also no map - prompt with message
							mWebServiceResult.setError();
							String message = getString(R.string.download_no_map_for_country);
							message = message.replace("%U", VRUnits.getNameOfCountry(mMapCountry));
							mWebServiceResult.setErrorText(message);
							VRMapDocument.getDocument().setDoNotPromptForGazetteerDownloadForCountry(mMapCountry);
							buildErrorDialog().show();
						} else {
							// Otherwise the gazetteer is treated as a plain file saved into the
							// map download folder, so response 8 finishes it without a completion
							// request.
							mIsDownloadAMap = false;
							mFilename = mWebServiceResult.getFileName();
							mFilesize = mWebServiceResult.getFileSize();
							mFileDestinationFolder = downloadFolderPath;
							// check if the file exists:
							checkForFileAndPromptToStartDownload();
						}
						break;

					default:
						buildUnknownDialog().show();
				}
			}

		} else {
			// For a null reply after a cancel, a premium map first tells the server it is rejected
			// (7). mCancelled is cleared first, because VRDownloadTask.onPostExecute ignores
			// replies while it is true, and the reject reply must still reach cancelDownload
			// through response 7.
			if (mCancelled) {
				if (mDownloadType == 0) {
					mCancelled = false;
					this.executeNewDownloadTask(7);
				} else {
					this.cancelDownload();
				}
			} else {
				// A null reply without a cancel means the request failed or could not be sent.
				buildErrorDialog().show();
			}
		}
	}

	/**
	 * Checks for a local file with the download's filename.
	 * An existing ZIP file is deleted first. If the file still exists,
	 * the user is told so and can choose to download it again.
	 * Otherwise the user is asked to accept the download, or it proceeds
	 * directly when prompts are disabled.
	 */
	private void checkForFileAndPromptToStartDownload() {
		// The suffix check ignores case, so "map.Zip" matches. Only the first match is deleted;
		// the second search below still finds any other copies or a file that could not be
		// deleted.
		if (mFilename != null && mFilename.toUpperCase().endsWith("ZIP")) {
			mExistingFiles = VRAppFolderManager.findFiles(mFilename, true, false, skipFoldersForDownloadedFiles());
			if (mExistingFiles != null && mExistingFiles.length > 0) {
				File f = new File(mExistingFiles[0].getPath());
				f.delete();
			}
		}
		mExistingFiles = VRAppFolderManager.findFiles(mFilename, true, false, skipFoldersForDownloadedFiles());
		if (mExistingFiles != null && mExistingFiles.length > 0) {
			// The existing path is set as the result before any dialog, so any finish from here
			// returns it unless a later setResult replaces it.
			setResultForDownloadingFile(mExistingFiles[0].getPath());
			boolean justFinish = mForWizard == 1 || !mShowPrompts;
			if (justFinish) {
				finish();
			} else {
				buildDownloadExistsDialog().show();
			}
		} else {
			// Cleared so that handleFileDownloadComplete has no old copies to delete before
			// unzipping.
			mExistingFiles = null;
			if (mShowPrompts) {
				//Prompt the user to accept the download:
				Dialog acceptDialog = buildAcceptDialog();
				// buildAcceptDialog returns null when it has already proceeded without asking.
				if (acceptDialog != null)
					acceptDialog.show();
			} else {
				downloadingProceedToNextStep();
			}
		}
	}

	/**
	 * The same excluded subpaths are passed to every file search in this activity, so all lookups
	 * agree on which copies count.
	 */
	private List<String> skipFoldersForDownloadedFiles() {
		return VRAppFolder.subpathsToExcludeForStoreDownloading();
	}

	/**
	 * Dispatches on the file extension, ignoring case. A ".vrc" map is registered with the map
	 * controller and returned as the result; a ".zip" is extracted by VRUnzipTask; any other file
	 * goes straight to the completion dialog. A missing folder or a null name returns with no
	 * action.
	 */
	private void handleFileDownloadComplete(String filename) {
		String downloadFolderPath = VRAppFolderManager.getMapDownloadFolder();
		
		if (downloadFolderPath == null || filename == null) {
			return;
		}

		if (filename.toUpperCase().endsWith("VRC")) {
			String path = null;
			// Prefers an existing copy found by the search, and falls back to the download folder
			// plus the name when none is found.
			File f[] = VRAppFolderManager.findFiles(filename, true, false, skipFoldersForDownloadedFiles());
			if (f != null && f.length > 0)
				path = f[0].getPath();
			if (path == null)
				path = downloadFolderPath + File.separator + filename;
			((VRApplication) getApplicationContext()).getMapController().addedMap(path);
			setResultForDownloadingFile(path);
			// Wizard launches and runs with prompts off finish at once, returning the path just
			// set.
			boolean justFinish = mForWizard == 1 || !mShowPrompts;
			if (justFinish) {
				finish();
			} else {
				showCompleteDialog();
			}

		} else if (filename.toUpperCase().endsWith("ZIP")) {
			//Unzip the file:
            if (mExistingFiles != null) {
                // Old copies recorded by the earlier file check are removed so that extraction
                // writes fresh files.
                for (int i = 0; i < mExistingFiles.length; ++i) {
                    mExistingFiles[i].delete();
                }
            }
            mFilename = filename;
            this.executeUnzipTask();
		} else {
			this.showCompleteDialog();
		}
	}

	/**
	 * Yes sends the gazetteer request (31). "Don't ask again" stores the preference and cancels.
	 * Each cancel, including No and back, finishes with RESULT_CANCELED.
	 */
	private Dialog buildGazatteerDownloadPrompt() {
		AlertDialogWrapper.Builder aBuilder = new AlertDialogWrapper.Builder(VRDownloadActivity.this);
		aBuilder.setTitle(R.string.gazetteer_download_title)
				.setMessage(R.string.gazetteer_download_message)
				.setCancelable(true)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						executeNewDownloadTask(31);
					}
				})
				.setNeutralButton(R.string.option_dont_ask_again, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						VRMapDocument.getDocument().setPromptForGazetteerDownload(false);
						dialog.cancel();
					}
				})
				.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					setResultAndFinishOnUiThread(RESULT_CANCELED);
				}
			});
		return aBuilder.create();
	}

	/**
	 * Builds the per-flow key, for example "VRDownloadActivity.DonwloadType.2" for a plain file.
	 * Saved choices are stored under this exact string, so its spelling has to stay as it is.
	 */
	private static String dontShowAgainKey(int downloadType) {
		return "VRDownloadActivity.DonwloadType." + downloadType;
	}

	/**
	 * Maps the flow to the request sent after acceptance: 6 for a premium map, 11 for a route, 8
	 * for a plain file or a gazetteer. Any other flow shows the unknown dialog, posted to the UI
	 * thread.
	 */
	private void downloadingProceedToNextStep() {
		if (mDownloadType == 0) {
			this.executeNewDownloadTask(6);
		} else if (mDownloadType == 1) {
			this.executeNewDownloadTask(11);
		} else if (mDownloadType == 2) {
			this.executeNewDownloadTask(8);
		} else if (mDownloadType == 3) {
			this.executeNewDownloadTask(8);
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					VRDownloadActivity.this.buildUnknownDialog().show();
				}
			});
		}
	}
	
	private Dialog buildAcceptDialog() {

		boolean noCost = false;
		// parseSafeDouble is used for the parse, so a cost such as "0" or "0.0", or a missing
		// cost, counts as free.
		if (mCreditsCost == null || MiscUtils.parseSafeDouble(mCreditsCost) == 0) {
			noCost = true;
		}

		String dontAskKey = dontShowAgainKey(mDownloadType);
		boolean dontAFreeAgain;
		dontAFreeAgain = VRMapDocument.getDontShowAgain().get(dontAskKey);

		// Free downloads proceed without asking
		boolean directlyDownload = true;
		if (dontAFreeAgain) {
			directlyDownload = true;
		}
		if (!noCost) {
			directlyDownload = false;
		}

		if (directlyDownload) {
			downloadingProceedToNextStep();
			return null;
		}

		final DialogCheckboxView chbDontAsk;
		// The checkbox writes the don't-ask choice under the per-flow key each time it is toggled.
		if (noCost) {
			chbDontAsk = new DialogCheckboxView(this, getString(R.string.option_dont_ask_again), false);
			final String f_dontAskKey = dontAskKey;
			chbDontAsk.setOnCheckedListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					VRMapDocument.getDontShowAgain().set(f_dontAskKey, isChecked);
				}
			});
		} else {
			chbDontAsk = null;
		}

		AlertDialogWrapper.Builder aBuilder = new AlertDialogWrapper.Builder(VRDownloadActivity.this);
		aBuilder.setTitle("")
				.setMessage("")
				.setNegativeButton(R.string.dialog_cancel_short, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling a premium map sends the reject request (7) with mCancelled
					// cleared, so its reply is still handled; other flows finish with
					// RESULT_CANCELED at once.
					public void onCancel(DialogInterface dialog) {
						mCancelled = true;
						if (mDownloadType == 0) {
							mCancelled = false;
							VRDownloadActivity.this.executeNewDownloadTask(7);
							mCancelled = false;
						} else {
							VRDownloadActivity.this.cancelDownload();
						}
					}
				});

		if (chbDontAsk != null) {
			aBuilder.setView(chbDontAsk);
		}

		boolean addDownloadButton = true;

		boolean hasCost = false;
		double fileSizeBytes = 0;
		String filename = null;

		// The last reply type picks the title and the source of the size and name. Route info (10)
		// and start (5) replies supply their own values and show the credit cost; a gazetteer (31)
		// and any other flow use the fields.
		if (mWebServiceResult != null && mWebServiceResult.getResponseType() == 10) {
			aBuilder.setTitle(R.string.download_map_title);
			hasCost = true;
			fileSizeBytes = mWebServiceResult.getFileSize();
			filename = mWebServiceResult.getFileName();
		} else if (mWebServiceResult != null && mWebServiceResult.getResponseType() == 5) {
			aBuilder.setTitle(R.string.download_route_title);
			hasCost = true;
			fileSizeBytes = mWebServiceResult.getFileSize();
			filename = mWebServiceResult.getFileName();
		} else if (mWebServiceResult != null && mWebServiceResult.getResponseType() == 31) {
			aBuilder.setTitle(R.string.download_gazetteer_title);
			fileSizeBytes = mFilesize;
			filename = mFilename;
		} else {
			aBuilder.setTitle(R.string.download_file_title);
			fileSizeBytes = mFilesize;
			filename = mFilename;
		}

		StringBuffer msgBuf = new StringBuffer();
		// Sizes above 1048576 bytes are shown in MB with up to two decimals, others in KB with
		// none. Examples: 3000000 gives "2.86" plus the MB suffix, and 512000 gives "500" plus the
		// KB suffix.
		if (fileSizeBytes >= 0) {
			String fileSizeMsg = getString(R.string.download_accept_file_size);
			NumberFormat df = DecimalFormat.getInstance();
			String sizeStr;
			if (fileSizeBytes > 1048576) //MB
			{
				df.setMaximumFractionDigits(2);
				sizeStr = df.format(fileSizeBytes / 1048576) + getString(R.string.units_mb_suffix);
			} else {
				df.setMaximumFractionDigits(0);
				sizeStr = df.format(fileSizeBytes / 1024d) + getString(R.string.units_kb_suffix);
			}
			fileSizeMsg = fileSizeMsg.replaceFirst("%U", sizeStr);
			msgBuf.append(fileSizeMsg);
		}

        if (filename != null && filename.toUpperCase().endsWith("ZIP")) {
            // we need twice disk space if it is a ZIP file
            fileSizeBytes = fileSizeBytes * 2;
        }
        VRFileUtils fileUtils = VRAndroidFileUtils.getInstance();
        if (fileUtils != null) {
            long availableBytes = fileUtils.getMassStorageAvailableSize();

            // The size is divided down to MB before it is compared with
            // getMassStorageAvailableSize(). When the space check fails, the OK button is left out
            // and only Cancel remains.
            boolean underFreeSpace = (fileSizeBytes / 1048576) >= availableBytes;
            if (underFreeSpace) {
                addDownloadButton = false;
                msgBuf.append("\n");
                msgBuf.append(getString(R.string.download_not_enough_credits));
            } else {
                if (hasCost) {
                    msgBuf.append(" ");
                    String costMsg = getString(R.string.download_accept_cost);
                    // The first "%S" receives the cost and the second the remaining credits, in
                    // that order; a missing value becomes "0".
                    costMsg = costMsg.replaceFirst("%S", (mCreditsCost != null) ? mCreditsCost : "0");
                    costMsg = costMsg.replaceFirst("%S", (mCreditsRemaining != null) ? mCreditsRemaining : "0");
                    msgBuf.append(costMsg);
                } else {
                    msgBuf.append(" ");
                    msgBuf.append(getString(R.string.download_accept_confirm));
                }
            }
            // The message is set only when a file utility instance exists; otherwise the dialog
            // keeps the empty message set above.
            aBuilder.setMessage(msgBuf.toString());
        }

		if (addDownloadButton == true) {
			aBuilder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					downloadingProceedToNextStep();
				}
			});
		}

		Dialog theDialog = aBuilder.create();
		return theDialog;
	}

	/**
	 * Reuses the cancelled message text. Cancelling the dialog finishes with RESULT_CANCELED.
	 */
	private Dialog buildUnknownDialog() {
        AlertDialogWrapper.Builder aBuilder = new AlertDialogWrapper.Builder(VRDownloadActivity.this);
		aBuilder.setTitle(R.string.dialog_title_warning)
				.setMessage(R.string.download_cancelled_message)
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						setResultAndFinishOnUiThread(RESULT_CANCELED);
					}
				});
		return aBuilder.create();
	}

	/**
	 * Yes rebuilds the accept dialog on the UI thread, which may proceed without showing anything
	 * for a free download. Cancel finishes with RESULT_CANCELED, replacing the existing-path
	 * result set earlier.
	 */
	private Dialog buildDownloadExistsDialog() {
		AlertDialogWrapper.Builder aBuilder = new AlertDialogWrapper.Builder(VRDownloadActivity.this);
		aBuilder.setTitle(R.string.dialog_title_warning)
				.setMessage(R.string.download_exists_message)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
                            dialog.dismiss();
                        }catch (Exception e){}
						runOnUiThread(new Runnable() {
							public void run() {
								Dialog acceptDialog = buildAcceptDialog();
								if (acceptDialog != null)
									acceptDialog.show();
							}
						});
					}
				})
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						setResultAndFinishOnUiThread(RESULT_CANCELED);
					}
				});
		return aBuilder.create();
	}
	
	/**
	 * The toast runnable is posted before the finish runnable, so the toast is queued before the
	 * activity finishes. No toast appears for online map selections or when prompts are off.
	 */
	private void cancelDownload() {
		this.runOnUiThread(new Runnable() {
			public void run() {
                // no message for web map downloads
				boolean showMsg = VRDownloadActivity.this.mDownloadType != 4 && mShowPrompts;
				if (showMsg) {
					Toast.makeText(VRDownloadActivity.this, R.string.download_cancelled_message, Toast.LENGTH_LONG).show();
				}
			}
		});
		setResultAndFinishOnUiThread(RESULT_CANCELED);
	}

    /**
     * Uses the reply's error text when it is non-blank and falls back to the generic HTTP failure
     * text. OK cancels the dialog, which finishes with RESULT_CANCELED.
     */
    private Dialog buildErrorDialog() {
		AlertDialogWrapper.Builder aBuilder = new AlertDialogWrapper.Builder(VRDownloadActivity.this);
        aBuilder.setTitle(R.string.dialog_title_warning)
		.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				setResultAndFinishOnUiThread(RESULT_CANCELED);
			}
		});

		String errorText = null;
		if (mWebServiceResult != null) {
			//if it's in the response, use the error text provided from the web service call:
			String test = mWebServiceResult.getErrorText();
			if (test != null && !test.trim().equals("")) {
				errorText = test;
			}
		}

		if (errorText == null) {
			errorText = getString(R.string.beacon_http_failed);
		}

		aBuilder.setMessage(errorText);
		Dialog theDialog = aBuilder.create();
		return theDialog;
	}

	/**
	 * Holder for the running tasks, returned from onRetainCustomNonConfigurationInstance and read
	 * back in onCreate.
	 */
	private class DownloadState {
		public VRDownloadTask mDownloadTask = null;
		public VRUnzipTask mUnzipTask = null;
		public VRFilesDownloadTask mFilesDownloadTask = null;
        public VRWebMapDownloadTask mWebMapDownloadTask = null;
		public DownloadState() {
		}
	}

	private void showCompleteDialog() {
		// The early exits run in order. A downloaded file together with a wizard launch or prompts
		// off finishes with its path; a launch from the download grid finishes with result code
		// 90001; a route with the completion prompt off opens the route; a file with prompts off
		// returns the bare name. Everything else gets a dialog.
		if (this.isFinishing()) return;

		//Check to see if the map has already downloaded, and set the result code if so:
		if (mFilename != null) {
            File[] existingFiles = VRAppFolderManager.findFiles(mFilename, true, false, skipFoldersForDownloadedFiles());
            if (existingFiles != null && existingFiles.length > 0) {
				String path = existingFiles[0].getPath();
				boolean directlyDownload = mForWizard == 1 || !mShowPrompts;
				if (directlyDownload) {
                    setResultForDownloadingFile(path);
                    finish();
                    return;
				}
				if (mLauncedFromDownloadGrid) {
					setResultForDownloadingFile(path, 90001);
					finish();
					return;
				}
			}
		}

		if (!mShowCompletePrompt && mDownloadType == 1) {
			// The route is looked up by its server id. If it is not found, the code falls through
			// to the dialogs below.
			VRRoute route = VRObjectEditor.getRouteForServerId(mRouteId);
			if (route != null) {
				setResultAndFinishOnUiThread(RESULT_OK);
				this.viewObjectOnMap(route);
				return;
			}
		}

		if (mFilename != null && !mShowPrompts) {
			setResultForDownloadingFile(mFilename);
			finish();
			return;
		}

        // Shared finish path: deletes a leftover ".zip" from the download folder, then finishes
        // with RESULT_OK. With no download folder it returns and leaves the activity open.
        final Runnable onOK = new Runnable() {
			@Override
			public void run() {
				if (mFilename != null && mFilename.toUpperCase().endsWith("ZIP")) {
					//Delete the '.zip' file
					String downloadFolderPath = VRAppFolderManager.getMapDownloadFolder();
					if (downloadFolderPath == null) {
						return;
					}
					File file = new File(downloadFolderPath + File.separator + mFilename);
					file.delete();
				}
				setResultAndFinishOnUiThread(RESULT_OK);
			}
		};

		// A premium map started from the download grid finishes through onOK without a dialog.
		boolean show_dontAsk = mDownloadType == 0 && mLauncedFromDownloadGrid;
		String key = "VRDownloadActivity.CompleteDialog.DownloadType." + mDownloadType;
		AlertDialogWrapper.Builder aBuilder = new AlertDialogWrapper.Builder(VRDownloadActivity.this);

		if (show_dontAsk) {
			onOK.run();

		} else {
			StringBuffer msgBuf = new StringBuffer();

			if (mDownloadType == 1) {
				if (mDownloadedRoute != null) {
					// Only tags reporting needsDownload are collected; their count decides whether
					// media is offered.
					mTagsToDownload = new Vector<>();
					for (VRTagField tag : mDownloadedRoute.getDownloadableTags()) {
						if (tag.needsDownload())
							mTagsToDownload.add(tag);
					}
				}
			}

			if (mDownloadType == 1 && mTagsToDownload.size() > 0) {
				//Offer to be downloading the tags:
				int num_images = 0, num_videos = 0, num_audios = 0;
				// The counts cover every downloadable tag, not only those still needed. Each tag
				// is counted once, checking image first, then video, then audio; a tag that is
				// none of these is not counted.
				for (VRTagField tag : mDownloadedRoute.getDownloadableTags()) {
					if (tag.isImage())
						++num_images;
					else if (VRFileUtils.isVideoFile(tag.getLink()))
						++num_videos;
					else if (VRFileUtils.isAudioFile(tag.getLink()))
					 ++num_audios;
				}
				msgBuf.append(getString(R.string.download_complete_media_title) + "\n\n");
				// The placeholders are replaced as literal text, in the order images, audios,
				// videos.
				msgBuf.append(getString(R.string.download_complete_media_counts).replace("%1$d", "" + num_images).replace("%2$d", "" + num_audios).replace("%3$d", "" + num_videos));
				
				aBuilder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
                        try {
                            dialog.dismiss();
                        }catch (Exception e){}
                        onOK.run();
					}
				});

				aBuilder.setPositiveButton(R.string.download_complete_show_on_map, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
                        try {
                            dialog.dismiss();
                        }catch (Exception e){}
						//Get the files as well:
						if (mFilename != null && mFilename.toUpperCase().endsWith("ZIP")) {
							//Delete the '.zip' file
							String downloadFolderPath = VRAppFolderManager.getMapDownloadFolder();
							if (downloadFolderPath == null) {
								return;
							}
							File file = new File(downloadFolderPath + File.separator + mFilename);
							file.delete();
						}
						// The media download finishes the activity itself with RESULT_OK when it
						// completes.
						executeFilesDownload();	
					}
				});
			} else if (mDownloadType == 1) {
				// A route with no media to fetch finishes at once; the return skips building and
				// showing the dialog.
				onOK.run();
				return;
			} else {
				if (mDownloadType == 0 || mDownloadType == 2 || mDownloadType == 3) {
					msgBuf.append(getString(R.string.download_complete_message));

					aBuilder.setPositiveButton(R.string.dialog_ok_short, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
                            try {
                                dialog.dismiss();
                            }catch (Exception e){}
                            onOK.run();
						}
					});

					if (mDownloadType == 0) {
						// For a premium map, this button deletes the leftover ".zip", finishes
						// with RESULT_OK and opens the downloaded map on the map screen.
						aBuilder.setNeutralButton(R.string.download_delete_zip_button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								if (mFilename != null && mFilename.toUpperCase().endsWith("ZIP")) {
									//Delete the '.zip' file
									String downloadFolderPath = VRAppFolderManager.getMapDownloadFolder();
									if (downloadFolderPath == null) {
										return;
									}
									File file = new File(downloadFolderPath + File.separator + mFilename);
									file.delete();
								}
								setResultAndFinishOnUiThread(RESULT_OK);

								if (mDownloadType == 0) {
									doViewDownloadedMap();
								}

							}
						});
					}
				}
			}

			aBuilder.setMessage(msgBuf.toString())
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
                        try {
                            dialog.dismiss();
                        }catch (Exception e){}

                        onOK.run();
					}
				});

			aBuilder.create().show();
		}
	}

	/**
	 * One instance sends one request, selected by its argument, and blocks on the returned Future.
	 * A wake lock and a Wi-Fi lock are held from onPreExecute until onPostExecute or onCancelled.
	 * Byte progress comes through the VRProgressHandler callbacks during file gets.
	 */
	private class VRDownloadTask extends AsyncTask<Integer, Integer, VRWebServiceResponse> implements VRProgressHandler {
		VRDownloadActivity mParent = null;
		Future<VRWebServiceResponse> mResponse = null;
		private VRWakeAndWifiLock mWakeLock;

		public VRDownloadTask(VRDownloadActivity parent) {
			mParent = parent;
			mWakeLock = new VRWakeAndWifiLock("VRDownloadTask", PowerManager.FULL_WAKE_LOCK, VRDownloadActivity.getWifiLockMode());
		}

		protected void onPreExecute() {
			mWakeLock.lock(mParent);
		}

		protected VRWebServiceResponse doInBackground(final Integer... type) {
			VRWebServiceResponse result = null;

			mResponse = null;

			// doInBackground runs on a worker thread, so the dialog is posted to the UI thread.
			if (shouldShowProgressForTask(type[0])) {
				mParent.runOnUiThread(new Runnable() {
					public void run() {
						mParent.setIndeterminateProgressIfRequired(type[0]);
						mParent.showProgressDialog();
					}
				});
			}

			switch (type[0]) {
				case 5: {
					if (mParent != null) {
						//check to see if we need to be going to the web service to start the download, or can use a url direct from the app
						if (mParent.mStartingDownloadUrl != null) {
							mResponse = VRHttpInterface.getInstance().doURLGet(VRDownloadActivity.this.mStartingDownloadUrl, 5);
						} else {
							mResponse = VRHttpInterface.getInstance().makeDownloadStartRequest(mParent.mMapCountry, mParent.mMapScale,
                                    mParent.mMapId, mParent.mMapDownloadType, mParent.mMapDownloadArea, false);
						}
					}
				}
				break;
				case 6: {
					mResponse = VRHttpInterface.getInstance().makeDownloadAcceptRequest();
				}
				break;
				case 7: {
					mResponse = VRHttpInterface.getInstance().makeDownloadRejectRequest();
				}
				break;
				case 8: {
					//Download the map:
					if ((mParent != null) & (mParent.mFilename != null)
							&& isPathInsideFolder(mParent.mFileDestinationFolder, mParent.mFilename))
						mResponse = VRHttpInterface.getInstance().makeDownloadGetRequest(mParent.mFileUrl, mParent.mFileDestinationFolder + File.separator + mParent.mFilename, mParent.mFilesize, true, this);
				}
				break;
				case 9: {
					mResponse = VRHttpInterface.getInstance().makeDownloadCompleteRequest();
				}
				break;
				case 10: {
					if (mParent != null) {
						if (mParent.mStartingDownloadUrl != null) {
							mResponse = VRHttpInterface.getInstance().doURLGet(VRDownloadActivity.this.mStartingDownloadUrl, type[0]);
						} else {
							mResponse = VRHttpInterface.getInstance().makeDownloadRouteRequest(mParent.mRouteId);	
						}
					}
				}
				break;
				case 11: {
					if (mParent != null)
						mResponse = VRHttpInterface.getInstance().makeAcceptDownloadRouteRequest(mParent.mRouteId);
				}
				break;
				case 12: {
					if (mParent != null)
						mResponse = VRHttpInterface.getInstance().makeCompleteDownloadRouteRequest(mParent.mRouteId);
				}
				break;
				case 31: {
					mResponse = VRHttpInterface.getInstance().makeGazetteerDownloadRequest(VRDownloadActivity.this.mMapCountry);
				}
				break;
			}

			// Both a failed request and an interruption give a null result, which
			// handleCurrentResult treats as failure or cancellation.
			if (mResponse != null) {
				try {
					result = mResponse.get();
				} catch (ExecutionException ee) {
					VRDebug.logError("Error connecting with web service: " + ee.toString());
					result = null;
				} catch (InterruptedException ie) {
					VRDebug.logWarning("Web Service Transaction Interrupted: " + ie.toString());
					result = null;
				}
			}

			return result;
		}

		protected void onPostExecute(VRWebServiceResponse result) {
			// The dialog is dismissed only for a non-null result. mDownloadTask is cleared before
			// handleCurrentResult so that the next step can set its own task.
			if (result != null && shouldShowProgressForTask(result.getResponseType()))
				VRDownloadActivity.this.dismissProgressDialog();

			if (mParent != null) {
				mParent.mDownloadTask = null;
				if (!mParent.mCancelled && !mParent.isFinishing()) {
					mParent.mWebServiceResult = result;
					mParent.handleCurrentResult();
				}
			}

			mWakeLock.unlock();
		}

		/**
		 * Releases the locks, cancels the pending request and hands a null reply to
		 * handleCurrentResult with mCancelled set, which rejects a premium map or finishes the
		 * other flows. Nothing more happens when the activity is finishing.
		 */
		protected void onCancelled() {
			super.onCancelled();
			mWakeLock.unlock();
			if (mResponse != null)
				mResponse.cancel(true);
			if (mParent != null) {
				mParent.mCancelled = true;
				mParent.mWebServiceResult = null;
				if (!mParent.isFinishing()) {
					mParent.handleCurrentResult();
				}
			}
		}

		protected void onProgressUpdate(Integer... values) {
			if (mParent != null) {
				// values[0] is the current count and values[1] the maximum, both in bytes.
				mParent.updateProgress(values[0], values[1], true, null);
			}
			super.onProgressUpdate(values);
		}

		public void reportProgress(int current, int max) {
			publishProgress(current, max);
		}

		/**
		 * The error count is dropped; only the current and maximum counts reach the dialog.
		 */
		public void reportProgress(int current, int max, int numErrors) {
			publishProgress(current, max);
		}
	}

    /**
     * Downloads the tiles of one online map selection. The first pass is called with -1; if tiles
     * fail, a second pass is given the failure count. Either pass returning 0 marks the selection
     * as downloaded and saves all selections.
     */
    private class VRWebMapDownloadTask extends AsyncTask<Integer, Integer, Boolean> implements VRProgressHandler {
		VRDownloadActivity mParent = null;
		boolean showSubmessage = false;
        boolean retrying = false;
		VRWakeAndWifiLock mWakeLock;

		public VRWebMapDownloadTask(VRDownloadActivity parent) {
			mParent = parent;
			mWakeLock = new VRWakeAndWifiLock("WebMapDownaloadTask", PowerManager.FULL_WAKE_LOCK, VRDownloadActivity.getWifiLockMode());
		}

		protected void onPreExecute() {
			mWakeLock.lock(mParent);
			VRDownloadActivity.this.showProgressDialog();
		}

		protected Boolean doInBackground(final Integer... params) {
			VRApplication appContext = (VRApplication) VRDownloadActivity.this.getApplicationContext();
			VROnlineMapSelection selection = null;

			// A missing index gives false, which finishes with RESULT_CANCELED.
			if (params == null || params.length <= 0 || params[0] == null)
				return false;

			selection =  VROnlineMapSelectionManager.getInstance().getOnlineMapSelection(params[0]);
			VRMapController controller = appContext.getMapController();
			if (selection != null && controller != null) {
                int errorsCount = VROnlineMapLayer.downloadMapSelection(selection, this, mParent.mForceOnlineMapRefresh, -1);
                if (errorsCount == 0) {
                    selection.setIsDownloaded(true);
					VROnlineMapSelectionManager.getInstance().saveOnlineMapSelections();
                    return true;
                } else {
                    // A count of -1 gets no retry. Example: 12 failed tiles lead to a second call
                    // with 12, and a return of 0 from that call counts as success.
                    if (errorsCount != -1 && !isCancelled()) {
                        // retry the tiles that failed
                        retrying = true;
                        int count2 = VROnlineMapLayer.downloadMapSelection(selection, this, mParent.mForceOnlineMapRefresh, errorsCount);
                        if (count2 == 0) {
                            selection.setIsDownloaded(true);
							VROnlineMapSelectionManager.getInstance().saveOnlineMapSelections();
                            return true;
                        }
                    }
                }
			}
			return false;
		}

		protected void onPostExecute(Boolean result) {

			// Success finishes with RESULT_OK and failure with RESULT_CANCELED, through
			// onWebMapDownloadComplete.
			mWakeLock.unlock();
			VRDownloadActivity.this.dismissProgressDialog();

			VRDownloadActivity.this.onWebMapDownloadComplete(result);
		}

		protected void onCancelled() {
			super.onCancelled();
			mWakeLock.unlock();
			VRDownloadActivity.this.dismissProgressDialog();
			// When not finishing, cancelDownload finishes with RESULT_CANCELED; no toast appears
			// because this is flow 4.
			if (!mParent.isFinishing()) {
				VRDownloadActivity.this.cancelDownload();
			}
		}

		protected void onProgressUpdate(Integer... values) {
			String subMessage = null;
			// During the retry pass the sub-message always reads "retrying"; otherwise it shows
			// the error count once a third value above zero is reported. The counts are tiles, not
			// bytes.
			if (retrying) {
				subMessage = getString(R.string.download_retrying);
			} else {
				if (values.length >= 3 && values[2] != 0) {
					subMessage = VRDownloadActivity.this.getString(R.string.download_errors_count, String.valueOf(values[2]));
				}
			}
			mParent.updateProgress(values[0], values[1], false, subMessage);
			super.onProgressUpdate(values);
		}

		public void reportProgress(int current, int max) {
			publishProgress(current, max);
		}

		public void reportProgress(int current, int max, int numErrors) {
			publishProgress(current, max, numErrors);
		}
	}

	/**
	 * Extracts the downloaded archive under a plain wake lock. mUnzipping is set before
	 * showProgressDialog runs so that the dialog gets the unzipping title and the file name.
	 */
	private class VRUnzipTask extends AsyncTask<Integer, Integer, Vector<VRBaseObject>> implements VRProgressHandler {
		VRDownloadActivity mParent = null;
		PowerManager.WakeLock mWakeLock;

		public VRUnzipTask(VRDownloadActivity parent) {
			mParent = parent;
			PowerManager pmgr = (PowerManager) parent.getSystemService(Context.POWER_SERVICE);
			if (pmgr != null) {
				mWakeLock = pmgr.newWakeLock(PowerManager.FULL_WAKE_LOCK, "UnzipTask");
			}
		}

		protected void onPreExecute() {
			mParent.mUnzipping = true;
			if (mWakeLock != null) {
				mWakeLock.acquire();
			}
			VRDownloadActivity.this.showProgressDialog();
		}
		
		protected Vector<VRBaseObject> doInBackground(final Integer... type) {

			Vector<VRBaseObject> gpxObjects = null;
			VRApplication appContext = (VRApplication) VRDownloadActivity.this.getApplicationContext();

			if (mParent != null && mParent.mFilename != null) {
				VRArchiveExtractor.VRFileNameOut mapFile = new VRArchiveExtractor.VRFileNameOut();

				String downloadFolderPath = VRAppFolderManager.getMapDownloadFolder();
				// A missing folder or a name that escapes it returns null, which leads straight to
				// the completion dialog.
				if (downloadFolderPath == null || !isPathInsideFolder(downloadFolderPath, mParent.mFilename)) {
					return null;
				}
				File zipFile = new File(downloadFolderPath + File.separator + mParent.mFilename);

				// GPX import relies on the mMapCountry.
				short country = mMapCountry;
				if (country == -1)
					country = VRMapDocument.getDocument().getCountry();
				
				// GPX import relies on the current map country,
				// so temporarily switch to the download's country during the extraction.
				short countryBefore = VRMapDocument.getDocument().getCountry();
				VRMapDocument.getDocument().setCountry(country);
				
				gpxObjects = VRArchiveExtractor.extractArchive(zipFile, appContext.getMapController(),
						this, mapFile, true, false);
				
				VRMapDocument.getDocument().setCountry(countryBefore);
				
				// The extractor reports the extracted map path. It becomes the result, and
				// mFilename takes its name, so "a.zip" holding "a.vrc" becomes "a.vrc" for
				// showCompleteDialog and doViewDownloadedMap.
				if (mapFile.filename != null) {
					VRDownloadActivity.this.setResultForDownloadingFile(mapFile.filename);
					File checkMapFile = new File(mapFile.filename);
					if (checkMapFile.exists()) {
						mParent.mFilename = checkMapFile.getName();
					}
				}

				// The archive is deleted whether or not anything was extracted.
				zipFile.delete(); //Remove the .zip now if we don't need it
			}
			return gpxObjects;
		}

		protected void onPostExecute(final Vector<VRBaseObject> gpxObjects) {

			if (mWakeLock != null) {
				mWakeLock.release();
			}
			VRDownloadActivity.this.dismissProgressDialog();

			mParent.mUnzipping = false;
			mParent.mUnzipTask = null;
			// With prompts off the objects are imported without asking and the activity finishes;
			// doSaveImport returns at once for a null list.
			if (!mShowPrompts) {
				doSaveImport(gpxObjects);
				finish();
			}

			// Found GPX objects are offered for import. Yes imports them, and doSaveImport then
			// shows the completion dialog; No goes straight to the completion dialog.
			if (gpxObjects != null) {
				new AlertDialogWrapper.Builder(VRDownloadActivity.this).setTitle(R.string.gpx_import_title).setMessage(VRGPXConvertor.buildImportResultMessage(gpxObjects))
						.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
                                try {
                                    dialog.dismiss();
                                }catch (Exception e){}
								doSaveImport(gpxObjects);
							}
						}).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								showCompleteDialog();
							}
						}).create().show();
			} else {
				showCompleteDialog();
			}
		}

		protected void onCancelled() {
			super.onCancelled();
			if (mWakeLock != null) {
				mWakeLock.release();
			}
			if (!mParent.isFinishing()) {
				VRDownloadActivity.this.cancelDownload();
			}
		}

		protected void onProgressUpdate(Integer... values) {
			mParent.updateProgress(values[0], values[1], true, null);
			super.onProgressUpdate(values);
		}

		public void reportProgress(int current, int max) {
			publishProgress(current, max);
		}

		public void reportProgress(int current, int max, int numErrors) {
			publishProgress(current, max);
		}
	}

	/**
	 * Downloads the media of mDownloadedRoute through VRSyncManager while holding a wake lock.
	 * mDownloadingFiles gives the progress dialog its file-count title; sync titles and object
	 * names are ignored, and only the counts are shown.
	 */
	private class VRFilesDownloadTask extends AsyncTask<Integer, Integer, Vector<VRBaseObject>> implements VRSyncManager.SyncProgressListener {
		VRDownloadActivity mParent = null;
		PowerManager.WakeLock mWakeLock;

		public VRFilesDownloadTask(VRDownloadActivity parent) {
			mParent = parent;
			PowerManager pmgr = (PowerManager) parent.getSystemService(Context.POWER_SERVICE);
			if (pmgr != null) {
				mWakeLock = pmgr.newWakeLock(PowerManager.FULL_WAKE_LOCK, "FilesDownloadTask");
			}
		}

		protected void onPreExecute() {
			mParent.mDownloadingFiles = true;
			if (mWakeLock != null) {
				mWakeLock.acquire();
			}
			VRDownloadActivity.this.showProgressDialog();
		}

		@Override
		protected Vector<VRBaseObject> doInBackground(final Integer... type) {
			return VRSyncManager.downloadRouteMedia(mDownloadedRoute, this);
		}

		public void updateSyncProgress(String syncTitle, String objName, int current, int max) {
			publishProgress(current, max);
		}

		protected void onPostExecute(final Vector<VRBaseObject> gpxObjects) {

			if (mWakeLock != null) {
				mWakeLock.release();
			}
			VRDownloadActivity.this.dismissProgressDialog();

			mParent.mDownloadingFiles = false;
			mParent.mFilesDownloadTask = null;
			// The activity finishes with RESULT_OK whatever the downloaded object list holds.
			VRDownloadActivity.this.setResultAndFinishOnUiThread(RESULT_OK);
		}

		protected void onCancelled() {
			super.onCancelled();
			mParent.mDownloadingFiles = false;
			if (mWakeLock != null) {
				mWakeLock.release();
			}
			if (!mParent.isFinishing()) {
				VRDownloadActivity.this.cancelDownload();
			}
			// cancelDownload posts RESULT_CANCELED first and this line posts RESULT_OK after it,
			// so the last result set is RESULT_OK.
			VRDownloadActivity.this.setResultAndFinishOnUiThread(RESULT_OK);
		}

		protected void onProgressUpdate(Integer... values) {
			mParent.updateProgress(values[0], values[1], true, null);
			super.onProgressUpdate(values);
		}
	}

	private void doViewDownloadedMap() {
		// A ".vrc" map is opened from its found path, or from the download folder when none is
		// found. Any other download is viewed as a premium map area, with the scale divided by
		// 1000, for example 25000 becomes 25.
		if (mFilename != null && mFilename.toUpperCase().endsWith("VRC")) {
			String fileName = mFilename;
			String path = null;
			File f[] = VRAppFolderManager.findFiles(fileName, true, false, skipFoldersForDownloadedFiles());
			if (f != null && f.length > 0)
				path = f[0].getPath();
			if (path == null) {

				String downloadFolderPath = VRAppFolderManager.getMapDownloadFolder();
				if (downloadFolderPath == null) {
					return;
				}
				path = downloadFolderPath + File.separator + fileName;
			}
			viewMapOnMap(path);
		} else {
			viewOnPremiumMap(mMapCountry, mMapScale / 1000, mMapDownloadArea);
		}
	}

	/**
	 * View this map on the map screen, showing its crop bounds.
	 *
	 * @param mapFile path of the map file
	 */
	protected void viewMapOnMap(String mapFile) {
		VRApplication appContext = (VRApplication) this.getApplicationContext();
		VRMapController mapController = appContext.getMapController();
		// This lookup blocks until the map is found. A null map leaves the screen unchanged.
		VRMapPart map = mapController.getMapByFilenameBlocking(mapFile);

		if (map != null) {
			Analytics.logMap(this, false, map.getProductName());
			viewOnPremiumMap(map.getCountry(), map.getScale(), map.getCropBounds());
		}

	}
	
	/**
	 * View this map location on the map screen.
	 *
	 * @param country the map country
	 * @param scale 0 to let the map screen choose the scale
	 * @param viewArea area to show
	 */
	protected void viewOnPremiumMap(short country, int scale, VRRectangle viewArea) {

		// Country 0 means nothing is opened.
		if (country != 0) {

			VRApplication appContext = (VRApplication) this.getApplicationContext();
			VRMapController mapController = appContext.getMapController();

			boolean autoscale = false;
			// The scale is applied only when the controller already has a positive scale and the
			// requested one is positive; otherwise the map intent is asked to choose the scale.
			if (mapController.getCurrentScale() > 0 && scale > 0) {
				mapController.setCurrentScale(scale);
			} else {
				autoscale = true;
			}

			// select the correct map, but keep the online layer when viewing an online map
			if (scale != 0 || country != 17) {
				// turn off any online layer, as the map has been changed.
				mapController.setUseOnlineMapLayer(0, false, null);
				
				OldUiVRMapUIActionsListener.changeCountryIfRequired(country);
			}

			// The map screen is opened on viewArea, which may be null when no area is known.
			Intent intent = VRIntentBuilder.getMapIntent(getApplicationContext(), viewArea, autoscale, false, false, false, false);
			startActivity(intent);
		}
	}

	/**
	 * setProgressAndMax takes the maximum first and the current value second.
	 */
	private void updateProgress(int value, int max, boolean isBytes, String submessage) {
		if (mProgressDialog != null) {
			mProgressDialog.setProgressAndMax(max, value, isBytes, submessage);
		}
	}

	/**
	 * Builds a new dialog on each call and replaces the reference. Cancelling, by button or back,
	 * sets mCancelled and cancels every running task, whose onCancelled handlers continue the
	 * flow.
	 */
	private void showProgressDialog() {
		mProgressDialog = new VRDownloadActivityProgressDialog(this);
		mProgressDialog.setContent("");

		mProgressDialog.setButton(DialogAction.NEGATIVE, getString(R.string.dialog_cancel_short), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mCancelled = true;
				if (mDownloadTask != null)
					mDownloadTask.cancel(true);
				if (mUnzipTask != null) {
					mUnzipTask.cancel(true);
				}
				if (mFilesDownloadTask != null) {
					mFilesDownloadTask.cancel(true);
				}
				if (mWebMapDownloadTask != null) {
					mWebMapDownloadTask.cancel(true);
				}
			}
		});

		// show progress for download or gazatteer download
		if (!mForceIndeterminate && (mDownloadType == 0 || mDownloadType == 2 || mDownloadType == 4)) {
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setProgressAndMax(mFilesize, 0, mDownloadType != 4, null);

			if (mUnzipping) {
				String title = getString(R.string.download_unzipping_title);
				mProgressDialog.setTitle(title);
				if (mFilename != null) {
					mProgressDialog.setContent(mFilename);
				}
			} else if (mDownloadType == 0 || mDownloadType == 4) {

				if (mDownloadType == 0) {
                    mProgressDialog.setTitle(getString(R.string.download_progress_title));
				} else {
					mProgressDialog.setTitle(getString(R.string.download_progress_title));
				}
			} else {
				String title = getString(R.string.download_progress_title);
				mProgressDialog.setTitle(title);
			}
		} else if (!mForceIndeterminate && mDownloadType == 3) {
			mProgressDialog.setIndeterminate(false);

			mProgressDialog.setProgressAndMax(mFilesize, 0, true, null);
			String title = getString(R.string.download_gazetteer_title);
			mProgressDialog.setTitle(title);

		} else if (!mForceIndeterminate && mDownloadType == 1) {
			if (mDownloadingFiles) {
				mProgressDialog.setIndeterminate(false);
				// The title carries the number of route tags that still need media.
				String title = getString(R.string.download_files_progress_title, String.valueOf(mTagsToDownload.size()));
				mProgressDialog.setTitle(title);
			} else {
				mProgressDialog.setIndeterminate(true);
				String title = getString(R.string.gazetteer_download_title);
				mProgressDialog.setTitle(title);
				
				mProgressDialog.setContent(getString(R.string.download_map_title));
			}
		} else {
			mProgressDialog.setIndeterminate(true);
			String contentInfo = getString(R.string.download_contacting_server);
			mProgressDialog.setContent(contentInfo);
		}
		// A BadTokenException from show is swallowed, so a call that arrives after the window is
		// gone does not crash.
		try {
			mProgressDialog.show();
		} catch (WindowManager.BadTokenException badToken) {
			// the window token may already have been destroyed
		}
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			try {
				// mForceIndeterminate is reset only after a successful dismiss; an
				// IllegalArgumentException from dismiss leaves it set.
				mProgressDialog.dismiss();
				mForceIndeterminate = false;
			} catch (IllegalArgumentException e) {
			}
		}
	}

	private void onWebMapDownloadComplete(boolean success) {
		if (success) {
			setResultAndFinishOnUiThread(RESULT_OK);
		} else {
			setResultAndFinishOnUiThread(RESULT_CANCELED);
		}
	}

	private void setResultForDownloadingFile(String filename) {
		setResultForDownloadingFile(filename, RESULT_OK);
	}

	/**
	 * A null name leaves any earlier result unchanged. Otherwise the trimmed path goes into
	 * "extra_mapfile_fullpath" with the given code.
	 */
	private void setResultForDownloadingFile(String filename, final int resultCode) {
		if (filename!= null) {
			Intent intent = new Intent();
			intent.putExtra("extra_mapfile_fullpath", filename.trim());
			setResult(resultCode, intent);
		}
	}

	/**
	 * The route id extra is added only when non-null; the result code is set in every case.
	 */
	private void setResultForDownloadingRoute(final int resultCode, String routeId) {
		Intent intent = new Intent();
		if (routeId != null)
			intent.putExtra("VRRouteId", routeId);
		setResult(resultCode, intent);
	}
}
