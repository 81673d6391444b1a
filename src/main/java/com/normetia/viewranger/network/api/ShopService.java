/*
 * Fetches shop pages (homepage, credits page, folder pages and search results) from the server as
 * ShopApiModel observables. Each public method waits on the inherited auth observable, then builds
 * a request through the IShopService Retrofit proxy. Every request carries the app-store flag, the
 * device id and two optional positions: the centre of the current map view and the recent GPS fix.
 * Each position is read when the request is built, not when the method is called. Errors go to
 * ApiError, and subscription runs on VRSchedulers.network().
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.network.api.models.shop.ShopApiModel;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;
import rx.functions.Func1;

public class ShopService extends AuthenticatedService {

    /**
     * Filled lazily by getInstance and reused after that. The constructor is public, so callers
     * can still create separate instances.
     */
    private static ShopService sInstance;
    private Retrofit mAdapter;
    private IShopService mService;

    public static ShopService getInstance() {
        if (sInstance == null) {
            sInstance = new ShopService();
        }
        return sInstance;
    }

    /**
     * The adapter comes from the inherited builder and the proxy is created from it, so mService
     * is ready before any request method runs.
     */
    public ShopService() {
        mAdapter = createRestAdapterBuilder().build();
        mService = mAdapter.create(IShopService.class);
    }

    public Observable<ShopApiModel> getHomepage() {
        // The request is built once for each token the auth observable emits. The token value
        // itself is not read here.
        Observable<ShopApiModel> obs = getAuthObservable().flatMap(new Func1<AccessToken, Observable<ShopApiModel>>() {
            @Override
            public Observable<ShopApiModel> call(AccessToken accessToken) {
                // Both positions are read inside call(), so they reflect the map and GPS state
                // when the auth observable emits, not when getHomepage was called.
                VRCoordinate mapCenter = getMapCenter();
                VRCoordinate userPos = getUserPos();
                // A null Double makes Retrofit leave out that query parameter. With no map view
                // open, mapCenterLat and mapCenterLng are simply absent from the URL.
                return mService.getHomepage(
                        VRConfigure.getAppStoreFlag(),
                        DeviceIdUtils.getDeviceId(),
                        mapCenter != null ? mapCenter.getLatitude() : null,
                        mapCenter != null ? mapCenter.getLongitude() : null,
                        userPos != null ? userPos.getLatitude() : null,
                        userPos != null ? userPos.getLongitude() : null
                );
            }
        });
        // ApiError receives the un-wrapped observable obs as well as the error. Subscription, and
        // so the whole auth-then-request chain, starts on the VRSchedulers.network() scheduler.
        return obs.onErrorResumeNext(new ApiError(obs)).subscribeOn(VRSchedulers.network());
    }

    public Observable<ShopApiModel> getCreditsPage(final String routeId, final float creditUsed, final float creditPerTile) {
        Observable<ShopApiModel> obs = getAuthObservable().flatMap(new Func1<AccessToken, Observable<ShopApiModel>>() {
            @Override
            public Observable<ShopApiModel> call(AccessToken accessToken) {
                VRCoordinate mapCenter = getMapCenter();
                VRCoordinate userPos = getUserPos();
                // The credit parameters are sent only when both values are strictly positive. For
                // example, creditUsed 2.5 with creditPerTile 0 picks the shorter overload, so
                // neither creditused nor creditpertile appears in the query. Both floats are
                // autoboxed to Float for the longer overload.
                return (creditUsed > 0 && creditPerTile > 0) ? mService.getCreditsPage(
                        VRConfigure.getAppStoreFlag(),
                        DeviceIdUtils.getDeviceId(),
                        mapCenter != null ? mapCenter.getLatitude() : null,
                        mapCenter != null ? mapCenter.getLongitude() : null,
                        userPos != null ? userPos.getLatitude() : null,
                        userPos != null ? userPos.getLongitude() : null,
                        routeId,
                        creditUsed,
                        creditPerTile
                ) : mService.getCreditsPage(
                        VRConfigure.getAppStoreFlag(),
                        DeviceIdUtils.getDeviceId(),
                        mapCenter != null ? mapCenter.getLatitude() : null,
                        mapCenter != null ? mapCenter.getLongitude() : null,
                        userPos != null ? userPos.getLatitude() : null,
                        userPos != null ? userPos.getLongitude() : null,
                        routeId
                );
            }
        });
        return obs.onErrorResumeNext(new ApiError(obs)).subscribeOn(VRSchedulers.network());
    }

    /**
     * Get a page by id. A page in this context means a folder with child elements.
     * @param id Id of the page/folder
     */
    public Observable<ShopApiModel> getPage(final int id) {
        Observable<ShopApiModel> obs = getAuthObservable().flatMap(new Func1<AccessToken, Observable<ShopApiModel>>() {
            @Override
            public Observable<ShopApiModel> call(AccessToken accessToken) {
                VRCoordinate mapCenter = getMapCenter();
                VRCoordinate userPos = getUserPos();
                // The folder id goes into the URL path, /shop/folder/{id}; the location parameters
                // follow the same null-omission rule as the other pages.
                return mService.getPage(
                        id,
                        VRConfigure.getAppStoreFlag(),
                        DeviceIdUtils.getDeviceId(),
                        mapCenter != null ? mapCenter.getLatitude() : null,
                        mapCenter != null ? mapCenter.getLongitude() : null,
                        userPos != null ? userPos.getLatitude() : null,
                        userPos != null ? userPos.getLongitude() : null
                );
            }
        });
        return obs.onErrorResumeNext(new ApiError(obs)).subscribeOn(VRSchedulers.network());
    }

    public Observable<ShopApiModel> search(final String searchTerm) {
        Observable<ShopApiModel> obs = getAuthObservable().flatMap(new Func1<AccessToken, Observable<ShopApiModel>>() {
            @Override
            public Observable<ShopApiModel> call(AccessToken accessToken) {
                VRCoordinate mapCenter = getMapCenter();
                VRCoordinate userPos = getUserPos();
                // Surrounding whitespace is trimmed before sending. A null searchTerm throws a
                // NullPointerException here, inside the chain, so it surfaces through the
                // onErrorResumeNext handler rather than at the call site.
                return mService.search(
                        searchTerm.trim(),
                        VRConfigure.getAppStoreFlag(),
                        DeviceIdUtils.getDeviceId(),
                        mapCenter != null ? mapCenter.getLatitude() : null,
                        mapCenter != null ? mapCenter.getLongitude() : null,
                        userPos != null ? userPos.getLatitude() : null,
                        userPos != null ? userPos.getLongitude() : null
                );
            }
        });
        return obs.onErrorResumeNext(new ApiError(obs)).subscribeOn(VRSchedulers.network());
    }

    /**
     * Returns null when VRMapView.getVRMapView() has no view to return, which drops the map-centre
     * parameters from every request.
     */
    private VRCoordinate getMapCenter() {
        VRMapView vrmap = VRMapView.getVRMapView();
        if (vrmap != null) {
            return vrmap.getCenterCoordinate();
        }
        return null;
    }

    private VRCoordinate getUserPos() {
        // The result may be null, and every caller null-checks it before reading latitude or
        // longitude.
        return VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentCoordinate(60000L);
    }

    /**
     * Retrofit request definitions. getHomepage and search share the /shop endpoint; search
     * differs only by the extra search query parameter.
     */
    interface IShopService {

        @GET("/shop")
        Observable<ShopApiModel> getHomepage(@Query("appstore") int appStoreFlag, @Query("imei") String deviceId, @Query("mapCenterLat") Double mapCenterLat, @Query("mapCenterLng") Double mapCenterLng, @Query("userLat") Double userLat, @Query("userLng") Double userLng);

        @GET("/shop")
        Observable<ShopApiModel> search(@Query("search") String searchTerm, @Query("appstore") int appStoreFlag, @Query("imei") String deviceId, @Query("mapCenterLat") Double mapCenterLat, @Query("mapCenterLng") Double mapCenterLng, @Query("userLat") Double userLat, @Query("userLng") Double userLng);

        @GET("/shop/folder/{id}")
        Observable<ShopApiModel> getPage(@Path("id") int id, @Query("appstore") int appStoreFlag, @Query("imei") String deviceId, @Query("mapCenterLat") Double mapCenterLat, @Query("mapCenterLng") Double mapCenterLng, @Query("userLat") Double userLat, @Query("userLng") Double userLng);

        @GET("/shop/credits")
        Observable<ShopApiModel> getCreditsPage(@Query("appstore") int appStoreFlag, @Query("imei") String deviceId, @Query("mapCenterLat") Double mapCenterLat, @Query("mapCenterLng") Double mapCenterLng, @Query("userLat") Double userLat, @Query("userLng") Double userLng, @Query("routeId") String routeId);

        /**
         * Overload chosen by getCreditsPage when both credit values are positive; it adds
         * creditused and creditpertile to the seven parameters of the shorter form.
         */
        @GET("/shop/credits")
        Observable<ShopApiModel> getCreditsPage(@Query("appstore") int appStoreFlag, @Query("imei") String deviceId, @Query("mapCenterLat") Double mapCenterLat, @Query("mapCenterLng") Double mapCenterLng, @Query("userLat") Double userLat, @Query("userLng") Double userLng, @Query("routeId") String routeId, @Query("creditused") Float creditUsed, @Query("creditpertile") Float creditPerTile);
    }

}
