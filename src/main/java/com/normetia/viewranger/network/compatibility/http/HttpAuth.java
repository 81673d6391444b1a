package com.normetia.viewranger.network.compatibility.http;

import android.net.Uri;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRStringUtils;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.compatibility.models.AuthResponse;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.exceptions.ExposedException;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.functions.Action1;

/**
 * The session with the older XML web service. authenticateUser2.php opens it (the server keeps it
 * in its session cookie, which the shared OkHttp cookie store holds): with the signed-in user's
 * name and password hash or social token, or for the device alone when nobody is signed in.
 * Requests through HttpBaseService authenticate first when there is no session, and call
 * requestAuth when the server reports that the session is gone.
 */
public class HttpAuth extends HttpBaseService
{
    private static HttpAuth sInstance;

    private static final Pattern AUKEY = Pattern.compile("<AUKEY>(.*?)</AUKEY>", Pattern.DOTALL);
    private static final Pattern ERROR = Pattern.compile("<ERROR>(.*?)</ERROR>", Pattern.DOTALL);
    private static final Pattern ERRCODE = Pattern.compile("<ERRCODE>\\s*(-?\\d+)\\s*</ERRCODE>");
    private static final Pattern AUTH_ID = Pattern.compile("<AUTH_ID>\\s*(-?\\d+)\\s*</AUTH_ID>");
    private static final Pattern HANDSET_ACTIVE = Pattern.compile("<HANDSET_ACTIVE>\\s*(-?\\d+)\\s*</HANDSET_ACTIVE>");
    private static final Pattern NEW_USER = Pattern.compile("<NEW_USER>\\s*(-?\\d+)\\s*</NEW_USER>");
    private static final Pattern EXTENDED_TOKEN = Pattern.compile("<EXTENDED_TOKEN>(.*?)</EXTENDED_TOKEN>", Pattern.DOTALL);

    private final Object mAuthLock = new Object();
    private final Object mStateLock = new Object();
    private int mAuthGeneration = 0;
    private volatile boolean mAuthenticated = false;
    private AuthResponse mLastResponse;

    private HttpAuth()
    {
        // The session follows the account: each log in and log out that UserIdentity announces
        // opens a new one for the new identity.
        UserIdentity.getInstance().getLoginObservable().subscribe(new Action1<Void>()
        {
            @Override
            public void call(Void aVoid)
            {
                requestAuth();
            }
        });
    }

    public static synchronized HttpAuth getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new HttpAuth();
        }
        return sInstance;
    }

    public boolean isAuthenticated()
    {
        return mAuthenticated;
    }

    /**
     * Marks the session as open, after a request that needs it has succeeded.
     */
    public void setAuthenticated()
    {
        mAuthenticated = true;
    }

    /**
     * Forgets the session (the user changed, or the server lost it) and opens a new one in the
     * background. Requests made meanwhile wait for it.
     */
    public void requestAuth()
    {
        synchronized (mStateLock)
        {
            mAuthGeneration++;
            mAuthenticated = false;
        }
        Observable.fromCallable(new Callable<AuthResponse>()
        {
            @Override
            public AuthResponse call() throws Exception
            {
                return doAuthRequestBlocking();
            }
        }).subscribeOn(VRSchedulers.network()).subscribe(new Action1<AuthResponse>()
        {
            @Override
            public void call(AuthResponse authResponse)
            {
            }
        }, new Action1<Throwable>()
        {
            @Override
            public void call(Throwable throwable)
            {
                // the next request tries again
                VRDebug.logWarning(10, "Authentication failed: " + throwable);
            }
        });
    }

    /**
     * Opens a session for the current identity unless one is open, and returns the server's
     * answer (an error answer when the credentials are refused). Blocks; not for the main thread.
     */
    public AuthResponse doAuthRequestBlocking() throws IOException, InterruptedException, ExposedException, HttpBaseService.AuthException
    {
        synchronized (mAuthLock)
        {
            if (mAuthenticated && mLastResponse != null)
            {
                return mLastResponse;
            }
            UserIdentity identity = UserIdentity.getInstance();
            String username = null;
            String passwordHash = null;
            String token = null;
            String provider = null;
            if (identity.isUserLoggedIn())
            {
                String socialToken = identity.getSocialToken();
                if (socialToken != null && socialToken.length() > 0)
                {
                    token = socialToken;
                    provider = identity.getAuthProvider();
                }
                else
                {
                    username = identity.getUsername();
                    passwordHash = identity.getHashedPassword();
                }
            }
            AuthResponse authResponse = authenticate(username, passwordHash, token, provider);
            if (!authResponse.isError())
            {
                // the server's id of the signed-in user (0 for the device alone)
                identity.setUserId(authResponse.getAuthId());
            }
            return authResponse;
        }
    }

    /**
     * Opens a session with the given credentials: a user name and plain password, or a social
     * sign-in token and its provider. Emits the server's answer.
     */
    public Observable<AuthResponse> doAuthRequest(final String username, final String password, final String token, final String provider)
    {
        return Observable.fromCallable(new Callable<AuthResponse>()
        {
            @Override
            public AuthResponse call() throws Exception
            {
                synchronized (mAuthLock)
                {
                    String passwordHash = (password != null && password.length() > 0) ? VRStringUtils.generateSha1(password) : null;
                    return authenticate(username, passwordHash, token, provider);
                }
            }
        }).subscribeOn(VRSchedulers.network());
    }

    private AuthResponse authenticate(String username, String passwordHash, String token, String provider) throws IOException, InterruptedException
    {
        if (Thread.interrupted())
        {
            throw new InterruptedException();
        }
        int generation;
        synchronized (mStateLock)
        {
            generation = mAuthGeneration;
        }
        mAuthenticated = false;

        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        StringBuilder url = new StringBuilder(VRConfigure.getWebServiceBaseUrl());
        url.append("authenticateUser2.php?");
        // The user name and password hash go in the POST body, so they stay out of logs and caches.
        FormBody.Builder form = new FormBody.Builder();
        if (username != null && passwordHash != null)
        {
            form.add("uid", username);
            form.add("spwd", passwordHash);
        }
        else if (token != null)
        {
            url.append("token=").append(Uri.encode(token));
            url.append("&provider=").append(Uri.encode(provider != null ? provider : ""));
            url.append('&');
        }
        url.append("ver=").append(Uri.encode(VRConfigure.getVersion()));
        url.append("&prod=").append(VRConfigure.getProductCode());
        url.append("&lang=").append(Uri.encode(lang));
        url.append("&os=android");
        url.append("&appst=").append(VRConfigure.getAppStoreFlag());
        url.append("&region=").append(Uri.encode(lang + "_" + country));
        String hid = DeviceIdUtils.getDeviceId();
        if (hid != null)
        {
            url.append("&hid=").append(Uri.encode(hid));
        }

        Request request = new Request.Builder().url(url.toString()).post(form.build()).build();
        Response response = getOkClient().newCall(request).execute();
        String body;
        try
        {
            body = response.body().string();
        }
        finally
        {
            response.close();
        }

        AuthResponse authResponse = parse(body);
        if (!authResponse.isError())
        {
            mLastResponse = authResponse;
            synchronized (mStateLock)
            {
                if (generation == mAuthGeneration)
                {
                    mAuthenticated = true;
                }
            }
        }
        return authResponse;
    }

    /**
     * Reads the AUTH answer: AUKEY, AUTH_ID, HANDSET_ACTIVE, NEW_USER and EXTENDED_TOKEN, or ERROR
     * and ERRCODE. An answer with neither a key nor an error counts as an error (code 1).
     */
    static AuthResponse parse(String body)
    {
        AuthResponse authResponse = new AuthResponse();
        Matcher m = ERROR.matcher(body);
        if (m.find())
        {
            authResponse.setErrorText(m.group(1).trim());
            Matcher code = ERRCODE.matcher(body);
            // Callers take a positive code as failure; an error without its own code gets 1.
            authResponse.setErrorCode(code.find() ? Long.parseLong(code.group(1)) : 1);
            return authResponse;
        }
        m = AUKEY.matcher(body);
        if (!m.find())
        {
            authResponse.setErrorCode(1);
            return authResponse;
        }
        authResponse.setAuthKey(m.group(1).trim());
        m = AUTH_ID.matcher(body);
        if (m.find())
        {
            authResponse.setAuthId(Long.parseLong(m.group(1)));
        }
        m = HANDSET_ACTIVE.matcher(body);
        if (m.find())
        {
            authResponse.setHandsetActive(Integer.parseInt(m.group(1)));
        }
        m = NEW_USER.matcher(body);
        if (m.find())
        {
            authResponse.setNewUser(Integer.parseInt(m.group(1)));
        }
        m = EXTENDED_TOKEN.matcher(body);
        if (m.find())
        {
            authResponse.setExtendedToken(m.group(1).trim());
        }
        return authResponse;
    }
}
