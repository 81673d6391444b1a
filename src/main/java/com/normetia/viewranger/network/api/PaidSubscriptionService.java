/*
 * Fetches paid map subscriptions from the API through a Retrofit interface built in the
 * constructor. Each public method waits for an access token from the base service, calls the
 * matching endpoint with the app store flag, and maps the embedded response to a list. The chain
 * runs on the network scheduler, and its errors are passed to ApiError together with the chain
 * itself.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.network.api.models.subscriptions.MySubscriptionModel;
import com.normetia.viewranger.network.api.models.subscriptions.SubscriptionModel;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.util.ArrayList;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;
import rx.functions.Func1;

/**
 * The paid map subscriptions: those offered for a country, and those the signed-in user holds.
 */
public class PaidSubscriptionService extends AuthenticatedService
{
    private Retrofit mAdapter;
    private IPaidSubscriptionService mService;

    private static PaidSubscriptionService sService;

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static PaidSubscriptionService getInstance()
    {
        if (sService == null)
        {
            sService = new PaidSubscriptionService();
        }

        return sService;
    }

    public PaidSubscriptionService()
    {
        // mService must be set before any fetch, since both public methods call it inside their
        // token callbacks.
        this.mAdapter = this.createRestAdapterBuilder().build();
        this.mService = this.mAdapter.create(IPaidSubscriptionService.class);
    }

    interface IPaidSubscriptionService
    {
        /**
         * Retrofit leaves out a null query parameter, so a null type sends no type field and all
         * kinds are returned.
         */
        @GET("/subscriptions")
        Observable<EmbeddedResponse> getSubscriptions(@Query("country") Integer country,
                                                      @Query("type") Integer type,
                                                      @Query("appstore") String appstore);

        @GET("/my/subscriptions")
        Observable<EmbeddedResponse> getMySubscriptions(@Query("appstore") String appstore);
    }

    /**
     * The subscriptions offered for the country; type (null for all) narrows the kinds offered.
     */
    public Observable<ArrayList<SubscriptionModel>> getSubscriptions(final Integer country, final Integer type)
    {
        Observable<ArrayList<SubscriptionModel>> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<EmbeddedResponse>>()
        {
            @Override
            public Observable<EmbeddedResponse> call(AccessToken accessToken)
            {
                // The token itself is not used here; waiting for it only delays the request until
                // authentication is done.
                return mService.getSubscriptions(country, type, "" + VRConfigure.getAppStoreFlag());
            }
        }).map(new Func1<EmbeddedResponse, ArrayList<SubscriptionModel>>()
        {
            @Override
            public ArrayList<SubscriptionModel> call(EmbeddedResponse embeddedResponse)
            {
                return embeddedResponse.getSubscriptions();
            }
        });
        // ApiError receives the chain without subscribeOn, while the returned chain subscribes on
        // the network scheduler.
        return observable.subscribeOn(VRSchedulers.network()).onErrorResumeNext(new ApiError<ArrayList<SubscriptionModel>>(observable));
    }

    /**
     * The subscriptions of the signed-in user, with their expiry.
     */
    public Observable<ArrayList<MySubscriptionModel>> getMySubscriptions()
    {
        // Unlike getSubscriptions, this passes true to getAuthObservable, because the endpoint is
        // for the signed-in user's own subscriptions.
        Observable<ArrayList<MySubscriptionModel>> observable = getAuthObservable(true).flatMap(new Func1<AccessToken, Observable<EmbeddedResponse>>()
        {
            @Override
            public Observable<EmbeddedResponse> call(AccessToken accessToken)
            {
                return mService.getMySubscriptions("" + VRConfigure.getAppStoreFlag());
            }
        }).map(new Func1<EmbeddedResponse, ArrayList<MySubscriptionModel>>()
        {
            @Override
            public ArrayList<MySubscriptionModel> call(EmbeddedResponse embeddedResponse)
            {
                return embeddedResponse.getMySubscriptions();
            }
        });
        return observable.subscribeOn(VRSchedulers.network()).onErrorResumeNext(new ApiError<ArrayList<MySubscriptionModel>>(observable));
    }
}
