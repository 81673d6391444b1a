/*
 * Throttles calls to trigger() so that it runs at most once per mMinUpdateDelay milliseconds, and
 * holds back output while an observed view is detached or, when requested, while the screen is
 * off. inputSignal either fires at once or schedules a single delayed retry on a handler. A signal
 * that arrives while output is held back is recorded and replayed by open(). Subclasses supply
 * trigger(), which runs on the caller's thread or on the medium-priority looper thread, depending
 * on which path fired.
 */
package com.normetia.viewranger.utils;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

abstract public class UpdateFrequencyLimiter implements Observer {

    /**
     * With -1, the first input fires at once for any real clock value.
     */
    long lastOutputTimestamp = -1;
    long mMinUpdateDelay = 0;
    /**
     * When false, inputs are recorded but nothing is triggered or scheduled.
     */
    boolean mOpen = true;
    boolean mChanged = false;

    boolean mObserveViewAttached = true;
    boolean mObserveScreenOnOff = false;
    boolean mMessageAlreadySent = false;

    /**
     * The delayed message only re-enters inputSignal, which checks the delay and the open state
     * again before firing.
     */
    Handler handler = new Handler(VRExecutorProvider.getMediumPriorityLooper()){
        @Override
        public void handleMessage(Message msg) {
            inputSignal();
        }
    };

    View.OnAttachStateChangeListener mOnAttachStateChangeListener = null;
    
    abstract protected void trigger();
    
    public UpdateFrequencyLimiter(int millis){
        this(millis, null, false);
    }

    /**
     * Without a view, the limiter starts open unless screen tracking is on and the screen is off.
     * With a view, it counts as attached until the first detach callback.
     */
    public UpdateFrequencyLimiter(int millis, View viewToObserveAttaachState, boolean observeScreenOnOff) {
        mMinUpdateDelay = millis;
        mObserveScreenOnOff = observeScreenOnOff;

        observeViewAttachState(viewToObserveAttaachState);
        if (mObserveScreenOnOff){
            observeScreenOnOff();
        }

        updateOpenClose();
    }

    private void setChanged() {
        mChanged = true;
    }

    private boolean hasChanged(){
        return mChanged;
    }

    public void inputSignal() {
        setChanged();
        if (!mOpen)
            return;
        long now = System.currentTimeMillis();
        // Example: with a 500 ms delay, a last output at 1000 and an input at 1200, the retry
        // waits 1000 + 500 - 1200 + 1 = 301 ms.
        if (now - lastOutputTimestamp >= mMinUpdateDelay) {
            outputSignal();
        } else {
            // Only one delayed message is queued at a time, and it covers further inputs during
            // the wait; outputSignal clears the flag.
            if (!mMessageAlreadySent) {              
                mMessageAlreadySent = true;
                handler.sendEmptyMessageDelayed(1, lastOutputTimestamp + mMinUpdateDelay - now + 1);//wait 1 millisecond longer than the minimal delay
            }
        }
    }
    
    private void outputSignal() {
        lastOutputTimestamp = System.currentTimeMillis();
        mMessageAlreadySent = false;
        
        trigger();
    }

    private void close() {
        if (!mOpen)
            return;
        mOpen = false;
    }

    private void open() {
        if(mOpen)
            return;
        mOpen = true;
        // Replays an input seen while output was held back, so that input is not lost.
        if (hasChanged()) {
            inputSignal();
        }
    }

    private void updateOpenClose(){
        boolean changeToOpen = mObserveViewAttached;

        if (mObserveScreenOnOff){
            // A screen that is off overrides an attached view; both must allow output before the
            // limiter opens.
            AppVisibility appVisibility = AppVisibility.getInstance(null);
            if (!appVisibility.isScreenOn()){
                changeToOpen = false;
            }
        }

        if (changeToOpen)
            open();

        if (!changeToOpen)
            close();
    }

    private void observeViewAttachState(View view) {
        if (view == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {//there is no OnAttachStateChangeListener before API 12
            if (mOnAttachStateChangeListener == null) {
                mOnAttachStateChangeListener = new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        mObserveViewAttached = true;
                        updateOpenClose();
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {

                        mObserveViewAttached = false;
                        updateOpenClose();
                    }
                };
            }

            view.addOnAttachStateChangeListener(mOnAttachStateChangeListener);
        }
    }


    private void observeScreenOnOff(){
        AppVisibility appVisibility = AppVisibility.getInstance(null);
        appVisibility.registerScreenOnOffObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        updateOpenClose();
    }
}
