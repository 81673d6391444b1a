/*
 * Tells the server which saved online map areas to retain and reads back the list of areas to
 * watch. retainSOMRs turns (area id, retained time) pairs into a JSON array, sends it as the
 * multipart field "areas" after authentication, and reports errors through ApiError. The nested
 * static classes are the response shapes, and their public fields mirror the JSON keys.
 */
package com.normetia.viewranger.network.api;

import androidx.core.util.Pair;

import com.normetia.viewranger.network.api.auth.AccessToken;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import rx.Observable;
import rx.functions.Func1;

public class RetainSOMRService extends AuthenticatedService {

    private Retrofit mAdapter;
    private IRetainSOMRService mService;

    private static RetainSOMRService sService;

    /**
     * This is a lazy singleton. Because the constructor is private, getInstance is the only way to
     * obtain the service.
     */
    public static RetainSOMRService getInstance() {
        if (sService == null)
            sService = new RetainSOMRService();
        return sService;
    }

    private RetainSOMRService() {
        super();
        mAdapter = createRestAdapterBuilder().build();
        mService = mAdapter.create(IRetainSOMRService.class);
    }

    public Observable<RetainSOMRApiModel> getListOfSOMRsToWatch() {
        Observable<RetainSOMRApiModel> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<RetainSOMRApiModel>>() {
            @Override
            public Observable<RetainSOMRApiModel> call(AccessToken accessToken) {
                return mService.getListOfSOMRsToWatch();
            }
        });
        return observable.onErrorResumeNext(new ApiError(observable));
    }

    /**
     * Each pair is (area id, retained time in epoch milliseconds). For example, area 42 becomes
     * {"area_id":42,"retained":"..."}, where the time is formatted as date, 'T', time and a
     * numeric zone offset such as +0100 in the device's default time zone. Locale.UK fixes the
     * digits and pattern symbols. An empty collection still sends the array "[]".
     */
    public Observable<PostRetainSOMRApiModel> retainSOMRs(Collection<Pair<Long, Long>> places) {
        try {
            JSONArray arr = new JSONArray();
            for (Pair<Long, Long> placeID : places) {
                JSONObject obj = new JSONObject();
                obj.put("area_id", placeID.first);
                obj.put("retained", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK).format(new Date(placeID.second)));
                arr.put(obj);
            }
            String areas = arr.toString();
            // The JSON text is wrapped in a RequestBody with the media type "text/json" before the
            // auth chain is built, so every subscription sends the same body.
            final RequestBody body = getBody(areas, "text/json");
            // This request waits for getAuthObservable and has ApiError handling.
            Observable<PostRetainSOMRApiModel> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<PostRetainSOMRApiModel>>() {
                @Override
                public Observable<PostRetainSOMRApiModel> call(AccessToken accessToken) {
                    return mService.retainSOMR(body);
                }
            });
            return observable.onErrorResumeNext(new ApiError(observable));
        } catch (JSONException e) {
            // A JSONException from put is returned as an error observable rather than thrown, so
            // callers see it through onError just like network failures.
            return Observable.error(e);
        }
    }

    interface IRetainSOMRService {
        /**
         * Although the content is JSON, it travels as a single multipart form part named "areas".
         */
        @Multipart
        @POST("/retain-saved-online-maps")
        Observable<PostRetainSOMRApiModel> retainSOMR(@Part("areas") RequestBody json);

        @GET("/retain-saved-online-maps")
        Observable<RetainSOMRApiModel> getListOfSOMRsToWatch();
    }

    /**
     * This is the POST reply. success holds the Long values found under the response's "success"
     * key.
     */
    public static class PostRetainSOMRApiModel implements Serializable {
        public List<Long> success;
    }

    public static class RetainSOMRItemApiModel implements Serializable {
        public Long area_id;
    }

    /**
     * retain_saved_online_maps is the list nested under the response's _embedded object. Each
     * entry carries only an area_id.
     */
    public static class Embedded implements Serializable {
        public ArrayList<RetainSOMRItemApiModel> retain_saved_online_maps;

    }

    public static class RetainSOMRApiModel implements Serializable {
        public Embedded _embedded;
    }
}
