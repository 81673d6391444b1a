/*
 * Base for sensor listeners that turn device sensors into an orientation quaternion and derived
 * compass azimuths. Subclasses fill sensorList, which start and stop register and unregister as a
 * whole. The orientation fields are read under syncToken, and listenerSubject is what
 * getObservable exposes. Readers work on a copy and apply the screen rotation, the precise screen
 * rotation or the local magnetic declination to it. Declination comes from the geomagnetic model
 * at the latest GPS fix, with the map centre as a fallback, and only a GPS-based value is cached.
 */
package com.normetia.viewranger.virtualEye.orientationProvider;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.virtualEye.main.opengl.FPSCounter;

import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

import rx.Observable;
import rx.subjects.PublishSubject;

public abstract class VEAbstractOrientationProvider implements SensorEventListener {

    /**
     * Emits a bare event to observers of getObservable; the timestamp lets subclasses throttle
     * emissions, and its initial -1 lets the first one through.
     */
    protected PublishSubject<Void> listenerSubject = PublishSubject.create();
    protected long listenerSubjectTimestamp = -1;

    /**
     * Lock for currentOrientationQuaternion and currentOrientationRotationMatrix, so a reader
     * holding it sees both written together.
     */
    protected final Object syncToken = new Object();

    protected SensorManager sensorManager;
    protected List<Sensor> sensorList = new ArrayList<>();

    public FPSCounter fpsCounter = new FPSCounter("orientation");

    protected final Matrix4 currentOrientationRotationMatrix;
    protected final Quaternion currentOrientationQuaternion;
    protected final Quaternion screenOrientationQuaternion;
    protected final Quaternion preciseScreenRotationQuaternion;

    boolean accurancyLow = false;
    boolean compassUnreasonable = false;

    /** cache for magnetic field local declination */
    private double mMagneticFieldDeclinationCache = Double.NaN;
    /**
     * Scratch quaternions reused by getQuaternionCorrectedForMagneticFieldDeclination, so that
     * method returns the same object on every call.
     */
    private Quaternion resultQuat = new Quaternion();
    private Quaternion declQuat = new Quaternion();

    public VEAbstractOrientationProvider(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
        currentOrientationRotationMatrix = new Matrix4();
        currentOrientationQuaternion = new Quaternion();
        screenOrientationQuaternion = new Quaternion();
        preciseScreenRotationQuaternion = new Quaternion();
    }

    public void start() {
        // Resets to identity before registering, so readers see no rotation until a subclass
        // writes the first orientation.
        currentOrientationQuaternion.identity();

        for (Sensor sensor : sensorList) {
            // Every listed sensor reports to this one listener at the fastest rate, and the event
            // handler tells the sensors apart by type.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    public void stop() {
        for (Sensor sensor : sensorList) {
            sensorManager.unregisterListener(this, sensor);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d("Rotation Vector", " sensor " + sensor.getType() + " Accuracy " + accuracy);
        // Only the magnetic field sensor affects the flag; accuracy reports from other sensors
        // leave it as it was.
        if ((sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)) {
            accurancyLow = true;
        } else if ((sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)) {
            accurancyLow = false;
        }
    }

    public void setScreenOrientation(int screenRotation) {
        // Maps a rotation index to a roll that is a multiple of 90 degrees; an index of 1 gives 90
        // and 3 gives 270.
        screenOrientationQuaternion.fromEuler(0, 0, (screenRotation) * 90);
    }

    /** get orientation quaternion */
    public Quaternion getQuaternion() {
        synchronized (syncToken) {
            // Returns a copy taken under the lock, so callers may modify it without touching the
            // shared state.
            return currentOrientationQuaternion.clone();
        }
    }

    public Quaternion getMappedQuat() {
        Quaternion quaternion = getQuaternion();
        quaternion.multiplyLeft(screenOrientationQuaternion);
        quaternion.normalize();
        return quaternion;
    }

    public Quaternion getQuaternionCorrectedForMagneticFieldDeclination() {
        double declNewRad = getMagneticFieldDeclination();
        Quaternion q = getMappedQuat();
        // The returned object is the shared resultQuat, so a caller has to copy it before the next
        // call overwrites it.
        resultQuat.setAll(q.w, q.x, q.y, q.z); // ensure we will not need new Quaternion in each call
        declQuat.fromEuler(declNewRad, 0, 0);
        resultQuat.multiplyLeft(declQuat);
        return resultQuat;
    }

    /** current magnetic field declination in degrees */
    public double getMagneticFieldDeclination() {

        // A cached value exists only after a GPS-based computation. Map-centre results are
        // recomputed on every call, so a later GPS fix can replace them.
        if (!Double.isNaN(mMagneticFieldDeclinationCache)) {
            return mMagneticFieldDeclinationCache;
        }

        VRCoordinate coord = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentCoordinate(-1);
        boolean coordIsFromGps = coord != null;
        // The map centre is consulted only when no recent GPS coordinate exists.
        if (coord == null) {
            VRMapView mapView = VRMapView.getVRMapView();
            if (mapView != null)
                coord = mapView.getCenterCoordinate();
        }

        if (coord != null) {
            GeomagneticField field = new GeomagneticField((float) coord.getLatitude(),
                    (float) coord.getLongitude(),
                    (float) 0, System.currentTimeMillis());
            double degrees = field.getDeclination();
            // only a GPS based value is cached
            if (coordIsFromGps)
                mMagneticFieldDeclinationCache = degrees;
            return degrees;
        } else {
            // Without any position the result is NaN, which getTrueNorthAzimuth checks before
            // using it.
            return Double.NaN;
        }
    }

    public void setPreciseScreenRotation(int preciseScreenRotationAngle) {
        preciseScreenRotationQuaternion.fromEuler(0, 0, preciseScreenRotationAngle);
    }

    /** magnetic north azimuth in radians, capped to 0..2pi */
    public double getMagneticNorthAzimuth() {
        Quaternion clone = getQuaternion().clone();
        clone.multiplyLeft(preciseScreenRotationQuaternion);

        // Extracts the heading angle from the rotated quaternion; the identity quaternion gives
        // atan2(0, 1) = 0.
        double azimuth = Math.atan2(2 * clone.y * clone.w - 2 * clone.x * clone.z, 1 - 2 * clone.y * clone.y - 2 * clone.z * clone.z);

        return VRMath.cap_to_0_to_2pi(azimuth);
    }

    /** true north azimuth in radians */
    public double getTrueNorthAzimuth() {
        double magnetic_north_azimuth = getMagneticNorthAzimuth();
        double decl_deg = getMagneticFieldDeclination();
        // Declination is in degrees and is converted before it is added. A magnetic azimuth of 1.0
        // rad with a declination of 10 degrees gives about 1.1745 rad.
        if (!Double.isNaN(decl_deg))
            magnetic_north_azimuth += Math.toRadians(decl_deg);
        return VRMath.cap_to_0_to_2pi(magnetic_north_azimuth);
    }

    public Observable<Void> getObservable() {
        return listenerSubject.asObservable();
    }

    public boolean isAccuracyLow() {
        return accurancyLow;
    }

    public boolean isCompassUnreasonable() {
        return compassUnreasonable;
    }
}
