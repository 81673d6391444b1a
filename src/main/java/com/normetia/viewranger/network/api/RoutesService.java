/*
 * Wraps the routes web API in a singleton, created on first use, that builds Retrofit proxies from
 * two adapters and exposes Rx observables for searching, fetching, rating and viewing routes.
 * Authenticated calls wait on getAuthObservable, then flatMap into the Retrofit call, send errors
 * to ApiError and subscribe on the network scheduler. Route details, review pages and the user's
 * own review go through CacheService instances keyed by route id with prefixes, and the cache
 * handler calls getFromNetwork only when it needs fresh data. A successful rating clears the
 * cached entries for that route, so later reads fetch them again.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.network.api.models.ViewIn3D;
import com.normetia.viewranger.network.api.models.route.CreatedRouteReview;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.network.api.models.route.RouteReview;
import com.normetia.viewranger.network.api.models.route.RouteReviews;
import com.normetia.viewranger.network.api.models.route.RoutesResponse;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.google.gson.Gson;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import rx.Observable;
import rx.functions.Func1;

public class RoutesService extends AuthenticatedService {
    /**
     * Endpoint declarations for the default adapter; each returns an Observable that performs the
     * HTTP request when subscribed.
     */
    interface IRoutesService {
        /**
         * The route id is sent twice, in the path and as the "id" form part, and the review is a
         * prebuilt RequestBody, so Retrofit sends its bytes as they are instead of passing them
         * through a converter.
         */
        @Multipart
        @POST("/routes/{id}/rating")
        Observable<CreatedRouteReview> rate(
                @retrofit2.http.Path("id") String routeId,
                @Part("id") String id,
                @Part("rating") int rating,
                @Part("review") RequestBody review
        );

        @Multipart
        @POST("/route-view")
        Observable<Void> postRouteViews(
                @Part("routeId") String routeId
        );

        /**
         * points and locale travel as query parameters; getRoute passes false here, while
         * getRouteWithPoints passes true through the long-timeout copy of this call.
         */
        @GET("/routes/{id}")
        Observable<RouteInfo> getRoute(
                @retrofit2.http.Path("id") String id,
                @Query("points") boolean points,
                @Query("locale") String locale
        );

        @GET("/routes/{id}/rating")
        Observable<RouteReviews> getRouteRatings(
                @retrofit2.http.Path("id") String id,
                @Query("page") int page

        );

        @GET("/viewin3d/route/{id}")
        Observable<ViewIn3D> getViewIn3D(
                @retrofit2.http.Path("id") String id
        );

        @GET("/routes/{id}/myrating")
        Observable<RouteReview> getMyRouteReview(
                @retrofit2.http.Path("id") String id
        );
        @GET("/my/routes/{id}")
        Observable<RouteInfo> getMyRoute(
                @retrofit2.http.Path("id") String id
        );
        /**
         * Retrofit leaves out any query parameter whose value is null, so each boxed argument is
         * optional; the eleven-argument searchRoutes below relies on this to send only the filters
         * that are set.
         */
        @GET("/routes")
        Observable<RoutesResponse> searchRoutes(
                @Query("page") Integer page,
                @Query("latitude") Double latitude,
                @Query("longitude") Double longitude,
                @Query("categories") String categories,
                @Query("difficulties") String difficulties,
                @Query("length") String length,
                @Query("rating") Integer rating,
                @Query("radius") Float radius,
                @Query("returnExtendedResult") Integer returnExtendedResult,
                @Query("pageSize") Integer pageSize,
                @Query("exclude") String exclude);

        /**
         * Text search on the same path; engine is null for the plain search, which drops it from
         * the URL, and "v2" for the keyword search.
         */
        @GET("/routes")
        Observable<RoutesResponse> searchRoutes(
                @Query("page") Integer page,
                @Query("text") String text,
                @Query("engine") String engine
        );
    }

    /**
     * Holds only getRoute so that it can be created from the adapter built with
     * createRestAdapterBuilder(true); only getRouteWithPoints uses it.
     */
    interface IRoutesServiceLongTimeout {
        @GET("/routes/{id}")
        Observable<RouteInfo> getRoute(
                @retrofit2.http.Path("id") String id,
                @Query("points") boolean points,
                @Query("locale") String locale
        );
    }

    /**
     * Shared by getRoute, getRouteWithPoints and getMyRoute, whose key prefixes keep their entries
     * apart, e.g. id 42 is stored under "42", "points-42" and "my-42".
     */
    private CacheService<RouteInfo> routeInfoCache = new CacheService<>("service", "routes", RoutesService.this);
    /**
     * Created on first use by getRouteRateCache rather than at construction.
     */
    private CacheService<Boolean> routeRateCache = null;
    /**
     * Keyed by "review_" + route id + page, the same pattern invalidateRouteCache rebuilds for
     * pages 0 to 9.
     */
    private CacheService<RouteReviews> mRouteReviewCache = new CacheService<>("service", "review", RoutesService.this);
    private CacheService<RouteReview> mMyRouteReviewCache = new CacheService<>("service", "my-review", RoutesService.this);

    /**
     * Field initializers run in declaration order, so each adapter must stay declared before the
     * proxy created from it.
     */
    private Retrofit mAdapter = createRestAdapterBuilder().build();
    private IRoutesService mService = mAdapter.create(IRoutesService.class);
    private Retrofit mAdapterLongTimeout = createRestAdapterBuilder(true).build();
    private IRoutesServiceLongTimeout mServiceLongTimeout = mAdapterLongTimeout.create(IRoutesServiceLongTimeout.class);

    private static RoutesService sRoutesService;

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static RoutesService getService() {
        if (sRoutesService == null) {
            sRoutesService = new RoutesService();
        }
        return sRoutesService;
    }

    public Observable<RoutesResponse> searchRoutes(
            final int page,
            final double latitude,
            final double longitude,
            List<Integer> categories,
            List<Integer> difficulties,
            List<Integer> length,
            final Integer rating,
            final Float mRadius,
            boolean extendedResult,
            final Integer pageSize,
            final String exclude
    ) {

        // Null or empty lists become null so their parameters are left out; non-empty lists are
        // sent as JSON arrays, e.g. categories [3, 7] goes out as "[3,7]".
        Gson gson = new Gson();
        String catStr = categories != null && categories.size() > 0 ? gson.toJson(categories) : null;
        String diffStr = difficulties != null && difficulties.size() > 0 ? gson.toJson(difficulties) : null;
        String lenStr = length != null && length.size() > 0 ? gson.toJson(length) : null;

        final String fCatStr = catStr;
        final String fDiffStr = diffStr;
        final String fLengthStr = lenStr;

        // Copied into final locals so the anonymous Func1 can read them.
        final boolean fExtendedResult = extendedResult;
        Observable<RoutesResponse> obs;
        // The Func1 is typed to return Observable<?>, so the cast at the end of the chain restores
        // the RoutesResponse type for callers.
        obs = getAuthObservable()
                .flatMap(new Func1<AccessToken, Observable<?>>() {
                    @Override
                    public Observable<?> call(AccessToken accessToken) {
                        // A rating that is null, 0 or below is dropped, the boolean becomes 1 or
                        // 0, and exclude is wrapped in literal double quotes, so abc is sent as
                        // "abc" with the quotes included.
                        return mService.searchRoutes(
                                page,
                                latitude,
                                longitude,
                                fCatStr,
                                fDiffStr,
                                fLengthStr,
                                rating != null && rating > 0 ? rating : null,
                                mRadius,
                                fExtendedResult ? 1 : 0,
                                pageSize,
                                exclude != null ? ("\"" + exclude + "\"") : null
                        );
                    }
                })
                .cast(RoutesResponse.class);
        // Errors are handed to ApiError together with the same chain, and the subscription,
        // including the token fetch, starts on the network scheduler.
        return obs.onErrorResumeNext(new ApiError<RoutesResponse>(obs)).subscribeOn(VRSchedulers.network());
    }

    /**
     * Free-text search that sends no engine; searchRoutesKeywords differs only in sending engine
     * "v2".
     */
    public Observable<RoutesResponse> searchRoutes(
            final Integer page,
            final String searchText
    ) {

        Observable<RoutesResponse> obs;
        obs = getAuthObservable()
                .flatMap(new Func1<AccessToken, Observable<RoutesResponse>>() {
                    @Override
                    public Observable<RoutesResponse> call(AccessToken accessToken) {
                        return mService.searchRoutes(
                                page,
                                searchText,
                                null
                        );
                    }
                });
        return obs.onErrorResumeNext(new ApiError<RoutesResponse>(obs)).subscribeOn(VRSchedulers.network());
    }

    public Observable<RoutesResponse> searchRoutesKeywords(
            final Integer page,
            final String searchText
    ) {

        Observable<RoutesResponse> obs;
        obs = getAuthObservable()
                .flatMap(new Func1<AccessToken, Observable<RoutesResponse>>() {
                    @Override
                    public Observable<RoutesResponse> call(AccessToken accessToken) {
                        return mService.searchRoutes(
                                page,
                                searchText,
                                "v2"
                        );
                    }
                });
        return obs.onErrorResumeNext(new ApiError<RoutesResponse>(obs)).subscribeOn(VRSchedulers.network());
    }

    /**
     * A null id gives an empty observable that completes without a value; otherwise the cache,
     * according to cacheMode, serves the entry under the bare id or calls getFromNetwork.
     */
    public Observable<RouteInfo> getRoute(final String serverId, CacheService.CacheMode cacheMode) {
        if (serverId == null) {
            return Observable.empty();
        }
        return routeInfoCache.handle(
                cacheMode,
                serverId,
                CacheService.getCacheTime(
                        300L,
                        3600L,
                        604800L,
                        0L
                ),
                new CacheService.CacheHandler<RouteInfo>() {
                    @Override
                    public Observable<RouteInfo> getFromNetwork() {
                        // Requests the route without points, in the locale string from
                        // getLocaleWithUnderscore.
                        return mService.getRoute(serverId, false, getLocaleWithUnderscore());
                    }
                }
        ).subscribeOn(VRSchedulers.network());
    }

    /**
     * Same flow as getRoute, but cached under "points-" + id so a response with points and the
     * lighter response never overwrite each other, and fetched through the long-timeout service.
     */
    public Observable<RouteInfo> getRouteWithPoints(final String serverId, CacheService.CacheMode cacheMode) {
        if (serverId == null) {
            return Observable.empty();
        }
        return routeInfoCache.handle(
                cacheMode,
                "points-" + serverId,
                CacheService.getCacheTime(
                        300L,
                        3600L,
                        604800L,
                        0L
                ),
                new CacheService.CacheHandler<RouteInfo>() {
                    @Override
                    public Observable<RouteInfo> getFromNetwork() {
                        return mServiceLongTimeout.getRoute(serverId, true, getLocaleWithUnderscore());
                    }
                }
        ).subscribeOn(VRSchedulers.network());
    }

    /**
     * Fetches the user's own copy of the route from the /my path and caches it under "my-" + id.
     */
    public Observable<RouteInfo> getMyRoute(final String serverId, CacheService.CacheMode cacheMode) {
        if (serverId == null) {
            return Observable.empty();
        }
        return routeInfoCache.handle(
                cacheMode,
                "my-" + serverId,
                CacheService.getCacheTime(
                        300L,
                        3600L,
                        604800L,
                        0L
                ),
                new CacheService.CacheHandler<RouteInfo>() {
                    @Override
                    public Observable<RouteInfo> getFromNetwork() {
                        return mService.getMyRoute(serverId);
                    }

                    // Replaces the cache's decision on stored errors: a cached error is accepted
                    // only while ts is below 21600000.
                    @Override
                    public boolean acceptCachedError(String error, long ts) {
                        return ts < 21600000L;
                    }
                }
        ).subscribeOn(VRSchedulers.network());
    }

    /**
     * Drops the plain and "my-" route entries, the user's review entry and the first ten review
     * pages, then removes the review held by RoutesLocalService.
     */
    public void invalidateRouteCache(String routeServerId) {
        routeInfoCache.invalidate("my-" + routeServerId, false);
        routeInfoCache.invalidate(routeServerId, false);
        mMyRouteReviewCache.invalidate("my-review-" + routeServerId, true);
        // Keys follow getRouteRatings, e.g. route 42 page 3 is "review_423"; pages from 10 upward
        // are not cleared here.
        for (int i = 0; i < 10; i++) {
            mRouteReviewCache.invalidate("review_" + routeServerId + i, true);
        }
        RoutesLocalService.getInstance().deleteReview(routeServerId);
    }

    /**
     * Rating without review text; delegates with a null review.
     */
    public Observable<CreatedRouteReview> rate(final String routeId, final int rating) {
        return rate(routeId, rating, null);
    }

    public Observable<CreatedRouteReview> rate(final String routeId, final int rating, final String review) {
        Observable<CreatedRouteReview> obs = getAuthObservable()
                .flatMap(new Func1<AccessToken, Observable<CreatedRouteReview>>() {
                    @Override
                    public Observable<CreatedRouteReview> call(AccessToken accessToken) {
                        // The review text travels as a text/plain multipart part.
                        RequestBody body = getBody(review, "text/plain");

                        return mService.rate(routeId, routeId, rating, body);
                    }
                })
                .map(new Func1<CreatedRouteReview, CreatedRouteReview>() {
                    // A reply whose review has an id counts as created and clears this route's
                    // caches, so the next reads fetch the new rating; a null reply or one without
                    // an id leaves the caches untouched.
                    @Override
                    public CreatedRouteReview call(CreatedRouteReview CreatedRouteReview) {
                        if (CreatedRouteReview != null && CreatedRouteReview.getId() != null) {
                            invalidateRouteCache(routeId);
                        }
                        return CreatedRouteReview;
                    }
                });

        // Subscription, including the token fetch, starts on the network scheduler; errors then go
        // to ApiError along with the original chain.
        return obs.subscribeOn(VRSchedulers.network())
                .onErrorResumeNext(new ApiError<CreatedRouteReview>(obs));
    }

    /**
     * Authenticated fetch of the 3D view data for a route, with no caching.
     */
    public Observable<ViewIn3D> getViewIn3D(final String route_id) {
        Observable<ViewIn3D> obs = getAuthObservable()
                .flatMap(new Func1<AccessToken, Observable<ViewIn3D>>() {
                    @Override
                    public Observable<ViewIn3D> call(AccessToken accessToken) {
                        return mService.getViewIn3D(route_id);
                    }
                });
        return obs.subscribeOn(VRSchedulers.network())
                .onErrorResumeNext(new ApiError<ViewIn3D>(obs));
    }

    /**
     * Cached under "my-review-" + id, the same key invalidateRouteCache clears; the cache time
     * passed is 0 rather than a getCacheTime value.
     */
    public Observable<RouteReview> getMyReview(final String id, CacheService.CacheMode cacheMode) {

        return mMyRouteReviewCache.handle(
                cacheMode,
                "my-review-" + id,
                0,
                new CacheService.CacheHandler<RouteReview>() {
                    @Override
                    public Observable<RouteReview> getFromNetwork() {
                        return mService.getMyRouteReview(id);
                    }

                    @Override
                    public boolean acceptCachedError(String error, long ts) {
                        return ts < 21600000L;
                    }
                }
        ).subscribeOn(VRSchedulers.network());
    }

     /**
      * Reads only from the cache. The CACHE_ONLY mode is paired with a network fallback that
      * returns a constant false, a null value maps to false and any error becomes false, so
      * callers receive false instead of null or an error.
      */
     public Observable<Boolean> isRouteAlreadyRated(String routeId) {
        return getRouteRateCache().handle(
                CacheService.CacheMode.CACHE_ONLY,
                "r-" + routeId,
                0,
                new CacheService.CacheHandler<Boolean>() {
                    @Override
                    public Observable<Boolean> getFromNetwork() {
                        return Observable.just(false);
                    }
                }
        ).map(new Func1<Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean aBoolean) {
                return aBoolean == null ? false : aBoolean;
            }
        }).onErrorReturn(new Func1<Throwable, Boolean>() {
            @Override
            public Boolean call(Throwable throwable) {
                return false;
            }
        });
    }

    /**
     * Creates the rating cache on the first call and reuses it afterwards.
     */
    private CacheService<Boolean> getRouteRateCache() {
        if (routeRateCache == null) {
            routeRateCache = new CacheService<>("service", "routerate", RoutesService.this);
        }
        return routeRateCache;
    }

    /**
     * Each page of reviews is its own cache entry under "review_" + id + page; unlike the route
     * fetches, this chain sets no scheduler of its own.
     */
    public Observable<RouteReviews> getRouteRatings(final String id, final int page, CacheService.CacheMode cacheMode) {
        return mRouteReviewCache.handle(
                cacheMode,
                "review_" + id + page,
                CacheService.getCacheTime(
                        300L,
                        3600L,
                        604800L,
                        0L
                ),
                new CacheService.CacheHandler<RouteReviews>() {
                    @Override
                    public Observable<RouteReviews> getFromNetwork() {
                        return mService.getRouteRatings(id, page);
                    }
                }
        );
    }

    /**
     * Records a view of the route; a null id gives an empty observable and sends nothing.
     */
    public Observable<Void> postRouteViews(final String routeServerId) {
        if (routeServerId == null) {
            return Observable.empty();
        }
        
        Observable<Void> obs;

        obs = getAuthObservable()
                .flatMap(new Func1<AccessToken, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(AccessToken accessToken) {
                        return mService.postRouteViews(routeServerId);
                    }
                });
        return obs.onErrorResumeNext(new ApiError<>(obs)).subscribeOn(VRSchedulers.network());
    }
}
