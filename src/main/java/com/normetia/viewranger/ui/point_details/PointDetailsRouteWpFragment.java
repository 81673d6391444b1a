/*
 * Shows the details of one waypoint of a saved route, in either a full layout or a popup layout
 * chosen by the "popup" argument. onStart reads "routeId" and "wpIndex" from the arguments and
 * calls loadPoint, which loads the route asynchronously and picks the waypoint. In the popup it
 * also fetches the point's first image. It then calls onPointLoaded to fill in the icon, name,
 * distances, end-of-route text, route stats (full layout only) and description. The shared
 * AudioGuidePlayer singleton is paused, resumed or started from the lifecycle callbacks and from
 * showDescription. A renamed point is written back through RoutesPersistenceController.
 */
package com.normetia.viewranger.ui.point_details;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;

import com.normetia.util.VRDebug;
import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.navigation.AudioGuidePlayer;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTagField;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.frag_with_header.FragmentWithPlaceholder;
import com.normetia.viewranger.ui.frag_with_header.ScrollFragmentWithPlaceholder;
import com.normetia.viewranger.ui.maps.views.EditableTextView;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.ObservableScrollView;
import com.normetia.viewranger.ui.views.UrlImageView;
import com.normetia.viewranger.ui.views.VRDescriptionHtmlTextView;
import com.normetia.viewranger.utils.FileUtils;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.WeirdMLUtils;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.io.File;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class PointDetailsRouteWpFragment extends ScrollFragmentWithPlaceholder {

    ImageView mIcon;
    EditableTextView mPointsEditName;
    TextView mPointsName;
    TextView mPointsDistance;
    TextView mEndOfRoute;
    String mMedialink;
    UrlImageView mHeaderImage;
    VRDescriptionHtmlTextView mHtmlView;

    /**
     * Set from the "popup" argument in onCreateView. It chooses the layout, the header size,
     * whether the first image is fetched, whether stats are shown and whether the header follows
     * scrolling.
     */
    private boolean mPopupLayout = false;
    /**
     * Assigned in loadPoint's map step even when the load yields null. mPoint, by contrast, is
     * only replaced when a waypoint is found, so after a failed reload it still holds the previous
     * point.
     */
    private VRRoute mRoute;
    /**
     * Kept so onObjectUpdated can reload the same route and waypoint.
     */
    private int mRouteId;
    private VRUserMarkerPoint mPoint;
    private int mWpIndex;
    private Handler handler = new Handler();
    /**
     * Only fetched in the popup layout. When it is null, the header image is hidden.
     */
    VRTagField firstImageTag;
    private TextView coordinateText;
    private TextView distanceFromStartText2;
    private TextView distanceToEndText;
    private TextView distanceFollowingText;
    private TextView distanceStraightText;
    private TextView unitText;

    {
        mMedialink = null;
    }

    /**
     * The arguments are expected to carry "popup", "routeId" and "wpIndex". Bundle.getInt returns
     * 0 for a missing key, so an absent wpIndex selects the first waypoint.
     */
    public static PointDetailsRouteWpFragment newInstance(Bundle arguments) {
        PointDetailsRouteWpFragment f = new PointDetailsRouteWpFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing "popup" key defaults to false, which gives the full layout.
        mPopupLayout = getArguments().getBoolean("popup", false);
        if (mPopupLayout) {
            mView = inflater.inflate(R.layout.fragment_pointdetails_routewp_popup, container, false);
        } else {
            mView = inflater.inflate(R.layout.fragment_pointdetails_routewp, container, false);
        }

        // The full layout reserves a header placeholder, using the same dimension for both sizes.
        // The popup reserves none.
        if (!mPopupLayout) {
            setHeaderSizeResources(R.dimen.localroute_header_placeholder_height, R.dimen.localroute_header_placeholder_height);
        } else {
            setHeaderSize(0, 0);
        }

        // Both layouts must contain scroll_view. Registering this fragment as its listener is what
        // drives onScrollChanged.
        mScrollView = mView.findViewById(R.id.scroll_view);
        mScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mScrollView.setScrollViewListener(this);

        mHeaderImage = mView.findViewById(R.id.headerImage);
        mIcon = mView.findViewById(R.id.icon);

        // Some of these views may be absent from one layout. onPointLoaded null-checks the icon,
        // name and distance views, but showStats uses its views without checks, so the full layout
        // must provide them.
        mPointsEditName = mView.findViewById(R.id.editname);
        mPointsName = mView.findViewById(R.id.name);
        mPointsDistance = mView.findViewById(R.id.distance);
        mEndOfRoute = mView.findViewById(R.id.endOfRoute);
        mHtmlView = mView.findViewById(R.id.description);
        coordinateText = mView.findViewById(R.id.coordinate);
        distanceFromStartText2 = mView.findViewById(R.id.distance_from_start2);
        distanceToEndText = mView.findViewById(R.id.distance_to_end);
        distanceFollowingText = mView.findViewById(R.id.distance_following);
        distanceStraightText = mView.findViewById(R.id.distance_straight);
        unitText = mView.findViewById(R.id.unit);

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloading on every start refreshes the view when the fragment returns to the foreground.
        loadPoint(getArguments().getInt("routeId"), getArguments().getInt("wpIndex"));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses only when the player is playing this point, so audio started for another point
        // keeps playing.
        AudioGuidePlayer.Companion companion = AudioGuidePlayer.Companion;
        if (companion.getInstance().isPlaying(mPoint))
            companion.getInstance().pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scroll callbacks are forwarded to the parent fragment only when it implements the
        // placeholder scroll listener.
        if (getParentFragment() != null && getParentFragment() instanceof FragmentWithPlaceholder.OnScrollListener) {
            setScrollListener((FragmentWithPlaceholder.OnScrollListener) getParentFragment());
        }

        // On each resume, playback is toggled: a playable guide for this point is paused, any
        // other playable guide is resumed, and otherwise the stored media link, if any, is played.
        playPauseClicked();
    }

    /**
     * Public hook that reloads the same waypoint after the route or point has changed.
     */
    public void onObjectUpdated() {
        loadPoint(mRouteId, mWpIndex);
    }

    /**
     * Stores the ids before the asynchronous load so later reloads can repeat it. Because
     * observeOn comes before map, the map step and mRoute's assignment both run on the main
     * thread.
     */
    private void loadPoint(final int routeId, final int wpIndex) {
        mRouteId = routeId;
        mWpIndex = wpIndex;

        RoutesPersistenceController.loadRoute(routeId)
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<VRRoute, VRUserMarkerPoint>() {
                    @Override
                    public VRUserMarkerPoint call(VRRoute vrRoute) {
                        mRoute = vrRoute;
                        if (vrRoute != null) {
                            return vrRoute.getWaypoint(wpIndex);
                        } else {
                            // A null route maps to a null point, which the subscriber ignores,
                            // leaving the view unchanged.
                            return null;
                        }
                    }
                })
                .subscribe(new Action1<VRUserMarkerPoint>() {
                               @Override
                               public void call(VRUserMarkerPoint point) {
                                   if (point != null) {
                                       mPoint = point;

                                       if (!mPopupLayout) {
                                           onPointLoaded();
                                       } else {
                                           // In the popup, filling the views waits until the first
                                           // image tag (requested at 400 by 300) has been
                                           // delivered, so the header image can be sized with it.
                                           WeirdMLUtils.getFirstImage(point, 400, 300)
                                                   .observeOn(AndroidSchedulers.mainThread())
                                                   .subscribe(new Action1<VRTagField>() {
                                                       @Override
                                                       public void call(VRTagField vrTagField) {
                                                           firstImageTag = vrTagField;
                                                           onPointLoaded();
                                                       }
                                                   });
                                       }
                                   }
                               }
                           }
                );
    }

    public void onPointLoaded() {
        // These callbacks arrive asynchronously and may come after the activity has gone.
        // Returning early avoids touching resources of a finishing activity.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (mPoint == null) {
            return;
        }

        if (mPopupLayout) {
            if (firstImageTag != null) {
                // The header image is capped at two fifths of the root view's height. For example,
                // a 1000 px view gives a maximum of 400 px. The URL is requested at the screen's
                // smallest dimension.
                int h = mView.getHeight() * 2 / 5;
                mHeaderImage.setMaxHeight(h);
                mHeaderImage.setVisibility(View.VISIBLE);
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int size = ScreenUtils.getSmallestSize();
                String imageUrl = firstImageTag.getImageUrl(size, 0);
                mHeaderImage.setImageUrl(imageUrl);
            } else {
                mView.findViewById(R.id.headerImage).setVisibility(View.GONE);
            }
        }

        if (mIcon != null) {
            String iconName = mPoint.getIconToDisplay();
            VRBitmapCache cache = new VRBitmapCache();
            Bitmap cachedBitmap;
            // A null or empty icon name falls back to the default waypoint icon. Both are rendered
            // at 25 dp, and the image is only replaced when a bitmap comes back.
            if (iconName == null || iconName.isEmpty()) {
                // null icon so use default
                cachedBitmap = cache.getVRIconAndCache(getContext(),
                        VRIcons.getDefaultWptIcon(),
                        ScreenUtils.dpF(25), false, true, false);
            } else {
                cachedBitmap = cache.getVRIconAndCache(getContext(),
                        iconName,
                        ScreenUtils.dpF(25), false, true, false);
            }

            if (cachedBitmap != null) {
                mIcon.setImageBitmap(cachedBitmap);
            }
        }

        if (mPointsEditName != null) {
            mPointsEditName.setText(mPoint.getNameWithFallback());
            // A rename is applied to the point, the route is marked as needing its points resaved,
            // and the whole route is then persisted.
            mPointsEditName.setOnTitleChangedListener(new EditableTextView.OnTitleChanged() {
                @Override
                public void onChange(String newName) {
                    mPoint.setName(newName);
                    mRoute.setPointsNeedResave();
                    RoutesPersistenceController.save(mRoute);
                }
            });
        }

        if (mPointsName != null) {
            String label = mPoint.getNameWithFallback();
            // With no own name, the label uses getFallbackName instead of the value from
            // getNameWithFallback.
            if (mPoint.getName() == null || mPoint.getName().isEmpty() || mPoint.getName().equalsIgnoreCase("")) {
                label = mPoint.getFallbackName();
            }
            mPointsName.setText(label);
        }

        // lengths
        int unit = VRUnits.getTypeForLength(10000.0, UserSettings.getInstance().getLengthType());
        // The distance is measured from the most recent valid GPS fix, or else from the map
        // centre. If neither exists, the distance text keeps its layout value.
        VRGPSPosition gpsPosition = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1);
        VRCoordinate coord = null;

        if (gpsPosition != null && gpsPosition.isValid()) {
            coord = gpsPosition.getCoordinate();
        } else {
            VRMapView vrMapView = VRMapView.getVRMapView();
            if (vrMapView != null) {
                coord = vrMapView.getCenterCoordinate();
            }
        }

        if (coord != null) {
            if (mPointsDistance != null) {
                mPointsDistance.setText("");
                // The absolute value is formatted, so a negative distance would still show as a
                // positive length.
                double dist = coord.distanceTo(mPoint.getCoordinate());
                String txt = DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), Math.abs(dist), UserSettings.getInstance().getLengthType(), true, false);
                mPointsDistance.setText(txt);
            }
        }

        // The end-of-route line is hidden for waypoint index 0 and while navigation targets a
        // single marker point. Otherwise the length to the end is computed asynchronously.
        if (mEndOfRoute != null) {
            VRBaseObject currentObj = NavigatorController.getInstance().getCurrentNaviObject();
            if (mWpIndex == 0) {
                mEndOfRoute.setVisibility(View.GONE);
            } else if (currentObj != null && currentObj instanceof VRUserMarkerPoint) {
                mEndOfRoute.setVisibility(View.GONE);
            } else {
                mRoute.getStats().getLengthToEnd(mPoint).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
                    @Override
                    public void call(Double dist) {
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }
                        final String dis = DistanceFormatter.writeLengthToString(VRApplication.getAppContext(),
                                dist, UserSettings.getInstance().getLengthType(), true, false);

                        // "%@" in the string resource is replaced by the formatted distance. The
                        // last waypoint gets INVISIBLE rather than GONE, so it keeps its space in
                        // the layout.
                        if (mPoint.getRoute().isFirst(mPoint)) {
                            mEndOfRoute.setVisibility(View.VISIBLE);
                            mEndOfRoute.setText(getString(R.string.virtualeye_waypoint_overlay_total_distance_at_start_of_route).replace("%@", dis));
                        } else if (!mPoint.getRoute().isLast(mPoint)) {
                            mEndOfRoute.setVisibility(View.VISIBLE);
                            mEndOfRoute.setText(getString(R.string.virtualeye_waypoint_overlay_total_distance_to_finish).replace("%@", dis));
                        } else {
                            mEndOfRoute.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }

        // Stats views exist only in the full layout, so showStats is skipped for the popup.
        if (!mPopupLayout) {
            showStats();
        }

        showDescription(mPoint, mPopupLayout);
    }

    /**
     * Populates mHtmlView with description of the selected point.
     * @param point the point
     */
    private void showDescription(VRUserMarkerPoint point, boolean popupLayout) {
        // With no description, the HTML view and the optional divider views line1 and line2 are
        // removed. Otherwise the description is rendered at the screen width minus 16 dp.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (point.getDescription() == null || point.getDescription().length() <= 0 || point.getDescription().equalsIgnoreCase("")) {
            // if there is no description, hide the views
            mHtmlView.setVisibility(View.GONE);
            if (mView.findViewById(R.id.line2) != null) {
                mView.findViewById(R.id.line2).setVisibility(View.GONE);
            }
            if (mView.findViewById(R.id.line1) != null) {
                mView.findViewById(R.id.line1).setVisibility(View.GONE);
            }
        } else {
            mHtmlView.showBaseObject(point, metrics.widthPixels - ScreenUtils.dp(16), null, popupLayout);
        }
        // After rendering, the point's first media link is started in the audio guide player, but
        // only when nothing is already playing.
        VRTagField firstMedia = mHtmlView.getFirstMedia(point);

        if (firstMedia != null) {
            String url = firstMedia.getLink();
            AudioGuidePlayer.Companion companion = AudioGuidePlayer.Companion;
            if (!companion.getInstance().isPlaying()) {
                companion.getInstance().playAudioGuide(url, point, false);
            }
        }
    }

    private void playPauseClicked() {
        AudioGuidePlayer.Companion companion = AudioGuidePlayer.Companion;
        if (companion.getInstance().canPlay()) {
            if (companion.getInstance().isPlaying(mPoint)) {
                companion.getInstance().pause();
            } else {
                companion.getInstance().resume();
            }
        } else {
            if (mMedialink != null) {
                playMedia(mMedialink);
            }
        }
    }

    /**
     * isHttp is a case-insensitive prefix test, so both http and https links count. The app
     * folders are then searched for a local file matching the link.
     */
    private void playMedia(String link) {
        boolean isAudio = FileUtils.isAudioFile(link);
        boolean isVideo = (!isAudio) && FileUtils.isVideoFile(link);
        boolean isHttp = link.toUpperCase().startsWith("HTTP");

        File[] foundLocalFiles = VRAppFolderManager.findFilesBlocking(link, true, false, VRAppFolder.subpathsToExcludeForMediaFileSearching());
        if ((isAudio || isVideo) && (!isHttp || foundLocalFiles.length > 0)) {
            // media link that is not a web address or has a local copy
            File fileToPlay = null;
            if (foundLocalFiles != null && foundLocalFiles.length > 0) {
                fileToPlay = foundLocalFiles[0];
            }
            if (fileToPlay != null) {
                if (FileUtils.isVideoFile(link)) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    // The video is passed as a FileProvider content URI whose authority is the
                    // package name plus ".provider", and the viewer is granted read access to it.
                    intent.setDataAndType(FileProvider.getUriForFile(this.getContext(), this.getContext().getApplicationContext().getPackageName() + ".provider", fileToPlay), "video/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        this.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        VRDebug.logWarning("No activity for file(" + fileToPlay.getAbsolutePath() + "): " + ex.toString());
                        String message = this.getResources().getString(R.string.error_cannot_access_file).replace("%U", fileToPlay.getName());
                        Toast.makeText(this.getContext(), message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    playSound(Uri.fromFile(fileToPlay).toString());
                }
                // Media that is not on the web and has no local copy does not return here. It
                // falls through to the generic view intent below.
                return;
            }
        } else {
            if (isAudio && isHttp) {
                playSound(link);
                return;
            }
            if (isVideo && isHttp) {
                VideoPlayerFromLink(link);
                return;
            }
        }
        // Any other link is handed to whatever app can view it. If no app exists, a toast shows
        // the link in place of "%U".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        try {
            this.getContext().startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            String msg = this.getResources().getString(R.string.error_cannot_open_link).replace("%U", link);
            Toast.makeText(this.getContext(), msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty or null URLs are ignored. Otherwise playback is tied to the current point.
     */
    private void playSound(String url) {
        if (url == null || url.length() == 0) {
            // do nothing
            return;
        }
        AudioGuidePlayer.Companion.getInstance().playAudioGuide(url, mPoint);
    }

    /**
     * Remote video starts only with a network connection. Otherwise a short toast is shown
     * instead.
     */
    private void VideoPlayerFromLink(String url) {
        if (MiscUtils.isNetworkConnected()) {
            VRIntentBuilder.startVideoIntentFromUrl(this.getContext(), url, 0);
        } else {
            Context ctx = this.getContext();
            CharSequence text = "You need to be online to play this";
            int duration = Toast.LENGTH_SHORT;
            Toast toast = Toast.makeText(ctx, text, duration);
            toast.show();
        }
    }

    /**
     * All stats share one unit, chosen for a 10 km length in the user's length type, and its
     * abbreviation is shown once in unitText. The from-start, to-end and along-route distances
     * arrive asynchronously, while the straight-line distance is computed immediately.
     */
    private void showStats() {
        Context context = mView.getContext();

        // display in user prefs unit type
        int unit = VRUnits.getTypeForLength(10000.0, UserSettings.getInstance().getLengthType());

        // coord comes from a recent GPS position or the map position. When it is null, the
        // along-route and straight-line fields keep their layout text.
        VRCoordinate coord = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentCoordinateOrMapPos(-1);

        // Clearing the field first prevents a stale value from showing while the asynchronous
        // result is pending. The from-start value is formatted with the fixed unit, whereas the
        // other fields use the unit type returned in vals[1].
        distanceFromStartText2.setText("");
        mRoute.getStats().getLengthFromStart(mPoint).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
            @Override
            public void call(Double distance) {
                String txt = VRUnits.writeDistanceToStringInternal(VRUnits.convertMetersTo(distance, unit)[0], unit, false, false);
                distanceFromStartText2.setText(txt);
            }
        });

        String unitString = DistanceFormatter.getLengthUnitAbbreviation(VRApplication.getAppContext(), unit);
        unitText.setText(unitString);

        distanceToEndText.setText("");
        mRoute.getStats().getLengthToEnd(mPoint).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
            @Override
            public void call(Double distance) {
                double[] vals = VRUnits.convertMetersTo(distance, unit);
                String txt = VRUnits.writeDistanceToStringInternal(vals[0], (int) vals[1], false, false);
                distanceToEndText.setText(txt);
            }
        });

        if (coord != null) {
            distanceFollowingText.setText("");
            mRoute.getStats().getLengthFromPositionToWaypointAlongRoute(coord, mPoint, true)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
                @Override
                public void call(Double distance) {
                    double[] vals = VRUnits.convertMetersTo(distance, unit);
                    String txt = VRUnits.writeDistanceToStringInternal(vals[0], (int) vals[1], false, false);
                    distanceFollowingText.setText(txt);
                }
            });
        }

        if (coord != null) {
            // The straight-line distance runs from coord to the point's coordinate.
            double[] vals = VRUnits.convertMetersToValueAndTypeForLength(coord.distanceTo(mPoint.getCoordinate()), unit);
            String txt = VRUnits.writeDistanceToStringInternal(vals[0], (int) vals[1], false, false);
            distanceStraightText.setText(txt);
        }

        // coord
        String centerCoordStr = VRUnits.writeCoordinatesToString(mPoint.getBounds().left, mPoint.getBounds().top, UserSettings.getInstance().getCoordinateType(), true);
        coordinateText.setText(centerCoordStr);
    }

    @Override
    public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
        super.onScrollChanged(scrollView, x, y, oldx, oldy);

        // In the popup on API 21 and above, the header is raised slightly and pushed down by the
        // scroll amount beyond the header image's height, so it stays at the top once the image
        // has scrolled away. With a 300 px image, scrollY 450 gives a translation of 150 and
        // scrollY 200 gives 0.
        if (mPopupLayout && Build.VERSION.SDK_INT >= 21 && mHeaderImage != null) {
            View v = mView.findViewById(R.id.header);
            v.setZ(0.1f);
            v.setTranslationY(Math.max(0, mScrollView.getScrollY() - mHeaderImage.getHeight()));
        }
    }
}
