/*
 * Builds the last wizard step, which offers a first sync with the account. The form shows an
 * unchecked checkbox for downloading tracks and a row with Skip and OK buttons. Skip finishes the
 * wizard at once. OK builds sync options from the checkbox, stops navigation if the location
 * service is running, and starts a SyncAsyncTask. The wizard is finished from that task's
 * run-on-finish callback, so the wizard stays open until the sync completes.
 */
package com.normetia.viewranger.android.accountwizard;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.R;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.EmptyFocusField;
import com.normetia.viewranger.android.controls.VRCheckbox;
import com.normetia.viewranger.android.controls.VRRoundedButton;
import com.normetia.viewranger.android.controls.wizard.VRWizardManagerView;
import com.normetia.viewranger.android.location.VRLocationDrivenService;
import com.normetia.viewranger.content.VRSyncManager;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.ui.misc.SyncAsyncTask;

public class VRWizardAccountFormsSyncAccount extends VRWizardAccountFormsBase {

	VRRoundedButton btnSubmit;
	/**
	 * Kept as a field so submitClicked can read its checked state at the moment OK is tapped.
	 */
	VRCheckbox chbDownloadTracks;

	public VRWizardAccountFormsSyncAccount(VRWizardManagerView _wizardView) {
		super(_wizardView);
		try{
			
			LinearLayout pnlItems = new LinearLayout(getContext());
			pnlItems.setOrientation(LinearLayout.VERTICAL);
			pnlBack.addView(pnlItems, getUsualPanelItemsWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
			pnlItems.addView(new EmptyFocusField(getContext()));
			((LinearLayout.LayoutParams)(pnlItems.getLayoutParams())).gravity = Gravity.CENTER_HORIZONTAL;	
			
			// The accessor looks the cache up through the wizard's main view on each call instead
			// of holding the cache itself.
			VRBitmapCache.VRBitmapCacheAccessor cacheAccessor = new VRBitmapCache.VRBitmapCacheAccessor()
			{
				@Override
				public VRBitmapCache getCache() {
					return VRWizardAccountFormsSyncAccount.this.getWizardMainView().getBitmapCache();
				}
			};
			
			final int padding = Draw.dp(15);
			
			LinearLayout pnlCheckboxes = new LinearLayout(getContext());
			pnlCheckboxes.setOrientation(LinearLayout.VERTICAL);
			pnlCheckboxes.setPadding(padding, 0, padding, 0);
			pnlItems.addView(pnlCheckboxes, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams pnlCheckboxesLp = (LinearLayout.LayoutParams) pnlCheckboxes.getLayoutParams();
			pnlCheckboxesLp.topMargin = Draw.dp(15);
			
			
			//tracks download
			chbDownloadTracks = new VRCheckbox(getContext(), false, cacheAccessor);
			chbDownloadTracks.setChecked(false);
			chbDownloadTracks.getLbl().setText(getResources().getString(R.string.wiz_sync_download_tracks));
			chbDownloadTracks.getLbl().setTextColor(0xffffffff);
			chbDownloadTracks.getLbl().setTypeface(Typeface.DEFAULT_BOLD);
			pnlCheckboxes.addView(chbDownloadTracks);
			LinearLayout.LayoutParams chbLp = (LinearLayout.LayoutParams) chbDownloadTracks.getLayoutParams();
			chbLp.gravity = Gravity.LEFT;
			chbLp.bottomMargin = Draw.dp(15);
			
			
			
			// Skip, a blank spacer and OK each get zero width and weight 1, so the row splits into
			// three equal columns; for example, a 300 px row gives each column 100 px.
			LinearLayout pnlBtns = new LinearLayout(getContext());
			pnlBtns.setOrientation(LinearLayout.HORIZONTAL);
			pnlItems.addView(pnlBtns, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams pnlBtnsLp = (LinearLayout.LayoutParams) pnlBtns.getLayoutParams();
			pnlBtnsLp.topMargin = Draw.dp(25);
		{	
			// Braced blocks let each button reuse the names btn and btnLp without clashing.
			VRRoundedButton btn = getFormatedButton(0);
			btn.setText(getResources().getString(R.string.vr_wiz_skip));
			btn.getLbl().setSingleLine();
			pnlBtns.addView(btn, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams btnLp = (LinearLayout.LayoutParams) btn.getLayoutParams();
			btnLp.width = 0;
			btnLp.weight = 1;	
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goToNextStep();
				}
			});
		}
			View space = new View(getContext());
			pnlBtns.addView(space, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams spaceLp = (LinearLayout.LayoutParams) space.getLayoutParams();
			spaceLp.width = 0;
			spaceLp.weight = 1;			
		{
			VRRoundedButton btn = getFormatedButton(0);
			btn.setText("OK");
			btn.getLbl().setSingleLine();
			pnlBtns.addView(btn, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			btnSubmit = btn;
			LinearLayout.LayoutParams btnLp = (LinearLayout.LayoutParams) btn
					.getLayoutParams();
			btnLp.width = 0;
			btnLp.weight = 1;
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					submitClicked();
				}
			});
		}

			

		}
		catch (Exception e) {
			VRDebug.logException(e);
		}	
	}
	
	@Override
	public String getTitle() {
		return getResources().getString(R.string.vr_wiz_sync_title);
	}
	
	@Override
	public String getMessage() {
		return getResources().getString(R.string.vr_wiz_sync_message);
	}
	
	
	/**
	 * Builds sync options from the current checkbox state and runs the sync in the background; the
	 * wizard advances only when the task reports completion.
	 */
	private void submitClicked()
	{
		VRSyncManager.SyncOptions options = new VRSyncManager.SyncOptions();
		options.tracksDownload	= chbDownloadTracks.isChecked();
		options.lastSyncTime = 0;
		
		// Any running navigation is stopped before the sync starts, and only when the
		// location-driven service reports that it is running.
		if(VRLocationDrivenService.isRunning()) VRNavigator.getInstance().stopNavigating();
		
		//do sync in async task
		SyncAsyncTask task = new SyncAsyncTask(getWizardMainView().getActivity(), 0, options);
		// goToNextStep runs when the task finishes, which ends the wizard.
		task.setRunOnFinish(new Runnable() {
			@Override
			public void run() {
				goToNextStep();
			}
		});
		// The Object cast makes the varargs call receive a one-element array holding null instead
		// of a null array.
		task.execute((Object)null);
	}
	
	/**
	 * Shared by Skip and by the end of the sync, so both paths close the whole wizard rather than
	 * moving to another form.
	 */
	void goToNextStep()
	{
		getWizardMainView().finishWizard();
	}

}
