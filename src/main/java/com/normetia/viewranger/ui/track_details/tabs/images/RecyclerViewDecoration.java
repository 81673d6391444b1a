/*
 * Gives every item equal left and right insets and no top or bottom inset, so RecyclerView content
 * stays in a centred column.
 */
package com.normetia.viewranger.ui.track_details.tabs.images;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.ui.utils.ScreenUtils;

public class RecyclerViewDecoration extends RecyclerView.ItemDecoration {

    @Override // androidx.recyclerview.widget.RecyclerView.ItemDecoration
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        // The column is the smallest screen side in dp or the list height less 80dp times about
        // 1.333, whichever is larger, capped at 600dp; a 500dp-high list gives 560dp.
        int contentWidthDp = (int) Math.min(600.0d, Math.max(ScreenUtils.pixelToDp(ScreenUtils.getSmallestSize()), (ScreenUtils.pixelToDp(recyclerView.getHeight()) - 80) * 1.3333333730697632d));
        // Spare width is clamped at zero, so a list narrower than the column gets no insets; the
        // rest is split evenly between the two sides.
        int spareWidth = ScreenUtils.dp(Math.max(0, ScreenUtils.pixelToDp(recyclerView.getWidth()) - contentWidthDp));
        rect.top = 0;
        rect.bottom = 0;
        rect.right = spareWidth / 2;
        rect.left = spareWidth / 2;
    }
}
