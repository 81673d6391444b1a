/*
 * Drives one screen that either creates an account or signs in with email and password. The mode
 * is fixed by the argument bundle that the two factory methods build: 1 inflates the create layout
 * and 2 the login layout. onCreateView inflates the layout, prefills login fields from
 * UserIdentity or the AccountActivity state, and wires focus and text listeners that validate
 * input and enable the submit button. Submitting copies the trimmed values into the activity's
 * AccountState and runs an RxJava chain. Login validates directly, while create first sends a
 * create request and validates only after handleCreateAccountResponse accepts it. Server failures
 * come back through handleError, which maps response codes to inline field errors, a snackbar or a
 * dialog.
 */
package com.normetia.viewranger.ui.account;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRStringUtils;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpAccountService;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.MiscUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.textfield.TextInputLayout;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Casts its host to BaseActivity and AccountActivity throughout, so it must be hosted by an
 * AccountActivity. It replaces the activity's support action bar with its own toolbar, and fills
 * the inherited mView.
 */
public class AccountCreateAndLoginFragment extends AccountFragment {

    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    /**
     * Helper text under the password field. It and mPasswordError swap visibility so that one
     * replaces the other, and either may be null when the layout lacks it.
     */
    private View mPasswordMessage = null;

    private TextView mPasswordError;
    private TextView mEmailError;

    // 1 = create account, 2 = login
    private int mMode;

    /**
     * Set when a password error is shown by code, so that the focus gain which follows does not
     * clear it. This covers the requestFocus in handleError and the preset error. Every focus
     * change on the field resets it to false.
     */
    private boolean mForceShowPasswordError = false;
    /**
     * Same role as mForceShowPasswordError for the email error, set by handleError before it
     * focuses the email field.
     */
    private boolean mForceShowEmailError = false;
    /**
     * Read in onActivityCreated to decide whether the email field takes focus with the keyboard.
     * It is true only in create mode when no preset error or snackbar was given.
     */
    private boolean mShowKeyboard = false;
    private Button mSubmitButton;
    private Toolbar mToolbar;

    /**
     * Mode must be 1 (create) or 2 (login) for onCreateView and submitClicked to act on it.
     * showOrHideSkipButton is stored as showLaterButton and read when the later button is set up.
     */
    public static AccountCreateAndLoginFragment newInstance(final int mode, final boolean showOrHideSkipButton) {
        AccountCreateAndLoginFragment accountCreateAndLoginFragment = new AccountCreateAndLoginFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putBoolean("showLaterButton", showOrHideSkipButton);
        accountCreateAndLoginFragment.setArguments(args);
        return accountCreateAndLoginFragment;
    }

    /**
     * Always opens in login mode. message becomes the inline password error shown under the field,
     * while errorMessage becomes a five-second snackbar. Either preset suppresses the automatic
     * keyboard, and a password error also suppresses the pleaseDoSmartLockSignIn call in
     * onActivityCreated.
     */
    public static AccountCreateAndLoginFragment newInstanceForLoginWithError(String message, final String errorMessage, final boolean showOrHideSkipButton) {
        AccountCreateAndLoginFragment accountCreateAndLoginFragment = new AccountCreateAndLoginFragment();
        Bundle args = new Bundle();
        args.putInt("mode", 2);
        args.putString("snackbarError", errorMessage);
        args.putString("passwordError", message);
        args.putBoolean("showLaterButton", showOrHideSkipButton);
        accountCreateAndLoginFragment.setArguments(args);
        return accountCreateAndLoginFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() is dereferenced directly, so the fragment has to be created through one
        // of the factory methods.
        mMode = getArguments().getInt("mode");
        String errorMessage = getArguments().getString("passwordError");
        if (mMode == 1) {
            mView = inflater.inflate(R.layout.fragment_account_create, container, false);
            Analytics.logShowScreen(Analytics.Screen.SignUp);
        } else {
            mView = inflater.inflate(R.layout.fragment_account_login, container, false);
            Analytics.logShowScreen(Analytics.Screen.LoginExistingUser);
        }

        // Starts with the progress indicator hidden. The submit, Google and Apple paths show it
        // again and hide it on failure.
        hideProgress();

        // The fragment's own toolbar becomes the activity's support action bar, so the up arrow
        // enabled here is handled by the navigation listener below.
        mToolbar = (Toolbar) mView.findViewById(R.id.toolbar);
        ((BaseActivity) getActivity()).setSupportActionBar(mToolbar);
        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hides the keyboard before going back. The activity is asked to go back only
                // while it exists and is not finishing.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEmailView.getWindowToken(), 0);

                if (getActivity() != null && !getActivity().isFinishing())
                    getActivity().onBackPressed();
            }
        });

        mEmailView = (AutoCompleteTextView) mView.findViewById(R.id.email);

        // In login mode the email is prefilled from the stored identity only for a viewranger
        // sign-in. Otherwise an address already held in the activity's AccountState is used, such
        // as one kept by the forgot-password button.
        if (mMode == 2) {
            if (UserIdentity.getInstance().getUsername() != null
                    && UserIdentity.getInstance().getAuthProvider() != null
                    && UserIdentity.getInstance().getAuthProvider().equals("viewranger")) {
                mEmailView.setText(UserIdentity.getInstance().getUsername());
            } else {
                if (getActivity() != null && ((AccountActivity) getActivity()).getAccountState().emailAddress != null) {
                    mEmailView.setText(((AccountActivity) getActivity()).getAccountState().emailAddress);
                }

            }
        }

        // Any edit clears the inline email error and re-evaluates the submit button, so the button
        // follows the current text. mEmailError is assigned just below; the watcher only runs on
        // later edits, after that assignment.
        mEmailView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mEmailError.setText("");
                showOrHideSubmitButton();
            }
        });

        mEmailError = (TextView) mView.findViewById(R.id.email_error);

        // Leaving the field validates it and shows an error. Entering it clears the error unless
        // one was just forced by handleError. Each focus change consumes the force flag.
        mEmailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkIfEmailValid(true);
                } else {
                    if (!mForceShowEmailError) {
                        mEmailError.setText("");
                    }
                }
                mForceShowEmailError = false;
            }
        });

        mPasswordView = (EditText) mView.findViewById(R.id.password);

        // As with the email, the stored plain-text password is prefilled only for a viewranger
        // identity in login mode.
        if (mMode == 2) {
            if (UserIdentity.getInstance().getPlainTextPassword() != null
                    && UserIdentity.getInstance().getAuthProvider() != null
                    && UserIdentity.getInstance().getAuthProvider().equals("viewranger")) {
                mPasswordView.setText(UserIdentity.getInstance().getPlainTextPassword());
            }
        }

        // Edits hide the password error, which restores the helper message, and recheck the submit
        // button.
        mPasswordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                hidePasswordError();
                showOrHideSubmitButton();
            }
        });

        // The keyboard's Done action submits just like the button. Returning false leaves the
        // event unconsumed, so the default editor handling still runs.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    submitClicked();
                }
                return false;
            }
        });

        // Same focus rules as the email field. mForceShowPasswordError protects an error set by
        // handleError or by the passwordError argument.
        mPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkIfPasswordValid(true);
                } else {
                    if (!mForceShowPasswordError) {
                        hidePasswordError();
                    }
                }
                mForceShowPasswordError = false;
            }
        });

        mPasswordMessage = mView.findViewById(R.id.password_message);
        mPasswordError = (TextView) mView.findViewById(R.id.password_error);
        UserIdentity userIdentity = UserIdentity.getInstance();
        String mEditUsername = userIdentity.getUsername();

        // Starts disabled with the disabled text colour. showOrHideSubmitButton, run near the end
        // of onCreateView, enables it once any prefilled values pass validation.
        mSubmitButton = (Button) mView.findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitClicked();
            }
        });
        mSubmitButton.setEnabled(false);
        mSubmitButton.setTextColor(ContextCompat.getColor(getContext(), R.color.textDisabled));

        // The later, forgot and login buttons exist only in some layouts, hence the null checks.
        // The later button finishes the whole activity and is hidden unless showLaterButton was
        // true; the default is false.
        View laterButton = mView.findViewById(R.id.later_button);
        if (laterButton != null) {
            laterButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                    Analytics.logEvent(Analytics.Category.Account, Analytics.Action.Press, "Skip");
                }
            });

            if (!getArguments().getBoolean("showLaterButton", false))
                laterButton.setVisibility(View.GONE);
        }

        View forgotPasswordButton = mView.findViewById(R.id.forgot_button);
        if (forgotPasswordButton != null) {
            forgotPasswordButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent(Analytics.Category.Account, Analytics.Action.Press, "Reset Password");
                    // The typed value is kept in the AccountState only when it is a valid address
                    // and no address is already held there, so an existing one is never
                    // overwritten. The activity is then told that the user wants a password reset.
                    String value = mEmailView.getText().toString().trim();
                    AccountActivity.AccountState state = ((AccountActivity) getActivity()).getAccountState();

                    if (VRStringUtils.emailValid(value)) {
                        if (state.emailAddress == null) {
                            state.emailAddress = value;
                        }
                    }
                    ((AccountActivity) getActivity()).userWantsResetPassword();
                }
            });
        }

        // Lets this screen hand over to the login screen through the activity.
        View loginButton = mView.findViewById(R.id.login_button);
        if (loginButton != null) {
            loginButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AccountActivity) getActivity()).userWantsToLogin();
                }
            });
        }

        // The layout adjustment and the social buttons are set up before the first submit-button
        // check, which reads any prefilled text.
        applyConfiguration(getResources().getConfiguration());
        initSocialButtons();
        showOrHideSubmitButton();

        mShowKeyboard = false;

        // The keyboard shows automatically only in create mode. A preset password error or
        // snackbar below turns it off again.
        if (mMode == 1) {
            mShowKeyboard = true;
        }

        // A preset password error is shown and flagged as forced, so focus events during setup do
        // not clear it. The same flag also stops the pleaseDoSmartLockSignIn call in
        // onActivityCreated.
        if (errorMessage != null) {
            showPasswordError(errorMessage);
            mForceShowPasswordError = true;
            mShowKeyboard = false;
        }

        String snackbarErrorMessage = getArguments().getString("snackbarError");
        if (snackbarErrorMessage != null) {
            SnackBarCompat.Builder errorSnackBarBuilder = new SnackBarCompat.Builder(getActivity());
            errorSnackBarBuilder.withMessage(snackbarErrorMessage);
            // The snackbar stays up for 5000 ms.
            errorSnackBarBuilder.withDuration(5000);
            errorSnackBarBuilder.show();
            mShowKeyboard = false;
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the layout adjustment now and again 100 ms later. The delayed pass checks
        // isAdded() because the fragment may be detached by then, and getResources() throws on a
        // detached fragment.
        applyConfiguration(getResources().getConfiguration());
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    applyConfiguration(getResources().getConfiguration());
                }
            }
        }, 100);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so mMode, mForceShowPasswordError and mShowKeyboard are already
        // set. The pleaseDoSmartLockSignIn request is made only in login mode without a preset
        // password error.
        if (mMode == 2
                && getActivity() != null
                && !mForceShowPasswordError) {
            ((AccountActivity) getActivity()).pleaseDoSmartLockSignIn(this);
        }
        // With mShowKeyboard the email field gets focus and the keyboard is requested; otherwise
        // the keyboard is explicitly hidden.
        if (mShowKeyboard) {
            mEmailView.requestFocus();
            InputMethodManager imm = (InputMethodManager) mEmailView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEmailView, InputMethodManager.SHOW_IMPLICIT);
        } else {
            InputMethodManager imm = (InputMethodManager) mEmailView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEmailView.getWindowToken(), 0);
        }
    }

    /**
     * Each social button is optional in the layout. Facebook, Google and Apple each hand off to
     * AccountLoginUtils. The success actions are empty, while any error hides progress and shows
     * UnknownErrorDetailsDialog with the throwable.
     */
    private void initSocialButtons() {


        View facebookButton = mView.findViewById(R.id.facebook_button);
        if (facebookButton != null) {
            facebookButton.findViewById(R.id.facebook_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The empty success action leaves everything after a successful login to
                    // AccountLoginUtils and the activity.
                    AccountLoginUtils.loginUserUsingFacebook((AccountActivity) getActivity(), AccountCreateAndLoginFragment.this, null)
                            .subscribe(new Action1<Void>() {
                                @Override
                                public void call(Void aVoid) {
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    hideProgress();
                                    UnknownErrorDetailsDialog.show(getActivity(), throwable);
                                }
                            });
                }
            });
        }
        View googleButton = mView.findViewById(R.id.google_button);
        if (googleButton != null) {
            // The Google button is hidden only when Play services are unavailable and the app
            // store flag equals 11. In any other case it stays visible and clickable, even without
            // Play services.
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(mView.getContext());
            if (result != ConnectionResult.SUCCESS) {
                if (VRConfigure.getAppStoreFlag() == 11) {
                    googleButton.setVisibility(View.GONE);
                }
            }
            googleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProgress(getString(R.string.account_login_message_loggingin));
                    AccountLoginUtils.loginUserUsingGoogle((AccountActivity) getActivity(), AccountCreateAndLoginFragment.this, null)
                            .subscribe(new Action1<Void>() {
                                @Override
                                public void call(Void aVoid) {
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    hideProgress();
                                    UnknownErrorDetailsDialog.show(getActivity(), throwable);
                                }
                            });
                }
            });
        }


        View appleButton = mView.findViewById(R.id.apple_button);
        // Without Apple sign-in, the Facebook button gets wrap_content width and weight 0. With
        // it, the button gets width 0 and weight 1, so in a horizontal LinearLayout it takes a
        // weighted share of the row beside the Apple button.
        if (!AccountLoginUtils.supportAppleSignIn()) {
            if (appleButton != null) {
                appleButton.setVisibility(View.GONE);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 0;
            if (facebookButton != null) {
                facebookButton.setLayoutParams(params);
            }


        } else {
            if (appleButton != null) {
                appleButton.setVisibility(View.VISIBLE);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            if (facebookButton != null) {
                facebookButton.setLayoutParams(params);
            }
        }


        if (appleButton != null) {
            appleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns early when the fragment is detached, since the casts and the dialog
                    // below need the activity.
                    if (getActivity() == null) {
                        return;
                    }

                    showProgress(getString(R.string.account_login_message_loggingin));
                    // signInSuccess hides progress and ends silently on a null or empty token;
                    // otherwise it logs in with the token. A failure shows the error dialog, and a
                    // cancel only hides progress.
                    AppleSignInCallBack appleSignInCallBack = new AppleSignInCallBack() {
                        @Override
                        public void signInSuccess(String appleToken) {
                            hideProgress();
                            if (appleToken == null || appleToken.isEmpty()) {
                                return;
                            }
                            // observeOn(main) makes the error handler touch views on the UI
                            // thread.
                            AccountLoginUtils.loginUserUsingApple((AccountActivity) getActivity(), AccountCreateAndLoginFragment.this, appleToken)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<Void>() {
                                        @Override
                                        public void call(Void aVoid) {

                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            hideProgress();
                                            UnknownErrorDetailsDialog.show(getActivity(), throwable);
                                        }
                                    });
                        }

                        @Override
                        public void signInFailure(Throwable error) {
                            hideProgress();
                            UnknownErrorDetailsDialog.show(getActivity(), error);
                        }

                        @Override
                        public void signInCancelled() {
                            hideProgress();
                        }
                    };

                    AccountLoginUtils.showAppleSignInDialog(getContext(), getFragmentManager(), appleSignInCallBack);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout is adjusted with the new configuration before super runs.
        applyConfiguration(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    private void applyConfiguration(Configuration config) {
        // Delegates to the inherited wrapViewBasedOnOrientation, passing the content group and 0.
        ViewGroup mainGroup = (ViewGroup) mView.findViewById(R.id.content);
        wrapViewBasedOnOrientation(mainGroup, 0);
    }


    /**
     * Shared by the submit button and the keyboard Done action. It does nothing while the activity
     * is gone or finishing.
     */
    private void submitClicked() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        // Clearing focus fires both focus listeners, which may show inline errors. The two clears
        // below then remove those errors, so after submitting only errors from the server response
        // are shown.
        mEmailView.clearFocus();
        mPasswordView.clearFocus();
        hidePasswordError();
        mEmailError.setText("");
        AccountActivity.AccountState accountState = ((AccountActivity) getActivity())
                .getAccountState();
        // A preliminary value; handleCreateAccountResponse later overwrites it with the server's
        // isNewUser().
        accountState.createdAccount = (mMode == 1);

        UserIdentity userIdentity = UserIdentity.getInstance();
        TextInputLayout passwordInputLayout = (TextInputLayout) mView.findViewById(R.id.input_layout_password);
        // Disabling and re-enabling the visibility toggle resets it to the masked state before the
        // request runs.
        passwordInputLayout.setPasswordVisibilityToggleEnabled(false);
        passwordInputLayout.setPasswordVisibilityToggleEnabled(true);


        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEmailView.getWindowToken(), 0);

        // Both values are trimmed, so the password loses leading and trailing spaces before it is
        // stored and sent; for example, " pass1 " is sent as "pass1".
        String emailValue = mEmailView.getText().toString().trim();
        String passwordValue = mPasswordView.getText().toString().trim();

        // The AccountState is filled before any request, with provider viewranger. A mode other
        // than 1 or 2 stores the values but sends nothing.
        accountState.emailAddress = emailValue;
        accountState.passwordOrToken = passwordValue;
        accountState.hideDetails = false;
        accountState.authProvider = "viewranger";
        if (mMode == 1) {
            createAccount(emailValue, passwordValue);
        } else if (mMode == 2) {
            login(emailValue, passwordValue);
        }
    }

    /**
     * Obtains a device id, then sends the validate request and waits on its Future. On the main
     * thread, AccountLoginUtils then handles the response. Any failure hides progress and passes
     * null to handleError, so the superclass shows its general error.
     */
    private void login(String emailOrUsername, String password) {
        // The message is picked by mode; coming from submitClicked in mode 2, this is the
        // logging-in text.
        showProgress(getString(mMode == 1
                ? R.string.account_create_message_creating : R.string.account_login_message_loggingin));

        DeviceIdUtils.getOrGenerateDeviceId()
                .flatMap(new Func1<String, Observable<VRWebServiceResponse>>() {
                    @Override
                    public Observable<VRWebServiceResponse> call(String deviceId) {

                        java.util.concurrent.Future<VRWebServiceResponse> validate = HttpAccountService.getInstance()
                                .makeValidateAccountRequestEmailPassword(
                                        emailOrUsername,
                                        password,
                                        false,
                                        HttpAccountService.VALIDATE_ACTION_NONE,
                                        null, MiscUtils.getDeviceNameDefault());
                        // Observable.from on a Future blocks on Future.get when subscribed, so the
                        // wait happens on whichever thread subscribes to this inner observable,
                        // not in this call.
                        return Observable.from(validate);
                    }
                })
                .subscribeOn(VRSchedulers.network())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<VRWebServiceResponse, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(VRWebServiceResponse response) {
                        // If the fragment was detached before the response arrived, a single null
                        // item ends the chain without touching the activity.
                        if (getActivity() == null) {
                            return Observable.just(null);
                        }

                        return AccountLoginUtils
                                .handleValidateAccountResponse((AccountActivity) getActivity(),
                                        AccountCreateAndLoginFragment.this,
                                        response, false, null, null, null);
                    }

                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        hideProgress();
                        handleError(null);
                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }
                });
    }

    /**
     * Works in two phases. The create response goes through handleCreateAccountResponse, and only
     * a true result continues to a device id, a validate request with the same credentials, and
     * AccountLoginUtils' response handling. A false result is filtered out, so the chain completes
     * with no onNext, and the hideProgress there does not run.
     */
    private void createAccount(final String email, final String password) {

        //
        //  first create user
        //
        Observable<VRWebServiceResponse> create = Observable.from(HttpAccountService.getInstance().makeCreateNewUserRequest(
                email,
                password,
                ((AccountActivity) getActivity()).getAccountState().oldAccountUserName,
                MiscUtils.getDeviceNameDefault()));


        // Emits a single null User. The stage that uses it maps that to true, so it only passes
        // the result on.
        final Observable<User> setNamesObservable = Observable.just(null);

        showProgress(getString(mMode == 1
                ? R.string.account_create_message_creating : R.string.account_login_message_loggingin));


        // The Future from makeCreateNewUserRequest is obtained when createAccount runs.
        // subscribeOn(network) moves the wait on it off the main thread, and observeOn(main) lets
        // handleCreateAccountResponse update views.
        create.subscribeOn(VRSchedulers.network())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<VRWebServiceResponse, Boolean>() {
                    @Override
                    public Boolean call(VRWebServiceResponse response) {
                        return handleCreateAccountResponse(response, email, password);
                    }
                })
                .filter(new Func1<Boolean, Boolean>() {
                    @Override
                    public Boolean call(Boolean result) {
                        // A false result stops the chain here: an error response, an auth failure
                        // or a missing activity.
                        return result;
                    }
                })
                .flatMap(new Func1<Boolean, Observable<String>>() {
                    @Override
                    public Observable<String> call(Boolean result) {
                        return DeviceIdUtils.getOrGenerateDeviceId();
                    }
                })
                .flatMap(new Func1<String, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(String deviceId) {

                        //
                        //  validate the new user
                        //
                        return Observable.from(HttpAccountService.getInstance().makeValidateAccountRequestEmailPassword(email, password, false, HttpAccountService.VALIDATE_ACTION_NONE, null, MiscUtils.getDeviceNameDefault()))
                                .subscribeOn(VRSchedulers.network())
                                .observeOn(AndroidSchedulers.mainThread())
                                .flatMap(new Func1<VRWebServiceResponse, Observable<Void>>() {
                                    @Override
                                    public Observable<Void> call(VRWebServiceResponse response) {
                                        // A detached fragment emits null, so the chain still
                                        // finishes without using the activity.
                                        if (getActivity() == null) {
                                            return Observable.just(null);
                                        }

                                        return AccountLoginUtils
                                                .handleValidateAccountResponse((AccountActivity) getActivity(),
                                                        AccountCreateAndLoginFragment.this,
                                                        response, false, null, null, null);
                                    }

                                })
                                .map(new Func1<Void, Boolean>() {
                                    // Turns the Void from the response handling into true so the
                                    // outer chain can continue.
                                    @Override
                                    public Boolean call(Void aVoid) {
                                        return true;
                                    }
                                });
                    }
                })                      // validated new account
                .flatMap(new Func1<Boolean, Observable<Boolean>>() {

                    @Override
                    public Observable<Boolean> call(Boolean result) {
                        return setNamesObservable
                                .map(new Func1<User, Boolean>() {
                                    @Override
                                    public Boolean call(User userResponse) {
                                        return true;
                                    }
                                });
                    }
                })
                .subscribeOn(VRSchedulers.network())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        hideProgress();
                        handleError(null);
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // Reached only when the create, validate and response handling steps have
                        // all emitted.
                        hideProgress();
                    }
                });
    }


    /**
     * Returns true only when the activity is present, the response is not an error and isAuthOk()
     * holds; the credentials are then written to the AccountState and UserIdentity. An error
     * response goes to handleError with its details, and an auth failure shows a generic snackbar.
     * Both failures log an unsuccessful SignUp event and hide progress.
     */
    private boolean handleCreateAccountResponse(VRWebServiceResponse vrWebServiceResponse, String emailAddress, String passwordOrToken) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return false;
        }

        if (vrWebServiceResponse.isError()) {

            hideProgress();
            handleError(vrWebServiceResponse);
            AccountLoginUtils.logEvent(((AccountActivity) getActivity()).getAccountState(), Analytics.Action.SignUp, false);

        } else if (!vrWebServiceResponse.isAuthOk()) {
            AccountLoginUtils.logEvent(((AccountActivity) getActivity()).getAccountState(), Analytics.Action.SignUp, false);
            hideProgress();
            SnackBarCompat.Builder errorSnackBarBuilder = new SnackBarCompat.Builder(getActivity());
            errorSnackBarBuilder.withMessageId(R.string.errorcontent_unknownError);
            errorSnackBarBuilder.show();

        } else {

            UserSettings.getInstance();
            AccountActivity.AccountState accountState = ((AccountActivity) getActivity())
                    .getAccountState();
            accountState.emailAddress = emailAddress;
            accountState.passwordOrToken = passwordOrToken;
            accountState.hideDetails = false;
            // Overrides the preliminary value set in submitClicked with what the server reports.
            accountState.createdAccount = vrWebServiceResponse.isNewUser();
            UserIdentity userIdentity = UserIdentity.getInstance();
            userIdentity.setUsername(emailAddress);
            userIdentity.setPassword(passwordOrToken);

            return true;
        }

        return false;
    }

    @Override
    public void handleError(VRWebServiceResponse response) {
        // If no detailed information available, show error
        if (response == null) {
            super.handleError(response);
        } else if (response.getErrorCode() == 3003L) {
            if (mMode == 1) {
                askIfUserPrefersLoggingIn();
            } else {
                super.handleError(response);
            }
        } else if (response.getErrorCode() == 3002L) {
            mEmailError.setText(R.string.account_create_error_email);
            mForceShowEmailError = true;
            mEmailView.requestFocus();
        } else if (response.getErrorCode() == 114722026L) {
            // The wrong-password text replaces the helper message in the same way as
            // showPasswordError, but only when the error view exists.
            if (mPasswordError != null) {
                mPasswordError.setVisibility(View.VISIBLE);
                mPasswordError.setText(R.string.account_login_error_wrongpass);
                if (mPasswordMessage != null) {
                    mPasswordMessage.setVisibility(View.GONE);
                }
                mForceShowPasswordError = true;
                mPasswordView.requestFocus();
            }
        } else if (response.getErrorCode() == 114722027L) {
            mEmailError.setText(R.string.account_login_error_wrongemail);
            mForceShowEmailError = true;
            mEmailView.requestFocus();
        } else if (response.getErrorCode() == 114722028L) {
            SnackBarCompat.Builder errorSnackBarBuilder = new SnackBarCompat.Builder(getActivity());
            errorSnackBarBuilder.withMessageId(R.string.account_login_error_wrong_email_or_password);
            errorSnackBarBuilder.show();
        } else {
            super.handleError(response);
        }
    }

    /**
     * Only the positive button has a callback, which asks the activity to switch to login.
     */
    private void askIfUserPrefersLoggingIn() {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());

        dialogBuilder
                .content(R.string.account_create_ask_login)
                .positiveText(R.string.account_social_login_button)
                .negativeText(R.string.dialog_button_cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        ((AccountActivity) getActivity()).userWantsToLogin();
                    }
                })
                .show();
    }

    /**
     * Runs both checks with showError false, so typing never shows messages. The button is enabled
     * only when both pass. For example, in create mode a valid address with password "abc" fails
     * the length check and leaves it disabled.
     */
    private void showOrHideSubmitButton() {
        boolean showSubmitButton = checkIfEmailValid(false);
        if (showSubmitButton) {
            if (!checkIfPasswordValid(false)) {
                showSubmitButton = false;
            }
        }
        if (showSubmitButton) {
            mSubmitButton.setEnabled(true);
            mSubmitButton.setTextColor(ContextCompat.getColor(VRApplication.getAppContext(), android.support.wearable.R.color.white));

        } else {
            mSubmitButton.setEnabled(false);
            mSubmitButton.setTextColor(ContextCompat.getColor(VRApplication.getAppContext(), android.support.wearable.R.color.white));
        }
    }

    /**
     * && binds tighter than ||, so create mode needs VRStringUtils.emailValid and login mode needs
     * only non-blank text, which lets a username pass. For example, "   " in login mode trims to
     * "" and, with showError, shows the empty-email message.
     */
    private boolean checkIfEmailValid(boolean showError) {
        String emailValue = mEmailView.getText().toString().trim();
        if (mMode == 1 && !VRStringUtils.emailValid(emailValue)
                || (mMode == 2) && emailValue.length() == 0) {
            if (showError) {
                String emailError = getString((mMode == 1 ? R.string.account_create_error_email : R.string.account_login_error_emptyemail));
                mEmailError.setText(emailError);
            }
            return false;
        }
        return true;
    }

    /**
     * The minimum trimmed length is 4 in create mode and 1 in login mode. "abc" fails creation but
     * passes login, and "    " fails both because it trims to "".
     */
    private boolean checkIfPasswordValid(boolean showError) {
        String passwordValue = mPasswordView.getText().toString().trim();
        if (passwordValue.length() < ((mMode == 1) ? 4 : 1)) {
            if (showError) {
                String passwordError = getString((mMode == 1 ? R.string.account_create_error_password : R.string.account_login_error_emptypass));
                showPasswordError(passwordError);
            }
            return false;
        }
        return true;
    }

    /**
     * Shows the message in place of the helper text. Nothing is shown when the layout has no error
     * view.
     */
    private void showPasswordError(String message) {
        if (mPasswordError != null) {
            mPasswordError.setVisibility(View.VISIBLE);
            mPasswordError.setText(message);
            if (mPasswordMessage != null) {
                mPasswordMessage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the error text. The swap back to the helper message happens only when a helper view
     * exists; otherwise the emptied error view keeps its current visibility.
     */
    private void hidePasswordError() {
        if (mPasswordError != null) {
            mPasswordError.setText("");
        }
        if (mPasswordMessage != null) {
            mPasswordMessage.setVisibility(View.VISIBLE);
            if (mPasswordError != null) {
                mPasswordError.setVisibility(View.GONE);
            }
        }
    }

}
