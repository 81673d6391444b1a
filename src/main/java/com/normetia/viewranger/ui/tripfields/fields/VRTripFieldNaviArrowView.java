/*
 * Inflates a layout holding a navigation arrow and picks the arrow's draw mode from the container
 * type: MapFab on the map, TripView everywhere else. Only trip-view containers wire up the label
 * and units text views. In map containers both stay null, so setLabel and setUnits return without
 * doing anything. Text updates skip unchanged values and go through runOnUIThreadOrPost with this
 * field's Handler. prepareField sets the title for the field type and clears the units.
 */
package com.normetia.viewranger.ui.tripfields.fields;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.map.VRNaviArrowView;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

public class VRTripFieldNaviArrowView extends VRTripFieldView {
	
	private TextView mLabel = null;
	private TextView mUnits = null;
    public VRNaviArrowView arrow;

	/**
	 * Passed to runOnUIThreadOrPost, so label and units changes made from another thread can be
	 * posted.
	 */
	private Handler mHandler = new Handler();
	
	public VRTripFieldNaviArrowView(Context context, ContainerType containerType) {
		super(context, containerType);

        // With a null context nothing is inflated, so arrow, mLabel and mUnits all stay null.
        if(context != null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.vr_layout_tripfield_naviarrow, this);

            if(containerType == ContainerType.TripView)
            {
                reCalculateTextFieldSizes();

                mLabel = getTextViewById(R.id.vr_datafield_navi_label);
                mUnits = getTextViewById(R.id.vr_datafield_navi_units);
                mLabel.setVisibility(VISIBLE);
                formatLabelTextView(mLabel);
                formatLabelBackground(mLabel);
                setTextSizeForSecondaryLabel(mLabel);
                setTextSizeForSecondaryLabel(mUnits);
        }
            // Map containers get 2 dp of padding on every side instead of text views.
            if(containerType == ContainerType.Map)
            {
                int paddingPx = ScreenUtils.dp(2.0F);
                setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            }
            arrow = (VRNaviArrowView) findViewById(R.id.vr_datafield_navi_main);
            // Assumes the inflated layout contains the arrow view; any container that is not Map
            // uses the TripView draw mode.
            arrow.setDrawMode(containerType == ContainerType.Map ? VRNaviArrowView.NaviArrowDrawMode.MapFab : VRNaviArrowView.NaviArrowDrawMode.TripView);
        }
    }

    /**
     * Sets both text sizes to one eighth of the measured height in pixels; for example, 240 px
     * gives 30 px text. Views that are still null are skipped.
     */
    private void reCalculateTextFieldSizes() {
        int textSize = getMeasuredHeight() / 8;

        if(mLabel != null) {
            mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        if(mUnits != null) {
            mUnits.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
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
	public void setLabel(final String label) {

		if (mLabel == null) {
			return;
		}
		// A null label becomes the empty string, so the comparison below works and setText never
		// receives null. If the shown text already equals the new value, no update is posted.
		String lab = label == null ? "" : label;
		if (lab.equals(mLabel.getText())) {
			return;
		}
		
		// A final copy is needed so the anonymous Runnable can capture the text.
		final String txt = lab;
		MiscUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
			
			@Override
			public void run() {
				mLabel.setText(txt);
			}
		});
	}

	@Override
	public void setValue(String value) {
		
	}

	@Override
	public void setValue(double value) {
		
	}

	@Override
	public void setUnits(final String units) {

		if (mUnits == null) {
			return;
		}
		// Same null handling and unchanged-value check as setLabel, applied to the units view.
		String uni = units == null ? "" : units;
		if (uni.equals(mUnits.getText())) {
			return;
		}

		final String txt = uni;
		MiscUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
			
			@Override
			public void run() {
				mUnits.setText(txt);
			}
		});
	}

	@Override
	public void prepareField() {
		
		final int resId = VRTripViewPicker.titleResourceForFieldType(getFieldType());
		this.setLabel(str(resId));
		
		// Passing the empty string clears any earlier units text; in map containers this is a
		// no-op because mUnits is null.
		this.setUnits("");
		
	}
}
