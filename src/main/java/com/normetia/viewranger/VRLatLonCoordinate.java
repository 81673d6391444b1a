/*
 * Holds a latitude/longitude pair that already counts as converted, so convertToLatLon only sets
 * the flag and asLatLon returns the same object. getEN projects it from WGS84 to easting/northing
 * for the given coordinate code.
 */
package com.normetia.viewranger;

public class VRLatLonCoordinate extends VRCoordinate
{
	private static final long serialVersionUID = 1L;

	public VRLatLonCoordinate( double lat, double lon )
	{
		mLatitude = lat;
		mLongitude = lon;
		mHasLatLon = true;
	}
	
	public VRLatLonCoordinate( VRDoublePoint p )
	{
		// The point's x is taken as latitude and y as longitude.
		this( p.x, p.y );
	}

	public VRDoublePoint getEN( short coordCode )
	{
		CoordConvertor cc = new CoordConvertor( coordCode );
		
		return cc.convertWGS84ToEN( mLatitude, mLongitude, cc.getCoordSystem( coordCode ) );
	}
	
	protected void convertToLatLon()
	{
		mHasLatLon = true;
	}
	
	public String toString()
	{
		return String.format( "(%.12f, %.12f)", mLatitude, mLongitude );
	}

	@Override
	public VRLatLonCoordinate asLatLon( )
	{
		return this;
	}
}
