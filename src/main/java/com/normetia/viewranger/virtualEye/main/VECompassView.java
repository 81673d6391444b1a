/*
 * Draws a horizontal compass strip. On each draw it reads the magnetic-north azimuth from the
 * orientation provider, negates and wraps it into mAngle, and draws tick lines every 7.5 degrees,
 * with the eight compass-point labels scrolling past a dashed centre line. setOrientationProvider
 * must be called first, because onDraw returns early without a provider; after that, each emission
 * of the provider's observable schedules a redraw. nearestAngles seeds the leftAngle and
 * rightAngle cursors, which drawAngleLines then walks outwards. The white background is clipped to
 * a rounded path built once from the size that onMeasure stores.
 */
package com.normetia.viewranger.virtualEye.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.virtualEye.orientationProvider.VEAbstractOrientationProvider;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import rx.functions.Action1;

public class VECompassView extends View {

    /**
     * Measured size stored by onMeasure; onDraw insets its drawing rectangle 10 pixels from the
     * right and bottom of it.
     */
    int mWidth;
    int mHeight;
    Paint primLinePaint;
    Paint seconLinePaint;
    Paint whiteLine;
    Paint primTextPaint;
    Paint redTextPaint;
    Paint redLinePaint;
    Paint seconTextPaint;
    Paint fillPaint;
    Paint centerLine;
    Paint trianglePaint;

    /**
     * Drawing bounds, replaced on every onDraw; drawDirectionText reads its height to centre
     * labels vertically.
     */
    RectF mRect = new RectF();
    /**
     * Rounded clip (mPath) and plain rectangle fill (mPath1), built together on the first draw
     * with a provider and reused afterwards; init sets both to null so that build happens.
     */
    Path mPath;
    Path mPath1;

    public VECompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        // Below API 19 the view is drawn in software; onDraw clips to a rounded path, which
        // hardware-accelerated canvases on early releases do not support.
        if (Build.VERSION.SDK_INT < 19)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        primLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primLinePaint.setColor(0xff838383);
        primLinePaint.setStyle(Paint.Style.STROKE);
        primLinePaint.setStrokeWidth(2f);

        seconLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        seconLinePaint.setColor(0xffbfbfbf);
        seconLinePaint.setStyle(Paint.Style.STROKE);
        seconLinePaint.setStrokeWidth(2f);

        whiteLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        whiteLine.setColor(0xffffffff);
        whiteLine.setStyle(Paint.Style.FILL);
        whiteLine.setStrokeWidth(2f);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(0xffffffff);
        fillPaint.setStyle(Paint.Style.FILL);

        primTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        primTextPaint.setColor(0xff000000);
        // 20sp is converted to pixels with the display metrics and truncated to int; the secondary
        // text uses 16sp the same way.
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
        primTextPaint.setTextSize(textSize);
        primTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        seconTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        seconTextPaint.setColor(0xff000000);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        seconTextPaint.setTextSize(textSize);
        seconTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trianglePaint.setColor(0xff404040);
        trianglePaint.setStyle(Paint.Style.FILL);

        centerLine = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerLine.setColor(0xff404040);
        centerLine.setStyle(Paint.Style.STROKE);
        centerLine.setStrokeWidth(2f);

        redTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redTextPaint.setColor(0xffaa0000);
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
        redTextPaint.setTextSize(textSize);
        redTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        redLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redLinePaint.setColor(0xffaa0000);
        redLinePaint.setStyle(Paint.Style.STROKE);
        redLinePaint.setStrokeWidth(2f);

        mPath = null;
        mPath1 = null;
    }

    VEAbstractOrientationProvider mOrientationProvider;

    /**
     * Each item the provider's observable emits calls postInvalidate, which may be called off the
     * UI thread; onBackpressureDrop discards items that arrive while the subscriber is still busy,
     * so bursts of sensor updates do not queue up redraws.
     */
    public void setOrientationProvider(VEAbstractOrientationProvider aProvider) {
        mOrientationProvider = aProvider;

        mOrientationProvider.getObservable().onBackpressureDrop().subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                postInvalidate();
            }
        });
    }

    /**
     * onDraw recomputes mAngle from the provider on every draw, so a value set here holds only
     * until the next draw.
     */
    public void setAngle(float angle) {
        mAngle = angle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mOrientationProvider == null) {
            return;
        }

        long time_s = System.currentTimeMillis();
        // The provider's azimuth is converted from radians to degrees and negated before being
        // wrapped into the 0..360 range.
        mAngle = (float) VRMath.cap_to_0_to_360(-((float) Math.toDegrees(mOrientationProvider.getMagneticNorthAzimuth())));

        mRect = new RectF(0 /*x*/, 0/*y*/, mWidth - 10/*x*/, mHeight - 10/*y*/);


        // The corner radius is half the measured height, using integer division; the paths keep
        // the size seen at the first draw.
        if (mPath == null || mPath1 == null) {
            mPath = new Path();
            mPath1 = new Path();
            mPath1.addRect(mRect, Path.Direction.CCW);
            mPath.addRoundRect(mRect, mHeight / 2 /*rx*/, mHeight / 2/*ry*/, Path.Direction.CCW);
        }

        canvas.save();
        // Clipping to the rounded path keeps the white fill, ticks and labels inside it, including
        // the ticks the loops place beyond the view edges.
        canvas.clipPath(mPath,
                Region.Op.INTERSECT);

        canvas.drawPath(mPath1, fillPaint);


        // If the computed angle is NaN, only the background is drawn.
        if (!Double.isNaN(mAngle)) {
            // nearestAngles must run before drawAngleLines, because the loops there consume and
            // advance leftAngle and rightAngle.
            nearestAngles(mAngle);
            drawAngleLines(canvas, mRect);
        }
        canvas.restore();
    }

    float mAngle = Float.NaN;
    /**
     * Loop cursors: the multiples of 7.5 just below and just above mAngle, moved outwards by
     * drawAngleLines.
     */
    float leftAngle;
    float rightAngle;

    private void drawAngleLines(Canvas canvas, RectF rect) {
        float w = rect.width();
        float h = rect.height();
        // The full width spans 60 degrees, so with a w of 600 each degree is 10 pixels; the loops
        // still walk 60 degrees each way and the clip hides what falls outside.
        float degreePiXel = w / 60f;

        // The centre marker is dashed 3 pixels on and 2 off.
        centerLine.setPathEffect(new DashPathEffect(new float[]{3, 2}, 0));
        Path path = new Path();

        //center line
        path.moveTo(w / 2f, 0);
        path.lineTo(w / 2f, h);
        canvas.drawPath(path, centerLine);

        //center txt
        DecimalFormat curFormater = new DecimalFormat("#.##");
        // The centre reading is the un-negated azimuth in degrees, with at most two decimals,
        // rounded half-even.
        curFormater.setRoundingMode(RoundingMode.HALF_EVEN);

        canvas.drawText(curFormater.format(Math.toDegrees(mOrientationProvider.getMagneticNorthAzimuth())), w / 2f, h - 5f, seconTextPaint);

        //draw left side
        while (leftAngle >= (mAngle - 60f)) {
            // Angles below mAngle are placed right of centre at w/2 + (mAngle - leftAngle) *
            // degreePiXel: with mAngle 100 and w 600, 97.5 lands at 325 and 90 at 400, down to 45
            // at 850, which the clip hides.
            float left = (mAngle - leftAngle);
            canvas.drawLine(w / 2f + left * degreePiXel, rect.top, w / 2f + left * degreePiXel, rect.top + h, getlinePaint(leftAngle));
            drawDirectionText(leftAngle, canvas, w / 2f + (mAngle - leftAngle) * degreePiXel);
            // Stepping by 7.5 keeps every value an exact binary fraction, so the exact == tests in
            // getlinePaint and drawDirectionText match 0, 45, 90 and so on.
            leftAngle = (float) (leftAngle - 7.5);
        }

        // A reading of exactly 360 is treated as 0 for the right-hand pass.
        if (mAngle == 360f) {
            mAngle = 0;
        }

        //draw right side
        while (rightAngle <= (mAngle + 60f)) {
            // Angles above mAngle go left of centre; continuing the example, rightAngle 105 lands
            // at 250, and the pass stops after 160.
            float right = (rightAngle - mAngle);
            canvas.drawLine(w / 2f - right * degreePiXel, rect.top, w / 2f - right * degreePiXel, rect.top + h, getlinePaint(rightAngle));
            drawDirectionText(rightAngle, canvas, w / 2f - (rightAngle - mAngle) * degreePiXel);
            rightAngle = (float) (rightAngle + 7.5);
        }

    }

    public void nearestAngles(float degree) {
        // The int cast truncates toward zero, which floors the non-negative angles onDraw passes:
        // 100 gives 13, so leftAngle is 97.5 and rightAngle 105, while an exact multiple such as
        // 90 becomes leftAngle itself.
        int leftDegree = (int) (degree / 7.5);
        leftAngle = (float) (leftDegree * 7.5);
        rightAngle = (float) (leftAngle + 7.5);
    }

    private void drawDirectionText(float angle, Canvas canvas, float left) {

        String label;
        Paint paint;
        // The resource string is split on commas with the surrounding whitespace dropped, and it
        // must yield at least eight names, since indexes up to 7 are read.
        String[] angleLbl = VRApplication.getAppContext().getString(R.string.virtualeye_eight_points_of_compass_names).split("\\s*,\\s*");
        List<String> dirArray;

        dirArray = Arrays.asList(angleLbl);
        Rect rect = new Rect();

        // Only multiples of 45 get a label, and the index runs backwards as the angle grows: 0 or
        // 360 uses index 0 in red, 45 uses 7, 90 uses 6, down to 315 using 1. Multiples of 90 use
        // the 20sp primary text, and the others the 16sp secondary text.
        if (angle == 0f || angle == 360f) {
            label = dirArray.get(0);
            paint = redTextPaint;
        } else if (angle == 45f) {
            label = dirArray.get(7);
            paint = seconTextPaint;
        } else if (angle == 90f) {
            label = dirArray.get(6);
            paint = primTextPaint;
        } else if (angle == 135f) {
            label = dirArray.get(5);
            paint = seconTextPaint;
        } else if (angle == 180f) {
            label = dirArray.get(4);
            paint = primTextPaint;
        } else if (angle == 225f) {
            label = dirArray.get(3);
            paint = seconTextPaint;
        } else if (angle == 270f) {
            label = dirArray.get(2);
            paint = primTextPaint;
        } else if (angle == 315f) {
            label = dirArray.get(1);
            paint = seconTextPaint;
        } else {
            return;
        }

        if (label != null) {
            paint.getTextBounds(label, 0, label.length(), rect);
            // A white box behind the text, padded 4 pixels above and below, hides the tick line
            // under the label; the text is centred on left and on the vertical middle of mRect.
            canvas.drawRect(new RectF(left - rect.width() / 2, mRect.height() / 2f - rect.height() / 2 - 4f, left + rect.width() / 2 + 2f, mRect.height() / 2f + rect.height() / 2 + 4f), fillPaint);
            canvas.drawText(label, left - rect.width() / 2, mRect.height() / 2f + rect.height() / 2, paint);
        }
    }

    private Paint getlinePaint(float angle) {
        // 0 and 360 are drawn red, other multiples of 15 (the 23 entries of grayAngles) in the
        // darker primary gray, and the remaining 7.5-degree ticks in the lighter secondary gray.
        if (angle == 0f || angle == 360f) {
            return redLinePaint;
        }
        float[] grayAngles = {15f, 30f, 45f, 60f, 75f, 90f, 105f, 120f, 135f, 150f, 165f, 180f, 195f, 210f,
                225f, 240f, 255f, 270f, 285f, 300f, 315f, 330f, 345f};

        for (int i = 0; i < 23; i++) {
            if (angle == grayAngles[i]) {
                return primLinePaint;
            }
        }
        return seconLinePaint;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Stored so that onDraw can size its rectangle; setMeasuredDimension passes back the same
        // values super.onMeasure already set.
        mWidth = this.getMeasuredWidth();
        mHeight = this.getMeasuredHeight();
        setMeasuredDimension(mWidth, mHeight);
    }
}
