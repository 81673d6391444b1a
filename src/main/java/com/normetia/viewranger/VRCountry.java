package com.normetia.viewranger;

public class VRCountry
{
	/**
	 * Always returns 17, whatever the caller's location.
	 */
	public static short countryForRouteDownloads() {
		// Fixed country code used for route downloads
		return 17;
	}
	
}
