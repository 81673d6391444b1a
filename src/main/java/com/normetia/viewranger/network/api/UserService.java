/*
 * Wraps the user REST endpoints in RxJava observables built on the IUserService Retrofit
 * interface. Most calls either run a request after getAuthObservable yields an AccessToken, or go
 * through one of four CacheService instances keyed by strings built from ids and pages.
 * Authenticated chains end with onErrorResumeNext(new ApiError(...)), which is handed that same
 * observable. Profile updates write the returned User back into the me and user caches, so later
 * cached reads see the change. The OA session token path first reads the current user through
 * getMeShortCache and asks the token endpoint only when the token carried by that user has
 * expired.
 */
package com.normetia.viewranger.network.api;

import com.normetia.viewranger.network.api.auth.AccessToken;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.network.api.models.OASessionToken;
import com.normetia.viewranger.network.api.models.SocialMediaAccountsResponse;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.network.api.models.UserConsentPromptModel;
import com.normetia.viewranger.network.api.models.UserConsentPromptResponse;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class UserService extends AuthenticatedService {
    private CacheService<User> mUserCache = new CacheService<>("service", "user", this);
    /**
     * Single entry under key "", read by getMe and getMeShortCache and written by updateProfile,
     * so all three see the same stored user.
     */
    private CacheService<User> mMeCache = new CacheService<>("service", "me", this);
    /**
     * Holds follower and following pages for any user and for the current user; the key prefixes
     * built below keep these lists apart.
     */
    private CacheService<EmbeddedResponse> mFollowersCache = new CacheService<>("service", "follow", this);
    /**
     * Read with key "" and a cache time of 0 by getOATokenFromServerorCache.
     */
    private CacheService<OASessionToken> mOATokenCache = new CacheService<>("service", "oatoken", this);

    private Retrofit mAdapter;
    private IUserService mService;

    private static UserService sUsersService;


    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static UserService getService() {
        if (sUsersService == null) {
            sUsersService = new UserService();
        }
        return sUsersService;
    }

    /**
     * Builds the Retrofit adapter from the base-class builder and creates the IUserService proxy
     * that every request method here calls.
     */
    public UserService() {
        super();
        mAdapter = createRestAdapterBuilder().build();
        mService = mAdapter.create(IUserService.class);

    }

    /**
     * Reads the current user through the deduplicating cache handler with key "" and the same
     * getCacheTime arguments as getUser; on a miss the handler issues GET /me.
     */
    public Observable<User> getMe(CacheService.CacheMode cacheMode) {
        return mMeCache.handleDeduplicated(cacheMode,"", CacheService.getCacheTime(5 * 60, 60 * 60, 60 * 60 * 24 * 7, 0), new CacheService.CacheHandler<User>() {
            @Override
            public Observable<User> getFromNetwork() {
                return mService.getMe();
            }
        }).map(new Func1<User, User>() {
            @Override
            public User call(User user) {
                return user;
            }
        });
    }

    /**
     * getMe call cached only for 2 minutes
     * @param cacheMode
     * @return User object
     */
    public Observable<User> getMeShortCache(CacheService.CacheMode cacheMode) {
        // Uses plain handle on the same cache and key as getMe, with 60*2 passed directly instead
        // of a getCacheTime value.
        return mMeCache.handle(cacheMode,"", 60*2, new CacheService.CacheHandler<User>() {
            @Override
            public Observable<User> getFromNetwork() {
                return mService.getMe();
            }
        }).map(new Func1<User, User>() {
            @Override
            public User call(User user) {
                return user;
            }
        });
    }

    /**
     * Waits for an access token, then fetches the prompts for the given version; the token is not
     * passed to the call, and the locale from getLocaleWithUnderscore goes into the
     * Accept-Language header.
     */
    public Observable<UserConsentPromptModel> getUserConsentPrompts(final int version) {
        Observable<UserConsentPromptModel> observable = getAuthObservable(false).flatMap(new Func1<AccessToken, Observable<UserConsentPromptModel>>() {
            @Override
            public Observable<UserConsentPromptModel> call(AccessToken token) {
                return mService.getUserConsentPrompts(version,getLocaleWithUnderscore());
            }
        });

        return observable.onErrorResumeNext(new ApiError<UserConsentPromptModel>(observable));
    }

    public Observable<Void> updateUserConsentPrompt(final String type, final ArrayList<UserConsentPromptResponse.PromptValues> response) {
        Observable<Void> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<Void>>() {
            @Override
            public Observable<Void> call(AccessToken token) {
                // One form part per prompt value, named by its code, with the value turned into
                // text by string concatenation, so a value of 1 is sent as "1"; an empty list
                // sends only the type part.
                List<MultipartBody.Part> list = new ArrayList<>();
                for (int i = 0; i < response.size(); i++) {
                    list.add(MultipartBody.Part.createFormData(response.get(i).code, "" + response.get(i).value));
                }

                return mService.updateConsentPrompt(
                        MultipartBody.Part.createFormData("type", type)
                        , list
                );
            }
        });

        // subscribeOn puts the subscription, and so the token lookup and the request, on the
        // network scheduler.
        return observable.subscribeOn(VRSchedulers.network()).onErrorResumeNext(new ApiError<Void>(observable));
    }

    public Observable<User> getUser(final Integer userId, CacheService.CacheMode cacheMode) {
        // The key is the id as text, so 42 gives "42", the same key updateProfile writes after a
        // successful update; that update therefore refreshes this entry.
        return mUserCache.handle(cacheMode, "" + userId, CacheService.getCacheTime(5 * 60, 60 * 60, 60 * 60 * 24 * 7, 0), new CacheService.CacheHandler<User>() {
            @Override
            public Observable<User> getFromNetwork() {
                return mService.user(userId);
            }
        });
    }

    /**
     * This setter and the four below call updateProfile with null for every field they do not
     * change.
     */
    public Observable<User> setPicture(final Integer userId, final RequestBody picture) {
        return updateProfile(userId, null, null, null, null, picture, null)
                ;
    }

    public Observable<User> setBanner(final Integer userId, final RequestBody banner) {
        return updateProfile(userId, null, null, null, null, null, banner)
                ;
    }

    public Observable<User> setNames(final Integer userId, final String firstName, final String lastName) {
        return updateProfile(userId, firstName, lastName, null, null, null, null)
                ;
    }

    public Observable<User> setDescription(final Integer userId, final String description) {
        return updateProfile(userId, null, null, description, null, null, null)
                ;
    }

    public Observable<User> setBannerTitle(final Integer userId, final String title) {
        return updateProfile(userId, null, null, null, title, null, null)
                ;
    }

    /**
     * Sends a multipart PUT /users/{id}; Retrofit skips any part whose value is null, so a null
     * picture or banner body is not sent, while the four text fields go through getBody first.
     */
    public Observable<User> updateProfile(final Integer userId, final String firstName, final String lastName,
                                          final String description, final String title,
                                          final RequestBody picture, final RequestBody banner) {
        final Observable<User> observable = getAuthObservable(true).flatMap(new Func1<AccessToken, Observable<User>>() {
            @Override
            public Observable<User> call(AccessToken token) {
                RequestBody firstNameBody = getBody(firstName, "text/plain");
                RequestBody lastNameBody = getBody(lastName, "text/plain");
                RequestBody descBody = getBody(description, "text/plain");
                RequestBody titleBody = getBody(title, "text/plain");

                // The id goes both into the URL path and into an id form part.
                return mService.update(userId, userId, firstNameBody, lastNameBody, descBody, titleBody, picture, banner);
            }
        }).observeOn(VRSchedulers.cacheWrite()).map(new Func1<User, User>() {
            @Override
            public User call(User user) {
                // This map runs on the cacheWrite scheduler chosen by observeOn above. It stores
                // the returned user under "" in mMeCache and under its own id in mUserCache, so
                // getMe and getUser then return the updated profile from cache.
                if (user != null) {
                    mMeCache.put("", user);
                    mUserCache.put("" + user.id, user);
                }
                return user;
            }
        });

        return observable.onErrorResumeNext(new ApiError<User>(observable));
    }

    /**
     * Emits one Boolean and then completes. It is true for a token that is present and not
     * expired, false when the token request fails with HTTP 401, and null in every other case,
     * including an empty stream through firstOrDefault.
     */
    public Observable<Boolean> checkAuthentication(){
        return getAuthObservable(true)
                .map(new Func1<AccessToken, Boolean>() {
                    @Override
                    public Boolean call(AccessToken accessToken) {
                        // An expired or missing token yields null here, not false, so only a 401
                        // error produces false.
                        return accessToken != null && !accessToken.isExpired() ? true : null;
                    }
                })
                .onErrorReturn(new Func1<Throwable, Boolean>() {
                    @Override
                    public Boolean call(Throwable throwable) {
                        if (throwable instanceof HttpException) {
                            if (((HttpException) throwable).code() == 401) {
                                return false;
                            }
                        }

                        return null; // for all other cases, just ignore.
                    }
                })
                .firstOrDefault(null);
    }

    public Observable<User> setMediaAccounts(final Integer userId, final String twitterAccount, final String picasaEmail, final String flickrEmail) {
        return updateMediaAccounts(userId, twitterAccount, picasaEmail, flickrEmail)
                ;
    }

    /**
     * Sends a multipart PUT /users/{id} with the three account fields converted by getBody; unlike
     * updateProfile, the returned user is not written to any cache.
     */
    public Observable<User> updateMediaAccounts(final Integer userId, final String twitterAccount, final String picasaEmail, final String flickrEmail) {
        Observable<User> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<User>>() {
            @Override
            public Observable<User> call(AccessToken token) {
                RequestBody twitterAccountBody = getBody(twitterAccount, "text/plain");
                RequestBody picasaEmailBody = getBody(picasaEmail, "text/plain");
                RequestBody flickrEmailBody = getBody(flickrEmail, "text/plain");

                return mService.updateMediaAccounts(userId, userId, twitterAccountBody, picasaEmailBody, flickrEmailBody);
            }
        });

        return observable.onErrorResumeNext(new ApiError<User>(observable));
    }

    public Observable<User> updatePrivacy(final Integer userId, final String privacy) {
        Observable<User> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<User>>() {
            @Override
            public Observable<User> call(AccessToken token) {
                // Only the privacy part is sent, plus the id in both the path and the form.
                RequestBody flickrAccountBody = getBody(privacy, "text/plain");
                return mService.updatePrivacy(userId, userId, flickrAccountBody);
            }
        });

        return observable.onErrorResumeNext(new ApiError<User>(observable));
    }

    public Observable<User> updatePersonalisation(final Integer userId, final boolean personalisation) {
        Observable<User> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<User>>() {
            @Override
            public Observable<User> call(AccessToken token) {
                // The boolean is sent as the text "true" or "false".
                RequestBody flickrAccountBody = getBody(Boolean.toString(personalisation), "text/plain");
                return mService.updatePersonalisation(userId, userId, flickrAccountBody);
            }
        });

        return observable.onErrorResumeNext(new ApiError<User>(observable));
    }

    /**
     * Posts both account names to /social-account-check; the interface takes the flickr part
     * first, which matches the order of the arguments passed here.
     */
    public Observable<SocialMediaAccountsResponse> checkSocialMediaAccounts(final String flickrAccount, final String twitterAccount) {
        Observable<SocialMediaAccountsResponse> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<SocialMediaAccountsResponse>>() {
            @Override
            public Observable<SocialMediaAccountsResponse> call(AccessToken token) {
                RequestBody twitterAccountBody = getBody(twitterAccount, "text/plain");
                RequestBody flickrAccountBody = getBody(flickrAccount, "text/plain");

                return mService.checkSocialMediaAccounts(flickrAccountBody, twitterAccountBody);
            }
        });

        return observable.onErrorResumeNext(new ApiError<SocialMediaAccountsResponse>(observable));
    }

    /**
     * Searches users by text, one page per call, with no caching.
     */
    public Observable<EmbeddedResponse> search(final Integer page, final String text) {
        Observable<EmbeddedResponse> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<EmbeddedResponse>>() {
            @Override
            public Observable<EmbeddedResponse> call(AccessToken token) {
                return mService.search(page, text);
            }
        });

        return observable.onErrorResumeNext(new ApiError<EmbeddedResponse>(observable));
    }

    public Observable<EmbeddedResponse> userRoutes(final Integer page, final Integer userId) {
        Observable<EmbeddedResponse> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<EmbeddedResponse>>() {
            @Override
            public Observable<EmbeddedResponse> call(AccessToken token) {
                // The interface takes userId before page, which is the reverse of this method's
                // parameter order.
                return mService.userRoutes(userId, page);
            }
        });

        return observable.onErrorResumeNext(new ApiError<EmbeddedResponse>(observable));
    }

    public Observable<EmbeddedResponse> userTracks(final Integer page, final Integer userId) {
        Observable<EmbeddedResponse> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<EmbeddedResponse>>() {
            @Override
            public Observable<EmbeddedResponse> call(AccessToken token) {
                return mService.userTracks(userId, page);
            }
        });

        return observable.onErrorResumeNext(new ApiError<EmbeddedResponse>(observable));
    }

    public Observable<EmbeddedResponse> userFollowers(final Integer userId, final int page, CacheService.CacheMode cacheMode) {
        // The key joins prefix, id and page, so user 7 page 2 gives "followers7_2"; userFollowing
        // uses "following", so both lists can share mFollowersCache without clashing.
        return mFollowersCache.handle(cacheMode, "followers" + userId + "_" + page,
                CacheService.getCacheTime(5 * 60, 60 * 60, 60 * 60 * 24 * 7, 0), new CacheService.CacheHandler<EmbeddedResponse>() {
                    @Override
                    public Observable<EmbeddedResponse> getFromNetwork() {
                        return mService.userFollowers(userId, page);
                    }
                }
        );
    }

    public Observable<EmbeddedResponse> userFollowing(final Integer userId, final int page, CacheService.CacheMode cacheMode) {
        return mFollowersCache.handle(cacheMode, "following" + userId + "_" + page,
                CacheService.getCacheTime(5 * 60, 60 * 60, 60 * 60 * 24 * 7, 0), new CacheService.CacheHandler<EmbeddedResponse>() {
                    @Override
                    public Observable<EmbeddedResponse> getFromNetwork() {
                        return mService.userFollowing(userId, page);
                    }
                }
        );
    }

    /**
     * Requests the caller's routes once a token is available, casts the untyped result to
     * EmbeddedResponse and delivers it on the Android main thread; a result of another type fails
     * the stream with ClassCastException.
     */
    public Observable<EmbeddedResponse> myRoutes() {
        Observable<EmbeddedResponse> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<?>>() {
            @Override
            public Observable<?> call(AccessToken token) {
                return mService.myRoutes();
            }
        }).cast(EmbeddedResponse.class)
                .observeOn(AndroidSchedulers.mainThread());

        return observable.onErrorResumeNext(new ApiError<EmbeddedResponse>(observable));
    }

    /**
     * Same chain as myRoutes, aimed at the caller's tracks.
     */
    public Observable<EmbeddedResponse> myTracks() {
        Observable<EmbeddedResponse> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<?>>() {
            @Override
            public Observable<?> call(AccessToken token) {
                return mService.myTracks();
            }
        }).cast(EmbeddedResponse.class)
                .observeOn(AndroidSchedulers.mainThread());

        return observable.onErrorResumeNext(new ApiError<EmbeddedResponse>(observable));
    }

    public Observable<EmbeddedResponse> myFollowers(final int page, CacheService.CacheMode cacheMode) {
        // Page 2 gives the key "followers_my_2", distinct from the per-user keys built in
        // userFollowers.
        return mFollowersCache.handle(cacheMode, "followers_my_" + page,
                CacheService.getCacheTime(5 * 60, 60 * 60, 60 * 60 * 24 * 7, 0), new CacheService.CacheHandler<EmbeddedResponse>() {
                    @Override
                    public Observable<EmbeddedResponse> getFromNetwork() {
                        return mService.myFollowers(page);
                    }
                }
        );
    }

    public Observable<EmbeddedResponse> myFollowing(final int page, CacheService.CacheMode cacheMode) {
        // Page 2 gives "following_me_2"; its prefix differs from the one in myFollowers, so the
        // two lists stay separate within mFollowersCache.
        return mFollowersCache.handle(cacheMode, "following_me_" + page,
                CacheService.getCacheTime(5 * 60, 60 * 60, 60 * 60 * 24 * 7, 0), new CacheService.CacheHandler<EmbeddedResponse>() {
                    @Override
                    public Observable<EmbeddedResponse> getFromNetwork() {

                        return mService.myFollowing(page);
                    }
                }
        );
    }

    /**
     * Posts the id as a multipart part, casts the reply to User and delivers it on the main
     * thread.
     */
    public Observable<User> follow(final Integer userId) {
        Observable<User> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<?>>() {
            @Override
            public Observable<?> call(AccessToken token) {
                return mService.follow(userId);
            }
        }).cast(User.class)
                .observeOn(AndroidSchedulers.mainThread());

        return observable.onErrorResumeNext(new ApiError<User>(observable));
    }

    /**
     * The DELETE carries the id only in the path; the result is cast to Void and observed on the
     * main thread.
     */
    public Observable<Void> unfollow(final Integer userId) {
        Observable<Void> observable = getAuthObservable().flatMap(new Func1<AccessToken, Observable<?>>() {
            @Override
            public Observable<?> call(AccessToken token) {
                return mService.unfollow(userId);
            }
        }).cast(Void.class)
                .observeOn(AndroidSchedulers.mainThread());

        return observable.onErrorResumeNext(new ApiError<Void>(observable));
    }

    /**
     * Picks a session token from the current user read through getMeShortCache. It uses that
     * user's own token while its expiry lies after now, and otherwise falls back to
     * getOATokenFromServerorCache. A missing user or token, or an expiry that cannot be parsed,
     * gives a single null item.
     */
    public Observable<OASessionToken> getOAToken(final CacheService.CacheMode cacheMode) {

        Observable<OASessionToken> observable = getMeShortCache(cacheMode).flatMap(new Func1<User, Observable<OASessionToken>>() {
            @Override
            public Observable<OASessionToken> call(User user) {
                if (user != null && user.getToken() != null) {
                    try {
                        OASessionToken oaSessionToken = user.getToken();

                        // The pattern has no zone field, so the expiry text is read in the
                        // device's default time zone.
                        Date dif = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(oaSessionToken.expiry.date);
                        // An expiry one hour ahead yields a time above currentTimeMillis, so the
                        // user's token is emitted as is; an expiry in the past, or one equal to
                        // now, goes to the server path instead.
                        long SessionTime = dif != null ? dif.getTime() : 0;
                        // check if session expiry time
                        if (SessionTime > System.currentTimeMillis())
                            return Observable.just(oaSessionToken);
                        else
                            return getOATokenFromServerorCache(cacheMode);
                    } catch (Exception e) {
                        // A parse error or any other exception here is only printed, and control
                        // falls through to the null result below.
                        e.printStackTrace();
                    }
                }

                // Observable.just(null) emits one null item, so subscribers must handle a null
                // token.
                return Observable.just(null);

            }

        });

        return observable.onErrorResumeNext(new ApiError<OASessionToken>(observable));
    }


    //check oa session token on server
    private Observable<OASessionToken> getOATokenFromServerorCache(final CacheService.CacheMode cacheMode) {

        // Uses key "" and a cache time of 0 with the caller's cacheMode; on a miss the handler
        // issues GET /oa-token.
        return mOATokenCache.handle(cacheMode,"",0,new CacheService.CacheHandler<OASessionToken>() {
            @Override
            public Observable<OASessionToken> getFromNetwork() {
                return mService.getOAToken();
            }
        }).map(new Func1<OASessionToken, OASessionToken>() {
            @Override
            public OASessionToken call(OASessionToken token) {
                return token;
            }
        });


    }

    /**
     * Retrofit declarations for every request above; each path is resolved against the adapter's
     * base URL.
     */
    interface IUserService {
        @GET("/me")
        Observable<User> getMe();

        @GET("/oa-token")
        Observable<OASessionToken> getOAToken();

        @GET("/user-prompts/consent")
        Observable<UserConsentPromptModel> getUserConsentPrompts(@Query("v") int version, @Header("Accept-Language") String language);

        @GET("/users/{id}")
        Observable<User> user(@Path("id") Integer userId);

        @GET("/users/{id}/routes")
        Observable<EmbeddedResponse> userRoutes(@Path("id") Integer userId, @Query("page") Integer page);

        @GET("/users/{id}/tracks")
        Observable<EmbeddedResponse> userTracks(@Path("id") Integer userId, @Query("page") Integer page);

        @GET("/users")
        Observable<EmbeddedResponse> search(@Query("page") Integer page, @Query("text") String text);

        @GET("/my/routes")
        Observable<EmbeddedResponse> myRoutes();

        @GET("/my/tracks")
        Observable<EmbeddedResponse> myTracks();

        @GET("/users/{id}/followers")
        Observable<EmbeddedResponse> userFollowers(@Path("id") Integer userId, @Query("page") int page);

        @GET("/my/followers")
        Observable<EmbeddedResponse> myFollowers(@Query("page") int page);

        @GET("/users/{id}/following")
        Observable<EmbeddedResponse> userFollowing(@Path("id") Integer userId, @Query("page") int page);

        @GET("/my/following")
        Observable<EmbeddedResponse> myFollowing(@Query("page") int page);

        @Multipart
        @POST("/my/following")
        Observable<User> follow(@Part("id") Integer id);

        @DELETE("/my/following/{id}")
        Observable<Void> unfollow(@Path("id") Integer userId);

        /**
         * The picture and bannerImage part names embed a closing quote and a filename, so their
         * Content-Disposition headers carry filename="image.jpg". This method and the three below
         * all send a PUT to the same /users/{id} path.
         */
        @Multipart
        @PUT("/users/{id}")
        Observable<User> update(@Path("id") Integer userId, @Part("id") Integer id, @Part("firstName") RequestBody firstName,
                                @Part("lastName") RequestBody lastName, @Part("profileDescription") RequestBody description,
                                @Part("bannerTitle") RequestBody title, @Part("picture\"; filename=\"image.jpg") RequestBody profilePicture, @Part("bannerImage\"; filename=\"image.jpg") RequestBody bannerPicture);

        @Multipart
        @PUT("/users/{id}")
        Observable<User> updateMediaAccounts(@Path("id") Integer userId, @Part("id") Integer id,
                                             @Part("twitterAccount") RequestBody twitterAccount,
                                             @Part("picasaEmail") RequestBody picasaEmail,
                                             @Part("flickrEmail") RequestBody flickrAccount);

        @Multipart
        @PUT("/users/{id}")
        Observable<User> updatePrivacy(@Path("id") Integer userId, @Part("id") Integer id,
                                       @Part("privacy") RequestBody privacy);

        @Multipart
        @PUT("/users/{id}")
        Observable<User> updatePersonalisation(@Path("id") Integer userId, @Part("id") Integer id,
                                       @Part("personalisation") RequestBody privacy);

        @Multipart
        @POST("/social-account-check")
        Observable<SocialMediaAccountsResponse> checkSocialMediaAccounts(@Part("flickrAccount") RequestBody flickrAccount,
                                                                         @Part("twitterAccount") RequestBody twitterAccount);

        @Multipart
        @POST("/user-prompts")
        Observable<Void> updateConsentPrompt(@Part MultipartBody.Part type,
                                                            @Part List<MultipartBody.Part> _id);
    }
}
