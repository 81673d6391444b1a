/*
 * Asks the server whether access is allowed and returns a one-field serializable model. The
 * request waits for an auth token first, so the interceptor can attach its header, and failures
 * are passed through ApiError.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.network.api.auth.AccessToken;

import java.io.Serializable;

import retrofit2.Retrofit;
import retrofit2.http.GET;

import rx.Observable;
import rx.functions.Func1;

public class AllowAccessService extends AuthenticatedService {
    private static AllowAccessService sService;

    private Retrofit mAdapter;
    private IAllowAccessService mService;

    public static AllowAccessService getService() {
        if (sService == null) {
            sService = new AllowAccessService();
        }
        return sService;
    }

    public AllowAccessService() {
        mAdapter    = createRestAdapterBuilder().build();
        mService    = mAdapter.create(IAllowAccessService.class);
    }

    public Observable<AllowAccessModel> getAllowAccess() {
        Observable<AllowAccessModel> o = getAuthObservable().flatMap(new Func1<AccessToken, Observable<AllowAccessModel>>() {
            @Override
            public Observable<AllowAccessModel> call(AccessToken accessToken) {
                // The token argument is not used here; BaseService's interceptor adds the header
                // from the static token that authentication stored.
                return mService.getAllowAccess();
            }
        });

        return o.onErrorResumeNext(new ApiError<AllowAccessModel>(o));
    }

    interface IAllowAccessService {
        @GET("/allow-access")
        Observable<AllowAccessModel> getAllowAccess();
    }

    public static class AllowAccessModel implements Serializable {
        /**
         * Gson fills this from the JSON field of the same name; it stays false when that field is
         * missing.
         */
        public boolean allowAccess;
    }
}
