/*
 * Shows a dialog where the user types an activation code, checks it locally, then asks
 * BullittService which products that code unlocks. If the request succeeds, it opens
 * BullittMapListActivity with the result and the code as extras. showDialog inflates the views and
 * builds the dialog; the confirm button validates the input and calls activate, which swaps the
 * input for a progress view and restores the input on error. The view fields are shared between
 * the button callbacks and the network subscriber so that either can toggle them. The dialog
 * closes only on a successful result or on cancel.
 */
package com.normetia.viewranger.ui.bullitt;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.BullittService;
import com.normetia.viewranger.utils.MiscUtils;

import org.apache.commons.lang3.StringUtils;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class BullittActivationDialog {
    /**
     * Used to inflate the layout, resolve strings and system services, and start the list
     * activity.
     */
    private Context mContext;
    /**
     * These view fields are assigned only in showDialog, so activate and its callbacks depend on
     * showDialog having run first.
     */
    private EditText mEditText;
    private View mProgress;
    private TextView mErrorMessage;
    private TextView mAccountName;

    public BullittActivationDialog(Context context) {
        this.mContext = context;
    }

    public void showDialog() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_bullitt_activation, null);
        mEditText = view.findViewById(R.id.activationCode);
        // Any edit hides a shown error, so a stale message never sits next to a changed code.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // mErrorMessage is looked up only after this listener is attached, hence the null
                // check.
                if (mErrorMessage != null && mErrorMessage.getVisibility() == View.VISIBLE) {
                    mErrorMessage.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        mProgress = view.findViewById(R.id.progress);
        mErrorMessage = view.findViewById(R.id.errormessage);
        mAccountName = view.findViewById(R.id.accountName);
        // When no user is logged in, the account name view keeps whatever text the layout gives
        // it.
        if (UserIdentity.getInstance().isUserLoggedIn()) {
            mAccountName.setText(UserIdentity.getInstance().getUsername());
        }
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(mContext);
        dialogBuilder.customView(view, false);
        // With auto-dismiss off, pressing confirm leaves the dialog open to show errors or
        // progress; it closes only through dismiss in onNext or in the cancel callback.
        dialogBuilder.autoDismiss(false);
        dialogBuilder.positiveText(R.string.dialog_button_confirm);
        dialogBuilder.negativeText(R.string.dialog_button_cancel);
        dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before validation so it does not cover the error or
                // progress view.
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

                // Empty input does nothing: no error appears and the dialog stays as it is.
                if (mEditText != null && mEditText.getText() != null && mEditText.getText().length() != 0) {
                    mErrorMessage.setVisibility(View.GONE);

                    // The trimmed text must be letters and digits only, while the length test uses
                    // the untrimmed text. For example, "ABC123" fails with 6 characters and
                    // "ABCDE12345" passes, but " ABCDE1234 " passes the length test on its 11 raw
                    // characters.
                    if (!StringUtils.isAlphanumeric(mEditText.getText().toString().trim()) || mEditText.getText().length() < 10) {
                        mErrorMessage.setVisibility(View.VISIBLE);
                        mErrorMessage.setText(mContext.getString(R.string.bullitt_activate_product_invalid_code_error));
                    } else {

                        if (MiscUtils.isNetworkConnected()) {
                            // The input is hidden and the progress view shown while the request
                            // runs; the callbacks in activate undo this.
                            mProgress.setVisibility(View.VISIBLE);
                            mEditText.setVisibility(View.GONE);
                            activate(mEditText.getText().toString().trim(), dialog);
                        } else {
                            // Offline, the input stays visible and the message explains that a
                            // connection is needed.
                            mProgress.setVisibility(View.GONE);
                            mEditText.setVisibility(View.VISIBLE);
                            mErrorMessage.setText(mContext.getString(R.string.dialog_message_internetRequired));
                            mErrorMessage.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
        dialogBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Dismiss is explicit here because auto-dismiss is turned off.
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Requests the products for the code and delivers the callbacks on the main thread, because
     * they touch views.
     */
    private void activate(String code, MaterialDialog dialog) {
        BullittService.getInstance()
                .getListListOfProductsFromCode(code)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BullittService.BullittActivationApiGetModel>() {
                    @Override
                    public void onCompleted() {
                        // onCompleted only hides the progress view; closing the dialog is left to
                        // onNext.
                        mProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        mProgress.setVisibility(View.GONE);
                        // The input is shown again so the user can correct the code and retry.
                        mEditText.setVisibility(View.VISIBLE);
                        mErrorMessage.setVisibility(View.VISIBLE);
                        // An error whose message contains "422" gets the activation error text.
                        // Any other error, including one with a null message, gets the no-response
                        // text.
                        if (e.getMessage() != null && e.getMessage().contains("422")) {
                            mErrorMessage.setText(mContext.getString(R.string.bullitt_activate_product_dialog_error));
                            mErrorMessage.setVisibility(View.VISIBLE);
                        } else {
                            mErrorMessage.setText(mContext.getText(R.string.error_noResponse));
                            mErrorMessage.setVisibility(View.VISIBLE);
                        }
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(BullittService.BullittActivationApiGetModel result) {
                        if (result != null) {
                            Intent intent = BullittMapListActivity.createIntent(mContext);
                            // The result travels as the serializable extra "layers". The code goes
                            // along as "code" because the list screen needs it to activate a
                            // chosen product.
                            intent.putExtra("layers", result);
                            intent.putExtra("code", code);
                            mContext.startActivity(intent);
                            dialog.dismiss();
                        }
                    }
                });
    }
}
