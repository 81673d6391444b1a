package com.normetia.viewranger.android.navigationbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.CoordConvertor;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;

/**
 * Height profile of the whole navigated route. The passed and remaining parts are drawn in
 * different colors, the area outside the GPS window is shaded, and a marker shows the current
 * position.
 */
public class NavHeightGraphFull extends NavHeightGraph {

  public interface OnHeightDataChanged {
    public void dataChanged(boolean dataAvail, double routeLengthInMetres, double distanceToGoInMetres);
    public void navigationChanged(boolean routeChangedNotWaypoint);
  }

  private double[][] mHeightStats;
  private double[] mAllHeights;
  private double[] mImagesPositions;
  private MaxMin mLimits, mGPSWindow;
  private int overlayShadow = 0x66333333;
  private int waypointColor = 0xFF3193CB;
  private int waypointRadius = ScreenUtils.dp(2.0F);
  private Paint mPaint;
  private double mDistanceToGoInMeters = 0;
  private int mGPSPositionPoint;
  public OnHeightDataChanged mListener;
  private float mOutOfRouteError;
  private int mBorderTopSize;

  public NavHeightGraphFull(Context context, AttributeSet attrs) {
    super(context, attrs);
    // A point more than 20% of DISTANCE_TO_GENERATE_HEIGHT away from the route counts as off
    // route.
    mOutOfRouteError = HeightCalculator.DISTANCE_TO_GENERATE_HEIGHT * 0.2F;
    mBorderTopSize = ScreenUtils.dp(3.0F);
    setThreadName("heightGraphThreadFull");
    // The 3 dp top padding matches mBorderTopSize, so the profile stays below the top border.
    setPadding(0, ScreenUtils.dp(3.0F), ScreenUtils.dp(1.0F), 0);

    // The paint we need for drawing on.
    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaint.setAntiAlias(true);
    mPaint.setDither(true);
    mPaint.setStrokeJoin(Paint.Join.ROUND);

    // Start with placeholder data until real heights are loaded.
    this.mHeightStats = generateFakeData();
    this.mAllHeights = this.mHeightStats[HeightCalculator.INDEX_HEIGHT_VALUES];
    this.mImagesPositions = this.mHeightStats[HeightCalculator.INDEX_IMAGES_VALUES];
    this.mLimits = this.getMaxMin(this.mAllHeights);
    this.mGPSWindow = new MaxMin();
    this.mGPSWindow.min = 0;
    this.mGPSWindow.max = 0;
    // Runs the state check at once, so a view created mid-navigation starts loading without
    // waiting for the navigator.
    navigationStateRecalculated();
  }

  @Override
  protected void preGetInfo() {
    // Tell the listener whether a route is being navigated.
    if (mListener != null) {
      VRNavigator instance = VRNavigator.getInstance();
      boolean routeChangedNotWaypoint = instance.getBaseObjectToNav() instanceof VRRoute;
      mListener.navigationChanged(routeChangedNotWaypoint);
    }
  }

  @Override
  protected boolean getInfoBlocking(CancelIndicator cancelIndicator) {
    VRNavigator instance = VRNavigator.getInstance();
    if (instance == null || instance.getBaseObjectToNav() == null) {
      return false;
    }
    // Make height statistics
    VRBaseObject baseObjectToNav = instance.getBaseObjectToNav();
    // Only routes produce a profile. Any other navigated object returns false.
    if (baseObjectToNav != null && baseObjectToNav instanceof VRRoute) {
      VRRoute route = (VRRoute) baseObjectToNav;
      VRBaseObject routePointBlocking = route.getRoutePointBlocking(0);
      if (routePointBlocking == null) {
        return false; // Could not get route
      }
      // ourFix is the user's GPS position, so the position on the route and the off-route test
      // below are measured from it. Without a fix the route's first point stands in.
      VRIntegerPoint ourFix = routePointBlocking.getCenterPoint();
      VRLatLonCoordinate gpsPosition = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentCoordinate(-1L);
      if (gpsPosition != null) {
        ourFix = gpsPosition.getEN(MapSettings.getInstance().getCountry()).asIntegerPoint();
      }
      this.mHeightStats = HeightCalculator.getFullNavHeight(ourFix, route, cancelIndicator);
      // The placeholder keeps the arrays non-null for onDraw.
      if (this.mHeightStats == null || this.mHeightStats[HeightCalculator.INDEX_HEIGHT_VALUES] == null) {
        // Generate fake data if we fail to obtain the real...
        this.mHeightStats = this.generateFakeData();
      }
      this.mImagesPositions = this.mHeightStats[HeightCalculator.INDEX_IMAGES_VALUES];

      // Continue with the positioning refreshed statistics.
      this.mAllHeights = this.mHeightStats[HeightCalculator.INDEX_HEIGHT_VALUES];
      CoordConvertor cc = UserSettings.getInstance().getCoordConvertor();

      // Generate Height graph with GPS icon
      // get navigation waypoint position, ie last waypoint before the nearest waypoint.
      // then work out proportion of distance round the track it is and convert to our array positions.

      // The logic to find the nearest point
      // is to first determine the 2 waypoints between which the nearest point lies,
      // next determine the closest point on that vector and finally get the
      // proportional distance into the route for the nearest point.

      int nearestAchievedIndex = instance.getRecentAchievedIndex();
      // Before any waypoint is achieved (index -1), the segment is taken from waypoint 0.
      int nearestWaypointIndex = nearestAchievedIndex >= 0 ? instance.getTargetIndex() : 0;
      if(nearestWaypointIndex <= 0) {
        nearestWaypointIndex = 0; // if no waypoint is near that means we take into consideration from the first one route
      }
      // The segment runs from the previous waypoint to the target. When both indexes are 0 it
      // collapses to a single point.
      int previousWaypointIndex = nearestWaypointIndex > 0 ?  nearestWaypointIndex -1 : 0;

      VRBaseObject clWaypoint = route.getRoutePointBlocking(nearestWaypointIndex);
      if (clWaypoint == null) {
        return false; // Could not get waypoint
      }
      VRIntegerPoint clPoint = clWaypoint.getCenterPoint();
      VRBaseObject plWaypoint = route.getRoutePointBlocking(previousWaypointIndex);
      if (plWaypoint == null) {
        return false; // Could not get prev waypoint
      }
      VRIntegerPoint plPoint = plWaypoint.getCenterPoint();
      VRIntegerPoint closestPointOnLine = VRIntegerPoint.closestPointOnLine(plPoint, clPoint, ourFix);
      double distanceOnLine = cc.distanceBetweenPointsMetres(closestPointOnLine, plPoint);
      // Distance along the route is the length up to the previous waypoint plus the distance along
      // the segment; 1200 m + 300 m gives 1500 m.
      double totalDistance = ( previousWaypointIndex > 0 ? route.getStats().getLengthFromStartBlocking(previousWaypointIndex) :0 ) + distanceOnLine;

      this.mDistanceToGoInMeters = route.getStats().getLengthBlocking() - totalDistance;
      // Distance maps to a sample index in proportion; 1500 m of a 6000 m route with 400 samples
      // gives index 100.
      int gpsPositionIndex = (int) (this.mAllHeights.length * totalDistance / route.getStats().getLengthBlocking());
      this.mGPSPositionPoint = gpsPositionIndex;

      // Since we know where we are on our route (segment and distance start and segment end)
      // Calculate the window - we need the equivalent of DISTANCE_BEFORE_GPS_HEIGHT left and DIST_TO_GEN - BEFORE the gps point .
      int numPointsBeforeGPSPoint = (int) (mAllHeights.length * HeightCalculator.DISTANCE_BEFORE_GPS_HEIGHT / route.getStats().getLengthBlocking());
      int numPointsAfterGPSPoint = (int) (mAllHeights.length * (HeightCalculator.DISTANCE_TO_GENERATE_HEIGHT - HeightCalculator.DISTANCE_BEFORE_GPS_HEIGHT) / route.getStats().getLengthBlocking());

      this.mGPSWindow = new MaxMin();
      this.mGPSWindow.min = gpsPositionIndex > numPointsBeforeGPSPoint ? gpsPositionIndex - numPointsBeforeGPSPoint : 0;
      this.mGPSWindow.max = gpsPositionIndex + numPointsAfterGPSPoint > mAllHeights.length ? mAllHeights.length : gpsPositionIndex + numPointsAfterGPSPoint;

      // Off route, the window shrinks to the marker, so the shading covers everything else.
      if (cc.distanceBetweenPointsMetres(closestPointOnLine, ourFix) > this.mOutOfRouteError) {
          // gps not on route
          this.mGPSWindow.min = this.mGPSPositionPoint;
          this.mGPSWindow.max = this.mGPSPositionPoint;
      }

      this.mLimits = this.getMaxMin(this.mAllHeights);

      // True only if the heights have a real range. A flat or all-NaN profile reports no data,
      // which also keeps drawPath from dividing by zero.
      if (!Double.isNaN(mLimits.max) && !Double.isNaN(mLimits.min) && mLimits.max != mLimits.min) return true;
    }

    return false;
  }

  @Override
  protected void postGetInfo() {
    // Notify anyone about new data !
    if (this.mListener != null) {
      VRNavigator instance = VRNavigator.getInstance();
      VRBaseObject baseObjectToNav = instance.getBaseObjectToNav();

      // Length is reported as 0 unless a route is being navigated.
      double totalLength = baseObjectToNav instanceof VRRoute ?
          ((VRRoute) baseObjectToNav).getStats().getLengthBlocking()
          : 0;
      this.mListener.dataChanged(this.isDataAvailable(), totalLength, mDistanceToGoInMeters);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    VRNavigator instance = VRNavigator.getInstance();
    VRRoute currentNavigation = instance.getNaviRoute();
    // Nothing is drawn until there is a route and data, and the marker index lies within the
    // array.
    if (this.mHeightStats == null || currentNavigation == null || this.mAllHeights == null || this.mAllHeights.length == 0 || this.mGPSPositionPoint > this.mAllHeights.length || this.mLimits == null) {
      return;
    }
    drawPaths(canvas);

    drawGPSOverlay(canvas);

    mPaint.setStyle(Paint.Style.FILL);

    // Top border
    mPaint.setColor(0xFF333333);
    canvas.drawRect(0, 0, getWidth(), mBorderTopSize, mPaint);
  }

  private void drawPaths(Canvas canvas) {
    // Splits the samples at the marker. The part before is drawn first, and the rest continues
    // from the x it returns.
    final int indexOfGPSPositionPoint = Math.min(this.mGPSPositionPoint, this.mAllHeights.length);
    double[] preGPSpoints = new double[indexOfGPSPositionPoint];
    double[] afterGPSpoints = new double[this.mAllHeights.length - indexOfGPSPositionPoint];
    System.arraycopy(this.mAllHeights, 0, preGPSpoints, 0, preGPSpoints.length);
    if (afterGPSpoints.length > 0) {
      System.arraycopy(this.mAllHeights, indexOfGPSPositionPoint, afterGPSpoints, 0, afterGPSpoints.length);
    }
    mPaint.setStrokeWidth(ScreenUtils.dp(1.0F));
    mPaint.setColor(0xFF0B7C3E);
    float nextXPosition = drawPath(canvas, preGPSpoints, this.mAllHeights.length, this.getPaddingLeft());
    if (afterGPSpoints.length > 0) {
      mPaint.setColor(0xFF888888);
      drawPath(canvas, afterGPSpoints, this.mAllHeights.length, nextXPosition);
    }

  }

  // drawPath - will return the position where we need to continue next - in x-pixels.
  private float drawPath(Canvas canvas, double[] data, final int dataLenInTotal, final float startXFrom) {

    Path path = new Path();
    float lastX = 0;
    float lastY = 0;
    int lastStartIndex = -1;

    for (int i = 0; i < data.length; i++) {
      double current = data[i];

      boolean emptyDataPresent = Double.isNaN(current);

      // x is scaled by the total sample count, so both halves share one horizontal scale.
      lastX = (float) Math.ceil(getPaddingLeft() + startXFrom + (float) (getWidthWithoutPaddings() * i) / dataLenInTotal);
      // Maps mLimits.min to the bottom and mLimits.max to the top of the padded area.
      lastY = (float) (getPaddingTop() + getHeightWithoutPaddings() - getHeightWithoutPaddings() * (current - this.mLimits.min) / (this.mLimits.max - this.mLimits.min));
      // With placeholder data the line is flat at mid-height, and NaN samples are kept so it still
      // draws.
      if (!isDataAvailable()) {
        lastY = getHeightWithoutPaddings() / 2 + getPaddingTop();
      }
      if (emptyDataPresent && isDataAvailable()) continue;

      // The first sample kept starts the path; later ones extend it.
      if (lastStartIndex < 0) {
        if (lastStartIndex < 0) {
          lastStartIndex = i;
        }
        path.moveTo(lastX, lastY);
      } else {
        if (lastStartIndex >= 0) {
          path.lineTo(lastX, lastY);
        }
      }

    }

    // Copied before closing to the baseline, so the outline traces only the profile and not the
    // fill edges.
    Path clonedForStroke = new Path();
    clonedForStroke.set(path);

    path.lineTo(lastX, getPaddingTop() + getHeightWithoutPaddings());
    path.lineTo(startXFrom, getPaddingTop() + getHeightWithoutPaddings());
    path.close();

    mPaint.setStyle(Paint.Style.FILL);
    canvas.drawPath(path, mPaint);

    // The stroke color overwrites the fill color, so callers set the color again before each call.
    mPaint.setColor(0xFF000000);
    mPaint.setStyle(Paint.Style.STROKE);
    canvas.drawPath(clonedForStroke, mPaint);

    return lastX;
  }

  private void drawGPSOverlay(Canvas canvas) {
    // Shade the parts outside the GPS window.

    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setStrokeWidth(ScreenUtils.dp(1.0F));
    mPaint.setColor(overlayShadow);
    Rect boundsVertical = new Rect();
    boundsVertical.left = 0;
    // Window edges map indexes over length − 1, the same scale as the position marker.
    boundsVertical.right = (int) (getPaddingLeft() + getWidthWithoutPaddings() * mGPSWindow.min / (mAllHeights.length - 1));
    boundsVertical.top = getPaddingTop();
    boundsVertical.bottom = getHeightWithoutPaddings() + getPaddingTop();
    canvas.drawRect(boundsVertical, mPaint);
    mPaint.setColor(0xFFFFFFFF);
    // Marks the window edge over the full view height.
    canvas.drawLine(boundsVertical.right, 0, boundsVertical.right, getHeight(), mPaint);

    mPaint.setColor(overlayShadow);
    boundsVertical = new Rect();
    boundsVertical.left = (int) (getPaddingLeft() + getWidthWithoutPaddings() * mGPSWindow.max / (mAllHeights.length - 1));
    boundsVertical.right = getWidthWithoutPaddings();
    boundsVertical.top = getPaddingTop();
    boundsVertical.bottom = getHeightWithoutPaddings() + getPaddingTop();
    canvas.drawRect(boundsVertical, mPaint);
    mPaint.setColor(0xFFFFFFFF);
    canvas.drawLine(boundsVertical.left, 0, boundsVertical.left, getHeight(), mPaint);

    // Draw GPS position marker.
    mPaint.setColor(0xFFFF0000);
    // Needs at least two samples, since the x scale divides by length − 1.
    if (this.mAllHeights.length > 1) {
      float pointer = getPaddingLeft() + getWidthWithoutPaddings() * this.mGPSPositionPoint / (this.mAllHeights.length - 1);
      canvas.drawLine(pointer, 0, pointer, getHeightWithoutPaddings() + getPaddingTop(), mPaint);
    }
  }

  public void setDataListener(OnHeightDataChanged listener) {
    this.mListener = listener;
  }

}
