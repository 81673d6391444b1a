/*
 * Builds and refreshes one expandable row of a route's waypoint list, showing the waypoint's name,
 * icon, coordinate and several distances. bindData stores the route, waypoint and expanded flag
 * and calls update. update fills the simple views at once and subscribes to route statistics
 * observables, whose results are written on the Android main thread. setExpanded switches state
 * with a height animation and a rotation of the indicator, and loads the description when the row
 * is opened. bindData must run before setExpanded, because update dereferences the waypoint and
 * route.
 */
package com.normetia.viewranger.ui.route_details_local.waypointstab;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.IconSizeUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.VRDescriptionHtmlTextView;
import com.normetia.viewranger.utilsandroid.CoordinateFormatter;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;
import com.normetia.viewranger.android.R;
import com.nineoldandroids.animation.ObjectAnimator;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * One row in the Waypoints list
 */
public class RouteWaypointView extends LinearLayout {

    /**
     * Set true by showDescription and reset by update while collapsed, so setExpanded knows
     * whether the description still needs loading through update.
     */
    boolean loadedDescription = false;
    private TextView titleText;
    private VRDescriptionHtmlTextView descriptionText;
    private TextView coordinateText;
    private TextView distanceFromStartText1;
    private TextView distanceFromStartText2;
    private TextView distanceToEndText;
    private TextView distanceFollowingText;
    private TextView distanceStraightText;
    private TextView unitText;
    private ImageView expandIndicator;
    private View expandButton;
    private View expandedRow;
    private ImageView contentIndicator;
    private View textRenderProgress;

    private VRUserMarkerPoint mWaypoint = null;
    private VRRoute mRoute = null;
    private int mIndex = -1;
    private int mMultimediaState = 0;
    /**
     * The requested state, which can differ from isExpanded: during collapse the row stays VISIBLE
     * until the last animation frame, so isExpanded returns true while this is already false.
     */
    private boolean mExpanded = false;

    /**
     * Inflates layoutId into this view with attachToRoot true, so that layout must contain the ids
     * looked up below; findViewById returns null for any it lacks.
     */
    public RouteWaypointView(Context context, int layoutId) {
        super(context);

        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(layoutId, this, true);

        descriptionText = (VRDescriptionHtmlTextView) findViewById(R.id.text);
        titleText = (TextView) findViewById(R.id.title);
        coordinateText = (TextView) findViewById(com.normetia.viewranger.android.R.id.coordinate);
        distanceFromStartText1 = (TextView) findViewById(com.normetia.viewranger.android.R.id.distance_from_start1);
        distanceFromStartText2 = (TextView) findViewById(com.normetia.viewranger.android.R.id.distance_from_start2);
        distanceToEndText = (TextView) findViewById(com.normetia.viewranger.android.R.id.distance_to_end);
        distanceFollowingText = (TextView) findViewById(com.normetia.viewranger.android.R.id.distance_following);
        distanceStraightText = (TextView) findViewById(com.normetia.viewranger.android.R.id.distance_straight);
        unitText = (TextView) findViewById(com.normetia.viewranger.android.R.id.unit);
        expandIndicator = (ImageView) findViewById(com.normetia.viewranger.android.R.id.expand_indicator);
        expandButton = findViewById(com.normetia.viewranger.android.R.id.title_row);
        expandedRow = findViewById(com.normetia.viewranger.android.R.id.expanded_row);
        contentIndicator = (ImageView) findViewById(com.normetia.viewranger.android.R.id.content_indicator);
        textRenderProgress = findViewById(com.normetia.viewranger.android.R.id.progress);
    }

    public View getExpandButton() {
        return expandButton;
    }

    public boolean isExpanded() {
        return expandedRow.getVisibility() == VISIBLE;
    }

    /**
     * Acts only on a change of state, so calling it with the current value does nothing. On
     * expanding, mExpanded is set before update runs, so update fills the description and the
     * expanded-only distances before the height animation starts.
     */
    public void setExpanded(boolean e) {
        if (e && !mExpanded) {
            mExpanded = e;
            if (!loadedDescription) {
                update();
            }
            expand(expandedRow);
            // With these arguments the indicator rotates from 90 to 180 degrees; the collapse call
            // below rotates it from 180 back to 90.
            setExpandIndicatorOrientation(true, false);
        }
        if (!e && mExpanded) {
            mExpanded = e;
            collapse(expandedRow);
            setExpandIndicatorOrientation(false, true);
        }
    }

    /**
     * A zero-duration animator jumps the rotation straight to 180 (expanded) or 90 (collapsed), so
     * update can match the indicator to the state without visible motion.
     */
    private void setExpandIndicatorOrientation(boolean e) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(expandIndicator, "rotation", 0, e ? 180 : 90);
        anim.setDuration(0);
        anim.start();
    }
    /**
     * Animates over 100 ms from the angle picked by isExpanded to the one picked by wasExpanded;
     * equal flags return early and leave the indicator as it is.
     */
    private void setExpandIndicatorOrientation(boolean wasExpanded, boolean isExpanded) {
        if (wasExpanded == isExpanded) {
            return;
        }

        ObjectAnimator anim = ObjectAnimator.ofFloat(expandIndicator, "rotation", isExpanded ? 180 : 90, wasExpanded ? 180 : 90);
        anim.setDuration(100);
        anim.start();
    }

    /**
     * Replaces every bound value and redraws through update, so a reused row shows nothing from
     * its previous binding except text the branches below do not reset.
     */
    public void bindData(VRRoute route, int index, VRUserMarkerPoint waypoint, boolean expanded, int multimediaState) {
        mIndex = index;
        mRoute = route;
        mMultimediaState = multimediaState;
        mExpanded = expanded;
        mWaypoint = waypoint;
        update();
    }

    private void update() {
        // A null or empty name falls back to the literal "Waypoint".
        titleText.setText(mWaypoint.getName() != null && !mWaypoint.getName().isEmpty() ? mWaypoint.getName() : "Waypoint");

        expandedRow.setVisibility(mExpanded ? VISIBLE : GONE);
        setExpandIndicatorOrientation(mExpanded);


        if (mExpanded) {
            showDescription();
        } else {
            loadedDescription = false;
            descriptionText.setText("");
        }


        // The unit type is chosen once from the user's length setting for a fixed reference
        // length, so the expanded distances share one unit whatever their size.
        int unit = VRUnits.getTypeForLength(10000, UserSettings.getInstance().getLengthType());
        // May be null; the along-route and straight-line distances below are then skipped.
        VRCoordinate recentPointOrActualPos = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentCoordinateOrMapPos(-1);
        // Cleared before subscribing so the row is blank, not stale, until the observable emits.
        distanceFromStartText1.setText("");
        distanceFromStartText2.setText("");
        // observeOn moves delivery to the main thread, where setText must run. The first field
        // uses the user's length formatting; the second shows the value converted into the fixed
        // unit from above.
        mRoute.getStats().getLengthFromStart(mWaypoint).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
            @Override
            public void call(Double value) {
                distanceFromStartText1.setText(DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), value, UserSettings.getInstance().getLengthType(), true, false));

                Pair<Double, Integer> kmOrMiles = DistanceFormatter.convertMetersTo(value, unit);
                String measure = DistanceFormatter.writeDistanceToStringInternal(VRApplication.getAppContext(), kmOrMiles.first, unit, false, false);
                distanceFromStartText2.setText(measure);
            }
        });
        // The unit label exists only in the expanded part of the row.
        if (mExpanded) {
            String unitText1 = DistanceFormatter.getLengthUnitAbbreviation(getContext(), unit);
            unitText.setText(unitText1);
        }
        if (mExpanded) {
            distanceToEndText.setText("");
            // Unlike the from-start text, this one is formatted with the unit that convertMetersTo
            // returns.
            mRoute.getStats().getLengthToEnd(mWaypoint).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
                @Override
                public void call(Double value) {
                    Pair<Double, Integer> kmOrMiles = DistanceFormatter.convertMetersTo(value, unit);
                    String measure = DistanceFormatter.writeDistanceToStringInternal(getContext(), kmOrMiles.first, kmOrMiles.second, false, false);
                    distanceToEndText.setText(measure);
                }
            });
        }
        if (mExpanded && recentPointOrActualPos != null) {
            distanceFollowingText.setText("");
            // Distance along the route from the current or recent position to this waypoint,
            // delivered asynchronously like the others.
            mRoute.getStats().getLengthFromPositionToWaypointAlongRoute(recentPointOrActualPos, mWaypoint, false).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Double>() {
                @Override
                public void call(Double value) {
                    Pair<Double, Integer> kmOrMiles = DistanceFormatter.convertMetersTo(value, unit);
                    String measure = DistanceFormatter.writeDistanceToStringInternal(getContext(), kmOrMiles.first, kmOrMiles.second, false, false);
                    distanceFollowingText.setText(measure);
                }
            });
        }
        if (mExpanded && recentPointOrActualPos != null) {
            // The straight-line distance is computed synchronously with distanceTo, so no
            // subscription is needed.
            double distance = recentPointOrActualPos.distanceTo(mWaypoint.getCoordinate());
            double[] distAndDim = VRUnits.convertMetersToValueAndTypeForLength(distance, unit);
            String txt = VRUnits.writeDistanceToStringInternal(distAndDim[0], (int) distAndDim[1], false, false);
            distanceStraightText.setText(txt);
        }
        coordinateText.setText(CoordinateFormatter.writeCoordinatesToString(getContext(), mWaypoint.getCoordinate(), UserSettings.getInstance().getCoordinateType(), MapSettings.getInstance().getOverrideCountryCoordTypeOrCountry(), true));


        // Set icon
        VRBitmapCache vrBitmapCache = new VRBitmapCache();
        // The string "empty" marks a waypoint without its own icon; interesting waypoints then get
        // the default waypoint icon and the others the shaping-point icon.
        String icon = mWaypoint.getIconToDisplay();

        // Use a default icon when none is set
        if (icon.equals("empty")) {
            if (mWaypoint.isInteresting()) {
                icon = VRIcons.getDefaultWptIcon();
            } else {
                icon = VRIcons.getDefaultShapingWptIcon();
            }
        }

        // Get icon
        int iconSize = (int) Math.min(ScreenUtils.dpF(24), IconSizeUtils.getIconsize(icon, ScreenUtils.dpF(20)));
        // The size is the icon's own size for a 20dp base, capped at ScreenUtils.dpF(24); an icon
        // sized at 30dp is drawn at 24dp.
        Bitmap overlayImage = vrBitmapCache.getVRIconWithoutCaching(getContext(), icon, iconSize, true, false, false);

        // If we can't display the requested icon fall back to default
        if (overlayImage == null) {
            // The fallback takes the default icon's size for ScreenUtils.dp(20) and is not capped
            // at 24dp.
            overlayImage = vrBitmapCache.getVRIconWithoutCaching(getContext(), VRIcons.getDefaultWptIcon(), (int) IconSizeUtils.getIconsize(VRIcons.getDefaultWptIcon(), ScreenUtils.dp(20)), true, false, false);
        }

        contentIndicator.setImageBitmap(overlayImage);
    }

    /**
     * Sets the flag even for an empty description, so a blank description does not make
     * setExpanded call update again.
     */
    private void showDescription() {
        loadedDescription = true;

        if (mWaypoint.getDescription() == null || mWaypoint.getDescription().trim().equals("")) {
            descriptionText.setVisibility(GONE);
        } else {
            descriptionText.setVisibility(VISIBLE);

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

            // The render width is the screen width in pixels minus ScreenUtils.dp(56);
            // textRenderProgress is passed in for the description view to use while rendering.
            this.descriptionText.showBaseObject(mWaypoint, metrics.widthPixels - ScreenUtils.dp(56), false, textRenderProgress);
        }
    }

    /**
     * Measures the view to find its natural height, then sets the height to 0 and shows it so the
     * first frame starts closed. Each frame sets the height to targetHeight times progress: a 200
     * px target is 100 px at 0.5. On the last frame it switches to WRAP_CONTENT so content that
     * changes later, such as rendered description text, can still resize the row. willChangeBounds
     * returning true tells the animation system that layout bounds change.
     */
    public static void expand(final View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }
            @Override
            public boolean willChangeBounds() {
                return true;
            }

        };
        a.setDuration(100);
        v.startAnimation(a);
    }

    /**
     * Starts from the smaller of measured and current height and shrinks each frame: 200 px
     * becomes 150 px at progress 0.25. On the last frame the view is set GONE without restoring
     * its height param; expand resets that param to 0 before it animates.
     */
    public static void collapse(final View v) {
        final int initialHeight = Math.min(v.getMeasuredHeight(), v.getHeight());
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(100);
        v.startAnimation(a);
    }

}
