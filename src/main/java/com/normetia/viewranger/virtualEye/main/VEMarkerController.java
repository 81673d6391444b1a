/*
 * Keeps a live set of marker view models for the virtual eye view, built from the objects
 * VEMarkers reports near the user. start() subscribes to GPS fixes, navigation status changes and
 * buddy updates on the computation scheduler. Each of these only sets dirty flags and then calls
 * reloadIfNecessary, which refreshes positions, reloads the navigation waypoint or reloads
 * everything through VEMarkers. mLoadingOngoing lets only one of those loads run at a time.
 * getViewModels places labels for a view angle range, and updateDrawer opens the marker details
 * screen when the user comes near the navigation target; stop() ends the subscriptions.
 */
package com.normetia.viewranger.virtualEye.main;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.core.util.Pair;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.location.LocationProviderRequest;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;
import com.normetia.viewranger.navigation.INavigator;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.navigation.VRRouteNavigator;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRMapAnnotation;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.virtualEye.main.filter.LabelFilterChain;
import com.normetia.viewranger.virtualEye.main.filter.OcclusionLabelFilter;
import com.normetia.viewranger.virtualEye.main.filter.RadiusLabelFilter;
import com.normetia.viewranger.virtualEye.main.viewmodels.VEBaseMarkerViewModel;
import com.normetia.viewranger.virtualEye.markerdetails.VEMarkerDetailsActivity;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.rajawali3d.math.vector.Vector3;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.internal.util.SubscriptionList;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.ReplaySubject;

public class VEMarkerController {
    private Activity mActivity;

    private VEMarkers mMarkers;
    /**
     * Last accepted user position; a GPS fix replaces it only when it lies more than 3 from it, so
     * small jitter does not rebuild the view models.
     */
    private VRCoordinate mUserPos = null;
    /**
     * Terrain height at mUserPos plus 1.8, used as the eye altitude; NaN until the first position
     * is accepted.
     */
    private double mUserHeight = Double.NaN;
    /**
     * Position used for the last full reload; a new full reload is requested only once the user is
     * more than 20 away from it, and setting it to null forces one at the next accepted move.
     */
    private VRCoordinate mStickyUserPos = null;
    /**
     * Once enforceUserPos sets this, every GPS fix is ignored; nothing in this class sets it back
     * to false.
     */
    private boolean mEnforceUserPos = false;
    private VRBaseObject drawerTarget = null;
    private boolean mLoadLabels = true;         // Load map waypoint markers?
    private boolean mLoadBuddys = true;
    /**
     * Null means every label type is loaded; the map is only created once some type is switched
     * off.
     */
    private HashMap<Integer, Boolean> mLoadLabelTypes = null;
    private boolean mLoadPOIs = true;
    // Working set of view models
    ConcurrentSkipListMap<VRBaseObject, VEBaseMarkerViewModel> mViewModels;

    private SubscriptionList mSubscriptions = new SubscriptionList();
    private PublishSubject<Boolean> mLoadedSubject = PublishSubject.create();
    private ReplaySubject<Boolean> mLoadedEverythingSubject = ReplaySubject.create();
    private PublishSubject<VRBaseObject> mDrawerSubject = PublishSubject.create();

    /**
     * Stays -1 until the first full reload completes, so hasLoaded is false until then.
     */
    private long mLoadedTime = -1;
    /**
     * Taken with getAndSet(true) in reloadIfNecessary so that a waypoint reload and a full reload
     * never start together; it is released on completion, on error, or at once when there is no
     * user position.
     */
    private AtomicBoolean mLoadingOngoing = new AtomicBoolean(false);
    private boolean mReloadNecessary = false;
    private boolean mReloadWaypointNecessary = false;
    /**
     * Set when the user moved, so reloadIfNecessary recomputes distances of the existing view
     * models without reloading anything.
     */
    private boolean mUpdateModelsNecessary = false;
    private boolean mHasSeenNetworkLabels = false;

    /**
     * Set only on the first start() call, so loadingStarted stays true across stop and restart.
     */
    private long timeTostart = -1;

    public VEMarkerController(Activity activity) {
        mActivity = activity;
        mMarkers = new VEMarkers();
        // The filter chain must be in place before start() triggers any update.
        mMarkers.setFilterChain(createFilterChain());

        // Sorted, concurrently iterable map of view models
        mViewModels = new ConcurrentSkipListMap<VRBaseObject, VEBaseMarkerViewModel>(new Comparator<VRBaseObject>() {
            @Override
            public int compare(VRBaseObject o1, VRBaseObject o2) {
                // Don't just compare hashCode, though, or duplicates / hashcollisions will not be added to List
                return o1.toString().compareTo(o2.toString());
            }
        });
    }

    private LabelFilterChain createFilterChain() {
        RadiusLabelFilter radiusFilter = new RadiusLabelFilter(VEMainActivity.RADIUS);

        OcclusionLabelFilter occlusionFilter = new OcclusionLabelFilter();

        // The radius filter, set to VEMainActivity.RADIUS, is listed before the occlusion filter.
        LabelFilterChain filterChain = new LabelFilterChain(
                radiusFilter,
                occlusionFilter
        );

        return filterChain;
    }

    /**
     * Each call first ends the previous subscriptions, so calling start twice does not double the
     * listeners. The result replays the first full load: true at once if one already finished,
     * otherwise when the next finishes. It gives false only if the subject completes without a
     * value.
     */
    public Observable<Boolean> start() {

        if (timeTostart == -1)
            timeTostart = System.currentTimeMillis();

        if (mSubscriptions != null)
            mSubscriptions.unsubscribe();

        mSubscriptions = new SubscriptionList();

        // The most recent stored fix is emitted first so markers can load before the next live
        // update; the live updates are requested at 1000 ms intervals. A null recent fix is
        // dropped by the filter below.
        Observable<VRGPSPosition> gpsUpdates = Observable.just(VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1))
                .mergeWith(VRLocationProvider.getGpsInstance(VRApplication.getAppContext())
                    .getGpsLocationObservable(new LocationProviderRequest(1000L)));
        Subscription gpsUpdatesSubscribe = gpsUpdates
            .filter(new Func1<VRGPSPosition, Boolean>() {
                @Override
                public Boolean call(VRGPSPosition gpsPosition) {
                    return (gpsPosition!=null && gpsPosition.isAccurateForVirtualEye(false) && gpsPosition.isValid()) ? true : false;
                }
            })
            .observeOn(Schedulers.computation())
            .subscribe(new Action1<VRGPSPosition>() {
                @Override
                public void call(VRGPSPosition gpsPosition) {
                    if (!mEnforceUserPos) {
                        // Example: walking in 5 steps of 5, each step updates the view models, but
                        // only the fifth (25 from mStickyUserPos, above 20) asks for a full
                        // reload.
                        if (mUserPos == null || mUserPos.distanceTo(gpsPosition.getCoordinate()) > 3.0) {
                            mUserPos = gpsPosition.getCoordinate();
                            // getHeightBlocking waits for the height lookup on the computation
                            // thread.
                            mUserHeight = HeightProvider.getInstance()
                                    .getHeightBlocking(mUserPos, true) + 1.8;
                            mUpdateModelsNecessary = true;
                            if (mStickyUserPos == null || mStickyUserPos.distanceTo(gpsPosition.getCoordinate()) > 20.0)
                                mReloadNecessary = true;
                        }
                        // Runs on every accepted fix, even without movement, so flags left pending
                        // because a load was running are retried.
                        reloadIfNecessary();
                    }
                }
            });
        mSubscriptions.add(gpsUpdatesSubscribe);

        Subscription naviChangeSubscribe = NavigatorController.getInstance().getStatusChangedObservable()
            .observeOn(Schedulers.computation())
            .subscribe(new Action1<Void>() {
                @Override
                public void call(Void aVoid) {
                    // A navigation change reloads only the waypoint, and only when VEMarkers
                    // reports that the target changed.
                    if (mMarkers.isNavigationTargetReloadNecessary())
                        mReloadWaypointNecessary = true;
                    reloadIfNecessary();
                }
            });
        mSubscriptions.add(naviChangeSubscribe);

        Subscription buddyUpdatesSubscribe = BuddyManager.getInstance().getBuddyReceiveObservable()
            .observeOn(Schedulers.computation())
            .subscribe(new Action1<BuddyManager>() {
                @Override
                public void call(BuddyManager buddyManager) {
                    // Any buddy update forces a full reload.
                    mReloadNecessary = true;
                    reloadIfNecessary();
                }
            });
        mSubscriptions.add(buddyUpdatesSubscribe);

        return mLoadedEverythingSubject.firstOrDefault(false);
    }

    public void stop() {
        if (mSubscriptions != null)
            mSubscriptions.unsubscribe();
    }

    /**
     * View models are refreshed first with the current position. If the waypoint reload takes the
     * lock, the full reload is skipped in this round and its flag stays set for the next event.
     */
    private void reloadIfNecessary() {
        if (mUpdateModelsNecessary) {
            // A null collection makes addAndUpdateViewModels only recompute positions, without
            // adding or removing any view model.
            addAndUpdateViewModels(null);
            updateDrawer();
        }
        if (mReloadWaypointNecessary && !mLoadingOngoing.getAndSet(true))
            updateRouteWaypoint();
        if (mReloadNecessary && !mLoadingOngoing.getAndSet(true))
            updateEverything();
    }

    /**
     * Fixes the user at the given coordinate from now on and requests a full reload; the height
     * lookup blocks the calling thread.
     */
    public void enforceUserPos(VRCoordinate coordinate)
    {
        mEnforceUserPos=true;
        mUserPos = coordinate;
        mUserHeight = HeightProvider.getInstance().getHeightBlocking(mUserPos, true) +
                1.8;
        mReloadNecessary = true;
        reloadIfNecessary();
    }


    public VRCoordinate getEnforcedUserPos() {
        if (!mEnforceUserPos)
            return null;
        return mUserPos;
    }

    public VRCoordinate getUserPos() {
        return mUserPos;
    }

    private void setLoadLabels(boolean loadLabels) {
        if (mLoadLabels != loadLabels) {
            mLoadLabels = loadLabels;
        }
    }

    /**
     * Turning a type on while no map exists records nothing, since every type loads by default.
     * Labels stay enabled if any of types 0, 1 or 2 is absent or true; setting all three to false
     * turns them off. mStickyUserPos is not reset, so the change applies at the next full reload.
     */
    public void setLoadLabelType(int labelType, boolean loadLabels) {
        if (mLoadLabelTypes == null && loadLabels)
            return; // Default is to load labels
        if (mLoadLabelTypes == null)
            mLoadLabelTypes = new HashMap<Integer, Boolean>();
        mLoadLabelTypes.put(labelType, loadLabels);

        boolean somethingLoaded = false;
        for (int i = 0; i < 3; ++i)
            if (mLoadLabelTypes.get(i) == null || mLoadLabelTypes.get(i))
                somethingLoaded = true;

        setLoadLabels(somethingLoaded);
    }

    public boolean getLoadLabelType(int labelType) {
        if (mLoadLabelTypes == null)
            return true;
        // A type with no entry counts as loaded.
        return mLoadLabelTypes.get(labelType)==null || mLoadLabelTypes.get(labelType);
    }

    public void setLoadPOIs(boolean loadPOIs) {
        if (mLoadPOIs != loadPOIs) {
            mLoadPOIs = loadPOIs;
            // Clearing the sticky position makes the next accepted GPS move trigger a full reload
            // with the new setting.
            mStickyUserPos = null;
        }
    }

    public boolean getLoadPOIs() {
        return mLoadPOIs;
    }

    public boolean getLoadBuddys() {
        return mLoadBuddys;
    }

    public void setLoadBuddys(boolean loadBuddys) {
        if (mLoadBuddys != loadBuddys) {
            mStickyUserPos = null;
            mLoadBuddys = loadBuddys;
        }
    }

    public boolean hasSeenNetworkLabels() {
        return mHasSeenNetworkLabels;
    }

    public boolean hasLoaded() {
        return mLoadedTime > 0;
    }

    public boolean loadingStarted() {
        return timeTostart > 0;
    }

    /*
     * Places the current view models for the given view parameters.
     */
    public Observable<Pair<Double, Collection<VEBaseMarkerViewModel>>> getViewModels(double startAngle, double endAngle, double pitch, double degreesPerSecond, CancelIndicator cancelIndicator) {

        // Placement works on the live values view of the map, which can change while it iterates.
        VELabelPlacement placement = new VELabelPlacement(mViewModels.values(), startAngle, endAngle, pitch, degreesPerSecond);
        return placeLabels(placement, cancelIndicator);
    }

    /**
     * Calls updateEverything directly, without checking or taking mLoadingOngoing first, so it can
     * start while another load runs.
     */
    public void reload() {
        updateEverything();
    }

    /*
     * Entry point to load everything from VEMarkers.
     */
    private void updateEverything() {
        if (mUserPos == null) {
            // Releases the lock that reloadIfNecessary may have taken, since no load will start.
            mLoadingOngoing.set(false);
            return;
        }
        mReloadNecessary = false;
        mLoadingOngoing.set(true);
        mMarkers.setUserPos(mUserPos, VEMainActivity.RADIUS);
        // Recorded when the reload starts, not when it completes, so the 20 threshold is measured
        // from here.
        mStickyUserPos = mUserPos;
        mMarkers.setWhatToLoad(mLoadLabels, mLoadLabelTypes, mLoadPOIs, mLoadBuddys);


        // The debounce passes an update only after 200 ms without another, so a burst of updates
        // gives one rebuild of the view models, and the last pending update is still delivered
        // when the stream completes.
        mMarkers.update()
            // Wait a bit and let load queue
            .debounce(200, TimeUnit.MILLISECONDS)
            .observeOn(Schedulers.computation())
            .subscribe(new Subscriber<Object>() {
                @Override
                public void onCompleted() {
                    // Marks the first and later full loads as finished, releases the lock and
                    // replays true to start() callers.
                    mLoadedTime = System.currentTimeMillis();
                    mLoadingOngoing.set(false);
                    mLoadedEverythingSubject.onNext(true);
                }

                @Override
                public void onError(Throwable e) {
                    mLoadingOngoing.set(false);
                    UnknownErrorDetailsDialog.show(mActivity, e);
                }

                @Override
                public void onNext(Object obj) {
                    if (VEMarkerController.this.addAndUpdateViewModels(mMarkers.getVisibleObjects()))
                        mLoadedSubject.onNext(true);
                }
            });
    }

    /*
     * Load the current navi waypoint
     */
    private void updateRouteWaypoint() {
        if (mUserPos == null) {
            mLoadingOngoing.set(false);
            return;
        }
        mReloadWaypointNecessary = false;
        mLoadingOngoing.set(true);

        // Intermediate updates are ignored; the view models are rebuilt once, when the waypoint
        // update completes.
        mMarkers.updateNaviWaypoint().debounce(200, TimeUnit.MILLISECONDS)
            .observeOn(Schedulers.computation())
            .subscribe(new Subscriber<Object>() {
                @Override
                public void onCompleted() {
                    if (VEMarkerController.this.addAndUpdateViewModels(mMarkers.getVisibleObjects()))
                        mLoadedSubject.onNext(true);
                    mLoadingOngoing.set(false);
                }

                @Override
                public void onError(Throwable e) {
                    mLoadingOngoing.set(false);
                    UnknownErrorDetailsDialog.show(mActivity, e);
                }

                @Override
                public void onNext(Object o) {
                }
            });
    }

    private void updateDrawer() {
        if (mUserPos == null)
            return;

        NavigatorController nc = NavigatorController.getInstance();
        // While navigating a route, the drawer follows the navigator's next interesting target
        // instead of the route itself.
        INavigator<INavigableWaypoints<VRBaseObject>,VRBaseObject> navigator = nc.isNavigating() ? nc.getCurrentNavigator() : null;
        VRBaseObject naviTarget = nc.isNavigating() ? nc.getCurrentNaviObject() : null;
        if (naviTarget instanceof VRRoute &&
            (Object) navigator instanceof VRRouteNavigator)
        {
            naviTarget = ((VRRouteNavigator) (Object) navigator).getNextInterestingTarget();
        }

        if (naviTarget == null)
            return;

        // A negative alarm distance on the target means the user setting is used; for example -1
        // on the target and 50 in settings gives a radius of 50.
        int radius = naviTarget.getArrivalAlarmDistance();
        if (naviTarget.getArrivalAlarmDistance() < 0)
            radius = UserSettings.getInstance().getArrivalAlarmDistance();

        double distance = mUserPos.distanceTo(naviTarget.getCoordinate());
        if (distance < radius && naviTarget.isInteresting()) {
            // Trigger drawer!
            if (drawerTarget != null && naviTarget.compareTo(drawerTarget) != 0)
                VEMarkerDetailsActivity.setOpen();
            drawerTarget = naviTarget;

            if (!VEMarkerDetailsActivity.isOpen()) {
                View loadingView = mActivity.findViewById(R.id.loading_wrapper);
                // The details screen is launched only when the loading view is hidden, with
                // request code 110.
                if (loadingView.getVisibility() == View.GONE) {
                    Intent launchIntent = VEMarkerDetailsActivity.createIntent(mActivity, drawerTarget);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivityForResult(launchIntent, 110);
                    mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        } else if (drawerTarget != null) {
            // Clear it only if far away
            if (mUserPos.distanceTo(drawerTarget.getCoordinate()) > radius) {
                drawerTarget = null;
                if (VEMarkerDetailsActivity.isOpen())
                    VEMarkerDetailsActivity.setOpen();
            }
        }

        // Always notify drawer
        mDrawerSubject.onNext(drawerTarget);
    }

    /*
     * Add the objects, update the remaining ViewModels, and remove any that are no longer present.
     */
    private boolean addAndUpdateViewModels(Collection<VRBaseObject> objects)
    {
        // Gives true when a view model was added or one reported a change, and also notifies
        // mLoadedSubject in that case. An empty collection removes every view model and adds none.
        boolean doNotify = false;
        mUpdateModelsNecessary = false; // Clear the flag

        // Calculate the user position once for all view models
        double userAltitude = mUserHeight;
        // The user's ECEF vector is computed once and passed to every view model.
        Vector3 userM = VESphericalMaths.latLonToEcef(mUserPos.getLatitude(), mUserPos.getLongitude(), userAltitude);

        // Remove the objects that are no longer present
        if (objects != null) {
            Iterator<VRBaseObject> viewModelIter = mViewModels.keySet().iterator();
            while (viewModelIter.hasNext()) {
                VRBaseObject viewModelObject = viewModelIter.next();
                // Presence is checked with the collection's own contains, while the map matches
                // keys by toString.
                if (!objects.contains(viewModelObject)) {
                    viewModelIter.remove();
                }
            }
        }
        // Add the new objects
        if (objects != null && !objects.isEmpty()) {
            for (VRBaseObject object : objects) {
                VEBaseMarkerViewModel viewModel = mViewModels.get(object);
                if (viewModel == null) {
                    viewModel = VEBaseMarkerViewModel.create(mActivity, object);
                    // New view models get the user position before they are put in the map, so
                    // readers never see one without distances.
                    viewModel.updateUserPos(mUserPos, userM, userAltitude);
                    mViewModels.put(object, viewModel);
                    doNotify = true;
                }
            }
        }
        // Update the existing ones
        if (mViewModels != null) {
            // Calculate distances
            for (Map.Entry<VRBaseObject, VEBaseMarkerViewModel> entry : mViewModels.entrySet()) {
                // A true result from updateUserPos is treated as a change worth notifying.
                if (entry.getValue().updateUserPos(mUserPos, userM, userAltitude))
                    doNotify = true;
                // Check for other sources of network labels
                if (entry.getKey() instanceof VRMapAnnotation && !Double.isNaN(entry.getValue().mapAltitude))
                    mHasSeenNetworkLabels = true; // Map label: assume it might be network label
            }
        }

        if (doNotify)
            mLoadedSubject.onNext(true);

        return doNotify;
    }

    public Observable<Object> getUpdatedObservable() {
        // Subscribers see both this controller's view model changes and the updates reported by
        // VEMarkers.
        return mLoadedSubject.asObservable().cast(Object.class).mergeWith(mMarkers.getUpdatedObservable());
    }

    private Observable<Pair<Double, Collection<VEBaseMarkerViewModel>>> placeLabels(VELabelPlacement placement, final CancelIndicator cancelIndicator) {
        return Observable.just(placement).observeOn(Schedulers.computation())
            .map(new Func1<VELabelPlacement, Pair<Double, Collection<VEBaseMarkerViewModel>>>() {
                @Override
                public Pair<Double, Collection<VEBaseMarkerViewModel>> call(VELabelPlacement labelPlacement) {
                    // When already cancelled the result is null instead of a pair, so subscribers
                    // must handle a null emission.
                    if (cancelIndicator!=null && cancelIndicator.isCancelled())
                        return null;
                    labelPlacement.calculate(cancelIndicator);
                    // The pair holds the placement's center angle and the placed view models.
                    return new Pair<Double, Collection<VEBaseMarkerViewModel>>(labelPlacement.getCenterAngle(), labelPlacement.getResult());
                }
            });
    }

    public Observable<VRBaseObject> getDrawerObservable() {
        // Drawer updates come with every accepted fix; the 500 ms debounce passes only the last of
        // a burst, and values a slow subscriber cannot take are dropped.
        return mDrawerSubject.asObservable().debounce(500, TimeUnit.MILLISECONDS).onBackpressureDrop();
    }
}
