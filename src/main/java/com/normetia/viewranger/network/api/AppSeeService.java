package com.normetia.viewranger.network.api;

import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;

import java.io.Serializable;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;
import rx.functions.Func1;

public class AppSeeService extends AuthenticatedService {

    /**
     * show is boxed so that a missing field stays null. Only a value of exactly 1 means the dialog
     * should be shown.
     */
    public static class AppSeeApiModel implements Serializable {
        public Integer show;
    }

    interface IAppSeeService {
        @GET("/appsee")
        Observable<AppSeeApiModel> getShouldShowConsentDialog(@Query("handsetId")String handsetId, @Query("appRuns")long appRuns);

        /**
         * Same endpoint with alwaysShow added; the caller passes 1 as intTrue.
         */
        @GET("/appsee")
        Observable<AppSeeApiModel> getShouldShowConsentDialogAlwaysDebug(@Query("handsetId")String handsetId, @Query("appRuns")long appRuns, @Query("alwaysShow")int intTrue);
    }

    private static AppSeeService sService;

    /**
     * Lazily creates one shared instance, so the REST adapter and the service proxy are built only
     * once.
     */
    public static AppSeeService getInstance() {
        if (sService == null) {
            sService = new AppSeeService();
        }
        return sService;
    }

    private Retrofit mAdapter;
    private IAppSeeService mService;

    private AppSeeService() {
        mAdapter = createRestAdapterBuilder().build();
        mService = mAdapter.create(IAppSeeService.class);
    }

    public Observable<Boolean> getShouldShowAppSeeConsentDialog(boolean debugForceTrue) {

        Observable<Boolean> observable = getAuthObservable()
        .flatMap(new Func1<AccessToken, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call(AccessToken accessToken) {

                return DeviceIdUtils.getOrGenerateDeviceId()
                        .flatMap(new Func1<String, Observable<Boolean>>() {
                            @Override
                            public Observable<Boolean> call(String deviceId) {

                                // Without a device id the backend is never asked and the answer is
                                // false.
                                if (deviceId == null) {
                                    return Observable.just(false);
                                }

                                Observable<AppSeeApiModel> observableApiModel =
                                        debugForceTrue ? mService.getShouldShowConsentDialogAlwaysDebug(deviceId, AppSettings.getInstance().getTimesAppRun(), 1) : mService.getShouldShowConsentDialog(deviceId, AppSettings.getInstance().getTimesAppRun());

                                Observable<Boolean> boolObservable = observableApiModel.map(new Func1<AppSeeApiModel, Boolean>() {
                                    @Override
                                    public Boolean call(AppSeeApiModel model) {

                                        // A null body, a null show or any value other than 1 all
                                        // give false.
                                        return model != null && model.show != null ?
                                            model.show == 1 : false;

                                    }
                                });

                                return boolObservable;
                            }
                        });
            }

        });

        // Failures from the token, device id or request steps go to ApiError, which is handed the
        // original observable.
        return observable.onErrorResumeNext(new ApiError<Boolean>(observable));
    }
}
