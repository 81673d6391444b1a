package com.normetia.viewranger.android.overlay;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.core.content.FileProvider;

import com.normetia.util.VRDebug;
import com.normetia.util.VRFileUtils;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.util.VRRectangle;
import com.normetia.viewranger.R;
import com.normetia.viewranger.VRAppFolder;
import com.normetia.viewranger.VRAppFolderManager;
import com.normetia.viewranger.android.VRActivity;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBaseObjectKeeper;
import com.normetia.viewranger.overlay.VRObjectDetailUtils;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class VRObjectDetailsInfoView extends LinearLayout {

	/**
	 * Pairs a keeper of the object with an optional map center; getObject requires mObject to be
	 * non-null.
	 */
	public static class Arguments {
		public VRBaseObjectKeeper mObject = null;
		public VRIntegerPoint mMapCenter = null;

		public VRBaseObject getObject() {
			return mObject.getObject();
		}

		public Arguments(VRBaseObjectKeeper object, VRIntegerPoint mapCenter) {
			mObject = object;
			mMapCenter = mapCenter;
		}
	}

	private final VRActivity activity;
	private final Arguments arguments;

	private ProgressBar mUI_progress;
	/**
	 * The running load task, cleared when it completes or is cancelled and cancelled on detach.
	 */
	private VRLoadDetailsTask mLoadTask = null;

	private WebView mUI_webview;

	private boolean mInflateOnLocationServiceConnect = false;

	public VRObjectDetailsInfoView(VRActivity activity, Arguments args){
		super(activity);
		this.activity = activity;
		this.arguments = args;
		this.setOrientation(VERTICAL);
		RelativeLayout mUI_pnlGraph = new RelativeLayout(getContext());
		addView(mUI_pnlGraph, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		this.mUI_webview = getConfiguredWebView();
		this.mUI_webview.setBackgroundColor(Color.TRANSPARENT);
		mUI_pnlGraph.addView(this.mUI_webview, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		// Overrides the transparent background for objects shown light on dark; onPostExecute sets
		// the final colour once content loads.
		if (VRObjectEditor.shouldShowLightOnDarkDetails(arguments.getObject())){
			this.mUI_webview.setBackgroundColor(Color.BLACK);
		} else {
			this.mUI_webview.setBackgroundColor(Color.TRANSPARENT);
		}

		this.mUI_progress = new ProgressBar(getContext());
		this.mUI_progress.setVisibility(GONE);
		this.mUI_progress.setIndeterminate(true);
		// Added after the WebView so it sits on top; it starts GONE and only the delayed timer
		// makes it visible.
		mUI_pnlGraph.addView(this.mUI_progress);
		((RelativeLayout.LayoutParams)this.mUI_progress.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);

		// Loading starts right away, so the progress and WebView fields must already be set up.
		onObjectDetailsChanged();
	}


	@Override
	protected void onDetachedFromWindow() {
		// Cancelling keeps onPostExecute from loading into a detached view; onCancelled then hides
		// the spinner.
		if (this.mLoadTask != null) {
			this.mLoadTask.cancel(true);
			this.mLoadTask = null;
		}
		super.onDetachedFromWindow();
	}

	private void VideoPlayerFromLink(String lnk) {
		VRIntentBuilder.startVideoIntentFromUrl(this.getContext(), lnk, -1);
	}

	private void SoundPlayerFromLink(String lnk) {
		VRIntentBuilder.startSoundIntentFromUrl(this.getContext(), lnk, -1);
	}

	private WebView getConfiguredWebView() {
		WebView result = new WebView(getContext());

		if (Build.VERSION.SDK_INT >= 11) {
			result.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		int webViewMargin = Draw.dp(2);
		result.setPadding(webViewMargin, webViewMargin, webViewMargin, webViewMargin);

		WebSettings webSettings = result.getSettings();
		// This size is read back by the load task in onPreExecute and passed to the document
		// builder.
		webSettings.setDefaultFontSize(15);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setSupportMultipleWindows(false);
		// Cached resources are used when present, even if stale, and the network is used only when
		// nothing is cached.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		// Scrolling options
		result.setLongClickable(true);
		result.setWebViewClient(new VRWebViewClient());
		result.setVerticalScrollBarEnabled(true);
		result.setVerticalScrollbarOverlay(true);
		result.setHorizontalScrollBarEnabled(false);

		return result;
	}

	public void onObjectDetailsChanged() {
		if (this.mUI_webview != null) {
			// Clears the old page before a new task is created and stored in mLoadTask for this
			// call.
			this.mUI_webview.clearView();
			if (this.arguments.mObject != null) {
				this.mLoadTask = new VRLoadDetailsTask();
				this.mLoadTask.execute(this.arguments.getObject());
			}
		}
	}

	private class VRLoadDetailsTask extends AsyncTask<VRBaseObject, Integer, String> {

		private int fontSize = 0;

		@Override
		protected void onPreExecute() {
			WebSettings webSettings = VRObjectDetailsInfoView.this.mUI_webview.getSettings();
			webSettings.setDefaultTextEncodingName("utf-8");
			// Settings are read here on the UI thread, before doInBackground runs, because WebView
			// objects belong to the UI thread.
			this.fontSize = webSettings.getDefaultFontSize();

			setGraphProgressVisibility(true);
		}

		@Override
		protected String doInBackground(VRBaseObject... items) {
			// Builds the whole HTML page off the UI thread from the first item only; the map
			// center may be null.
			return VRObjectDetailUtils.buildDisplayDocument(
					items[0],
					fontSize,
					activity.getWindow().getWindowManager().getDefaultDisplay().getWidth(),
					VRObjectEditor.shouldShowLightOnDarkDetails(items[0]),
					false,
					activity.getApplicationContext(),
					((VRApplication)activity.getApplicationContext()).getGPSHolder().getLastGPSPosition(),
					VRObjectDetailsInfoView.this.arguments.mMapCenter);

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A cancelled task leaves the WebView alone; otherwise the page is loaded as UTF-8
			// HTML with no base URL, and the background becomes black or white to match the
			// object.
			if (!isCancelled()) {
				VRObjectDetailsInfoView.this.mUI_webview.clearView();
				VRObjectDetailsInfoView.this.mUI_webview.loadDataWithBaseURL(null, result, "text/html", "utf-8", null);
				if (VRObjectDetailsInfoView.this.arguments.mObject != null) {
					if (VRObjectEditor.shouldShowLightOnDarkDetails(VRObjectDetailsInfoView.this.arguments.getObject())) {
						VRObjectDetailsInfoView.this.mUI_webview.setBackgroundColor(Color.BLACK);
					} else {
						VRObjectDetailsInfoView.this.mUI_webview.setBackgroundColor(Color.WHITE);
					}
				}
			}
			// The spinner is hidden whether or not the task was cancelled, and mLoadTask is
			// released so onDetachedFromWindow has nothing left to cancel.
			setGraphProgressVisibility(false);
			if(VRObjectDetailsInfoView.this.mLoadTask != null) {
				VRObjectDetailsInfoView.this.mLoadTask.cancel(true);
				VRObjectDetailsInfoView.this.mLoadTask = null;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			setGraphProgressVisibility(false);
			if(VRObjectDetailsInfoView.this.mLoadTask != null) {
				VRObjectDetailsInfoView.this.mLoadTask.cancel(true);
				VRObjectDetailsInfoView.this.mLoadTask = null;
			}
		}
	}

	/**
	 * Volatile because it is read inside the runnable that the timer thread posts and written by
	 * the show and cancel methods.
	 */
	private volatile boolean showProgress = false;
	private Timer mTimer_delay_progress = null;

	/**
	 * Showing is delayed, but hiding is immediate and also cancels any pending show.
	 */
	private synchronized void setGraphProgressVisibility(boolean visible) {
		if (visible) {
			showProgressWithDelay();
		} else {
			cancelProgressShow();
			mUI_progress.setVisibility(View.GONE);
		}
	}
	private synchronized void showProgressWithDelay() {
		// Only one timer is pending at a time, so repeated show calls do not reschedule it. For
		// example, a load finishing after 300 ms cancels the timer before it fires and the spinner
		// never appears, while one taking 800 ms shows it from 500 ms until 800 ms.
		if (mTimer_delay_progress == null) {
			showProgress = true;
			mTimer_delay_progress = new Timer();
			TimerTask fContext_updatePositionTask = new TimerTask() {
				@Override
				public void run() {
					// The timer runs on its own thread, so the visibility change is posted to the
					// UI thread, and showProgress is checked again there in case a hide happened
					// in between.
					mUI_progress.post(new Runnable() {
						public void run() {
							if (showProgress) {
								mUI_progress.setVisibility(VISIBLE);
								mUI_progress.bringToFront();
							}
						}
					});
				}
			};
			long delay = 500; // half a second
			mTimer_delay_progress.schedule(fContext_updatePositionTask, delay);
		}
	}
	private void cancelProgressShow() {
		// The flag is cleared first so a runnable that has already been posted will not show the
		// spinner.
		showProgress = false;
		if (mTimer_delay_progress != null) {
			try {
				mTimer_delay_progress.cancel();
				mTimer_delay_progress = null;
			} catch (Exception e) {
				// Ignore exception.
			}
		}
	}

	private class VRWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Matching and parameter parsing both use the lower-case copy, which leaves digits
			// unchanged.
			String lUrl = url.toLowerCase();
			if (lUrl.startsWith("loc://map")) {
				String pEasting = null;
				String pNorthing = null;
				{
					int p0 = lUrl.indexOf("easting=");
					if (p0 > -1) {
						p0 += "easting=".length();
						int p1 = lUrl.indexOf('&', p0);
						if (p1 == -1) {
							p1 = lUrl.length();
						}
						pEasting = lUrl.substring(p0, p1);
					}
				}
				{
					int p0 = lUrl.indexOf("northing=");
					if (p0 > -1) {
						p0 += "northing=".length();
						int p1 = lUrl.indexOf('&', p0);
						if (p1 == -1) {
							p1 = lUrl.length();
						}
						pNorthing = lUrl.substring(p0, p1);
					}
				}

				if (pNorthing != null && pEasting != null) {
					// Both values must be decimal integers, or Integer.parseInt throws
					// NumberFormatException.
					int intEasting = Integer.parseInt(pEasting);
					int intNorthing = Integer.parseInt(pNorthing);
					VRRectangle rc = new VRRectangle(intEasting, intNorthing, intEasting, intNorthing);
					// The point rectangle is widened by the current scale times 1000 divided by
					// 30, using integer division; at scale 25 that gives 25000/30 = 833 in both
					// directions.
					int aroundExt = ((VRApplication) activity.getApplicationContext()).getMapController().getCurrentScale() * 1000 / 30;
					rc.inflateRect(aroundExt, aroundExt);
					
					// The map tab is asked to show these bounds, copied into the viewranger
					// VRRectangle type that MainMap.IntentBuilder takes.
					Intent intent = MainActivity.createIntent(activity);
					MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
					
					// show the area around the location on the map
					MainMap.IntentBuilder.showBounds(intent, new com.normetia.viewranger.VRRectangle(rc.left, rc.top, rc.right, rc.bottom));			
					
					activity.startActivity(intent);
				}

			} else {
				boolean isSound = VRFileUtils.isAudioFile(url);
				// Video is tested only when the URL is not audio, so a URL matching both counts as
				// sound.
				boolean isVideo = !isSound && VRFileUtils.isVideoFile(url);

				String upcaseurl = url.toUpperCase();
				boolean isHttp = upcaseurl.startsWith("HTTP");

				// Searches the app folders for a local file matching the URL, skipping the
				// media-search excluded subpaths.
				File[] files = VRAppFolderManager.findFiles(url, true, false, VRAppFolder.subpathsToExcludeForMediaFileSearching());
				
				// Media goes down this path unless it is an HTTP URL with no local match. An HTTP
				// mp3 with a local copy plays the copy, one without is streamed below, and a
				// non-HTTP media URL with no local file is opened as a raw URL.
				if ((isSound || isVideo) && !(isHttp && files.length <= 0)) {
					// search for file at storage, and start player for it
					File f = null;
					if (files != null && files.length > 0) {
						f = files[0];
					}
					if (f != null) {
						if (VRFileUtils.isVideoFile(url)) {
							// start video player intent, using a new activity
							Intent viewExternal = new Intent(Intent.ACTION_VIEW);
							// A content URI with a read grant: a file URI would throw when it leaves the app.
							Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", f);
							viewExternal.setDataAndType(uri, "video/*");
							viewExternal.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							try {
								activity.startActivity(viewExternal);
							} catch (ActivityNotFoundException anfe) {
								VRDebug.logWarning("No activity for file("+f.getAbsolutePath()+"): "+anfe.toString());
								String tmpl = getResources().getString(R.string.ObjDet_NoPlayerAppForFile);
								String msg = tmpl.replace("%U", f.getName());
								Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
							}
						} else {
							// In case of sound, use VR Player intent, using a new activity
							if (activity instanceof VRActivity) {
								// Sound files are handed to the app's own player as a file URI.
								Intent i = VRIntentBuilder.getSoundPlayerIntent(activity.getApplicationContext(), Uri.fromFile(f));
								activity.startActivity(i);
							}
						}
					} else {
						// start activity the default way
						Intent viewExternal = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						try {
							activity.startActivity(viewExternal);
						} catch (ActivityNotFoundException anfe) {
							// Web browser app not found on device.
							String tmpl = getResources().getString(R.string.ObjDet_NoWebAppFoundToViewUrl);
							String msg = tmpl.replace("%U", url);
							Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// remote media links are streamed by the built-in players
					if (isSound && isHttp) {
						SoundPlayerFromLink(url);
						return true;
					}
					if (isVideo && isHttp) {
						VideoPlayerFromLink(url);
						return true;
					}

					// start activity the default way(web browser would handle this)
					Intent viewExternal = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

					try {
						activity.startActivity(viewExternal);
					} catch (ActivityNotFoundException anfe) {
						// Web browser app not found on device.
						String tmpl = getResources().getString(R.string.ObjDet_NoWebAppFoundToViewUrl);
						String msg = tmpl.replace("%U", url);
						Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
					}
				}
			}

			// Every path returns true, so the WebView never navigates by itself and each link is
			// handled only here.
			return true;
		}
	}
}
