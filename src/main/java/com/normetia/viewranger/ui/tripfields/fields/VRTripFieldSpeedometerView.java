/*
 * One class serves three field types: 42 shows current GPS speed, 44 shows average speed and 45
 * shows average moving speed from the recorded track's stats. Position updates go to
 * refreshCurrentSpeed and track updates go to refreshAverageSpeed. Each of these returns early
 * unless the field type matches, so only one of them drives the dial for a given field. Both
 * re-apply the target-speed highlight after setting the needle. prepareField sets the title, unit
 * text, dial maximum and colours, then calls both refresh paths so the dial starts with a value.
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
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.tripfields.fields.dials.VRDialsSpeedometerView;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

public class VRTripFieldSpeedometerView extends VRTripFieldView {

	private TextView mLabel = null;
	private VRDialsSpeedometerView mDial = null;

	public VRTripFieldSpeedometerView(Context context, ContainerType containerType) {
		super(context, containerType);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		mLabel = new TextView(context);
		formatLabelTextView(mLabel);
		formatLabelBackground(mLabel);
		layout.addView(mLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		mDial = new VRDialsSpeedometerView(context);
		layout.addView(mDial, LayoutParams.MATCH_PARENT, 1);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mDial.getLayoutParams();
		layoutParams.weight = 1;
		int px5 = ScreenUtils.dp(5.0F);
		layoutParams.bottomMargin = px5;
		layoutParams.topMargin = px5;
		layoutParams.rightMargin = px5;
		layoutParams.leftMargin = px5;

		setTextSizeForSecondaryLabel(mLabel);

	}

	private int getColor3(int color) {
		return getResources().getColor(color);
	}

	@Override
	protected void onRecordTrackUpdated(VRTrack track) {
		// Runs on every track update, but does nothing for field type 42.
		refreshAverageSpeed();
	}

	@Override
	protected void onNavigationStateRecalculatedSecondStep() {

	}

	private void refreshCurrentSpeed(VRGPSPosition gpsPosition) {
		// 42: current speed field
		if (getFieldType() != 42) {
			return;
		}

		double mph;

		// A missing position, or one without valid course data, shows 0.
		if (gpsPosition == null || !gpsPosition.courseDataValid()) {
			mph = 0;
		} else {
			int lengthType = UserSettings.getInstance().getLengthType();
			double speed;
			// Same unit mapping as the average path: 1 is mph, 2 is knots, anything else is kph.
			// Despite its name, mph holds the value in whichever unit was chosen.
			switch (lengthType) {
			case 1:
				speed = gpsPosition.speedInMilesPH();
				break;
			case 2:
				speed = gpsPosition.speedInKnots();
				break;
			default:
				speed = gpsPosition.speedInKph();
				break;
			}
			mph = speed;
		}

		mDial.setValue((float) mph);

		// The target is read from settings again on every update, so a changed target moves the
		// highlight without another prepareField call.
		refreshTargetSpeed();

	}

	private void refreshAverageSpeed() {

		// 45: average moving speed field, 44: average speed field
		if (getFieldType() != 45 &&
				getFieldType() != 44) {
			return;
		}

		// Type 45 reads the moving average and type 44 reads the overall average.
		boolean moving = getFieldType() == 45;

		VRRecordTrackController controller = VRRecordTrackControllerKeeper.getInstance();
		VRTrack track = null;
		if (controller != null) {
			track = controller.getRecordTrack();
		}

		// If there is no controller or no record track, the average stays 0 and the dial shows 0.
		double avgSpeed = 0.0f;
		if (track != null) {
			if (moving) {
				avgSpeed = track.getStats().getAverageMovingSpeedBlocking(null);
			} else {
				avgSpeed = track.getStats().getAverageSpeedBlocking(null);
			}
		}

		int lengthType = UserSettings.getInstance().getLengthType();
		double speed;
		// The stats value is converted by DistanceFormatter into the unit selected by length type,
		// using the same 1/2/default mapping as refreshCurrentSpeed.
		switch (lengthType) {
		case 1:
			speed = DistanceFormatter.getSpeedInMilesPH(avgSpeed);
			break;
		case 2:
			speed = DistanceFormatter.getSpeedInKnots(avgSpeed);
			break;
		default:
			speed = DistanceFormatter.getSpeedInKph(avgSpeed);
			break;
		}

		mDial.setValue((float) speed);

		refreshTargetSpeed();

	}

	@Override
	public void onPositionUpdate(VRGPSPosition gpsPosition) {
		refreshCurrentSpeed(gpsPosition);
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
		final int resId = VRTripViewPicker.titleResourceForFieldType(getFieldType());
		setLabel(str(resId));
		mDial.setNeedleBottomText(VRUnits.getSpeedUnitAbbreviation(UserSettings.getInstance().getLengthType()));
		float targetSpeed = UserSettings.getInstance().getTripViewTargetSpeed();
		// The dial maximum is 1.6 times the target, truncated to an int. A target of 10 gives 16,
		// a target of 3 gives 4 (from 4.8), and a target of 0 gives 0.
		mDial.setMaxSpeed((int) (targetSpeed * 1.6f));
		refreshTargetSpeed();

		// In night mode only the axis marks and needle text turn to the night colour, and no
		// needle colours are set here. In day mode the needle is red for current speed and light
		// grey for both average types.
		if (UserSettings.getInstance().isNightMode()) {
			int white = VRApplication.getColorFromResource(R.color.vr_night_mode_text);
			mDial.setAxisMarksColor(white, white, white);
			mDial.setNeedleTextColor(white);
		} else {
			if (getFieldType() == 42) {
				mDial.setNeedleColors(getColor3(R.color.tripview_needle_red_top), getColor3(R.color.tripview_needle_red_bottom));
			} else if (getFieldType() == 45) {
				mDial.setNeedleColors(getColor3(R.color.tripview_needle_light_grey_top), getColor3(R.color.tripview_needle_light_grey_bottom));
			} else {
				mDial.setNeedleColors(getColor3(R.color.tripview_needle_light_grey_top), getColor3(R.color.tripview_needle_light_grey_bottom));
			}
		}

		// Both refresh calls are made, but only the one whose field type matches updates the dial.
		refreshCurrentSpeed(VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1));
		refreshAverageSpeed();

	}

	/**
	 * Marks the user's target speed on the dial, using the value read from settings at the time of
	 * the call.
	 */
	private void refreshTargetSpeed() {
		float targetSpeed = UserSettings.getInstance().getTripViewTargetSpeed();
		mDial.setHighlightSpeed(targetSpeed);
	}

}
