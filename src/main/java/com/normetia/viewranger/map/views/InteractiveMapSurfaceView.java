/*
 * A SurfaceView that paints the interactive map on its own surface, delegating size, offset,
 * scale, drawing and touch handling to the InteractiveMapViewController given to init. init must
 * run before the surface, layout and touch callbacks, because each of them dereferences the
 * controller. Surface creation and destruction start and stop the controller, and size changes ask
 * it to refresh the needed image size. During multi-touch scaling, drawInCanvas renders the map
 * once into a cached bitmap and draws it scaled; otherwise it draws the map directly and drops
 * that cache. Vertical offset changes go to the controller, and redraw requests are throttled.
 */
package com.normetia.viewranger.map.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.normetia.util.VRSize;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.utils.UpdateFrequencyLimiter;

public class InteractiveMapSurfaceView extends SurfaceView implements InteractiveMapViewInterface, SurfaceHolder.Callback {

    SurfaceHolder mSurfaceHolder;
    private Bitmap mCachedBitmap = null;
    private VRMapView mMapView;
    InteractiveMapViewController interactiveMapController;
    /**
     * The limiter interval is 20 on SDK levels above 10 and 300 otherwise. trigger posts to the
     * view's message queue so requestDraw runs on the UI thread.
     */
    UpdateFrequencyLimiter mMapOffsetLimiter = new UpdateFrequencyLimiter(Build.VERSION.SDK_INT > 10 ? 20 : 300) {
        @Override
        protected void trigger() {
            InteractiveMapSurfaceView.this.post(new Runnable() {
                @Override
                public void run() {
                    interactiveMapController.requestDraw();
                }
            });
        }

    };

    public InteractiveMapSurfaceView(Context aContext, AttributeSet attrs) {
        super(aContext, attrs);
    }

    @Override
    public void drawInCanvas(VRSize size) {

        // lockCanvas returns null while the surface is unavailable; returning here needs no unlock
        // because nothing was locked.
        Canvas canvas = mSurfaceHolder.lockCanvas();
        if (canvas == null) {
            return;
        }

        try {
            // The size argument is filled in place. The zero-size return below still reaches the
            // finally block that posts the canvas.
            interactiveMapController.getMapImageSize(size);

            if (size.width < 1 || size.height < 1) {
                return;
            }

            // Light grey (251) by day and black in night mode.
            int backgroundColor = 251;
            if (UserSettings.getInstance().isNightMode()) {
                backgroundColor = 0;
            }

            if (mMapView == null) {
                canvas.drawRGB(backgroundColor, backgroundColor, backgroundColor);
                return;
            } else {

                canvas.save();
                // The vertical offset applies to both drawing branches and is undone by the outer
                // restore.
                canvas.translate(0, interactiveMapController.getOffsetY());


                if (mMapView.isMultiTouchScaling()) {

                    Bitmap tmpMapBitmap = mCachedBitmap;

                    // The cache is rebuilt only when missing, recycled or of the wrong size, so
                    // the map is rendered once per pinch rather than once per frame.
                    if (tmpMapBitmap == null || tmpMapBitmap.isRecycled() || tmpMapBitmap.getWidth() != size.width || tmpMapBitmap.getHeight() != size.height) {

                        // render the map once into a cached bitmap that is scaled while pinching
                        releaseResources();

                        // RGB_565 uses 2 bytes per pixel and has no alpha.
                        tmpMapBitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.RGB_565);
                        Canvas tmpMapCanvas = new Canvas(tmpMapBitmap);

                        interactiveMapController.drawMapInCanvas(tmpMapCanvas);
                        mCachedBitmap = tmpMapBitmap;
                    }

                    /*
                     * Clear the SurfaceView canvas first, since the scaled
                     * bitmap drawn below may not cover all of it
                     */
                    canvas.drawRGB(backgroundColor, backgroundColor, backgroundColor);
                    canvas.save();


                    // Centres the map image on the surface when their sizes differ; an image 1200
                    // wide on a 1080-wide canvas shifts left by 60.
                    canvas.translate(-(size.width - canvas.getWidth()) / 2, -(size.height - canvas.getHeight()) / 2);


                    float scaleFactor = interactiveMapController.getScaleFactor();

                    // Scaling pivots on the image centre, so the pinch zooms about the middle of
                    // the map.
                    canvas.scale(scaleFactor, scaleFactor, size.width / 2, size.height / 2);
                    Paint bitmapPaint = new Paint();
                    bitmapPaint.setFilterBitmap(false);

                    canvas.drawBitmap(tmpMapBitmap, 0, 0, bitmapPaint);

                    canvas.restore();


                } else {

                    try {
                        // Dropping the cache outside a pinch makes the next pinch start from the
                        // current map. Drawing errors are swallowed so the canvas is still posted.
                        releaseResources();
                        interactiveMapController.drawMapInCanvas(canvas);
                    } catch (RuntimeException e) {
                        //ignore
                    }

                }

                canvas.restore();
            }

        } finally {
            try {
                // Posting in finally keeps the surface from staying locked on any early return or
                // exception.
                mSurfaceHolder.unlockCanvasAndPost(canvas);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

    }


    public void releaseResources() {

        Bitmap localBitmap = mCachedBitmap;
        // The field is cleared before recycling, so later frames see no cache rather than a
        // recycled bitmap.
        mCachedBitmap = null;
        if (localBitmap != null) {
            localBitmap.recycle();
        }
    }

    @Override
    public void init(VRMapView inMapView, InteractiveMapViewController theInteractiveMapController) {
        mMapView = inMapView;
        interactiveMapController = theInteractiveMapController;

        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
    }


    /*
     *
     * SurfaceHolder.Callback
     */

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        interactiveMapController.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        interactiveMapController.refreshNeededMapImageSize();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        interactiveMapController.stop();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        interactiveMapController.refreshNeededMapImageSize();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches the controller does not consume fall back to the default SurfaceView handling.
        if (interactiveMapController.onTouchEvent(this, event, 0, 0)) {
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void setYoffset(float theYOffset) {
        interactiveMapController.setOffsetY(theYOffset);
        mMapOffsetLimiter.inputSignal();
    }

    @Override
    public void setMapBitmap(Bitmap theBitmap, VRIntegerPoint theMapOffset) {
    }

    @Override
    public int getDrawMode() {
        return 1;
    }


}
