/*
 * Runs a place text search against /place-search and returns the list of places as an RxJava 1
 * observable. The request waits for getAuthObservable, and errors go through ApiError. The
 * EmbeddedResponse is then reduced to its places list, and subscription happens on
 * VRSchedulers.network().
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.network.api.models.PlacesSearchModel;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.util.ArrayList;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;
import rx.functions.Func1;

public class PlacesSearchService extends AuthenticatedService {
    private Retrofit mAdapter;
    /**
     * Static, so each constructor call replaces the proxy shared by every instance.
     */
    private static IPlacesSearchService mService;

    private static PlacesSearchService sInstance;

    public static PlacesSearchService getInstance() {
        if (sInstance == null) {
            sInstance = new PlacesSearchService();
        }
        return sInstance;
    }

    public PlacesSearchService() {
        this.mAdapter = this.createRestAdapterBuilder().build();

        mService = mAdapter.create(IPlacesSearchService.class);
    }


    interface IPlacesSearchService {
        @GET("/place-search")
        Observable<EmbeddedResponse> getPlaces(@Query("locale") String locale, @Query("country") String country, @Query("text") String text);
    }

    /**
     * locale, country and text go out unchanged as query parameters; Retrofit leaves any null one
     * out of the URL.
     */
    public Observable<ArrayList<PlacesSearchModel>> getPlaces(final String locale, final String country, final String text) {

        final Observable<EmbeddedResponse> authCall = getAuthObservable().flatMap(new Func1<AccessToken, Observable<EmbeddedResponse>>() {
            @Override
            public Observable<EmbeddedResponse> call(AccessToken accessToken) {
                return mService.getPlaces(locale, country, text);
            }
        });

        // ApiError wraps only the raw call. The map after it turns a null response into a null
        // list rather than an error.
        return authCall.onErrorResumeNext(new ApiError<>(authCall))
                .map(new Func1<EmbeddedResponse, ArrayList<PlacesSearchModel>>() {
                    @Override
                    public ArrayList<PlacesSearchModel> call(EmbeddedResponse embeddedResponse) {
                        if (embeddedResponse != null) {
                            return embeddedResponse.getPlacesList();
                        }
                        return null;
                    }
                })
                .subscribeOn(VRSchedulers.network());
    }

}
