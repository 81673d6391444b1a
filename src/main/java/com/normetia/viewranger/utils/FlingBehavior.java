package com.normetia.viewranger.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * App bar behavior that always handles flings as not consumed by the scrolling child.
 */
public final class FlingBehavior extends AppBarLayout.Behavior {

    /**
     * Used when the behavior is created in code.
     */
    public FlingBehavior() {
    }

    /**
     * Used when the behavior is inflated from a layout attribute.
     */
    public FlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Forcing consumed to false lets the app bar react to every fling.
     */
    @Override
    public boolean onNestedFling(final CoordinatorLayout coordinatorLayout,
                                 final AppBarLayout child, final View target, final float velocityX,
                                 final float velocityY, final boolean consumed) {
        // treat the fling as not consumed
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, false);
    }
}
