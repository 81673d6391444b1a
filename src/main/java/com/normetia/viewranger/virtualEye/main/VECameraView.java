/*
 * Hosts a camera preview inside a frame and keeps it sized, oriented and cropped to the view,
 * using the legacy Camera API. init creates the inner surface view. start opens the camera in the
 * background once the surface exists, and the open result triggers updateDimensions.
 * updateDimensions picks a preview size and computes the scaled child size, then updateCamera
 * applies parameters and requests layout, and onLayout centres the oversized child so the excess
 * is cropped evenly. mCameraSynchronize guards the shared camera field, and mCurrentCameraRotation
 * (set by updateCamera) drives the field-of-view maths. mSurfaceView stays null until init, so
 * start, stop, zoom and snapshot calls need init first.
 */
package com.normetia.viewranger.virtualEye.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.virtualEye.testValuesDialog.VEDebugValues;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class VECameraView extends FrameLayout
{
    /**
     * Set once by the first init; later init calls only retry opening the camera when the last
     * attempt failed.
     */
    private boolean mInitialized = false;
    private CameraSurfaceView mSurfaceView = null;
    /**
     * -1 means no parameters have been applied yet; updateCamera sets it after a successful
     * setParameters, stop resets it, and calculateFoV swaps axes when it is 90 or 270.
     */
    private int mCurrentCameraRotation = -1; //degrees
    /**
     * Size the preview child is laid out at, which may exceed the view so that the overflow is
     * cropped equally on both sides; -1 until updateDimensions runs with an open camera.
     */
    private int mScaledWidth = -1;
    private int mScaledHeight = -1;
    /**
     * Checked by surfaceCreated and by the background open task, so the camera is only opened
     * while this is true.
     */
    private boolean mStarted = false;
    private boolean mShrinkToFit = false;  // but never to grow

    /**
     * Guards the surface view's camera field between the background thread that opens it and the
     * main-thread code that reads or releases it.
     */
    private final Object mCameraSynchronize = new Object();


    public VECameraView(Context context,
                        AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void init()
    {

        // Already-built views only retry the camera open, so switching views never adds a second
        // surface child.
        if (mInitialized)
        {
            // toggling between HUD views
            if (mSurfaceView.mFailed)
            {
                mSurfaceView.startCamera();
            }
            return;
        }

        // The cast requires the hosting context to be an Activity, and getCameraRotation relies on
        // the same cast.
        mSurfaceView = new CameraSurfaceView((Activity) getContext());
        addView(mSurfaceView);
        mInitialized = true;
    }

    public void setShrinkToFit(boolean toFit)
    {
        mShrinkToFit = toFit;
    }

    //layout of children
    @Override
    protected void onLayout(boolean changed,
                            int left,
                            int top,
                            int right,
                            int bottom)
    {
        // Recomputing here lets a size change of this view pick a new preview size before children
        // are placed.
        if (mInitialized)
        {
            updateDimensions();
        }
        // Without an open camera the scaled size is still -1, so the frame falls back to its
        // default child layout.
        if (mScaledHeight < 0 || mScaledWidth < 0)
        {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }

        final int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            final View view = getChildAt(i);
            if (view.getVisibility() != GONE)
            {
                // Example: scaled width 1440 and view width 1080 give a correction of 180, so the
                // child spans -180 to 1260 and 180 px are cut off each side.
                int widthCorrection = (mScaledWidth - getWidth()) / 2;
                int heightCorrection = (mScaledHeight - getHeight()) / 2;
                view.layout(-widthCorrection, -heightCorrection, right - left + widthCorrection,
                        bottom - top + heightCorrection);
            }
        }
    }

    //handle manual layout updates
    public void updateDimensions()
    {
        //handle camera preview cropping - save width and height in class var
        synchronized (this)
        {
            // Uses the measured size, so calling this before the first measure pass sees 0 x 0.
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            int realWidth = width;
            int realHeight = height;

            Camera camera;
            synchronized (mCameraSynchronize)
            {
                camera = mSurfaceView.camera;
            }
            if (camera == null)
            {
                return;
            }

            // A 90 or 270 degree rotation means the sensor's long side runs along the view's
            // height, so the view's dimensions are swapped before they are matched against
            // sensor-oriented sizes.
            int rotation = getCameraRotation();
            boolean isLandscape = (rotation == 90 || rotation == 270);
            if (isLandscape)
            {
                realWidth = height;
                realHeight = width;
            }
            Camera.Parameters params = camera.getParameters();
            Camera.Size bestSize = getBestPreviewSize(realWidth, realHeight, params);
            // Converts the chosen sensor-oriented size back into view orientation.
            int originatedWidth = isLandscape ? bestSize.height : bestSize.width;
            int originatedHeight = isLandscape ? bestSize.width : bestSize.height;

            // if the preview is smaller than the view, scale it up to cover the view
            if (originatedHeight < height)
            {
                // Example: a 1080 x 1920 view at rotation 90 with best size 1280 x 720 becomes 720
                // x 1280, and the ratio 1.5 scales it to 1080 x 1920; after both growth steps the
                // preview covers the view in each dimension.
                double ratio = (double) height / originatedHeight;
                originatedHeight = (int) (originatedHeight * ratio);
                originatedWidth = (int) (originatedWidth * ratio);
            }
            if (originatedWidth < width)
            {
                double ratio = (double) width / originatedWidth;
                originatedWidth = (int) (originatedWidth * ratio);
                originatedHeight = (int) (originatedHeight * ratio);
            }

            // Shrinking can leave one side smaller than the view, which then shows uncovered space
            // instead of cropping.
            if (mShrinkToFit)
            {
                //if the camera preview is still larger than the view, scale it down to fit
                if (originatedWidth > width)
                {
                    double ratio = (double) width / originatedWidth;
                    originatedWidth = (int) (originatedWidth * ratio);
                    originatedHeight = (int) (originatedHeight * ratio);
                }

                if (originatedHeight > height)
                {
                    double ratio = (double) height / originatedHeight;
                    originatedWidth = (int) (originatedWidth * ratio);
                    originatedHeight = (int) (originatedHeight * ratio);
                }
            }

            //we only set new params, when size has been changed.
            //Otherwise we don't apply them as it restarts preview
            if (setScaledDimension(width, height, originatedWidth, originatedHeight)
                    || rotation != mCurrentCameraRotation)
            {
                // setScaledDimension runs first and stores the new size as a side effect, so the
                // rotation is only compared when the size is unchanged; restarting the preview
                // this way happens only on a real change.
                mSurfaceView.updateCamera(rotation, bestSize);
            }
        }
    }

    //handle scaled dimensions of camera preview - used to manually update layout
    private boolean setScaledDimension(int viewWidth,
                                       int viewHeight,
                                       int cameraWidth,
                                       int cameraHeight)
    {
        // Reports a change so that the caller reapplies camera parameters only when the scaled
        // size really moved.
        if (cameraWidth != mScaledWidth || cameraHeight != mScaledHeight)
        {
            mScaledWidth = cameraWidth;
            mScaledHeight = cameraHeight;
            return true;
        }
        return false;
    }

    public int getScaledWidth()
    {
        return mScaledWidth;
    }

    public int getScaledHeight()
    {
        return mScaledHeight;
    }

    /**
     * The target aspect comes from the camera's view angles, not from the view's width and height,
     * which only serve as size caps; the result depends on the order in which the camera lists its
     * supported sizes.
     */
    private Camera.Size getBestPreviewSize(int width,
                                           int height,
                                           Camera.Parameters params)
    {
        //find best supported size for Camera preview, matching with view's aspect ratio
        Camera.Size result = null;

        int max = Math.max(width, height);
        int min = Math.min(width, height);

        // If both angles are reported as 0 this is NaN, and every candidate then counts as an
        // equal aspect match, leaving the choice to the size rules alone.
        float desiredRatio = params.getHorizontalViewAngle() / params.getVerticalViewAngle();

        log("previewtest: what we want: width: " + width + "; height: " + height + "; aspect: " +
                desiredRatio);

        float bestRatio = Float.POSITIVE_INFINITY;
        for (Camera.Size size : params.getSupportedPreviewSizes())
        {
            int largeSide = Math.max(size.width, size.height);
            int smallSide = Math.min(size.width, size.height);

            log("previewtest: available: " + size.width + " x " + size.height);

            // Skip resolutions whose sides are both larger than 1400 pixels
            // and larger than a factor 1.3 of the view's size.
            if ((smallSide > Math.max(1400, min * 1.3)) &&
                    (largeSide > Math.max(1400, max * 1.3)))
            {
                // Example: for a 1920 x 1080 view the limits are 1404 for the short side and 2496
                // for the long side, so 4000 x 3000 is skipped while 1920 x 1080 is kept.
                continue;
            }

            float aspect = (float) largeSide / smallSide;
            float actualRatio;
            if (Float.isNaN(desiredRatio))
            {
                actualRatio = 0.0f;
            } else
            {
                actualRatio = Math.abs(aspect - desiredRatio);
            }

            log("previewtest:  considering: aspect:  " + aspect + "; diff: " + actualRatio);

            // The first size that passes the filter is taken unconditionally, and later ones must
            // beat it under the rules below.
            if (result == null)
            {
                log("previewtest:  pick this one because best is null");
            } else
            {
                // Pick one of higher res (or any one if the best is too large),
                // if they are close enough in the ratio comparison
                if ((size.width > result.width || (result.width > max && result.width > 1400))
                        && actualRatio <= bestRatio + 0.200)
                {
                    log("previewtest: pick this one because size is larger");
                } else
                {
                    // Otherwise only pick a smaller one if it is more than 0.2 better
                    // in aspect match and still wider than half the view's larger side
                    if (size.width >= result.width ||
                            !(actualRatio < bestRatio - 0.200) || size.width <= max / 2)
                    {
                        continue;
                    }

                    log("previewtest: pick this one because aspect diff is lower");
                }
            }

            // The new pick's aspect difference becomes the baseline even when it is up to 0.2
            // worse, so the aspect match can drift across several larger picks; for example, best
            // 1280 x 720 with diff 0.1 gives way to 1920 x 1080 with diff 0.25.
            result = size;
            bestRatio = actualRatio;
        }

        log("previewtest: returning best: " + result.width + "x" + result.height);
        return result;
    }

    /**
     * width and height are the chosen preview size; a candidate's aspect is always its long side
     * over its short side.
     */
    private Camera.Size getMatchingPictureSize(int width,
                                               int height,
                                               Camera.Parameters params)
    {
        //find supported size for Camera picture with aspect ratio closest to the preview's
        Camera.Size result = null;
        float desiredRatio = (float) width / height;

        float bestRatio = Float.POSITIVE_INFINITY;
        for (Camera.Size size : params.getSupportedPictureSizes())
        {
            float actualRatio;
            if (Float.isNaN(desiredRatio))
            {
                actualRatio = 0.0f;
            } else
            {
                actualRatio = Math.abs((float) Math.max(size.width, size.height) /
                        Math.min(size.width, size.height) - desiredRatio);
            }

            // prefer the closest aspect ratio
            if (result == null || actualRatio < bestRatio)
            {
                // The strict comparison keeps the earlier listed size on a tie.
                result = size;
                bestRatio = actualRatio;
            }
        }
        return result;
    }

    /**
     * Static cache filled on first use from camera id 0, shared by every instance and never
     * refreshed.
     */
    private static Camera.CameraInfo sCameraInfo;

    private static Camera.CameraInfo getCameraInfo()
    {
        if (sCameraInfo == null)
        {
            sCameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(0, sCameraInfo);
        }
        return sCameraInfo;
    }

    /**
     * Gives the clockwise angle that turns the sensor image upright on the current display.
     */
    public int getCameraRotation()
    {
        Camera.CameraInfo info = getCameraInfo();

        Activity activity = (Activity) getContext();
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation)
        {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;
        // Example: sensor orientation 90 gives 90 in natural orientation and 0 with the display
        // rotated 90; adding 360 keeps the modulo operand non-negative.
        result = (info.orientation - degrees + 360) % 360;

        return result;
    }

    public double getZoomRatio()
    {
        return mSurfaceView.getZoomRatio();
    }

    public double getMaxZoomRatio()
    {
        double maxZoomRatio = mSurfaceView.getMaxZoomRatio();
        // Math.min passes NaN through, so a missing camera or unsupported zoom still yields NaN.
        maxZoomRatio = Math.min(2.2, maxZoomRatio); // max zoom we support
        return maxZoomRatio;
    }

    public double setZoomRatio(double zoomRatio)
    {
        return mSurfaceView.setZoomRatio(zoomRatio);
    }

    public int getCurrentCameraRotation()
    {
        return mCurrentCameraRotation;
    }


    //stop using the camera
    public void stop()
    {
        mStarted = false;
        mSurfaceView.stopCamera();
        mCurrentCameraRotation = -1;
    }

    //start using the camera
    public void start()
    {
        // The flag has to be set before startCamera, because both the background open task and
        // surfaceCreated check it; if the surface does not exist yet, surfaceCreated opens the
        // camera later.
        mStarted = true;
        mSurfaceView.startCamera();
    }

    /**
     * Rotates the captured frame upright and draws it into the canvas with the same centred crop
     * that onLayout applies, using the scaled size against drawWidth and drawHeight; it emits null
     * when no camera is open and no item at all for unsupported preview formats.
     */
    public Observable<Bitmap> takeSnapshot(final Canvas snapshotCanvas,
                                           final int drawWidth,
                                           final int drawHeight)
    {
        return mSurfaceView.takeSnapshot()
                .map(new Func1<Bitmap, Bitmap>()
                {
                    @Override
                    public Bitmap call(Bitmap bitmap)
                    {
                        if (bitmap == null)
                        {
                            return null;
                        }

                        int rotation = getCameraRotation();
                        Matrix rotationMatrix = new Matrix();
                        rotationMatrix.postRotate(rotation);

                        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                bitmap.getHeight(), rotationMatrix, true);

                        int widthCorrection = (mScaledWidth - drawWidth) / 2;
                        int heightCorrection = (mScaledHeight - drawHeight) / 2;

                        Rect srcBounds = new Rect(0, 0, rotatedBitmap.getWidth() - 1, rotatedBitmap.getHeight() - 1);
                        // Example: scaled width 1440 and draw width 1080 map the bitmap onto
                        // -180..1260, so the canvas shows the same crop as the screen.
                        Rect bounds = new Rect(-widthCorrection, -heightCorrection, widthCorrection + drawWidth, heightCorrection + drawHeight);
                        snapshotCanvas.drawBitmap(rotatedBitmap, srcBounds, bounds, null);

                        return rotatedBitmap;
                    }
                });
    }

    public Float getFOV()
    {
        return getVerticalCameraFoV();
    }

    public Float getVerticalScreenFoV(int IN_width, int IN_height)
    {
        return getFoV(IN_width, IN_height, false);
    }

    /**
     * The preview size is sensor-oriented, so the swapping variant is used; any failure while
     * reading parameters gives null.
     */
    public Float getVerticalCameraFoV()
    {
        if (mSurfaceView == null || mSurfaceView.camera == null)
        {
            return null;
        }

        try
        {
            final Camera.Parameters cameraParams = mSurfaceView.camera.getParameters();
            if (cameraParams == null)
            {
                return null;
            }

            return getFoV(cameraParams.getPreviewSize().width, cameraParams.getPreviewSize().height, true);
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Caches one vertical field of view keyed by the input size; it recalculates when the cache is
     * empty or the size differs. A null or NaN result leaves the previous value in place, so a
     * stale value or NaN can be returned.
     */
    private class FoVCalculate
    {
        private Float fov = Float.NaN;
        private int width = -1;
        private int height = -1;

        public Float getFoV(int IN_width, int IN_height, boolean swapAxes)
        {
            if (Float.isNaN(fov) || width < 0 || height < 0 || IN_width != width || IN_height != height)
            {
                final Float newFov = calculateFoV(IN_width, IN_height, swapAxes);
                if (newFov != null && !Float.isNaN(newFov))
                {
                    fov = newFov;
                    width = IN_width;
                    height = IN_height;
                }
            }
            return fov;
        }

        public void clear()
        {
            fov = Float.NaN;
            width = -1;
            height = -1;
        }

        /**
         * Angle priority is a per-device override first, then the camera's reported angles with a
         * 60 x 44 fallback, and then the debug strings replace each axis independently.
         */
        private Float calculateFoV(int IN_width, int IN_height, boolean swapAxes)
        {
            synchronized (mCameraSynchronize)
            {
                if (mSurfaceView == null || mSurfaceView.camera == null)
                {
                    return null;
                }

                Camera.Parameters cameraParams;
                try
                {
                    cameraParams = mSurfaceView.camera.getParameters();
                } catch (Exception e)
                {
                    return null;
                }
                if (cameraParams != null)
                {
                    VRDoublePoint overrideFoV = getOverrideFoV();
                    float hFoV, vFoV;
                    if (overrideFoV != null)
                    {
                        hFoV = (float) overrideFoV.x;
                        vFoV = (float) overrideFoV.y;
                    } else
                    {
                        vFoV = cameraParams.getVerticalViewAngle();
                        hFoV = cameraParams.getHorizontalViewAngle();

                        // A reported angle of 179 degrees or more is treated as unusable.
                        if (vFoV >= 179 || hFoV >= 179)
                        {
                            // Some devices don't implement these methods, use a default value
                            hFoV = 60f;
                            vFoV = 44f;
                        }
                    }

                    // Debug strings override the angles after the device and camera values, so
                    // they always win when they are set.
                    if (VEDebugValues.verticalFoV != null && !VEDebugValues.verticalFoV.isEmpty())
                    {
                        vFoV = Float.parseFloat(VEDebugValues.verticalFoV);
                        Log.i("VEDebugValues_Camera_f", vFoV + "");
                    }

                    if (VEDebugValues.horizontalFoV != null && !VEDebugValues.horizontalFoV.isEmpty())
                    {
                        hFoV = Float.parseFloat(VEDebugValues.horizontalFoV);
                        Log.i("VEDebugValues_Camera_fh", hFoV + "");
                    } else
                    {
                        Log.i("VEDebugValues_Camera", "NO VALUE");
                    }

                    int width, height;
                    // At 90 or 270 the reported angles describe the sensor, so horizontal and
                    // vertical are swapped; swapAxes also swaps the input size when that size is
                    // itself sensor-oriented. A rotation of -1 falls into the default branch.
                    switch (mCurrentCameraRotation)
                    {
                        case 90:
                        case 270:
                            if (swapAxes)
                            {
                                width = IN_height;
                                height = IN_width;
                            } else
                            {
                                width = IN_width;
                                height = IN_height;
                            }
                            float temp = hFoV;
                            hFoV = vFoV;
                            vFoV = temp;
                            break;
                        default:
                        case 0:
                        case 180:
                            width = IN_width;
                            height = IN_height;

                            break;
                    }

                    double screenRatio = (double) width / (double) height;
                    double cameraRatio = hFoV / vFoV;
                    // A ratio above 1 means the screen is wider than the camera's field, so the
                    // preview, scaled to cover the width, loses some of its top and bottom.
                    double ratio = screenRatio / cameraRatio;

                    // Only adjust if screen has wider ratio than camera
                    if (ratio > 1)
                    {
                        // Narrows the vertical angle through its tangent. Example: 60 x 44 angles
                        // on a 1920 x 1080 screen give a ratio of 1.778 / 1.364 = 1.304, and
                        // tan(22°) = 0.404 becomes 0.310, so the vertical field of view is 2 x
                        // 17.2 = 34.4 degrees.
                        double tanVFoV = Math.tan(Math.toRadians(vFoV / 2));
                        double f = tanVFoV * 2;
                        vFoV = (float) (2 * Math.toDegrees(Math.atan(f / ratio / 2)));
                    }
                    return vFoV;
                }
            }

            return null;
        }

        /**
         * Returns fixed horizontal and vertical angles for two device codes and null for every
         * other device.
         */
        private VRDoublePoint getOverrideFoV()
        {
            if (android.os.Build.DEVICE.equals("herolte"))
            {
                return new VRDoublePoint(63.8, 50.7);
            } else if (android.os.Build.DEVICE.equals("flo"))
            {
                return new VRDoublePoint(61, 48);
            }

            return null;
        }
    }

    /**
     * Separate caches are kept because the same width and height produce different results with
     * and without swapping; updateCamera clears both.
     */
    private FoVCalculate fovCalculateSwap = new FoVCalculate();
    private FoVCalculate fovCalculateNoSwap = new FoVCalculate();

    public Float getFoV(int width, int height, boolean swapAxes)
    {
        if (swapAxes)
        {
            return fovCalculateSwap.getFoV(width, height, swapAxes);
        }

        return fovCalculateNoSwap.getFoV(width, height, swapAxes);
    }

    /**
     * Owns the Camera instance and the preview surface, and turns surface lifecycle callbacks into
     * camera open and release.
     */
    private class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback
    {
        /**
         * Written under mCameraSynchronize by the open task and by stopCamera; several readers
         * here access it without the lock.
         */
        public Camera camera;
        private boolean mSurfaceCreated = false;
        /**
         * Set when permission is missing or opening fails, and cleared on a successful open; init
         * uses it to retry.
         */
        private boolean mFailed = false;
        private Activity mActivity;

        @Override
        public void surfaceChanged(SurfaceHolder holder,
                                   int format,
                                   int width,
                                   int height)
        {
        }

        public CameraSurfaceView(Activity context)
        {
            super(context);
            mActivity = context;
            getHolder().addCallback(this);
            // Legacy preview surfaces need push buffers on older platform versions; newer versions
            // set this automatically and ignore the call.
            getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        public void startCamera()
        {
            // Without a surface there is nothing to preview on; surfaceCreated calls this again
            // once the surface exists.
            if (!mSurfaceCreated)
            {
                return;
            }
            // Marking the attempt as failed lets a later init retry after the permission is
            // granted.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                mFailed = true;
                return;
            }
            try
            {
                // The camera is opened on a computation thread after a 100 ms delay; the result
                // returns to the main thread, where updateDimensions configures the preview.
                Observable.just(null)
                        .delay(100, TimeUnit.MILLISECONDS)
                        .observeOn(Schedulers.computation())
                        .map(new Func1<Object, Camera>()
                        {
                            @Override
                            public Camera call(Object o)
                            {
                                // Both flags are checked again because the surface or the started
                                // state can change during the delay.
                                if (!mSurfaceCreated)
                                {
                                    return null;
                                }

                                synchronized (mCameraSynchronize)
                                {
                                    if (!mStarted)
                                    {
                                        return null;
                                    }
                                    // Reusing an open camera keeps repeated starts from opening it
                                    // twice.
                                    if (camera != null)
                                    {
                                        return camera;
                                    }
                                    // Camera.open returns the first back-facing camera, or null if
                                    // there is none, and throws if the camera cannot be opened,
                                    // which reaches onError.
                                    camera = Camera.open();
                                    return camera;
                                }
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<Camera>()
                        {
                            @Override
                            public void onCompleted()
                            {
                            }

                            @Override
                            public void onError(Throwable e)
                            {
                                mFailed = true;
                                try
                                {
                                    Toast.makeText(mActivity, "Error: unable to open camera", Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                } catch (Exception e2)
                                {
                                    e2.printStackTrace();
                                }
                            }

                            @Override
                            public void onNext(Camera camera)
                            {
                                // Null means no camera was opened (no surface, stopped or none
                                // present), so nothing is configured.
                                if (camera == null)
                                {
                                    return;
                                }
                                mFailed = false;
                                updateDimensions();
                            }
                        });
            } catch (Exception e)
            {
            }
        }

        public void stopCamera()
        {
            synchronized (mCameraSynchronize)
            {
                // Release runs under the lock, so the open task cannot hand out a camera that is
                // being released.
                if (camera == null)
                {
                    return;
                }
                camera.stopPreview();
                // Callbacks are cleared before release, and the field is nulled so that later
                // calls see no camera.
                camera.setPreviewCallback(null);
                camera.setOneShotPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }

        public double getMaxZoomRatio()
        {
            if (camera == null)
            {
                return Double.NaN;
            }
            if (!camera.getParameters().isZoomSupported())
            {
                return Double.NaN;
            }
            int maxZoom = camera.getParameters().getMaxZoom();
            // Zoom ratios are in hundredths and indexed by zoom level, so a ratio of 400 at the
            // maximum level gives 4.0.
            return (double) camera.getParameters().getZoomRatios().get(maxZoom) / 100;
        }

        /**
         * Selects the supported zoom closest to the request and returns it as a decimal; the
         * result is 1 without a camera or zoom support.
         */
        public double setZoomRatio(double zoomRatio)
        {
            if (camera == null)
            {
                return 1;
            }
            if (!camera.getParameters().isZoomSupported())
            {
                return 1;
            }

            int zoomIndexChoice = 0;
            int index = 0;
            double chosenZoomRatio = Double.NaN;
            double currentDiff = Double.NaN;
            for (Integer currentZoomRatio : camera.getParameters().getZoomRatios())
            {
                double currentRatioDecimals = (double) currentZoomRatio / 100;
                double diff = Math.abs(zoomRatio - currentRatioDecimals);

                // The strict comparison keeps the lower index on a tie. Example: a request of 1.4
                // against 100, 125, 150 and 200 picks 1.5 (diff 0.1), and the next candidate, 2.0
                // (diff 0.6), is rejected.
                if (Double.isNaN(currentDiff) || currentDiff > diff)
                {
                    currentDiff = diff;
                    zoomIndexChoice = index;
                    chosenZoomRatio = currentRatioDecimals;
                }

                index++;
            }

            // NaN here means the list of ratios was empty, so no zoom level is applied.
            if (!Double.isNaN(chosenZoomRatio))
            {
                Camera.Parameters params = camera.getParameters();
                params.setZoom(zoomIndexChoice);
                camera.setParameters(params);
            }

            return chosenZoomRatio;
        }

        public double getZoomRatio()
        {
            if (camera == null)
            {
                return 1.0;
            }

            if (!camera.getParameters().isZoomSupported())
            {
                return 1.0;
            }
            int zoomIndex = camera.getParameters().getZoom();
            // Reads the current zoom level and maps it to its ratio in the same way as
            // getMaxZoomRatio.
            return (double) camera.getParameters().getZoomRatios().get(zoomIndex) / 100.0;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            // Before start the surface is not marked as created, so startCamera returns at once
            // until a later surfaceCreated arrives while started.
            if (!mStarted)
            {
                return;
            }
            mSurfaceCreated = true;
            startCamera();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // mStarted is left unchanged, so a recreated surface reopens the camera on its own.
            mSurfaceCreated = false;
            stopCamera();
        }

        //update camera's preview and other params
        private void updateCamera(int rotation,
                                  Camera.Size bestSize)
        {
            // updateDimensions can run before the camera open completes; returning here leaves the
            // scaled size stored without applying parameters.
            if (camera == null)
            {
                return;
            }

            SurfaceHolder holder = getHolder();

            //set up camera orientation
            camera.setDisplayOrientation(rotation);
            // The preview is stopped before its size changes, and the rotation is only recorded
            // after setParameters succeeds, so a failure leaves the old rotation and the next
            // updateDimensions retries.
            try
            {
                camera.stopPreview();
                Camera.Parameters params = camera.getParameters();
                params.setPreviewSize(bestSize.width, bestSize.height);
                Camera.Size pictureSize = getMatchingPictureSize(bestSize.width, bestSize.height,
                        params);
                params.setPictureSize(pictureSize.width, pictureSize.height);

                if (!android.os.Build.DEVICE.equals("flo"))
                {
                    // Each matching mode is set in list order, so when the setting is on and both
                    // modes are supported, whichever appears later in the list wins.
                    for (String focusMode : params.getSupportedFocusModes())
                    {
                        if (focusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY))
                        {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                        }

                        if (UserSettings.getInstance().isSkylineFocusModeEnabled() && focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                        {
                            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        }
                    }
                }

                camera.setParameters(params);
                mCurrentCameraRotation = rotation;
                camera.setPreviewDisplay(holder);
                camera.startPreview();

                // Cached angles depend on the preview size and rotation just applied, so they must
                // be recomputed.
                fovCalculateNoSwap.clear();
                fovCalculateSwap.clear();
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            // Runs even after a failure, so onLayout picks up the scaled size stored by
            // updateDimensions.
            requestLayout();

        }

        /**
         * Captures the next preview frame once through a one-shot callback and converts it to a
         * bitmap; the subject completes after the frame either way, with or without an emitted
         * bitmap.
         */
        public Observable<Bitmap> takeSnapshot()
        {
            final PublishSubject<Bitmap> subject = PublishSubject.create();

            if (camera == null)
            {
                return Observable.just(null);
            }

            try
            {
                camera.setOneShotPreviewCallback(new Camera.PreviewCallback()
                {
                    @Override
                    public void onPreviewFrame(byte[] data,
                                               Camera camera)
                    {
                        // The outer field is checked too, so a frame arriving after stopCamera
                        // completes without a bitmap.
                        if (camera == null || VECameraView.CameraSurfaceView.this.camera == null)
                        {
                            subject.onCompleted();
                            return;
                        }

                        try
                        {
                            Camera.Parameters parameters = camera.getParameters();
                            int imageFormat = parameters.getPreviewFormat();

                            // Only these preview formats are converted
                            if (imageFormat == ImageFormat.NV21 || imageFormat == ImageFormat.YUY2 ||
                                    imageFormat == ImageFormat.NV16)
                            {
                                // YUV data is turned into a bitmap by compressing it to a
                                // quality-100 JPEG and decoding that JPEG.
                                int w = parameters.getPreviewSize().width;
                                int h = parameters.getPreviewSize().height;

                                YuvImage yuv_image = new YuvImage(data, imageFormat, w, h, null);

                                Rect rect = new Rect(0, 0, w, h);
                                ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
                                yuv_image.compressToJpeg(rect, 100, output_stream);
                                Bitmap bitmap = BitmapFactory.decodeByteArray(output_stream.toByteArray(), 0, output_stream.toByteArray().length);
                                subject.onNext(bitmap);
                            }
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        subject.onCompleted();
                    }
                });
            } catch (Exception e)
            {
                e.printStackTrace();
                return Observable.just(null);
            }

            // subscribeOn only moves the subscription; frames are pushed from the camera callback.
            return subject.asObservable().subscribeOn(Schedulers.computation());
        }
    }


    /**
     * Routes the preview-size trace messages to the debug logger.
     */
    private void log(String message)
    {
        VRDebug.logDebug(message);
    }
}
