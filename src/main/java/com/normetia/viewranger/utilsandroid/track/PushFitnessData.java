/*
 * Uploads one track segment to Google Fit as a walking activity summary plus a distance total over
 * the same time span. The constructor builds a history client with write scopes for location and
 * activity and connects it. onConnected then starts a background task that inserts the activity
 * set, waits up to a minute, and inserts the distance set only if that succeeded. The client is
 * held in a static field shared by all instances, and a failed connection only shows an optional
 * toast.
 */
package com.normetia.viewranger.utilsandroid.track;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import java.util.concurrent.TimeUnit;

public class PushFitnessData implements GoogleApiClient.ConnectionCallbacks,
       GoogleApiClient.OnConnectionFailedListener {

   private Context context;
   private static GoogleApiClient mClient = null;
   private TrackSegmentInfo mFitnessSegment;
   /**
    * Set only by the constructor; when false, a failed connection is silent.
    */
   private boolean showToastOnConnectionFailure = false;

   public PushFitnessData(Application context, TrackSegmentInfo fittnessSegment, boolean showToast, Location location) {

       mFitnessSegment = fittnessSegment;
       this.context =  context.getApplicationContext();
       showToastOnConnectionFailure = showToast;

       GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context.getApplicationContext());
       builder.addApi(Fitness.HISTORY_API);
       builder.addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"));
       builder.addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"));
       builder.addConnectionCallbacks(this);
       builder.addOnConnectionFailedListener(this);
       // Connects with the device's default account instead of asking which account to use.
       builder.useDefaultAccount();

       mClient = builder.build();

       // connect returns at once; the outcome arrives later through onConnected or
       // onConnectionFailed on this object.
       mClient.connect();

   }

   @Override
   public void onConnected(Bundle bundle) {
       // await blocks, so both inserts run in a fresh AsyncTask and not on the thread that
       // delivers this callback.
       new InsertAndVerifyDataTask().execute();
   }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    if (showToastOnConnectionFailure)
        Toast.makeText(context , " google fit connection failed", Toast.LENGTH_SHORT).show();
    }

    private class InsertAndVerifyDataTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
		    DataSet dataSet = insertActivityData();
		    // Insert the data and wait for the result, which is possible here
		    // because this runs in the background. The timeout prevents hanging.
		    com.google.android.gms.common.api.Status insertStatus =
		        Fitness.HistoryApi.insertData(mClient, dataSet)
		            .await(1, TimeUnit.MINUTES);

		    // Only insert the distance if the activity insertion succeeded.
		    if (!insertStatus.isSuccess()) {

		        // The failed status is discarded and the task ends without sending the distance.
		        return null;
		    }

		    dataSet=insertDistanceData();
		    insertStatus =
			        Fitness.HistoryApi.insertData(mClient, dataSet)
			            .await(1, TimeUnit.MINUTES);
			    if (!insertStatus.isSuccess()) {

			        return null;
			    }

		    return null;
		}

	}

	// Create a data source
	private DataSet insertActivityData() {
		DataSource.Builder datasource=new DataSource.Builder();

		datasource.setAppPackageName(context.getPackageName());
		// An aggregate summary type, so one data point describes the whole interval rather than
		// individual samples.
		datasource.setDataType(DataType.AGGREGATE_ACTIVITY_SUMMARY);
		datasource.setStreamName("VRFitnessData - activity");
		datasource.setType(DataSource.TYPE_RAW);

		DataSet dataSet = DataSet.create(datasource.build());

        DataPoint dataPointS = dataSet.createDataPoint();

        // Both times come from the segment in milliseconds; TrackSegmentInfo defaults them to -1
        // if they were never set.
        dataPointS.setTimeInterval(mFitnessSegment.startTime, mFitnessSegment.stopTime, TimeUnit.MILLISECONDS);

        dataPointS.getValue(Field.FIELD_ACTIVITY).setActivity("walking");

        // duration is a long in milliseconds narrowed to int; a two-hour walk is 7,200,000, well
        // inside the int range.
        dataPointS.getValue(Field.FIELD_DURATION).setInt((int)mFitnessSegment.duration);
        // One segment, because the whole span is reported as a single walking activity.
        dataPointS.getValue(Field.FIELD_NUM_SEGMENTS).setInt(1);


        dataSet.add(dataPointS);

        return dataSet;
	}

	private DataSet insertDistanceData() {
		DataSource.Builder datasource=new DataSource.Builder();

		datasource.setAppPackageName(context.getPackageName());
		datasource.setDataType(DataType.AGGREGATE_DISTANCE_DELTA);
		datasource.setStreamName("VRFitnessData - distance");
		datasource.setType(DataSource.TYPE_RAW);

		DataSet dataSet = DataSet.create(datasource.build());

		DataPoint dataPointS = dataSet.createDataPoint();

		dataPointS.setTimeInterval(mFitnessSegment.startTime, mFitnessSegment.stopTime, TimeUnit.MILLISECONDS);

		// length is a double in meters narrowed to float; the NaN default stays NaN after the
		// cast.
		dataPointS.getValue(Field.FIELD_DISTANCE).setFloat((float)mFitnessSegment.length);

		dataSet.add(dataPointS);

		return dataSet;
	}

}
