/*
 * Lists challenges in the user's unit system and signs the user up for a chosen challenge. Each
 * call waits for an auth token, then sends its request. Because the inner functions return
 * Observable<?>, cast restores the model type, and errors go through ApiError, which can
 * authenticate again and resubscribe.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.settings.UserSettings;

import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import rx.Observable;
import rx.functions.Func1;

public class ChallengesService extends AuthenticatedService {


    private Retrofit mAdapter;
    private IChallengesService mChallengesService;
    /**
     * The single shared instance, although the public constructor also lets other instances be
     * created.
     */
    private static ChallengesService mService;

    public static ChallengesService getInstance() {
        if (mService == null) {
            mService = new ChallengesService();
        }
        return  mService;
    }

    public ChallengesService() {
        mAdapter = createRestAdapterBuilder().build();
        mChallengesService = mAdapter.create(IChallengesService.class);
    }

    public Observable<EmbeddedResponse> getChallengesList() {
        // The Func1 returns Observable<?>, so cast(EmbeddedResponse.class) restores the type after
        // flatMap; an item of another class would fail with ClassCastException.
        Observable<EmbeddedResponse> o = getAuthObservable().flatMap(new Func1<AccessToken, Observable<?>>() {
            @Override
            public Observable<?> call(AccessToken accessToken) {

                // length types 1 and 2 are the imperial ones
                String units = UserSettings.getInstance().getLengthType() ==  1 ||
                               UserSettings.getInstance().getLengthType() ==  2 ? "imperial" : "metric";
                // Units are chosen on each subscription, so a retry after a new login uses the
                // current setting; any other length type, such as 0, sends metric.
                return mChallengesService.getChallengesList(units);
            }
        }).cast(EmbeddedResponse.class);

        return o.onErrorResumeNext(new ApiError<EmbeddedResponse>(o));
    }

    public Observable<ChallengesSignupModel> signUpForChallenge(final int challengeId) {
        Observable<ChallengesSignupModel> o = getAuthObservable().flatMap(new Func1<AccessToken, Observable<?>>() {
            @Override
            public Observable<?> call(AccessToken accessToken) {
                // The sign-up is sent as multipart, with the challenge id and an empty reason
                // part.
                return mChallengesService.signUpForChallenge(challengeId, "");
            }
        }).cast(ChallengesSignupModel.class);

        return o.onErrorResumeNext(new ApiError<ChallengesSignupModel>(o));
    }


    interface IChallengesService {

        @GET("/challenges")
        Observable<EmbeddedResponse> getChallengesList(@Query("units") String unit);

        @Multipart
        @POST("/challenges")
        Observable<ChallengesSignupModel> signUpForChallenge(@Part("challenge_id") int challengeId, @Part("reason") String mReason);

    }


    public class ChallengesSignupModel {
        /**
         * Gson fills this from the response's success field; it stays 0 if that field is missing.
         */
        public int success;
    }
}
