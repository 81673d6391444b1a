/*
 * Zooms a watch map with either a two-finger pinch or a one-finger vertical swipe. Both gestures
 * share one multiplier, factor, which is applied through setDrawScale to lockedScale, the draw
 * scale that scaleStart captures when a gesture begins. The touch listener passes each event to
 * the ScaleGestureDetector first, so the pinch callbacks set their flags before the swipe logic
 * runs. When a gesture ends, scaleEnd calls setZoom with the current zoom. The detector is dropped
 * on detach and rebuilt on attach.
 */
package com.normetia.viewranger.android.fragments.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.normetia.viewranger.map.MapView;

import java.lang.reflect.Field;

public class WearMapView extends MapView {
    private ScaleGestureDetector mScaleDetector;
    private float initY;
    private boolean swipeScaling = false;
    private boolean pinchScaling = false;
    private float factor = 1f;
    private float lockedScale = 0;
    private float prevSpan = 0;

    /**
     * Twice the system touch slop. Swipe scaling starts only after the finger moves more than half
     * of this from the touch-down point; e.g. a slop of 8 px gives 16, so the move must exceed 8
     * px.
     */
    private final int mMinSpan;

    public WearMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initScaleDetector();

        mMinSpan = ViewConfiguration.get(context).getScaledTouchSlop() * 2;

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Events are consumed even when the map is disabled or has no drawer, so the
                // view's own touch handling never sees them.
                if (!isEnabled()) {
                    return true;
                }
                if (getMapDrawer() == null) {
                    return true;
                }

                // Let the ScaleGestureDetector inspect all events.
                if (mScaleDetector != null)
                    mScaleDetector.onTouchEvent(motionEvent);

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                    initY = motionEvent.getY();

                float span = 2f * Math.abs(motionEvent.getY() - initY);

                // We got a large enough span to allow swipe scaling
                // but we start recording it at the "pinch begin" span
                // instead of just starting from zero (confusing the user).
                if (!swipeScaling && !pinchScaling && span > mMinSpan && motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    swipeScaling = true;
                    // A prevSpan of zero makes the first move use a multiplier of 1, so scaling
                    // starts from the locked scale.
                    prevSpan = 0;
                    scaleStart();
                }

                if (swipeScaling && !pinchScaling) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        span += mMinSpan;
                        boolean zoomOut = motionEvent.getY() < initY; // Moving finger up means zooming out.
                        // Example: finger below initY, prevSpan 100, span 120: decreaseZoom is
                        // true, sizeChange is |1 - 1.2| * 0.5 = 0.1, mult is 1.1 and factor grows
                        // 10%. Moving back to span 110 gives mult 1 - 0.042.
                        boolean decreaseZoom = (zoomOut && span < prevSpan) || (!zoomOut && span > prevSpan);
                        float sizeChange = Math.abs(1 - span / prevSpan);

                        sizeChange *= .5f;
                        float mult;
                        if (prevSpan <= 0) mult = 1;
                        else
                            mult = decreaseZoom ? 1 + sizeChange : 1 - sizeChange;

                        factor *= mult;
                        factor = Math.max(.1f, Math.min(factor, 5.0f));

                        prevSpan = span;

                        float drawScale = factor * lockedScale;
                        setDrawScale(drawScale);
                        postInvalidate();
                    }

                    // Up and cancel end only a swipe here; a pinch is ended by the detector's
                    // onScaleEnd.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        swipeScaling = false;
                        scaleEnd();
                    }
                }

                // onScale changes only factor, and the new scale is applied here. Disallowing
                // intercept keeps the parent from taking over the pinch.
                if (pinchScaling && lockedScale > 0) {
                    float drawScale = factor * lockedScale;
                    setDrawScale(drawScale);
                    getParent().requestDisallowInterceptTouchEvent(true);
                    postInvalidate();
                }

                return true;
            }
        });
    }

    /**
     * Called from the constructor and again on each attach, because detach drops the detector.
     */
    private void initScaleDetector() {
        // Do not capture the local "mScaleDetector" variable here
        // as this is wrong (using the old object) after a "disable/enable" cycle.
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                factor *= detector.getScaleFactor();

                // Don't let the object get too small or too large.
                factor = Math.max(0.1f, Math.min(factor, 5.0f));
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // While pinchScaling is set, the swipe branch stops applying changes, and
                // scaleStart locks the scale again.
                pinchScaling = true;
                scaleStart();
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                pinchScaling = false;
                scaleEnd();
                super.onScaleEnd(detector);
            }
        });
        try {
            // Lower the detector's minimum span so that small pinches are recognised.
            Field minExpectedSpanField = mScaleDetector.getClass().getDeclaredField("mMinSpan");
            minExpectedSpanField.setAccessible(true);
            minExpectedSpanField.set(mScaleDetector, 1);
        } catch (Exception exc) {
        }
    }

    /**
     * Starts a gesture at factor 1 on the current draw scale, with the focus at the view centre.
     */
    private void scaleStart() {
        factor = 1;
        lockedScale = getDrawScale();
        setFocus(getWidth() / 2, getHeight() / 2);
    }

    private void scaleEnd() {
        setZoom(getZoom());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared so the touch listener skips the detector while the view is detached.
        mScaleDetector = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        initScaleDetector();
    }

}
