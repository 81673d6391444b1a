/*
 * Draws a square icon for a route category, tinted with the accent colour and centred vertically,
 * with an optional "+" beside it. Callers call update() to pick the icon: either a bundled "all
 * activities" drawable or the category's icon loaded asynchronously through ImageService. draw()
 * lays out the icon from the current view size on every pass, reading the bitmap, source rectangle
 * and multi flag that update() and the load callback set.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.tiles_frag.filters.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.network.api.ImageService;
import com.normetia.viewranger.network.api.models.route.RouteCategory;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class TypesView extends View
{
    /**
     * Resolved once in the constructor and used both to tint the bitmap and to colour the "+"
     * text.
     */
    private final int accentColor;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    /**
     * Null means the whole bitmap is drawn; set to the full bitmap bounds when a loaded icon
     * arrives.
     */
    private Rect srcRect;
    private Rect destRect;
    /**
     * When true, draw() adds a "+" to the right of the icon.
     */
    private boolean showMulti;

    public TypesView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        paint.setAntiAlias(true);
        accentColor = context.getResources().getColor(R.color.accentBlue);
    }

    /**
     * useAll takes priority over category; if useAll is false and category is null, the previous
     * bitmap stays. The network load finishes later, so the final invalidate() first redraws with
     * whatever bitmap is current, and the callback redraws again once the icon arrives.
     */
    public void update(RouteCategory category, boolean useMulti, boolean useAll)
    {
        showMulti = useMulti;

        if (useAll)
        {
            bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_all_activities);
            srcRect = null;
        }
        else if (category != null)
        {
            ImageService
                    .getService()
                    .loadBitmap(category.getIcon())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Bitmap>()
                    {
                        @Override
                        public void call(Bitmap b)
                        {
                            bitmap = b;
                            // The source rectangle covers the whole loaded bitmap, so it is scaled
                            // into destRect without cropping.
                            srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                            invalidate();
                        }
                    }, new Action1<Throwable>()
                    {
                        // A failed load leaves the previous bitmap and source rectangle as they
                        // were.
                        @Override
                        public void call(Throwable throwable)
                        {

                        }
                    });
        }

        invalidate();
    }

    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);

        // Resetting clears any state left from the previous frame before the fill style, colour,
        // text size and filter are set again.
        paint.reset();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(accentColor);
        paint.setTextSize(ScreenUtils.dp(20));

        // The icon is a square with a side of 80% of the view height, centred in both axes. For
        // example, a 200x50 view gives size 40, left 80 and top 5, so destRect is (80,5,120,45).
        int size = (int) (getHeight() * 0.8f);

        int left = (int) (((float) getWidth() - (float) size) / (float) 2);
        int top = (int) (((float) getHeight() - (float) size) / (float) 2);

        destRect = new Rect(left, top, left + size, top + size);

        // SRC_ATOP keeps the bitmap's alpha but paints its visible pixels in the accent colour, so
        // any icon is shown as a one-colour silhouette.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        paint.setColorFilter(colorFilter);

        if (bitmap != null)
        {
            canvas.drawBitmap(bitmap, srcRect, destRect, paint);
        }

        if (showMulti)
        {
            Rect rect = new Rect();
            paint.getTextBounds("+", 0, 1, rect);

            // The "+" starts 1dp right of the icon's edge, and its baseline sits at twice the
            // glyph's measured height from the top of the view.
            canvas.drawText("+", left + size + ScreenUtils.dp(1), rect.height() * 2, paint);
        }
    }
}
