/*
 * Wraps the server's my-photos and report-photo endpoints in Retrofit calls returned as RxJava 1
 * observables. updatePhoto and deletePhoto send their request only after getAuthObservable emits a
 * token, while reportPhoto calls the service straight away. Each method sends errors through an
 * ApiError built from the unwrapped call.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.network.api.models.track.TrackMediaApiModel;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.http.DELETE;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

import rx.Observable;
import rx.functions.Func1;

public class PhotoService extends AuthenticatedService
{
    private Retrofit mAdapter;
    private IPhotoService mService;

    private static PhotoService mPhotoService;

    /**
     * Created on the first getService call and reused after that.
     */
    public static PhotoService getService()
    {
        if(mPhotoService == null)
        {
            mPhotoService = new PhotoService();
        }

        return mPhotoService;
    }

    public PhotoService()
    {
        this.mAdapter = this.createRestAdapterBuilder().build();
        this.mService = this.mAdapter.create(IPhotoService.class);
    }


    interface IPhotoService
    {
        @DELETE("/my-photos/{photoId}")
        Observable<Void> deletePhoto(@Path("photoId") String photoId);

        /**
         * The photo part name embeds a closing quote and a filename. The Content-Disposition
         * header Retrofit writes therefore reads name="photo"; filename="image.jpg", which gives
         * the upload a file name.
         */
        @Multipart
        @PUT("/my-photos/{photoId}")
        Observable<TrackMediaApiModel.UserMedia.UserPhotoApiModel> updatePhoto(@Path("photoId") String photoId,
                                                                               @Part("photo\"; filename=\"image.jpg") RequestBody photo, @Part("comment") RequestBody comment,
                                                                               @Part("timeTaken") RequestBody timeTaken);

        @Multipart
        @POST("/report-photo")
        Observable<Void> reportPhoto(@Part("photoId") int photoId, @Part("comment") RequestBody comment);

    }

    /**
     * Request bodies are built inside call, after the token arrives. A null file, comment or time
     * leaves that body null, and Retrofit omits null parts, so only the fields supplied are sent.
     * The file goes as binary/octet-stream and the texts as text/plain through the inherited
     * getBody.
     */
    public Observable<TrackMediaApiModel.UserMedia.UserPhotoApiModel> updatePhoto(final String photoId,
                                                                                  final File photo, final String comment,
                                                                                  final String timetaken)
    {
        // Create auth data request.
        final Observable<TrackMediaApiModel.UserMedia.UserPhotoApiModel> authCall = getAuthObservable().flatMap(
                new Func1<AccessToken, Observable<TrackMediaApiModel.UserMedia.UserPhotoApiModel>>()
        {
            @Override
            public Observable<TrackMediaApiModel.UserMedia.UserPhotoApiModel> call(AccessToken accessToken)
            {
                RequestBody photoBody = photo == null ? null : RequestBody.create(MediaType.parse("binary/octet-stream"), photo);
                RequestBody commentBody = comment == null ? null : getBody(comment, "text/plain");
                RequestBody timeTakenBody = timetaken == null ? null : getBody(timetaken, "text/plain");

                return mService.updatePhoto(photoId, photoBody, commentBody, timeTakenBody);
            }
        });
        return authCall.onErrorResumeNext(new ApiError<>(authCall));
    }

    /**
     * The DELETE is issued only after the auth observable emits. The AccessToken itself is not
     * read here.
     */
    public Observable<Void> deletePhoto(final String photoId)
    {
        // Create auth data request.
        final Observable<Void> authCall = getAuthObservable().flatMap(new Func1<AccessToken, Observable<Void>>()
        {
            @Override
            public Observable<Void> call(AccessToken accessToken)
            {
                return mService.deletePhoto(photoId);
            }
        });
        return authCall.onErrorResumeNext(new ApiError<>(authCall));
    }

    /**
     * Integer.valueOf throws NumberFormatException to the caller for a non-numeric id, before any
     * observable exists. This request is not chained behind getAuthObservable.
     */
    public Observable<Void> reportPhoto(String photoId, String comment)
    {
        int photoIdInt = Integer.valueOf(photoId);
        RequestBody commentBody = getBody(comment, "text/plain");
        final Observable<Void> authCall = mService.reportPhoto(photoIdInt, commentBody);
        return authCall.onErrorResumeNext(new ApiError<>(authCall));
    }

}
