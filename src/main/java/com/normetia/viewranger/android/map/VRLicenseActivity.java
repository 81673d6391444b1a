/*
 * Runs a transparent screen made only of dialogs that obtains a license key and reports the
 * outcome to the activity that started it. The activate action asks whether to activate online.
 * Yes leads to a serial number prompt, going first through an account-connect activity when nobody
 * is logged in, and no leads to a prompt for typing a license key. A serial number is sent as a
 * web request whose future is awaited on a worker thread, and any returned key is handed to the
 * license manager, just as a typed key is. Acceptance, cancel and exit end in setResultAndFinish;
 * a rejection either reopens the prompt through a retry callback or finishes with RESULT_FAILED.
 * Dialog code is posted with runOnUiThread so the worker thread can reach it.
 */
package com.normetia.viewranger.android.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.VRTransparentActivity;
import com.normetia.viewranger.android.VRViewsTempStorage;
import com.normetia.viewranger.android.controls.VRMessageViewFromBottom;
import com.normetia.viewranger.map.VRLicenseManager;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.net.VRHttpInterface;
import com.normetia.viewranger.net.VRWebServiceResponse;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/*
 * Activity started with an intent that specifies an activate or license action.
 * Used to manage product activation and the license key.
 */
public class VRLicenseActivity extends Activity {
	
	/**
	 * Request codes told apart in onActivityResult; REQ_GET_ACCOUNT tags the account-connect
	 * activity started from promptForAccount.
	 */
	private static final int REQ_GET_ACTIVATION_FIELDS = 0;
	private static final int REQ_GET_ACCOUNT = 1;

	public static final String ACTION_ACTIVATE = "VRActivate";
	public static final String ACTION_LICENSE = "VRLicense";

	public static final String EXTRA_RESULT_DETAIL = "VRResultData";
	public static final String EXTRA_REQUIRE_LICENSE = "VRRequireLicense";
	/**
	 * Built from RESULT_FIRST_USER so both codes differ from RESULT_OK and RESULT_CANCELED;
	 * RESULT_FAILED reports a rejection with no retry, RESULT_NEGATIVE an Exit or Cancel button
	 * press.
	 */
	public static final int RESULT_FAILED = RESULT_FIRST_USER;
	public static final int RESULT_NEGATIVE = RESULT_FIRST_USER + 1;
	
	/**
	 * When true, the negative buttons and the rejection button read Exit instead of Cancel or OK;
	 * read from EXTRA_REQUIRE_LICENSE in onCreate.
	 */
	private boolean mRequireLicense = false;
	/**
	 * Last text entered in each prompt, filled in again when that prompt reopens after a rejected
	 * entry; null until the prompt first opens.
	 */
	private String mForSerialLast = null;
	private String mLastKeyInLicensePrompt = null;
	/**
	 * Progress dialog now on screen, or null; showProgressDialog replaces it and
	 * hideProgressDialog dismisses and clears it.
	 */
	private ProgressDialog pdCurrent = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A blank view with a transparent background, so the dialogs appear over the previous
		// screen.
		LinearLayout blankLayout = new LinearLayout(this);
		blankLayout.setBackgroundResource(R.drawable.transparent_background);
		setContentView(blankLayout);
		Intent requestIntent = getIntent();
		String action = requestIntent.getAction();
		mRequireLicense = requestIntent.getBooleanExtra(EXTRA_REQUIRE_LICENSE, false);
		
		// An intent with neither action opens no dialog.
		if (action.equals(ACTION_ACTIVATE)) {
			promptForActivation();
		} else if (action.equals(ACTION_LICENSE)) {
			promptForLicense();
		}
	}

	/**
	 * Posted to the UI thread so it can be called from any thread; moreDetail goes back under
	 * EXTRA_RESULT_DETAIL and is null except for a rejection reason.
	 */
	private void setResultAndFinish(final int result, final String moreDetail) {
		runOnUiThread(new Runnable() { public void run() {
			Intent data = new Intent();
			data.putExtra(EXTRA_RESULT_DETAIL, moreDetail);
			setResult(result, data);
			finish();
		}});
	}
	
	private void promptForActivation() {
		runOnUiThread(new Runnable(){ public void run() {
	    	AlertDialog.Builder aBuilder = new AlertDialog.Builder(VRLicenseActivity.this);
	    	aBuilder.setMessage(VRMapDocument.getDocument().getIsDemoMode() ? 
	    			R.string.q_explain_license_key :
					R.string.q_explain_license_key_licensed)
	    		.setTitle(R.string.q_product_activation)
	    		.setPositiveButton(R.string.q_yes, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				// Activation needs a logged-in account, so a user without one first goes
	    				// through promptForAccount, which reaches the serial prompt only after the
	    				// account activity returns RESULT_OK.
	    				if(!VRMapDocument.getDocument().getUserLoggedIn()) {
	    					promptForAccount();
	    				} else {
	    					promptForSerialNumber();
	    				}
	    			}
	    		}).setNegativeButton(R.string.q_no, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				// Declining online activation falls back to typing a license key by hand.
	    				promptForLicense();
	    				try {
	    					dialog.dismiss();
	    				} catch (Exception e) {}
	    			}
	    		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			public void onCancel(DialogInterface dialog) {
	    				setResultAndFinish(RESULT_CANCELED, null);
	    			}
	    		});
	    	
	    	try {
	    		aBuilder.show();
	    	} catch (Exception e) {
	    	}
		}});
	}

	private void promptForAccount() {
		runOnUiThread(new Runnable() {public void run() {
	    	AlertDialog prompt = new AlertDialog.Builder(VRLicenseActivity.this)
	    		.setTitle(R.string.q_account)
				.setMessage(R.string.vr_confirm_create_account)
				.setPositiveButton(R.string.q_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
						}
						// The outcome arrives in onActivityResult under REQ_GET_ACCOUNT.
						Intent createAccount = VRIntentBuilder.getAccountConnectIntent(VRLicenseActivity.this);
						startActivityForResult(createAccount, REQ_GET_ACCOUNT);
					}
				})
				.setNegativeButton(R.string.q_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// cancel() rather than dismiss() so the cancel listener runs and the
						// activity finishes with RESULT_CANCELED.
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
						}
						setResultAndFinish(RESULT_CANCELED, null);
					}
				}).create();
	    	try {
	    		prompt.show();
	    	} catch (Exception e) {
	    	}
		}});
	}

	private void promptForSerialNumber() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mForSerialLast == null) {
					mForSerialLast = "";
				}
				AlertDialog.Builder alert = new AlertDialog.Builder(VRLicenseActivity.this);
				alert.setTitle(R.string.q_activation_reqd);
				alert.setMessage(R.string.q_enter_serial_number);
				// Set an EditText view to get user input
				final EditText input = new EditText(VRLicenseActivity.this);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				input.setText(mForSerialLast);
				// remember last invalid key entered
				alert.setView(input);
				// move cursor to end since setText will disturb it
				input.setSelection(input.getText().length());
				alert.setPositiveButton(R.string.q_ok, new
						DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							dialog.dismiss();
						} catch (Exception e1) {
						}
						String value = input.getText().toString().trim();
						// Stored before the request so a failed activation reopens this prompt
						// with the same number filled in.
						mForSerialLast = value;
						// Passed to doActivation as the retry; the rejection dialog runs it
						// instead of finishing the activity.
						final Runnable onFailed = new Runnable() {
							public void run() {
								promptForSerialNumber();
							}
						};
						doActivation(value, onFailed);
					}
				});
				alert.setNegativeButton(mRequireLicense ? R.string.q_exit : R.string.q_cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
						}
						// The button gives RESULT_NEGATIVE, while backing out of the dialog gives
						// RESULT_CANCELED through the cancel listener.
						setResultAndFinish(RESULT_NEGATIVE, null);
					}
				});
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						setResultAndFinish(RESULT_CANCELED, null);
					}
				});
				try {
					alert.show();
				} catch (Exception e) {}
			}
		});
	}

	private void promptForLicense() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mLastKeyInLicensePrompt == null) {
					mLastKeyInLicensePrompt = "";
				}
				final VRLicenseManager myLicenseMgr = VRMapDocument.getDocument().getLicenseManager();
				AlertDialog.Builder alert = new AlertDialog.Builder(VRLicenseActivity.this);
				alert.setTitle(R.string.q_enter_license_key);
				String message = getString(R.string.q_license_query_prompt);
				// The prompt text ends with the device IMEI taken from the document.
				message = message + VRMapDocument.getDocument().getIMEI();
				alert.setMessage(message);
				// Set an EditText view to get user input
				final EditText input = new EditText(VRLicenseActivity.this);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				input.setText(mLastKeyInLicensePrompt);
				// remember last invalid key entered
				alert.setView(input);
				// move cursor to end since setText will disturb it
				input.setSelection(input.getText().length());
				alert.setPositiveButton(R.string.q_ok, new
						DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							dialog.dismiss();
						} catch (Exception e1) {
						}
						String value = input.getText().toString().trim();
						mLastKeyInLicensePrompt = value;
						// The key is checked and stored by the license manager here on the UI
						// thread; false shows the rejection dialog, whose button reopens this
						// prompt with the rejected key still filled in.
						if (myLicenseMgr.addLicenseKey(value)) {
							promptLicenseKeyAccepted(R.string.q_key_accepted);
						} else {
							final Runnable afterw = new Runnable() { public void run() {
								promptForLicense();
							}};
							final String msg = getString(R.string.q_license_not_valid);
							promptLicenseKeyRejected(msg, afterw);
						}
					}
				});
				alert.setNegativeButton(mRequireLicense ? R.string.q_exit : R.string.q_cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							dialog.dismiss();
						} catch (Exception e) {}
						setResultAndFinish(RESULT_NEGATIVE, null);
					}
				});
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						setResultAndFinish(RESULT_CANCELED, null);
					}
				});
				try {
					alert.show();
				} catch (Exception e) {}
			}
		});
	}

	private void promptLicenseKeyAccepted(final int messageStringId)
	{
		runOnUiThread(new Runnable(){ public void run() {
			// Licenses are re-read and applied before the unlicensed-map count is taken, so the
			// count reflects the key just added.
			VRMapController mapCtrl = ((VRApplication)getApplicationContext()).getMapController();
			mapCtrl.readAndApplyLicenses();
			
			StringBuffer sb = new StringBuffer();
			sb.append(getString(messageStringId));
			
			if(VRMapDocument.getDocument().getIsDemoMode() == false)
			{
				int unlicensedMapCount = mapCtrl.getUnlicensedMapCount();
				
				// Example: with 2 unlicensed maps, each %N in the organizer string becomes 2 and
				// that line is appended below the accepted message.
				if(unlicensedMapCount > 0)
				{
					String str = getString(R.string.q_maps_no_license_organizer);
					sb.append("\n" + str.replaceAll("%N", String.valueOf(unlicensedMapCount)));
				}
			}
			
	    	AlertDialog.Builder aBuilder = new AlertDialog.Builder(VRLicenseActivity.this);
	    	aBuilder.setMessage(sb.toString())
	    		.setCancelable(false)
	    		.setPositiveButton(R.string.q_ok, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				setResultAndFinish(RESULT_OK, null);
	    				try {
	    					dialog.dismiss();
	    				} catch (Exception e) {
	    				}
	    			}
	    		});
	    	try {
	    		aBuilder.show();
	    	} catch (Exception e) {
	    	}
		}});
	}

	private void promptLicenseKeyRejected(final String why, final Runnable afterInsteadOfFinishing) {
		runOnUiThread(new Runnable(){ public void run() {
	    	AlertDialog.Builder aBuilder = new AlertDialog.Builder(VRLicenseActivity.this);
	    	int buttonText = mRequireLicense ? R.string.q_exit : R.string.q_ok;
	    	aBuilder.setMessage(why)
	    		.setCancelable(false)
	    		.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				try {
	    					dialog.dismiss();
	    				} catch (Exception e) {
	    				}
	    				// A retry runnable takes priority; only when it is null does the activity
	    				// finish with RESULT_FAILED and the reason text.
	    				if (null != afterInsteadOfFinishing) {
							afterInsteadOfFinishing.run();
						} else {
							setResultAndFinish(RESULT_FAILED, why);
						}
	    			}
	    		});
	    	try {
				aBuilder.show();
			} catch (Exception e) {
			}
		}});
	}

	private void doActivation(String serialNumber, final Runnable onFailure) {
		// A null serial skips the request and goes straight to the rejection dialog with the same
		// retry.
		if (null == serialNumber) {
			VRDebug.logWarning("Activation Failed: invalid fields.");
			promptLicenseKeyRejected(getString(R.string.q_activation_failed), onFailure);
			return;
		}
		// Shown on the calling thread before the request starts; the worker hides it once the
		// future completes or fails.
		showProgressDialog(getString(R.string.q_working));
		VRHttpInterface http = VRHttpInterface.getInstance();
		final Future<VRWebServiceResponse> myKeyResponse = http.makeLicenseKeyRequest(serialNumber);
		// Future.get blocks, so the wait runs on its own thread; the prompt methods it calls post
		// their work to the UI thread.
		Thread t = new Thread() { public void run() {
			boolean success = false;
			VRWebServiceResponse myResponse = null;
			try {
				myResponse = myKeyResponse.get();
				// A response without a key counts as failure, and a returned key must also pass
				// addLicenseKey.
				if (null != myResponse.getLicenseKey()) {
					success = VRMapDocument.getDocument().getLicenseManager().addLicenseKey(myResponse.getLicenseKey());
				}
			} catch (CancellationException e) {
				VRDebug.logWarning("Activation Failed: "+e.toString());
				success = false;
			} catch (InterruptedException e) {
				VRDebug.logWarning("Activation Failed: "+e.toString());
				success = false;
			} catch (ExecutionException e) {
				VRDebug.logWarning("Activation Failed: "+e.toString());
				success = false;
			}
			hideProgressDialog();
			if (success) {
				promptLicenseKeyAccepted(R.string.q_key_accepted);
			} else {
				String why;
				// The server's error text is preferred; when the wait threw or the response
				// carries none, the generic activation-failed string is shown.
				if (null != myResponse && null != myResponse.getErrorText()) {
					why = myResponse.getErrorText();
				} else {
					why = getString(R.string.q_activation_failed);
				}
				 promptLicenseKeyRejected(why, onFailure);
			}
		}};
		t.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_GET_ACTIVATION_FIELDS) {
			if (resultCode == RESULT_OK) {
				// The serial number is taken from index 3 of the FieldValues string array.
				String[] fields = data.getStringArrayExtra("com.normetia.viewranger.android.FieldValues");
				if (null != fields) {
		    		final String serialNumber = fields[3];
					// An empty runnable rather than null, so the rejection dialog just closes
					// without finishing the activity or setting RESULT_FAILED.
					final Runnable onFailed = new Runnable() { public void run() {} };
					doActivation(serialNumber, onFailed);
				} else {
					VRDebug.logWarning("Activation Failed: invalid fields.");
					// Passing null as the retry makes the rejection button finish with
					// RESULT_FAILED.
					promptLicenseKeyRejected(getString(R.string.q_activation_failed), null);
				}
			} else {
				setResultAndFinish(RESULT_CANCELED, null);
			}
		} else if (requestCode == REQ_GET_ACCOUNT) {
			// Once an account is connected, activation continues at the serial prompt; any other
			// result ends with RESULT_CANCELED.
			if (resultCode == RESULT_OK) {
				promptForSerialNumber();
			} else {
				setResultAndFinish(RESULT_CANCELED, null);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Null or empty messages are ignored; otherwise the callback builds a bottom message view, in
	 * warning colours with an exclamation icon or with an info icon, and VRTransparentActivity
	 * shows it; exceptions are logged, not rethrown.
	 */
	public void showMessage(final String msg, final boolean warning) {
		try {
			if (msg != null && msg.length() != 0) {
				VRViewsTempStorage.VRInitAndGetView viewInit = new VRViewsTempStorage.VRInitAndGetView() {
					public View getView(VRActivity activity) {
						final VRMessageViewFromBottom view = new VRMessageViewFromBottom(activity);
						if(warning) {
							view.colorsWarning();
							view.setImage(R.drawable.ic_exclamation);
						} else {
							view.setImage(R.drawable.ic_info_msg);
						}
						view.setText(msg);
						return view;
					}
				};
				VRTransparentActivity.showView(this, viewInit);
			}
		} catch (final Exception e) {
			VRDebug.logException(e);
		}
	}
	
	/**
	 * Hides any earlier dialog first, so at most one is tracked in pdCurrent; not cancelable, so
	 * it stays until hideProgressDialog runs.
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
    	} catch (Exception e) {
    	}
    }

    /**
     * Also called from the activation worker thread; with pdCurrent null it does nothing, so
     * repeated calls have no effect.
     */
    public void hideProgressDialog() {
    	try {
    		if (null != pdCurrent) {
    			pdCurrent.dismiss();
    			pdCurrent = null;
    		}
    	} catch (Exception e) {
    	}
    }
	
	@Override
	protected void onResume() {
		 // Tells VRApplication when this activity comes to the front and when it leaves, in step
		 // with the lifecycle.
		 super.onResume();
		 VRApplication.activityResumed(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		VRApplication.activityPaused();
	}
}
