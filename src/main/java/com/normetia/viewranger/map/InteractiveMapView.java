/*
 * Adds touch control to MapView. onTouchEvent passes every event to a pinch detector and a gesture
 * detector. It then either scales the map relative to the scale taken at pinch start or pans it by
 * the movement since the last touch point. A release without drag or pinch hit-tests overlays and
 * reports the hits to the listener. The flags scaling, scaled, dragged and canMove are shared
 * between onTouchEvent and the detector callbacks. A fling drives an 800 ms animation that feeds
 * shrinking steps into setOffset, which can keep the offset inside the map bounds.
 */
package com.normetia.viewranger.map;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.map.overlays.Overlay;

import java.util.ArrayList;
import java.util.List;

/** Version of MapView, which adds touch support. **/

public class InteractiveMapView extends MapView {

	protected GestureDetector mGestureDetector;

	/**
	 * True from scaleStart until scaleEnd; hasOngoingInteraction reports it.
	 */
	private boolean scaling = false;
	/**
	 * Last touch or pinch focus point; pan measures its deltas from here.
	 */
	private float lastX= 0f;
	private float lastY= 0f;
	/**
	 * Product of pinch scale factors since the pinch began, clamped to 0.1 to 5.
	 */
	private float factor = 1f;
	/**
	 * Draw scale taken at pinch start; the applied scale is factor times this.
	 */
	private float lockedScale = 0f;
	/**
	 * Cleared while pinching, so panning stays blocked until the finger is lifted or the gesture
	 * is cancelled.
	 */
	private boolean canMove = true;
	private OnMapTouch listener;

	private boolean touchEnabled = true;
	private boolean zoomEnabled = true;
	private boolean panEnabled = true;
	/**
	 * Both reset on ACTION_DOWN. Either one stops the tap hit-test on release, and scaled also
	 * blocks fling.
	 */
	private boolean dragged = false;
	private boolean scaled = false;
	private boolean limitToBounds = false;

	/**
	 * When set, it is told not to intercept touches while panning or pinching, so a scrolling
	 * parent does not take over the gesture.
	 */
	private ViewGroup mParentScrollingView = null;

    public InteractiveMapView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	setClickable(true);
    	// Zoom, pan and touch default to on and bounds limiting to off; the array is recycled in
    	// finally even if a read throws.
    	TypedArray array = context.getTheme().obtainStyledAttributes(
    			attrs,
    			R.styleable.InteractiveMapView,
    	        0, 0);

        try {
        	zoomEnabled = array.getBoolean(R.styleable.InteractiveMapView_zoom_enabled,true);
        	panEnabled = array.getBoolean(R.styleable.InteractiveMapView_pan_enabled,true);
        	touchEnabled = array.getBoolean(R.styleable.InteractiveMapView_touch_enabled,true);
        	limitToBounds = array.getBoolean(R.styleable.InteractiveMapView_bounds_enabled,false);
        } finally {
            array.recycle();
        }
        initScaleDetector();
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
		// Early exits still return true, so the event is consumed even when the map ignores it. A
		// listener that returns false also consumes the event without any map handling.
		if (!isEnabled()) return true;

		if (listener != null) {
			if (!listener.onTouchEvent(event)) return true;
		}

		if (getMapDrawer() == null || !touchEnabled) return true;

        // Any new touch stops a running animation and fling.
        stopAnimation();
        if (flingAnimation != null) {
            flingAnimation.cancel();
        }

        // Both detectors see the event before the flags below are read, so their callbacks can
        // update scaling, factor and scaled for this same event.
        if (mGestureDetector != null)
            mGestureDetector.onTouchEvent(event);
        if (mScaleDetector != null)
            mScaleDetector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            scaled = false;
            dragged = false;
        }

        // Example: a pinch that starts at scale 2 and reaches a factor of 1.5 draws at scale 3.
        if (scaling && lockedScale > 0 && zoomEnabled) {
            setDrawScale(factor * lockedScale);
			postInvalidate();
			canMove = false;

			if(mParentScrollingView != null) {
				mParentScrollingView.requestDisallowInterceptTouchEvent(true);
			}

		} else if (canMove && panEnabled) {
            // Only ACTION_MOVE pans, but lastX and lastY are updated on every event, so the first
            // move after a down pans from the down point.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
				pan(event.getX(), event.getY());
				dragged = true;
			}

            lastX = event.getX();
			lastY = event.getY();

			if(mParentScrollingView != null) {
				mParentScrollingView.requestDisallowInterceptTouchEvent(true);
			}
		}
		
		// A plain tap collects every overlay hit within 50 of the touch point; the listener gets
		// the list even when it is empty.
		if (event.getAction() == MotionEvent.ACTION_UP && !scaled && !dragged) {
            List<Overlay> overlays = new ArrayList<Overlay>();
            if (getMapDrawer()!=null && getMapDrawer().getOverlayProvider()!=null) {
                for (Overlay overlay : getMapDrawer().getOverlayProvider()) {
                    float x = event.getX();
                    float y= event.getY();
                    if (overlay.hit(this,
                            new VRDoublePoint(x, y), 50)) {
                        overlays.add(overlay);
                    }
                }
                if (listener != null) {
                    listener.onOverlaysSelected(overlays);
                }
            }
			postInvalidate();
		}
		
		if ((event.getAction()==MotionEvent.ACTION_UP ) || 
			(event.getAction() == MotionEvent.ACTION_CANCEL)) {
				canMove = true;
		}
		
		return true;
	}

    /**
     * Moves by the distance from the stored point, then stores the new point for the next delta.
     */
    private void pan(float x, float y) {
		setOffset(x - lastX, y - lastY);
		lastX = x;
		lastY = y;
	}

    /**
     * Adds the delta to mOffset. The limits are tile count times tile pixels times draw scale
     * times dip, minus the view size. Example: 4 tiles of 256 px at scale 1 and dip 2 in a 1080 px
     * wide view gives maxWidth 2048 - 1080 = 968. With limitToBounds, x is kept only inside
     * (-maxWidth, 0) and y only inside (0, maxHeight); an axis outside its range keeps its old
     * value.
     */
    public void setOffset(float dx, float dy) {

        double offsetX = mOffset.x + dx;
        double offsetY = mOffset.y + dy;

        ITileProvider tileProvider = getMapDrawer().getTileProvider();

        int step = tileProvider.getStepForZoom(getZoom());
        double maxHeight = tileProvider.getYTiles(step)
                * tileProvider.getTileSizePx(step)
                * getDrawScale() * getMapDrawer().getDip() - getHeight();
        double maxWidth = tileProvider.getXTiles(step)
                * tileProvider.getTileSizePx(step) * getDrawScale()
                * getMapDrawer().getDip() - getWidth();

        if (limitToBounds) {
            if (offsetX < 0 && offsetX > -maxWidth) {
                mOffset.x = offsetX;
            }
        } else {
            mOffset.x = offsetX;
        }
        if (!limitToBounds || (offsetY > 0 && offsetY < maxHeight)) {
            mOffset.y = offsetY;
        }

        recalculateRect(false);
    }

    private ScaleGestureDetector mScaleDetector;

    /**
     * Builds both detectors. It runs from the constructor and again on attach, because detach
     * drops the scale detector.
     */
    private void initScaleDetector() {
        mScaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Example: a factor of 4 times a step of 1.5 gives 6, which is clamped to
                        // 5.
                        factor *= detector.getScaleFactor();
                        factor = Math.max(0.1f, Math.min(factor, 5.0f));
                        scaled = true;

                        // The focus follows the fingers when panning is allowed, otherwise it
                        // stays at the view centre.
                        if (panEnabled) {
                            setFocus(detector.getFocusX(), detector.getFocusY());
                        } else {
                            setFocus(getWidth() / 2, getHeight() / 2);
                        }
                        if (panEnabled) {
                            pan(detector.getFocusX(), detector.getFocusY());
                        }
                        return true;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        scaleStart(detector.getFocusX(), detector.getFocusY());
                        return super.onScaleBegin(detector);
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        scaleEnd();
                        super.onScaleEnd(detector);
                    }
                });
        mGestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        // A gesture that included a pinch does not fling.
                        if (scaled) {
                            return false;
                        }

                        fling(velocityX, velocityY);
                        return false;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e)
                    {
                        if (listener != null)
                            return listener.onSingleTap(e);

                        return false;
                    }
                });
    }

	public void setParentScrollableView(ViewGroup parentScrollingView){
		mParentScrollingView = parentScrollingView;
	}



	/**
	 * Resets the factor and records the current scale and focus point, so the pinch is applied
	 * relative to them.
	 */
	private void scaleStart(float x, float y) {
		factor = 1f;
		scaling = true;
		scaled = true;
		lockedScale = getDrawScale();
		lastX = x;
		lastY = y;
		if (panEnabled) {
			setFocus(x, y);
		} else {
			setFocus(getWidth()/2, getHeight()/2);
		}
	}

	/**
	 * Reads the zoom, clears the focus, applies the zoom read, then ends scaling.
	 */
	private void scaleEnd() {
		float zoom = getZoom();
		setFocus(0, 0);
		setZoom(zoom);
		
		scaling = false;
	}

	public void setPanEnabled(boolean panEnabled) {
		this.panEnabled = panEnabled;
	}

	public void setZoomEnabled(boolean zoomEnabled) {
		this.zoomEnabled = zoomEnabled;
	}

	public void setLimitToBounds(boolean limitToBounds) {
		this.limitToBounds = limitToBounds;
	}
	
	/**
	 * A false from onTouchEvent stops all map handling of that event; onSingleTap's result is
	 * returned from the gesture listener.
	 */
	public static interface OnMapTouch{
		public boolean onTouchEvent(MotionEvent event);
		public boolean onSingleTap(MotionEvent event);

		public void onOverlaysSelected(List<Overlay> overlays);
	}

	public void setListener(OnMapTouch listener) {
		this.listener = listener;
	}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mScaleDetector = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        initScaleDetector();
    }

    private ValueAnimator flingAnimation;
    /**
     * Each frame moves by velocity times the fraction step divided by 2.5, so a full run moves
     * velocity / 2.5 in total. Example: 1000 px/s moves 400 px.
     */
    public void fling(final float velX, final float velY) {
        if (!panEnabled) {
            return;
        }
        if (flingAnimation != null) {
            flingAnimation.cancel();
        }
        flingAnimation = ValueAnimator.ofFloat(0,1);
        flingAnimation.setDuration(800);
        flingAnimation.setInterpolator(new DecelerateInterpolator());
        lastFlingFraction = 0;
        flingAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                float d = fraction - lastFlingFraction;
                setOffset(velX * d/2.5f, velY * d/2.5f);
                lastFlingFraction = fraction;
            }
        });
        flingAnimation.start();
    }
    /**
     * Animated fraction at the previous frame, so each frame applies only the new part of the
     * fling.
     */
    private float lastFlingFraction = 0;

    @Override
    protected boolean hasOngoingInteraction() {
        return scaling;
    }


}
