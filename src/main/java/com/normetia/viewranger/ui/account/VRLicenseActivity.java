/*
 * Runs map licensing as an activity with no title, whose only UI is a chain of dialogs. The intent
 * action "VRActivate" starts serial-number activation and "VRLicense" starts manual activation-key
 * entry. Activation first asks a user who is not logged in to sign in through an account activity.
 * It then sends the serial number to the web service, waits for the reply on a background thread
 * and stores the returned key in the license manager. Each prompt is built and shown on the UI
 * thread, and a rejected serial number or key reopens its prompt with the last typed value.
 * Results are only set in setResultAndFinish, which also finishes the activity.
 */
package com.normetia.viewranger.ui.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.R;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.map.VRLicenseManager;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.net.VRHttpInterface;
import com.normetia.viewranger.net.VRWebServiceResponse;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class VRLicenseActivity extends Activity
{
    /**
     * Request codes are told apart in onActivityResult. Code 1 is for the account sign-in started
     * from promptForAccount. Code 0 is for a result carrying a form field array whose fourth entry
     * is used as the serial number.
     */
    private static final int RQ_ACTIVATION_ACCOUNT_LOGIN = 1;
    private static final int RQ_ACTIVATION_PROMPT_LICENSE_KEY = 0;
    /**
     * Read from the intent extra in onCreate. When true, the decline buttons say quit instead of
     * not now, and the rejection button says quit; only the labels change, not the result codes.
     */
    private boolean mRequireLicense = false;
    /**
     * Last serial number entered, so a reopened serial prompt shows it again; it is null until the
     * first prompt replaces it with an empty string.
     */
    private String mForSerialLast = null;
    /**
     * Last activation key entered, kept for the same reason as the serial number and set the same
     * way.
     */
    private String mLastKeyInLicensePrompt = null;

    /**
     * The action "VRActivate" sends onCreate to the activation prompt, and the extra decides the
     * button labels described at mRequireLicense.
     */
    public static Intent createIntent(Context context, boolean requireLicense)
    {
        Intent license = new Intent("VRActivate",
                null,
                context, VRLicenseActivity.class);
        license.putExtra("VRRequireLicense", requireLicense);
        return license;
    }

    /**
     * Same action but no extra, so mRequireLicense falls back to false in onCreate.
     */
    public static Intent createIntent(Context context)
    {
        Intent license = new Intent("VRActivate",
                null,
                context, VRLicenseActivity.class);
        return license;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // An empty layout holding only a background, so the dialogs shown over it are the whole
        // interface.
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setBackgroundResource(R.drawable.layered_background);
        setContentView(mainLayout);

        final Intent requestIntent = getIntent();
        final String action = requestIntent.getAction();

        mRequireLicense = requestIntent.getBooleanExtra("VRRequireLicense", false);

        // A null or unrecognised action shows no prompt, and the activity stays open on the bare
        // background.
        if (action != null)
        {
            if (action.equals("VRActivate"))
            {
                promptForActivation();
            }
            else if (action.equals("VRLicense"))
            {
                promptForLicense();
            }
        }
    }

    /**
     * Goes through runOnUiThread, which runs at once when already on the UI thread, so any prompt
     * may call it. Codes used in this class are RESULT_OK on acceptance and RESULT_CANCELED on
     * back-out or failed sign-in. Code 1 follows a rejection with no retry callback, with the
     * reason under "VRResultData", and code 2 follows the quit or not now button.
     */
    private void setResultAndFinish(final int resultCode, final String moreDetail)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent data = new Intent();
                data.putExtra("VRResultData", moreDetail);
                setResult(resultCode, data);
                finish();
            }
        });
    }

    /**
     * First activation dialog, worded for demo or full mode. Continue goes to account sign-in when
     * not logged in, otherwise straight to the serial number prompt. The cancel button switches to
     * manual key entry instead of ending, while backing out of the dialog ends with
     * RESULT_CANCELED.
     */
    private void promptForActivation()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialogWrapper.Builder aBuilder = new AlertDialogWrapper.Builder(VRLicenseActivity.this);

                int messageId =
                    VRMapDocument.getDocument().getIsDemoMode() ?
                        R.string.license_prompt_activation_to_unlock_all_maps_text :
                        R.string.license_prompt_activation_even_when_inserted_elsewhere_text;

                aBuilder.setMessage(messageId)
                        .setTitle(R.string.license_prompt_activation_title)
                        .setPositiveButton(R.string.generic_continue, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                if (!VRMapDocument.getDocument().getUserLoggedIn())
                                {
                                    promptForAccount();
                                }
                                else
                                {
                                    promptForSerialNumber();
                                }
                            }
                        })
                        .setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Called from a click handler on the UI thread, so runOnUiThread
                                // shows the key prompt immediately, before this dialog is
                                // dismissed.
                                promptForLicense();
                                try
                                {
                                    dialog.dismiss();
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        })
                        .setOnCancelListener(new OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                setResultAndFinish(Activity.RESULT_CANCELED, null);
                            }
                        });
                try
                {
                    // A failure to show is swallowed; the activity then stays open with no dialog.
                    aBuilder.show();
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    /**
     * Explains that an account is needed. Continue launches the account connect activity with
     * request code 1, and its outcome arrives in onActivityResult.
     */
    private void promptForAccount()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                android.app.Dialog create = new AlertDialogWrapper.Builder(VRLicenseActivity.this)
                        .setTitle(R.string.generic_account_title)
                        .setMessage(R.string.license_prompt_need_vr_account_text)
                        .setPositiveButton(R.string.generic_continue, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try
                                {
                                    dialog.dismiss();
                                }
                                catch (Exception e)
                                {
                                }
                                Intent createAccount = VRIntentBuilder.getAccountConnectIntent(VRLicenseActivity.this);
                                // Started only after this dialog is dismissed, so the account
                                // screen does not open over a live dialog.
                                startActivityForResult(createAccount, RQ_ACTIVATION_ACCOUNT_LOGIN);
                            }
                        }).setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Uses cancel rather than dismiss so the OnCancelListener below
                                // runs and the activity ends with RESULT_CANCELED, the same as
                                // backing out.
                                dialog.cancel();
                            }
                        }).setOnCancelListener(new OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                try
                                {
                                    dialog.dismiss();
                                }
                                catch (Exception e)
                                {
                                }
                                setResultAndFinish(Activity.RESULT_CANCELED, null);
                            }
                        }).create();

                try
                {
                    create.show();
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    /**
     * Serial number prompt. OK starts a network activation whose failure reopens this prompt, not
     * now or quit ends with code 2, and backing out ends with RESULT_CANCELED.
     */
    private void promptForSerialNumber()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {

                // The first prompt starts empty; later ones are prefilled with the last entry.
                if (mForSerialLast == null)
                {
                    mForSerialLast = "";
                }

                AlertDialogWrapper.Builder alert = new AlertDialogWrapper.Builder(VRLicenseActivity.this);

                alert.setTitle(R.string.license_prompt_enter_serial_number_title);

                final EditText input = new EditText(VRLicenseActivity.this);
                // Numeric input type, so the soft keyboard offers digits.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setText(mForSerialLast);
                alert.setView(messageAbove(getString(R.string.license_prompt_enter_serial_number_text), input));

                // Run after setText so the cursor lands at the end of the prefilled value rather
                // than at its start.
                input.setSelection(input.getText().length());

                alert.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        try
                        {
                            dialog.dismiss();
                        }
                        catch (Exception e)
                        {
                        }
                        // The trimmed value is stored before activation starts, so the retry
                        // prompt shown after a failure displays what was just typed.
                        String value = input.getText().toString().trim();
                        mForSerialLast = value;
                        // Passed to the rejection dialog as its retry action, which loops back
                        // here until the user succeeds or declines.
                        Runnable onFailed = new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                promptForSerialNumber();
                            }
                        };
                        doActivation(value, onFailed);
                    }
                });

                // Declining returns code 2, distinct from RESULT_CANCELED, so the caller can tell
                // a pressed decline button from a back-out.
                alert.setNegativeButton(mRequireLicense ? R.string.generic_quit : R.string.generic_not_now, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        try
                        {
                            dialog.dismiss();
                        }
                        catch (Exception e)
                        {
                        }
                        setResultAndFinish(2, null);
                    }
                });

                alert.setOnCancelListener(new OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        setResultAndFinish(Activity.RESULT_CANCELED, null);
                    }
                });
                try
                {
                    alert.show();
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    /**
     * The dialog takes a message or a view, not both (material-dialogs), so the prompt's message
     * goes into the view, above its field.
     */
    private View messageAbove(CharSequence message, View field)
    {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(message);
        // The message is added first, so it sits above the input field.
        layout.addView(text);
        layout.addView(field);
        return layout;
    }

    /**
     * Manual key entry. The key is checked locally and at once by the license manager, with no
     * network request. Acceptance shows the completion dialog, and rejection shows a failure
     * dialog whose button reopens this prompt with the last key.
     */
    private void promptForLicense()
    {

        runOnUiThread(new Runnable()
        {
            public void run()
            {

                // Same prefill rule as the serial prompt: empty at first, then the last entry.
                if (mLastKeyInLicensePrompt == null)
                {
                    mLastKeyInLicensePrompt = "";
                }

                final VRLicenseManager myLicenseMgr = VRMapDocument.getDocument().getLicenseManager();

                AlertDialogWrapper.Builder alert = new AlertDialogWrapper.Builder(VRLicenseActivity.this);

                alert.setTitle(R.string.license_prompt_enter_activation_key_title);

                // The device identifier from getIMEI is appended directly after the message text
                // with no separator.
                String message = getString(R.string.license_prompt_for_extra_maps_text) + VRMapDocument.getDocument().getIMEI();

                final EditText input = new EditText(VRLicenseActivity.this);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setText(mLastKeyInLicensePrompt);
                alert.setView(messageAbove(message, input));

                input.setSelection(input.getText().length());

                alert.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        try
                        {
                            dialog.dismiss();
                        }
                        catch (Exception e)
                        {
                        }
                        String value = input.getText().toString().trim();
                        mLastKeyInLicensePrompt = value;
                        // addLicenseKey decides acceptance here on the UI thread, unlike
                        // doActivation, which waits on a worker thread.
                        if (myLicenseMgr.addLicenseKey(value))
                        {
                            promptLicenseKeyAccepted(R.string.license_prompt_activation_completed_text);
                        }
                        else
                        {
                            Runnable afterwards = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    promptForLicense();
                                }
                            };
                            String msg = getString(R.string.license_prompt_activation_failed_text);
                            promptLicenseKeyRejected(msg, afterwards);
                        }
                    }
                });

                // Same decline handling as the serial prompt: code 2, labelled quit or not now.
                alert.setNegativeButton(mRequireLicense ? R.string.generic_quit : R.string.generic_not_now, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        try
                        {
                            dialog.dismiss();
                        }
                        catch (Exception e)
                        {
                        }
                        setResultAndFinish(2, null);
                    }
                });

                alert.setOnCancelListener(new OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        setResultAndFinish(Activity.RESULT_CANCELED, null);
                    }
                });
                try
                {
                    alert.show();
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    /**
     * Success dialog. It reloads licenses into the map controller, then builds the message from
     * the given string resource. Outside demo mode it appends a warning when some maps are still
     * unlicensed. It cannot be cancelled, so its OK button, which finishes with RESULT_OK, is the
     * only way out.
     */
    private void promptLicenseKeyAccepted(final int msgClass)
    {

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                VRMapController mapCtrl = ((VRApplication) getApplicationContext()).getMapController();
                // Reapplying licenses first makes getUnlicensedMapCount reflect the key just
                // added.
                mapCtrl.readAndApplyLicenses();

                StringBuffer sb = new StringBuffer();

                sb.append(getString(msgClass));

                if (!VRMapDocument.getDocument().getIsDemoMode())
                {
                    final int unlicensed = mapCtrl.getUnlicensedMapCount();
                    if (unlicensed > 0)
                    {
                        String warning = getString(R.string.license_unlicensed_maps_count_warning);
                        // "%N" holds no regex metacharacters, so replaceAll swaps it literally;
                        // with 3 unlicensed maps each "%N" in the warning becomes "3", on a new
                        // line below the main message.
                        sb.append("\n" + warning.replaceAll("%N", String.valueOf(unlicensed)));
                    }
                }

                AlertDialogWrapper.Builder aBuilder = new AlertDialogWrapper.Builder(VRLicenseActivity.this);
                aBuilder.setMessage(sb.toString())
                        .setCancelable(false)
                        .setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                setResultAndFinish(Activity.RESULT_OK, null);
                                try
                                {
                                    dialog.dismiss();
                                }
                                catch (Exception e)
                                {
                                }
                            }
                        });
                try
                {
                    aBuilder.show();
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    /**
     * Failure dialog that cannot be cancelled. Its button runs the given callback instead of
     * finishing; with a null callback it finishes with code 1 and passes why as the result detail.
     */
    private void promptLicenseKeyRejected(final String why, final Runnable afterInsteadOfFinishing)
    {

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                AlertDialogWrapper.Builder aBuilder = new AlertDialogWrapper.Builder(VRLicenseActivity.this);
                // The label depends only on mRequireLicense; what the button does depends only on
                // whether a callback was given.
                int buttonText = (mRequireLicense ? R.string.generic_quit : R.string.generic_ok);
                aBuilder.setMessage(why)
                        .setCancelable(false)
                        .setPositiveButton(buttonText, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                try
                                {
                                    dialog.dismiss();
                                }
                                catch (Exception e)
                                {
                                }
                                if (afterInsteadOfFinishing != null)
                                {
                                    afterInsteadOfFinishing.run();
                                }
                                else
                                {
                                    setResultAndFinish(1, why);
                                }
                            }
                        });
                try
                {
                    aBuilder.show();
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    /**
     * Activates a serial number over the network. It shows a progress dialog and starts the
     * license key request, which returns a Future. A worker thread then waits for the reply,
     * stores any returned key and shows the accepted or rejected dialog.
     */
    private void doActivation(String serialNumber, final Runnable onFailure)
    {

        if (serialNumber == null)
        {
            VRDebug.logWarning("Activation Failed: invalid fields.");
            promptLicenseKeyRejected(getString(R.string.license_prompt_enter_serial_number_invalid_text), onFailure);
        }

        showProgressDialog(getString(R.string.license_activation_license_dialog_text));

        final VRHttpInterface http = VRHttpInterface.getInstance();
        // The request is started on the calling thread, but the blocking wait on its Future
        // happens in the worker below, so the UI thread is not held up.
        final Future<VRWebServiceResponse> myKeyResponse = http.makeLicenseKeyRequest(serialNumber);

        Thread t = new Thread()
        {
            public void run()
            {
                boolean success = false;
                VRWebServiceResponse myResponse = null;

                try
                {
                    // A reply without a license key leaves success false, and the server's error
                    // text, if any, is used below.
                    myResponse = myKeyResponse.get();
                    if (myResponse.getLicenseKey() != null)
                    {
                        // Success depends on the license manager accepting the key, not only on
                        // the server returning one.
                        success = VRMapDocument.getDocument().getLicenseManager().addLicenseKey(myResponse.getLicenseKey());
                    }
                }
                catch (CancellationException e)
                {
                    VRDebug.logWarning("Activation Failed: " + e.toString());
                    success = false;
                }
                catch (InterruptedException e)
                {
                    VRDebug.logWarning("Activation Failed: " + e.toString());
                    success = false;
                }
                catch (ExecutionException e)
                {
                    VRDebug.logWarning("Activation Failed: " + e.toString());
                    success = false;
                }

                // The progress dialog is removed before either outcome dialog appears.
                hideProgressDialog();

                if (success)
                {
                    promptLicenseKeyAccepted(R.string.license_prompt_activation_completed_text);
                }
                else
                {
                    String why;
                    // A reply with key null and error text "Serial already used" shows that text.
                    // A null reply, from an exception or a failed wait, falls back to the generic
                    // invalid serial message.
                    if (myResponse != null && myResponse.getErrorText() != null)
                    {
                        why = myResponse.getErrorText();
                    }
                    else
                    {
                        why = getString(R.string.license_prompt_enter_serial_number_invalid_text);
                    }

                    // onFailure comes from the caller: the serial prompt passes a retry, and
                    // onActivityResult passes an empty runnable.
                    promptLicenseKeyRejected(why, onFailure);
                }
            }
        };
        t.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Sign-in success moves on to the serial prompt; any other result, including back from the
        // account screen, cancels the whole flow.
        if (requestCode == RQ_ACTIVATION_ACCOUNT_LOGIN)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                promptForSerialNumber();
            }
            else
            {
                setResultAndFinish(Activity.RESULT_CANCELED, null);
            }
        }
        else if (requestCode == RQ_ACTIVATION_PROMPT_LICENSE_KEY)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The fourth field holds the serial number. The empty callback means the rejection
                // button only closes its dialog, neither retrying nor finishing.
                String[] fields = data.getStringArrayExtra("com.normetia.viewranger.android.FieldValues");
                if (fields != null)
                {
                    doActivation(fields[3], new Runnable()
                    {

                        @Override
                        public void run()
                        {

                        }
                    });
                }
                else
                {
                    VRDebug.logWarning("Activation Failed: invalid fields.");
                    // A null callback here makes the rejection button finish the activity with
                    // code 1 and this message.
                    promptLicenseKeyRejected(getString(R.string.license_prompt_enter_serial_number_invalid_text), null);
                }
            }
            else
            {
                setResultAndFinish(Activity.RESULT_CANCELED, null);
            }
        }
        // Reached for every request code, including ones this class does not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The progress dialog currently shown, shared by showProgressDialog and hideProgressDialog;
     * null when none is showing.
     */
    private ProgressDialog pdCurrent = null;

    /**
     * Any existing dialog is hidden first, so at most one progress dialog is tracked at a time.
     */
    private synchronized void showProgressDialog(String msg)
    {
        try
        {
            hideProgressDialog();
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(msg);
            pd.setIndeterminate(true);
            // Cannot be cancelled, so it stays until hideProgressDialog runs after the request
            // completes.
            pd.setCancelable(false);
            pdCurrent = pd;
            pd.show();
        }
        catch (Exception e)
        {

        }
    }

    private void hideProgressDialog()
    {
        try
        {
            if (pdCurrent != null)
            {
                pdCurrent.dismiss();
                // Cleared only after dismiss returns; if dismiss throws, the field keeps the
                // dialog.
                pdCurrent = null;
            }
        }
        catch (Exception e)
        {

        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The activity passes itself to VRApplication on resume; onPause reports only that a pause
        // happened.
        VRApplication.activityResumed(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        VRApplication.activityPaused();
    }
}
