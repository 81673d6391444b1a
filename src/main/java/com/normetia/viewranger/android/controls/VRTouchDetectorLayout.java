/*
 * Watches touches passing through this frame and tells a listener when to show items and when to
 * hide them after a period without touch. onInterceptTouchEvent finds touch state changes without
 * ever taking events from children, and each change posts a message to a handler. Show messages
 * reach the listener at once. Hide messages wait for the timeout and are dropped if a touch is in
 * progress. Attaching starts the same show-then-hide cycle, and a child's request to disallow
 * interception counts as the end of the touch.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class VRTouchDetectorLayout extends FrameLayout {
    public interface VRTouchDetectorListener {
        void touchDetectorShowItems();
        /**
         *
         * @return True if the items actually WERE showing and are now hidden, false if they were already hidden.
         */
        boolean touchDetectorHideItems();
    }

    private MyHandler mHandler;
    /**
     * Milliseconds without touch before items are hidden; a new value applies only to hide
     * messages sent after it is set.
     */
    private long mTimeout = 10000;
    private boolean mIsTouched = false;
    /**
     * Set when a child asks its parents to stop intercepting. ViewGroup then stops calling
     * onInterceptTouchEvent for that gesture, so this layout would not see its ACTION_UP.
     */
    private boolean mDisallowInterceptRequested = false;
    /**
     * When false, the handler drops every message without telling the listener and without
     * requeuing it.
     */
    private boolean mIsActive = true;
    private VRTouchDetectorListener mListener = null;

    public VRTouchDetectorLayout(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The no-argument Handler constructor binds it to the looper of the thread that builds the
        // view.
        mHandler = new MyHandler();
    }

    public void setListener(VRTouchDetectorListener listener) {
        mListener = listener;
    }

    public boolean getIsTouched() {
        return mIsTouched;
    }

    public void setActive(boolean active) {
        mIsActive = active;
    }

    public boolean getIsActive() {
        return mIsActive;
    }

    public long getNoTouchTimeout() {
        return mTimeout;
    }

    public void setNoTouchTimeout(long ms) {
        mTimeout = ms;
    }

    private void setIsTouched(boolean newValue) {
        // A repeated event of the same state does nothing, so extra UP or CANCEL events do not
        // restart the hide timer.
        if (mIsTouched != newValue) {
            mIsTouched = newValue;
            if (newValue) {
                // remove hide messages, send 'show' message
                mHandler.removeMessages(MSG_HIDE_ITEMS);
                mHandler.sendEmptyMessage(MSG_SHOW_ITEMS);
            } else {
                mDisallowInterceptRequested = false;
                // The timer starts at release: with the default 10000 ms, items hide 10 s after
                // the finger is lifted unless another touch arrives first.
                mHandler.sendEmptyMessageDelayed(MSG_HIDE_ITEMS, mTimeout);
            }
        }
    }

    /**
     * Shows items now and restarts the hide countdown from this moment.
     */
    public void triggerShowItems() {
        mHandler.removeMessages(MSG_HIDE_ITEMS);
        mHandler.sendEmptyMessage(MSG_SHOW_ITEMS);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_ITEMS, mTimeout);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The first event seen after a disallow request ends the touch whatever its action, even
        // ACTION_DOWN; the event after it counts normally.
        if (mDisallowInterceptRequested) {
            mDisallowInterceptRequested = false;
            setIsTouched(false);
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            setIsTouched(true);
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            setIsTouched(false);
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            setIsTouched(false);
        }
        // Touches are only observed and still reach the children.
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only pending hides are cleared; a pending show can still reach the listener after
        // detaching.
        mHandler.removeMessages(MSG_HIDE_ITEMS);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mHandler.sendEmptyMessage(MSG_SHOW_ITEMS);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_ITEMS, mTimeout);
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (!mIsActive) {
                return;
            }
            VRTouchDetectorListener listener = mListener;
            if (listener == null) {
                return;
            }
            switch(msg.what) {
                case MSG_HIDE_ITEMS:
                    // A touch in progress cancels this hide, and releasing it schedules a fresh
                    // one.
                    if (!mIsTouched) {
                        listener.touchDetectorHideItems();
                    }
                    break;
                case MSG_SHOW_ITEMS:
                    // ensure that the touch-state is actually correct, just in case touch-down gets tripped up by
                    // a node in the hierachy doing something funny, such as LongClick with vibration!
                    if (mDisallowInterceptRequested) {
                        mDisallowInterceptRequested = false;
                        setIsTouched(false);
                        break;
                    }
                    listener.touchDetectorShowItems();
                    break;
            }
        }

    }

    private static final int MSG_HIDE_ITEMS = 1;
    private static final int MSG_SHOW_ITEMS = 2;

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Recorded before the request is passed up, so the next intercept call or show message can
        // reset the touch state.
        mDisallowInterceptRequested = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
