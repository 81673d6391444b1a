/*
 * Supplies access tokens for authenticated calls and recovers from auth failures.
 * getAuthObservable returns the static token at once when one is held. Otherwise it builds one
 * shared, cached observable that waits out any NetworkStats backoff, refreshes an expired token or
 * logs in as the user or anonymously, retries HTTP failures through NetworkErrorResolver, and
 * stores the result in the static token. Callers reuse that observable while
 * useCachedAuthObservable is set. BaseService's interceptor reads the same static token for the
 * Authorization header, and ApiError clears it and runs this flow again after a 401 or 403.
 */
package com.normetia.viewranger.network.api;

import android.util.Log;

import com.normetia.viewranger.network.NetworkErrorResolver;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.network.api.auth.AuthService;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.util.concurrent.TimeUnit;

import retrofit2.HttpException;
import retrofit2.Response;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Extend this class to access services requiring an authenticated request.
 * Provides a method to get a token if the user is logged in, or an anonymous token there is one currently.
 */
public class AuthenticatedService extends BaseService {

    /**
     * Shared by every subclass and read by BaseService's interceptor; null means the next
     * getAuthObservable call must authenticate.
     */
    public static AccessToken token;
    /**
     * The authentication in progress, replayed to each caller while useCachedAuthObservable is
     * true, so simultaneous requests share one login.
     */
    private static Observable<AccessToken> cachedObservable;
    /**
     * Set true when a new auth observable is built, and reset once it emits, completes or fails,
     * so later callers start a fresh one.
     */
    private static boolean useCachedAuthObservable = false;

    private NetworkErrorResolver resolver = new NetworkErrorResolver();

    /**
     * Dropping the token and the reuse flag makes the next getAuthObservable call build a new auth
     * observable instead of reusing one.
     */
    public static void clearAuth() {
        Log.d("SimoneSL", "Clear Auth");
        token = null;
        NetworkStats.getInstance().registerAuthSuccess();
        useCachedAuthObservable = false;
    }

    /**
     * Handler for onErrorResumeNext. Non-HTTP errors are counted as network errors and passed on.
     * A 401 or 403 for a logged-in user clears the token, authenticates again and resubscribes to
     * the original observable. That resubscription has no handler, so a second failure reaches the
     * subscriber. Other HTTP errors go to onError and are then passed on.
     */
    protected static class ApiError<T> implements Func1<Throwable, Observable<? extends T>> {

        private Observable<? extends T> observable;
        private Action1<Throwable>      onError;

        public ApiError(Observable<? extends T> observable) {
            this.observable = observable;
        }

        public ApiError(Observable<? extends T> observable, Action1<Throwable> onError) {
            this.observable = observable;
            this.onError    = onError;
        }

        @Override
        public Observable<? extends T> call(Throwable throwable) {
            Log.w("Simone", "Api Error ");

            // Only Retrofit's RxJava HttpException counts as HTTP; any other throwable, such as an
            // IO failure, takes the network-error path below.
            boolean isHttpError = throwable instanceof retrofit2.adapter.rxjava.HttpException;

            if (isHttpError) {
                Log.e("Simone", "Error " + ((retrofit2.adapter.rxjava.HttpException) throwable).response().raw().toString());
            }

            throwable.printStackTrace();

            if (!isHttpError) {
                NetworkStats.getInstance().registerNetworkError();
                return Observable.error(throwable);
            }

            Response response = ((retrofit2.adapter.rxjava.HttpException) throwable).response();
            // A missing response gives code 0, which matches neither 401 nor 403 and falls through
            // to the generic branch.
            int errorCode = response != null ? response.code() : 0;

            // Only a logged-in user's 401 or 403 triggers authentication again; every other HTTP
            // error is reported to onError and passed on.
            if ((errorCode == 401 || errorCode == 403) && UserIdentity.getInstance().isUserLoggedIn()) {
                // Clearing the token makes getAuthObservable skip its fast path and start
                // authentication.
                token = null;

                // With a handler, a failure of the retried request still reaches onError before it
                // passes on to the subscriber.
                final Observable<? extends T> retry = onError == null ? observable : observable.doOnError(onError);

                // The original observable replays the token it began with, so a new login runs
                // first and the retried request takes its header from the new token.
                return new AuthenticatedService().getAuthObservable().flatMap(new Func1<AccessToken, Observable<? extends T>>() {
                    @Override
                    public Observable<? extends T> call(AccessToken accessToken) {
                        return retry;
                    }
                });
            }
            else if (onError != null) {
                onError.call(throwable);
            }

            return Observable.error(throwable);
        }
    }

    /** Get a cached copy of the users' auth token. */
    public Observable<AccessToken> getAuthObservable() {
        return getAuthObservable(false);
    }

    /**
     * forceAuthentication skips the held token here and the cached-token branch in
     * createObservable, so login runs. Even a forced call reuses an auth observable that is still
     * cached.
     */
    public Observable<AccessToken> getAuthObservable(boolean forceAuthentication) {
        // in dev builds, log which class triggered the network call
        if (DebugSettings.getInstance().isDevBuild()) {
            try {
                StackTraceElement stack[] = Thread.currentThread().getStackTrace();

                for (StackTraceElement s : stack) {
                    String cls = s.getClassName();

                    // Picks the first frame from the app's own classes outside the auth and cache
                    // layers, so the log names the code that started the request.
                    if (cls.contains("normetia") && !cls.contains("AuthenticatedService") && !cls.contains("CacheService")) {
                        Log.w("Simone", "net call from " + cls + "." + s.getMethodName());
                        break;
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        AccessToken cachedToken = AuthenticatedService.token;
        if (!forceAuthentication && cachedToken != null) {
            // Fast path: the held token is emitted without a network call, but delivery moves to
            // the network scheduler, so downstream operators run there.
            return Observable.just(cachedToken).observeOn(VRSchedulers.network());
        }

        // Reached only when authentication must run, so the fast path above is not recorded in
        // NetworkStats.
        NetworkStats.getInstance().registerRequest();

        Observable<AccessToken> o = cachedObservable;

        // If an earlier auth observable is still marked reusable, its result is shared instead of
        // starting a second login.
        if (useCachedAuthObservable && o != null) {
            Log.w("Simone", "use cache auth observable");
        }
        else {
            Log.w("Simone", "create auth observable");
            o = createObservable(forceAuthentication)
                    .map(new Func1<AccessToken, AccessToken>() {
                        @Override
                        public AccessToken call(AccessToken token) {
                            useCachedAuthObservable = false;
                            NetworkStats.getInstance().registerAuthSuccess();
                            Log.w("Simone", "create observable auth success");
                            return token;
                        }
                    })
                    .doOnCompleted(new Action0() {
                        @Override
                        public void call() {
                            Log.w("Simone", "create observable auth complete ");
                            useCachedAuthObservable = false;
                        }
                    })
                    .doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Log.w("Simone", "create observable auth error ");
                            useCachedAuthObservable = false;
                        }
                    })
                    .cache();

            cachedObservable = o;

            // Set after cachedObservable is stored, so callers that arrive before authentication
            // finishes reuse it; the hooks above reset it when it ends.
            useCachedAuthObservable = true;
        }

        return o;
    }

    /**
     * Builds the authentication chain itself. Nothing runs until a subscription, and the work then
     * starts on the network scheduler.
     */
    private Observable<AccessToken> createObservable(final boolean forceAuthentication) {
        return Observable.just(null)
                .flatMap(new Func1<Object, Observable<Long>>() {
                    @Override
                    public Observable<Long> call(Object o) {
                        // check if there is a backoff
                        long backoff = (long) NetworkStats.getInstance().getAuthenticationBackoff();
                        // A backoff of 0 continues at once with a null item; otherwise the chain
                        // waits that many milliseconds, so 2000 delays the attempt by two seconds.
                        if (backoff == 0) {
                            return Observable.just(null);
                        }

                        return Observable.timer(backoff, TimeUnit.MILLISECONDS);
                    }
                })
                .map(new Func1<Long, AccessToken>() {
                    @Override
                    public AccessToken call(Long aLong) {
                        // The static token is read only after the backoff, so a token stored
                        // during the wait is picked up.
                        return token;
                    }
                })
                .flatMap(new Func1<AccessToken, Observable<AccessToken>>() {
                    @Override
                    public Observable<AccessToken> call(AccessToken cachedToken) {
                        // With a held token and no force, an expired token is refreshed and a
                        // valid one is reused; a forced call, or no token, goes to login.
                        if (cachedToken != null && !forceAuthentication) {
                            if (cachedToken.isExpired()) {
                                Log.d("Simone", "cached token is expired");
                                return refreshToken();
                            }
                            else {
                                Log.d("Simone", "use cached token");
                                return Observable.just(cachedToken);
                            }
                        }

                        return login();
                    }
                })
                .retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
                    @Override
                    public Observable<?> call(Observable<? extends Throwable> observable) {
                        return observable.flatMap(new Func1<Throwable, Observable<?>>() {

                            @Override
                            public Observable<?> call(Throwable error) {

                                // Every failure is recorded, including non-HTTP ones that stop
                                // retrying right below.
                                NetworkStats.getInstance().registerError(error);

                                if (!(error instanceof HttpException)) {
                                    return Observable.error(error);
                                }

                                Log.d("Simone", "Error during login, should we retry?");

                                // When NetworkStats refuses another retry, its count is reset, so
                                // the next authentication starts with a fresh allowance.
                                if (!NetworkStats.getInstance().shouldRetry()) {
                                    NetworkStats.getInstance().resetRetryCount();
                                    return Observable.error(error);
                                }

                                // The resolver's observable decides the outcome: an emission
                                // resubscribes to the chain, and an error ends it.
                                return resolver.resolve((retrofit2.adapter.rxjava.HttpException) error);
                            }
                        }).doOnError(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Log.d("Simone", "Retry error");
                                // Dropping the cached observable after a final failure makes the
                                // next caller build a new one instead of replaying the error.
                                cachedObservable = null;
                            }
                        });
                    }
                })
                .map(new Func1<AccessToken, AccessToken>() {
                    @Override
                    public AccessToken call(AccessToken accessToken) {
                        Log.d("Simone", "authentication successful");
                        // save the refresh token
                        if (accessToken != null && accessToken != token) {
                            String refresh = accessToken.refreshToken;
                            // With no token held, the new token keeps its own refresh token. If
                            // the held token's refresh value is A and the new one's is B, the
                            // stored token ends up carrying A.
                            String savedRefresh = token != null ? token.refreshToken : refresh;
                            // keep the previously saved refresh token on the new token
                            token = accessToken;
                            accessToken.refreshToken = savedRefresh;
                        }

                        return accessToken;
                    }
                })
                .subscribeOn(VRSchedulers.network());
    }


    /**
     *
     * @return a login or anonymous token observable
     */
    private Observable<AccessToken> login() {
        // Chooses the user-login endpoint or the anonymous one from the current UserIdentity state
        // each time it is called.
        Observable<AccessToken> o;

        if (UserIdentity.getInstance().isUserLoggedIn()) {
            Log.d("Simone", "Authentication login");
            o = AuthService.getService().getLoginToken();
        }
        else {
            Log.d("Simone", "Anonymous login");
            o = AuthService.getService().getAnonToken();
        }

        // cache() makes any resubscription to this returned observable replay the first result
        // instead of calling the endpoint again.
        return o.subscribeOn(VRSchedulers.network()).cache();
    }

    private Observable<AccessToken> refreshToken() {
        Log.d("Simone", "Refresh request");
        // createObservable calls this only after reading a non-null token.
        return AuthService.getService().refreshToken(token.refreshToken)
                          .subscribeOn(VRSchedulers.network())
                          .cache();
    }

    public static boolean hasAuthenticationError() {
        return NetworkStats.getInstance().hasAuthError();
    }
}
