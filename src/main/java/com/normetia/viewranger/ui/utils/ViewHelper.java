package com.normetia.viewranger.ui.utils;

import android.view.View;
import android.view.ViewTreeObserver;

import rx.Observable;
import rx.Subscriber;

/**
 * View helpers shared by the new UI.
 */
public class ViewHelper {

    /**
     * Emits once, after the view's next global layout (so it has its size), then completes.
     */
    public static Observable<Void> getOnceTreeObservable(final View view) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(final Subscriber<? super Void> subscriber) {
                final ViewTreeObserver observer = view.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (view.getViewTreeObserver().isAlive()) {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }
                    }
                });
            }
        });
    }

    /**
     * The view's vertical offset from its laid out position, in pixels.
     */
    public static int getTop(View view) {
        return (int) view.getTranslationY();
    }

    /**
     * Moves the view vertically to the given offset from its laid out position, in pixels.
     */
    public static void setTop(View view, int top) {
        view.setTranslationY(top);
    }
}
