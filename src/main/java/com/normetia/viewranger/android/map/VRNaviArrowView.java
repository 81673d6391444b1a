/*
 * Draws a navigation arrow rotated by the current navigator's bearing angle, in one of three draw
 * modes, using state read from NavigatorController on every draw. The angle comes either from the
 * GPS heading or, in compass mode, from accelerometer plus magnetometer readings corrected for
 * screen rotation and magnetic declination. Sensor listeners and a one-second screen-rotation poll
 * run while navigating and are dropped when navigation stops or the view detaches. Each magnetic
 * event recomputes a low-pass-filtered angle and posts a redraw only when it moves more than 2
 * degrees from the angle last drawn. Navigator status events and debounced update events also
 * invalidate the view, and optional accuracy indicator views are recoloured during each draw.
 */
package com.normetia.viewranger.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.location.VRGpsCoordinate;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.mapobjects.INavigableWaypoints;
import com.normetia.viewranger.navigation.INavigator;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.AppVisibility;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class VRNaviArrowView extends View
{
	/**
	 * Filtered compass angle in degrees, read by onDraw in compass mode; stays -1 until
	 * calculateMagneticCompassAngleAndRedraw first stores a reading.
	 */
	private double mDegreeFromMagneticCompass = -1;
	/**
	 * Magnetic sensor accuracy as a SensorManager status constant, or -1 until one is reported;
	 * onDraw treats -1 like high accuracy.
	 */
	private int mCompassAccuracy = -1;
	/**
	 * Optional external views that onDraw recolours or shows and hides; while both are null that
	 * step is skipped.
	 */
	private View mAccuracyIndicatorBackground = null;
	private View mAccuracyIndicatorIcon = null;
	private NaviArrowDrawMode mDrawMode = NaviArrowDrawMode.NaviBar;
	private VRIntegerPoint center = new VRIntegerPoint();
	/**
	 * Arrow template points in a design space centred on the origin, with negative y toward the
	 * tip; they are rebuilt on every draw and scaled by scale.
	 */
	private int[] ax = new int[7];
	private int[] ay = new int[7];
	private int size = 0;
	private double scale = 0.0;
	private DashPathEffect mDashEffect = null;
	/**
	 * Padded square the arrow and accuracy arc are fitted into, reused across draws.
	 */
	RectF arrow_rect = new RectF();
	/**
	 * Horizontal centre of arrow_rect, used for the TripView dashed line.
	 */
	int midx = 0;
	Path arrowPath = new Path();

	public static enum NaviArrowDrawMode
	{
		NaviBar,
		TripView,
		MapFab,
	}


	/**
	 * Shared by every instance; onDraw sets the style, colour and stroke width it relies on before
	 * each stroke and clears the dash effect after using it.
	 */
	private static Paint naviArrowPaint = new Paint( Paint.ANTI_ALIAS_FLAG );

	static
	{
		naviArrowPaint.setStrokeCap( Paint.Cap.ROUND );
		naviArrowPaint.setStrokeJoin( Paint.Join.ROUND );
		naviArrowPaint.setStrokeWidth( 2.0F );
	}

	public VRNaviArrowView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		init();
	}

	/**
	 * Called from the constructor, so padding is in place before the first measure and draw.
	 */
	void init()
	{
		// Forces software rendering only on devices below API 19.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
		{
			setLayerType( LAYER_TYPE_SOFTWARE, null );
		}

		final int padding = ScreenUtils.dp( 1 );
		setPadding( padding,padding,padding,padding );
		navigationStateRecalculated();
	}

	/**
	 * Invalidates so the next draw uses the new mode's colours, arc and scale.
	 */
	public void setDrawMode( NaviArrowDrawMode drawMode )
	{
		mDrawMode = drawMode;
		invalidate();
	}

	/**
	 * Kept by reference and updated from onDraw on every draw.
	 */
	public void setAccuracyIndicatorBackground( View accuracyIndicator )
	{
		mAccuracyIndicatorBackground = accuracyIndicator;
	}

	public void setAccuracyIndicatorIcon( View accuracyIcon )
	{
		mAccuracyIndicatorIcon = accuracyIcon;
	}

	/**
	 * Draws nothing when there is no navigator, navigation is off (sensors are also released),
	 * there is no user position, or the angle is NaN; otherwise it draws the decorations and the
	 * three arrow strokes, then refreshes the compass angle.
	 */
	@Override
	protected void onDraw( Canvas canvas )
	{
		final NavigatorController nav_controller = NavigatorController.getInstance();
		final INavigator<INavigableWaypoints<VRBaseObject>, VRBaseObject> navigator = nav_controller.getCurrentNavigator();
		if( navigator == null )
		{
			return;
		}

		if( !navigator.isNavigating() )
		{
			deRegisterSensorListeners();
			return;
		}
		else
		{
			// The poll subscription doubles as the registered flag, because
			// deRegisterSensorListeners cancels it; this re-registers in both arrow methods, not
			// only compass mode.
			if( intervalSubscription == null || intervalSubscription.isUnsubscribed() )
			{
				registerSensorListeners();
			}
		}

		final VRGpsCoordinate user_position = nav_controller.getUserPos();
		if( user_position == null )
		{
			return;
		}

		// Uses the smaller side so the drawing stays square inside a non-square view.
		size = getHeight();
		if( getWidth() != size )
		{
			size = Math.min( size,getWidth() );
		}

		// With the equal 1dp paddings set in init, this is the square inset by 1dp on each side.
		arrow_rect.set( getPaddingLeft(),getPaddingBottom(),size - getPaddingRight(),size - getPaddingTop() );

		final float circleMargin = ScreenUtils.dpF( 3f );
		final float lineStroke = ScreenUtils.dpF( 6f );

		naviArrowPaint.setStrokeWidth( circleMargin );
		naviArrowPaint.setStyle( Paint.Style.FILL );
		naviArrowPaint.setColor( Color.WHITE );

		RectF circleRect = new RectF();
		circleRect.set( arrow_rect.left + circleMargin,arrow_rect.top + circleMargin,arrow_rect.right - circleMargin,arrow_rect.bottom - circleMargin );

		midx = ((int) arrow_rect.left + (int) arrow_rect.right) / 2;

		double bearing_angle;
		// Method 1 is compass mode; mVisibleDegreeFromMagneticCompass records the angle actually
		// drawn so the 2-degree redraw test compares against what is on screen.
		if( UserSettings.getInstance().getNavigationArrowMethod() == 1 )
		{
			// Compass mode: combine the bearing with the magnetic compass angle.
			bearing_angle = navigator.getBearingAngle() + Math.toRadians( mDegreeFromMagneticCompass );
			mVisibleDegreeFromMagneticCompass = mDegreeFromMagneticCompass;
		}
		else
		{
			// Prefer the stats snapshot heading when it is available.
			final double heading;
			if( user_position.getStatsSnapshot() != null && !Double.isNaN( user_position.getStatsSnapshot().heading ) )
			{
				heading = user_position.getStatsSnapshot().heading;
			}
			else
			{
				heading = user_position.getHeading();
			}
			// GPS mode: angle relative to travel direction. Example: bearing π/2 (90 degrees) with
			// heading 30 gives π/3 (60 degrees), wrapped into 0 to 2π.
			bearing_angle = VRMath.cap_to_0_to_2pi( navigator.getBearingAngle() - Math.toRadians( heading ) );
		}

		// A NaN bearing or heading would place every stroke at NaN coordinates, so nothing is
		// drawn.
		if( Double.isNaN( bearing_angle ) )
		{
			return;
		}

		final double cosa = Math.cos( bearing_angle );
		final double sina = Math.sin( bearing_angle );

		// TripView draws a grey vertical line through the centre with 3dp dashes and 1dp gaps; the
		// effect is cleared afterwards so the arc and arrow are solid.
		if( navigator.isNavigating() && mDrawMode == NaviArrowDrawMode.TripView )
		{
			if( mDashEffect == null )
			{
				mDashEffect = new DashPathEffect( new float[]{ScreenUtils.dp( 3 ),ScreenUtils.dp( 1 )},0 );
			}
			naviArrowPaint.setPathEffect( mDashEffect );
			naviArrowPaint.setColor( 0xff848484 );
			canvas.drawLine( midx,arrow_rect.top,midx,arrow_rect.bottom,naviArrowPaint );
			naviArrowPaint.setPathEffect( null );
		}

		// Draw accuracy circle
		if( mDrawMode == NaviArrowDrawMode.TripView || mDrawMode == NaviArrowDrawMode.MapFab )
		{
			// Red means low or unreliable accuracy, or a field magnitude outside 30 to 60; faint
			// grey means high or not yet reported; yellow covers the remaining (medium) status.
			naviArrowPaint.setStyle( Paint.Style.STROKE );
			if( mCompassAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW || mCompassAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE || !mMagValuesReasonable )
			{
				//Show Red.
				naviArrowPaint.setColor( 0xccff0000 );
			}
			else if( mCompassAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH || mCompassAccuracy == -1 /*no accuracy reported yet*/ )
			{
				//Faint grey to represent OK.
				naviArrowPaint.setColor( 0x33888888 );
			}
			else
			{
				//Yellow to represent slightly lower accuracy.
				naviArrowPaint.setColor( 0xaaffff00 );
			}

			// Start angle 0 - (300 - 180) / 2 = -60 and a sweep of 300 end at 240, leaving a 60
			// degree gap centred on 270, which is the top of the canvas.
			final float touch_arc_angle = 300;

			// Inset by half the margin so the stroke, still circleMargin wide from the earlier
			// setStrokeWidth, stays inside arrow_rect.
			circleRect.set( arrow_rect.left + circleMargin / 2,arrow_rect.top + circleMargin / 2,arrow_rect.right - circleMargin / 2,arrow_rect.bottom - circleMargin / 2 );
			canvas.drawArc( circleRect,0 - (touch_arc_angle - 180) / 2,touch_arc_angle,false,naviArrowPaint );
		}

		// The gps position is "held" when it is older than the configured timeout.
		final boolean held = user_position.getAgeInMilliseconds() > (int) UserSettings.getInstance().getGPSPositionTimeout();

		// Rotation centre for every arrow stroke.
		center.set( (int) arrow_rect.centerX(),(int) arrow_rect.centerY() );

		// def arrow
		int a1 = -12;
		int a_long = 40;
		ax[0] = a1;
		ay[0] = a_long; // back-mid
		ax[1] = a1;
		int a_mid = -10;
		ay[1] = a_mid; // left-mid
		// Point 2 (-30,-10) is the left barb, point 3 (0,-40) the tip, and points 4 to 6 mirror
		// points 2 to 0 across the y axis; drawing uses points 2, 3 and 4.
		ax[2] = a1 - 18;
		ay[2] = a_mid; // left-tip
		ax[3] = 0;
		int a3 = -40;
		ay[3] = a3;
		ax[4] = -ax[2];
		ay[4] = ay[2];
		ax[5] = -ax[1];
		ay[5] = ay[1];
		ax[6] = -ax[0];
		ay[6] = ay[0];
		arrowPath.reset();

		// Example: a 94px view at 1px per dp gives a 92px arrow_rect, so scale is 1.0 and the
		// 80-unit template spans 80px; MapFab shrinks that to 64px.
		size = Math.min( (int) arrow_rect.width(),(int) arrow_rect.height() );
		scale = (double) size / 92.0;

		if( mDrawMode == NaviArrowDrawMode.MapFab )
		{
			scale = scale * 0.8;
		}

		// 6dp round-capped strokes.
		naviArrowPaint.setStrokeCap( Paint.Cap.ROUND );
		naviArrowPaint.setStrokeWidth( lineStroke ); // thick for visibility
		naviArrowPaint.setColor( 0xff4d4d4d );

		// Held positions draw grey in TripView and NaviBar and white in MapFab; fresh positions
		// draw green in NaviBar and white in MapFab.
		if( held )
		{
			if( mDrawMode == NaviArrowDrawMode.TripView || mDrawMode == NaviArrowDrawMode.NaviBar )
			{
				naviArrowPaint.setColor( 0xff808080 );
			}
			else
			{
				naviArrowPaint.setColor( Color.WHITE );
			}
		}
		else
		{
			if( mDrawMode == NaviArrowDrawMode.NaviBar )
			{
				naviArrowPaint.setColor( getContext().getResources().getColor( R.color.colorPrimaryDarkGreen ) );
			}
			else if( mDrawMode == NaviArrowDrawMode.TripView && !navigator.isNavigating() )
			{
				naviArrowPaint.setColor( 0xff4d4d4d );
			}
			else
			{
				naviArrowPaint.setColor( Color.WHITE );
			}
		}

		// A problem state is compass mode with accuracy below high or an unreasonable field, or a
		// held GPS position; it shows the icon, turns the background yellow for medium accuracy or
		// red otherwise, and overrides the arrow colour with dark grey.
		if( mAccuracyIndicatorBackground != null || mAccuracyIndicatorIcon != null )
		{
			if( (UserSettings.getInstance().getNavigationArrowMethod() == 1 && (mCompassAccuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH || !mMagValuesReasonable)) ||
					held )
			{
				if( mAccuracyIndicatorBackground != null )
				{
					if( mCompassAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM )
					{
						mAccuracyIndicatorBackground.setBackgroundColor( 0xffe2d542 );
					}
					else
					{
						mAccuracyIndicatorBackground.setBackgroundColor( 0xffde6262 );
					}
				}
				if( mAccuracyIndicatorIcon != null )
				{
					mAccuracyIndicatorIcon.setVisibility( View.VISIBLE );
				}
				naviArrowPaint.setColor( 0xff333333 );
			}
			else
			{
				if( mAccuracyIndicatorBackground != null )
				{
					mAccuracyIndicatorBackground.setBackgroundColor( this.getResources().getColor( R.color.colorPrimaryDarkGreen ) );
				}
				if( mAccuracyIndicatorIcon != null )
				{
					mAccuracyIndicatorIcon.setVisibility( View.GONE );
				}
			}
		}

		// render arrow
		canvas.drawLine( center.x + (int) (scale * (ax[2] * cosa - ay[2] * sina)),
			center.y - 1 + (int) (scale * (ax[2] * sina + ay[2] * cosa)),
			center.x + (int) (scale * (ax[3] * cosa - ay[3] * sina)),
			center.y - 1 + (int) (scale * (ax[3] * sina + ay[3] * cosa)),
			naviArrowPaint );

		// Each endpoint rotates a template point by x cos - y sin, x sin + y cos, shifted up 1px.
		// At angle 0 the tip lands straight above the centre; at π/2 point (0,-40) maps to (40,0),
		// pointing right. This stroke runs from the right barb to the tip; the previous one ran
		// from the left barb.
		canvas.drawLine( center.x + (int) (scale * (ax[4] * cosa - ay[4] * sina)),
			center.y - 1 + (int) (scale * (ax[4] * sina + ay[4] * cosa)),
			center.x + (int) (scale * (ax[3] * cosa - ay[3] * sina)),
			center.y - 1 + (int) (scale * (ax[3] * sina + ay[3] * cosa)),
			naviArrowPaint );

		// The shaft starts at the tip reflected through the centre, including the 1px shift, so it
		// passes through the middle of the view.
		canvas.drawLine( center.x - (int) (scale * (ax[3] * cosa - ay[3] * sina)),
			center.y + 1 - (int) (scale * (ax[3] * sina + ay[3] * cosa)),
			center.x + (int) (scale * (ax[3] * cosa - ay[3] * sina)),
			center.y - 1 + (int) (scale * (ax[3] * sina + ay[3] * cosa)),
			naviArrowPaint );

		// Recomputing after each draw can post another redraw when the compass has moved more than
		// 2 degrees.
		calculateMagneticCompassAngleAndRedraw();
	}

	/**
	 * Keeps the view square where it can. An exact side is honoured and the other side copies it,
	 * capped by an AT_MOST limit. With neither exact, both take the larger size, capped by any
	 * limits, and then the smaller for both. Example: AT_MOST 300 wide by AT_MOST 120 high gives
	 * 120 by 120.
	 */
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		final int widthMode = MeasureSpec.getMode( widthMeasureSpec );
		int widthSize = MeasureSpec.getSize( widthMeasureSpec );
		final int heightMode = MeasureSpec.getMode( heightMeasureSpec );
		int heightSize = MeasureSpec.getSize( heightMeasureSpec );
		int chosenWidth;
		int chosenHeight;

		// if width fixed then use it for both
		if( widthMode == MeasureSpec.EXACTLY )
		{
			chosenWidth = widthSize;
			// but use height if fixed too
			if( heightMode == MeasureSpec.EXACTLY )
			{
				chosenHeight = heightSize;
			}
			else if( heightMode == MeasureSpec.AT_MOST )
			{
				chosenHeight = Math.min( chosenWidth,heightSize );
			}
			else
			{
				chosenHeight = chosenWidth; // make square
			}

			// if height size then use for both also
		}
		else if( heightMode == MeasureSpec.EXACTLY )
		{
			chosenHeight = heightSize;
			if( widthMode == MeasureSpec.AT_MOST )
			{
				chosenWidth = Math.min( chosenHeight,widthSize );
			}
			else
			{
				chosenWidth = chosenHeight; // make square
			}
		}
		else
		{
			int max_size = Math.max( heightSize,widthSize );
			if( heightMode == MeasureSpec.AT_MOST )
			{
				chosenHeight = Math.min( max_size,heightSize );
			}
			else
			{
				chosenHeight = max_size;
			}
			if( widthMode == MeasureSpec.AT_MOST )
			{
				chosenWidth = Math.min( max_size,widthSize );
			}
			else
			{
				chosenWidth = max_size;
			}
			// use smallest side on both
			if( chosenHeight >= chosenWidth )
			{
				chosenHeight = chosenWidth;
			}
			else
			{
				chosenWidth = chosenHeight;
			}
		}
		// set the dimensions
		setMeasuredDimension( chosenWidth,chosenHeight );

	}

	/**
	 * Reports INVISIBLE while the stored flag is VISIBLE but no navigator is navigating toward a
	 * target; the flag set through setVisibility is left unchanged.
	 */
	@Override
	public int getVisibility()
	{
		int visibility = super.getVisibility();

		if( visibility == View.VISIBLE )
		{
			NavigatorController nav_controller = NavigatorController.getInstance();
			final INavigator<INavigableWaypoints<VRBaseObject>, VRBaseObject> navigator = nav_controller.getCurrentNavigator();

			if( navigator == null || !navigator.isNavigating() || navigator.getTarget() == null )
			{
				visibility = View.INVISIBLE;
			}
		}

		return visibility;
	}

	/**
	 * postInvalidate lets this be called off the main thread.
	 */
	public void navigationStateRecalculated()
	{
		postInvalidate();
	}

	Subscription mNaviStateSubscription = null;
	/**
	 * One-second screen-rotation poll; onDraw also reads its state to decide whether sensors need
	 * registering.
	 */
	Subscription intervalSubscription;
	/**
	 * Display rotation in degrees: 0, 90, 180 or 270.
	 */
	private int mScreenOrientation;

	/**
	 * Replaces any earlier subscription. Status changes invalidate directly; update events pass
	 * only after 500ms without another update. Both are delivered on the main thread.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		if( mNaviStateSubscription != null )
		{
			mNaviStateSubscription.unsubscribe();
		}

		mNaviStateSubscription = NavigatorController.getInstance()
			.getStatusChangedObservable()
			.mergeWith( NavigatorController.getInstance().getUpdateObservable().debounce( 500, TimeUnit.MILLISECONDS ) )
			.observeOn( AndroidSchedulers.mainThread() )
			.subscribe( new Action1<Void>()
			{
				@Override
				public void call( Void aVoid )
				{
					invalidate();
				}
			} );

		NavigatorController nav_controller = NavigatorController.getInstance();
		final INavigator<INavigableWaypoints<VRBaseObject>, VRBaseObject> navigator = nav_controller.getCurrentNavigator();

		if( navigator != null && navigator.isNavigating() )
		{
			// Sensors start here only in compass mode; onDraw can register them later in either
			// mode.
			if( UserSettings.getInstance().getNavigationArrowMethod() == 1 )
			{
				registerSensorListeners();
			}
		}

		mScreenOrientation = getScreenOrientation();
	}

	/**
	 * Releases the subscription, sensors and poll so no callbacks reach a detached view.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		if( mNaviStateSubscription != null )
		{
			mNaviStateSubscription.unsubscribe();
		}

		deRegisterSensorListeners();
	}

	/**
	 * Filter state in degrees, kept within 0 to 360 while the activity is visible.
	 */
	private double mOldMagneticCompassDegree = 0;
	// Compass angle last used to draw the arrow.
	double mVisibleDegreeFromMagneticCompass = -1;

	/**
	 * Exponential smoothing that gives the new reading 10 percent weight. Example: old 350, new 10
	 * differ by 340, so new becomes 370; 0.9 * 350 + 0.1 * 370 = 352, taking the short way across
	 * north. When hidden or the screen is off, the raw value is returned unfiltered and becomes
	 * the new state.
	 */
	private double angleLowPassFilter( double degree )
	{
		if( !AppVisibility.getInstance( null ).isActivityVisibleAndScreenOn() )
		{
			// Skip filtering while the activity is hidden or the screen is off.
			mOldMagneticCompassDegree = degree;
			return degree;
		}

		// Blend the new value with the old one
		// so that we get a smooth transition.
		degree = VRMath.cap_to_0_to_360( degree );
		final double diff = Math.abs( degree - mOldMagneticCompassDegree );
		if( diff > 180 )
		{
			// Handle wrap-around at 360 degrees.
			if( mOldMagneticCompassDegree < degree )
			{
				mOldMagneticCompassDegree += 360;
			}
			else
			{
				degree += 360;
			}
		}

		mOldMagneticCompassDegree = 0.9 * mOldMagneticCompassDegree + 0.1 * degree;
		mOldMagneticCompassDegree = VRMath.cap_to_0_to_360( mOldMagneticCompassDegree );

		return mOldMagneticCompassDegree;
	}

	/**
	 * Returns true only when it stored a new angle and posted a redraw. Needs compass mode, active
	 * navigation, attachment on API 19 and up, and both an accelerometer and a magnetometer
	 * reading.
	 */
	private boolean calculateMagneticCompassAngleAndRedraw()
	{
		if( UserSettings.getInstance().getNavigationArrowMethod() != 1 )
		{
			return false;
		}

		final boolean isNavigating = NavigatorController.getInstance().isNavigating();
		if( !isNavigating )
		{
			deRegisterSensorListeners();
			// No point servicing our sensor callbacks if we are not navigating
			return false;
		}

		// isAttachedToWindow() is only available from API 19
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
		{
			if( !isAttachedToWindow() )
			{
				deRegisterSensorListeners();
				// No point servicing our sensor callbacks if we are not attached to a window (or part of the layout).
				return false;
			}
		}
		if( mSensorManager != null )
		{
			if( mLastGravityValues != null )
			{
				if( mLastMagneticValues != null )
				{
					// getRotationMatrix accepts 16-element arrays as 4x4 matrices; it returns
					// false when the readings cannot give a rotation, for example in free fall.
					float[] R = new float[16];
					float[] I = new float[16];
					if( SensorManager.getRotationMatrix( R,I,mLastGravityValues,mLastMagneticValues ) )
					{
						float[] orientation = new float[3];
						SensorManager.getOrientation( R,orientation );
						// Azimuth converted from radians to degrees.
						double tvalue = VRMath.radiansToDegrees( -orientation[0] );

						//Remove the effect of orientation by compensating according to the current screen orientation.
						tvalue -= mScreenOrientation;

						//Compensate for magnetic variation away from north.
						tvalue -= getMagneticVariationDeclination();

						// The screen-rotation and declination corrections are applied before
						// smoothing, so the filter sees the final angle.
						tvalue = angleLowPassFilter( tvalue );

						// Redraw when the angle has moved by more than 2 degrees.
						final double currentMagneticAngle = tvalue;
						// Example: drawn at 100 degrees, a new value of 101.5 triggers no redraw,
						// while 102.5 does; a -1 drawn angle makes the first reading away from -1
						// redraw.
						if( Math.abs( mVisibleDegreeFromMagneticCompass - currentMagneticAngle ) > 2 )
						{
							mDegreeFromMagneticCompass = tvalue;
							postInvalidate();
							return  true;
						}

					}
				}
			}
		}
		return  false;
	}

	/**
	 * Does nothing while mSensorManager is set, so repeated calls add no duplicate listeners. A
	 * missing sensor is skipped. The rotation poll is restarted afterwards.
	 */
	public void registerSensorListeners()
	{
		if( mSensorManager != null )
		{
			return;
		}
		mSensorManager = (SensorManager) getContext().getSystemService( Context.SENSOR_SERVICE );
		if( mSensorManager != null )
		{
			Sensor accelerometerSensor = mSensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
			if( accelerometerSensor != null )
			{
				mSensorManager.registerListener( mAccelListener,accelerometerSensor,SensorManager.SENSOR_DELAY_NORMAL );
			}
			Sensor magSensor = mSensorManager.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD );
			if( magSensor != null )
			{
				mSensorManager.registerListener( mMagneticListener,magSensor,SensorManager.SENSOR_DELAY_NORMAL );
			}
		}

		if (intervalSubscription != null)
			intervalSubscription.unsubscribe();

		// Poll the screen rotation once a second.
		intervalSubscription = Observable.interval( 1, TimeUnit.SECONDS )
			.subscribe( new Action1<Long>()
			{
				@Override
				public void call(Long aLong)
				{
					mScreenOrientation = getScreenOrientation();
				}
			});
	}

	/**
	 * Nulling the manager makes the next registerSensorListeners redo the setup. The cancelled
	 * poll is kept, and onDraw detects it through isUnsubscribed.
	 */
	public void deRegisterSensorListeners()
	{
		if( mSensorManager != null )
		{
			mSensorManager.unregisterListener( mMagneticListener );
			mSensorManager.unregisterListener( mAccelListener );
			//Set mSensorManager to null so we know that it has not been initialized.
			mSensorManager = null;
		}

		if (intervalSubscription != null)
			intervalSubscription.unsubscribe();
	}

	/**
	 * Rotation values outside the four cases fall back to 0, as does a null display.
	 */
	private int getScreenOrientation()
	{
		int screen_orientation = 0;
		final Display displayManager = ((WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if( displayManager != null )
		{
			switch( displayManager.getRotation() )
			{
				case Surface.ROTATION_0:
					screen_orientation = 0;
					break;
				case Surface.ROTATION_90:
					screen_orientation = 90;
					break;
				case Surface.ROTATION_180:
					screen_orientation = 180;
					break;
				case Surface.ROTATION_270:
					screen_orientation = 270;
					break;
			}

		}
		return screen_orientation;
	}

	private  SensorManager mSensorManager = null;
	// Latest accelerometer and magnetometer readings.
	private  float[] mLastGravityValues = null;
	private  float[] mLastMagneticValues = null;
	/**
	 * Stays true until the first magnetic reading is checked.
	 */
	private boolean mMagValuesReasonable = true;
	private final SensorEventListener mMagneticListener = new SensorEventListener()
	{
		@Override
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{
			// Redraws only when the status changes, so repeated reports cost nothing.
			if( sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD )
			{
				return;
			}

			boolean valueChanged = mCompassAccuracy != accuracy;
			mCompassAccuracy = accuracy;

			if( valueChanged )
			{
				VRNaviArrowView.this.postInvalidate();
			}
		}

		@Override
		public void onSensorChanged( SensorEvent event )
		{
			if( event.sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD )
			{
				return;
			}

			// Seeds the accuracy from the first event when onAccuracyChanged has not reported yet.
			if( mCompassAccuracy == -1 )
			{
				mCompassAccuracy = event.accuracy;
			}
			if( mLastMagneticValues == null )
			{
				mLastMagneticValues = new float[event.values.length];
			}
			// Cache the latest readings.
			System.arraycopy( event.values,0,mLastMagneticValues,0,event.values.length );
			// Field magnitude in microtesla; for example readings (30, 40, 0) give 50, which
			// counts as reasonable.
			float sum = 0;
			for( int i=0; i<mLastMagneticValues.length; i++ )
			{
				sum += mLastMagneticValues[i] * mLastMagneticValues[i];
			}
			float magnitude = (float) Math.sqrt( sum );
			// Field strength counts as reasonable only between 30 and 60.
			mMagValuesReasonable = (magnitude >= 30 && magnitude <= 60);
			// Only magnetic events trigger the recomputation; accelerometer events just update the
			// cached gravity.
			calculateMagneticCompassAngleAndRedraw();
		}
	};

	/**
	 * Caches the latest accelerometer reading, used as gravity by getRotationMatrix.
	 */
	private final SensorEventListener mAccelListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged( SensorEvent event )
		{
			if( event.sensor.getType() != Sensor.TYPE_ACCELEROMETER )
			{
				return;
			}
			if( mLastGravityValues == null )
			{
				mLastGravityValues = new float[event.values.length];
			}
			System.arraycopy( event.values,0,mLastGravityValues,0,event.values.length );
		}

		@Override
		public void onAccuracyChanged( Sensor sensor, int accuracy )
		{
		}
	};

	// Last computed field, reused when no coordinate is available.
	private GeomagneticField mRecentGeoMagneticField = null;

	/**
	 * Uses a valid recent GPS fix, else the map centre, building a new field for the current time
	 * each call. Altitude comes from the recent position whenever one exists and reports valid
	 * altitude, otherwise 0. If no coordinate is found, the last field is reused, or 0 is returned
	 * if there has never been one. Declination is in degrees, positive east.
	 */
	public double getMagneticVariationDeclination()
	{
		VRCoordinate coord = null;

		// Prefer the last known GPS position, else the map centre.
		VRGPSPosition recentGpsPositionObject = VRLocationProvider.getGpsInstance( VRApplication.getAppContext() ).getRecentGpsPosition( -1 );

		if( recentGpsPositionObject != null && recentGpsPositionObject.isValid() )
		{
			coord = recentGpsPositionObject.getCoordinate();
		}
		else
		{
			final VRMapView map = VRMapView.getVRMapView();
			if( map != null )
			{
				coord = map.getCenterCoordinate();
			}
		}

		if( coord != null )
		{
			final float alt = recentGpsPositionObject != null && recentGpsPositionObject.altitudeDataValid() ? (float) recentGpsPositionObject.WGS84Altitude() : 0;
			mRecentGeoMagneticField = new GeomagneticField( (float) coord.getLatitude(),(float) coord.getLongitude(),alt,System.currentTimeMillis() );
		}
		return mRecentGeoMagneticField != null ? mRecentGeoMagneticField.getDeclination() : 0;
	}
}
