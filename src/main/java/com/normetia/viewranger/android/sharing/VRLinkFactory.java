/*
 * Builds shareable web links for tracks, routes and buddy beacons by appending a value encoded
 * with VRBase64B.encodeString to a fixed address; VRLinkParser splits the beacon value
 * "bb[]=user;server" back apart.
 */
package com.normetia.viewranger.android.sharing;

import com.normetia.util.VRBase64B;

public class VRLinkFactory
{
	public static String getTrackLink( String trackId )
	{
		return "http://my.maps.example/track/details/" + VRBase64B.encodeString( trackId );
	}
	
	public static String getRouteLink( String routeId )
	{
		return "http://my.maps.example/route/details/" + VRBase64B.encodeString( routeId );
	}
	
	public static String getBeaconShareLink( String username, String serverAddr )
	{
		return "http://www.maps.example/buddybeacon?a=" + VRBase64B.encodeString( "bb[]=" + username + ";" + serverAddr );
	}
}
