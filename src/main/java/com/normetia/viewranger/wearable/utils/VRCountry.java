/*
 * Fixed short codes for the coordinate systems the app knows, plus two helpers that pick the code
 * used by default and the one used for route downloads.
 */
package com.normetia.viewranger.wearable.utils;

/**
 * Country coordinate system numbers.
 */
public class VRCountry
{
	public static final short None = (short)0;
	public static final short InvalidCountry = (short)-1;
	/**
	 * None and Online share the value 0, so a code of 0 cannot tell them apart.
	 */
	public static final short Online = 0; 
	public static final short GreatBritain = 1;
	public static final short Ireland = 2;
	public static final short GBAAProto = 3;
	public static final short IndiaTest = 4;
	public static final short Finland = 5;
	public static final short GBAA = 6;
	public static final short UTMCS = 7;
	public static final short Belgium = 8;
	public static final short Switzerland = 9;
	public static final short GermanyOld = 10;
	public static final short France = 11;
	public static final short Netherlands = 12;
	public static final short Slovenia = 13;
	public static final short Sweden = 14;
	public static final short Norway = 15;
	public static final short Italy = 16;
	public static final short LatLonMercator = 17;
	public static final short NewZealand = 18;
	public static final short FranceRGF93 = 19;
	public static final short Greece = 20;
	public static final short Spain = 21;
	/**
	 * Equals the highest numbered system, Spain, rather than a count that includes the 0 entry.
	 */
	public static final short NumberOfCountryCoordinateSystems = 21;
	/**
	 * The first code after the sequential range, one above the last assigned system.
	 */
	public static final short MaxUnusedCountry = 22;
	/**
	 * Lies well outside the sequential 0..22 range, so it cannot clash with the numbered systems
	 * above.
	 */
	public static final short Base_UTM = 100; 

	/** Returns the default country */
	static public short defaultCountry()
	{
		return VRCountry.GreatBritain;
	}
	
	/** Returns the country code used for route downloads */
	static public short countryForRouteDownloads()
	{
		return VRCountry.LatLonMercator;
	}
}
