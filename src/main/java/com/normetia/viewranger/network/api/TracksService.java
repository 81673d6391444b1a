/*
 * Wraps the track endpoints of the server API: recording a followed route, loading a track with or
 * without its points, changing track privacy, fetching 3D-view data and paging through the user's
 * own tracks. Every method flatMaps the inherited auth observable into a call on the
 * ITracksService Retrofit proxy and hands errors to ApiError. Only trackFollowedRoute and
 * getViewIn3D pin subscription to the VRSchedulers.network() scheduler; the others run where the
 * caller subscribes.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.network.api.models.ViewIn3D;
import com.normetia.viewranger.network.api.models.route.RouteFollowedRequest;
import com.normetia.viewranger.network.api.models.track.TrackApiModel;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;
import rx.functions.Func1;

public class TracksService extends AuthenticatedService {

    private Retrofit mAdapter;
    private ITracksService mService;
    private static TracksService sTracksService;

    public static TracksService getService() {
        if (sTracksService == null) {
            sTracksService = new TracksService();
        }
        return sTracksService;
    }

    public TracksService() {
        mAdapter = createRestAdapterBuilder().build();
        mService = mAdapter.create(ITracksService.class);
    }

    /**
     * The track and route ids are wrapped in a RouteFollowedRequest and posted as the JSON body.
     * The Void observable carries no payload.
     */
    public Observable<Void> trackFollowedRoute(final String trackId, final String routeId) {
        Observable<Void> obs = getAuthObservable().flatMap(new Func1<AccessToken, Observable<Void>>() {
            @Override
            public Observable<Void> call(AccessToken token) {
                return mService.trackFollowedRoute(new RouteFollowedRequest(trackId,routeId));
            }
        });
        // Here subscribeOn is applied before onErrorResumeNext, so the scheduler governs the
        // original chain that ApiError also receives.
        return obs.subscribeOn(VRSchedulers.network()).onErrorResumeNext(new ApiError(obs));
    }

    /**
     * With loadPoints set to false, the points query parameter is sent as false rather than
     * omitted, because it is a primitive boolean.
     */
    public Observable<TrackApiModel> getTrack(final String trackId, final boolean loadPoints) {
        Observable<TrackApiModel> obs = getAuthObservable()
                .flatMap(new Func1<AccessToken, Observable<TrackApiModel>>() {
                    @Override
                    public Observable<TrackApiModel> call(AccessToken accessToken) {
                        Observable<TrackApiModel> apiObs = mService.track(trackId, loadPoints);
                        return apiObs;
                    }
                });
        return obs.onErrorResumeNext(new ApiError(obs));
    }

    /**
     * Privacy is posted as the int part named public, next to the server track id, in a multipart
     * form to /tracks.
     */
    public Observable<TrackApiModel> trackPrivacy(final String trackServerId, final int privacy) {
        Observable<TrackApiModel> obs = getAuthObservable().flatMap(new Func1<AccessToken, Observable<TrackApiModel>>() {
            @Override
            public Observable<TrackApiModel> call(AccessToken token) {
                return mService.trackPrivacy(trackServerId,privacy);
            }
        });
        return obs.onErrorResumeNext(new ApiError(obs));
    }

    public Observable<ViewIn3D> getViewIn3D(final String route_id) {
        Observable<ViewIn3D> obs = getAuthObservable().flatMap(new Func1<AccessToken, Observable<ViewIn3D>>() {
            @Override
            public Observable<ViewIn3D> call(AccessToken token) {
                return mService.getViewIn3D(route_id);
            }
        });
        return obs.subscribeOn(VRSchedulers.network()).onErrorResumeNext(new ApiError(obs));
    }

    /**
     * A null page makes Retrofit leave out the page query parameter, so the server's default page
     * is requested.
     */
    public Observable<EmbeddedResponse> getMyTracks(final Integer page) {
        Observable<EmbeddedResponse> obs = getAuthObservable().flatMap(new Func1<AccessToken, Observable<EmbeddedResponse>>() {
            @Override
            public Observable<EmbeddedResponse> call(AccessToken token) {
                return mService.myTracks(page);
            }
        });
        return obs.onErrorResumeNext(new ApiError(obs));
    }

    interface ITracksService {
        @POST("/my/tracks/routesfollowed")
        Observable<Void> trackFollowedRoute(@Body RouteFollowedRequest followedRequest);

        @GET("/tracks/{id}")
        Observable<TrackApiModel> track(@Path("id") String trackId, @Query("points") boolean loadPoints);

        @Multipart
        @POST("/tracks")
        Observable<TrackApiModel> trackPrivacy(@Part("id") String id, @Part("public") int privacy);

        @GET("/viewin3d/track/{id}")
        Observable<ViewIn3D> getViewIn3D(@Path("id") String route_id);

        @GET("/my/tracks")
        Observable<EmbeddedResponse> myTracks(@Query("page") Integer page);

    }
}
