/*
 * Extends the base location provider as one shared instance that turns each location fix into a
 * VRGPSPosition, keeping the latest and the one before it. The Rx observables here ignore the
 * emitted Location and map each emission to that latest position, and can be filtered to times
 * when the app is visible. Accuracy, speed and direction limits for the location statistics come
 * from user and map settings. A user setting also picks between Android and play services
 * location, and doAutoStart can start track recording and buddy beacon reporting.
 */
package com.normetia.viewranger.location;

import android.content.Context;
import android.location.Location;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.utils.GPSCheckHelper;
import com.normetia.viewranger.utils.rx.AppVisibleFilter;

import rx.Observable;
import rx.functions.Func1;

public class VRLocationProvider extends LocationProvider
{
    /**
     * Created by the first getGpsInstance call, from either overload, and returned by every later
     * call.
     */
    protected static VRLocationProvider sGpsInstance = null;

    /**
     * mRecentGps is the value every observable below emits; mPreviousGps is the position replaced
     * by the last notifyLocation.
     */
    VRGPSPosition mRecentGps = null, mPreviousGps = null;

    /**
     * Held as fields so every observable built with onlyVisibleToUser reuses the same filter
     * instance.
     */
    AppVisibleFilter<Location> mAppFisibleFilterLocation = new AppVisibleFilter<>();
    AppVisibleFilter<Boolean> mAppVisibleFilterBoolean = new AppVisibleFilter<>();

    private VRLocationProvider( Context context )
    {
        super( context );

        // Each getter reads the settings again on every call, so changed user or map settings take
        // effect without rebuilding the provider.
        enableLocationStats( new LocationStats( new LocationStats.StatsSettings()
        {

            @Override
            public double getMaximumAccuracy()
            {
                return UserSettings.getInstance().getMaximumAccuracy();
            }


            @Override
            public double getGPSMinimumStationarySpeed()
            {
                return UserSettings.getInstance().getGPSMinimumStationarySpeedMPS();
            }


            @Override
            public int getGPSDirectionSampleNumber()
            {
                return UserSettings.getInstance().getGPSDirectionSampleNumber();
            }


            @Override
            public short getCountry()
            {
                return MapSettings.getInstance().getCountry();
            }
        } ) );
    }

    /**
     * The instance is built only once, but updateContext is passed the given context on every
     * call, not only on creation.
     */
    public static VRLocationProvider getGpsInstance( Context context )
    {
        if ( sGpsInstance == null )
        {
            sGpsInstance = new VRLocationProvider( context );
        }

        updateContext( context );

        return sGpsInstance;
    }

    /**
     * Prefer getGpsInstance( Context context ) where possible.
     */
    public static VRLocationProvider getGpsInstance()
    {
        // Same as the overload above, but always uses the application context.
        if ( sGpsInstance == null )
        {
            sGpsInstance = new VRLocationProvider( VRApplication.getAppContext() );
        }

        updateContext( VRApplication.getAppContext() );

        return sGpsInstance;
    }

    @Override
    public void notifyLocation( Location location, VRGpsCoordinate recentCoordinate )
    {
        // The new position is built from mRecentGps before the shift below. mRecentGps must be
        // set before super.notifyLocation, because the observables below emit mRecentGps rather
        // than the raw Location.
        VRGPSPosition newPosition = new VRGPSPosition( location, mRecentGps, getLocationStats(), true );
        mPreviousGps = mRecentGps;
        mRecentGps = newPosition;

        super.notifyLocation( location, recentCoordinate );
    }

    /**
     * maxAge is in milliseconds and a negative value turns off the age check. Example: with maxAge
     * 5000 and a fix taken 6000 ms ago, the timestamp is older than now minus 5000, so null is
     * returned.
     */
    public VRGPSPosition getRecentGpsPosition(long maxAge)
    {
        if (maxAge >= 0 && mRecentLocationTimestamp <= System.currentTimeMillis() - maxAge) {
            return null;
        }
        return mRecentGps;
    }

    /**
     * Returns the last GPS coordinate whatever its age, else the centre of the current map view,
     * and null when there is neither a fix nor a map view.
     */
    public VRGpsCoordinate getRecentCoordinateOrMapPos( long maxAge )
    {
        VRGpsCoordinate gpsPos = super.getRecentCoordinate( -1 ); // maxAge is ignored
        if (gpsPos == null) {
            VRMapView mapView = VRMapView.getVRMapView();
            if (mapView != null) {
                gpsPos = new VRGpsCoordinate(mapView.getCenterCoordinate());
            }
        }
        return gpsPos;
    }

    /**
     * Returns early without GPS hardware or location permission. Then it starts recording only if
     * auto-record is on and nothing is already recording, and turns on periodic buddy reporting
     * only if that setting is on and reporting is not already running.
     */
    public void doAutoStart()
    {
        if ( !GPSCheckHelper.hasGPSHardware( VRApplication.getAppContext() ) )
            return;

        if ( !GPSCheckHelper.checkLocationPermissionStatus( VRApplication.getAppContext(), true ) )
            return;


        if ( UserSettings.getInstance().getAutoRecord() && !VRRecordTrackControllerKeeper.isRecording() )
        {
            VRRecordTrackController recordingTrackController = VRRecordTrackControllerKeeper.getInstance( mAppContext );

            if ( recordingTrackController != null )
                recordingTrackController.startRecording( true, 0 );
        }

        if ( UserSettings.getInstance().getAutostartBuddyBeacon() && !BuddyManager.getInstance().isPeriodicReportingPosition() )
            BuddyManager.getInstance().setPeriodicPositionReporting( true );
    }

    /**
     * Observable of GPS positions, emitting the most recent position on each location update.
     *
     * @param providerRequest - LocationProviderRequest passed to getLocationObservable
     * @param onlyVisibleToUser - if true, updates are filtered to when the app is visible
     * @return the most recent VR GPS position for each location update
     */
    public Observable<VRGPSPosition> getGpsLocationObservable(LocationProviderRequest providerRequest, boolean onlyVisibleToUser) {
        Observable<Location> observable = super.getLocationObservable(providerRequest);
        if (onlyVisibleToUser) {
            observable = observable.compose(mAppFisibleFilterLocation);
        }
        // The emitted Location is dropped in favour of mRecentGps, which stays null until
        // notifyLocation has run once.
        return observable.map(new Func1<Location, VRGPSPosition>() {
            @Override
            public VRGPSPosition call(Location info) {
                return mRecentGps;
            }
        });
    }

    /**
     * Same stream without the app-visibility filter.
     */
    public Observable<VRGPSPosition> getGpsLocationObservable(LocationProviderRequest providerRequest) {
        return getGpsLocationObservable(providerRequest, false);
    }

    /**
     * Passive observable of GPS positions, emitting the most recent position on each location update.
     *
     * @param onlyVisibleToUser - if true, updates are filtered to when the app is visible
     * @return the most recent VR GPS position for each location update
     */
    public Observable<VRGPSPosition> getPassiveGpsLocationObservable(boolean onlyVisibleToUser) {
        // Same mapping as getGpsLocationObservable, but built on the base provider's passive
        // stream.
        Observable<Location> observable = super.getPassiveLocationObservable();
        if (onlyVisibleToUser) {
            observable = observable.compose(mAppFisibleFilterLocation);
        }
        return observable.map(new Func1<Location, VRGPSPosition>() {
            @Override
            public VRGPSPosition call(Location info) {
                return mRecentGps;
            }
        });
    }

    /**
     * Observable of the GPS connection state.
     *
     * @param onlyVisibleToUser - if true, updates are filtered to when the app is visible
     */
    public Observable<Boolean> getConnectedObservable(boolean onlyVisibleToUser) {
        Observable<Boolean> observable = super.getConnectedObservable();
        if (onlyVisibleToUser) {
            return observable.compose(mAppVisibleFilterBoolean);
        } else {
            return observable;
        }
    }

    /**
     * Update location from external location provider
     */
    @Deprecated
    public void updateFromExternal( Location location )
    {
        final long frequency = getFrequency();
        // Read once so that every check below sees the same coordinate.
        final VRGpsCoordinate recent = mRecentCoordinate;

        if ( location != null && location.getLatitude() == 0 && location.getLongitude() == 0 )
        {
        }

        // The external fix is applied when this provider's frequency is not positive or above
        // 2000, or when there is no own coordinate or it is at least 3000 ms old. Example:
        // frequency 1000 with an own fix 1500 ms old ignores the external location.
        if ( frequency <= 0 ||
             frequency > 2000 ||
             recent == null ||
             recent.getAgeInMilliseconds() >= 3000 )
        {
            onLocationChanged( location );
        }
    }

    @Override
    public boolean isGpsConnected(){
        // Counts as connected if either the base provider or the application's GPS object reports
        // a connection.
        if (super.isGpsConnected()) return true;
        if (VRApplication.getGps().isGPSConnected())return true;

        return false;
    }

    @Override
    protected int getRequestedSubscriptionType()
    {
        // A setting of 0, or a base value of 0, keeps the base value. A setting of 2 forces 2, and
        // 1 gives 1 unless the play services client has failed. Example: setting 1 after a client
        // failure returns the base value, as does any other setting.
        int requestedSubscriptionType = super.getRequestedSubscriptionType();

        int locationService = UserSettings.getInstance().getLocationServices();

        if ( locationService == 0 || requestedSubscriptionType == 0 )
            return requestedSubscriptionType;

        if ( locationService == 2 )
            return 2; // Android

        if ( locationService == 1 && !mGoogleApiClientFailed )
            return 1; // play services

        return requestedSubscriptionType;
    }

    @Override
    protected boolean alwaysAllowPlayServices()
    {
        // True only when the location services setting is 1.
        return UserSettings.getInstance().getLocationServices() == 1;
    }

}
