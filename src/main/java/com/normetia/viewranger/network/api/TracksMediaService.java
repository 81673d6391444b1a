/*
 * Reads, updates and deletes the media attached to tracks on the server. Two Retrofit adapters are
 * built: the default one for reads and deletions, and one built with
 * createRestAdapterBuilder(true) used only for photo uploads. Track media reads go through a
 * CacheService keyed by track id. They can also be merged with locally queued photos by
 * TrackPhotosApiMerger, so a failed or skipped server read still yields the local photos. Photo
 * uploads turn a File and a timestamp into multipart parts before the authenticated PUT.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.android.VRUserLog;
import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.network.api.models.track.TrackMediaApiModel;
import com.normetia.viewranger.network.api.models.track.TrackMediaDeleteResponse;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhoto;
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhotosApiMerger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;
import rx.functions.Func1;

public class TracksMediaService extends AuthenticatedService {

    private CacheService<TrackMediaApiModel> mTrackMediaCache;
    private Retrofit mAdapter;
    private ITracksMediaService mService;

    /**
     * Built with createRestAdapterBuilder(true) and used only by the
     * ITracksMediaServiceLongTimeout photo upload.
     */
    private Retrofit mAdapterLongTimeout;
    private ITracksMediaServiceLongTimeout mServiceLongTimeout;

    private static TracksMediaService sTracksService;

    public static TracksMediaService getService() {
        if (sTracksService==null) {
            sTracksService = new TracksMediaService();
        }
        return sTracksService;
    }

    public TracksMediaService() {
        mTrackMediaCache = new CacheService<>("service", "trackmedia", this);
        mAdapter = createRestAdapterBuilder().build();
        mService = mAdapter.create(ITracksMediaService.class);

        mAdapterLongTimeout = createRestAdapterBuilder(true).build();
        mServiceLongTimeout = mAdapterLongTimeout.create(ITracksMediaServiceLongTimeout.class);
    }

    /**
     * Both type and imageIds are sent as text/json multipart parts, and the track id is sent as a
     * plain int part. Unlike the shop requests, no subscribeOn is applied, so the chain runs where
     * the caller subscribes.
     */
    public Observable<TrackMediaDeleteResponse> uploadDeletedIds(final int trackId, final String type, final String imageIds) {
        Observable<TrackMediaDeleteResponse> obs = getAuthObservable().flatMap(new Func1<AccessToken, Observable<TrackMediaDeleteResponse>>() {
            @Override
            public Observable<TrackMediaDeleteResponse> call(AccessToken token) {
                RequestBody ibody = getBody(imageIds, "text/json");
                RequestBody tbody = getBody(type, "text/json");
                return mService.uploadDeletedIds(trackId, tbody, ibody);
            }
        });
        return obs.onErrorResumeNext(new ApiError(obs));
    }

    public Observable<TrackMediaApiModel> getTrackMedia(final String trackId, final boolean mediaUpdate, CacheService.CacheMode mode) {
        // Setting mediaUpdate forces NETWORK_ONLY, whatever mode was passed. The track id is the
        // cache key, so each track has its own entry.
        Observable<TrackMediaApiModel> trackObs = mTrackMediaCache.handle(
                mediaUpdate ? CacheService.CacheMode.NETWORK_ONLY : mode,
                trackId,
                CacheService.getCacheTime(
                        300L,
                        3600L,
                        604800L,
                        0L
                ),
                new CacheService.CacheHandler<TrackMediaApiModel>() {
                    @Override
                    public Observable<TrackMediaApiModel> getFromNetwork() {
                        return mService.trackMedia(trackId,mediaUpdate);
                    }
                });

        return trackObs;
    }

    public Observable<TrackMediaApiModel> getTrackMediaAndMergeWithNotYetUploadedPhotos(final String trackId, final int trackPoiId,final boolean mediaUpdate, CacheService.CacheMode mode) {
        // A null trackId skips the server entirely and feeds a single null into the merge, leaving
        // only locally queued photos.
        Observable<TrackMediaApiModel> trackObs = trackId != null ? getTrackMedia(trackId,mediaUpdate,mode) : Observable.just((TrackMediaApiModel)null);

        // A server or cache error is logged when user logging is active and replaced by null. The
        // merge step therefore still runs, and the outer observable does not fail on a network
        // error.
        Observable<TrackMediaApiModel> myObsTrackMedia = trackObs.onErrorReturn(new Func1<Throwable, TrackMediaApiModel>() {
            @Override
            public TrackMediaApiModel call(Throwable t) {
                if (UserSettings.getInstance().isLogActive())
                    VRUserLog.msg("TRACKPHOTO","trackservice.getTrackMediaAndMergeWithNotYetUploadedPhotos() exception " + t.getMessage());
                return null;
            }
        }).flatMap(new Func1<TrackMediaApiModel, Observable<TrackMediaApiModel>>() {
            @Override
            public Observable<TrackMediaApiModel> call(TrackMediaApiModel t) {
                return TrackPhotosApiMerger.merge(trackPoiId,t);
            }
        });

        return myObsTrackMedia;
    }

    public Observable<TrackMediaApiModel.UserMedia.UserPhotoApiModel> uploadTrackPhoto(final String trackServerId, TrackPhoto photo, long timeTakenMillis, File imageFile) {
        // The whole file is sent as a binary/octet-stream body.
        RequestBody photoBody = RequestBody.create(MediaType.parse("binary/octet-stream"), imageFile);
        // The pattern uses the device's default time zone, with Z giving an offset such as +0100.
        // Locale.ENGLISH keeps the digits in ASCII.
        String datetime = (new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssZ",Locale.ENGLISH)).format(new Date(timeTakenMillis));

        return uploadTrackPhoto(trackServerId,photo.uuid,photo.title,photo.comment,datetime,photo.featured,photo.main, photoBody);
    }

    public Observable<TrackMediaApiModel.UserMedia.UserPhotoApiModel> uploadTrackPhoto(final String trackServerId, final String uuid, final String photoTitle, final String photoComment, final String datetime, final int featured,final int main, final RequestBody photoBody) {
        // Unlike the other requests here, the auth observable is requested with
        // getAuthObservable(false).
        Observable<TrackMediaApiModel.UserMedia.UserPhotoApiModel> obs = getAuthObservable(false).flatMap(new Func1<AccessToken, Observable<TrackMediaApiModel.UserMedia.UserPhotoApiModel>>() {
            @Override
            public Observable<TrackMediaApiModel.UserMedia.UserPhotoApiModel> call(AccessToken token) {
                // Each text field becomes its own text/plain multipart part.
                RequestBody title = getBody(photoTitle,"text/plain");
                RequestBody text = getBody(photoComment,"text/plain");
                RequestBody date = getBody(datetime,"text/plain");
                RequestBody uuidB = getBody(uuid,"text/plain");

                // The upload response is unwrapped to its Photo field; a null response maps to
                // null instead of throwing.
                Observable<TrackMediaApiModel.UserMedia.UserPhotoApiModel> photo = mServiceLongTimeout.update(trackServerId,uuidB, title, text, date, featured, main, photoBody).map(new Func1<TrackMediaApiModel.UserMedia.UserPhotoUploadApiModel, TrackMediaApiModel.UserMedia.UserPhotoApiModel>() {
                    @Override
                    public TrackMediaApiModel.UserMedia.UserPhotoApiModel call(TrackMediaApiModel.UserMedia.UserPhotoUploadApiModel userPhotoUploadApiModel) {
                        if (userPhotoUploadApiModel != null)
                            return userPhotoUploadApiModel.Photo;

                        return null;
                    }
                });



                return photo;
            }
        });

        return obs.onErrorResumeNext(new ApiError(obs));
    }

    interface ITracksMediaService {

        @GET("/track-media/{id}")
        Observable<TrackMediaApiModel> trackMedia(@Path("id") String trackId,@Query("update") boolean update);

        @Multipart
        @POST("/track-media")
        Observable<TrackMediaDeleteResponse> uploadDeletedIds(
                @Part("trackId") int trackServerId, @Part("type") RequestBody type,
                @Part("deletedIds") RequestBody deletedImages
        );


    }

    interface ITracksMediaServiceLongTimeout {

        /**
         * The part name contains escaped quotes, so the Content-Disposition header reads
         * name="photo"; filename="image.jpg". This makes the image arrive as a file upload named
         * image.jpg, whatever the local file is called.
         */
        @Multipart
        @PUT("/track-media/{id}")
        Observable<TrackMediaApiModel.UserMedia.UserPhotoUploadApiModel> update(@Path("id") String trackId,@Part("uuid") RequestBody uuid, @Part("title") RequestBody photoTitle, @Part("comment") RequestBody photoComment, @Part("timeTaken") RequestBody datetime, @Part("featured") int featured, @Part("main") int main, @Part("photo\"; filename=\"image.jpg") RequestBody photoImageBody);
    }

}
