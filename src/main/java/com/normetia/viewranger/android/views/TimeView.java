package com.normetia.viewranger.android.views;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Date;

/**
 * The time of day at the top of the watch screen, in the user's 12 or 24 hour format; showTime
 * shows it and keeps it current each minute while the view is visible.
 */
public class TimeView extends TextView {

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            showTime();
        }
    };

    public TimeView(Context context) {
        super(context);
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showTime() {
        setText(DateFormat.getTimeFormat(getContext()).format(new Date()));
        removeCallbacks(mTick);
        if (getVisibility() == VISIBLE) {
            long now = System.currentTimeMillis();
            postDelayed(mTick, 60000 - now % 60000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mTick);
        super.onDetachedFromWindow();
    }
}
