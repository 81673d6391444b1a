/*
 * Fetches point-of-interest matches from the web service in three stages. A prepare request
 * reports how many matches exist, get requests page through them, and a complete request ends the
 * search. Each stage's Future is waited on in turn, so the call blocks until the whole exchange
 * finishes.
 */
package com.normetia.viewranger.content;

import android.util.Log;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpObjectService;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.settings.MapSettings;

import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class VRPOIWebSearchHandler
{
	public static boolean search(String term, boolean pExactMatch, int distance, VRCoordinate coord, 
			boolean pSearchServer, boolean pIncludeThirdParty, 
			Vector<VRMarker> results, int max_points)
	{
		if(results == null) return false;
		int numPointsGot = 0;
		int pointsLeftToGet = 0;
		boolean lOK = true;
		short country = MapSettings.getInstance().getCountry();
		HttpObjectService webService = HttpObjectService.getInstance();
		Future<VRWebServiceResponse> preparePoiSearchResponse = webService.makePOISearchPrepareRequest(country,
																											  coord,
																											  term, 
																											  pExactMatch,
																											  distance,
																											  pSearchServer,
																											  pIncludeThirdParty);
		try {
			int numTotalPointsFound = preparePoiSearchResponse.get().getAvailablePOICount();
			numPointsGot = 0;
			// Caps the fetch at max_points: with 400 matches and a cap of 250, only 250 are
			// requested.
			pointsLeftToGet = (numTotalPointsFound > max_points ? max_points : numTotalPointsFound);
			int startPosition = 0;
	
			while(pointsLeftToGet > 0)
			{
				// Each request asks for everything still wanted from startPosition. If a page
				// returns 100 of 250, the next request starts at 100 and asks for 150.
				Future<VRWebServiceResponse> poiSearchGetResponse = webService.makePOISearchGetRequest(pointsLeftToGet,startPosition,country);
				VRWebServiceResponse getResponse = poiSearchGetResponse.get();
				if(getResponse.isError())
				{
					lOK = false;
					break;
				}
				else
				{
					Vector<VRMarker> listPOIs = getResponse.getPOISearchResultSet();
					// Stop when the server returns nothing more
					if(listPOIs == null || listPOIs.isEmpty())
					{
						// An empty page ends the loop early, so a server that returns fewer
						// markers than it reported cannot keep the loop running.
						break;
					}
					numPointsGot = listPOIs.size();
					startPosition += numPointsGot;
					pointsLeftToGet -= numPointsGot;
					for(int i = 0;i < listPOIs.size();i++)
					{
						results.add(listPOIs.get(i));
					}
				}
			}
			// Complete the POI Search Service
			Future<VRWebServiceResponse> poiCompleteResponse = webService.makePOICompleteRequest();
			// The complete request is also sent after an error page, so false can be returned
			// here; markers already added stay in results.
			poiCompleteResponse.get();
			return lOK;
		
		}
		catch(InterruptedException e)
		{
			VRDebug.logWarning("Error searching server POIs: " + e.toString());
		}
		catch(CancellationException e)
		{
			VRDebug.logWarning("Error searching server POIs: " + e.toString());
		}
		catch(ExecutionException e)
		{
			VRDebug.logWarning("Error searching server POIs: " + e.toString());
			VRDebug.logWarning(Log.getStackTraceString(e.getCause()));
		}
		
		// Reached only through an exception: the complete request is not sent, and results keeps
		// any pages already added.
		return false;
	}
}
