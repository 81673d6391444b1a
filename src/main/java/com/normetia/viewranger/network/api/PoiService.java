/*
 * Wraps the POI endpoints of the REST API as RxJava observables. Each public method first waits
 * for getAuthObservable to emit an access token, then uses flatMap to start one call on the
 * Retrofit proxy, and finally passes any error to ApiError. The token value is not handed to the
 * endpoint methods. The proxy and its adapter are built once in the constructor and shared by
 * every call.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.network.api.models.poi.GetPoiApiResponseModel;
import com.normetia.viewranger.network.api.models.poi.PoiApiModel;
import com.normetia.viewranger.network.api.models.poi.PostPutPoiApiModel;

import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import rx.Observable;
import rx.functions.Func1;

public class PoiService extends AuthenticatedService {

    private Retrofit mAdapter;
    private ISavedOnlineMapsService mService;

    private static PoiService sService;

    /**
     * Lazily creates the shared instance on the first call and returns that same object
     * afterwards. The constructor is public, so other instances can still be made.
     */
    public static PoiService getService() {
        if (sService == null) {
            sService = new PoiService();
        }
        return sService;
    }

    public PoiService() {
        super();
        // The adapter has to be built before the proxy, because create generates the interface
        // implementation from it.
        mAdapter = createRestAdapterBuilder().build();
        mService = mAdapter.create(ISavedOnlineMapsService.class);

    }

    /**
     * The request goes to GET /pois once authentication has emitted a token. The cache-mode
     * argument plays no part in building the request.
     */
    public Observable<GetPoiApiResponseModel> getPoisAndDeletions(CacheService.CacheMode fromNetworkFirst) {
        Observable<GetPoiApiResponseModel> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<GetPoiApiResponseModel>>() {
                @Override
                public Observable<GetPoiApiResponseModel> call(AccessToken accessToken) {
                    return mService.getPois();
                }
            });
        // onErrorResumeNext hands errors from the auth step and from the request to ApiError.
        // ApiError is constructed with the unwrapped chain and supplies the observable that takes
        // over after a failure.
        return observable.onErrorResumeNext(new ApiError(observable));
    }

    public Observable<PoiApiModel> createNewPoi(final PoiApiModel newPoi) {
        Observable<PoiApiModel> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<PoiApiModel>>() {
                @Override
                public Observable<PoiApiModel> call(AccessToken accessToken) {
                    // The model is wrapped in PostPutPoiApiModel to form the request body. The
                    // server's reply is read back as a PoiApiModel.
                    return mService.createNewPoi(new PostPutPoiApiModel(newPoi));
                }
            });
        return observable.onErrorResumeNext(new ApiError(observable));
    }

    public Observable<PoiApiModel> updateExistingPoi(final PoiApiModel poi) {
        Observable<PoiApiModel> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<PoiApiModel>>() {
                @Override
                public Observable<PoiApiModel> call(AccessToken accessToken) {
                    // getId() must be non-null when the chain is subscribed; otherwise intValue()
                    // throws and the error is routed to ApiError.
                    return mService.updateExistingPoi(poi.getId().intValue(), new PostPutPoiApiModel(poi));
                }
            });
        return observable.onErrorResumeNext(new ApiError(observable));
    }

    public Observable<Boolean> delete(final long serverId) {
        Observable<Boolean> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<Boolean>>() {
                @Override
                public Observable<Boolean> call(AccessToken accessToken) {
                    // serverId is the id used in the server path, not a local database key.
                    return mService.deletePoi(serverId);
                }
            });
        return observable.onErrorResumeNext(new ApiError(observable));
    }


    public Observable<Boolean> deleteAll() {
        Observable<Boolean> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<Boolean>>() {
                @Override
                public Observable<Boolean> call(AccessToken accessToken) {
                    // This call targets the collection path with no id, unlike delete, which names
                    // a single POI.
                    return mService.deletePois();
                }
            });
        return observable.onErrorResumeNext(new ApiError(observable));
    }


    /**
     * Because each path begins with a slash, Retrofit resolves it from the host root of the base
     * URL set up by createRestAdapterBuilder.
     */
    interface ISavedOnlineMapsService {
        @GET("/pois")
        Observable<GetPoiApiResponseModel> getPois();

        @POST("/pois")
        Observable<PoiApiModel> createNewPoi(@Body PostPutPoiApiModel poi);

        @PUT("/pois/{id}")
        Observable<PoiApiModel> updateExistingPoi(@Path("id") long id, @Body PostPutPoiApiModel poi);

        @DELETE("/pois/{id}")
        Observable<Boolean> deletePoi(@Path("id") long serverId);

        @DELETE("/pois")
        Observable<Boolean> deletePois();
    }
}
