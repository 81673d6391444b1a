/*
 * Provides the category list from the subcategories endpoint through a CacheService named
 * "service" and "categories". Both getCategories methods call the cache in cache-then-network mode
 * with an empty key and 0, and pass a handler that CacheService uses to fetch from the network.
 * These methods do not wait for a token themselves; the interceptor adds a header only when a
 * token is already held.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import retrofit2.Retrofit;
import retrofit2.http.GET;

import rx.Observable;

public class CategoriesService extends AuthenticatedService {
    private static CategoriesService    sService;

    private Retrofit                    mAdapter;
    private ICategoriesService          mService;
    private CacheService<EmbeddedResponse>   mCache;

    public static CategoriesService getService() {
        if (sService == null) {
            sService = new CategoriesService();
        }
        return sService;
    }

    public CategoriesService() {
        // CacheService receives this service instance with the two names, and its storage rules
        // live in that class.
        mCache      = new CacheService<>("service", "categories", this);
        mAdapter    = createRestAdapterBuilder().build();
        mService    = mAdapter.create(ICategoriesService.class);
    }

    public Observable<EmbeddedResponse> getCategories() {
        return mCache.handle(CacheService.CacheMode.CACHE_THEN_NETWORK, "", 0, new CacheService.CacheHandler<EmbeddedResponse>() {
            @Override
            public Observable<EmbeddedResponse> getFromNetwork() {
                // subscribeOn runs the request on the network scheduler instead of the
                // subscriber's thread.
                return mService.categories().subscribeOn(VRSchedulers.network());
            }
        });
    }

    public Observable<EmbeddedResponse> getCategories(CacheService.CacheMode cacheMode) {
        return mCache.handle(CacheService.CacheMode.CACHE_THEN_NETWORK, "", 0, new CacheService.CacheHandler<EmbeddedResponse>() {
            @Override
            public Observable<EmbeddedResponse> getFromNetwork() {
                return mService.categories().subscribeOn(VRSchedulers.network());
            }
        });
    }

    interface ICategoriesService {
        @GET("/subcategories")
        Observable<EmbeddedResponse> categories();
    }
}
