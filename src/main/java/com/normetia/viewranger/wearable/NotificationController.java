/*
 * Keeps one wearable notification card (id 42) in step with the navigation and track-recording
 * state of the shared notification model, and turns the card's buttons into recording commands
 * sent to the paired phone. Model and compass changes arrive through the Observer callback, which
 * checks pending commands and then calls update(). update() decides whether the card should show,
 * honours a user dismissal until the state changes, and rebuilds the card through
 * getNotification(). The record, pause and stop buttons fire token-checked broadcasts back into
 * this object, which stamps the send time, messages the phone and schedules a check 3500 ms later
 * that shows a failure confirmation if the state never changed.
 */
package com.normetia.viewranger.wearable;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.wearable.activity.ConfirmationActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.wearable.map.MapActivity;
import com.normetia.viewranger.wearable.model.VRModelKeeper;
import com.normetia.viewranger.wearable.model.VRNotificationModel;
import com.normetia.viewranger.wearable.utils.FirstCardNaviArrow;
import com.normetia.viewranger.wearable.utils.VRMath;
import com.normetia.viewranger.wearable.utils.WearableUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import java.security.SecureRandom;
import java.util.Observable;
import java.util.Observer;

/**
 * One instance owns the posted card, both broadcast receivers, the command token and its own
 * GoogleApiClient.
 */
class NotificationController implements Observer {

	/**
	 * The five action codes double as the "command" extra and as the PendingIntent request code,
	 * so each button gets its own pending intent; the command receiver handles only 5, 3 and 2,
	 * while 1 and 4 open activities directly.
	 */
	static int RECORD_ACTION = 5;
	static int DETAILS_ACTION = 1;
	static int PAUSE_ACTION = 2;
	static int STOP_ACTION = 3;
	static int MAP_ACTION = 4;
	
	/**
	 * True while this controller believes card 42 is posted; cleared when update() hides the card
	 * or when the delete intent reports a user dismissal.
	 */
	boolean isShowing = false;
	long mUpdateReceivedTime = 0;

	/**
	 * Bound by init() during the constructor's first update(), so the handler and observer
	 * callbacks find it set unless getInstance() gave null.
	 */
	VRNotificationModel mNotificationModel = null;

	/**
	 * Guards init() so the model observer is added only once.
	 */
	boolean initialized = false;
	/**
	 * When false the card drops to a title-only form and the compass sensors are switched off.
	 */
	boolean mScreenIsOn = true;

	GoogleApiClient mGoogleApiClient = null;

	/**
	 * Created on the first update() that shows the card while navigating with the screen on; this
	 * controller observes it, so compass changes redraw the arrow.
	 */
	FirstCardNaviArrow mFirstCardNaviArrow = null;

	/**
	 * Set by openByVoice() to force the card up even when the model reports nothing to show (6).
	 */
	private boolean mOpenedByVoice = false;
	private boolean mUserDismissed = false;	
	/**
	 * Status id at the moment of dismissal (1 recording, 2 navigating, 3 both, 0 neither); the
	 * card stays hidden while getCurrentStatusId() still returns this value.
	 */
	private int mUserDismissedStatusId = 0;

	/**
	 * Random per instance and put on every command intent; the command receiver ignores any
	 * "commandSender" broadcast whose token extra does not match.
	 */
	private final String mCommandToken = Long.toHexString(new SecureRandom().nextLong());
	
	/**
	 * Runs on the main looper; message 1 is the delayed command-failure check.
	 */
	Handler handler = null;
	/**
	 * Decoded once and reused as the wearable background on every rebuild.
	 */
	Bitmap mBackgroundImage = null;

	// if it is different from -1 then it contains the time the command was sent
	long mSentStartTrackRecorder = -1;
	long mSentStopTrackRecorder = -1;
	long mSentPauseTrackRecorder = -1;

	/**
	 * If the user clicks on the "x" on the notification, we set isShowing
	 * to false and remember the nav/recording state it was dismissed in.
	 * While that state stays the same the notification is not shown again.
	 * We track this with mUserDismissed.
	 * When the state of nav/recording changes we show it again.
	 */
	private final BroadcastReceiver mNotificationDismissedBroadcastReceiver = new BroadcastReceiver() {	

		@Override
		public void onReceive(Context context, Intent intent) {
			// Clearing voice-open stops the next update() from forcing the card straight back.
			isShowing = false;
			mOpenedByVoice = false;
			mUserDismissed = true;
			// Example: a dismissal while only recording stores 1; the card reappears once
			// navigation also starts and the id becomes 3.
			mUserDismissedStatusId = getCurrentStatusId();
			// getNotification() registers this receiver again on each rebuild, so it removes
			// itself after each dismissal.
			VRApplication.getApp().unregisterReceiver(this);
		}
	};

	Notification.Builder mNotificationBuilder = null;
	Notification.WearableExtender mNotificationWearableExtender = null;

	/**
	 * Order matters: the command receiver and handler exist before the first update(), whose
	 * init() binds the model; the screen state is read last and triggers one more update().
	 */
	public NotificationController(){
		VRApplication.getApp().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Intents without the matching token, or with no command (-1), fall through
				// without effect.
				if (intent != null && mCommandToken.equals(intent.getStringExtra("token"))) {
					int command = intent.getIntExtra("command", -1);
					if (command != -1) {
						if (command == RECORD_ACTION) {
							startTrackRecorder();
						} else if (command == STOP_ACTION) {
							stopTrackRecorder();
						} else if (command == PAUSE_ACTION) {
							pauseTrackRecorder();
						}
					}
				}
			}
		}, new IntentFilter("commandSender"));

		handler = new Handler(VRApplication.getApp().getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Each start, stop or pause send queues one such message 3500 ms ahead, so the
				// check runs after the 3000 ms window; a timestamp already reset to -1 by a
				// confirmation in the Observer callback is skipped.
				if (msg.what == 1) {
					boolean failed = false;
					long now = System.currentTimeMillis();
					// Start has failed if recording never began; stop and pause have failed if
					// recording is still on. Example: stop sent at t, check at t+3500, 3500 > 3000
					// and still recording, so failed.
					if (mSentStartTrackRecorder != -1 && now - mSentStartTrackRecorder > 3000 && !mNotificationModel.isTrackRecording()) {
						failed = true;
					}
					if (mSentStopTrackRecorder != -1 && now - mSentStopTrackRecorder > 3000 && mNotificationModel.isTrackRecording()) {
						failed = true;
					}
					if (mSentPauseTrackRecorder != -1 && now - mSentPauseTrackRecorder > 3000 && mNotificationModel.isTrackRecording()) {
						failed = true;
					}
					// All three pending timestamps are cleared together, so every button loses its
					// in-progress label on the refresh below.
					if (failed) {
						mSentStartTrackRecorder = -1;
						mSentStopTrackRecorder = -1;
						mSentPauseTrackRecorder = -1;
						Intent failIntent = new Intent(VRApplication.getAppContext(), ConfirmationActivity.class);
						failIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						failIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.FAILURE_ANIMATION);
						failIntent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, VRApplication.getAppContext().getString(R.string.n_fail));
						VRApplication.getAppContext().startActivity(failIntent);
						update();
					}
				}
			}
		};

		// This client is connected again in init() and handed to WearableUtils for every outgoing
		// command.
		mGoogleApiClient = new GoogleApiClient.Builder(VRApplication.getAppContext()).addApi(Wearable.API).build();

		mGoogleApiClient.connect();
		// The card outlives the watch screens, so its own client hands each changed data item to
		// the models, as VRAbstractWearableActivity does while a screen is started.
		Wearable.DataApi.addListener(mGoogleApiClient, new DataApi.DataListener() {
			@Override
			public void onDataChanged(DataEventBuffer dataEventBuffer) {
				for (DataEvent event : dataEventBuffer) {
					if (event.getType() == DataEvent.TYPE_CHANGED) {
						VRModelKeeper.updateSyncedModelDataMap(DataMap.fromByteArray(event.getDataItem().getData()));
					}
				}
			}
		});
		// Runs init() and posts the first card before the screen state is read, using the default
		// of screen on.
		update();
		
		// initial screen state
		PowerManager powermanager = (PowerManager)VRApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
		// setScreenIsOn() stores the interactive state and refreshes the card again.
		setScreenIsOn(powermanager.isInteractive());
	}

	/**
	 * Maps a heading to one of 36 arrow drawables by integer division, e.g. 137 gives index 13 and
	 * arrow_130; the heading must be below 360 to stay inside the array.
	 */
	private int getArrowResource(int degree) {
		int index = degree / 10;
		int resources[] = new int[] {
				R.drawable.arrow_0, R.drawable.arrow_10, R.drawable.arrow_20, R.drawable.arrow_30, R.drawable.arrow_40, R.drawable.arrow_50, R.drawable.arrow_60, R.drawable.arrow_70, R.drawable.arrow_80, R.drawable.arrow_90,
				R.drawable.arrow_100, R.drawable.arrow_110, R.drawable.arrow_120, R.drawable.arrow_130, R.drawable.arrow_140, R.drawable.arrow_150, R.drawable.arrow_160, R.drawable.arrow_170, R.drawable.arrow_180, R.drawable.arrow_190,
				R.drawable.arrow_200, R.drawable.arrow_210, R.drawable.arrow_220, R.drawable.arrow_230, R.drawable.arrow_240, R.drawable.arrow_250, R.drawable.arrow_260, R.drawable.arrow_270, R.drawable.arrow_280, R.drawable.arrow_290,
				R.drawable.arrow_300, R.drawable.arrow_310, R.drawable.arrow_320, R.drawable.arrow_330, R.drawable.arrow_340, R.drawable.arrow_350
		};
		return resources[index];
	}

	/**
	 * Same 10-degree mapping as getArrowResource, from the red set used when compass accuracy is
	 * neither high nor medium.
	 */
	private int getArrowResourceRed(int degree) {
		int index = degree / 10;
		int resources[] = new int[] {
				R.drawable.arrow_0_red, R.drawable.arrow_10_red, R.drawable.arrow_20_red, R.drawable.arrow_30_red, R.drawable.arrow_40_red, R.drawable.arrow_50_red, R.drawable.arrow_60_red, R.drawable.arrow_70_red, R.drawable.arrow_80_red, R.drawable.arrow_90_red,
				R.drawable.arrow_100_red, R.drawable.arrow_110_red, R.drawable.arrow_120_red, R.drawable.arrow_130_red, R.drawable.arrow_140_red, R.drawable.arrow_150_red, R.drawable.arrow_160_red, R.drawable.arrow_170_red, R.drawable.arrow_180_red, R.drawable.arrow_190_red,
				R.drawable.arrow_200_red, R.drawable.arrow_210_red, R.drawable.arrow_220_red, R.drawable.arrow_230_red, R.drawable.arrow_240_red, R.drawable.arrow_250_red, R.drawable.arrow_260_red, R.drawable.arrow_270_red, R.drawable.arrow_280_red, R.drawable.arrow_290_red,
				R.drawable.arrow_300_red, R.drawable.arrow_310_red, R.drawable.arrow_320_red, R.drawable.arrow_330_red, R.drawable.arrow_340_red, R.drawable.arrow_350_red
		};
		return resources[index];
	}

	/**
	 * Same 10-degree mapping, from the yellow set used for medium compass accuracy.
	 */
	private int getArrowResourceYellow(int degree) {
		int index = degree / 10;
		int resources[] = new int[] {
				R.drawable.arrow_0_yellow, R.drawable.arrow_10_yellow, R.drawable.arrow_20_yellow, R.drawable.arrow_30_yellow, R.drawable.arrow_40_yellow, R.drawable.arrow_50_yellow, R.drawable.arrow_60_yellow, R.drawable.arrow_70_yellow, R.drawable.arrow_80_yellow, R.drawable.arrow_90_yellow,
				R.drawable.arrow_100_yellow, R.drawable.arrow_110_yellow, R.drawable.arrow_120_yellow, R.drawable.arrow_130_yellow, R.drawable.arrow_140_yellow, R.drawable.arrow_150_yellow, R.drawable.arrow_160_yellow, R.drawable.arrow_170_yellow, R.drawable.arrow_180_yellow, R.drawable.arrow_190_yellow,
				R.drawable.arrow_200_yellow, R.drawable.arrow_210_yellow, R.drawable.arrow_220_yellow, R.drawable.arrow_230_yellow, R.drawable.arrow_240_yellow, R.drawable.arrow_250_yellow, R.drawable.arrow_260_yellow, R.drawable.arrow_270_yellow, R.drawable.arrow_280_yellow, R.drawable.arrow_290_yellow,
				R.drawable.arrow_300_yellow, R.drawable.arrow_310_yellow, R.drawable.arrow_320_yellow, R.drawable.arrow_330_yellow, R.drawable.arrow_340_yellow, R.drawable.arrow_350_yellow
		};
		return resources[index];
	}

	/**
	 * Reuses a single builder and extender across calls and rewrites their fields to match the
	 * model and screen state; update() builds and posts the result under the same builder lock.
	 */
	private Notification.Builder getNotification() {

		if (mNotificationBuilder == null) {
		    mNotificationBuilder = new Notification.Builder(VRApplication.getAppContext());
		}
		if (mNotificationWearableExtender == null) {
			mNotificationWearableExtender = new Notification.WearableExtender();
        }

		// update() also locks the builder while calling build(), so a rewrite and a build cannot
		// interleave on this shared instance.
		synchronized (mNotificationBuilder) {
			mNotificationBuilder.setOngoing(false);
			mNotificationBuilder.setSmallIcon(R.drawable.vricon);
			mNotificationWearableExtender.setHintHideIcon(true);
			
			/*
			 * this is a neat trick: we create a pending intent that we'll pass
			 * with setDeleteIntent(). This means whenever the user presses on
			 * the notification's "x", a PendingIntent will fire into our
			 * onReceive() method inside mNotificationDismissedBroadcastReceiver.
			 * Then we can notice exactly when the user dismisses the notification.
			 */
	        Intent delidIntent = new Intent("notification_deleted");  
	        // Request code 0 with flags 0 returns any existing pending intent for this same delete
	        // action rather than creating another.
	        PendingIntent delPendingIntent = PendingIntent.getBroadcast(VRApplication.getAppContext(), 0, delidIntent, 0);
	        // Registered on every rebuild; the receiver unregisters itself once the delete intent
	        // fires.
	        VRApplication.getApp().registerReceiver(mNotificationDismissedBroadcastReceiver, new IntentFilter("notification_deleted"));
			mNotificationBuilder.setDeleteIntent(delPendingIntent);

			if (mBackgroundImage == null) {
				mBackgroundImage = BitmapFactory.decodeResource(VRApplication.getAppContext().getResources(), R.drawable.bg_notification);
			}

			mNotificationWearableExtender.setBackground(mBackgroundImage);

			// With the screen off the card shows only the app title; each branch below resets the
			// title only when the screen is on, so this title stays.
			if (!mScreenIsOn) {
				mNotificationBuilder.setContentTitle(VRApplication.getAppContext().getString(R.string.n_vr));
				mNotificationWearableExtender.setContentIcon(0);
			}

			// The extender is reused, so old buttons must be cleared first or they would pile up
			// on each rebuild.
			mNotificationWearableExtender.clearActions();

			// 3: navigating and recording, 1: navigating, 2: recording
			if (mNotificationModel.whatToShow() == 3 ||
					mNotificationModel.whatToShow() == 1) {

				// Navigation cards: details first, then pause and stop when also recording (3),
				// otherwise a record button (1).
				addAction(DETAILS_ACTION);

				if (mNotificationModel.whatToShow() == 3) {
					addAction(PAUSE_ACTION);
					addAction(STOP_ACTION);
				} else {
					addAction(RECORD_ACTION);
				}

				if (mScreenIsOn) {
					// With no compass reading yet the card shows no content icon.
					if (addNavigationContentIcon() == false) mNotificationWearableExtender.setContentIcon(0);
					mNotificationBuilder.setContentTitle(null);
					// Two-line body: dark-grey title at 1.2x, a run of spaces at 0.8x padding the
					// first line, a line break, then grey distance text whose last character, the
					// » sign, is enlarged, bold and green.
					SpannableStringBuilder contentText = new SpannableStringBuilder();
					Spannable title = new SpannableString(VRApplication.getAppContext().getString(R.string.n_waypoint));
					title.setSpan(new ForegroundColorSpan(0xff414141), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					title.setSpan(new RelativeSizeSpan(1.2f), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					contentText.append(title);
					Spannable spaces = new SpannableString("                  ");
					spaces.setSpan(new RelativeSizeSpan(0.8f), 0, spaces.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					contentText.append(spaces);
					contentText.append(System.getProperty("line.separator"));
					// Example: if the model gives 1.2 and km this reads "1.2 km   »", and the
					// last-character spans below cover only the ».
					Spannable distance = new SpannableString(mNotificationModel.getNavigationWaypointDistance() + " " + mNotificationModel.getNavigationDistancesUnit() + "   \u00BB");
					distance.setSpan(new ForegroundColorSpan(0xffa3a3a3), 0, distance.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					distance.setSpan(new StyleSpan(Typeface.BOLD), distance.length() - 1, distance.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					distance.setSpan(new RelativeSizeSpan(1.4f), distance.length() - 1, distance.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					distance.setSpan(new ForegroundColorSpan(0xff2da400), distance.length() - 1, distance.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					contentText.append(distance);
					mNotificationBuilder.setContentText(contentText);
				} else {
					mNotificationBuilder.setContentText(null);
				}
			} else if (mNotificationModel.whatToShow() == 2) {

				// Recording-only card: details, pause and stop.
				addAction(DETAILS_ACTION);
				addAction(PAUSE_ACTION);
				addAction(STOP_ACTION);

				if (mScreenIsOn) {
					// Stopwatch icon with left gravity marks the recording card.
					mNotificationWearableExtender.setContentIcon(R.drawable.firstpage_stopwatch);
					mNotificationBuilder.setContentTitle(null);
					mNotificationWearableExtender.setGravity(Gravity.LEFT);
					SpannableStringBuilder contentText = new SpannableStringBuilder();
					Spannable title = new SpannableString(VRApplication.getAppContext().getString(R.string.n_track));
					title.setSpan(new ForegroundColorSpan(0xff414141), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					title.setSpan(new RelativeSizeSpan(1.2f), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					contentText.append(title);
					Spannable spaces = new SpannableString("                         ");
					spaces.setSpan(new RelativeSizeSpan(0.8f), 0, spaces.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					contentText.append(spaces);
					contentText.append(System.getProperty("line.separator"));
					Spannable distance;
					// Without a GPS fix the second line is the waiting text, and the
					// last-character spans below then style that text's final character.
					if (!mNotificationModel.hasGPS()) {
						distance = new SpannableString(VRApplication.getAppContext().getString(R.string.n_waiting_gps));
					} else {
						distance = new SpannableString(mNotificationModel.getTrackDistance() + " " + mNotificationModel.getTrackDistanceUnit() + "   \u00BB");
					}
					distance.setSpan(new ForegroundColorSpan(0xffa3a3a3), 0, distance.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					distance.setSpan(new ForegroundColorSpan(0xffa3a3a3), 0, distance.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					distance.setSpan(new RelativeSizeSpan(1.4f), distance.length() - 1, distance.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					distance.setSpan(new ForegroundColorSpan(0xff2da400), distance.length() - 1, distance.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					contentText.append(distance);
					mNotificationBuilder.setContentText(contentText);
				} else {
					mNotificationBuilder.setContentText(null);
					mNotificationWearableExtender.setContentIcon(0);
				}
			} else {
				// Idle or voice-opened card: only a record button, plus a swipe icon and an
				// explore prompt when the screen is on.
				addAction(RECORD_ACTION);
				if (mScreenIsOn) {
					mNotificationWearableExtender.setContentIcon(R.drawable.firstpage_swipe);
					mNotificationBuilder.setContentTitle(null);
					SpannableStringBuilder contentText = new SpannableStringBuilder();
					Spannable title = new SpannableString(VRApplication.getAppContext().getString(R.string.n_vr));
					title.setSpan(new ForegroundColorSpan(0xff414141), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					title.setSpan(new RelativeSizeSpan(1.2f), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					contentText.append(title);
					Spannable spaces = new SpannableString("                ");
					spaces.setSpan(new RelativeSizeSpan(0.8f), 0, spaces.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					contentText.append(spaces);
					contentText.append(System.getProperty("line.separator"));
					Spannable distance = new SpannableString(VRApplication.getAppContext().getString(R.string.n_explore_more));
					distance.setSpan(new ForegroundColorSpan(0xffa3a3a3), 0, distance.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					contentText.append(distance);
					mNotificationBuilder.setContentText(contentText);
				} else {
					mNotificationBuilder.setContentText(null);
				}
			}
			// Repeated notify() calls for id 42 then refresh the card without alerting the user
			// again.
			mNotificationBuilder.setOnlyAlertOnce(true);
			// Applies background, icon and actions from the extender; it must come after every
			// extender change above.
			mNotificationBuilder.extend(mNotificationWearableExtender);
		}
		return mNotificationBuilder;
	}

	/**
	 * Central refresh: decides visibility from the model, voice-open and dismissal state, switches
	 * compass sensors on or off and posts or cancels card 42. Every state change in this class
	 * ends by calling it.
	 */
	public void update() {
		init();

		NotificationManager mNotificationManager = (NotificationManager) VRApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationModel != null) {
			// 6: nothing to show
			boolean shouldBeShowing = 
					mOpenedByVoice | 
					(mNotificationModel.whatToShow() != 6);
			
			if (shouldBeShowing == false && isShowing) {
				/*
				 * We just closed it from the inside of the app 
				 * (i.e user-interaction / recording was finished).
				 * This resets all the user exited flags, in this case
				 * we do not care if the user dismissed it.
				 */
				mOpenedByVoice = false;
				mUserDismissed = false;
			}
			
			// A user dismissal keeps the card hidden while the status id equals the dismissed one
			// or is 0. Example: a dismissal while navigating stores 2; the card stays hidden while
			// the id is 2 and shows once recording alone gives 1. Reaching 0 here also clears the
			// stored id.
			if (shouldBeShowing && isShowing == false && mUserDismissed) {
				int currenStatusId = getCurrentStatusId();
				if (currenStatusId == 0 || mUserDismissedStatusId == currenStatusId) {
					shouldBeShowing = false;
					if (currenStatusId == 0) {
						mUserDismissedStatusId = 0;
					}
				}
			}
			
			// Hiding cancels id 42 and stops the compass listeners, so they do not run without a
			// visible card.
			if (isShowing && !shouldBeShowing) {
				isShowing = false;
				mNotificationManager.cancel(42);
				if (mFirstCardNaviArrow != null) {
					mFirstCardNaviArrow.registerOrDeregisterSensorListeners(false);
				}
			} else if (shouldBeShowing) {
				// The live arrow needs compass data only while navigating with the screen on.
				if (mNotificationModel.isNavigating() && mScreenIsOn) {
					if (mFirstCardNaviArrow == null) {
						mFirstCardNaviArrow = new FirstCardNaviArrow();
						mFirstCardNaviArrow.addObserver(this);
					}
					mFirstCardNaviArrow.registerOrDeregisterSensorListeners(true);
				} else {
					if (mFirstCardNaviArrow != null) {
						mFirstCardNaviArrow.registerOrDeregisterSensorListeners(false);
					}
				}
				Notification.Builder builder = getNotification();
				isShowing = true;
				// Building and posting under the builder lock keeps the posted card from mixing
				// two getNotification() passes.
				synchronized (builder) {
					Notification note = builder.build();
					mNotificationManager.notify(42, note);
				}
			}
		}
	}

	/*
	 * Called when the notification model or the compass of mFirstCardNaviArrow
	 * changes. Confirms sent recording commands and refreshes the notification.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Unset timestamps are -1, so now - (-1) is far above 3000 and none of the checks below
		// match for them.
		long now = System.currentTimeMillis();
		boolean failed = false;
		// Confirmed start: clearing the timestamp keeps the delayed check from reporting failure,
		// and the details screen opens.
		if (now - mSentStartTrackRecorder < 3000 && mNotificationModel.isTrackRecording()) {
			// we had sent to the android phone a command to start recording, however within
			// less than 3 seconds we already got an update that we are recording
			mSentStartTrackRecorder = -1;
			Intent detailsIntent = new Intent(VRApplication.getAppContext(), DetailsActivity.class);
			detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			VRApplication.getAppContext().startActivity(detailsIntent);
		} else if (now - mSentPauseTrackRecorder < 3000 && !mNotificationModel.isTrackRecording()) {
			// we have sent to the android phone a command to pause the recording, however within
			// less than 3 seconds we already got an update that we are not recording
			failed = true;
		} else if (now - mSentStopTrackRecorder < 3000 && !mNotificationModel.isTrackRecording()) {
			// we have sent to the android phone a command to stop the recording, however within
			// less than 3 seconds we already got an update that we stopped recording
			failed = true;
		}
		
		// Pause or stop was seen within the window: both pending stamps are cleared, which also
		// silences the delayed check, and the success confirmation shows.
		if (failed) {
			mSentStopTrackRecorder = -1;
			mSentPauseTrackRecorder = -1;
			Intent successIntent = new Intent(VRApplication.getAppContext(), ConfirmationActivity.class);
			successIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			successIntent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.SUCCESS_ANIMATION);
			successIntent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, VRApplication.getAppContext().getString(R.string.n_succeeded));
			VRApplication.getAppContext().startActivity(successIntent);
		}
		
		// Always refreshes, which is how compass and model changes reach the card.
		update();
	}

	public void setConnected(boolean connected) {
	}

	/**
	 * Switches between the full and title-only card and toggles compass sensors through update().
	 */
	public void setScreenIsOn(boolean screenIsOn) {
		mScreenIsOn = screenIsOn;
		update();
	}
	
	/**
	 * Forces the card up even with nothing to show and overrides an earlier dismissal.
	 */
	public void openByVoice() {
		mOpenedByVoice = true;
		mUserDismissed = false;
		update();
	}

	/**
	 * The timestamp is set before update() so the record button already reads as starting; the
	 * phone is messaged last, and handler message 1 checks the outcome 3500 ms later.
	 */
	public void startTrackRecorder() {
		String path = "/start_track_recording";
		mSentStartTrackRecorder = System.currentTimeMillis();
		if (handler != null) {
			handler.sendEmptyMessageDelayed(1, 3500);
		}
		update();
		// The path alone names the command; the payload is null.
		WearableUtils.sendMessageToEveryone(mGoogleApiClient, path, null);
	}

	/**
	 * Same sequence as startTrackRecorder(), with the stop path and stop timestamp.
	 */
	public void stopTrackRecorder() {
		String path = "/stop_track_recording";
		mSentStopTrackRecorder = System.currentTimeMillis();
		if (handler != null) {
			handler.sendEmptyMessageDelayed(1, 3500);
		}
		update();
		WearableUtils.sendMessageToEveryone(mGoogleApiClient, path, null);
	}

	/**
	 * Same sequence with the pause path; the failure check expects recording to be off, as for
	 * stop.
	 */
	public void pauseTrackRecorder() {
		String path = "/pause_track_recording";
		mSentPauseTrackRecorder = System.currentTimeMillis();
		if (handler != null) {
			handler.sendEmptyMessageDelayed(1, 3500);
		}
		update();
		WearableUtils.sendMessageToEveryone(mGoogleApiClient, path, null);
	}

	/**
	 * Recording adds 1 and navigating adds 2, giving 0 neither, 1 recording, 2 navigating, 3 both;
	 * used to store and compare dismissal state.
	 */
	private int getCurrentStatusId() {
		int currentStatusId = 0;

		if (mNotificationModel.isTrackRecording()) {
			currentStatusId++;
		}

		if (mNotificationModel.isNavigating()) {
			currentStatusId += 2;
		}
		
		return currentStatusId;
	}

	/**
	 * One-time binding of the model with this controller as its observer; later calls do nothing.
	 */
	private void init() {

		if (!initialized) {
			initialized = true;

			if (mNotificationModel == null) {
				mNotificationModel = VRNotificationModel.getInstance();
				mNotificationModel.addObserver(this);
			}
			// Connects the client again after the constructor's connect().
			mGoogleApiClient.connect();
		}
	}

	/**
	 * Sets a compass arrow as content icon and returns true once a compass reading exists; returns
	 * false, leaving the icon untouched, when there is no arrow helper or its compass is -1.
	 */
	private boolean addNavigationContentIcon() {

		boolean ret = false;

		if (mFirstCardNaviArrow != null && mFirstCardNaviArrow.getCompass() != -1) {
			// Arrow angle is the navigation bearing plus the compass value, cut to whole degrees;
			// the loops then keep it within 0..360 whatever cap_to_0_to_360 returns. Example: 200
			// + 175 = 375 falls to 15 by a 360 step, giving index 1, arrow_10.
			double target_angle = (int)(mNotificationModel.getNavigationBearing() + mFirstCardNaviArrow.getCompass());
			target_angle = VRMath.cap_to_0_to_360(target_angle);
			while (target_angle < 0) {
				target_angle += 360;
			}
			while (target_angle > 360) {
				target_angle -= 360;
			}

			int icon_id = R.drawable.ic_navigation;

			if (target_angle >= 0) {
				// Colour follows sensor accuracy: high gives the plain arrow, medium yellow,
				// anything else red.
				if (mFirstCardNaviArrow.getAccuracy() == SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
					icon_id = getArrowResource((int)target_angle);
				else if (mFirstCardNaviArrow.getAccuracy() == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
					icon_id = getArrowResourceYellow((int)target_angle);
				else
					icon_id = getArrowResourceRed((int)target_angle);
			}

			mNotificationWearableExtender.setContentIcon(icon_id);
			ret = true;
		}
		return ret;
	}

	/**
	 * Builds one wearable button for the given code and adds it to the extender; an unknown code
	 * adds nothing.
	 */
	private void addAction(int action_type) {
		if (mNotificationWearableExtender != null) {
			Notification.Action action = null;
			long now = System.currentTimeMillis();
			if (action_type == RECORD_ACTION) {
				Intent recordIntent = new Intent("commandSender");
				// Limiting the broadcast to this app's package and adding the instance token lets
				// the constructor's receiver accept it.
				recordIntent.setPackage(VRApplication.getAppContext().getPackageName());
				recordIntent.putExtra("command", RECORD_ACTION);
				recordIntent.putExtra("token", mCommandToken);
				// FLAG_UPDATE_CURRENT with a per-action request code keeps one pending intent per
				// button and refreshes its extras, including the token.
				PendingIntent recordPendingIntent = PendingIntent.getBroadcast(VRApplication.getAppContext(), RECORD_ACTION, recordIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// The label shows the in-progress text for 3000 ms after the command was sent,
				// then reverts on the next rebuild.
				CharSequence actionText = now - mSentStartTrackRecorder < 3000 ? 
						VRApplication.getAppContext().getString(R.string.n_starting_recording) :
						VRApplication.getAppContext().getString(R.string.n_start_recording);
				action = new Notification.Action(R.drawable.ic_record, actionText, recordPendingIntent);
			} else if (action_type == DETAILS_ACTION) {
				Intent intent = new Intent(VRApplication.getAppContext(), DetailsActivity.class);
				// Details opens its activity directly instead of going through the command
				// receiver.
				PendingIntent pendingIntent = PendingIntent.getActivity(VRApplication.getApp(), DETAILS_ACTION, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				action = new Notification.Action(R.drawable.ic_details, VRApplication.getAppContext().getString(R.string.n_details), pendingIntent);
			} else if (action_type == PAUSE_ACTION) {
				Intent intent = new Intent("commandSender");
				intent.setPackage(VRApplication.getAppContext().getPackageName());
				intent.putExtra("command", PAUSE_ACTION);
				intent.putExtra("token", mCommandToken);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(VRApplication.getAppContext(), PAUSE_ACTION, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				CharSequence actionText = now - mSentPauseTrackRecorder < 3000 ? 
						VRApplication.getAppContext().getString(R.string.n_pausing_recording) :
						VRApplication.getAppContext().getString(R.string.n_pause_recording);
				action = new Notification.Action(R.drawable.ic_pause, actionText, pendingIntent);
			} else if (action_type == STOP_ACTION) {
				Intent intent = new Intent("commandSender");
				intent.setPackage(VRApplication.getAppContext().getPackageName());
				intent.putExtra("command", STOP_ACTION);
				intent.putExtra("token", mCommandToken);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(VRApplication.getAppContext(), STOP_ACTION, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				CharSequence actionText = now - mSentStopTrackRecorder < 3000 ? 
						VRApplication.getAppContext().getString(R.string.n_stopping_recording) :
						VRApplication.getAppContext().getString(R.string.n_stop_recording);
				action = new Notification.Action(R.drawable.ic_stop, actionText, pendingIntent);
			} else if (action_type == MAP_ACTION) {
				Intent intent = new Intent(VRApplication.getAppContext(), MapActivity.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(VRApplication.getAppContext(), MAP_ACTION, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				action = new Notification.Action(R.drawable.ic_map, VRApplication.getAppContext().getString(R.string.n_show_map), pendingIntent);
			}

			if (action != null) {
				mNotificationWearableExtender.addAction(action);
			}
		}
	}
}
