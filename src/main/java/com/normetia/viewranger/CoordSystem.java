/*
 * Holds a coordinate system's datum, projection and UTM zone codes with a bounding rectangle and
 * latitude/longitude limits. The setters only assign, and every field starts at zero.
 */
package com.normetia.viewranger;

public class CoordSystem {

	public short datum;
	public short projection;
	public byte utm_zone;
	
	public VRRectangle bounds;	

	public double my_max_lat;
	public double my_min_lat;
	public double my_max_lon;
	public double my_min_lon;


	public CoordSystem() {
		datum = 0;
		projection = 0;
		utm_zone = 0;
		// Bounds start as an empty rectangle, never null.
		bounds = new VRRectangle(0, 0, 0, 0);
		my_min_lat = 0.0;
		my_max_lat = 0.0;
		my_min_lon = 0.0;
		my_max_lon = 0.0;
	}



	public void setProjection(short proj) {
		projection = proj;
	}


	public void setDatum(short dat) {
		datum = dat;
	}


	public void setUtmZone(byte zone) {
		utm_zone = zone;
	}
}
