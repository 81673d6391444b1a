/*
 * Builds the track page of the selected-object popup: a row of option buttons whose actions all
 * act on the track last passed to loadInfo. Most actions are forwarded to the popup's event
 * listener; details and share open other screens directly. loadInfo stores the track, shows its
 * name, updates which buttons are visible and starts a background thread that works out the
 * track's distance. That result is posted back through a Handler and is shown only if the same
 * track is still loaded. The edit button builds a new menu on each tap, so its labels and optional
 * entries match the track at that moment.
 */
package com.normetia.viewranger.android.map.ui.selectedobject;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.controls.VRMenu;
import com.normetia.viewranger.android.map.ui.VRPopupSelectedObjectCommon;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.share.TrackShareContentProvider;
import com.normetia.viewranger.ui.track_details.TrackDetailsActivity;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

class VRMidViewTrack extends VRMidViewBaseItem
{
	/**
	 * May be null; every action that calls the listener checks it first, so those buttons do
	 * nothing without one.
	 */
	private VRSelectedObjPopup.VRSelectedObjPopupEventListener	mEventHandler	= null;
	/**
	 * Set only by loadInfo and read by every button action; the distance callback compares against
	 * it to drop results for a track that is no longer shown.
	 */
	private VRTrack							loadedTrack		= null;
	// Buttons
	VRPopupSelectedObjectCommon.OptionsButton mBtnEdit;
	VRPopupSelectedObjectCommon.OptionsButton mBtnCenter;
	VRPopupSelectedObjectCommon.OptionsButton mBtnHide;
	VRPopupSelectedObjectCommon.OptionsButton mBtnDetails;
	VRPopupSelectedObjectCommon.OptionsButton mBtnSharing;
	/**
	 * Created with no arguments, so it posts to the looper of the thread that constructs this
	 * view; the distance thread uses it to hand its text back there.
	 */
	private Handler mHandler = new Handler();


	/**
	 * Buttons are added to mBtnsPnl in the order edit, center, details, share, hide, which sets
	 * their order on screen. The share action casts context to BaseActivity, so the context passed
	 * in must be one.
	 */
	public VRMidViewTrack(final Context context, VRSelectedObjPopup.VRSelectedObjPopupEventListener eventHandler) {
		super(context);
		mEventHandler = eventHandler;
		// Edit
		String labelEdit = getResources().getString(R.string.trackDetails_optionsMenu_edit);
		mBtnEdit = new VRPopupSelectedObjectCommon.OptionsButton(getContext(),labelEdit);
		mBtnEdit.setImage(R.drawable.ic_dropdown_edit);
		mBtnsPnl.addView(mBtnEdit);
		mBtnEdit.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				showEditMenu();
			}
		});
		// Center
		String labelCenter = getResources().getString(R.string.generic_map_center);
		mBtnCenter = new VRPopupSelectedObjectCommon.OptionsButton(getContext(),labelCenter);
		mBtnCenter.setImage(R.drawable.ic_dropdown_center_map);
		mBtnsPnl.addView(mBtnCenter);
		mBtnCenter.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				if (mEventHandler != null) {
					mEventHandler.pandAndZoomToBoundsOf(loadedTrack);
				}
			}
		});
		// Details
		String labelDetails = getResources().getString(R.string.generic_map_details_button);
		mBtnDetails = new VRPopupSelectedObjectCommon.OptionsButton(getContext(),labelDetails);
		mBtnDetails.setImage(R.drawable.ic_dropdown_details);
		mBtnsPnl.addView(mBtnDetails);
		mBtnDetails.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				Intent i = TrackDetailsActivity.getIntent(context, loadedTrack);
				context.startActivity(i);
			}
		});
		// Share
		String labelShare = getResources().getString(R.string.trackDetails_optionsMenu_share_normal);
		mBtnSharing = new VRPopupSelectedObjectCommon.OptionsButton(getContext(),labelShare);
		mBtnSharing.setImage(R.drawable.ic_dropdown_share);
		mBtnsPnl.addView(mBtnSharing);
		mBtnSharing.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				TrackShareContentProvider.share((BaseActivity)context, loadedTrack);
			}
		});
		// Hide
		String labelHide = getResources().getString(R.string.trackDetails_optionsMenu_hide);
		mBtnHide = new VRPopupSelectedObjectCommon.OptionsButton(getContext(),labelHide);
		mBtnHide.setImage(R.drawable.ic_dropdown_hide);
		mBtnsPnl.addView(mBtnHide);
		mBtnHide.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				if (mEventHandler != null) {
					// Marks the track hidden, then closes the popup through hidePopup, which runs
					// the runnable the popup put in the listener.
					mEventHandler.setHidden(loadedTrack, true);
					mEventHandler.hidePopup();
				}
			}
		});
		// No track is loaded yet, so this returns at once; the hide button stays visible until
		// loadInfo runs.
		refreshButtons();
	}

	/**
	 * Hides the hide button while the loaded track is the one being recorded and shows it
	 * otherwise; does nothing before a track is loaded.
	 */
	void refreshButtons() {
		if (loadedTrack == null) {
			return;
		}
		if (mBtnHide != null) {
			mBtnHide.setVisibility(loadedTrack.isRecordingTrackFlag() ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Entries are added in a fixed order and the menu is anchored to the edit button. Properties,
	 * route from track and remove spikes also close the popup; the other entries leave it open.
	 */
	private void showEditMenu() {
		final VRMenu menu = new VRMenu();
		// Properties
		String labelProperties = getResources().getString(
				R.string.trackDetails_optionsMenu_properties);
		Runnable runProperties = new Runnable()
		{
			@Override
			public void run() {
				if (mEventHandler != null) {
					mEventHandler.showEditActivity(loadedTrack);
					mEventHandler.hidePopup();
				}
			}
		};
		menu.add(labelProperties, runProperties);
		// RouteFromTrack
		String labelRouteFromTrack1 = getResources().getString(
				R.string.trackDetails_optionsMenu_routeFromTrack);
		Runnable runRouteFromTrack1 = new Runnable()
		{
			@Override
			public void run() {
				if (mEventHandler != null) {
					mEventHandler.trackRouteFromTrack(loadedTrack);
					mEventHandler.hidePopup();
				}
			}
		};
		menu.add(labelRouteFromTrack1, runRouteFromTrack1);
		// Remove Spikes
		String labelRemoveSpikes = getResources().getString(
				R.string.trackDetails_optionsMenu_removeSpikes);
		Runnable runRemoveSpikes = new Runnable()
		{
			@Override
			public void run() {
				if (mEventHandler != null) {
					mEventHandler.trackRemoveSpikes(loadedTrack);
					mEventHandler.hidePopup();
				}
			}
		};
		menu.add(labelRemoveSpikes, runRemoveSpikes);
		// Delete
		String labelDelete = getResources()
				.getString(R.string.trackDetails_optionsMenu_deleteTrack);
		Runnable runDelete = new Runnable()
		{
			@Override
			public void run() {
				if (mEventHandler != null) {
					mEventHandler.deleteItem(loadedTrack);
				}
			}
		};
		menu.add(labelDelete, runDelete);
		// ReUpload / Upload
		String labelReupload = (loadedTrack != null && loadedTrack.getServerId() == null) ? getResources()
				.getString(R.string.trackDetails_optionsMenu_upload)
				: getResources().getString(R.string.trackDetails_optionsMenu_reupload);
		Runnable runReupload = new Runnable()
		{
			@Override
			public void run() {
				if (mEventHandler != null) {
					mEventHandler.trackUploadAgain(loadedTrack);
				}
			}
		};
		menu.add(labelReupload, runReupload);
		// ReDownload
		if (loadedTrack != null && VRObjectEditor.canReDownload(loadedTrack)) {
			String labelRedownload = getResources().getString(
					R.string.trackDetails_optionsMenu_redownload);
			Runnable runRedownload = new Runnable()
			{
				@Override
				public void run() {
					if (mEventHandler != null) {
						mEventHandler.trackDownloadAgain(loadedTrack);
					}
				}
			};
			menu.add(labelRedownload, runRedownload);
		}
		// Reset Sync
		String labelResetSync = getResources().getString(R.string.prefs_sync_resetSync);
		Runnable runResetSync = new Runnable()
		{
			@Override
			public void run() {
				if (mEventHandler != null) {
					mEventHandler.resetRouteTrackSyn();
				}
			}
		};
		menu.add(labelResetSync, runResetSync);
		// Export as GPX
		String labelExportGPX = getResources().getString(R.string.trackDetails_optionsMenu_exportGPX);
		Runnable runExportGPX = new Runnable()
		{
			@Override
			public void run() {
				if (mEventHandler != null) {
					mEventHandler.exportToGPX(loadedTrack);
				}
			}
		};
		menu.add(labelExportGPX, runExportGPX);
		// show me
		menu.show(getContext(), mBtnEdit);
	}

	@Override
	public void loadInfo(VRBaseObject obj, int startIndex) {
		if (!(obj instanceof VRTrack)) {
			return;
		}
		VRTrack t = (VRTrack) obj;
		loadedTrack = t;
		getTitle().setText(t.getName());
		getSecondLabel().setValue(null);
		// buttons refresh
		refreshButtons();
		// stats
		new ThreadCalculateLongInfo(t).start();
		return;
	}

	/**
	 * Works out and formats one track's distance off the calling thread, then hands the text to
	 * mHandler.
	 */
	private class ThreadCalculateLongInfo extends Thread
	{
		VRTrack mTrack = null;
		
		public ThreadCalculateLongInfo(VRTrack track) {
			mTrack = track;
		}
		
		public void run() {
			// Formatted in the user's length unit from UserSettings.
			final String dist = DistanceFormatter.writeLengthToString(
					VRApplication.getAppContext(),
					mTrack.getStats().getDistanceBlocking(true, null),
					UserSettings.getInstance().getLengthType(),
					true
			);

			// Finish ...
			mHandler.postDelayed(new Runnable()
			{

				@Override
				public void run() {
					if (loadedTrack == mTrack) {
						getSecondLabel().setValue(dist);
					}
				}
			}, 1);
		}
	}

}
