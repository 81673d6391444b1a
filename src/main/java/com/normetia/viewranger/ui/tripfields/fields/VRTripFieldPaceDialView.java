/*
 * Shows a title label above a pace dial whose needle is the current GPS speed minus the user's
 * target speed. Both speeds are in the unit chosen by the length-type setting. onPositionUpdate
 * feeds each new position through refreshSpeed. prepareField sets the title, puts the speed unit
 * abbreviation under the needle, sets the dial's maximum to 5.0 and seeds the needle from the most
 * recent GPS position. Dial colours are chosen once, in the constructor, from the night-mode
 * setting.
 */
package com.normetia.viewranger.ui.tripfields.fields;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.tripfields.fields.dials.VRDialsPaceView;
import com.normetia.viewranger.ui.utils.ScreenUtils;

public class VRTripFieldPaceDialView extends VRTripFieldView {

	private TextView mLabel = null;
	private VRDialsPaceView mDialView = null;

	public VRTripFieldPaceDialView(Context context, ContainerType containerType) {
		super(context, containerType);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		mLabel = new TextView(context);
		formatLabelTextView(mLabel);
		formatLabelBackground(mLabel);
		layout.addView(mLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		mDialView = new VRDialsPaceView(context);
		// Height 1 plus weight 1 makes the dial take all vertical space below the label, with a 5
		// dp margin on every side.
		layout.addView(mDialView, LayoutParams.MATCH_PARENT, 1);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mDialView.getLayoutParams();
		layoutParams.weight = 1;
		int px5 = ScreenUtils.dp(5.0F);
		layoutParams.bottomMargin = px5;
		layoutParams.topMargin = px5;
		layoutParams.rightMargin = px5;
		layoutParams.leftMargin = px5;

		setTextSizeForSecondaryLabel(mLabel);

		// Night mode is read only here, so the colours follow the setting that applied when the
		// view was built. Night mode only sets the dial colours, while day mode also sets the
		// needle colours.
		if (UserSettings.getInstance().isNightMode()) {
			int white = VRApplication.getColorFromResource(R.color.vr_night_mode_text);
			mDialView.setColors(white, white, white);
		} else {
			int textColor = getColor2(R.color.tripview_clock_axis_text);
			mDialView.setColors(textColor, textColor, textColor);
			mDialView.setNeedleColors(getColor2(R.color.tripview_needle_light_grey_top), getColor2(R.color.tripview_needle_light_grey_bottom));
		}
	}

	private int getColor2(int color) {
		return getResources().getColor(color);
	}

	@Override
	protected void onRecordTrackUpdated(VRTrack track) {

	}

	@Override
	protected void onNavigationStateRecalculatedSecondStep() {

	}

	private void refreshSpeed(VRGPSPosition pos) {
		// Speed stays 0 when there is no position or its course data is not valid, so the needle
		// shows no difference from the target.
		float speed = 0;
		if (pos != null && pos.courseDataValid()) {
			int lengthType = UserSettings.getInstance().getLengthType();
			double spd;
			// Length type 1 selects mph, 2 selects knots, and any other value selects kph.
			switch (lengthType) {
			case 1:
				spd = pos.speedInMilesPH();
				break;
			case 2:
				spd = pos.speedInKnots();
				break;
			default:
				spd = pos.speedInKph();
				break;
			}
			double userSpeed = UserSettings.getInstance().getTripViewTargetSpeed();

			// The target speed is subtracted without any unit conversion. For example, 12 kph
			// against a target of 10 gives 2.0, and 7 kph gives -3.0.
			speed = (float) (spd - userSpeed);
		}

		mDialView.setValue(speed, false);
	}

	@Override
	public void onPositionUpdate(VRGPSPosition gpsPosition) {
		refreshSpeed(gpsPosition);
	}

	@Override
	public void setLabel(String label) {
		mLabel.setText(label);
	}

	@Override
	public void setValue(String value) {

	}

	@Override
	public void setValue(double value) {

	}

	@Override
	public void setUnits(String units) {

	}

	@Override
	public void prepareField() {
		int resId = VRTripViewPicker.titleResourceForFieldType(getFieldType());
		this.setLabel(str(resId));
		mDialView.setNeedleBottomText(VRUnits.getSpeedUnitAbbreviation(UserSettings.getInstance().getLengthType()));
		mDialView.setValueMax(5.0f);
		// Seeds the dial before the next position update arrives; a null position is handled by
		// refreshSpeed and shows 0.
		refreshSpeed(VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1));
	}
}
