/*
 * Shows a trip-view tile with a caption above a compass dial. The compass view is created here and
 * placed with no further input, so the value, units and update callbacks are all empty.
 * prepareField is the only place that writes the caption, which it takes from the title resource
 * for the field type.
 */
package com.normetia.viewranger.android.tripview.fields;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.android.tripview.fields.dials.VRCompassView;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.overlay.VRTrack;

public class VRTripFieldCompassView extends VRTripFieldView
{
	private TextView mLabel;
	private VRCompassView mCompass;
	public VRTripFieldCompassView(Context context,
			ContainerType containerType)
	{
		super(context, containerType);
		
		LinearLayout back = new LinearLayout(context);
		back.setGravity(Gravity.CENTER_HORIZONTAL);
		back.setOrientation(LinearLayout.VERTICAL);
		this.addView(back, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		mLabel = new TextView(context);
		formatLabelTextView(mLabel);
		formatLabelBackground(mLabel);
		back.addView(mLabel, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// The frame gets weight 1 so it fills the height below the caption; the compass inside it
		// is centred on both axes.
		FrameLayout pnlCompass = new FrameLayout(context);
		back.addView(pnlCompass, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams)pnlCompass.getLayoutParams();
		ll.weight = 1;
		
		mCompass = new VRCompassView(context);
		mCompass.setForTripView(true);
		pnlCompass.addView(mCompass, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams)mCompass.getLayoutParams();
		fl.gravity = Gravity.CENTER;
	}

	/**
	 * The caption is written only by prepareField, so this override leaves it unchanged.
	 */
	@Override
	public void setLabel(String str)
	{
	}

	@Override
	public void setUnits(String str)
	{
	}

	@Override
	public void setValue(String value)
	{
	}

	@Override
	public void setValue(double value)
	{
	}

	@Override
	public void prepareField()
	{
		int labelResId = VRTripViewPicker.titleResourceForFieldType(this.getFieldType());
		mLabel.setText(str(labelResId));
	}

	@Override
	protected void onNavigationStateRecalculatedSecondStep()
	{
	}

	@Override
	public void onPositionUpdateSecondStep(VRGPSPosition newPosition)
	{
	}

	@Override
	protected void onRecordTrackUpdatedSecondStep(VRTrack recordTrack)
	{
	}

}
