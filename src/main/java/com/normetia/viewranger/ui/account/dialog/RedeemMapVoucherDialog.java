/*
 * Lets a logged-in user redeem a map voucher code through the store web service and register the
 * license key that comes back. show first sends logged-out users to a login prompt. Otherwise it
 * builds a dialog with the account's username and a code field. Submitting a non-empty code calls
 * redeem, whose request runs on the network scheduler and is mapped to a single String. A null
 * String means success: the dialog closes with a snackbar and an owned-maps update. Any other
 * String is shown as a toast while the dialog stays open.
 */
package com.normetia.viewranger.ui.account.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map.VRLicenseManager;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpStoreService;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.maps.fragments.OwnedMapsFragment;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

/**
 * This uses materialDialog instead of android.app.Dialog
 * it doesn't use DialogFragment
 * it doesn't use AsyncLoader
 */
public class RedeemMapVoucherDialog {

    private Activity mActivity;
    private EditText mEditText;
    private View mProgress;

    public RedeemMapVoucherDialog(Activity activity) {
        mActivity = activity;
    }

    public void show() {
        // Logged-out users never reach the voucher form; they get the login-required dialog and
        // show returns early.
        if (!UserIdentity.getInstance().isUserLoggedIn()) {
            FeatureNeedsLoginDialog.showAlways(mActivity, 0);
            return;
        }
        View content = mActivity.getLayoutInflater().inflate(R.layout.dialog_redeem_map_voucher, null);
        mEditText = (EditText) content.findViewById(R.id.edittext);
        mProgress = content.findViewById(R.id.progress);
        TextView userEmail = (TextView) content.findViewById(R.id.email);
        if (UserIdentity.getInstance().isUserLoggedIn()) {
            userEmail.setText(UserIdentity.getInstance().getUsername());
        } else {
            userEmail.setVisibility(View.GONE);
        }

        MaterialDialog.Builder b = new MaterialDialog.Builder(mActivity);
        b.title(R.string.account_voucherredeem_title);
        b.customView(content, false);
        b.positiveText(R.string.account_voucherredeem_submitbutton);
        b.negativeText(R.string.dialog_button_cancel);
        // Auto-dismiss is off, so the dialog stays open after a press until a callback dismisses
        // it. A failed redemption therefore leaves the code in place to correct.
        b.autoDismiss(false);
        b.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(final MaterialDialog dialog) {
                String voucherNumber = mEditText.getText().toString().trim();
                if (voucherNumber.length() == 0) {
                    Toast.makeText(mActivity, R.string.account_voucherredeem_error_invalid, Toast.LENGTH_SHORT).show();
                } else {
                    showProgress(true);
                    // The 500 ms delay keeps the progress view up for at least that long before
                    // the result and completion reach the main thread through observeOn.
                    redeem(mEditText.getText().toString().trim())
                            .delay(500, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<String>() {
                                @Override
                                public void onCompleted() {
                                    showProgress(false);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // A request error only brings the input back, with no message
                                    // to the user.
                                    showProgress(false);
                                }

                                @Override
                                public void onNext(String error) {
                                    // Null means success here. Any non-null value is the message
                                    // text to show the user.
                                    if (error == null) {
                                        OwnedMapsFragment.newInstance().update();
                                        dialog.dismiss();
                                        SnackBarCompat.Builder snackBarCompatBuilder = new SnackBarCompat.Builder(mActivity);
                                        snackBarCompatBuilder.withMessageId(R.string.account_voucherredeem_success);
                                        snackBarCompatBuilder.show();
                                    } else {
                                        Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                }
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        b.dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        b.show();
    }

    private void showProgress(boolean show) {
        mEditText.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Reduces the voucher request to one String: null when a license key came back and was added,
     * otherwise the text to show. A null code gets a fixed message and makes no request.
     */
    private Observable<String> redeem(String voucherNumber) {
        if (voucherNumber == null) {
            VRDebug.logWarning("Activation Failed: invalid fields.");
            return Observable.just("null value");
        }
        // subscribeOn puts the subscription to the store request on the network scheduler, so the
        // mapping below also runs off the main thread.
        return Observable.from(HttpStoreService.getInstance().makeRedeemVoucherRequest(voucherNumber))
                .subscribeOn(VRSchedulers.network())
                .map(new Func1<VRWebServiceResponse, String>() {
                    @Override
                    public String call(VRWebServiceResponse response) {
                        boolean licenseAdded = false;
                        // A CancellationException raised while adding the key is logged and
                        // counted as "not added".
                        try {
                            if (response.getLicenseKey() != null) {
                                licenseAdded = VRLicenseManager.getInstance().addLicenseKey(response.getLicenseKey());
                            }
                        } catch (CancellationException e) {
                            VRDebug.logWarning("Activation Failed: " + e.toString());
                            licenseAdded = false;
                        }
                        licenseAdded = licenseAdded && (response.getLicenseKey() != null ? VRLicenseManager.getInstance().addLicenseKey(response.getLicenseKey()) : false);
                        // Failure messages are chosen in order: the server's error text first,
                        // then a no-connection message, then a generic one. For example, a
                        // response with no key, error code 70 and some error text gives the local
                        // invalid-voucher string instead of the server's text.
                        if (licenseAdded) {
                            return null;
                        } else if (response != null && response.getErrorText() != null) {
                            if (response.getErrorCode() == 70) { // INVALID VOUCHER NUMBER
                                return mActivity.getString(R.string.account_voucherredeem_error_invalid);
                            }
                            return response.getErrorText();
                        } else {
                            // When the server sent no error text, the message depends on whether
                            // the device is connected at this moment.
                            if (!MiscUtils.isNetworkConnected()) {
                                return mActivity.getString(R.string.dialog_message_internetRequired);
                            }
                            return mActivity.getString(R.string.account_voucherredeem_error_unknown);
                        }
                    }
                });
    }

}
