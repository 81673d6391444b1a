/*
 * Shows a compass dial, with a title label above it unless the container is the map. The compass
 * sits centred in a frame that takes the height left after the label. prepareField fills the label
 * from the field type's title resource, and the other field callbacks do nothing. pause and resume
 * deregister and register the compass's sensor listeners.
 */
package com.normetia.viewranger.ui.tripfields.fields;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.ui.tripfields.fields.dials.VRCompassView;

public class VRTripFieldCompassView extends VRTripFieldView {

    private VRCompassView mCompass;

    /**
     * Stays null in a Map container, so every use must check it first.
     */
    private TextView mLabel;

	public VRTripFieldCompassView(Context context, ContainerType containerType) {
		super(context, containerType);
		
        // Let's create a main layout with
        // (1) The Title (2) The Compass underneath
        // In all instances (Map, Bottom of Screen, The larger the better)

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        addView(mainLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Map containers get no title, only the compass.
        if (containerType != ContainerType.Map) {
            mLabel = new TextView(context);
            formatLabelTextView(mLabel);
            formatLabelBackground(mLabel);
            mainLayout.addView(mLabel, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        FrameLayout compassHolder = new FrameLayout(context);

        mainLayout.addView(compassHolder, ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) compassHolder.getLayoutParams();
        // Weight 1 on a wrap-content height lets the holder take all the height the label does not
        // use.
        layoutParams.weight = 1;

		mCompass = new VRCompassView(context);
		// Outside the map the compass is set up in its trip-view form.
		mCompass.setForTripView(containerType != ContainerType.Map);

        compassHolder.addView(mCompass, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        FrameLayout.LayoutParams mapLayoutParams = (FrameLayout.LayoutParams) mCompass.getLayoutParams();
        // Centres the wrap-content-width compass inside the full-width holder.
        mapLayoutParams.gravity = Gravity.CENTER;
	}
	
	@Override
	public void prepareField() {
        int fieldType = getFieldType();

        int resType = VRTripViewPicker.titleResourceForFieldType(fieldType);

        // Skipped for map containers, which have no label.
        if (mLabel != null) {
            mLabel.setText(str(resType));
        }
	}

    @Override
    public void setLabel(String label) {
    }

    @Override
    protected void onRecordTrackUpdated(VRTrack activeTrack) {
    }

    @Override
    public void setUnits(String units) {
    }

    @Override
    public void setValue(double value) {
    }

    @Override
    public void setValue(String value) {
    }

    @Override
    protected void onNavigationStateRecalculatedSecondStep() {
    }

    @Override
    public void onPositionUpdate(VRGPSPosition position) {
    }

    /**
     * Stops sensor updates to the compass; resume registers them again.
     */
    public void pause() {
		mCompass.deRegisterSensorListeners();
	}

    public void resume() {
		mCompass.registerSensorListeners();
	}
}
