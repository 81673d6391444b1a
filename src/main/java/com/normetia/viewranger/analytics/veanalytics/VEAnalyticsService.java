/*
 * Turns a session into a one-element JSON array and posts it as the "trackingData" part of a
 * multipart request to /app-tracking, returning an Observable of a status code. The Retrofit
 * service is built once per instance, and the shared instance is created lazily. A successful body
 * gives 1, an unsuccessful body or most errors give 0, and an HTTP 500 failure gives 500. The
 * request runs on the network scheduler.
 */
package com.normetia.viewranger.analytics.veanalytics;

import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.BaseService;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.text.SimpleDateFormat;
import java.util.Locale;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import rx.Observable;
import rx.functions.Func1;

public class VEAnalyticsService extends BaseService {

    private static VEAnalyticsService sCustomAnalyticsService;
    private Retrofit mAdapter;
    private IVEAnalyticsService mService;

    public static VEAnalyticsService getService() {
        if(sCustomAnalyticsService == null) {
            sCustomAnalyticsService = new VEAnalyticsService();
        }
        return sCustomAnalyticsService;
    }

    public VEAnalyticsService() {
        mAdapter = createRestAdapterBuilder()
                .build();

        // Retrofit generates the implementation of IVEAnalyticsService from its annotations.
        mService = mAdapter.create(IVEAnalyticsService.class);
    }

    public Observable<Integer> postSession(VEAnalyticsSession session)  {
        String jsonString = getJsonString(session);
        return postSession(jsonString);
    }

    private String getJsonString(VEAnalyticsSession session) {
        try {
            JSONArray jsonArray;
            JSONObject jsonObject;

            jsonArray = new JSONArray();
            jsonObject = new JSONObject();

            // HandsetID and UserID are read at send time, not when the session was recorded.
            jsonObject.put("SessionID",session.sessionID);
            jsonObject.put("HandsetID", DeviceIdUtils.getDeviceId());
            jsonObject.put("UserID", UserIdentity.getInstance().getUsername());

            // Formats millisecond timestamps as local time in the device's default time zone; the
            // US locale keeps the digits ASCII.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.US);
            jsonObject.put("SessionStartTime", format.format(session.sessionStartTime));
            jsonObject.put("SessionEndTime", format.format(session.sessionEndTime));

            // Converts milliseconds to whole seconds by integer division; for example, 90500
            // becomes 90.
            jsonObject.put("ActiveDuration", session.activeDuration / 1000);
            jsonObject.put("SkylineEntries", session.skylineEntries);
            jsonObject.put("PhotosTaken", session.photosTaken);
            jsonObject.put("FBShareCount", session.fBShareCount);
            jsonObject.put("TwitterShareCount", session.twitterShareCount);
            jsonObject.put("OtherShareCount", session.otherShareCount);
            jsonObject.put("NavigationType", session.navigationType);
            // JSONObject.put drops the key when the value is null, so a missing route, navigation
            // type or signupSuccess is left out instead of being sent as null.
            jsonObject.put("RouteFollowed", session.routeFollowed);

            jsonObject.put("SignupShown", session.signupShown);
            jsonObject.put("SignupSuccess", session.signupSuccess);
            jsonObject.put("SignupDismissed", session.signupDismissed);

            // The server receives an array even though it holds a single session.
            jsonArray = new JSONArray();
            jsonArray.put(jsonObject);

            return jsonArray.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when building the JSON fails.
        return null;
    }

    public Observable<Integer> postSession(String sessionData) {

        RequestBody body = getBody(sessionData, "text/json");

        return mService.postAnalyticsData(body)
                .map(new Func1<ApiResponse, Integer>() {
                    @Override
                    public Integer call(ApiResponse response) {
                        // ApiResponse is filled from the response body; if the success field is
                        // missing it stays false, which gives 0.
                        return response.success ? 1 : 0;
                    }
                })
                .onErrorReturn(new Func1<Throwable, Integer>() {
                    @Override
                    public Integer call(Throwable throwable) {
                        throwable.printStackTrace();
                        // Only an HTTP 500 passes its code through; network failures and other
                        // statuses return 0.
                        if(throwable instanceof HttpException) {
                            Response response = ((HttpException) throwable).response();
                            if(response != null && response.code() == 500) {
                                return response.code();
                            }
                        }
                        return 0;
                    }
                })
                .subscribeOn(VRSchedulers.network());
    }

    /**
     * Holds the success flag read from the response body.
     */
    private static class ApiResponse {
        boolean success;
    }

    interface IVEAnalyticsService {

        @Multipart
        @POST("/app-tracking")
        Observable<ApiResponse> postAnalyticsData(@Part("trackingData") RequestBody trackingData);
        
    }

}
