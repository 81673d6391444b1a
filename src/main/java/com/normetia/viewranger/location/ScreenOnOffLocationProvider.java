package com.normetia.viewranger.location;

import android.location.Location;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.utils.AppVisibility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * Provides location observables that are only backed by GPS subscriptions while the app
 * is visible and the screen is on. Several requests with different settings can be active
 * at the same time; their GPS subscriptions are started and stopped together.
 */
public class ScreenOnOffLocationProvider {

    private static ScreenOnOffLocationProvider sInstance;

    // Stash all the subjects and downstream observables
    private HashMap<PublishSubject<Location>, Observable<Location>> mSubjects = new HashMap<>();

    // Tracker when-screen-is-on subscriptions, for unsubscribing
    private HashMap<PublishSubject<Location>, Subscription> mSubscriptions = new HashMap<>();

    // Whether the activity is visible and the screen is on
    private boolean mAppIsVisible = false;

    private ScreenOnOffLocationProvider() {

        // Screen on/off subscriptions effects
        mAppIsVisible = AppVisibility.getInstance(null).isActivityVisibleAndScreenOn();
        // Acts only when visibility actually flips. Becoming visible subscribes every stored
        // request. Becoming hidden drops all GPS subscriptions but keeps the subjects, so
        // downstream observers stay subscribed.
        AppVisibility.getInstance(null).getAppVisibleObservable().subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean isVisible) {
                if (mAppIsVisible != isVisible) {
                    mAppIsVisible = isVisible;
                    if (isVisible) {
                        subscribe();
                    } else {
                        unsubscribe();
                    }
                }
            }
        });
    }

    public static ScreenOnOffLocationProvider getInstance() {
        if (sInstance == null)
            sInstance = new ScreenOnOffLocationProvider();
        return sInstance;
    }

    /**
     * Subjects that already have a GPS subscription are skipped, so repeated calls do not double
     * the requests. Completion from the GPS side is not passed downstream.
     */
    private void subscribe() {
        for (final Map.Entry<PublishSubject<Location>, Observable<Location>> entry : mSubjects.entrySet()) {
            if (mSubscriptions.containsKey(entry.getKey()))
                continue;
            Subscription subscription = entry.getValue().subscribe(new Subscriber<Location>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable throwable) {
                    entry.getKey().onError(throwable);
                }

                @Override
                public void onNext(Location location) {
                    entry.getKey().onNext(location);
                }
            });
            mSubscriptions.put(entry.getKey(), subscription);
        }
    }

    private void unsubscribe() {
        for (Iterator<Map.Entry<PublishSubject<Location>, Subscription>> it = mSubscriptions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<PublishSubject<Location>, Subscription> entry = it.next();
            entry.getValue().unsubscribe();
            // Entries are removed through the iterator because removing them from the map inside
            // the loop would throw ConcurrentModificationException.
            it.remove();
        }
    }

    /**
     * The GPS observable is created only when a downstream observer subscribes. It starts at once
     * only while the app is visible; otherwise it waits for the next visibility change.
     */
    public Observable<Location> getLocationObservable(final LocationProviderRequest request) {
        final PublishSubject<Location> subject = PublishSubject.create();
        return subject.asObservable()
                // Create new Observable when downstream observer subscribes
                .doOnSubscribe(new Action0() {
                    @Override
                    public void call() {
                        Observable<Location> observable = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getLocationObservable(request);
                        mSubjects.put(subject, observable);
                        if (mAppIsVisible) // Subscribe right away
                            subscribe();
                    }
                })
                // Remove stored observable when downstream unsubscribes
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public void call() {
                        // Once the subject is removed, later screen-on events no longer subscribe
                        // it.
                        mSubjects.remove(subject);
                        // and unsubscribe back-end subscription
                        Subscription subscription = mSubscriptions.get(subject);
                        if (subscription != null)
                            subscription.unsubscribe();
                    }
                });
    }
}
