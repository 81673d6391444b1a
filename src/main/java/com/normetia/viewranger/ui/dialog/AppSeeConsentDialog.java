package com.normetia.viewranger.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import androidx.annotation.NonNull;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appsee.Appsee;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.network.api.AppSeeService;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utilsandroid.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class AppSeeConsentDialog {
    /**
     * Emits false whenever the dialog is not shown. A stored decision is emitted as is. In testing
     * mode each skip reason is toasted, and the dialog is shown whatever the server answers.
     */
    public static Observable<Boolean> showIfNeeded(final Activity activity) {

        final boolean testing = DebugSettings.getInstance().getAppSeeDebuggingEnabled();

        // Only the language codes "de" and "en" pass. This check runs before the stored-decision
        // check, so other locales get false even after a decision was made.
        String locale = Locale.getDefault().getLanguage().toLowerCase();
        if (!locale.equals("de") && !locale.equals("en")) {
            if (testing) {
                Toast.makeText(activity, "appsee consent dialog: not seeing because: locale is : " + locale, Toast.LENGTH_SHORT).show();
            }
            return Observable.just(false); // ask user only in english and german
        }

        // A non-null raw value means the user already chose, so no network call is made.
        if (UserSettings.getInstance().isAppSeeAnalyticsEnabledRaw() != null) {
            if (testing) {
                Toast.makeText(activity, "appsee consent dialog: not seeing because: user already made a decision on appsee: " + UserSettings.getInstance().isAppSeeAnalyticsEnabledRaw(), Toast.LENGTH_SHORT).show();
            }
            return Observable.just(UserSettings.getInstance().isAppSeeAnalyticsEnabled());
        }

        long javaTimestampOfLastApiCallToShowApi = AppSettings.getInstance().getRequestedApiToShowAppSeePermissionDialogTimestamp(); //ms!!
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms. This is below the int maximum, so the int
        // multiplication does not overflow.
        long javaTimestampOfOneWeekAgo = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000); //7 days back in ms
        // Positive means the last request was made within the past week. Testing mode only toasts
        // this and goes on.
        if (javaTimestampOfLastApiCallToShowApi - javaTimestampOfOneWeekAgo > 0) {
            if (!testing) {
                return Observable.just(false); // do not ask API too often
            } else {
                Toast.makeText(activity, "appsee consent dialog: normally not seeing because: api rate limiting", Toast.LENGTH_SHORT).show();
            }

        }

        if (!AppSettings.getInstance().getAnalyticsEnabled()) {
            if (testing) {
                Toast.makeText(activity, "appsee consent dialog: not seeing because: analytics are disabled", Toast.LENGTH_SHORT).show();
            }
            return Observable.just(false);
        }

        // Both flags off means crash reporting was switched off entirely.
        if (!UserSettings.getInstance().getCrashReportsAutoSend() && !UserSettings.getInstance().getCrashReportsPrompt()) {
            if (testing) {
                Toast.makeText(activity, "appsee consent dialog: not seeing because: crash reporting got disabled by user manually", Toast.LENGTH_SHORT).show();
            }
            return Observable.just(false);
        }

         // test network availability
        if (!MiscUtils.isNetworkConnected()) {
            if (testing) {
                Toast.makeText(activity, "appsee consent dialog: not seeing because: no internet connection", Toast.LENGTH_SHORT).show();
            }
            return Observable.just(false);
        }

        // ask backend if the consent dialog should be shown
        Observable<Boolean> observable = AppSeeService.getInstance().getShouldShowAppSeeConsentDialog(testing);
        // The timestamp is stored as soon as the request is set up, so a later timeout or error
        // still counts toward the weekly limit.
        AppSettings.getInstance().requestedApiToShowAppSeePermissionDialog();

        // After 5 seconds a timeout error is raised, and onErrorReturn turns it into false. Toasts
        // and the dialog need the main thread.
        return observable.timeout(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<Boolean, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Boolean doShowDialog) {

                        if (testing) {
                            Toast.makeText(activity, "appsee consent dialog: server says: " + doShowDialog, Toast.LENGTH_SHORT).show();
                        }

                        if (doShowDialog || testing) {
                            return show(activity);
                        } else {
                            return Observable.just(false);
                        }
                    }})
                .onErrorReturn(new Func1<Throwable, Boolean>() {
                    @Override
                    public Boolean call(Throwable throwable) {
                        if (testing) {
                            Toast.makeText(activity, "appsee consent dialog: error on asking api: " + throwable, Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    }
                });
    }

    /**
     * Emits true on dismiss and completes on Yes. firstOrDefault(false) gives false if completion
     * comes before any onNext.
     */
    private static Observable<Boolean> show(final Activity activity) {
        final PublishSubject<Boolean> subject = PublishSubject.create();

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.content(R.string.appsee_consent_message);

        builder.positiveText(R.string.dialog_button_yes);
        builder.negativeText(R.string.dialog_button_no);
        // The dialog cannot be cancelled, so the user must press a button.
        builder.cancelable(false);
        builder.dismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                subject.onNext(true); // true => done
                Analytics.logEvent(Analytics.Category.AppseeConsentDialog, Analytics.Action.Dismissed);
            }
        });

        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                UserSettings.getInstance().setEnableAppSeeAnalytics(false);
                // No turns off automatic crash sending but leaves crash reporting on prompt.
                UserSettings.getInstance().setCrashReportsAutoSend(false);
                UserSettings.getInstance().setCrashReportsPrompt(true);

                Analytics.logEvent(Analytics.Category.AppseeConsentDialog, Analytics.Action.Deactivated);
            }
        });

        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                UserSettings.getInstance().setEnableAppSeeAnalytics(true);
                // Recording starts right away on consent, without waiting for a restart.
                Appsee.start();

                Analytics.logEvent(Analytics.Category.AppseeConsentDialog, Analytics.Action.Activated);

                subject.onCompleted();
            }
        });

        builder.show();

        Analytics.logEvent(Analytics.Category.AppseeConsentDialog, Analytics.Action.Show);

        //using firstOrDefault as onCompleted and onNext both get sent out, and we want the first event only; this should be refactored.
        return subject.firstOrDefault(false);
    }
}
