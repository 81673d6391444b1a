package com.normetia.viewranger.network.compatibility.http;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.location.VRGpsCoordinate;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.overlay.VRBuddy;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Handles buddy requests
 */
public class HttpBuddyService extends HttpBaseService
{
    private static HttpBuddyService sInstance;

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static HttpBuddyService getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new HttpBuddyService();
        }
        return sInstance;
    }

    /**
     * Builds the request URL for submitting location to the server and querying buddies
     *
     * @param lat			latitude
     * @param lon			longitude
     * @param alt			altitude
     * @param heading		heading
     * @param speed			speed
     * @param positionTimeNanos	time position was measured, in nanoseconds
     * @param sharedPin		current shared pin
     * @param buddies		the list of buddies to broadcast and query status
     * @param prefsSendOnly	only include buddies that are switched on
     *
     * @return null on failure, the request URL otherwise
     */
    public String buildSubmitBuddyBeaconRequest(double lat, double lon, double alt, int heading, double speed, long positionTimeNanos, String sharedPin, Collection<VRBuddy> buddies, boolean prefsSendOnly)
    {
        // Position fields are added only when sharedPin is non-null. Without it the URL carries
        // only the trk list, straight after '?'.
        try
        {
            StringBuilder request = new StringBuilder();
            request.append(VRConfigure.getWebServiceBaseUrl());
            request.append("sendPosLatLong2.php?");
            if (sharedPin != null)
            {
                request.append("lat=");
                request.append(mWebDecimalFormat.format(lat));
                request.append("&long=");
                request.append(mWebDecimalFormat.format(lon));
                // A NaN altitude is left out. Altitude uses Double.toString rather than the 6-dp
                // format, so 12 appears as "12.0" and very large values may use exponent form,
                // such as "1.0E7".
                if (!Double.isNaN(alt))
                {
                    request.append("&alt=");
                    request.append(alt);
                }
                // Negative heading or speed values are left out.
                if (heading >= 0)
                {
                    request.append("&hdg=");
                    request.append(heading);
                }
                if (speed >= 0)
                {
                    request.append("&spd=");
                    request.append(mWebDecimalFormat.format(speed));
                }
                request.append("&shpin=");
                request.append(URLEncoder.encode(sharedPin, "UTF-8"));

                // Zero means no timestamp. The age is truncated to whole seconds and sent only
                // above 10, so 12.9 s gives "&elap=12".
                if (positionTimeNanos != 0)
                {
                    long delta = VRGpsCoordinate.getSystemTimeNanos() - positionTimeNanos;
                    delta = delta / (1000*1000*1000);
                    if (delta > 10)
                    {
                        request.append("&elap=");
                        request.append(delta);
                    }
                }

            }

            boolean first = true;
            if (buddies != null) for(VRBuddy buddy : buddies)
            {
                // Ignore bad or offline buddies
                if ((prefsSendOnly && !buddy.isOn()) || buddy.getName() == null || buddy.getPin() == null || !buddy.getUseHttp())
                    continue;

                String name = buddy.getName();
                String pin = buddy.getPin();

                // A buddy that would take the URL to 256 characters or more is skipped, but later
                // shorter ones can still fit. The estimate uses the unencoded name and pin plus 2
                // separators.
                if (request.length() + pin.length() + name.length() + 2 < 256)
                {
                    if (first)
                    {
                        first = false;
                        // '&' is needed only when position fields come first.
                        if (sharedPin != null)
                        {
                            request.append('&');
                        }
                        request.append("trk=");
                    }
                    else
                    {
                        request.append(',');
                    }
                    // Produces trk=name1,pin1,name2,pin2. URLEncoder percent-encodes commas inside
                    // names and pins, so they cannot break the pairing.
                    request.append(URLEncoder.encode(name, "UTF-8"));
                    request.append(',');
                    request.append(URLEncoder.encode(pin, "UTF-8"));
                }
            }

            return request.toString();
        }
        catch (UnsupportedEncodingException e1)
        {
            // UTF-8 is a required charset on every Java platform, so this path is not expected to
            // run.
            return null;
        }
    }

    /**
     * Creates and returns the worker task for broadcasting our position / getting buddy positions.
     *     
     * @param lat			latitude
     * @param lon			longitude
     * @param alt			altitude
     * @param heading		heading
     * @param speed			speed
     * @param measuredAt    time position was measured, in nanoseconds
     * @param sharedPin		current shared pin
     * @param buddies		the list of buddies to broadcast and query status
     * @param prefsSendOnly	only include buddies that are switched on
     * 
     */public Future<VRWebServiceResponse>
    	makeSubmitBuddyBeaconRequest(double lat,
                                     	 		double lon,
                                     	 		double alt,
                                     	 		int heading,
                                     	 		double speed,
                                                long measuredAt,
                                         		String sharedPin,
                                         		Collection<VRBuddy> buddies,
                                         		boolean prefsSendOnly)
    {
    	// The URL is built now, on the calling thread, so elap measures age at submission time
    	// rather than when the task runs.
    	final String request = buildSubmitBuddyBeaconRequest(lat, lon, alt, heading, speed,
                                                             measuredAt, sharedPin, buddies, prefsSendOnly);

    	Callable<VRWebServiceResponse> c =
    		new Callable<VRWebServiceResponse>()
    		{
				public VRWebServiceResponse call() throws Exception
				{
					// Runs on HttpExecutor's threads. doGet reports failures as error responses
					// rather than exceptions.
					return doGet(request, 17);
				}
    		};
        return HttpExecutor.get().submit(c);
    }

}
