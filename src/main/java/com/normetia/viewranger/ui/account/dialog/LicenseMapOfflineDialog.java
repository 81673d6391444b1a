/*
 * Shows a dialog where the user types a map license key and registers it with the license manager,
 * with no web request involved. show builds and displays the dialog and keeps the inflated input
 * and progress views in fields that showProgress toggles. On submit, an empty key gets a toast.
 * Otherwise the input is swapped for the progress view and license wraps the registration in an
 * Observable. Its result arrives on the main thread after a half-second delay and either closes
 * the dialog with a snackbar or leaves it open with an error toast.
 */
package com.normetia.viewranger.ui.account.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map.VRLicenseManager;
import com.normetia.viewranger.ui.utils.SnackBarCompat;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * This uses materialDialog instead of android.app.Dialog
 * it doesn't use DialogFragment
 * it doesn't use AsyncLoader
 */
public class LicenseMapOfflineDialog {

    private Activity mActivity;
    private EditText mEditText;
    private View mProgress;

    public LicenseMapOfflineDialog(Activity activity) {
        mActivity = activity;
    }

    /**
     * show has to run before showProgress, since it assigns the views that method changes. It
     * returns the dialog as displayed, so the caller can keep a reference to it.
     */
    public MaterialDialog show() {
        View content = mActivity.getLayoutInflater().inflate(R.layout.dialog_license_map_offline, null);
        mEditText = (EditText) content.findViewById(R.id.edittext);
        mProgress = content.findViewById(R.id.progress);

        MaterialDialog.Builder b = new MaterialDialog.Builder(mActivity);
        b.title(R.string.account_licenseoffline_title);
        b.customView(content, false);
        b.positiveText(R.string.account_licenseoffline_submit_button);
        b.negativeText(R.string.dialog_button_cancel);
        // With auto-dismiss off, button presses leave the dialog open and each callback dismisses
        // it itself. A rejected key therefore keeps the dialog up so the user can try again.
        b.autoDismiss(false);
        b.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(final MaterialDialog dialog) {
                // The key is trimmed, so a key of only spaces counts as empty and never reaches
                // the license manager.
                String licenseKey = mEditText.getText().toString().trim();
                if (licenseKey.length() == 0) {
                    Toast.makeText(mActivity, R.string.account_voucherredeem_error_invalid, Toast.LENGTH_SHORT).show();
                } else {
                    showProgress(true);
                    // The delay holds back both the result and the completion by 500 ms, so the
                    // progress view stays visible for at least that long. observeOn then delivers
                    // the callbacks on the main thread, where the views may be changed.
                    license(licenseKey)
                            .delay(500, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Boolean>() {
                                @Override
                                public void onCompleted() {
                                    showProgress(false);
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // A failure only brings the input back; no message is shown.
                                    showProgress(false);
                                }

                                @Override
                                public void onNext(Boolean success) {
                                    if (success) {
                                        dialog.dismiss();
                                        SnackBarCompat.Builder snackBarCompatBuilder = new SnackBarCompat.Builder(mActivity);
                                        snackBarCompatBuilder.withMessageId(R.string.account_licenseoffline_success);
                                        snackBarCompatBuilder.show();
                                    } else {
                                        Toast.makeText(mActivity, R.string.account_licenseoffline_error_invalid, Toast.LENGTH_LONG).show();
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
        return b.show();
    }

    /**
     * INVISIBLE rather than GONE keeps each view's space in the layout while the other one is
     * shown in its place.
     */
    private void showProgress(boolean show) {
        mEditText.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Emits exactly one Boolean and then completes: true when the license manager accepts the key,
     * false when it rejects it or the key is null. With no subscribeOn, the registration runs on
     * the subscribing thread, which here is the main thread inside the button callback.
     */
    private Observable<Boolean> license(final String licenseKey) {
        if (licenseKey == null) {
            VRDebug.logWarning("Activation Failed: invalid fields.");
            return Observable.just(false);
        }
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                if (VRLicenseManager.getInstance().addLicenseKey(licenseKey)) {
                    subscriber.onNext(true);
                } else {
                    subscriber.onNext(false);
                }
                subscriber.onCompleted();
            }
        });
    }

}
