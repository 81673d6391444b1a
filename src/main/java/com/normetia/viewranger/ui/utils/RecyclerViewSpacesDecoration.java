/*
 * Adds spacing around RecyclerView items laid out in one or two columns, leaving every position
 * before mIndexOfFirst without offsets. getItemOffsets and the span-size lookup both take the
 * column count from numberOfColumns, so the offsets and the spans a GridLayoutManager assigns
 * agree with each other for the current orientation and multi-window state.
 */
package com.normetia.viewranger.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.utils.MiscUtils;

public class RecyclerViewSpacesDecoration extends RecyclerView.ItemDecoration {

    /**
     * Left and right padding of content.
     */
    protected int leftRightPadding = 0;

    /**
     * Vertical spacing between items.
     */
    protected int verticalSpace;

    /**
     * Horizontal spacing between items.
     */
    protected int horizontalSpace;
    int mMaxColumns = 2;
    int mIndexOfFirst = 1;
    Context mContext;

    public RecyclerViewSpacesDecoration(Context context, int horizontalSpace, int verticalSpace, int leftRightPadding, int indexOfFirst) {
        mContext = context;
        this.horizontalSpace = horizontalSpace;
        this.verticalSpace = verticalSpace;
        mIndexOfFirst = indexOfFirst;

        context.getResources().getDisplayMetrics();
        this.leftRightPadding = (leftRightPadding);
    }

    /**
     * Gives two columns only when the device is in landscape, the cached largest screen side is
     * over 460 dip, and, from API 24, the context is not an Activity in multi-window mode. Every
     * other case gives one column.
     */
    private int numberOfColumns() {
        int val = 1;
        if (MiscUtils.isInLandScape(mContext)) {
            if (ScreenUtils.getLargestSizeDip() > 460) { // in case it might have limited size at landscape mode
                val = 2;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    if (mContext instanceof Activity && ((Activity) mContext).isInMultiWindowMode()) {
                        val = 1;
                    }
                }
            }
        }
        return val;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int childPosition = parent.getChildPosition(view);
        if (childPosition >= mIndexOfFirst) {
            outRect.bottom = verticalSpace;
            outRect.left = horizontalSpace;

            // if doesn't have top item
            if (childPosition < (mIndexOfFirst + numberOfColumns())) {
                outRect.top = verticalSpace;
            }

            // if column is the last
            if (((childPosition - mIndexOfFirst) % numberOfColumns()) == (numberOfColumns() - 1)) {
                outRect.right = Math.max(0, leftRightPadding);
            }

            // if column is the first
            if (((childPosition - mIndexOfFirst) % numberOfColumns()) == 0) {
                // Tops up the left offset so the outer edge equals leftRightPadding: padding 32
                // with horizontalSpace 16 gives 16 + 16 = 32. If the padding is smaller than
                // horizontalSpace, the left offset stays at horizontalSpace.
                outRect.left += Math.max(0, leftRightPadding - horizontalSpace);
            }
        }
    }

    public GridLayoutManager.SpanSizeLookup getSpaceSizeLookup() {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Positions before mIndexOfFirst span mMaxColumns. Other items take 1 span in
                // two-column mode and 2 otherwise, so on a grid whose span count is 2 each item
                // gets a full row in single-column mode.
                if (position < mIndexOfFirst) {
                    return mMaxColumns;
                } else {
                    if (numberOfColumns() == 2) {
                        return 1;
                    } else {
                        return 2;
                    }
                }
            }


        };
    }
}
