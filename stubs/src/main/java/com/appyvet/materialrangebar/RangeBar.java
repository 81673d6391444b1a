// Stand-in for MaterialRangeBar (com.appyvet.materialrangebar, not served): a bar of ticks from
// tickStart to tickEnd with two pins. A touch moves the nearer pin to the nearest tick and tells the
// listener. Drawn plainly: a line, the ticks and two dots.
package com.appyvet.materialrangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                String leftPinValue, String rightPinValue);
    }

    private float mTickStart = 0;
    private float mTickEnd = 5;
    private float mTickInterval = 1;
    private float mTickHeight = 1;
    private int mLeftIndex = 0;
    private int mRightIndex = 5;
    private boolean mMovingLeft;
    private OnRangeBarChangeListener mListener;
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Layout attributes are not read here, unlike MaterialRangeBar, which takes tick range,
        // colours and sizes from its styleable attributes. A bar built from XML keeps ticks 0 to 5
        // at interval 1.
        float density = getResources().getDisplayMetrics().density;
        mBarPaint.setColor(Color.GRAY);
        mBarPaint.setStrokeWidth(2 * density);
        mPinPaint.setColor(0xFF2E7D32);
        setMinimumHeight((int) (48 * density));
    }

    public void setTickHeight(float tickHeight) {
        mTickHeight = tickHeight;
        invalidate();
    }

    public float getTickStart() {
        return mTickStart;
    }

    public void setTickStart(float tickStart) {
        mTickStart = tickStart;
        setRangePinsByIndices(mLeftIndex, mRightIndex);
    }

    public float getTickEnd() {
        return mTickEnd;
    }

    public void setTickEnd(float tickEnd) {
        mTickEnd = tickEnd;
        setRangePinsByIndices(mLeftIndex, mRightIndex);
    }

    private int getTickCount() {
        // A range with no room for two ticks still gives one tick here, whereas MaterialRangeBar
        // throws IllegalArgumentException for fewer than two ticks.
        return Math.max(1, (int) ((mTickEnd - mTickStart) / mTickInterval) + 1);
    }

    /** Puts the pins on the given ticks, clamped to the bar, left not after right. */
    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        // MaterialRangeBar throws IllegalArgumentException for an index off the bar. Here, with
        // ticks 0 to 5, (-1, 9) becomes (0, 5) and (4, 2) becomes (4, 4).
        int last = getTickCount() - 1;
        mLeftIndex = Math.max(0, Math.min(last, leftPinIndex));
        mRightIndex = Math.max(mLeftIndex, Math.min(last, rightPinIndex));
        invalidate();
        notifyListener();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mListener = listener;
    }

    private String valueOf(int index) {
        float value = mTickStart + index * mTickInterval;
        return value == (int) value ? Integer.toString((int) value) : Float.toString(value);
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onRangeChangeListener(this, mLeftIndex, mRightIndex, valueOf(mLeftIndex), valueOf(mRightIndex));
        }
    }

    private float barLeft() {
        return getPaddingLeft() + getHeight() / 4f;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - getHeight() / 4f;
    }

    private float xOf(int index) {
        int last = getTickCount() - 1;
        return last == 0 ? barLeft() : barLeft() + (barRight() - barLeft()) * index / last;
    }

    private int indexAt(float x) {
        int last = getTickCount() - 1;
        float width = barRight() - barLeft();
        if (last == 0 || width <= 0) {
            return 0;
        }
        int index = Math.round((x - barLeft()) / width * last);
        return Math.max(0, Math.min(last, index));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int index = indexAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mMovingLeft = Math.abs(event.getX() - xOf(mLeftIndex)) < Math.abs(event.getX() - xOf(mRightIndex))
                        || (mLeftIndex == mRightIndex && event.getX() < xOf(mLeftIndex));
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                if (mMovingLeft && index != mLeftIndex && index <= mRightIndex) {
                    mLeftIndex = index;
                    invalidate();
                    notifyListener();
                } else if (!mMovingLeft && index != mRightIndex && index >= mLeftIndex) {
                    mRightIndex = index;
                    invalidate();
                    notifyListener();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        canvas.drawLine(barLeft(), y, barRight(), y, mBarPaint);
        float tick = mTickHeight * getResources().getDisplayMetrics().density;
        if (tick > 0) {
            for (int i = 0; i < getTickCount(); i++) {
                canvas.drawCircle(xOf(i), y, tick, mBarPaint);
            }
        }
        float radius = getHeight() / 6f;
        canvas.drawCircle(xOf(mLeftIndex), y, radius, mPinPaint);
        canvas.drawCircle(xOf(mRightIndex), y, radius, mPinPaint);
    }
}
