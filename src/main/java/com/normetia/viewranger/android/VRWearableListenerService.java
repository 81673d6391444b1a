/*
 * Receives messages from a paired wearable and acts on them by path: starting, pausing or stopping
 * track recording, connecting GPS, opening the route list, and answering tile requests. Recording
 * commands go to the track controller when one exists, and otherwise fall back to the map document
 * and location service. Messages are ignored below API level 18.
 */
package com.normetia.viewranger.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.location.VRLocationDrivenService;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.tabs.profile.ProfileTabFragment;
import com.normetia.viewranger.utils.MiscUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.concurrent.TimeUnit;

public class VRWearableListenerService extends WearableListenerService
{
	@Override
	public void onPeerConnected(Node peer) {
	}
	@Override
	public void onPeerDisconnected(Node peer) {
	}
	
	@Override
	public void onMessageReceived(MessageEvent messageEvent)
	{
		if(Build.VERSION.SDK_INT < 18)
			return;
		
		String path = messageEvent.getPath();

		if ( path.equals("/start_track_recording") )
		{
			// With no controller, the request is stored in the document and the location service
			// is started. In both cases GPS is asked to connect.
			VRRecordTrackController recordConrtoller = VRRecordTrackControllerKeeper.getInstance();
			if ( recordConrtoller != null )
				recordConrtoller.startRecording(true, 0);
			else
			{
				VRMapDocument doc = VRMapDocument.getDocument();
				if ( doc != null )
					doc.setRecordingATrack(true);
				VRLocationDrivenService.startIfNot();
			}
			VRApplication.getApp().getGPSHolder().requestConnect(true);
		}
		else if ( path.equals("/stop_track_recording") )
		{
			VRRecordTrackController recordConrtoller = VRRecordTrackControllerKeeper.getInstance();
			// Reset happens only while the controller holds a track; the document then disconnects
			// GPS if it is not needed.
			if ( recordConrtoller != null && recordConrtoller.getRecordTrack() != null )
				recordConrtoller.reset();
			VRMapDocument.getDocument().disconnectGPSIfNotNeeded();
		}
		else if ( path.equals("/pause_track_recording") )
		{
			VRRecordTrackController recordConrtoller = VRRecordTrackControllerKeeper.getInstance();
			// Pausing calls stopRecording rather than reset, unlike the stop path.
			if ( recordConrtoller != null )
				recordConrtoller.stopRecording();
			VRMapDocument.getDocument().disconnectGPSIfNotNeeded();
		}
		else if ( path.equals("/start_gps") )
		{
			VRApplication.getApp().getGPSHolder().requestConnect(true);
		}
		else if (path.equals("/start_navigating"))
		{
			VRMapViewState.getMapsLastCenter();
			VRMapDocument.getDocument().getCountry();
			
			// Opens the main screen on the profile tab showing routes, then tells the watch that
			// routes were opened.
			Intent i = MainActivity.createIntent(this);
			MainActivity.IntentBuilder.switchTab(i, MainActivity.Tab.Profile);

			ProfileTabFragment.IntentBuilder.showRoutes(i);

			// A service has no task of its own to start the screen in.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);

			final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();

			// Listener callbacks run on a worker thread, so this waits up to two seconds without
			// stalling the UI. If the connection fails, the watch is not told.
			ConnectionResult r = googleApiClient.blockingConnect(2, TimeUnit.SECONDS);

			if ( r.isSuccess() )
			{
				Wearable.NodeApi.getConnectedNodes(googleApiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {

					@Override
					public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult)
					{
							for(Node n : getConnectedNodesResult.getNodes())
							{
								// Sends an empty payload to each connected node.
								Wearable.MessageApi.sendMessage(googleApiClient, n.getId(), "/opened_routes", new byte[0]);
							}
					}
				});
			}
		}
		else if ( path.contains("/requestTile") )
		{
			// Matches any path containing the tile request text and replies with the launcher
			// icon, encoded as bytes, under the "/sendTile?" path.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			String id = "/sendTile?";
			VRApplication.getVRGoogleApiClient().sendMessage(id, MiscUtils.bitmapToByteArray(bitmap));
		}
	}
	
	
}
