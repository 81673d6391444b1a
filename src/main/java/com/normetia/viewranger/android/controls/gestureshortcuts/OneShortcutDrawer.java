/*
 * Draws one gesture shortcut as two filled concentric circles with the shortcut's bitmap scaled
 * inside. Colours come from the document's night-mode flag and the profile's selected and
 * configure flags. Paints, path and rectangles are fields reused on every call, so one drawer
 * should not draw on two threads at once. The calls to save and restore on the canvas bracket the
 * clip so it does not leak to later drawing.
 */
package com.normetia.viewranger.android.controls.gestureshortcuts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.normetia.viewranger.VRMapDocument;

class OneShortcutDrawer {
    private Path path = new Path();
    private Paint paint = null;
    private Rect imgSourceRect = new Rect();
    private RectF imgDestRect = new RectF();
    /**
     * Both image filters are built lazily on the first draw and then kept, so their colours follow
     * the night-mode state at that first call even if it later changes.
     */
    private ColorFilter imgFilterSimple = null;
    private ColorFilter imgFilterSelected = null;
    private Paint imgPaint = null;
    ////////////////////// COLOR CONFIG ///////////////////////
    int colorBackSelected = 0xff007700;
    ////////////////////// END COLOR CONFIG ///////////////////
    private RectF mRect = new RectF();

    void draw(Canvas canvas, VRGestureShortcutProfile shortcut) {
        if (paint == null) paint = new Paint();
        if (imgPaint == null) imgPaint = new Paint();
        boolean isNightMode = VRMapDocument.getDocument().isNightMode();

        if (imgFilterSimple == null) {
            int color = isNightMode ? 0xff000000 : 0xff444444;
            imgFilterSimple = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        if (imgFilterSelected == null) {
            int color = isNightMode ? 0xffbb0000 : 0xffffffff;
            imgFilterSelected = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        int colorBackStandard = isNightMode ? 0xff666666 : 0xffeeeeee;
        // Selected wins; an unselected shortcut in configure mode overrides this with a dark
        // background.
        int colorBack = shortcut.isSelected() ? colorBackSelected : colorBackStandard;
        if (shortcut.isConfigure() && (!shortcut.isSelected())) colorBack = 0xff222222;

        int colorOuterCircle = shortcut.isConfigure() ? 0x88eeeeee : 0x33000000;
        // Selection overrides the ring colour set for both configure and normal modes.
        if (shortcut.isSelected())
            colorOuterCircle = isNightMode ? 0xccaa0000 : 0xccffffff;

        paint.reset();
        paint.setAntiAlias(true);
        imgPaint.reset();
        imgPaint.setFilterBitmap(true);
        imgPaint.setAntiAlias(true);

        // Copied so the insets below do not alter the profile's own rectangle.
        mRect.set(shortcut.getTargetRect());

        canvas.save();
        path.rewind();
        path.addArc(mRect, 0, 360);
        path.close();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(colorOuterCircle);
        canvas.drawPath(path, paint);

        // Shrinks by 10% on each side, so a 100-pixel-wide target gives an 80-pixel inner circle;
        // the width inset is truncated to an int (95 gives 9, not 9.5) while the height inset
        // stays a float.
        mRect.inset((int) (mRect.width() * 0.1), (float) (mRect.height() * 0.1));
        path.rewind();
        path.addArc(mRect, 0, 360);
        path.close();
        paint.setColor(colorBack);
        canvas.drawPath(path, paint);

        // On API 11 and later the path clip is skipped for hardware-accelerated canvases; below
        // API 11 it is always applied.
        boolean canClipPath = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            canClipPath = !canvas.isHardwareAccelerated();
        }
        if (canClipPath) canvas.clipPath(path);

        Bitmap bitmap = shortcut.getImage();
        // A null or recycled bitmap is skipped, since drawing a recycled bitmap throws.
        if (!(bitmap == null || bitmap.isRecycled())) {
            imgDestRect.set(mRect);
            // A further 15% inset per side, so an 80-pixel inner circle leaves a 56-pixel image
            // box.
            imgDestRect.inset(imgDestRect.width() * 0.15F, imgDestRect.height() * 0.15F);
            // The whole bitmap is the source and is scaled into the destination box.
            imgSourceRect.top = 0;
            imgSourceRect.left = 0;
            imgSourceRect.right = bitmap.getWidth();
            imgSourceRect.bottom = bitmap.getHeight();

            if (shortcut.getImgColorize()) {
                // SRC_ATOP tints the image's opaque pixels with a single colour and keeps its
                // alpha.
                imgPaint.setColorFilter((shortcut.isSelected() || shortcut.isConfigure()) ? imgFilterSelected : imgFilterSimple);
            } else {
                imgPaint.setColorFilter(null);
            }

            canvas.drawBitmap(bitmap, imgSourceRect, imgDestRect, imgPaint);
        }
        canvas.restore();
    }

}
