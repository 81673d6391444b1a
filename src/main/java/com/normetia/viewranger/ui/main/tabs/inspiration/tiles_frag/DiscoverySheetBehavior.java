package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The bottom sheet of the discovery tiles over the map: a material bottom sheet with a third
 * resting state between collapsed (4) and expanded (3), the anchor point (6), whose top lies the
 * anchor point's distance below the top of the parent.
 */
public class DiscoverySheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    private int mAnchorPoint;

    public DiscoverySheetBehavior() {
        setFitToContents(false);
    }

    public DiscoverySheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFitToContents(false);
    }

    @SuppressWarnings("unchecked")
    public static <V extends View> DiscoverySheetBehavior<V> from(V view) {
        return (DiscoverySheetBehavior<V>) BottomSheetBehavior.from(view);
    }

    public void setAnchorPoint(int anchorPoint) {
        mAnchorPoint = anchorPoint;
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull V child, int layoutDirection) {
        if (mAnchorPoint > 0 && parent.getHeight() > mAnchorPoint) {
            setHalfExpandedRatio(1f - (float) mAnchorPoint / parent.getHeight());
        }
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    public abstract static class DiscoverySheetCallback extends BottomSheetCallback {
    }
}
