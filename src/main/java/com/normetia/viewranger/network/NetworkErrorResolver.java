/*
 * Turns an HTTP failure into a retry decision. resolve wraps the check in a lazy Observable that
 * emits true when a 401 for a "google" provider account is cleared by a silent Google sign-in, and
 * otherwise errors with the original exception. NetworkStats records a retry on success or resets
 * its retry count on every other outcome. resolveBlocking also handles AuthExceptions directly:
 * some error codes log the user off, and one runs a blocking silent sign-in that stores the new ID
 * token through UserIdentity.
 */
package com.normetia.viewranger.network;

import android.content.Context;
import android.util.Log;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.api.NetworkStats;
import com.normetia.viewranger.network.compatibility.http.HttpBaseService;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

import java.util.concurrent.TimeUnit;

import retrofit2.HttpException;
import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;

public class NetworkErrorResolver {
    public Observable<Boolean> resolve(final HttpException httpException) {
        Observable<Boolean> obs = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                Log.d("Kestrel","Testing retry");
                // When the exception carries no response, the code stays 0, so the 401 branch is
                // skipped and the original error is passed on.
                int errorCode = 0;
                Response response = httpException.response();
                if (response!=null) {
                    errorCode = response.code();
                }
                String authProvider  = UserIdentity.getInstance().getAuthProvider();
                // getAuthProvider falls back to "viewranger" when nothing is stored, so only
                // accounts whose provider was explicitly saved as "google" get the silent
                // re-login.
                if (errorCode==401 && authProvider!=null && authProvider.equals("google")) {
                    // The exception is built here only to carry code 17010504, which sends
                    // resolveBlocking into its silent sign-in branch.
                    boolean loggedIn = resolveBlocking(new HttpBaseService.AuthException("", 17010504L));
                    if (loggedIn) {
                        NetworkStats.getInstance().registerRetryAfterError();
                        subscriber.onNext(true);
                    } else {
                        NetworkStats.getInstance().resetRetryCount();
                        subscriber.onError(httpException);
                    }
                } else {
                    NetworkStats.getInstance().resetRetryCount();
                    subscriber.onError(httpException);
                }
                subscriber.onCompleted();
            }
        }).timeout(6,TimeUnit.SECONDS);
        return obs;
    }

    public boolean resolveBlocking(HttpBaseService.AuthException ex) {
        boolean isLogged = false;
        long errorCode = ex.result.getErrorCode();
        // These two codes only clear stored credentials. Because neither equals 17010504, the
        // method then returns false.
        if (errorCode == 17010502L || errorCode == 17010506L) {
            // remove saved credentials
            UserIdentity.getInstance().logOffUser();
        }
        // try to perform silent login
        if (errorCode == 17010504L) {
            Context applicationContext = VRApplication.getAppContext();

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(applicationContext.getString(R.string.default_web_client_id))
                    .build();

            GoogleApiClient googleApiClient = new GoogleApiClient.Builder(applicationContext)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();

            googleApiClient.connect();
            OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
            // If a result is already available it is used at once. Otherwise await blocks the
            // calling thread for up to 5 seconds.
            if (pendingResult.isDone()) {
                GoogleSignInResult result = pendingResult.get();
                isLogged = handleGoogleSilentSignIn(result);
            } else {
                // Wait 5 seconds for signin result
                GoogleSignInResult result = pendingResult.await(5, TimeUnit.SECONDS);
                isLogged = handleGoogleSilentSignIn(result);
            }
        }
        return isLogged;
    }

    private boolean handleGoogleSilentSignIn(GoogleSignInResult result) {
        GoogleSignInAccount account = result.getSignInAccount();
        // Success needs both a successful result and an account. The ID token is stored as the
        // social token, which alone makes isUserLoggedIn report true when it is non-empty.
        if (result.isSuccess() && account != null) {
            // Signed in successfully, store the new token
            UserIdentity.getInstance().setSocialToken(account.getIdToken());
            return true;
        } else {
            return false;
        }
    }
}
