/*
 * LinearLayout whose annotation makes CoordinatorLayout attach ScrollAwareBehavior by default, so
 * it hides and reappears with nested scrolling.
 */
package com.normetia.viewranger.ui.main.tabs.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

@CoordinatorLayout.DefaultBehavior(ScrollAwareBehavior.class)
public class SortBarLayout extends LinearLayout {
    public SortBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
