/*
 * Counts frames while enabled and, about once per second, publishes the count to subscribers and
 * starts a new counting window.
 */
package com.normetia.viewranger.virtualEye.main.opengl;

import rx.Observable;
import rx.subjects.PublishSubject;

public class FPSCounter {

    private long startTime = System.nanoTime();
    private int frames = 0;
    private PublishSubject<Integer> counterSubject = PublishSubject.create();

    public FPSCounter(String name) {
    }

    /**
     * Off by default, so logFrame does nothing until a caller sets this.
     */
    public boolean enabled = false;

    public void logFrame() {
        if (!enabled)
            return;
        frames++;
        long time = System.nanoTime();
        // 1,000,000,000 ns is one second; the clock is read again so the next window starts after
        // the publish.
        if (time - startTime >= 1000000000L) {
            counterSubject.onNext(frames);
            frames = 0;
            startTime = System.nanoTime();
        }
    }

    public Observable<Integer> getObservable() {
        return counterSubject.asObservable();
    }
}
