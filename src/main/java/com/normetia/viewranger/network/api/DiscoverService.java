/*
 * Builds the discovery requests: a paged discover feed and, for a group, its route list and its
 * details, each against a Retrofit interface created once in the constructor. The discover call
 * waits for getAuthObservable to emit before it sends the request, then routes errors through
 * ApiError. The two group calls go through CacheService instances in CACHE_THEN_NETWORK mode,
 * keyed by strings derived from the arguments. The network request runs only when the cache
 * handler asks for it. Callers are expected to share one instance through getService.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.network.api.models.Group;
import com.normetia.viewranger.network.api.models.GroupDetails;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.google.gson.Gson;

import java.util.List;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;
import rx.functions.Func1;

public class DiscoverService extends AuthenticatedService
{
	/**
	 * Created lazily on the first getService call and reused after that.
	 */
	private static DiscoverService sService;

	public static DiscoverService getService()
	{
		if ( sService == null )
		{
			sService = new DiscoverService();
		}

		return sService;
	}

	interface IDiscoverService
	{
		@GET("/discover")
		Observable<EmbeddedResponse> discover(
			@Query ("page") int page,
			@Query("latitude") double latitude,
			@Query("longitude") double longitude,
			@Query("categories") String categories,
			@Query("locale") String locale,
			@Query("showAds") int showAds,
			@Query ("runCount") long runCount,
			@Query ("adDevice") String adDevice);

		@GET("/groups/{type}/{id}/routes")
		Observable<EmbeddedResponse> getGroupRoutes (@Path ("type") String groupType,
													 @Path ("id") String groupId,
													 @Query ("page") int pageNumber);

		@GET("/groups/{type}/{id}/{endpoint}")
		Observable<EmbeddedResponse> getGroupRoutes (@Path ("type") String groupType,
													 @Path ("endpoint") String endPoint,
													 @Path ("id") String groupId,
													 @Query ("page") int pageNumber,
													 @Query ("showAds") int showAds,
													 @Query ("runCount") long runCount,
													 @Query ("adDevice") String adDevice);

		@GET("/groups/{type}/{id}")
		Observable<GroupDetails> getGroupDetails (@Path ("type") String groupType,
												  @Path ("id") String groupId);
	}

	private Retrofit mAdapter;
	private IDiscoverService mService;
	/**
	 * Route pages and group details are kept in separate caches with their own names, so their
	 * keys never collide even when the key strings match.
	 */
	private CacheService<EmbeddedResponse> mEmbeddedResponseCache = new CacheService<>("service", "discoverembedded", this);
	private CacheService<GroupDetails> mGroupDetailsCache = new CacheService<>("service", "groupdetails", this);

	public DiscoverService()
	{
		mAdapter = createRestAdapterBuilder().build();
		mService = mAdapter.create (IDiscoverService.class);
	}

	public Observable<EmbeddedResponse> discover (final int page,
												  final double latitude,
												  final double longitude,
												  List<Integer> categoryIds,
												  final String locale,
												  final boolean showAds,
												  final long runCount,
												  final String adDevice)
	{
		final String fCatStr;
		// A null or empty list leaves categories null. A list such as [3, 7] is sent as the JSON
		// text "[3,7]" in one query parameter.
		if (categoryIds != null && categoryIds.size() > 0)
		{
			Gson gson = new Gson();
			fCatStr = gson.toJson (categoryIds);
		}
		else
		{
			fCatStr = null;
		}
		// The request is deferred until the auth observable emits. Each emitted token triggers one
		// discover call, and the token value is not passed to it.
		Observable obs = getAuthObservable ().flatMap (new Func1<AccessToken,Observable<?>>()
		{
			@Override 
			public Observable<?> call (AccessToken accessToken)
			{
				// The API takes showAds as an integer: true becomes 2 and false becomes 0.
				// getGroupRoutes repeats this mapping.
				int iShowAds = showAds ? 2 : 0;
				return mService.discover (page, latitude, longitude, fCatStr, locale, iShowAds, runCount, adDevice);
			}
		});
		// flatMap here yields an untyped Observable. The cast restores the EmbeddedResponse type,
		// and any other item would end the stream with an error.
		obs = obs.cast (EmbeddedResponse.class);
		return obs.subscribeOn (VRSchedulers.network ()).onErrorResumeNext (new ApiError<EmbeddedResponse> (obs));
	}

	public Observable<EmbeddedResponse> getGroupRoutes (final int page, final Group group, final boolean showAds, final long runCount, final String adDevice)
	{
		final String groupType;
		final String endPoint;
		if (group.isCurated ())
		{
			groupType = "curated";
			endPoint = "curated-routes";
		}
		else
		{
			groupType = "recommended";
			endPoint = "routes";
		}
		// The key combines page, group kind, group id and the showAds flag. For example, page 1, a
		// curated group with id 42 and ads shown give "1-curated-42true", so ad and non-ad pages
		// are cached apart.
		String cacheKey = page + "-" + groupType + "-" + group.getContent ().id + showAds;
		// getFromNetwork runs only when CacheService needs fresh data. Curated groups hit the
		// curated-routes endpoint and other groups hit routes.
		return mEmbeddedResponseCache.handle (CacheService.CacheMode.CACHE_THEN_NETWORK, cacheKey, CacheService.getCacheTime(14400L, 86400L, 604800L, 0L), new CacheService.CacheHandler<EmbeddedResponse> ()
		{
			@Override 
			public Observable<EmbeddedResponse> getFromNetwork ()
			{
				int iShowAds = showAds ? 2 : 0;
				return mService.getGroupRoutes (groupType, endPoint, group.getContent ().id, page, iShowAds, runCount, adDevice);
			}

			@Override 
			public boolean acceptCachedError (String errorStr, long elapsedTime)
			{
				// A cached error counts as the result only while elapsedTime is under 30000.
				// Beyond that, the handler lets the request be retried.
				return (elapsedTime < 30000L);
			}
		});
	}

	public Observable<GroupDetails> getGroupDetails (final Group group)
	{
		final String groupType;
		if (group.isCurated ())
		{
			groupType = "curated";
		}
		else
		{
			groupType = "recommended";
		}
		// The details key omits page and ads, so there is one entry per group kind and id, for
		// example "details-recommended-42".
		String cacheKey = "details-" + groupType + "-" + group.getContent ().id;
		return mGroupDetailsCache.handle (CacheService.CacheMode.CACHE_THEN_NETWORK, cacheKey, CacheService.getCacheTime(14400L, 86400L, 604800L, 0L), new CacheService.CacheHandler<GroupDetails> ()
		{
			@Override 
			public Observable<GroupDetails> getFromNetwork ()
			{
				return mService.getGroupDetails (groupType, group.getContent ().id);
			}

			@Override 
			public boolean acceptCachedError (String errorStr, long elapsedTime)
			{
				return (elapsedTime < 30000L);
			}
		});
	}
}
