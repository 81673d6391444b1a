/*
 * Gates a paid feature by checking connectivity, then whether the signed-in user's subscription
 * covers the feature, then offering the paywall or explaining that purchases are unavailable, and
 * finally checking login. showOrReturn chains these steps as observables, and a false result skips
 * every later step. The showOrRun overloads observe the result on the main thread and turn the
 * final value into a callback. Dialog answers reach the chain through subjects that are completed
 * from button callbacks or from the paywall's activity result. The showOrRun overloads swallow
 * errors, and a chain that completes without a value runs no callback.
 */
package com.normetia.viewranger.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.DisabledFeatureMessage;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.outdooractive.OAIntentHelper;
import com.normetia.viewranger.ui.subscription_prompt.PaywallActivity;
import com.normetia.viewranger.utils.FeatureDisabledUtils;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.Locale;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.AsyncSubject;
import rx.subjects.PublishSubject;

public class FeatureNeedsSubscriptionDialog {

    /**
     * Feature keys matched with equals in userOwnsFeature and getMarketingDialogContent; any other
     * string is never owned and has no marketing text.
     */
    public static String FEATURE_FLYOVER   = "3dFlyover";
    public static String FEATURE_SKYLINE   = "skyline";
    public static String FEATURE_SEND_BUDDY_BEACON = "buddyBeacon";
    public static String FEATURE_SAVEOFFLINEMAPS = "saveOfflineMaps";
    public static String FEATURE_TRACK_PHOTOS = "moreTracksWithPhotos";

    /**
     * runOnCancel runs on a false result and may be null, while runOnAllowed is called without a
     * null check. If the chain errors or completes without emitting, neither one runs.
     */
    public static void showOrRun(final Activity activity, String feature, final Runnable runOnAllowedParam, final Runnable runOnCancel, boolean needsInternet, boolean needsLoggedIn, String previewTrackUrl) {
        final Runnable runOnAllowed = runOnAllowedParam;
        showOrReturn(activity, feature, needsInternet, needsLoggedIn, previewTrackUrl)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean shouldRun) {
                        if(shouldRun) {
                            runOnAllowed.run();
                        } else {
                            if (runOnCancel != null) {
                                runOnCancel.run();
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        //Do nothing
                    }
                });
    }

    /**
     * Variant with no cancel callback and no preview track, so a false result does nothing.
     */
    public static void showOrRun(final Activity activity, String feature, final Runnable runOnAllowedParam, boolean needsInternet, boolean needsLoggedIn) {
        showOrReturn(activity, feature, needsInternet, needsLoggedIn, null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean shouldRun) {
                        if(shouldRun) {
                            runOnAllowedParam.run();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        //Do nothing
                    }
                });
    }

    /**
     * Same as the previous overload but forwards previewTrackUrl to the paywall.
     */
    public static void showOrRun(final Activity activity, String feature, final String previewTrackUrl, final Runnable runOnAllowedParam, boolean needsInternet, boolean needsLoggedIn) {
        showOrReturn(activity, feature, needsInternet, needsLoggedIn, previewTrackUrl)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean shouldRun) {
                        if(shouldRun) {
                            runOnAllowedParam.run();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        //Do nothing
                    }
                });
    }

    /**
     * The steps run in order, and each returns false at once when the one before it did. First
     * comes network alone, with login not yet required. Next is ownership, with the purchase offer
     * as fallback, and last are login and network together. Ownership reads false for a logged-out
     * user, so such a user sees the offer before any login prompt. The first step moves to the
     * main thread so that dialogs can be built there.
     */
    public static Observable<Boolean> showOrReturn(final Activity activity, final String feature, boolean needsInternet, boolean needsLoggedIn, final String previewTrackUrl) {
        return Observable.just(true)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Boolean aBoolean) {
                        if(!aBoolean) return Observable.just(false);
                        return testOnlineAndLoggedIn(activity, false, needsInternet); //False means we still want network popup
                    }
                })
                .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Boolean aBoolean) {
                        if(!aBoolean) return Observable.just(false);
                        // An owned feature passes straight through as true; otherwise the result
                        // is whatever the offer or the disabled-purchase dialog yields.
                        return testIfUserOwnsFeature(feature, false)
                                .observeOn(AndroidSchedulers.mainThread())
                                .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                                    @Override
                                    public Observable<Boolean> call(Boolean aBoolean) {
                                        if(aBoolean) return Observable.just(true);
                                        return checkSubscriptionPurchaseDisabled(activity, feature, previewTrackUrl);
                                    }
                                });
                    }
                })
                .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Boolean aBoolean) {
                        if(!aBoolean) return Observable.just(false);
                        return testOnlineAndLoggedIn(activity, needsLoggedIn, needsInternet);
                    }
                });
    }

    /**
     * When purchases are enabled, skyline and flyover go straight to the paywall, passing whether
     * the default locale's country is GB. Other features first show the marketing dialog. The
     * direct-paywall path returns the bare subject, so if that subject completes without a value
     * the chain emits nothing instead of false.
     */
    private static Observable<Boolean> checkSubscriptionPurchaseDisabled(final Activity activity, final String feature, final String previewTrackUrl) {
        return FeatureDisabledUtils.checkSubscriptionPurchasesDisabled()
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Boolean disabled) {
                        if(!disabled) {
                            Locale locale = Locale.getDefault();
                            if(feature.equals(FEATURE_SKYLINE) || feature.equals(FEATURE_FLYOVER)) {
                                PublishSubject<Boolean> subscriber = PublishSubject.create();
                                userWantsToSubscribe(activity, feature, previewTrackUrl, subscriber, locale.getCountry().equalsIgnoreCase("gb"));
                                return subscriber.asObservable();
                            } else {
                                return askUserToSubscribe(activity, feature, previewTrackUrl);
                            }
                        } else {
                            return showSubscriptionDisabledDialog(activity, feature);
                        }
                    }
                });
    }

    /**
     * Cancel emits false. Upgrade hands the same subject to the paywall flow, whose ownership
     * recheck supplies the value. firstOrDefault turns a completion without a value into false.
     */
    private static Observable<Boolean> askUserToSubscribe(final Activity activity, final String feature, final String previewTrackUrl) {
        final PublishSubject<Boolean> subscriber = PublishSubject.create();

        MaterialDialog.Builder builder = getMarketingDialog(activity, feature);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                userWantsToSubscribe(activity, feature, previewTrackUrl, subscriber, false);
            }
        });

        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                subscriber.onNext(false);
                subscriber.onCompleted();
            }
        });

        builder.show();

        return subscriber.firstOrDefault(false);
    }

    /**
     * Under a BaseActivity, any paywall result, whatever its code, triggers a network-only
     * ownership lookup, so a completed purchase becomes true, while a failed lookup completes the
     * subject with no value. Other activities just start the paywall and complete the subject at
     * once with no value.
     */
    private static void userWantsToSubscribe(final Activity activity, final String feature, String previewTrackUrl, final PublishSubject<Boolean> subject, boolean isGbUser) {
        Intent intent = PaywallActivity.createIntent(activity, feature, previewTrackUrl, null, isGbUser);

        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).startActivityForResult(intent, new BaseActivity.VRActivityResultHandler() {
                @Override
                public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                    testIfUserOwnsFeature(feature, true)
                            .subscribe(new Action1<Boolean>() {
                                @Override
                                public void call(Boolean aBoolean) {
                                    subject.onNext(aBoolean);
                                    subject.onCompleted();
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    subject.onCompleted();
                                }
                            });
                    return true;
                }
            });
        } else {
            activity.startActivity(intent);

            subject.onCompleted();
        }
    }

    /**
     * Builds the marketing dialog without showing it, so callers can attach button handlers; the
     * content is null for an unknown feature.
     */
    public static MaterialDialog.Builder getMarketingDialog(Activity activity, String feature) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.title(R.string.dialog_title_subscription_feature);
        builder.content(getMarketingDialogContent(activity, feature));
        builder.positiveText(R.string.dialog_button_upgrade);
        builder.negativeText(R.string.dialog_button_cancel);

        return builder;
    }

    /**
     * With neither flag set the result is true at once. When login is required,
     * FeatureNeedsLoginDialog decides, and it is told whether network is needed as well. An
     * AsyncSubject emits only on completion, so a refusal (completion with no value) becomes false
     * through firstOrDefault. When only network is needed, an offline device gets the network
     * dialog and false.
     */
    private static Observable<Boolean> testOnlineAndLoggedIn(Activity activity, boolean isUserNeedToBeLoggedIn, boolean isInternetNeeded) {
        if(isInternetNeeded || isUserNeedToBeLoggedIn) {
            //check login status
            if(isUserNeedToBeLoggedIn) {
                //Need to be logged in
                //Observable waits for the dialog to return
                final AsyncSubject<Boolean> subject = AsyncSubject.create();
                FeatureNeedsLoginDialog.showOrRun(activity, 0, new Runnable() {
                    @Override
                    public void run() {
                        subject.onNext(true);
                        subject.onCompleted();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        subject.onCompleted();
                    }
                }, isInternetNeeded);

                return subject.asObservable().firstOrDefault(false);
            } else {
                //Only network needed
                if(!MiscUtils.isNetworkConnected()) {
                    FeatureNeedsNetworkDialog.show(activity, 0);
                    return Observable.just(false);
                } else {
                    return Observable.just(true);
                }
            }
        } else {
            return Observable.just(true);
        }
    }

    /**
     * A logged-out user gets false with no request made. reset selects NETWORK_ONLY, skipping
     * cached profile data, which the paywall recheck uses to see a fresh purchase; otherwise
     * CACHE_THEN_NETWORK is used. A missing user or a missing features block maps to false.
     */
    public static Observable<Boolean> testIfUserOwnsFeature(final String feature, boolean reset) {
        if (!UserIdentity.getInstance().isUserLoggedIn()) {
            return Observable.just(false);
        }

        return UserService.getService()
                .getMe(reset ? CacheService.CacheMode.NETWORK_ONLY : CacheService.CacheMode.CACHE_THEN_NETWORK)
                .map(new Func1<User, Boolean>() {
                    @Override
                    public Boolean call(User user) {
                        if(user == null) return false;
                        if(user.subscriptionFeatures == null) return false;
                        return userOwnsFeature(feature, user.subscriptionFeatures);
                    }
                });
    }

    /**
     * Each key is paired with its own capability check; an unknown key, or a capability that is
     * off, gives false.
     */
    private static boolean userOwnsFeature(String feature, User.SubscriptionFeatures subscriptionFeatures) {
        if(feature.equals(FEATURE_FLYOVER) && subscriptionFeatures.can3DView()) {
            return true;
        } else if(feature.equals(FEATURE_SKYLINE) && subscriptionFeatures.canSeeSkyline()) {
            return true;
        } else if(feature.equals(FEATURE_SEND_BUDDY_BEACON) && subscriptionFeatures.canSendBuddyBeacon()) {
            return true;
        } else if(feature.equals(FEATURE_SAVEOFFLINEMAPS) && subscriptionFeatures.canSaveOfflineMaps()) {
            return true;
        } else if(feature.equals(FEATURE_TRACK_PHOTOS) && subscriptionFeatures.canUploadTrackWithPhotos()) {
            return true;
        }
        return false;
    }

    /**
     * Use to determine if a premium icon is shown
     */
    public static Observable<Boolean> showPremiumIcon(String feature, boolean reset) {
        // Emits false for a logged-out user, and otherwise the result of the ownership lookup.
        if (!UserIdentity.getInstance().isUserLoggedIn()) {
            return Observable.just(false);
        }
        return testIfUserOwnsFeature(feature, reset);
    }

    /**
     * Blocks the calling thread until the lookup's first value arrives; with reset true, that
     * means waiting on a network request.
     */
    public static boolean showPremiumIconBlocking(String feature, boolean reset) {
        return showPremiumIcon(feature, reset)
                .toBlocking()
                .first();
    }

    /**
     * Marketing text for a known feature key, and null for any other key.
     */
    private static String getMarketingDialogContent(Context context, String feature) {
        if(feature.equals(FeatureNeedsSubscriptionDialog.FEATURE_FLYOVER)) {
            return context.getString(R.string.subscription_feature_ViewIn3D_message);
        } else if(feature.equals(FeatureNeedsSubscriptionDialog.FEATURE_SKYLINE)) {
            return context.getString(R.string.subscription_feature_Skyline_message);
        } else if(feature.equals(FeatureNeedsSubscriptionDialog.FEATURE_SEND_BUDDY_BEACON)) {
            return context.getString(R.string.subscription_feature_SendBuddyBeacon_message);
        } else if(feature.equals(FeatureNeedsSubscriptionDialog.FEATURE_SAVEOFFLINEMAPS)) {
            return context.getString(R.string.subscription_feature_SaveOffineMap_message);
        } else if(feature.equals(FeatureNeedsSubscriptionDialog.FEATURE_TRACK_PHOTOS)) {
            return context.getString(R.string.subscription_feature_MoreTracksWithPhotos_message);
        }

    	return null;
    }

    /**
     * Fetches the purchase-unavailable message and, if there is one, shows it. The positive button
     * passes the message's url, with the feature appended as a query parameter, to
     * OAIntentHelper's landing-page handler: a url ending in '?src=app' for skyline becomes
     * '?src=app&feature=skyline'. Positive and negative both emit false, so the feature never runs
     * from here, and other buttons emit nothing.
     */
    public static Observable<Boolean> showSubscriptionDisabledDialog(final Activity activity, final String feature) {
        // Created outside flatMap so that the button callback and the returned observable share
        // one subject.
        final PublishSubject<Boolean> subject = PublishSubject.create();
        return FeatureDisabledUtils.getSubscriptionPurchasesDisabledMessage()
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<DisabledFeatureMessage, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(final DisabledFeatureMessage disabledFeatureMessage) {
                        if(disabledFeatureMessage != null) {
                            MaterialDialog.Builder builder = FeatureDisabledUtils.showSubscriptionNotAvailableMessage(activity, disabledFeatureMessage);
                            builder.onAny(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    if (which == DialogAction.POSITIVE) {
                                        String url = disabledFeatureMessage.url + "&feature=" + feature;
                                        OAIntentHelper.INSTANCE.handleOABannerLandingPage(activity, url);
                                        subject.onNext(false);
                                        subject.onCompleted();
                                    } else if (which == DialogAction.NEGATIVE) {
                                        subject.onNext(false);
                                        subject.onCompleted();
                                    }
                                }
                            });

                            builder.show();
                        }
                        return subject.firstOrDefault(false);
                    }
                });
    }
}
