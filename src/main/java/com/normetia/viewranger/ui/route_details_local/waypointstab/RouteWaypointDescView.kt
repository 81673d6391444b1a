/*
 * An expandable list row that shows one waypoint of a route: its name, icon and coordinates, the
 * distances from the route start and to the route end, and, while navigating this route, the
 * distance from the user's position. bindData stores the route, waypoint and expanded flag, then
 * update fills the views. Each distance arrives later from a route-stats observable and is applied
 * on the main thread, where a zero or negative value swaps the start or finish marker into the
 * waypoint icon. Setting isExpanded animates the expanded row open or shut and turns the
 * indicator. While the row is attached and navigation runs on this route, a debounced navigator
 * stream refreshes the position distance, using mUserPos to skip moves of 100 m or less.
 */
package com.normetia.viewranger.ui.route_details_local.waypointstab

import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.normetia.viewranger.VRCoordinate
import com.normetia.viewranger.android.R
import com.normetia.viewranger.android.VRApplication
import com.normetia.viewranger.android.VRBitmapCache
import com.normetia.viewranger.location.VRGpsCoordinate
import com.normetia.viewranger.location.VRLocationProvider
import com.normetia.viewranger.navigation.NavigatorController
import com.normetia.viewranger.overlay.VRIcons
import com.normetia.viewranger.overlay.VRRoute
import com.normetia.viewranger.overlay.VRRouteStats
import com.normetia.viewranger.overlay.VRUserMarkerPoint
import com.normetia.viewranger.settings.MapSettings
import com.normetia.viewranger.settings.UserSettings
import com.normetia.viewranger.ui.utils.IconSizeUtils
import com.normetia.viewranger.ui.utils.ScreenUtils
import com.normetia.viewranger.ui.views.VRDescriptionHtmlTextView
import com.normetia.viewranger.utils.rx.AppVisibleFilter
import com.normetia.viewranger.utilsandroid.CoordinateFormatter
import com.normetia.viewranger.utilsandroid.DistanceFormatter
import com.nineoldandroids.animation.ObjectAnimator

import java.util.concurrent.TimeUnit

import kotlin.math.min

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

/**
 * Inflates its layout into itself, so the row's children are direct descendants of this
 * LinearLayout.
 */
class RouteWaypointDescView(context: Context) : LinearLayout(context) {
    /**
     * Navigator update subscription. It is made in onAttachedToWindow and released on detach or
     * before a new attach subscribes again.
     */
    private var subscription: Subscription? = null
    var mContext: Context = context
    /**
     * Requested expanded state that update reads. isExpanded reads the row's real visibility
     * instead, so the two can differ while an animation runs.
     */
    private var mExpanded: Boolean = false
    private var mRoute: VRRoute? = null

    /**
     * Position for which the current-location distance was last requested, or null before the
     * first request.
     */
    private var mUserPos: VRCoordinate? = null
    private var mWaypoint: VRUserMarkerPoint? = null

    private lateinit var titleRow: LinearLayout
    private lateinit var waypointIcon: ImageView
    private lateinit var titleText: TextView
    private lateinit var distanceFromStartTitle: TextView
    private lateinit var expandIndicator: ImageView
    private lateinit var expandedRow: LinearLayout
    private lateinit var coordinateText: TextView
    private lateinit var descriptionText: VRDescriptionHtmlTextView
    private lateinit var currentWaypointIcon: ImageView
    private lateinit var startWaypointIcon: ImageView
    private lateinit var finishWaypointIcon: ImageView
    private lateinit var distanceFromStart: TextView
    private lateinit var distanceToEnd: TextView
    private lateinit var horizontalLine1: ImageView
    private lateinit var horizontalLine2: ImageView
    private lateinit var horizontalLine3: ImageView
    private lateinit var horizontalLine4: ImageView
    private lateinit var distanceFromCurrentLocView: FrameLayout
    private lateinit var distanceFromCurrentLoc: TextView
    private lateinit var currentLocIconLeft: ImageView
    private lateinit var currentLocIconRight: ImageView
    private lateinit var textRenderProgress: View
    private lateinit var verticalDragLine: View



    /**
     * The getter follows the expanded row's visibility. Because collapse keeps the row VISIBLE
     * until its final frame, this stays true during the collapse animation. The setter acts only
     * on a real change of state.
     */
    var isExpanded: Boolean
        get() = expandedRow.visibility == View.VISIBLE
        set(expanded) {
            // update runs before expand so the description and end distance start loading. update
            // also makes the row visible, so expand measures it as shown.
            if (expanded && !isExpanded) {
                mExpanded = expanded
                update()

                expand()
                setExpandIndicatorOrientation(true, false)
            }

            // Collapsing does not call update, so the description text stays until the next bind.
            if (!expanded && isExpanded) {
                mExpanded = expanded

                collapse()

                setExpandIndicatorOrientation(false, true)
            }
        }

    /**
     * The title row is returned as the view that stands for the expand control.
     */
    val expandButton: View
        get() = titleRow

    /**
     * Sets the rotation at once, 180 when expanded and 0 otherwise. update uses it so a rebound
     * row shows its state without animating.
     */
    private fun setExpandIndicatorOrientation(expanded: Boolean) {
        val anim: ObjectAnimator = ObjectAnimator.ofFloat(expandIndicator, "rotation", 0f, (if (expanded) 180 else 0).toFloat())
        anim.duration = 0
        anim.start()
    }

    /**
     * Animates the rotation between the old and new angles over 100 ms. It does nothing when the
     * two states are equal.
     */
    private fun setExpandIndicatorOrientation(newExpanded: Boolean, oldExpanded: Boolean) {
        if (newExpanded == oldExpanded) {
            return
        }

        val anim: ObjectAnimator = ObjectAnimator.ofFloat(expandIndicator, "rotation", (if (oldExpanded) 180 else 0).toFloat(), (if (newExpanded) 180 else 0).toFloat())
        anim.duration = 100
        anim.start()
    }

    /**
     * Every lateinit view field is assigned here from the inflated listitem_waypoint_desc layout,
     * so no other method may run before init ends.
     */
    init {
        gravity = Gravity.CENTER_VERTICAL

        orientation = VERTICAL

        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        View.inflate(mContext, R.layout.listitem_waypoint_desc, this)

        titleRow = findViewById<LinearLayout>(R.id.title_row)
        waypointIcon = findViewById<ImageView>(R.id.waypoint_icon)
        titleText = findViewById<TextView>(R.id.title)
        distanceFromStartTitle = findViewById<TextView>(R.id.distance_from_start_title)
        expandIndicator = findViewById<ImageView>(R.id.expand_indicator)
        expandedRow = findViewById<LinearLayout>(R.id.expanded_row)
        coordinateText = findViewById<TextView>(R.id.coordinates)
        descriptionText = findViewById<VRDescriptionHtmlTextView>(R.id.description)
        currentWaypointIcon = findViewById<ImageView>(R.id.currentWaypointIcon)
        startWaypointIcon = findViewById<ImageView>(R.id.startIcon)
        finishWaypointIcon = findViewById<ImageView>(R.id.finishIcon)
        distanceFromStart = findViewById<TextView>(R.id.distance_from_start)
        distanceToEnd = findViewById<TextView>(R.id.distance_to_finish)
        horizontalLine1 = findViewById<ImageView>(R.id.horizontalLine1)
        horizontalLine2 = findViewById<ImageView>(R.id.horizontalLine2)
        horizontalLine3 = findViewById<ImageView>(R.id.horizontalLine3)
        horizontalLine4 = findViewById<ImageView>(R.id.horizontalLine4)
        distanceFromCurrentLocView = findViewById<FrameLayout>(R.id.from_current_loc_view)
        distanceFromCurrentLoc = findViewById<TextView>(R.id.distance_from_current_loc)
        currentLocIconLeft = findViewById<ImageView>(R.id.current_loc_left)
        currentLocIconRight = findViewById<ImageView>(R.id.current_loc_right)
        textRenderProgress = findViewById<View>(R.id.progress)
        verticalDragLine = findViewById<View>(R.id.verticalDragLine)



    }

    /**
     * position and dragPosition are not read. Every bind overwrites route, waypoint and expanded
     * state and redraws the whole row, which lets a recycled row show a new waypoint.
     */
    fun bindData(route: VRRoute, position: Int, waypoint: VRUserMarkerPoint, expanded: Boolean, dragPosition: Int) {
        mRoute = route
        mExpanded = expanded
        mWaypoint = waypoint
        update()
    }

    /**
     * Returns with nothing drawn while no route is bound. Otherwise it sets the title, the
     * expanded row, the distances, the coordinates and the icon in that order.
     */
    private fun update() {
        val route = mRoute ?: return
        // An empty or null waypoint name falls back to the generic route_waypoint string.
        if (mWaypoint != null && !mWaypoint!!.name.isNullOrEmpty()) {
            titleText.setText(mWaypoint!!.name)
        } else {
            titleText.setText(resources.getString(R.string.route_waypoint))
        }

        // Visibility is set directly here with no animation. Only the isExpanded setter animates.
        expandedRow.setVisibility(if (mExpanded) View.VISIBLE else View.GONE)
        setExpandIndicatorOrientation(mExpanded)

        if (mExpanded) {
            showDescription()
        } else {
            // A collapsed row clears the description so no text from an earlier waypoint remains.
            descriptionText.setText("")
        }
        // Both texts are cleared before the asynchronous length arrives, so a reused row does not
        // show the previous waypoint's distance. distanceFromStart is shown again so that the
        // finish check below never reads the previous waypoint's GONE state.
        distanceFromStartTitle.setText("")
        distanceFromStart.setText("")
        distanceFromStart.setVisibility(View.VISIBLE)
        // The start distance is requested on every bind, expanded or not, because the title row
        // shows it too.
        var routeStats: VRRouteStats? = route.getStats()
        var lengthFromStart = routeStats?.getLengthFromStart(mWaypoint)
        // On the main thread the title always gets the formatted distance. The distance view keeps
        // it only when it is positive. Example: for the first waypoint d is 0, so the start icon
        // replaces the waypoint icon.
        lengthFromStart!!.observeOn(AndroidSchedulers.mainThread()).subscribe(object : Action1<Double?> {
            override fun call(d: Double?) {
                distanceFromStartTitle.setText(DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), d!!, UserSettings.getInstance().getLengthType(), true, false))
                // A distance of zero or less hides the start marker and the two lines before the
                // waypoint, and shows the start icon for this waypoint. The GONE state of
                // distanceFromStart is read again by the finish check below.
                if (d > 0) {
                    distanceFromStart.setVisibility(View.VISIBLE)
                    startWaypointIcon.setVisibility(View.VISIBLE)
                    horizontalLine1.setVisibility(View.VISIBLE)
                    horizontalLine2.setVisibility(View.VISIBLE)

                    distanceFromStart.setText(
                            DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), d, UserSettings.getInstance().getLengthType(), true, false))
                } else {
                    distanceFromStart.setVisibility(View.GONE)
                    startWaypointIcon.setVisibility(View.INVISIBLE)
                    horizontalLine1.setVisibility(View.INVISIBLE)
                    horizontalLine2.setVisibility(View.INVISIBLE)
                    currentWaypointIcon.setImageResource(R.drawable.icon_startwaypoint)
                }
            }
        })


        // The end distance is requested only when expanded, since all of its views sit inside the
        // expanded row.
        if (mExpanded) {
            distanceToEnd.setText("")
            // Example: for the last waypoint d is 0, so the finish marker and drag line are hidden
            // and the finish icon is shown in their place.
            route.getStats().getLengthToEnd(mWaypoint).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Action1<Double?> {
                override fun call(d: Double?) {
                    // A distance of zero or less hides the finish marker, the two lines after the
                    // waypoint and the drag line, and shows the finish icon for this waypoint.
                    if (d!! > 0) {
                        horizontalLine3.setVisibility(View.VISIBLE)
                        horizontalLine4.setVisibility(View.VISIBLE)
                        finishWaypointIcon.setVisibility(View.VISIBLE)
                        distanceToEnd.setVisibility(View.VISIBLE)
                        verticalDragLine.setVisibility(View.VISIBLE)

                        val distanceText = DistanceFormatter.writeLengthToString(getContext(), d, UserSettings.getInstance().getLengthType(), true, false)
                        distanceToEnd.setText(distanceText)
                    } else {
                        horizontalLine3.setVisibility(View.INVISIBLE)
                        horizontalLine4.setVisibility(View.INVISIBLE)
                        distanceToEnd.setVisibility(View.GONE)
                        finishWaypointIcon.setVisibility(View.INVISIBLE)
                        verticalDragLine.setVisibility(View.GONE)
                        // The start icon takes precedence when both distances are hidden.
                        if (distanceFromStart.visibility != View.GONE) {
                            currentWaypointIcon.setImageResource(R.drawable.icon_finishwaypoint)
                        }
                    }
                }

            })
        }


        // Does nothing for a collapsed row.
        updateStatsRespectToCurrentPos(route)

        // Formats the coordinates with the user's coordinate type and the map's country override.
        // The waypoint may be null here.
        coordinateText.text = CoordinateFormatter.writeCoordinatesToString(context, mWaypoint?.coordinate, UserSettings.getInstance().getCoordinateType(), MapSettings.getInstance().getOverrideCountryCoordTypeOrCountry(), true)

        val bitmapCache = VRBitmapCache()
        var iconUrl = mWaypoint?.getIconToDisplay()
        // The icon name "empty" is replaced by a default. Waypoints where isInteresting(false) is
        // true get the default waypoint icon, and the rest get the shaping-waypoint icon.
        if (iconUrl == "empty") {
            if (mWaypoint != null && mWaypoint!!.isInteresting(false)) {
                iconUrl = VRIcons.getDefaultWptIcon()
            } else {
                iconUrl = VRIcons.getDefaultShapingWptIcon()
            }
        }
        // The size is capped at 24 dp. Example: if IconSizeUtils reports a size above 24 dp, the
        // cap is used instead.
        val iconSize: Int = Math.min(ScreenUtils.dpF(24f), IconSizeUtils.getIconsize(iconUrl, ScreenUtils.dpF(20f))).toInt()
        var bitmap: Bitmap? = bitmapCache.getVRIconWithoutCaching(context, iconUrl, iconSize, true, false, false)
        // If the icon fails to load, the default waypoint icon is loaded in its place, sized by
        // IconSizeUtils with no 24 dp cap.
        if (bitmap == null) {
            bitmap = bitmapCache.getVRIconWithoutCaching(context, VRIcons.getDefaultWptIcon(), IconSizeUtils.getIconsize(VRIcons.getDefaultWptIcon(), ScreenUtils.dp(20f)).toInt(), true, false, false)
        }
        waypointIcon.setImageBitmap(bitmap)

        // The current-waypoint icon is only replaced by a loaded bitmap. On null it keeps its
        // previous image. The length callbacks above run later, and put the start or finish icon
        // in its place.
        bitmap?.let { currentWaypointIcon.setImageBitmap(bitmap) }
    }

    /**
     * Hides the description when the waypoint or its text is null, or when the text has only
     * characters at or below a space. Otherwise it renders the text at the screen width minus 56
     * dp and hands over the progress view for the render.
     */
    private fun showDescription() {
        if (mWaypoint == null || mWaypoint!!.description == null || mWaypoint!!.description!!.trim({ it <= ' ' }) == "") {
            descriptionText.setVisibility(View.GONE)
        } else {
            descriptionText.setVisibility(View.VISIBLE)
            val metrics = context.resources.displayMetrics
            descriptionText.showBaseObject(mWaypoint, metrics.widthPixels - ScreenUtils.dp(56f), false, textRenderProgress)
        }
    }

    /**
     * Chooses a position, skips small moves, and then asks the route for the distance along it to
     * this waypoint. It returns at once for a collapsed row or a null route.
     */
    private fun updateStatsRespectToCurrentPos(route: VRRoute?) {
        if (!mExpanded || route == null) {
            return
        }
        var recentPos: VRGpsCoordinate? = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentCoordinateOrMapPos(-1L)
        // While navigating this same route, the navigator's user position replaces the recent GPS
        // or map position.
        if (NavigatorController.getInstance().isNavigating && NavigatorController.getInstance().getCurrentNaviObject() != null) {
            val naviObject = NavigatorController.getInstance().getCurrentNaviObject()
            if (naviObject != null && naviObject.getPOIID() == route.getPOIID()) {
                recentPos = NavigatorController.getInstance().userPos
            }
        }
        // Skip the refresh while the position has moved no more than 100 m
        if (mUserPos != null && recentPos != null) {
            val distance: Double = mUserPos!!.distanceTo(recentPos as VRCoordinate)
            if (distance <= 100.0) {
                return
            }
        }

        // Stored even when null, so the next call with a position does a full refresh.
        mUserPos = recentPos

        // The distance is shown only when the current navigation object is this route. Otherwise
        // the block is hidden.
        var naviObject = NavigatorController.getInstance().currentNaviObject
        if (recentPos != null && naviObject != null && naviObject.getPOIID() == route.getPOIID()) {
            distanceFromCurrentLoc.setText("")

            route.getStats().getLengthFromPositionToWaypointAlongRoute(recentPos, mWaypoint, false)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Action1<Double?> {
                        // The sign picks the marker side and the absolute value is shown. Example:
                        // a distance of -250 shows 250 with the right icon and 40 dp of left
                        // padding. A distance of 0 or more uses the left icon and right padding
                        // instead.
                        override fun call(distance: Double?) {
                            val s = DistanceFormatter.writeLengthToString(
                                    getContext(),
                                    Math.abs(distance!!),
                                    UserSettings.getInstance().getLengthType(),
                                    true,
                                    false)
                            // The text is set only when it changes, which avoids a relayout on
                            // each update that gives the same distance.
                            if (!distanceFromCurrentLoc.getText().equals(s)) {
                                distanceFromCurrentLoc.setText(s)
                            }
                            distanceFromCurrentLocView.setVisibility(View.VISIBLE)
                            if (distance >= 0) {
                                currentLocIconLeft.setVisibility(View.VISIBLE)
                                currentLocIconRight.setVisibility(View.INVISIBLE)
                                distanceFromCurrentLoc.setPadding(0, 0, ScreenUtils.dp(40f), 0)
                            } else {
                                currentLocIconLeft.setVisibility(View.INVISIBLE)
                                currentLocIconRight.setVisibility(View.VISIBLE)
                                distanceFromCurrentLoc.setPadding(ScreenUtils.dp(40f), 0, 0, 0)
                            }
                        }
                    })
        } else {
            // Hides the block and both position icons when there is no position or when another
            // route, or none, is being navigated.
            distanceFromCurrentLocView.setVisibility(View.GONE)
            currentLocIconLeft.setVisibility(View.GONE)
            currentLocIconRight.setVisibility(View.GONE)
        }
    }

    /**
     * Measures the row to find its target height, then grows it from 0 in a straight line over 100
     * ms. Example: with a 300 px target, the height is 150 px at the halfway point. On the final
     * frame the height returns to WRAP_CONTENT, so content that loads later can still resize the
     * row.
     */
    fun expand() {
        val v: LinearLayout = expandedRow
        v.measure(MeasureSpec.makeMeasureSpec(LayoutParams.MATCH_PARENT, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED))
        val targtetHeight = v.measuredHeight

        v.layoutParams.height = 0
        v.visibility = View.VISIBLE
        val a: Animation = object : Animation() {
            protected override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                v.layoutParams.height = if (interpolatedTime == 1f)
                    LayoutParams.WRAP_CONTENT
                else
                    (targtetHeight * interpolatedTime).toInt()
                v.requestLayout()
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        a.setDuration(100)
        v.startAnimation(a)
    }

    /**
     * Shrinks from the smaller of the measured and current heights down to 0 over 100 ms. Example:
     * from 300 px at a quarter of the time, the height is 300 - 75 = 225 px. The final frame hides
     * the row and restores WRAP_CONTENT so the next expand measures it again.
     */
    fun collapse() {
        val v: LinearLayout = expandedRow
        val orgTargetHeight = v.measuredHeight
        val targetHeight = min(orgTargetHeight, v.height)

        val a: Animation = object : Animation() {
            protected override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // The row is hidden on the final frame, and its layout height returns to
                // WRAP_CONTENT.
                if (interpolatedTime == 1f) {
                    v.visibility = View.GONE
                    v.layoutParams.height = LayoutParams.WRAP_CONTENT
                } else {
                    v.layoutParams.height = targetHeight - (targetHeight * interpolatedTime).toInt()
                    v.requestLayout()
                }
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        a.setDuration(100)
        v.startAnimation(a)
    }


    /**
     * Drops any earlier subscription, then subscribes only if, at attach time, navigation runs on
     * the bound route. A route bound after attach gets no updates until the next attach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (subscription != null && !subscription!!.isUnsubscribed()) {
            subscription!!.unsubscribe()
        }
        if (NavigatorController.getInstance().isNavigating() && NavigatorController.getInstance().getCurrentNaviObject() != null &&
                mRoute != null && NavigatorController.getInstance().getCurrentNaviObject()?.getPOIID() == mRoute?.getPOIID()) {
            // Updates pass only while the app is visible and are debounced by 600 ms. They refresh
            // the position distance only for an expanded row, and errors are ignored.
            subscription = NavigatorController.getInstance().updateObservable
                    .compose(AppVisibleFilter<Void>())
                    .debounce(600, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Action1<Void?> {
                        override fun call(v: Void?) {
                            if (isExpanded) {
                                updateStatsRespectToCurrentPos(mRoute)
                            }
                        }
                    }, object : Action1<Throwable?> {
                        override fun call(t: Throwable?) {
                        }
                    })
        }
    }

    /**
     * Releases the navigator subscription so a detached row receives no more position updates.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (subscription != null && !subscription!!.isUnsubscribed()) {
            subscription!!.unsubscribe()
        }
    }
}
