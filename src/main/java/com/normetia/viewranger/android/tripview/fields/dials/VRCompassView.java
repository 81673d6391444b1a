/*
 * A view that draws a compass dial turned to the device heading. The accelerometer listener only
 * stores its latest reading; each magnetometer reading also checks the field strength, rebuilds
 * the orientation from both stored readings, smooths the heading and posts a redraw. onDraw takes
 * the smoothed angle, corrects it for screen rotation and rotates the arc, north letter and arrow
 * about the dial centre. Listeners are registered when the view is attached, and only if it
 * reports itself visible, and are removed on detach; onMeasure keeps the view square.
 */
package com.normetia.viewranger.android.tripview.fields.dials;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.normetia.util.VRDebug;
import com.normetia.util.VRMath;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.controls.VRCorners;

import java.util.Arrays;

public class VRCompassView extends View {

	private SensorManager mSensorManager = null;
	/**
	 * Orientation output from SensorManager.getOrientation; stays null until the first successful
	 * rotation matrix, and onDraw draws nothing until then.
	 */
	private float[] mValues = null;
	private float[] mLastGravityValues = null;
	private float[] mLastMagneticValues = null;
	
	/** Accuracy for the magnetic sensor as returned by the sensor API */ 
	private int mSensorAccuracy = 0;
	
	/** Set to true for a reasonable compass field. The magnetic readings must be 
	 * within a reasonable range in order for the compass to behave normally. */
	private boolean mMagValuesReasonable = false;

	/** Set to true we are drawing for the trip view screen */
	private boolean mForTripView = false;
	
	/**
	 * Static, so every instance shares and overwrites the same paint state on each draw.
	 */
	private static Paint compassPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final SensorEventListener mMagneticListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent evt) {
			if (evt.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				if (mLastMagneticValues == null) {
					mLastMagneticValues = new float[evt.values.length];
				}
				System.arraycopy(evt.values, 0, mLastMagneticValues, 0, evt.values.length);

				// Field magnitude in microtesla; for example (20, 0, -40) gives sqrt(2000), about
				// 44.7, which falls inside the accepted 30 to 60 range.
				float sumforsqrt = 0;
				for (int i = 0; i < mLastMagneticValues.length; ++i) {
					sumforsqrt+= (mLastMagneticValues[i] * mLastMagneticValues[i]);
				}
				sumforsqrt = (float)Math.sqrt(sumforsqrt);
				
				//lets check if the field is a reasonable value
				mMagValuesReasonable = (sumforsqrt >= 30 && sumforsqrt <= 60);
				
				// Only magnetic readings trigger a recalculation, so heading updates follow the
				// magnetometer rate while gravity is whatever was stored last.
				boolean changed = recalculateValues();
				if (changed) {
					postInvalidate();
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				boolean changed = mSensorAccuracy != accuracy;
				mSensorAccuracy = accuracy;
				if (changed) {
					postInvalidate();
				}
			}
		}
	};

	private final SensorEventListener mAccelListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent evt) {
			if (evt.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				if (null == mLastGravityValues) {
					mLastGravityValues = new float[evt.values.length];
				}
				System.arraycopy(evt.values, 0, mLastGravityValues, 0,
						evt.values.length);
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private static final int ANGLE_BUFFER_SIZE = 4;
	private double[] mAngleBuffer = null;
	/**
	 * Needs the sensor manager and one reading from each sensor; if getRotationMatrix fails,
	 * mValues and lastAngle keep their previous values and false is returned, so no redraw is
	 * posted.
	 */
	private boolean recalculateValues() {
		boolean valsChanged = false;
		if (mSensorManager != null && mLastGravityValues != null && mLastMagneticValues != null) {
			boolean result = false;
			float[] R = new float[16];
			float[] I = new float[16];
			result = SensorManager.getRotationMatrix(R, I, mLastGravityValues, mLastMagneticValues);
			if (result) {
				if (mValues == null) {
					mValues = new float[3];
				}
				SensorManager.getOrientation(R, mValues);
				valsChanged = true;

				// Rather than take the last i.e. most recent value we average the last n
				// This reduces the shakiness of the compass with a little lag
				double angle = -mValues[0];
				angle = VRMath.radiansToDegrees(angle);
				angle = addAngleToBufferAndGetAverage(angle);
				lastAngle = angle;
			}
		}
		return valsChanged;
	}

	/**
	 * If the sensor service cannot be obtained, mSensorManager stays null and every later sensor
	 * call is skipped.
	 */
	private void init(Context context) {
		// getSystemService can throw UnsupportedOperationException when sensors are unavailable

		try{
			mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		}
		catch(UnsupportedOperationException e) {
			VRDebug.logWarning("No sensor service.");
		}
		mSensorAccuracy = 0;
	}

	
	private RectF compassRect = new RectF();
	/**
	 * Smoothed heading in degrees, written by recalculateValues and read by onDraw.
	 */
	private double lastAngle = 0;
	
	/**
	 * This runs only from onAttachedToWindow, so listeners are added once per attach, and only if
	 * the view counts as visible at that moment.
	 */
	private void registerSensorListeners() {
		// only listen to the sensors while the compass is visible
		if (getVisibility() != View.VISIBLE) {
			return;
		}
		if (null != mSensorManager) {
			Sensor sensor = null;
			if (null != mSensorManager)
				sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (null != sensor) {
				mSensorManager.registerListener(mAccelListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
			if (null != mSensorManager)
				sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (null != sensor) {
				mSensorManager.registerListener(mMagneticListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}
	
	/**
	 * Unregister the sensor listeners
	 */
	private void deRegisterSensorListeners() {
		if (null != mSensorManager) {
			mSensorManager.unregisterListener(mAccelListener);
			mSensorManager.unregisterListener(mMagneticListener);
		}
	}
	
	/**
	 * Adds the angle to the buffer of recent readings and returns their average.
	 * A jump of more than 180 degrees from the latest reading resets the buffer.
	 * 
	 * @param angle
	 * 		The angle just read from the sensors
	 * @return
	 * 		The running average of the last ANGLE_BUFFER_SIZE readings.
	 */
	private double addAngleToBufferAndGetAverage(double angle) {
		// The first reading fills all slots, so the first average equals that reading.
		if (null == mAngleBuffer) {
			mAngleBuffer = new double[ANGLE_BUFFER_SIZE];
			Arrays.fill(mAngleBuffer, angle);
			return angle;
		}
		
		// Index 0 holds the newest reading; a swing such as 179 to -179 differs by 358, so the
		// buffer is refilled with -179 instead of averaging to about 0.
		if (Math.abs(mAngleBuffer[0] - angle) > 180.0) {
			Arrays.fill(mAngleBuffer, angle);
		}

		else {
			// Shift older readings down and drop the oldest; for example [10,10,10,10] with 14
			// becomes [14,10,10,10], averaging 11.
			for (int i = mAngleBuffer.length - 1; i > 0; --i) {
				mAngleBuffer[i] = mAngleBuffer[i - 1];
			}
			mAngleBuffer[0] = angle;
		}
		double avg = 0;
		for (int i = 0; i < mAngleBuffer.length; ++i) {
			avg+=mAngleBuffer[i];
		}
		avg = avg / mAngleBuffer.length;
		return avg;

	}
	
	public VRCompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public VRCompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public VRCompassView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Drawing geometry, recomputed on every draw from the dial height.
	 */
	private Matrix matrix = new Matrix();
	private int hgt = 0;
	private int n_half_width = 0,
		circle_border = 0,
		n_top = 0,
		n_height = 0,
		n_base = 0;
	private Path north_points = new Path();
	private int pen_width = 0,
		arrow_half_width = 0,
		arrow_half_height = 0,
		arrow_lower_height = 0,
		arrow_centre_high = 0;
	private Path arrow = new Path();
	private VRCorners mCorners = new VRCorners();
	
	@Override
	protected void onDraw(android.graphics.Canvas canvas) {
		if (mValues != null) {
			// The dial is laid out in a square whose side is the shorter view dimension.
			hgt = Math.min(getHeight(), getWidth());

			compassRect.set(getPaddingLeft(), getPaddingBottom(), hgt - getPaddingRight(), hgt - getPaddingTop());
			double angle = lastAngle; // In degrees
			
			Display display = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				// The sensor heading is measured against the device's natural orientation, so the
				// screen rotation is subtracted; a heading of 30 with ROTATION_90 draws at -60.
				int orientation = display.getOrientation();
				if (orientation == Surface.ROTATION_90) {
					angle -= 90.0;
				} else if (orientation == Surface.ROTATION_180) {
					angle -= 180.0;
				} else if (orientation == Surface.ROTATION_270) {
					angle -= 270.0;
				}
			}
			matrix.reset();
			// Every shape built from this matrix turns about the dial centre by the corrected
			// angle.
			matrix.postRotate((float)angle, compassRect.centerX(), compassRect.centerY());

			compassPaint.setARGB(125, 50, 50, 50);
			
			compassPaint.setStyle(Paint.Style.FILL);
			compassPaint.setStyle(Paint.Style.STROKE);

			// North indicator: the letter N above the centre
			
			hgt = (int)compassRect.height();
			// Example with a 300 pixel dial: half width 20, top at 130 and base at 70 above the
			// centre, letter height 60.
			n_half_width = hgt / 15;
			if (n_half_width < 3) n_half_width = 3;
			circle_border = n_half_width;
			n_top = (hgt/2) - circle_border;
			n_height = hgt / 5;
			if (n_height < (n_half_width*3)) n_height = n_half_width*3;
			n_base = n_top - n_height;
								
			north_points.reset();
			// The four points trace the strokes of the letter N: lower left, upper left, lower
			// right, upper right.
			north_points.moveTo(compassRect.centerX() - n_half_width, compassRect.centerY() - n_base);
			north_points.lineTo(compassRect.centerX() - n_half_width, compassRect.centerY() - n_top);
			north_points.lineTo(compassRect.centerX() + n_half_width, compassRect.centerY() - n_base);
			north_points.lineTo(compassRect.centerX() + n_half_width, compassRect.centerY() - n_top);
			north_points.transform(matrix);
			
			//What colour?
			if(mMagValuesReasonable && (mSensorAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)) {
				if (mForTripView) {
					compassPaint.setARGB(200, 255, 255, 0);
				}
				else {
					compassPaint.setARGB(225, 255, 255, 0);
				}
			}
			else if(mMagValuesReasonable && (mSensorAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH)) {
				compassPaint.setARGB(0, 0, 255, 0);				
			}

			//Circle
			//How wide should the pen be?
			pen_width = hgt / 20;
			if (pen_width < 2) {
				pen_width = 2;
				--circle_border;
			}
			compassPaint.setStyle(Paint.Style.STROKE);
			compassPaint.setStrokeWidth((float)pen_width);
			compassPaint.setStrokeCap(Cap.ROUND);
			// A 300 degree sweep from angle-60 leaves a 60 degree gap from angle-120 to angle-60,
			// centred at angle-90, which sits at the top of the dial at angle 0 and turns with it.
			canvas.drawArc(new RectF(compassRect.centerX() - n_top, compassRect.centerY() - n_top, compassRect.centerX() + n_top, compassRect.centerY() + n_top), (float)(1.0*angle) - 60, 300, false, compassPaint);
			
			
			//### NORTH-South pointer
			int line_len = (hgt/2) - ((hgt / 30) < 2 ? 2 : (hgt / 30));
			compassPaint.setStyle(Paint.Style.STROKE);
			compassPaint.setStrokeCap(Cap.BUTT);
			compassPaint.setStrokeWidth((hgt / 30) < 2 ? 2 : (hgt / 30)); // How wide should the pen be?
			compassPaint.setColor(0xff660000); // Colour
			// The matrix is not applied to this line, so it always points from the centre to the
			// top of the view.
			canvas.drawLine(compassRect.centerX(), compassRect.centerY(), compassRect.centerX() + (0.0f * line_len), compassRect.centerY() + (-1.0f * line_len), compassPaint);

			// Draw the arrow head using the global matrix to rotate
			arrow_half_width = hgt / 6;
			arrow_half_height = hgt / 5;
			arrow_lower_height = hgt / 4;
			arrow_centre_high = hgt / -15;

			// The letter is drawn only when its base lies above the arrow tip; otherwise the arrow
			// keeps the dark red colour and width of the line above.
			if (n_base < compassRect.centerY() - arrow_half_height) {
				if (VRMapDocument.getDocument().isNightMode()) {
					compassPaint.setARGB(255, 255, 150, 150);
				} else {
					compassPaint.setARGB(255, 255, 255, 255);
				}
				pen_width = hgt / 28;
				if (pen_width < 2)
					pen_width = 2;
				compassPaint.setStrokeWidth((float) pen_width);
				compassPaint.setStrokeCap(Cap.SQUARE);
				canvas.drawPath(north_points, compassPaint);
			}

			arrow.reset();
			arrow.moveTo(compassRect.centerX() - arrow_half_width, compassRect.centerY() + arrow_lower_height);
			arrow.lineTo(compassRect.centerX(), compassRect.centerY() - arrow_half_height);
			arrow.lineTo(compassRect.centerX() + arrow_half_width, compassRect.centerY() + arrow_lower_height);
			arrow.lineTo(compassRect.centerX(), compassRect.centerY() - arrow_centre_high);
			arrow.lineTo(compassRect.centerX() - arrow_half_width, compassRect.centerY() + arrow_lower_height);
			arrow.transform(matrix);
			
			compassPaint.setStyle(Paint.Style.STROKE);
			compassPaint.setStrokeCap(Cap.BUTT);
			// Stroking before filling lets the outline width enlarge the filled arrow, drawn in
			// the same colour as the letter when it was drawn.
			canvas.drawPath(arrow, compassPaint);
			compassPaint.setStyle(Paint.Style.FILL);
			canvas.drawPath(arrow, compassPaint);
			
			if (!mForTripView) {
				int length = getWidth()/2;
				// Outside the trip view, the corners are given half the view width.
				mCorners.setAll(length);
			}
			
			super.onDraw(canvas);
		}
	}	
	
	@Override
	public int getVisibility() {
		// Reports INVISIBLE while nominally visible when there is no sensor manager or no default
		// magnetic sensor, which also stops registerSensorListeners from adding listeners.
		int result = super.getVisibility();
		Sensor mag = null;
		if (null != mSensorManager)
			mag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (result == View.VISIBLE && null == mag) {
			result = View.INVISIBLE;
		}
		return result;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
	    // Make the view as square as the measure specs allow
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		//Measure Width
		int width;
		int height;
		
		// Example: width EXACTLY 200 with height AT_MOST 150 gives height 200, capped to 150, and
		// the square step below makes it 150 by 150.
		if (widthMode == MeasureSpec.EXACTLY) {
		    //Must be this size
		    width = widthSize;
		    if (heightMode == MeasureSpec.EXACTLY) {
				height = heightSize;
			} else {
				height = width;
				if (heightMode == MeasureSpec.AT_MOST) {
					height = Math.min(height, heightSize);
				}
			}
		} else if (heightMode == MeasureSpec.EXACTLY) {
			//Must be this size
			height = heightSize;
			width = height;
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		} else {
			// With no exact size, the larger of the two offered sizes is the starting point before
			// each AT_MOST cap.
			height = Math.max(heightSize, widthSize);
			width = height;
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
			if (widthMode ==  MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		}

	    // Shrink the larger side so the result is square
		if (height < width) {
			width = height;
		} else if (width < height) {
			height = width;
		}
		
	    setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		registerSensorListeners();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removing the listeners on detach stops sensor callbacks to a view that is no longer
		// shown.
		deRegisterSensorListeners();
	}

	public boolean isForTripView() {
		return mForTripView;
	}

	/**
	 * Changes the medium-accuracy arc alpha and whether onDraw sets the corners.
	 */
	public void setForTripView(boolean forTrip) {
		mForTripView = forTrip;
	}	
}
