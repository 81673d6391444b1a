package com.normetia.viewranger.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The progress along a route on the watch: an arc along the edge of the round screen, or a
 * straight line (showAsLineProgress), filled in proportion to the progress (0 to 1).
 */
public class ArcProgressView extends View {

    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private double mProgress = 0;
    private boolean mLine = false;

    public ArcProgressView(Context context) {
        this(context, null);
    }

    public ArcProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 4 * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(stroke);
        mTrackPaint.setColor(0x40FFFFFF);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
    }

    /**
     * @param progress the part done, from 0 to 1
     */
    public void setProgress(double progress) {
        mProgress = Math.max(0, Math.min(1, progress));
        invalidate();
    }

    public void showAsLineProgress(boolean line) {
        mLine = line;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = mTrackPaint.getStrokeWidth() / 2;
        if (mLine) {
            float y = getHeight() / 2f;
            canvas.drawLine(half, y, getWidth() - half, y, mTrackPaint);
            if (mProgress > 0) {
                canvas.drawLine(half, y, half + (float) ((getWidth() - 2 * half) * mProgress), y, mProgressPaint);
            }
        } else {
            mRect.set(half, half, getWidth() - half, getHeight() - half);
            canvas.drawArc(mRect, START_ANGLE, SWEEP_ANGLE, false, mTrackPaint);
            if (mProgress > 0) {
                canvas.drawArc(mRect, START_ANGLE, (float) (SWEEP_ANGLE * mProgress), false, mProgressPaint);
            }
        }
    }
}
