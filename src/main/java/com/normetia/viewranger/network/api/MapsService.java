/*
 * Fetches the XML list of available online maps, authenticating first when needed, and keeps a
 * copy in a disk-backed CacheService under one fixed key. A dedicated OkHttp client adds version,
 * accept and, when a valid token exists, authorization headers to every call, and Retrofit reads
 * raw string bodies. getMapsXml passes the cache mode to the CacheService, which calls back into a
 * network handler. Any error marks the "maps" key in an ErrorCache so later calls return null at
 * once for a while. A null network result falls back to the cached copy except in NETWORK_ONLY and
 * CACHE_ONLY modes.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.OkHttpClientProvider;
import com.normetia.viewranger.network.compatibility.http.HttpAuth;
import com.normetia.viewranger.network.compatibility.http.HttpBaseService;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.ErrorCache;
import com.normetia.viewranger.utils.exceptions.ExposedException;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.URLEncoder;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class MapsService extends AuthenticatedService {
	private static MapsService sService;

	public static MapsService getInstance() {
		if (sService == null)
			sService = new MapsService();

		return sService;
	}
	
	/**
	 * Both overloads hit the same endpoint. The second adds forceCountry, and only the first is
	 * called in this class.
	 */
	interface IOnlineMapsService {
		@GET("getOptionsDetail.php")
		Observable<String> getAvailableMapsXML(@Query("os") String os, @Query("vsn") int version, @Query("tr") int trial, @Query("imei") String deviceId, @Query("appst") int appstore);

		@GET("getOptionsDetail.php")
		Observable<String> getAvailableMapsXML(@Query("os") String os, @Query("vsn") int version, @Query("tr") int trial, @Query("imei") String deviceId,  @Query("appst") int appstore, @Query("forceCountry") String language);
	}

	private IOnlineMapsService service;
	private Retrofit adapter;
	private CacheService<String> cache = null;
	private ErrorCache errorCache = new ErrorCache(40, true, 5000);

	public MapsService() {
		// Derives a new client from the shared one, so the interceptor below affects only this
		// service's requests.
		OkHttpClient.Builder httpClient = OkHttpClientProvider.getOkHttpClient().newBuilder();

		httpClient.addInterceptor(new Interceptor() {
			@Override
			public Response intercept(Chain chain) throws IOException {
				Request original = chain.request();

				// Request customization: Add version and Authorization header
				Request.Builder requestBuilder = original.newBuilder();
				requestBuilder.addHeader("User-Agent", "MapApp/" + VRConfigure.getVersion());
				requestBuilder.addHeader("Accept", "application/json");
				// The Authorization header is added only when the shared static token exists, is
				// not expired and has an access token. Otherwise the request goes out without it.
				if (MapsService.token != null && !MapsService.token.isExpired() && MapsService.token.accessToken != null)
					requestBuilder.addHeader("Authorization", MapsService.token.toHeader());

				Request request = requestBuilder.build();
				return chain.proceed(request);
			}
		});

		adapter = new Retrofit.Builder()
				.baseUrl(VRConfigure.getWebServiceBaseUrl())
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.addConverterFactory(new ToStringConverterFactory())
				.client(httpClient.build())
				.build();
		
		service = adapter.create(IOnlineMapsService.class);
	}

	public Observable<String> getMapsXml(final CacheService.CacheMode mode) {
		// After a recent failure, returns null without touching cache or network.
		if (errorCache.isError("maps")) {
			return Observable.just(null);
		}

		// With no external storage there is no cache, so nothing can be fetched or stored.
		if (this.getCache() == null)
			return Observable.just(null);

		// The device id is URL-encoded. If encoding throws it becomes null, and Retrofit then
		// leaves the imei parameter out.
		String imei = DeviceIdUtils.getDeviceId();
		if (imei != null) {
			try {
				imei = URLEncoder.encode(imei, "UTF-8");
			} catch (Exception e) {
				imei = null;
			}
		}

		final boolean demoMode = UserSettings.getInstance().getIsDemoMode();

		final int version = HttpBaseService.versionToUrlVersion(VRConfigure.getVersion());

		// Runs on the network scheduler because it may block. It emits TRUE when already
		// authenticated. Otherwise it attempts a blocking auth request, swallows the listed
		// exceptions, and in finally emits whether authentication now holds.
		final Observable<Boolean> authObservable = Observable.create(
				new Observable.OnSubscribe<Boolean>() {
					@Override
					public void call(Subscriber<? super Boolean> subscriber) {
						if (HttpAuth.getInstance().isAuthenticated())
							subscriber.onNext(Boolean.TRUE);
						else {
							boolean isAuth;
							try {
								HttpAuth.getInstance().doAuthRequestBlocking();
							}
							catch (IOException | InterruptedException | ExposedException e) {
							}
							catch (HttpBaseService.AuthException e) {
							}
							finally {
								isAuth = HttpAuth.getInstance().isAuthenticated();
								subscriber.onNext(isAuth ? Boolean.TRUE : Boolean.FALSE);
							}
						}
						subscriber.onCompleted();
					}
				})
				.subscribeOn(VRSchedulers.network());

		final String finalImei = imei;
		// The handler below is called by the CacheService when the mode and cache state need
		// network data.
		final Observable<String> networkConnection = getCache().handle(mode,"onlinemapscache2", CacheService.getCacheTime(
						10L
						, 3600L
						, 86400L
                        , 0L
						)
				, new CacheService.CacheHandler<String>() {
					@Override
					public Observable<String> getFromNetwork() {
						// if we know there have been recent errors, do not re-try the call
						if (errorCache.isError("maps")) {
                            return Observable.just(null);
						}
						return authObservable
								.flatMap(new Func1<Boolean, Observable<String>>() {
									@Override
									public Observable<String> call(Boolean isAuth) {
										// Without authentication no request is made and null is
										// emitted. The trial flag is 1 in demo mode and 0
										// otherwise.
										if (isAuth)
											return MapsService.this.service.getAvailableMapsXML("android", version, demoMode?1:0, finalImei, VRConfigure.getAppStoreFlag()).subscribeOn(VRSchedulers.network());
										else
											return Observable.just(null);
									}
								});
					}
				});

		return networkConnection
				.onErrorResumeNext(new Func1<Throwable, Observable<? extends String>>() {
					@Override
					public Observable<? extends String> call(Throwable throwable) {
						// Any error from the cache or network path marks "maps", so calls inside
						// the ErrorCache window stop at the first check, and the error becomes
						// null.
						errorCache.put("maps");
						return Observable.just(null);
					}
				})
				.flatMap(new Func1<String, Observable<? extends String>>() {
					@Override
					public Observable<String> call(String s) {
						if (s != null) {
							return Observable.just(s);
						}

						// based upon mode, we may not even want to consider using cache
						if (mode == CacheService.CacheMode.NETWORK_ONLY) {
							return Observable.just(null);
						}
						if (mode == CacheService.CacheMode.CACHE_ONLY) {
							return Observable.just(null);
						}

						return getCached();
					}
				})
				;
	}

	/**
	 * Emits nothing at all when there is no external storage, unlike getCached, which emits null.
	 */
	public Observable<Long> getOnlineMapsCacheTimestamp() {
		CacheService<String> cacheService = this.getCache();
		if (cacheService == null)
			return Observable.empty();
		return cacheService.getCacheTime("onlinemapscache2");
	}

	private Observable<String> getCached() {
        CacheService<String> cacheService = this.getCache();
        if (cacheService == null)
            return Observable.just(null);
		return cacheService
				.get("onlinemapscache2"
						, 0
						, true
				)
				.onErrorResumeNext(new Func1<Throwable, Observable<? extends String>>() {
					@Override
					public Observable<? extends String> call(Throwable throwable) {
						// A failed cache read also marks "maps", suppressing further attempts for
						// the ErrorCache window.
						errorCache.put("maps");
						return Observable.just(null);
					}
				});
	}
	
	public void clearCache() {
		CacheService<String> cache = getCache();
		if (cache != null)
			cache.invalidate("onlinemapscache2", false);
	}

	/**
	 * Stored under the external files directory plus "/service". While that directory is
	 * unavailable this returns null, and the field stays null so a later call can still create the
	 * cache.
	 */
	private CacheService<String> getCache() {
		if (cache == null){
            File externalFilesDir = VRApplication.getAppContext().getExternalFilesDir(null);
		    if(externalFilesDir == null) return null;

			cache = new CacheService<String>(
					externalFilesDir.getAbsolutePath() + "/service"
					, Integer.MAX_VALUE
					, "onlinemapscache"
					, this
			);
		}
		return cache;
	}

	// Converts plain string request and response bodies
	static class ToStringConverterFactory extends Converter.Factory {
		/**
		 * Handles only the String type. Returning null for other types lets Retrofit try the next
		 * converter factory, and String request bodies are sent as text/plain.
		 */
		private static final MediaType MEDIA_TYPE = MediaType.parse("text/plain");

		@Override
		public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
			if (String.class.equals(type)) {
				return new Converter<ResponseBody, String>() {
					@Override
					public String convert(ResponseBody value) throws IOException {
						return value.string();
					}
				};
			}
			return null;
		}

		@Override
		public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
			if (String.class.equals(type)) {
				return new Converter<String, RequestBody>() {
					@Override
					public RequestBody convert(String value) throws IOException {
						return RequestBody.create(MEDIA_TYPE, value);
					}
				};
			}
			return null;
		}
	}

}
