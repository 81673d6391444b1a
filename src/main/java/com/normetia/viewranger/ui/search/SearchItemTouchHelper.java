/*
 * Lets the user swipe search-history rows sideways to delete them from a RecyclerView backed by
 * SearchAdapter. Only SearchHistoryItemView holders get swipe flags, and dragging is off, so no
 * other row can move. While a row is being swiped, a red band with a white delete icon is painted
 * behind it. When the swipe completes, the entry is removed from both the adapter and the
 * SearchHistoryCache singleton, and an analytics event is logged. The icon bitmap is rasterised
 * once in the constructor and reused on every frame.
 */
package com.normetia.viewranger.ui.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.search.views.SearchHistoryItemView;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class SearchItemTouchHelper extends ItemTouchHelper.Callback {
    private final SearchAdapter adapter;
    /**
     * White-tinted delete icon, built once so each draw only copies pixels.
     */
    private Bitmap deleteBmp;
    /**
     * Covers the whole bitmap; onChildDraw scales this region into a 30dp destination square.
     */
    private final Rect src;
    public SearchItemTouchHelper(final Context context, final SearchAdapter adapter) {
        super();
        this.adapter = adapter;
        deleteBmp = getBitmapFromDrawable(context, R.drawable.ic_delete_grey);
        src = new Rect(0, 0, deleteBmp.getWidth(), deleteBmp.getHeight());
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder  viewHolder) {
        final int dragFlags = 0;
        // START | END allows swipes in both directions; any other holder type gets 0 and cannot be
        // swiped.
        final int swipeFlags = (viewHolder instanceof SearchHistoryItemView) ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder  viewHolder, RecyclerView.ViewHolder  target) {
        return false;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder  viewHolder, int i) {
        int position = viewHolder.getAdapterPosition();
        int itemPosition = adapter.getCollection().findIndexInCollection(position);
        // The collection index is shifted down by one to get the history data index. Both the
        // adapter and the cache receive this same index, so the shown list and the stored history
        // drop the same entry.
        int dataIndex = itemPosition - 1;
        adapter.removeHistory(position, dataIndex);
        SearchHistoryCache.getInstance(viewHolder.itemView.getContext()).remove(dataIndex);
        Analytics.logEvent(Analytics.Category.Search, Analytics.Action.Press, "Clear Recent Search");
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder  viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // super moves the row by dX; the band and icon below are drawn on the same canvas
        // underneath the row, so they show in the gap it leaves.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        Paint paint = new Paint();
        paint.setColor(0xFFF65858);
        View itemView = viewHolder.itemView;
        c.drawRect(recyclerView.getLeft(), itemView.getTop(), recyclerView.getRight(), itemView.getBottom(), paint);
        int bmpWidth = ScreenUtils.dp(30);
        int bmpHeight = ScreenUtils.dp(30);
        int iconMargin = ScreenUtils.dp(20);
        int iconLeft = recyclerView.getLeft() + iconMargin;
        // A negative dX means the row slides left, so the icon moves to the right edge where the
        // gap opens; otherwise it stays at the left margin.
        if (dX < 0) {
            iconLeft = recyclerView.getRight() - iconMargin - bmpWidth;
        }
        // Centres the icon vertically: for a row with top 100 and height 80, where dp(30) is 30
        // pixels, iconTop is 100 + (80 - 30) / 2 = 125.
        int iconTop = itemView.getTop() + (itemView.getHeight() - bmpHeight) / 2;
        Rect dstRect = new Rect(iconLeft, iconTop, iconLeft + bmpWidth, iconTop + bmpHeight);
        c.drawBitmap(deleteBmp, src, dstRect, null);
    }

    public static Bitmap getBitmapFromDrawable(final Context context, final int resId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, resId);
        // SRC_ATOP keeps the drawable's alpha and replaces its colour, so the grey icon turns
        // white.
        vectorDrawable.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
        // Rasterises at the drawable's intrinsic size, then sets its bounds to the full canvas so
        // it fills the bitmap exactly.
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                vectorDrawable
                        .getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

}
