/*
 * Linear layout whose measured height is raised to the tallest height any instance has measured,
 * so the gallery rows line up. The maximum is a static shared by every instance, and it only ever
 * grows.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TilesGalleryAdjustingLinearLayout extends LinearLayout {
    static int maxHeight = -1;

    public TilesGalleryAdjustingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredHeight = super.getMeasuredHeight();

        // Stretch every instance to the tallest height measured so far
        if (measuredHeight > maxHeight) {
            maxHeight = measuredHeight;
        } else if (measuredHeight < maxHeight) {
            // Example: a first instance measures 300 and sets the maximum; a later one measuring
            // 250 reports 300, while one measuring 320 raises the maximum for every later measure.
            setMeasuredDimension(getMeasuredWidth(), maxHeight);
        }
    }
}
