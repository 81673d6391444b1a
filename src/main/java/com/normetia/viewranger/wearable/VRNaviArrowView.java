/*
 * Draws a round navigation dial and rotates a grey arrow inside it to a heading read from the
 * key-value model. When the model's "useCompass" flag is set, the heading is the model's "bearing"
 * plus an angle worked out from accelerometer and magnetometer readings. The view observes the
 * model and posts a redraw on each change. onDraw registers or unregisters the sensor listeners
 * according to that flag, and detaching from the window unregisters them. The sensor callbacks
 * store the latest raw vectors and refresh a smoothed compass angle, which the next onDraw reads.
 */
package com.normetia.viewranger.wearable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.normetia.viewranger.wearable.model.VRKeyValueModel;
import com.normetia.viewranger.wearable.utils.VRIntegerPoint;
import com.normetia.viewranger.wearable.utils.VRMath;

import java.util.Observable;
import java.util.Observer;

public class VRNaviArrowView extends View implements Observer{
	VRKeyValueModel mModel = null;

	public enum NaviArrowDrawMode {
		Map,
		TripView
	}

	private static final int arrow_head_width = 30;
	private static final int arrow_head_height = 30;
	private static final int bot_size = 12;
	private static final int base_size = 40;
	int firstX;
	int firstY;

	private static Paint naviArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static {
		naviArrowPaint.setStrokeCap(Paint.Cap.ROUND);
		naviArrowPaint.setStrokeJoin(Paint.Join.ROUND);
		naviArrowPaint.setStrokeWidth(2f);
	}
	
    public VRNaviArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public VRNaviArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VRNaviArrowView(Context context) {
        super(context);
        init();
    }

	/**
	 * Adds this view as an observer so every later model change posts a redraw; the model must be
	 * non-null because addObserver is called on it.
	 */
	public void setDataModel(VRKeyValueModel model) {
		mModel = model;
		mModel.addObserver(this);
		postInvalidate();
		
	}

	@Override
	public void update(Observable observable, Object data) {
		postInvalidate();
	}
	
	void init() {
		navigationStateRecalculated();
	}
	
	public void setDrawMode(NaviArrowDrawMode drawMode) {
		mDrawMode = drawMode;
		invalidate();
	}

    @Override
    protected void onDraw(Canvas canvas) {
    	
    	if (mModel != null) {
    	
    	// The dial is a square whose side is the shorter of width and height.
    	size = getHeight();
    	if (getWidth() != size) {
    		size = Math.min(size, getWidth()); 
    	}
		arrow_rect.set(getPaddingLeft(), getPaddingBottom(), size - getPaddingRight(), size - getPaddingTop());
		
		final int THICK_LINE = 6;
		final int ARROW_WIDTH = 11;
		final int INTERNAL_BG = 0xFFFFFFFF;
		
		naviArrowPaint.setStrokeWidth(THICK_LINE);

		RectF legibilityUnderlayRect = new RectF();

		// draw white scrim first
		naviArrowPaint.setStyle(Paint.Style.FILL);
		naviArrowPaint.setColor(INTERNAL_BG);
		RectF r = new RectF();
		// Insetting the fill by the stroke width keeps it inside the ring drawn below: that ring
		// is inset 3 with a stroke of 6, so it covers insets 0 to 6 and the fill starts at 6.
		r.set(arrow_rect.left + THICK_LINE, arrow_rect.top + THICK_LINE, arrow_rect.right - THICK_LINE, arrow_rect.bottom - THICK_LINE);
		canvas.drawOval(r, naviArrowPaint);
		
		// This colour applies only to the centre line, which is drawn only while navigating.
		naviArrowPaint.setColor(0xFFE8F1DC);
		// draw the vertical centre line
		
		midx = ((int)arrow_rect.left + (int)arrow_rect.right) / 2;
		if (mModel.getBoolean("isNavigating")) {
			canvas.drawLine(midx, arrow_rect.top, midx, arrow_rect.bottom, naviArrowPaint);
		}
		
		naviArrowPaint.setStyle(Paint.Style.STROKE);
		naviArrowPaint.setColor(0xFF62A316);
		r.set(arrow_rect.left + 3, arrow_rect.top + 3, arrow_rect.right - 3, arrow_rect.bottom - 3);
		canvas.drawOval(r, naviArrowPaint);
		// From here arrow_rect refers to the inset ring rectangle, and the centre and arrow size
		// below are taken from it; the next onDraw resets it with set().
		arrow_rect = r;

		draw_grey = false;
		if (mModel.getBoolean("isNavigating")) {
			double heading_radians;
			if (mModel.getBoolean("useCompass")) {
		        registerSensorListeners();
		        // The bearing and the compass angle are added in degrees and then converted, while
		        // the non-compass "heading" value is used as radians directly.
		        heading_radians = VRMath.degreesToRadians(mModel.getDouble("bearing") + mDegreeFromMagneticCompass);
			}
			else {
                deRegisterSensorListeners();
                heading_radians = mModel.getDouble("heading"); // get this in radians by default
			}
			double cos = Math.cos(heading_radians);
			double sin = Math.sin(heading_radians);
			
			
			center.set((int)arrow_rect.centerX(), (int)arrow_rect.centerY());
			
			// The arrow template is seven points in unscaled units, pointing up (negative y): tail
			// (-12,40), shaft side (-12,-10), head corner (-30,-10), tip (0,-40), then the right
			// side mirrored.
			ax[0] = -bot_size;
			ay[0] = base_size;
			ax[1] = -bot_size;
			ay[1] = -10;
			ax[2] = -arrow_head_width;
			ay[2] = ay[1];
			ax[3] = 0;
			ay[3] = -base_size;
			ax[4] = -ax[2];
			ay[4] = ay[2];
			ax[5] = -ax[1];
			ay[5] = ay[1];
			ax[6] = -ax[0];
			ay[6] = ay[0];
			
			
			// The size becomes 80% of the ring's shorter side, and scale fits the template into
			// it; a 184-pixel ring gives size 147 and a scale of about 1.6.
			size = Math.min((int)(arrow_rect.width() * 0.8f), (int)(arrow_rect.height() * 0.8f));
			
			scale = (double)size / 92.0;
			
			arrowPath.reset();
			
			for (int i = 0; i < 7; i++) {
				
				// Each point is rotated by the heading, scaled and moved to the centre; because
				// screen y grows downward, a positive angle turns the arrow clockwise.
				x = center.x + (int)((ax[i] * cos - ay[i] * sin) * scale);
				y = center.y - 1 + (int)((ax[i] * sin + ay[i] * cos) * scale);

				if (i == 0) {
					firstX = x;
					firstY = y;
					arrowPath.moveTo(x, y);
				}
				else { 
					arrowPath.lineTo(x, y);
				}
			}
			// Closes the outline back to the tail point saved on the first pass.
			arrowPath.lineTo(firstX, firstY);

			naviArrowPaint.setStrokeCap(Paint.Cap.ROUND);
			naviArrowPaint.setStrokeWidth(ARROW_WIDTH);
			naviArrowPaint.setColor(0xFF4D4D4D);
			
			// draw arrow shaft
			
			int x0 = center.x + (int)((ax[2] * cos - ay[2] * sin) * scale);
			int y0 = center.y - 1 + (int)((ax[2] * sin + ay[2] * cos) * scale);
						
			int x1 = center.x + (int)((ax[4] * cos - ay[4] * sin) * scale);
			int y1 = center.y - 1 + (int)((ax[4] * sin + ay[4] * cos) * scale);
			
			int x2 = center.x + (int)((ax[3] * cos - ay[3] * sin) * scale);
			int y2 = center.y - 1 + (int)((ax[3] * sin + ay[3] * cos) * scale);
			
			// Reflecting the tip through the centre gives the far end of the shaft, so the third
			// stroke spans the full length of the arrow.
			int x3 = center.x - (int)((ax[3] * cos - ay[3] * sin) * scale);
			int y3 = center.y + 1 - (int)((ax[3] * sin + ay[3] * cos) * scale);
			
			canvas.drawLine(x0, y0, x2, y2, naviArrowPaint);
			canvas.drawLine(x1, y1, x2, y2, naviArrowPaint);
			canvas.drawLine(x3, y3, x2, y2, naviArrowPaint);
			
			// Refreshes the compass angle from the latest sensor data, which may queue another
			// redraw.
			calculateMagneticCompassAngleAndRedraw();
			
			
		}
    	}
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // force width & height the same 
        final int w = this.getMeasuredHeight();
        // Both dimensions take the measured height, so the width always follows the height.
        this.setMeasuredDimension(w, w);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the sensors when the view leaves the window, because onDraw no longer runs to
        // release them.
        deRegisterSensorListeners();
        super.onDetachedFromWindow();
    }
	
	public void navigationStateRecalculated() {
		// something's changed, redraw!
		this.postInvalidate();
	}
	
    private int dip(float dp) {
    	return (int)(2.0f * dp);
    }
    
    private double angleLowPassFilter(double angle) {//a basic low-pass filter for angles (in degrees)
    	final double kFilteringFactor = 0.8;
		// Angles are in degrees. When the two angles lie more than 180 apart, 360 is added to the
		// smaller one so the blend moves the short way round. For example, old 350 and new 10 give
		// a delta of 340, so the new angle becomes 370, and 0.8*350 + 0.2*370 = 354.
		double dDegreeDelta = Math.abs(angle - mOldMagneticCompassDegree);
		if (dDegreeDelta > 180) {
			// unwrap so that both angles are on the same side of the 0/360 boundary
			if (mOldMagneticCompassDegree < angle) {
				mOldMagneticCompassDegree += 360;
			} else {
				angle += 360;
			}
		}
		mOldMagneticCompassDegree = VRMath.cap_to_0_to_360(mOldMagneticCompassDegree * kFilteringFactor + 0.2 * angle);
		return mOldMagneticCompassDegree;
    }
    
	private boolean calculateMagneticCompassAngleAndRedraw() {
		boolean forceRedraw = false;
		if (!mModel.getBoolean("useCompass")) {
			return false;
		}

		//collect data
		if (mSensorManager != null && mLastGravityValues != null && mLastMagneticValues != null) {
			float R[] = new float[16];
			float I[] = new float[16];

			// Fails, and leaves the angle unchanged, when gravity and the field are unusable
			// together, for example during free fall.
			boolean result = SensorManager.getRotationMatrix(R, I, mLastGravityValues, mLastMagneticValues);
			if (result) {
				float[] values = new float[3];
				SensorManager.getOrientation(R, values);
				// Azimuth comes out as values[0] in radians and is negated before conversion.
				double degree = VRMath.radiansToDegrees(-values[0]);
				// only force a redraw on a noticeable change
				if (Math.abs(mDegreeFromMagneticCompass - degree) > 5) {
					forceRedraw = true;
				}
				degree = angleLowPassFilter(degree);
				//compensate for the display rotation
	            Display display = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	            if (display != null) {
	            // Orientation counts quarter turns from 0 to 3, and each quarter takes 90 degrees
	            // off the angle.
	            int orientation = display.getOrientation(); if (0 != orientation) {
	            switch (orientation) {
		            case 1:
		                degree -= 90;
		                break;
		            case 2:
		    	       	degree -= 180;
		    	        break;
		            case 3:
		                degree -= 270;
		                break;
	            }      
	            }
	            }
				mDegreeFromMagneticCompass = degree;
				if (forceRedraw) {
					// The delayed redraw calls this method again from onDraw, so redraws repeat
					// while the angle keeps moving by more than 5 degrees.
					postInvalidateDelayed(50);
				}
			}
		}
		return forceRedraw;
	}

    private SensorManager mSensorManager = null;
    private final SensorEventListener mMagneticListener = new SensorEventListener() {
		@Override
    	public void onAccuracyChanged(Sensor sensor, int accuracy) {
    		if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
    			// A redraw is posted only when the accuracy level actually changes.
    			boolean helped = (mCompassAccuracy != accuracy);
    			mCompassAccuracy = accuracy;
    			
    			if (helped) {
    				postInvalidate();
    			}
    		}
    	}
		@Override
    	public void onSensorChanged(SensorEvent event) {
    		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
    			// -1 means no accuracy has been seen yet, so the first event supplies it.
    			if (mCompassAccuracy == -1) {
    				mCompassAccuracy = event.accuracy;
    			}
    			// The buffer is allocated once and then overwritten in place on each event.
    			if (mLastMagneticValues == null) {
    				mLastMagneticValues = new float[event.values.length];
    			}
    			System.arraycopy(event.values, 0, mLastMagneticValues, 0, event.values.length); //shallow copy is ok
    			
    			// check the strength of the measured field vector against the expected range
    			float magnitude = 0;
    			for (int i = 0; i < mLastMagneticValues.length; ++i) {
    				magnitude += mLastMagneticValues[i] * mLastMagneticValues[i];
    			}
    			magnitude = (float)Math.sqrt(magnitude);
    			// The magnitude is in microtesla; readings from 30 to 60 set the flag, and
    			// anything else clears it.
    			mMagValuesReasonable = (magnitude >= 30 && magnitude <= 60);
    			
    			calculateMagneticCompassAngleAndRedraw();
    		}
    	}
    };

    private final SensorEventListener mAccelListener = new SensorEventListener() {
		@Override
    	public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	}
		@Override
    	public void onSensorChanged(SensorEvent event) {
    	    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
    			if (mLastGravityValues == null) {
    				mLastGravityValues = new float[event.values.length];
    			}
    			System.arraycopy(event.values, 0, mLastGravityValues, 0, event.values.length);
    		}
    	}
    };

    private void registerSensorListeners() {
    	// A non-null manager doubles as the registered flag, so repeated onDraw calls don't
    	// register twice.
    	if (mSensorManager != null) {
    		//already registered!
    		return;
    	}

    	int nMaxFrequencyMicros = SensorManager.SENSOR_DELAY_NORMAL;

    	mSensorManager = (SensorManager)getContext().getSystemService(Context.SENSOR_SERVICE);
    	if (mSensorManager != null) {
    		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    		if (sensor != null) {
    			mSensorManager.registerListener(mAccelListener, sensor, nMaxFrequencyMicros);
    		}//else no sensor
    		sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    		if (sensor != null) {
    			mSensorManager.registerListener(mMagneticListener, sensor, nMaxFrequencyMicros);
    		}//else no sensor
    	}
    }

	private void deRegisterSensorListeners() {
    	if (mSensorManager != null) {
       		mSensorManager.unregisterListener(mMagneticListener);
       		mSensorManager.unregisterListener(mAccelListener);
    	}
    	// Clearing the manager lets the next registerSensorListeners call register again.
    	mSensorManager = null;
	}
	
	int nw = 0;
	int nh = 0;
	int navi_width = 0;
	RectF arrow_rect = new RectF();
	int midx = 0;
	private NaviArrowDrawMode mDrawMode = NaviArrowDrawMode.Map;
	private boolean draw_grey = false;
	private int seconds = 0;
	private int timeout = 0;
	private VRIntegerPoint center = new VRIntegerPoint();
	private int[] ax = new int[7];
	private int[] ay = new int[7];
	private int size = 0;
	int x;
	int y;
	private double scale = 0;
    Path arrowPath = new Path();
	private DashPathEffect mDashEffect = null;
    
	/**
	 * -1 until the first successful compass calculation replaces it.
	 */
	private double mDegreeFromMagneticCompass = -1;
	private double mOldMagneticCompassDegree = 0;
	private float[] mLastGravityValues = null;
	private float[] mLastMagneticValues = null;
	private boolean mMagValuesReasonable = true;
	/**
	 * -1 until the magnetometer reports an accuracy.
	 */
	private int mCompassAccuracy = -1;
}
