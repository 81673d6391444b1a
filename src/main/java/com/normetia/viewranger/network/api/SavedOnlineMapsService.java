/*
 * Talks to the saved-online-maps endpoints through a singleton, created on first use, that owns
 * one Retrofit proxy. The list is read through a single CacheService entry and can be narrowed to
 * maps whose layer OnlineMaps can resolve. Single-map reads, creates, updates and deletes go
 * straight to the network once getAuthObservable yields a token. Each authenticated call hands its
 * errors to ApiError together with the same chain.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.network.api.models.maps.SavedOnlineMapApiModel;
import com.normetia.viewranger.network.api.models.maps.SavedOnlineMapsApiResponse;

import java.util.List;

import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;

import rx.Observable;
import rx.functions.Func1;

public class SavedOnlineMapsService extends AuthenticatedService {
    /**
     * Endpoints for listing and editing saved maps; single maps are addressed by a numeric path
     * id.
     */
    interface ISavedOnlineMapsService {
        @GET("/saved-online-maps")
        Observable<SavedOnlineMapsApiResponse> getSavedOnlineMaps();

        @GET("/saved-online-maps/{id}")
        Observable<SavedOnlineMapApiModel> getSavedOnlineMap(
                @retrofit2.http.Path("id") long id);

        @POST("/saved-online-maps")
        Observable<SavedOnlineMapApiModel> createNewSavedOnlineMap(@Body SavedOnlineMapApiModel savedOnlineMap);

        @PUT("/saved-online-maps/{id}")
        Observable<SavedOnlineMapApiModel> updateExistingSavedOnlineMap(
                @retrofit2.http.Path("id") long id,
                @Body SavedOnlineMapApiModel savedOnlineMap);

        @DELETE("/saved-online-maps/{id}")
        Observable<Boolean> deleteSavedOnlineMap(
                @retrofit2.http.Path("id") long id);
    }

    /**
     * Assigned in the constructor after super(), so the adapter and the proxy exist before any
     * public method can run.
     */
    private Retrofit mAdapter;
    private ISavedOnlineMapsService mService;
    private static SavedOnlineMapsService sService;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static SavedOnlineMapsService getService() {
        if (sService == null) {
            sService = new SavedOnlineMapsService();
        }
        return sService;
    }

    public SavedOnlineMapsService() {
        super();
        mAdapter = createRestAdapterBuilder().build();
        mService = mAdapter.create(ISavedOnlineMapsService.class);
    }

    /**
     * Field initializers run before the constructor body, so this cache exists before mAdapter is
     * built; the whole list response is stored as one entry under a single fixed key.
     */
    private CacheService<SavedOnlineMapsApiResponse> mSavedOnlineMapsCache = new CacheService<>("service", "savedregions", SavedOnlineMapsService.this);

    /**
     * cacheThenNetwork selects CACHE_THEN_NETWORK_THEN_CACHE, and otherwise NETWORK_ONLY is used;
     * the response is reduced to its list, and a null response gives a null list.
     */
    public Observable<List<SavedOnlineMapApiModel>> getSavedOnlineMaps(boolean cacheThenNetwork, boolean onlyAvailable) {
        Observable<List<SavedOnlineMapApiModel>> obs = getSavedOnlineMapsAndDeletions(
                cacheThenNetwork ? CacheService.CacheMode.CACHE_THEN_NETWORK_THEN_CACHE : CacheService.CacheMode.NETWORK_ONLY)
                .map(new Func1<SavedOnlineMapsApiResponse, List<SavedOnlineMapApiModel>>() {
                    @Override
                    public List<SavedOnlineMapApiModel> call(SavedOnlineMapsApiResponse savedOnlineMapsService) {
                        if (savedOnlineMapsService == null) {
                            return null;
                        }
                        return savedOnlineMapsService.getSaved_online_maps();
                    }
                });
        // The list is split into single maps, and each map is checked with OnlineMaps.getOnlineMap
        // on its layer id. Maps without a match become null markers, the filter removes them, and
        // toList gathers the rest. A null list ends up as an empty list on this path but stays
        // null without it. flatMap does not guarantee the server's order.
        if (onlyAvailable) {
            obs = obs  .flatMap(new Func1<List<SavedOnlineMapApiModel>, Observable<SavedOnlineMapApiModel>>() {
                @Override
                public Observable<SavedOnlineMapApiModel> call(List<SavedOnlineMapApiModel> models) {
                    if (models == null) {
                        return Observable.just(null);
                    }
                    return Observable.from(models);
                }
            }).flatMap(new Func1<SavedOnlineMapApiModel, Observable<SavedOnlineMapApiModel>>() {
                @Override
                public Observable<SavedOnlineMapApiModel> call(final SavedOnlineMapApiModel map) {
                    if (map == null) {
                        return Observable.just(null);
                    }
                    return OnlineMaps.getOnlineMap(map.getMap_layer_id())
                            .map(new Func1<OnlineMapInfo, SavedOnlineMapApiModel>() {
                                @Override
                                public SavedOnlineMapApiModel call(OnlineMapInfo onlineMapInfo) {
                                    return onlineMapInfo != null ? map : null;
                                }
                            });
                }
            }).filter(new Func1<SavedOnlineMapApiModel, Boolean>() {
                @Override
                public Boolean call(SavedOnlineMapApiModel savedOnlineMapApiModel) {
                    if (savedOnlineMapApiModel == null) {
                        return false;
                    }
                    return true;
                }
            }).toList();
        }
        return obs;
    }

    /**
     * The cache decides, according to cacheMode, whether to serve the stored response or call
     * getSavedOnlineMaps on the network.
     */
    public Observable<SavedOnlineMapsApiResponse> getSavedOnlineMapsAndDeletions(CacheService.CacheMode cacheMode) {
        return mSavedOnlineMapsCache.handle(
                cacheMode,
                "",
                CacheService.getCacheTime(
                        30L,
                        360L,
                        3600L,
                        0L
                ),
                new CacheService.CacheHandler<SavedOnlineMapsApiResponse>() {
                    @Override
                    public Observable<SavedOnlineMapsApiResponse> getFromNetwork() {
                        return mService.getSavedOnlineMaps();
                    }
                }
        );
    }

    /**
     * Fetches one saved map by server id after authentication, without caching.
     */
    public Observable<SavedOnlineMapApiModel> getSavedOnlineMap(final long serverId) {
        Observable<SavedOnlineMapApiModel> obs = getAuthObservable()
                .flatMap(new Func1<AccessToken, Observable<SavedOnlineMapApiModel>>() {
                    @Override
                    public Observable<SavedOnlineMapApiModel> call(AccessToken accessToken) {
                        return mService.getSavedOnlineMap(serverId);
                    }
                });
        return obs.onErrorResumeNext(new ApiError<SavedOnlineMapApiModel>(obs));
    }

    /**
     * Posts the model as the JSON request body and emits the model parsed from the response.
     */
    public Observable<SavedOnlineMapApiModel> createNewSavedOnlineMap(final SavedOnlineMapApiModel savedOnlineMap) {
        Observable<SavedOnlineMapApiModel> obs = getAuthObservable()
                .flatMap(new Func1<AccessToken, Observable<SavedOnlineMapApiModel>>() {
                    @Override
                    public Observable<SavedOnlineMapApiModel> call(AccessToken accessToken) {
                        return mService.createNewSavedOnlineMap(savedOnlineMap);
                    }
                });
        return obs.onErrorResumeNext(new ApiError<SavedOnlineMapApiModel>(obs));
    }

    /**
     * Uses the model's area id as the path id, so the model must carry its server id before an
     * update.
     */
    public Observable<SavedOnlineMapApiModel> updateExistingSavedOnlineMap(final SavedOnlineMapApiModel savedOnlineMap) {
        Observable<SavedOnlineMapApiModel> obs = getAuthObservable()
                .flatMap(new Func1<AccessToken, Observable<SavedOnlineMapApiModel>>() {
                    @Override
                    public Observable<SavedOnlineMapApiModel> call(AccessToken accessToken) {
                        return mService.updateExistingSavedOnlineMap(savedOnlineMap.getArea_id(), savedOnlineMap);
                    }
                });
        return obs.onErrorResumeNext(new ApiError<SavedOnlineMapApiModel>(obs));
    }

    /**
     * Deletes by server id and emits the Boolean converted from the response.
     */
    public Observable<Boolean> deleteSavedOnlineMap(final long serverId) {
        Observable<Boolean> obs = getAuthObservable()
                .flatMap(new Func1<AccessToken, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(AccessToken accessToken) {
                        return mService.deleteSavedOnlineMap(serverId);
                    }
                });
        return obs.onErrorResumeNext(new ApiError<>(obs));
    }
}
