/*
 * Draws a height profile for the object being navigated to, built from height samples that
 * HeightCalculator returns for the current GPS position or a fallback start point. getInfoBlocking
 * fetches and stores the samples, the waypoint sample positions and their min/max, and returns
 * false when the data cannot be plotted. postGetInfo then passes the result to the registered
 * listener. onDraw reads the same shared fields and maps each sample index to x and each height to
 * y between the paddings, then paints the axes, the path, a GPS marker line and the waypoint dots
 * with one shared Paint.
 */
package com.normetia.viewranger.android.navigationbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

/**
 * Widget that draws the height profile along the navigation path.
 */
public class NavHeightGraphPrecise extends NavHeightGraph{

    private int axisTextSize = ScreenUtils.dp(10);
    private int userIconSize = ScreenUtils.dp(10);

    private int pathColor = 0xFF333333;
    private int pathWidth = ScreenUtils.dp(2);

    private int gpsPositionColor = Color.RED;
    private int gpsPositionLineWidth = ScreenUtils.dp(1);

    private int waypointColor = 0xFF3193CB;
    private int waypointLastColor = Color.RED;

    private int waypointRadius = ScreenUtils.dp(4);

    private int axisColor = Color.LTGRAY;
    private int axisWidth = ScreenUtils.dp(1);

    private Bitmap mUserBitmap;

    //Left padding before the 'start' point in meters.
    private int DISTANCE_BEFORE_GPS = HeightCalculator.DISTANCE_BEFORE_GPS_HEIGHT;

    //Second axis value in meters
    private int DISTANCE_SECOND_AXIS_MT = 2000;
    private int DISTANCE_SECOND_AXIS_MI = 1609; // 1 mile = 1609 m
    /**
     * Heights by sample index; NaN entries are gaps that drawPath does not stroke.
     */
    private double[] mAllHeights;
    /**
     * Sample indices of route points, in route point order; drawWaypoints reads entry i as the
     * position of route point i.
     */
    private double[] mImagesPositions;
    private double[][] mHeightStats;    //Overall currently holded data
    //Minimal and maximal values of the mAllHeights
    private MaxMin mLimits;

    private Paint mPaint;
    /**
     * Receives the result of each fetch in postGetInfo; null means nothing is told.
     */
    public OnHeightDataChanged mListener;

    public interface OnHeightDataChanged{
        /**
         * Called when data is fetched
         * @param hasEnoughData true if graph can be shown
         */
        public void dataChanged(boolean hasEnoughData, double maxHeight, double minHeight, double[][] heightData);
    }

    /**
     * Height graph.
     */
    public NavHeightGraphPrecise(Context context, AttributeSet attrs) {
        super(context, attrs);
        setThreadName("heightGraphThreadPrecise");
        //Set padding for the content
        setPadding(0, ScreenUtils.dp(10), ScreenUtils.dp(20), ScreenUtils.dp(15));
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG); //default paint options
        //Default bitmap
        Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_user_photo_default);
        mUserBitmap = Bitmap.createScaledBitmap(bmp, userIconSize, userIconSize, false);
        // Placeholder data means onDraw and getMaxMin have arrays to work with before the first
        // real fetch completes.
        mHeightStats = generateFakeData();
        mAllHeights = mHeightStats[HeightCalculator.INDEX_HEIGHT_VALUES];
        mImagesPositions = mHeightStats[HeightCalculator.INDEX_IMAGES_VALUES];
        mLimits = getMaxMin(mAllHeights);
        navigationStateRecalculated();
    }

    @Override
    protected boolean getInfoBlocking(CancelIndicator ci) {
        VRBaseObject baseObject = VRNavigator.getInstance().getBaseObjectToNav();
        if(baseObject == null){
            return false;
        }
        // Clamped to 0 below, so a negative index starts the height calculation at the first route
        // point.
        int headerIndex = VRNavigator.getInstance().getRouteWaypointIndex();
        VRIntegerPoint gpsPoint = null;
        VRLatLonCoordinate coord = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentCoordinate(-1);
        if(coord != null) {
            gpsPoint = coord.getEN(MapSettings.getInstance().getCountry()).asIntegerPoint();
        }
        // With no recent fix, a route starts from its first point and a marker from its own
        // centre; any other object type keeps a null start point.
        if(gpsPoint == null){
            //Get first waypoint;
            if(baseObject instanceof VRRoute){
                VRRoute route = (VRRoute) baseObject;
                if(route.getRoutePointBlocking(0) == null){
                    return false;
                }
                gpsPoint = route.getRoutePointBlocking(0).getCenterPoint();
            }else if(baseObject instanceof VRUserMarkerPoint){
                gpsPoint = baseObject.getCenterPoint();
            }
        }
        mHeightStats = HeightCalculator.getNavHeight(Math.max(headerIndex, 0), gpsPoint, VRNavigator.getInstance().getBaseObjectToNav(), ci);
        // A missing result or missing height row falls back to placeholder data, so the arrays
        // read by onDraw are never null.
        if(mHeightStats == null || mHeightStats[HeightCalculator.INDEX_HEIGHT_VALUES] == null) {
            mHeightStats = generateFakeData();
        }
        mImagesPositions = mHeightStats[HeightCalculator.INDEX_IMAGES_VALUES];
        mAllHeights = mHeightStats[HeightCalculator.INDEX_HEIGHT_VALUES];
        mLimits = getMaxMin(mAllHeights);
        // A flat profile (max == min) would divide by zero when heights are scaled to y, so it is
        // reported as having no data.
        if(Double.isNaN(mLimits.max) || Double.isNaN(mLimits.min) || mLimits.max == mLimits.min){
            //Draw error
            return false;
        }
        return true;
    }

    protected void postGetInfo() {
        if(mListener != null && mHeightStats != null){
            // The limits sent here come from whatever data is currently held, which may be the
            // placeholder data.
            mListener.dataChanged(isDataAvailable(), mLimits.max, mLimits.min,  mHeightStats);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        VRBaseObject baseObject = VRNavigator.getInstance().getBaseObjectToNav();
        if(mHeightStats == null || baseObject == null){
            return;
        }
        // The background is drawn first and the waypoints last, so each later layer paints over
        // the earlier ones.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xfffefefe);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        drawAxes(canvas);
        drawPath(canvas);
        drawGPSPosition(canvas);
        drawWaypoints(canvas);
    }

    private void drawPath(Canvas canvas){
        int startPosition = -1;
        Path path = new Path();
        path.lineTo(0, 0);
        for(int i = 0; i < mAllHeights.length; i++){
            double val = mAllHeights[i];
            boolean validData = !Double.isNaN(val);
            // Sample i lands at i/(length-1) of the content width, so the first sample is on the
            // left padding edge and the last is on the right one.
            float xCoord = getPaddingLeft() + getWidthWithoutPaddings() * i / ( mAllHeights.length - 1);
            // Heights scale linearly into the content area, with min at the bottom and max at the
            // top. For example, with min 100, max 300, 200 px of content and 10 px top padding, a
            // height of 200 gives y = 10 + 200 - 100 = 110.
            float yCoord = (int) (getPaddingTop() + getHeightWithoutPaddings() - getHeightWithoutPaddings() * (val - mLimits.min) / (mLimits.max - mLimits.min));
            // Without usable data, every point is placed at mid-height, so a flat line is drawn
            // instead of the scaled heights.
            if(!isDataAvailable()){
                yCoord = getHeightWithoutPaddings() / 2 + getPaddingTop();
            }
            if(validData || !isDataAvailable()) {
                // The first plotted point starts the path with moveTo; each later valid point
                // extends it. NaN samples are skipped, so a line joins the points on either side
                // of a gap.
                if (startPosition < 0) {
                    if(startPosition < 0){
                        startPosition = i;
                    }
                    path.moveTo(xCoord, yCoord);
                }else if(startPosition >= 0){
                    path.lineTo(xCoord, yCoord);
                }
            }
        }

        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(pathColor);
        // The style and stroke settings are set again here because mPaint is shared with the other
        // draw methods.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(pathWidth);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawPath(path, mPaint);
    }

    private void drawGPSPosition(Canvas canvas){
        mPaint.setColor(gpsPositionColor);
        mPaint.setStrokeWidth(gpsPositionLineWidth);
        // DISTANCE_BEFORE_GPS is used as a sample index, so the marker sits that many samples to
        // the right of the graph's start.
        float xCoord = getPaddingLeft() + getWidthWithoutPaddings() * DISTANCE_BEFORE_GPS / (mAllHeights.length - 1);
        canvas.drawLine(xCoord, 0, xCoord, getHeight() - getPaddingBottom(), mPaint);
        // The user icon is centred horizontally on the marker line and centred vertically inside
        // the bottom padding, at (bottom padding - icon size)/2 below the content.
        float userLeft = getPaddingLeft() + getWidthWithoutPaddings() * (DISTANCE_BEFORE_GPS) / ( mAllHeights.length - 1) - userIconSize/2;
        float userTop =  getHeight() - getPaddingBottom() + (getPaddingBottom() - userIconSize)/2;
        canvas.drawBitmap(mUserBitmap, userLeft, userTop, mPaint);
    }


    private void drawWaypoints(Canvas canvas){
        VRRoute route = VRNavigator.getInstance().getNaviRoute();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(waypointColor);
        VRBaseObject object;
        // The loop index i is the route point index. When no route is active, every entry is
        // matched to the single navigated object.
        for(int i = 0; i < mImagesPositions.length; i++){
            if(mImagesPositions[i] < 0 || mAllHeights.length <= mImagesPositions[i]){
                continue;
            }
            if(route == null){
                object = VRNavigator.getInstance().getBaseObjectToNav();
            }else{
                object = route.getRoutePointBlocking(i);
            }
            // A user marker that is the route's last point is drawn in waypointLastColor. The
            // color is set again on every pass so that one point's color does not carry over to
            // the next.
            if(object instanceof  VRUserMarkerPoint && route != null && route.getLastPointBlocking() == object){
                mPaint.setColor(waypointLastColor);
            }else{
                mPaint.setColor(waypointColor);
            }
            // Points that are not interesting are skipped, and so are positions of 0 or less,
            // which means a point at the very first sample is never drawn.
            if(object == null || !object.isInteresting() || mImagesPositions[i] <= 0){
                continue;
            }
            //Draw new point
            float xCoord = (int) (getPaddingLeft() + getWidthWithoutPaddings() * ( mImagesPositions[i]) / (double) (mAllHeights.length - 1));
            float yCoord = (int) (getPaddingTop() + getHeightWithoutPaddings() - getHeightWithoutPaddings() * 1.0 * (mAllHeights[(int) mImagesPositions[i]] - mLimits.min) / (mLimits.max - mLimits.min));
            // A waypoint over a NaN height is drawn at mid-height, just as drawPath does when
            // there is no data.
            if(Double.isNaN(mAllHeights[(int) mImagesPositions[i]])){
                //No value, representing the photo somewhere in the middle.
                yCoord = getHeightWithoutPaddings() / 2 + getPaddingTop();
            }
            canvas.drawCircle(xCoord, yCoord, waypointRadius, mPaint);
        }
    }

    private void drawAxes(Canvas canvas){

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(axisTextSize);

        mPaint.setColor(axisColor);
        mPaint.setStrokeWidth(axisWidth);

        //Draw X axis
        float top = getPaddingTop() + getHeightWithoutPaddings();
        // Horizontal lines mark the bottom and top edges of the content area across the full view
        // width.
        canvas.drawLine(0, top, getWidth(), top, mPaint);
        top = getPaddingTop();
        canvas.drawLine(0, top, getWidth(), top, mPaint);

        //Drawing text axis
        int secondAxis = DISTANCE_SECOND_AXIS_MT;
        // Length type 1 uses 1609 as the scale distance instead of 2000, so the marks fall at 804
        // and 1609 rather than 1000 and 2000 (integer halving).
        if(UserSettings.getInstance().getLengthType() == 1){
            secondAxis = DISTANCE_SECOND_AXIS_MI;
        }
        int pointSize = ScreenUtils.dp(0);
        int midAxis = secondAxis/2;

        mPaint.setStrokeWidth(pointSize);
        // The vertical marks are placed at the half and full scale distance to the right of the
        // GPS line, using the same index-to-x mapping as the samples.
        float secondPointX = getPaddingLeft() + getWidthWithoutPaddings() * (DISTANCE_BEFORE_GPS + midAxis) / ( mAllHeights.length - 1);
        canvas.drawLine(secondPointX, 0, secondPointX, getHeight() - getPaddingBottom(), mPaint);
        float thirdPointX = getPaddingLeft() + getWidthWithoutPaddings() * (DISTANCE_BEFORE_GPS + secondAxis) / ( mAllHeights.length - 1);
        canvas.drawLine(thirdPointX, 0, thirdPointX, getHeight() - getPaddingBottom(), mPaint);


        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(0xFF333333);
        // Map the user's length type to the formatter's length mode
        int align = UserSettings.getInstance().getLengthType();
        // Length types 1, 2 and 0 become formatter modes 4, 5 and 3. The checks run in sequence,
        // but none of the new values match a later test, so each type is mapped once; any other
        // value is passed through unchanged.
        if(align == 1){
            align = 4;
        }
        if(align == 2){
            align = 5;
        }
        if(align == 0){
            align = 3;
        }

        String secondAxisText = DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), midAxis, align, true, false);
        String thirdAxisText = DistanceFormatter.writeLengthToString(VRApplication.getAppContext(), secondAxis, align, true, false);


        // Labels are centred horizontally on their marks and placed one text size below the bottom
        // edge of the content.
        canvas.drawText(secondAxisText, getPaddingLeft() + getWidthWithoutPaddings() * (midAxis + DISTANCE_BEFORE_GPS) / (mAllHeights.length - 1), getHeight() - getPaddingBottom() + axisTextSize, mPaint);
        canvas.drawText(thirdAxisText, getPaddingLeft() + getWidthWithoutPaddings() * (secondAxis + DISTANCE_BEFORE_GPS) / (mAllHeights.length - 1) , getHeight() - getPaddingBottom() + axisTextSize, mPaint);

    }

    public void setDataListener(OnHeightDataChanged li){
        mListener = li;
    }

}
