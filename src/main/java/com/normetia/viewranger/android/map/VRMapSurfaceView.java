/*
 * A SurfaceView that shows a map through a background draw thread and turns touch input into map
 * gestures. Surface callbacks start a map image loader and a VRMapSurfaceViewDrawThread when the
 * surface appears, and stop and join both when it goes. Callers ask for frames with requestDraw;
 * the thread waits on a blocking indicator, renders the map into an off-screen bitmap and copies
 * it, centred, onto the surface. When the map is rotated, that bitmap is a square as wide as the
 * view's diagonal, so a rotated map still covers the whole view. The rotation angle is kept by the
 * parent view when it is a VRSurfaceViewParent.
 */
package com.normetia.viewranger.android.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.normetia.util.VRBlockingIndicator;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.util.VRRectangle;
import com.normetia.util.VRSize;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRMemoryMonitor;
import com.normetia.viewranger.android.overlay.VRAndroidObjectDrawer;
import com.normetia.viewranger.map.VRMapDrawRequestHandler;
import com.normetia.viewranger.map.VRMapDrawer;
import com.normetia.viewranger.map.VRMapImageLoader;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.overlay.VRObjectDrawer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class VRMapSurfaceView extends SurfaceView implements SurfaceHolder.Callback, VRMapView.RotationListener
{
    private VRMapSurfaceViewDrawThread  mMapDrawThread;
    private VRMapImageLoader            mMapLoadThread;
    private VRMapSurfaceScaleGestureHandler mScaleGestureHandler = null;
    /**
     * Zoom factor applied to the last rendered bitmap while a multi-touch scale is in progress;
     * the draw thread reads it, so it only affects frames drawn during scaling.
     */
    private float mScaleFactor = 1.0f;
    /**
     * Reused holder for the bitmap size last worked out for the current view size and rotation.
     */
    private VRSize mNeededMapImageSize = new VRSize();
    /**
     * Optional detector supplied by the activity; it only gets the touch events that the map
     * itself did not handle.
     */
    private GestureDetector mActivityGestureDetector;
    
    /**
     * Renders frames off the UI thread, only when a draw has been requested, so an idle map costs
     * no drawing work.
     */
    class VRMapSurfaceViewDrawThread extends Thread implements VRMapDrawRequestHandler
    {
        private AtomicBoolean mRunning = new AtomicBoolean(false);
        private VRMapView mMapView = null;
        private VRMapSurfaceView mSurfaceView = null;
        private VRAndroidObjectDrawer mMapDrawer = null;
        /**
         * Set by requestDraw from any thread and waited on by run, so several requests made before
         * the next frame result in one draw.
         */
        private VRBlockingIndicator mIndicator = new VRBlockingIndicator();
        /**
         * Off-screen image that the map is rendered into; it is reused between frames and rebuilt
         * only when the needed size changes.
         */
        private Bitmap mCachedBitmap = null;
        private Canvas mCachedCanvas = null;
        private SurfaceHolder mSurfaceHolder;
        private Rect mBitmapRect = new Rect();
        private VRSize mMapsSize = new VRSize();

        public VRMapSurfaceViewDrawThread(SurfaceHolder surfaceHolder, VRMapSurfaceView surfaceView, VRMapView mapView) {
            mSurfaceHolder = surfaceHolder;
            mSurfaceView = surfaceView;
            mMapView = mapView;
            // The drawer is created once per thread and reused for every frame, with its canvas
            // reset to the cached canvas before each draw.
            mMapDrawer = new VRAndroidObjectDrawer(getContext(), null);
        }
        
        public VRMapDrawer getMapDrawer() {
            return mMapDrawer;
        }

        /**
         * Clearing the flag makes run leave its loop after the current wait or frame; the notify
         * wakes any thread blocked on the holder's monitor.
         */
        public void setRunning(boolean b) {
            mRunning.set(b);
            synchronized (mSurfaceHolder) {
                mSurfaceHolder.notify();
            }
        }

        /**
         * Each pass waits up to 3 seconds for a draw request, so a stop request is noticed within
         * about that time even if no draw is requested.
         */
        public void run() {
            Canvas c;
            
            while (mRunning.get()) {
                try {
                    // On a timeout nothing is drawn and the loop simply rechecks mRunning.
                    if (mIndicator.isActive(3, TimeUnit.SECONDS)) {
                        // lockCanvas can return null while the surface is being torn down; that
                        // frame is then skipped.
                        c = mSurfaceHolder.lockCanvas();
                        if (c != null) {
                            doDraw(c);
                            try
                            {
                                mSurfaceHolder.unlockCanvasAndPost(c);
                            }
                            catch (IllegalArgumentException iae) // Just keep going
                            {
                            }
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        }

        /**
         * The field is cleared before the bitmap is recycled, so a later doDraw finds no bitmap
         * and builds a new one instead of reusing a recycled one.
         */
        public void releaseResources() {
            Bitmap oldImage = mCachedBitmap;
            mCachedBitmap = null;
            if (oldImage != null) {
                oldImage.recycle();
            }
        }

        /**
         * Activate the indicator. This is thread safe.
         */
        @Override
        public void requestDraw() {
            mIndicator.activate();
        }

        /**
         * Draw the map onto the canvas.
         * 
         * @param c The canvas to draw to
         */
        private void doDraw(Canvas c) {
            if (c != null) {
                // Bitmap must match the map image size
                getMapImageSize(mMapsSize);
                // Until the view has a non-zero size no bitmap can be sized, so nothing is drawn.
                if (mMapsSize.width>=1 && mMapsSize.height>=1)
                {
                    Bitmap bitmap = mCachedBitmap;
                    // Rebuild only when there is no bitmap or its size differs, e.g. when rotation
                    // switches the image from the view size to the diagonal square.
                    if (bitmap == null || 
                            (bitmap.getWidth() != mMapsSize.width || 
                             bitmap.getHeight() != mMapsSize.height)) {
                        releaseResources();
                        try
                        {
                            // RGB_565 stores no alpha, so the map image is opaque and uses half
                            // the memory of a 32-bit bitmap.
                            mCachedBitmap = Bitmap.createBitmap(mMapsSize.width, mMapsSize.height, Bitmap.Config.RGB_565);
                        }
                        catch (OutOfMemoryError oome) {
                            VRMemoryMonitor.bitmapOutOfMemory();
                            VRDebug.logError("Out of memory drawing map: " + oome.toString());
                        }
                        bitmap = mCachedBitmap;
                        if (bitmap != null && !bitmap.isRecycled()) {
                            mCachedCanvas = new Canvas(bitmap);
                        } else {
                            mCachedCanvas = null;
                        }
                    }
                    // Grey level of the background: black in night mode, otherwise 251 for a
                    // near-white fill.
                    final int kColour = (VRMapDocument.getDocument().isNightMode()) ? 0 : 251;
                    bitmap = mCachedBitmap;
                    if (bitmap != null && !bitmap.isRecycled() && mCachedCanvas != null && mMapView != null && mMapDrawer != null) {
                        int bitmapWidth = bitmap.getWidth();
                        int bitmapHeight = bitmap.getHeight();
                        // The bitmap is centred on the surface, so any overhang is split evenly;
                        // for a 480x800 view rotated, the bitmap is 932 square, giving left -226
                        // and top -66, a rect of (-226,-66,706,866).
                        int left = -(bitmapWidth-c.getWidth())/2;
                        int top = -(bitmapHeight-c.getHeight())/2;
                        mBitmapRect.set(left,top,left+bitmapWidth,top+bitmapHeight);
                        
                        // We need to redraw the scaled bitmap
                        if (mMapView.isMultiTouchScaling()) {
                            c.drawRGB(kColour, kColour, kColour);
                            c.save();
                            c.scale(mSurfaceView.mScaleFactor, mSurfaceView.mScaleFactor, c.getWidth()/2, c.getHeight()/2);
                            if (!bitmap.isRecycled())
                            {
                                c.drawBitmap(bitmap, null, mBitmapRect, null);
                            }
                            c.restore();
                        } else {
                            try
                            {
                                // Save and restore keep the rotation from building up on the
                                // reused canvas from one frame to the next.
                                mCachedCanvas.save();
                                int angle = (int)getRotationMy();
                                if (angle != 0) {
                                    // Rotating about the centre of the diagonal square keeps the
                                    // rotated map covering the whole visible view.
                                    mCachedCanvas.rotate(angle, mCachedCanvas.getWidth()*0.5f, mCachedCanvas.getHeight()*0.5f);
                                }
                                // Fill with normal background colour
                                mCachedCanvas.drawRGB(kColour, kColour, kColour);
                                mMapDrawer.setCanvas(mCachedCanvas);
                                mMapView.doDraw(mMapDrawer);
                                mCachedCanvas.restore();
                                // The bitmap is copied only after the rotation is undone, so the
                                // surface itself is never rotated.
                                c.drawBitmap(bitmap, null, mBitmapRect, null);
                            }
                            catch (RuntimeException re)
                            {
                                // Can be a canvas exception here
                            }
                        }
                    } else {
                        // Fill with normal background colour
                        c.drawRGB(kColour, kColour, kColour);
                    }
                }
            }
        }
    }
    
    
    /**
     * The map model that this view displays and sends touch and rotation changes to.
     */
    private VRMapView mMapView;

    /**
     * 
     * @param context
     * @param mapview
     */
    public VRMapSurfaceView(Context context, VRMapView mapview) {
        super(context);

        // register our interest in hearing about changes to our surface
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);

        mMapView = mapview;
        // The listener is registered so rotation changes resize the map image, since a rotated map
        // needs the larger square bitmap.
        mMapView.setRotationListener(this); // So we get notified of rotation changes and can refresh the map image size
        setFocusable(true); // make sure we get key events
        
        mDoubleTapGestureDetector = new GestureDetector(context, new VRSurfaceGestureDetector());
        // The scale gesture handler is only created on Froyo or later; on older versions isScaling
        // is always false and pinch zoom is not handled here.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO)
        {
            mScaleGestureHandler = new VRMapSurfaceScaleGestureHandler(context, this);
        }
    }
    
    /**
     * Give up any resources used and prevent further use
     */
    public void releaseResources()
    {
        // Any exception while freeing the bitmap is ignored, so callers can always call this
        // during shutdown.
        try
        {
            if (mMapDrawThread != null)
            {
                mMapDrawThread.releaseResources();
            }
        }
        catch (Exception e)
        {
            
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        boolean doRefresh = true;
        // A zero width or height gives no usable image size, so the visible rect is left as it
        // was.
        if (width==0 || height==0)
        {
            doRefresh = false;
        }
        if (doRefresh)
        {
            refreshNeededMapImageSize();
        }
    }
    
    /**
     * Tells the map view how the image rect maps onto the view rect and then asks for a redraw;
     * skipped while the view has no size.
     */
    private void refreshNeededMapImageSize() {
        getMapImageSize(mNeededMapImageSize);
        if (mNeededMapImageSize.width != 0 && mNeededMapImageSize.height != 0) {
            mMapView.setVisibleRect(new VRRectangle(0, 0,
                    mNeededMapImageSize.width, mNeededMapImageSize.height),
                    new VRRectangle(0, 0, getWidth(), getHeight()));
            this.requestDraw();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // Tell the Map View about the resources available
        mMapLoadThread = new VRAndroidMapImageLoader(((VRApplication)getContext().getApplicationContext()).getMapController());

        // The loader is started before the draw thread, so map images can be loaded by the time
        // the first frame is drawn.
        mMapLoadThread.setRunning(true);
        mMapLoadThread.start();

        // create the thread to do the drawing
        mMapDrawThread = new VRMapSurfaceViewDrawThread(getHolder(), this, mMapView);

        // Set the map to request the thread to draw
        mMapView.setDrawRequestHandler(mMapDrawThread);

        // ask the thread to run 
        mMapDrawThread.setRunning(true);
        mMapDrawThread.start();
    }

    /**
     * The draw thread is stopped and joined before the loader, so no frame is still drawing while
     * the loader shuts down.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // should be blocked waiting
        mMapDrawThread.setRunning(false);
        // No more requests to update will occur        
        mMapView.setDrawRequestHandler(null);
        boolean retry = true;
        while (retry) {
            try {
                // join is retried until it finishes, because returning while the thread might
                // still lock the surface's canvas is not allowed after surfaceDestroyed.
                mMapDrawThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }

        retry = true;
        mMapLoadThread.setRunning(false);
        while (retry) {
            try {
                mMapLoadThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }
    
    /**
     * Set the zoom level up or down 1 level.
     * @param up
     */
    public void zoom(boolean up)
    {
        mMapView.zoom(up);
    }

    private GestureDetector mDoubleTapGestureDetector;
    
    private class VRSurfaceGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * Zooms in one level about the cursor point: the centre is moved there first, the zoom is
         * applied, and the centre is set back to the same point.
         */
        @Override
        public boolean onDoubleTap (MotionEvent e)
        {
            boolean result = true;
            if (VRMapDocument.getDocument().allowMapMultiTouch()) // This same setting should also disable double tap zoom
            {
                VRIntegerPoint point = mMapView.getCursorPoint();
                mMapView.setCenterPointDirectly(point);
                zoom(true);
                mMapView.setCentrePoint(point, false);
            }
            else
            {
                // Returning false lets the event go on to the map's own touch handling when
                // multi-touch is turned off.
                result = false;
            }
            return result;
        }
    }
    
    /**
     * Set the activity level gesture detector, allows control of how the activity consumes double and triple taps of
     * this view. Defaults to none.
     * 
     * @param gestureListener
     */
    public void setActivityGestureDetector(GestureDetector gestureListener)
    {
        mActivityGestureDetector = gestureListener;
    }

    /**
     * Always false when no scale gesture handler exists.
     */
    public boolean isScaling() {
        return (mScaleGestureHandler == null) ? false : mScaleGestureHandler.isScaleInProgress();
    }

    /**
     * Order of handling: the scale handler sees every event, then scaling or a double tap consumes
     * it; otherwise the map view handles the event, then the activity detector, then the base
     * class.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        
        // The scale handler is fed every event, even ones that are later consumed, so it can track
        // the start and end of a pinch.
        if (mScaleGestureHandler != null) {
            mScaleGestureHandler.onTouchEvent(event);
        }
        if (isScaling()||mDoubleTapGestureDetector.onTouchEvent(event))
        {
            // Consume the event
        }
        else
        {
            // No need to draw if we can't handle 
            if (mMapView != null && event!=null && mMapDrawThread!=null) {
                boolean handledByGestureDetector = false;
                if (mMapView != null) {
                    // A locked map ignores presses and drags, but events still reach the activity
                    // detector and the base class.
                    if (!mMapView.isLocked()) {
                        final int action = event.getAction();
                        if (action == MotionEvent.ACTION_DOWN) {
                            VRMapView.TouchEventPoint down_pt = new VRMapView.TouchEventPoint();
                            down_pt.point.x = (int) event.getX();
                            down_pt.point.y = (int) event.getY();
                            down_pt.id = event.getPointerId(0);
                            VRMapView.TouchEventPoint down_scnd_pt = null;
                            // A second pointer is only passed when exactly two pointers are down.
                            if (event.getPointerCount() == 2)
                            {
                                down_scnd_pt = new VRMapView.TouchEventPoint();
                                down_scnd_pt.point.x = (int) event.getX(1);
                                down_scnd_pt.point.y = (int) event.getY(1);
                                down_scnd_pt.id = event.getPointerId(1);
                            }

                            // A true result from the map view means a press on something that
                            // reacts, so the user gets long-press haptic feedback.
                            if (mMapView.handleTouchStart(event.getDownTime(), down_pt, down_scnd_pt,(VRObjectDrawer)(mMapDrawThread.getMapDrawer()))) {
                                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS , 0);                         
                            }
                            handledByGestureDetector = true;
                        }
                        else if (action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_MOVE) {
                            VRMapView.TouchEventPoint down_pt = new VRMapView.TouchEventPoint();
                            down_pt.point.x = (int) event.getX();
                            down_pt.point.y = (int) event.getY();
                            down_pt.id = event.getPointerId(0);
                            VRMapView.TouchEventPoint down_scnd_pt = null;
                            if (event.getPointerCount() == 2)
                            {
                                down_scnd_pt = new VRMapView.TouchEventPoint();
                                down_scnd_pt.point.x = (int) event.getX(1);
                                down_scnd_pt.point.y = (int) event.getY(1);
                                down_scnd_pt.id = event.getPointerId(1);
                            }
                            
                            // The gesture is treated as ended on ACTION_UP or when the window has
                            // lost focus, so a drag does not stay open after focus moves away.
                            if (mMapView.handleTouchDragOrEnd(event.getDownTime(), down_pt, down_scnd_pt, (action==MotionEvent.ACTION_UP || !hasWindowFocus()), mMapDrawThread.getMapDrawer(), touchInOut)) {
                                super.cancelLongPress();
                                handledByGestureDetector = true;
                            }
                            try
                            {
                                // Sleeping 16 ms after each move or up limits touch handling to
                                // about 60 events a second on the UI thread.
                                Thread.sleep(16);
                            }
                            catch (InterruptedException e)
                            {
                                
                            }
                        }
                    }
                    // Cancelling the long press stops the base view from raising a context action
                    // when the map does not allow one.
                    if (!mMapView.canShowContext())
                    {
                        super.cancelLongPress();
                    }
                }
                
                if (!handledByGestureDetector) {
                    if (mActivityGestureDetector!=null && mActivityGestureDetector.onTouchEvent(event)) {
                        handledByGestureDetector = true;
                    }
                }
                
                // super.onTouchEvent is called for every event that reaches here, before the
                // handled flag is checked, so the base view always sees these events.
                if (!super.onTouchEvent(event) && !handledByGestureDetector) {
                    // Didn't want to handle the event
                    result = false;
                }
            } else{
                result =false;
            }
        }

        return result;
    }

    /**
     * Gives the map view the current heading, read from the parent, when it handles drags.
     */
    private final VRMapView.TouchInOut touchInOut = new VRMapView.TouchInOut() {
        @Override
        public double inMapsAngle() {
            return getRotationMy();
        }
    };
    
    public float getScaleFactor() {
        return mScaleFactor;
    }
    public void setScaleFactor(float scaleFactor) {
        mScaleFactor = scaleFactor;
    }
    

    /**
     * The image size is refreshed because moving between zero and non-zero rotation switches the
     * bitmap between view size and diagonal square.
     */
    @Override
    public void rotationAngleChanged(double angle) {
        setRotationMy((int)angle);
        refreshNeededMapImageSize();
    }

    /**
     * Size of the map image; when rotated, a square covering the view's diagonal.
     */
    private void getMapImageSize(VRSize size) {
        if (size != null) {
            double width = this.getWidth();
            double height = this.getHeight();
            if (width != 0 && height != 0) {                    
                int angle = (int) getRotationMy();
                if (angle % 360 != 0) {                    
                    final int max = (int) Math.sqrt((width * width)
                            + (height * height));
                    width = max;
                    height = max;
                }
                size.width = (int)width;
                size.height = (int)height;
            }
        }
    }
    
    public void setRotationMy(float val) {
        // Java's % keeps the sign, so -370 becomes -10 rather than 350.
        val %= 360;

        // Changes of one degree or less are ignored, so small heading changes do not trigger any
        // update.
        if (Math.abs(getRotationMy() - val) <= 1.0f) {
            return;
        }

        final ViewParent parent = getParent();
        // The heading is only stored when the parent is a VRSurfaceViewParent; with any other
        // parent, getRotationMy stays at 0.
        if (parent instanceof VRSurfaceViewParent) {
            VRSurfaceViewParent surfaceParent = (VRSurfaceViewParent) parent;
            surfaceParent.setHeading(val);
        }
        if (mMapView != null) {
            mMapView.setStateRotationAngle((int) val);        
        }
    }
    
    /**
     * Rotation is read back from the parent, so the parent's heading is the one source that both
     * drawing and sizing use.
     */
    public float getRotationMy() {
        final ViewParent parent = getParent();
        if (parent instanceof VRSurfaceViewParent) {
            VRSurfaceViewParent surfaceParent = (VRSurfaceViewParent) parent;
            return surfaceParent.getHeading();
        }
        return 0;
    }
    
    /**
     * Request a draw of the map - this isn't guaranteed to take place but will
     * happen at the next opportunity.
     */
    public void requestDraw() {
        if (mMapDrawThread != null) {
            mMapDrawThread.requestDraw();
        }
    }
    
    public VRMapView getMapView() {
        return mMapView;
    }

    /**
     * Scales the map rect by the ratio of the parent's measured size to this view's, keeping its
     * centre; e.g. a 480 wide parent over a 932 wide view gives 0.515, so a 932 wide rect becomes
     * 480 wide.
     */
    @Override
    public VRRectangle getRectVisibleToUser(VRRectangle mapsRect) {
        float scaleFactorW = 1.0f;
        float scaleFactorH = 1.0f;

        final ViewParent parent = getParent();
        if (parent != null && parent instanceof ViewGroup ) {
            final ViewGroup parentGroup = (ViewGroup) parent;
            
            scaleFactorW = parentGroup.getMeasuredWidth()/(getMeasuredWidth()*1.0f);
            scaleFactorH = parentGroup.getMeasuredHeight()/(getMeasuredHeight()*1.0f);
        }
      
        final int scaledViewWidth = (int)(mapsRect.width() * scaleFactorW);
        final int scaledViewHeight = (int) (mapsRect.height() * scaleFactorH);
        return new VRRectangle(mapsRect.getCenterPoint(), scaledViewWidth, scaledViewHeight );
    }
    
    /**
     * Frees the drawer's cached icon images, if a draw thread has been created.
     */
    public void releaseIconCache()
    {
        if (mMapDrawThread!=null && mMapDrawThread.mMapDrawer!=null)
        {
            mMapDrawThread.mMapDrawer.releaseImageResources();
        }
    }
}
