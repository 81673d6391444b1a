/*
 * Shows a form for changing the signed-in user's password, with the username shown read-only above
 * an old-password field and a new-password field. Each edit clears that field's inline error and
 * re-checks whether the submit button should be enabled. Leaving a field shows its validation
 * message. Submitting hides the keyboard and sends the change request for the stored username on
 * the network scheduler. The result comes back on the main thread, where handleResponse either
 * shows a snackbar or saves the new password locally and with Smart Lock and then closes the
 * activity. Side padding is reapplied on creation, on resume and on configuration change.
 */
package com.normetia.viewranger.ui.account;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpAccountService;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.MiscUtils;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.material.textfield.TextInputLayout;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class AccountChangePasswordFragment extends AccountFragment {

    /**
     * Read once from UserIdentity in onCreateView; submitClicked sends this value as the account
     * name, so it is not re-read if the identity changes later.
     */
    private String mEmail;
    private TextView mEmailView;
    private EditText mOldPasswordView;
    private EditText mNewPasswordView;
    private TextView mOldPasswordErrorView;
    private TextView mNewPasswordErrorView;
    private Button mSubmitButton;

    public AccountChangePasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mView is the shared root field from AccountFragment; submitClicked and
        // applyConfiguration look up their views through it.
        mView = inflater.inflate(R.layout.fragment_account_change_password, container, false);

        // Starts with the host's progress indicator hidden; the call does nothing while the
        // fragment has no activity.
        hideProgress();

        // Prepare Action Bar
        Toolbar toolbar = mView.findViewById(R.id.toolbar);
        ((BaseActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        mEmailView = (TextView) mView.findViewById(R.id.email);
        // The username is what the email view shows and what the request sends as the email.
        mEmail = UserIdentity.getInstance().getUsername();
        mEmailView.setText(mEmail);

        mOldPasswordView = (EditText) mView.findViewById(R.id.oldpassword);
        mNewPasswordView = (EditText) mView.findViewById(R.id.password);
        mOldPasswordErrorView = mView.findViewById(R.id.old_password_error);
        mNewPasswordErrorView = mView.findViewById(R.id.new_password_error);

        mSubmitButton = (Button) mView.findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitClicked();
            }
        });

        mOldPasswordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A stale message is cleared on every keystroke; it only comes back when the field
                // loses focus or Done is pressed.
                mOldPasswordErrorView.setText("");

                // Re-evaluates the button with showMsg false, so typing alone never produces error
                // text.
                showOrHideSubmitButton();
            }
        });

        mOldPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // An empty old password gets its message as soon as focus moves away.
                    checkIfOldPasswordValid(true);
                }
            }
        });


        mNewPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    // The && short-circuits, so if the new password is too short the old-password
                    // check does not run and its message is not shown. Example: new "abc" fails on
                    // length and the request is not sent.
                    if (checkIfNewPasswordValid(true) && checkIfOldPasswordValid(true)) {
                        submitClicked();
                    }
                    // Done is reported as handled even when validation fails, so the default Done
                    // handling does not run.
                    return true;
                }
                return false;
            }
        });

        mNewPasswordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mNewPasswordErrorView.setText("");

                showOrHideSubmitButton();
            }
        });

        mNewPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkIfNewPasswordValid(true);
                }
            }
        });

        // Sets the orientation-dependent side padding before the view is returned.
        applyConfiguration();
        return mView;
    }

    private void submitClicked()
    {
        // hide keyboard, remove focus from edit boxes, remove icons on password entry fields
        mOldPasswordView.clearFocus();
        mNewPasswordView.clearFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEmailView.getWindowToken(), 0);

        TextInputLayout newPassword = (TextInputLayout) mView.findViewById(R.id.input_layout_password);
        newPassword.setPasswordVisibilityToggleEnabled(false);
        newPassword.setPasswordVisibilityToggleEnabled(true);

        TextInputLayout oldPassword = (TextInputLayout) mView.findViewById(R.id.input_layout_oldpassword);
        oldPassword.setPasswordVisibilityToggleEnabled(false);
        oldPassword.setPasswordVisibilityToggleEnabled(true);

        // A signed-out user gets no message; the screen simply closes and no request is sent.
        if (!UserIdentity.getInstance().isUserLoggedIn()) {
            getActivity().finish();
            return;
        }

        try {
            // Both values are trimmed, as in the validation methods, so surrounding spaces are
            // never sent.
            String oldPass = mOldPasswordView.getText().toString().trim();
            String newPass = mNewPasswordView.getText().toString().trim();
            // The progress indicator stays up until onError or onNext hides it.
            showProgress(getString(R.string.account_changepass_sending));

            // The request runs on the network scheduler, and its callbacks are switched to the
            // main thread so they can touch views.
            Observable.from(HttpAccountService.getInstance().makeChangePasswordRequest(mEmail, oldPass, newPass))
                    .subscribeOn(VRSchedulers.network())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<VRWebServiceResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Any failure of the request itself gets the generic unknown-error
                            // snackbar and logs no analytics event.
                            hideProgress();

                            SnackBarCompat.Builder builder = new SnackBarCompat.Builder(getActivity());
                            builder.withMessageId(R.string.errorcontent_unknownError);
                            builder.show();
                        }

                        @Override
                        public void onNext(VRWebServiceResponse response) {
                            hideProgress();

                            // Responses are handled one at a time, each after the indicator is
                            // hidden.
                            handleResponse(response);
                        }
                    });
        } catch (Exception e) {
            // An exception while building the request is only logged; no message is shown to the
            // user.
            VRDebug.logException(e);
        }
    }

    /**
     * Cases are tested in order: a transport or service error first, then a failed authentication,
     * and only then success.
     */
    private void handleResponse(VRWebServiceResponse response) {
        if (response.isError()) {
            Analytics.logEvent(Analytics.Category.Account, Analytics.Action.EditPassword, "Failed");

            // Offline is reported with its own message; otherwise the server's error text is
            // shown.
            if (!MiscUtils.isNetworkConnected()) {
                SnackBarCompat.Builder builder = new SnackBarCompat.Builder(getActivity());
                builder.withMessageId(R.string.dialog_message_internetRequired);
                builder.show();
            } else {
                SnackBarCompat.Builder builder = new SnackBarCompat.Builder(getActivity());
                builder.withMessage(response.getErrorText());
                builder.show();
            }

        } else if (!response.isAuthOk()) {
            // The service answered, but not with an authenticated result, so only the generic
            // message is shown.
            Analytics.logEvent(Analytics.Category.Account, Analytics.Action.EditPassword, "Failed");

            // some other service error
            SnackBarCompat.Builder builder = new SnackBarCompat.Builder(getActivity());
            builder.withMessageId(R.string.errorcontent_unknownError);
            builder.show();
        } else {
            // The field is read again when the response arrives and trimmed the same way, so it
            // matches what was sent unless the user edited it meanwhile.
            String newPass = mNewPasswordView.getText().toString().trim();

            Analytics.logEvent(Analytics.Category.Account, Analytics.Action.EditPassword, "Succeeded");

            // Remember the new password and store the updated credentials with Smart Lock
            UserIdentity.getInstance().setPassword(newPass);

            // The credential is keyed on the current username and carries the new password.
            Credential.Builder builder = new Credential.Builder(UserIdentity.getInstance().getUsername());
            builder.setPassword(newPass);

            Credential credential = builder.build();
            // The cast requires the host to be an AccountActivity.
            AccountSmartLockUtils.storeCredentials((AccountActivity) getActivity(), credential);

            // The screen closes only on success; on failure the form stays open for another try.
            getActivity().finish();
        }
    }

    /**
     * Valid means at least one character after trimming, so "   " fails. With showMsg false the
     * check only reports the result and leaves the error view alone.
     */
    private boolean checkIfOldPasswordValid(boolean showMsg) {
        String oldPass = mOldPasswordView.getText().toString().trim();

        // exists
        if (oldPass.length() < 1) {
            if (showMsg) {
                mOldPasswordErrorView.setText(R.string.account_changepass_error_setold);
            }
            return false;
        }

        return true;
    }

    /**
     * Needs at least 4 characters after trimming: "  ab  " becomes "ab" with length 2 and fails,
     * while "abcd" passes.
     */
    private boolean checkIfNewPasswordValid(boolean showMsg) {
        String newPass = mNewPasswordView.getText().toString().trim();

        // too short
        if (newPass.length() < 4) {
            if (showMsg) {
                mNewPasswordErrorView.setText(R.string.account_changepass_error_tooshort);
            }
            return false;
        }
        return true;
    }

    private void showOrHideSubmitButton() {
        boolean oldPassOk = checkIfOldPasswordValid(false);
        // Starts out equal to oldPassOk, so when the old password fails the new one is not checked
        // and the button ends up disabled.
        boolean newPassOk = oldPassOk;

        if (oldPassOk) {
            newPassOk = checkIfNewPasswordValid(false);
        }

        // The button is enabled only when both fields pass their silent checks.
        if (oldPassOk && newPassOk) {
            mSubmitButton.setEnabled(true);
            mSubmitButton.setTextColor(ContextCompat.getColor(getContext(), android.support.wearable.R.color.white));
        } else {
            mSubmitButton.setEnabled(false);
            mSubmitButton.setTextColor(ContextCompat.getColor(getContext(), android.support.wearable.R.color.white));
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Padding is reapplied before the superclass handles the new configuration.
        applyConfiguration();

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Adds no extra padding beyond the orientation-based amount.
     */
    private void applyConfiguration() {
        wrapViewBasedOnOrientation(mView.findViewById(R.id.content), 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplied on resume because the orientation may have changed while the fragment was
        // paused.
        applyConfiguration();
    }
}
