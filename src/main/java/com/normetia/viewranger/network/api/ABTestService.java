/*
 * Fetches A/B-test experiment data for this device from the experiments endpoint. A call first
 * waits for a token from the shared AuthenticatedService flow, then gets the stored or newly
 * generated device id, and only then sends the GET with that id, the app-store flag and a fixed
 * app version. Errors from any of these stages go through ApiError.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.network.api.models.ABTestApiEmbeddedModel;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;
import rx.functions.Func1;

public class ABTestService extends AuthenticatedService {
    private static ABTestService sService;

    private Retrofit mAdapter;
    private IABTestService mService;

    public static ABTestService getInstance() {
        if (sService == null) {
            sService = new ABTestService();
        }
        return sService;
    }

    private ABTestService() {
        // The adapter uses the default API endpoint and the standard-timeout client, so
        // BaseService's interceptor adds the Accept and Authorization headers.
        mAdapter    = createRestAdapterBuilder().build();
        mService    = mAdapter.create(IABTestService.class);
    }

    public Observable<ABTestApiEmbeddedModel> getABTestInfo() {
        Observable<ABTestApiEmbeddedModel> o = getAuthObservable()
            .flatMap(new Func1<AccessToken, Observable<ABTestApiEmbeddedModel>>() {
                @Override
                public Observable<ABTestApiEmbeddedModel> call(AccessToken accessToken) {
                    return DeviceIdUtils.getOrGenerateDeviceId()
                        .flatMap(new Func1<String, Observable<ABTestApiEmbeddedModel>>() {
                            @Override
                            public Observable<ABTestApiEmbeddedModel> call(String deviceId) {
                                // A null device id emits one null item instead of making a
                                // request, so subscribers must accept a null model.
                                if (deviceId != null) {
                                    return mService.getAbTestInfo(deviceId, VRConfigure.getAppStoreFlag(), 10110721);
                                }

                                return Observable.just(null);
                            }
                        });
                }
            });

        // Passing o itself lets ApiError resubscribe to the whole chain, including the token and
        // device-id steps, after it authenticates again.
        return o.onErrorResumeNext(new ApiError<ABTestApiEmbeddedModel>(o));
    }

    interface IABTestService {
        @GET("/experiments")
        Observable<ABTestApiEmbeddedModel> getAbTestInfo(@Query("handsetId") String handsetId, @Query("appstoreId") int appStoreFlag, @Query("appVersion") int appVersion);
    }
}
