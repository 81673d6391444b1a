/*
 * Draws one picker row: the field name on the left, an optional calibrate button and a tick icon
 * on the right. `loadInfo` switches the row between title and field styling and shows the tick
 * when the field is checked. It shows the calibrate button only when the item allows it and is
 * checked. Clicking calibrate starts a manual barometric calibration under a progress dialog and
 * reports failures. `setPosition` sets corners, padding and the separator line from the row's
 * place in the list.
 */
package com.normetia.viewranger.android.tripview.picker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.location.MapCalibratedBarometricAltitude;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.SnackBarCompat;

import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class VRTripViewPickerItemView extends LinearLayout {
    private TextView mName;
    private TextView mCalibrate;
    private AppCompatImageView mImgRight;
    private VROneStateDrawable mBgNormal;
    /**
     * Null until the first `loadInfo` with a non-null item.
     */
    private VRTripViewPickerItem mLoadedField = null;


    /***
     * Builds a picker row: name, calibrate button and tick icon.
     */
    public VRTripViewPickerItemView(Context context, VRBitmapCache transparentColorBitmapCache, Handler threadHandler) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        this.setOrientation(VERTICAL);

        //Container for the row contents
        LinearLayout itemLayout = new LinearLayout(context);
        itemLayout.setPadding(ScreenUtils.dp(10), 0, ScreenUtils.dp(10), 0);
        itemLayout.setMinimumHeight(ScreenUtils.dp(60));
        itemLayout.setGravity(Gravity.CENTER_VERTICAL);
        addView(itemLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        //Title text, on the left|center
        {
        mName = new TextView(context);
        mName.setTextSize(18);
        mName.setGravity(Gravity.LEFT);
        // Width 1 with weight 1 lets the name take all leftover width, which pushes the button and
        // tick to the right edge.
        itemLayout.addView(mName, 1, LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams)mName.getLayoutParams()).weight = 1;
        }

        //calibrate button
        {
            mCalibrate = new TextView(context);
            mCalibrate.setClickable(true);
            mCalibrate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // `cache()` lets the progress dialog and the subscriber below share one
                    // upstream subscription and its result, instead of each one starting the
                    // calibration.
                    final Observable<Boolean> observable = MapCalibratedBarometricAltitude.getInstance(getContext()).calibrateManually(getContext()).cache();
                    // The context is cast to `Activity`, so this row must be created with an
                    // activity context.
                    MaterialProgressDialog.runAndShow((Activity) getContext(), observable, null, null);

                    // A successful result needs no action here; only errors are handled, on the
                    // main thread.
                    observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable e) {

                            // A timeout shows a short snackbar message, and any other error opens
                            // the generic error details dialog.
                            if(e instanceof TimeoutException)
                            {
                                SnackBarCompat.Builder builder = new SnackBarCompat.Builder(((Activity)context));
                                builder.withMessage(context.getString(R.string.trackview_barometric_altitude_calibrate_error_message));
                                builder.show();
                            }
                            else
                            {
                                UnknownErrorDetailsDialog.show(getContext(), e);
                            }
                        }
                    });
                }
            });
            mCalibrate.setTextSize(14);
            mCalibrate.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_thin_line_button));
            mCalibrate.setTextColor(ContextCompat.getColor(context, R.color.accent));
            mCalibrate.setText(context.getString(R.string.trackview_elevation_calibrate));
            itemLayout.addView(mCalibrate, LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams calibrateParams = (LinearLayout.LayoutParams) mCalibrate.getLayoutParams();
            calibrateParams.gravity = Gravity.CENTER_VERTICAL;
            calibrateParams.leftMargin = ScreenUtils.dp(10);
            calibrateParams.rightMargin = ScreenUtils.dp(10);
        }

        //tick icon on the right
        {
            mImgRight = new AppCompatImageView(context);
            final int imgSize = ScreenUtils.dp(25);
            // The tick gets a fixed 25dp square, so rows keep the same width whether or not an
            // image is set.
            itemLayout.addView(mImgRight, imgSize, imgSize);
            LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) mImgRight
                    .getLayoutParams();
            imgParams.gravity = Gravity.CENTER_VERTICAL;
            imgParams.leftMargin = ScreenUtils.dp(10);
            imgParams.rightMargin = ScreenUtils.dp(10);
        }


        {
            // Holds the row's separator settings; `loadInfo` and `setPosition` change its line
            // colour and width later.
            mBgNormal = new VROneStateDrawable();
            mBgNormal.getColors().set(Style.itemBackColor());
            mBgNormal.setBorderWidth(ScreenUtils.dp(1));
            mBgNormal.setView(itemLayout);

            //set bottom line for background
            mBgNormal.setBottomLinePaddingLR(ScreenUtils.dp(12));
            mBgNormal.setBottomLineColor(Style.itemSeparetorColor());

            TypedValue outValue = new TypedValue();
            // The theme's selectable background is set on the outer layout to give touch feedback
            // on the row.
            this.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            this.setBackgroundResource(outValue.resourceId);
        }
    }

    public VRTripViewPickerItem getLoadedField() {
        return mLoadedField;
    }

    public void loadInfo(final VRTripViewPickerItem field, final boolean checked) {
        // A null item leaves the row showing whatever it held before.
        if (field == null) return;

        mLoadedField = field;
        mName.setText(field.getText());

        // Both branches set the typeface, colour, padding, separator colour, image and button
        // visibility, so a row loaded again with a different item keeps nothing from before.
        if (field.isTitle()) {
            mName.setTypeface(Typeface.create(Typeface.DEFAULT, 2));
            mName.setTextColor(Style.titleNameColor());
            mName.setPadding(0, 0, 0, 0);
            mBgNormal.setBottomLineColor(Style.titleSeparetorColor());
            mImgRight.setImageBitmap(null);

            mCalibrate.setVisibility(GONE);
        } else {
            mName.setTypeface(Typeface.DEFAULT);
            mName.setTextColor(Style.itemNameColor());
            // Field rows are indented 20dp so they sit below their unindented title row.
            mName.setPadding(ScreenUtils.dp(20), 0, 0, 0);

            mBgNormal.setBottomLineColor(Style.itemSeparetorColor());

            if (checked)
                mImgRight.setImageResource(R.drawable.ve_filter_tick_active);
            else
                mImgRight.setImageBitmap(null);

            // The button appears only for a checked calibratable item; in the grouped lists that
            // means type 58 while it is the selected field.
            if (field.showCalibrate() && checked)
            {
                mCalibrate.setVisibility(VISIBLE);
            }
            else
            {
                mCalibrate.setVisibility(GONE);
            }
        }

    }

    public void setPosition(boolean first, boolean last, boolean mergeWithLast) {
        int radius = ScreenUtils.dp(0);
        int topAndBtmPadding = ScreenUtils.dp(0);
        // Radius and padding are both 0dp, so corners and padding stay zero whatever the flags;
        // only the separator below changes.
        mBgNormal.getCorners().setTopBtm(first ? radius : 0, last ? radius : 0);
        setPadding(topAndBtmPadding / 2, first ? topAndBtmPadding : 0, topAndBtmPadding / 2,
                last ? topAndBtmPadding : 0);

        // For example, `first` true, `last` false and `mergeWithLast` false gives a 1dp line,
        // while either `last` or `mergeWithLast` removes it.
        boolean showBottomLine = !last && !mergeWithLast;
        mBgNormal.setBottomLineWidth(showBottomLine ? ScreenUtils.dp(1) : 0);
    }
}
