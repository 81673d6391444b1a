/*
 * Hosts the watch's main pager of screens and decides which screens are visible from the phone
 * link status, navigation, track recording and GPS availability. onCreate subscribes to a shared
 * finish signal and to waypoint-arrival events, then checks the location permission. Once the
 * permission is granted, phone status updates build the pager once. After a 500 ms delay they
 * select the start page and subscribe to navigator and recorder changes, each of which recomputes
 * the visible screens. Ambient-mode callbacks are passed on to every added screen fragment and
 * shift the root view for burn-in protection. mCurrentScreen holds a screen id rather than a pager
 * position, and it ties selection, visibility checks and getCurrentFragment together.
 */
package com.normetia.viewranger.android.main;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRAbstractWearableActivity;
import com.normetia.viewranger.android.fragments.ScreenDataStatus;
import com.normetia.viewranger.android.fragments.VRAbstractMainWearableFragment;
import com.normetia.viewranger.android.fragments.map.MapFragment;
import com.normetia.viewranger.android.navigator.UntetheredNavigator;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;
import com.normetia.viewranger.android.trackrecorder.WearTrackRecorderProvider;
import com.normetia.viewranger.android.trip_success.TripSuccessActivity;
import com.normetia.viewranger.android.utils.AppConfig;
import com.normetia.viewranger.android.utils.FeatureNeedsPermissionDialog;
import com.normetia.viewranger.android.utils.UserConfig;
import com.normetia.viewranger.android.views.TimeView;
import com.normetia.viewranger.location.LocationProvider;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.navigation.INavigator;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Random;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * The phone status fields, the Google API client, wakeUpdateTimer and the ambient hooks used below
 * come from the superclass.
 */
public class MainActivity extends VRAbstractWearableActivity {

    private ViewPager mViewPager;
    private MainPagerAdapter mPagerAdapter;
    /**
     * Seeded with the current time and used only to pick burn-in offsets in onUpdateAmbient.
     */
    private Random mRandom = new Random(System.currentTimeMillis());
    /**
     * Read from the ambient details on entering ambient mode. When true, the root view is moved by
     * a random offset on each ambient update and put back on exit.
     */
    private boolean mBurnInProtection = false;

    /**
     * Kept so that the previously selected fragment can be told it is no longer selected when
     * another page becomes current.
     */
    private VRAbstractMainWearableFragment mCurrentFragment = null;
    /**
     * Null when the current screen is disabled or is not a main wearable fragment. It is what
     * getCurrentScreenDataStatus reports.
     */
    private ScreenDataStatus mCurrentScreenDataStatus = null;
    /**
     * A screen id taken from the adapter's item id, not a pager position. It stays View.NO_ID
     * until the first selection, which is not in any visible list, so the first visibility pass
     * falls back to page 0.
     */
    private int mCurrentScreen = View.NO_ID;
    /**
     * Three states: null until the navigator has had valid data while the pager existed, then the
     * last navigating flag. updateVisibleScreens compares against it so the map screen is
     * auto-selected only when navigation starts.
     */
    private Boolean mIsNavigating = null;

    /**
     * Set at the start of initializePager so the pager is built only once. Until then,
     * updateVisibleScreens and onNewIntent do nothing.
     */
    private boolean mPagerInitialized = false;
    private Subscription mScreenUpdateSubscription = null;

    private Subscription mNavigatorSubscription = null;
    private Subscription mReachedWaypointSubscription = null;
    private Subscription mActivitySubscription = null;

    private boolean authInProgress = false;

    private View mRootView;
    private TimeView mTimeView;
    /**
     * Static and created lazily, so every MainActivity instance shares one subject, and each
     * subscriber finishes its own activity when it emits.
     */
    private static PublishSubject<Void> mActivityObservable;
    public static PublishSubject<Void> getActivityObservable() {
        if (mActivityObservable == null) {
            mActivityObservable = PublishSubject.create();
        }
        return mActivityObservable;
    }

    /**
     * Emits one event so that every live MainActivity that subscribed in onCreate finishes itself.
     */
    public static void stop() {
        getActivityObservable().onNext(null);
    }

    /**
     * Extras do not count in Intent.filterEquals, so the resume variant below also puts the
     * fragment id in the action to keep intents for different screens distinct.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("MainActivity");
        return intent;
    }
    public static Intent createIntent(Context context, long resumeFragmentId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("MainActivity:fragment:" + resumeFragmentId);
        intent.putExtra("fragment", resumeFragmentId);
        return intent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Ignored until the pager exists. An id of -1 or less selects page 0, and a negative
        // position from the adapter leaves the page unchanged. For example, id 6 at position 3
        // jumps straight to page 3 without animation.
        if (intent.hasExtra("fragment") && mPagerInitialized) {
            long resumeFragmentId = intent.getLongExtra("fragment", -1);
            int pageNo = resumeFragmentId >= 0 ? mPagerAdapter.getPositionOfFragment(resumeFragmentId) : 0;
            if (pageNo >= 0) {
                mViewPager.setCurrentItem(pageNo, false);
            }
        }
        super.onNewIntent(intent);
    }

    private void init() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable("VRWearable", Log.DEBUG)) {
            Log.d("VRWearable", "onCreate");
        }

        setContentView(R.layout.activity_main);

        mRootView = findViewById(R.id.container);
        mTimeView = (TimeView) findViewById(R.id.time);

        init();

        // Turns on the ambient callbacks that onEnterAmbient, onUpdateAmbient and onExitAmbient
        // below rely on.
        setAmbientEnabled();

        mActivitySubscription = getActivityObservable().subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                MainActivity.this.finish();
            }
        });

        // The arrival listener is attached right away, while the pager waits for the permission
        // and then a phone status update, so arrival handling checks for a missing adapter.
        registerNavigationListener();
        askForPermissions();
    }

    /**
     * Returns false and does nothing on a second call. Note that updateVisibleScreens runs here
     * before mViewPager is assigned, so on this pass it only fills the adapter's screen list and
     * skips every page selection step.
     */
    private boolean initializePager() {
        if (mPagerInitialized) {
            return false;
        }
        mPagerInitialized = true;
        mPagerAdapter = new MainPagerAdapter(this, getFragmentManager());
        updateVisibleScreens();
        mViewPager = (ViewPager) findViewById(R.id.viewPager);

        // Set up a listener that receives fragment change updates.
        mViewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        fragmentSelected(position);
                    }

                    @Override
                    public void onPageScrolled(int i, float v, int i1) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {

                    }
                });

        // Set the initial adapter.
        mViewPager.setAdapter(mPagerAdapter);

        // A resume id from the launching intent picks the start page. With no id, -1 leads to page
        // 0.
        long resumeFragmentId = -1;
        if (getIntent().hasExtra("fragment")) {
            resumeFragmentId = getIntent().getLongExtra("fragment", -1);
        }

        final int pageNo = resumeFragmentId >= 0 ? mPagerAdapter.getPositionOfFragment(resumeFragmentId) : 0;
        final long finalResumeFragmentId = resumeFragmentId;

        // Delay scrolling a bit
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mViewPager.setCurrentItem(pageNo, true);
                mCurrentScreen = (int)finalResumeFragmentId;
                fragmentSelected(pageNo);
                if (isAmbient()) {
                    tellAllFragmentsAboutAmbient(true);
                }
                registerScreenUpdates();
                // a navigation or recording change during the delay had no subscriber yet
                updateVisibleScreens();
            }
        }, 500);

        return true;
    }

    /**
     * Maps a pager position to a screen id and then to a fragment tag. mCurrentScreen is updated
     * even when the tag is null, which marks the screen as disabled and clears the data status.
     * Selection flags change only when a different fragment becomes current, and the update timer
     * is woken each time.
     */
    private void fragmentSelected(final int positionTapped) {
        final int fragmentId = (int)mPagerAdapter.getItemId(positionTapped);
        String screenFragmentTag = mPagerAdapter.getFragmentTag(fragmentId);
        this.mCurrentScreen = fragmentId;
        if (screenFragmentTag == null) {
            mCurrentScreenDataStatus = null;
            return; // Screen disabled at the moment
        }

        final Fragment currentPagerFragment = getFragmentManager().findFragmentByTag(screenFragmentTag);
        if (currentPagerFragment == null || !(currentPagerFragment instanceof VRAbstractMainWearableFragment)) {
            mCurrentScreenDataStatus = null;
            return;
        }
        final VRAbstractMainWearableFragment pagerFragment = (VRAbstractMainWearableFragment) currentPagerFragment;

        mCurrentScreenDataStatus = pagerFragment.getDataStatus();

        if (mCurrentFragment == null || currentPagerFragment != mCurrentFragment) {
            if (mCurrentFragment != null) {
                mCurrentFragment.setSelected(false);
            }
            pagerFragment.setSelected(true);
            mCurrentFragment = pagerFragment;
        }
        wakeUpdateTimer();
    }

    /**
     * With the fine location permission already granted, the activity goes straight to phone
     * status updates. Otherwise it shows either the explanation dialog or the system request,
     * depending on whether a rationale should be shown.
     */
    private void askForPermissions() {
        int phoneAccessLocation = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (phoneAccessLocation == PackageManager.PERMISSION_GRANTED) {
            listenPhoneStatusUpdates();
        } else {
            if (FeatureNeedsPermissionDialog.shouldShowPermissionRationale(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
                // User has seen the dialog and denied it before, show reasoning
                showReasonPermissionDialog();
            } else {
                // Never asked. Ask for permission.
                showDefaultPermissionDialog(true);
            }

        }
    }

    /**
     * The first runnable runs on grant and the second on refusal. On refusal, a permission
     * AppConfig records with value 1 leads to the explanation dialog, and any other value closes
     * the activity.
     */
    private void showDefaultPermissionDialog(boolean isAutomatic) {
        FeatureNeedsPermissionDialog.showOrRun(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new Runnable() {
                    @Override
                    public void run() {
                        listenPhoneStatusUpdates();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // User refused confirmation, Should show our custom reason dialog now, or close app
                        if (AppConfig.getAskedPermission(Manifest.permission.ACCESS_FINE_LOCATION) == 1) {
                            showReasonPermissionDialog();
                        } else {
                            MainActivity.this.finish();
                        }
                    }
                }, !isAutomatic);
    }

    /**
     * OK dismisses this dialog and asks again through the request path with isAutomatic false.
     * Cancelling, for example with back, closes the whole activity.
     */
    private void showReasonPermissionDialog() {
        final Dialog dialog = new Dialog(this, R.style.reasonDialogStyle);
        dialog.setContentView(R.layout.dialog_permission);
        dialog.setCancelable(true);
        dialog.show();

        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showDefaultPermissionDialog(false);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
                MainActivity.this.finish();
            }
        });
    }

    /**
     * Releases the four stored subscriptions. The static subject lives on, so this keeps it from
     * holding a finished activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mNavigatorSubscription != null) {
            mNavigatorSubscription.unsubscribe();
        }
        if (mScreenUpdateSubscription != null) {
            mScreenUpdateSubscription.unsubscribe();
        }
        if (mReachedWaypointSubscription != null) {
            mReachedWaypointSubscription.unsubscribe();
        }
        if (mActivitySubscription != null) {
            mActivitySubscription.unsubscribe();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Status 4 means a Play Services problem, and 0 is ignored. Any other value builds the pager
     * (once only) and recomputes the screens. Status 3 is the value updateVisibleScreens treats as
     * connected to the phone, and it also loads the user configuration through the API client when
     * one exists.
     */
    private void listenPhoneStatusUpdates() {
        mPhoneStatusSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                if (integer == 4) {
                    handlePlayServicesError();
                } else if (integer != 0) {
                    MainActivity.this.initializePager();
                    updateVisibleScreens();

                    if (integer == 3 && mGoogleApiClient != null) {
                        UserConfig.loadFromPhone(mGoogleApiClient);
                    }
                }
            }
        });
    }

    /**
     * Success does nothing. A user-resolvable error shows Google's non-cancelable dialog with
     * request code 2323, and closing it in any way finishes the activity. Any other error only
     * shows a toast and leaves the activity open.
     */
    private void handlePlayServicesError() {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            return;
        } else if (GoogleApiAvailability.getInstance().isUserResolvableError(status)) {
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, status,
                    2323, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            MainActivity.this.finish();
                        }
                    });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    MainActivity.this.finish();
                }
            });
            dialog.setCancelable(false);
            dialog.show();
        } else {
            Toast.makeText(this, "Error connecting to Play Services. Please try to restart your watch.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Goes through every page of the adapter, not just the current one, and skips fragments that
     * are missing, not added or not main wearable fragments. Entering ambient passes null details
     * to each fragment.
     */
    private void tellAllFragmentsAboutAmbient(boolean ambientEnter) {
        if (mPagerAdapter == null) {
            return;
        }
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            int fragmentId = (int)mPagerAdapter.getItemId(i);
            String screenFragmentTag = mPagerAdapter.getFragmentTag(fragmentId);
            if (screenFragmentTag != null) {
                Fragment fragment = getFragmentManager().findFragmentByTag(screenFragmentTag);
                if (fragment != null && fragment.isAdded() && fragment instanceof VRAbstractMainWearableFragment) {
                    if (ambientEnter) {
                        ((VRAbstractMainWearableFragment) fragment).onEnterAmbient(null);
                    } else {
                        ((VRAbstractMainWearableFragment) fragment).onExitAmbient();
                    }
                }
            }
        }
    }

    /**
     * Each ambient tick moves the root view by nextFloat()*40-20 on each axis, a value in [-20,
     * 20) pixels. For example, 0.75 gives 10. It then refreshes the data model, the current
     * fragment and the clock.
     */
    @Override
    public void onUpdateAmbient() {
        super.onUpdateAmbient();

        if (mBurnInProtection) {
            mRootView.setX(mRandom.nextFloat() * 40 - 20);
            mRootView.setY(mRandom.nextFloat() * 40 - 20);
        }

        requestCurrentDataModelIfNecessary(true);

        if (mCurrentFragment != null) {
            mCurrentFragment.update();
        }

        // Update time
        mTimeView.showTime();
    }

    /**
     * Before the pager exists this returns early, so the burn-in flag and the clock are left as
     * they were. The delayed start in initializePager later resends ambient state to the fragments
     * through isAmbient.
     */
    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);

        if (mPagerAdapter == null) {
            return;
        }

        // The key is read from the ambient details bundle, and false is used when it is absent.
        mBurnInProtection = ambientDetails.getBoolean("com.google.android.wearable.compat.extra.BURN_IN_PROTECTION", false);

        tellAllFragmentsAboutAmbient(true);

        // Request time
        mTimeView.setVisibility(View.VISIBLE);
        // The clock is shown only in ambient mode and hidden again in onExitAmbient.
        mTimeView.showTime();
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();

        tellAllFragmentsAboutAmbient(false);

        // The view is reset only when an offset could have been applied, which means when burn-in
        // protection was on.
        if (mBurnInProtection) {
            mRootView.setX(0);
            mRootView.setY(0);
        }

        mTimeView.setVisibility(View.GONE);
    }

    /**
     * Builds the list of screen ids to show from the current state. For example, untethered, not
     * navigating, with watch GPS, no phone link, no recording and no debug UI gives [10, 4, 6, 8,
     * 0, 2]. Tethered, connected, not navigating, no GPS gives [4, 8, 2]. Phone status 1 replaces
     * everything with screen 11 alone.
     */
    private void updateVisibleScreens() {
        if(!mPagerInitialized) return;

        ArrayList<Integer> visibleScreens = new ArrayList<>();

        WearNavigatorProvider navigatorProvider = WearNavigatorProvider.getInstance();
        final INavigator navigator = navigatorProvider.getNavigator();

        final boolean isUntetheredMode = !navigatorProvider.isTethered();
        final boolean isConnectedToPhone = mCurrentPhoneStatus == 3;
        final boolean hasConfirmedFromPhoneAppKillWarning = mCurrentPhoneStatus == 1;
        // Tethered navigation counts only while the phone is connected. In untethered mode, the
        // provider's own navigating flag is used.
        final boolean isNavigating = navigatorProvider.isNavigating() && (isConnectedToPhone || isUntetheredMode);
        // The debug setting that enforces GPS makes the watch act as if it had a GPS chip.
        final boolean hasWearGps = LocationProvider.getInstance(this).hasGpsChipLocally() || UserConfig.getDebugEnforceGps();
        final boolean isRecording = WearTrackRecorderProvider.isRecordingOrPaused();

        if (hasConfirmedFromPhoneAppKillWarning) {
            visibleScreens.add(11);
        } else {
            if (!isConnectedToPhone && !hasWearGps) {
                visibleScreens.add(9);
            }
            if (!isNavigating && hasWearGps) {
                visibleScreens.add(10);
            }
            if ((isUntetheredMode || isConnectedToPhone)) {
                visibleScreens.add(4);
            }
            if ((isUntetheredMode || (isConnectedToPhone && isNavigating))) {
                visibleScreens.add(6);
            }
            if (isConnectedToPhone || isUntetheredMode) {
                visibleScreens.add(8);
            }
            if (isUntetheredMode || (isRecording && isConnectedToPhone)) {
                visibleScreens.add(0);
            }
            if (isUntetheredMode || (isConnectedToPhone || hasWearGps)) {
                visibleScreens.add(2);
            }
            if (UserConfig.getDebugUi()) {
                visibleScreens.add(7);
            }
        }

        mPagerAdapter.setVisibleScreens(visibleScreens);

        boolean selectedIndexPointsToValidScreen = false;

        // The map screen (id 6) is auto-selected only on a change into navigating. On the very
        // first valid reading, while mIsNavigating is still null, this happens only for the
        // untethered navigator. A position of 0 or less is not jumped to, so the fallback below
        // still applies.
        if (mViewPager != null && navigator.hasValidData()) {
            if (
                    (mIsNavigating != null || navigator instanceof UntetheredNavigator) &&
                            (mIsNavigating == null || mIsNavigating != isNavigating) &&
                            isNavigating) {
                int mapScreen = mPagerAdapter.getPositionOfFragment(6L);
                if (mapScreen > 0) {
                    mViewPager.setCurrentItem(mapScreen, true);
                    selectedIndexPointsToValidScreen = true;
                }
            }

            mIsNavigating = isNavigating;
        }

        // Select first valid screen, if currently selected one is invalid
        if (!selectedIndexPointsToValidScreen && !visibleScreens.contains(mCurrentScreen) && mViewPager != null) {
            mViewPager.setCurrentItem(0, true);
        }
    }

    /**
     * Navigator and recorder status streams are merged as plain objects. Their values are ignored,
     * and any emission recomputes the screens on the main thread. Any earlier subscription is
     * dropped first so updates are not handled twice.
     */
    private void registerScreenUpdates() {
        if (mScreenUpdateSubscription != null) {
            mScreenUpdateSubscription.unsubscribe();
        }
        mScreenUpdateSubscription =
                WearNavigatorProvider.getInstance().getStatusChangedObservable().cast(Object.class)
                        .mergeWith(WearTrackRecorderProvider.getInstance().getStatusChangedObservable().cast(Object.class))
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object integer) {
                        updateVisibleScreens();
                    }
                });
    }

    /**
     * Reacts only to nearby type 1, the arrival state. It then needs a live activity, a navigator
     * with a route, a recently arrived waypoint, and that waypoint being the top one in the
     * waypoint list. If any of these fails, nothing happens.
     */
    private void registerNavigationListener() {
        if (mNavigatorSubscription != null) {
            mNavigatorSubscription.unsubscribe();
        }
        if (mReachedWaypointSubscription != null) {
            mReachedWaypointSubscription.unsubscribe();
        }
        mReachedWaypointSubscription = WearNavigatorProvider.getInstance().getNearbyObservable().
                observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer nearbyType) {
                if (nearbyType != 1) {
                    return; // Only handle arrive state
                }

                if (isFinishing()) {
                    return;
                }

                final INavigator navigator = WearNavigatorProvider.getInstance().getNavigator();
                if (navigator == null) return;

                final RouteWaypoints route = (RouteWaypoints)navigator.getNavigationObject();
                if (route == null) return;

                final RouteWaypoint waypointArrived = WearNavigatorProvider.getInstance().getWaypointAlarmController().getRecentArrivedFirstTime();
                if (waypointArrived == null) return;
                final int waypointIndex = route.getIndex(waypointArrived);

                final int topWaypointIndexForNavigator = WearNavigatorProvider.getInstance().getWaypointAlarmController().getTopWaypointIndexToShowInWpList(navigator);
                if (topWaypointIndexForNavigator != waypointIndex) {
                    return;
                }

                final boolean isLastWaypoint = route.isLast(waypointArrived);

                // For an intermediate waypoint, the pager moves to the map screen, using the same
                // rule that position 0 is not used. The Vibrator pattern alternates off and on
                // times with no repeat: wait 1500 ms, buzz 500, pause 500, buzz 500.
                if (!isLastWaypoint) {
                    if (mPagerAdapter != null) {
                        int mapFragmentPosition = mPagerAdapter.getPositionOfFragment(6L);
                        if (mapFragmentPosition > 0) {
                            mViewPager.setCurrentItem(mapFragmentPosition, true);
                        }
                    }
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        long[] pattern = {1500, 500, 500, 500};
                        vibrator.vibrate(pattern, -1);
                    }
                } else {
                    // The last waypoint reverses the emphasis: wait 500 ms, a long 1500 ms buzz,
                    // pause 500, buzz 500. It then opens the trip success screen.
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        long[] pattern = {500, 1500, 500, 500};
                        vibrator.vibrate(pattern, -1);
                    }

                    Intent success = new Intent(MainActivity.this, TripSuccessActivity.class);
                    startActivity(success);
                }

                // The visible fragment is refreshed after either branch so it shows the new
                // arrival state.
                VRAbstractMainWearableFragment currentFragment = getCurrentFragment();
                if (currentFragment != null) {
                    currentFragment.update();
                }
            }
        });
    }

    /**
     * Returns the value kept up to date by fragmentSelected and cleared by getCurrentFragment.
     */
    @Override
    protected ScreenDataStatus getCurrentScreenDataStatus() {
        return mCurrentScreenDataStatus;
    }

    /**
     * Takes a screen id, not a position, and needs the pager to be initialized, because the
     * adapter and view pager are used without checks.
     */
    public void setCurrentFragment(long fragmentId, boolean smoothScroll) {
        final int position = mPagerAdapter.getPositionOfFragment(fragmentId);
        mViewPager.setCurrentItem(position, smoothScroll);
    }

    /**
     * Resolves the fragment from the stored screen id through its tag. A disabled screen returns
     * null and clears the data status, and a tag with no fragment also returns null. The cast
     * assumes any fragment found under a screen tag is a main wearable fragment.
     */
    @Override
    protected VRAbstractMainWearableFragment getCurrentFragment() {
        if (mPagerAdapter == null) {
            return null;
        }

        final int currentFragmentPosition = mCurrentScreen;
        final int fragmentId = currentFragmentPosition;
        String screenFragmentTag = mPagerAdapter.getFragmentTag(fragmentId);
        this.mCurrentScreen = fragmentId;
        if (screenFragmentTag == null) {
            mCurrentScreenDataStatus = null;
            return null;
        }
        return (VRAbstractMainWearableFragment)getFragmentManager().findFragmentByTag(screenFragmentTag);
    }

    /**
     * The map screen gets every key first, and its result is returned as is. With no current
     * fragment, even the Casio key below is not handled.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        final VRAbstractMainWearableFragment currentFragment = getCurrentFragment();
        if (currentFragment == null) {
            return false;
        }
        if (currentFragment instanceof MapFragment) {
            return ((MapFragment)currentFragment).onKeydown(keyCode, event);
        }

        // Casio hardware button 266 jumps to screen 8
        final String manufacturer = Build.MANUFACTURER;
        if (manufacturer.equals("CASIO") && keyCode == 266) {
            setCurrentFragment(8L, true);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On result 1241 the permission is checked again. Still denied only shows a toast and
        // leaves the pager unbuilt, while granted starts listening for phone status.
        if (requestCode == 1241) {
            int phoneAccessLocation = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (phoneAccessLocation == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "Please enable Location permission in Settings to continue", Toast.LENGTH_SHORT).show();
            } else {
                listenPhoneStatusUpdates();
            }
        }
    }
}
