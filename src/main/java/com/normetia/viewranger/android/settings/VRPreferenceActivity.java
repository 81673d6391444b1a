/*
 * Presents the app's settings screen and runs the account operations reached from it. onCreate
 * loads the preference XML and attaches listeners that check the cache size, push beacon,
 * night-mode and log settings into the map document, enable the compass option and clear history
 * or map cache. Account work follows a fixed path: a dialog's OK handler copies the entered fields
 * into mState, executeAccountTask starts a VRAccountDownloadTask, doInBackground picks the web
 * request by task type, and onPostExecute passes the response to handleResult, which stores
 * credentials or opens a failure or options dialog that leads back into the chain. mState survives
 * rotation through onRetainNonConfigurationInstance and getLastNonConfigurationInstance, so
 * dialogs rebuilt after recreation still see the values typed earlier.
 */
package com.normetia.viewranger.android.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRUserLog;
import com.normetia.viewranger.android.accountwizard.VRWizardAccountFromSettingsActivity;
import com.normetia.viewranger.android.overlay.VRBuddyBeaconService;
import com.normetia.viewranger.net.VRHttpInterface;
import com.normetia.viewranger.net.VRWebServiceResponse;
import com.normetia.viewranger.overlay.VRBeaconManager;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class VRPreferenceActivity extends PreferenceActivity {

	/**
	 * Intent extra key; when its boolean value is true, onCreate opens the account wizard at once,
	 * and finish reports whether a username ended up stored.
	 */
	public static String EXTRA_ACCOUNT_ENTRY = "DoAccountEntry";

	/**
	 * Intent extra key holding a preference key; if that key names a PreferenceScreen, onCreate
	 * makes that screen the shown root instead of the top level.
	 */
	public static String EXTRA_SHOW_PREFERENCESCREEN = "ShowPreferenceScreen";

	/**
	 * View IDs given to the EditText fields built in the account and cache dialogs.
	 */
	private static final int ID_USERNAME_FIELD = 100;

	private static final int ID_PASSWORD_FIELD = 101;

	private static final int ID_NEWPASSWORD_FIELD = 102;

	private static final int ID_DEVICE_FIELD = 104;

	private static final int ID_CLEAR_CACHE_DAYS_FIELD = 105;

	/**
	 * Managed dialog IDs passed to showDialog and dispatched by onCreateDialog; the values only
	 * need to be distinct from each other, which they are.
	 */
	private static final int DIALOG_PROGRESS = 1;

	private static final int DIALOG_INVALID_CACHE_SIZE = 0;

	private static final int DIALOG_ACCOUNT_VALIDATE = 2;

	private static final int DIALOG_ACCOUNT_CREATE = 3;

	private static final int DIALOG_ACCOUNT_CHANGE_PASSWORD = 5;

	private static final int DIALOG_ACCOUNT_RESET_PASSWORD = 6;

	private static final int DIALOG_ACCOUNT_PASSWORD_CHANGE_FAILED = 7;

	private static final int DIALOG_ACCOUNT_PASSWORD_RESET_FAILED = 8;

	private static final int DIALOG_ACCOUNT_CREATE_FAILED = 10;
	
	private static final int DIALOG_ACCOUNT_VALIDATE_FAILED = 14;

	private static final int DIALOG_ACCOUNT_CREATE_PROMPT = 9;

	private static final int DIALOG_ACCOUNT_PASSWORD_RESET_CONFIRM = 11;

	private static final int DIALOG_CLEAR_CACHE_QUERY = 12;

	private static final int DIALOG_CLEAR_CACHE_CONFIRM = 13;

	private static final int DIALOG_ACCOUNT_VALIDATE_OPTIONS = 15;

	/**
	 * Request code for the account wizard; onActivityResult refreshes the account summary only for
	 * this code, whatever the result code.
	 */
	private static final int ACTIVITY_RESULT_ACCOUNT_TOOLS = 1001;
	
	/**
	 * The "account" preference, kept so its summary can be updated after the wizard or a
	 * successful account request.
	 */
	private Preference mAccountPreference = null;

	/**
	 * Runs one account web request per execute call; the single Integer parameter is the task type
	 * (13 create, 14 change password, 15 resend password, 26 validate). While it runs the screen
	 * orientation is pinned so a rotation does not recreate the activity mid-request.
	 */
	private class VRAccountDownloadTask extends
			AsyncTask<Integer, Integer, VRWebServiceResponse> {

		/**
		 * Future returned by VRHttpInterface; held in a field so onCancelled can cancel the
		 * in-flight request.
		 */
		private Future<VRWebServiceResponse> mResponse;

		/**
		 * Set when the Future reports cancellation or the task itself is cancelled; it stops
		 * onPostExecute from calling handleResult.
		 */
		private boolean mCancelled = false;

		/**
		 * Orientation request in force before the task started, restored when the task ends either
		 * way.
		 */
		private int mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

		@Override
		protected void onPreExecute() {
			// Saves the current request, then pins to the present orientation; any orientation
			// value other than portrait (landscape, square, undefined) is pinned as landscape.
			mScreenOrientation = getRequestedOrientation();
			int orientation = getResources().getConfiguration().orientation;
			switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			}
		}

		@Override
		protected VRWebServiceResponse doInBackground(Integer... type) {
			VRWebServiceResponse rsp = null;
			mResponse = null;
			boolean returnValidAuth = false;

			// showDialog must run on the UI thread, so it is posted; every type that reaches the
			// switch below makes showProgressForTask return true.
			if (VRPreferenceActivity.showProgressForTask(type[0]))
				runOnUiThread(new Runnable() {
					public void run() {
						VRPreferenceActivity.this.showDialog(DIALOG_PROGRESS);
					}
				});

			// Use old account name when making calls to server.
			String usernameToUse;
			// usernameToUse is only sent by the validate request; create passes username and old
			// account name separately, and resend passes them in that order.
			if (mState.mAttemptedOldAccountName != null
					&& mState.mAttemptedOldAccountName.length() > 0)
				usernameToUse = mState.mAttemptedOldAccountName;
			else
				usernameToUse = mState.mAttemptedUsername;

			// A type not listed leaves mResponse null and returnValidAuth false, so null is
			// returned and handleResult shows the failed-transaction toast.
			switch (type[0]) {
			case 13: // create account
				mResponse = VRHttpInterface.getInstance()
						.makeCreateNewUserRequest(mState.mAttemptedUsername,
								mState.mAttemptedPassword,
								mState.mAttemptedOldAccountName,
								mState.mAttemptedDeviceName);

				break;

			case 14: // change password
				mResponse = VRHttpInterface.getInstance()
						.makeChangePasswordRequest(mState.mAttemptedUsername,
								mState.mAttemptedPassword,
								mState.mAttemptedNewPassword);

				break;

			case 15: // resend password
				mResponse = VRHttpInterface.getInstance()
						.makeResendPasswordRequest(
								mState.mAttemptedOldAccountName,
								mState.mAttemptedUsername);
				break;

			case 26: // validate account
				// After the server has offered validate options and the user picked one, the
				// chosen option's code string is fetched directly as the request, tagged with
				// response type 26. Example: picking the second item sets mSelectedValidateOption
				// to 1, so codes[1] is fetched. The list click handler has already checked the
				// index against the codes array.
				if (mState.mValidateAccountResponseCodes != null
						&& mState.mValidateAccountResponseCodes.length > 0
						&& mState.mSelectedValidateOption >= 0) {
					mResponse = VRHttpInterface.getInstance().doURLGet(
							mState.mValidateAccountResponseCodes[mState.mSelectedValidateOption],
							26);
				} else if ((usernameToUse != null && usernameToUse.length() > 0)
						|| (mState.mAttemptedPassword != null && mState.mAttemptedPassword
								.length() > 0)) {
					// Credential sign-in is sent when either the name or the password is
					// non-empty, together with the device IMEI and the optional device name.
					mResponse = VRHttpInterface.getInstance()
							.makeValidateAccountRequest(usernameToUse,
									mState.mAttemptedPassword,
									VRMapDocument.getDocument().getIMEI(),
									VRHttpInterface.VALIDATE_ACTION_NONE, null,
									mState.mAttemptedDeviceName);
				} else {
					// With neither name nor password there is nothing to send; a response of type
					// 26 with auth OK is built below instead, so handleResult treats it as a
					// successful sign-in.
					mResponse = null;
					returnValidAuth = true;
				}

				break;
			}

			if (mResponse != null) {
				try {
					// get blocks this worker thread until the server answers or the Future is
					// cancelled.
					rsp = mResponse.get();
				} catch (CancellationException e) {
					// Cancellation only sets the flag; execution and interrupt failures are just
					// logged, leaving rsp null so handleResult reports a failed transaction.
					mCancelled = true;
				} catch (ExecutionException ee) {
					VRDebug.logError("Error connecting with web service: "
							+ ee.toString());
				} catch (InterruptedException ie) {
					VRDebug.logWarning("Web Service Transaction Interrupted: "
							+ ie.toString());
				}
			} else {
				if (returnValidAuth) {
					rsp = new VRWebServiceResponse(26);
					rsp.setAuthOk(true);
				}
			}

			return rsp;
		}

		@Override
		protected void onPostExecute(VRWebServiceResponse result) {
			try {
				VRPreferenceActivity.this.dismissDialog(DIALOG_PROGRESS);
			} catch (IllegalArgumentException e) {
			} // dialog already removed

			// Puts back the orientation request saved in onPreExecute, releasing the pin.
			setRequestedOrientation(mScreenOrientation);

			// handleResult is reached here only with cancelled false; the cancel toast comes from
			// onCancelled instead.
			if (!mCancelled)
				handleResult(result, mCancelled);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			setRequestedOrientation(mScreenOrientation);

			if (mResponse != null) {
				mResponse.cancel(true);
			}
			mCancelled = true;
			handleResult(null, mCancelled);
		}
	}

	/**
	 * Values entered in the account dialogs plus the last set of validate options from the server.
	 * The three arrays are parallel and indexed by option; mSelectedValidateOption is -1 when no
	 * option is chosen, which makes task 26 use credentials.
	 */
	private class ConfigurationState {
		public String mAttemptedUsername = null;
		public String mAttemptedPassword = null;
		public String mAttemptedNewPassword = null;
		public String mAttemptedOldAccountName = null;
		public String mAttemptedDeviceName = null;

		public String[] mValidateAccountResponseText = null;
		public String[] mValidateAccountResponseSecondaryText = null;
		public String[] mValidateAccountResponseCodes = null;
		public int mSelectedValidateOption = -1;
	}

	/**
	 * Never null once onCreate has run: either the retained instance or a new one.
	 */
	private ConfigurationState mState = null;

	/**
	 * Day count typed in the clear-cache query dialog, read later by the confirmation dialog's Yes
	 * handler.
	 */
	private int mCacheDays = 0;

	/**
	 * True only when launched with EXTRA_ACCOUNT_ENTRY set to true; several success and cancel
	 * paths then finish the activity rather than leave the settings open.
	 */
	private boolean mStartedFromAccountEntryRequest = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
		    // Any exception from requesting no title is swallowed, so the screen still opens, with
		    // a title bar, if the feature cannot be applied.
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception e) {}
		
		// After a rotation this returns the previous instance's ConfigurationState, keeping typed
		// credentials and validate options.
		mState = (ConfigurationState) getLastNonConfigurationInstance();
		if (mState == null) mState = new ConfigurationState();
		
		addPreferencesFromResource(R.xml.vr_preferences);

		EditTextPreference etp = (EditTextPreference) this
				.findPreference("onlinemapcachesize");

		if (etp != null) {
			etp
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						public boolean onPreferenceChange(
								Preference preference, Object newValue) {

							// Accepts only a string that the locale's integer format parses to a
							// value above zero. Example: "50" is stored, while "0" or "abc" is
							// rejected and the warning dialog shown. NumberFormat.parse reads a
							// leading number, so "12MB" parses as 12 and is accepted.
							boolean ok = false;
							if (newValue instanceof String) {
								try {
									int value = NumberFormat
											.getIntegerInstance().parse(
													(String) newValue)
											.intValue();
									if (value > 0) {
										ok = true;
									}
								} catch (ParseException e) {
								}
							}

							if (!ok) {
								showDialog(VRPreferenceActivity.DIALOG_INVALID_CACHE_SIZE);
							}

							return ok;
						}

					});
		}

		VREditTextPreferenceWithValue etpwv = (VREditTextPreferenceWithValue) this
				.findPreference("beaconpin");

		if (etpwv != null) {
			etpwv
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						public boolean onPreferenceChange(
								Preference preference, Object newValue) {

							// The PIN is pushed to the document immediately; returning true also
							// lets the preference persist it.
							VRMapDocument.getDocument().setBuddyBeaconPin(
									newValue.toString(), false);
							return true;
						}

					});

			// Masks the PIN characters in the edit box.
			etpwv.getEditText().setTransformationMethod(
					PasswordTransformationMethod.getInstance());
		}

		VRListPreferenceWithValue lpwv = (VRListPreferenceWithValue) this
				.findPreference("beaconperiod");

		if (lpwv != null) {
			lpwv
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						public boolean onPreferenceChange(
								Preference preference, Object newValue) {

							// When the period changes, whichever periodic activity is running is
							// restarted; position reporting takes precedence, and with neither
							// running nothing is restarted.
							VRBeaconManager bMgr = ((VRApplication) VRPreferenceActivity.this
									.getApplicationContext())
									.getBeaconManager();

							if (bMgr.isReportingPosition()) {
								bMgr.setPeriodicPositionReporting(true);
							} else if (bMgr.isRequestingBuddyPositions()) {
								bMgr.setPeriodicBuddyPositionRequesting(true);
							}

							return true;
						}

					});
		}
		CheckBoxPreference compassPref = (CheckBoxPreference) this
				.findPreference("showcompass");
		SensorManager sMgr = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);

		// The compass option is usable only when a magnetic field sensor is present; otherwise it
		// is disabled and forced off.
		if (compassPref != null && sMgr != null
				&& sMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
			compassPref.setEnabled(true);
		} else {
			compassPref.setEnabled(false);
			compassPref.setChecked(false);
		}

		{
			CheckBoxPreference chbFasterDrawing = (CheckBoxPreference) findPreference("fasterDrawing");
			if(chbFasterDrawing!=null){
				// Accepts every change, so the value is persisted as usual.
				chbFasterDrawing.setOnPreferenceChangeListener(new OnPreferenceChangeListener(){
					@Override
					public boolean onPreferenceChange(Preference arg0, Object arg1) {
						return true;
					}
				});
			}
		}
		
		mAccountPreference = this.findPreference("account");
		if (mAccountPreference != null) {
			mAccountPreference
					.setLayoutResource(R.layout.vr_layout_preferenceitem);
			// The first summary comes from the stored "account" preference, defaulting to the none
			// string; later refreshes use the document's username instead.
			mAccountPreference.setSummary(mAccountPreference
					.getSharedPreferences().getString(
							mAccountPreference.getKey(), getString(R.string.q_none)));
			mAccountPreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Account handling opens the wizard activity; its result arrives in
							// onActivityResult.
							showAccountToolsWizard();
							return true;
						}
					});
		}

		Preference clearMapCache = this.findPreference("clearonlinemapcache");
		if (clearMapCache != null) {
			clearMapCache
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							// Clearing the cache takes two steps: the age query, then a
							// confirmation.
							showDialog(DIALOG_CLEAR_CACHE_QUERY);
							return true;
						}
					});
		}

		Preference clearHistoryPreference = this
				.findPreference("clearsearchhistory");
		if (clearHistoryPreference != null) {
			clearHistoryPreference
					.setLayoutResource(R.layout.vr_layout_preferenceitem);
			clearHistoryPreference
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						public boolean onPreferenceClick(Preference preference) {
							// Clears the recent queries saved under the app's search suggestion
							// provider authority, then confirms with a toast.
							SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
									VRPreferenceActivity.this,
									VRConfigure
											.getSearchSuggestionProviderAuthority(),
									android.content.SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
							suggestions.clearHistory();
							Toast.makeText(
									VRPreferenceActivity.this,
									VRPreferenceActivity.this
											.getString(R.string.q_done),
									Toast.LENGTH_LONG).show();
							return true;
						}
					});
		}
		
		Preference nightmodedummy = this.findPreference("nightmodedummy");
		if (nightmodedummy != null && nightmodedummy instanceof CheckBoxPreference) {
			CheckBoxPreference chbPref = (CheckBoxPreference) nightmodedummy;
			// The checkbox mirrors the document's night mode on every creation, not just the
			// stored preference value.
			chbPref.setChecked(VRMapDocument.getDocument().isNightMode());
			chbPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				public boolean onPreferenceChange(Preference preference,Object newValue) {
					VRMapDocument.getDocument().setNightMode((Boolean) newValue);
					return true;
				}
			});
		}

		Preference troubleshootLogActive = this.findPreference("troubleshootLogActive");
		if (troubleshootLogActive != null && troubleshootLogActive instanceof CheckBoxPreference) {
			CheckBoxPreference chbPref = (CheckBoxPreference) troubleshootLogActive;
			chbPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				public boolean onPreferenceChange(Preference preference,Object newValue) {
					// The new checkbox value switches the document's troubleshooting log on or
					// off.
					VRMapDocument.getDocument().setLogActive((Boolean) newValue);
					return true;
				}
			});
			
		}
		
		
		Preference sendlogToSupport = this.findPreference("troubleshootLogSend");
		if (sendlogToSupport != null) {
			sendlogToSupport.setLayoutResource(R.layout.vr_layout_preferenceitem);
			sendlogToSupport
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Uploads the log; the two runnables show a progress dialog before the
							// upload and hide it afterwards.
							VRUserLog.getInstance().uploadLog(
									VRPreferenceActivity.this,
									new Runnable(){
										public void run(){
											showProgressDialog(getString(R.string.q_working));
										}
									},
									new Runnable(){
										public void run(){
											hideProgressDialog();
										}
									});
							
							return true;
						}
					});
		}
		
		Preference clearTroubleshootLog = this.findPreference("troubleshootLogClear");
		if (clearTroubleshootLog != null) {
			clearTroubleshootLog.setLayoutResource(R.layout.vr_layout_preferenceitem);
			clearTroubleshootLog
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
								clearLogClicked();
								return true;
						}
					});
		}
		
		
		// Reset on every creation. The account extra wins over the screen extra; if the account
		// extra is present but false, nothing happens and the screen extra is not consulted.
		mStartedFromAccountEntryRequest = false;
		Intent i = getIntent();
		if (i.hasExtra(EXTRA_ACCOUNT_ENTRY)) {
			if (i.getBooleanExtra(EXTRA_ACCOUNT_ENTRY, false)) {
				mStartedFromAccountEntryRequest = true;
				showAccountToolsWizard();
			}
		} else if (i.hasExtra(EXTRA_SHOW_PREFERENCESCREEN)) {
			String screenKey = i.getStringExtra(EXTRA_SHOW_PREFERENCESCREEN);
			if (screenKey != null) {
				// A key that is missing or names a plain preference is ignored and the top-level
				// screen stays.
				Preference screenPref = findPreference(screenKey);
				if (screenPref instanceof PreferenceScreen) {
					screenPref = (PreferenceScreen) screenPref;
					setPreferenceScreen((PreferenceScreen) screenPref);
				}
			}
		}
	}

	/**
	 * Posted to the UI thread because it is also reached from handleResult paths. The summary is
	 * the document's username, or the none string when it is null or empty.
	 */
	private void updateAccountPreferenceLabel() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mAccountPreference != null) {
					String description = getString(R.string.q_none);
					String uname = VRMapDocument.getDocument().getUsername();
					if (uname!=null && uname.length()>0)
						description = uname;
					mAccountPreference.setSummary(description);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ACTIVITY_RESULT_ACCOUNT_TOOLS) {
			updateAccountPreferenceLabel();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;

		switch (id) {
		case DIALOG_INVALID_CACHE_SIZE:
			d = buildInvalidCacheSizeDialog();
			break;

		case DIALOG_PROGRESS:
			d = buildProgressDialog();
			break;

		case DIALOG_ACCOUNT_VALIDATE: {
			d = buildValidateAccountDialog(id, false);
			break;
		}

		case DIALOG_ACCOUNT_CREATE: {
			d = buildValidateAccountDialog(id, true);
			break;
		}

		case DIALOG_ACCOUNT_CREATE_PROMPT: {
			d = buildPromptToCreateAccountDialog();
			break;
		}

		case DIALOG_ACCOUNT_CHANGE_PASSWORD: {
			d = buildChangePasswordDialog();
			break;
		}

		case DIALOG_ACCOUNT_RESET_PASSWORD: {
			d = buildResetPasswordDialog();
			break;
		}

		case DIALOG_ACCOUNT_PASSWORD_RESET_CONFIRM: {
			d = buildPasswordResetConfirmDialog();
			break;
		}

		case DIALOG_CLEAR_CACHE_QUERY: {
			d = buildClearMapCacheQueryDialog();
			break;
		}

		case DIALOG_CLEAR_CACHE_CONFIRM: {
			d = buildClearMapCacheConfirmDialog();
			break;
		}
		
		case DIALOG_ACCOUNT_VALIDATE_OPTIONS: {
			d = buildValidateAccountResponseActionListDialog();
			break;
		}
		

		case DIALOG_ACCOUNT_VALIDATE_FAILED: 
		case DIALOG_ACCOUNT_CREATE_FAILED:
		case DIALOG_ACCOUNT_PASSWORD_CHANGE_FAILED:
		case DIALOG_ACCOUNT_PASSWORD_RESET_FAILED: {
			d = buildErrorDialog(id);
			break;
		}

		default:
			// IDs not handled here fall through to the platform, which returns null for unknown
			// IDs.
			d = super.onCreateDialog(id);
			break;
		}

		return d;
	}

	/**
	 * Asks for a cache age in days, defaulting to 1, with numeric input. OK parses the number and
	 * opens the confirmation; an unparsable entry such as an empty field closes the dialog with no
	 * confirmation.
	 */
	private Dialog buildClearMapCacheQueryDialog() {
		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView label = new TextView(this);
		label.setText(R.string.q_clear_cache_older_than);
		l.addView(label, params);
		final EditText days = new EditText(this);
		days.setId(ID_CLEAR_CACHE_DAYS_FIELD);
		days.setText("1");
		days.setInputType(InputType.TYPE_CLASS_NUMBER);
		l.addView(days, params);

		ScrollView sv = new ScrollView(this);
		sv.addView(l);

		return new AlertDialog.Builder(VRPreferenceActivity.this).setTitle(
				R.string.q_clear_map_cache).setView(sv).setPositiveButton(
				R.string.q_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						try {
							mCacheDays = NumberFormat.getIntegerInstance()
									.parse(days.getText().toString())
									.intValue();
							showDialog(DIALOG_CLEAR_CACHE_CONFIRM);
						} catch (ParseException pe) {
							// do nothing
						}
						try {
							dialog.dismiss();
						} catch (Exception e) {
							// do nothing
						}
					}
				}).setNegativeButton(R.string.q_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).create();
	}

	/**
	 * Yes asks the map controller to clear cached map data using mCacheDays from the query dialog,
	 * then shows a short OK toast.
	 */
	private Dialog buildClearMapCacheConfirmDialog() {

		StringBuffer sb = new StringBuffer();

		sb.append(getString(R.string.vr_confirm_create_account));

		return new AlertDialog.Builder(VRPreferenceActivity.this).setTitle(
				R.string.q_clear_map_cache).setMessage(
				R.string.q_really_clear_map_cache).setPositiveButton(
				R.string.q_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						((VRApplication) getApplicationContext())
								.getMapController().clearMapCache(mCacheDays);

						try {
							dialog.dismiss();
						} catch (Exception e) {
							// do nothing
						}
						Toast.makeText(VRPreferenceActivity.this, R.string.q_ok,
								Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton(R.string.q_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).create();
	}

	/**
	 * Indeterminate and not cancellable, so it stays up until onPostExecute dismisses it.
	 */
	private Dialog buildProgressDialog() {
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.q_authorising));
		pd.setIndeterminate(true);
		pd.setCancelable(false);

		return pd;
	}

	/**
	 * Error text from the last failed account response; an empty or null value makes the error
	 * dialog fall back to the generic invalid-account message.
	 */
	private String mErrorText = null;

	/**
	 * Shows mErrorText for one of the four failure IDs. OK removes this dialog, so the next
	 * failure rebuilds it with fresh text, and reopens the matching entry dialog so the user can
	 * retry. Any other ID only finishes the activity when it was started for account entry.
	 */
	private Dialog buildErrorDialog(final int id) {

		return new AlertDialog.Builder(VRPreferenceActivity.this).setTitle(
				R.string.q_warning).setMessage(
				(mErrorText != null && mErrorText.length() > 0) ? mErrorText
						: getString(R.string.q_account_invalid))
				.setNegativeButton(R.string.q_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								removeDialog(id);
								switch (id) {
								case DIALOG_ACCOUNT_CREATE_FAILED: {
									showDialog(DIALOG_ACCOUNT_CREATE);
									break;
								}

								case DIALOG_ACCOUNT_PASSWORD_CHANGE_FAILED: {
									showDialog(DIALOG_ACCOUNT_CHANGE_PASSWORD);
									break;
								}

								case DIALOG_ACCOUNT_PASSWORD_RESET_FAILED: {
									showDialog(DIALOG_ACCOUNT_RESET_PASSWORD);
									break;
								}
								
								case DIALOG_ACCOUNT_VALIDATE_FAILED: {
									showDialog(DIALOG_ACCOUNT_VALIDATE);
									break;
								}

								default: {
									if (mStartedFromAccountEntryRequest)
										finish();
									break;
								}
								}
							}
						}).create();
	}

	private Dialog buildInvalidCacheSizeDialog() {
		return new AlertDialog.Builder(VRPreferenceActivity.this).setTitle(
				R.string.q_warning).setMessage(R.string.q_invalid_cache_size)
				.setNegativeButton(R.string.q_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).create();
	}
	
	/**
	 * Shared builder for sign-in (create false, validate task) and create account (create true,
	 * create task). Username and password are prefilled from mState when set, otherwise from the
	 * document; device name is optional. OK copies all three into mState, clears the old account
	 * name and selected option so task 26 uses credentials rather than an option code, starts the
	 * task, and removes the dialog so it is rebuilt next time.
	 */
	private Dialog buildValidateAccountDialog(final int dialogId,
			final boolean create) {
		
		final VRMapDocument doc = VRMapDocument.getDocument();

		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView label = new TextView(this);
		if (create)
			label.setText(R.string.q_enter_email);
		else
			label.setText(R.string.q_username_or_email);
		l.addView(label, params);
		final EditText username = new EditText(this);
		username.setId(ID_USERNAME_FIELD);
		username.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		l.addView(username, params);

		TextView label1 = new TextView(this);
		label1.setText(R.string.q_enter_password);
		l.addView(label1, params);
		final EditText password = new EditText(this);
		password.setId(ID_PASSWORD_FIELD);
		password.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		l.addView(password, params);

		label = new TextView(this);
		label.setText(R.string.q_device_name_optional);
		l.addView(label, params);

		final EditText device = new EditText(this);
		device.setId(ID_DEVICE_FIELD);
		device.setInputType(InputType.TYPE_CLASS_TEXT);
		l.addView(device, params);

		username
				.setText((mState.mAttemptedUsername != null) ? mState.mAttemptedUsername
						: doc.getUsername());
		password
				.setText((mState.mAttemptedPassword != null) ? mState.mAttemptedPassword
						: doc.getPassword());

		if (mState.mAttemptedDeviceName != null)
			device.setText(mState.mAttemptedDeviceName);

		ScrollView sv = new ScrollView(this);
		sv.addView(l);
		return new AlertDialog.Builder(VRPreferenceActivity.this).setTitle(
				(create) ? R.string.q_create_account : R.string.q_sign_in)
				.setView(sv).setPositiveButton(R.string.q_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								
								mState.mAttemptedUsername = username.getText()
										.toString();
								mState.mAttemptedPassword = password.getText()
										.toString();
								mState.mAttemptedDeviceName = device.getText()
										.toString();

								mState.mAttemptedOldAccountName = null;
								mState.mSelectedValidateOption = -1;

								if (!create)
									executeAccountTask(26);
								else
									executeAccountTask(13);

								try {
									dialog.dismiss();
								} catch (Exception e) {
									// do nothing
								}
								removeDialog(dialogId);
							}
						}).setNegativeButton(R.string.q_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
							// do nothing
						}
						// Cancelling also removes the dialog, so a later show rebuilds it from
						// mState.
						removeDialog(dialogId);
					}
				}).create();
	}

	/**
	 * Account menu of four actions, each opening its entry dialog. When started for account entry
	 * the menu is left open beneath the chosen dialog, and cancelling it finishes the activity.
	 */
	private Dialog buildAccountActionListDialog() {
		final String[] options = new String[] {
				getString(R.string.q_sign_in),
				getString(R.string.q_create_account),
				getString(R.string.q_change_password),
				getString(R.string.q_reset_password)
		};

		return new AlertDialog.Builder(VRPreferenceActivity.this).setTitle(
				R.string.q_account).setItems(options,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case 0:
							showDialog(DIALOG_ACCOUNT_VALIDATE);
							if (!mStartedFromAccountEntryRequest) {
								try {
									dialog.dismiss();
								} catch (Exception e) {
									// do nothing
								}
							}
							break;

						case 1:
							showDialog(DIALOG_ACCOUNT_CREATE);
							if (!mStartedFromAccountEntryRequest) {
								try {
									dialog.dismiss();
								} catch (Exception e) {
									// do nothing
								}
							}
							break;

						case 2:
							showDialog(DIALOG_ACCOUNT_CHANGE_PASSWORD);
							if (!mStartedFromAccountEntryRequest) {
								try {
									dialog.dismiss();
								} catch (Exception e) {
									// do nothing
								}
							}
							break;

						case 3:
							showDialog(DIALOG_ACCOUNT_RESET_PASSWORD);
							if (!mStartedFromAccountEntryRequest) {
								try {
									dialog.dismiss();
								} catch (Exception e) {
									// do nothing
								}
							}
							break;
						}
					}
				}).setOnCancelListener(new OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					// do nothing
				}
				if (mStartedFromAccountEntryRequest)
					finish();
			}
		})
				.create();
	}

	/**
	 * Builds the list of validate options returned by the server, or shows a toast and returns
	 * null when none are stored. Each item is the primary text, and when a secondary text exists
	 * at that index it follows on a new line. Example: primary "Email" and secondary "a@b" give
	 * "Email\na@b".
	 */
	private Dialog buildValidateAccountResponseActionListDialog() {

		if (mState.mValidateAccountResponseText == null
				|| mState.mValidateAccountResponseText.length <= 0) {
			Toast.makeText(VRPreferenceActivity.this, R.string.q_invalid_validateoption,
					Toast.LENGTH_LONG).show();
			return null;
		}

		String[] options = new String[mState.mValidateAccountResponseText.length];
		for (int i = 0; i < options.length; i++) {
			if (mState.mValidateAccountResponseSecondaryText != null
					&& mState.mValidateAccountResponseSecondaryText.length > i
					&& mState.mValidateAccountResponseSecondaryText != null) {
				options[i] = new StringBuilder(
						String.valueOf(mState.mValidateAccountResponseText[i])).append("\n")
						.append(mState.mValidateAccountResponseSecondaryText[i])
						.toString();
			} else {
				options[i] = mState.mValidateAccountResponseText[i];
			}
		}

		return new AlertDialog.Builder(VRPreferenceActivity.this).setTitle(
				R.string.q_validate_account).setItems(options,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Ignores a choice with no matching code; otherwise records it and re-runs
						// task 26, which fetches that option's code.
						if (mState.mValidateAccountResponseCodes == null
								|| mState.mValidateAccountResponseCodes.length <= which) {
							return;
						}
						mState.mSelectedValidateOption = which;

						executeAccountTask(26);
					}
				}).create();
	}

	/**
	 * Yes opens the create-account dialog; No or cancel just closes.
	 */
	private Dialog buildPromptToCreateAccountDialog() {

		StringBuffer sb = new StringBuffer();

		sb.append(getString(R.string.vr_confirm_create_account));

		return new AlertDialog.Builder(VRPreferenceActivity.this).setTitle(
				R.string.q_create_server_account).setMessage(sb.toString())
				.setPositiveButton(R.string.q_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {

								showDialog(DIALOG_ACCOUNT_CREATE);

								try {
									dialog.dismiss();
								} catch (Exception e) {
									// do nothing
								}
							}
						}).setNegativeButton(R.string.q_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).setOnCancelListener(new OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
							// do nothing
						}
					}
				}).create();
	}

	/**
	 * Change-password form: username and old password are prefilled from the document, and the new
	 * password starts empty. OK stores all three in mState, clears the old account name and starts
	 * task 14; on success only the new password is saved, under the document's username.
	 */
	private Dialog buildChangePasswordDialog() {
		final VRMapDocument doc = VRMapDocument.getDocument();

		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView label = new TextView(this);
		label.setText(R.string.q_username_or_email);
		l.addView(label, params);
		final EditText username = new EditText(this);
		username.setId(ID_USERNAME_FIELD);
		username.setText(doc.getUsername());
		username.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		l.addView(username, params);

		TextView label1 = new TextView(this);
		label1.setText(R.string.q_old_password);
		l.addView(label1, params);
		final EditText oldPassword = new EditText(this);
		oldPassword.setId(ID_PASSWORD_FIELD);
		oldPassword.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		oldPassword.setText(doc.getPassword());
		l.addView(oldPassword, params);

		TextView label2 = new TextView(this);
		label2.setText(R.string.q_new_password);
		l.addView(label2, params);
		final EditText newPassword = new EditText(this);
		newPassword.setId(ID_NEWPASSWORD_FIELD);
		newPassword.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		l.addView(newPassword, params);

		ScrollView sv = new ScrollView(this);
		sv.addView(l);

		return new AlertDialog.Builder(VRPreferenceActivity.this).setTitle(
				R.string.q_change_password).setView(sv).setPositiveButton(
				R.string.q_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						mState.mAttemptedUsername = username.getText()
								.toString();
						mState.mAttemptedPassword = oldPassword.getText()
								.toString();
						mState.mAttemptedNewPassword = newPassword.getText()
								.toString();
						mState.mAttemptedOldAccountName = null;

						executeAccountTask(14);

						try {
							dialog.dismiss();
						} catch (Exception e) {
							// do nothing
						}
						removeDialog(DIALOG_ACCOUNT_CHANGE_PASSWORD);
					}
				}).setNegativeButton(R.string.q_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					// do nothing
				}
				removeDialog(DIALOG_ACCOUNT_CHANGE_PASSWORD);
			}
		}).create();
	}

	/**
	 * Reset-password form: a stored account name containing "@" is prefilled as the email, any
	 * other stored name goes into the optional username field, which is filtered by
	 * VRUsernameFilter. OK saves both into mState and asks for confirmation before task 15 is run.
	 */
	private Dialog buildResetPasswordDialog() {
		final VRMapDocument doc = VRMapDocument.getDocument();

		final String accountName = doc.getUsername();

		LinearLayout l = new LinearLayout(this);
		l.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView label1 = new TextView(this);
		label1.setText(R.string.q_enter_email);
		l.addView(label1, params);
		final EditText username = new EditText(this);
		username.setId(ID_USERNAME_FIELD);
		username.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		if (accountName != null && accountName.contains("@"))
			username.setText(doc.getUsername());
		l.addView(username, params);

		TextView label3 = new TextView(this);
		label3.setText(R.string.q_user_name_optional);
		l.addView(label3, params);
		final EditText oldAccount = new EditText(this);
		oldAccount.setId(ID_USERNAME_FIELD);
		oldAccount.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		oldAccount.setFilters(new InputFilter[] { new VRUsernameFilter() });
		if (accountName != null && !accountName.contains("@"))
			oldAccount.setText(doc.getUsername());
		l.addView(oldAccount, params);

		ScrollView sv = new ScrollView(this);
		sv.addView(l);

		return new AlertDialog.Builder(VRPreferenceActivity.this).setTitle(
				R.string.q_reset_password).setView(sv).setPositiveButton(
				R.string.q_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						mState.mAttemptedUsername = username.getText()
								.toString();
						mState.mAttemptedOldAccountName = oldAccount.getText()
								.toString();

						showDialogOnUiThread(DIALOG_ACCOUNT_PASSWORD_RESET_CONFIRM);

						try {
							dialog.dismiss();
						} catch (Exception e) {
							// do nothing
						}
						removeDialog(DIALOG_ACCOUNT_RESET_PASSWORD);
					}
				}).setNegativeButton(R.string.q_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					// do nothing
				}
				removeDialog(DIALOG_ACCOUNT_RESET_PASSWORD);
			}
		}).create();
	}

	private Dialog buildPasswordResetConfirmDialog() {

		return new AlertDialog.Builder(VRPreferenceActivity.this).setTitle(
				R.string.q_reset_password).setMessage(
				R.string.q_confirm_password_reset).setPositiveButton(
				R.string.q_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						executeAccountTask(15);
						try {
							dialog.dismiss();
						} catch (Exception e) {
							// do nothing
						}
					}
				}).setNegativeButton(R.string.q_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).create();
	}

	/**
	 * A new task object per call, since an AsyncTask instance can be executed only once.
	 */
	private void executeAccountTask(int task) {
		VRAccountDownloadTask taskExecutor = new VRAccountDownloadTask();
		taskExecutor.execute(task);
	}

	/**
	 * runOnUiThread runs the call at once when already on the UI thread and posts it otherwise, so
	 * callers need not know which thread they are on.
	 */
	private void showDialogOnUiThread(final int dialog) {
		runOnUiThread(new Runnable() {
			public void run() {
				showDialog(dialog);
			}
		});
	}

	/**
	 * All four task types run by doInBackground show the progress dialog.
	 */
	private static boolean showProgressForTask(int taskId) {
		return (taskId == 13
				|| taskId == 14
				|| taskId == 15
				|| taskId == 26);
	}

	/**
	 * Runs on the UI thread and dispatches on the response's own type, not the requested one. A
	 * null result gives a cancel toast when cancelled, otherwise a failed-transaction toast.
	 */
	private void handleResult(VRWebServiceResponse result,
			boolean cancelled) {

		if (result != null) {
			final VRMapDocument doc = VRMapDocument.getDocument();

			// Use old account name when making calls to server.
			String usernameToUse;
			// Same rule as doInBackground: a non-empty old account name takes the place of the
			// username.
			if (mState.mAttemptedOldAccountName != null
					&& mState.mAttemptedOldAccountName.length() > 0)
				usernameToUse = mState.mAttemptedOldAccountName;
			else
				usernameToUse = mState.mAttemptedUsername;

			switch (result.getResponseType()) {
			case 13: {
				if (result.isAuthOk()) {
					// After a successful create, credentials are stored, the old name cleared and
					// the codes array nulled so the follow-up task 26 signs in with credentials
					// and not a stale option.
					doc.setUsernameAndPassword(usernameToUse,
							mState.mAttemptedPassword, false);
					mState.mAttemptedUsername = doc.getUsername();
					mState.mAttemptedOldAccountName = null;
					updateAccountPreferenceLabel();
					Toast.makeText(VRPreferenceActivity.this,
							R.string.q_account_created, Toast.LENGTH_LONG).show();
					
					mState.mValidateAccountResponseCodes = null;
					executeAccountTask(26);
				} else {
					mErrorText = result.getErrorText();
					showDialogOnUiThread(DIALOG_ACCOUNT_CREATE_FAILED);
				}
			}
				break;

			case 14: {
				if (result.isAuthOk()) {
					// Keeps the document's username and stores only the new password.
					doc.setUsernameAndPassword(doc.getUsername(),
							mState.mAttemptedNewPassword, false);
					Toast.makeText(VRPreferenceActivity.this,
							R.string.q_password_changed, Toast.LENGTH_LONG)
							.show();
					if (mStartedFromAccountEntryRequest)
						finish();
				} else {
					mErrorText = result.getErrorText();
					showDialogOnUiThread(DIALOG_ACCOUNT_PASSWORD_CHANGE_FAILED);
				}

			}
				break;

			case 15: {
				if (result.isAuthOk()) {
					Toast.makeText(VRPreferenceActivity.this,
							R.string.q_password_requested, Toast.LENGTH_LONG)
							.show();
					if (mStartedFromAccountEntryRequest)
						finish();
				} else {
					mErrorText = result.getErrorText();
					showDialogOnUiThread(DIALOG_ACCOUNT_PASSWORD_RESET_FAILED);
				}
			}
				break;

			case 26: {
				if (result.isAuthOk()) {
					// Successful validation stores the credentials first. If the server sent
					// options, they are copied into the three parallel arrays and shown as a list;
					// removeDialog first forces the list to be rebuilt from the new arrays.
					// Picking an option re-runs task 26, repeating until a response comes back
					// without options.
					doc.setUsernameAndPassword(usernameToUse, mState.mAttemptedPassword, false);
					updateAccountPreferenceLabel();

					if (result.hasAccountValidateOptions()) {

						VRWebServiceResponse.VRAccountValidateOption[] options = result
								.getAccountValidateOptionsList().toArray(new VRWebServiceResponse.VRAccountValidateOption[0]);
						mState.mValidateAccountResponseText = new String[options.length];
						mState.mValidateAccountResponseSecondaryText = new String[options.length];
						mState.mValidateAccountResponseCodes = new String[options.length];
						for (int i = 0; i < options.length; i++) {
							mState.mValidateAccountResponseText[i] = options[i].mPrimaryText;
							mState.mValidateAccountResponseSecondaryText[i] = options[i].mSecondaryText;
							mState.mValidateAccountResponseCodes[i] = options[i].mCode;
						}
						
						removeDialog(DIALOG_ACCOUNT_VALIDATE_OPTIONS);
						showDialogOnUiThread(DIALOG_ACCOUNT_VALIDATE_OPTIONS);
					} else {
						// Without options, stale option arrays are cleared, each returned map
						// license key is added to the license manager, and the flow ends with a
						// toast, finishing if started for account entry.
						mState.mValidateAccountResponseText = null;
						mState.mValidateAccountResponseSecondaryText = null;
						mState.mValidateAccountResponseCodes = null;

						String[] licenses = result.getMapLicenseKeys();
						if (licenses != null && licenses.length > 0) {
							for (int i = 0; i < licenses.length; i++)
								VRMapDocument.getDocument()
										.getLicenseManager().addLicenseKey(
												licenses[i]);
						}

						Toast.makeText(VRPreferenceActivity.this, R.string.q_ok,
								Toast.LENGTH_LONG).show();
						if (mStartedFromAccountEntryRequest)
							finish();
					}
				} else {
					mErrorText = result.getErrorText();
					showDialogOnUiThread(DIALOG_ACCOUNT_VALIDATE_FAILED);
				}
			}
				break;
			}
		} else if (cancelled) {
			Toast.makeText(VRPreferenceActivity.this, R.string.q_cancel,
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(VRPreferenceActivity.this,
					R.string.q_failed_transaction, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Hands mState to the next instance across a configuration change; onCreate reads it back.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return mState;
	}

	/**
	 * Only account-entry launches set a result: OK when the document holds a non-empty username,
	 * cancelled otherwise.
	 */
	@Override
	public void finish() {

		if (mStartedFromAccountEntryRequest) {
			if (VRMapDocument.getDocument().getUsername() != null
					&& VRMapDocument.getDocument().getUsername().length() > 0)
				setResult(Activity.RESULT_OK);
			else
				setResult(Activity.RESULT_CANCELED);
		}

		super.finish();
	}

	private void showAccountToolsWizard() {
		// Any exception while starting the wizard, such as a missing activity, is logged and the
		// settings stay open.
		try {
			Intent i = new Intent(this,
					VRWizardAccountFromSettingsActivity.class);
			startActivityForResult(i, ACTIVITY_RESULT_ACCOUNT_TOOLS);
		} catch (Exception e) {
			VRDebug.logException(e);
		}
	}

	/**
	 * Progress dialog used by the log upload, kept apart from the managed DIALOG_PROGRESS dialog.
	 */
	private ProgressDialog pdCurrent = null;

	/**
	 * Replaces any progress dialog already shown with a new one; exceptions while showing are
	 * ignored.
	 */
	public synchronized void showProgressDialog(final String message) {
		try {
			hideProgressDialog();
			final ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(message);
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pdCurrent = pd;
			pd.show();

		} catch (Exception e) { /* do nothing */
		}
	}

	/**
	 * Dismisses and forgets the current progress dialog, doing nothing when none is shown.
	 */
	public void hideProgressDialog() {
		try {
			if (pdCurrent != null) {
				pdCurrent.dismiss();
				pdCurrent = null;
			}
		} catch (Exception e) { /* do nothing */
		}
	}

	
	/**
	 * Asks for confirmation before clearing the troubleshooting log; the done toast appears only
	 * when clearLog returns true.
	 */
	private void clearLogClicked() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("ViewRanger");
		alert.setMessage(getString(R.string.q_clear_log));

		alert.setPositiveButton(R.string.q_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
						}
						if (VRUserLog.getInstance().clearLog()) {
							Toast.makeText(VRPreferenceActivity.this,
									getString(R.string.q_done), Toast.LENGTH_LONG)
									.show();
						}
					}
				});

		alert.setNegativeButton(R.string.q_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

		alert.show();
	}
	
}
