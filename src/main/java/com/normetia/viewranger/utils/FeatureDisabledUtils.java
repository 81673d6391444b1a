/*
 * Reports whether the map shop or subscription purchases are turned off for the current user,
 * either as a Boolean or as the DisabledFeatureMessage to show. Each of the four query methods
 * picks its source when it is called. A logged-in user's profile is read from UserService in
 * cache-then-network mode; otherwise the anonymous feature settings come from
 * FeatureSettingService. Each emitted item is then mapped through flatMap. The dialog method turns
 * such a message into a builder for the caller to show.
 */
package com.normetia.viewranger.utils;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.FeatureSettingService;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.DisabledFeatureMessage;
import com.normetia.viewranger.network.api.models.EmbeddedResponse;
import com.normetia.viewranger.network.api.models.User;

import rx.Observable;
import rx.functions.Func1;

public class FeatureDisabledUtils {

    /**
     * Emits the disabled-feature message when the source's disableMapShop flag is set, and null
     * otherwise. Null is also emitted when the source itself emitted null, so subscribers must
     * accept a null item rather than expect an empty stream.
     */
    public static Observable<DisabledFeatureMessage> getMapShopFeatureDisabledMessage() {
        // Login state is read once, when this method runs, not when the returned Observable is
        // subscribed; a login or logout after that does not switch the source.
        if (UserIdentity.getInstance().isUserLoggedIn()) {
            return UserService.getService().getMe(CacheService.CacheMode.CACHE_THEN_NETWORK)
                    .flatMap(new Func1<User, Observable<DisabledFeatureMessage>>() {
                        @Override
                        public Observable<DisabledFeatureMessage> call(User user) {
                            if (user != null && user.disableMapShop) {
                                return Observable.just(user.disabledFeatureMessage);
                            } else {
                                return Observable.just(null);
                            }
                        }
                    });
        } else {
            // Logged-out users get the feature settings response instead of a profile; it carries
            // the same flag and message fields.
            return FeatureSettingService.getService().getFeatureSetting()
                    .flatMap(new Func1<EmbeddedResponse, Observable<DisabledFeatureMessage>>() {
                        @Override
                        public Observable<DisabledFeatureMessage> call(EmbeddedResponse embeddedResponse) {
                            if (embeddedResponse != null && embeddedResponse.disableMapShop) {
                                return Observable.just(embeddedResponse.disabledFeatureMessage);
                            } else {
                                return Observable.just(null);
                            }
                        }
                    });
        }
    }

    /**
     * Uses the same source choice as the message variant but reduces each emission to the flag. A
     * null user or settings response counts as not disabled, so the item is false rather than an
     * error.
     */
    public static Observable<Boolean> checkMapShopFeatureDisabled() {
        if (UserIdentity.getInstance().isUserLoggedIn()) {
            return UserService.getService().getMe(CacheService.CacheMode.CACHE_THEN_NETWORK)
                    .flatMap(new Func1<User, Observable<Boolean>>() {
                        @Override
                        public Observable<Boolean> call(User user) {
                            return Observable.just(user != null && user.disableMapShop);
                        }
                    });
        } else {
            return FeatureSettingService.getService().getFeatureSetting()
                    .flatMap(new Func1<EmbeddedResponse, Observable<Boolean>>() {
                        @Override
                        public Observable<Boolean> call(EmbeddedResponse embeddedResponse) {
                            return Observable.just(embeddedResponse != null && embeddedResponse.disableMapShop);
                        }
                    });
        }
    }

    /**
     * Mirrors the map-shop message query but tests disableSubscriptionPurchase. Both flags share
     * the one disabledFeatureMessage field, so which feature is off is known from the method
     * called, not from the message itself.
     */
    public static Observable<DisabledFeatureMessage> getSubscriptionPurchasesDisabledMessage() {
        if (UserIdentity.getInstance().isUserLoggedIn()) {
            return UserService.getService().getMe(CacheService.CacheMode.CACHE_THEN_NETWORK)
                    .flatMap(new Func1<User, Observable<DisabledFeatureMessage>>() {
                        @Override
                        public Observable<DisabledFeatureMessage> call(User user) {
                            if (user != null && user.disableSubscriptionPurchase) {
                                return Observable.just(user.disabledFeatureMessage);
                            } else {
                                return Observable.just(null);
                            }
                        }
                    });
        } else {
            return FeatureSettingService.getService().getFeatureSetting()
                    .flatMap(new Func1<EmbeddedResponse, Observable<DisabledFeatureMessage>>() {
                        @Override
                        public Observable<DisabledFeatureMessage> call(EmbeddedResponse embeddedResponse) {
                            if (embeddedResponse != null && embeddedResponse.disableSubscriptionPurchase) {
                                return Observable.just(embeddedResponse.disabledFeatureMessage);
                            } else {
                                return Observable.just(null);
                            }
                        }
                    });
        }
    }

    /**
     * Boolean form of the subscription check: emits true only when a non-null source has
     * disableSubscriptionPurchase set.
     */
    public static Observable<Boolean> checkSubscriptionPurchasesDisabled() {
        if (UserIdentity.getInstance().isUserLoggedIn()) {
            return UserService.getService().getMe(CacheService.CacheMode.CACHE_THEN_NETWORK)
                    .flatMap(new Func1<User, Observable<Boolean>>() {
                        @Override
                        public Observable<Boolean> call(User user) {
                            return Observable.just(user != null && user.disableSubscriptionPurchase);
                        }
                    });
        } else {
            return FeatureSettingService.getService().getFeatureSetting()
                    .flatMap(new Func1<EmbeddedResponse, Observable<Boolean>>() {
                        @Override
                        public Observable<Boolean> call(EmbeddedResponse embeddedResponse) {
                            return Observable.just(embeddedResponse != null && embeddedResponse.disableSubscriptionPurchase);
                        }
                    });
        }
    }

    /**
     * Only configures and returns a builder; showing it and attaching button callbacks is left to
     * the caller. The message must be non-null, because its body and button text are read
     * directly.
     */
    public static MaterialDialog.Builder showSubscriptionNotAvailableMessage(Activity activity, DisabledFeatureMessage disabledMessage) {
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(activity);

        dialog.title(R.string.dialog_title_subscription_feature);
        dialog.content(disabledMessage.bodyText);
        dialog.positiveText(disabledMessage.buttonText);
        dialog.negativeText(R.string.dialog_button_cancel);
        // Back presses and outside taps do not dismiss the dialog, so the user has to pick one of
        // the two buttons.
        dialog.cancelable(false);

        return dialog;
    }
}
