/*
 * Keeps the server registration in step with this device's Firebase messaging token. updateToken
 * compares Firebase's current token with the one NotificationSettings recorded. Only when they
 * differ does sendRegistrationToVRServer get or create a device id, register the pair through
 * PushNotificationsService, and store the token the server returns.
 */
package com.normetia.viewranger.notifications;

import com.normetia.viewranger.network.api.PushNotificationsService;
import com.normetia.viewranger.network.api.models.PushTokenModel;
import com.normetia.viewranger.settings.NotificationSettings;
import com.normetia.viewranger.ui.utils.DeviceIdUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class PushNotificationsFirebaseIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
    }

    public static void updateToken() {
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            String currentToken = NotificationSettings.getInstance().getRegisteredToken();

            // An equal token skips the network call, so repeated calls do nothing once the token
            // is registered.
            if (token != null && !token.equals(currentToken)) {
                sendRegistrationToVRServer(token);
            }
        } catch (IllegalStateException ignored) {}
    }

    public static void sendRegistrationToVRServer(final String token) {
        DeviceIdUtils
            .getOrGenerateDeviceId()
            .flatMap(new Func1<String, Observable<PushTokenModel>>() {
                @Override
                public Observable<PushTokenModel> call(String deviceId) {
                    // A null or empty device id turns into an error, so registerToken is never
                    // called without one.
                    if (deviceId == null || deviceId.isEmpty()) {
                        return Observable.error(new Throwable("Device id can't be null"));
                    }

                    return PushNotificationsService.getInstance().registerToken(deviceId, token);
                }
            }).subscribe(new Action1<PushTokenModel>() {
                @Override
                public void call(PushTokenModel pushTokenModel) {
                    NotificationSettings.getInstance().setRegisteredToken(pushTokenModel.getToken());
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    // Failures are only logged. The stored token stays as it was, so a later
                    // updateToken call tries again.
                    throwable.printStackTrace();
                }
            });
    }
}
