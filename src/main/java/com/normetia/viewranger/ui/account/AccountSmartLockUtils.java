/*
 * Wraps credential operations from Google Play services behind a fresh GoogleApiClient per call:
 * each method registers callbacks, connects, does its work in onConnected, and disconnects in the
 * result callback or on suspension. storeCredentials reports its outcome through a PublishSubject
 * as a boolean followed by completion, prompting the user through a resolution intent when the
 * save needs it. loginUsingSmartLock requests a saved credential and hands it to
 * loginUsingCredentials, either directly or after the resolution UI returns through the activity's
 * result handler. loginUsingCredentials dispatches by account type to email/password validation or
 * to the federated login helpers in AccountLoginUtils.
 */
package com.normetia.viewranger.ui.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpAccountService;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.MiscUtils;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.Future;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * Holds no state; every method builds its own client, so nothing is shared between calls.
 */
public class AccountSmartLockUtils {

    /**
     * Each outcome path below emits one boolean and then completes, with true meaning the
     * credential was saved. Because a PublishSubject does not replay, a caller must subscribe to
     * the returned observable before the connection callbacks run in order to see the result.
     */
    public static Observable<Boolean> storeCredentials(final BaseActivity activity, final Credential credential) {
        final PublishSubject<Boolean> subject = PublishSubject.create();

        final GoogleApiClient client = getGoogleApiClient(activity);

        client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                // The save is issued only after the client connects, since the credentials API
                // needs a connected client.
                Auth.CredentialsApi.save(client, credential).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        if (status.isSuccess()) {
                            subject.onNext(true);
                            subject.onCompleted();
                        } else {
                            // Try to resolve the save request. This will prompt the user if
                            // the credential is new.
                            if (status.hasResolution()) {
                                try {
                                    // The handler is installed before the resolution starts so the
                                    // activity result is routed here; 5555 matches the request
                                    // code passed to startResolutionForResult below. RESULT_OK
                                    // from the prompt counts as saved and shows a toast, while any
                                    // other result reports false.
                                    activity.setResultHandler(new BaseActivity.VRActivityResultHandler() {
                                        @Override
                                        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                                            if (requestCode == 5555) {
                                                if (resultCode == Activity.RESULT_OK) {
                                                    Toast.makeText(activity, R.string.account_create_saved_smartlock, Toast.LENGTH_LONG).show();
                                                    subject.onNext(true);
                                                } else {
                                                    subject.onNext(false);
                                                }
                                                subject.onCompleted();
                                                return true;
                                            }
                                            // A result under any other request code also ends the
                                            // subject with false, but returns false so the
                                            // activity treats it as unhandled.
                                            subject.onNext(false);
                                            subject.onCompleted();
                                            return false;
                                        }
                                    });
                                    status.startResolutionForResult(activity, 5555);
                                } catch (IntentSender.SendIntentException e) {
                                    // Prompt failed. We will make no attempt to recover...
                                    subject.onNext(false);
                                    subject.onCompleted();
                                }
                            } else {
                                subject.onNext(false);
                                subject.onCompleted();
                            }
                        }

                        // Disconnects as soon as the save status is known, even when a prompt was
                        // launched, because the prompt's outcome arrives through the activity
                        // rather than through the client.
                        client.disconnect();
                    }
                });
            }

            @Override
            public void onConnectionSuspended(int i) {
                // A suspended connection is treated like a failed save: the client is dropped and
                // false is reported.
                client.disconnect();

                // continue and process as if not using smart lock
                subject.onNext(false);
                subject.onCompleted();
            }
        });

        // A connection failure also resolves to false, so callers can carry on without a saved
        // credential.
        client.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                // continue and process as if not using smart lock
                subject.onNext(false);
                subject.onCompleted();
            }
        });

        client.connect();

        return subject.asObservable();
    }

    /**
     * Fire-and-forget: nothing is returned, the delete status is not acted on and only signals
     * when to disconnect, and exceptions raised while issuing the delete are swallowed.
     */
    public static void deleteCredentials(final Context context, final Credential credential) {
        final GoogleApiClient client = getGoogleApiClient(context);
        client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                try {
                    Auth.CredentialsApi.delete(client, credential).setResultCallback(new ResultCallback<Result>() {
                        @Override
                        public void onResult(@NonNull Result result) {
                            if (!result.getStatus().isSuccess()) {
                                // not really anything we can do here
                            }
                            client.disconnect();
                        }
                    });
                } catch (Exception e) {
                    // not interested in this exception
                }

            }

            @Override
            public void onConnectionSuspended(int i) {
                client.disconnect();
            }
        });

        client.connect();
    }

    /**
     * Turns off automatic sign-in for saved credentials; like deleteCredentials it reports nothing
     * and disconnects once the status arrives.
     */
    public static void disableAutoSignin(final Context context) {
        final GoogleApiClient client = getGoogleApiClient(context);
        client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                Auth.CredentialsApi.disableAutoSignIn(client).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        client.disconnect();
                    }
                });

            }

            @Override
            public void onConnectionSuspended(int i) {
                client.disconnect();
            }
        });

        client.connect();

    }

    /**
     * Returns before creating any client when there is no network, so no credential prompt appears
     * offline.
     */
    public static void loginUsingSmartLock(final AccountActivity activity, final AccountFragment fragment) {
        if (!MiscUtils.isNetworkConnected()) {
            // don't bother checking for smart lock credentials if we don't have a network connection
            return;
        }
        final GoogleApiClient googleApiClient = getGoogleApiClient(activity);
        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                // If a login is already showing progress when the connection completes, no request
                // is made; the same check repeats when the result arrives, since a login may have
                // started in the meantime.
                if (activity.isShowingProgress()) {
                    googleApiClient.disconnect();
                    return;
                }
                CredentialRequest.Builder builder = new CredentialRequest.Builder();
                builder.setPasswordLoginSupported(true);
                // Besides password credentials, only the two federated account types that
                // loginUsingCredentials can dispatch are requested.
                builder.setAccountTypes("https://www.facebook.com", "https://accounts.google.com");

                CredentialRequest credentialRequest = builder.build();

                Auth.CredentialsApi.request(googleApiClient, credentialRequest).setResultCallback(new ResultCallback<CredentialRequestResult>() {
                    @Override
                    public void onResult(@NonNull CredentialRequestResult credentialRequestResult) {
                        if (activity.isShowingProgress()) {
                            googleApiClient.disconnect();
                            return;
                        }

                        Status status = credentialRequestResult.getStatus();
                        // A successful status carries a credential directly, so login starts
                        // without any further prompt.
                        if (status.isSuccess()) {
                            Credential credential = credentialRequestResult.getCredential();
                            loginUsingCredentials(activity, fragment, credential);
                        } else {
                            // RESOLUTION_REQUIRED launches the resolution UI. Its result returns
                            // through the activity's result handler under request code 4444, and
                            // only RESULT_OK, with the credential taken from the intent extra,
                            // starts a login. Other failure codes end quietly.
                            if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                                try {
                                    activity.setResultHandler(new BaseActivity.VRActivityResultHandler() {
                                        @Override
                                        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                                            if (requestCode == 4444) {
                                                if (resultCode == Activity.RESULT_OK) {
                                                    Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                                                    loginUsingCredentials(activity, fragment, credential);
                                                }
                                                return true;
                                            }
                                            return false;
                                        }
                                    });
                                    // If launching the resolution throws, the exception is
                                    // swallowed and no login is attempted.
                                    status.startResolutionForResult(activity, 4444);
                                } catch (IntentSender.SendIntentException e) {
                                }

                            }
                        }

                        // Disconnects once the request result is handled, including after a
                        // resolution was launched, because the chosen credential comes back
                        // through the activity.
                        googleApiClient.disconnect();
                    }
                });
            }

            @Override
            public void onConnectionSuspended(int i) {
                googleApiClient.disconnect();
            }
        });
        googleApiClient.connect();
    }

    /**
     * A null account type means a password credential, handled by loginEmailPassword, which
     * subscribes on its own, so loginObservable stays null there. The two federated types get an
     * observable from AccountLoginUtils that is subscribed below only so that its errors are
     * handled. Any other type leaves loginObservable null and starts nothing.
     */
    static void loginUsingCredentials(final AccountActivity activity, final AccountFragment fragment, final Credential credential) {
        Observable<Void> loginObservable = null;

        if (credential.getAccountType() == null) {
            loginEmailPassword(activity, fragment, credential.getId(), credential.getPassword(), credential);
        } else if (credential.getAccountType().equals("https://www.facebook.com")) {
            loginObservable = AccountLoginUtils.loginUserUsingFacebook(activity, fragment, credential);
        } else if (credential.getAccountType().equals("https://accounts.google.com")) {
            loginObservable = AccountLoginUtils.loginUserUsingGoogle(activity, fragment, credential);
        }

        if (loginObservable != null) {
            loginObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            // do nothing
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // we shouldn't really end up here as login method should handle errors itself
                            activity.hideProgress();
                            // Progress is hidden before the dialog so the screen is not left
                            // showing a spinner after an error.
                            UnknownErrorDetailsDialog.show(activity, throwable);
                        }
                    });
        }
    }

    /**
     * Writes the credential's details into the shared AccountState before the request completes,
     * using the provider string that the reset-password screen checks for its prefill, and sets
     * hideDetails.
     */
    private static void loginEmailPassword(final AccountActivity activity, final AccountFragment fragment, String emailAddress, String password, final Credential credential) {
        // The Future is created immediately; Observable.from blocks on it on the network scheduler
        // below.
        Future<VRWebServiceResponse> future = HttpAccountService.getInstance().makeValidateAccountRequestEmailPassword(emailAddress, password, false, HttpAccountService.VALIDATE_ACTION_NONE, null, MiscUtils.getDeviceNameDefault());

        activity.getAccountState().authProvider = "viewranger";
        activity.getAccountState().passwordOrToken = password;
        activity.getAccountState().emailAddress = emailAddress;
        activity.getAccountState().hideDetails = true;

        activity.showProgress(activity.getString(R.string.account_login_message_loggingin));

        // wait for response on background thread and process it on the main thread
        Observable.from(future).subscribeOn(VRSchedulers.network()).observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<VRWebServiceResponse, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(VRWebServiceResponse vrWebServiceResponse) {
                        // The validation response is turned into the follow-up login observable
                        // and flattened, so errors from either stage reach the same onError. The
                        // credential is passed along with the response.
                        return AccountLoginUtils.handleValidateAccountResponse(activity, fragment, vrWebServiceResponse, false, null, null, credential);
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any error from the request or the follow-up hides progress and shows the
                        // error details dialog.
                        activity.hideProgress();
                        UnknownErrorDetailsDialog.show(activity, e);
                    }

                    @Override
                    public void onNext(Void aVoid) {
                    }
                });

    }

    /**
     * Builds a new client with only the credentials API added; callers must register their
     * callbacks before calling connect().
     */
    private static GoogleApiClient getGoogleApiClient(Context context) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addApi(Auth.CREDENTIALS_API);

        return builder.build();
    }

}
