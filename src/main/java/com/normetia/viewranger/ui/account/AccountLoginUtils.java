/*
 * Runs the account sign-in steps: it gets a token from Facebook or Google, or a code from the
 * Apple web sign-in, exchanges it through HttpAuth, validates the account through
 * HttpAccountService, and then persists the identity and any Smart Lock credential. The Facebook
 * and Google methods bridge SDK callbacks into a BehaviorSubject, which flatMaps into
 * authenticateSocialSignin. That method chains into handleValidateAccountResponse, which either
 * stops on an error, picks an "Action=AddNew" option automatically, hands the options to the
 * activity, or calls persistLoginDetails. Steps share the activity's AccountState (authProvider,
 * passwordOrToken, createdAccount, authenticated), so later steps read what earlier ones wrote.
 */
package com.normetia.viewranger.ui.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.analytics.veanalytics.VEAnalytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpAccountService;
import com.normetia.viewranger.network.compatibility.http.HttpAuth;
import com.normetia.viewranger.network.compatibility.models.AuthResponse;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.exceptions.ExposedException;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.IdentityProviders;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;

public class AccountLoginUtils {

    /**
     * Makes two requests: an auth request with the provider token, then a validate-account request
     * with the token the auth step settled on. For "apple" only appleSignInData is read, and for
     * any other provider only socialSignInData, so callers pass null for the unused one and the
     * provider string must match the object supplied.
     */
    public static Observable<Void> authenticateSocialSignin(final AccountActivity activity, final AccountFragment fragment, final String provider, final SocialSignInData socialSignInData, final AppleSignInData appleSignInData) {
        return HttpAuth.getInstance().doAuthRequest(null, null,
            provider.equals("apple") ? appleSignInData.refreshToken : socialSignInData.token,
            provider).observeOn(AndroidSchedulers.mainThread()).flatMap(new Func1<AuthResponse, Observable<VRWebServiceResponse>>() {
            @Override
            public Observable<VRWebServiceResponse> call(AuthResponse authResponse) {
                // A positive error code means the auth failed. The checks run in order: being
                // offline is reported first, even if the server sent text. Exceptions.propagate
                // wraps each ExposedException so that it ends the stream through onError.
                if (authResponse.getErrorCode() > 0) {
                    if (!MiscUtils.isNetworkConnected()) {
                        throw Exceptions.propagate(new ExposedException(R.string.dialog_message_internetRequired));
                    }

                    // These two codes get a fixed retry message instead of the server's error
                    // text.
                    if (authResponse.getErrorCode() == 17010502 || authResponse.getErrorCode() == 17010504) {
                        throw Exceptions.propagate(new ExposedException("Error: Token is invalid. Please try again."));
                    }

                    if (authResponse.getErrorText() != null) {
                        throw Exceptions.propagate(new ExposedException(authResponse.getErrorText()));
                    }
                    throw Exceptions.propagate(new ExposedException(R.string.errorcontent_unknownError));
                } else {
                    // createdAccount later chooses between the SignUp and SignIn analytics actions
                    // and is passed to userLoggedIn.
                    if (authResponse.isNewUser()) {
                        activity.getAccountState().createdAccount = true;
                    }

                    activity.getAccountState().authProvider = provider;

                    // prefer the extended token returned by the server over the original one
                    if (authResponse.getExtendedToken() != null) {
                        // passwordOrToken is sent in the validate request just below, and
                        // persistLoginDetails later stores it as the social token.
                        activity.getAccountState().passwordOrToken = authResponse.getExtendedToken();
                    } else {
                        activity.getAccountState().passwordOrToken = provider.equals("apple") ? appleSignInData.refreshToken : socialSignInData.token;
                    }

                    // second step, use token to request a ValidateAccount request
                    return Observable.from(HttpAccountService.getInstance().makeValidateAccountRequestToken(
                        provider,
                        activity.getAccountState().passwordOrToken,
                        HttpAccountService.VALIDATE_ACTION_NONE,
                        null,
                        MiscUtils.getDeviceNameDefault()
                        )).subscribeOn(VRSchedulers.network());
                }
            }
        }).observeOn(AndroidSchedulers.mainThread())
        .flatMap(new Func1<VRWebServiceResponse, Observable<Void>>() {
            @Override
            public Observable<Void> call(VRWebServiceResponse vrWebServiceResponse) {
                // Starts with forcedContinue false and no credential, so any validate options
                // returned here go through the option-selection branch.
                return handleValidateAccountResponse(activity, fragment, vrWebServiceResponse, false, socialSignInData, appleSignInData, null);
            }
        });
    }

    /**
     * Has four outcomes: no response, an error response, a response without auth, and success.
     * Each of the first three logs a failed SignIn, hides progress and emits a single null, so
     * subscribers complete normally instead of receiving onError. The success branch may call
     * itself again with forcedContinue true after an automatic "AddNew" request, which stops it
     * from choosing options a second time.
     */
    @MainThread
    public static Observable<Void> handleValidateAccountResponse(
        final AccountActivity activity,
        final AccountFragment fragment,
        @Nullable final VRWebServiceResponse response,
        final boolean forcedContinue,
        final SocialSignInData socialSignInData,
        final AppleSignInData appleSignInData,
        final Credential credential) {
        if (response == null) {
            fragment.handleError(null);
            fragment.hideProgress();

            logEvent(activity.getAccountState(), Analytics.Action.SignIn, false);
            return Observable.just(null);
        } else if (response.isError()) {
            // remove credentials - they must be clearly invalid
            if (credential != null && activity != null && !activity.isFinishing()) {
                // Only these two codes remove the saved Smart Lock credential. Other errors keep
                // it, and the check runs only for a Smart Lock login whose activity is still
                // alive.
                if ((response.getErrorCode() == 114722026) || (response.getErrorCode() == 114722027)) {
                    AccountSmartLockUtils.deleteCredentials(activity, credential);
                }
            }

            fragment.handleError(response);

            logEvent(activity.getAccountState(), Analytics.Action.SignIn, false);
            fragment.hideProgress();
            return Observable.just(null);
        } else if (!response.isAuthOk()) {
            logEvent(activity.getAccountState(), Analytics.Action.SignIn, false);
            SnackBarCompat.Builder builder = new SnackBarCompat.Builder(activity);
            builder.withMessageId(R.string.error_internet_communication_failed);
            builder.show();
            fragment.hideProgress();
            return Observable.just(null);
        } else {
            // user has been authenticated
            activity.getAccountState().authenticated = true;
            if (response.hasAccountValidateOptions() && !forcedContinue) {
                VRWebServiceResponse.VRAccountValidateOption chosenOption = null;
                // There is no break, so the last option whose code contains "Action=AddNew" wins.
                // For example, the options [X, AddNew1, AddNew2] choose AddNew2.
                for (VRWebServiceResponse.VRAccountValidateOption option : response.getAccountValidateOptions()) {
                    if (option.mCode != null) {
                        if (option.mCode.contains("Action=AddNew")) {
                            chosenOption = option;
                        }
                    }
                }

                if (chosenOption != null) {
                    // The option's code is used as the URL of a fresh validate request. A
                    // successful result marks the handset active and re-enters this method with
                    // forcedContinue true.
                    return getLoginObservable(chosenOption.mCode)
                        .observeOn(AndroidSchedulers.mainThread())
                        .flatMap(new Func1<VRWebServiceResponse, Observable<Void>>() {
                            @Override
                            public Observable<Void> call(VRWebServiceResponse vrWebServiceResponse) {
                                if (vrWebServiceResponse.isError()) {
                                    vrWebServiceResponse.getErrorCode();
                                }
                                // A failed automatic add goes to the activity's
                                // device-authentication dialog, and the stream ends with null.
                                if (vrWebServiceResponse.isError()) {
                                    fragment.hideProgress();
                                    activity.showAuthenticatingDeviceFailedDialog(fragment, vrWebServiceResponse.getErrorText(), vrWebServiceResponse);
                                    return Observable.just(null);
                                } else {
                                    UserIdentity.getInstance().setHandsetActive(true);
                                    return handleValidateAccountResponse(activity, fragment, vrWebServiceResponse, true, socialSignInData, appleSignInData, credential);
                                }
                            }
                        });
                } else {
                    // show dialog
                    fragment.hideProgress();
                    // With no automatic option, the user chooses from every option offered. This
                    // stream ends with null and leaves the next step to the activity.
                    activity.accountValidateRequired(response.getAccountValidateOptions());
                    return Observable.just(null);
                }
            } else {
                // authenticated and available for use
                // if we aren't forcing the call to continue with a valid token
                // and there are no options given to forcefully continue, then
                // we can mark the user as being active
                if (!forcedContinue && !response.hasAccountValidateOptions()) {
                    UserIdentity.getInstance().setHandsetActive(true);
                }

                // When the state has no provider recorded, nothing is persisted and userLoggedIn
                // is not called from here.
                if (activity.getAccountState().authProvider == null) {
                    return Observable.just(null);
                } else {
                    return persistLoginDetails(activity, fragment, activity.getAccountState(), response, socialSignInData);
                }
            }
        }
    }

    /**
     * Saves the provider in UserIdentity. A null provider or "viewranger" counts as an email
     * login: the username and password are stored and saved as a password credential. For other
     * providers the social token is stored, and a Smart Lock credential is built only for "google"
     * when sign-in data exists, so Facebook and Apple logins save none. The method then logs
     * success and returns a cached chain that ends in userLoggedIn.
     */
    public static Observable<Void> persistLoginDetails(final AccountActivity activity, final AccountFragment fragment,
                                                       final AccountActivity.AccountState state,
                                                       final VRWebServiceResponse response, final SocialSignInData socialSignInData) {
        final UserIdentity userIdentity = UserIdentity.getInstance();

        userIdentity.setAuthProvider(state.authProvider);
        Observable<Boolean> smartLockObserver = null;

        // A null provider is handled like an email login, matching the "Email" label in logEvent.
        if (state.authProvider == null || state.authProvider.equals("viewranger")) {
            userIdentity.setUsername(state.emailAddress);
            userIdentity.setPassword(state.passwordOrToken);

            // store credentials in smart lock
            Credential.Builder cb = new Credential.Builder(state.emailAddress);
            cb.setPassword(state.passwordOrToken);
            Credential credential = cb.build();
            smartLockObserver = AccountSmartLockUtils.storeCredentials(activity, credential);
        } else {
            userIdentity.setSocialToken(state.passwordOrToken);

            String accountType = null;
            // Only "google" maps to a Smart Lock account type. Any other social provider leaves
            // accountType null and skips the credential.
            if (userIdentity.getAuthProvider() != null && userIdentity.getAuthProvider().equals("google")) {
                accountType = IdentityProviders.GOOGLE;
            }


            if (accountType != null && socialSignInData != null) {
                // setup the credential builder
                Credential.Builder cb = new Credential.Builder(socialSignInData.id);
                Uri photo = socialSignInData.photo;
                if (photo != null) {
                    cb.setProfilePictureUri(photo);
                }
                cb.setAccountType(accountType);
                String name = socialSignInData.name;
                if (name != null) {
                    cb.setName(name);
                }
                // create a credential to save to smart lock
                Credential credential = cb.build();
                // store the credential in smart lock
                smartLockObserver = AccountSmartLockUtils.storeCredentials(activity, credential);
            }
        }

        if (state.createdAccount) {
            logEvent(state, Analytics.Action.SignUp, true);
        } else {
            logEvent(state, Analytics.Action.SignIn, true);
        }

        // Turns a failed account-update notification into a null item, so the license, user-info
        // and Smart Lock steps still run after it.
        final Observable notifyObserver = userIdentity.notifyAccountUpdated().onErrorReturn(new Func1<Throwable, Object>() {
            @Override
            public Object call(Throwable throwable) {
                return null;
            }
        });

        VEAnalytics.getInstance().onSignupSuccess();

        // apply licenses and update user info
        return notifyObserver
            .concatWith(AccountUtils.applyLicenses(response).cast(Object.class)
                .mergeWith(userIdentity.updateUserInfo().cast(Object.class))
                .mergeWith((smartLockObserver != null ? smartLockObserver : Observable.empty()).cast(Object.class)))
            .lastOrDefault(null)
            .observeOn(AndroidSchedulers.mainThread())
            .map(new Func1<Object, Void>() {
                // The chain runs the notification first, then merges licenses, the user-info
                // update and the optional Smart Lock save. lastOrDefault collapses everything to
                // one item (null if nothing was emitted), so this map runs once per completed
                // chain. cache() runs the chain once and replays its result to later subscribers.
                @Override
                public Void call(Object o) {
                    // The UI is skipped if the activity is finishing. The second argument is true
                    // when no old user name was recorded or it differs from the current email. For
                    // example, old "a@x" and new "b@x" give true.
                    if (!activity.isFinishing()) {
                        fragment.hideProgress();
                        AccountActivity.AccountState accountState = activity.getAccountState();
                        activity.userLoggedIn(accountState.createdAccount,
                            accountState.oldAccountUserName == null ||
                                !accountState.oldAccountUserName.equals(accountState.emailAddress));
                    }
                    return null;
                }
            })
            .cache();
    }

    /**
     * Subscribes on the network scheduler so the validate request does not run on the thread that
     * subscribes.
     */
    public static Observable<VRWebServiceResponse> getLoginObservable(final String url) {
        return Observable.from(HttpAccountService.getInstance().makeValidateAccountRequestUrl(url))
            .subscribeOn(VRSchedulers.network());
    }

    /**
     * The result handler routes the login activity's result into the CallbackManager, and the
     * callbacks feed a BehaviorSubject. On success one LoginResult is emitted and flatMapped into
     * authenticateSocialSignin with provider "facebook". On cancel the subject completes with no
     * item, so the returned Observable completes without emitting.
     */
    public static Observable<Void> loginUserUsingFacebook(final AccountActivity activity, final AccountFragment fragment, final Credential credential) {
        // A BehaviorSubject hands its latest item to a subscriber that arrives after the callback
        // fired.
        final BehaviorSubject<LoginResult> subject = BehaviorSubject.create();

        final CallbackManager callbackManager = CallbackManager.Factory.create();

        // This must be installed before logInWithReadPermissions starts the login activity, or its
        // result would not reach callbackManager.
        activity.setResultHandler(new BaseActivity.VRActivityResultHandler() {
            @Override
            public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                return callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        });


        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    subject.onNext(loginResult);
                    subject.onCompleted();
                }

                @Override
                public void onCancel() {
                    fragment.hideProgress();
                    subject.onCompleted();
                }

                @Override
                public void onError(FacebookException e) {
                    e.printStackTrace();
                    fragment.hideProgress();
                    // Being offline is checked before the exception type, so any failure while
                    // disconnected reports that internet is required.
                    if (!MiscUtils.isNetworkConnected()) {
                        subject.onError(new ExposedException(R.string.dialog_message_internetRequired));
                    } else if (e instanceof FacebookAuthorizationException) {
                        if (AccessToken.getCurrentAccessToken() != null) {
                            LoginManager.getInstance().logOut();
                            // try again
                            loginUserUsingFacebook(activity, fragment, credential);
                        }
                    } else {
                        subject.onError(e);
                    }
                    // The subject ignores a completion that follows onError. On the
                    // authorization-exception path this completion ends the stream with no item.
                    subject.onCompleted();
                }
            });

        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email", "public_profile"));

        return subject.flatMap(new Func1<LoginResult, Observable<Void>>() {
            @Override
            public Observable<Void> call(LoginResult result) {
                activity.showProgress(activity.getString(R.string.account_login_message_loggingin));
                final AccessToken accessToken = result.getAccessToken();
                SocialSignInData socialSignInData = new SocialSignInData();
                socialSignInData.token = accessToken.getToken();
                // The id is fixed. persistLoginDetails builds no credential for "facebook", so it
                // is not used to save one.
                socialSignInData.id = "Facebook";

                return authenticateSocialSignin(activity, fragment, "facebook", socialSignInData, null);
            }
        });
    }

    /**
     * Shows progress and connects a GoogleApiClient. Once connected it launches the sign-in
     * intent, and the result handler turns the account into SocialSignInData for
     * authenticateSocialSignin with provider "google". Every path that emits no item hides
     * progress itself. Each callback path completes the subject and disconnects the client.
     */
    public static Observable<Void> loginUserUsingGoogle(final AccountActivity activity, final AccountFragment fragment, final Credential credential) {
        final BehaviorSubject<SocialSignInData> subject = BehaviorSubject.create();

        GoogleSignInOptions.Builder gso = new GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);

        gso.requestEmail();
        gso.requestProfile();
        // The ID token requested for this client id is what is sent to the server as
        // socialSignInData.token.
        gso.requestIdToken(activity.getString(R.string.default_web_client_id));

        if (credential != null) {
            // Preselects the account saved in Smart Lock, whose id is the Google email that
            // persistLoginDetails stored.
            gso.setAccountName(credential.getId());
        }

        GoogleSignInOptions gsoBuild = gso.build();

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
        builder.addApi(Auth.GOOGLE_SIGN_IN_API, gsoBuild);
        final GoogleApiClient googleApiClient = builder.build();

        activity.showProgress(activity.getString(R.string.account_login_message_loggingin));

        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                activity.startActivityForResult(signInIntent, new BaseActivity.VRActivityResultHandler() {

                    @Override
                    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                        GoogleSignInResult googleSignInResult =
                            Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                        if (googleSignInResult == null || !googleSignInResult.isSuccess()) {
                            fragment.hideProgress();

                            Status status = null;
                            if (data != null && data.getExtras() != null) {
                                status = data.getExtras().getParcelable("googleSignInStatus");
                            }

                            // This counts as a user cancel only when the status code is
                            // SIGN_IN_CANCELLED and the result code is RESULT_CANCELED. A cancel
                            // just completes the subject. Anything else is an error; a missing
                            // status gives an empty message, because "%@" is replaced with "".
                            if (status == null || status.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED || resultCode != Activity.RESULT_CANCELED) {
                                // didn't cancel, show error
                                if (!MiscUtils.isNetworkConnected()) {
                                    subject.onError(new ExposedException(R.string.dialog_message_internetRequired));
                                } else {
                                    subject.onError(new ExposedException(activity.getString(R.string.account_social_error_google).replace("%@", status != null && status.getStatusMessage() != null ? status.getStatusMessage() : "")));
                                }
                            }
                            // else user canceled login
                        } else {
                            GoogleSignInAccount googleAccount = googleSignInResult.getSignInAccount();

                            // A success without an account emits nothing and no error. Progress is
                            // hidden and the stream completes empty.
                            if (googleAccount != null) {
                                SocialSignInData socialSignInData = new SocialSignInData();
                                socialSignInData.token = googleAccount.getIdToken();
                                socialSignInData.id = googleAccount.getEmail();
                                socialSignInData.photo = googleAccount.getPhotoUrl();
                                socialSignInData.name = googleAccount.getDisplayName();
                                subject.onNext(socialSignInData);
                            } else {
                                fragment.hideProgress();
                            }
                        }

                        // Runs on every result. Returning true marks the activity result as
                        // handled.
                        subject.onCompleted();
                        googleApiClient.disconnect();

                        return true;
                    }
                });
            }

            @Override
            public void onConnectionSuspended(int i) {
                fragment.hideProgress();
                subject.onError(new ExposedException(activity.getString(R.string.account_social_error_google).replace("%@", "Couldn't connect to Google Play Services")));
                subject.onCompleted();

                googleApiClient.disconnect();
            }
        });

        googleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                fragment.hideProgress();

                // see if play services can be fixed
                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                // A user-resolvable error prompts the user to fix Play Services, but this login
                // attempt still fails with an error.
                if (googleApiAvailability.isUserResolvableError(connectionResult.getErrorCode())) {
                    googleApiAvailability.makeGooglePlayServicesAvailable(activity);
                }

                subject.onError(new ExposedException(activity.getString(R.string.account_social_error_google).replace("%@", "Couldn't connect to Google Play Services")));
                subject.onCompleted();
                googleApiClient.disconnect();
            }
        });

        // Connects only after both listeners are registered, so neither callback can be missed.
        googleApiClient.connect();

        return subject.flatMap(new Func1<SocialSignInData, Observable<Void>>() {
            @Override
            public Observable<Void> call(SocialSignInData socialSignInData) {
                return authenticateSocialSignin(activity, fragment, "google", socialSignInData, null);
            }
        });
    }

    /**
     * Builds the label "<Succeeded|Failed> with <provider>". For example, "google" with success
     * gives "Succeeded with Google", and a null provider with failure gives "Failed with Email".
     * Unknown providers are used as given.
     */
    public static void logEvent(AccountActivity.AccountState accountState, Analytics.Action action, boolean success) {
        String provider;
        if (accountState.authProvider == null || "viewranger".equals(accountState.authProvider)) {
            provider = "Email";
        } else {
            if (accountState.authProvider.equals("facebook")) {
                provider = "Facebook";
            } else if (accountState.authProvider.equals("google")) {
                provider = "Google";
            } else if (accountState.authProvider.equals("apple")) {
                provider = "Apple";
            } else {
                provider = accountState.authProvider;
            }
        }
        String result = (success ? "Succeeded" : "Failed") + " with " + provider;

        Analytics.logEvent(Analytics.Category.Account, action, result);
    }

    /**
     * When offline, the callback fails at once and no dialog is shown. Otherwise the authorization
     * URL is built with a code response, the configured redirect, the "name email" scope and
     * form_post mode. appendQueryParameter encodes each value, including the space in the scope.
     * Any exception from showing the dialog is discarded.
     */
    public static void showAppleSignInDialog(Context context, FragmentManager fragmentManager, AppleSignInCallBack callBack) {
        if (!MiscUtils.isNetworkConnected()) {
            callBack.signInFailure(new ExposedException(R.string.dialog_message_internetRequired));
        } else {
            String baseRedirect = VRConfigure.getAppleSignInRedirect();
            String mCallback = Uri.parse(context.getString(R.string.apple_signin_url))
                .buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", context.getString(R.string.apple_clientId))
                .appendQueryParameter("redirect_uri", baseRedirect)
                .appendQueryParameter("scope", "name email")
                .appendQueryParameter("response_mode", "form_post")
                .build().toString();

            AccountAppleSignInDialogFragment sign = AccountAppleSignInDialogFragment.Companion.createIntent(mCallback);
            sign.configure(callBack);
            try {
                sign.show(fragmentManager, "signIn");
            } catch (Exception e) {

            }
        }
    }

    /**
     * True from API 23 on, since the test is strictly greater than LOLLIPOP_MR1 (22).
     */
    public static boolean supportAppleSignIn() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }


    /**
     * The code from the web sign-in is passed as refreshToken, and socialSignInData is null. This
     * works because authenticateSocialSignin reads only the Apple data for provider "apple", and
     * persistLoginDetails builds no credential for it.
     */
    public static Observable<Void> loginUserUsingApple(AccountActivity accountActivity, AccountFragment fragment, String code) {
        accountActivity.showProgress(accountActivity.getString(R.string.account_login_message_loggingin));
        AppleSignInData appleSignInData = new AppleSignInData();
        appleSignInData.refreshToken = code;
        return authenticateSocialSignin(accountActivity, fragment, "apple", null, appleSignInData);
    }


    /**
     * Carries a provider's sign-in result. token is sent to the auth request; id, photo and name
     * feed the Smart Lock credential. The private constructor limits creation to
     * AccountLoginUtils.
     */
    static class SocialSignInData {
        String token = null;
        String id = null;
        Uri photo = null;
        String name = null;

        private SocialSignInData() {}
    }

    /**
     * Holds the web sign-in code in refreshToken, which authenticateSocialSignin sends as the
     * token for provider "apple".
     */
    static class AppleSignInData {
        String refreshToken = null;

        private AppleSignInData() {}
    }
}
