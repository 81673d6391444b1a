/*
 * Shows one locally stored route on a screen with a map preview, a tabbed pager, a start or stop
 * navigation button, and controls to copy the route to connected watches or remove it from them.
 * The route id comes from the fragment arguments. loadRoute fetches the route. The first time,
 * onRouteLoaded builds the pager, buttons and map; on later loads it refreshes the map and the
 * tabs. Three streams set up once in onCreateView drive later updates: route-change events reload
 * the route, transfer events for this route update the watch progress views, and device-list
 * changes refresh which watch buttons are visible. Sending runs from a warning dialog through
 * device choice to RoutePreparation and UntetherManager, with a low-resolution retry when the
 * route is too big; removal sends a delete request to each chosen watch.
 */
package com.normetia.viewranger.ui.route_details_local;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRTrackAndBeaconActionsController;
import com.normetia.viewranger.map.MapView;
import com.normetia.viewranger.map_new.providers.OnlineTileProvider;
import com.normetia.viewranger.map_new.utils.MapShowObjectsUtils;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.RouteFollowDialog;
import com.normetia.viewranger.ui.route_details_local.altgraphtab.AltGraphTabFragment;
import com.normetia.viewranger.ui.route_details_local.infotab.InfoTabFragment;
import com.normetia.viewranger.ui.route_details_local.waypointstab.WaypointsTabFragment;
import com.normetia.viewranger.ui.tips.tooltip.TooltipDrawable;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.GPSCheckHelper;
import com.normetia.viewranger.wearable.WearDevices;
import com.normetia.viewranger.wearable.untether.RoutePreparation;
import com.normetia.viewranger.wearable.untether.SenderDetails;
import com.normetia.viewranger.wearable.untether.UntetherManager;
import com.normetia.viewranger.wearable.untether.UntetheredRoute;
import com.normetia.viewranger.wearcommunication.RequestHandler;
import com.normetia.viewranger.wearcommunication.WearDevice;
import com.normetia.viewranger.wearcommunication.WearRequest;
import com.normetia.viewranger.wearcommunication.requests.RouteDeleteRequest;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * The only use of the track-and-buddy listener is an empty statusChanged. mView and the views
 * bound from it are kept across view re-creation, so each view lookup and each subscription in
 * onCreateView happens once per fragment instance.
 */
public class RouteDetailsLocalFragment extends Fragment implements VRTrackAndBeaconActionsController.VRTrackAndBuddyActionBarLogicListener {

    /**
     * Route id read from the arguments. 0 means no route, and loadRoute then does nothing.
     */
    private int mRouteId = 0;
    /**
     * Latest loaded route. It stays null until the first load succeeds, and the watch button
     * handlers and loadMapView dereference it.
     */
    private VRRoute mRoute = null;

    private RouteDetailsPagerAdapter mPagerAdapter;

    /**
     * Root view, inflated once. Later onCreateView calls return this same view instead of
     * inflating a new one.
     */
    private View mView;
    private ViewPager mViewPager;
    private View mTooltipView;
    private Button mStartOrStopButton;
    private View mAddToWatch;
    private View mAddToWatchProgress;
    private View mAddtoWatchProgressSuccess;
    private View mExistsOnWatch;
    /**
     * Follows the "don't show again" item in the repeat warning dialog. Both dialog buttons read
     * it to decide whether to store the opt-out.
     */
    private boolean dontShowAddWatchAgain = false;
    private ProgressWheel progress;
    /**
     * Name put into the transfer success toast. It is set when a target device is picked, and on
     * removal with exactly one device it is set from that device's id.
     */
    private String mPrimaryWatchName;
    private MapView mapView;
    /**
     * Read only while the view is first inflated, so showToolTip has an effect only if it is
     * called before then.
     */
    private boolean showTooltip;


    /**
     * The tooltip stays off unless showToolTip turns it on.
     */
    public RouteDetailsLocalFragment(){
        showTooltip = false;
    }

    /**
     * Arguments travel in a Bundle so they survive fragment re-creation. onCreateView reads
     * routeId with a default of 0, and onRouteLoaded reads hasRouteImage with a default of true.
     */
    public static RouteDetailsLocalFragment newInstance(int routeServerId, boolean hasRouteImage) {
        RouteDetailsLocalFragment fragment = new RouteDetailsLocalFragment();

        //Set arguments
        Bundle args = new Bundle();
        args.putInt("routeId", routeServerId);
        args.putBoolean("hasRouteImage", hasRouteImage);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds the view and its subscriptions only when mView is null. On a later call, such as
     * after the fragment's view is destroyed and re-created, it detaches the cached view from any
     * parent so the framework can attach it again, and it does not register the streams a second
     * time. Each subscription is handed to the activity through registerSubscription.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (mView == null) {

            mView = inflater.inflate(R.layout.fragment_route_local_main, container, false);
            Toolbar toolbar = (Toolbar) mView.findViewById(R.id.toolbar);

            mapView = (MapView) mView.findViewById(R.id.map);
            progress = (ProgressWheel) mView.findViewById(R.id.progress);
            progress.setLinearProgress(true);

            mAddToWatchProgress = mView.findViewById(R.id.addToWatchProgressView);
            mAddtoWatchProgressSuccess = mView.findViewById(R.id.addToWatchSuccess);
            mAddToWatch = mView.findViewById(R.id.add_to_watch);
            mExistsOnWatch = mView.findViewById(R.id.exists_on_watch);
            mViewPager = (ViewPager) mView.findViewById(R.id.viewpager);
            mTooltipView = mView.findViewById(R.id.tooltip);
            ImageView tooltipImage = (ImageView) mView.findViewById(R.id.tooltip_image);
            ((BaseActivity) getActivity()).setSupportActionBar(toolbar);
            ((BaseActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((BaseActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

            // Claims the gesture for the map. Without these calls the ViewPager and the collapsing
            // toolbar could intercept a drag, and the map would not pan.
            mapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mViewPager.requestDisallowInterceptTouchEvent(true);
                    final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) mView.findViewById(R.id.main_collapsing);
                    collapsingToolbarLayout.requestDisallowInterceptTouchEvent(true);
                    // The map's own onTouchEvent result decides whether the event counts as
                    // consumed.
                    boolean result = mapView.onTouchEvent(event);
                    return result;
                }
            });


            // The tooltip appears only when the fragment asked for it and the settings say it has
            // not been shown; otherwise the tooltip view is hidden.
            if(!UserSettings.getInstance().isToolTipRouteMapShown() && showTooltip) {
                // The pointer is half the tooltip width and half its height. With 20dp by 24dp
                // converted through ScreenUtils.dp, that gives a pointer 10dp wide and 12dp tall.
                int tooltipHeightPx = ScreenUtils.dp(24);
                int tooltipWidthPx = ScreenUtils.dp(20);
                TooltipDrawable tooltip = new TooltipDrawable(
                        2,
                       10,
                       tooltipWidthPx / 2,
                      0xE6616161
                );
                tooltip.setCornerRadius(4);
                tooltip.setPointerWidth(tooltipWidthPx / 2);
                tooltip.setPointerHeight(tooltipHeightPx / 2);

                if(mTooltipView != null){

                    // Padding is captured before setBackground and restored afterwards, because
                    // setting a drawable background can replace the view's padding with the
                    // drawable's own padding.
                    final int top = mTooltipView.getPaddingTop();
                    final int bottom = mTooltipView.getPaddingBottom();
                    final int left = mTooltipView.getPaddingLeft();
                    final int right = mTooltipView.getPaddingRight();

                    mTooltipView.setBackground(tooltip);
                    mTooltipView.setPadding(left, top, right, bottom);
                    mTooltipView.setVisibility(View.VISIBLE);
                    UserSettings.getInstance().setTooltipRouteMapSaveOffline(true);
                }


                Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.scale_anim);

                // Chains two animations: when the scale-in ends, animateToolTip fades the tooltip
                // out and then hides it.
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if(mTooltipView != null){
                            animateToolTip();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                mTooltipView.startAnimation(a);
            }else{
                mTooltipView.setVisibility(View.GONE);
            }


            // Read here rather than in the constructor because newInstance sets the arguments
            // after construction.
            mRouteId = getArguments().getInt("routeId", 0);

            // Starts the first asynchronous load; the streams below handle later changes.
            loadRoute();

            // Reloads the route whenever persistence reports a change to a route whose POIID
            // matches this id. debounce waits until 300 ms pass without another event, so a burst
            // of quick saves causes only one reload.
            Subscription subscription = VRObjectPersistenceController.getObjectPersistenceController()
                    .getRouteChangedObservable()
                    .filter(new Func1<VRRoute, Boolean>() {
                        @Override
                        public Boolean call(VRRoute route) {
                            return route.getPOIID() == mRouteId;
                        }
                    })
                    .debounce(300, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<VRRoute>() {
                        @Override
                        public void call(VRRoute route) {
                            loadRoute();
                        }
                    });
            ((BaseActivity) getActivity()).registerSubscription(subscription);

            // Passes only watch transfer events whose objectId text equals this route's POIID as a
            // string. Events that arrive before the route has loaded are dropped because mRoute is
            // still null.
            subscription = UntetherManager.getInstance()
                    .getSubject()
                    .filter(new Func1<SenderDetails, Boolean>() {

                        @Override
                        public Boolean call(SenderDetails senderDetails) {

                            if (mRoute != null && senderDetails.objectId != null && senderDetails.objectId.equals(String.valueOf(mRoute.getPOIID()))) {
                                return true;
                            } else {
                                return false;
                            }

                        }
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<SenderDetails>() {
                        @Override
                        public void call(SenderDetails senderDetails) {
                            untetherProgressUpdate(senderDetails);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Errors are only printed. In RxJava an error ends the stream, so no
                            // later progress events reach this screen.
                            throwable.printStackTrace();
                        }
                    });

            ((BaseActivity) getActivity()).registerSubscription(subscription);


            // Whenever the set of known watches changes, refreshes the add and on-watch buttons
            // and asks the activity to refresh route availability. The cast throws
            // ClassCastException if the host is not a RouteDetailsLocalActivity.
            subscription = WearDevices.getInstance().getUpdatedObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                            updateSendButtonVisibility();
                            ((RouteDetailsLocalActivity)getActivity()).refreshRouteAvailable();
                        }
                    });
            ((BaseActivity)getActivity()).registerSubscription(subscription);

        } else {
            // A view can have only one parent, so the cached view is detached first. Returning a
            // view still attached elsewhere would make the framework throw when it adds it.
            if (container != null) {
                container.removeView(mView);
            }
            if (mView.getParent() != null) {

                ((ViewGroup) mView.getParent()).removeView(mView);
            }

        }

        return mView;
    }

    /**
     * Must be called before onCreateView first runs; later calls change nothing that is already
     * shown.
     */
    public void showToolTip(boolean showTooltip){
        this.showTooltip = showTooltip;
    }

    /**
     * Fades the tooltip out, then sets it GONE so it no longer takes layout space or receives
     * touches. It runs when the scale-in animation ends.
     */
    private void animateToolTip(){
        Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_slow);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTooltipView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        mTooltipView.startAnimation(fadeOut);
    }

    /**
     * Loads the route by id and delivers it on the main thread. A null result means the route no
     * longer exists, so the host activity is closed. A non-null route replaces mRoute and triggers
     * onRouteLoaded. Errors are only printed.
     */
    private void loadRoute() {
        if(mRouteId != 0) {
            Subscription sub = RoutesPersistenceController.loadRoute(mRouteId)
                                    .delay(10, TimeUnit.MILLISECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<VRRoute>() {
                                        @Override
                                        public void call(VRRoute route) {
                                            if (route == null) {
                                                // getActivity returns null once the fragment is
                                                // detached, so finishing the activity is guarded.
                                                Activity activity = getActivity();
                                                if (activity != null) {
                                                    activity.finish();
                                                }
                                            } else {
                                                mRoute = route;
                                                onRouteLoaded();

                                            }
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            throwable.printStackTrace();
                                        }
                                    });

        }
    }

    /**
     * Runs on the main thread after each successful load. The first time, it creates the pager
     * adapter with the route, links the tabs, the start button and the watch buttons, then draws
     * the map. On later loads it redraws the map and tells the three tabs to reload. Each pass
     * also posts a route view for the route's server id and rebuilds the options menu.
     */
    private void onRouteLoaded() {
        // The load completes asynchronously, so all view work is skipped if the fragment has lost
        // its activity or the activity is closing.
        if (getActivity() != null && (!getActivity().isFinishing())) {

            TextView title = (TextView) mView.findViewById(R.id.toolbar_title);
            title.setText(mRoute == null ? "null" : mRoute.getName());

            if (mViewPager == null || mPagerAdapter == null) {

                mPagerAdapter = new RouteDetailsPagerAdapter(getActivity(), getChildFragmentManager(), mRoute, getArguments().getBoolean("hasRouteImage", true));
                mViewPager.setAdapter(mPagerAdapter);
                // Setting the limit to the page count keeps every page alive, instead of only the
                // neighbours of the current page.
                mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());

                TabLayout tabLayout = (TabLayout) mView.findViewById(R.id.tabs);
                tabLayout.setupWithViewPager(mViewPager);

                mStartOrStopButton = (Button) mView.findViewById(R.id.start_route);
                showMainButton();

                mAddToWatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAddToWatchWarningDialog();
                    }
                });
                // Runs after the add listener is set, so the buttons match the watches known at
                // this moment.
                updateSendButtonVisibility();
                mExistsOnWatch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showRemoveConfirmationDialog();
                    }
                });

                // On the first load the map is drawn here, once the buttons are wired.
                loadMapView();
            } else {
                // Redrawing on every later load keeps the map in step with changes to the route.
                loadMapView();
                loadRouteInAllFragments(mRoute.getPOIID());
            }

            // The result is ignored and errors are swallowed, so a failed request never affects
            // the screen.
            RoutesService.getService().postRouteViews(mRoute.getServerId())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Void>() {
                        @Override
                        public void call(Void aVoid) {
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {

                        }
                    });

            // Makes the activity rebuild its menu now that a route is available.
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Computes a map area around the route and asks MapShowObjectsUtils to render it into a square
     * whose side is the screen's smallest size. The east edge is pushed out by a factor taken from
     * the screen size. For example, with a smallest size of 1080 and a density of 3, pHeight is
     * 360, mZoomFactor is 82/360 ≈ 0.228 and zoomFactor ≈ 1.295, so the east longitude grows by
     * about 29.5% of the route's width. The rectangle is then passed through multiply with 1.2 and
     * 1.25.
     */
    private void loadMapView() {
        VRCoordinateRect bounds = mRoute.getCoordinateBounds();

        double visible = ScreenUtils.getSmallestSize();
        double dp = 82;
        double dpi = ScreenUtils.getDensity();
        double pHeight = visible / dpi;
        double mZoomFactor = dp / pHeight;
        // The factor stays above 1 only while pHeight is greater than 82; at exactly 82 the
        // division yields infinity.
        double zoomFactor = (1 / (1 - mZoomFactor));
        double latMultiplier = 1.2d;
        double lonMultiplier = 1.25d;

        // The south-west corner stays fixed. Only the opposite corner is rebuilt, keeping the
        // north latitude and moving the east longitude.
        VRCoordinate southWest = bounds.getSouthWest();
        double left2 = bounds.getNorthLatitude();
        // stretch the east edge by the zoom factor
        double bottom2 = bounds.getEastLongitude() + (bounds.widthLon()*(zoomFactor-1));

        VRLatLonCoordinate northEast = new VRLatLonCoordinate(left2, bottom2);

        VRCoordinateRect largerArea = new VRCoordinateRect(southWest, northEast).multiply(latMultiplier, lonMultiplier);
        int size = ScreenUtils.getSmallestSize();
        // Width and height are both the smallest screen size, so the rendered area is square.
        Subscription sub = MapShowObjectsUtils.showMapForObject(mapView, mRoute, size, size, largerArea, true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean shown) {
                        // The legend is on only for an online tile provider. The null checks cover
                        // a map that has no drawer or provider yet.
                        if(mapView.getMapDrawer() != null && mapView.getMapDrawer().getTileProvider() != null) {
                            mapView.setLegendEnabled(mapView.getMapDrawer().getTileProvider() instanceof OnlineTileProvider);
                            mapView.invalidate();
                        }

                        if(getContext() != null
                                && mapView.getMapDrawer() != null
                                && mapView.getMapDrawer().getCopyright() != null){
                            if (StringUtils.containsIgnoreCase(mapView.getMapDrawer().getCopyright(), "mapbox")) {
                                mapView.setAttributionEnabled(true);
                                mapView.setAttributionDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_mapbox_logo_icon_png));
                            }
                        }
                    }
                });

    }

    /**
     * Each event first hides the on-watch and success views and shows the progress row and wheel;
     * the action code may then override that. Action 4 hides the progress. Action 2 shows a
     * success toast and the success view. Action 3 hides everything and shows a failure dialog.
     * Any other code leaves the progress showing.
     */
    private void untetherProgressUpdate(SenderDetails senderDetails) {
        if (mExistsOnWatch != null) {
            mExistsOnWatch.setVisibility(View.GONE);
        }
        if (mAddtoWatchProgressSuccess != null) {
            mAddtoWatchProgressSuccess.setVisibility(View.GONE);
        }
        if (mAddToWatchProgress != null) {
            mAddToWatchProgress.setVisibility(View.VISIBLE);
        }
        progress.setVisibility(View.VISIBLE);
        // Float division gives a fraction: progress 3 of maxProgress 12 gives 0.25. A maxProgress
        // of 0 gives NaN or infinity rather than an exception.
        float progressVal = ((float) senderDetails.progress / (float) senderDetails.maxProgress);
        progress.setProgress(progressVal);
        if (senderDetails.action == 4) {
            if (mAddToWatchProgress != null) {
                mAddToWatchProgress.setVisibility(View.GONE);
            }
            progress.setVisibility(View.GONE);
        }

        if(senderDetails.action == 2){
            // The %@ placeholder in the message is replaced with the watch name, or with an empty
            // string when no name is set.
            Toast.makeText(getContext(), getString(R.string.route_transfer_successful_message).replace("%@", StringUtils.defaultString(mPrimaryWatchName)), Toast.LENGTH_SHORT).show();
            if (mAddtoWatchProgressSuccess != null) {
                mAddtoWatchProgressSuccess.setVisibility(View.VISIBLE);
            }
            if (mAddToWatchProgress != null) {
                mAddToWatchProgress.setVisibility(View.GONE);
            }
            progress.setVisibility(View.GONE);
        }

        if(senderDetails.action == 3){
            if (mAddtoWatchProgressSuccess != null) {
                mAddtoWatchProgressSuccess.setVisibility(View.GONE);
            }
            if (mAddToWatchProgress != null) {
                mAddToWatchProgress.setVisibility(View.GONE);
            }
            progress.setVisibility(View.GONE);
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
            builder.content(getString(R.string.route_transfer_failed_message));
            builder.cancelable(true);
            builder.positiveText(getString(R.string.dialog_button_ok));

            builder.show();
        }
    }

    /**
     * Sends a delete request for the route's base object id to one watch and reacts to each status
     * string it returns. OK shows a toast naming the watch, refreshes the buttons and asks
     * WearDevices to refresh that device. ERROR, or a stream error, shows a generic error toast.
     */
    private void deleteFromDevice(final String id, final String wearDeviceName) {
        RequestHandler handler = VRApplication.getVRGoogleApiClient().getRequestHandler();

        WearRequest<String, String> request = new RouteDeleteRequest(mRoute.getBaseObjectId());
        handler.sendRequestTo(id, request);
        request.getObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String status) {

                        // The comparison is exact and case-sensitive; statuses other than OK and
                        // ERROR are ignored.
                        if (status.equals("OK")){
                            Toast.makeText(getContext(), getString(R.string.route_transfer_remove_successful_message).replace("%@", wearDeviceName), Toast.LENGTH_SHORT).show();
                            updateSendButtonVisibility();
                            WearDevices.getInstance().updateDevice(id);
                        }  else if (status.equals("ERROR")){
                            Toast.makeText(getContext(), getString(R.string.errorcontent_unknownError), Toast.LENGTH_SHORT).show();

                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Toast.makeText(getContext(), getString(R.string.errorcontent_unknownError), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Collects the devices that hold the route. On completion it asks with a multi-select list
     * when there are several, or with a simple confirm when there is exactly one. With no devices,
     * or on error, nothing is shown.
     */
    public void showRemoveConfirmationDialog() {
        final ArrayList<WearDevice> devices = new ArrayList<>();
        WearDevices.getInstance().getDevicesWithRoute(mRoute.getBaseObjectId()).subscribe(new Subscriber<WearDevice>() {
            @Override
            public void onCompleted() {

                if(devices.size() > 1){
                    final ArrayList<String> options = new ArrayList<>();
                    final ArrayList<String> wearId = new ArrayList<>();
                    for(WearDevice v : devices){
                        options.add(v.getName());
                        wearId.add(v.getId());
                    }
                    showDeviceListConfirmationDialog(wearId, options);



                }else if(devices.size() == 1){
                    mPrimaryWatchName = devices.get(0).getId();
                    showDefaultConfirmationDialog(devices.get(0).getId(), devices.get(0).getName());
                }


            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(WearDevice wearDevice) {
                devices.add(wearDevice);
            }
        });
    }

    /**
     * Confirms removal from one watch. Only the positive button acts, calling deleteFromDevice
     * with the given id and name.
     */
    private void showDefaultConfirmationDialog(final String wearDeviceIds, final String wearDeviceName) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.content(getString(R.string.route_transfer_remove_message));
        builder.cancelable(true);
        builder.positiveText(getString(R.string.route_transfer_remove_button));
        builder.negativeText(getString(R.string.dialog_button_cancel));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                deleteFromDevice(wearDeviceIds, wearDeviceName);


            }
        });

        builder.show();
    }

    /**
     * Lists the watches by name and removes the route from each one picked. Without
     * alwaysCallMultiChoiceCallback, the library calls onSelection when the positive button is
     * pressed, so the deletes start there and the onPositive handler stays empty.
     */
    private void showDeviceListConfirmationDialog(final ArrayList<String> wearDeviceIds, final ArrayList<String> wearDeviceName) {

        final ArrayList<Integer> selectedDevices = new ArrayList<>();
        final ArrayList<String> selectedDevicesName = new ArrayList<>();

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.content(getString(R.string.route_transfer_remove_message));
        builder.items(wearDeviceName);

        builder.cancelable(true);
        builder.positiveText(getString(R.string.route_transfer_remove_button));
        builder.negativeText(getString(R.string.dialog_button_cancel));
        builder.itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
            @Override
            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                // which holds the picked positions, and each position indexes both parallel lists.
                // For example, picking positions 0 and 2 sends deletes to wearDeviceIds entries 0
                // and 2, labelled with names 0 and 2.
                for (Integer v : which) {
                    selectedDevices.add(v);
                    selectedDevicesName.add(wearDeviceIds.get(v));

                }

                // An empty selection sends no delete request.
                if (selectedDevices.size() > 0) {
                    for (int i = 0; i < selectedDevicesName.size(); i++) {

                        deleteFromDevice(selectedDevicesName.get(i), wearDeviceName.get(selectedDevices.get(i)));
                    }

                }
                return true;
            }
        });
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

            }
        });
        builder.show();
    }

    /**
     * Three cases, decided by settings. On the very first use the warning shows without an
     * opt-out. On later uses it shows with a "don't show again" item, unless the user opted out
     * before. Once opted out, the route is sent straight away.
     */
    private void  showAddToWatchWarningDialog() {

        if (UserSettings.getInstance().getAddWatchFirstTime()) {
            // Cleared before the dialog shows, so even cancelling the first dialog counts as the
            // first use having happened.
            UserSettings.getInstance().setAddWatchFirstTime(false);
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
            builder.title(getString(R.string.route_transfer_dialog_title));
            builder.content(getString(R.string.route_transfer_dialog_message));
            builder.cancelable(true);
            builder.positiveText(getString(R.string.dialog_button_continue));
            builder.negativeText(getString(R.string.route_transfer_dialog_button_negative));
            builder.forceStacking(true);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog,
                                    @NonNull DialogAction which) {
                    sendRouteToWatch();
                }
            });
            builder.show();
        } else if (!UserSettings.getInstance().getAddWatchFirstTime() && !UserSettings.getInstance().getAddWatchDontAskAgain()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
            builder.title(getString(R.string.route_transfer_dialog_title));
            builder.content(getString(R.string.route_transfer_dialog_message));
            builder.cancelable(true);
            builder.positiveText(getString(R.string.dialog_button_continue));
            builder.negativeText(getString(R.string.route_transfer_dialog_button_negative));
            builder.forceStacking(true);
            builder.items(getString(R.string.route_transfer_dialog_dont_show_again));
            // With alwaysCallMultiChoiceCallback set below, this runs on each tap, so the flag
            // follows whether the single item at position 0 is currently checked.
            builder.itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {
                @Override
                public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                    if (which.length > 0 && which[0] == 0) {
                        dontShowAddWatchAgain = true;
                        return true;
                    }
                    dontShowAddWatchAgain = false;
                    return false;

                }
            });
            builder.alwaysCallMultiChoiceCallback();
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // The opt-out is stored whichever button is pressed, but only the positive
                    // button sends the route.
                    if (dontShowAddWatchAgain) {
                        UserSettings.getInstance().setAddWatchDontAskAgain(true);
                    }
                    sendRouteToWatch();
                }
            });
            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    if (dontShowAddWatchAgain) {
                        UserSettings.getInstance().setAddWatchDontAskAgain(true);
                    }
                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            sendRouteToWatch();

        }
    }

    /**
     * Refreshes the two watch buttons from WearDevices. The on-watch icon shows when any device
     * holds the route, and the add button shows when a connected device has GPS. If a transfer has
     * just succeeded and the success view is still visible, postponeOnWatchIcon reveals the icon
     * later instead of at once.
     */
    private void updateSendButtonVisibility() {
        // Reads mRoute's base object id, so a route must have loaded before this runs.
        WearDevices.getInstance().isRouteOnAnyDevice(mRoute.getBaseObjectId())
                .subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean isOnDevice) {
                if (isOnDevice) {
                    if (mAddtoWatchProgressSuccess.getVisibility() == View.VISIBLE) {
                        postponeOnWatchIcon();
                    } else {
                        mExistsOnWatch.setVisibility(View.VISIBLE);
                    }
                } else {
                    mExistsOnWatch.setVisibility(View.GONE);
                }
            }
        });

        WearDevices.getInstance().hasConnectedWithGPS()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean hasGPS) {
                        if(hasGPS) {
                            mAddToWatch.setVisibility(View.VISIBLE);
                        } else {
                            mAddToWatch.setVisibility(View.GONE);
                        }

                    }
                });
    }


    /**
     * Leaves the success view up for 3 seconds, then cross-fades over 500 ms. The on-watch icon
     * fades in from alpha 0, while the success view fades out and is set GONE when its fade ends.
     * The null listener on the icon clears any listener left from an earlier animate call on the
     * same view.
     */
    private void postponeOnWatchIcon() {
        Observable.timer(3, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {

                        mExistsOnWatch.setAlpha(0);
                        mExistsOnWatch.setVisibility(View.VISIBLE);
                        mExistsOnWatch.animate().alpha(1).setDuration(500).setListener(null);
                        mAddtoWatchProgressSuccess.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mAddtoWatchProgressSuccess.setVisibility(View.GONE);
                            }
                        });
                    }
                });
    }

    /**
     * Gathers the connected devices that have GPS. With several, the user picks one. With exactly
     * one, it is used directly and its name is stored for the success toast. With none, or on
     * error, nothing happens. Each send first tries full resolution.
     */
    private void sendRouteToWatch() {
        final ArrayList<WearDevice> enabledDevices = new ArrayList<>();
        WearDevices.getInstance().getConnectedWithGPS().subscribe(new Subscriber<WearDevice>() {
            @Override
            public void onCompleted() {
                if(enabledDevices.size() > 1){
                    chooseDevice(enabledDevices, new OnDeviceChosen() {
                        @Override
                        public void onDevice(String wearDeviceId) {
                            prepareRoute(wearDeviceId, false);
                        }
                    });
                }else if(enabledDevices.size() == 1){
                    //Set primary watch name
                    mPrimaryWatchName = enabledDevices.get(0).getName();
                    prepareRoute(enabledDevices.get(0).getId(), false);
                }

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(WearDevice wearDevice) {
                enabledDevices.add(wearDevice);
            }
        });




    }

    /**
     * Shows the device names in the given order and maps the tapped position back to the copied
     * list. It stores the chosen name for the success toast before passing the id on.
     */
    private void chooseDevice(List<WearDevice> enabledDevices, final OnDeviceChosen listener) {
        final ArrayList<WearDevice> devices = new ArrayList<>();
        devices.addAll(enabledDevices);
        ArrayList<String> deviceNames = new ArrayList<>();
        for (WearDevice device : enabledDevices) {
            deviceNames.add(device.getName());
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.title(R.string.route_transfer_choose_device);
        builder.items(deviceNames);
        builder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                mPrimaryWatchName = devices.get(position).getName();
                listener.onDevice(devices.get(position).getId());

            }
        });
        builder.show();
    }

    /**
     * Builds the watch package for the route and hands it to UntetherManager for the chosen watch.
     * If a full-resolution attempt fails as too big, the user is offered a lower-resolution retry
     * when one exists, or is told the route cannot be sent. The retry passes allowLowRes as true,
     * so a second too-big failure opens no further dialog.
     */
    private void prepareRoute(final String wearDeviceId, final boolean allowLowRes) {
        final RoutePreparation preparation = new RoutePreparation(mRouteId, wearDeviceId, allowLowRes);
        preparation.prepare()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<UntetheredRoute>() {
                    @Override
                    public void call(UntetheredRoute untetheredRoute) {

                        UntetherManager.getInstance().shareRoute(getContext(), wearDeviceId, untetheredRoute);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {


                        // Only a too-big failure on a full-resolution attempt opens a dialog.
                        // Other errors, and any failure of the low-resolution retry, are only
                        // logged.
                        if (!allowLowRes && throwable instanceof RoutePreparation.RouteTooBigThrowable) {
                            boolean hasLowerLevel = ((RoutePreparation.RouteTooBigThrowable) throwable).hasWorseResolution;
                            if (hasLowerLevel) {
                                confirmRouteLowResolution(wearDeviceId);
                            } else {
                                confirmRouteTooLongForWatch();
                            }
                        }


                        // Each failure is logged along with the preparation's log text, including
                        // failures that also opened a dialog.
                        Analytics.logError(getContext(), throwable, preparation.getLog().toString(), false);
                    }
                });


    }

    /**
     * Continuing restarts preparation for the same watch with allowLowRes set to true; cancelling
     * ends the transfer.
     */
    private void confirmRouteLowResolution(final String wearDeviceId) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.content(R.string.route_transfer_too_long_low_res);
        builder.positiveText(R.string.dialog_button_continue);
        builder.negativeText(R.string.dialog_button_cancel);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                prepareRoute(wearDeviceId, true);
            }
        });
        builder.show();

    }

    /**
     * Offers only an OK button, because this case is reached only when no lower resolution exists.
     */
    private void confirmRouteTooLongForWatch() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
        builder.content(R.string.route_transfer_too_long_give_up);
        builder.negativeText(R.string.dialog_button_ok);
        builder.show();
    }

    /**
     * Callback from chooseDevice, carrying the id of the picked watch.
     */
    interface OnDeviceChosen{
        void onDevice(String wearDeviceId);
    }

    /**
     * Required by the listener interface; this screen has nothing to update.
     */
    @Override
    public void statusChanged() {
        //NOP
    }



    /**
     * Sets the start/stop button from the navigation state. It reads stop, on red, only when the
     * navigator is following a VRRoute whose POIID equals this route's; otherwise it reads start,
     * on green. The click listener captures that state now, so this must run again after
     * navigation changes, as the stop callback does.
     */
    private void showMainButton() {

        // With app store flag 11 and no GPS hardware, the button is hidden and no click listener
        // is set.
        if (VRConfigure.getAppStoreFlag() == 11 && !GPSCheckHelper.hasGPSHardware(getActivity())) {
            mStartOrStopButton.setVisibility(View.GONE);
            return;
        }

        boolean running = false;


        if (NavigatorController.getInstance().isNavigating()
                && NavigatorController.getInstance().getCurrentNaviObject() != null
                && NavigatorController.getInstance().getCurrentNaviObject() instanceof VRRoute
                && NavigatorController.getInstance().getCurrentNaviObject().getPOIID() == mRoute.getPOIID()) {
            running = true;
        }


        mStartOrStopButton.setText(!running ? R.string.RD_routeoption_startRoute
                : R.string.RD_routeoption_stopRoute);

        if (!running) {
            mStartOrStopButton.setBackgroundResource(R.drawable.button_solid_green);
        } else {
            mStartOrStopButton.setBackgroundResource(R.drawable.button_solid_red);
        }

        // Copied into a final local so the anonymous listener can capture it; the value stays
        // fixed until showMainButton runs again.
        final boolean navigating = running;
        mStartOrStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOrStopRoute(navigating);
            }
        });
    }

    /**
     * Starting opens the route follow options. Stopping asks RouteFollowDialog to stop, passing an
     * empty status listener, and redraws the button afterwards so it switches back to start.
     */
    private void startOrStopRoute(boolean navigating) {

        if (!navigating) {
            RouteFollowDialog.showStartRouteOptions(getContext(), mRoute);
        } else {
            RouteFollowDialog.stopNavigating(getContext(), new VRTrackAndBeaconActionsController.VRTrackAndBuddyActionBarLogicListener() {
                @Override
                public void statusChanged() {
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // refresh the button once navigation has been stopped
                    showMainButton();
                }
            }, true);

        }

    }
    /**
     * Returns null until the first load succeeds.
     */
    public VRRoute getRoute() {
        return mRoute;
    }

    /**
     * Relies on the adapter's page order being info, waypoints, then altitude graph; any other
     * order makes these casts throw ClassCastException.
     */
    private void loadRouteInAllFragments(int poiId) {
        InfoTabFragment info = (InfoTabFragment) mPagerAdapter.getItem(0);
        info.loadRoute(poiId);

        WaypointsTabFragment waypoints = (WaypointsTabFragment) mPagerAdapter.getItem(1);
        waypoints.loadRoute(poiId);

        AltGraphTabFragment altgraphs = (AltGraphTabFragment) mPagerAdapter.getItem(2);
        altgraphs.loadRoute(poiId);
    }
}
