/*
 * Drives a compass-calibration progress bar from two inputs: the compass accuracy level delivered
 * by CompassProvider and raw accelerometer movement. While the fragment is resumed, an accuracy
 * subscription stores the latest level in mCurrentAccuracy. An accelerometer listener, on each
 * event, turns that level plus accumulated shaking into a score through startProgress, smooths the
 * score into mVisibleAccuracy and maps it onto the bar. Once the bar is full, a further tilt away
 * from the first full-bar reading completes the bar and finishes the host activity. onResume sets
 * up both sources, and onPause or the dismiss button tears them down.
 */
package com.normetia.viewranger.virtualEye.compasscalibrate;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.location.CompassProvider;

import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.internal.util.SubscriptionList;

public class CompassCalibrateFragment extends Fragment {

    ProgressBar mProgressBar;
    Button mDismissButton;
    SubscriptionList mSubscriptions = null;
    /**
     * Reference accelerometer reading; it is replaced only when a new reading differs from it by
     * more than 4 in summed absolute axis change.
     */
    float[] mPreviousAccelerometerValues = null;
    // -2 marks that no accuracy has been seen yet
    int mPreviousAccuracy = -2;
    /**
     * Position inside the current accuracy level: reset when the level changes and raised by 0.01
     * per large shake.
     */
    double mPreviousFakedFineAccuracy = 0;
    /**
     * Smoothed score shown on the bar; a negative value means nothing has been shown yet, so the
     * next result is taken as is.
     */
    double mVisibleAccuracy = -1.0;
    private float[] mLastGravityValues = null;
    SensorManager mSensorManager;
    Sensor mSensor;
    /**
     * Latest compass accuracy level, -1 until the first value arrives; startProgress treats it as
     * 0 until then.
     */
    int mCurrentAccuracy = -1;
    /**
     * True until the reference x and y for the motion check are captured at the first full-bar
     * event.
     */
    boolean start=true;
    float xLast, yLast;
    boolean motiondetected=false;
    public static CompassCalibrateFragment newInstance(){
       CompassCalibrateFragment fragment = new CompassCalibrateFragment();

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_compass_calibrate, container,false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        Drawable progressDrawable = ContextCompat.getDrawable(getContext(),R.drawable.progressbarstyle);

        mProgressBar.setProgressDrawable(progressDrawable);

        mDismissButton = (Button) view.findViewById(R.id.btn_dismiss);

        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both sources are stopped here before finishing rather than waiting for onPause.
                unRegisterListeners();
                getActivity().finish();

            }
        });

        mSensorManager = (SensorManager)VRApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
       // The list from the last pause is already unsubscribed and will not hold new subscriptions,
       // so each resume builds a fresh one.
       if(mSubscriptions!=null) mSubscriptions.unsubscribe();

        //clear the subscription whenever onresume new subscription is added
        mSubscriptions = new SubscriptionList();
        mSubscriptions.add(getAccuracy());

        // The bar advances only on sensor events, so the fastest rate keeps it moving smoothly.
        mSensorManager.registerListener(mMovementListener, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    public void onPause() {
        super.onPause();

        unRegisterListeners();

    }

    private void unRegisterListeners(){

        if(mSubscriptions!=null) mSubscriptions.unsubscribe();
        if(mSensorManager!=null) mSensorManager.unregisterListener(mMovementListener);
    }

    /**
     * Accuracy values reach mCurrentAccuracy two seconds after CompassProvider emits them, on the
     * main thread, so the bar lags the compass by that delay.
     */
    private Subscription getAccuracy(){
        Subscription subscription =
                CompassProvider.getInstance()
                .getAccuracyObservable(false)
                .delay(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        mCurrentAccuracy = integer;
                    }
                });

        return subscription;
    }

    SensorEventListener mMovementListener =new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {

            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                if (mLastGravityValues == null)
                    mLastGravityValues = new float[sensorEvent.values.length];

                // The field array is allocated once, sized by the first event, and overwritten by
                // each later event.
                System.arraycopy(sensorEvent.values, 0, mLastGravityValues, 0, sensorEvent.values.length);

                double result = startProgress(mLastGravityValues);

                // The fragment may be detached, or its activity finishing, while events still
                // arrive; both cases stop here before the bar or the activity is touched.
                if (getActivity() == null || getActivity().isFinishing())
                    return;
                if (Double.isNaN(result))
                    return;

                // Moves the shown score toward the result by at most 0.1, then blends it 80/20
                // with the result. Example: shown 0, result 2 gives 0.1, then 0.8*0.1 + 0.2*2 =
                // 0.48. On the first event, shown -1 and result 0 give -0.9, which is negative, so
                // the shown score becomes 0.
                if (result > mVisibleAccuracy) {
                    mVisibleAccuracy = Math.min(mVisibleAccuracy + 0.1, result);
                } else if (result < mVisibleAccuracy ){
                    mVisibleAccuracy = Math.max(mVisibleAccuracy - 0.1, result);
                }


                mVisibleAccuracy = mVisibleAccuracy < 0 ? (result) :
                        0.8 * mVisibleAccuracy
                        + 0.2 * (result);
                if(mProgressBar!=null) {


                    //check for device movements


                    int width = mProgressBar.getWidth();
                    //adding few more points to be covered after the motion is detected from user.
                    mProgressBar.setMax(width + 30);

                    // Score 3.9 maps to the full width, and the max is width + 30, so accuracy
                    // alone fills at most width and the last 30 steps are left for the motion
                    // stage. Example: width 300 and score 2.75 give 211.
                    int currentProgress = Math.min(width,(int)(mVisibleAccuracy/3.9*width));
                    mProgressBar.setProgress(currentProgress);

                    // A width of 0 means the bar is not laid out yet; without this check, 0 would
                    // count as full.
                    if(currentProgress>=width && width!=0)
                    {
                        float x = sensorEvent.values[0];
                        float y = sensorEvent.values[1];

                        //remember the first position as reference for the device movement
                        if(start){
                            xLast = x;
                            yLast = y;
                            start=false;
                        }else{
                            // The reference stays the first full-bar reading; |diff|/√2 > 2 means
                            // a change of more than about 2.83 m/s² on x or y.
                            float xDiff = xLast - x;
                            float yDiff = yLast - y;

                            double xDiffSquare = Math.sqrt(xDiff*xDiff/2);
                            double yDiffSquare = Math.sqrt(yDiff*yDiff/2);

                            if(xDiffSquare>2 || yDiffSquare>2){
                                motiondetected=true;
                            }

                        }

                        // Fills the reserved steps up to width + 29, then stops both sources and
                        // finishes the activity.
                        if(motiondetected){
                            //final progress after motion detection
                            for(int  progress = 1;progress<30;progress++){
                                mProgressBar.setProgress(currentProgress+progress);

                            }
                            unRegisterListeners();
                            getActivity().finish();
                        }

                    }
                }

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };


    /**
     * Score = accuracy level + (1 - 1/p²), with p = (10 at level 3, otherwise 2) * fine + 1.
     * Examples: level 2 with fine 0 gives 2; level 2 with fine 0.5 gives p = 2 and 2.75; level 3
     * with fine 1 gives p = 11 and about 3.992, above 3.9, so the bar fills. Null input returns 0.
     */
    private double startProgress(float[] liveGravityValues) {
        double result = 0;


        if (liveGravityValues != null) {
            if (mPreviousAccelerometerValues != null) {
                // Needs at least three axis values. Each shake that moves the summed axes by more
                // than 4 from the reference adds 0.01 and becomes the new reference.
                if (Math.abs(liveGravityValues[0] - mPreviousAccelerometerValues[0]) +
                        Math.abs(liveGravityValues[1] - mPreviousAccelerometerValues[1]) +
                        Math.abs(liveGravityValues[2] - mPreviousAccelerometerValues[2]) > 4) {
                    mPreviousFakedFineAccuracy+= 0.01;
                    mPreviousAccelerometerValues =  liveGravityValues.clone();
                }
            } else
                mPreviousAccelerometerValues =  liveGravityValues.clone();


            int accuracy = Math.max(0, mCurrentAccuracy);

            // 3 is the fine (high) accuracy level
            if (mPreviousAccuracy == -2) {
                // For the first value, fine starts at 1 at level 3 and at 0 otherwise.
                mPreviousFakedFineAccuracy = accuracy == 3 ? 1 : 0;
                mPreviousAccuracy = accuracy;
            } else if (accuracy > mPreviousAccuracy) {
                mPreviousFakedFineAccuracy = accuracy == 3 ? 1 : 0;
                mPreviousAccuracy = accuracy;
            } else if (accuracy < mPreviousAccuracy) {
                mPreviousFakedFineAccuracy = .5;
                mPreviousAccuracy = accuracy;
            }

            double powValue =
                    (mPreviousAccuracy ==
                            3 ? 10 : 2) *
                            mPreviousFakedFineAccuracy + 1;

            result =
                    mPreviousAccuracy
                            + (1
                            - 1 / Math.pow(powValue, 2));

        }

        return result;
    }


}
