/*
 * Bridges the phone app to a connected wearable through the Google Play services Wearable API. On
 * API level 18 and above the constructor builds and connects a client and registers for data and
 * message events. Once a connected node is found in onConnected, or onPeerConnected fires,
 * initialize creates a tile sender and five key-value models, each wrapped in a ModelSender that
 * writes the model's data map as a data item when it changes. Most senders push only while the
 * watch has sent "/watch_is_alive" within the last 2 seconds, and incoming watch messages trigger
 * resends. NotificationModel derives its fields from the navigation, track and GPS models, so it
 * is built after them.
 */
package com.normetia.viewranger.android;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.location.VRGPSHolder;
import com.normetia.viewranger.location.VRGPSPositionListener;
import com.normetia.viewranger.location.VRGPSStatusListener;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.model.VRKeyValueModel;
import com.normetia.viewranger.model.VRModel;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRecordTrackListener;
import com.normetia.viewranger.overlay.VRRecordTrackListenerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.utils.MiscUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class VRGoogleApiClient implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener,
		MessageApi.MessageListener {
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Guards initialize so its body runs at most once, although both the node-list callback in
	 * onConnected and onPeerConnected call it.
	 */
	boolean initialized = false;
	private TilesSender mTilesSender;
	/**
	 * Holds every sender created by initialize; sendModels and the "/watch_is_alive" handler both
	 * iterate it while holding its own lock.
	 */
	private List<ModelSender> mModelSenders = new ArrayList<ModelSender>();

	private NaviArrowModel mNaviArrowModel;
	private ModelSender mNaviArrowSender;
	private GPSModel mGPSModel;
	private ModelSender mGPSSender;
	private TrackModel mTrackModel;
	private ModelSender mTrackSender;
	private GPSStateModel mGPSStateModel;
	private ModelSender mGPSStateSender;
	private NotificationModel mNotificationModel;
	private ModelSender mNotificationSender;

	public VRGoogleApiClient() {
		// Below API level 18 no client is built, so mGoogleApiClient stays null and the models
		// stay null unless initialize runs by some other route.
		if (Build.VERSION.SDK_INT >= 18) {
			mGoogleApiClient = new GoogleApiClient.Builder(
					VRApplication.getAppContext()).addApi(Wearable.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();

			// connect returns before the connection exists; onConnected follows later and decides
			// whether to initialize.
			mGoogleApiClient.connect();
			Wearable.DataApi.addListener(mGoogleApiClient, this);
			Wearable.MessageApi.addListener(mGoogleApiClient, this);
		}
	}

	/**
	 * Does nothing until initialize has created the notification model; otherwise it rebuilds that
	 * model's fields from the navigation, track and GPS models.
	 */
	public void sendNotificationState() {
		if (mNotificationModel != null) {
			mNotificationModel.update();
		}
	}

	/**
	 * The tile is dropped without error when initialize has not run yet.
	 */
	public void sendBitmap(Bitmap bitmap, String tileName) {
		if (mTilesSender != null) {
			mTilesSender.sendBitmap(bitmap, tileName);
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// / 初始化
	// /////////////////////////////////////////////////////////////////////////////////////////////
	private void initialize() {
		if (!initialized) {
			initialized = true;
			
			// Models are built in dependency order: NotificationModel reads the navigation, track
			// and GPS models, so those must exist first.
			mTilesSender = new TilesSender(mGoogleApiClient);

			mNaviArrowModel = new NaviArrowModel();
			// Passing true makes this sender wait for recent "/watch_is_alive" messages; the same
			// holds for the GPS, track and GPS-state senders below.
			mNaviArrowSender = new ModelSender(mGoogleApiClient,
					mNaviArrowModel, true);
			mModelSenders.add(mNaviArrowSender);

			mGPSModel = new GPSModel(mGoogleApiClient);
			mGPSSender = new ModelSender(mGoogleApiClient, mGPSModel, true);
			mModelSenders.add(mGPSSender);

			mTrackModel = new TrackModel();
			mTrackSender = new ModelSender(mGoogleApiClient, mTrackModel, true);
			mModelSenders.add(mTrackSender);

			mGPSStateModel = new GPSStateModel();
			mGPSStateSender = new ModelSender(mGoogleApiClient, mGPSStateModel,
					true);
			mModelSenders.add(mGPSStateSender);

			mNotificationModel = new NotificationModel(mNaviArrowModel,
					mTrackModel, mGPSModel);
			// Passing false lets notification changes be pushed without a recent alive signal,
			// though send still requires a connected client.
			mNotificationSender = new ModelSender(mGoogleApiClient,
					mNotificationModel, false);
			mModelSenders.add(mNotificationSender);

			// 应用运行次数少于两次时（新用户），强制多次发送通知模型。
			if (VRMapDocument.getDocument().getTimesAppRun() < 2) {
				// The handler is bound to the main looper, so each delayed forceSend runs on the
				// UI thread.
				Handler handler = new Handler(VRApplication.getAppContext()
						.getMainLooper()) {
					public void handleMessage(Message message) {
						mNotificationModel.forceSend();
					}
				};
				// 每隔10秒重复发送，从第20秒到第150秒。
				for (int i = 2; i <= 15; i++) {
					// Queues 14 messages in total, one for each value of i from 2 to 15, with a
					// delay of i * 10000 ms.
					handler.sendEmptyMessageDelayed(
							1,
							i
									* 10000);
				}
			}
		}
	}

	/**
	 * Calls send directly and skips the liveness check, so every model is pushed even to a watch
	 * that has not reported alive; used for "/send_everything" and on peer connection.
	 */
	private void sendModels() {
		synchronized (mModelSenders) {
			for (ModelSender sender : mModelSenders) {
				sender.send();
			}
		}
	}

	// 观察模型，并在模型变化时把数据发送到手表。
	private static class ModelSender implements Observer {
		/**
		 * Each sender observes one model and shares the outer client; the two flags and the
		 * timestamp track whether the watch is listening.
		 */
		GoogleApiClient mGoogleApiClient;
		VRKeyValueModel mModel;
		/**
		 * -1 means the watch has never reported, so the 2000 ms check in sendIfAlive fails and a
		 * liveness-gated sender starts out paused.
		 */
		long mReceiverAliveTimestamp = -1;
		boolean mStoppedSendingBecauseReceiverDead = false;
		boolean mOnlySendIfReceiverAlive = true;

		public ModelSender(GoogleApiClient googleApiClient,
				VRKeyValueModel model, boolean onlySendIfReceiverAlive) {
			mGoogleApiClient = googleApiClient;
			mModel = model;
			mOnlySendIfReceiverAlive = onlySendIfReceiverAlive;
			// Registers for change notifications with this timing config; each notification
			// arrives through update(Observable, Object).
			model.addObserver(this,
					new VRModel.ModelNotificationConfig(
							100L, 900L));
			// For a gated sender this usually only marks it paused, because no alive timestamp has
			// been recorded yet.
			sendIfAlive();
		}

		@Override
		public void update(Observable observable, Object data) {
			sendIfAlive();
		}

		/**
		 * Records when the watch last reported; if sending had been paused, it resends at once so
		 * the watch gets the values it missed.
		 */
		public void receiverIsAlive() {
			mReceiverAliveTimestamp = System.currentTimeMillis();
			if (mStoppedSendingBecauseReceiverDead) {
				sendIfAlive();
			}
		}

		private void sendIfAlive() {
			long now = System.currentTimeMillis();
			// Example: alive at t=1000, change at t=2500 gives 1500 ms and sends; a change at
			// t=3500 gives 2500 ms and pauses. Ungated senders always reach send.
			if (now
					- mReceiverAliveTimestamp > 2000L
					&& mOnlySendIfReceiverAlive) {
				// 接收方超过2秒未报告存活，暂停发送。
				mStoppedSendingBecauseReceiverDead = true;
			} else {
				send();
			}
		}

		private void send() {
			// A disconnected client also sets the paused flag, so the next receiverIsAlive retries
			// the send.
			if (!mGoogleApiClient.isConnected()) {
				mStoppedSendingBecauseReceiverDead = true;
				return;
			} else {
				mStoppedSendingBecauseReceiverDead = false;
			}

			// Takes a snapshot of the model's current data map as one data item; the putDataItem
			// result is not checked.
			PutDataRequest request = mModel.getDataMapRequest().asPutDataRequest();
			Wearable.DataApi.putDataItem(mGoogleApiClient,
					request);
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// / 模型 - GPS信号，GPS状态，导航箭头，轨迹记录，通知
	// /////////////////////////////////////////////////////////////////////////////////////////////
	public class GPSModel extends VRKeyValueModel implements
			VRGPSPositionListener, VRGPSStatusListener, VRRecordTrackListener {
		GoogleApiClient mGoogleApiClient;
		private DecimalFormat singleDecimalFormat = new DecimalFormat("0.0");

		/**
		 * Registers for GPS position, GPS status and track-recording events, and each one ends in
		 * update.
		 */
		public GPSModel(GoogleApiClient googleApiClient) {
			super("gpsModel");
			mGoogleApiClient = googleApiClient;
			VRApplication.getGps().addGPSPositionListener(this);
			VRApplication.getGps().addGPSStatusListener(this);
			VRRecordTrackListenerKeeper.getInstance().addTrackRecordingListener(this);
			// When the base class later calls onDataOutdated(true), update rebuilds the fields
			// from the latest fix.
			setOutdatedTimer(25000L);
		}

		@Override
		public void onDataOutdated(boolean nowOutdated) {
			if (nowOutdated) {
				update();
			}
		}

		@Override
		public void onGpsPositionUpdate(VRGPSPosition position) {
			// A null position is ignored; update reads getLastGPSPosition rather than this
			// argument.
			if (position != null) {
				update();
			}
		}

		private void update() {
			VRGPSPosition pos = VRApplication.getGps().getLastGPSPosition();
			if (pos != null) {
				// Both the fix's own flag and an age under 20000 ms are needed; a fix 20000 ms old
				// counts as invalid.
				putBoolean("valid", pos.isValid() && pos.getTimeSinceReading() < 20000);
				int lengthType = VRMapDocument.getDocument().getLengthType();
				putString(
						"altitude",
						VRUnits.writeHeightToString(
								VRGPSHolder.getGPSAltitude(pos), lengthType,
								false));
				putString(
						"altitude_unit",
						VRUnits.writeHeightUnitToString(
								VRGPSHolder.getGPSAltitude(pos), lengthType));
				// Heading is formatted with one decimal and a degree sign, e.g. 87.26 becomes
				// "87.3°"; without course data it is "-".
				if (pos.courseDataValid()) {
					putString(
							"heading",
							singleDecimalFormat.format(pos.heading())
									+ "\u00b0");
				} else {
					putString("heading", "-");
				}
				// The document's country selects the grid used for the easting and northing
				// written to "coord".
				short country = VRMapDocument.getDocument().getCountry();
				putString("coord", VRUnits.writeCoordinatesToString(
						pos.easting(country), pos.northing(country),
						VRMapDocument.getDocument().getUnitType(), true));
				putString(
						"speed",
						VRUnits.writeSpeedMetresPerSecondToString(
								pos.speedInMps(), lengthType, false));
				putString("speed_unit",
						VRUnits.getSpeedUnitAbbreviation(lengthType));
				putInt("counter",
						(int) System.currentTimeMillis()
								/ 10000);
			} else {
				// With no fix, only "valid" is overwritten; the other keys keep their previous
				// values.
				putBoolean("valid", false);
			}
		}

		@Override
		public void onGPSConnected() {
			update();
		}

		@Override
		public void onGPSDisconnected() {
			update();
		}

		public void onRecordTrackStarted(VRTrack track) { update(); }
		public void onRecordTrackUpdated(VRTrack track) { update(); }
		public void onRecordTrackStopped(VRTrack track) { update(); }
		public void onRecordTrackReset(VRTrack track) { update(); }
	}

	private static class TrackModel extends VRKeyValueModel implements VRRecordTrackListener {
		public TrackModel() {
			super("track");
			VRRecordTrackListenerKeeper.getInstance().addTrackRecordingListener(this);
			update();
		}

		/**
		 * Nothing changes when there is no controller. When not recording, only the flag is
		 * cleared, and the earlier distance, height and duration strings stay in the map.
		 */
		private void update() {
			int lengthType = VRMapDocument.getDocument().getLengthType();
			VRRecordTrackController recordTrackController = VRRecordTrackControllerKeeper.getInstance();
			if (recordTrackController != null) {
				if (recordTrackController.isRecording()) {
					putBoolean("recording_track", true);
					VRTrack track = recordTrackController.getRecordTrack();
					if (track != null) {
						// Returns the converted value and a unit type; the second element is cast
						// back to int for formatting.
						double[] distanceAndType = VRUnits.convertMetersToValueAndTypeForLength(
								track.getCurrentDistance(), lengthType);
						putString("distance", VRUnits.writeDistanceToStringInternal(
								distanceAndType[0], (int) distanceAndType[1], false, false));
						putString("distance_unit", VRUnits.getLengthUnitAbbreviation(
								(int) distanceAndType[1]));
						putString("height_gain", VRUnits.writeHeightToString(
								track.getHeightGain(), lengthType, false));
						// Height gain and height loss share one unit key, derived from the height
						// type for the current length setting.
						putString("height_gain_loss_unit", VRUnits.getLengthUnitAbbreviation(
								VRUnits.getTypeForHeight(lengthType)));
						putString("height_loss", VRUnits.writeHeightToString(
								track.getHeightLoss(), lengthType, false));
						putString("duration", "" + VRUnits.writeHoursMinutesSecondsFromMillis(
								track.getDuration()));
					}
				} else {
					putBoolean("recording_track", false);
				}
			}
		}

		public void onRecordTrackStarted(VRTrack track) { update(); }
		public void onRecordTrackUpdated(VRTrack track) { update(); }
		public void onRecordTrackStopped(VRTrack track) { update(); }
		public void onRecordTrackReset(VRTrack track) { update(); }
	}

	private static class GPSStateModel extends VRKeyValueModel implements
			VRGPSPositionListener, VRGPSStatusListener, VRRecordTrackListener {
		public GPSStateModel() {
			super("gps_state");
			VRApplication.getGps().addGPSStatusListener(this);
			VRApplication.getGps().addGPSPositionListener(this);
			VRRecordTrackListenerKeeper.getInstance().addTrackRecordingListener(this);
			update();
		}

		public void update() {
			VRGPSPosition mLastPosition = VRApplication.getGps().getLastGPSPosition();
			VRRecordTrackController recordTrackController = VRRecordTrackControllerKeeper.getInstance();
			// While a track is recording, the model reports connected whatever the GPS status is.
			if (recordTrackController != null && recordTrackController.isRecording()) {
				putBoolean("is_connected", true);
			} else {
				putBoolean("is_connected", VRApplication.getGps().isGPSConnected());
			}

			// Here a fix up to and including 20000 ms old still counts as valid.
			if (mLastPosition != null && mLastPosition.isValid()
					&& mLastPosition.getTimeSinceReading() <= 20000) {
				putBoolean("valid", true);
			} else {
				putBoolean("valid", false);
			}
		}

		@Override
		public void onGPSConnected() {
			update();
		}

		@Override
		public void onGPSDisconnected() {
			update();
		}

		@Override
		public void onGpsPositionUpdate(VRGPSPosition position) {
			update();
		}

		public void onRecordTrackStarted(VRTrack track) { update(); }
		public void onRecordTrackUpdated(VRTrack track) { update(); }
		public void onRecordTrackStopped(VRTrack track) { update(); }
		public void onRecordTrackReset(VRTrack track) { update(); }
	}

	private static class NaviArrowModel extends VRKeyValueModel implements
			VRNavigator.RecalculateListener {
		/**
		 * Registers with the navigator and fills the map at once, so the first send already
		 * carries navigation values.
		 */
		public NaviArrowModel() {
			super("naviarrow");
			putString("nothing", "zero");
			VRNavigator.getInstance().addRecalculateListener(this);
			navigationStateRecalculated();
		}

		public void alarmTriggered(int targetPOID) {}

		@Override
		public void navigationStateRecalculated() {
			putBoolean("isNavigating", VRNavigator.getInstance().isNavigating());
			putDouble("heading", VRNavigator.getInstance().getAngleArrow());
			putInt("lengthType", VRMapDocument.getDocument().getLengthType());

			// The larger of the next-point and end distances picks one unit for both "wpDistance"
			// and "endDistance". For example, with 400 m and 12000 m, both are written in the unit
			// suited to 12000 m.
			double maximumDistance = Math.max(
					VRNavigator.getInstance().getDistanceToNextPointVisible(),
					VRNavigator.getInstance().getDistanceToEnd());
			int distancesType = VRUnits.getTypeForLength(
					maximumDistance,
					VRMapDocument.getDocument().getLengthType());
			// This unit depends only on the next-point distance and feeds the "_solo" keys, which
			// NotificationModel reads.
			int distancesType2 = VRUnits
					.getTypeForLength(
							VRNavigator
									.getInstance()
									.getDistanceToNextPointVisible(),
							VRMapDocument.getDocument().getLengthType());

			double[] distanceAndType = VRUnits.convertMetersTo(VRNavigator
					.getInstance().getDistanceToNextPointVisible(),
					distancesType);
			putString("wpDistance",
					VRUnits.writeDistanceToStringInternal(distanceAndType[0],
							(int) distanceAndType[1], false, false));
			putString("distances_unit", VRUnits
					.getLengthUnitAbbreviation((int) distanceAndType[1]));

			distanceAndType = VRUnits.convertMetersTo(VRNavigator.getInstance()
					.getDistanceToNextPointVisible(), distancesType2);
			putString("wpDistance_solo",
					VRUnits.writeDistanceToStringInternal(distanceAndType[0],
							(int) distanceAndType[1], false, false));
			putString("distances_unit_solo", VRUnits
					.getLengthUnitAbbreviation((int) distanceAndType[1]));

			distanceAndType = VRUnits.convertMetersTo(VRNavigator.getInstance()
					.getDistanceToEnd(), distancesType);
			putString(
					"endDistance",
					VRUnits.writeDistanceToStringInternal(distanceAndType[0],
							(int) distanceAndType[1], false, false));

			putDouble("bearing", VRNavigator.getInstance().getBearing());
			putBoolean("useCompass", true);
		}
	}

	private static class TilesSender {
		GoogleApiClient mGoogleApiClient;

		public TilesSender(GoogleApiClient googleApiClient) {
			mGoogleApiClient = googleApiClient;
		}

		/**
		 * Converts the bitmap to bytes and sends them with the tile name as the message path.
		 */
		public void sendBitmap(Bitmap bitmap, final String tileName) {
			final byte[] bytes = MiscUtils.bitmapToByteArray(bitmap);
			sendByteArray(bytes, tileName);
		}

		/**
		 * Looks up connected nodes asynchronously; when the callback fires, every node present
		 * gets the same bytes, and if there are none nothing is sent. Send results are not
		 * checked.
		 */
		public void sendByteArray(final byte[] bytes, final String tileName) {
			Wearable.NodeApi.getConnectedNodes(mGoogleApiClient)
					.setResultCallback(
							new ResultCallback<NodeApi.GetConnectedNodesResult>() {
								@Override
								public void onResult(
										NodeApi.GetConnectedNodesResult nodes) {
									for (Node node : nodes.getNodes()) {
										Wearable.MessageApi.sendMessage(
												mGoogleApiClient, node.getId(),
												tileName, bytes);
									}
								}
							});
		}
	}

	private static class NotificationModel extends VRKeyValueModel implements
			Observer {
		/**
		 * Set by watchRequestsData when the watch sends "/watch_is_alive_notification"; -1 means
		 * it never has.
		 */
		long mWatchAliveTimestamp = -1;
		long mLastFullUpdateTimestamp = -1;
		boolean mSentWithoutDetails = false;
		double mLastBearing = -1;
		NaviArrowModel mNaviArrowModel;
		TrackModel mTrackModel;
		GPSModel mGPSModel;

		public NotificationModel(NaviArrowModel naviArrowModel,
				TrackModel trackModel, GPSModel gpsModel) {
			super("notification");
			mNaviArrowModel = naviArrowModel;
			mTrackModel = trackModel;
			mGPSModel = gpsModel;

			// Observes the three source models, so any change in them recomputes this model
			// through update(Observable, Object).
			naviArrowModel.addObserver(this);
			trackModel.addObserver(this);
			gpsModel.addObserver(this);

			update();
		}

		/**
		 * A map view instance alone is enough to show the notification, which then carries
		 * "nothing" rather than "hide".
		 */
		private boolean shouldNotificationVisible() {
			return VRNavigator.getInstance().isNavigating()
					|| VRMapDocument.getDocument().getRecordingTrack()
					|| VRMapView.sInstance != null;
		}

		public void watchRequestsData() {
			mWatchAliveTimestamp = System.currentTimeMillis();
			// Rebuilds only when the last update left out details, so the watch now gets them.
			if (mSentWithoutDetails) {
				update();
			}
		}

		/**
		 * Recomputes, then signals a change on "what_to_show" directly; the timed messages from
		 * initialize use this to resend for new users.
		 */
		public void forceSend() {
			update();
			dataChanged("what_to_show");
		}

		private void update() {
			long now = System.currentTimeMillis();
			boolean includeDetails = false; // 手表未报告存活时，发送时不带导航 /
											// 追踪细节。
			if (now
					- mWatchAliveTimestamp < 4000L
					|| now
							- mLastFullUpdateTimestamp > 60000L) {
				// Details are included when the watch reported within 4000 ms or the last full
				// update is over 60000 ms old. Both timestamps start at -1, so the first update
				// always includes details; with the watch alive at t=10000, an update at 13000
				// includes details and one at 15000 does not, unless 60 s have passed.
				includeDetails = true;
			}
			boolean isNavigating = mNaviArrowModel.getBoolean("isNavigating",
					false);
			boolean isRecordingTrack = mTrackModel.getBoolean(
					"recording_track", false);
			// Navigation combined with recording comes first, then navigation alone, then track
			// alone; "hide" is used only when nothing at all keeps the notification visible.
			if (isNavigating && isRecordingTrack) {
				putString("what_to_show", "navigation+track");
			} else if (isNavigating) {
				putString("what_to_show", "navigation");
			} else if (isRecordingTrack) {
				putString("what_to_show", "track");
			} else if (shouldNotificationVisible()) {
				putString("what_to_show", "nothing");
			} else {
				putString("what_to_show", "hide");
			}
			if (isNavigating) {
				double thisBearing = mNaviArrowModel.getDouble("bearing");
				if (includeDetails || mLastBearing == -1
						|| Math.abs(thisBearing - mLastBearing) > 10) {
					putDouble("navi_bearing", thisBearing);
					mLastBearing = thisBearing;
				}
				putDouble("navi_bearing", mNaviArrowModel.getDouble("bearing"));
				if (includeDetails) {
					putString("navi_wpDistance",
							mNaviArrowModel.getString("wpDistance_solo"));
					putString("navi_distances_unit",
							mNaviArrowModel.getString("distances_unit_solo"));
				}
			}
			// Without details, only "gps_valid" is refreshed while recording, so the track strings
			// keep their last sent values.
			if (isRecordingTrack) {
				if (includeDetails) {
					putString("track_distance",
							mTrackModel.getString("distance"));
					putString("track_distance_unit",
							mTrackModel.getString("distance_unit"));
					putString("track_duration",
							mTrackModel.getString("duration"));
				}
				putBoolean("gps_valid", mGPSModel.getBoolean("valid"));
			}
			putBoolean("isNavigating", isNavigating);
			putBoolean("recording_track", isRecordingTrack);
			// Recording whether details were left out lets the next "/watch_is_alive_notification"
			// trigger a full rebuild.
			if (includeDetails) {
				mLastFullUpdateTimestamp = now;
				mSentWithoutDetails = false;
			} else {
				mSentWithoutDetails = true;
			}
		}

		@Override
		public void update(Observable observable, Object data) {
			update();
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// ///
	// GoogleApiClient.ConnectionCallbacks / GoogleApiClient.OnConnectionFailedListener /
	// MessageApi.MessageListener / DataApi.DataListener
	// /////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onConnected(Bundle arg0) {
		// 只有在确认已连接到可穿戴设备时才初始化。
		Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
				new ResultCallback<NodeApi.GetConnectedNodesResult>() {
					@Override
					public void onResult(
							NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
						// A null or empty node list leaves everything uninitialized.
						if (getConnectedNodesResult != null
								&& getConnectedNodesResult.getNodes() != null
								&& getConnectedNodesResult.getNodes().size() > 0) {
							initialize();
						}
					}
				});
	}

	@Override
	public void onConnectionSuspended(int arg0) {
	}

	@Override
	public void onDataChanged(DataEventBuffer arg0) {
	}

	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		// Each watch request is identified by its message path alone; the payload is not read, and
		// unknown paths are ignored.
		String path = messageEvent.getPath();

		if (path.equals("/send_everything")) {
			sendModels();
		} else if (path.equals("/start_gps")) {
			// "/start_gps" only refreshes the GPS-state model; it is ignored before initialize
			// runs.
			if (mGPSStateModel != null) {
				mGPSStateModel.update();
			}
		} else if (path
				.equals("/watch_is_alive")) {
			// Every sender, including the ungated notification sender, records the alive time and
			// resumes if it was paused.
			synchronized (mModelSenders) {
				for (ModelSender sender : mModelSenders) {
					sender.receiverIsAlive();
				}
			}
		} else if (path
				.equals("/watch_is_alive_notification")) {
			if (mNotificationModel != null) {
				mNotificationModel.watchRequestsData();
			}
		}
	}

	/**
	 * Initializes without checking the node list, then pushes every model at once, bypassing
	 * liveness.
	 */
	public void onPeerConnected(Node node) {
		initialize();
		sendModels();
	}

	public void onPeerDisconnected(Node node) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}

	public void onTerminate() {
	}

}
