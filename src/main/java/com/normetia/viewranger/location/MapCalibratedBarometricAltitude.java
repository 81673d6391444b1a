package com.normetia.viewranger.location;

import android.content.Context;
import android.location.Location;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.exceptions.ExposedException;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

/**
 * Map-Calibrated Barometric Altitude
 * Gets altitude from barometric altitude sensor, and calibrates it against standard elevation map, producing accurate calibrated height readings
 */
public class MapCalibratedBarometricAltitude {

    private static MapCalibratedBarometricAltitude sInstance;

    /**
     * Created on the first call; later calls return the same instance and their context is not
     * used.
     */
    public static MapCalibratedBarometricAltitude getInstance(Context context) {
        if (sInstance == null)
            sInstance = new MapCalibratedBarometricAltitude(context);
        return sInstance;
    }

    private Context mContext = null;
    private AltitudeProvider mAltitudeProvider;
    private long mSuccessfulCalibrationTimestamp;     // Time of last successful altitude calibration
    private double mCalibrationError = 0;
    private long mCalibrationTriedTimestamp = 0;      // When did we last try the calibration


    private MapCalibratedBarometricAltitude(Context context) {
        mContext = context.getApplicationContext();
        mAltitudeProvider = new AltitudeProvider(context);
    }


    /**
     * Returns current altitude, corrected by the calibration error
     */
    public Observable<Double> getCurrentAltitude(Context context) {
        // Starts calibration only on the first call. The reading below does not wait for it, so it
        // may still be corrected by the initial error of 0.
        autoCalibrateIfNecessary();
        return mAltitudeProvider.getUncalibratedAltitudeObservable()
                .limit(5).last() // take last of 5 readings
                .map(new Func1<Double, Double>() {
                    @Override
                    public Double call(Double uncalibratedAltitude) {
                        // The stored error is the barometric altitude minus the map elevation, so
                        // subtracting it brings sensor readings onto map heights.
                        return uncalibratedAltitude - mCalibrationError;
                    }
                });
    }


    /**
     * Try to calibrate unless we already tried it
     */
    private void autoCalibrateIfNecessary() {
        // Any attempt sets the timestamp, successful or not, so a failed calibration is not
        // retried automatically. calibrateManually can run it again.
        if (mCalibrationTriedTimestamp < 1)
            calibrate(mContext);
    }

    public Observable<Boolean> calibrateManually(Context context) {
        return calibrate(context);
    }


    /**
     * Calibrate against GPS and map
     */
    private Observable<Boolean> calibrate(Context context) {
        // Set before any work starts, so calls made while a calibration is running do not start
        // another automatic one.
        mCalibrationTriedTimestamp = System.currentTimeMillis();

        final CancelIndicator cancel = new CancelIndicator();

        // Attempt to get location from GPS
        VRLocationProvider locationProvider = VRLocationProvider.getGpsInstance(context);
        // The GPS fix must arrive within 30 seconds, or the whole chain ends in an error.
        final Observable<Location> singleGpsLocationObservable = locationProvider.getSingleLocation(2000)
                .timeout(30, TimeUnit.SECONDS);

        // Wait for single location, and then calculate cpu intensive height from map
        Observable<Double> getHeightFromMapObservable = singleGpsLocationObservable
                .observeOn(VRSchedulers.cpu())
                .flatMap(new Func1<Location, Observable<Double>>() {
                    @Override
                    public Observable<Double> call(Location location) {
                        // The map height lookup runs on the CPU scheduler because it is costly.
                        VRLatLonCoordinate coordinate = new VRLatLonCoordinate(location.getLatitude(), location.getLongitude());
                        return HeightProvider.getInstance().getHeight(coordinate, true, cancel);
                    }
                });


        // When both GPS & Map Height data is obtained, proceed to calibration
        Observable<Boolean> calibrationObservable = getHeightFromMapObservable
                .flatMap(new Func1<Double, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(final Double mapElevation) {
                        // A separate 30 second limit applies to the barometric readings, and the
                        // fifth reading is used.
                        return mAltitudeProvider.getUncalibratedAltitudeObservable()
                                .limit(5).last() // take last of 5 readings
                                .timeout(30, TimeUnit.SECONDS)
                                .map(new Func1<Double, Boolean>() {
                                    @Override
                                    public Boolean call(Double uncalibratedAltitude) {
                                        if (uncalibratedAltitude == null || Double.isNaN(uncalibratedAltitude)) {
                                            // Couldn't get altitude
                                            Exceptions.propagate(new ExposedException("Couldn't retrieve uncalibrated barometric altitude"));
                                            return false;
                                        }
                                        mSuccessfulCalibrationTimestamp = System.currentTimeMillis();
                                        // For example, a sensor reading of 520 and a map elevation
                                        // of 500 store an error of 20, so a later reading of 530
                                        // is reported as 510.
                                        mCalibrationError = uncalibratedAltitude - mapElevation;
                                        return true;
                                    }

                                });
                    }

                })
                .cache(); // Caches the result so we won't redo the expensive operation if we subscribe more than once


        // Subscribing here starts calibration at once, and any error is turned into false. The
        // cached observable returned to callers replays the same result or error without repeating
        // the work.
        calibrationObservable.onErrorReturn(new Func1<Throwable, Boolean>() {
            @Override
            public Boolean call(Throwable throwable) {
                return false;
            }
        }).subscribe();

        return calibrationObservable;
    }

}
