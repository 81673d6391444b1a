/*
 * Requests a sample map image description for a country from the web service, sending the device
 * locale as the region. A lazily created singleton builds its Retrofit interface through the
 * inherited createRestAdapterBuilder using the configured base URL. Failures are routed through
 * ApiError, and the call is subscribed on the network scheduler.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.api.models.MapImage;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public class MapsImageService extends AuthenticatedService {
	private Retrofit adapter;
	private IMapsImageService service;
	
	private static MapsImageService sService;

	public static MapsImageService getInstance() {
		if (sService == null)
			sService = new MapsImageService();

		return sService;
	}
	
	public MapsImageService() {
		adapter = createRestAdapterBuilder(VRConfigure.getWebServiceBaseUrl()).build();
		service = adapter.create(IMapsImageService.class);
	}

	/**
	 * Both values are sent as query parameters to the sample-image endpoint.
	 */
	interface IMapsImageService {
		@GET("mapSampleImage.php")
		Observable<MapImage> getMapImageUrl(@Query("country_id")Short countryId, @Query("region") String region);
	}

	/**
	 * If the locale cannot be read, region stays null. Retrofit then leaves that query parameter
	 * out, as it does for a null country_id.
	 */
	public Observable<MapImage> getMapImageUrl(Short countryId) {
		String region = null;
		try {
			region = VRApplication.getApp().getResources().getConfiguration().locale.toString();
		}
		catch (Exception e) {}

		// The same Retrofit observable is given to ApiError as well as used as the source.
		Observable<MapImage> observable = service.getMapImageUrl(countryId, region);

		// subscribeOn makes the HTTP request run on the network scheduler whatever thread
		// subscribes.
		return observable.onErrorResumeNext(new ApiError(observable)).subscribeOn(VRSchedulers.network());
	}
}
