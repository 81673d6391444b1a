/*
 * Builds a trip field that shows a title label above a heart-rate view, which sits centred in a
 * frame that takes the remaining height. prepareField is the only method that writes the label: it
 * looks up the title resource for the field type. The setter and update callbacks are empty, so
 * nothing else in this class changes the label after prepareField.
 */
package com.normetia.viewranger.ui.tripfields.fields;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.android.sensors.ui.HRView;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.overlay.VRTrack;

public class VRTripFieldHRView extends VRTripFieldView {

    private TextView mLabel;
    private HRView mHRView;

    public VRTripFieldHRView(Context context, ContainerType containerType) {
        super(context, containerType);

        // A vertical stack that fills the field, with children centred horizontally, so the label
        // sits on top and the heart-rate frame sits below it.
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setOrientation(LinearLayout.VERTICAL);
        addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        mLabel = new TextView(context);
        formatLabelTextView(mLabel);
        formatLabelBackground(mLabel);
        layout.addView(mLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        FrameLayout frameLayout = new FrameLayout(context);
        layout.addView(frameLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
        // Weight 1 lets the frame grow into the vertical space the label leaves free, even though
        // it is added with wrap-content height.
        layoutParams.weight = 1;

        mHRView = new HRView(context);
        // The heart-rate view wraps its width and fills the frame's height.
        frameLayout.addView(mHRView, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) mHRView.getLayoutParams();
        // Centre gravity keeps the narrower heart-rate view in the middle of the wider frame.
        layoutParams2.gravity = Gravity.CENTER;

    }

    @Override
    protected void onRecordTrackUpdated(VRTrack track) {

    }

    @Override
    protected void onNavigationStateRecalculatedSecondStep() {

    }

    @Override
    public void onPositionUpdate(VRGPSPosition gpsPosition) {

    }

    @Override
    public void setLabel(String label) {

    }

    @Override
    public void setValue(String value) {

    }

    //не использует ни просто value, ни units
    @Override
    public void setValue(double value) {

    }

    //не использует ни просто value, ни units
    @Override
    public void setUnits(String units) {

    }

    @Override
    public void prepareField() {
        int resId = VRTripViewPicker.titleResourceForFieldType(getFieldType());
        mLabel.setText(str(resId));

    }
}
