/*
 * Runs the app's startup sequence behind a splash screen, then opens MainActivity with the extras
 * and data the app was launched with. Each startup step is one branch of nextAction, guarded by a
 * boolean flag. A step marks itself done either at once or later, when its background thread, Rx
 * callback, dialog or child activity reports back. It then calls queueNextAction, which posts
 * NEXT_ACTION to mMessageHandler, so nextAction runs again on the main thread and picks the first
 * step whose flag is unset and whose conditions hold. A 120-second timer saves a report with the
 * step log if the activity has not finished by then.
 */
package com.normetia.viewranger.android;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.rxrunner.TaskRunner;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRRatingPrompt;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.billing.AbstractBilling;
import com.normetia.viewranger.billing.BillingFactory;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.map.VRLicenseManager;
import com.normetia.viewranger.map.somr.RetainSOMRs;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.AllowAccessService;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.NetworkStats;
import com.normetia.viewranger.network.api.RoutesLocalService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.network.api.models.subscriptions.MySubscriptionModel;
import com.normetia.viewranger.network.compatibility.http.HttpAuth;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.MoveFolder;
import com.normetia.viewranger.storage.StorageTests;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.sync.SyncManager;
import com.normetia.viewranger.tasks.UserConsentPostTask;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.account.AccountActivity;
import com.normetia.viewranger.ui.account.AccountUtils;
import com.normetia.viewranger.ui.dialog.FeatureNeedsPermissionDialog;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.flyover.FlyoverUtils;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.subscription_prompt.MapPromptChecker;
import com.normetia.viewranger.ui.subscription_prompt.SubscriptionsManager;
import com.normetia.viewranger.ui.tips.TipsManager;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.ObjectDumper;
import com.normetia.viewranger.utils.ShortcutUtils;
import com.normetia.viewranger.utils.VRScreenOnManager;
import com.normetia.viewranger.utilsandroid.NotificationChannelUtils;
import com.normetia.viewranger.utilsandroid.VRLogger;
import com.normetia.viewranger.virtualEye.VECompatibilityCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * This is the activity that checks and initialises all preferences and Maps
 * documents etc on startup
 */
public class VRStartupActivity extends BaseActivity {

	/**
	 * Handler message codes. NEXT_ACTION asks for the next step; each other code is sent when a
	 * background step ends, and its handler case sets that step's flag before the chain continues.
	 */
	private static final int NEXT_ACTION = 0;
	private static final int MAPS_LOADED = 1;
	private static final int BUDDIES_LOADED = 4;
	private static final int VR_FOLDER_CHECKED = 5;
	private static final int ONLINE_MAPS_LIST_LOADED = 6;
	private static final int SOFTWARE_LICENSE_CHECKED = 7;
	private static final int USER_ACCOUNT_CHECKED = 8;
	private static final int MAP_LICENSES_CHECKED = 9;

	/**
	 * Dialog id handled by onCreateDialog, which builds the exit-only version conflict dialog for
	 * it.
	 */
	private static final int OTHER_APP_VERSION_DETECTED = 9;

	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them to decide
	 * whether to continue, finish or exit the app.
	 */
	private static final int COUNTRY_PREF_ACTIVITY = 0;
	private static final int LICENSE_PREF_ACTIVITY = 1;
	private static final int REGISTER_ACTIVITY = 2;
	private static final int COUNSENT_PREF_ACTIVIY = 3;
	private static final int ACCEPT_USAGE = 4;
	private static final int EXIT_WARNING = 5;

	static {
		// Runs once when the class loads, before any instance inflates the splash layout, so
		// vector drawables from resources can be used in it.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * Written to MapSettings when a COUNTRY_PREF_ACTIVITY result arrives; stays -1 until it is
	 * set.
	 */
	private short mChosenCountry = -1;
	/**
	 * Set by the SOFTWARE_LICENSE_CHECKED message.
	 */
	private boolean mCheckedSWLicense;
	/**
	 * Set when a logged-out user chooses to sign in from the unlicensed-maps dialog;
	 * checkUserAccount then opens the account screen before any other account check.
	 */
	private boolean mSigninToValidateMaps = false;
	/**
	 * Read from the launch intent or from its forwarded extras; when set, checkMapPrompt skips the
	 * server query and leaves shouldShowMapPrompt false.
	 */
	private boolean mDontCheckMapPrompt = false;

	/**
	 * Result of the map prompt check; the final step passes it to showMaps so that MainActivity
	 * opens on the Map tab.
	 */
	private boolean shouldShowMapPrompt = false;

	/**
	 * Set by the launch intent or by the Cancel button of the unlicensed-maps dialog; makes
	 * checkUserAccount continue without showing any account screen.
	 */
	private boolean mDontAskToLogin = false;
	/**
	 * When true, the next onResume clears it and resumes the chain.
	 */
	private boolean mCreatingAccount = false;

	/**
	 * True between onStart and onStop. Steps that would start another activity finish this one
	 * instead while it is false, so no screen is opened from the background.
	 */
	private boolean mVisible = false;
	/**
	 * Step flags, one per branch of nextAction. Many steps store their method's return value here.
	 * False means a background thread, dialog or activity result will set the flag later, and
	 * until then nothing queues another step.
	 */
	private boolean mCheckedIMEI = false;
	private boolean mCheckedSDCard = false;
	private boolean mVRFolderChecked = false;
	private boolean mLoadedMaps = false;
	private boolean mLoadedBuddies = false;
	private boolean mCheckedMaps = false;
	private boolean mCheckedMapLicense = false;
	private boolean mLoadedOnlineMapList = false;
	private boolean mCheckedUserAccount = false;
	private boolean mCheckedDebug = false;
	private boolean mCheckedHttp = false;
	private boolean mCheckedSkylineCompatibility = false;
	private boolean mCheckedFlyoverCompatibility = false;
	private boolean mCheckedAllowAccess = false;
	private boolean mCheckedShowAppShutDownWarning = false;
	private boolean mCheckedMapPurchasePrompt = false;
	private boolean mCheckedSubscriptions = false;
	private boolean mCheckedWritePermissions = false;
	private boolean mCheckedReviews = false; // check for user to send
	// offline reviews
	private boolean mCheckedConsent = false;
	/**
	 * Static, so it spans every instance in the process; shouldLaunch reports false once any
	 * instance has reached onCreate.
	 */
	private static boolean startedOnce;
	private boolean mCheckedAndroid11StorageUpdate = false;
	private boolean mCheckedStoragePermission = false;

	/**
	 * When true, a result other than RESULT_OK from LICENSE_PREF_ACTIVITY exits the app.
	 */
	private boolean mRequireLicenseToRun = false;

	/**
	 * The bundle nested under "ORIGINAL_INTENT_EXTRA" and the data URI of the launch intent;
	 * showMaps copies both onto the MainActivity intent.
	 */
	Bundle extrasToSend = null;
	Uri dataToSend = null;
	/**
	 * Timer for the 120-second timeout report. It is unsubscribed when the activity stops or waits
	 * on a user dialog, and onStart arms it again.
	 */
	private Subscription mTimeoutSubscription = null;

	/**
	 * Breadcrumb log of the steps taken, added to the timeout report so a stalled step can be
	 * found.
	 */
	private StringBuilder mLog = new StringBuilder();
	/**
	 * Set once the timeout report has been saved; after that, setupTimeoutLogger no longer arms
	 * the timer for this instance.
	 */
	private boolean mSentTimeoutCrashReport = false;
	/**
	 * True when no user is logged in at onCreate. It selects the onboarding splash and a minimum
	 * 1.5-second wait after loading maps, and it stops the premium map list flag from being set at
	 * the end.
	 */
	private boolean mFirstTimeBehavior = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ShortcutUtils.removeShortcut(this);

		// Login state at launch chooses the first-time look; setTheme has to run before
		// super.onCreate for the theme to apply to this window.
		if (UserIdentity.getInstance().isUserLoggedIn()) {
			mFirstTimeBehavior = false;
		} else {
			mFirstTimeBehavior = true;
		}
		if (mFirstTimeBehavior) {
			setTheme(R.style.ViewRangerTheme_NoActionBar);
		}

		super.onCreate(savedInstanceState);
		// Set before any step runs, so shouldLaunch returns false even if this instance later
		// finishes early.
		startedOnce = true;

		// Each flag can come from this intent itself (see IntentBuilder) or from the forwarded
		// original extras; either source turns it on and neither turns it off.
		if (getIntent() != null) {
			extrasToSend = getIntent().getBundleExtra("ORIGINAL_INTENT_EXTRA");
			dataToSend = getIntent().getData();
			if (getIntent().getBooleanExtra("dont_ask_to_login", false)) {
				mDontAskToLogin = true;
			}
			if (extrasToSend != null && extrasToSend.getBoolean("dont_ask_to_login")) {
				mDontAskToLogin = true;
			}
			if (getIntent().getBooleanExtra("dont_check_map_prompt", false)) {
				mDontCheckMapPrompt = true;
			}
			if (extrasToSend != null && extrasToSend.getBoolean("dont_check_map_prompt")) {
				mDontCheckMapPrompt = true;
			}
		}

		setContentView(R.layout.activity_splash);
		// First-time users get a layout drawn behind a translucent status bar and the onboarding
		// image: a small version at once, and the large one once it has been decoded off the main
		// thread.
		if (mFirstTimeBehavior) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				window.setStatusBarColor(0x33000000);
			}
			ImageView imageView = (ImageView) findViewById(R.id.splash_background_image);
			imageView.setImageResource(R.drawable.splash_onboarding_1_small);
			showHighResBackgroundImage();
		} else {
			// Returning users see the waiting layer straight away, and its progress bar appears
			// after one second.
			showSubsequentUi(false);
		}

		// doWork runs as a later handler message, after onCreate has returned and the layout is
		// set, rather than inside onCreate.
		mMessageHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				doWork();
			}
		}, 10);
	}

	private void showHighResBackgroundImage() {
		// Decodes the large background on the heavy-lifting scheduler and sets it on the main
		// thread; a failure only prints the stack trace and leaves the small image in place.
		Observable.just(R.drawable.splash_onboarding_1c)
				.observeOn(VRSchedulers.heavyLiftingForUI())
				.map(new Func1<Integer, Bitmap>() {
					@Override
					public Bitmap call(Integer integer) {
						int biggestScreenSize = ScreenUtils.getLargestSize();
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Integer division gives the sample factor. A largest side of 960 gives
						// 1920 / 960 = 2, a half-size decode; 1080 gives 1; anything above 1920
						// gives 0, which the decoder treats like 1.
						options.inSampleSize = (int) Math.floor(1920 / biggestScreenSize);
						Bitmap decodeResource = BitmapFactory.decodeResource(getResources(), integer, options);
						// On screens smaller than 1920 the decoded bitmap is rescaled to a square
						// of the largest side, for example 1280 x 1280 for a largest side of 1280.
						if (biggestScreenSize < 1920) {
							decodeResource = Bitmap.createScaledBitmap(decodeResource, biggestScreenSize, biggestScreenSize, true);
						}
						return decodeResource;
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Bitmap>() {
							   @Override
							   public void call(Bitmap bitmap) {
								   ImageView imageView = (ImageView) findViewById(R.id.splash_background_image);
								   imageView.setImageBitmap(bitmap);
							   }
						   },
						new Action1<Throwable>() {
							@Override
							public void call(Throwable throwable) {
								throwable.printStackTrace();
							}
						});
	}

	/**
	 * Shows the waiting layer with the accent-tinted progress bar. onCreate calls it for returning
	 * users, and onActivityResult calls it after an account screen returns.
	 */
	private void showSubsequentUi(boolean showProgressNow) {
		final View waitingLayer = findViewById(R.id.waiting_layer);
		// Returns early when the layer is already visible, so a second call does not schedule the
		// progress bar again.
		if (waitingLayer.getVisibility() == View.VISIBLE) {
			return;
		}
		// First-time users only now get the toolbar and a solid status bar color, which replace
		// the translucent onboarding look.
		if (mFirstTimeBehavior) {
			findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
			//now that we are showing UI:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();
				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
				window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkGreen));
			}

		}
		waitingLayer.setVisibility(View.VISIBLE);
		final ProgressBar prog = (ProgressBar) findViewById(R.id.waiting_progress);
		prog.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.accent),
				PorterDuff.Mode.SRC_ATOP);

		// After an account screen the spinner is shown at once. Otherwise it appears after a
		// one-second delay, and not at all if the activity is finishing by then.
		if (showProgressNow) {
			prog.setVisibility(View.VISIBLE);
		} else {
			final ObjectAnimator fadeWaitingLayer = ObjectAnimator.ofFloat(findViewById(R.id.waiting_logo), "alpha", 0.0f, 1.0f).setDuration(200);
			mMessageHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isFinishing()) {
						return;
					}
					prog.setVisibility(View.VISIBLE);
				}
			}, 1000);
		}
	}

	/**
	 * Runs once per instance, from the message posted in onCreate. The setup comes before
	 * queueNextAction so that the string table and the reset billing flag are in place before any
	 * step runs.
	 */
	private void doWork() {
		setupTimeoutLogger();
		VRStringTable.setStringTable(new VRAndroidStringTable(getApplicationContext()));
		setUpMapDoc();
		// The installation date is written only while it is still 0, so it keeps the first
		// launch's time.
		if (AppSettings.getInstance().getInstallationDate() == 0) {
			AppSettings.getInstance().setInstallationDate(System.currentTimeMillis());
		}

		// A run count of 0 means no startup has yet reached the final step, because the count is
		// raised only there; first-run adjustments then clear the preferred folder ids.
		if (AppSettings.getInstance().getTimesAppRun() == 0) {
			firstTimeAdjustments();
		}

		// make sure we don't get previous set Buddy duration used
		UserSettings.getInstance().setBuddyDurationAlreadySet(false);

		mLog.append("calling queueNextAction() for first time...\n");
		// Starts the step chain; from here on, each step triggers the next one.
		queueNextAction();
	}

	@Override
	public void onStart() {
		mVisible = true;
		super.onStart();

		// Arms the timer again after onStop cancelled it. The full 120 seconds start over, so time
		// spent in the background does not count towards the timeout.
		if (mTimeoutSubscription == null || mTimeoutSubscription.isUnsubscribed()) {
			setupTimeoutLogger();
		}

		VRLogger.logd("MAPS", "Startup activity");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		applyConfiguration(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		System.out.println("flotest: splash: onDestroy()");
		if (mTimeoutSubscription != null) {
			mTimeoutSubscription.unsubscribe();
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		System.out.println("flotest: splash: onResume()");
		NetworkStats.getInstance().reset();
		// The flag is cleared before queueing, so a single account creation resumes the chain only
		// once.
		if (mCreatingAccount) {
			mCreatingAccount = false;
			queueNextAction();
		}
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cleared after super.onStop. The timer is stopped as well, so a startup left in the
		// background does not produce a timeout report.
		mVisible = false;
		if (mTimeoutSubscription != null) {
			mTimeoutSubscription.unsubscribe();
		}
	}

	/**
	 * Built with the default constructor while the activity is constructed on the main thread, so
	 * it handles messages on the main looper. Background threads report here, which keeps flag
	 * changes and UI work on the main thread; each completion code sets its flag and queues the
	 * next step.
	 */
	private Handler mMessageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SOFTWARE_LICENSE_CHECKED:
					mCheckedSWLicense = true;
					queueNextAction();
					break;
				case MAPS_LOADED:
					mLoadedMaps = true;

					queueNextAction();
					break;

				case BUDDIES_LOADED:
					mLoadedBuddies = true;
					queueNextAction();
					break;
				case NEXT_ACTION:
					nextAction();
					break;
				case VR_FOLDER_CHECKED:
					mVRFolderChecked = true;
					queueNextAction();
					break;
				case ONLINE_MAPS_LIST_LOADED:
					mLoadedOnlineMapList = true;
					queueNextAction();
					break;
				case MAP_LICENSES_CHECKED:
					mCheckedMapLicense = true;
					queueNextAction();
					break;
				case USER_ACCOUNT_CHECKED:
					mCheckedUserAccount = true;
					queueNextAction();
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Always returns true, so nextAction marks the step done straight away while the query is
	 * still running. The chain continues on completion or on error, including the 5-second
	 * timeout, and the last value emitted sets shouldShowMapPrompt.
	 */
	private boolean checkMapPrompt() {
		if (mDontCheckMapPrompt) {
			shouldShowMapPrompt = false;
			queueNextAction();
			return true;
		}
		MapPromptChecker.checkPrompt()
				.timeout(5, TimeUnit.SECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<Boolean>() {
					@Override
					public void onCompleted() {
						queueNextAction();
					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						queueNextAction();
					}

					@Override
					public void onNext(Boolean b) {
						shouldShowMapPrompt = b;
					}
				});
		return true;
	}

	/**
	 * Logged-out users skip this step. For a logged-in user, expiring subscriptions are passed to
	 * TipsManager whenever they arrive, but the chain continues at once without waiting; errors
	 * are only printed.
	 */
	private boolean checkSubscriptions() {
		if (!UserIdentity.getInstance().isUserLoggedIn()) {
			queueNextAction();
			return true;
		}

		SubscriptionsManager.checkExpiringSubs()
				.subscribe(new Subscriber<ArrayList<MySubscriptionModel>>() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
					}

					@Override
					public void onNext(ArrayList<MySubscriptionModel> mySubscriptionModels) {
						TipsManager.getInstance().setExpiringSubscripitionsToShow(mySubscriptionModels);
					}
				});
		queueNextAction();
		return true;
	}

	/**
	 * Installs a VRAndroidDebug only when VRDebug.resetDebug returns false, then continues.
	 */
	private boolean checkDebug() {
		if (!VRDebug.resetDebug()) {
			VRDebug.setDebug(new VRAndroidDebug(getApplicationContext()));
		}
		queueNextAction();
		return true;
	}

	/**
	 * Decides how to get write access to external storage. If it is granted, the permission is
	 * recorded in AppSettings and the chain continues. If it is missing but a main default folder
	 * exists, the chain continues without it. Otherwise an explanation comes first when the
	 * platform asks for a rationale, or the request is made straight away. Always returns true, so
	 * the chain moves on only when a callback calls queueNextAction.
	 */
	private boolean checkStoragePermission() {
		String[] requiredPermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		String[] stillNeeded = FeatureNeedsPermissionDialog.getPermissionDeniedList(this, requiredPermissions);
		if (stillNeeded.length == 0) {
			if (!AppSettings.getInstance().hasGivenStoragePermission()) {
				AppSettings.getInstance().setHasGivenStoragePermission(true);
			}
			queueNextAction();
			return true;
		} else if (VRAppFolderManager.getMainDefault() != null) {
			queueNextAction();
			return true;
		} else if (FeatureNeedsPermissionDialog.shouldShowPermissionRationale(this, requiredPermissions)) {
			showNeedPermissionsDialog(false);
			return true;
		} else {
			return checkStoragePermission(true);
		}
	}

	/**
	 * Requests the permission through FeatureNeedsPermissionDialog. Granting it records the
	 * permission and continues. Cancelling shows the explanation dialog, with the must-have text
	 * when this was not the first try. Every request made from that dialog's OK button passes
	 * firstTry false.
	 */
	private boolean checkStoragePermission(final boolean firstTry) {
		Runnable nextStep = new Runnable() {
			@Override
			public void run() {
				AppSettings.getInstance().setHasGivenStoragePermission(true);
				queueNextAction();
			}
		};
		Runnable onCancel = new Runnable() {
			@Override
			public void run() {
				showNeedPermissionsDialog(!firstTry);
			}
		};
		String[] requiredPermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		FeatureNeedsPermissionDialog.showOrRun(this, requiredPermissions, nextStep, onCancel, 0, !firstTry);
		return true;
	}

	/**
	 * A non-cancelable dialog with only two ways out: OK asks again with firstTry false, and Exit
	 * finishes the activity. The timeout timer is stopped first, because the wait now depends on
	 * the user.
	 */
	private void showNeedPermissionsDialog(boolean isSecondTry) {
		if (mTimeoutSubscription != null) {
			mTimeoutSubscription.unsubscribe();
		}
		MaterialDialog.Builder permissionsFeedback = new MaterialDialog.Builder(this);
		if (isSecondTry) {
			permissionsFeedback.content(R.string.permission_error_storage_musthave);
		} else {
			permissionsFeedback.content(R.string.permission_rationale_generic_storage);
		}
		permissionsFeedback.positiveText(R.string.dialog_button_ok);
		permissionsFeedback.negativeText(R.string.dialog_button_exit_long);
		permissionsFeedback.autoDismiss(true);
		permissionsFeedback.cancelable(false);

		permissionsFeedback.onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
				checkStoragePermission(false);
			}
		});
		permissionsFeedback.onNegative(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
				finish();
			}
		});
		permissionsFeedback.show();
	}

	/**
	 * Runs at most one step per call, starting each time from the top. Steps that need a folder
	 * are skipped while none is selected; once a later step selects one, a following call runs the
	 * skipped step, because it comes earlier in the chain. When no step is left, the last branch
	 * completes startup.
	 */
	private void nextAction() {
		// Access check. A refusal already stored blocks the app at once, without a network call;
		// otherwise the server is asked, and a network error counts as allowed.
		if (!mCheckedAllowAccess) {
			VRLogger.logd("STARTUP", "check allowed to use app\n");
			mLog.append("check allowed to use app\n");

			if (!AllowAccessSettings.getInstance().getAllowAccess()) {
				// Background services and recording are stopped before the blocking screen opens;
				// when that screen returns (ACCEPT_USAGE), the app exits.
				VRApplication.getApp().killBackgroundServicesAndStopRecording();

				Intent intent = AccountActivity.createIntentForAppUsageBlockingScreen(this);
				startActivityForResult(intent, ACCEPT_USAGE);
			} else {
				AllowAccessService.getService().getAllowAccess()
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Action1<AllowAccessService.AllowAccessModel>() {
							@Override
							public void call(AllowAccessService.AllowAccessModel allowAccessModel) {
								AllowAccessSettings.getInstance().setAllowAccess(allowAccessModel.allowAccess);
								if (!allowAccessModel.allowAccess) {
									VRApplication.getApp().killBackgroundServicesAndStopRecording();

									Intent intent = AccountActivity.createIntentForAppUsageBlockingScreen(VRStartupActivity.this);
									startActivityForResult(intent, ACCEPT_USAGE);
								} else {
									mCheckedAllowAccess = true;
									queueNextAction();
								}
							}
						}, new Action1<Throwable>() {
							@Override
							public void call(Throwable throwable) {
								mCheckedAllowAccess = true;
								queueNextAction();
							}
						});
			}

		} else if (((VRApplication) getApplicationContext()).isInitialised()) {
			// Reached when an earlier startup in this process already finished the checks: the
			// remaining steps are skipped and MainActivity opens directly.
			VRLogger.logd("STARTUP", "show map activity because everything is already initialized\n");
			mLog.append("show map activity because everything is already initialized\n");
			showMaps(false);
			finish();
		} else if (!mCheckedSkylineCompatibility) {
			VRLogger.logd("STARTUP", "checking skyline compatibility\n");
			mLog.append("checking skyline compatibility\n");
			// The flag is set before the check, and the next step is queued right after it
			// returns, so startup does not wait for the GPU test.
			mCheckedSkylineCompatibility = true;
			checkSkylineCompatibility();
			queueNextAction();
		} else if (!mCheckedFlyoverCompatibility) {
			VRLogger.logd("STARTUP", "checking 3d flyover compatibility\n");
			mLog.append("checking 3d flyover compatibility\n");
			checkFlyoverCompatibility();
			// will set mCheckedFlyoverCompatibility once done, will call queueNextAction()
		} else if (!mCheckedStoragePermission) {
			VRLogger.logd("STARTUP", "checking storage permission\n");
			mLog.append("checking storage permission\n");
			// The flag is set now, even while a permission request or dialog may still be open;
			// the chain only moves on from the grant callback or from the dialogs' buttons.
			mCheckedStoragePermission = checkStoragePermission();
		} else if (!mCheckedDebug) {
			VRLogger.logd("STARTUP", "check debug\n");
			mLog.append("check debug\n");
			mCheckedDebug = checkDebug();
		} else if (!mCheckedIMEI) {
			VRLogger.logd("STARTUP", "check imei\n");
			mLog.append("check imei\n");
			mCheckedIMEI = checkIMEI();
		} else if (!mCheckedSDCard) {
			VRLogger.logd("STARTUP", "check if primary storage is not mounted\n");
			mLog.append("check if primary storage is not mounted\n");
			// False when storage is not mounted: the exit-only dialog is shown and no next step is
			// queued, so the chain stops here.
			mCheckedSDCard = checkIfPrimaryStorageIsNotMounted();
		} else if (!mCheckedAndroid11StorageUpdate && VRAppFolderManager.hasSelectedDefaultFolder() && VRAppFolderManager.hasSelectedMapsFolder()) {
			// Sets its own flag before doing anything, so it runs at most once.
			checkAndroid11StorageUpdate();
			// once done, this will call queueNextAction() for us.
		} else if (!mCheckedHttp) {
			VRLogger.logd("STARTUP", "check http\n");
			mLog.append("check http\n");
			mCheckedHttp = checkHttp();
		} else if (!mLoadedMaps && VRAppFolderManager.hasSelectedMapsFolder()) {
			VRLogger.logd("MAPS", "load maps");
			mLog.append("load maps\n");
			// loadMaps returns false; its thread sends MAPS_LOADED, and that message sets the
			// flag.
			mLoadedMaps = loadMaps();
		} else if (!mLoadedBuddies && VRAppFolderManager.hasSelectedDefaultFolder()) {
			VRLogger.logd("STARTUP", "load buddy list\n");
			mLog.append("load buddy list\n");
			// buddyBeacon returns false; the flag is set by the BUDDIES_LOADED message.
			mLoadedBuddies = buddyBeacon();
		} else if (!mCheckedMapLicense && VRAppFolderManager.hasSelectedMapsFolder()) {
			VRLogger.logd("STARTUP", "check map license\n");
			mLog.append("check map license\n");
			// Returns false; showMapLicenseDialog sets the flag itself once the background license
			// read is done.
			mCheckedMapLicense = checkMapLicense();
		} else if (!mLoadedOnlineMapList && VRAppFolderManager.hasSelectedMapsFolder()) {
			VRLogger.logd("STARTUP", "load online map list\n");
			mLog.append("load online map list\n");
			// The flag is set only by the ONLINE_MAPS_LIST_LOADED message.
			loadOnlineMapList();
		} else if (!mCheckedUserAccount) {
			VRLogger.logd("STARTUP", "check user account\n");
			mLog.append("check user account\n");
			// False while an account screen is open; its result sends USER_ACCOUNT_CHECKED, which
			// sets the flag.
			mCheckedUserAccount = checkUserAccount();
		} else if (!mCheckedShowAppShutDownWarning && AllowAccessSettings.getInstance().getAllowAccess()) {
			// Runs only while access is allowed; onActivityResult sets the flag when the warning
			// screen returns, whatever its result.
			startActivityForResult(AccountActivity.createIntentForAppShutDownWarningScreen(this), EXIT_WARNING);
		} else if (!mCheckedMaps && VRAppFolderManager.hasSelectedMapsFolder()) {
			VRLogger.logd("MAPS", "check maps");
			mLog.append("check maps\n");
			// Always true; when needed, the default online layer is chosen asynchronously before
			// this step queues the next one.
			mCheckedMaps = checkMaps();
		} else if (!mVRFolderChecked) {
			VRLogger.logd("STARTUP", "check vr folder\n");
			mLog.append("check vr folder\n");
			// The flag is set by the VR_FOLDER_CHECKED message; a failed folder check leaves the
			// exit-only dialog on screen instead.
			mVRFolderChecked = checkVRFolder();
		} else if (!mCheckedMapPurchasePrompt && VRAppFolderManager.hasSelectedDefaultFolder()) {
			mLog.append("check map prompt\n");
			mCheckedMapPurchasePrompt = checkMapPrompt();
		} else if (!mCheckedSubscriptions) {
			mLog.append("check subscriptions\n");
			mCheckedSubscriptions = checkSubscriptions();
		} else if (!mCheckedWritePermissions) {
			mLog.append("check permission of object and map folders\n");

			mCheckedWritePermissions = checkWritePermissionsOfObjectAndMapsFolders();
		} else if (!mCheckedReviews) {
			mLog.append("check and send offline reviews\n");
			mCheckedReviews = checkReviews();
		} else if (VRUncaughtExceptionHandler.needTosendCrashes()
				&& AppSettings.getInstance().getTimesAppRun() > 0
				&& UserSettings.getInstance().getCrashReportsPrompt()
				&& !UserSettings.getInstance().getCrashReportsAutoSend()) {
			// This branch has no flag of its own. Both answers clear the prompt setting, so on the
			// next call its condition is false and the chain moves on to the consent check.
			mLog.append("check and show crashReports prompt\n");
			MaterialDialog.Builder crashPrompt = new MaterialDialog.Builder(this);
			crashPrompt.title(getString(R.string.prefs_privacy_crash_reporting_title));
			crashPrompt.content(getString(R.string.prefs_privacy_crash_reporting_description) + "\n" + getString(R.string.help_crashReports_automatically) + " ?");
			crashPrompt.positiveText(R.string.dialog_button_yes);
			crashPrompt.negativeText(R.string.dialog_button_no);
			crashPrompt.cancelable(false);
			crashPrompt.onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
					UserSettings.getInstance().setCrashReportsAutoSend(true);
					UserSettings.getInstance().setCrashReportsPrompt(false);
					queueNextAction();

				}
			});
			crashPrompt.onNegative(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
					dialog.dismiss();
					UserSettings.getInstance().setCrashReportsPrompt(false);
					queueNextAction();
				}
			});
			crashPrompt.show();
		} else if (!mCheckedConsent
				&& AppSettings.getInstance().getTimesAppRun() > 0
				&& MiscUtils.isNetworkConnected()
				&& UserIdentity.getInstance().isUserLoggedIn()) {
			// Asks the server only when consent still has to be posted or the consent panel was
			// never shown. The 3-second timeout, like any other error, marks consent checked and
			// continues.
			if (UserSettings.getInstance().shouldPostConsent() || !UserSettings.getInstance().consentPanelShowed()) {
				UserService.getService().getMe(CacheService.CacheMode.NETWORK_ONLY)
						.timeout(3, TimeUnit.SECONDS)
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Subscriber<User>() {
							@Override
							public void onCompleted() {

							}

							@Override
							public void onError(Throwable e) {
								e.printStackTrace();
								mCheckedConsent = true;
								queueNextAction();
							}

							@Override
							public void onNext(User user) {
								// Marked checked before branching, so this step does not run
								// again. If the panel is wanted and consent is pending, the
								// consent is posted in the background and the chain continues. If
								// the panel is wanted with no consent pending, the consent page
								// opens, or the activity finishes when not visible. Otherwise the
								// chain continues.
								mCheckedConsent = true;
								if (user.showConsentPanel()
										&& UserSettings.getInstance().shouldPostConsent()) {
									UserConsentPostTask task = new UserConsentPostTask("user_consent_prompt");
									TaskRunner.getInstance().run(task);
									queueNextAction();
								} else if (user.showConsentPanel()
											   && !UserSettings.getInstance().shouldPostConsent()) {
									if (!mVisible) { // to avoid calling startActivityForResult
										finish();
										return;
									}
									// The page returns as COUNSENT_PREF_ACTIVIY; cancelling it
									// ends startup.
									Intent intent = AccountActivity.createIntent(VRStartupActivity.this, AccountActivity.Page.AccountConsent, user.showConsentPanel);
									System.out.println("flotest: splash: start AccountActivity (contsent)... " + mVisible);
									startActivityForResult(intent, COUNSENT_PREF_ACTIVIY);
								} else {
									queueNextAction();
								}
							}
						});
			} else {
				mCheckedConsent = true;
				queueNextAction();
			}
		} else {
			// Final step, reached when no check is left. It marks the application initialised, so
			// later startups in this process skip the checks. It also updates run counters and
			// settings, opens MainActivity and finishes.
			mLog.append("checks finished, now doing the remaining stuff\n");

			if (UserSettings.getInstance().isLogActive()) {
				VRUserLog.msg("MAIN", "Startup screen init.");
			}

			final AppSettings appSettings = AppSettings.getInstance();
			final VRApplication application = (VRApplication) getApplicationContext();
			application.setInitialised(true);

			this.setProgressBarIndeterminateVisibility(false);
			VRScreenOnManager.getInstance().startingNewAppSession();

			// Both first-run blocks test the run count before it is raised a few lines below; on a
			// first run in the listed countries, the length type is set to 1.
			if (appSettings.getTimesAppRun() == 0) {
				Analytics.logEvent(Analytics.Category.Account, Analytics.Action.OpenAppForFirstTime);
			}

			if (appSettings.getTimesAppRun() == 0) {
				Locale locale = Locale.getDefault();

				if (locale.getCountry().equalsIgnoreCase("gb") || locale.getCountry().equalsIgnoreCase("us") || locale.getCountry().equalsIgnoreCase("vg") || locale.getCountry().equalsIgnoreCase("ky") || locale.getCountry().equalsIgnoreCase("lr") || locale.getCountry().equalsIgnoreCase("mm")) {
					UserSettings.getInstance().setLengthType(1);
				}
			}

			// The count goes up only here, so a startup that was interrupted is still treated as a
			// first run the next time.
			appSettings.setTimesAppRun(appSettings.getTimesAppRun() + 1);
			appSettings.setRatingPromptTimesAppRun(appSettings.getRatingPromptTimesAppRun() + 1);

			UserSettings.getInstance().setHideOverlay(false);

			createAllNotificationChannels();

			final boolean wiFiConnected = MiscUtils.isWiFiConnected(this);

			VRRatingPrompt.makeChecksAndSetFlag(application.getMapController(), application.getOnlineMapSelectionManager(), wiFiConnected);

			// Pending crash reports are sent only over Wi-Fi.
			if (wiFiConnected) {
				mLog.append("send reports...\n");
				VRUncaughtExceptionHandler.sendReports(this);
			}

			//Early in the app lifecycle, download any premium maps
			if (!mFirstTimeBehavior) {
				// Only for users who were logged in at launch.
				AppSettings.getInstance().setPremiumMapListUpdateFlag(true);
			}

			// Opens the Map tab when the map prompt check asked for it, except on Blackberry.
			showMaps(shouldShowMapPrompt && !com.normetia.viewranger.VRConfigure.isBlackberry());

			AbstractBilling billingImpl = BillingFactory.getBilling(this);

			// setUpMapDoc set this flag to false at the start of doWork.
			if (!UserSettings.getInstance().hasCheckedInAppBilling()) {
				billingImpl.checkBillingSupported();
			}

			System.out.println("flotest: billingtest: vrstartupactivity: calling restoreTransactionsIfNecessary");
			billingImpl.restoreTransactionsIfNecessary();

			maybeUpdateSOMRWatchList();

			SyncManager.syncModules(false, 2);

			mLog.append("we are done, call finish()\n");

			// Once the activity is finishing, queueNextAction posts nothing, so callbacks that are
			// still pending cannot restart the chain.
			finish();
		}
	}

	/**
	 * Posts to the handler instead of calling nextAction, so each step's callback returns before
	 * the next step starts and steps never nest on the stack. Nothing is posted once the activity
	 * is finishing; this is how exitApp and finish stop the chain.
	 */
	private void queueNextAction() {
		if (!isFinishing()) {
			mMessageHandler.sendEmptyMessage(NEXT_ACTION);
		}
	}

	private void firstTimeAdjustments() {
		//First time we run the app, clear these preferred folders
		UserSettings.getInstance().clearPreferredMainMapsFolderId();
		UserSettings.getInstance().clearPreferredMainDefaultFolderId();
		UserSettings.getInstance().clearPreferredMainFolderId();
	}

	/**
	 * Creates the notification channels used by background work, buddy beacon, alarms, push and
	 * track recording; the two alarm channels use the sounds chosen in user settings.
	 */
	private void createAllNotificationChannels() {
		NotificationChannelUtils.getNotificationChannelForBackgroundWork(this);
		NotificationChannelUtils.getNotificationChannelForBuddyBeacon(this);
		String arrivalAlarmSound = UserSettings.getInstance().getArrivalAlarmSound();
		NotificationChannelUtils.getNotificationChannelForWaypointAlarm(this, arrivalAlarmSound);
		String offRouteAlarmSound = UserSettings.getInstance().getOffRouteAlarmSound();
		NotificationChannelUtils.getNotificationChannelForOffRouteAlarm(this, offRouteAlarmSound);
		NotificationChannelUtils.getNotificationChannelForPush(this);
		NotificationChannelUtils.getNotificationChannelForTrackRecording(this);
	}

	/**
	 * Runs MoveFolder.doIt and branches on the code it returns. Code 3 saves a custom crash report
	 * and continues. Code 4 shows a non-cancelable wait dialog while doItCopy runs. Code 5 moves
	 * the remaining items and continues. Any other code simply continues.
	 */
	private void checkAndroid11StorageUpdate() {
		// Set first, so this step is never repeated, even when it ends in the error dialog.
		mCheckedAndroid11StorageUpdate = true;
		final MoveFolder moveFolder = new MoveFolder();
		int errorCode = moveFolder.doIt(this);
		if (errorCode == 3) {
			VRUncaughtExceptionHandler.getInstance().saveCustomCrash("error moving forbidden folder: " + moveFolder.getErrorDetailsMessage(true), moveFolder.getErrorException());
			queueNextAction();
		} else if (errorCode == 4) {
			MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
			String messageContent = getString(R.string.kitkatWarning_desc_default_folder);
			dialog.title(R.string.dialog_message_pleaseWait);
			dialog.cancelable(false);
			dialog.content("" + messageContent);
			final MaterialDialog progDialog = dialog.build();
			progDialog.show();
			Observable<Integer> observable = moveFolder.doItCopy(this.getApplicationContext());
			observable.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<Integer>() {
						@Override
						public void call(Integer aReDownload) {
							// A copy result of 3 saves a report and leaves the chain waiting on
							// the error dialog, which continues once it is dismissed; any other
							// result continues at once.
							if (aReDownload == 3) {
								progDialog.dismiss();
								VRUncaughtExceptionHandler.getInstance().saveCustomCrash("error copying forbidden folder: " + moveFolder.getErrorDetailsMessage(true), moveFolder.getErrorException());
								showAndroid11StorageUpdateError(moveFolder);
							} else {
								progDialog.dismiss();
								queueNextAction();
							}
						}
					}, new Action1<Throwable>() {
						@Override
						public void call(Throwable throwable) {
							// An error from the copy dismisses the wait dialog and continues.
							throwable.printStackTrace();
							progDialog.dismiss();
							queueNextAction();
						}
					});
		} else if (errorCode == 5) {
			moveFolder.doItMoveRemaining(this.getApplicationContext());
			queueNextAction();
		} else {
			queueNextAction();
		}
	}

	/**
	 * Error dialog shown after a failed copy. Both ways out end in queueNextAction: OK directly,
	 * or the Close button of the details dialog opened by the negative button.
	 */
	private void showAndroid11StorageUpdateError(final MoveFolder moveFolder) {
		StringBuilder infoText = new StringBuilder();
		infoText.append("In the future, you will not be able to access your ViewRanger data stored on this phone any more. We plan to release an app update in October where you will lose all your routes, tracks, and maps stored on this phone. Then, you will have to sync your data from your account and re-download your maps.");
		// The mover's short error message is added below the fixed text when there is one.
		if (moveFolder.getErrorMessage() != null) {
			infoText.append("\n\n" + moveFolder.getErrorMessage());
		}

		MaterialDialog.Builder notEnoughSpaceDialog = new MaterialDialog.Builder(VRStartupActivity.this);
		notEnoughSpaceDialog.title(R.string.notification_warning);
		notEnoughSpaceDialog.content(infoText.toString());
		notEnoughSpaceDialog.positiveText(R.string.dialog_button_ok);
		notEnoughSpaceDialog.negativeText(R.string.error_button_details);
		notEnoughSpaceDialog.cancelable(false);
		notEnoughSpaceDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
				dialog.dismiss();
				queueNextAction();
			}
		});
		notEnoughSpaceDialog.onNegative(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
				MaterialDialog.Builder errorDetails = new MaterialDialog.Builder(VRStartupActivity.this);
				errorDetails.positiveText(R.string.dialog_button_close);
				errorDetails.content(moveFolder.getErrorDetailsMessage(false));
				errorDetails.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						dialog.dismiss();
						queueNextAction();
					}
				});
				errorDetails.show();
				dialog.dismiss();
			}
		});
		notEnoughSpaceDialog.show();
	}

	/**
	 * Resets the in-app billing flag, so that the final step calls checkBillingSupported; always
	 * returns true.
	 */
	private boolean setUpMapDoc() {
		UserSettings.getInstance().setHasCheckedInAppBilling(false);
		return true;
	}


	/**
	 * Logged-in users only. The watch list is refreshed when the stored update date is older than
	 * the fixed threshold. Otherwise the online maps are fetched on the network scheduler, and the
	 * list is refreshed only if a subscription map started after the last update. In both cases an
	 * upload of retained ids is then attempted.
	 */
	private void maybeUpdateSOMRWatchList() {
		if (!UserIdentity.getInstance().isUserLoggedIn()) {
			return;
		}
		final long timeNow = System.currentTimeMillis();
		final long lastUpdate = AppSettings.getInstance().getSOMRUpdateDate();
		if (lastUpdate + 7 * 24 * 60 * 1000 < timeNow) {
			updateSOMRWatchList();
		} else {
			OnlineMaps.getOnlineMaps()
					.subscribeOn(VRSchedulers.network())
					.map(new Func1<ArrayList<OnlineMapInfo>, Boolean>() {
						@Override
						public Boolean call(ArrayList<OnlineMapInfo> mapInfos) {
							for (OnlineMapInfo mapInfo : mapInfos) {
								if (mapInfo.getSubscriptionType() != null
										&& mapInfo.getSubStarts() != null) {//we should only care about subscription maps
									// Subscription start is in seconds and the update date is in
									// milliseconds. With lastUpdate 5,000,000 and getSubStarts
									// 6,000, 6,000 * 1000 = 6,000,000 is later, so the list is
									// refreshed. The first match ends the scan.
									if (lastUpdate < mapInfo.getSubStarts() * 1000L) {
										return true;
									}
								}
							}
							return false;
						}
					}).subscribe(new Action1<Boolean>() {
				@Override
				public void call(Boolean b) {
					if (b) {
						updateSOMRWatchList();
					}
				}
			}, new Action1<Throwable>() {
				@Override
				public void call(Throwable throwable) {
					throwable.printStackTrace();
				}
			});
		}

		RetainSOMRs.getInstance().tryToUploadRetainedIdsToServer(true);
	}

	/**
	 * The update date is stored only when the refresh completes, so a failed refresh keeps the old
	 * date and a later startup tries again; items emitted along the way are ignored.
	 */
	private void updateSOMRWatchList() {
		if (!UserIdentity.getInstance().isUserLoggedIn()) {
			return;
		}
		RetainSOMRs.getInstance().updateWatchListFromNetwork()
				.subscribe(new Action1<RetainSOMRs.DBRetainSOMR>() {
							   @Override
							   public void call(RetainSOMRs.DBRetainSOMR retainSOMR) {
							   }
						   },
						new Action1<Throwable>() {
							@Override
							public void call(Throwable throwable) {
								throwable.printStackTrace();
							}
						},
						new Action0() {
							@Override
							public void call() {
								AppSettings.getInstance().setSOMRUpdateDate(System.currentTimeMillis());
							}
						});
	}

	/**
	 * Returns true at once. The chain continues only if a non-null device id was emitted;
	 * otherwise an error dialog offers Exit, plus Retry on dev builds.
	 */
	private boolean checkIMEI() {
		DeviceIdUtils.getOrGenerateDeviceId()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Subscriber<String>() {
					// Starts as an error and is cleared only by a non-null id, so completing
					// without any id counts as a failure.
					boolean error = true;

					@Override
					public void onCompleted() {
						if (!error) {
							queueNextAction();// check SD card if writeable
							return;
						}

						//error
						if (isFinishing()) return;

						// The timeout timer is stopped while the dialog waits for the user.
						if (mTimeoutSubscription != null) {
							mTimeoutSubscription.unsubscribe();
						}
						final AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(VRStartupActivity.this);

						builder.setTitle(R.string.notification_warning);
						builder.setMessage(R.string.splashscreen_error_cantactivate);
						builder.setNegativeButton(R.string.dialog_button_exit, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								exitApp();
							}
						});
						if (DebugSettings.getInstance().isDevBuild()) {
							builder.setPositiveButton("Retry [debug]", new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									// Retry resumes the chain through queueNextAction.
									queueNextAction();
								}
							});
						}
						builder.show();
					}

					@Override
					public void onError(Throwable e) {
						// Errors take the same path as completion; error stays true unless a
						// non-null id arrived first.
						onCompleted();
					}

					@Override
					public void onNext(String id) {
						if (id != null) {
							error = false;
						}
					}
				});
		return true;
	}

	/**
	 * Runs the GPU compatibility test on the skylinetestview surface of the splash layout.
	 */
	private void checkSkylineCompatibility() {
		GLSurfaceView glSurfaceView = (GLSurfaceView) findViewById(R.id.skylinetestview);
		VECompatibilityCheck.testGPUCompatibility(this, glSurfaceView, null, false);
	}

	/**
	 * Updates the cached flyover compatibility, using the main view as the parent. The flag is set
	 * on a result and on an error alike, so the chain continues in both cases.
	 */
	private void checkFlyoverCompatibility() {
		ViewGroup glParent = (ViewGroup) findViewById(R.id.main);
		FlyoverUtils.updateCachedCompatibility(this, glParent)
				.subscribe(new Action1<Boolean>() {
					@Override
					public void call(Boolean aBoolean) {
						mCheckedFlyoverCompatibility = true;
						queueNextAction();
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						throwable.printStackTrace();
						mCheckedFlyoverCompatibility = true;
						queueNextAction();
					}
				});
	}

	/**
	 * Starts the HTTP auth request and continues without waiting for it; always returns true.
	 */
	public boolean checkHttp() {
		final HttpAuth httpAuth = HttpAuth.getInstance();
		httpAuth.requestAuth();
		queueNextAction();
		return true;
	}

	/**
	 * Continues only when external storage is mounted. Otherwise it returns false and leaves the
	 * exit-only dialog on screen.
	 */
	private boolean checkIfPrimaryStorageIsNotMounted() {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			showNoSDCardDialog();
			return false;
		}
		queueNextAction();
		return true;
	}

	/**
	 * Opens at most one account screen, in this order: sign-in to validate maps, a login reminder
	 * for logged-out users, then device activation for logged-in users. The reminder and
	 * activation also need a network connection. Opening a screen returns false, and the flag is
	 * set later through USER_ACCOUNT_CHECKED. If a screen is needed but the activity is not
	 * visible, it finishes instead; if none is needed, the chain continues.
	 */
	private boolean checkUserAccount() {
		// An intent flag, or cancelling the unlicensed-maps dialog, skips every account screen.
		if (mDontAskToLogin) {
			mLog.append("don't ask to login because the attribute forbids it\n");
			createPermissionFreeFolderIfNecessary();
			queueNextAction();
			return true;
		}

		boolean needsLoginReminder = AppSettings.getInstance().shouldShowAccountReminder()
		&& !UserIdentity.getInstance().isUserLoggedIn()
		&& MiscUtils.isNetworkConnected();

		boolean needsDeviceActivation = AppSettings.getInstance().getShouldShowDeviceActivationUi()
		&& UserIdentity.getInstance().isUserLoggedIn()
		&& MiscUtils.isNetworkConnected();

		if (mSigninToValidateMaps) {
			if (mVisible) {
				mLog.append("need to sign in to validate maps, starting AccountActivity...\n");
				Intent intent = AccountActivity.createIntent(this);
				System.out.println("flotest: splash: start AccountACtivity (validate)... " + mVisible);
				startActivityForResult(intent, REGISTER_ACTIVITY);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				return false;
			} else {
				mLog.append("need to sign in to validate maps, but activity not in foreground. ignore.\n");
				finish();
				return true;
			}
		} else if (needsLoginReminder) {
			if (mVisible) {
				mLog.append("need to sign in because user is not logged in, starting AccountActivity...\n");
				Intent intent = AccountActivity.createIntent(this);
				System.out.println("flotest: splash: start AccountActivity (not logged in)... " + mVisible);
				startActivityForResult(intent, REGISTER_ACTIVITY);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				return false;
			} else {
				mLog.append("need to sign in because user is not logged in, but activity is not in foreground. ignore.\n");
				finish();
				return true;
			}
		} else if (needsDeviceActivation) {
			if (mVisible) {
				System.out.println("flotest: usertest: should activate while logged in. has auth errors: " + NetworkStats.getInstance().hasAuthError() + "; startup count: " + AppSettings.getInstance().getTimesAppRun());
				mLog.append("need to activate device while already logged in - probably because user account was restored from backup. testing to login...\n");
				// Tests the stored credentials by fetching the user. Success opens the validate
				// options page. Failure logs the user out, clears the activation flag and opens
				// the login screen. Both screens return as REGISTER_ACTIVITY.
				UserService.getService().getMe(CacheService.CacheMode.ANY_CACHE_THEN_NETWORK)
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Subscriber<User>() {
							@Override
							public void onCompleted() {
								System.out.println("flotest: usertest: should activate while logged in. onCompleted()");
							}

							@Override
							public void onError(Throwable e) {
								mLog.append("need to activate device while already logged in - auth details don't work. log out user, and show login flow.\n");

								System.out.println("flotest: usertest: should activate while logged in. onError(): " + e);
								UserIdentity.getInstance().logOffUser();
								AppSettings.getInstance().setShouldShowDeviceActivationUi(false);
								Intent intent = AccountActivity.createIntent(VRStartupActivity.this);
								System.out.println("flotest: splash: start AccountActivity (not logged in)... " + mVisible);
								startActivityForResult(intent, REGISTER_ACTIVITY);
								overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
							}

							@Override
							public void onNext(User user) {
								mLog.append("need to activate device while already logged in - auth could authenticate. showing account validate screen...\n");

								System.out.println("flotest: usertest: should activate while logged in. onNext(): " + user);
								Intent intent = AccountActivity.createIntent(VRStartupActivity.this, AccountActivity.Page.AccountValidateOptions);
								startActivityForResult(intent, REGISTER_ACTIVITY);
								overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
							}
						});
				return false;
			} else {
				mLog.append("need to activate device while already logged in - but activity is not in foreground, so we ignore it this time around");
				finish();
				return true;
			}
		} else {
			mLog.append("no need to sign in, just continue...\n");
			createPermissionFreeFolderIfNecessary();
			queueNextAction();
			return true;
		}
	}

	/**
	 * Only when no default folder is selected: allows a folder that needs no storage permission,
	 * then runs folder initialisation.
	 */
	private void createPermissionFreeFolderIfNecessary() {
		if (!VRAppFolderManager.hasSelectedDefaultFolder()) {
			VRAppFolderManager.getInstance(this).setAllowCreatingPermissionFreeFolder(true);
			VRAppFolderManager.initialized();
		}
	}

	/**
	 * Folder initialisation runs on a new thread. Success sends VR_FOLDER_CHECKED; failure shows
	 * the exit-only dialog on the UI thread unless the activity is finishing. Returns false, so
	 * the flag waits for the message.
	 */
	private boolean checkVRFolder() {
		Thread thread = new Thread() {
			@Override
			public void run() {
				if (VRAppFolderManager.initialized()) {
					mMessageHandler.sendEmptyMessage(VR_FOLDER_CHECKED);
				} else {
					VRStartupActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							VRLogger.logd("STARTUP", "vr folder not initilaized\n");

							if (!isFinishing()) {
								showCreateVRFolderFailedDialog();
							}
						}
					});
				}
			}
		};
		thread.start();
		return false;
	}

	/**
	 * Loads maps on a new thread with the saved map scale, then sends MAPS_LOADED; returns false,
	 * so the flag waits for that message.
	 */
	private boolean loadMaps() {
		Thread thread = new Thread() {

			@Override
			public void run() {
				long firstShownDialog = 0;
				// First-time users get MAPS_LOADED no earlier than 1.5 s after loading began. For
				// a start at uptime 10,000, the target is 11,500: a load done at 10,400 posts the
				// message for 11,500, while one done at 12,000 sends it at once.
				if (VRStartupActivity.this.mFirstTimeBehavior) {
					//wait longer in order to show the animation
					firstShownDialog = SystemClock.uptimeMillis() + 1500;
				}
				((VRApplication) getApplicationContext()).getMapController().loadMapsBlocking(MapSettings.getInstance().getSavedChosenMapScale());

				if (firstShownDialog > SystemClock.uptimeMillis()) {
					mMessageHandler.sendEmptyMessageAtTime(MAPS_LOADED, firstShownDialog);
				} else {
					mMessageHandler.sendEmptyMessage(MAPS_LOADED);
				}
			}
		};

		thread.start();
		return false;
	}

	/**
	 * With no licensed maps and no online layer chosen yet (0), picks a default online layer;
	 * otherwise continues at once. Always returns true.
	 */
	private boolean checkMaps() {
		int countLicensed = ((VRApplication)getApplicationContext()).getMapController().getCountLicensed();
		VRLogger.logd("MAPS", "check, found "+countLicensed+" maps in controller");
		boolean hasMaps = countLicensed > 0;
		if (!hasMaps) {
			final MapSettings doc = MapSettings.getInstance();
			if (doc.getOnlineMapLayer() == 0) { //set online default based on maps available
				// The default source id wins if it is in the list; otherwise the first map whose
				// country is 17 is used. For [country 17 id 5, default id 3], the result is 3,
				// because the default overwrites usMapId. An empty list or an error falls back to
				// the default source id.
				OnlineMaps.getOnlineMaps(false).subscribe(new Subscriber<ArrayList<OnlineMapInfo>>() {
							@Override
							public void onCompleted() {
								queueNextAction();
							}

							@Override
							public void onError(Throwable e) {
								doc.setOnlineMapLayer(VRConfigure.getOnlineMapDefaultSourceId());
								queueNextAction();
							}

							@Override
							public void onNext(ArrayList<OnlineMapInfo> onlineMapInfos) {
								if (onlineMapInfos != null && !onlineMapInfos.isEmpty()) {
									int usMapId = -1;
									for (OnlineMapInfo onlineMapInfo : onlineMapInfos) {
										if (onlineMapInfo.getIdAsInt() == VRConfigure.getOnlineMapDefaultSourceId()) {
											doc.setOnlineMapLayer(onlineMapInfo.getIdAsInt());
											usMapId = onlineMapInfo.getIdAsInt();
										} else if (usMapId == -1 && onlineMapInfo.getCountry() == 17) {
											usMapId = onlineMapInfo.getIdAsInt();
										}
									}
									if (usMapId != -1) {
										doc.setOnlineMapLayer(usMapId);
									}
								} else {
									doc.setOnlineMapLayer(VRConfigure.getOnlineMapDefaultSourceId());
								}
							}
						});
				doc.setOnlineMapLayer(VRConfigure.getOnlineMapDefaultSourceId());
			} else {
				queueNextAction();
			}

		} else {
			queueNextAction();
		}
		return true;

	}

	/**
	 * The flag is set only by ONLINE_MAPS_LIST_LOADED on completion or error, and the list items themselves
	 * are ignored. Errors from the update are turned into null.
	 */
	private void loadOnlineMapList() {
		// The step waits for this observable to end, not for the updateMapList call below.
		VRMapSearchController.getAvailableMapList().subscribe(new Subscriber<HashMap<Short, Vector<VRMapSearchItem>>>() {
			@Override
			public void onCompleted() {
				mMessageHandler.sendEmptyMessage(ONLINE_MAPS_LIST_LOADED);
			}

			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
				mMessageHandler.sendEmptyMessage(ONLINE_MAPS_LIST_LOADED);
			}

			@Override
			public void onNext(HashMap<Short, Vector<VRMapSearchItem>> integerVectorHashMap) {
			}
		});
		// The update runs without an observer. Turning errors into null keeps RxJava from raising
		// OnErrorNotImplementedException for the bare subscribe().
		VRMapSearchController.updateMapList(false, true)
				.onErrorReturn(new Func1<Throwable, HashMap<Short, Vector<VRMapSearchItem>>>() {
					@Override
					public HashMap<Short, Vector<VRMapSearchItem>> call(Throwable throwable) {
						return null;
					}
				})
				.subscribe();
	}

	/**
	 * Loads the beacon list on a new thread, which then sends BUDDIES_LOADED. Meanwhile, on the
	 * calling thread, periodic position reporting and the GPS are started when the user setting
	 * asks for it. Returns false, so the flag waits for the message.
	 */
	private boolean buddyBeacon() {
		new Thread() {

			@Override
			public void run() {
				final BuddyManager manager = BuddyManager.getInstance();
				manager.loadBeaconList();
				mMessageHandler.sendEmptyMessage(BUDDIES_LOADED);
			}
		}.start();

		if (UserSettings.getInstance().getAutostartBuddyBeacon()) {
			if (!BuddyManager.getInstance().isPeriodicReportingPosition()) {
				BuddyManager.getInstance().setPeriodicPositionReporting(true);
			}

			VRLocationProvider.getGpsInstance(this).doAutoStart();
		}

		return false;
	}

	/**
	 * Reads and applies map licenses on a new thread. The license dialog then runs on the UI
	 * thread; it sets the flag and continues, so this method returns false.
	 */
	private boolean checkMapLicense() {
		// The license manager singleton is obtained on the UI thread, before the background read
		// starts.
		VRLicenseManager.getInstance();

		new Thread() {

			@Override
			public void run() {
				VRApplication.getApp().getMapController().readAndApplyLicenses();
				VRStartupActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showMapLicenseDialog();
					}
				});

			}
		}.start();
		return false;

	}

	/**
	 * When there are unlicensed maps, asks the user what to do; cancelling and each button mark
	 * the license step done, so the step is never repeated. With none, or while finishing, it
	 * continues at once.
	 */
	private void showMapLicenseDialog() {
		int count = ((VRApplication) getApplicationContext()).getMapController().getUnlicensedMapCount();
		if (count > 0 && !isFinishing()) {
			AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
			// "%@" in the title is replaced by the count; 3 unlicensed maps put "3" in its place.
			builder.setTitle(getString(R.string.account_licensewarning_title).replace("%@", count + ""));
			builder.autoDismiss(false);
			builder.setMessage(R.string.account_licensewarning_content);
			builder.setCancelable(true);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						// ignore
					}
					mCheckedMapLicense = true;
					queueNextAction();
				}
			});

			builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						// ignore
					}
					mCheckedMapLicense = true;
					// Cancel also turns off the account screens in checkUserAccount.
					mDontAskToLogin = true;
					queueNextAction();
				}


			});

			// Logged-out users see the login label, and choosing it sends them to sign in through
			// checkUserAccount; logged-in users fetch their licenses from the server.
			builder.setPositiveButton(

					(!UserIdentity.getInstance().isUserLoggedIn() ? R.string.account_login_submit_button : R.string.account_licensewarning_submit)
					, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							if (UserIdentity.getInstance().isUserLoggedIn()) {
								if (MiscUtils.isNetworkConnected()) {

									try {
										dialog.dismiss();
									} catch (Exception e) {
										// Probably the dialog was already dismissed.
									}

									// cache() lets the progress dialog and the subscriber below
									// share one server request instead of each subscribing on its
									// own; the result is then held back by 2 seconds.
									Observable<Boolean> observable = AccountUtils.loadLicensesFromServer().cache()
											.delay(2, TimeUnit.SECONDS);

									MaterialProgressDialog.runAndShow(VRStartupActivity.this, observable,
											getString(R.string.account_licenseretrieve_title),
											getString(R.string.account_licenseretrieve_waitingtext));

									observable.observeOn(AndroidSchedulers.mainThread())
											.subscribe(new Subscriber<Boolean>() {
												@Override
												public void onCompleted() {
													mCheckedMapLicense = true;
													queueNextAction();
												}

												@Override
												public void onError(Throwable e) {
													// A failed fetch shows a toast and still continues.
													Toast.makeText(VRStartupActivity.this, R.string.errorcontent_unknownError, Toast.LENGTH_SHORT).show();
													mCheckedMapLicense = true;
													queueNextAction();

												}

												@Override
												public void onNext(Boolean aBoolean) {
												}
											});

								} else {
									Toast.makeText(VRStartupActivity.this, R.string.dialog_message_internetRequired, Toast.LENGTH_SHORT).show();
									mCheckedMapLicense = true;
									queueNextAction();
								}
							} else {
								// Makes checkUserAccount open the account screen when the chain
								// reaches it.
								mSigninToValidateMaps = true;
								mCheckedMapLicense = true;
								queueNextAction();
							}
						}
					});

			builder.show();

		} else {
			mCheckedMapLicense = true;
			queueNextAction();
		}
	}

	/**
	 * Builds the MainActivity intent with the forwarded extras and data. It is started only while
	 * this activity is visible; otherwise the activity finishes, so nothing opens from the
	 * background.
	 */
	private void showMaps(boolean shouldOpenMapPrompt) {

		Intent intent = MainActivity.createIntent(this);

		if (extrasToSend != null) {
			intent.putExtras(extrasToSend);
		}

		if (dataToSend != null) {
			intent.setData(dataToSend);
		}

		if (shouldOpenMapPrompt) {
			MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
		}

		System.out.println("flotest: splash: start MainActivity... " + mVisible);
		if (mVisible) {
			startActivity(intent);
			if (findViewById(R.id.waiting_layer).getVisibility() == View.VISIBLE) {
				// now we have MainActivity in front, so there is no need to animate anything
				overridePendingTransition(0, 0);
			}

		} else {
			finish();
		}
	}

	/**
	 * Legacy dialog ids; only OTHER_APP_VERSION_DETECTED gets its own dialog here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case OTHER_APP_VERSION_DETECTED:
				return createOtherAppVersionDialog();
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Non-cancelable and exit-only, so startup ends here when storage is not mounted.
	 */
	private void showNoSDCardDialog() {
		AlertDialogWrapper.Builder dialog = new AlertDialogWrapper.Builder(this);
		dialog.setTitle(R.string.notification_warning);
		dialog.setMessage(R.string.error_no_SDcard);
		dialog.setNegativeButton(R.string.dialog_button_exit, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					// ignore
				}
				exitApp();
			}

		});
		dialog.setCancelable(false);
		final Dialog alertDialog = dialog.create();
		alertDialog.show();
	}

	/**
	 * Version conflict dialog: non-cancelable, and its only button exits the app.
	 */
	private Dialog createOtherAppVersionDialog() {
		AlertDialogWrapper.Builder dialog = new AlertDialogWrapper.Builder(this);
		dialog.setTitle(R.string.notification_warning);
		dialog.setMessage(R.string.error_app_version_conflict);
		dialog.setNegativeButton(R.string.dialog_button_exit, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					// ignore
				}
				exitApp();
			}

		});
		dialog.setCancelable(false);
		return dialog.create();
	}

	/**
	 * Shown when folder initialisation fails. It uses the generic storage rationale text and
	 * offers only Exit.
	 */
	private void showCreateVRFolderFailedDialog() {
		String errorMessage = getString(R.string.permission_rationale_generic_storage);
		AlertDialogWrapper.Builder dialog = new AlertDialogWrapper.Builder(this);
		dialog.setTitle(R.string.notification_warning);
		dialog.setMessage(errorMessage);
		dialog.setNegativeButton(R.string.dialog_button_exit, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					// ignore
				}
				exitApp();
			}

		});
		dialog.setCancelable(false);
		final Dialog alertDialog = dialog.create();
		alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the blocking screen returns, the app always exits, whatever the result.
		if (requestCode == ACCEPT_USAGE) {
			exitApp();
		} else if (requestCode == EXIT_WARNING) {
			mCheckedShowAppShutDownWarning = true;
			queueNextAction();
		} else if (requestCode == COUNTRY_PREF_ACTIVITY) {
			// Stores mChosenCountry, which is -1 unless it was set.
			MapSettings.getInstance().setCountry(mChosenCountry);
			queueNextAction();
		} else if (requestCode == LICENSE_PREF_ACTIVITY) {
			// After exitApp, the queueNextAction below posts nothing, because the activity is
			// finishing.
			if (mRequireLicenseToRun && resultCode != RESULT_OK) {
				exitApp();
			}
			queueNextAction();
		} else if (requestCode == REGISTER_ACTIVITY) {
			// Clearing this makes the next call run the access check again before anything else.
			mCheckedAllowAccess = false;
			// Shows the waiting layer with its spinner straight away.
			showSubsequentUi(true);
			// run queues
			VRAppFolderManager.getInstance(this).setAllowCreatingPermissionFreeFolder(true);
			// Sets the account flag through the handler, which also continues the chain.
			mMessageHandler.sendEmptyMessage(USER_ACCOUNT_CHECKED);
		} else if (requestCode == COUNSENT_PREF_ACTIVIY) {
			// A cancelled consent page ends startup; the call that follows then posts nothing.
			if (resultCode == RESULT_CANCELED) {
				finish();
			}
			queueNextAction();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stops background services and recording, returns RESULT_FIRST_USER to any caller and
	 * finishes.
	 */
	private void exitApp() {
		VRApplication.getApp().killBackgroundServicesAndStopRecording();

		setResult(RESULT_FIRST_USER);
		finish();
	}

	/**
	 * True until some instance of this activity has run onCreate in this process.
	 */
	public static boolean shouldLaunch() {
		return startedOnce != true;
	}


	/**
	 * Finds object and map folders that fail the storage test and shows an error only when there
	 * are some. The chain continues after the prompt's result, which is false when there are none,
	 * or after an error. Returns true at once.
	 */
	private boolean checkWritePermissionsOfObjectAndMapsFolders() {
		StorageTests.getListOfBrokenObjectAndMapsFolders()
				.flatMap(new Func1<List<VRAppFolder>, Observable<Boolean>>() {
					@Override
					public Observable<Boolean> call(List<VRAppFolder> vrAppFolders) {
						if (vrAppFolders == null || vrAppFolders.isEmpty()) {
							return Observable.just(false);
						}
						return StorageTests.showErrorAboutBrokenObjectAndMapsFolders(VRStartupActivity.this, vrAppFolders);
					}
				})
				.subscribe(new Action1<Boolean>() {
							   @Override
							   public void call(Boolean resultOfAppearingPrompt) {
								   mLog.append("checkWritePermissionsOfObjectAndMapsFolders() finished with result: " + resultOfAppearingPrompt);
								   queueNextAction();
							   }
						   },
						new Action1<Throwable>() {
							@Override
							public void call(Throwable throwable) {
								mLog.append("checkWritePermissionsOfObjectAndMapsFolders() had error: " + throwable);
								queueNextAction();
							}
						});
		return true;
	}

	/**
	 * Uploads offline reviews for a logged-in user in the background and continues at once; errors
	 * are only printed and added to mLog.
	 */
	private boolean checkReviews() {
		if (UserIdentity.getInstance().isUserLoggedIn()) {
			RoutesLocalService.getInstance().uploadReviews(UserIdentity.getInstance().getUserId())
					.subscribe(new Action1<Boolean>() {
								   @Override
								   public void call(Boolean aBoolean) {

								   }
							   },
							new Action1<Throwable>() {
								@Override
								public void call(Throwable throwable) {
									throwable.printStackTrace();
									mLog.append("Error sending reviews " + throwable);
								}
							});
		}

		queueNextAction();
		return true;
	}

	/**
	 * Arms the 120-second timeout, replacing any earlier timer; does nothing once a report has
	 * been sent. If it fires while the activity is not finishing, the report is saved.
	 */
	private void setupTimeoutLogger() {
		if (mSentTimeoutCrashReport) {
			return;
		}
		if (mTimeoutSubscription != null) {
			mTimeoutSubscription.unsubscribe();
		}

		mTimeoutSubscription = Observable.just(null)
				.delay(120, TimeUnit.SECONDS)
				.subscribe(new Action1<Object>() {
							   @Override
							   public void call(Object o) {
								   if (isFinishing()) {
									   return;
								   }
								   sendTimeoutLogData();
							   }
						   },
						new Action1<Throwable>() {
							@Override
							public void call(Throwable throwable) {
								throwable.printStackTrace();
							}
						});
	}

	/**
	 * Sets the sent flag first, so the timer is never armed again, then saves a custom crash with
	 * mLog and an ObjectDumper dump of this activity.
	 */
	private void sendTimeoutLogData() {
		mSentTimeoutCrashReport = true;
		String dump = ObjectDumper.dump(this, 1, 100, null);
		VRUncaughtExceptionHandler.getInstance().saveCustomCrash("VRStartupActivity didn't finish in time.\nLog:\n" + mLog.toString() + "\n\nDump:\n" + dump);
	}

	private void applyConfiguration(Configuration config) {
	}

	/**
	 * Adds the flags that onCreate reads from the launch intent; each method returns the same
	 * intent so calls can be chained.
	 */
	public static class IntentBuilder {
		public static Intent dontAskToLogin(Intent intent) {
			intent.putExtra("dont_ask_to_login", true);
			return intent;
		}

		public static Intent dontCheckMapPrompt(Intent intent) {
			intent.putExtra("dont_check_map_prompt", true);
			return intent;
		}
	}
}
