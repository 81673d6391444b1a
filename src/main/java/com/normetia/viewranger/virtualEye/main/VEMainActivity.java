/*
 * Runs a live camera view with an OpenGL overlay of labelled markers and navigation arrows that
 * follow the device heading and the GPS fix. onStart checks device compatibility, then the
 * subscription, then camera and location permissions, and only after all three does
 * startVirtualEye connect the RxJava streams. Sampled orientation drives updateModels, which asks
 * VEMarkerController for the markers in the visible arc and gives them to RJRenderer. GPS fixes
 * drive the arrow computation, and the controller's drawer stream drives the bottom drawer. A
 * one-second errorCheck loop and a loading checker fill the error and loading views, and onStop
 * tears everything down through stopVirtualEye.
 */
package com.normetia.viewranger.virtualEye.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.analytics.veanalytics.VEAnalytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.location.LocationProviderRequest;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;
import com.normetia.viewranger.navigation.INavigator;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.navigation.VRRouteNavigator;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsGPSDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsPermissionDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsSubscriptionDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.virtualEye.VECompatibilityCheck;
import com.normetia.viewranger.virtualEye.compasscalibrate.CompassCalibrateActivity;
import com.normetia.viewranger.virtualEye.loading.VELoadingChecker;
import com.normetia.viewranger.virtualEye.main.drawer.VEDrawer;
import com.normetia.viewranger.virtualEye.main.drawer.VEDrawerDefault;
import com.normetia.viewranger.virtualEye.main.drawer.VEWaypointDrawer;
import com.normetia.viewranger.virtualEye.main.opengl.Arrow;
import com.normetia.viewranger.virtualEye.main.opengl.FPSView;
import com.normetia.viewranger.virtualEye.main.opengl.RJRenderer;
import com.normetia.viewranger.virtualEye.main.opengl.VERJSurfaceView;
import com.normetia.viewranger.virtualEye.main.viewmodels.VEBaseMarkerViewModel;
import com.normetia.viewranger.virtualEye.orientationProvider.VEAbstractOrientationProvider;
import com.normetia.viewranger.virtualEye.orientationProvider.VECompassOnlyOrientationProvider;
import com.normetia.viewranger.virtualEye.orientationProvider.VEOrientationProvider;
import com.normetia.viewranger.virtualEye.testValuesDialog.VEDebugValues;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.rajawali3d.WorldParameters;
import org.rajawali3d.math.vector.Vector3;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.internal.util.SubscriptionList;
import rx.schedulers.Schedulers;

public class VEMainActivity extends BaseActivity implements OnLabelTouchedListener {

    public static int RADIUS = 32000;

    /**
     * Holds every RxJava subscription opened by startVirtualEye so stopVirtualEye can drop them
     * together. Once unsubscribed, a SubscriptionList unsubscribes anything added to it later, so
     * startVirtualEye replaces it with a new list instead of reusing it.
     */
    private SubscriptionList mSubscriptions = new SubscriptionList();

    private VECameraView mCameraView;
    private RJRenderer mRenderer = null;

    private OrientationEventListener mOrientationEventListener;
    private VEAbstractOrientationProvider mOrientationProvider;
    private VEMarkerController mMarkerController = null;

    /**
     * Cancelled in onDestroy and passed to the loading checker in checkData, so error checking
     * started for this activity can stop when the activity is destroyed.
     */
    private CancelIndicator mOnDestroyIndicator = new CancelIndicator();

    /**
     * Set from the route rating in checkRouteRating. While true, the GPS stream in startVirtualEye
     * skips computing navigation arrows.
     */
    private boolean hideArrows;

    /**
     * NaN means no marker calculation is running. Any other value is the azimuth, in radians, of
     * the request that is still running, and updateModels uses it as a busy flag so requests don't
     * overlap.
     */
    private double mCalculatingViewModelsAzimuth = Double.NaN;
    /**
     * Cancel token of the latest marker request. It is cancelled when a newer request starts, so
     * an older result can't replace newer markers.
     */
    private CancelIndicator mCalculatingViewModelsCancel = null;

    private Dialog mFilterDialog;
    private View mCameraFlash;

    /**
     * Created when the activity is constructed, so its callbacks, including the repeating
     * errorCheck, run on the main thread where they may touch views.
     */
    private Handler mHandler = new Handler();

    private View mErrorView;
    private TextView mErrorMessage;
    /**
     * Time in milliseconds of the last compass calibration launch. Starting at 0 lets the first
     * calibration happen at once, and checkErrors then waits two minutes between launches.
     */
    private long mCompassCalibrateTime = 0;

    private View mLoadingSpinnerWrapper;

    static {
        // Lets AppCompat load vector drawables from resources on older platform versions. It runs
        // once per process, before any layout of this activity is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Builds an intent that pins the user position to a fixed coordinate. onCreate reads both
     * extras and passes them to the marker controller instead of using GPS.
     */
    public static Intent createIntentForStaticLocation(Context context, VRCoordinate location) {
        Intent intent = new Intent(context, VEMainActivity.class);
        intent.putExtra("static_latitude", location.getLatitude());
        intent.putExtra("static_longitude", location.getLongitude());
        return intent;
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, VEMainActivity.class);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ve_main);
        mLoadingSpinnerWrapper = findViewById(R.id.loading_wrapper);

        // The logo in the loading overlay is hidden on screens shorter than 330 dp, so the spinner
        // and text still fit. onConfigurationChanged applies the same rule after a rotation.
        if(mLoadingSpinnerWrapper.getVisibility()==View.VISIBLE){
            if (ScreenUtils.getScreenHeightInDip(VRApplication.getAppContext())<330) {
                findViewById(R.id.skylinelogo).setVisibility(View.GONE);
            }else
                findViewById(R.id.skylinelogo).setVisibility(View.VISIBLE);
        }

        mCameraView = (VECameraView) this.findViewById(R.id.camera);
        // The camera view is initialised here but only started in startVirtualEye, after the
        // feature and permission checks have passed.
        mCameraView.init();

        mCameraFlash = this.findViewById(R.id.cameraFlash);

        mMarkerController = new VEMarkerController(this);

        if (DebugSettings.getInstance().getVEShowCrossHair()) {
            this.findViewById(R.id.crosshair_horizontal).setVisibility(View.VISIBLE);
            this.findViewById(R.id.crosshair_vertical).setVisibility(View.VISIBLE);
        }

        // Optional debug overrides passed in the intent. Their fields are logged, and a non-empty
        // latitude and longitude pin the user position. Parsing is done with Double.parseDouble,
        // so non-numeric text throws here.
        VEDebugValues debugValues = (VEDebugValues) this.getIntent().getSerializableExtra("VEDebugValues");
        if (debugValues != null) {
            Log.i("VEDebugValues_Model", debugValues.getLatitude()+"");
            Log.i("VEDebugValues_Model", debugValues.getLongitude()+"");
            Log.i("VEDebugValues_Model", debugValues.getAzimuth()+"");
            Log.i("VEDebugValues_Model", debugValues.getVerticalFoV()+"");
            Log.i("VEDebugValues_Model", debugValues.getHorizontalFoV()+"");
            Log.i("VEDebugValues_Model", debugValues.getVersion()+"");

            if (!debugValues.getLatitude().isEmpty()  && !debugValues.getLongitude().isEmpty()) {
                final VRCoordinate forcePos = new VRLatLonCoordinate(Double.parseDouble(debugValues.getLatitude()), Double.parseDouble(debugValues.getLongitude()));
                mMarkerController.enforceUserPos(forcePos);
            }
        }

        // A static location from createIntentForStaticLocation is applied after the debug values,
        // so it wins when both are present. A missing longitude extra defaults to 0.0.
        if (this.getIntent().hasExtra("static_latitude")) {
            final VRCoordinate forcePos = new VRLatLonCoordinate(this.getIntent().getDoubleExtra("static_latitude", 0.0), this.getIntent().getDoubleExtra("static_longitude", 0.0));
            mMarkerController.enforceUserPos(forcePos);
        }

        // The window background is made transparent so the camera preview and the GL surface
        // stacked in the layout show through.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        initButtons();

        // Create new VEOrientationProvider

        if (!UserSettings.getInstance().isSkylineGyroOrientationEnabled()) {
            mOrientationProvider = new VECompassOnlyOrientationProvider((SensorManager) getSystemService(Context.SENSOR_SERVICE));
        } else {
            mOrientationProvider = new VEOrientationProvider((SensorManager) getSystemService(Context.SENSOR_SERVICE));
        }

        if (DebugSettings.getInstance().getVEShowCompass()) {
            this.findViewById(R.id.compass_view_wrapper).setVisibility(View.VISIBLE);
            ((VECompassView) findViewById(R.id.compass_view)).setOrientationProvider(mOrientationProvider);
        }

        mErrorView = this.findViewById(R.id.errorView);
        mErrorMessage = (TextView) this.findViewById(R.id.errormessage);

        VERJSurfaceView surfaceView = (VERJSurfaceView) this.findViewById(R.id.rj_view);

        if (surfaceView != null) {
            // Sets Rajawali's global world axes before the renderer is built, so every object the
            // renderer creates uses them. The vectors are cloned so the shared library constants
            // aren't passed in directly.
            WorldParameters.setWorldAxes(Vector3.X.clone(), Vector3.Z.clone(), Vector3.NEG_Y.clone());
            mRenderer = new RJRenderer(this, surfaceView, mOrientationProvider, mCameraView, mMarkerController);
            surfaceView.init(mCameraView, this);
            // The GL surface is transparent and set as a media overlay, so it draws above the
            // camera preview while leaving the rest of the screen showing the camera.
            surfaceView.setTransparent(true);
            surfaceView.setSurfaceRenderer(mRenderer);

            // The renderer handles touches on the surface. It is constructed with this activity,
            // which implements OnLabelTouchedListener and receives onLabelNotTouched.
            surfaceView.setOnTouchListener(mRenderer);
            surfaceView.setZOrderMediaOverlay(true);
        }

        // The FPS debug views are always bound to the orientation and GL counters. The debug
        // setting only controls whether the views are shown and whether the counters are enabled.
        FPSView orientationView = (FPSView) this.findViewById(R.id.fps_orientation);
        orientationView.setCounter(mOrientationProvider.fpsCounter);

        FPSView glView = (FPSView) this.findViewById(R.id.fps_gl);
        glView.setCounter(mRenderer.fpsCounter);
        glView.color = 0x88FF0000;

        if (DebugSettings.getInstance().getVEFPSCounter()) {
            orientationView.setVisibility(View.VISIBLE);
            if (orientationView.counter != null) {
                orientationView.counter.enabled = true;
            }
            glView.setVisibility(View.VISIBLE);
            if (glView.counter != null) {
                glView.counter.enabled = true;
            }
        }

        // Starts an asynchronous lookup of the current route's rating. The result may arrive
        // before or after startVirtualEye and only switches the hideArrows flag.
        checkRouteRating();

        mOrientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) return;
                // The listener reports the device rotation in degrees, which is inverted before it
                // reaches the provider. For example, 90 is passed on as 270. Unknown orientations,
                // such as a device lying flat, are ignored.
                mOrientationProvider.setPreciseScreenRotation(360-orientation);
            }
        };

        // Records entry to the feature and what is being navigated, once per onCreate.
        analytics();
    }

    /**
     * Sorts the current navigation target for analytics. A route sends its server id. A user
     * marker point that belongs to a route counts as "wpt", a marker point without a route counts
     * as "poi", and a buddy counts as "buddy". Other types and a null target send nothing. Closed
     * sessions are sent afterwards in every case.
     */
    private void analytics(){
        VEAnalytics.getInstance().onEnteredSkyline();

        VRBaseObject currentNavigableObject = NavigatorController.getInstance().getCurrentNaviObject();
        if (currentNavigableObject != null){
            if (currentNavigableObject instanceof VRRoute){
                VEAnalytics.getInstance().onNavigating("route", ((VRRoute) currentNavigableObject).getServerId());
            } else if (currentNavigableObject instanceof VRUserMarkerPoint && currentNavigableObject.getRoute() != null){

                VEAnalytics.getInstance().onNavigating("wpt", null);

            } else if (currentNavigableObject instanceof VRUserMarkerPoint && currentNavigableObject.getRoute() == null){
                VEAnalytics.getInstance().onNavigating("poi", null);
            } else if (currentNavigableObject instanceof VRBuddy){
                VEAnalytics.getInstance().onNavigating("buddy", null);
            }
        }

        VEAnalytics.getInstance().sendClosedSessions();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the rotation listener while paused. startVirtualEye enables it again on the next
        // start.
        mOrientationEventListener.disable();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The feature checks run on every start, so returning from the subscription or permission
        // screens runs them again before anything is started.
        handleFeatureAvailability();

        // Start time of the session reported in onStop. It is taken before the checks finish, so
        // time spent in the dialogs is counted.
        mSessionDurationStart = System.currentTimeMillis();
    }

    /**
     * Checks run in a fixed order: sensor support first, then the subscription, then permissions.
     * An unsupported device sees only the dialog listing missing sensors. A missing subscription
     * shows the purchase dialog, which restarts this activity with the same intent on success and
     * finishes it on refusal.
     */
    private void handleFeatureAvailability(){
        if (!VECompatibilityCheck.isVirtualEyeSupported(this)) {
            showNoSkylineDialog(VEMainActivity.this);
        } else if (!FeatureNeedsSubscriptionDialog.showPremiumIconBlocking(FeatureNeedsSubscriptionDialog.FEATURE_SKYLINE, false)) {
            FeatureNeedsSubscriptionDialog.showOrRun(VEMainActivity.this, FeatureNeedsSubscriptionDialog.FEATURE_SKYLINE, new Runnable() {
                @Override
                public void run() {
                    Intent newIntent = getIntent();
                    finish();
                    startActivity(newIntent);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, false, false, null);
        } else {
            handleSystemPermissions();
        }
    }

    /**
     * The permission state is captured before the dialog runs. If either permission was missing at
     * entry, the activity restarts itself with the same intent once the permission and GPS dialogs
     * succeed, instead of starting the view in place. If both were already granted,
     * startVirtualEye runs directly. Refusing a permission finishes the activity.
     */
    private void handleSystemPermissions() {
        final boolean missingPermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        FeatureNeedsPermissionDialog.showOrRun(
                VEMainActivity.this,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA
                },
                new Runnable() {
                    @Override
                    public void run() {
                        FeatureNeedsGPSDialog.showDialogForGPSForeground(VEMainActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                if (missingPermissions) {
                                    Intent newIntent = getIntent();
                                    finish();
                                    startActivity(newIntent);
                                } else {
                                    startVirtualEye();
                                }
                            }
                        });
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        // Close activity if missing permission.
                        finish();
                    }
                },
                1,
                false
        );
    }

    /**
     * Start time in milliseconds, or -1 when no session is open. onStop reports the elapsed time
     * once and resets it, so repeated stops don't report twice.
     */
    private long mSessionDurationStart = -1;

    @Override
    public void onStop() {
        super.onStop();
        // Sensors, camera, renderer, streams and the error loop stop on every stop. They restart
        // only through handleFeatureAvailability in onStart.
        stopVirtualEye();

        if (mSessionDurationStart > 0) {
            long sessionDuration = System.currentTimeMillis() - mSessionDurationStart;
            mSessionDurationStart = -1;
            VEAnalytics.getInstance().onSessionDuration(sessionDuration);
        }
    }

    /**
     * Shows a dialog that can't be dismissed and lists each sensor the device lacks, one per line
     * after a "- " prefix. Its only button finishes the activity and re-enables rotation. The
     * illustration is hidden in landscape.
     */
    private void showNoSkylineDialog(final Context context) {
        int currentOrientation = context.getResources().getConfiguration().orientation;
        View view = ((Activity)context).getLayoutInflater().inflate(R.layout.welcome_slide_notcompatibleskyline, null);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .customView(view, false)
                .cancelable(false);

        final MaterialDialog dialog = builder.build();

        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            view.findViewById(R.id.welcome_skyline_image).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.welcome_skyline_image).setVisibility(View.VISIBLE);
        }

        ((TextView)(view.findViewById(R.id.hideSkylineButton))).setText(getString(R.string.dialog_button_close));
        List<String> listOfMissingSensors = VECompatibilityCheck.getListOfMissingSensors(context);
        StringBuilder mDescription = new StringBuilder();
        mDescription.append(context.getResources().getString(R.string.virtualeye_onboarding_notcompatible_description));
        mDescription.append(System.getProperty("line.separator"));
        for (String sensor : listOfMissingSensors) {
            mDescription.append("- ").append(sensor).append(System.getProperty("line.separator"));
        }
        ((TextView)(view.findViewById(R.id.desc_onboarding))).setText(mDescription);

        view.findViewById(R.id.hideSkylineButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                dialog.dismiss();

                MiscUtils.enableRotation((Activity)context);
            }
        });

        dialog.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The filter dialog is placed from the filter button's on-screen position, which changes
        // on rotation, so an open dialog is cancelled rather than left in the wrong place.
        if (mFilterDialog != null && mFilterDialog.isShowing()) {
            mFilterDialog.cancel();
        }

        super.onConfigurationChanged(newConfig);

        updateFilterButtons(newConfig);

        // The drawer is told about the new orientation so it can lay itself out again. It may be
        // null when no target has been emitted yet.
        if (mDrawer != null) mDrawer.setScreenOrientation(newConfig.orientation);

        if (mLoadingSpinnerWrapper.getVisibility() == View.VISIBLE) {
            if (newConfig.screenHeightDp < 330) {
                findViewById(R.id.skylinelogo).setVisibility(View.GONE);
            } else {
                findViewById(R.id.skylinelogo).setVisibility(View.VISIBLE);
            }
        }

        if (mFilterActionButton != null) {
            // The filter button is built in code, so it is reset after a configuration change.
            mFilterActionButton.reset();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the indicator given to the loading checker, so its error checks stop with the
        // activity.
        mOnDestroyIndicator.cancel();
    }

    /**
     * Every step is null-guarded and can run more than once. Removing the errorCheck callback ends
     * the one-second error loop started by startVirtualEye.
     */
    public void stopVirtualEye() {
        if (mOrientationProvider != null) mOrientationProvider.stop();
        if (mSubscriptions != null) mSubscriptions.unsubscribe();
        if (mCameraView != null) mCameraView.stop();
        if (mMarkerController != null) mMarkerController.stop();
        if (mRenderer != null) mRenderer.stop();
        if (mOrientationEventListener != null) mOrientationEventListener.disable();
        if (mHandler != null) mHandler.removeCallbacks(errorCheck);
    }

    /**
     * Called only after the feature, permission and GPS dialogs have passed. It replaces the
     * subscription list, because an unsubscribed list can't be reused, then connects the
     * orientation, loading, marker, drawer and GPS streams. After that it starts the renderer and
     * camera, enables the rotation listener and schedules the first error check one second later.
     */
    public void startVirtualEye() {
        if (mSubscriptions != null) mSubscriptions.unsubscribe();
        mSubscriptions = new SubscriptionList();

        if (mOrientationProvider != null) {
            mOrientationProvider.start();
            // Orientation events are sampled every 300 ms, with extra events dropped, and handled
            // on a computation thread. Marker layout is recomputed at most about three times a
            // second, away from the UI thread.
            Subscription subscription = mOrientationProvider.getObservable()
                    .onBackpressureDrop()
                    .sample(300, TimeUnit.MILLISECONDS)
                    .observeOn(Schedulers.computation())
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            double azim = VRMath.cap_to_0_to_2pi(mOrientationProvider.getTrueNorthAzimuth());

                            updateModels(azim);
                        }
                    });
            mSubscriptions.add(subscription);
        }

        // The first start shows the loading overlay and hides the buttons. checkData runs the
        // error checks, with a 15 second timeout, before the marker controller starts loading.
        // Later starts skip the overlay and start the controller directly.
        if (mMarkerController != null) {
            //Start load data and check
            if (!mMarkerController.hasLoaded()) {
                mLoadingSpinnerWrapper.setVisibility(View.VISIBLE);
                toggleButtons(true);
                Subscription loadSubscription = checkData().timeout(15, TimeUnit.SECONDS)
                        .flatMap(new Func1<List<String>, Observable<Boolean>>() {
                            @Override
                            public Observable<Boolean> call(final List<String> errors) {
                                return mMarkerController.start()
                                        .map(new Func1<Boolean, Boolean>() {
                                            @Override
                                            public Boolean call(Boolean s) {
                                                // The mapped value is true when there are no errors,
                                                // or when the only problems reported are height or
                                                // label data. GPS or unknown errors give false.
                                                // onNext ignores the value, so it doesn't affect the
                                                // UI.
                                                boolean hasErrors = true;
                                                if (errors != null && errors.isEmpty()) {
                                                    hasErrors = false;
                                                } else if (errors != null && (errors.contains("height") || errors.contains("labels"))) {
                                                    hasErrors = false;
                                                } else {
                                                    hasErrors = true;
                                                }
                                                return !hasErrors;
                                            }
                                        });
                            }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {
                    // The loading overlay is hidden and the buttons shown on completion and on
                    // error alike, including a timeout, so the user never stays on the loading
                    // screen.
                    @Override
                    public void onCompleted() {
                        hideLoadingSpinner();
                        toggleButtons(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideLoadingSpinner();
                        toggleButtons(false);
                    }

                    @Override
                    public void onNext(Boolean hasData) {
                    }
                });
                mSubscriptions.add(loadSubscription);
            } else {
                mLoadingSpinnerWrapper.setVisibility(View.GONE);
                toggleButtons(false);
                mMarkerController.start();
            }

            // Marker data changes are debounced by 200 ms. Setting the renderer's models azimuth
            // to NaN makes the arc check in the next updateModels fail, which forces the markers
            // to be calculated again.
            mSubscriptions.add(mMarkerController.getUpdatedObservable()
                    .debounce(200, TimeUnit.MILLISECONDS)
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            mRenderer.setCurrentViewModelsAzimuth(Double.NaN);
                        }
                    }));

            // The controller emits the selected target for the drawer. null closes and forgets the
            // drawer, so the next target builds a new drawer of the matching type.
            mSubscriptions.add(mMarkerController.getDrawerObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<VRBaseObject>() {
                                   @Override
                                   public void call(VRBaseObject mvo) {
                                       if (mvo != null) {
                                           updateDrawer(mvo);
                                       } else {
                                           if (mDrawer != null) {
                                               mDrawer.dismiss();
                                           }
                                           mDrawer = null;
                                       }
                                   }
                               }
                    ));
        }

        // The most recent GPS fix is emitted first and then merged with live updates requested at
        // 1000, so arrows can be computed before a new fix arrives. Fixes that are null, invalid
        // or not accurate enough are filtered out before any work is done.
        mSubscriptions.add(
                Observable.just(
                        VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1)
                )
                        .mergeWith(VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getGpsLocationObservable(new LocationProviderRequest(1000)))
                        .filter(new Func1<VRGPSPosition, Boolean>() {
                            @Override
                            public Boolean call(final VRGPSPosition pos) {
                                return pos != null && pos.isValid() && pos.isAccurateForVirtualEye(false);
                            }
                        })
                        .observeOn(Schedulers.computation())
                        .subscribe(new Action1<VRGPSPosition>() {
                            @Override
                            public void call(final VRGPSPosition currentPos) {
                                final NavigatorController controller =
                                        NavigatorController.getInstance();
                                final VRBaseObject currentObject =
                                        controller.getCurrentNaviObject();
                                INavigator<INavigableWaypoints<VRBaseObject>, VRBaseObject> navigator = controller.getCurrentNavigator();

                                // Arrows are computed only while a navigator is active and has a
                                // target object. Otherwise the renderer keeps whatever arrows it
                                // already has.
                                final boolean isNavigating = (controller.isNavigating() &&
                                        currentObject != null &&
                                        navigator != null);

                                if (isNavigating) {

                                    if (hideArrows) return;

                                    final VRRoute route = currentObject instanceof VRRoute ? (VRRoute) currentObject : null;

                                    ArrayList<Arrow.ArrowData> arrows = null;
                                    // Route navigation builds arrows along the route from the
                                    // navigator's target index, with negative indexes clamped to
                                    // 0. Any other target, or a route without a route navigator,
                                    // gets arrows pointing straight from the current position to
                                    // the object's coordinate.
                                    if (route != null && (Object) navigator instanceof VRRouteNavigator) {
                                        final int routeIndex = ((VRRouteNavigator) (Object) navigator).getTargetIndex();
                                        arrows =
                                                VEArrowNavigation.calculateArrowsForRoute(currentPos.getCoordinate(),
                                                        Math.max(routeIndex, 0), route);
                                    } else {

                                        arrows =
                                                VEArrowNavigation.calculateArrowsForTarget(currentPos.getCoordinate(),
                                                        currentObject.getCoordinate());

                                    }

                                    if (arrows != null) {
                                        mRenderer.updateArrows(arrows);
                                    }
                                }
                            }
                        }));

        final VELoadingChecker loadingChecker = new VELoadingChecker();
        // Progress messages from a second loading checker are written into the loading text only
        // while the first load is still showing its overlay. They stop after 15 seconds, and
        // errors are swallowed.
        if (mLoadingSpinnerWrapper.getVisibility()==View.VISIBLE && !mMarkerController.hasLoaded())
            mSubscriptions.add(loadingChecker.LoadingMessages().timeout(15, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(String message) {
                    ((TextView) findViewById(R.id.loading_text)).setText(message);
                }
            }));


        if (mRenderer != null) {
            // The renderer is reset before each start, so state from the previous session doesn't
            // carry over.
            mRenderer.reset();
            mRenderer.start();
        }

        if (mCameraView != null) {
            // A camera start failure is only logged, so the orientation listener and the error
            // loop still start. The error loop then covers what the user sees.
            try {
                mCameraView.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }

        mHandler.postDelayed(errorCheck, 1000);
    }

    /**
     * Decides whether the markers on screen still cover the current heading and, if not, asks the
     * controller for markers in the visible arc plus 10 degrees on each side. Runs on the
     * computation thread from the orientation stream. Returns early while the renderer has no
     * field of view yet or while a request is still running.
     */
    private void updateModels(final double azim) {
        final Float fov = mRenderer.getScaledFov();
        if (fov == null) return;


        final double overprovisioning = Math.toRadians(10); // overprovisioning in each direction
        if (!Double.isNaN(mCalculatingViewModelsAzimuth)) return;

        double h = mRenderer.getViewportHeight();
        double w = mRenderer.getViewportWidth();
        // The renderer's field of view is vertical, in degrees, so the horizontal one is scaled by
        // the aspect ratio. For example, 40° on a 1920x1080 viewport gives 40 × 1920 / 1080 ≈
        // 71.1°.
        double horizontalFovDegrees = fov * (w / h);
        double horizontalFov = Math.toRadians(horizontalFovDegrees);

        Double azimuth = mRenderer.getCurrentViewModelsAzimuth();
        // The markers are kept while the heading stays within 10° of the azimuth they were built
        // for, the arc starting 10° before it with length 20°. A NaN azimuth, which means no
        // models yet or data changed, always triggers a new calculation.
        if(!(!Double.isNaN(azimuth) && VRMath.isInArc(azim, VRMath.cap_to_0_to_2pi(azimuth - overprovisioning), overprovisioning * 2))) {
            //update if not in arc

            //center horizontally
            double verticalFov = Math.toRadians(fov);
            double viewportHeightPx = mRenderer.getViewportHeight();
            // Pixels per radian come from the vertical span. With 40° (0.698 rad) over 1080 px
            // that is about 1547 px per radian, which the controller uses to place the markers.
            double pixelPerRadian = viewportHeightPx / verticalFov;

            // center at azim + 0.0
            // note, its possible to not start over north, start a bit a head, at x pixels
            double offsetInPixels = 0.0;
            double offsetInRadians = offsetInPixels / pixelPerRadian;


            // The request arc starts half the horizontal field of view plus 10° before the heading
            // and spans the field of view plus 20°. With the 71.1° example and a heading of 0 it
            // starts at about 314.4° and covers about 91.1°.
            double startAngle = VRMath.cap_to_0_to_2pi(azim - (horizontalFov / 2.0) - overprovisioning - offsetInRadians);
            double arcRadians = horizontalFov + (overprovisioning * 2) + offsetInRadians;

            VRCoordinate userPos = mMarkerController.getUserPos();
            // Without a user position there is nothing to place. The return happens before the
            // busy flag is set, so the next sample tries again.
            if (userPos == null) return;

            // Marks a calculation as running. The flag is cleared in the result callback, so
            // orientation samples arriving meanwhile are ignored instead of queued.
            mCalculatingViewModelsAzimuth = azim;

            final CancelIndicator cancel = new CancelIndicator();
            if (mCalculatingViewModelsCancel != null) {
                mCalculatingViewModelsCancel.cancel();
            }
            mCalculatingViewModelsCancel = cancel;

            mMarkerController.getViewModels(azim, startAngle, arcRadians, pixelPerRadian, cancel)

                    .subscribe(new Action1<Pair<Double, Collection<VEBaseMarkerViewModel>>>() {

                        @Override
                        public void call(Pair<Double, Collection<VEBaseMarkerViewModel>> result) {
                            // A result is applied only if it wasn't superseded and the current
                            // heading is still within 5° of the azimuth it was computed for. The
                            // arc starts 5° before it and is 10° long. Otherwise the stale result
                            // is dropped, and the busy flag is cleared in both cases.
                            if (result != null &&
                                    !cancel.isCancelled() &&
                                    VRMath.isInArc(VRMath.cap_to_0_to_2pi(mOrientationProvider.getTrueNorthAzimuth()), VRMath.cap_to_0_to_2pi(result.first - (overprovisioning / 2)), overprovisioning)) {
                                mRenderer.setCurrentViewModelsAzimuth(result.first);
                                mRenderer.setModels(new ArrayList<VEBaseMarkerViewModel>(result.second));
                            }

                            mCalculatingViewModelsAzimuth = Double.NaN;
                        }

                    });

        }
    }

    /**
     * The drawer type is chosen when the first target arrives: a waypoint drawer for points that
     * belong to a route, otherwise the default drawer. It is kept until a null target clears it.
     * Nothing happens once the activity is finishing.
     */
    private void updateDrawer(VRBaseObject mvo) {
        if (this.isFinishing()) return;

        if (mDrawer == null) {
            RelativeLayout drawerFrame = (RelativeLayout) this.findViewById(R.id.waypoint_drawer);
            if (drawerFrame != null) drawerFrame.removeAllViews();
            if (mvo.getRoute() != null) {
                mDrawer = new VEWaypointDrawer(this, drawerFrame);
            } else {
                mDrawer = new VEDrawerDefault(this, drawerFrame);
            }
            mDrawer.init(mvo);
        }

        if (mDrawer != null && mDrawer.isVisible()) {
            // The third argument is true for the default drawer on every update. For the waypoint
            // drawer it is true only when a previous target exists and compares different from the
            // new one, so it reacts to target switches.
            mDrawer.update(
                    mMarkerController.getUserPos(),
                    mvo,
                    mDrawer instanceof VEWaypointDrawer ? oldTarget != null && oldTarget.compareTo(mvo) != 0 : true
            );
        }

        // Remembers the last target so the next update can tell whether the waypoint target
        // changed.
        oldTarget = mvo;
    }

    private VEDrawer mDrawer;
    private VRBaseObject oldTarget;

    /**
     * Runs the loading checker once and caches its list of error keys, so the message subscription
     * here and the caller's chain in startVirtualEye share one run. A pinned user position is
     * given to the checker so GPS isn't required.
     */
    private Observable<List<String>> checkData() {
        VELoadingChecker loadingChecker = new VELoadingChecker();

        if (mMarkerController.getEnforcedUserPos() != null) {
            loadingChecker.enforcePosition(mMarkerController.getEnforcedUserPos());
        }

        Observable<List<String>> obs = loadingChecker.checkforErrors(this.mOnDestroyIndicator).cache();
        // On the main thread, a failed check is turned into null and handled as an unknown error.
        // An empty list writes no message. A list containing "gps" shows the missing-GPS text.
        // "height" or "labels" show a download or no-network message depending on connectivity,
        // and anything else shows the generic error text.
        obs.observeOn(AndroidSchedulers.mainThread()).onErrorReturn(new Func1<Throwable, List<String>>() {
            @Override
            public List<String> call(Throwable throwable) {
                return null;
            }
        }).subscribe(new Action1<List<String>>() {
            @Override
            @SuppressLint("SetTextI18n")
            public void call(List<String> errors) {
                if (VEMainActivity.this.isFinishing()) return;
                if (errors == null || !errors.isEmpty()) {
                    if (errors != null && errors.contains("gps")) {
                        mErrorMessage.setText(VRApplication.getAppContext().getString(R.string.virtualeye_errors_no_gps_found_message));
                    } else if (errors != null && (errors.contains("height") || errors.contains("labels"))) {
                        if (MiscUtils.isNetworkConnected()) {
                            mErrorMessage.setText(VRApplication.getAppContext().getString(R.string.virtualeye_unable_to_download_error_title) + '\n' +
                                    VRApplication.getAppContext().getString(R.string.virtualeye_unable_to_download_error_description));
                        } else {
                            mErrorMessage.setText(VRApplication.getAppContext().getString(R.string.virtualeye_no_network_connectivity_error_title) + '\n' +
                                    VRApplication.getAppContext().getString(R.string.virtualeye_no_network_connectivity_error_description));
                        }

                    } else {
                        mErrorMessage.setText(getString(R.string.errorcontent_unknownError));
                    }
                }
            }
        });
        return obs;
    }

    /**
     * Runs once a second through errorCheck and posts itself again at the end. The early returns
     * for a finishing activity end the loop. Errors are checked in order: GPS fix, then label
     * data, then compass accuracy. The error view is shown only when the loading overlay is gone,
     * so errors never cover the loading screen.
     */
    private void checkErrors() {
        if (this.isFinishing()) return;

        VRGPSPosition gpsPos = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1);
        // Accuracy is judged with the controller's flag for network labels, so the accepted fix
        // quality can differ once labels have been received.
        if (gpsPos == null || !gpsPos.isValid() ||
                !gpsPos.isAccurateForVirtualEye(mMarkerController.hasSeenNetworkLabels())) {
            mErrorMessage.setText(getString(R.string.virtualeye_errors_no_gps_found_message));
            if (mLoadingSpinnerWrapper.getVisibility()==View.GONE)
                mErrorView.setVisibility(View.VISIBLE);
            else
                mErrorView.setVisibility(View.GONE);
        } else {
            // The fix is fine but no network labels have arrived after loading began. The message
            // defaults to the no-network text and switches to the no-data text when a connection
            // exists.
            if (!mMarkerController.hasSeenNetworkLabels() && mMarkerController.loadingStarted()) {
                String errorMessage = getString(R.string.virtualeye_no_network_connectivity_error_title) + '\n' +
                        getString(R.string.virtualeye_no_network_connectivity_error_description);

                if (MiscUtils.isNetworkConnected()) {
                    errorMessage = getString(R.string.virtualeye_no_skyline_data_error_title) + '\n' +
                            getString(R.string.virtualeye_no_skyline_data_error_description);
                }

                mErrorMessage.setText(errorMessage);

                if (mLoadingSpinnerWrapper.getVisibility()==View.GONE)
                    mErrorView.setVisibility(View.VISIBLE);
                else
                    mErrorView.setVisibility(View.GONE);
            } else {
                // A low or unreasonable compass triggers calibration at most once every two
                // minutes (2 × 60 × 1000 = 120000 ms), and only when the loading overlay is gone.
                // Rotation is locked while the calibration screen runs and unlocked in its result
                // handler.
                if ((mOrientationProvider.isAccuracyLow() || mOrientationProvider.isCompassUnreasonable()) && (System.currentTimeMillis() - mCompassCalibrateTime) > 2 * 60 * 1000) {
                    if (mLoadingSpinnerWrapper.getVisibility()==View.GONE) {
                        if (this.isFinishing()) return;
                        mCompassCalibrateTime = System.currentTimeMillis();
                        Intent intent = CompassCalibrateActivity.createIntent(this);
                        MiscUtils.disableRotation(this);
                        this.startActivityForResult(intent, new VRActivityResultHandler() {
                            @Override
                            public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                                MiscUtils.enableRotation(VEMainActivity.this);
                                return true;
                            }
                        });
                    }
                } else if (mErrorView.getVisibility() == View.VISIBLE) {
                    // The problem is resolved while the error view is still showing, so it is
                    // hidden on the first one-second tick that sees network labels, or after 10
                    // seconds at the latest.
                    new CountDownTimer(10000, 1000) {

                        @Override
                        public void onTick(long l) {
                            if (mMarkerController.hasSeenNetworkLabels()) {
                                mErrorView.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onFinish() {
                            mErrorView.setVisibility(View.GONE);
                        }
                    }.start();
                }
            }
        }

        mHandler.postDelayed(errorCheck, 1000);
    }

    /**
     * Runs checkErrors through mHandler. It is posted from startVirtualEye and by checkErrors
     * itself, and removed in stopVirtualEye.
     */
    final Runnable errorCheck = new Runnable() {
        @Override
        public void run() {
            checkErrors();
        }
    };

    /**
     * The filter button is built in code. It is kept so onConfigurationChanged can reset it.
     */
    private VEUglySquareButton mFilterActionButton = null;

    /**
     * Plays a 50 ms white flash that fades from opaque to clear and locks rotation. The renderer
     * flag makes the GL side take the capture. The loading spinner is shown alone when the flash
     * starts.
     */
    private void takeScreenshot() {
        mCameraFlash.setVisibility(View.VISIBLE);
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(50);

        MiscUtils.disableRotation(this);

        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                showOnlyLoadingSpinner();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mCameraFlash.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mCameraFlash.startAnimation(alpha);

        mRenderer.setScreenshot(true);
    }

    /**
     * Connects the screenshot, exit and filter controls. The two exit controls open MainActivity
     * instead of only finishing this activity. The screenshot button also reports the photo and
     * the user position to analytics.
     */
    private void initButtons() {
        FloatingActionButton screenshotButton = (FloatingActionButton) this.findViewById(R.id.button_screenshot);
        if (screenshotButton != null) {
            screenshotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takeScreenshot();
                    VEAnalytics.getInstance().onPhotoTaken();
                    VEAnalytics.getInstance().addLocation(mMarkerController.getUserPos(), "userTookPhotoInSkyline");
                }
            });
        }

        final FloatingActionButton exitButton = (FloatingActionButton) this.findViewById(R.id.button_exit);
        if (exitButton != null){
            exitButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.accentBlue)));
            exitButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    final Intent mainActivityIntent = MainActivity.createIntent(VEMainActivity.this);
                    startActivity(mainActivityIntent);
                }
            });
        }
        final ImageView exitButtonSmall = (ImageView) this.findViewById(R.id.overlay_button_exit);
        if (exitButtonSmall != null){
            exitButtonSmall.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    final Intent mainActivityIntent = MainActivity.createIntent(VEMainActivity.this);
                    startActivity(mainActivityIntent);
                }
            });
        }

        // Builds the filter dialog each time it opens. Label rows and their checked states come
        // from the marker controller in a fixed order: peaks, POIs, places, water, buddies. The
        // buddy row is removed when no buddy positions are being requested.
        View.OnClickListener filterClickListener = new View.OnClickListener (){
            @Override
            public void onClick(final View v) {
                final ArrayList<String> menuEntries = new ArrayList<String>();
                menuEntries.add(getString(R.string.virtualeye_filter_menu_peaks_label));
                menuEntries.add(getString(R.string.virtualeye_filter_menu_poi_label));
                menuEntries.add(getString(R.string.virtualeye_filter_menu_places_label));
                menuEntries.add(getString(R.string.virtualeye_filter_menu_water_label));
                menuEntries.add(getString(R.string.virtualeye_filter_menu_buddy_beacon_label));

                final ArrayList<Boolean> checkedArray = new ArrayList<Boolean>();
                checkedArray.add(mMarkerController.getLoadLabelType(1));
                checkedArray.add(mMarkerController.getLoadPOIs());
                checkedArray.add(mMarkerController.getLoadLabelType(2));
                checkedArray.add(mMarkerController.getLoadLabelType(3));
                checkedArray.add(mMarkerController.getLoadBuddys());

                final FilterListAdapter mAdapter = new FilterListAdapter(getBaseContext(), menuEntries);
                mAdapter.setCheckedItems(checkedArray);

                if (!BuddyManager.getInstance().isPeriodicRequestingBuddyPositions() && !BuddyManager.getInstance().isBuddyLocateNowRequested()){
                    menuEntries.remove(4);
                    checkedArray.remove(4);
                    mAdapter.notifyDataSetChanged();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(VEMainActivity.this);
                View view = getLayoutInflater().inflate(R.layout.dialog_ve_filter, null);
                builder.setView(view);

                final ListView lv = (ListView)view.findViewById(R.id.listview);
                if (lv != null) {
                    lv.setAdapter(mAdapter);

                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // label type: 1 peaks, 2 places, 3 water
                                int wmsType;
                                if (position == 0) {
                                    wmsType = 1;
                                } else if (position == 2) {
                                    wmsType = 2;
                                } else if (position == 3) {
                                    wmsType = 3;
                                } else {
                                    wmsType = 0;
                                }

                                if (wmsType != 0) {
                                    mMarkerController.setLoadLabelType(wmsType, !mAdapter.getFilterSelection(position));
                                    mAdapter.setSelection(view, position, !mAdapter.getFilterSelection(position));
                                    mMarkerController.reload();
                                } else {
                                    if (position == 1) {
                                        mMarkerController.setLoadPOIs(!mAdapter.getFilterSelection(position));
                                        mAdapter.setSelection(view, position, !mAdapter.getFilterSelection(position));
                                        mMarkerController.reload();
                                    } else if (position == 4) {
                                        mMarkerController.setLoadBuddys(!mAdapter.getFilterSelection(position));
                                        mAdapter.setSelection(view, position, !mAdapter.getFilterSelection(position));
                                        mMarkerController.reload();
                                    }
                                }
                            }
                        });
                    }
                }
                mFilterDialog = builder.create();
                mFilterDialog.setCanceledOnTouchOutside(true);
                mFilterDialog.show();

                // The dialog size is the larger of four 73 dp cells and a third of the smaller
                // screen side. With a density of 3 that is 876 px, and the other side is 16 dp (48
                // px) larger, 924 px, set as width while 876 becomes the height.
                int totalWidth = (int)Math.max(ScreenUtils.dpF(73) * 4.0f, ScreenUtils.getSmallestSize() / 3.0f);
                int requiredHeight = totalWidth + ScreenUtils.dp(16);
                int[] btnLocation = new int[2];
                v.getLocationOnScreen(btnLocation);

                Window dlgWindow = mFilterDialog.getWindow();
                WindowManager.LayoutParams lp = dlgWindow.getAttributes();
                lp.width = requiredHeight;
                lp.height = totalWidth;
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                // With top-left gravity the offsets are from the screen corner. The dialog's right
                // edge lines up with the button's right edge, and its bottom edge sits on the
                // button's top.
                lp.x = btnLocation[0] - (requiredHeight - v.getWidth());
                lp.y = btnLocation[1] - totalWidth;
                dlgWindow.setAttributes(lp);
                mFilterDialog.show();
            }
        };

        // The filter button is drawn with VEUglySquareButton in the portrait container. Its size,
        // padding and margin are given in dp and converted to pixels for the current density.
        VEUglySquareButton filterButton = new VEUglySquareButton(this, false);
        filterButton.mSize = ScreenUtils.dp(60);
        filterButton.setColor(0xE0FFFFFF);
        filterButton.mBorderColor = 0xFFC0C0C0;
        filterButton.setPosition(1);
        filterButton.mPadding = ScreenUtils.dp(10);
        filterButton.mBottomMargin = ScreenUtils.dp(6);
        filterButton.setGravity(4);

        VectorDrawableCompat filterDrawable =
                VectorDrawableCompat.create(getResources(), R.drawable.ic_skyline_filter, null);
        if (filterDrawable != null) {
            filterDrawable.setTint(0xFF696D67);
        }
        filterButton.setDrawable(filterDrawable);

        filterButton.setOnClickListener(filterClickListener);
        filterButton.setContainer((ViewGroup)this.findViewById(R.id.button_filter_portrait_container));
        filterButton.init();

        mFilterActionButton = filterButton;
        updateFilterButtons(null);
    }

    /**
     * Only routes with a server id are looked up. A missing route or a skyline rating below 4
     * keeps arrows on. A rating of 4 or more sets hideArrows and clears any arrows already drawn.
     * Lookup errors are ignored, so arrows stay enabled by default.
     */
    private void checkRouteRating(){
        VRBaseObject currentNavigableObject = NavigatorController.getInstance().getCurrentNaviObject();
        if (currentNavigableObject != null && currentNavigableObject instanceof VRRoute){
            if (((VRRoute) currentNavigableObject).getServerId() != null){
                final String routeId = ((VRRoute)currentNavigableObject).getServerId();
                RoutesService.getService().getRoute(routeId, CacheService.CacheMode.CACHE_THEN_NETWORK)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<RouteInfo>() {
                            @Override
                            public void call(RouteInfo routeInfo) {
                                if (routeInfo == null) {
                                    hideArrows = false;
                                } else if (routeInfo.getSkylineRating() < 4) {
                                    hideArrows = false;
                                } else {
                                    hideArrows = true;
                                    //Remove all arrows, if there were already any
                                    mRenderer.updateArrows(null);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                //Do nothing
                            }
                        });
            } else {
                Log.i("RoutesService", "Value is null");
            }
        }
    }

    /**
     * With true, a visible button bar is hidden. Otherwise a hidden bar fades in. startVirtualEye
     * passes true when loading begins and false once the overlay is hidden.
     */
    public void toggleButtons(boolean pShow){
        if (pShow && findViewById(R.id.buttonLayout).getVisibility() == View.VISIBLE) {
            findViewById(R.id.buttonLayout).setVisibility(View.GONE);
        } else if (findViewById(R.id.buttonLayout).getVisibility() == View.GONE) {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(VRApplication.getAppContext(), R.anim.fade_in);
            findViewById(R.id.buttonLayout).startAnimation(fadeInAnimation);
            findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts to the main thread, so it can be called from any thread, then fades the loading
     * overlay out and hides it.
     */
    public void hideLoadingSpinner(){
        Observable.just(null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        if (mLoadingSpinnerWrapper.getVisibility() == View.VISIBLE || mLoadingSpinnerWrapper.isShown() || mLoadingSpinnerWrapper!=null) {
                            Animation fadeOutAnimation = AnimationUtils.loadAnimation(VRApplication.getAppContext(), R.anim.fade_out);
                            mLoadingSpinnerWrapper.startAnimation(fadeOutAnimation);
                            mLoadingSpinnerWrapper.setVisibility(View.GONE);
                        }
                    }
                });

    }
    /**
     * Used during a screenshot: the overlay is shown with only the spinner, and the logo, text,
     * warning and small exit button are hidden.
     */
    public void showOnlyLoadingSpinner(){
        mLoadingSpinnerWrapper.setVisibility(View.VISIBLE);
        findViewById(R.id.skylinelogo).setVisibility(View.GONE);
        findViewById(R.id.loading_text).setVisibility(View.GONE);
        findViewById(R.id.warningtextView).setVisibility(View.GONE);
        findViewById(R.id.overlay_button_exit).setVisibility(View.GONE);
    }

    private void updateFilterButtons(Configuration newConfig) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)findViewById(R.id.waypoint_drawer).getLayoutParams();
        if ((newConfig == null || newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) && newConfig == null) {
            MiscUtils.isInLandScape(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            if (!mRenderer.getScreenshot()) {
                takeScreenshot();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The camera key release is consumed too, so the system doesn't act on it separately.
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }


    @Override
    public void onLabelNotTouched() {
        Observable.just(null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @SuppressLint("RestrictedApi")
                    @Override
                    public void call(Object o) {
                        if (mLoadingSpinnerWrapper.getVisibility() != View.VISIBLE) {
                            if (findViewById(R.id.buttonLayout).getVisibility() == View.VISIBLE) {
                                findViewById(R.id.buttonLayout).setVisibility(View.GONE);
                            } else {
                                findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // An IllegalStateException thrown by the default back handling is caught, and the activity
        // finishes directly instead.
        try {
            super.onBackPressed();
        } catch(IllegalStateException e) {
            finish();
        }
    }
}
