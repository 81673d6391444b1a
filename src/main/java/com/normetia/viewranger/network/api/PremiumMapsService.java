/*
 * Fetches the user's premium map list and the tile listing for a country and scale. Each request
 * goes through its own CacheService, which receives a cache mode, a key, a flag value and a
 * handler whose getFromNetwork performs the Retrofit call. The map list is keyed per user, while
 * tile requests always use network-only mode.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.VRMD5;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.network.api.models.maps.PremiumTilesApiModel;
import com.normetia.viewranger.settings.AppSettings;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public class PremiumMapsService extends AuthenticatedService {
    private static PremiumMapsService sService;
    /**
     * Both caches are in the "service" group under different names, and each is given this service
     * as its owner.
     */
    private CacheService<PremiumMapApiModel> mMapCache = new CacheService<PremiumMapApiModel>("service", "premmaps", this);
    private CacheService<PremiumTilesApiModel> mMapTilesCache = new CacheService<PremiumTilesApiModel>("service", "premtiles", this);

    private Retrofit mAdapter;
    private IPremiumMapsService mService;

    public static PremiumMapsService getService() {
        if (sService == null) {
            sService = new PremiumMapsService();
        }
        return sService;
    }

    public PremiumMapsService() {
        super();
        mAdapter = createRestAdapterBuilder().build();
        mService = mAdapter.create(IPremiumMapsService.class);

    }

    public Observable<PremiumMapApiModel> getMyMaps(CacheService.CacheMode fromNetworkFirst) {
        // The cache key comes from the username rather than the username itself. It is the MD5
        // hash cut to 10 characters, or an empty string when hashing returns null. A non-null hash
        // shorter than 10 characters would make substring throw.
        String user = UserIdentity.getInstance().getUsername();
        user = VRMD5.getMD5ignoringErrors(user);
        user = user == null ? "" : user.substring(0, 10);
        // The premium map list update flag from AppSettings is passed with the key, so
        // CacheService can compare it against what it has stored.
        return mMapCache.handle(fromNetworkFirst, user, AppSettings.getInstance().getPremiumMapListUpdateFlag(), new CacheService.CacheHandler<PremiumMapApiModel>() {
            @Override
            public Observable<PremiumMapApiModel> getFromNetwork() {
                return mService.getMyMaps(getLocaleWithDash());
            }
        });
    }

    public Observable<PremiumTilesApiModel> getMyTiles(final int countryId, final int scale) {
        // Tiles always use NETWORK_ONLY with the constant key "-" and flag 0L. countryId and scale
        // therefore never form part of a cache key.
        return mMapTilesCache.handle(CacheService.CacheMode.NETWORK_ONLY, "-", 0L, new CacheService.CacheHandler<PremiumTilesApiModel>() {
            @Override
            public Observable<PremiumTilesApiModel> getFromNetwork() {
                return mService.getMyTiles(countryId, scale);
            }
        });
    }

    interface IPremiumMapsService {
        @GET("/my-maps")
        Observable<PremiumMapApiModel> getMyMaps(@Query("locale") String locale);

        @GET("/my-tiles")
        Observable<PremiumTilesApiModel> getMyTiles(@Query("country") Integer countryId, @Query("scale") Integer scale);
    }
}
