/*
 * Adds buddy beacons taken from a shared link, polls the network for buddy positions and then
 * moves the map or opens the map screen. Imports run one at a time: a runnable takes the first
 * queued buddy and hands itself to handleBuddyImport as the finished callback, so each finished
 * import starts the next one. A buddy with a known pin is checked and added on a worker thread;
 * otherwise a dialog asks for the name and pin. Each added buddy is then selected and polled
 * through VRPollForBuddyTask, whose result leads to an error dialog, watching, navigating or
 * showing bounds on the main map.
 */
package com.normetia.viewranger.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRActivityResultClasses;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.settings.VRUsernameFilter;
import com.normetia.viewranger.android.sharing.VRLinkParser;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.map.VRMapCursorMode;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;

import java.util.ArrayList;

/**
 * This class boxes away logic for handling buddies.
 * Uses VR Buddy Beacon functionality to allow adding buddies, moving map to buddy, etc.
 */
public class BuddyBeaconUtils{

	/**
	 * Used for dialogs, toasts and the UI-thread hop after the background pin check; getMapView
	 * finds a map only when this is a MainActivity.
	 */
	Activity mActivity;
	
	public BuddyBeaconUtils(Activity ac){
		mActivity = ac;
	}
	
	/**
	 * Handle list of buddies to import
	 * @param buddys
	 */
	public void importBuddyBeacons(ArrayList<VRLinkParser.BuddyBeaconToAdd> buddys){
		
		// Entries are removed from this same list as they are imported, so the caller's list is
		// emptied as far as the chain gets.
		if (buddys.isEmpty()) return;
		
		final ArrayList<VRLinkParser.BuddyBeaconToAdd> buddies = buddys;
		final VRLinkParser.BuddyBeaconToAdd buddy0 = buddys.get(0);
		
		//complete running all tasks
		
		new Runnable(){		
			// Each call removes the head and passes this runnable on as the callback, so for
			// buddies A, B, C the chain runs A, then B once A finishes, then C, and a fourth call
			// finds the list empty and stops.
			public void run(){
				if (buddies.isEmpty()) return;
				VRLinkParser.BuddyBeaconToAdd b = buddies.remove(0);
				handleBuddyImport(b, this);
			}		
		}.run();
		
	}
	
	/**
	 * Handles adding buddy then calling passed finished runnable when non concurrent tasks complete.
	 * @param buddyToAdd
	 * @param finishedRunnable
	 */
	private void handleBuddyImport(VRLinkParser.BuddyBeaconToAdd buddyToAdd, final Runnable finishedRunnable){
		// Returning here skips the callback, so buddies queued after one with no username are not
		// imported.
		if (buddyToAdd.username == null) return;
		BuddyManager buddyManager = BuddyManager.getInstance();
		VRBuddy existingBuddy = buddyManager.getBuddyForName(buddyToAdd.username);
		
		// Remove any previously-added buddy with the same name; it gets added again below
		if (existingBuddy != null){
			// Removing first means the duplicate-name check in the pin dialog no longer finds this
			// buddy, so re-importing the same name is not rejected.
			buddyManager.removeBuddy(existingBuddy);
		}
		
		// Try old pin if missing
		if (buddyToAdd.password == null && existingBuddy != null){
			buddyToAdd.password = existingBuddy.getPin();
		}
		
		// Only a buddy with no pin in the link and no earlier entry reaches the dialog; every
		// other case goes to the background check, with the earlier entry's pin, if there was one,
		// as the alternative.
		if (buddyToAdd.password == null){
			askForPasswordAndAddBuddy(buddyToAdd.username, finishedRunnable);
		} else {
			checkBuddyPasswordAndAdd(buddyToAdd, (existingBuddy != null ? existingBuddy.getPin() : null), finishedRunnable);
		}
	}

	/**
	 * Builds a scrolling form with a name field prefilled with pUsername and a masked numeric pin
	 * field, then shows it in a dialog.
	 */
	private void askForPasswordAndAddBuddy(final String pUsername, final Runnable finishedRunnable){
		LinearLayout ll = new LinearLayout(mActivity);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		
		TextView tv = new TextView(mActivity);
		tv.setText(R.string.BuddyBeacon_enterWatchName);
		ll.addView(tv, layoutParams);
		final EditText watchname = new EditText(mActivity);
		watchname.setText(pUsername);
		watchname.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		watchname.setFilters(new InputFilter[]{ new VRUsernameFilter() });
		ll.addView(watchname, layoutParams);
		
		TextView tv2 = new TextView(mActivity);
		tv2.setText(R.string.BuddyBeacon_enterTheirPIN);
		ll.addView(tv2, layoutParams);
		final EditText pin = new EditText(mActivity);
		pin.setInputType(InputType.TYPE_CLASS_NUMBER);
		pin.setTransformationMethod(PasswordTransformationMethod.getInstance());
		ll.addView(pin, layoutParams);
		
		ScrollView sv = new ScrollView(mActivity);
		sv.addView(ll);
		
		final Runnable afterwards = finishedRunnable;
		
		AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(mActivity);
		builder.setTitle(R.string.BuddyBeacon_addBuddyTracker);
		builder.setView(sv);
		builder.setPositiveButton(R.string.dialog_button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						BuddyManager buddyManager = BuddyManager.getInstance();
						
						
						String name = watchname.getText().toString();
						// The name typed in the dialog is used, so the user can change the one
						// from the link; an empty name only shows an error toast.
						if (name != null && name.length() != 0){
							//check if it already exists
							VRBuddy exists = buddyManager.getBuddyForName(name);							
							if (exists!=null){
								Toast.makeText(mActivity, R.string.BuddyBeacon_buddy_exists, Toast.LENGTH_LONG).show();
							} else {
								buddyManager.userAddBuddy(name, pin.getText().toString(), false);
								doLocateOneBuddy(name);
								// afterwards runs only on this branch, so the next queued import
								// starts only after OK adds a new buddy; an empty or existing
								// name, or cancelling, leaves later buddies in the list.
								afterwards.run();
							}
						} else {
							Toast.makeText(mActivity, R.string.error_invalid_characters, Toast.LENGTH_LONG).show();
						}
						try {
							dialog.dismiss();
						} catch (Exception e){
							// If dialog is redisplayed from an alert showing, throws exception
						}
					}
				});
		builder.setNegativeButton(R.string.dialog_button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	/**
	 * Checks the pin against the username in a background thread, then adds the buddy and locates it on the ui thread.
	 * "Finished" runnable passed in runs when stuff is done.
	 * @param buddy
	 * @param alternativeEncodedPassword Pin of a previously-added buddy with the same name, or null
	 */
	private void checkBuddyPasswordAndAdd(final VRLinkParser.BuddyBeaconToAdd buddy, final String alternativeEncodedPassword, final Runnable finishedRunnable){
		// The pin checks and the add run on a plain new thread; only locating the buddy and the
		// callback are posted back to the UI thread.
		Runnable backgroundTask = new Runnable(){
			@Override
			public void run() {
				final String pin;
				final boolean encodedPassword;
				//We first check against the alternative, then the password from the link.
				if (alternativeEncodedPassword!=null && BuddyManager.checkPin(buddy.username, alternativeEncodedPassword)){
					pin = alternativeEncodedPassword;
					encodedPassword = true;
				} else {
					pin = null;
					encodedPassword = false;
				}
				// With an alternative that passes checkPin, that pin is used and passed as
				// encoded; otherwise the link's password is used and checkPin on it decides the
				// flag passed to userAddBuddy.
				String newpin = (pin==null)?buddy.password:pin;
				boolean encoded = (pin==null)?BuddyManager.checkPin(buddy.username, buddy.password):encodedPassword;
				
				// This exit runs the callback on the worker thread, unlike the normal path below,
				// which runs it on the UI thread.
				if (newpin==null){ finishedRunnable.run(); return; }
				
				BuddyManager.getInstance().userAddBuddy(buddy.username, newpin, encoded);
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doLocateOneBuddy(buddy.username);
						finishedRunnable.run();
					}
				});
			}
		};
		new Thread(backgroundTask).start();
	}
	
	
	/**
	 * A name BuddyManager does not know does nothing; otherwise the buddy is selected on the main
	 * map when there is one, and the poll runs with watch, navigate and display all off, so
	 * success only selects it again.
	 */
	private void doLocateOneBuddy(String usernameToLocate){
		BuddyManager buddyManager = BuddyManager.getInstance();
		final VRBuddy buddy = buddyManager.getBuddyForName(usernameToLocate);
		if (buddy == null) return;
		
		VRMapView mapView = getMapView();
		if (mapView != null) {
			mapView.select(buddy);
		}
		
		VRPollForBuddyTask task = new VRPollForBuddyTask(mActivity, getMapView(), false, false);
		task.execute(new VRBuddy[]{buddy});		
	}
	
	/**
	 * Poll the network for the location of this buddy
	 */
	public static void pollBuddy(Activity activity, VRBuddy buddyToLocate, VRMapView mapView, boolean startVisibilityCheck, boolean zoomTo){
		// The four-argument constructor leaves the display step after the poll off.
		VRPollForBuddyTask task = new VRPollForBuddyTask(activity, mapView, startVisibilityCheck, zoomTo);
		task.execute(new VRBuddy[]{buddyToLocate});
	}
	
	public static void pollBuddy(Activity activity, VRBuddy buddyToLocate, VRMapView mapView, boolean startVisibilityCheck, boolean zoomTo, boolean showDialogAfterZoom){
		VRPollForBuddyTask task = new VRPollForBuddyTask(activity, mapView, startVisibilityCheck, zoomTo, showDialogAfterZoom);
		task.execute(new VRBuddy[]{buddyToLocate});
	}
	
	/**
	 * An array holding null makes doInBackground update every enabled buddy; with no map view and
	 * all flags off, a successful poll ends once the progress dialog closes.
	 */
	public static void pollAllBuddies(Activity buddyActivity){
		VRPollForBuddyTask task = new VRPollForBuddyTask(buddyActivity, null, false, false);
		task.execute(new VRBuddy[]{null});
	}
	
	
	/**
	 * AsyncTask for polling Buddy and Buddies 
	 * Called with 1 Buddy to locate that buddy.
	 * Called with null to update all enabled Buddies.
	 */
	public static class VRPollForBuddyTask extends AsyncTask<VRBuddy, Integer, String>{
		private MaterialProgressDialog mProgressDialog = null;
		/**
		 * Set from the first argument in doInBackground and read in onPostExecute; null means the
		 * all-buddies poll.
		 */
		private VRBuddy buddy;
		
		/**
		 * These flags pick what follows a successful poll, checked in the order watch, navigate,
		 * display; watch and navigate are cleared once used.
		 */
		private boolean mNavigateAfterPoll = false;
		private boolean mWatchAfterPoll = false;
		private Activity mActivity;
		private VRMapView mMapView;
		private boolean displayAfterPoll = false;
		

		public VRPollForBuddyTask(Activity activity, VRMapView mapView, boolean startVisibilityCheckerAfter, boolean navigateToBuddyAfter){
			this(activity, mapView, startVisibilityCheckerAfter, navigateToBuddyAfter, false);
		}

		public VRPollForBuddyTask(Activity activity, VRMapView mapView, boolean startVisibilityCheckerAfter, boolean navigateToBuddyAfter, boolean displayAfter) {
			mActivity = activity;
			mMapView = mapView;
			this.mNavigateAfterPoll = navigateToBuddyAfter;
			this.mWatchAfterPoll = startVisibilityCheckerAfter;
			this.displayAfterPoll = displayAfter;
		}
		
		protected void onPreExecute(){
			//show progress dialog
			mProgressDialog = MaterialProgressDialog.show(mActivity,
					mActivity.getString(R.string.BuddyBeacon_title), //title
					mActivity.getString(R.string.notification_updating),//message
					true, true, false);

			// Add listener to call onCancelled method if cancelled
			mProgressDialog.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog cancels the task and allows doInBackground to
					// be interrupted.
					cancel(true);
				}
			});
		}
		
		@Override
		protected String doInBackground(VRBuddy... buddies) {
			// Only the first argument is read. Either BuddyManager call returns an error message,
			// or null on success, as onPostExecute reads it.
			this.buddy= buddies[0];
			if (buddy == null){
				return BuddyManager.getInstance().updateEnabledBuddiesNow();
			} else {
				return BuddyManager.getInstance().updateBuddyNowBlocking(buddies[0]);
			}
		}
		
		protected void onPostExecute(String pResult) {
			//cancel progress dialog
			if (mProgressDialog != null){
				// Dismissal is skipped if the dialog is already gone, and the catch covers a
				// dialog whose window has already been detached, as the trace below shows.
				if (mProgressDialog.getDialog().isShowing()){
					try {
						mProgressDialog.dismiss();
					} catch (IllegalArgumentException e){
						/*
						 java.lang.IllegalArgumentException: View not attached to window manager
							at android.view.WindowManagerImpl.findViewLocked(WindowManagerImpl.java:415)
							at android.view.WindowManagerImpl.removeView(WindowManagerImpl.java:201)
							at android.app.Dialog.dismissDialog(Dialog.java:267)
							at android.os.Handler.dispatchMessage(Handler.java:99)
							at android.os.Looper.loop(Looper.java:137)
							at android.app.ActivityThread.main(ActivityThread.java:5041)
							at java.lang.reflect.Method.invokeNative(Native Method)
							at java.lang.reflect.Method.invoke(Method.java:511)
							at com.android.internal.os.ZygoteInit$MethodAndArgsCaller.run(ZygoteInit.java:793)
							at com.android.internal.os.ZygoteInit.main(ZygoteInit.java:560)
							at dalvik.system.NativeStart.main(Native Method)
						 */
					}
				}
			}
			VRCoordinateRect boundsToShow = null;
			
			// If there is an error than show it and do nothing else
			if (pResult != null || isCancelled()){
				String errorString = pResult;
				if (pResult == null && isCancelled()){
					errorString = mActivity.getString(R.string.dialog_button_cancel);
				}
				showBuddyErrorDialog(errorString);
				return;
			}

			// If it was a single buddy then select it, and get bounds to zoom to
			if (buddy != null){
				// A buddy without a valid location leaves boundsToShow null and gets the
				// unavailable message below; the all-buddies branch always builds a rectangle, so
				// it never takes that path.
				if (buddy.isLocationValid()){
					VRRectangle boundsOfBuddy = VRObjectEditor.makeVisibleAndGetMapMoveToBounds(buddy);
					boundsToShow = new VRCoordinateRect(boundsOfBuddy, MapSettings.getInstance().getCountry());
					if (mMapView != null) {
						mMapView.select(buddy);
					}
				}
			} else {
				// Get bounds of all buddies
				BuddyManager buddyManager = BuddyManager.getInstance();
				VRRectangle boundsOfBuddies = buddyManager.getBoundsOfEnabledAndValid();
				boundsToShow = new VRCoordinateRect(boundsOfBuddies, MapSettings.getInstance().getCountry());
			}
			
			// If failed to get bounds then show alert including "buddy unavailable" message
			if (boundsToShow == null){
				showBuddyErrorDialog(mActivity.getString(R.string.BuddyBeacon_buddy_unavailable));
			
			// Else do next step
			} else {
				
				// Watch!
				if (mWatchAfterPoll){
					mWatchAfterPoll = false;
					watchBuddies(buddy, true, mNavigateAfterPoll);
					mNavigateAfterPoll = false;
				// Navigate!
				} else if (mNavigateAfterPoll){
					mNavigateAfterPoll = false;
					Intent launchMainMapIntent = MainActivity.createIntent(mActivity);
					MainActivity.IntentBuilder.switchTab(launchMainMapIntent, MainActivity.Tab.Map);
					MainMap.IntentBuilder.navigateTo(launchMainMapIntent, buddy);
					mActivity.startActivity(launchMainMapIntent);
				} else if (displayAfterPoll) {
					Intent launchMainMapIntent = MainActivity.createIntent(mActivity);
					MainActivity.IntentBuilder.switchTab(launchMainMapIntent, MainActivity.Tab.Map);
					MainMap.IntentBuilder.showBounds(launchMainMapIntent, boundsToShow);
					MainMap.IntentBuilder.select(launchMainMapIntent, buddy);
					MainActivity.IntentBuilder.showPromoPanelDialog(launchMainMapIntent, "locate_a_buddy");
					mActivity.startActivity(launchMainMapIntent);
				} 
				
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		
		private void showBuddyErrorDialog(String message){
			MaterialDialog.Builder builder = new MaterialDialog.Builder(mActivity);
			builder.title(R.string.BuddyBeacon_title);
			if (message == null) message = mActivity.getString(R.string.BuddyBeacon_buddy_unavailable);
			builder.content(message);
			builder.negativeText(R.string.dialog_button_cancel);
			builder.show();
		}
		
		/**
		 * When showPrefs is true and periodic updating is off, opens the buddy watch screen and on
		 * RESULT_OK calls itself with showPrefs false, so the second pass goes straight to setup;
		 * that setup restricts watching to the given buddy, turns on periodic position requests,
		 * fits the map to the enabled buddies and switches the cursor to beacon watching.
		 */
		private void watchBuddies(final VRBuddy buddy, boolean showPrefs, final boolean navigateTo){
			BuddyManager buddyManager = BuddyManager.getInstance();
			
			// No periodic updating is running, so we offer to set it up.
			if (showPrefs && !buddyManager.isPeriodicUpdating()){
				// Two result-handling styles are supported; an activity of neither kind gets no
				// screen and no setup.
				if (mActivity instanceof BaseActivity){
					((BaseActivity) mActivity).startActivityForResult(VRIntentBuilder.getBuddyWatchIntent(mActivity), new BaseActivity.VRActivityResultHandler(){
						@Override
						public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
							// Redo call but without prefs
							if (resultCode == Activity.RESULT_OK){
								watchBuddies(buddy, false, navigateTo);
								return true;
							}
							return false;
						}
					});

				} else if (mActivity instanceof VRActivityResultClasses.VRHasActivityResultHandlers){
					
					((VRActivityResultClasses.VRHasActivityResultHandlers)mActivity).setResultHandler(new VRActivityResultClasses.VRActivityResultHandler(){
						@Override
						public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
							// The handler acts only on the request code passed to
							// startActivityForResult below, so the two values must stay in step.
							if (requestCode == 65712 && resultCode == Activity.RESULT_OK){
								// Redo again
								watchBuddies(buddy, false, navigateTo);
								return true;
							}
							return false;
						}
					});
					mActivity.startActivityForResult(VRIntentBuilder.getBuddyWatchIntent(mActivity), 65712);
				}
				
			// Else set it to all-buddies visibilitychecking mode
			} else {

				// For an all-buddies watch, buddy is null and every buddy keeps its enabled state.
				if (buddy != null) {
					buddyManager.setAllDisabledExcept(buddy);
				}
				
				BuddyManager.getInstance().setPeriodicBuddyPositionRequesting(true);
				VRRectangle bounds = buddyManager.getBoundsOfEnabledAndValid();
				
				if (mMapView != null){
					// A null or zero-size bounds leaves the map where it is, but the cursor mode
					// still changes.
					if (bounds != null && !bounds.isRectZero()){
						mMapView.panAndZoomToShow(bounds, true, false);
					}
					mMapView.setMapCursorMode(VRMapCursorMode.WATCH_BEACON);
					mMapView.requestDraw();
				}
				
				if (navigateTo){
					Intent launchMainMapIntent = MainActivity.createIntent(mActivity);
					MainActivity.IntentBuilder.switchTab(launchMainMapIntent, MainActivity.Tab.Map);
					MainMap.IntentBuilder.navigateTo(launchMainMapIntent, buddy);
					mActivity.startActivity(launchMainMapIntent);
				} 
			}
		}
	}
	
	/**
	 * Only MainActivity exposes the main map; for any other activity the map selection is skipped
	 * and the poll task gets a null map view.
	 */
	private VRMapView getMapView(){
		if (mActivity instanceof MainActivity){
			return ((MainActivity)mActivity).getMainMap().getMapView();
		}
		else return null;
	}
	
}
