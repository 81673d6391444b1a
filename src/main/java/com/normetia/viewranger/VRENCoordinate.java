/*
 * Holds a point as easting and northing in a country's grid and supplies it as easting/northing
 * for any country or as latitude/longitude. All conversions go through one static CoordConvertor
 * shared by every instance, which getEN and convertToLatLon create on first use. convertToLatLon
 * fills the inherited latitude, longitude and flag fields.
 */
package com.normetia.viewranger;

public class VRENCoordinate extends VRCoordinate {
	/**
	 * Created with country 0 by whichever method first needs a conversion.
	 */
	private static CoordConvertor sCoordConvertor = null;

	private static final long serialVersionUID = 1L;
	private double mEasting;
	private double mNorthing;
	private short mCountry;
	
	public VRENCoordinate(double aEasting, double aNorthing, short aCountry) {
		mEasting = aEasting;
		mNorthing = aNorthing;
		mCountry = aCountry;
	}
	
	public VRENCoordinate(VRIntegerPoint point, short aCountry) {
		this((double)point.x, (double)point.y, aCountry);
	}
	
	/* (non-Javadoc)
	 * @see com.normetia.viewranger.VRCoordinate#getEN(short)
	 */
	@Override
	public VRDoublePoint getEN(short aCountry) {
		// The same grid returns the stored values directly; any other grid is reached through
		// latitude and longitude.
		if (mCountry == aCountry)
			return new VRDoublePoint(mEasting, mNorthing); 
		else {
			if (sCoordConvertor == null)
				sCoordConvertor = new CoordConvertor((short) 0);
			// Cannot be null here as sCoordConvertor gets created above
			return sCoordConvertor.convertWGS84ToEN(getLatitude(), getLongitude(), 
					sCoordConvertor.getCoordSystem(aCountry));
		}
	}
	
	public short getCountry () {
		return this.mCountry;
	}
	@Override
	protected void convertToLatLon() {
		if (sCoordConvertor == null)
			sCoordConvertor = new CoordConvertor((short) 0);
		VRDoublePoint latLon = sCoordConvertor.convertENtoWGS84(mEasting, mNorthing, sCoordConvertor.getCoordSystem(mCountry));
		// x holds the latitude and y the longitude.
		mLatitude = latLon.x;
		mLongitude = latLon.y;
		mHasLatLon = true;
	}
	
	@Override
	public String toString() {
		return "easting: " + mEasting + "; northing: " + mNorthing + "; country: " + mCountry + "; lat: " + this.getLatitude() + "; lon: " + this.getLongitude();
	}
}
