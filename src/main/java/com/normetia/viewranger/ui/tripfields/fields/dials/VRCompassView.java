/*
 * Draws a round compass dial whose needle follows the device heading and whose cardinal triangles
 * and cross lines turn with the map's rotation. Attaching to a window subscribes to
 * CompassProvider's orientation and accuracy streams. Those callbacks store the values in fields
 * and request a redraw, and onDraw reads them together with the map view's rotation and cursor
 * mode. The needle centre is tinted by sensor accuracy. When no reading exists, or the compass
 * setting is off outside trip view, a locate-me icon replaces the needle. onMeasure keeps the view
 * square.
 */
package com.normetia.viewranger.ui.tripfields.fields.dials;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.location.CompassProvider;
import com.normetia.viewranger.map.VRMapCursorMode;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;

import rx.functions.Action1;
import rx.internal.util.SubscriptionList;

public class VRCompassView extends View {
    /**
     * One Paint shared by every instance; each shape in onDraw sets the style and colour it needs
     * before drawing.
     */
    private static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private RectF compassRect = new RectF();
    /**
     * Stays NaN until the first reading arrives, and NaN hides the needle.
     */
    private double mOrientation = Double.NaN; //latest orientation from the compass
    /**
     * Holds the value that last triggered a redraw, so small changes can be skipped while
     * mOrientation stays current.
     */
    private double mVisibleOrientation = Double.NaN; //orientation at the last redraw

    private Matrix matrix = new Matrix();
    private Path trianglePath = new Path();

    private SensorManager mSensorManager = null;

    /**
     * Starts as high accuracy, so the centre disc is green until the first accuracy event arrives.
     */
    private int mSensorAccuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;

    private boolean mForTripView = false;

    public VRCompassView(Context context) {
        super(context);
        init(context);
    }

    private void init(final Context context) {
    }

    private SubscriptionList mSubscriptions = null;

    /**
     * Drops any earlier subscriptions first, so calling this again, as each attach does, never
     * leaves two sets of listeners running.
     */
    public void registerSensorListeners() {
        if (mSubscriptions != null) {
            mSubscriptions.unsubscribe();
        }
        mSubscriptions = new SubscriptionList();
        mSubscriptions.add(CompassProvider.getInstance().getAccuracyObservable(true).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer accuracy) {
                // Redraws only when the accuracy level actually changes, since it only affects the
                // centre colour.
                if (mSensorAccuracy != accuracy) {
                    mSensorAccuracy = accuracy;
                    postInvalidate();
                }
            }
        }));
        mSubscriptions.add(CompassProvider.getInstance().getOrientationObservable().subscribe(new Action1<Double>() {
            @Override
            public void call(Double orientation) {
                //only redraw for changes of more than 2 degrees
                boolean shouldRedraw = Double.isNaN(mVisibleOrientation)
                        || Math.abs(mVisibleOrientation - orientation) > 2;

                // The newest value is stored even when no redraw follows, so any later redraw uses
                // it. For example, with 10 visible, 11.5 is stored without a redraw and 13 then
                // redraws. A wrap from 359 to 1 counts as a 358 degree change and redraws.
                mOrientation = orientation;
                if (shouldRedraw) {
                    mVisibleOrientation = mOrientation;
                    postInvalidate();
                }

            }
        }));
    }

    /**
     * Unsubscribes but keeps the list; registerSensorListeners replaces it with a new one.
     */
    public void deRegisterSensorListeners() {
        if (mSubscriptions != null) {
            mSubscriptions.unsubscribe();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until a map view exists nothing at all is drawn, not even the white face, because the
        // rotation and cursor mode come from it.
        final VRMapView mapView = VRMapView.getVRMapView();
        if (mapView == null) {
            return;
        }
        // Needle angle: the compass heading adjusted for how the screen is turned.
        final double bearing = CompassProvider.correctForScreenOrientation(getContext(), mOrientation);
        final double rotation = mapView.getStateRotationAngle();

        // The dial sits in a square of the smaller side, anchored at the top-left and inset by
        // padding; every radius below derives from its width.
        final int dim = Math.min(getHeight(), getWidth());
        compassRect.set(getPaddingLeft(), getPaddingTop(), dim - getPaddingRight(), dim - getPaddingBottom());

        final float cX = compassRect.centerX();
        final float cY = compassRect.centerY();
        final float dim2d = compassRect.width();

        final boolean hidePointer = Double.isNaN(mOrientation) || !UserSettings.getInstance().getShowCompass() && !mForTripView;

        int greenColour = getResources().getColor(R.color.colorPrimaryGreen);
        final float lineGap = ScreenUtils.dp(2);
        final float lineGapSmall = ScreenUtils.dp(1);

        // Example for a 180 px wide square: the centre disc has radius 20, the needle base radius
        // is 20 plus 3dp, the triangle size is 22.5 and the edge radius is 90, so the needle tips
        // reach 67.5 px from the centre.
        final float centreCircleRadius = (dim2d / 9);
        final float pointerPipeRadius = centreCircleRadius + ScreenUtils.dp(3);
        final float triLineGap = (dim2d / 8);
        final float edgeRadius = dim2d / 2;
        final float outerHoleDim = edgeRadius - triLineGap;

        final int triSideExtra = ScreenUtils.dp(2);

        matrix.reset();
        // This matrix turns only the needle triangles, by the bearing; the canvas rotation further
        // down turns the cardinal marks by the map angle instead.
        matrix.postRotate((float) bearing, compassRect.centerX(), compassRect.centerY());

        // Grey in pan-image cursor mode, green otherwise; this colour tints the ring, marks,
        // needle and icon.
        int northColour = mapView.getMapCursorMode() == VRMapCursorMode.PAN_IMAGE ? Color.argb(255, 127, 127, 127) : greenColour;

        int accuracyColour = greenColour;
        // Unreliable or low accuracy gives red, medium gives yellow and no contact gives magenta;
        // any other value, such as high, keeps green.
        switch (mSensorAccuracy) {
            case SensorManager.SENSOR_STATUS_UNRELIABLE:
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                accuracyColour = Color.argb(255, 230, 30, 30);
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                accuracyColour = Color.argb(255, 210, 210, 0);
                break;
            case SensorManager.SENSOR_STATUS_NO_CONTACT:
                accuracyColour = Color.argb(255, 230, 55, 230);
                break;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cX, cY, edgeRadius, paint);

        if (!hidePointer) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(lineGap);
            paint.setColor(northColour);
            // The ring is inset by half its stroke width so the whole stroke stays inside the
            // white face.
            canvas.drawCircle(cX, cY, edgeRadius - lineGap/2, paint);
        }

        // Saved so the map rotation applies only to the cardinal triangles and cross lines, and is
        // undone at restore.
        canvas.save();
        canvas.rotate((float) rotation, cX, cY);

        paint.setColor(northColour);
        paint.setStyle(Paint.Style.FILL);
        if (!hidePointer) {
            // North mark: its base lies on the top edge and its apex points inward to triLineGap.
            drawTriangle(cX - triLineGap / 2, triSideExtra, cX + triLineGap / 2, triSideExtra, cX, triLineGap, canvas, null);

            //line
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(lineGapSmall);
            // Subtracting argb(136,0,0,0) lowers only the alpha byte, e.g. 255 becomes 119, giving
            // a faded line as long as the colour's alpha is at least 136.
            paint.setColor(northColour - Color.argb(136, 0, 0, 0));
            canvas.drawLine(cX, triSideExtra, cX, dim - triLineGap, paint);
            canvas.drawLine(0 + triLineGap, cY, dim2d - triLineGap, cY, paint);

            //triangles
            paint.setColor(northColour);
            // West, east and south marks, each with its base near the edge and its apex pointing
            // inward.
            drawTriangle(triSideExtra, cY - triLineGap / 2, triLineGap, cY, triSideExtra, cY + triLineGap / 2, canvas, null);
            drawTriangle(dim2d - triSideExtra, cY - triLineGap / 2, dim2d - triLineGap, cY, dim2d - triSideExtra, cY + triLineGap / 2, canvas, null);
            drawTriangle(cX - triLineGap / 2, dim - triSideExtra, cX + triLineGap / 2, dim - triSideExtra, cX, dim - triLineGap, canvas, null);

        }

        canvas.restore();

        if (hidePointer) {
            // No needle: a locate-me icon at its intrinsic size, centred on the dial and tinted
            // with the north colour.
            Drawable locateMeDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_locate_me);
            locateMeDrawable.setColorFilter(northColour, PorterDuff.Mode.SRC_ATOP);
            locateMeDrawable.setBounds((int) cX - locateMeDrawable.getIntrinsicWidth() / 2, (int) cY - locateMeDrawable.getIntrinsicHeight() / 2, (int) cX + locateMeDrawable.getIntrinsicWidth() / 2, (int) cY + locateMeDrawable.getIntrinsicHeight() / 2);
            locateMeDrawable.draw(canvas);
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(northColour);

            //North stick
            canvas.drawCircle(cX, cY, pointerPipeRadius, paint);

            // Points at 210 and 330 degrees lie above the centre because screen y grows downward
            // (sin 210 = -0.5). This triangle therefore points up to north before the matrix turns
            // it by the bearing.
            drawTriangle(cX + pointerPipeRadius * (float) Math.cos(Math.toRadians(210)), cY + pointerPipeRadius * (float) Math.sin(Math.toRadians(210)),
                    cX, cY - outerHoleDim,
                    cX + pointerPipeRadius * (float) Math.cos(Math.toRadians(330)), cY + pointerPipeRadius * (float) Math.sin(Math.toRadians(330)),
                    canvas, matrix);

            //South stick
            float lineStartXPreEdge = cX + pointerPipeRadius * (float) Math.cos(Math.toRadians(30));
            // Points at 30 and 150 degrees lie below the centre and form the base of the south
            // half.
            float lineStartYPreEdge = cY + pointerPipeRadius * (float) Math.sin(Math.toRadians(30));
            float lineEndXPreEdge = cX + pointerPipeRadius * (float) Math.cos(Math.toRadians(150));
            float lineEndYPreEdge = cY + pointerPipeRadius * (float) Math.sin(Math.toRadians(150));

            // Same alpha subtraction as the cross lines, here 255 becomes 85, so the south half is
            // fainter than north.
            paint.setColor(northColour - Color.argb(170, 0, 0, 0));
            drawTriangle(lineStartXPreEdge, lineStartYPreEdge,
                    cX, cY + outerHoleDim,
                    lineEndXPreEdge, lineEndYPreEdge,
                    canvas, matrix);

            //Draw backer
            paint.setColor(accuracyColour);
            // The centre disc covers the needle hub and shows the accuracy colour.
            canvas.drawCircle(cX, cY, centreCircleRadius, paint);

            if (!hidePointer) {
                paint.setTextSize(ScreenUtils.dp(13));
                paint.setColor(Color.WHITE);
                // The 4.5dp shifts place the letter roughly centred on the disc.
                canvas.drawText("N", cX - ScreenUtils.dp(4.5f), cY + ScreenUtils.dp(4.5f), paint);
            }
        }
    }

    /**
     * Reuses one path, reset first so earlier triangles do not accumulate. When a matrix is given,
     * it moves the three points before the path is closed. The shape is drawn with the shared
     * paint's current style and colour.
     */
    private void drawTriangle(float x1, float y1, float x2, float y2, float x3, float y3, Canvas c, Matrix m) {
        trianglePath.reset();
        trianglePath.moveTo(x1, y1);
        trianglePath.lineTo(x2, y2);
        trianglePath.lineTo(x3, y3);
        if (m != null) {
            trianglePath.transform(m);
        }
        trianglePath.close();
        c.drawPath(trianglePath, paint);
    }

    @Override
    public int getVisibility() {
        int sysVisibility = super.getVisibility();
        // When no magnetic-field sensor is found, including when mSensorManager is null, a VISIBLE
        // view reports INVISIBLE; INVISIBLE and GONE pass through unchanged.
        Sensor rotationSensor = (mSensorManager != null) ? mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) : null;
        int dataVisibility = (rotationSensor == null) ? View.INVISIBLE : sysVisibility;
        if (sysVisibility == View.VISIBLE && dataVisibility == View.INVISIBLE) {
            return View.INVISIBLE;
        }
        return sysVisibility; //sys visible cleared, just pass on
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Produces a square. An exact side wins, an AT_MOST bound can only shrink it, and with no
        // exact side the largest size is clamped by any AT_MOST bound. Example: width EXACTLY 300
        // and height AT_MOST 200 gives 300 by 200, squared to 200 by 200.
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int finalWidth = 0;
        int finalHeight = 0;

        if (widthSpecMode == MeasureSpec.EXACTLY) {
            if (heightSpecMode == MeasureSpec.EXACTLY) { //EXACTLY
                finalWidth = widthSpecSize;
                finalHeight = heightSpecSize;
            } else if (heightSpecMode == MeasureSpec.AT_MOST) { //EXACTLY AND AT MOST
                finalWidth = widthSpecSize;
                finalHeight = Math.min(widthSpecSize, heightSpecSize);
            } else { //EXACTLY AND UNSPECIFIED
                finalWidth = widthSpecSize;
                finalHeight = widthSpecSize;
            }
        } else {
            if (heightSpecMode == MeasureSpec.EXACTLY) {
                if (widthSpecMode == MeasureSpec.AT_MOST) { //AT MOST AND EXACTLY
                    finalWidth = Math.min(heightSpecSize, widthSpecSize);
                    finalHeight = heightSpecSize;
                } else { //UNSPECIFIED AND EXACTLY
                    finalHeight = heightSpecSize;
                    finalWidth = heightSpecSize;
                }
            } else {
                // With both modes UNSPECIFIED neither clamp applies, so the larger given size,
                // often 0, is used.
                int maxDimension = Math.max(heightSpecSize, widthSpecSize);
                if (heightSpecMode == MeasureSpec.AT_MOST) { //height AT MOST
                    maxDimension = Math.min(maxDimension, heightSpecSize);
                }
                if (widthSpecMode == MeasureSpec.AT_MOST) { //width AT MOST
                    maxDimension = Math.min(maxDimension, widthSpecSize);
                }
                finalWidth = maxDimension;
                finalHeight = maxDimension;
            }
        }

        // Final squaring: the larger side is cut down to the smaller.
        if (finalWidth < finalHeight) {
            finalHeight = finalWidth;
        } else if (finalHeight < finalWidth) {
            finalWidth = finalHeight;
        }

        setMeasuredDimension(finalWidth, finalHeight);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listening only while attached ties the stream subscriptions to the view's time in the
        // window.
        registerSensorListeners();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        deRegisterSensorListeners();
    }

    /**
     * When true, the needle is drawn even if the user has the compass setting off; the change
     * shows at the next redraw.
     */
    public void setForTripView(boolean b) {
        mForTripView = b;
    }
}
