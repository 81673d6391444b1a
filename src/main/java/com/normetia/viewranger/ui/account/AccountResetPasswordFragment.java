/*
 * Presents a single email field for requesting a password reset, prefilling it from the shared
 * account state when the earlier sign-in used the email/password provider. Edits clear the inline
 * error and toggle the submit button, while losing focus or pressing the keyboard's Done action
 * validates the address and shows the inline error. Submitting hides the keyboard, shows progress,
 * and wraps the account service's Future in an Observable that waits on a network scheduler and
 * delivers on the main thread. There handleResponse maps failures to snackbars and success to a
 * toast plus back navigation. Orientation wrapping is reapplied on creation, configuration change
 * and resume.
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
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRStringUtils;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpAccountService;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.concurrent.Future;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Relies on AccountFragment for mView, the progress display and orientation wrapping, and must be
 * hosted by an AccountActivity because onCreateView casts getActivity() to it.
 */
public class AccountResetPasswordFragment extends AccountFragment {

    private EditText mEmailView;
    private TextView mEmailErrorView;
    private Button mSubmitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mView is assigned first because showSnackBar, applyConfiguration and every findViewById
        // below read it.
        mView = inflater.inflate(R.layout.fragment_account_reset_password, container, false);

        // The screen starts with no progress showing; submitClicked shows it and both subscriber
        // paths hide it again.
        hideProgress();

        // setup toolbar
        Toolbar toolbar = (Toolbar) mView.findViewById(R.id.toolbar);
        ((BaseActivity) getActivity()).setSupportActionBar(toolbar);

        // getSupportActionBar can return null, so up navigation and the title are only enabled
        // when a bar exists.
        ActionBar supportActionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        if (null != supportActionBar) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setDisplayShowTitleEnabled(true);
        }

        mEmailView = (EditText) mView.findViewById(R.id.email);
        mEmailErrorView = (TextView) mView.findViewById(R.id.email_error);

        // if we have the viewranger email available, preset this for email address
        AccountActivity.AccountState accountState = ((AccountActivity) getActivity()).getAccountState();
        // Prefill needs a non-null address, a provider string equal to the one loginEmailPassword
        // in AccountSmartLockUtils records, and an address that passes emailValid; otherwise the
        // field stays empty.
        if (accountState.emailAddress != null && accountState.authProvider != null && accountState.authProvider.equals("viewranger")) {
            if (VRStringUtils.emailValid(accountState.emailAddress)) {
                mEmailView.setText(accountState.emailAddress);
            }
        }

        mSubmitButton = (Button) mView.findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitClicked();
            }
        });

        mEmailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the Done action is consumed, and it submits only when the address is valid;
                // an invalid address gets the inline error instead, and other actions fall through
                // to default handling.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    if (checkIfEmailValid(true)) {
                        submitClicked();
                    }
                    return true;
                }
                return false;
            }
        });
        mEmailView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit clears the previous error and rechecks validity, so the button always
                // reflects the current text.
                mEmailErrorView.setText("");
                showOrHideSubmitButton();
            }
        });
        mEmailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The error message is only written when focus leaves the field, so typing never
                // shows it mid-entry.
                if (!hasFocus) {
                    checkIfEmailValid(true);
                }
            }
        });

        // Sets the initial button state; this is needed for a prefilled address because setText
        // ran before the watcher was attached and so never triggered afterTextChanged.
        showOrHideSubmitButton();

        // Apply landscape adjustments if necessary for current configuration
        applyConfiguration();

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // focus and display keyboard on the email field
        mEmailView.requestFocus();
        // Runs after the activity exists; SHOW_IMPLICIT asks for the keyboard as a non-forced
        // request.
        InputMethodManager imm = (InputMethodManager) mEmailView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEmailView, InputMethodManager.SHOW_IMPLICIT);
    }

    private void submitClicked() {
        try {
            // Clearing focus fires the focus listener, which validates and writes the inline
            // error, so the check below passes false to avoid writing it again.
            mEmailView.clearFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEmailView.getWindowToken(), 0);
            // An invalid address returns before progress is shown or any request is made.
            if (!checkIfEmailValid(false)) return;

            String emailAddress = mEmailView.getText().toString().trim();

            showProgress(getString(R.string.account_resetpass_submitting));
            // The call returns a Future at once; the blocking wait on it happens inside
            // Observable.from on the network scheduler.
            Future<VRWebServiceResponse> future = HttpAccountService.getInstance().makeResendPasswordRequest("", emailAddress);

            // wait for response on background thread and process it on the main thread
            Observable.from(future).subscribeOn(VRSchedulers.network()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<VRWebServiceResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        // Any failure while waiting on the Future ends here with a generic error
                        // snackbar, and handleResponse is not called.
                        @Override
                        public void onError(Throwable e) {
                            hideProgress();
                            showSnackBar(R.string.errorcontent_unknownError);
                        }

                        @Override
                        public void onNext(VRWebServiceResponse response) {
                            hideProgress();
                            handleResponse(response);
                        }
                    });
        } catch (Exception e) {
            // Only exceptions thrown synchronously while starting the request land here and are
            // logged; asynchronous failures arrive through onError.
            VRDebug.logException(e);
        }
    }

    private void handleResponse(VRWebServiceResponse response)  {
        // Error responses are checked first: with no network the connectivity message wins over
        // the server's error text. A non-error response must also report isAuthOk to count as
        // success.
        if (response.isError()) {
            if (!MiscUtils.isNetworkConnected()) {
                showSnackBar(R.string.dialog_message_internetRequired);
            } else {
                // show any error as message in a snackbar
                showSnackBar(response.getErrorText());
            }
            return;
        } else if (!response.isAuthOk()) {
            showSnackBar(R.string.errorcontent_unknownError);
            return;
        }

        // The fragment may have been detached while the request ran, so the toast and
        // onBackPressed only run while an activity is attached.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.account_resetpass_success_message, Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();
        }
    }


    /**
     * Resolves the string through the activity and does nothing once the fragment is detached.
     */
    private void showSnackBar(int resourceId) {
        if (null != getActivity()) {
            showSnackBar(getActivity().getString(resourceId));
        }
    }

    /**
     * A snackbar needs a view to anchor to, so nothing is shown before the layout is inflated.
     */
    private void showSnackBar(String message) {
        if (null != mView) {
            SnackBarCompat.make(mView, message, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Input is trimmed first, so an address of only spaces has length 0 and fails before
     * emailValid is consulted. The flag decides whether a failure writes the inline error; callers
     * that only need the answer pass false.
     */
    private boolean checkIfEmailValid(boolean setErrorMessage) {
        String emailAddress = mEmailView.getText().toString().trim();
        if (emailAddress.length() >= 1 && VRStringUtils.emailValid(emailAddress)) {
            return true;
        }
        if (setErrorMessage) mEmailErrorView.setText(R.string.account_resetpass_error_invalid_email);
        return false;
    }

    /**
     * The enabled state follows checkIfEmailValid without touching the error line; getContext() is
     * used, so this must run while the fragment is attached.
     */
    private void showOrHideSubmitButton() {
        if (checkIfEmailValid(false)) {
            mSubmitButton.setEnabled(true);
            mSubmitButton.setTextColor(ContextCompat.getColor(getContext(), android.support.wearable.R.color.white));
        } else {
            mSubmitButton.setEnabled(false);
            mSubmitButton.setTextColor(ContextCompat.getColor(getContext(), android.support.wearable.R.color.white));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Wrapping is reapplied before the superclass handles the change.
        applyConfiguration();
        super.onConfigurationChanged(newConfig);
    }

    private void applyConfiguration() {
        // Dereferences mView, so it is only valid from onCreateView onward.
        wrapViewBasedOnOrientation(mView.findViewById(R.id.content), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // in case orientation has changed since we were last active force the correct orientation
        applyConfiguration();
    }
}
