/*
 * Shows live title-bar information in two rows: the first row gives the position's coordinates or
 * a fallback name with its terrain height, and the second gives the recorded track's duration and
 * a beacon icon. The info row builds its texts on a background thread from merged, rate-limited
 * map events and subscribes only while attached to a window. The track/beacon row is driven by
 * track-recording and beacon-reporting callbacks, plus a one-second refresh for the duration.
 * Callbacks are re-posted through a Handler before they touch views, and all listeners are added
 * on attach and removed on detach.
 */
package com.normetia.viewranger.android.map.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRUiRefreshOnInterval;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.map.VRHeightMapController;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.overlay.VRBeaconListeners;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRecordTrackListener;
import com.normetia.viewranger.overlay.VRRecordTrackListenerKeeper;
import com.normetia.viewranger.overlay.VRTrack;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class VRMapTitleBarInfoView extends LinearLayout
		implements VRBeaconListeners.VRBeaconReportingListener,
		VRRecordTrackListener{

	private MapInfo mMapInfo;
	private TrackAndBeaconInfo mTrackAndBeacon;
	/**
	 * Created with the view, so posted runnables run on the thread that built it.
	 */
	private Handler mHandler = new Handler();
	private VRUiRefreshOnInterval mRefreshOnInterval;

	public VRMapTitleBarInfoView(Context context, VRBitmapCache bitmapCache) {
		super(context);
		this.setPadding(0, Draw.dp(3), 0, Draw.dp(3));

		this.setOrientation(VERTICAL);
		this.setGravity(Gravity.LEFT);



		mMapInfo = new MapInfo(context);
		addView(mMapInfo, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		mTrackAndBeacon = new TrackAndBeaconInfo(context, bitmapCache);
		addView(mTrackAndBeacon, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) mTrackAndBeacon.getLayoutParams();
		llp.topMargin = Draw.dp(1);

		// Only posts work; the timer itself is started and stopped by the attach and detach hooks
		// below.
		mRefreshOnInterval = new VRUiRefreshOnInterval(1_000, new Runnable() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Skips the duration update while neither tracking nor beacon
								// reporting is showing the row.
								if(mTrackAndBeacon.getVisibility() == VISIBLE) {
									mTrackAndBeacon.refreshValues();
								}
							}
						});
					}
				});
	}





	@Override
	protected void onAttachedToWindow() {
		// Registration happens only while attached, so a detached view receives no callbacks and
		// is not kept by the global listener lists.
		mRefreshOnInterval.attachedToWindow();
		VRRecordTrackListenerKeeper.getInstance().addTrackRecordingListener(this);
		VRBeaconListeners.getInstance().addReportingChangedListener(this);
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		mRefreshOnInterval.detachedFromWindow();
		VRRecordTrackListenerKeeper.getInstance().removeTrackRecordingListener(this);
		VRBeaconListeners.getInstance().removeReportingChangedListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onReportingStateChanged(boolean isActive) {
		// Each callback re-checks the current state through statusChanged on the Handler thread
		// instead of using the argument passed in.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mTrackAndBeacon.statusChanged();
			}
		});
	}

	@Override
	public void onRecordTrackStarted(VRTrack recordTrack) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mTrackAndBeacon.statusChanged();
			}
		});
	}

	@Override
	public void onRecordTrackUpdated(VRTrack recordTrack) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mTrackAndBeacon.statusChanged();
			}
		});
	}

	@Override
	public void onRecordTrackStopped(VRTrack recordTrack) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mTrackAndBeacon.statusChanged();
			}
		});
	}

	@Override
	public void onRecordTrackReset(VRTrack recordTrack) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// A reset changes only the duration, so this refreshes the text without changing
				// visibility.
				mTrackAndBeacon.refreshValues();
			}
		});
	}


	private class TrackAndBeaconInfo extends LinearLayout{


		/**
		 * Marks "no duration to show"; refreshValues uses the same -1 when no track is being
		 * recorded.
		 */
		private final long DURATION_EMPTY = -1;

		private long mLastSetDuration = DURATION_EMPTY;

		private TextView mTrackDuration;
		private VRImageView mImgBeacon;

		public TrackAndBeaconInfo(Context context, VRBitmapCache bitmapCache) {
			super(context);
			this.setGravity(Gravity.CENTER_VERTICAL);

			int colDark = 0xFF1F2B04;
			int colBrightShade = 0xFFEEEEEE;
			// In night mode both the text colour and the icon overlay use the same grey.
			if(VRMapDocument.getDocument().isNightMode()) {
				colBrightShade = 0xFF888888;
				colDark = colBrightShade;
			}

			int size = Draw.dp(15);

			mTrackDuration = new TextView(context);
			mTrackDuration.setTextSize(15);
			mTrackDuration.setTypeface(Typeface.DEFAULT_BOLD);
			mTrackDuration.setTextColor(colDark);
			mTrackDuration.setIncludeFontPadding(false);
			addView(mTrackDuration, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) mTrackDuration.getLayoutParams();
			llp.rightMargin = Draw.dp(10);

			int dpIcon = Draw.dp(18);
			mImgBeacon = new VRImageView(context);
			mImgBeacon.setImage(R.drawable.vr_svgicon_beaconvisible, bitmapCache);
			mImgBeacon.setOverlayColorStandard(colBrightShade);
			addView(mImgBeacon, dpIcon, dpIcon);
			llp = (LinearLayout.LayoutParams) mImgBeacon.getLayoutParams();
			llp.rightMargin = Draw.dp(7);

		}


		public void refreshValues() {
			// The duration stays -1 unless a controller exists, it is recording and it has a
			// track.
			long dur = -1;

			VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
			if (rc != null) {
				if (rc.isRecording()) {
					VRTrack t = rc.getRecordTrack();
					if (t != null) {
						dur = t.getDuration();
					}
				}
			}

			setDurationText(dur);

		}

		private void setDurationText(long dur) {

			//Do not do this if text update isn't required
			if(dur == mLastSetDuration) {
				return;
			}
			mLastSetDuration = dur;

			String durStr = null;
			if (dur != DURATION_EMPTY) {
				durStr = VRUnits.writeHoursMinutesSecondsFromMillis(dur);
			}
			// A null string clears the text, which is how -1 shows as blank.
			mTrackDuration.setText(durStr);


		}

		public void statusChanged() {
			boolean tracking = VRRecordTrackControllerKeeper.isRecording();
			mTrackDuration.setVisibility(tracking ? VISIBLE : GONE);

			boolean beaconReporting = VRApplication.getApp().getBeaconManager().isReportingPosition();
			mImgBeacon.setVisibility(beaconReporting ? VISIBLE : GONE);

			boolean showMe = tracking || beaconReporting;
			// The whole row is hidden when neither item applies, so it takes no space below the
			// map info.
			setVisibility(showMe ? VISIBLE : GONE);
		}


		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			// Events that arrived before attaching were not heard, so the state is read once here.
			refreshValues();
			statusChanged();
		}
	}


	private class MapInfo extends LinearLayout{

		private TextView mCoordinates;
		private TextView mHeight;
		/**
		 * Built once in the constructor; it does nothing until subscribed in onAttachedToWindow.
		 */
		private Observable<Pair<String, String>> mTitleTexts;
		private Action1<Pair<String, String>> mShowTitleTexts;
		private Subscription mTitleSubscription;

		public MapInfo(Context context) {
			super(context);
			this.setGravity(Gravity.BOTTOM);

			int col = 0xFFF4F4F4;
			if(VRMapDocument.getDocument().isNightMode())
				col = getResources().getColor(R.color.textColorBig);

			mCoordinates = new TextView(context);
			mCoordinates.setTextSize(16);
			mCoordinates.setTextColor(col);
			mCoordinates.setGravity(Gravity.LEFT);
			mCoordinates.setSingleLine();
			mCoordinates.setEllipsize(TextUtils.TruncateAt.END);
			addView(mCoordinates, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			mHeight = new TextView(context);
			mHeight.setTextSize(11);
			mHeight.setTypeface(Typeface.DEFAULT_BOLD);
			mHeight.setTextColor(col);
			mHeight.setGravity(Gravity.LEFT);
			mHeight.setSingleLine();
			mHeight.setEllipsize(TextUtils.TruncateAt.END);
			mHeight.setPadding(Draw.dp(7), 0, 0, 0);
			addView(mHeight, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			// combine observables from map position changes, height loads and finished panning
			mTitleTexts = VRMapView.getVRMapView().getPositionObservable()
					.sample(200, TimeUnit.MILLISECONDS)//To reduce this text view updating too much, don't try and update more often than this
					.cast(Object.class)
					.mergeWith(VRHeightMapController.getHeightMapController().getHeightLoadFinishedObservable().cast(Object.class))
					.mergeWith(VRMapView.getVRMapView().getPanningFinishedObservable().cast(Object.class))
					.sample(100, TimeUnit.MILLISECONDS)//To reduce this text view updating too much, don't try and update more often than this
					.onBackpressureDrop()
					.observeOn(Schedulers.computation())
					.map(new Func1<Object, Pair<String, String>>() {
						// Runs on the computation scheduler; every merged event, whether a
						// position, a finished height load or a finished pan, ignores its payload
						// and recomputes both texts from the map's current state.
						@Override
						public Pair<String, String> call(Object o) {

							// work out what the coordinate and height to display on the user interface
							VRMapView mapView = VRMapView.getVRMapView();
							if (mapView == null) {
								// With no map view, the title is "ViewRanger" and no height is
								// shown.
								return new Pair<>("ViewRanger", null);
							}

							String coord = null;
							String height = null;

							VRIntegerPoint mapPos = mapView.getPositionToShowInTitlebar();
							String cursorComment = mapView.getCursorComment();
							if (mapPos != null) {
								// A cursor comment replaces the formatted coordinates, but the
								// height is still computed for the same position.
								if (cursorComment == null) {
									coord = VRUnits.writeCoordinatesToString(mapPos.x, mapPos.y, VRMapDocument.getDocument().getUnitType(), true);
								} else {
									coord = cursorComment;
								}


								double altitude = VRHeightMapController.getHeightMapController()
										.calculateHeight(mapPos.x, mapPos.y);
								// -32000 marks an unknown height
								if (altitude != -32000.0) {
									height = VRUnits.writeHeightToString(altitude, VRMapDocument.getDocument().getLengthType(), true);
								}
							}
							// Without a position, the title falls back to the online layer name or
							// the document's country name.
							if (coord == null) {
								if (mapView.isUsingOnlineMapLayer()) {
									coord = mapView.getOnlineMapLayerName();
								} else {
									short country = VRMapDocument.getDocument().getCountry();
									coord = VRCoordConvertor.getConvertor().getNameOfCountry(country);
								}
							}
							// Guarantees a non-null title when those fallbacks also return null.
							if (coord == null) {
								coord = "ViewRanger";
							}

							return new Pair<>(coord, height);
						}
					})
					.observeOn(AndroidSchedulers.mainThread());
			// Runs on the main thread after observeOn, so it can set the text views directly.
			mShowTitleTexts = new Action1<Pair<String, String>>() {
						@Override
						public void call(Pair<String, String> text) {
							mCoordinates.setText(text.first == null ? "" : text.first);
							if (text.second == null) {
								mHeight.setText("");
							} else {
								// The height is shown in parentheses after the coordinates, for
								// example "X" becomes "(X)"; a null height clears it.
								mHeight.setText("("+text.second+")");
							}
						}
					};


		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
			// A new subscription on each attach; the detach hook unsubscribes and clears it so
			// repeated attach cycles do not stack subscriptions.
			mTitleSubscription = mTitleTexts.subscribe(mShowTitleTexts);
		}

		@Override
		protected void onDetachedFromWindow() {
			if (mTitleSubscription != null) {
				mTitleSubscription.unsubscribe();
				mTitleSubscription = null;
			}
			super.onDetachedFromWindow();
		}

	}

}
