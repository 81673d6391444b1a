/*
 * Downloads the gazetteer for a country in two steps. A first request returns metadata such as the
 * file name, URL and size, and a second request fetches that file into the map download folder.
 * Byte progress comes back through reportProgress and goes into the overridden updateProgress,
 * which turns it into a "done / total" size title. Every failure goes through error(), and execute
 * always returns null.
 */
package com.normetia.viewranger.tasks;

import android.text.format.Formatter;

import com.normetia.rxrunner.Task;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRProgressHandler;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.compatibility.LegacyAPIResponse;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpDownloadService;
import com.normetia.viewranger.storage.VRAppFolderManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

import rx.Observable;

public class GazetteerDownloadTask extends com.normetia.rxrunner.Task implements VRProgressHandler {
	private short mCountry;

	public GazetteerDownloadTask(String arg_id, short country) {
		super(arg_id, 0);
		mCountry = country;
		progressWeight = 1;

		title = VRApplication.getAppContext().getResources().getString(R.string.download_progress_map);
		cancelIndicator = new CancelIndicator();
	}

	@Override
	public Observable<Boolean> execute() throws Exception {
		Future<VRWebServiceResponse> requestFuture = HttpDownloadService.getInstance().makeGazetteerDownloadRequest(mCountry);
		VRWebServiceResponse response = null;
		try {
			// Progress 0 and 1 both stay at or below 1.0, so the title reads "please wait" until
			// bytes arrive.
			updateProgress(this, 0, null);
			// Blocks until the metadata request finishes.
			response = requestFuture.get();
			if (response == null || response.isError()) {
				error(response == null ? null : response.getErrorText());
			} else {
				updateProgress(this, 1, null);
				String folder = String.valueOf(VRAppFolderManager.getMapDownloadFolder());
				String filename = folder + File.separator + response.getFileName();

				// Rejects a server file name that resolves outside the download folder, such as
				// "../x.dat"; nothing is downloaded then.
				if (!isInsideFolder(folder, filename)) {
					error(null);
				} else {
					// Passes this task as the progress handler, so byte counts come back through
					// reportProgress, and the cancel indicator can stop the transfer.
					LegacyAPIResponse downloadResponse = HttpDownloadService.getInstance().makeDownloadGetRequest(response.getMapUrl(), filename, response.getFileSize(), false, this, cancelIndicator).get();

					if (downloadResponse == null || downloadResponse.isError()) {
						error(downloadResponse == null ? null : downloadResponse.getErrorText());
					}
				}
			}
		} catch (Exception ex) {
			// Any exception, including an interrupted or failed future, ends as error(null).
			error(null);
		}
		return null;
	}

	/**
	 * Canonical paths resolve ".." and links before comparing; adding a separator stops "/maps2/f"
	 * from counting as inside "/maps".
	 */
	private static boolean isInsideFolder(String folder, String path) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	@Override
	public void reportProgress(int progress, int max) {
		// Everything is shifted up by one so the first byte callback already goes above 1.0. For
		// 500 of 1000 bytes this passes 501 against a limit of 1001, and updateProgress subtracts
		// 1 again, showing the sizes of 500 and 1000 bytes.
		setProgressLimits(0, max + 1);
		updateProgress(this, progress + 1, null);
	}

	@Override
	protected void updateProgress(Task who, float progress, String msg) {
		// Values above 1 are shifted byte positions; 0 and 1 are the two setup steps.
		if (progress > 1.0f) {
			title = Formatter.formatFileSize(VRApplication.getAppContext(), (long) Math.min(progress, max) - 1) + " / " + Formatter.formatFileSize(VRApplication.getAppContext(), (long) max - 1);
		} else {
			title = VRApplication.getAppContext().getString(R.string.dialog_message_pleaseWait);
		}
		// The message is dropped here, because the text is carried in title instead.
		super.updateProgress(who, progress, null);
	}
}
