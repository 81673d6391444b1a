/*
 * Asks whether to download the gazetteer for one country and, on yes, runs the download task under
 * a progress dialog. The neutral button stores a setting so the user is not prompted again, and no
 * just closes the dialog. The activity and country given at construction are used by both the
 * prompt and the download.
 */
package com.normetia.viewranger.ui.dialog;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.tasks.GazetteerDownloadTask;

public class DownloadGazetteerDialog {

	private Activity mActivity;
	/**
	 * Country id passed to the download task.
	 */
	private short mCountry;

	public DownloadGazetteerDialog(Activity activity, short country) {
		mActivity = activity;
		mCountry = country;
	}

	public void askForDownload() {
		MaterialDialog.Builder b = new MaterialDialog.Builder(mActivity);
		b.title(R.string.search_downloadPopup_title);
		b.content(R.string.search_downloadPopup_desc);
		b.cancelable(true);
		b.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				super.onPositive(dialog);
				doDownload();
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				super.onNegative(dialog);
			}

			@Override
			public void onNeutral(MaterialDialog dialog) {
				super.onNeutral(dialog);
				// This class only writes the preference and does not read it.
				UserSettings.getInstance().setPromptForGazetteerDownload(false);
			}
		});
		b.positiveText(R.string.dialog_button_yes);
		b.neutralText(R.string.option_doNotAskAgain);
		b.negativeText(R.string.dialog_button_no);
		b.show();
	}

	private void doDownload() {
		// The task is named "gazetteer" and runs through a progress dialog titled with the
		// downloading text.
		GazetteerDownloadTask task = new GazetteerDownloadTask("gazetteer", mCountry);
		TaskRunnerProgressDialog runner = new TaskRunnerProgressDialog(mActivity, mActivity.getString(R.string.downloadDialog_downloading_title));
		runner.run(task);
	}
}
