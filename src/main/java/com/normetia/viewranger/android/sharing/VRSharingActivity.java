/*
 * Shares a track, a route, a beacon or a combination of these as plain text through the system
 * chooser. The parcelled arguments are read in onCreate, and a background task loads what they
 * name. A single track or route then goes through objectEnsurePublic, while a TripData goes
 * through tripLoadedData and myTripEnsureAllPublic. Private items are offered for publishing and
 * uploaded, and onSyncTaskComplete resumes the flow, using mSyncingTrip to match each upload
 * result back to its trip. Share text is built through callbacks, and shareTextAndFinish opens the
 * chooser and closes the activity.
 */
package com.normetia.viewranger.android.sharing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRFragmentActivity;
import com.normetia.viewranger.android.VRSyncTask;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.utils.SyncUtils;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

@Deprecated
public class VRSharingActivity extends VRFragmentActivity {
	/**
	 * Replaced by the parcelled arguments in onCreate before the load task reads it.
	 */
	private VRSharingArgs mArgs = new VRSharingArgs(1);
	/**
	 * Trip whose uploads are pending; it is set when the user agrees to publish, and
	 * onSyncTaskComplete reads it for share type 4.
	 */
	private TripData mSyncingTrip = null;

	/**
	 * Opens the sharing screen for what the arguments name.
	 */
	public static void startIntent(Context context, VRSharingArgs args) {
		Intent intent = new Intent(context, VRSharingActivity.class);
		// The key must match the one onCreate checks, or the activity finishes straight away.
		intent.putExtra("com.normetia.viewranger.android.intents.extra_arguments", args);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle ex = getIntent().getExtras();
		// Without the arguments extra there is nothing to share, so the activity closes.
		if (ex != null && ex.containsKey("com.normetia.viewranger.android.intents.extra_arguments")) {
			mArgs = (VRSharingArgs) ex.getParcelable("com.normetia.viewranger.android.intents.extra_arguments");
			// Loading blocks on storage and stats, so it runs off the UI thread; the string
			// parameter is not read.
			new LoadStuffTask().execute("");
		} else {
			finish();
		}
	}

	private void tripLoadedData(final TripData trip) {
		//We have loaded all the trip data from POI, Track and Beacons
		//We need to verify that these are all public and if needed make a user selection
		//then show a list of available platforms and then share the text messages
		final CheckBox chbTrack;
		final CheckBox chbRoute;
		final CheckBox chbBeacon;

		final VRTrack track = trip.track;
		// For example, a track and a beacon with no route give 2.
		int nCount = (track == null ? 0 : 1) + (trip.route == null ? 0 : 1) + (trip.beacon ? 1 : 0);

		if (nCount == 0) {
			showMessage(getString(R.string.share_nothing_to_share), false, true);
		} else {
			// The dialog is skipped only when the single item is a route, a beacon or the
			// recording track; a lone past track still asks.
			boolean alwaysAskWhatToShare = nCount > 1 || (track != null && !track.isRecordingTrackFlag());
			boolean trackIsToShort = false;
			if (track != null) {
				double distanceInMeters = track.getStats().getDistanceBlocking(true, null);
				// Either limit alone makes the track too short, so a 150 m track lasting 15000 ms
				// is rejected.
				trackIsToShort = distanceInMeters < 100 || (track.getStats().getDurationBlocking(null) < 20 * 1000);
				if (trackIsToShort) {
					alwaysAskWhatToShare = true;
				}
			}

			if (!alwaysAskWhatToShare) {
				myTripEnsureAllPublic(trip);
			} else {
				LayoutInflater inflater = LayoutInflater.from(this);
				View v = inflater.inflate(R.layout.vr_layout_share_dialog, null);
				// A checkbox may be missing from the layout, so each one is null-checked before
				// use.
				chbTrack = (CheckBox) v.findViewById(R.id.vr_share_dialog_chb_track);
				chbRoute = (CheckBox) v.findViewById(R.id.vr_share_dialog_chb_route);
				chbBeacon = (CheckBox) v.findViewById(R.id.vr_share_dialog_chb_beacon);

				if (chbTrack != null) {
					if (trip.track == null) {
						chbTrack.setVisibility(View.GONE);
					} else {
						StringBuilder s = new StringBuilder();
						// A past track's name is preceded by a line break, but a recording track's
						// name is not.
						if (trip.track.isRecordingTrackFlag()) {
							s.append(trip.track.getName());
						} else {
							s.append("\n");
							s.append(trip.track.getName());
						}
						// The label is replaced and the box is unchecked and disabled, so the
						// positive button drops the track.
						if (trackIsToShort) {
							String sss = getResources().getString(R.string.share_track_too_short);
							s = new StringBuilder();
							s.append(sss);
							chbTrack.setEnabled(false);
							chbTrack.setChecked(false);
						}
						chbTrack.setText(s.toString());
					}
				}

				if (chbRoute != null) {
					if (trip.route == null) {
						chbRoute.setVisibility(View.GONE);
					} else {
						chbRoute.setText(trip.route.getName());
					}
				}

				if (chbBeacon != null && !trip.beacon) {
					chbBeacon.setVisibility(View.GONE);
				}

				AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
				builder.setTitle(R.string.share_select);
				builder.setView(v);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.popupTitle_share, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Unchecked items are cleared from the trip before the publicity check, so
						// only checked ones are shared.
						if (chbTrack != null && !chbTrack.isChecked()) trip.track = null;
						if (chbRoute != null && !chbRoute.isChecked()) trip.route = null;
						if (chbRoute != null && !chbBeacon.isChecked()) trip.beacon = false;
						myTripEnsureAllPublic(trip);
						try {
							dialog.dismiss();
						} catch (Exception exc) {
						}
					}
				});

				builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dlg, int i) {
						try {
							dlg.dismiss();
						} catch (Exception e) {
						}
						// Cancelling closes the activity without sharing anything.
						finish();

					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dlg) {
						try {
							dlg.dismiss();
						} catch (Exception e) {
						}
						finish();
					}
				});
				builder.show();

			}
		}
	}

	/*
	* Called for the my trip option (track, beacon and route).
	* */
	private void myTripEnsureAllPublic(final TripData trip) {
		// A private track or route is flagged to be made public and marked as syncing, and that
		// flag then decides whether to ask the user.
		VRTrack t = trip.track;
		if (t != null) {
			if (!t.isPublic()) {
				t.setFlagMakePublic(true);
				trip.syncingTrack = true;
			}
		}
		if (trip.route != null && !trip.route.isPublic()) {
			trip.syncingRoute = true;
			trip.route.setFlagMakePublic(true);
		}

		// Sharing goes ahead at once only when neither item needs an upload.
		if (trip.syncingRoute || trip.syncingTrack) {
			AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
			builder.setTitle(R.string.popupTitle_share);
			builder.setMessage(R.string.share_make_public);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stored before the uploads start so that onSyncTaskComplete can find the trip
					// when each one finishes.
					mSyncingTrip = trip;
					if (trip.syncingTrack) {
						SyncUtils.upload(VRSharingActivity.this, trip.track);
					}
					if (trip.syncingRoute) {
						SyncUtils.upload(VRSharingActivity.this, trip.route);
					}
				}
			});

			builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dlg, int i) {
					try {
						dlg.dismiss();
					} catch (Exception e) {
					}
					// Declining to publish closes the activity without sharing.
					finish();

				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dlg) {
					try {
						dlg.dismiss();
					} catch (Exception e) {
					}
					finish();

				}
			});
			builder.show();

		} else {
			finishSharingMyTrip(trip);
		}
	}

	/**
	 * A null result closes the activity, and a private route is refused with a message, so only
	 * private tracks reach the make-public dialog.
	 */
	private void objectEnsurePublic(final VRBaseObject loadedObj) {
		if (loadedObj == null) {
			finish();
			return;
		} else {
			if (loadedObj instanceof VRRoute) {
				if (!loadedObj.isPublic()) {
					showMessage(getString(R.string.error_share_private_route), false, true);
					return;
				}
			}
		}

		// The dialog is not shown on an activity that is already finishing.
		if (!loadedObj.isPublic() && !(isFinishing())) {
			AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
			builder.setTitle(R.string.popupTitle_share);
			builder.setMessage(R.string.share_make_public);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					loadedObj.setFlagMakePublic(true);
					// The sync result comes back through onSyncTaskComplete, which goes on with
					// sharing the single object.
					new VRSyncTask(VRSharingActivity.this, 1) {
						@Override
						protected void onSyncTaskComplete(VRBaseObject loadedObject, String errorMessage) {
							VRSharingActivity.this.onSyncTaskComplete(loadedObject, errorMessage);
						}
					}.execute(loadedObj);
				}
			});

			builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dlg, int i) {
					try {
						dlg.dismiss();
					} catch (Exception e) {
					}
					finish();

				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dlg) {
					try {
						dlg.dismiss();
					} catch (Exception e) {
					}
					finish();

				}
			});
			builder.show();

		} else {
			finishSharingOneObject(loadedObj);
		}
	}

	/**
	 * An error message is shown, and the activity exits once the snackbar is dismissed.
	 */
	protected void onSyncTaskComplete(VRBaseObject loadedObject, String errorMessage) {
		if (errorMessage != null) {
			showMessage(errorMessage, false, true);
			return;
		}

		// For share types 1 and 2, the synced object must now be public, or an error is shown
		// instead.
		if (mArgs.shareType == 2
				|| mArgs.shareType == 1) {
			if (!loadedObject.isPublic()) {
				showMessage(getString(R.string.error_publicise_route_track), false, true);
				return;
			}
			finishSharingOneObject(loadedObject);
		} else if (mArgs.shareType == 4) {
			TripData trip = mSyncingTrip;
			if (trip == null) {
				finish();
			} else {
				if (trip.syncingRoute && loadedObject instanceof VRRoute) {
					trip.route = (VRRoute) loadedObject;
					mSyncingTrip.syncingRoute = false;
				}
				if (trip.syncingTrack && loadedObject instanceof VRTrack) {
					trip.track = (VRTrack) loadedObject;
					trip.syncingTrack = false;
				}

				if (!trip.syncingTrack && !trip.syncingRoute) {
					finishSharingMyTrip(trip);
				}
			}
		}
	}

	private void finishSharingOneObject(VRBaseObject obj) {
		if (obj == null) {
			finish();
		} else {
			if (obj instanceof VRRoute) {
				VRSharingMessage.getTextForRoute(this, (VRRoute) obj, new VRSharingMessage.TextCallback() {
					@Override
					public void onTextReadyInTheBackground(String textMessage) {
						shareTextAndFinish(textMessage);
					}
				});
			} else if (obj instanceof VRTrack) {
				VRSharingMessage.getTextForPastTrack(this, (VRTrack) obj, new VRSharingMessage.TextCallback() {
					@Override
					public void onTextReadyInTheBackground(String textMessage) {
						shareTextAndFinish(textMessage);
					}
				});
			}
		}
	}

	/**
	 * Publicity is checked again after syncing, and any item that is still private stops the share
	 * with an error.
	 */
	private void finishSharingMyTrip(TripData trip) {
		boolean wentWrong = false;
		if (trip.track != null) {
			if (!trip.track.isPublic()) {
				wentWrong = true;
			}
		}
		if (trip.route != null) {
			if (!trip.route.isPublic()) {
				wentWrong = true;
			}
		}
		if (wentWrong) {
			showMessage(getString(R.string.error_publicise_route_track), false, true);
		} else {
			// The route is not passed to the text builder; the track may be null here.
			VRSharingMessage.getTextForRecordingTrackOrBeacon(this, trip.track, trip.beacon, new VRSharingMessage.TextCallback() {
				@Override
				public void onTextReadyInTheBackground(String textMessage) {
					shareTextAndFinish(textMessage);
				}
			});
		}
	}

	/**
	 * Null text skips the chooser, but the activity still finishes.
	 */
	private void shareTextAndFinish(String textMessage) {
		if (textMessage != null) {
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			final String subject = this.getString(R.string.share_message_subject);
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, textMessage);
			// The chooser lets the user pick the app that receives the subject and text.
			startActivity(Intent.createChooser(sharingIntent, getString(R.string.popupTitle_share)));
		}
		finish();
	}

	/**
	 * Null or empty text returns without a snackbar, so exitAfterShown has no effect in that case.
	 */
	public void showMessage(String strMessage, boolean showInToast, final boolean exitAfterShown) {
		try {
			if (strMessage == null || !(strMessage.length() != 0)) return;
			SnackBarCompat.Builder builder = new SnackBarCompat.Builder(this);
			builder.withMessage(strMessage);
			final Snackbar snackBar = builder.make();
			// The activity finishes on dismissal, not on show, so the message stays visible first.
			snackBar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
				@Override
				public void onDismissed(Snackbar transientBottomBar, int event) {
					super.onDismissed(transientBottomBar, event);
					if (exitAfterShown) {
						finish();
					}
				}
			});
			snackBar.show();
		} catch (Exception e) {
			//We don't want to crash in this case
			VRDebug.logException(e);
		}
	}

	/**
	 * Items gathered for one share, plus flags for uploads still in flight.
	 */
	private class TripData {
		@Deprecated
		VRTrack track = null;
		VRRoute route = null;
		boolean beacon = false;

		/*The user may try to share a track and a route at the same time
		* so here we need to keep track what we are synching
		* */
		boolean syncingTrack = false;
		boolean syncingRoute = false;
	}

	/*
	* Loads the ViewRanger related content to be shared in the background
	* and hands it over for making it public and sharing.
	* */
	private class LoadStuffTask extends AsyncTask<String, Void, Object> {

		/**
		 * Returns a single VRTrack or VRRoute, a TripData, or null, and onPostExecute dispatches
		 * on that type.
		 */
		@Override
		protected Object doInBackground(String[] params) {
			int shareType = mArgs.shareType;

			switch (shareType) {
				case 2:
					// A nonzero id loads a stored track; zero falls back to the recording track.
					if (mArgs.trackId != 0) {
						return TrackStorage.getInstance().loadTrackBlocking(mArgs.trackId);
					} else {
						//Recording track
						VRRecordTrackController temp = VRRecordTrackControllerKeeper.getInstance(VRSharingActivity.this);
						if (temp != null) {
							TripData trip = new TripData();
							trip.track = temp.getRecordTrack();
							if (trip.track != null) {
								double distanceInMeters = trip.track.getStats().getDistanceBlocking(true, null);
								if (distanceInMeters < 100 || (trip.track.getStats().getDurationBlocking(null) < 20 * 1000)) {
									// A too-short recording track is dropped, but the trip is
									// still returned, so the user sees the nothing-to-share
									// message.
									trip.track = null;
								}
								return trip;
							}
						}
					}
					return null;

				case 1:
					// Loads the route named by routePoiId.
					return VRObjectPersistenceController.getObjectPersistenceController().
							loadRoute(mArgs.routePoiId);

				case 3:
					TripData trip = new TripData();
					// The trip holds only the beacon flag.
					trip.beacon = true;
					return trip;

				case 4:
					trip = new TripData();

					/*Prepare recording track*/
					VRRecordTrackController temp = VRRecordTrackControllerKeeper.getInstance(VRSharingActivity.this);
					if (temp != null) {
						trip.track = temp.getRecordTrack();
					}
					// The most recent stored track is tried only when the controller exists but
					// has no recording track.
					if (temp != null && trip.track == null) {
						/*Fall back to the most recent track*/
						trip.track = TrackStorage.getInstance().loadMostRecentTrack();
						if (trip.track != null) {
							double distanceInMeters = trip.track.getStats().getDistanceBlocking(true, null);
							if (distanceInMeters < 100 || (trip.track.getStats().getDurationBlocking(null) < 20 * 1000)) {
								trip.track = null;
							}
						}
					}

					/*Prepare route*/
					VRBaseObject obj = NavigatorController.getInstance().getCurrentNaviObject();
					if (obj != null && obj instanceof VRRoute) {
						trip.route = (VRRoute) obj;
						// Computes the route length while the task is still off the UI thread.
						trip.route.getStats().getLengthBlocking();
					}
					trip.route = null;

					//Prepare beacon
					trip.beacon = BuddyManager.getInstance().isPeriodicReportingPosition();

					// A past track with no beacon is returned on its own, so it takes the
					// single-object path.
					if (!trip.beacon && trip.track != null && !trip.track.isRecordingTrackFlag()) {
						//Share the past track on its own
						return trip.track;
					} else {
						return trip;
					}

				default:
					break;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// A null result means nothing could be loaded, so the activity closes.
			if (result == null) {
				finish();
			} else {
				if (result instanceof VRTrack || result instanceof VRRoute) {
					objectEnsurePublic((VRBaseObject) result);
				} else if (result instanceof TripData) {
					tripLoadedData((TripData) result);
				}
			}
		}

	}
}
