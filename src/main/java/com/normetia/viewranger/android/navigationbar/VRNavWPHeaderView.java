/*
 * Builds the waypoint header of the navigation bar: previous and next waypoint names, the
 * distance, height limits from the precise height graph, and a content indicator. The indicator
 * shows audio controls first, otherwise a description marker, otherwise a no-details marker.
 * setAudio and setHasDescription both store their value and then redraw the indicator, so what it
 * shows depends on the latest value from each. The height graph listener fills the min/max labels
 * and reloads the unit icon only when the user's length setting differs from the cached unit type.
 */
package com.normetia.viewranger.android.navigationbar;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

public class VRNavWPHeaderView extends VRNavHeaderBaseView {
	VRRoute mRoute = null;
	int mRouteWP = -1;

	boolean mHasDescription = false;
	int mAudioType = 0;
	int mAudioProgress = 0;
	private int mMode = MOD_PRIMARY;

	ViewGroup mContentIndicatorAudio;
	ViewGroup mContentIndicatorDescription;
	ViewGroup mContentIndicatorNone;
	ViewGroup mContentIndicatorDescriptionLimits;

	ImageView mAudioImage;

	MiniProgressBar mProgressBar;

	/**
	 * Cached length type used for the height unit icon; the constructor overwrites this default
	 * straight away, and the listener compares against it to avoid reloading the icon on every
	 * data change.
	 */
	private int mCurrentUnitType = 1;

	public VRNavWPHeaderView(Context context) {
		super(context);

		mContentIndicatorAudio = (ViewGroup) findViewById(R.id.navibar_header_audio_indicator);
		mContentIndicatorDescription = (ViewGroup) findViewById(R.id.navibar_header_description_indicator);
		mContentIndicatorNone = (ViewGroup) findViewById(R.id.navibar_header_nodetails_indicator);
		mContentIndicatorDescriptionLimits = (ViewGroup) findViewById(R.id.navibar_header_description_limits);

		mAudioImage = (ImageView) findViewById(R.id.navibar_header_audio_image);

		mProgressBar = (MiniProgressBar) findViewById(R.id.navibar_header_audio_progress);

		setNavigationArrowAsRightView();

		NavHeightGraphPrecise nav = (NavHeightGraphPrecise) findViewById(R.id.navigation_graph_precise);
		nav.setDataListener(new NavHeightGraphPrecise.OnHeightDataChanged() {
			@Override
			public void dataChanged(boolean showTab, double maxHeight, double minHeight, double[][] rawArrings) {
				if (showTab) {
					int lengthType = UserSettings.getInstance().getLengthType();

					mContentIndicatorDescriptionLimits.setVisibility(View.VISIBLE);
					// height ranges of 10 or more are written without the extra precision
					boolean shortName = (maxHeight - minHeight) >= 10.0;
					String maxText = DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), maxHeight, lengthType, false, !shortName);
					String minText = DistanceFormatter.writeHeightToString(VRApplication.getAppContext(), minHeight, lengthType, false, !shortName);
					((TextView)mContentIndicatorDescriptionLimits.findViewById(R.id.navibar_header_description_limits_max)).setText(maxText);
					((TextView)mContentIndicatorDescriptionLimits.findViewById(R.id.navibar_header_description_limits_min)).setText(minText);

					if (mCurrentUnitType != lengthType) {
						updateCurrentUnitType(lengthType);
					}
				} else {
					mContentIndicatorDescriptionLimits.setVisibility(View.GONE);
				}
			}
		});

		// Sets the icon before any graph data arrives, since the listener only updates it when the
		// setting changes.
		updateCurrentUnitType(UserSettings.getInstance().getLengthType());
	}

	private void updateCurrentUnitType(int unitType) {
		mCurrentUnitType = unitType;
		// Feet is the default, so any unit type other than 0 shows the feet icon.
		int res = R.drawable.height_ft_white;
		if (mCurrentUnitType == 0) {
			res = R.drawable.height_m_white;
		}
		ImageView imageView = (ImageView) mContentIndicatorDescriptionLimits.findViewById(R.id.height_unit_image);
		imageView.setImageResource(res);
	}

	public void setOnclickMediaButton(View.OnClickListener click) {
		mContentIndicatorAudio.setOnClickListener(click);
	}

	public void setPrevWaypointText(String text) {
		// Null or empty text hides the previous-waypoint label; the next-waypoint label below
		// stays visible and just shows empty text.
		if (text == null || text.length() == 0) {
			mPrevWpText.setVisibility(View.GONE);
		} else {
			mPrevWpText.setVisibility(View.VISIBLE);
			mPrevWpText.setText(text);
		}
	}

	public void setNextWaypointText(String text) {
		if (text == null)
			text = "";
		mNextWpText.setText(text);
	}

	public void setDistanceText(final String text) {
		// Reads the handler once so the null check and the post use the same reference; with no
		// handler the distance update is dropped.
		Handler handler = mHandler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					mDistanceText.setText(text == null ? "" : text);
				}
			});
		}
	}

	public void setViewByMode(int mode) {
		if (mode == MOD_PRIMARY && mMode != MOD_PRIMARY) {
			mMode = MOD_PRIMARY;
		} else if (mode == MOD_SECONDARY && mMode != MOD_SECONDARY) {
			mMode = MOD_SECONDARY;
		}
	}

	public void setAudio(int audioType, int progress) {
		mAudioType = audioType;
		mAudioProgress = progress;

		updateContentIndicator();
	}

	public int getAudioType() {
		return mAudioType;
	}

	public void setHasDescription(boolean hasDescription) {
		mHasDescription = hasDescription;

		updateContentIndicator();
	}

	/**
	 * Audio takes priority over a description, so a waypoint with both shows only the audio
	 * indicator.
	 */
	private void updateContentIndicator() {
		// audio type 0 means no audio, 1 means audio is playing
		if (mAudioType != 0) {
			mContentIndicatorAudio.setVisibility(View.VISIBLE);
			mContentIndicatorDescription.setVisibility(View.GONE);
			mContentIndicatorNone.setVisibility(View.GONE);

			// Any nonzero type other than 1 shows the play icon instead of pause.
			if (mAudioType == 1) {
				mAudioImage.setImageResource(R.drawable.ic_pause);
			} else {
				mAudioImage.setImageResource(R.drawable.ic_play);
			}

			// Progress is only pushed to the bar while the audio indicator is visible; hidden
			// states leave the bar's last value unchanged.
			mProgressBar.setProgress(mAudioProgress);
			mAudioImage.setColorFilter(0xffffffff);
		} else if (mHasDescription) {
			mContentIndicatorAudio.setVisibility(View.GONE);
			mContentIndicatorDescription.setVisibility(View.VISIBLE);
			mContentIndicatorNone.setVisibility(View.GONE);
		} else {
			mContentIndicatorAudio.setVisibility(View.GONE);
			mContentIndicatorDescription.setVisibility(View.GONE);
			mContentIndicatorNone.setVisibility(View.VISIBLE);
		}
	}

}
