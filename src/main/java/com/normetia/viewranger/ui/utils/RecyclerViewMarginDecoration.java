/*
 * Spaces the items of a two-span GridLayoutManager grid, where adapter positions before a start
 * index stay full width and get no spacing. getSpaceSizeLookup makes items full width in portrait
 * or multi-window mode and half width in landscape. getItemOffsets gives full-width items the
 * outer margin on both sides. Half-width items get the outer margin on their outside edge and half
 * a gutter on their inside edge. onDraw paints a light background from the bottom of adapter item
 * 0 down to the end of the list.
 */
package com.normetia.viewranger.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.utils.MiscUtils;

public class RecyclerViewMarginDecoration extends RecyclerView.ItemDecoration {

    /**
     * The span count that every calculation here assumes the grid uses.
     */
    private int maxColumns = 2;
    private int mIndexOfFirst;
    private Context mContext;
    public RecyclerViewMarginDecoration(Context context, int startItem) {
        mContext = context;
        mIndexOfFirst = startItem;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The layout params cast requires a GridLayoutManager, and any other layout manager would
        // make it throw.
        int index = parent.getChildAdapterPosition(view);
        int spanIndex = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
        int columnSpan = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanSize();

        int marginSize = ScreenUtils.getListMargins(parent.getContext());
        int spaceSize = ScreenUtils.getListGutterSpaceDP(parent.getContext());

        // Items before the start index keep whatever offsets outRect already holds.
        if (index < mIndexOfFirst) return;


        outRect.bottom = spaceSize;

        if (columnSpan == maxColumns) {

            outRect.left = marginSize;
            outRect.right = marginSize;

            // Only the first decorated item gets top spacing, because the bottom spacing of the
            // item above already separates later rows.
            if (index == mIndexOfFirst) {
                outRect.top= spaceSize;
            } else {
                outRect.top= 0;
            }

        } else {
                // With margin M and gutter S, span 0 gets left M and right S/2, and span 1 gets
                // left S/2 and right M. Adjacent items are therefore S apart.
                if (spanIndex == maxColumns - 1) {
                    outRect.left = spaceSize / 2;
                } else {
                    outRect.left = marginSize;
                }
                if (spanIndex == maxColumns - 1) {
                    outRect.right = marginSize;
                } else {
                    outRect.right = spaceSize / 2;
                }

                // Only the first row gets top spacing. With a start of 1, items 1 (span 0) and 2
                // (span 1) get top S, while item 3 (span 0) gets 0 because 3 > 1.
                if (index > mIndexOfFirst + (spanIndex)) {
                    outRect.top = 0;
                } else {
                    outRect.top = spaceSize;
                }

        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // If adapter item 0 is not attached, startHeight stays 0 and the whole list area is
        // painted.
        int startHeight = 0;
        int childs = parent.getChildCount();
        for (int i = 0; i< childs; i++) {
            View v = parent.getChildAt(i);
            int index = parent.getChildAdapterPosition(v);
            if (index == 0) {
                startHeight = Math.max(index,v.getBottom());
            }
        }

        Paint paint = new Paint();
        paint.setColor(0xfffafafa);

                c.drawRect(0, startHeight, parent.getWidth(), parent.getHeight(),paint);


    }

    /**
     * Gives 2 columns only in landscape outside multi-window mode. Multi-window is checked only on
     * API 24 and above, where isInMultiWindowMode exists.
     */
    private int numberOfColumns() {
        boolean isLandscape = MiscUtils.isInLandScape(mContext);
        int result = 1;
        if (isLandscape) {
            result = 2;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mContext instanceof Activity) {
                if (((Activity) mContext).isInMultiWindowMode()) {
                    result = 1;
                }
            }
        }

        return result;
    }

    public GridLayoutManager.SpanSizeLookup getSpaceSizeLookup() {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position < mIndexOfFirst) {
                    return maxColumns;
                }else {
                    // A span of 1 puts two items in a row, and a span of 2 makes an item full
                    // width.
                    return (numberOfColumns() == maxColumns) ? 1 : 2 ;
                }
            }
        };
    }

    /**
     * Mirrors the span lookup for callers outside the layout manager: 2 before the start,
     * otherwise 1 in two-column mode and 2 in one-column mode.
     */
    public int getSpaceSize(int position) {
        if (position < mIndexOfFirst) {
            return maxColumns;
        } else {
            return (numberOfColumns() == 2) ? 1 : 2;
        }
    }
}
