/*
 * Shows the info tab for a route stored on the device, reloading the route by its id from
 * persistence rather than holding the route object. onCreateView inflates the layout and sets up
 * the progress bar manager, onStart opens a fresh subscription set and loads the route from the
 * arguments, and onStop cancels everything still running. Once the route arrives on the main
 * thread, onRouteLoaded starts separate async loads for waypoint count, distance to the first
 * waypoint, media types and description. It then calls loadAdditionalDataFromServer, which merges
 * local length stats with server route info through a shared map that the final subscriber turns
 * into view updates.
 */
package com.normetia.viewranger.ui.route_details_local.infotab;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.fragment.app.Fragment;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTagField;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.profile.ProfileActivity;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.ui.views.VRDescriptionHtmlTextView;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;
import com.normetia.viewranger.virtualEye.VECompatibilityCheck;

import java.util.HashMap;
import java.util.Vector;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.subscriptions.CompositeSubscription;

/**
 * Every callback looks views up through mView, so onCreateView must have run before any route
 * result arrives; mRoute is replaced on each accepted load.
 */
public class InfoTabFragment extends Fragment {
    private View mView;
    private VRRoute mRoute;
    /**
     * Holds the id most recently passed to loadRoute; results for any other id are dropped.
     */
    private int mRouteId;
    private ProgressBarManager mProgressBarManager;
    /**
     * Replaced in onStart, so this initial instance only covers calls made before the first start.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Only the route's POI id goes into the arguments, not the route itself, so the fragment
     * reloads the route from persistence on every start.
     */
    public static InfoTabFragment newInstance(VRRoute routeObject, boolean hasRouteImage) {
        InfoTabFragment fragment = new InfoTabFragment();

        Bundle args = new Bundle();
        args.putInt("routePoiId", routeObject.getPOIID());
        args.putBoolean("hasRouteImage", hasRouteImage);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Empty public constructor so the framework can recreate the fragment; all its state comes
     * back from the arguments bundle.
     */
    public InfoTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        mView = inflater.inflate(R.layout.fragment_route_local_info, container, false);
        View progressBar = mView.findViewById(R.id.progress_bar);
        mProgressBarManager = new ProgressBarManager(progressBar);

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop unsubscribes the old one, and an unsubscribed CompositeSubscription cancels
        // anything added to it, so every start needs a fresh one.
        subscriptions = new CompositeSubscription();

        // Relies on the arguments set by newInstance; a missing key gives Bundle's default of 0.
        int routeId = getArguments().getInt("routePoiId");
        loadRoute(routeId);
    }

    public void loadRoute(int routeId) {
        // Set before subscribing, so a slower result for an earlier call is rejected. Example:
        // loadRoute(5) then loadRoute(7); if route 5 arrives last, mRouteId is 7 and it is
        // ignored.
        mRouteId = routeId;

        subscriptions.add(RoutesPersistenceController.loadRoute(routeId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<VRRoute>() {
                    @Override
                    public void call(VRRoute route) {
                        if (route == null || mRouteId != route.getPOIID()) {
                            // already loaded other route
                            return;
                        }

                        mRoute = route;
                        onRouteLoaded();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Load failures are only logged; the views keep whatever they showed
                        // before.
                        throwable.printStackTrace();
                    }
                }));
    }

    private void onRouteLoaded() {
        // A result can arrive after the fragment is detached, when getResources and the view
        // lookups below are no longer usable.
        if (!isAdded()) {
            return;
        }
        VRLocationProvider gpsLocationProvider = VRLocationProvider.getGpsInstance(VRApplication.getAppContext());
        // May give null; the first-waypoint distance handler below shows "?" in that case.
        VRCoordinate userPos = gpsLocationProvider.getRecentCoordinateOrMapPos(-1);

        subscriptions.add(mRoute.countAsync()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer waypointsCount) {
                        TextView waypointsCountText = (TextView) mView.findViewById(R.id.routeinfo_waypointcount);
                        // Concatenating with "" turns the Integer count into its decimal text.
                        waypointsCountText.setText("" + waypointsCount);
                    }
                }));

        // Measures from the user's position to the first waypoint only (index 0), formatted in the
        // user's length units; "?" covers no waypoint, no position, or a null formatter result.
        subscriptions.add(mRoute.getWaypointAsync(0)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<VRUserMarkerPoint>() {
                    @Override
                    public void call(VRUserMarkerPoint waypoint) {
                        TextView startDistanceText = (TextView) mView.findViewById(R.id.routeinfo_distance);
                        if (waypoint == null || userPos == null) {
                            startDistanceText.setText("?");
                            return;
                        }

                        double distance = userPos.distanceTo(waypoint.getCoordinate());
                        String startDistanceString = DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), distance, UserSettings.getInstance().getLengthType(), true, false);
                        if (startDistanceString == null) {
                            startDistanceString = "?";
                        }
                        startDistanceText.setText(startDistanceString);
                    }
                }));

        // Zip pairs one emission of the waypoint list with one of the tag list and reduces them to
        // a string resource id. Audio counts only alongside text: audio tags with all descriptions
        // blank give NoText, text without audio gives JustText, both give TextAndAudio.
        subscriptions.add(Observable.zip(mRoute.getRouteArray(), mRoute.getWaypointTags(), new Func2<Vector<VRUserMarkerPoint>, Vector<VRTagField>, Integer>() {
            @Override
            public Integer call(Vector<VRUserMarkerPoint> waypoints, Vector<VRTagField> waypointTags) {
                boolean hasAudio = false;
                boolean hasText = false;

                if (waypointTags != null) {
                    for (VRTagField waypointTag : waypointTags) {
                        if (waypointTag.isLinkAudio()) {
                            hasAudio = true;
                        }
                    }
                }

                // The tag list may be null, but this loop expects a non-null waypoint list; null
                // entries inside it are skipped.
                for (int i = 0; i < waypoints.size(); i++) {
                    VRUserMarkerPoint defaultWaypoint = waypoints.get(i);
                    if (defaultWaypoint == null) {
                        continue;
                    }

                    // Trimming means a description of only spaces does not count as text.
                    boolean isTextFilled = defaultWaypoint.getDescription() != null && defaultWaypoint.getDescription().trim().length() > 0;
                    if (isTextFilled) {
                        hasText = true;
                    }
                }

                int mediaString = R.string.RD_InfoDetail_mediaTypes_NoText;
                if (hasAudio && hasText) {
                    mediaString = R.string.RD_InfoDetail_mediaTypes_TextAndAudio;
                } else if (hasText) {
                    mediaString = R.string.RD_InfoDetail_mediaTypes_JustText;
                }

                return mediaString;
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer mediaTypes) {
                        if (mediaTypes == null) {
                            return;
                        }
                        TextView descriptionsText = (TextView) mView.findViewById(R.id.routeinfo_descriptions);
                        // The Integer is a resource id, so this uses setText(int), which looks up
                        // the string.
                        descriptionsText.setText(mediaTypes);
                    }
                }));

        VRDescriptionHtmlTextView descriptionHtmlTextView = mView.findViewById(R.id.text);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Text width is the screen width less 16dp; the progress view is passed only while the
        // text view is still empty, so a repeat load over existing text shows no spinner.
        descriptionHtmlTextView.showBaseObject(mRoute,
                dm.widthPixels - ScreenUtils.dp(16),
                true,
                descriptionHtmlTextView.getText()
                        .length() == 0 ? mView.findViewById(R.id.progress) : null);

        loadAdditionalDataFromServer();
    }

    @SuppressLint("NewApi")
    private void loadAdditionalDataFromServer() {
        // Clears values from an earlier start so stale length, difficulty and stars do not show
        // while the new data loads.
        TextView lengthView = (TextView) mView.findViewById(R.id.routeinfo_length);
        lengthView.setText("");
        TextView difficultyView = (TextView) mView.findViewById(R.id.routeinfo_difficulty);
        difficultyView.setText("");
        ((AppCompatRatingBar) mView.findViewById(R.id.routeinfo_stars)).setRating(0);

        // Marks one pending request; the success handler calls removeRequest on every merged
        // emission and the error handler calls it once.
        mProgressBarManager.addRequest();

        // Both mapping functions write their results into this map and emit null; the subscriber
        // rereads the whole map on each emission, so the views show whatever has arrived so far.
        // Values are kept as strings and parsed back when shown.
        final HashMap data = new HashMap();
        subscriptions.add(mRoute.getStats().getLength()
                .map(new Func1<Double, Object>() {
                    @Override
                    public Object call(Double length) {
                        // The length stat is formatted with the user's length unit before storing.
                        String lengthText = VRUnits.writeLengthToString(length.doubleValue(), UserSettings.getInstance().getLengthType(), true);
                        data.put("length", lengthText);
                        return null;
                    }
                })
                .mergeWith(RoutesService.getService()
                        .getMyRoute(mRoute.getServerId(), CacheService.CacheMode.CACHE_THEN_NETWORK)
                        .onErrorReturn(new Func1<Throwable, RouteInfo>() {
                            @Override
                            public RouteInfo call(Throwable throwable) {
                                // Turns a server failure into a null RouteInfo, so the merged
                                // stream continues and the local length still reaches the views.
                                return null;
                            }
                        })
                        .map(new Func1<RouteInfo, Object>() {
                            @Override
                            public Object call(RouteInfo routeInfo) {
                                if (routeInfo != null) {
                                    try {
                                        // The difficulty value indexes the filter's string array;
                                        // an out-of-range index throws, is caught, and leaves no
                                        // "difficulty" key, so the view shows "?".
                                        String difficulty = getResources().getStringArray(R.array.list_filter_difficulty)[routeInfo.getDifficulty()];
                                        data.put("difficulty", difficulty);
                                    } catch (Exception e) {
                                        // ignore
                                    }

                                    data.put("rating", String.valueOf(routeInfo.getRating()));
                                    data.put("rating_count", String.valueOf(routeInfo.getRatingCount()));

                                    if (routeInfo.getCategory() != null) {
                                        routeInfo.getCategory().getId();
                                    }

                                    // Name and id are stored only when the author also has a
                                    // picture; an author without one leaves the publisher text
                                    // unset and not clickable.
                                    if (routeInfo.getAuthor() != null && routeInfo.getAuthor().picture != null) {
                                        data.put("author_image", routeInfo.getAuthor().picture);
                                        data.put("author_name", routeInfo.getAuthor().getFullName());
                                        data.put("author_id", routeInfo.getAuthor().id);
                                    }

                                    if (routeInfo.getCategory() != null && routeInfo.getCategory().getIcon() != null) {
                                        data.put("category_url", routeInfo.getCategory().getIcon());
                                    }
                                    // Stored as text so the subscriber can parse it with
                                    // Integer.parseInt, and the watch flag with
                                    // Boolean.parseBoolean.
                                    data.put("skylineRating", String.valueOf(routeInfo.getSkylineRating()));
                                    data.put("isWatchRoute", String.valueOf(routeInfo.isRouteWatchCompatible()));
                                }
                                return null;
                            }
                        }))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        mProgressBarManager.removeRequest();
                        // Length is written only once present; until then the field stays empty as
                        // cleared above.
                        if (data.containsKey("length")) {
                            TextView lengthView = (TextView) mView.findViewById(R.id.routeinfo_length);
                            lengthView.setText((CharSequence) data.get("length"));
                        }

                        TextView difficultyView = (TextView) mView.findViewById(R.id.routeinfo_difficulty);
                        // Unlike length, difficulty is rewritten on each emission and falls back
                        // to "?" while the server value is absent.
                        difficultyView.setText(data.containsKey("difficulty") ? (CharSequence) data.get("difficulty") : "?");

                        if (data.containsKey("rating")) {
                            mView.findViewById(R.id.rating_layout)
                                    .setVisibility(View.VISIBLE);
                            ((AppCompatRatingBar) mView.findViewById(R.id.routeinfo_stars)).setRating(Float.parseFloat((String) data.get("rating")));
                        }

                        if (data.containsKey("rating_count")) {
                            ((TextView) mView.findViewById(R.id.routeinfo_rating_count)).setText("(" + (String) data.get("rating_count") + ")");
                        }


                        if (data.containsKey("isWatchRoute")) {
                            // The watch icon is shown with a tap tip when the route is watch
                            // compatible, and hidden when the server says it is not; with no
                            // server data its visibility is left as is.
                            if (Boolean.parseBoolean((String) data.get("isWatchRoute"))) {
                                mView.findViewById(R.id.watch_compatible)
                                        .setVisibility(View.VISIBLE);
                                mView.findViewById(R.id.watch_compatible)
                                        .setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                SnackBarCompat.Builder builder = new SnackBarCompat.Builder(getActivity());
                                                builder.withMessage(getString(R.string.watch_optimised_tool_tip_message));
                                                builder.show();
                                            }
                                        });
                            } else {
                                mView.findViewById(R.id.watch_compatible)
                                        .setVisibility(View.GONE);
                            }
                        }

                        if (data.containsKey("category_url")) {
                            mView.findViewById(R.id.routeinfo_type_container)
                                    .setVisibility(View.VISIBLE);
                            ((UrlImageView) mView.findViewById(R.id.routeinfo_type)).setImageUrl((String) data.get("category_url"), ScreenUtils.dp(24), ScreenUtils.dp(24));
                        } else {
                            // Hiding the container and clearing the drawable stops an icon from an
                            // earlier load showing for a route without a category.
                            mView.findViewById(R.id.routeinfo_type_container)
                                    .setVisibility(View.GONE);
                            ((ImageView) mView.findViewById(R.id.routeinfo_type)).setImageDrawable(null);
                        }

                        if (data.containsKey("author_name")) {
                            TextView publisher = (TextView) mView.findViewById(R.id.routeinfo_publisher);
                            publisher.setText((CharSequence) data.get("author_name"));
                        }

                        if (data.containsKey("author_id")) {
                            mView.findViewById(R.id.routeinfo_publisher)
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Opens the author's profile with the id stored from
                                            // the server data.
                                            Intent intent = ProfileActivity.createIntent(getActivity(), (String) data.get("author_id"), false, null);
                                            getActivity().startActivity(intent);
                                        }
                                    });
                        }

                        if (data.containsKey("skylineRating")) {
                            // The skyline rating is parsed from its stored string.
                            int rating = Integer.parseInt((String) data.get("skylineRating"));

                            // The skyline message appears only for a rating of 4 or more on a
                            // device where VirtualEye is supported; for example, a rating of 3
                            // leaves the view as the layout set it.
                            if (rating >= 4 && VECompatibilityCheck.isVirtualEyeSupported(getActivity())) {
                                mView.findViewById(R.id.skylineCompatibility)
                                        .setVisibility(View.VISIBLE);
                                ((TextView) mView.findViewById(R.id.skylineCompatibility)).setText(getString(R.string.RD_InfoDetail_skyline_navigation_not_avaliable));
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Only clears the pending request; any exception from that is swallowed
                        // and the views keep their current values.
                        try {
                            mProgressBarManager.removeRequest();
                        } catch (Exception e) {
                        }
                    }
                }, new Action0() {
                    // Completion needs no work, since each emission already updated the views.
                    @Override
                    public void call() {

                    }
                }));
    }

    @Override
    public void onStop() {
        // Cancels the loads and requests still running. onStart starts them again.
        subscriptions.unsubscribe();
        super.onStop();
    }
}
