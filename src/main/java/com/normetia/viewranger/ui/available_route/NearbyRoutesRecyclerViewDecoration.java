/*
 * Spaces items in a horizontal list of nearby routes. The first item gets large padding on its
 * left, the last gets large padding on its right, and each gap between items gets small padding,
 * with no vertical offset.
 */
package com.normetia.viewranger.ui.available_route;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.android.R;

public class NearbyRoutesRecyclerViewDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view);
        // Dimensions are cast to int, so fractional pixel sizes are cut down to whole pixels.
        int largePaddingSize = (int) parent.getContext().getResources().getDimension(R.dimen.large_padding);
        int smallPaddingSize = (int) parent.getContext().getResources().getDimension(R.dimen.small_padding);
        // With a single item, position 0 is tested first, so that item gets large padding on the
        // left and only small padding on the right.
        if (position == 0) {
            outRect.left = largePaddingSize;
            outRect.right = smallPaddingSize;
        } else if (position == state.getItemCount() - 1) {
            outRect.left = 0;
            outRect.right = largePaddingSize;
        } else {
            outRect.left = 0;
            outRect.right = smallPaddingSize;
        }
        outRect.top = 0;
        outRect.bottom = 0;
    }
}
