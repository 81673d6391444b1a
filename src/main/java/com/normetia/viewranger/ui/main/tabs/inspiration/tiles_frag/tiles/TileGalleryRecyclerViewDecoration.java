/*
 * Adds horizontal spacing to the gallery cards: the first card is inset from the left by the list
 * margin, the last card from the right, and every other card gets a gutter on its right. Top and
 * bottom offsets are always zero.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.tiles;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.ui.utils.ScreenUtils;

public class TileGalleryRecyclerViewDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        parent.getContext().getResources().getDisplayMetrics();

        int cardOuterMargins = ScreenUtils.getListMargins(parent.getContext());
        int cardGutter = ScreenUtils.getListGutterSpaceDP(parent.getContext());

        // A list with one item takes this branch, so that item gets the outer margin on its left
        // and only the gutter on its right.
        if (position == 0) {
            outRect.left = cardOuterMargins;
            outRect.right = cardGutter;
        } else {
            if (position == (state.getItemCount() - 1)) {
                outRect.left = 0;
                outRect.right = cardOuterMargins;
            } else {
                outRect.left = 0;
                outRect.right = cardGutter;
            }
        }
        outRect.top = 0;
        outRect.bottom = 0;
    }
}
