/*
 * Draws 3D labels for marker view models and navigation arrows over the camera preview, and turns
 * taps on labels into a marker-details screen. On each render call, onRender points the camera
 * using the orientation provider and sets its field of view from the camera view's vertical FOV
 * and the surface view's pinch zoom, then draws the scene while holding a lock. setModels, the
 * label-load callbacks and reset take the same lock when they change the label map. setModels
 * compares the label map with a list of view models: labels whose models are gone animate out, and
 * new models load on a background scheduler and join the scene when loading completes. onTouch
 * picks the object under the finger when it lifts, and the picker reports back through
 * onObjectPicked or onNoObjectPicked.
 */
package com.normetia.viewranger.virtualEye.main.opengl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.ui.utils.ViewHelper;
import com.normetia.viewranger.virtualEye.main.OnLabelTouchedListener;
import com.normetia.viewranger.virtualEye.main.VECameraView;
import com.normetia.viewranger.virtualEye.main.VEMainActivity;
import com.normetia.viewranger.virtualEye.main.VEMarkerController;
import com.normetia.viewranger.virtualEye.main.opengl.labels.IAnimatedObject;
import com.normetia.viewranger.virtualEye.main.opengl.labels.Label3D;
import com.normetia.viewranger.virtualEye.main.opengl.labels.LabelLoader;
import com.normetia.viewranger.virtualEye.main.screenshot.VEScreenshotManager;
import com.normetia.viewranger.virtualEye.main.viewmodels.VEBaseMarkerViewModel;
import com.normetia.viewranger.virtualEye.markerdetails.VEMarkerDetailsActivity;
import com.normetia.viewranger.virtualEye.orientationProvider.VEAbstractOrientationProvider;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.lights.PointLight;
import org.rajawali3d.loader.ALoader;
import org.rajawali3d.loader.async.IAsyncLoaderCallback;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.materials.textures.TextureManager;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.scene.Scene;
import org.rajawali3d.util.ObjectColorPicker;
import org.rajawali3d.util.OnObjectPickedListener;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * OpenGL renderer for the marker labels and navigation arrows.
 */
public class RJRenderer extends FixedRenderer implements OnObjectPickedListener, View.OnTouchListener {

    /**
     * Counts one frame per onRender call.
     */
    public final FPSCounter fpsCounter = new FPSCounter("GL");

    /**
     * Guards the draw in onRender against changes to labels and loading made from setModels, the
     * load callbacks and reset.
     */
    private final Object lock = new Object();

    private final Context context;
    private final VEMarkerController markerController;
    private final VERJSurfaceView surfaceView;
    private final VECameraView cameraView;
    private final VEAbstractOrientationProvider orientationProvider;
    private final FixedObjectColorPicker mPicker;
    private final VEMainActivity activity;
    OnLabelTouchedListener mTouchListener;
    private boolean screenshot;
    private FixedScene scene;
    /**
     * Starts at -1, which no display rotation (0 to 3) equals, so the first updateCamera call
     * always handles the rotation as a change.
     */
    private int currentScreenOrientation = -1;
    private Double currentViewModelsAzimuth = Double.NaN;// Used to check if we need to refresh models
    private Camera currentCamera;
    /**
     * Pointer id of the finger that started the current touch, or -1 once a second finger, a
     * cancel or a lift has ended that gesture.
     */
    private int activePointer = -1;

    public Float getScaledFov() {
        return scaledFov;
    }

    /**
     * NaN until updateCamera first runs; afterwards the vertical field of view in degrees that the
     * camera uses and screenshots receive.
     */
    private Float scaledFov = Float.NaN;

    // View model to label mapping
    private ConcurrentHashMap<VEBaseMarkerViewModel, IAnimatedObject> labels = new ConcurrentHashMap<>();

    /**
     * Filled once by setupArrows; updateArrows shows or hides each arrow by its index.
     */
    private ArrayList<Arrow> arrows = new ArrayList<Arrow>();

    /**
     * Incremented on each loadModel call, so every asynchronous label load gets its own tag.
     */
    private int tag = 0;
    /**
     * Models whose label load has started. An entry is removed only when a load completes with a
     * label, and while it stays here setModels does not load that model again.
     */
    private ArrayList<VEBaseMarkerViewModel> loading = new ArrayList<VEBaseMarkerViewModel>();

    public RJRenderer(VEMainActivity activity, VERJSurfaceView surfaceView, VEAbstractOrientationProvider orientationProvider, VECameraView cameraView, VEMarkerController markerController){
        super(activity);

        this.activity = activity;

        this.context = activity;
        this.surfaceView = surfaceView;
        this.cameraView = cameraView;
        this.orientationProvider = orientationProvider;
        this.markerController = markerController;

        // The picker reports its result to this renderer's onObjectPicked or onNoObjectPicked.
        mPicker = new FixedObjectColorPicker(this);
        mPicker.setOnObjectPickedListener(this);

        // The activity must implement OnLabelTouchedListener, or this cast throws during
        // construction.
        mTouchListener = (OnLabelTouchedListener)activity;

        // Captured once; the getCurrentCamera override below returns this instance.
        currentCamera = super.getCurrentCamera();
    }

    @Override
    protected Scene getNewDefaultScene() {
        // Keeps the FixedScene-typed reference so that addLabel can call sortLabels on it.
        scene = new FixedScene(this);
        return scene;
    }

    @Override
    protected void initScene() {
        // Creates four arrows, or none if navigation is not active when the scene is initialised.
        setupArrows(4);

        PointLight light = new PointLight();
        light.setPosition(0, 4, 3);
        light.setColor(0xFFFFFFFF);
        light.setPower(5);
        getCurrentScene().addLight(light);

        // All objects are positioned relative to the center of the scene, and therefore the camera
        getCurrentCamera().setPosition(0.0D, 0.0D, 0.0D);
    }

    public void start(){
        startRendering();
    }

    /**
     * Shut shit down
     */
    public void stop(){
        // Labels are removed before rendering stops.
        reset();
        stopRendering();
    }

    public void setupArrows(int count){
        // When not navigating, the arrow list stays empty and updateArrows has nothing to update.
        if(!NavigatorController.getInstance().isNavigating()){
            return;
        }

        // A single texture is registered once and shared by every arrow.
        Bitmap b = BitmapFactory.decodeResource(getContext().getResources(), R.raw.arrow_texture);
        TextureManager manager = getTextureManager();
        Texture texture = new Texture("arrow_texture", b);
        manager.addTexture(texture);

        for(int i = 0; i < count; i++) {
            // The first arrow uses scale 1.28 and every later one uses 2.
            float scale = i == 0 ? 1.28f : 2;
            Arrow arrow = new Arrow(this, scale, texture, i);
            arrows.add(arrow);
        }
    }

    public void updateArrows(ArrayList<Arrow.ArrowData> data){
        // With 4 arrows and 2 data entries, arrows 0 and 1 receive data and are shown, while
        // arrows 2 and 3 are hidden; null data hides all of them.
        for(int i = 0; i < arrows.size(); i++) {
            Arrow arrow = arrows.get(i);
            if(data == null || i >= data.size()){
                arrow.setVisible(false);
                continue;
            }
            if(!arrow.isVisible()) {
                arrow.setVisible(true);
            }
            arrow.setData(data.get(i));
        }
    }

    @Override
    public void onRenderSurfaceCreated(EGLConfig config, GL10 gl, int width, int height) {
        super.onRenderSurfaceCreated(config, gl, width, height);

        // Objects closer than 0.5 or farther than 5000 scene units are not drawn.
        getCurrentCamera().setNearPlane(0.5);
        getCurrentCamera().setFarPlane(5000.0);
    }

    @Override
    public void onRender(final long ellapsedRealtime, final double deltaTime) {
        // The camera is updated before drawing, so each frame uses the current orientation and
        // FOV.
        updateCamera();

        fpsCounter.logFrame();

        synchronized (lock){
            super.onRender(ellapsedRealtime, deltaTime);
        }
    }

    @Override
    public void onRenderSurfaceSizeChanged(GL10 gl, int width, int height) {
        // If resizing throws, the activity is recreated on the main thread instead of drawing into
        // a surface of the wrong size.
        try {
            super.onRenderSurfaceSizeChanged(gl, width, height);
        }
        catch (Exception e) {
            // The surface could not be resized, so recreate the activity on the main thread
            Observable.just(null).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
                @Override
                public void call(Object o) {
                    activity.recreate();
                }
            });
        }
    }

    /**
     * Set the orientation and FOV based on the current input.
     */
    private void updateCamera(){
        //Handling screen rotation
        int rotation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();


        // Camera view dimensions are recomputed only when the display rotation changes.
        if(rotation != currentScreenOrientation) {
            Observable<Void> observable = ViewHelper.getOnceTreeObservable(cameraView);

            // Equal parity (for example 1 to 3) means the portrait/landscape shape is unchanged,
            // so dimensions update at once. A change such as 0 to 1 first waits for cameraView's
            // next layout pass. The -1 check sends the first rotation down the waiting path.
            if(rotation % 2 == currentScreenOrientation % 2 && currentScreenOrientation != -1){
                observable = Observable.just(null);
            }
            currentScreenOrientation = rotation;
            orientationProvider.setScreenOrientation(rotation);

            // updateDimensions is moved to the Android main thread because this method runs from
            // onRender.
            observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
                @Override
                public void call(Object o) {
                    cameraView.updateDimensions();
                }
            });
        }

        //------------------------------------------------------------------------------------------
        // Update camera

        getCurrentCamera().setRotation(orientationProvider.getQuaternionCorrectedForMagneticFieldDeclination());


        // Pinch zoom factor from the surface view; it stays 1 until a zoom is applied.
        double scaleFactor = surfaceView.getScaleFactor();

        // Divides the tangent of half the vertical FOV by the zoom and doubles the angle. For
        // example, 60° at zoom 2 gives tan 30° = 0.577, / 2 = 0.289, atan = 16.1°, so the result
        // is 32.2°. Zoom 1 leaves the FOV unchanged.
        float perspectiveAngle = (float)Math.toDegrees(
                Math.atan(Math.tan(Math.toRadians(cameraView.getVerticalScreenFoV(
                        getViewportWidth(), getViewportHeight()) / 2.0f) ) / scaleFactor)) * 2;
        scaledFov = perspectiveAngle;

        // Update the fov
        if(getCurrentCamera().getFieldOfView() != perspectiveAngle){
            // NaN tells callers of getCurrentViewModelsAzimuth that the models need refreshing.
            currentViewModelsAzimuth = Double.NaN; //force marker updates
            getCurrentCamera().setFieldOfView(perspectiveAngle);

            // Update the label sizes based on the new FOV
            for (IAnimatedObject label : labels.values()) {
                // Each label recomputes its size for the new FOV.
                label.update();
            }
        }
    }

    // Update the view models based on the currently running query data.
    public void setModels(ArrayList<VEBaseMarkerViewModel> viewModels){

        // Remove all labels whose view models are no longer in the list
        for (VEBaseMarkerViewModel viewModel : ((AbstractMap<VEBaseMarkerViewModel, IAnimatedObject>) labels).keySet()){
            // Membership uses the view models' equals. Iterating over the ConcurrentHashMap key
            // set while removing entries does not throw.
            if(!viewModels.contains(viewModel)){
                // The label is fetched again under the lock because a load callback or reset may
                // have changed the map since the key was read.
                synchronized (lock) {
                    IAnimatedObject label = labels.get(viewModel);
                    if(label != null) {
                        label.animateOutAndRemove();
                        labels.remove(viewModel);
                    }
                }
            }
        }

        // Add all user's labels that is not being drawn and still not loading
        for (VEBaseMarkerViewModel viewModel : viewModels) {
            synchronized (lock) {
                if(!labels.containsKey(viewModel)){
                    // A model whose label is still loading is skipped, so a repeated setModels
                    // call does not start a second load.
                    if(!loading.contains(viewModel)){
                        addLabel(viewModel);
                    }
                } else {
                    // An existing label with a dirty model has its geometry and bitmap refreshed;
                    // the dirty flag is not cleared here.
                    if (viewModel.dirty) {
                        IAnimatedObject label = labels.get(viewModel);
                        label.update();
                        label.updateBitmap();
                    }
                }
            }
        }
    }

    private void addLabel(final VEBaseMarkerViewModel viewModel){
        // The model is added to loading before the asynchronous work starts, so a setModels call
        // arriving meanwhile skips it.
        loading.add(viewModel);

        // The LabelLoader is built on the heavyLiftingForUI scheduler and passed to loadModel with
        // the next tag.
        Observable.just(viewModel).observeOn(VRSchedulers.heavyLiftingForUI()).subscribeOn(VRSchedulers.heavyLiftingForUI()).subscribe(new Action1<VEBaseMarkerViewModel>() {
            @Override
            public void call(final VEBaseMarkerViewModel model) {
                LabelLoader loader = new LabelLoader(RJRenderer.this, model);
                loadModel(loader, new IAsyncLoaderCallback() {
                    @Override
                    public void onModelLoadComplete(ALoader aLoader) {
                        LabelLoader loader = (LabelLoader) aLoader;
                        // A load that produces no label changes nothing, and the model stays in
                        // loading.
                        if(loader.getLabel() != null){
                            synchronized (lock) {
                                IAnimatedObject label = loader.getLabel();
                                if(label != null) {
                                    // The map entry, the scene addition, the loading removal, the
                                    // animation start and the sort all happen under the lock, so
                                    // no frame sees them half done.
                                    labels.put(model, label);
                                    label.addToScene(getCurrentScene());

                                    loading.remove(model);

                                    label.animateIn();

                                    scene.sortLabels();
                                }
                            }
                        }
                    }

                    @Override
                    public void onModelLoadFailed(ALoader aLoader) {

                    }
                }, tag++);
            }
        });
    }

    /**
     * We get notified here if the user has clicked on one of our labels.
     *
     * @param object is an element of the label bitmap (a plane object).
     */
    @Override
    public void onObjectPicked(Object3D object) {
        final String name = object.getName() != null ? object.getName() : "";

        // subscribeOn runs the block on the main thread, where the details activity is started.
        Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                Object3D parent = object.getParent();
                final VEBaseMarkerViewModel model;

                // Click events are only valid on labels, which are planes who have label3D parents
                // containing the data model they're associated with.
                if(object instanceof Plane && parent != null && parent instanceof Label3D){
                    model = ((Label3D)parent).getModel();
                } else {
                    model = null;
                }

                //------------------------------------------------------------------------------------------
                // Find the data model which owns this plane and start the marker details activity
                if (model != null) {
                    VRBaseObject hita = model.object;
                    // Only user marker points and buddies open the details screen; taps on labels
                    // of any other object type do nothing.
                    if (hita instanceof VRUserMarkerPoint || hita instanceof VRBuddy) {
                        Intent intent = VEMarkerDetailsActivity.createIntent(getContext(), model.object);
                        getContext().startActivity(intent);
                        if (getContext() instanceof Activity) {
                            ((Activity) getContext()).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }
                }
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
    }

    @Override
    public void onNoObjectPicked() {
        // A tap that hits no object is passed on to the activity.
        mTouchListener.onLabelNotTouched();
    }

    /**
     * Tracks the first pointer and picks the touched object when it is lifted.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        //------------------------------------------------------------------------------------------
        // Figure out which pointer corresponds to the touch events that we need to listen for

        switch (motionEvent.getActionMasked()) {
        // Returns false so the view still receives the event; the surface view's scale detector
        // depends on this for pinch zoom.
        case MotionEvent.ACTION_DOWN:
            final int pointerId = motionEvent.getPointerId(0);

            activePointer = pointerId;
            return false;

        // A second finger ends tap tracking, so lifting after a pinch does not pick anything.
        case MotionEvent.ACTION_POINTER_DOWN:
            int actionIndex = motionEvent.getActionIndex();
            int id = motionEvent.getPointerId(actionIndex);

            if (id == activePointer) {
                // Claim any future touch events for us
                view.getParent().requestDisallowInterceptTouchEvent(true);
                activePointer = -1;
                return true;
            }
            activePointer = -1;
            return false;

        case MotionEvent.ACTION_CANCEL:
            activePointer = -1;
            return false;

        // A single-finger tap records the pointer on DOWN and picks at the lift coordinates on UP.
        // Once tracking is cleared, a lift picks nothing but is still consumed.
        case MotionEvent.ACTION_UP:
            if(activePointer != -1) {
                mPicker.getObjectAt(motionEvent.getX(), motionEvent.getY());
                activePointer = -1;
            }
            return true;
        }
        return false;
    }

    public ObjectColorPicker getPicker(){
        return mPicker;
    }

    @Override
    public void onRenderFrame(GL10 gl) {
        // In a screenshot frame, the scene is drawn first so the capture reads the finished GL
        // frame. The flag is then cleared, so each request yields one screenshot.
        if(screenshot) {
            super.onRenderFrame(gl);

            VEScreenshotManager.takeScreenshot(
                    context,
                    gl,
                    getViewportWidth(),
                    getViewportHeight(),
                    cameraView,
                    markerController.getUserPos(),
                    orientationProvider,
                    getScaledFov()
            );

            setScreenshot(false);
        } else {
            super.onRenderFrame(gl);
        }
    }

    /**
     * Setting true requests a capture during the next onRenderFrame.
     */
    public void setScreenshot(boolean screenshot) {
        this.screenshot = screenshot;
    }


    public boolean getScreenshot(){
        return screenshot;
    }


    public double getCurrentViewModelsAzimuth(){
        return currentViewModelsAzimuth;
    }

    public void setCurrentViewModelsAzimuth(Double azimuth) {
        this.currentViewModelsAzimuth = azimuth;
    }

    public void reset() {
        // Labels are removed at once without the animation that setModels uses. The loading list
        // is left as it is, so loads that are still running can add labels after the reset.
        this.currentViewModelsAzimuth = Double.NaN;

        for (VEBaseMarkerViewModel viewModel : ((AbstractMap<VEBaseMarkerViewModel, IAnimatedObject>) labels).keySet()){
            synchronized (lock) {
                IAnimatedObject label = labels.get(viewModel);
                if(label != null) {
                    label.remove();
                    labels.remove(viewModel);
                }
            }
        }
    }

    @Override
    public Camera getCurrentCamera(){
        return currentCamera;
    }
}
