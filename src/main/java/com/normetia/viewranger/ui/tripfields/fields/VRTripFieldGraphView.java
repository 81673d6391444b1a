/*
 * Draws a scrolling line graph of one recorded-track quantity, chosen by field type: GPS height,
 * map height, HR, speed or distance. prepareField sets the label and units and initialises the
 * graph, using a one-point dummy series when there is no active track. onRecordTrackUpdated
 * fetches fresh data and passes it to updateGraph; forceUpdate also runs it whenever the view's
 * size changes. Both limit the data to the newest scroll time window of the track's duration and
 * pass the view width to the data queries. Label and unit changes go through
 * MiscUtils.runOnUIThreadOrPost with the view's handler, and map height arrives asynchronously on
 * the main thread.
 */
package com.normetia.viewranger.ui.tripfields.fields;

import android.content.Context;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.graph.VRGraphView;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRTrackGraphStats;
import com.normetia.viewranger.overlay.VRTrackStats;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.cancel.ActivityCancelIndicator;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class VRTripFieldGraphView extends VRTripFieldView {

	/**
	 * One-element array whose only slot holds the current series. initData and updateGraph replace
	 * that slot and hand the whole array to the graph.
	 */
	double[][] mData = null;
	
	private TextView mLabel = null;
	private TextView mUnits = null;	
	private VRGraphView mGraph = null;	
	/**
	 * Created on the constructing thread and used to post label and unit changes to it.
	 */
	private Handler mHandler = null;
	
	private VRTrack mCurrentTrack = null;
	
	/**
	 * Passed to every duration query made by this view.
	 */
	private ActivityCancelIndicator mCancelIndicator;

	public VRTripFieldGraphView(Context context, ContainerType containerType) {
		super(context, containerType);

		mCancelIndicator = new ActivityCancelIndicator(context);
		
		mHandler = new Handler();
		
		mData = new double[1][];
		
		// Without a context nothing is inflated, and the label, units and graph stay null;
		// setLabel and setUnits check for that.
		if (context != null) {
			LayoutInflater inflator = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
			inflator.inflate(R.layout.vr_layout_tripfield_graph, this);
			
			mLabel = getTextViewById(R.id.vr_graph_label);
			mUnits = getTextViewById(R.id.vr_graph_units);
			
			formatLabelTextView(mLabel);
			
			View labelPanel = findViewById(R.id.vr_graph_labels_panel);
			formatLabelBackground(labelPanel);
			
			setTextSizeForSecondaryLabel(mLabel);			
			setTextSizeForSecondaryLabel(mUnits);
			
			mGraph = (VRGraphView) findViewById(R.id.vr_datafield_graph);			
			mGraph.setForTripView(true);
		}
	}
	
    @Override
    public void setLabel(String label) {
        if (mLabel == null) {
            return;
        }

        if (label == null) {
            label = "";
        }

        CharSequence existingLabel = mLabel.getText();

        // String.equals matches only a String with the same characters, so the post is skipped
        // when the view already holds exactly this text.
        if (label.equals(existingLabel)) {
            return;
        }

        final String txt = label;
        MiscUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
            @Override
            public void run() {
                mLabel.setText(txt);
            }
        });
    }

    @Override
    public void setUnits(String units) {
        if (mUnits == null) {
            return;
        }

        if (units == null) {
            units = "";
        } else {
            // Wrapped in brackets, so "m" is shown as " (m)"; null clears the units instead.
            units = " (" + units + ")";
        }

        CharSequence existingUnits = mUnits.getText();

        if (units.equals(existingUnits)) {
            return;
        }

        final String txt = units;
        MiscUtils.runOnUIThreadOrPost(mHandler, new Runnable() {
            @Override
            public void run() {
                mUnits.setText(txt);
            }
        });
    }

    @Override
    public void setValue(double value) {
        // Not implemented
    }

    @Override
    public void setValue(String txt) {
        // Not implemented
    }

    public void updateGraph(double[] data, double[] timeData) {
		
		if (mData == null || (mData == null || mData.length <= 0))
			return;
		
		// Replaces the single series in place and pushes it to the graph with the given time axis.
		mData[0] = data;
		
		mGraph.setData(mData, timeData, true, true);
	}	
		
    public void initData(double[] data, double[] timeData, int color) {
        if (mData == null || (mData == null || mData.length <= 0))
            return;

        // An empty time axis is rejected because the x range below reads its first and last
        // element.
        if (timeData == null || timeData.length <= 0)
            return;

        mData[0] = data;
        // setup view and graph
        mGraph.initData(mData, 
            timeData, 
            new double[] { VRMath.min( data ) }, 
            new double[] { VRMath.max( data ) }, 
            timeData[0], 
            timeData[timeData.length - 1], 
            null, 
            new int[] { color }, 
            true);			
        
        mGraph.initialiseViews();
        mGraph.setData(mData, timeData, true, true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

    	super.onSizeChanged(w, h, oldw, oldh);

    	// Refetches the data after a resize, since the data queries take the view width.
    	forceUpdate();
    }

	@Override
	public void prepareField() {
		int fieldType = getFieldType();

		VRTrack activeTrack = null;
		
		VRRecordTrackController tc = VRRecordTrackControllerKeeper.getInstance(getContext());
		
	    UserSettings settings = UserSettings.getInstance();
	    int lengthType = settings.getLengthType();

	    double[] graphData = null;
	    
	    if (tc != null) {
	    	activeTrack = tc.getRecordTrack();
	    }

	    // Ensure not zero - fall back to the display width
	    int width = getWidth();
	    // Before layout getWidth returns 0, so the display width is used then.
	    if (width == 0) {
	    	
	    	WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	    	Display display = wm.getDefaultDisplay();
	    	width = display.getWidth();
	    }
	    
	    double[] timeData = null;
	    // Only if track is not null
	    long startTime = 0;
	    long endTime = 0;
	    VRTrackStats stats = null;

	    if (activeTrack != null) {
	    	stats = activeTrack.getStats();
	    	
	    	// Keeps the newest part of the track. With a 600000 ms duration and a 300000 ms window
	    	// the data runs from 300000 to 600000, and a track shorter than the window starts at
	    	// 0.
	    	long TIME_WINDOW_MILLIS = UserSettings.getInstance().getTripViewScrollTimeWindow();

	    	// For a scrolling graph we want the most recent subset of data
	    	
	    	startTime = Math.max(0,  stats.getDurationBlocking(mCancelIndicator) - TIME_WINDOW_MILLIS);
	    	
	    	endTime = stats.getDurationBlocking(mCancelIndicator);
	    	
	    	timeData = VRTrackGraphStats.getTimeGraphData(activeTrack, startTime, endTime, width, null);
	    	
	    	
	    	// An empty array rather than null, so a track with no time samples still counts as
	    	// having time data at the end.
	    	if (timeData == null) {
	    		timeData = new double[0];
	    	}
	    }

	    int color = 0;
	    
	    // The field type's title is set first; the HR and speed branches replace it with their own
	    // string once a track exists.
	    setLabel(str(VRTripViewPicker.titleResourceForFieldType(fieldType)));
	    
	    switch (fieldType) {
	    case 35: {
	    	// Units for a zero height are shown until data exists; with a track they are
	    	// recomputed from the maximum height.
	    	setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), 0.0, lengthType));
	    	if (activeTrack != null) {
	    		graphData = VRTrackGraphStats.getGPSHeightGraphData(activeTrack, startTime, stats.getDurationBlocking(mCancelIndicator), width, null);
	    		if (graphData == null) {
	    			graphData = new double[0];
	    		}

	    		// The maximum is taken before unit conversion and is the value the unit string is
	    		// chosen from.
	    		final double maxHeightInMeters = VRMath.max(graphData);
	    		graphData = VRUnits.convertHeightArrayToHeightTypeArray(graphData, lengthType, -32000.0);

	    		setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), maxHeightInMeters, lengthType));

	    	}

            color = 7;
	    }
	    break;
	    
	    case 34: {
	    	setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), 0.0, lengthType));
	    	if (activeTrack != null) {
	    		// The query is observed on the main thread, and its callback only updates the
	    		// units. graphData stays null in this branch, so the graph is initialised with the
	    		// dummy series below.
	    		VRTrackGraphStats.getMapHeightGraphData(activeTrack, startTime, stats.getDurationBlocking(mCancelIndicator), width, null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<double[]>() {

                        @Override
                        public void call(double[] data) {
                            if (data == null) {
                                data = new double[0];
                            }

                            final double max = VRMath.max(data);
                            VRUnits.convertHeightArrayToHeightTypeArray(data, lengthType, Double.NaN);

                            setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), max, lengthType));
                        }
                    });

	    	}

            color = 7;
	    }
	    
	    break;
        case 55: {
            color = 8;
	    	setUnits("bpm");
	    	if (activeTrack != null) {
	    		
	    		setLabel(str(R.string.q_graph_hr));
	    		
	    		graphData = VRTrackGraphStats.getHRGraphData(activeTrack, startTime, stats.getDurationBlocking(mCancelIndicator), width);

	    		if (graphData == null) {
	    			graphData = new double[0];
	    		}
	    		
	    		double max = VRMath.max(graphData);
	    	}
	    }
	    
	    break;
    case 36: {
    	// The speed unit abbreviation for the user's length type is shown with or without a track.
    	setUnits(VRUnits.getSpeedUnitAbbreviation(lengthType));
    	if (activeTrack != null) {
    		
    		setLabel(str(R.string.trackGraphs_speed));
    		
    		graphData = VRTrackGraphStats.getSpeedGraphData(activeTrack, startTime, stats.getDurationBlocking(mCancelIndicator), width, null);
    		
    		if (graphData == null) {
    			graphData = new double[0];
    		}
    		
    		double max = VRMath.max(graphData);
    		graphData = VRUnits.convertSpeedArrayToSpeedTypeArray(graphData, lengthType, Double.MAX_VALUE);
    	}

        color = 1;
    }
	    break;
    case 37: {

    	if (activeTrack != null) {

    		graphData = VRTrackGraphStats.getDistanceGraphData(activeTrack, startTime, stats.getDurationBlocking(mCancelIndicator), width, null);
    		if (graphData == null) {
    			graphData = new double[0];
    		}
    		double max = VRMath.max(graphData);
    		graphData = VRUnits.convertDistanceArrayToDistanceTypeArray(graphData, lengthType, Double.MAX_VALUE);
    		setUnits(DistanceFormatter.writeLengthUnitToString(VRApplication.getAppContext(), max, lengthType));
    	} else {
    		setUnits(DistanceFormatter.getLengthUnitAbbreviation(VRApplication.getAppContext(), DistanceFormatter.getTypeForLength(0.0, lengthType)));
    	}

        color = 4;
    }
    break;  
 }
	    
 // No active track, or a branch that set no series, leaves one of these null; the graph then gets
 // a single zero point with colour 0.
 if ((timeData == null) || (graphData == null)) {
     double[] dummyData = { 0 };
     initData(dummyData, dummyData, 0);
 } else {
     initData(graphData, timeData, color);
 }
}

	private void forceUpdate() {
		
		// Replays the current recording track; a null track makes onRecordTrackUpdated reset the
		// graph.
		VRRecordTrackController tc = VRRecordTrackControllerKeeper.getInstance();
		if (tc != null) {
			onRecordTrackUpdated(tc.getRecordTrack());
		}
	}
	
	private void resetGraph() {
		
		if (mGraph != null) {
			// Clears the graph and reinitialises it with one zero point. postInvalidate requests a
			// redraw and may be called from outside the UI thread.
			mGraph.resetData();
			
			double[] dummyData = {0};
			initData(dummyData, dummyData, 0); 
			mGraph.postInvalidate();
		}
	}
	
    @Override
    protected void onRecordTrackUpdated(VRTrack activeTrack) {

    	// A null track clears the graph instead of fetching data.
    	if (activeTrack == null) {
    		resetGraph();
    		return;
    	}
    	
    	VRTrackStats stats = activeTrack.getStats();
     
    	// When the track differs from mCurrentTrack, the old series is cleared before the new one
    	// is drawn.
    	if (mCurrentTrack != null && mCurrentTrack != activeTrack) {
    		// Current track is different to active track - let's reset
    		resetGraph();
    	}
    	
        int fieldType = getFieldType();

        double[] graphData = null;
    	
    	final long TIME_WINDOW_MILLIS = UserSettings.getInstance().getTripViewScrollTimeWindow();
    	// Same window as in prepareField, so each update covers the newest part of the track.
    	final long startTime = Math.max(0,  stats.getDurationBlocking(mCancelIndicator) - TIME_WINDOW_MILLIS);
    	final long endTime = stats.getDurationBlocking(mCancelIndicator);
    	
    	// Get time data
    	final double[] timeData = VRTrackGraphStats.getTimeGraphData(activeTrack, startTime, endTime, getWidth(), null);
    	
    	// Create graph data based on the field in view
    	
        switch (fieldType) {
        case 35: {
        
            graphData = VRTrackGraphStats.getGPSHeightGraphData(activeTrack, startTime, stats.getDurationBlocking(mCancelIndicator), getWidth(), null);
            
            if (graphData == null) {
            	graphData = new double[0];
            }
            
        	// The maximum is taken before invalid heights become NaN and before unit conversion;
        	// it picks the unit string.
        	double max = VRMath.max(graphData);
        	
			for (int i = 0; i < graphData.length; i++) {
				
				if (graphData[i] < -30000) {
					// Invalid heights become gaps in the graph
					graphData[i] = Double.NaN;
				}
			}
        	
			graphData = VRUnits.convertHeightArrayToHeightTypeArray(graphData, UserSettings.getInstance().getLengthType(), -32000.0);
			
        	setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), max, UserSettings.getInstance().getLengthType()));
        	updateGraph(graphData, timeData);
        }
            break;

        case 34: {

            // Queried asynchronously. The callback runs on the main thread and draws with the
            // timeData captured from this update.
            VRTrackGraphStats.getMapHeightGraphData(activeTrack, startTime, stats.getDurationBlocking(mCancelIndicator), getWidth(), null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<double[]>() {

                    @Override
                    public void call(double[] data) {
                        if (data == null) {
                            data = new double[0];
                        }

                        final double max = VRMath.max(data);
                        final double[] graphData = VRUnits.convertHeightArrayToHeightTypeArray(data, UserSettings.getInstance().getLengthType(), Double.NaN);

                        setUnits(DistanceFormatter.writeHeightUnitToString(VRApplication.getAppContext(), max, UserSettings.getInstance().getLengthType()));
                        updateGraph(graphData, timeData);
                    }
                });
        }
        break;
        case 55: {
        	
            // HR data is drawn without conversion, and the units set by prepareField are kept.
            graphData = VRTrackGraphStats.getHRGraphData(activeTrack, startTime, stats.getDurationBlocking(mCancelIndicator), getWidth());
            
            if (graphData == null) {
            	graphData = new double[0];
            }
            
    		double max = VRMath.max(graphData);
    		updateGraph(graphData, timeData);
        }
        
        break;
        case 36: {
        	
            graphData = VRTrackGraphStats.getSpeedGraphData(activeTrack, startTime, stats.getDurationBlocking(mCancelIndicator), getWidth(), null);

            if (graphData == null) {
            	graphData = new double[0];
            }
            
        	double max = VRMath.max(graphData);
        	// Converted to the user's speed unit; the units text is left as it is.
        	graphData = VRUnits.convertSpeedArrayToSpeedTypeArray(graphData, UserSettings.getInstance().getLengthType(), Double.MAX_VALUE);
        	updateGraph(graphData, timeData);
        }
        
            break;
        
        case 37: {
        	
            graphData = VRTrackGraphStats.getDistanceGraphData(activeTrack, startTime, stats.getDurationBlocking(mCancelIndicator), getWidth(), null);

            if (graphData == null) {
            	graphData = new double[0];
            }
            
        	double max = VRMath.max(graphData);
        	
        	graphData = VRUnits.convertDistanceArrayToDistanceTypeArray(graphData, UserSettings.getInstance().getLengthType(), Double.MAX_VALUE);
        	
			// The units come from the distance maximum taken before conversion.
			setUnits(VRUnits.writeLengthUnitToString(max, UserSettings.getInstance().getLengthType()));
        	updateGraph(graphData, timeData);
        }
        
            break;
        }
    }
    
    @Override
    protected void onNavigationStateRecalculatedSecondStep() {
    }

    @Override
    public void onPositionUpdate(VRGPSPosition position) {
    }    
}
