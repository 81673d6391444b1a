/*
 * Draws a filled circle with an optional centred bitmap, a pressed colour while touched, and a
 * progress wedge that sweeps clockwise from the top behind the circle. Attributes read in the
 * constructor set the radius, colours, image and image size. onMeasure must run before onDraw,
 * because it creates circleArc and fixes circleRadius once. startProgress drives circleEndAngle
 * through a ValueAnimator and turns loading on, and only stopProgress turns it off again. Touches
 * are consumed only when a click listener is attached, and the click is fired from ACTION_UP.
 */
package com.normetia.viewranger.wearable.controls;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.normetia.viewranger.android.R;

public class CircleView extends View implements View.OnTouchListener {
    /**
     * Radius in pixels from the layout attribute; 0 means unset, and onMeasure then replaces it
     * with half the smaller measured side, after which it is not recomputed.
     */
    private int circleRadius;
    private int circleFillColor;
    private int circleFillColorTouched;
    private int circleStrokeColor;
    private RectF circleArc;
    private Paint circlePaint;
    private Paint circleStrokePaint;
    /**
     * circleStartAngle stays 0 in this class; circleEndAngle is the sweep in degrees, 0 to 360,
     * written by the progress animator.
     */
    private int circleStartAngle = 0;
    private int circleEndAngle = 0;
    /**
     * Drawable id drawn in the centre; onDraw skips the image only when this is -1.
     */
    private int imageResource;
    private int imageSize;
    boolean loading = false;
    boolean touched = false;
    float touched_x;
    float touched_y;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(attrs);
        // Paints are built after init, so circleStrokeColor already holds the attribute value when
        // the stroke paint takes it.
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circleStrokePaint.setStyle(Paint.Style.STROKE);
        circleStrokePaint.setStrokeWidth(2);
        circleStrokePaint.setColor(circleStrokeColor);
        setOnTouchListener(this);
    }

    public void init(AttributeSet attrs) {
        // Attributes are read by index in the circleview styleable: 0 radius, 1 fill, 2 stroke, 5
        // image choice, 6 image size, 7 touched fill; the second argument is the value used when
        // an attribute is absent.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.circleview);
        circleRadius = a.getInteger(0, 0);
        circleFillColor = a.getColor(1, 0x00FFFFFF);
        circleFillColorTouched = a.getColor(7, 0xFF999999);
        circleStrokeColor = a.getColor(2, 0xFFFFFFFF);
        imageSize = a.getColor(6, 0x30);
        // -1 marks a missing image attribute; values 0 to 2 choose a built-in icon in
        // setImageFromXML, and any other value leaves the image unchanged.
        int imgResource = a.getInteger(5, -1);
        if (imgResource != -1) {
            this.setImageFromXML(imgResource);
        }
        a.recycle();
    }

    private void setImageFromXML(int imgResource) {
        if (imgResource == 0) {
            this.setImageResource(R.drawable.ic_navigation);
        } else if (imgResource == 1) {
            this.setImageResource(R.drawable.ic_track);
        } else if (imgResource == 2) {
            this.setImageResource(R.drawable.ic_gps);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // draw progress arc
        float radiusLoading = Math.min(getWidth() / 2, getHeight() / 2);
        // Arc bounds are recomputed on each draw from the current size and centred: for 200x180
        // the radius is 90 and the bounds run from 10,0 to 190,180.
        this.circleArc.set(getWidth() / 2 - radiusLoading, getHeight() / 2 - radiusLoading, getWidth() / 2 + radiusLoading, getHeight() / 2 + radiusLoading);
        // The mask keeps the colour channels and clears alpha bits outside 0xA0, so an opaque
        // alpha of 0xFF becomes 0xA0 and the wedge is translucent.
        this.circlePaint.setColor(this.circleFillColor & 0xA0FFFFFF);
        if (this.loading) {
            // With useCenter true a pie wedge is drawn; subtracting 90 moves the start from 3
            // o'clock to 12 o'clock, and the sweep grows clockwise with circleEndAngle.
            canvas.drawArc(circleArc, circleStartAngle-90, circleEndAngle, true, this.circlePaint);
        }
        // draw circle
        float radius = Math.min(getWidth() / 2, getHeight() / 2) - Draw.dpToPixel(this.getResources(), 2);
        if (this.touched) {
            this.circlePaint.setColor(this.circleFillColorTouched);
        } else {
            this.circlePaint.setColor(this.circleFillColor);
        }
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, this.circlePaint);
        // draw image if exists
        if (this.imageResource != -1) {
            // The bitmap is decoded on every draw and scaled into an imageSize square centred in
            // the view.
            Bitmap bm = BitmapFactory.decodeResource(getResources(), this.imageResource);
            if (bm != null) {
                Rect destinationRect = new Rect();
                destinationRect.set(getWidth() / 2 - this.imageSize / 2, getHeight() / 2 - this.imageSize / 2, getWidth() / 2 + this.imageSize / 2, getHeight() / 2 + this.imageSize / 2);
                canvas.drawBitmap(bm, null, destinationRect, null);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth, measuredHeight;
        int radiusHeight, radiusWidth;
        measuredWidth = measureWidth(widthMeasureSpec);
        // circleRadius is computed only while it is 0, so later measure passes keep the first
        // result.
        if (circleRadius == 0) {
            // if no radius set - use half of width
            radiusWidth = measuredWidth / 2;
            // This is assigned before measureHeight runs, because in AT_MOST mode that helper
            // returns circleRadius*2, so an AT_MOST height matches the width. Example: 200 wide
            // and 150 high, both EXACTLY, gives radiusWidth 100 and radiusHeight 75, so
            // circleRadius becomes 75.
            circleRadius = radiusWidth;
            radiusHeight = measureHeight(heightMeasureSpec) / 2;
            // if height is smaller - use half of it as a radius
            if (radiusHeight < radiusWidth) {
                circleRadius = radiusHeight;
            } else {
                circleRadius = radiusWidth;
            }
        }
        int circleDiameter = circleRadius * 2 - 2;
        // circleArc must exist before onDraw, which resets its bounds, so only its creation here
        // matters to drawing.
        circleArc = new RectF(0, 0, circleDiameter, circleDiameter);
        // Height is measured again with the final radius, so an AT_MOST height becomes twice
        // circleRadius.
        measuredHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setImageResource(int resource) {
        this.imageResource = resource;
        // postInvalidate lets this be called from a thread other than the UI thread.
        this.postInvalidate();
    }

    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        // UNSPECIFIED mode matches neither branch and yields 0.
        int result = 0;
        if (mode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            result = circleRadius * 2;
        } else if (mode == MeasureSpec.EXACTLY) {
            result = size;
        }
        return result;
    }

    public boolean isLoading() {
        return this.loading;
    }

    private int measureWidth(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int result = 0;
        // Width takes the given size in both AT_MOST and EXACTLY mode, and 0 when UNSPECIFIED.
        if (mode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            result = size;
        } else if (mode == MeasureSpec.EXACTLY) {
            result = size;
        }
        return result;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a click listener the touch is not consumed and no pressed colour is shown.
        if (this.hasOnClickListeners()) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    this.touched = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    this.touched = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    this.touched = false;
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                    this.touched = false;
                    break;
                case MotionEvent.ACTION_UP:
                    this.touched = false;
                    // The click is fired here because returning true below consumes the event
                    // stream, which keeps the View's own click handling from running.
                    super.callOnClick();
                    break;
            }
            // Redraws after each event so the fill switches between the touched and normal
            // colours.
            this.invalidate();
            return true;
        }
        return false;
    }

    public void stopProgress() {
        this.loading = false;
        this.postInvalidate();
    }

    public void setImageSize(int size) {
        // There is no invalidate here, so a new size shows at the next redraw.
        this.imageSize = size;
    }

    public void startProgress() {
        // put 360 for one way rotation, 360*2 for 2 way etc
        int loadingSpeed = 2000;
        // Each call builds a new animator whose value goes from 0 to 360 degrees once over 2000
        // ms, so the wedge ends up filling the full ring.
        ValueAnimator animation = ValueAnimator.ofInt(0, 360); // Starting with 0, ending with 360
        animation.setDuration(loadingSpeed); // speed of one run
        animation.setInterpolator(new AccelerateDecelerateInterpolator()); // interpolation - accelerate in the beginning and slow in the end
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animation.getAnimatedFraction();
                Integer valueInteger = (Integer) animation.getAnimatedValue();
                // Storing each frame's value and invalidating is what moves the wedge in onDraw.
                CircleView.this.circleEndAngle = valueInteger;
                CircleView.this.invalidate();
            }
        });
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // loading turns on when the animator starts, not at the call; nothing clears it
                // when the animation ends, so the full ring stays until stopProgress.
                CircleView.this.loading = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animation.start();

    }
}
