/*
 * Shows a trip-view tile with a caption, a units line and a navigation arrow, all inflated from a
 * layout, with the arrow switched to its trip-view drawing mode. setLabel and setUnits change the
 * text through runOnUIThreadOrPost, and only when the new text differs. prepareField sets the
 * caption from the field type's title and clears the units. The value and update callbacks are
 * empty, so this class never feeds data to the arrow itself.
 */
package com.normetia.viewranger.android.tripview.fields;

import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.map.VRNaviArrowView;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.android.utils.VRUtils;
import com.normetia.viewranger.overlay.VRTrack;

public class VRTripFieldNaviArrowView extends VRTripFieldView
{
	private TextView mLabel = null;
	private TextView mUnits = null;
	private Handler mHandler = new Handler();
	
	public VRTripFieldNaviArrowView(Context context, ContainerType containerType)
	{
		super(context,containerType);

		if(context != null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.vr_layout_tripfield_naviarrow, this);

			reCalculateTextFieldSizes();

			mLabel = this.getTextViewById(R.id.vr_datafield_navi_label);
			mUnits = this.getTextViewById(R.id.vr_datafield_navi_units);
			
			formatLabelTextView(mLabel);
			formatLabelBackground(mLabel);

			setTextSizeForSecondaryLabel(mLabel);
			setTextSizeForSecondaryLabel(mUnits);
						
			VRNaviArrowView arrow = (VRNaviArrowView)this.findViewById(R.id.vr_datafield_navi_main);
			arrow.setDrawMode(VRNaviArrowView.NaviArrowDrawMode.TripView);
		}
	}

	/**
	 * Sizes both texts to one-eighth of the measured height in pixels; 240 px gives 30 px text.
	 * Each view is resized only if it has already been assigned.
	 */
	private void reCalculateTextFieldSizes()
	{
		int dataSize = this.getMeasuredHeight()/8;
		if(mLabel != null)
		{
			mLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dataSize);
		}

		if(mUnits != null)
		{
			mUnits.setTextSize(TypedValue.COMPLEX_UNIT_PX, dataSize);
		}
	}
	
	@Override
	public void setLabel(String str)
	{
		if(mLabel != null)
		{
			if(str == null)
			{
				str = "";
			}
			// Skips the post when the text is unchanged; null is treated as empty text.
			if(!str.equals(mLabel.getText()))
			{
				final String txt = str;

				VRUtils.runOnUIThreadOrPost(mHandler, new Runnable()
				{
					public void run()
					{
						mLabel.setText(txt);
					}
				});
				
			}
		}
	}

	@Override
	public void setUnits(String str)
	{
		if(mUnits != null)
		{
			if(str == null)
			{
				str = "";
			}
			if(!str.equals(mUnits.getText()))
			{
				final String txt = str;

				VRUtils.runOnUIThreadOrPost(mHandler, new Runnable()
				{
					public void run()
					{
						mUnits.setText(txt);
					}
				});
			}
		}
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
		int titleSResId = VRTripViewPicker.titleResourceForFieldType(this.getFieldType());
		
		setLabel(str(titleSResId));
		// This field shows no units, so the line is cleared.
		setUnits("");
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
