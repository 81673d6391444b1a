/*
 * Keeps process-wide counts of request failures, split into auth, server and network errors, plus
 * a retry count, to decide whether to retry or authenticate and how long to wait. Callers record
 * requests, errors and retries, and a successful authentication clears the per-kind counts and the
 * retry count. The backoff grows with retries and with combined server and auth errors, and is
 * measured from the time of the last registered request.
 */
package com.normetia.viewranger.network.api;

import android.util.Log;

import com.normetia.viewranger.network.compatibility.http.HttpBaseService;

import retrofit2.HttpException;

public class NetworkStats {
    private static NetworkStats sInstance = null;

    public static NetworkStats getInstance() {
        if (sInstance == null)
            sInstance = new NetworkStats();
        
        return sInstance;
    }

    private int requestsCount = 0;
    private int totalErrorCount = 0;
    private int serverErrorCount = 0;
    private int networkErrorCount = 0;
    private int authErrorCount = 0;
    private int retryCount = 0;
    /**
     * Set only by registerRequest. While it is still 0, the backoff is measured from the epoch and
     * is never in effect.
     */
    private long lastRequestTime;

    public void registerRequest() {
        lastRequestTime = System.currentTimeMillis();
    }

    private long lastSuccesfulRequestTime;
    private int requestCount = 0;

    /**
     * HTTP 401 counts as an auth error, and any other HTTP code as a server error. An
     * AuthException counts as an auth error only for two specific result codes and is otherwise
     * counted only in the total. Every other throwable counts as a network error.
     */
    public void registerError(Throwable throwable) {
        if (throwable instanceof HttpException) {
            if (((HttpException) throwable).code() == 401) {
                Log.w("NetAUTH", "registerError auth");
                authErrorCount++;
            }
            else {
                Log.w("NetAUTH", "registerError server");
                serverErrorCount++;
            }
        }
        else if (throwable instanceof HttpBaseService.AuthException) {
            HttpBaseService.AuthException auth = (HttpBaseService.AuthException) throwable;
            if (auth.result.getErrorCode() == 17010504 || auth.result.getErrorCode() == 17010503)
                authErrorCount++;
        }
        else {
            Log.w("NetAUTH", "registerError network");
            networkErrorCount++;
        }
        
        totalErrorCount++;

        requestCount++;
    }

    public void registerNetworkError() {
        networkErrorCount++;
        totalErrorCount++;
    }

    public void registerServerError() {
        serverErrorCount++;
        totalErrorCount++;
    }

    /**
     * Clears the per-kind and retry counts but keeps totalErrorCount.
     */
    public void reset() {
        requestCount++;
        authErrorCount = 0;
        serverErrorCount = 0;
        networkErrorCount = 0;
        retryCount = 0;
    }

    public void registerAuthSuccess() {
        lastSuccesfulRequestTime = System.currentTimeMillis();
        reset();
    }

    /**
     * Returns false once three auth errors have accumulated since the last reset.
     */
    public boolean canAuthenticate() {
        return authErrorCount < 3;
    }

    public void registerRetryAfterError() {
        retryCount++;
    }

    public void resetRetryCount() {
        retryCount = 0;
    }

    /**
     * More than 4 retries always stops. Up to 20 auth errors, retrying is allowed. Beyond that,
     * only up to one retry is allowed; for example, 25 auth errors with retryCount 2 gives false.
     */
    public boolean shouldRetry() {
        if (retryCount > 4)
            return false;

        if (authErrorCount <= 20) {
            return true;
        }

        return retryCount <= 1;
    }

    /**
     * Result in milliseconds. With 2 retries, 1 server error and 2 auth errors, it gives 2000 +
     * min(15000, 10 * 1.5^3 = 33.75) = 2033.75. The 15000 cap takes effect from 19 combined
     * errors, since 10 * 1.5^18 is about 14,780.
     */
    public double getAuthenticationBackoff() {
        if (serverErrorCount == 0 && authErrorCount == 0 && retryCount == 0)
            return 0;

        // one second per retry plus a capped exponential delay for server and auth errors
        double backoff = 1000.0 * retryCount + Math.min(15000.0, 10.0 * Math.pow(1.5, serverErrorCount + authErrorCount));
        return backoff;
    }

    public boolean isWithinAuthenticationBackoff() {
        // true while the backoff since the last request has not yet passed
        return System.currentTimeMillis() < (double)lastRequestTime + getAuthenticationBackoff();
    }

    public boolean hasAuthError() {
        return authErrorCount > 0;
    }
}
