/*
 * Draws a round white compass dial with a navigation arrow whose angle is the navigator's bearing
 * plus the device compass heading. start subscribes to three streams observed on the main thread:
 * navigator updates, compass heading sampled every 100 ms, and compass accuracy. Each of these can
 * call invalidate, so onDraw reads the current navigator and the stored heading. stop drops the
 * subscriptions and clears the heading, after which onDraw paints only the white disc. Nothing at
 * all is drawn while there is no navigator or it is not navigating.
 */
package com.normetia.viewranger.android.views.naviarrow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.android.navigator.WearNavigatorProvider;
import com.normetia.viewranger.android.utils.CompassProvider;
import com.normetia.viewranger.android.utils.ScreenUtils;
import com.normetia.viewranger.navigation.INavigator;

import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class CompassNaviArrowView extends INaviArrowView {

    /**
     * Static, so one Paint, with its style, colour and stroke width, is shared by every instance;
     * onDraw sets style, colour and stroke width again before each use.
     */
    private static Paint naviArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CompassNaviArrowView(Context context) {
        super(context);
        init();
    }

    // Latest compass heading in radians, NaN while unknown
    private double mRadiansFromMagneticCompass = Double.NaN;

    /**
     * Last accuracy received, -1 before any arrives; a differing value replaces it and triggers a
     * redraw.
     */
    private int mCompassAccuracy = -1;

    /**
     * Reused on every draw: first the outer square bounds, then, after the reassignment in onDraw,
     * the inset dial rectangle.
     */
    private RectF arrow_rect = new RectF();
    private VRIntegerPoint center = new VRIntegerPoint();
    /**
     * Arrow template in design units, symmetric about the y axis: tail at y=40, barbs at x=±30,
     * tip at (0,-40) pointing up; onDraw rotates and scales it.
     */
    private int ax[] = new int[7];
    private int ay[] = new int[7];

    private Path arrowPath = new Path();

    private int firstX, firstY;

    void init() {
        naviArrowPaint.setStrokeCap(Paint.Cap.ROUND);
        naviArrowPaint.setStrokeJoin(Paint.Join.ROUND);
        naviArrowPaint.setStrokeWidth(2);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        INavigator navigator = WearNavigatorProvider.getInstance().getNavigator();
        if (navigator == null) {
            return;
        }

        if (!navigator.isNavigating()) {
            return;
        }

        double bearingAngle = navigator.getBearingAngle();

        // The drawing fits a square whose side is the smaller of height and width, e.g. 200 wide
        // by 180 high gives 180.
        int w = getHeight();

        if (getWidth() != w) {
            w = Math.min(w, getWidth());
        }

        arrow_rect.set(getPaddingLeft(), getPaddingBottom(), w - getPaddingRight(), w - getPaddingTop());

        float border_width = ScreenUtils.dp(2);
        float arrow_width = ScreenUtils.dp(4);

        // Taken from the outer square before it is swapped for the inset one; a 180 px square
        // gives 22.5 px.
        float navi_arrow_thickness = arrow_rect.width() / 8;

        naviArrowPaint.setStrokeWidth(border_width);

        RectF rect = new RectF();

        //fill compass circle
        naviArrowPaint.setStyle(Paint.Style.FILL);
        naviArrowPaint.setColor(Color.WHITE);
        rect.set(
                arrow_rect.left + border_width,
                arrow_rect.top + border_width,
                arrow_rect.right - border_width,
                arrow_rect.bottom - border_width);
        // The disc is drawn before the heading check, so it shows even while no compass heading is
        // known.
        canvas.drawOval(rect, naviArrowPaint);

        double navi_arrow_radians = Double.NaN;
        if (!Double.isNaN(mRadiansFromMagneticCompass)) {
            // With no heading yet the angle stays NaN and the method returns after the disc.
            navi_arrow_radians = bearingAngle + mRadiansFromMagneticCompass;
        }

        if(Double.isNaN(navi_arrow_radians)){
            return;
        }

        navi_arrow_radians = VRMath.cap_to_0_to_2pi(navi_arrow_radians);

        // from here on the filled circle is the reference rectangle
        arrow_rect = rect;

        //draw compass circle
        naviArrowPaint.setStyle(Paint.Style.STROKE);
        naviArrowPaint.setColor(Color.WHITE);
        // rect and arrow_rect are now the same object; the arguments are read before set runs, so
        // the outline is inset by half a border, and the centre and scale below use this smaller
        // rectangle.
        rect.set(
                arrow_rect.left + (border_width / 2),
                arrow_rect.top + (border_width / 2),
                arrow_rect.right - (border_width / 2),
                arrow_rect.bottom - (border_width / 2));
        canvas.drawOval(rect, naviArrowPaint);

        double cos_navi_arrow_radians = Math.cos(navi_arrow_radians);
        double sin_navi_arrow_radians = Math.sin(navi_arrow_radians);

        center.set((int) arrow_rect.centerX(), (int) arrow_rect.centerY());

        ax[0] = -12;
        ay[0] = 40;
        ax[1] = -12;
        ay[1] = -10;
        ax[2] = -30;
        ay[2] = ay[1];
        ax[3] = 0;
        ay[3] = -40;
        ax[4] = -ax[2];
        ay[4] = ay[2];
        ax[5] = -ax[1];
        ay[5] = ay[1];
        ax[6] = -ax[0];
        ay[6] = ay[0];

        //  radius (r85) is used as a base to scale the source coordinates
        int r85 = (int) (arrow_rect.width() * 0.80f);
        int r80 = (int) (arrow_rect.height() * 0.80f);

        r85 = Math.min(r85, r80);
        // Maps template units to pixels: an inset rect 160 px wide gives r85 = 128 and s85 ≈ 1.39,
        // so the tip, 40 units from the centre, lands about 55 px away.
        double s85 = ((double) r85) / 92.0;

        arrowPath.reset();

        // Rotates each template point by the arrow angle (y grows downward, so angle 0 keeps the
        // tip up), scales by s85 and offsets to the centre raised one pixel; point 0 starts the
        // path and the rest extend it.
        for (int i = 0; i < 7; i++) {
            int x = center.x + (int) (s85 * ((ax[i] * cos_navi_arrow_radians) - (ay[i] * sin_navi_arrow_radians)));
            int y = center.y - 1 + (int) (s85 * ((ax[i] * sin_navi_arrow_radians) + (ay[i] * cos_navi_arrow_radians)));
            if (i == 0) {
                firstX = x;
                firstY = y;
                arrowPath.moveTo(x, y);

            } else {
                arrowPath.lineTo(x, y);
            }
        }

        // close the path to complete the shape
        arrowPath.lineTo(firstX, firstY);

        naviArrowPaint.setStrokeCap(Paint.Cap.ROUND);

        // draw navi arrow itself
        naviArrowPaint.setStrokeWidth(navi_arrow_thickness);
        naviArrowPaint.setColor(0xFF1F4F37);

        // normal lines
        int x2 = center.x + (int) (s85 * ((ax[2] * cos_navi_arrow_radians) - (ay[2] * sin_navi_arrow_radians)));
        int y2 = (center.y - 1) + (int) (s85 * ((ax[2] * sin_navi_arrow_radians) + (ay[2] * cos_navi_arrow_radians)));
        int x3 = center.x + (int) (s85 * ((ax[4] * cos_navi_arrow_radians) - (ay[4] * sin_navi_arrow_radians)));
        int y3 = (center.y - 1) + (int) (s85 * ((ax[4] * sin_navi_arrow_radians) + (ay[4] * cos_navi_arrow_radians)));
        int x4 = center.x + (int) (s85 * ((ax[3] * cos_navi_arrow_radians) - (ay[3] * sin_navi_arrow_radians)));
        int y4 = (center.y - 1) + (int) (s85 * ((ax[3] * sin_navi_arrow_radians) + (ay[3] * cos_navi_arrow_radians)));
        int x5 = center.x - (int) (s85 * ((ax[3] * cos_navi_arrow_radians) - (ay[3] * sin_navi_arrow_radians)));
        int y5 = (center.y + 1) - (int) (s85 * ((ax[3] * sin_navi_arrow_radians) + (ay[3] * cos_navi_arrow_radians)));
        canvas.drawLine(x2, y2, x4, y4, naviArrowPaint);
        canvas.drawLine(x3, y3, x4, y4, naviArrowPaint);
        canvas.drawLine(x5, y5, x4, y4, naviArrowPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredHeight = getMeasuredHeight();
        // Makes the view square with side equal to the measured height, matching the square onDraw
        // fits into.
        setMeasuredDimension(measuredHeight, measuredHeight);
    }

    private Subscription mCompassAngleSubscription = null;
    private Subscription mCompassAccuracySubscription = null;
    private Subscription mModelSubscription = null;
    private Subscription mNavigatorSubscription = null;

    @Override
    public void start() {
        // Existing subscriptions are cancelled first, so calling start twice does not leave
        // duplicate listeners.
        if (mCompassAngleSubscription != null) {
            mCompassAngleSubscription.unsubscribe();
        }
        if (mCompassAccuracySubscription != null) {
            mCompassAccuracySubscription.unsubscribe();
        }
        if (mNavigatorSubscription != null) {
            mNavigatorSubscription.unsubscribe();
        }

        mNavigatorSubscription = WearNavigatorProvider.getInstance().getUpdateObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        invalidate();
                    }
                }, new Action1<Throwable>() {
                    // Errors are ignored here; after an error the stream ends and no more
                    // navigator updates arrive.
                    @Override
                    public void call(Throwable throwable) {
                    }
                });

        mCompassAngleSubscription = CompassProvider.getInstance().getOrientationObservable()
                .sample(100, TimeUnit.MILLISECONDS)
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Double>() {
                    @Override
                    public void call(Double angle) {
                        // The heading arrives in degrees.
                        double radians = Math.toRadians(angle);

                        boolean need_update = (Double.isNaN(mRadiansFromMagneticCompass));

                        // do we need to update?
                        need_update = (need_update || Math.abs(radians - mRadiansFromMagneticCompass) > 0.06283185307179587);

                        if (need_update) {
                            mRadiansFromMagneticCompass = radians;
                            invalidate();
                        }
                    }
                });


        mCompassAccuracySubscription = CompassProvider.getInstance().getAccuracyObservable(true)
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer expectedAccuracy) {
                        if (expectedAccuracy != mCompassAccuracy) {
                            mCompassAccuracy = expectedAccuracy;
                            invalidate();
                        }
                    }
                });

        // postInvalidate requests a first draw and may be called from any thread.
        postInvalidate();
    }

    @Override
    public void stop() {
        if (mModelSubscription != null) {
            mModelSubscription.unsubscribe();
        }
        if (mNavigatorSubscription != null) {
            mNavigatorSubscription.unsubscribe();
            mNavigatorSubscription = null;
        }
        if (mCompassAngleSubscription != null) {
            mCompassAngleSubscription.unsubscribe();
            mCompassAngleSubscription = null;
        }
        if (mCompassAccuracySubscription != null) {
            mCompassAccuracySubscription.unsubscribe();
            mCompassAccuracySubscription = null;
        }
        // Clearing the heading makes each later draw stop after the white disc until start
        // delivers a new reading.
        mRadiansFromMagneticCompass = Double.NaN;
        postInvalidate();
    }

}
