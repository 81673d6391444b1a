/*
 * Horizontal slider view with a cursor handle and, when the styled attribute allows editing
 * limits, a lower and an upper limit handle on one bar. Each Handle keeps a value in the min to
 * max range and a pixel offset along the bar in step through indexToPx and pxToIndex. onLayout
 * sizes the bar and recomputes the offsets. onTouchEvent moves the picked handle by the drag
 * distance and reports values to the listener. onDraw paints the bar, the span between the limits
 * and the handle bitmaps.
 */
package com.normetia.viewranger.ui.track_details.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class TrackProgressView extends View {
    private int barBackgroundColor;
    private int barFillColor;
    private boolean canEditLimits;
    private ColorFilter cursorHandleColor;
    private Handle cursor = new Handle();
    private Bitmap cursorBitmap;
    private ColorFilter higherHandleColor;
    private Handle higher = new Handle();
    private int height;
    private boolean initialized;
    private Bitmap edgeBitmap;
    private ColorFilter lowerHandleColor;
    private OnHandleMove listener;
    private Handle lower = new Handle();
    private Handle selected;
    /**
     * Bar geometry in pixels, set in onLayout: slider_w is the bar length, slider_x its left start
     * and slider_y its vertical centre; handle offsets are measured from slider_x.
     */
    private float slider_w;
    private float slider_x;
    private int slider_y;
    private int width;
    /**
     * A starting range of one gives indexToPx a non-zero divisor before setMax or setMin are
     * called.
     */
    private int max = 1;
    private int min = 0;
    /**
     * Pointer x from the previous touch event; each move applies only the distance since then.
     */
    private float last_x = 0.0f;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public interface OnHandleMove {
        void onCursorMove(long position, boolean fromUser);

        void onLimitMove(long lowerLimit, long upperLimit);
    }

    public TrackProgressView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.edgeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_misc_poi);
        this.cursorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_track_cursor);
        this.lowerHandleColor = new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimaryGreen), PorterDuff.Mode.SRC_ATOP);
        this.cursorHandleColor = new PorterDuffColorFilter(getResources().getColor(R.color.accentBlue), PorterDuff.Mode.SRC_ATOP);
        this.higherHandleColor = new PorterDuffColorFilter(-2271915, PorterDuff.Mode.SRC_ATOP);
        // Limits default to not editable and the fill defaults to gray; recycle runs in finally,
        // so the TypedArray is released even if a read throws.
        TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.TrackProgressView, 0, 0);
        try {
            this.canEditLimits = obtainStyledAttributes.getBoolean(R.styleable.TrackProgressView_progress_canEditLimits, false);
            this.barBackgroundColor = obtainStyledAttributes.getColor(R.styleable.TrackProgressView_progress_barBackgroundColor, 1431655765);
            this.barFillColor = obtainStyledAttributes.getColor(R.styleable.TrackProgressView_progress_barFillColor, Color.GRAY);
        } finally {
            obtainStyledAttributes.recycle();
        }
    }

    /**
     * True when position lies strictly within half of size on either side of the handle centre,
     * both in bar-relative pixels.
     */
    private boolean hit(Handle handle, float position, float size) {
        float handleX = handle.x;
        float halfSize = size / 2.0f;
        return position > handleX - halfSize && position < handleX + halfSize;
    }

    private float limit(float min, float value, float max) {
        return Math.max(Math.min(value, max), min);
    }

    public int getMax() {
        return this.max;
    }

    public int getMin() {
        return this.min;
    }

    /**
     * These setters update the pixel offset at once but do not invalidate, so the change shows at
     * the next draw.
     */
    public void setCursor(int value) {
        this.cursor.setVal(value);
    }

    public void setHigher(int value) {
        this.higher.setVal(value);
    }

    public void setListener(OnHandleMove onHandleMove) {
        this.listener = onHandleMove;
    }

    public void setLower(int value) {
        this.lower.setVal(value);
    }

    /**
     * max is stored first, so the clamped values get offsets for the new range; values are only
     * lowered, so a setMax(500) after the first layout leaves the upper handle at 1.
     */
    public void setMax(int max) {
        this.max = max;
        Handle lowerHandle = this.lower;
        float maxValue = max;
        lowerHandle.setVal(Math.min(lowerHandle.val, maxValue));
        Handle cursorHandle = this.cursor;
        cursorHandle.setVal(Math.min(cursorHandle.val, maxValue));
        Handle higherHandle = this.higher;
        higherHandle.setVal(Math.min(higherHandle.val, maxValue));
    }

    /**
     * Mirrors setMax: raises any handle value below the new min and leaves larger values alone.
     */
    public void setMin(int min) {
        this.min = min;
        Handle lowerHandle = this.lower;
        float minValue = min;
        lowerHandle.setVal(Math.max(lowerHandle.val, minValue));
        Handle cursorHandle = this.cursor;
        cursorHandle.setVal(Math.max(cursorHandle.val, minValue));
        Handle higherHandle = this.higher;
        higherHandle.setVal(Math.max(higherHandle.val, minValue));
    }

    @Override // android.view.View
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // A disabled view still returns true, consuming the touch without moving anything.
        if (!isEnabled()) {
            return true;
        }
        // Made bar-relative so it can be compared with handle offsets.
        float x = motionEvent.getX() - this.slider_x;
        // ACTION_DOWN picks the cursor first, then the upper handle, then the lower one; limit
        // handles are picked only when editable.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            this.last_x = motionEvent.getX();
            if (hit(this.cursor, x, this.cursorBitmap.getWidth())) {
                this.selected = this.cursor;
            } else if (hit(this.higher, x, this.edgeBitmap.getWidth()) && this.canEditLimits) {
                this.selected = this.higher;
            } else if (hit(this.lower, x, this.edgeBitmap.getWidth()) && this.canEditLimits) {
                this.selected = this.lower;
            } else {
                this.selected = null;
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            Handle handle = this.selected;
            if (handle == null) {
                return false;
            }
            // Adds the drag distance to the offset and clamps it to the bar; setX derives the
            // value from the pixel, so dragged values can be fractional.
            handle.setX(limit(0.0f, handle.x + (motionEvent.getX() - this.last_x), this.slider_w));
            OnHandleMove onHandleMove = this.listener;
            if (onHandleMove != null) {
                if (this.selected == this.cursor) {
                    onHandleMove.onCursorMove(Math.round(this.cursor.val), false);
                } else {
                    // Limit handles can pass each other, so the reported range is ordered by
                    // taking the smaller and the larger value.
                    this.listener.onLimitMove(Math.round(Math.min(this.lower.val, this.higher.val)), Math.round(Math.max(this.lower.val, this.higher.val)));
                }
            }
            this.last_x = motionEvent.getX();
            postInvalidate();
        }
        // Other actions, such as up, are consumed without clearing the selection; the next down
        // picks a handle again.
        return true;
    }

    /**
     * Maps a value to a whole-pixel offset clamped to the bar: with min 0, max 100 and a 700px
     * bar, 25 becomes 175.
     */
    private float indexToPx(float index) {
        int minValue = this.min;
        return limit(0.0f, Math.round(((index - minValue) * this.slider_w) / (this.max - minValue)), this.slider_w);
    }

    /**
     * Inverse of indexToPx without rounding; the pixel is capped only at the bar length, so 350 on
     * a 700px bar over 0 to 100 gives 50.
     */
    private float pxToIndex(float px) {
        int maxValue = this.max;
        int minValue = this.min;
        return minValue + ((Math.min(px, this.slider_w) * (maxValue - minValue)) / this.slider_w);
    }

    /**
     * Pairs a value with a pixel offset; setting either through its setter recomputes the other.
     */
    private class Handle {
        public float val;
        public float x;

        private Handle() {
        }

        public void setX(float x) {
            this.x = x;
            this.val = TrackProgressView.this.pxToIndex(x);
        }

        public void setVal(float val) {
            this.val = val;
            this.x = TrackProgressView.this.indexToPx(val);
        }

        public void refresh() {
            this.x = TrackProgressView.this.indexToPx(this.val);
        }
    }

    @Override // android.view.View
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.height = getHeight();
        int width = getWidth();
        this.width = width;
        this.slider_y = this.height / 2;
        // The bar takes seven eighths of the width, centred: an 800px view gives a 700px bar
        // starting at 50px.
        this.slider_w = width * 0.875f;
        this.slider_x = (width - this.slider_w) / 2.0f;
        // Edit mode shows sample handles at 25, 50 and 75 of 100; otherwise the limits are set to
        // 0 and 1 only on the first layout, and later layouts keep existing values.
        if (isInEditMode()) {
            setMax(100);
            this.lower.setVal(25.0f);
            this.cursor.setVal(50.0f);
            this.higher.setVal(75.0f);
        } else if (!this.initialized) {
            this.lower.setVal(0.0f);
            this.higher.setVal(1.0f);
            this.initialized = true;
        }
        // Values set before the first layout got zero offsets from a zero-length bar, so all
        // offsets are recomputed for the current width.
        this.lower.refresh();
        this.cursor.refresh();
        this.higher.refresh();
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clears the tint left from the last cursor draw so the bar colours draw untinted.
        this.paint.setColorFilter(null);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setColor(this.barBackgroundColor);
        this.paint.setStrokeWidth(ScreenUtils.dp(6.0f));
        this.paint.setStyle(Paint.Style.STROKE);
        float sliderX = this.slider_x;
        int sliderY = this.slider_y;
        // Round caps extend the background bar half the stroke width past each end.
        canvas.drawLine(sliderX, sliderY, sliderX + this.slider_w, sliderY, this.paint);
        this.paint.setColor(this.barFillColor);
        float fillStartX = this.slider_x;
        canvas.drawLine(fillStartX + this.lower.x, this.slider_y, fillStartX + this.higher.x, this.slider_y, this.paint);
        this.paint.setColor(Color.BLUE);
        this.paint.setStyle(Paint.Style.FILL);
        if (this.canEditLimits) {
            this.paint.setColorFilter(this.lowerHandleColor);
            // Bitmaps are shifted by half their size so they are centred on the handle and the
            // bar.
            canvas.drawBitmap(this.edgeBitmap, (this.slider_x + this.lower.x) - (this.edgeBitmap.getWidth() / 2), this.slider_y - (this.edgeBitmap.getHeight() / 2), this.paint);
            this.paint.setColorFilter(this.higherHandleColor);
            canvas.drawBitmap(this.edgeBitmap, (this.slider_x + this.higher.x) - (this.edgeBitmap.getWidth() / 2), this.slider_y - (this.edgeBitmap.getHeight() / 2), this.paint);
        }
        this.paint.setColorFilter(null);
        // The cursor is drawn only when enabled, as a white 12dp disc under the tinted cursor
        // bitmap.
        if (isEnabled()) {
            this.paint.setColor(Color.WHITE);
            this.paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(this.slider_x + this.cursor.x, this.slider_y, ScreenUtils.dp(12.0f), this.paint);
            this.paint.setColorFilter(this.cursorHandleColor);
            canvas.drawBitmap(this.cursorBitmap, (this.slider_x + this.cursor.x) - (this.cursorBitmap.getWidth() / 2), this.slider_y - (this.cursorBitmap.getHeight() / 2), this.paint);
        }
    }
}
