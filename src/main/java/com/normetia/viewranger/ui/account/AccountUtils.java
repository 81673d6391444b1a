/*
 * Fetches account licences from the server and applies them. loadLicensesFromServer sends a
 * validate request for the current identity and handles it on the network scheduler. A response
 * with no error, auth OK and no pending validate options chains into applyLicenses; any other
 * response yields false. applyLicenses runs only when subscribed, on the disk scheduler: it adds
 * each map licence key to VRLicenseManager, has the map controller reread the licences and emits
 * true.
 */
package com.normetia.viewranger.ui.account;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRLicenseManager;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpAccountService;
import com.normetia.viewranger.ui.utils.VRSchedulers;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * Static helpers only; results arrive on background schedulers unless the caller adds observeOn.
 */
public class AccountUtils {
    public static Observable<Boolean> loadLicensesFromServer() {

        // makeValidateAccountRequestCurrentIdentity is invoked when this method is called, not on
        // subscribe; subscribeOn puts the subscription work on the network scheduler.
        return Observable.from(HttpAccountService.getInstance().makeValidateAccountRequestCurrentIdentity(HttpAccountService.VALIDATE_ACTION_NONE))
                .subscribeOn(VRSchedulers.network())
                .flatMap(new Func1<VRWebServiceResponse, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(VRWebServiceResponse vrWebServiceResponse) {

                        // All three must hold: no error, auth OK, and validate options null or
                        // empty. Example: a response listing one validate option emits false and
                        // applies nothing.
                        if (!vrWebServiceResponse.isError() && vrWebServiceResponse.isAuthOk()
                                && (vrWebServiceResponse.getAccountValidateOptions() == null || vrWebServiceResponse.getAccountValidateOptions().length <= 0)) {
                            return applyLicenses(vrWebServiceResponse);

                        } else {
                            return Observable.just(Boolean.FALSE);
                        }
                    }
                });
    }

    /**
     * Emits true once the map controller has reread licences, even when response or the manager is
     * null and no keys were added. The work runs on the disk scheduler, including when reached
     * through the flatMap above.
     */
    public static Observable<Boolean> applyLicenses(final VRWebServiceResponse response) {

        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {

                if (response != null) {
                    VRLicenseManager manager = VRLicenseManager.getInstance();
                    if (manager != null) {
                        String[] mapLicenses = response.getMapLicenseKeys();
                        // A null or empty key list adds nothing, but the reread below still runs.
                        if (mapLicenses != null && mapLicenses.length > 0) {
                            for (int i = 0; i < mapLicenses.length; ++i) {
                                String key = mapLicenses[i];
                                manager.addLicenseKey(key);
                            }
                        }
                    }
                }

                VRApplication.getApp().getMapController().readAndApplyLicenses();
                subscriber.onNext(Boolean.TRUE);
                subscriber.onCompleted();
            }
        })
        .subscribeOn(VRSchedulers.disk());

    }
}
