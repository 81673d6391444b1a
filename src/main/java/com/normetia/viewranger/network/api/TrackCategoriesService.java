/*
 * Fetches the track category list from the /categories endpoint through a CacheService keyed by a
 * single constant entry. The caller picks the CacheMode, and the handler's getFromNetwork is what
 * CacheService invokes when it needs fresh data.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.network.api.models.EmbeddedResponse;

import retrofit2.Retrofit;
import retrofit2.http.GET;

import rx.Observable;
import rx.functions.Func1;

public class TrackCategoriesService extends AuthenticatedService {

    /**
     * Created with this service as its third argument.
     */
    private CacheService<EmbeddedResponse> mCache;
    private Retrofit mAdapter;
    private ITrackCategoriesService mService;
    private static TrackCategoriesService sService;

    public static TrackCategoriesService getService() {
        if (sService==null) {
            sService = new TrackCategoriesService();
        }
        return sService;
    }

    public TrackCategoriesService() {
        mCache = new CacheService<>("service", "trackcategories", this);
        mAdapter = createRestAdapterBuilder().build();
        mService = mAdapter.create(ITrackCategoriesService.class);
    }

    /**
     * Every call uses the same empty-string key, so all modes read and write the one cached
     * category list. The mode decides how CacheService combines cache and network.
     */
    public Observable<EmbeddedResponse> getCategories(CacheService.CacheMode mode) {
        Observable<EmbeddedResponse> fullCacheObs = mCache.handle(
                mode,
                "", // constant
                CacheService.getCacheTime(
                        18000L,
                        86400L,
                        604800L,
                        0L
                ),
                new CacheService.CacheHandler<EmbeddedResponse>() {
                    @Override
                    public Observable<EmbeddedResponse> getFromNetwork() {
                        return mService.getTrackCategories();
                    }
                });
        // Passes each response through unchanged, so callers see exactly what the cached
        // observable emits.
        return fullCacheObs.map(new Func1<EmbeddedResponse, EmbeddedResponse>() {
            @Override
            public EmbeddedResponse call(EmbeddedResponse response) {
                return response;
            }
        });
    }

    interface ITrackCategoriesService {
        @GET("/categories")
        Observable<EmbeddedResponse> getTrackCategories();
    }


}
