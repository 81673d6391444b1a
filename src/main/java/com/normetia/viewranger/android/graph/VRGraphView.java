/*
 * Draws one or more numeric series against a shared x axis as line graphs inside a LinearLayout,
 * with an optional column of y-axis labels on the left and a viewport that touch can scroll and
 * pinch-scale. Callers pass data through initData first, which validates and stores it and sets
 * the viewport to its full extent, and then call initialiseViews to add the label column and the
 * content view; later updates go through the setData overloads. On every frame the content view
 * computes the plot box, rebuilds the axis labels for the current viewport, and draws the grid,
 * labels and series titles. It then hands over to drawData, which maps each visible series into
 * pixels and, for a single heart-rate series with known age and gender, paints zone bands behind
 * the line. Many fields are scratch values shared between these steps and between the two child
 * views, so the content view's drawing and the list-based setData synchronise on a common lock
 * object.
 */
package com.normetia.viewranger.android.graph;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.overlay.GraphData;
import com.normetia.viewranger.android.sensors.controls.VRSensorHRValue;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

@Deprecated
public class VRGraphView extends LinearLayout {

	/** Where the legend sits on the graph's height. */
	public enum LegendAlign { TOP, MIDDLE, BOTTOM }

	/**
	 * Number of intervals on the x axis; generateHorlabels produces one more label than this.
	 * setViewPortToMax sets it to 2 when a trip view shows only the latest window of a longer data
	 * range, and to 3 otherwise.
	 */
	private int NUMBER_OF_X_LINES = 3;

	// HRzones
	private double restZone;
	/**
	 * Zone boundaries as pixel offsets below the top of the plot area, computed in drawData; -1
	 * means the band is not drawn. They are set back to -1 only in the constructor, so each keeps
	 * its last computed value across draws.
	 */
	private double fatBurningZone;
	private double aerobicZone;
	private double steadyStateZone;
	private double anaerobicZone;
	private double maximalZone;

	/**
	 * True while the viewport equals the full range set by setViewPortToMax; while it is true,
	 * one-finger scrolling is ignored and the parent keeps the right to intercept touches.
	 */
	private boolean mIsAtMaxViewPort;

	/**
	 * Full viewport held as a pair: x is its start and y its size, in x-axis units. Scaling clamps
	 * against it, and setViewPortToMax reuses it once it has been computed.
	 */
	private VRDoublePoint mMaxViewPort;
	private OnGraphViewPortChangedListener mViewPortListener;

	/**
	 * Holds the data last passed to initData with newData set, together with the per-series
	 * visibility flags and the title hit boxes shared by the title row and touch handling.
	 * dataActived maps a series index to whether drawData draws it; dataRects holds the screen
	 * rectangle of each series title and is filled during onDraw.
	 */
	public class DataSet {
		private double[][] yData = null;
		private double[] xData;
		private double[] minYValues;
		private double[] maxYValues;
		private double minXValueForSet;
		private double maxXValueForSet;
		private HashMap<Integer, Boolean> dataActived = new HashMap<Integer, Boolean>();
		private Rect[] dataRects = null;

		/**
		 * Marks every series visible and allocates one empty title rectangle slot per series;
		 * yData must be set first, because its length sizes both.
		 */
		public void resetDataActived(){
			dataActived.clear();

			for (int i=0;i<yData.length;i++)
				dataActived.put(i, true);

			dataRects = new Rect[yData.length];

		}
	}

	private Paint indicatorPaint;

	/**
	 * Time unit name that formatTimeLabel writes and onDraw passes to the listener's refreshLabel
	 * after the horizontal labels are rebuilt.
	 */
	private String unit = null;
	/**
	 * Scratch values reused by drawData for each series and point. The last end point and last
	 * drawn point are reset at the start of each drawData call.
	 */
	private double diffY = 0;
	private float lastEndX = 0;
	private float lastEndY = 0;
	private double lastDrawnX = 0;
	private double lastDrawnY = 0;
	private double valY = 0;
	private double ratY = 0;
	private double y = 0;
	private double valX = 0;
	private double ratX = 0;
	private double x = 0;
	private float endX = 0;
	private float endY = 0;
	private float startX = 0;
	private double maxDrawnY = 0;
	private double minDrawnY= 0;

	/**
	 * Reused paths, rewound for each series instead of being allocated on every draw.
	 */
	private Path mGraphPath = new Path();
	private Path mGraphFillPath = new Path();
	//--------------------------
	// CONSTRUCTORS
	//--------------------------

	public VRGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		restZone = -1;
		fatBurningZone = -1;
		aerobicZone  = -1;
		steadyStateZone = -1;
		anaerobicZone = -1;
		maximalZone = -1;
		mIsAtMaxViewPort = true;
		mMaxViewPort = null;
		mViewPortListener = null;
		setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		initialiseDrawingObjects();
        mStyle = new GraphViewStyle();
	}
	
	/**
	 * sets up the drawing objects
	 */
	private void initialiseDrawingObjects() {
		
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		MiscUtils.prepareViewForDrawing(this);

		mLabelPaint = new Paint();
		mGridPaint = new Paint();
		mLinePaint = new Paint();
		mUnderlinePaint = new Paint();
		indicatorPaint = new Paint();

		// Sizes are given in dp and converted to pixels, so text, borders and padding keep the
		// same physical size across screen densities; 15dp becomes 45px at a density of 3.
		int fontsizepx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		mBorderWidthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		mLabelPaddingPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
				.getDisplayMetrics());

		indicatorPaint.setAntiAlias(true);
		indicatorPaint.setTextSize(fontsizepx);
		indicatorPaint.setAntiAlias(true);
		indicatorPaint.setColor(getResources().getColor(R.color.colorPrimaryGreen));
		indicatorPaint.setStrokeWidth(ScreenUtils.dp(2));

		mLabelPaint.setAntiAlias(true);
		mLabelPaint.setTextSize(fontsizepx);
		mLabelPaint.setAntiAlias(true);

		mLinePaint.setAntiAlias(true);
		mLinePaint.setStyle(Style.STROKE);
		mLinePaint.setStrokeCap(Cap.ROUND);
		mLinePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));

		mGridPaint.setAntiAlias(true);
		mGridPaint.setStyle(Style.STROKE);
		mGridPaint.setColor(VRGraphPreferences.getGridPaintColor());
		mGridPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources()
				.getDisplayMetrics()));

		mUnderlinePaint.setAntiAlias(true);
		mUnderlinePaint.setColor(VRGraphPreferences.getUnderlinePaintColor());
		mUnderlinePaint.setStyle(Style.FILL);

		// Width given to the vertical label column when initialiseViews adds it.
		mYLabelsWidthPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
				.getDisplayMetrics());
		mHorizontalLabelPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
	}

	/**
	 * Current series values, one array per series, indexed in step with mXData; drawData reads up
	 * to the shorter of each series and mXData.
	 */
	private double[][] mYData = null;

	private double[] mXData = null;

	/**
	 * Full x range of the data. Scrolling is clamped to it, and setData can extend its maximum.
	 */
	private double mMinXValueForSet = 0;
	
	private double mMaxXValueForSet = 0;
	
	/**
	 * Per-series y range, one entry per series; getMinYValue and getMaxYValue return 0 when its
	 * length differs from the series count.
	 */
	private double[] mMinYValues = null;
	
	private double[] mMaxYValues = null;
	
	private float mGraphHeight = 0;

	/**
	 * Visible x window as a start and a size in x-axis units; getMaxXInViewport returns start plus
	 * size.
	 */
	private double mViewportStart = 0;

	private double mViewportSize = 0;

	/**
	 * In trip view lines are drawn white, the background flag is set, and the viewport follows the
	 * latest scroll time window from user settings.
	 */
	private boolean mIsTripView = false;
	/**
	 * Cached axis label strings. horlabels is cleared after scrolling or scaling, and both arrays
	 * are rebuilt on every content draw.
	 */
	private String[] horlabels = null;
	private String[] verlabels = null;
	/**
	 * Unit type per series, compared against fixed codes to choose label formatting, missing-value
	 * markers and heart-rate zone drawing.
	 */
	private int[] mUnitType = null;
	private String[] mTitles = null;
	private boolean mScrollable = false;

	private VerLabelsView viewVerLabels = null;
	private ScaleGestureDetector mScaleDetector = null;
	private boolean mScalable = false;

	/**
	 * Created lazily by formatLabel and cleared on scale, so the number of fraction digits is
	 * chosen again.
	 */
	private NumberFormat numberformatter = null;

	private Paint mLabelPaint;
	private Paint mGridPaint;
	private Paint mUnderlinePaint;
	private Paint mLinePaint;

	private int mYLabelsWidthPixels = 0;

	private int mBorderWidthPixels = 0;

	private int mLabelPaddingPixels = 0;

	private int mHorizontalLabelPadding = 0;
	
	private DataSet mDataSet = new DataSet();
	
	/**
	 * Guards initialiseViews so the child views are added only once.
	 */
	private boolean mInitialisedOnce = false;
	
	private int indicatorPosition = 0;
	
	private boolean indicatorEnabled = false;

	/**
	 * Monitor shared by the content view's onDraw and the list-based setData, so data is not
	 * replaced while a frame is being drawn.
	 */
	private Object lock = new Object();
	private boolean showLegend;

	/**
	 * When set, overrides the per-series line colour outside trip view.
	 */
	private Integer lineColor;
	private boolean drawBackground;

	private ArrayList<GraphData> mGraphs;

	public void setForTripView(boolean isTripView) {
		mIsTripView = isTripView;
	}

	/**
	 * Left column that draws the y-axis labels. It uses the same graph height and start as the
	 * content view, so the labels line up with its horizontal grid lines.
	 */
	private class VerLabelsView extends View {

		public VerLabelsView(Context context) {
			super(context);
			MiscUtils.prepareViewForDrawing(this);
			setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
		}

		protected void onDraw(Canvas canvas) {
			canvas.drawColor(VRGraphPreferences.getBGPaintColor());
			float graphheight = calculateGraphHeight();
			float start = calculateGraphYStart();

				// Builds labels here only if the content view has not drawn yet; otherwise it
				// reuses the labels the content view computed.
				if (verlabels == null) {
					verlabels = generateVerlabels(graphheight, getNumberOfYLines(graphheight));
				}
				mLabelPaint.setTextAlign(Align.LEFT);
				int vers = verlabels.length - 1;
				// Labels are evenly spaced and drawn in reverse, because verlabels[0] holds the
				// minimum and belongs at the bottom. For a height of 400 and 5 labels the spacing
				// is 100, and the label at index 4 goes at the top, shifted down by half the text
				// size.
				float textyspace = graphheight / vers;
				mLabelPaint.setColor(VRGraphPreferences.getLabelPaintColor());
				for (int i = 0; i < verlabels.length; i++) {
					float y = textyspace * i + start + (mLabelPaint.getTextSize() / 2);
					String label = " " + verlabels[vers - i] +" ";
					canvas.drawText(label, 0, y, mLabelPaint);
				}
		}
	}
	
	/**
	 * Decides whether one y sample is plotted. A false result makes drawData break the line there,
	 * so the points on either side are not joined.
	 */
	private boolean shouldDisplayYValue(double value, int unit){

		//If it is NaN don't add it
		if (Double.isNaN(value)){
			return false;
		}
		//extreme values are not drawn
		if (value == Double.MAX_VALUE || value == Double.MIN_VALUE ||value == Double.MAX_VALUE){
			return false;
		}
		
		//-32000 marks a missing value for these unit types
		if (mUnitType[unit] == 7 || mUnitType[unit] == 6){
			return value != -32000;
		}
		
		//heart rate values must be positive
		if (mUnitType[unit] == 8 || mUnitType[unit] == VRSensorHRValue.INVALID_HR_DATA){
			return value > 0;
		}		
		
		return true;
	}
	
	/**
	 * Draws the plot area and turns touch input into title taps, one-finger scrolling and pinch
	 * scaling of the shared viewport.
	 */
	private class GraphViewContentView extends View {
		
		private float mGraphwidth = 0;
		private GestureDetector mGestureDetector = null;
		private boolean mHasBeenScaling = false;
		private boolean mHasBeenScrolling = false;
		private boolean mAxisShowTopX = false;
		private float horstart = 0;
		private double maxX = 0;
		private double minX = 0;
		private double diffX = 0;
		private int i = 0;
		private float y = 0;
		private float x = 0;
		public GraphViewContentView(Context context) {

			super(context);
			MiscUtils.prepareViewForDrawing(this);
			setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			// The detector only drives scrolling: onScroll forwards the x distance, and onDown
			// returns true so the down event counts as handled and onTouchEvent claims the
			// gesture.
			if (mGestureDetector == null) {
				mGestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
						onMoveGesture(distanceX);
						return true;
					}

					public boolean onDown(MotionEvent e) {
						return true;
					}

					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
						return true;
					}

					public void onLongPress(MotionEvent e) {
					}

					public void onShowPress(MotionEvent e) {
					}

					public boolean onSingleTapUp(MotionEvent e) {
						return true;
					}
				});
			}
		}
		private int hors = 0;
		private float totalLabelWidth = 0;
		private float oneLabelWidth = 0;
		private float graphYStart = 0;
		protected void onDraw(Canvas canvas) {
			// Nothing is drawn until data has been set.
			if(mYData == null) {
				return;
			}
			if(mXData == null) {
				return;
			}
			
			synchronized (lock) {
			
				horstart = 0;
				
				// The axis ranges, plot box and both label sets are recomputed on every frame from
				// the current viewport, so a scroll or scale only has to change the viewport and
				// invalidate.
				minX = getMinXInViewport();
				mGraphHeight = calculateGraphHeight();
				graphYStart = calculateGraphYStart();
				mGraphwidth = getWidth();
		
				verlabels = generateVerlabels(mGraphHeight, getNumberOfYLines(mGraphHeight));
				maxX = getMaxXInViewport();
				diffX = maxX - minX;
				// Must run before refreshLabel below, because formatTimeLabel sets the unit string
				// that it reports.
				horlabels = generateHorlabels(mGraphwidth);
				
				if (mViewPortListener != null){
					mViewPortListener.refreshLabel(unit);
				}
				
				canvas.drawColor(VRGraphPreferences.getBGPaintColor());		
				int vers = verlabels.length - 1;
				
				// the first horizontal grid line is only skipped when full vertical lines are drawn
				for(i = mStyle.isDrawFullVerticalLine() ? 1 : 0; i < verlabels.length - 1; i++) {

					mGridPaint.setColor(mStyle.getGridColor());
					
					// Lines are spaced graphHeight / vers apart from the top of the plot. The loop
					// stops one short because the bottom line is drawn as the axis after the
					// labels.
					y = ((mGraphHeight / vers) * i) + graphYStart;
					
					canvas.drawLine(horstart, y, mGraphwidth, y, mGridPaint);
				}

				hors = horlabels.length - 1;
				totalLabelWidth = mGraphwidth - horstart;
				oneLabelWidth = mLabelPaint.measureText(horlabels[horlabels.length - 1]);
				
				// The fit tests use the width of the last label as the typical width. The last
				// label needs room for one label, the first for two labels plus padding, and
				// intermediate labels need the whole width to hold more than one label plus
				// padding.
				boolean mDrawLastLabel = (totalLabelWidth - oneLabelWidth) > 0;
				boolean mDrawFirstLabel = (totalLabelWidth - (oneLabelWidth * 2 + mHorizontalLabelPadding)) > 0;

				boolean mDrawIntermediateLabels = (mGraphwidth / (oneLabelWidth + mHorizontalLabelPadding)) > 1;
				
				for (i = 0; i < horlabels.length; i++) {

					// Ticks are evenly spaced; with a width of 900 and three intervals they fall
					// at 0, 300, 600 and 900.
					x = horstart + ((mGraphwidth / hors) * i);

					boolean shouldDraw;
					
					//If we are not on the first or last label.
					if (i != 0 && i < horlabels.length - 1){		
						
						//If we can draw the intermediate labels.
						if (mDrawIntermediateLabels){
							
							//We want to make sure that there is not going to be an intermediate label right next to the first or last label.
							if (i == 1){
								// The second label is shown only if the gap after the first label
								// exceeds half a label width. For x = 300, a label width of 80 and
								// padding of 6, 300 - 86 = 214 > 40, so it is drawn. The
								// second-to-last label gets the mirrored test against the right
								// edge.
								shouldDraw = (x - ((oneLabelWidth + mHorizontalLabelPadding))) > oneLabelWidth / 2;
							}else if(i == horlabels.length - 2){
								shouldDraw = (mGraphwidth - (x + ((oneLabelWidth + mHorizontalLabelPadding)))) > oneLabelWidth / 2;
							}else{
								shouldDraw = true;
							}
						}else{
							shouldDraw = false;
						}

						if (mStyle.isDrawFullVerticalLine()) {
							mGridPaint.setColor(mStyle.getGridColor());
						} else {
							mGridPaint.setColor(mStyle.getAxisColor());
						}

						
					}else{
						if ((i == 0 && mDrawFirstLabel) || (i == horlabels.length - 1 && mDrawLastLabel)){
							shouldDraw = true;
						}else{
							shouldDraw = false;
						}
						mGridPaint.setColor(mStyle.getAxisColor());
					}

					// Full-height lines are drawn at every tick except the last, which sits on the
					// right edge. Otherwise 10-pixel ticks hang below the bottom axis, and the
					// last one is shifted left by half the stroke width so it stays inside the
					// view.
					if (mStyle.isDrawFullVerticalLine()) {
						if (i < horlabels.length -1) {
							canvas.drawLine(x, mGraphHeight + graphYStart, x, graphYStart, mGridPaint);                                
						}
					} else {
						if (i < horlabels.length - 1) {
							canvas.drawLine(x , 10 + (mGraphHeight + graphYStart),x ,mGraphHeight + graphYStart, mGridPaint);
						}else if (i < horlabels.length){
							canvas.drawLine(x  -  mGridPaint.getStrokeWidth()/2, 10 + (mGraphHeight + graphYStart),
									x - mGridPaint.getStrokeWidth()/2 ,mGraphHeight + graphYStart, mGridPaint);
						}
					}
						
					if (shouldDraw){

						// Edge labels are aligned inward, left for the first and right for the
						// last, so their text stays inside the view; the others are centred on
						// their tick.
						mLabelPaint.setTextAlign(Align.CENTER);
						
						if (i == horlabels.length - 1){
							mLabelPaint.setTextAlign(Align.RIGHT);
						}

						if (i == 0){
							mLabelPaint.setTextAlign(Align.LEFT);
						}

						mLabelPaint.setColor(VRGraphPreferences.getLabelPaintColor());
						canvas.drawText(horlabels[i], x, graphYStart + mGraphHeight + mLabelPaint.getTextSize() + mLabelPaddingPixels, mLabelPaint);	
					}
				}								
				mGridPaint.setColor(VRGraphPreferences.getAxisPaintColor());
				y = graphYStart;
				if (mAxisShowTopX) {
					canvas.drawLine(horstart, y, mGraphwidth, y, mGridPaint);
				}
				y = mGraphHeight + graphYStart;
				canvas.drawLine(horstart, y, mGraphwidth, y, mGridPaint);

				// With more than one series, the titles are laid out in a row above the plot. The
				// free width is shared equally between the gaps, with a 2dp minimum, and each
				// title's bounds are stored in dataRects so a tap can toggle that series.
				if (mTitles != null && mTitles.length > 1) {
					float numofX = 0;
					mLabelPaint.setTextAlign(Align.LEFT);
					for (int i = 0; i < mTitles.length; i++) {
						numofX = numofX + mLabelPaint.measureText(mTitles[i]);
					}
					float space = (mGraphwidth - numofX) / (mTitles.length - 1);
					space = Math.max(space,
							TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
					float start = horstart;
					for (int i = 0; i < mTitles.length; i++) {
						// setMultiLineColor writes the shared preference colour that the next line
						// reads back, so each title matches its line colour.
						setMultiLineColor(i);
						
						mLabelPaint.setColor(VRGraphPreferences.getLinePaintColor());
						// Titles of hidden series are struck through; the flag is cleared after
						// the loop so other text is not affected.
						if (mDataSet.dataActived.get(i) == false){//change state data line
							mLabelPaint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
						}else{
							mLabelPaint.setFlags(mLabelPaint.getFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));//reset
						}
					
						canvas.drawText(mTitles[i], start, mBorderWidthPixels + mLabelPaint.getTextSize(), mLabelPaint);
				
						Rect rect = new Rect();
						rect.set((int)start, mBorderWidthPixels, 
								(int)(start+mLabelPaint.measureText(mTitles[i])), (int)(mBorderWidthPixels + mLabelPaint.getTextSize()));
						mDataSet.dataRects[i] = rect;

						start = start + mLabelPaint.measureText(mTitles[i]) + space;
					}
					mLabelPaint.setFlags(mLabelPaint.getFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));//reset

				}
				if(mIsTripView) {
					drawBackground = true;
				}
				drawData(canvas, mGraphwidth, mGraphHeight, graphYStart, minX, diffX, horstart);
				// The legend is drawn only for a single series and only while showLegend is set,
				// which drawData does when heart-rate zones can be computed.
				if (showLegend && mGraphs != null && mGraphs.size() == 1) {
					drawLegend(canvas, getHeight(), getWidth()-1);
				}
			}
		}

		/**
		 * Converts a scroll distance in pixels to x-axis units at the current scale. With a width
		 * of 1000px and a viewport of 600000, a 50px drag moves the start by 30000. The start is
		 * then clamped to the data range.
		 */
		private void onMoveGesture(float distanceX) {
			if(mXData == null) {
				return;
			}
			mViewportStart += distanceX * mViewportSize / mGraphwidth;
			if(mViewportStart < mMinXValueForSet) {
				mViewportStart = mMinXValueForSet;
			}

			// If the window would run past the end of the data, it is pulled back, but not before
			// the start of the full viewport.
			if(mViewportStart + mViewportSize > mMaxXValueForSet) {
				mViewportStart = Math.max(mMaxXValueForSet - mViewportSize, mMaxViewPort.x);
			}
			mHasBeenScrolling = true;
			// Clearing horlabels and invalidating makes the next draw rebuild the labels for the
			// moved window.
			horlabels = null;
			invalidate();
		}

		public boolean onTouchEvent(MotionEvent event) {

			// A tap released inside a series title flips that series' visibility; only the first
			// matching title is toggled.
			if(event.getAction()== MotionEvent.ACTION_UP &&  mDataSet.dataRects != null){
				for (int i = 0; i< mDataSet.dataRects.length; i++){
					if (mDataSet.dataRects[i]!= null && mDataSet.dataRects[i].contains( (int)event.getX(),  (int)event.getY())){
						mDataSet.dataActived.put(i, !mDataSet.dataActived.get(i));//change state data line
						postInvalidate();
						break;
					}
				}

			}

			// Once zoomed in, the parent is asked not to intercept, so horizontal drags reach this
			// view instead of scrolling an enclosing container.
			if(mIsAtMaxViewPort == false) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			boolean handled = false;
			if(mScalable && mScaleDetector != null) {
					handled = mScaleDetector.onTouchEvent(event);
			}
			// While a pinch is in progress the event is consumed here, and scrolling is not
			// attempted.
			if(mScaleDetector != null) {
				if(mScaleDetector.isInProgress()) {
					mHasBeenScaling = true;
					getParent().requestDisallowInterceptTouchEvent(true);
					return true;
				}
			}
			// The listener is notified once when a pinch ends. A scroll notifies on every event
			// while it is active and clears its flag on up or cancel.
			if(mHasBeenScaling) {
				if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					mHasBeenScaling = false;
					notifyOnGraphViewPortChangedListener();
				}
			} else {
				// Scrolling needs scrolling enabled, a zoomed-in viewport and a single pointer.
				if(isScrollable() && mIsAtMaxViewPort == false) {
					if (event.getPointerCount() == 1) {
						if(mGestureDetector != null) {
							handled = mGestureDetector.onTouchEvent(event);
						}
					}
				}
			}
			if(mHasBeenScrolling) {
				if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					mHasBeenScrolling = false;
				}
				notifyOnGraphViewPortChangedListener();
			}
			if(super.onTouchEvent(event) || handled) {
				handled = true;
			}

			return handled;
		}
	}
	//--------------------------
	// paint / draw data
	//--------------------------

	/**
	 * Draws every active data set as a line; heart rate data also gets its zones drawn behind it.
	 */
	public void drawData(Canvas canvas, float width, float height, float start,double minX,double diffX,float horstart) {

		if (mYData == null) {
			return;
		}
		if (mXData == null) {
			return;
		}

		// inset the plot area by the grid line width
		start += mGridPaint.getStrokeWidth();
		height -= mGridPaint.getStrokeWidth() * 2;
		horstart += mGridPaint.getStrokeWidth();
		width -= mGridPaint.getStrokeWidth() * 2;

		// The last end point is the latest in-range point computed; the last drawn point is the
		// latest one actually added to the path. Comparing the two shows whether a skipped point
		// must be added before a corner or a gap.
		lastEndX = 0;
		lastEndY = 0;
		lastDrawnX = 0;
        lastDrawnY = 0;

		boolean exclude;
		double[] minMax;

		for(int unit = 0; unit < mYData.length; unit++) {

			exclude = false;
			
			//If there is no data. skip it.
			if (mYData[unit] == null){
				continue;
			}
			
			// Series hidden by a title tap, or missing from dataActived, are skipped.
			if (mDataSet.dataActived.get(unit) == null || !mDataSet.dataActived.get(unit)){//don't draw
				continue;
			}
			if (mIsTripView){
				mLinePaint.setColor(Color.WHITE);
			}else{

				if (lineColor == null){
					setMultiLineColor(unit);
					mLinePaint.setColor(VRGraphPreferences.getLinePaintColor());
				}else{
					mLinePaint.setColor(lineColor);
				}

			}
			// Each series gets its own rounded y range, so several series can share the plot at
			// different scales.
			minMax = getNiceMinMaxForYValues(getMinYValue(unit), getMaxYValue(unit), getNumberOfYLines(height));
			maxDrawnY = minMax[1];
			minDrawnY = minMax[0];
			diffY = maxDrawnY - minDrawnY;

			//---------Draw levels to specific hrzones
			if (diffY != 0 && mUnitType[unit] == 8 && mGraphs!= null && mGraphs.size() == 1) { // heart rate
				
				int age = getUserAge();
				int gender = UserSettings.getInstance().getUserGender();

				if (age != -1 && gender != -1) {
					showLegend = true;
					exclude = true;
				}
				else{
					showLegend = false;
				}

				if (exclude){

					// Maximum heart rate is estimated from age, with one formula for gender 0 and
					// another otherwise; for gender 0 and age 40 it is 202 - 22 = 180.
					double maxHR = 0;
					if (gender ==0){
						maxHR = 202 - 0.55 * age;
					}else{
						maxHR = 216 - 1.09 * age;
					}

					// Each zone boundary is a fraction of the maximum, turned into a pixel offset
					// from the plot top as the height minus its share of the y range. With a
					// boundary of 162, a drawn range of 60 to 180 and a height of 300, the ratio
					// is 102/120 = 0.85 and the offset is 300 - 255 = 45. Boundaries below the
					// drawn minimum are pinned to the bottom; boundaries at or above the drawn
					// maximum leave the field unchanged.
					double maximalZoneL = 0.9 * maxHR;

					if (maximalZoneL < maxDrawnY  ) {
						double ratio = (maximalZoneL - minDrawnY)/diffY;
						maximalZone = height - ratio * height;
						if(maximalZoneL < minDrawnY) {
							maximalZone = height;
						}
					}

					double anaerobicZoneL = 0.8 * maxHR;
					if (anaerobicZoneL < maxDrawnY  ) {
						double ratio = (anaerobicZoneL - minDrawnY)/diffY;
						anaerobicZone = height - ratio * height;
						if(anaerobicZoneL < minDrawnY) {
							anaerobicZone = height;
						}
					}

					double steadyStateZoneL = 0.7 * maxHR;
					if (steadyStateZoneL < maxDrawnY  ) {
						double ratio = (steadyStateZoneL - minDrawnY)/diffY;
						steadyStateZone = height - ratio * height;
						if(steadyStateZoneL < minDrawnY) {
							steadyStateZone = height;
						}
					}

					double aerobicZoneL = 0.6 * maxHR;	
					
					if (aerobicZoneL < maxDrawnY  ) {
						double ratio = (aerobicZoneL - minDrawnY )/diffY;
						aerobicZone = height -  ratio * height;
						if(aerobicZoneL < minDrawnY) {
							aerobicZone = height;
						}
					}

					double fatBurningZoneL = 0.5 * maxHR;					
					if (fatBurningZoneL < maxDrawnY ) {
						double ratio = (fatBurningZoneL - minDrawnY)  /diffY;
						fatBurningZone = height - ratio * height;
						if(fatBurningZoneL < minDrawnY) {
							fatBurningZone = height;
						}
					}
					
					// The rest band is enabled whenever the fat-burning boundary lies above the
					// drawn minimum, and it fills from that boundary to the bottom.
					if(fatBurningZoneL > this.minDrawnY) {
						restZone = height;
					}
					
				}
			}

			//---------------------------------------------------

			mGraphPath.rewind();
			mGraphPath.incReserve(mYData[unit].length);
			startX = horstart;
			boolean invalidRunFound = false;
			// Only indices present in both the series and the x array are plotted.
			for (int i = 0; i < Math.min(mYData[unit].length, mXData.length); i++) {
				
				if (shouldDisplayYValue(mYData[unit][i], unit)) {
					
					// A flat range puts every point on the bottom edge.
					if (diffY == 0) {
						y = 0;
					} else {
						
						valY = mYData[unit][i] - minDrawnY;
						ratY = valY / diffY;
						y = (height * ratY);
					}
					// x is placed by its share of the visible range. y is inverted so larger
					// values sit higher, which gives endY between start at the top and start +
					// height at the bottom.
					valX = mXData[i] - minX;
					ratX = valX / diffX;
					x = (width * ratX);

					if (mXData[i] >= getMinXInViewport() && mXData[i] <= getMaxXInViewport()) {
						endX = (float) x + horstart;
						endY = (float) (start - y) + height;
					
						// After the first point of a run, a point is added only when both its
						// coordinates differ from the last drawn point, or when it is the last
						// sample, which thins dense data. Before it is added, a skipped previous
						// point is added first so the shape of a turn is kept.
						if (!mGraphPath.isEmpty() && !invalidRunFound){
							// points are only added when both coordinates changed, or for the last value
							if ((endX != lastDrawnX && endY != lastDrawnY) || i >= mYData[unit].length - 1) {
								if (lastEndX != lastDrawnX || lastEndY != lastDrawnY) {
									mGraphPath.lineTo(lastEndX, lastEndY);
								}
								mGraphPath.lineTo(endX,endY);
								lastDrawnY = endY;
								lastDrawnX = endX;
							}
						}else{
							
							// A new run starts with a move and a line to the same point, so an
							// isolated point still has a segment. In trip view the move goes to
							// the left edge at the point's height instead, which extends the line
							// horizontally from the edge.
							if (mIsTripView) {
								mGraphPath.moveTo(startX, endY);
							} else {
								mGraphPath.moveTo(endX, endY);
							}
							mGraphPath.lineTo(endX, endY);
							invalidRunFound = false;
						}
						
						lastEndX = endX;
						lastEndY = endY;
						
						// The indicator is a vertical line at the sample whose index equals
						// indicatorPosition, drawn only when that sample is visible.
						if (i == getIndicatorPosition() && isIndicatorEnabled()) {
							//draw indicatorPosition
							canvas.drawLine(endX, mGraphHeight + start, endX, start, indicatorPaint);
						}
					} else if (mXData[i] > getMaxXInViewport()) {
						if(lastEndX != lastDrawnX || lastEndY != lastDrawnY) {
							mGraphPath.lineTo(lastEndX, lastEndY);
							lastDrawnY = endY;
							lastDrawnX = endX;
						}
					}
				}else{
					//Invalid Y data. Add a new run, so the gaps are not connected by a line.
					invalidRunFound = true;
					
					// The pending point is added before the gap, so the run ends exactly at its
					// last valid sample.
					if (lastEndX != lastDrawnX || lastEndY != lastDrawnY) {
						mGraphPath.lineTo(lastEndX, lastEndY);
						lastDrawnY = lastEndY;
						lastDrawnX = lastEndX;
					}
					
				}
				
			}

			// For the heart-rate series the zone bands are stacked from the top of the plot
			// downwards. Each fills the full width from the previous drawn boundary to its own,
			// and they are drawn before the line at the end of the loop so the line stays on top.
			if (mGraphPath != null && !mGraphPath.isEmpty() && mUnitType[unit] == 8) {
				
					setShowLegend(showLegend);
					boolean startZone = true;
					if (maximalZone != -1){
						
						mUnderlinePaint.setColor(VRGraphPreferences.getMaximalZoneColor());
						mGraphFillPath.rewind();
						mGraphFillPath.incReserve(4);
						mGraphFillPath.moveTo(0,start);
						mGraphFillPath.lineTo(width,start);
						mGraphFillPath.lineTo(width,(float) (start + maximalZone));
						mGraphFillPath.lineTo(0,(float) (start + maximalZone));
						mGraphFillPath.close();

						canvas.drawPath(mGraphFillPath,mUnderlinePaint);
						startZone = false;
					}
					if (anaerobicZone != -1){
						// startZone is still true when no higher band was drawn, and the band then
						// begins at the top of the plot.
						float before = startZone == true ? start: (float) (start + maximalZone);
						mUnderlinePaint.setColor(VRGraphPreferences.getAnaerobicZoneColor());
						mGraphFillPath.rewind();
						mGraphFillPath.incReserve(4);
						mGraphFillPath.moveTo(0,before);
						mGraphFillPath.lineTo(width,before);
						mGraphFillPath.lineTo(width,(float) (start + anaerobicZone));
						mGraphFillPath.lineTo(0,(float) (start + anaerobicZone));
						mGraphFillPath.close();

						canvas.drawPath(mGraphFillPath, mUnderlinePaint);
						startZone = false;
					}
					if (steadyStateZone != -1){
						float before = startZone == true ? start: (float) (start + anaerobicZone);
						mUnderlinePaint.setColor(VRGraphPreferences.getSteadyStateZoneColor());
						mGraphFillPath.rewind();
						mGraphFillPath.incReserve(4);
						mGraphFillPath.moveTo(0,before);
						mGraphFillPath.lineTo(width,before);
						mGraphFillPath.lineTo(width,(float) (start + steadyStateZone));
						mGraphFillPath.lineTo(0,(float) (start + steadyStateZone));
						mGraphFillPath.close();

						canvas.drawPath(mGraphFillPath, mUnderlinePaint);
						startZone = false;
					}
					if (aerobicZone != -1){
						float before = startZone == true ? start: (float) (start + steadyStateZone);
						mUnderlinePaint.setColor(VRGraphPreferences.getAerobicZoneColor());
						mGraphFillPath.rewind();
						mGraphFillPath.incReserve(4);
						mGraphFillPath.moveTo(0,before);
						mGraphFillPath.lineTo(width,before);
						mGraphFillPath.lineTo(width,(float) (start + aerobicZone));
						mGraphFillPath.lineTo(0,(float) (start + aerobicZone));
						mGraphFillPath.close();

						canvas.drawPath(mGraphFillPath, mUnderlinePaint);
						startZone = false;

					}
					if (fatBurningZone != -1){
						float before = startZone == true ? start: (float) (start + aerobicZone);
						mUnderlinePaint.setColor(VRGraphPreferences.getFatBurningZoneColor());
						mGraphFillPath.rewind();
						mGraphFillPath.incReserve(4);
						mGraphFillPath.moveTo(0,before);
						mGraphFillPath.lineTo(width,before);
						mGraphFillPath.lineTo(width,(float) (start + fatBurningZone));
						mGraphFillPath.lineTo(0,(float) (start + fatBurningZone));
						mGraphFillPath.close();

						canvas.drawPath(mGraphFillPath, mUnderlinePaint);
						startZone = false;

					}
					if(restZone != -1) {
						float before = startZone == true ? start: (float) (start + fatBurningZone);
						mUnderlinePaint.setColor(VRGraphPreferences.getRestZoneColor());
						mGraphFillPath.rewind();
						mGraphFillPath.incReserve(4);
						mGraphFillPath.moveTo(0,before);
						mGraphFillPath.lineTo(width,before);
						mGraphFillPath.lineTo(width,(float) (start + restZone));
						mGraphFillPath.lineTo(0,(float) (start + restZone));
						mGraphFillPath.close();
						canvas.drawPath(mGraphFillPath,mUnderlinePaint);
					}			

			} else if (exclude) {
				if (mGraphPath != null && !mGraphPath.isEmpty()) {
					showLegend = false;
					mGraphFillPath.rewind();
					mGraphFillPath.incReserve(mYData[unit].length + 3);
					mGraphFillPath.addPath(mGraphPath);
					mGraphFillPath.lineTo((float) lastDrawnX, start + height);
					mGraphFillPath.lineTo(horstart, start + height);
					mGraphFillPath.close();
					canvas.drawPath(mGraphFillPath, mUnderlinePaint);
				}
			}
			
			// Each series' line is drawn last, above any fill.
			canvas.drawPath(mGraphPath,mLinePaint);

		}

	}

	/**
	 * Returns the current year minus the birth year, or -1 when no birthday is stored or the birth
	 * year lies in the future; drawData then skips the heart-rate zones.
	 */
	private int getUserAge (){
		Date birthday = AppSettings.getInstance().getUserBirth();
		Date d = new Date();

		if (birthday == null){
			return -1;
		}
		Calendar birthDay = new GregorianCalendar();
	    Calendar today = new GregorianCalendar();
	    birthDay.setTime(birthday);
	    today.setTime(d);
	    
	    if (today.get(Calendar.YEAR) < birthDay.get(Calendar.YEAR)){
	    	//The birthday is after the current date.
	    	return -1;
	    }
	    
        return today.get(Calendar.YEAR) - birthDay.get(Calendar.YEAR);
	}

	/**
	 * Top of the plot area: the border, plus a row for series titles when there is more than one
	 * series, plus a fixed 20dp margin. Reads mYData, so data must be set before either child view
	 * draws.
	 */
	private float calculateGraphYStart() {
		
		boolean titleTextShown = mYData.length > 1;

		float GraphStart =  mBorderWidthPixels ;
		
		if (titleTextShown){
			GraphStart += mLabelPaddingPixels + (mLabelPaint.getTextSize());
		}
		return GraphStart + ScreenUtils.dp(20);
	}
	
	/**
	 * Plot height: the view height less both borders and a row for the horizontal axis labels,
	 * less another row when series titles are shown, and less the same 20dp as
	 * calculateGraphYStart, so the plot ends above the label row.
	 */
	private float calculateGraphHeight() {
		
		boolean titleTextShown = mYData.length > 1;

		float height = (getHeight()- (mBorderWidthPixels * 2) - mLabelPaddingPixels - (mLabelPaint.getTextSize()));
		
		if (titleTextShown){
			height = (height - (mLabelPaddingPixels) - (mLabelPaint.getTextSize())) ;	
		}


		return height - ScreenUtils.dp(20);
	}

	/** Sets the line paint colour used for the data set at the given position.
	 * 
	 * @param position
	 */
	public void setMultiLineColor(int position) {
		// Only positions 0 to 4 have colours; any other position leaves the shared line colour at
		// whatever was last set. The colour is a global preference, so callers read it back
		// straight after this call.
		switch (position) {
		case 0:
			VRGraphPreferences.setLinePaintColor(Color.parseColor("#000000"));
			break;
		case 1:
			VRGraphPreferences.setLinePaintColor(Color.parseColor("#45A7AD"));
			break;
		case 2:
			VRGraphPreferences.setLinePaintColor(Color.parseColor("#9C609D"));
			break;
		case 3:
			VRGraphPreferences.setLinePaintColor(Color.parseColor("#DB860C"));
			break;
		case 4:
			VRGraphPreferences.setLinePaintColor(Color.parseColor("#FF00FF"));
			break;
		}
	}

	//--------------------------
	// label utilities
	//--------------------------
	/**
	 * formats the label; the number of fraction digits depends on the maximum Y value
	 * @param value
	 * @return label as string
	 */
	
	protected String formatLabel(double value, boolean isForXAxis) {
		// Fraction digits are chosen once, from the maximum of the first series, and kept until
		// the formatter is cleared: no decimals above 99.9, one above 9.9, and two otherwise. For
		// a maximum of 150, the value 123.4 is shown as 123.
		if (numberformatter == null) {
			numberformatter = NumberFormat.getNumberInstance();
			
			double maxY = getMaxYValue(0);
			//Make sure there are enough digits to be accurately displayed.
			
			if (maxY > 99.9 ){
				numberformatter.setMaximumFractionDigits(0);
			}else{
				if (maxY > 9.9){
					numberformatter.setMaximumFractionDigits(1);
				}else{
					numberformatter.setMaximumFractionDigits(2);
				}
			}

		}
		return numberformatter.format(value);
	}

	/**
	 * Converts a time in milliseconds to mm:ss, or to h:mm when maxX is an hour or more
	 * @param time
	 * @param maxX
	 * @return
     */
	public String formatTimeLabel(double time, double maxX){

		// Both values are in milliseconds. For a time of 3725000 with a maximum of an hour or
		// more, 3725 seconds gives hr 1, min 2 and sec 5, shown as 1:02 with unit hour. Below an
		// hour the same parts are shown as mm:ss and the hours are dropped.
		double timeInSeconds = time / 1000;
		double totalTime = maxX / 1000;

		int sec = (int)(timeInSeconds % 60);
		int min = (int)((timeInSeconds / 60) % 60);
		int hr = (int)(timeInSeconds / 3600);

		String secS = sec < 10 ? "0" + sec : sec + "";
		String minS = min < 10 ? "0" + min : min + "";
		String hrS = hr + "";

		// Sets the shared unit field as a side effect, which onDraw then reports to the viewport
		// listener.
		if (totalTime < 60){
			unit = "minutes";
			return minS + ":" + secS;
		}else if (totalTime >= 60 && totalTime < 3600){
			unit = "minutes";
			return minS + ":" + secS;
		}else{
			unit = "hour";
			return hrS + ":" + minS;
		}
	}
	/**
	 * Generates the labels of the horizontal axis for the current viewport.
	 * @return String array with NUMBER_OF_X_LINES + 1 labels
	 */

	private String[] generateHorlabels (float width){
		String[] labels = new String[NUMBER_OF_X_LINES +1];
		double min = getMinXInViewport();
		double max = getMaxXInViewport();
		// Labels are evenly spaced across the viewport; a viewport from 0 to 900000 with three
		// intervals gives labels for 0, 300000, 600000 and 900000. When the first series has unit
		// type 6, the labels are numbers instead of times.
		for (int i = 0; i <= NUMBER_OF_X_LINES; i++) {
			if (mUnitType[0] != 6){
				labels[i] = formatTimeLabel((max - min) * (i) / (NUMBER_OF_X_LINES) + min, max);
			}else{
				labels[i] = formatLabel((max - min) * (i) / (NUMBER_OF_X_LINES) + min, true);
			}
		}
		
		//If the values are all the same then only display the first one
		if (labels[0].equals(labels[NUMBER_OF_X_LINES])){
			for (int i =1; i < NUMBER_OF_X_LINES+1; i++){
				labels[i] = "";
			}
		}

		return labels;
	}
	
	/**
	 * Chooses how many y intervals fit: each needs the label text height plus 3dp, and the result
	 * is clamped between 1 and 5. With 45px text and 3dp at density 3 being 9px, a height of 600
	 * fits 11, which is reduced to 5.
	 */
	private int getNumberOfYLines(float height){
		
		float minSpace = 3f;
		
		float fontsize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minSpace, getResources()
				.getDisplayMetrics());
		
		float spaceBetweenLabels = mLabelPaint.getTextSize() + fontsize;
		
		return Math.max(Math.min((int) (height / spaceBetweenLabels) , 5),1);
	}

	/**
	 * Builds numlines + 1 labels from the first series' range, bottom value first, and falls back
	 * to 5 intervals when numlines is not positive. With fewer than three series the range is
	 * first rounded the same way drawData rounds each series. When both ends are zero, only the
	 * bottom label is filled in.
	 */
	public String[] generateVerlabels (float height, int numlines){
		
		synchronized (this) {
			if (numlines <= 0){
				numlines = 5;
			}
			
			String[] labels = new String[numlines + 1];
			double min = getMinYValue(0);
			double max = getMaxYValue(0);
			if (mYData.length < 3){
				double[] minmax = getNiceMinMaxForYValues(min, max,  numlines);
				min = minmax[0];
				max = minmax[1];
			}
			String label;
			for (int i = 0; i <= numlines; i++) {
				if(max == 0 && min == 0) {
					if(i == 0) {
						labels[i] = "0.00";
					} else {
						labels[i] = "";
					}
				} else {
					label = formatLabel((max - min) * i / numlines + min, false);
					labels[i] = label;
				}
			}
			
			return labels;
		}

	}

	/**
	 * Rounds the range so it starts at a multiple of 5 and spans a whole multiple of numlines,
	 * which makes each grid step a whole number. For min 37, max 83 and 4 lines, the start is 35
	 * and the end grows in steps of 4 from 39 until it reaches 83. A negative min moves one more
	 * step of 5 down, so -3 gives -5. The loop stops after 10000 steps; zero lines or infinite
	 * input is returned unchanged, and MAX_VALUE or NaN ends give 0 to 0.
	 */
	private double[] getNiceMinMaxForYValues(double min, double max, int numlines){
		double[] ret = new double[2];
		ret[0] = min ;
		ret[1]= max;
		if(numlines == 0) {
			return ret;
		}
		if(Double.isInfinite(min) == true || Double.isInfinite(max) == true) {
			return ret;
		}
		int ordinajmin = (int) (min - (min % 5));
		double ordinaljson = min < 0 ? ordinajmin - 5 : ordinajmin;
		double remmax = ordinaljson + (numlines * (1) );
		int aux = 1;
		while(remmax < max && aux < 10000){
			remmax = ordinaljson +  ( numlines * (aux++));
		}
		ret[0] = ordinaljson;
		ret[1] = remmax;
		if (min == Double.MAX_VALUE || Double.isNaN(min) || max == Double.MAX_VALUE || Double.isNaN(max)) {
			ret[0] = 0;
			ret[1] = 0;
		}
		return ret;

	}

	/**
	 * Rounds the x range for time axes. Spans under a minute start on a 5-second boundary and grow
	 * in 5-second steps per line; longer spans use 5-minute boundaries and steps. For min 125000,
	 * max 1000000 and 3 lines, the start becomes 0 and the end grows by 900000 until it is at
	 * least the max, giving 1800000. In trip view the start is rounded down to a whole minute and
	 * the end is the start plus the scroll window.
	 */
	private double[] getNiceMinMaxForXValues(double min, double max, int numlines){
		double[] ret = new double[2];

		//These don't look great with the times, but do look better with the Y axis.
		if (mUnitType[0] == 6){
			return getNiceMinMaxForYValues(min, max, numlines);
		}
		ret[0] = min ;
		ret[1]= max;
		long diff = (long) (max - min);
		long ordinajmin = (long) min;

		if (!mIsTripView) {

			long ordinalfirst;
			long step = 5 * 1000;// 5sec
			if (diff < 60000) {// <1min
				ordinalfirst = (ordinajmin - (ordinajmin % (5 * 1000)));// 5sec
			} else {
				ordinalfirst = (ordinajmin - (ordinajmin % (5 * 60 * 1000)));// 5min
				step = 5 * 60 * 1000;
			}
			
			long endV = step * numlines + ordinalfirst;
			int aux = 1;
			while (endV < max) {
				endV = aux * step * numlines + ordinalfirst;
				aux++;
			}
			ret[0] = ordinalfirst ;
			ret[1] = endV;
		} else{

			long min2 = ordinajmin - (ordinajmin % 60000);
			double max2 = min2 + UserSettings.getInstance().getTripViewScrollTimeWindow();

			ret[0] = min2;
			ret[1] = max2;
		}
		return ret;
		
				
	}

	//--------------------------
	// setter/getter
	//--------------------------

	public double getMaxXInViewport() {
		double ret = 0;
		if(mViewportSize != 0) {
			ret = mViewportStart + mViewportSize;
		} else {
			ret = mViewportStart;
		}
		return ret;
	}
	
	/**
	 * Smallest viewport that pinch scaling allows: 60000 for time axes, and 1 when the first
	 * series has unit type 6.
	 */
	private double getMinViewPortSize() {
		
		if (mUnitType[0] != 6){
			return 60000;
		}else{
			return 1;
		}
		
	}

	/**
	 * Returns 0 instead of throwing when the index is out of range or the range arrays do not
	 * match the series count.
	 */
	public double getMaxYValue(int dataSet) {
		
		if(mYData ==null ||dataSet >= mYData.length || mMaxYValues == null ||  mMaxYValues.length != mYData.length){
			return 0 ;
		}
		
		return mMaxYValues[dataSet];
	}

	public double getMinYValue(int dataSet) {
		
		if(mYData == null ||dataSet >= mYData.length || mMinYValues == null || mMinYValues.length != mYData.length) { 
			return 0 ;
		}
		
		return mMinYValues[dataSet];

	}

	private double getMinXInViewport() {
		double ret = 0;
		if(mViewportSize != 0) {
			ret = mViewportStart;
		} else {
			ret = mViewportStart;
		}
		return ret;
	}

	public boolean isScrollable() {
		return this.mScrollable;
	}

	/**
	 * Enabling scaling also enables scrolling, and the pinch detector is created only once.
	 */
	public synchronized void setScalable(boolean scalable) {
		mScalable = scalable;
		if(scalable == true && mScaleDetector == null) {
			mScrollable = true;
			mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
				public boolean onScale(ScaleGestureDetector detector) {
					// A scale factor above 1 shrinks the viewport. The change is accepted when it
					// zooms in, or when the viewport is smaller than the full one, and never below
					// getMinViewPortSize. The window keeps its centre: from a size of 600000 with
					// a factor of 1.5, the new size is 400000 and the start moves right by 100000.
					double newsize = mViewportSize / detector.getScaleFactor();
					
					if(((mMaxViewPort != null && mViewportSize < mMaxViewPort.y) || newsize < mViewportSize)
							&& newsize >= getMinViewPortSize()) {	
						double diff = newsize - mViewportSize;
						mViewportStart -= diff / 2;
						mViewportSize += diff;
						mIsAtMaxViewPort = false;
						if(mViewportStart < mMaxViewPort.x) {
							mViewportStart = mMaxViewPort.x;
						}
						// Growing past the full viewport resets to it, which also marks the
						// viewport as at maximum.
						if(mViewportSize > mMaxViewPort.y) {
							setViewPortToMax();
						}
						horlabels = null;
						// Clearing the formatter and the labels makes the next draw rebuild them
						// for the new scale.
						numberformatter = null;
						invalidate();
					}
					return true;
				}
				public boolean onScaleBegin(ScaleGestureDetector detector) {
					return true;
				}
				public void onScaleEnd(ScaleGestureDetector detector) {
				}
			});
		}
	}

	public void setScrollable(boolean scrollable) {
		mScrollable = scrollable;
	}

	/**
	 * Resets the viewport to the full range and records that range in mMaxViewPort. A trip view
	 * with more data than the scroll window shows only the latest window. Otherwise a stored full
	 * viewport is reused, and only when none exists is one computed from the data range, starting
	 * at 0 or later and rounded by getNiceMinMaxForXValues.
	 */
	private void setViewPortToMax() {

		long scrollTimeWindow = UserSettings.getInstance().getTripViewScrollTimeWindow();
		double minXValue = mMinXValueForSet;
		double maxXValue = mMaxXValueForSet;
		boolean largerThanCurrentView = (maxXValue - minXValue) > scrollTimeWindow;

		// For data from 0 to 1000000 with a 600000 window, the viewport becomes 400000 to 1000000.
		if (mIsTripView && largerThanCurrentView){
			if (mMaxViewPort == null){
				mMaxViewPort = new VRDoublePoint();
			}
			mViewportStart = maxXValue - scrollTimeWindow;
			mViewportSize = scrollTimeWindow;
			mMaxViewPort.set(mViewportStart, mViewportSize);
			NUMBER_OF_X_LINES = 2;
		}else {
			NUMBER_OF_X_LINES = 3;
			if (mMaxViewPort != null){
				mViewportStart = mMaxViewPort.x;
				mViewportSize = mMaxViewPort.y;
			}else{
				
				if (mIsTripView){
					minXValue = maxXValue - scrollTimeWindow;
				}

				mViewportStart = minXValue;
				if (mViewportStart < 0){
					mViewportStart = 0;
				}

				if (mIsTripView){
					maxXValue = Math.min(mViewportStart + scrollTimeWindow, maxXValue);
				}

				double[] xAxis = getNiceMinMaxForXValues(mViewportStart, maxXValue, NUMBER_OF_X_LINES);

				mViewportStart = xAxis[0];
				mViewportSize = xAxis[1] - mViewportStart;
				mMaxViewPort = new VRDoublePoint(mViewportStart, mViewportSize);
			}
		}
		// Marking the viewport as at maximum turns off scrolling until a pinch zooms in.
		mIsAtMaxViewPort = true;
		postInvalidate();
		
	}
	private void notifyOnGraphViewPortChangedListener() {
		if(mViewPortListener != null) {
			mViewPortListener.viewPortChanged(mViewportStart, mViewportSize);
		}
	}

	/**
	 * Should be called before initialiseViews.
	 * @param yData
	 * @param xData
	 * @param minYValues
	 * @param maxYValues
	 * @param minXValue
	 * @param maxXValue
	 * @param titles
	 * @param unitType
	 * @param newData
     */

	public void initData(double[][] yData, double[] xData, double[] minYValues, double[] maxYValues, double minXValue, double maxXValue,
						  String[] titles, int[] unitType, boolean newData) {

		// Invalid input is ignored, and the current data stays in place.
		if(!validateDataSets(yData, xData, minYValues, maxYValues)) {
			return;
		}

		// Only new data resets the DataSet copy, which makes every series visible again and sizes
		// the title hit boxes; otherwise the visibility choices survive.
		if (newData){
			mDataSet.yData = yData;
			mDataSet.xData = xData;
			mDataSet.minYValues = minYValues;
			mDataSet.maxYValues = maxYValues;
			mDataSet.minXValueForSet = minXValue;
			mDataSet.maxXValueForSet = maxXValue;
			mDataSet.resetDataActived();
		}



		// The arrays are stored by reference; setData later widens the min and max arrays in
		// place.
		mYData = yData;
		mXData = xData;
		mMinYValues = minYValues;
		mMaxYValues = maxYValues;
		mMinXValueForSet = minXValue;
		mMaxXValueForSet = maxXValue;

		if(titles != null) {
			mTitles = titles;
		}

		mUnitType = unitType;

		// Setting the viewport here is why initData must run before initialiseViews and before any
		// drawing.
		setViewPortToMax();
	}


	/**
	 * Should be called after initData.
	 */


	public void initialiseViews() {
		// Later calls return at once, so the child views are added only once.
		if (mInitialisedOnce){
			return;
		}
		mInitialisedOnce = true;
		Runnable initViews = new Runnable() {

			@Override
			public void run() {

				//With fewer than three data sets, add the vertical labels view
				if (mYData != null && mYData.length < 3) {
					viewVerLabels = new VerLabelsView(getContext());
					viewVerLabels.setPadding(0, 0, 40, 0);
					viewVerLabels.setLayoutParams(new LinearLayout.LayoutParams(mYLabelsWidthPixels,
							LinearLayout.LayoutParams.MATCH_PARENT));
					addView(viewVerLabels);
				}
				
				// The content view is added after the label column, so it fills the width to its
				// right.
				addView(new GraphViewContentView(getContext()), new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				invalidate();
				
			}
		};
		
		// Views must be added on the UI thread, so the block is handed to runOnUIThreadOrPost
		// together with this view's handler.
		MiscUtils.runOnUIThreadOrPost(getHandler(), initViews);
		
		
	}
	
	/**
	 * Data is valid only when there is at least one series and one x value, every series array is
	 * non-null, and there is one min and one max per series. Series lengths are not compared with
	 * xData.
	 */
	private boolean validateDataSets(double[][] yData, double[] xData, double[] minYValues, double[] maxYValues){
		boolean dataValid = true;
		
		if (yData == null || yData.length <= 0
				|| xData == null || xData.length <= 0
				|| minYValues == null || minYValues.length != yData.length 
				|| maxYValues == null || maxYValues.length != yData.length){
			dataValid = false;
		}else{
			//verify that y does not null
			for (int i=0 ;i<yData.length; i++){
				if (yData[i] == null){
					dataValid = false;
					break;
				}
			}
		}
		return dataValid;
	}
	/**
	 * sets the y- and x-values
	 *
	 * @param yData
	 * @param xData
	 * @param showMax reset the viewport to the maximum
	 * @param updateXRange extend the min and max Y values and the max X value to cover the given data.
	 */
	public void setData(double[][] yData, double[] xData, boolean showMax,boolean updateXRange) {
		
		// Validation uses the stored min and max arrays, so yData must have the same number of
		// series as the last initData call. A rejected update still redraws the old data.
		if(validateDataSets(yData, xData, mMinYValues, mMaxYValues)) {
		
			if (updateXRange){
				for (int i =0; i< yData.length; i++){

					// NaN results are ignored and the stored ranges only ever widen. The last x
					// value is taken as the new right end when it is larger.
					double maxY = VRMath.max(yData[i]);

					if (!Double.isNaN(maxY) && maxY > mMaxYValues[i]){
						mMaxYValues[i] =  maxY;
					}
					
					double minY = VRMath.min(yData[i]);
					
					if (!Double.isNaN(minY) && minY < mMinYValues[i] ){
						mMinYValues[i] = minY;
					}
				}
				
				if (xData[xData.length -1] > mMaxXValueForSet){
					mMaxXValueForSet = xData[xData.length -1];
				}
			}
			
			mYData = yData;
			mXData = xData;
			
			if (showMax) {
				setViewPortToMax();
			}
		}
		
		postInvalidate();
	}


	/**
	 * Clears the data to one empty series with empty ranges, then passes an equivalent single
	 * empty graph to the list-based setData. That call's validation rejects the empty x array, so
	 * the fields assigned here stay in effect.
	 */
	public void resetData() {

		mYData = new double[1][];
		mYData[0] = new double[]{};
		mXData = new double[]{};
		mMinYValues = new double[]{};
		mMaxYValues = new double[]{};

		ArrayList<GraphData> graphs = new ArrayList<GraphData>();
		GraphData graphData = new GraphData();
		graphData.setxData(mXData);
		graphData.setYData(mYData[0]);
		graphData.setMinYvalue(0);
		graphData.setMaxYvalue(0);

		graphs.add(graphData);

		setData( graphs, true, true);

		this.postInvalidate();
	}

	@Override
	public void invalidate() {
		if (viewVerLabels != null){
			viewVerLabels.invalidate();
		}
		super.invalidate();
	}

	@SuppressLint("MissingSuperCall")
	@Override
	public void draw(Canvas canvas) {
		
		int childCount = getChildCount();
		for (int i=0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child != null){
				canvas.save();
				canvas.translate(child.getLeft(), child.getTop());
				child.draw(canvas);
				canvas.restore();
			}
		}
	}

	protected void drawLegend(Canvas canvas, float height, float width) {
	}
	
	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public int getNumGraphs() {
		return 6;
	}

	private GraphViewStyle mStyle;

	public GraphViewStyle getGraphViewStyle(){
		return mStyle;
	}

	public void setData(ArrayList<GraphData> graphs, boolean showMax, boolean showAll) {
		setData(graphs, showMax, showAll, false);
	}


	/**
	 * Takes the y values of each graph as one series and the x values from the first graph only.
	 * Runs under lock so that onDraw never sees a half-updated set.
	 */
	public void setData(ArrayList<GraphData> graphs, boolean showMax, boolean showAll, boolean force){
		synchronized (lock) {

			if (graphs == null || graphs.size() == 0) {
				return;
			}

			this.mGraphs = graphs;
			int count = graphs.size();
			double[][] yData = new double[count][];
			double[] xData = graphs.get(0).getxData();
			graphs.get(0).getFragmentIndexes();

			for (int i = 0; i < graphs.size(); i++) {
				yData[i] = graphs.get(i).getYData();
			}

			// The graph count must match the stored min and max arrays that initData set.
			if (validateDataSets(yData, xData, mMinYValues, mMaxYValues)) {

				if (showAll) {
					for (int i = 0; i < count; i++) {

						double maxY = VRMath.max(yData[i]);

						// With force set, each range is replaced by the new data's range even if
						// it is narrower, and a NaN result is stored as it is.
						if ((!Double.isNaN(maxY) && maxY > mMaxYValues[i]) || force) {
							mMaxYValues[i] = maxY;
						}

						double minY = VRMath.min(yData[i]);

						if ((!Double.isNaN(minY) && minY < mMinYValues[i]) || force) {
							mMinYValues[i] = minY;
						}
					}

					if (xData[xData.length - 1] > mMaxXValueForSet) {
						mMaxXValueForSet = xData[xData.length - 1];
					}
				}

				mYData = yData;
				mXData = xData;

				if (showMax) {
					setViewPortToMax();
				}
			}

			postInvalidate();

		}
	}

	public void setOnGraphViewPortChangedListener(OnGraphViewPortChangedListener listener) {
		mViewPortListener = listener;
	}
	
	/**
	 * viewPortChanged reports the start and size after scrolling or scaling; refreshLabel is
	 * called on every content draw with the current time unit.
	 */
	public static interface OnGraphViewPortChangedListener {
		void viewPortChanged(double viewportstart, double viewPortSize);
		void refreshLabel (String unit);
	}
	
	/**
	 * @return the indicatorEnabled
	 */
	
	public boolean isIndicatorEnabled() {
		return indicatorEnabled;
	}
	
	public int getIndicatorPosition() {
		return indicatorPosition;
	}
	
}
