/*
 * Builds a Retrofit client for the feature-settings endpoint and shares it through one lazily
 * created instance. getFeatureSetting sends the app-store flag from VRConfigure as the appstore
 * query parameter.
 */
package com.normetia.viewranger.network;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public class FeatureSettingService extends AuthenticatedService {
    
    private Retrofit mAdapter;
    private IFeatureSettingService mService;
    
    interface IFeatureSettingService {
        @GET("/feature-settings")
        Observable<EmbeddedResponse> getFeatureSetting(@Query("appstore") Integer appStoreFlag);
    }
    
    private static FeatureSettingService sService;
    
    public static FeatureSettingService getService() {
        if (sService == null) {
            sService = new FeatureSettingService();
        }
        return sService;
    }
    
    public FeatureSettingService() {
        mAdapter = createRestAdapterBuilder().build();
        // The adapter comes from the base class's builder, so the generated interface gets
        // whatever that builder configures.
        mService = mAdapter.create(IFeatureSettingService.class);
    }

    public Observable<EmbeddedResponse> getFeatureSetting() {
        // Nothing is sent until someone subscribes, and subscribeOn then runs the request on the
        // network scheduler.
        return mService.getFeatureSetting(VRConfigure.getAppStoreFlag()).subscribeOn(VRSchedulers.network());
    }
}
