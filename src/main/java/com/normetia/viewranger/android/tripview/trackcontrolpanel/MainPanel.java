/*
 * Builds a control panel for track recording and position beaconing. It stacks a track info box, a
 * row of two status labels, and a row of three round buttons (stop, record/pause, beacon) that
 * overlaps the bottom of the info box. Button clicks go to a VRTrackAndBeaconActionsController
 * that was given this panel as its listener. Its statusChanged callback and a periodic refresher
 * both post refreshUI to the panel's Handler, which reads the recording controller and
 * BuddyManager state and restyles the buttons and labels. Controller listeners and the refresher
 * are started on attach to a window and stopped on detach, and tapping the track name opens a
 * rename dialog.
 */
package com.normetia.viewranger.android.tripview.trackcontrolpanel;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRTrackAndBeaconActionsController;
import com.normetia.viewranger.android.VRUiRefreshOnInterval;
import com.normetia.viewranger.android.controls.VRBackgroundDrawableArrays;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.controls.VROneStateDrawable;
import com.normetia.viewranger.android.settings.VRSettingsOptionLists;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.settings.SettingsPreferenceActivity;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

/**
 * Root view of the panel. It owns the rows and buttons, and it also serves as the controller's
 * listener, so status changes come back here as statusChanged.
 */
public class MainPanel extends FrameLayout implements VRTrackAndBeaconActionsController.VRTrackAndBuddyActionBarLogicListener {

	private TrackInfoControl    mTrackInfoView;
	private BorderCircleButton  mBtnBeacon;
	private BorderCircleButton  mBtnRecord;
	private BorderCircleButton  mBtnStop;
	private LinearLayout        mRoundBtnsRow;
	private LinearLayout        mStatusFieldsRow;
	private StatusLabel         mTrackStatusLabel;
	private StatusLabel         mBeaconStatusLabel;

	/**
	 * Shared by the constructor, refreshUI and TrackNameView to load button and icon images.
	 */
	private VRBitmapCache                   mBitmapCache = null;
	/**
	 * Created in the constructor, so it is bound to the constructing thread's Looper. Background
	 * callbacks reach the views only by posting through it.
	 */
	private Handler                         mHandler = null;
	private VRTrackAndBeaconActionsController        mTrackBeaconController;
	/**
	 * Sole direct child of this frame; its onMeasure and onLayout place the three rows.
	 */
	private CustomLayout                    mBack;
	private VRUiRefreshOnInterval                    mRefreshOnInterval;

	public MainPanel(final Context context, VRBitmapCache bitmapCache) {
		super(context);
		// Read once here for the starting palette of the stop and record buttons; refreshUI reads
		// night mode again on each pass for the beacon button.
		final boolean isNight = UserSettings.getInstance().isNightMode();

		mBitmapCache = bitmapCache;
		mHandler = new Handler();

		// Passing this registers the panel as the listener whose statusChanged triggers a refresh.
		mTrackBeaconController = new VRTrackAndBeaconActionsController(context, this);


		// TRACK INFO PANEL

		mTrackInfoView = new TrackInfoControl(context);
		// Extra bottom padding inside the info box leaves room for the round buttons that
		// CustomLayout.onLayout draws over its lower edge.
		mTrackInfoView.setPaddingBottom(Style.sizesSpaceInFields(context));

		// Border is 10% of the centre button size, but never less than 7dp. For example, a 100px
		// centre button gives 10px, while dp(7) = 21px at 3x density wins and gives 21px.
		int borderWidth = Math.max((int)(0.1f * Style.sizesCenterButtonWH(context)), ScreenUtils.dp(7));

		mBtnStop = new BorderCircleButton(context);
		mBtnStop.setOuterBorderColor(Style.backColor());
		mBtnStop.setOuterBorderWidth(borderWidth);

		if (isNight) {
			mBtnStop.getCircleButton().colorsSetNightMode();
		} else {
			mBtnStop.getCircleButton().colorsSetLightGrey();
		}

		// The stop icon is drawn with no tint.
		mBtnStop.getCircleButton().getImageView().clearColorFilter();
		mBtnStop.getCircleButton().getTextView().setMinTextSize(9.f);
		// Stop icon is 20% of the small button size, the beacon icon 40% of it and the record icon
		// 30% of the centre button size.
		mBtnStop.getCircleButton().setImageSize((int)(0.2 * Style.sizesSmallButtonWH(context)));


		// BEACON BUTTON

		mBtnBeacon = new BorderCircleButton(context);
		mBtnBeacon.setOuterBorderColor(Style.backColor());
		mBtnBeacon.setOuterBorderWidth(borderWidth);
		mBtnBeacon.getCircleButton().getTextView().setMinTextSize(9.f);
		mBtnBeacon.getCircleButton().setImageSize((int)(0.4 * Style.sizesSmallButtonWH(context)));

		// The bitmap arrives on a background thread, so setImage is posted through mHandler. A
		// null result leaves the beacon button without an image.
		mBitmapCache.getBitmap(context, R.drawable.ic_beacon, new VRBitmapCache.BitmapPromise() {
			@Override
			public void gotBitmapInBackground(final Bitmap result) {
				if (result != null) {
					mHandler.post(new Runnable() {
						public void run() {
							mBtnBeacon.getCircleButton().setImage(result);
						}
					});
				}
			}
		});


		// RECORD BUTTON

		mBtnRecord = new BorderCircleButton(context);
		mBtnRecord.setOuterBorderColor(Style.backColor());
		mBtnRecord.setOuterBorderWidth(borderWidth);
		if (isNight) {
			mBtnRecord.getCircleButton().colorsSetNightMode();
		} else {
			mBtnRecord.getCircleButton().colorsSetGrey();
		}
		mBtnRecord.getCircleButton().setImageSize((int)(0.3 * Style.sizesCenterButtonWH(context)));


		// crete round btns panel

		mRoundBtnsRow = new LinearLayout(context);
		mRoundBtnsRow.setGravity(Gravity.CENTER_VERTICAL);

		// Four spacers of equal weight share the width left over after the three fixed-size
		// buttons, giving equal gaps. Because stop and beacon are the same size, record sits
		// exactly in the centre.
		addSpaceViewToHorizontalPnl(mRoundBtnsRow, 1.f); // the same weights - to center center button
		mRoundBtnsRow.addView(mBtnStop, Style.sizesSmallButtonWH(context), Style.sizesSmallButtonWH(context));
		addSpaceViewToHorizontalPnl(mRoundBtnsRow, 1.f);
		mRoundBtnsRow.addView(mBtnRecord, Style.sizesCenterButtonWH(context), Style.sizesCenterButtonWH(context));
		addSpaceViewToHorizontalPnl(mRoundBtnsRow, 1.f);
		mRoundBtnsRow.addView(mBtnBeacon, Style.sizesSmallButtonWH(context), Style.sizesSmallButtonWH(context));
		addSpaceViewToHorizontalPnl(mRoundBtnsRow, 1.f);


		// crete status fields panel

		mStatusFieldsRow = new LinearLayout(context);

		mTrackStatusLabel = new StatusLabel(context, getContext().getString(R.string.trackRecording_recording));
		// Width 0 with weight 1 on both labels splits the row evenly around the fixed-width spacer
		// added between them.
		mStatusFieldsRow.addView(mTrackStatusLabel, 0, ViewGroup.LayoutParams.WRAP_CONTENT);
		((LinearLayout.LayoutParams)mTrackStatusLabel.getLayoutParams()).weight = 1;

		mStatusFieldsRow.addView(new View(context), Style.sizesSpaceBetweenTwoRows(context), 1);

		mBeaconStatusLabel = new StatusLabel(context, getContext().getString(R.string.BuddyBeacon_title));
		mStatusFieldsRow.addView(mBeaconStatusLabel, 0, ViewGroup.LayoutParams.WRAP_CONTENT);
		((LinearLayout.LayoutParams)mBeaconStatusLabel.getLayoutParams()).weight = 1;


		// assemble

		mBack = new CustomLayout(context);
		// MATCH_PARENT is requested, but CustomLayout.onMeasure sets the real height from the info
		// box and status row.
		addView(mBack, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		mBack.addView(mTrackInfoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mBack.addView(mStatusFieldsRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Added last so FrameLayout draws the buttons above the info box they overlap.
		mBack.addView(mRoundBtnsRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);



		mBtnRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTrackBeaconController.trackStartPauseClicked();
			}
		});

		mBtnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTrackBeaconController.trackStopClicked();
			}
		});

		mBtnBeacon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTrackBeaconController.beaconStartStopClicked();
			}
		});

		mTrackStatusLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the settings screen at the track preferences key; the beacon label does
				// the same with its own key.
				Intent intent = SettingsPreferenceActivity.createIntent(context, "preferences_track");
				context.startActivity(intent);
			}
		});

		mBeaconStatusLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = SettingsPreferenceActivity.createIntent(context, "preferences_beacon");
				context.startActivity(intent);
			}
		});

		// The callback posts refreshUI through mHandler, so the refresh runs on the handler's
		// thread whichever thread the refresher calls from.
		mRefreshOnInterval = new VRUiRefreshOnInterval(5000, new Runnable() {
			public void run() {
				mHandler.post(new Runnable() {
					public void run() {
						refreshUI();
					}
				});
			}
		});


		// An initial refresh shows the current state before any callback or interval fires.
		refreshUI();
	}



	// Utils

	private void addSpaceViewToHorizontalPnl(LinearLayout pnl, float weight) {
		View space = new View(getContext());
		pnl.addView(space, 0, 1);
		((LinearLayout.LayoutParams)space.getLayoutParams()).weight = weight;
	}

	/**
	 * Reads the current recording and beacon state and restyles every control. With no record
	 * controller it treats recording as off and the name as null, which hides the name view.
	 */
	private void refreshUI() {
		String trackName = null;
		boolean isRecording = false;

		VRRecordTrackController manager = VRRecordTrackControllerKeeper.getInstance();
		if (manager != null) {
			isRecording = manager.isRecording();

			VRBaseObject baseObj = manager.getRecordTrack();
			if (baseObj != null) {
				trackName = baseObj.getName();
			}
		}

		mTrackInfoView.setTrackName(trackName);

		// Record button

		if (isRecording) {
			mBtnRecord.getCircleButton().colorsSetGreen();
			mBtnRecord.getCircleButton().refreshBackground();
		} else {
			mBtnRecord.getCircleButton().colorsSetGrey();
			mBtnRecord.getCircleButton().refreshBackground();
		}

		// While recording the button offers pause; otherwise it offers record.
		int imgResId = isRecording ? R.drawable.ic_track_pause : R.drawable.ic_track_record;
		mBtnRecord.getCircleButton().setImage(imgResId, mBitmapCache);

		// Stop button

		mBtnStop.getCircleButton().setImage(R.drawable.ic_track_stop, mBitmapCache);


		// Beacon status

		boolean isBeaconing = BuddyManager.getInstance().isPeriodicReportingPosition();
		mBeaconStatusLabel.refreshForBeacon(isBeaconing);

		// The beacon button's final colours come from the isBeaconing branch below, whose setter
		// is followed by refreshBackground.
		if (UserSettings.getInstance().isNightMode()) {
			mBtnBeacon.getCircleButton().colorsSetNightMode(isBeaconing);
		} else {
			mBtnBeacon.getCircleButton().colorsSetLightGrey(isBeaconing);
		}

		// Beacon button
		if (isBeaconing) {
			mBtnBeacon.getCircleButton().colorsSetGreen();
			mBtnBeacon.getCircleButton().refreshBackground();
		} else {
			mBtnBeacon.getCircleButton().colorsSetLightGrey();
			mBtnBeacon.getCircleButton().refreshBackground();
		}

		// refreshe track status label
		mTrackStatusLabel.refreshForTrack();

		// Invalidates the info box and its inner panel so both redraw.
		mTrackInfoView.resetBackground();
	}

	/**
	 * Register on attach and deregister on detach are paired, so a detached panel gets no
	 * controller callbacks and no periodic refresh.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mTrackBeaconController.listenersRegister();
		mRefreshOnInterval.attachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mTrackBeaconController.listenersDeregister();
		mRefreshOnInterval.detachedFromWindow();
	}

	/**
	 * May be called from any thread, so the refresh is posted to mHandler.
	 */
	@Override
	public void statusChanged() {
		mHandler.post(new Runnable() {
			public void run() {
				refreshUI();
			}
		});

	}


	/**
	 * Shows a rename dialog for the track being recorded. It does nothing if there is no record
	 * controller or no track.
	 */
	private void editTrackName() {
		final VRRecordTrackController recordController = VRRecordTrackControllerKeeper.getInstance(getContext());
		if (recordController == null) return;
		final VRTrack track = recordController.getRecordTrack();
		if (track == null) return;


		AlertDialogWrapper.Builder alertDialog = new AlertDialogWrapper.Builder(getContext());

		alertDialog.setTitle(R.string.trackRecording_trackName_popupTitle);

		// Once attached, the field moves the cursor to the end of the current name. It posts the
		// keyboard opening so that runs after the attach pass has finished.
		final EditText    edit = new EditText(getContext()) {
			@Override
			protected void onAttachedToWindow() {
				super.onAttachedToWindow();
				setSelection(getText().length());

				final EditText me = this;
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						MiscUtils.openKeyboard(getContext(), me);
					}
				});
			}
		};

		edit.setInputType(InputType.TYPE_CLASS_TEXT);
		edit.setText(track.getName());
		alertDialog.setView(edit);

		alertDialog.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The text is stored as typed, with no trimming, so an empty or blank name is
				// accepted; setTrackName then hides the name view.
				String name = edit.getText().toString();
				track.setName(name);
				refreshUI();
				// Any exception from dismiss is ignored so that the save below is still started.
				try {
					dialog.dismiss();
				} catch (Exception e) {
				}

				// saveObject runs on a new thread, so the save does not block the thread that
				// handled the click.
				new Thread(new Runnable() {
					@Override
					public void run() {
						VRObjectEditor.saveObject(track);
					}
				}).start();
			}
		});

		alertDialog.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		alertDialog.show();
	}

	// =================================================================================================================

	private class TrackInfoControl extends LinearLayout {
		private DurationAndDistanceLabel mLabel;
		private LinearLayout mPnlInner;
		private TrackNameView mTrackName;

		public TrackInfoControl(Context context) {
			super(context);

			setOrientation(LinearLayout.VERTICAL);
			mTrackName = new TrackNameView(context, mBitmapCache);
			// Hidden until setTrackName receives a non-blank name.
			mTrackName.setVisibility(View.GONE);
			addView(mTrackName, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			((LinearLayout.LayoutParams)mTrackName.getLayoutParams()).bottomMargin = ScreenUtils.dp(6);

			mTrackName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainPanel.this.editTrackName();
				}
			});

			int pad = ScreenUtils.dp(13);
			setPadding(pad, pad, pad, pad);

			mPnlInner = new LinearLayout(context);
			mPnlInner.setPadding(ScreenUtils.dp(8), ScreenUtils.dp(4), ScreenUtils.dp(8), ScreenUtils.dp(8));
			addView(mPnlInner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


			mLabel = new DurationAndDistanceLabel(context);
			mPnlInner.addView(mLabel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);



			// general background drawable (the rounded rectangle)
			VRBackgroundDrawableArrays backDrawable = new VRBackgroundDrawableArrays(mPnlInner, true);
			backDrawable.getCorners().setAll(Style.cornerRadius());
			// set it to the row as background
			MainPanel.setFieldBackground(context, this, false);

			resetBackground();
		}

		public void setTrackName(String name) {
			mTrackName.setText(name);
			// Null, empty and whitespace-only names all hide the row. For example, " " trims to
			// length 0, so the row becomes GONE.
			if (name == null || name.trim().length() == 0) {
				mTrackName.setVisibility(View.GONE);
			} else {
				mTrackName.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Changes only the bottom padding and keeps the 13dp left, top and right.
		 */
		public void setPaddingBottom(int i) {
			setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), i);
		}

		/**
		 * Invalidates the inner panel and this row so both redraw.
		 */
		public void resetBackground() {
			VRRecordTrackController recordController = VRRecordTrackControllerKeeper.getInstance();
			if (recordController != null) {
				recordController.isRecording();
			}
			mPnlInner.invalidate();
			invalidate();
		}

	}

	// =================================================================================================================

	private class TrackNameView extends LinearLayout {

		TextView lbl;
		VRImageView img;

		public TrackNameView(Context context, VRBitmapCache bitmapCache) {
			super(context);
			setGravity(Gravity.CENTER_VERTICAL);

			int textColor = Style.statusViewTextColor();
			lbl = new TextView(context);
			lbl.setTextSize(13f);
			lbl.setPadding(0, 0, ScreenUtils.dp(6), 0);
			lbl.setGravity(Gravity.LEFT);
			lbl.setSingleLine();
			lbl.setTextColor(textColor);
			lbl.setEllipsize(TextUtils.TruncateAt.END);

			addView(lbl, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

			img = new VRImageView(context);
			img.setOverlayColorStandard(textColor);
			img.setImage(R.drawable.ic_edit, bitmapCache);
			int imgSize = ScreenUtils.dp(14);
			addView(img, imgSize, imgSize);

			VROneStateDrawable backDrawable = new VROneStateDrawable();
			backDrawable.setView(this);
			backDrawable.getCorners().setAll(ScreenUtils.dp(3));
			backDrawable.getColors().set(0x55000000);
			// State list built from a fully transparent drawable and a rounded one filled with
			// ARGB 0x55000000, which is black at alpha 0x55 (about one third opacity).
			setBackgroundDrawable(MiscUtils.getStateListDrawable(new ColorDrawable(0), backDrawable));
		}

		public void setText(String text) {
			lbl.setText(text);
			// Requests layout because a wrap_content width can change with the text.
			requestLayout();
		}

	}

	// =================================================================================================================

	static void setFieldBackground(Context context, View btn, boolean focussed) {
		int borderWidth = ScreenUtils.dp(1);

		VROneStateDrawable def = new VROneStateDrawable();
		def.setView(btn);
		def.getCorners().setAll(Style.cornerRadius());
		def.getColors().set(Style.btnBackColor());
		def.setBorderWidth(borderWidth);

		if (focussed) {
			VROneStateDrawable focus = new VROneStateDrawable();
			focus.setView(btn);
			focus.getCorners().setAll(Style.cornerRadius());
			focus.getColors().set(Style.btnFocusedBackColor());
			focus.setBorderWidth(borderWidth);

			btn.setBackgroundDrawable(MiscUtils.getStateListDrawable(def, focus));
		} else {
			btn.setBackgroundDrawable(def);
		}
	}

	// =================================================================================================================

	private class StatusLabel extends FrameLayout {

		private LinearLayout mVerticalPanel;
		private TextView mTitle;
		private TextView mInfo;
		private TextView mOnOff;



		public StatusLabel(Context context, String titleStr) {
			super(context);
			setPadding(ScreenUtils.dp(5), Style.sizesSpaceInFields(context), ScreenUtils.dp(5), ScreenUtils.dp(10));
			// Status labels use the focused variant, so their background is a state list.
			MainPanel.setFieldBackground(context, this, true);

			mVerticalPanel = new LinearLayout(context);
			mVerticalPanel.setOrientation(LinearLayout.VERTICAL);
			addView(mVerticalPanel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);


			mTitle = new TextView(context);
			mTitle.setTextSize(11f);
			mTitle.setGravity(Gravity.CENTER);
			mTitle.setSingleLine();
			mTitle.setTextColor(Style.statusViewTextColor());
			mTitle.setEllipsize(TextUtils.TruncateAt.END);
			mTitle.setText(titleStr);

			mVerticalPanel.addView(mTitle, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			mOnOff = new TextView(context);
			mOnOff.setTextSize(20f);
			mOnOff.setGravity(Gravity.CENTER);
			mOnOff.setSingleLine();

			mVerticalPanel.addView(mOnOff, ViewGroup.LayoutParams.MATCH_PARENT, 0);
			((LinearLayout.LayoutParams)mOnOff.getLayoutParams()).weight = 1;


			mInfo = new TextView(context);
			mInfo.setTextSize(9f);
			mInfo.setGravity(Gravity.CENTER);
			mInfo.setSingleLine();
			mInfo.setTextColor(Style.statusViewTextColor());
			mInfo.setEllipsize(TextUtils.TruncateAt.END);
			mInfo.setText(null);
			mInfo.setPadding(0, ScreenUtils.dp(5), 0, 0);
			mInfo.setSingleLine();
			mVerticalPanel.addView(mInfo, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		/**
		 * Shows On in the active colour or Off in the plain text colour. The info line shows the
		 * description that the beacon report-time option list gives for the configured report
		 * period.
		 */
		public void refreshForBeacon(boolean enabled) {
			String onOff;
			int onOffColor;

			if (enabled) {
				onOff = getResources().getString(R.string.trackRecording_on_button);
				onOffColor = Style.statusViewActiveColor();
				mOnOff.setTypeface(Typeface.DEFAULT);
			} else {
				onOff = getResources().getString(R.string.trackRecording_off_button);
				onOffColor = Style.statusViewTextColor();
				mOnOff.setTypeface(Typeface.DEFAULT);
			}
			mOnOff.setText(onOff);
			mOnOff.setTextColor(onOffColor);

			int value = UserSettings.getInstance().getBuddyBeaconReportPeriod();
			String option = VRSettingsOptionLists.beaconReportTimes(getContext()).getDescription(getContext(), value);
			mInfo.setText(option);
		}

		/**
		 * Picks one of three states. Recording shows On in the active colour. Not recording with a
		 * track for which isEmpty(false) is false shows Paused in the active colour. Anything
		 * else, including no controller or no track, shows Off in the plain colour.
		 */
		public void refreshForTrack() {
			VRRecordTrackController recordController = VRRecordTrackControllerKeeper.getInstance(getContext());
			boolean isRecording = false;
			boolean isPaused = false;
			if (recordController != null) {
				isRecording = recordController.isRecording();
				VRTrack track = recordController.getRecordTrack();
				isPaused = track != null && !track.isEmpty(false);
			}


			int onOffColor;
			String onOffStr;

			if (isRecording) {
				onOffStr = getResources().getString(R.string.trackRecording_on_button);
				onOffColor = Style.statusViewActiveColor();
				mOnOff.setTypeface(Typeface.DEFAULT);
			} else {
				if (isPaused) {
					onOffColor = Style.statusViewActiveColor();
					onOffStr = getResources().getString(R.string.MA_RecordingTrack_label_paused);
				} else {
					onOffColor = Style.statusViewTextColor();
					onOffStr = getResources().getString(R.string.trackRecording_off_button);
				}

				mOnOff.setTypeface(Typeface.DEFAULT);
			}

			mOnOff.setText(onOffStr);
			mOnOff.setTextColor(onOffColor);

		}
	}

	/**
	 * Returns the beacon button view itself.
	 */
	public View getBeaconButton() {
		return mBtnBeacon;
	}


	// =================================================================================================================

	private class CustomLayout extends FrameLayout {
		public CustomLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// super measures the children first. The height is then replaced with info box + gap +
			// status row; the button row is left out because it overlaps the info box.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			int height = mTrackInfoView.getMeasuredHeight() + Style.sizesSpaceBetweenTwoRows(getContext()) + mStatusFieldsRow.getMeasuredHeight();
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			// Example: info box 300px, gap 20px, status row 150px. The status row then spans 320
			// to 470, matching the measured height of 470.
			int y = 0;
			mTrackInfoView.layout(0, y, getWidth(), y + mTrackInfoView.getMeasuredHeight());
			y += mTrackInfoView.getMeasuredHeight();
			y += Style.sizesSpaceBetweenTwoRows(getContext());
			mStatusFieldsRow.layout(0, y, getWidth(), y + mStatusFieldsRow.getMeasuredHeight());

			// round buttons overlap the bottom of the track info panel
			y = mTrackInfoView.getMeasuredHeight() - Style.sizesSpaceInFields(getContext()) + ScreenUtils.dp(3);
			// Example: with a 300px info box, spaceInFields of 60px and dp(3) of 9px, the buttons
			// start at 300 - 60 + 9 = 249.
			mRoundBtnsRow.layout(0, y, getWidth(), y + mRoundBtnsRow.getMeasuredHeight());
		}
	}


}
