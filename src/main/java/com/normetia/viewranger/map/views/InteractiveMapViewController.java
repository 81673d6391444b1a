package com.normetia.viewranger.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.normetia.util.VRBlockingIndicator;
import com.normetia.util.VRSize;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.map.VRMapSurfaceScaleGestureHandler;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.map.VRMapCursorMode;
import com.normetia.viewranger.map.VRMapDrawRequestHandler;
import com.normetia.viewranger.map.VRMapImageLoader;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.map.VRMapView.TouchEventPoint;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connects an Android view to a VRMapView. It owns the image loader and draw threads that run
 * between start() and stop(), and it turns touch events into map gestures.
 */
public class InteractiveMapViewController implements VRMapView.RotationListener, VRMapDrawRequestHandler {

	private VRMapSurfaceViewDrawThread mMapDrawThread;
	private VRMapImageLoader mMapLoadThread;
	private Context mContext;
	private View mAndroidView;
	private InteractiveMapViewInterface mAndroidViewInterface;
	private VRMapView mMapView;

	private Rect mPosition = new Rect();
	private VRSize mMapsSize = new VRSize();

	private VRAndroidObjectDrawer mMapDrawer = null;

	private CancelIndicator upMotionEventCancel = null;

	private VRMapSurfaceScaleGestureHandler mScaleGestureHandler = null;
	private float mScaleFactor = 1;
	private GestureDetector mDoubleTapGestureDetector;
	private boolean onlySingleTapHappened;
	private  VRSize mNeededMapImageSize = new VRSize();
	
public InteractiveMapViewController(Context context, VRMapView mapView, View androidView) {
		super();
		mContext = context;
		mAndroidView = androidView;
		// The view interface is set only when the view implements InteractiveMapViewInterface. The
		// view is initialised before init(mapView) runs.
		if (mAndroidView instanceof InteractiveMapViewInterface) {
			mAndroidViewInterface = (InteractiveMapViewInterface) mAndroidView;
			mAndroidViewInterface.init(mapView, this);
		}
		init(mapView);
	}

private ViewParent getParent() {
	return mAndroidView.getParent();
}

    public void init(VRMapView mapView) {
        mMapView = mapView;
        mMapView.setRotationListener(this);

        mMapDrawer = new VRAndroidObjectDrawer(mContext, null);

        mDoubleTapGestureDetector = new GestureDetector(mContext, new MapGestureDetector());
        mScaleGestureHandler = new VRMapSurfaceScaleGestureHandler(mContext, this);
    }

	/** Frees the drawer's cached icons, e.g. when the map screen goes to the background. */
	public void releaseIconCache() {
		if (mMapDrawer != null)
			mMapDrawer.releaseImageResources();
	}

	public void setRotation(float alpha) {
		// Java % keeps the sign, so 370 becomes 10 and -90 stays -90.
		float newVal = alpha % 360;
		// Changes of 1 degree or less are ignored, so small heading jitter causes no map update.
		if (Math.abs(getRotation() - newVal) <= 1) {
			return;
		}
		ViewParent parent = getParent();
		if (parent instanceof VRMapViewParent) {
			((VRMapViewParent) parent).setHeading(newVal);
		}
        if (mMapView != null) {
         	/*
        	 * This rotation really affects the map, not only the textures that we draw.
        	 * (So you should only tell the mapview about this rotation, after you have already rotated the textures.) 
        	 */
            mMapView.setStateRotationAngle((int)newVal);
        }
	}

	/**
	 * Returns 0 unless the parent is a VRMapViewParent.
	 */
	public float getRotation() {
		ViewParent parent = getParent();
		if (parent instanceof VRMapViewParent) {
			return ((VRMapViewParent) parent).getHeading();
		}
		return 0;
	}

	public float getOffsetY() {
		ViewParent parent = getParent();
		if (parent instanceof VRMapViewParent) {
			return ((VRMapViewParent) parent).getOffsetY();
		}
		return 0;
	}

	public void setOffsetY(float offsetY) {
		ViewParent parent = getParent();
		if (parent instanceof VRMapViewParent) {
			((VRMapViewParent) parent).setOffsetY(offsetY);
		}
	}

	/**
	 * Leaves size untouched when size is null or the view has no width or height yet.
	 */
	public void getMapImageSize(VRSize size) {
		if (size == null) {
			return;
		}
		if (mAndroidView == null) {
			return;
		}
		
		double width = mAndroidView.getWidth();
		double height = mAndroidView.getHeight();
		if (width == 0 || height == 0) {
			return;
		}
		
		float angle = getRotation();
		// The cast binds before %, so any fraction of a degree is dropped before the test.
		if ((int)angle%360 != 0) {
			// a rotated map needs a square image covering the view's diagonal
			int delta = (int)Math.sqrt(width*width + height*height);
			// Example: a 1080x1920 view gives sqrt(1080² + 1920²) ≈ 2202, which is a 2202x2202
			// image.
			width = delta;
			height = delta;
		}
		size.width = (int) width;
		size.height = (int) height;
	}
	
	/** Draws the map into the canvas and returns the state it was drawn with. */
	public VRMapViewState drawMapInCanvas(Canvas canvas) {
		// The background is black in night mode and RGB 251 grey otherwise.
		int color;
		if (UserSettings.getInstance().isNightMode()) {
			color = 0;
		} else {
			color = 251;
		}
		canvas.drawRGB(color,color,color);
		
		// Centres the map image, which may be larger than the canvas. Example: 2202 wide on a 1080
		// canvas gives dx = -561.
		int dx = -(mMapsSize.width-canvas.getWidth()) / 2;
		int dy = -(mMapsSize.height-canvas.getHeight()) / 2;
		
		// save/restore keeps the translation and rotation from leaking into later drawing on this
		// canvas.
		canvas.save();
		canvas.translate(dx, dy);
		int angle = (int)getRotation();
		if (angle != 0) {
			canvas.rotate(angle, mMapsSize.width*0.5f, mMapsSize.height*0.5f);
		}
		
		// draw map image into canvas / mMapDrawer
		mMapDrawer.setCanvas(canvas);			
		VRMapViewState drawnState = mMapView.doDraw(mMapDrawer);
		canvas.restore();
		return drawnState;
	}

	public void refreshNeededMapImageSize() {
		getMapImageSize(mNeededMapImageSize);
		// The size is still zero if the view was never measured. A later zero-size view keeps the
		// previous size, because getMapImageSize leaves it unchanged.
		if (mNeededMapImageSize.width == 0 || mNeededMapImageSize.height == 0) {
			return;
		}

		mMapView.setVisibleImageRect(new VRRectangle(0, 0, mNeededMapImageSize.width, mNeededMapImageSize.height),
				new VRRectangle(0, 0, mAndroidView.getWidth(), mAndroidView.getHeight()));
		
		requestDraw();
	}

    protected void start() {
        mMapLoadThread = new VRMapImageLoader(VRApplication.getApp().getMapController());
        mMapLoadThread.setRunning(true);
        mMapLoadThread.start();

        mMapDrawThread = new VRMapSurfaceViewDrawThread(mMapView);
        mMapDrawThread.setRunning(true);
        mMapDrawThread.start();

        // The handler is registered only after both threads exist, so draw requests reach a
        // running thread.
        mMapView.setDrawRequestHandler(this);
    }

    /**
     * Detaches the draw request handler, then stops the draw and load threads
     * and waits until both have finished.
     */
    public void stop() {
        // Deactivate the handler first so that we do not have exceptions because of
        // member values being set to null.
        // Need to deactivate it long before nulling out the two member threads.
        mMapView.setDrawRequestHandler(null);

        // Store reference to thread
        VRMapSurfaceViewDrawThread drawThread = mMapDrawThread;
        // With the fields nulled, requestDraw() becomes a no-op while the threads shut down.
        mMapDrawThread = null;
        VRMapImageLoader imageThread = mMapLoadThread;
        mMapLoadThread = null;

        // Stop threads and join them to ensure that they really are dead
        // so that references to the owning view will be released
        
        if (drawThread != null) {
        	// setRunning(false) also wakes the draw loop, so it does not wait out its 3 s timeout.
        	drawThread.setRunning(false);
        }
        
        if (imageThread != null) {
        	imageThread.setRunning(false);
        }
        
        // Interrupts are swallowed and the join is retried, so stop() blocks until each thread
        // ends and the caller's interrupt status is lost.
        boolean retry = true;
        if (drawThread != null) {
	        while (retry) {
	            try {
	            	drawThread.join();
	            	retry = false;
	            } catch (InterruptedException e) {
	                // we will try it again and again...
	            }
	        }
        }
 
        retry = true;
        if (imageThread != null) {
	        while (retry) {
	            try {
	            	imageThread.join();
	            	retry = false;
	            } catch (InterruptedException e) {
	                // we will try it again and again...
	            }
	        }
        }
    }

    public void zoom(boolean zoomIn) {
    	mMapView.zoom(zoomIn);
    }

	public boolean isScaling() {
		if (mScaleGestureHandler == null) {
			return false;
		}
		return mScaleGestureHandler.isScaleInProgress();
	}
	
	/**
	 * Every event reaches the scale handler first. While a scale is in progress, every event is
	 * consumed here.
	 */
	public boolean onTouchEvent(final View parentView, MotionEvent path, final int sysUiVisibilityHeight, final int statusBarHeight) {
		if (mScaleGestureHandler != null) {
			mScaleGestureHandler.onTouchEvent(path);
		}
		
		if (isScaling()) {
			return true;
		}
		
		if (mDoubleTapGestureDetector.onTouchEvent(path)) {
			// Event consumed by double tap detector
			return true;
		}
		
		if (mMapView == null) {
			return false;
		}
		if (path == null) {
			return false;
		}
		if (mMapDrawThread == null || mMapView == null) {
			return false;
		}
		boolean handled = true;
		// Cleared on each event. onSingleTapConfirmed may set it again before the delayed up is
		// handled.
		onlySingleTapHappened = false;
		// getAction() is not masked, so secondary-pointer down and up actions fall to default.
		switch (path.getAction()) {
			case MotionEvent.ACTION_DOWN:
                // A new touch cancels the still pending delayed up from the previous touch.
                if (upMotionEventCancel != null) {
                    upMotionEventCancel.cancel();
                }
	            TouchEventPoint touch1 = new TouchEventPoint();
	            // Shifts x by sysUiVisibilityHeight and y by statusBarHeight.
	            touch1.point.x = (int) path.getX() - sysUiVisibilityHeight;
	            touch1.point.y = (int) path.getY() - statusBarHeight;
                touch1.id = path.getPointerId(0);
                
                TouchEventPoint touch2 = null;
                
                // Only exactly two pointers produce a second touch point. With three or more
                // pointers, only the first is used.
                if (path.getPointerCount() == 2) {
                	touch2 = new TouchEventPoint();
                	touch2.point.x = (int) path.getX(1) - sysUiVisibilityHeight;
    	            touch2.point.y = (int) path.getY(1) - statusBarHeight;
    	            touch2.id = path.getPointerId(1); 
                }
                
			    if (mMapView.handleTouchStart(path.getDownTime(), touch1, touch2, mMapDrawer)) {
					parentView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,0);
			    }
	            break;
			case MotionEvent.ACTION_UP: {
                // The copy is needed because the framework may recycle the original event once
                // dispatch returns.
                final MotionEvent motionEventForUpLater = MotionEvent.obtain(path);

                final CancelIndicator cancelForUpLater = new CancelIndicator();
                upMotionEventCancel = cancelForUpLater;
                // check cancel in handleMoveOrUpEvent - for high performance and better user experience
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleMoveOrUpEvent(parentView, motionEventForUpLater, sysUiVisibilityHeight, statusBarHeight, cancelForUpLater);
                    }
                }, 300);
                // The up is reported as not handled even though it is processed later.
                handled = false;
                break;
            }
			case MotionEvent.ACTION_MOVE:
                handled = handleMoveOrUpEvent(parentView, path, sysUiVisibilityHeight, statusBarHeight, null);
				break;
			default:
				handled = false;
				break;
		}
		
		// Suppresses long press whenever the map cannot show a context action.
		if (!mMapView.canShowContext()) {
			parentView.cancelLongPress();
		}
		
		return handled;
	}
	
	/**
	 * @param parentView - the canvas on which we draw, for calling cancelLongPress() if needed
	 * @param cancel - null for MOVE event, not null for UP.
 	 */
	private boolean handleMoveOrUpEvent(final View parentView, final MotionEvent path, final int sysUiVisibilityHeight, final int statusBarHeight, CancelIndicator cancel) {
		// Skips a delayed up that a newer down has cancelled.
		if (cancel != null && cancel.isCancelled()) {
			return false;
		}

        TouchEventPoint touch1 = new TouchEventPoint();
        touch1.point.x = (int) path.getX() - sysUiVisibilityHeight;
        touch1.point.y = (int) path.getY() - statusBarHeight;
        touch1.id = path.getPointerId(0);

        TouchEventPoint touch2 = null;
        
	    if (path.getPointerCount() == 2) {
	    	touch2 = new TouchEventPoint();
	    	touch2.point.x = (int) path.getX(1) - sysUiVisibilityHeight;
            touch2.point.y = (int) path.getY(1) - statusBarHeight;
	    	touch2.id = path.getPointerId(1);
	    }
	    	    
        if (mMapView.handleTouchDragOrEnd(
                path.getDownTime(),
                touch1,
                touch2,
                path.getAction() == MotionEvent.ACTION_UP || !parentView.hasWindowFocus(),
                onlySingleTapHappened,
                mMapDrawer))
        {
    		parentView.cancelLongPress();
    		return true;
        }
        return false;
	}
	
	public float getScaleFactor() {
		return mScaleFactor;
	}

	public void setScaleFactor(float scaleFactor) {
		mScaleFactor = scaleFactor;
	}

	@Override
	public void requestDraw() {
        if (mMapDrawThread != null) {
        	mMapDrawThread.requestDraw();
        }
	}

    public VRMapView getMapView() {
        return mMapView;
    }

    @Override
    public void rotationAngleChanged(final double rotationAngle) {
    	setRotation((int) rotationAngle);
    	refreshNeededMapImageSize();
    }

    /**
     * Scales the given rectangle around its center by the ratio between the parent's
     * measured size and this view's measured size.
     */
    @Override
    public VRRectangle getRectVisibleToUser(final VRRectangle intersectWithThisRect) {
        // get scaling factors
        float scaleFactorX = 1;
        float scaleFactorY = 1;
        ViewParent parent = mAndroidView.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) parent;
            scaleFactorX = viewGroup.getMeasuredWidth() / (1.0f * mAndroidView.getMeasuredWidth());
            scaleFactorY = viewGroup.getMeasuredHeight() / (1.0f * mAndroidView.getMeasuredHeight());
        }
        int width = (int) (intersectWithThisRect.width() * scaleFactorX);
        int height = (int) (intersectWithThisRect.height() * scaleFactorY);
        return new VRRectangle(intersectWithThisRect.getCenterPoint(), width, height);
    }

    class VRMapSurfaceViewDrawThread extends Thread {
        private AtomicBoolean mRunning = new AtomicBoolean(false);
        private VRBlockingIndicator mIndicator = new VRBlockingIndicator();
        
        /**
         * This assigns the controller's mMapView, not a field of the thread.
         */
        public VRMapSurfaceViewDrawThread(VRMapView mapView) {
        	mMapView = mapView;
        	this.setName("oldMapViewDrawThread");
        }
        
        public void setRunning(boolean value) {
        	mRunning.set(value);
        	// wake the thread so that a waiting run loop notices it has to exit
        	if (!value) {
        		mIndicator.activate();
        	}
        }
        
        @Override
        public void run() {
          // Waits up to 3 s for a draw request. On timeout it loops and rechecks the running flag.
          while (mRunning.get()) {
              try {
                  // The flag is rechecked because setRunning(false) also activates the indicator.
                  if (mIndicator.isActive(3, TimeUnit.SECONDS) && mRunning.get()) {
                      // Any mode other than DRAW_MODE_BITMAP lets the view draw itself.
                      if (mAndroidViewInterface.getDrawMode() == InteractiveMapViewInterface.DRAW_MODE_BITMAP) {
                          doDrawIntoBitmap();
                      } else {
                          mAndroidViewInterface.drawInCanvas(mMapsSize);
                      }
                  }
              } catch (InterruptedException e) {
            	  
              }
          }
        }
        
        public void requestDraw() {
        	mIndicator.activate();
        }

        private void doDrawIntoBitmap() {
            long startTime = System.currentTimeMillis();
            getMapImageSize(mMapsSize);
            if ((mMapsSize.width < 1) || (mMapsSize.height < 1)) {
                return;
            }
            // A new bitmap is made for every frame. RGB_565 uses 2 bytes per pixel, so 2202x2202
            // is about 9.7 MB.
            Bitmap bitmap = Bitmap.createBitmap(mMapsSize.width, mMapsSize.height, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			VRMapViewState drawnState = drawMapInCanvas(canvas);
			VRIntegerPoint centerPoint = new VRIntegerPoint(drawnState.getCenterPoint());
            mAndroidViewInterface.setMapBitmap(bitmap, centerPoint);
        }
    }

    /**
     * Double tap zooms in around the cursor unless multi-touch is disabled or an object is
     * selected.
     */
    private class MapGestureDetector extends GestureDetector.SimpleOnGestureListener {
    	VRIntegerPoint doubleTapDownPosition = null;

		@Override
    	public boolean onDoubleTapEvent(MotionEvent e) {
    		if (!UserSettings.getInstance().allowMapMultiTouch()) {
    			return false;
    		}
    		if (mMapView.getSelectedObject() != null) {
    			// If we have something selected we don't need to center the map view
    			return false;
    		}
    	
    		VRIntegerPoint cursorPoint = mMapView.getCursorPoint();
    		
    		if (e.getAction() == MotionEvent.ACTION_DOWN) {
    			onlySingleTapHappened = false;
    			doubleTapDownPosition = new VRIntegerPoint((int) e.getX(), (int) e.getY());
            }
    		
    		if (e.getAction() == MotionEvent.ACTION_UP) {
    			onlySingleTapHappened = false;
    			if (doubleTapDownPosition != null) {
    				// First check if we are in the drag move mode if yes turn it off
    				if (mMapView.getMapCursorMode() == VRMapCursorMode.TRACK_GPS) {
		        		mMapView.setMapCursorMode(VRMapCursorMode.PAN_IMAGE);
		        	}
		        	
    				// Position the cursor at the center
	                mMapView.setCenterPointDirectly(cursorPoint);
	                // Zoom to the cursor
	                zoom(true);
	                // Set the previous center after scaling back to the location of the cursor;
	                mMapView.setCenterPoint(cursorPoint, false);        			
            		return true;
    			}
            }
	
    		if (e.getAction() == MotionEvent.ACTION_MOVE) {
    			// if the finger moved too much we need to abandon the whole thing since we don't need to center the map
    			if (doubleTapDownPosition != null) {
        			// Moving more than 16 dp on either axis abandons the double tap.
        			int dragCancelThreshold = ScreenUtils.dp(16.0f);

        			if (Math.abs((int) e.getX() - doubleTapDownPosition.x) > dragCancelThreshold || Math.abs((int) e.getY() - doubleTapDownPosition.y) > dragCancelThreshold) {
        				// We have moved with the finger too much, so so we will not consider this a double tap
        				doubleTapDownPosition = null;
        				onlySingleTapHappened = false;
        			}
    			}
    		}
    		return false;   		
    	}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Read by the delayed up handling in handleMoveOrUpEvent.
			onlySingleTapHappened = true;
			return true;
		}
    }
}
