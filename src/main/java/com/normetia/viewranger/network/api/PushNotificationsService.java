/*
 * Registers the device's push token, reads and changes per-handset notification settings, and
 * reports push analytics events. Every public method waits for getAuthObservable, then calls the
 * Retrofit proxy. Each one subscribes on VRSchedulers.network() and hands errors to ApiError. The
 * POST endpoints send multipart form fields, while reading settings sends the handset id and a
 * fixed version as query parameters.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.network.api.models.PushTokenModel;
import com.normetia.viewranger.network.api.models.settings.NotificationModel;
import com.normetia.viewranger.network.api.models.settings.SettingResponse;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.util.ArrayList;

import okhttp3.MultipartBody;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import rx.Observable;
import rx.functions.Func1;

public class PushNotificationsService extends AuthenticatedService {

    private Retrofit mAdapter;
    private IPushNotificationsService mService;

    private static PushNotificationsService sService;

    /**
     * This is a lazy singleton. The shared instance is created on the first call and returned on
     * every later one.
     */
    public static PushNotificationsService getInstance() {
        if (sService == null)
            sService = new PushNotificationsService();
        return sService;
    }

    public PushNotificationsService() {
        super();
        mAdapter = createRestAdapterBuilder().build();
        mService = mAdapter.create(IPushNotificationsService.class);
    }

    public Observable<PushTokenModel> registerToken(final String handsetId, final String token) {
        Observable<PushTokenModel> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<PushTokenModel>>() {
            @Override
            public Observable<PushTokenModel> call(AccessToken accessToken) {
                // These parts are built inside call, so getLocaleWithUnderscore is read when the
                // auth step emits, not when registerToken is invoked. The appstore field is always
                // sent as the string "3".
                MultipartBody.Part tokenMP = MultipartBody.Part.createFormData("token", token);
                MultipartBody.Part localeMP = MultipartBody.Part.createFormData("locale", getLocaleWithUnderscore());
                MultipartBody.Part handsetIdMP = MultipartBody.Part.createFormData("handsetId", handsetId);
                MultipartBody.Part appstoreMP = MultipartBody.Part.createFormData("appstore", "3");
                // The argument order of token, handsetId, locale then appstore follows the
                // interface signature. Each part carries its own field name, so the order of
                // construction above has no effect on the names.
                return mService.getToken(tokenMP, handsetIdMP, localeMP, appstoreMP);
            }
        });
        // subscribeOn moves the subscription, including the auth step and the request start, onto
        // the network scheduler. ApiError is given the chain without that scheduler applied.
        return observable.subscribeOn(VRSchedulers.network()).onErrorResumeNext(new ApiError(observable));
    }

    public Observable<ArrayList<NotificationModel>> getSettings(final String handsetId) {
        Observable<ArrayList<NotificationModel>> observable = getAuthObservable()
                                                                      .flatMap(new Func1<AccessToken, Observable<EmbeddedResponse>>() {
                                                                          @Override
                                                                          public Observable<EmbeddedResponse> call(AccessToken accessToken) {
                                                                              // The v query parameter is always "2" for this read,
                                                                              // while registerToken sends appstore "3".
                                                                              return mService.getSettings(handsetId, "2");
                                                                          }
                                                                      })
                                                                      .map(new Func1<EmbeddedResponse, ArrayList<NotificationModel>>() {
                                                                          @Override
                                                                          public ArrayList<NotificationModel> call(EmbeddedResponse embeddedResponse) {
                                                                              // Callers receive only the notifications list taken
                                                                              // from the embedded response, not the whole
                                                                              // response.
                                                                              return embeddedResponse.getNotifications();
                                                                          }
                                                                      });
        return observable.subscribeOn(VRSchedulers.network()).onErrorResumeNext(new ApiError(observable));
    }

    public Observable<SettingResponse> setSetting(final String handsetId, String key, boolean value) {
        // Unlike registerToken, these parts are built when setSetting is called and are reused on
        // every subscription. The key becomes the form field name and the boolean its text. For
        // example, key "k" with value false sends field k=false.
        final MultipartBody.Part keyPart = MultipartBody.Part.createFormData(key, "" + value);
        final MultipartBody.Part handsetIdPart = MultipartBody.Part.createFormData("handsetId", handsetId);
        Observable<SettingResponse> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<SettingResponse>>() {
            @Override
            public Observable<SettingResponse> call(AccessToken accessToken) {
                return mService.setSettings(handsetIdPart, keyPart);
            }
        });
        return observable.subscribeOn(VRSchedulers.network()).onErrorResumeNext(new ApiError(observable));
    }

    public Observable<Void> pushAnalyticsEvent(final String trackingId, final String token, final String action) {
        // The token again only orders the request after authentication. The three form fields are
        // built when it emits.
        Observable<Void> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<Void>>() {
            @Override
            public Observable<Void> call(AccessToken accessToken) {
                MultipartBody.Part trackingIdMP = MultipartBody.Part.createFormData("vrTrackingId", trackingId);
                MultipartBody.Part tokenMP = MultipartBody.Part.createFormData("token", token);
                MultipartBody.Part actionMP = MultipartBody.Part.createFormData("action", action);
                return mService.pushTracking(trackingIdMP, tokenMP, actionMP);
            }
        });
        return observable.subscribeOn(VRSchedulers.network()).onErrorResumeNext(new ApiError(observable));
    }

    interface IPushNotificationsService {

        @Multipart
        @POST("/app-token")
        Observable<PushTokenModel> getToken(@Part MultipartBody.Part tokenPart, @Part MultipartBody.Part handsetIdPart,
                @Part MultipartBody.Part localePart, @Part MultipartBody.Part appStorePart);

        @Multipart
        @POST("/push-tracking")
        Observable<Void> pushTracking(@Part MultipartBody.Part trackingIdPart, @Part MultipartBody.Part tokenPart, @Part MultipartBody.Part actionPart);

        /**
         * The same /notifications path is read with GET using query parameters and written with
         * POST using form parts.
         */
        @GET("/notifications")
        Observable<EmbeddedResponse> getSettings(@Query("handsetId") String handsetId, @Query("v") String version);

        @Multipart
        @POST("/notifications")
        Observable<SettingResponse> setSettings(@Part MultipartBody.Part handsetIdPart, @Part MultipartBody.Part keyPart);
    }
}
