package com.normetia.viewranger.network.compatibility.http;

import android.net.Uri;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRStringUtils;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Account requests to the older XML web service: validating an account on this device (the
 * answer carries the account's map licence keys and any choices the server offers, such as
 * adding the device), creating an account, changing or resending a password, and unlocking a
 * server-managed feature such as a trial. Passwords are sent as their SHA-1 hash, in a POST body
 * (see newRequestBuilder).
 */
public class HttpAccountService extends HttpBaseService {

    /** Validate without asking the server for any further action. */
    public static final int VALIDATE_ACTION_NONE = 0;

    private static final int REQUEST_VALIDATE_ACCOUNT = 26;
    private static final int REQUEST_CREATE_USER = 13;
    private static final int REQUEST_CHANGE_PASSWORD = 14;
    private static final int REQUEST_RESEND_PASSWORD = 15;
    private static final int REQUEST_UNLOCKABLE_FEATURE = 42;

    /** The query fields of a request with a password hash that go in its POST body. */
    private static final String[] CREDENTIAL_FIELDS = {"uid", "email", "spwd", "newspwd"};

    private static HttpAccountService sharedInstance;

    public static HttpAccountService getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new HttpAccountService();
        }
        return sharedInstance;
    }

    /**
     * Validates the signed-in identity: its user name and stored password hash, or its social
     * sign-in token.
     */
    public Future<VRWebServiceResponse> makeValidateAccountRequestCurrentIdentity(int action) {
        UserIdentity identity = UserIdentity.getInstance();
        String token = identity.getSocialToken();
        if (token != null && token.length() > 0) {
            return makeValidateAccountRequestToken(identity.getAuthProvider(), token, action, null, null);
        }
        return submit(getValidateAccountUrl("uid=" + encode(identity.getUsername())
                + "&spwd=" + encode(identity.getHashedPassword()), action, null, null), REQUEST_VALIDATE_ACCOUNT);
    }

    /**
     * @param passwordIsHashed true when password already is the SHA-1 hash
     * @param option           the code of an option of an earlier answer, or null
     * @param deviceName       the name the account shows for this device, or null
     */
    public Future<VRWebServiceResponse> makeValidateAccountRequestEmailPassword(String emailOrUsername, String password, boolean passwordIsHashed,
                                                                              int action, String option, String deviceName) {
        return submit(getValidateAccountUrl(emailOrUsername, password, passwordIsHashed, action, option, deviceName), REQUEST_VALIDATE_ACCOUNT);
    }

    public String getValidateAccountUrl(String emailOrUsername, String password, boolean passwordIsHashed,
                                        int action, String option, String deviceName) {
        String hash = passwordIsHashed ? password : VRStringUtils.generateSha1(password);
        return getValidateAccountUrl("uid=" + encode(emailOrUsername) + "&spwd=" + encode(hash), action, option, deviceName);
    }

    public Future<VRWebServiceResponse> makeValidateAccountRequestToken(String provider, String token, int action, String option, String deviceName) {
        return submit(getValidateAccountUrl("token=" + encode(token) + "&provider=" + encode(provider), action, option, deviceName), REQUEST_VALIDATE_ACCOUNT);
    }

    /**
     * Fetches a validate URL as the server gave it (the code of an option of an earlier answer);
     * a user name and password hash in it go in the POST body.
     */
    public Future<VRWebServiceResponse> makeValidateAccountRequestUrl(final String url) {
        return submit(url, REQUEST_VALIDATE_ACCOUNT);
    }

    public Future<VRWebServiceResponse> makeCreateNewUserRequest(String email, String password, String oldAccountUserName, String deviceName) {
        return submit(getCreateNewUserUrl(email, password, oldAccountUserName, deviceName), REQUEST_CREATE_USER);
    }

    public String getCreateNewUserUrl(String email, String password, String oldAccountUserName, String deviceName) {
        StringBuilder url = new StringBuilder(VRConfigure.getWebServiceBaseUrl());
        url.append("createUser.php?email=").append(encode(email));
        url.append("&spwd=").append(encode(VRStringUtils.generateSha1(password)));
        if (oldAccountUserName != null && oldAccountUserName.length() > 0) {
            url.append("&olduid=").append(encode(oldAccountUserName));
        }
        appendDevice(url, deviceName);
        return url.toString();
    }

    public Future<VRWebServiceResponse> makeChangePasswordRequest(String emailOrUsername, String oldPassword, String newPassword) {
        return submit(getChangePasswordUrl(emailOrUsername, oldPassword, newPassword), REQUEST_CHANGE_PASSWORD);
    }

    public String getChangePasswordUrl(String emailOrUsername, String oldPassword, String newPassword) {
        StringBuilder url = new StringBuilder(VRConfigure.getWebServiceBaseUrl());
        url.append("changePassword.php?uid=").append(encode(emailOrUsername));
        url.append("&spwd=").append(encode(VRStringUtils.generateSha1(oldPassword)));
        url.append("&newspwd=").append(encode(VRStringUtils.generateSha1(newPassword)));
        return url.toString();
    }

    /**
     * Asks the server to e-mail a new password; either the user name or the e-mail address may be
     * empty.
     */
    public Future<VRWebServiceResponse> makeResendPasswordRequest(String username, String email) {
        return submit(getResendPasswordUrl(username, email), REQUEST_RESEND_PASSWORD);
    }

    public String getResendPasswordUrl(String username, String email) {
        StringBuilder url = new StringBuilder(VRConfigure.getWebServiceBaseUrl());
        url.append("resendPassword.php?uid=").append(encode(username));
        url.append("&email=").append(encode(email));
        return url.toString();
    }

    /**
     * Asks the server to unlock the feature (a trial or server-managed subscription) with this id
     * for the signed-in user; the answer says whether it was completed.
     */
    public Future<VRWebServiceResponse> makeUnlockableFeatureRequest(String featureId) {
        StringBuilder url = new StringBuilder(VRConfigure.getWebServiceBaseUrl());
        url.append("unlockableFeature.php?id=").append(encode(featureId));
        url.append("&appst=").append(VRConfigure.getAppStoreFlag());
        appendDevice(url, null);
        return submit(url.toString(), REQUEST_UNLOCKABLE_FEATURE);
    }

    /**
     * As makeUnlockableFeatureRequest, with the URL an in-app store page gave.
     */
    public Future<VRWebServiceResponse> makeUnlockableFeatureRequestWithURL(String url) {
        return submit(url, REQUEST_UNLOCKABLE_FEATURE);
    }

    private String getValidateAccountUrl(String credentials, int action, String option, String deviceName) {
        StringBuilder url = new StringBuilder(VRConfigure.getWebServiceBaseUrl());
        url.append("validateAccount.php?").append(credentials);
        url.append("&action=").append(action);
        if (option != null) {
            url.append("&option=").append(encode(option));
        }
        url.append("&ver=").append(versionToUrlVersion(VRConfigure.getVersion()));
        url.append("&prod=").append(VRConfigure.getProductCode());
        appendDevice(url, deviceName);
        return url.toString();
    }

    /**
     * Adds the device id (hid) and, when given, the device name.
     */
    private static void appendDevice(StringBuilder url, String deviceName) {
        String deviceId = DeviceIdUtils.getDeviceId();
        if (deviceId != null) {
            url.append("&hid=").append(encode(deviceId));
        }
        if (deviceName != null) {
            url.append("&devicename=").append(encode(deviceName));
        }
    }

    private static String encode(String value) {
        return value == null ? "" : Uri.encode(value);
    }

    /**
     * The request for an account URL. One with a password hash (spwd) is a POST whose form body
     * holds the user name and password hash fields, so they stay out of the URL, logs and caches;
     * the server reads them there as it read them from the query. Any other URL is fetched as it is.
     */
    public static Request.Builder newRequestBuilder(String url) {
        HttpUrl full = HttpUrl.get(url);
        if (full.queryParameter("spwd") == null) {
            return new Request.Builder().url(url);
        }
        HttpUrl.Builder rest = full.newBuilder();
        FormBody.Builder form = new FormBody.Builder();
        for (String name : CREDENTIAL_FIELDS) {
            String value = full.queryParameter(name);
            if (value != null) {
                form.add(name, value);
                rest.removeAllQueryParameters(name);
            }
        }
        return new Request.Builder().url(rest.build()).post(form.build());
    }

    private Future<VRWebServiceResponse> submit(final String url, final int requestType) {
        Callable<VRWebServiceResponse> callable = new Callable<VRWebServiceResponse>() {
            @Override
            public VRWebServiceResponse call() throws Exception {
                Request request = newRequestBuilder(url).build();
                if (request.body() != null) {
                    return doPost(request.url().toString(), getOkClient(), requestType, request.body());
                }
                return doGet(url, requestType);
            }
        };
        return HttpExecutor.get().submit(callable);
    }
}
