/*
 * Decides whether the device can run the virtual-eye features. The device needs gyroscope, compass
 * and accelerometer sensors, API level 15 or higher, a rear camera, GPS, and a GPU that isMaliGPU
 * does not flag. That GPU flag is read from AppSettings and is filled in by testGPUCompatibility,
 * which reads the renderer name through a test GLSurfaceView, so the test has to run before the
 * checks for the flag to count. isVirtualEyeSupported caches its first answer for the life of the
 * process. The message method lists the missing parts with localized names for display.
 */
package com.normetia.viewranger.virtualEye;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VECompatibilityCheck {
    /**
     * Null until first asked; later calls reuse it even if the stored GPU flag changes afterwards.
     */
    private static Boolean sSupportedCache;

    /**
     * @return true if VE features are supported and properly work on the device.
     */
    public static boolean isVirtualEyeSupported(Context context) {
        if (sSupportedCache == null)
            sSupportedCache = getVirtualEyeSupportedErrorMessage(context).equals("fine");
        return sSupportedCache;
    }

    public static String getVirtualEyeSupportedErrorMessage(Context context) {
        // All five must hold to return "fine"; the && chain stops at the first condition that
        // fails.
        if (checkSensors(context) &&
            checkAndroidVersion() >= 15 &&
            checkBackCameraAvailability(context) &&
            checkGPS(context) &&
            !isMaliGPU()) {
            return "fine";
        } else {
            // For example, a device without a gyroscope on API 28 yields "[<gyroscope
            // name>]\nAndroid sdk version : 28\n"; an empty list gives an empty string.
            List<String> missingSensors = getListOfMissingSensors(context);
            return missingSensors.size() > 0 ? "" + missingSensors + "\nAndroid sdk version : "
                    + checkAndroidVersion() + "\n" : "";
        }
    }

    public static List<String> getListOfMissingSensors(Context context) {
        List<String> sensorList = new ArrayList<String>();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensorList.clear();
        if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) == null) {
            sensorList.add(context.getString(R.string.virtualeye_compatibility_sensor_name_gyroscope));
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            // This entry is a fixed English word, unlike the others, which come from string
            // resources.
            sensorList.add("accelerometer");
        }
        if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
            sensorList.add(context.getString(R.string.virtualeye_compatibility_sensor_name_compass));
        }
        // These checks repeat the private helpers, so the list covers every condition above except
        // the API level.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            sensorList.add(context.getString(R.string.virtualeye_compatibility_sensor_name_gps));
        }
        if (!checkBackCameraAvailability(context)) {
            sensorList.add(context.getString(R.string.virtualeye_compatibility_sensor_name_rearcamera));
        }
        if (isMaliGPU()) {
            sensorList.add(context.getString(R.string.virtualeye_compatibility_sensor_name_compatible_gpu));
        }
        return sensorList;
    }

    private static boolean checkSensors(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null &&
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null &&
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    private static boolean checkGPS(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    private static int checkAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * FEATURE_CAMERA is the platform's flag for a camera facing away from the screen.
     */
    private static boolean checkBackCameraAvailability(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                ? true : false;
    }

    public static boolean isMaliGPU() {
        return AppSettings.getInstance().isMaliGPU();
    }

    public static void testGPUCompatibility(final Activity activity, GLSurfaceView testRendererView, final Runnable callback, boolean force) {
        // Once the checked flag is stored, the GL test is skipped unless force is set, and only
        // the callback runs.
        boolean wasChecked = AppSettings.getInstance().isMaliGPUChecked();
        if (force || !wasChecked) {
            testRendererView.setRenderer(new GLSurfaceView.Renderer() {

                @Override
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                    // Runs on the GL thread, where a GL context exists for querying the renderer;
                    // the result is handed back to the UI thread.
                    final String gpuName = gl.glGetString(GL10.GL_RENDERER);
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Matches the whole renderer name, ignoring case; any other renderer
                            // string, even a similar one, counts as not flagged.
                            boolean isMali = gpuName.equalsIgnoreCase("Mali-400 MP");
                            AppSettings.getInstance().setIsMaliGPU(isMali);
                            // Marked as checked only after the renderer has been read, so a
                            // surface that is never created leaves the test pending for the next
                            // call.
                            AppSettings.getInstance().setIsMaliGPUChecked(true);
                            if (callback != null) {
                                callback.run();
                            }
                        }
                    });
                }

                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height) {
                }

                @Override
                public void onDrawFrame(GL10 gl) {
                }
            });
            // Making the view visible lets its surface be created, which triggers
            // onSurfaceCreated.
            testRendererView.setVisibility(View.VISIBLE);
        } else if (callback != null) {
            // Posted to the UI thread so that the callback runs on the same thread in both
            // branches.
            activity.runOnUiThread(callback);
        }
    }
}
