/*
 * Shows a y-axis label, a graph with a centred indeterminate spinner, and an x-axis label, stacked
 * vertically, for the object held in Arguments. Construction sets the labels and starts an
 * AsyncTask that reads the track's points into mXData, taking altitude for graph type 7 or heart
 * rate for type 8 and storing -100 where a value is missing. Viewport changes from the graph start
 * a new load, or, while one is running, cancel it and set a flag so onPostExecute starts the
 * reload. A Timer-based helper shows the spinner only after a 500 ms delay unless it is cancelled
 * first. Detaching cancels the load and any pending spinner.
 */
package com.normetia.viewranger.android.overlay;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.graph.VRGraphView;
import com.normetia.viewranger.android.graph.VRGraphViewExtended;
import com.normetia.viewranger.android.graph.VRGraphYAxisLabelView;
import com.normetia.viewranger.android.sensors.controls.VRSensorHRValue;
import com.normetia.viewranger.android.sensors.controls.VRSensorValue;
import com.normetia.viewranger.android.sensors.controls.VRSensors;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBaseObjectKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRTrackPoint;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the graph's listener, so the graph reports viewport moves and unit label changes
 * back here.
 */
public class VRObjectDetailsGraphView extends LinearLayout implements VRGraphView.OnGraphViewPortChangedListener {
	protected VRObjectDetailsGraphView() { super(null); }

	private VRGraphViewExtended mUI_graphView;
	private TextView  mUI_xLabel;
    private VRGraphYAxisLabelView mUI_yLabel;
    private ProgressBar mUI_progress;

	/**
	 * Set when a viewport change arrives during a load; onPostExecute clears it and starts exactly
	 * one follow-up load.
	 */
	private boolean mLoadAgainAfterCancel;
	private LoadObjectGraphDataTask mLoadTask;

    /**
     * One value per track point, filled on the background thread in doInBackground; for graph type
     * 6 loadTexts reads its maximum to build the distance label.
     */
    private double[] mXData;
    /**
     * When it holds exactly one title, that title takes priority as the y label.
     */
    private String[] mTitles;

	private double mStartX;
	private double mEndX;

	/**
	 * Shared indicator that each task captures in onPreExecute; it is cancelled on detach and on a
	 * viewport change during a load.
	 */
	private CancelIndicator mCancelIndicator;

	private boolean mIsUpdate;
    /**
     * Volatile because the timer thread schedules the runnable that reads it; clearing it before
     * the 500 ms delay is up stops a pending spinner show.
     */
    private volatile boolean showProgress = false;
    private Activity activity;

    /**
     * Non-null while a delayed spinner show is pending, so at most one timer exists at a time.
     */
    private Timer mTimer_delay_progress;

    private Arguments arguments;

    /**
     * graph_type values used here are 5 (labels hidden, no padding), 6 (distance x label), 7
     * (altitude) and 8 (heart rate).
     */
    public static class Arguments {
        public VRBaseObjectKeeper mObject;
        public int graph_type; // display values depending from arguments

        public Arguments(VRBaseObjectKeeper object, int graphType) {
            mObject = object;
            graph_type = graphType;
        }

        public VRBaseObject getObject() {
            return mObject != null ? mObject.getObject() : null;
        }
    }

	/**
	 * Y label above, the graph with its load spinner in the middle, the x label below. Loading
	 * starts at once.
	 */
	public VRObjectDetailsGraphView(Activity activity, Arguments args) {
		super(activity);
		this.activity = activity;
		this.arguments = args;
		mCancelIndicator = new CancelIndicator();
		setOrientation(VERTICAL);
		mUI_yLabel = new VRGraphYAxisLabelView(activity);
		addView(mUI_yLabel);
		RelativeLayout pnlGraph = new RelativeLayout(activity);
		// Height 0 with weight 1 gives the graph panel all the vertical space the two labels
		// leave.
		addView(pnlGraph, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		mUI_graphView = new VRGraphViewExtended(activity);
		mUI_graphView.setOnGraphViewPortChangedListener(this);
		pnlGraph.addView(mUI_graphView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mUI_progress = new ProgressBar(activity);
		mUI_progress.setVisibility(GONE);
		mUI_progress.setIndeterminate(true);
		// Added to a RelativeLayout, so its layout params are RelativeLayout.LayoutParams, which
		// the next line casts in order to centre it.
		pnlGraph.addView(mUI_progress);
		((RelativeLayout.LayoutParams) mUI_progress.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
		mUI_xLabel = new TextView(activity);
		addView(mUI_xLabel);
		// justLabel false sets the labels and then starts the first load.
		loadTexts(null, false);
	}

	@Override
	protected void onDetachedFromWindow () {
		mGraphViewDataSet = false;
		if (mLoadTask != null){
			// This is the task's own cancel(), which signals the CancelIndicator it captured
			// rather than calling AsyncTask.cancel(boolean); clearing mLoadTask then makes the
			// next viewport change start a new task.
			mLoadTask.cancel();
			mCancelIndicator.cancel();
			mLoadTask = null;
		}
        // Stops any pending delayed spinner so its timer cannot post after detach.
        cancelProgressShow();

		super.onDetachedFromWindow();
	}

	/**
	 * The y label is chosen in this order: a single title, then type 7 (height), then type 8
	 * (heart rate); otherwise it stays as it was. justLabel true returns after the labels are set,
	 * which is how refreshLabel relabels without reloading.
	 */
	private void loadTexts(String unitName, boolean justLabel) {
        if (mTitles != null && mTitles.length == 1) {
            mUI_yLabel.setText(mTitles[0]);
        } else if (arguments.graph_type == 7) {
            mUI_yLabel.setText(activity.getString(R.string.trackGraphs_tab_height));
        } else if (arguments.graph_type == 8) {
            mUI_yLabel.setText(activity.getString(R.string.q_graph_hr));
        }
		
		String labelText = null;
		if (arguments.graph_type == 6) {
            labelText = formatXLabelForRoute(VRMath.max(mXData));
		} else {
            labelText = activity.getString(R.string.graphs_time);
            // For example, unitName "km" appends " (km)" to the time label.
            if (unitName != null) {
                labelText +=  " (" + unitName + ")";
            }
		}

        mUI_xLabel.setText(labelText);

		// Type 5 hides both labels and removes the graph padding, so the graph fills the whole
		// view.
		if (arguments.graph_type == 5) {
            mUI_yLabel.setVisibility(View.GONE);
            mUI_xLabel.setVisibility(View.GONE);
			mUI_graphView.setPadding(0, 0, 0, 0);
		}
		if(justLabel){
			return;
		}
		
		// false marks the first load; loads driven by the viewport set it to true.
		mIsUpdate = false;
		if(arguments.mObject != null) {
			VRBaseObject object = arguments.getObject();
			mLoadTask = new LoadObjectGraphDataTask();
			mLoadTask.execute(object);
		}
	}

	/**
	 * Builds a new WebView on each call, with JavaScript on, zoom, multiple windows and password
	 * and form saving off, scrollbars hidden, a default font size of 15 and 1 dp padding on every
	 * side.
	 */
	private WebView getConfiguredWebView() {
		WebView webView = new WebView(getContext ());
		
		// Use software rendering for the web view on Android 3.x+ (API>=11)
		if (Build.VERSION.SDK_INT>=11) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		}
		
        WebSettings settings = webView.getSettings();
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setSupportMultipleWindows(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setVerticalScrollbarOverlay(false);
        webView.setHorizontalScrollBarEnabled(false);
        settings.setDefaultFontSize(15);
        // Converts 1 dp to pixels for the current screen density.
        int padding = ScreenUtils.dp(1f);
        webView.setPadding(padding, padding, padding, padding);
        
        return webView;
	}

    /**
     * Appends the abbreviation of the unit that DistanceFormatter picks for this distance in the
     * user's length type, for example " (km)"; when the abbreviation is null or empty, only the
     * distance label is returned.
     */
    private String formatXLabelForRoute(double distance)
    {
        StringBuffer buf = new StringBuffer();

        buf.append(getResources().getString(R.string.trackGraphs_distance));
        Pair<Double, Integer> result = DistanceFormatter.convertMetersTo(distance, UserSettings.getInstance().getLengthType());
        String str = DistanceFormatter.getLengthUnitAbbreviation(VRApplication.getAppContext(), result.second);
        if (str != null  &&  str.length() > 0) {
            buf.append(" (");
            buf.append(str);
            buf.append(")");
        }
        return buf.toString();
    }

	/**
	 * Result meaning: true when data was built, false when cancelled partway through, and null
	 * when there is nothing to load.
	 */
	private class LoadObjectGraphDataTask extends AsyncTask<VRBaseObject, Integer, Boolean>  {
		private CancelIndicator cancelIndiCator;

		@Override
		protected void onPreExecute() {
			// Takes the shared indicator on the UI thread.
			cancelIndiCator = mCancelIndicator;
		}

		@Override
		protected Boolean doInBackground(VRBaseObject... params0) {
			if (isCancelled()) {
				return null;
			}
			VRBaseObjectKeeper objkeeper;
            if (arguments.mObject != null) {
                objkeeper = arguments.mObject;
            } else {
                return null;
            }
            VRBaseObject o = objkeeper.getObject();
            // A null object also fails instanceof, so both a missing object and a non-track return
            // null.
            if (!(o instanceof VRTrack)) {
                // no object or no track points to show
                return null;
            }
            VRTrack track = (VRTrack) o;
            VRTrackPoint[] p = track.getTrackPoints();

			if (isCancelled()) {
				return false;
			}

			// A new array sized to the point count replaces the previous data on every load.
			mXData = new double[p.length];

			for (int i = 0; i < p.length; i++){
                double value;
                if (arguments.graph_type == 7) {
                    value = p[i].getAltitude();
                } else if (arguments.graph_type == 8) {
                    // A heart rate is taken only when the HR sensor entry is a VRSensorHRValue; a
                    // missing map or a missing entry gives NaN.
                    VRSensorValue hr = p[i].getSensorValues() != null ? p[i].getSensorValues().get(VRSensors.TYPE_HR_SENSOR) : null;
                    value = hr instanceof VRSensorHRValue ? ((VRSensorHRValue) hr).getValue() : Double.NaN;
                } else {
                    value = Double.NaN;
                }

				// Missing values become -100 so every point has a finite value; for example, a
				// point with no heart rate stores -100.
				if (Double.isNaN(value)){
					value = -100;
				}
				
				mXData[i] = value;
			}

			if (isCancelled()) {
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result leaves the graph's visibility unchanged; the spinner is hidden
			// whatever the result.
			if (result != null) {
				boolean success =  result.booleanValue();
				if (success) {
					mUI_graphView.setVisibility(VISIBLE);
				}
			}

			setGraphProgressVisibility(false);

			// The flag is cleared before the reload starts, so repeated viewport changes during
			// one load lead to a single reload.
			if (mLoadAgainAfterCancel) {
				mLoadAgainAfterCancel = false;
				mIsUpdate = true;
				VRBaseObject object = arguments.getObject();
				mLoadTask = new LoadObjectGraphDataTask();
				mLoadTask.execute(object);
			}
		}

		/**
		 * Before onPreExecute has run, the captured indicator is still null, so this does nothing.
		 */
		public void cancel() {
			if (cancelIndiCator != null) {
				cancelIndiCator.cancel();
			}
		}
	}

	@Override
	public void viewPortChanged(double startX, double endX) {
		mStartX = startX;
		// endX is added to startX, so it acts as a width: startX 10 and endX 5 give mEndX 15.
		mEndX = startX + endX;
		
		mIsUpdate = true;
		
		// An AsyncTask instance runs only once, so each load needs a new task; a running task is
		// cancelled and the reload is deferred to its onPostExecute.
		if (mLoadTask != null && mLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
			mLoadAgainAfterCancel = true;
			mLoadTask.cancel();
			mCancelIndicator.cancel();
		} else {
			VRBaseObject object = arguments.getObject();
			mLoadTask = new LoadObjectGraphDataTask();
			mLoadTask.execute(object);
		}	
	}

	/**
	 * Exponential smoothing with factor 0.5 over each run of positive values; a value of zero or
	 * below is copied unchanged and restarts the filter. For example, [2, 4, 0, 6, 8] gives [2, 3,
	 * 0, 6, 7], so -100 placeholders break runs.
	 */
	public static double[] smooth(double[] originalData) {
		double smoothed[] = new double[originalData.length];
		double filteredValue = Double.NaN;
		
		for (int i = 0; i < originalData.length; i++) {
			if (originalData[i] <= 0) {
				smoothed[i] = originalData[i];
				filteredValue = Double.NaN;
			} else {
				if (Double.isNaN(filteredValue)) {
					filteredValue = originalData[i];
				} else {
					filteredValue = 0.5 * filteredValue + 0.5 * originalData[i];
				}
				smoothed[i] = filteredValue;
			}
		}
		return smoothed;
	}

	@Override
	public void refreshLabel(String unitAbbreviation) {
		loadTexts(unitAbbreviation, true);
	}

    /**
     * Synchronized together with showProgressWithDelay so that two threads cannot both create a
     * timer.
     */
    private synchronized void setGraphProgressVisibility(boolean visible) {
        if (visible) {

            showProgressWithDelay();

        } else {
            cancelProgressShow();
            mUI_progress.setVisibility(GONE);
        }
    }

    private synchronized void showProgressWithDelay()
    {
        // A second request while a show is pending is ignored.
        if (mTimer_delay_progress != null) { //Only one
            return;
        }

        showProgress = true;
        mTimer_delay_progress = new Timer();
        // TimerTask runs on the timer's thread, so it posts to the progress bar to change
        // visibility on the UI thread; showProgress is checked there so that a cancel within 500
        // ms wins.
        mTimer_delay_progress.schedule(new TimerTask() {
            @Override
            public void run() {
                mUI_progress.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!showProgress) {
                            return;
                        }
                        mUI_progress.setVisibility(VISIBLE);
                        mUI_progress.bringToFront();
                    }
                });
            }
        }, 500);
    }

    private void cancelProgressShow() {
        // The flag is cleared first, so a runnable that is already posted does nothing even though
        // the timer can no longer be stopped.
        showProgress = false;
        if (mTimer_delay_progress != null) {
            try {
                mTimer_delay_progress.cancel();
                mTimer_delay_progress = null;
            } catch ( Exception e ) { }
        }
    }

	private boolean mGraphViewDataSet;

}
