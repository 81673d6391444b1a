/*
 * Plots one series from the track being recorded, chosen by field type (35 GPS height, 34 map
 * height, 37 distance, 36 speed), over a trailing time window. prepareField does the full setup:
 * it builds the x data for the window, sets the caption and units, and calls initData, which sets
 * the graph's ranges. Later track updates rebuild the same window and call updateGraph, which only
 * swaps in the data. Both paths write row 0 of the shared mData. A null track or a track reset
 * puts a single zero point on the graph, and a size change reruns the track-update path.
 */
package com.normetia.viewranger.android.tripview.fields;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.normetia.util.VRGPSPosition;
import com.normetia.util.VRMath;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.graph.VRGraphView;
import com.normetia.viewranger.android.tripview.picker.VRTripViewPicker;
import com.normetia.viewranger.android.utils.VRUtils;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;

public class VRTripFieldGraphView extends VRTripFieldView
{
	/**
	 * Holds exactly one row, the single plotted series; the outer array is reused and only row 0
	 * is replaced.
	 */
	double[][] mData = null;
	private TextView mLabel = null;
	private TextView mUnits = null;
	private VRGraphView mGraph = null;
	private Handler mHandler = null;
	
	public VRTripFieldGraphView(Context context, ContainerType containerType)
	{
		super(context, containerType);
		mHandler = new Handler();
		mData = new double[1][]; 

		// With a null context nothing is inflated, so mLabel, mUnits and mGraph stay null; the
		// text setters check for that.
		if (context != null)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.vr_layout_tripfield_graph, this);

			mLabel = this.getTextViewById(R.id.vr_graph_label);
			mUnits = this.getTextViewById(R.id.vr_graph_units);
			formatLabelTextView(mLabel);
			View labelsPanel = this.findViewById(R.id.vr_graph_labels_panel);
			formatLabelBackground(labelsPanel);
			
			setTextSizeForSecondaryLabel(mLabel);
			setTextSizeForSecondaryLabel(mUnits);

			mGraph = (VRGraphView)this.findViewById(R.id.vr_datafield_graph);
			mGraph.setForTripView(true);
		}


	}

	@Override
	public void setLabel(String str)
	{
		if (mLabel != null)
		{
			if(str == null)
			{
				str = "";
			}
			// Posts only when the text actually changes, so repeated updates with the same caption
			// cost nothing.
			if (!str.equals(mLabel.getText()))
			{
				final String txt = str;

				VRUtils.runOnUIThreadOrPost(mHandler, new Runnable()
				{
					@Override
					public void run()
					{
						mLabel.setText(txt);
					}
				});

			}
		}
	}

	@Override
	public void setUnits(String str)
	{
		if (mUnits != null)
		{
			if(str == null)
			{
				str = "";
			}
			else
			{
				// A unit such as "m" is shown as " (m)", while null becomes an empty string with
				// no brackets.
				str = " ("+str+")";
			}
			if (!str.equals(mUnits.getText()))
			{
				final String txt = str;

				VRUtils.runOnUIThreadOrPost(mHandler, new Runnable()
				{
					@Override
					public void run()
					{
						mUnits.setText(txt);
					}
				});
			}
		}
	}

	@Override
	public void setValue(String value)
	{
	}

	/**
	 * Unlike initData, passes no new min or max bounds; it only replaces the y row and the x
	 * values.
	 */
	public void updateGraph(double[] newYData,double[] newXData)
	{

		if(mData != null && mData.length>0)
		{
			mData[0] = newYData;
			mGraph.setData(mData,newXData,true,true);
		}
	}

	public void initData(double[] yData,double[] xData, int dataType)
	{
		
		// xData must be non-empty because its first and last entries set the x range, and the y
		// range is the min and max of yData; the single-point array {0} gives both ranges as 0 to
		// 0.
		if(mData != null && mData.length>0 && xData != null && xData.length>0)
		{
			mData[0] = yData;
			mGraph.initData(mData, xData, new double[]{VRMath.min(yData)}, new double[]{VRMath.max(yData)}, xData[0], xData[xData.length-1], null, new int[]{dataType}, true);
			mGraph.initialiseViews();
			mGraph.setData(mData, xData, true, true);
		}
	}

	@Override
	public void setValue(double value)
	{
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		forceUpdate();
	}


	@Override
	public void prepareField()
	{
		VRRecordTrackController recCon = VRRecordTrackControllerKeeper.getInstance();

		VRTrack track_recorded = null;
		double[] graph_data = null;
		double[] graph_xdata = null;

		int toDisplayLengthType = VRMapDocument.getDocument().getLengthType();
		
		if(recCon != null)
		{
			track_recorded = recCon.getRecordTrack();
		}

		int graphType = 0;

		// One sample per pixel of width; the width is 0 before layout, so the display width is
		// used instead.
		int numberOfPointsNeeded = this.getWidth();

		if(numberOfPointsNeeded == 0)
		{
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

			numberOfPointsNeeded = wm.getDefaultDisplay().getWidth();
		}

		long startTime = 0;
		if(track_recorded != null)
		{
			// The window ends at the track's duration and spans the scroll window, clamped at 0; a
			// duration of 600000 with a window of 300000 starts at 300000, while a duration of
			// 100000 starts at 0.
			startTime = Math.max(0, track_recorded.getDuration() - VRMapDocument.getDocument().getTripViewScrollTimeWindow());
			graph_xdata = track_recorded.getTimeGraphData(startTime, track_recorded.getDuration(), numberOfPointsNeeded);
		}

		//Recalculate labels always, even if track data not available
		int titleSResId = VRTripViewPicker.titleResourceForFieldType(this.getFieldType());

		setLabel(str(titleSResId));

		//Now calculate graph data
		switch(getFieldType())
		{
		// Units are first shown for a height of 0; once data exists, they are redone from the
		// maximum taken before conversion.
		case 35: //GPS height
		{
			graphType = 7;
			setUnits(VRUnits.writeHeightUnitToString(0, toDisplayLengthType));
			if(track_recorded != null)
			{
				graph_data = track_recorded.getGPSHeightGraphData(startTime, track_recorded.getDuration(), numberOfPointsNeeded);

				double graph_height_max = VRMath.max(graph_data);
				graph_data = VRUnits.convertHeightArrayToHeightTypeArray(graph_data,toDisplayLengthType,-32000.0);
				setUnits(VRUnits.writeHeightUnitToString(graph_height_max, toDisplayLengthType));
			}
			break;
		}
		case 34: //Map height
		{
			graphType = 7;
			setUnits(VRUnits.writeHeightUnitToString(0, toDisplayLengthType));
			if(track_recorded != null)
			{
				graph_data = track_recorded.getMapHeightGraphData(startTime, track_recorded.getDuration(), numberOfPointsNeeded);
				double graph_height_max = VRMath.max(graph_data);
				graph_data = VRUnits.convertHeightArrayToHeightTypeArray(graph_data,toDisplayLengthType,-32000.0);
				setUnits(VRUnits.writeHeightUnitToString(graph_height_max, toDisplayLengthType));
			}
			break;
		}
		case 37: //Distance
		{
			graphType = 4;
			if(track_recorded != null)
			{
				graph_data = track_recorded.getDistanceGraphData(startTime, track_recorded.getDuration(), numberOfPointsNeeded);
				double graph_value_max = VRMath.max(graph_data);
				graph_data = VRUnits.convertDistanceArrayToDistanceTypeArray(graph_data,toDisplayLengthType,Double.MAX_VALUE);
				setUnits(VRUnits.writeLengthUnitToString(graph_value_max, toDisplayLengthType));
			}
			else
			{
				// With no track, the unit abbreviation is the one the length type picks for a
				// value of 0.
				setUnits(VRUnits.getLengthUnitAbbreviation(VRUnits.getLengthTypeToUse(0, toDisplayLengthType)));
			}
			break;
		}
		case 36: //Speed
		{
			graphType = 1;
			setUnits(VRUnits.getSpeedUnitAbbreviation(toDisplayLengthType));
			if(track_recorded != null)
			{
				// When a track exists, the speed graph replaces the field-type title with its own
				// caption.
				String graphLabel = str(R.string.q_graph_speed);
				this.setLabel(graphLabel);

				graph_data = track_recorded.getSpeedGraphData(startTime, track_recorded.getDuration(), numberOfPointsNeeded);
				VRMath.max(graph_data);
				graph_data = VRUnits.convertSpeedArrayToSpeedTypeArray(graph_data,toDisplayLengthType,Double.MAX_VALUE);
			}
			break;
		}
		}

		// Falls back to a single zero point whenever the track or the data is missing, so initData
		// always runs.
		if(graph_data != null && graph_xdata != null)
		{
			initData(graph_data, graph_xdata,graphType);
		}
		else
		{
			//has to be something
			double[] temp = new double[] { 0 };
			initData(temp,temp,0);
		}
	}

	@Override
	protected void onNavigationStateRecalculatedSecondStep()
	{
	}

	@Override
	public void onPositionUpdateSecondStep(VRGPSPosition newPosition)
	{
	}

	/**
	 * Reruns the normal track-update path with the current recording track, provided a controller
	 * exists.
	 */
	private void forceUpdate()
	{
		VRRecordTrackController recCon = VRRecordTrackControllerKeeper.getInstance();
		if (recCon != null)
			this.onRecordTrackUpdated(recCon.getRecordTrack());
	}

	/**
	 * Clears the graph's data, then re-initialises it with a single zero point and asks for a
	 * redraw.
	 */
	private void resetGraph()
	{
		if (mGraph != null)
		{
			mGraph.resetData();
			double[] temp = new double[] { 0 };
			this.initData(temp,temp,0);
			mGraph.postInvalidate();
		}
	}


	@Override
	public void onRecordTrackReset(VRTrack recordTrack)
	{
		resetGraph();

	}

	@Override
	protected void onRecordTrackUpdatedSecondStep(VRTrack recordTrack)
	{
		if (recordTrack == null)
		{
			this.resetGraph();
		}
		else
		{
			// Uses the same window rule as prepareField, but takes the sample count from
			// getWidth() with no display-width fallback.
			long duration = VRMapDocument.getDocument().getTripViewScrollTimeWindow();
			long start = Math.max(0, recordTrack.getDuration() - duration);
			long end = recordTrack.getDuration();
			double[] graph_xdata = recordTrack.getTimeGraphData(start, end, this.getWidth());
			double graph_height_max;

			// Field types other than these four leave the graph untouched on update; speed does
			// not redo its units here.
			switch(getFieldType())
			{
			case 35: //GPS height
			{
				double[] graph_data = recordTrack.getGPSHeightGraphData(start, recordTrack.getDuration(), this.getWidth());
				graph_height_max = VRMath.max(graph_data);
				graph_data = VRUnits.convertHeightArrayToHeightTypeArray(graph_data,VRMapDocument.getDocument().getLengthType(),-32000.0);
				setUnits(VRUnits.writeHeightUnitToString(graph_height_max, VRMapDocument.getDocument().getLengthType()));
				updateGraph(graph_data, graph_xdata);
				break;
			}
			case 34: //Map height
			{
				double[] graph_data;

				graph_data = recordTrack.getMapHeightGraphData(start, recordTrack.getDuration(), this.getWidth());
				graph_height_max = VRMath.max(graph_data);
				graph_data = VRUnits.convertHeightArrayToHeightTypeArray(graph_data,VRMapDocument.getDocument().getLengthType(),-32000.0);
				setUnits(VRUnits.writeHeightUnitToString(graph_height_max, VRMapDocument.getDocument().getLengthType()));
				updateGraph(graph_data, graph_xdata);
				break;
			}
			case 37: //Distance
			{
				double[] graph_data;
				graph_data = recordTrack.getDistanceGraphData(start, recordTrack.getDuration(), this.getWidth());
				graph_height_max = VRMath.max(graph_data);
				graph_data = VRUnits.convertDistanceArrayToDistanceTypeArray(graph_data,VRMapDocument.getDocument().getLengthType(),Double.MAX_VALUE);
				setUnits(VRUnits.writeLengthUnitToString(graph_height_max, VRMapDocument.getDocument().getLengthType()));
				updateGraph(graph_data, graph_xdata);
				break;
			}
			case 36: //Speed
			{
				double[] graph_data;
				graph_data = recordTrack.getSpeedGraphData(start, recordTrack.getDuration(), this.getWidth());
				VRMath.max(graph_data);
				graph_data = VRUnits.convertSpeedArrayToSpeedTypeArray(graph_data,VRMapDocument.getDocument().getLengthType(),Double.MAX_VALUE);
				updateGraph(graph_data, graph_xdata);
				break;
			}
			}
		}
	}

}
