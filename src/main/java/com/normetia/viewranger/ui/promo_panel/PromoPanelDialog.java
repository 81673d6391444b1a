/*
 * Shows the promotion panel dialog when PromoPanelUtils says one applies, and reports which button
 * the user chose. showIfNeeded chains that check into show on the main thread and caches the
 * result. It subscribes once itself, so the chain runs even if the caller never subscribes. show
 * builds an AlertDialog around a PromoPanelView and tells the rate limiter it was shown. It emits
 * the chosen button action through a subject, which completes when the dialog is dismissed.
 * runOnFinish runs when no panel is needed, on error, or on dismissal.
 */
package com.normetia.viewranger.ui.promo_panel;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.network.api.models.PromoPanelApiModel;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.utils.DebugUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

public class PromoPanelDialog
{
    public static Observable<PromoPanelApiModel.PromoPanelButtonActionModel> showIfNeeded(final Activity activity, final String action, final Runnable runOnFinish)
    {
        // Switches to the main thread because show builds and displays a dialog.
        Observable<PromoPanelApiModel.PromoPanelButtonActionModel> observable = PromoPanelUtils.shouldShow(activity, action)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Func1<PromoPanelApiModel, Observable<PromoPanelApiModel.PromoPanelButtonActionModel>>() {
                    @Override
                    public Observable<PromoPanelApiModel.PromoPanelButtonActionModel> call(PromoPanelApiModel model)
                    {
                        if(model != null){
                            return show(activity, action, model, runOnFinish);
                        }
                        // Nothing to show: the finish callback runs here and the stream completes
                        // without a value.
                        if (runOnFinish != null)
                            runOnFinish.run();
                        return Observable.empty();
                    }
                }).cache();

        // This subscription starts the chain right away. Its error handler runs runOnFinish, and
        // callers of the returned observable receive the same error through the cache.
        observable.subscribe(new Action1<PromoPanelApiModel.PromoPanelButtonActionModel>() {
            @Override
            public void call(PromoPanelApiModel.PromoPanelButtonActionModel promoButtonActionModel) {
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (runOnFinish != null)
                    runOnFinish.run();
                DebugUtils.showPromoPanelDebugToast("promotion: not showing because: an error happened: " + throwable);
            }
        });

        return observable;
    }

    public static Observable<PromoPanelApiModel.PromoPanelButtonActionModel> show(final Activity activity, final String action, final PromoPanelApiModel promoPanelModel,
                                                               final Runnable runOnFinish)
    {
        // A PublishSubject delivers only to current subscribers, so the chosen action must be
        // subscribed to before the user taps a button.
        final PublishSubject<PromoPanelApiModel.PromoPanelButtonActionModel> subject = PublishSubject.create();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        PromoPanelView promoPanelView = new PromoPanelView(activity);
        promoPanelView.init(action, promoPanelModel);
        builder.setView(promoPanelView);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, including the one that follows a button tap. The label
                // is "PromoPanel - cancelled" followed directly by the action type, or by "null".
                Analytics.logEventWithDimensions(Analytics.Category.PromoPanel, Analytics.Action.Press,
                        "PromoPanel - cancelled" + (promoPanelModel.buttonAction != null ? promoPanelModel.buttonAction.type : null), null,
                        new Analytics.Dimensions() {
                            @Override
                            public void assign() {
                                countryId = String.valueOf(promoPanelModel.countryId);
                                general = action;
                                subscriptionId = promoPanelModel.productId;
                                appRunCount = String.valueOf(AppSettings.getInstance().getTimesAppRun());
                            }
                        });
                subject.onCompleted();
                if (runOnFinish != null)
                    runOnFinish.run();
            }
        });
        final AlertDialog dialog = builder.show();
        // Runs once the dialog is on screen, so only dialogs that were actually displayed are
        // recorded.
        PromoPanelRateLimiting.getInstance().onShownPromoDialog(action);
        promoPanelView.setOnCompleteListener(new PromoPanelView.OnCompleteListener() {
            @Override
            public void onComplete(PromoPanelApiModel.PromoPanelButtonActionModel buttonActionModel)
            {
                // The chosen action is emitted first. Dismissing then logs the event, completes
                // the subject and runs runOnFinish.
                subject.onNext(buttonActionModel);
                if(dialog != null){
                    dialog.dismiss();
                }
            }
        });
        return subject.asObservable();
    }
}
