/*
 * Keeps the signed-in account in the default SharedPreferences behind a lazily created instance:
 * user id, account name, display name, password, social token, auth provider and a handset-active
 * flag. Login state is derived from these values: either a username plus a password, or a
 * non-empty social token. logOffUser clears them and then calls notifyAccountUpdated. That method
 * resets caches across the app, reloads maps and, when logged in, refetches user info, online maps
 * and subscriptions, combining the work into one cached Observable. Two PublishSubjects announce
 * login and user-info changes only to subscribers present at the time.
 */
package com.normetia.viewranger.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.normetia.viewranger.VRStringUtils;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.map_new.mapinfo.MapOptions;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.network.api.AuthenticatedService;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.MapsService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.network.api.models.subscriptions.MySubscriptionModel;
import com.normetia.viewranger.network.compatibility.http.HttpAuth;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.sync.SyncManager;
import com.normetia.viewranger.ui.main.tabs.profile.feed.ProfileFeedsFragment;
import com.normetia.viewranger.ui.maps.maptree.MapTreeProvider;
import com.normetia.viewranger.ui.outdooractive.OAIntentHelper;
import com.normetia.viewranger.ui.subscription_prompt.MapPromptChecker;
import com.normetia.viewranger.ui.subscription_prompt.MapPromptOptionsManager;
import com.normetia.viewranger.ui.subscription_prompt.SubscriptionsManager;
import com.normetia.viewranger.ui.tips.TipsManager;
import com.facebook.login.LoginManager;

import java.io.File;
import java.util.ArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class UserIdentity {
    
    private static UserIdentity sInstance;

    /**
     * Created on first call. All account data lives in preferences, so the instance itself holds
     * only the two subjects.
     */
    public static UserIdentity getInstance() {
        if (sInstance == null)
            sInstance = new UserIdentity();
        return sInstance;
    }
    
    private UserIdentity() {
        // empty
    }
    
    /**
     * Each event is a null Void used purely as a signal. A subscriber that joins later never sees
     * earlier events.
     */
    protected PublishSubject<Void> mLoginObservable = PublishSubject.create();
    protected PublishSubject<Void> mUserInfoObservable = PublishSubject.create();
    
    public long getUserId() {
        // Returns 0 when no id is stored; logOffUser writes 0 back.
        return getPref().getLong("user_id", 0);
    }
    
    public void setUserId(long id) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putLong("user_id", id);
        editor.apply();
    }
    
    public String getUsername() {
        // Returns null when no account name is stored, which isUserLoggedIn treats as not logged
        // in by password.
        return getPref().getString("account", null);
    }
    
    public void setUsername(String username) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putString("account", username);
        editor.apply();
    }

    public void setName(String name) {

        SharedPreferences.Editor editor = getPref().edit();
        editor.putString("name", name);
        editor.apply();
    }

    public String getHashedPassword() {
        // The flag says whether the stored value is already a hash. For example, a stored "abc"
        // with the flag false comes back as its SHA-1, and with the flag true comes back
        // unchanged. A missing or empty value gives null.
        boolean hashedPassword = getPref().getBoolean("accountpasswordhashed", false);

        String s = getPref().getString("accountpassword", null);
        if (s != null && !s.isEmpty()) {
            return hashedPassword ? s : VRStringUtils.generateSha1(s);
        } else {
            return null;
        }
    }
    
    public String getPlainTextPassword() {
        
        // get password as plain text, if user hasn't saved it
        if (getPref().getBoolean("accountpasswordhashed", false)) {
            // setPassword always sets the flag, so after any call to it this returns null. Plain
            // text is available only for a value stored without the flag.
            return null;
        }
        return getPref().getString("accountpassword", null);
    }

    public void setPassword(String password) {
        SharedPreferences.Editor editor = getPref().edit();

        // generate hash from the password
        if (password != null && password.length() > 0) {
            // A null or empty password is stored unchanged. logOffUser's setPassword(null)
            // therefore writes null, which SharedPreferences treats as removing the key.
            password = VRStringUtils.generateSha1(password);
        }

        editor.putString("accountpassword", password);
        editor.putBoolean("accountpasswordhashed", true);
        editor.apply();
    }

    public boolean getHandsetActive() {
        try {
            // getBoolean throws if the key holds a value of another type. In that case the default
            // of true is used.
            return getPref().getBoolean("handset_active", true);
        } catch (Exception e) {
            return true;
        }
    }

    public void setHandsetActive(boolean handsetActive) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putBoolean("handset_active", handsetActive);
        editor.apply();
    }

    public String getSocialToken() {
        return getPref().getString("user_token", null);
    }

    public void setSocialToken(String token) {
        Log.d("KestrelSL","Set token");
        SharedPreferences.Editor editor = getPref().edit();
        editor.putString("user_token", token);
        editor.apply();
    }

    public String getAuthProvider() {
        // setAuthProvider(null) removes the key, so after logOffUser this reads "viewranger"
        // again.
        return getPref().getString("token_type","viewranger");
    }

    public void setAuthProvider(String authProvider) {
        SharedPreferences.Editor editor = getPref().edit();
        editor.putString("token_type",authProvider);
        editor.apply();
    }

    public Observable<User> updateUserInfo() {
        // Fetches from the network only. Any error becomes a null user, so the stream emits null
        // rather than failing, and map passes null through untouched.
        return UserService.getService().getMe(CacheService.CacheMode.NETWORK_ONLY).onErrorReturn(new Func1<Throwable, User>() {
            @Override
            public User call(Throwable throwable) {
                return null;
            }
        }).map(new Func1<User, User>() {
            @Override
            public User call(User user) {
                if (user!=null) {
                    String accountName;
                    setName(user.firstName + " " + user.lastName);
                    // Only non-"viewranger" providers have their account name replaced, using the
                    // username or, when that is empty, the email. A "viewranger" account keeps the
                    // name it logged in with.
                    if (getAuthProvider()!=null && !getAuthProvider().equals("viewranger")) {
                        accountName = user.username;
                        if (accountName==null || accountName.isEmpty()) {
                            accountName = user.email;
                        }
                        setUsername(accountName);
                    }
                }
                return user;
            }
        });
    }
    
    @Deprecated
    private SharedPreferences getPref() {
        return PreferenceManager.getDefaultSharedPreferences(VRApplication.getAppContext());
    }

    public boolean isUserLoggedIn() {
        String user = getUsername();
        String password = getHashedPassword();
        // The password route needs both values non-empty. Otherwise a non-empty social token alone
        // is enough.
        if (user!=null && password!=null && user.length()>0 && password.length()>0) {
            return true;
        } else {
            String token = getSocialToken();
            if (token!=null && token.length()> 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Credentials are cleared before notifyAccountUpdated runs, so isUserLoggedIn is false there
     * and it takes the logged-out branch.
     */
    public void logOffUser() {
        setUsername(null);
        setPassword(null);
        setSocialToken(null);
        setAuthProvider(null);
        setUserId(0);

        UserSettings.getInstance().setMapPromptDontShowAgain(false);

        // disable auto position reporting
        if(BuddyManager.getInstance().isPeriodicReportingPosition()) {
            BuddyManager.getInstance().setPeriodicPositionReporting(false);    //disable auto reporting
        }
        UserSettings.getInstance().setAutostartBuddyBeacon(false);

        LoginManager.getInstance().logOut();
        OAIntentHelper.INSTANCE.hideOABanner(false);

        notifyAccountUpdated();
        notifyUserInfoUpdated();
        // Runs last, after every cache reset and notification.
        HttpAuth.getInstance().requestAuth();
    }
    
    public Observable<Void> getLoginObservable() {
        return mLoginObservable;
    }
    
    public Observable<Void> getUserInfoObservable() {
        return mUserInfoObservable;
    }
    
    public void notifyUserInfoUpdated() {
        mUserInfoObservable.onNext(null);
    }
    
    public void notifyLoginUserUpdated() {
        mLoginObservable.onNext(null);
    }

    /**
     * Resets everything tied to the current account and starts reloading for the new one. Call it
     * whenever the stored identity changes.
     */
    public Observable<Object> notifyAccountUpdated() {
        // clear anything needed for the new account

        AuthenticatedService.clearAuth();
        SyncManager.syncEverything();
        MapsService.getInstance().clearCache();
        OnlineMaps.resetCache();
        MapTreeProvider.getInstance().clearCache();
        VRMapSearchController.resetCache();
        MapOptions.resetCache();

        // reload the maps in the MapController
        Observable<Object> mcObs = VRApplication.getApp().getMapController().reloadMaps().cast(Object.class);

        // delete the cached profile feed
        Context ctx = VRApplication.getAppContext();
        if (ctx != null) {
            File dir = ctx.getExternalCacheDir();
            if (dir != null) {
                File file = new File(dir, ProfileFeedsFragment.CACHE_FILE);
                file.delete();
            }
        }
        AppSettings.getInstance().setSOMRUpdateDate(0);

        // notify login component on updated user

        mLoginObservable.onNext(null);

        Observable<Object> profBeaObs;
        Observable<Object> ourObs;

        // When logged in, refreshSubscriptions runs only after user info arrives, and that
        // includes the null user produced on a failed fetch.
        if (UserIdentity.getInstance().isUserLoggedIn()) {
            profBeaObs = updateUserInfo().map(new Func1<User, Object>() {
                @Override
                public Object call(User user) {
                    refreshSubscriptions();
                    return null;
                }
            });
            ourObs = OnlineMaps.reloadFromNetwork().cast(Object.class);
        } else {
            // reset subscription manager and update prompt
            refreshSubscriptions();

            // Single-null placeholders keep three sources in the merge, so last() still has an
            // item to emit.
            profBeaObs = Observable.just(null);
            ourObs = Observable.just(null);
        }
        // The merge completes only after all three sources complete, and last() keeps just the
        // final item. cache() lets the subscription below and the caller share one run instead of
        // repeating the work.
        Observable<Object> obs = mcObs.mergeWith(ourObs).mergeWith(profBeaObs).last().cache();

        // Subscribing here starts the work even if the caller never subscribes. Errors are
        // swallowed only on this path; the returned Observable still reports them.
        obs.onErrorReturn(new Func1<Throwable, Object>() {
            @Override
            public Object call(Throwable throwable) {
                return null;
            }
        }).subscribe();

        return obs;
    }

    /**
     * Clears the prompt options cache and rechecks the map prompt in every case, but checks
     * expiring subscriptions only for a logged-in user.
     */
    public void refreshSubscriptions() {

        // reset subscription prompt manager
        MapPromptOptionsManager.getInstance().clearCache();
        MapPromptChecker.checkPrompt().subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {
                // empty
            }

            @Override
            public void onError(Throwable throwable) {

                // Failures are only printed, and the prompt state is left as the check left it.
                throwable.printStackTrace();
            }

            @Override
            public void onNext(Boolean aBoolean) {
            }
        });

        // reset subscription manager
        if (!isUserLoggedIn()) {
            return;
        }

        // Each emitted list of expiring subscriptions is handed to TipsManager below.
        SubscriptionsManager.checkExpiringSubs().subscribe(new Subscriber<ArrayList<MySubscriptionModel>>() {
            @Override
            public void onCompleted() {
                // empty
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(ArrayList<MySubscriptionModel> mySubscriptionModels) {
                TipsManager.getInstance().setExpiringSubscripitionsToShow(mySubscriptionModels);
            }
        });
    }
}
