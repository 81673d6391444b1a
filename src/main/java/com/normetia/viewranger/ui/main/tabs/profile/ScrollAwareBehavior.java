/*
 * Coordinator behavior that slides a LinearLayout down by its own height when the content scrolls
 * down and back when it scrolls up. It accepts only vertical nested scrolls, then on each scroll
 * step compares the consumed scroll direction with the child's current translation and runs a 100
 * ms translationY animation.
 */
package com.normetia.viewranger.ui.main.tabs.profile;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

public class ScrollAwareBehavior extends CoordinatorLayout.Behavior<LinearLayout> {
    /**
     * Tracks only the show animation, so a new one is not started while it is running; hide
     * animations are not kept.
     */
    private ObjectAnimator showAnimator;

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, LinearLayout child, View dependency) {
        return dependency instanceof RecyclerView;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, LinearLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // A child whose tag equals the string "hidden" is never moved by this behavior.
        if (child.getTag() != null && child.getTag().equals("hidden")) {
            return; // Avoid animating the child if it's marked as hidden
        }
        int height = child.getHeight();
        float childTopPosition = child.getTranslationY();
        // Hiding starts only from a translation of exactly 0, e.g. height 120 animates 0 to 120;
        // showing animates from the current translation back to 0.
        if (dyConsumed > 0 && 0 == childTopPosition) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(child, "translationY", 0f, height).setDuration(100);
            animator.start();
        } else if (dyConsumed < 0 && 0 != childTopPosition
                && (showAnimator == null || !showAnimator.isRunning())) {
            showAnimator = ObjectAnimator.ofFloat(child, "translationY", childTopPosition, 0).setDuration(100);
            showAnimator.start();
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                       LinearLayout child,
                                       View directTargetChild,
                                       View target, int nestedScrollAxes) {
        // The exact equality means a scroll reporting both axes together is declined.
        if (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL) {
            return true;
        }
        return false;
    }
}
