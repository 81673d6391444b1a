/*
 * Fetches the promotional panel for an action code and a map bounding box. The endpoint needs no
 * authentication. When a user is logged in, though, the request is chained after
 * getAuthObservable(false), and errors are then routed through ApiError. Logged-out callers
 * receive the bare Retrofit observable with no ApiError handling.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;
import rx.functions.Func1;

public class PromoPanelService extends AuthenticatedService {

    private Retrofit mAdapter;
    private IPromoPanelService mService;

    private static PromoPanelService sService;

    public static PromoPanelService getService() {
        if (sService == null) {
            sService = new PromoPanelService();
        }
        return sService;
    }

    public PromoPanelService() {
        super();
        mAdapter = createRestAdapterBuilder().build();
        mService = mAdapter.create(IPromoPanelService.class);

    }

    public Observable<EmbeddedResponse> getPromoPanel(final String promoCode, final VRCoordinateRect rect) {
        // The bounds map to query parameters as south to minLat, north to maxLat, west to minLng
        // and east to maxLng. rect must be non-null. The Retrofit observable only sends the
        // request when it is subscribed, so building it here does not start it.
        Observable<EmbeddedResponse> embeddedResponseObservable = mService.getPromoPanel(promoCode, VRConfigure.getAppStoreFlag(), rect.getSouthLatitude(), rect.getNorthLatitude(), rect.getWestLongitude(), rect.getEastLongitude());
        if (UserIdentity.getInstance().isUserLoggedIn()) {
            // A final copy is needed because the anonymous Func1 captures it, and
            // embeddedResponseObservable is reassigned below.
            final Observable<EmbeddedResponse> promoPanelObservable = embeddedResponseObservable;
            Observable<EmbeddedResponse> observable = getAuthObservable(false).flatMap(new Func1<AccessToken, Observable<EmbeddedResponse>>() {
                @Override
                public Observable<EmbeddedResponse> call(AccessToken token) {
                    // The token is ignored. Chaining here only makes the panel request wait until
                    // the auth step has emitted.
                    return promoPanelObservable;
                }
            });
            // Only the logged-in path is wrapped. ApiError receives the chain built before
            // onErrorResumeNext is added.
            embeddedResponseObservable = observable.onErrorResumeNext(new ApiError(observable));
        }
        return embeddedResponseObservable;
    }

    interface IPromoPanelService {

        //Authentication not needed for this API
        @GET("/promo-panel")
        Observable<EmbeddedResponse> getPromoPanel(@Query("action") String action, @Query("appstore") int appstore, @Query("minLat") Double minLat,
                @Query("maxLat") Double maxLat, @Query("minLng") Double minLng, @Query("maxLng") Double maxLng);

    }
}
