/*
 * Fetches the signed-in user's feed from a Retrofit interface. The request waits for the auth
 * observable, then sends locale, version "3" and the caller's feedStart cursor. Errors pass
 * through ApiError, and the whole chain is subscribed on the network scheduler.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.network.api.models.feed.UserFeedModel;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;
import rx.functions.Func1;

public class FeedService extends AuthenticatedService
{
	private static FeedService sInstance;

	public static FeedService getInstance()
	{
		if ( sInstance == null )
		{
			sInstance = new FeedService();
		}

		return sInstance;
	}

	interface IFeedService
	{
		@GET("/user-feed")
		Observable<UserFeedModel> getFeed (
				@Query("locale") String locale,
				@Query("metaOnly") Boolean metaOnly,
				@Query("version") String version,
				@Query("feedStart") String feedStart);

	}

	private Retrofit mAdapter;
	private IFeedService mService;

	public FeedService()
	{
		mAdapter = createRestAdapterBuilder().build();
		mService = mAdapter.create(IFeedService.class);
	}

	public Observable<UserFeedModel> getFeed(final String feedStart)
	{
		Observable obs = getAuthObservable ().flatMap (new Func1<AccessToken,Observable<?>>()
		{
			@Override 
			public Observable<UserFeedModel> call (final AccessToken accessToken)
			{
				// The locale is read when the request is made, not when getFeed is called.
				// metaOnly is null, so Retrofit leaves that query parameter out.
				return mService.getFeed(getLocaleWithUnderscore(), null, "3", feedStart);
			}
		});

		obs = obs.cast (UserFeedModel.class);
		return obs.onErrorResumeNext(new ApiError<UserFeedModel>(obs)).subscribeOn(VRSchedulers.network());
	}

}
