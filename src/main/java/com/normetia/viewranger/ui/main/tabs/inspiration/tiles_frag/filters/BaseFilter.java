/*
 * Filter button base class: the constructor finds the button inside the given parent, keeps the
 * activity's private preferences for subclasses, and makes the button's container non-clickable. A
 * touch-up whose raw screen point lies inside the button's on-screen rectangle calls the
 * subclass's show() to open the filter UI. Subclasses report applied changes through
 * OnFilterChanged.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFilter {

    protected View mButton;
    private Context mContext;
    protected String mTitle;
    protected final SharedPreferences sharedPreferences;
    protected ViewGroup parent;
    protected OnFilterChanged mListener;

    public BaseFilter(View parent, int buttonId, String title, String summary, OnFilterChanged listener) {
        mContext = parent.getContext();
        mListener = listener;
        mTitle = title;
        // The cast needs the parent's context to be an Activity, and these preferences belong to
        // that activity.
        sharedPreferences = ((Activity) parent.getContext()).getPreferences(Context.MODE_PRIVATE);
        mButton = parent.findViewById(buttonId);
        this.parent = (ViewGroup) mButton.getParent();
        this.parent.setClickable(false);
    }

    public abstract void show();

    public void onTouchUp(MotionEvent event) {
        int height = mButton.getHeight();
        int width = mButton.getWidth();
        int pos[] = new int[2];
        mButton.getLocationOnScreen(pos);
        int parentX = pos[0];
        int parentY = pos[1];
        // All four edges are exclusive, so a button at (100,200) sized 50x40 accepts a rawX
        // strictly between 100 and 150 and a rawY strictly between 200 and 240.
        if (event.getRawX() < parentX + width && event.getRawX() > parentX && event.getRawY() < parentY + height && event.getRawY() > parentY)
            show();
    }

    protected Context getContext() {
        return mContext;
    }

    public interface OnFilterChanged {
        void filterChanged();
    }
}
