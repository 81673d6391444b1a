/*
 * Posts the user's stored consent-prompt answer to the user service, but only when the user is
 * logged in, the network is connected, settings say consent should be posted, and a stored
 * response exists. The call is fire-and-forget: execute returns null straight after subscribing,
 * and the outcome is handled later on the main thread. The stored prompt is cleared only after the
 * service emits a value, so a failed post keeps it for another attempt.
 */
package com.normetia.viewranger.tasks;

import com.normetia.rxrunner.Task;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.UserConsentPromptResponse;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.utils.MiscUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class UserConsentPostTask extends Task {

    public UserConsentPostTask(String name) {
        super(name, 0);
    }

    @Override
    public Observable<Boolean> execute() throws Exception {
        if (!UserIdentity.getInstance().isUserLoggedIn() || !MiscUtils.isNetworkConnected()) {
            return null;
        }

        if (!UserSettings.getInstance().shouldPostConsent()) {
            return null;
        }

        final UserConsentPromptResponse response = UserSettings.getInstance().getUserConsentResponse();
        if (response == null) {
            return null;
        }

       // Results are observed on the main thread, so clearing the stored prompt happens there.
       UserService.getService().updateUserConsentPrompt(response.getType(), response.getResponse())
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe(new Subscriber<Void>() {

                   @Override
                   public void onCompleted() {

                   }

                   @Override
                   public void onError(Throwable e) {
                       // Errors are only printed, and the stored prompt stays in place.
                       e.printStackTrace();
                   }

                   @Override
                   public void onNext(Void aVoid) {
                       // Clearing happens in onNext, so a stream that completes without emitting
                       // leaves the prompt stored.
                       UserSettings.getInstance().clearUserConsentPrompt();

                   }
               });

        return null;
    }
}
