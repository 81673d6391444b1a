/*
 * Converts coordinates between grid systems (eastings and northings on several fixed grids, UTM
 * zones and a spherical Mercator grid) and WGS84 latitude and longitude, and adds helpers for
 * distances, country bounds, UTM zone lookup, grid convergence and pixel size. Every grid
 * conversion runs the same path: grid to latitude and longitude on the grid's own ellipsoid, then,
 * only when the datums differ, to Earth-centred XYZ, through WGS84 by a Helmert transform, to the
 * target ellipsoid, and finally back onto the target grid. Datum and projection constants are
 * built lazily into arrays on first use, and so are the Lambert and stereographic helper objects.
 * The constructor builds the per-country table that getCoordSystem serves. getCoordSystem writes
 * the zone for UTM country numbers into the one shared UTM entry.
 */
package com.normetia.viewranger;

public class CoordConvertor {
	/**
	 * Default country number, used by the methods that take no country and wherever a caller
	 * passes -1 to getPixelSizeMetresForNorthing.
	 */
	private short					country = 0;
	/**
	 * Lambert helpers, created the first time a conversion meets projection 6, 9 or 15, then
	 * reused by both conversion directions.
	 */
	private VRLambertData					my_belgian_convertor;
	private VRLambertData					my_france_convertor;
	private VRLambertData					my_france_rgf93_convertor;
	/**
	 * Created on first use of projection 10 from the datum and projection entries of that first
	 * call, and reused after that.
	 */
	private VRDoubleStereoscopicConvertor	my_netherlands_convertor;

	/**
	 * These sizes are set in the constructor (13, 17 and 21) and fix the valid ranges of datum
	 * numbers, projection numbers and country indexes.
	 */
	private int								my_number_datums = 0;
	private int								my_number_projections = 0;
	private int								my_number_coord_systems = 0;
	/**
	 * Indexed by datum number; an entry stays null until datumAvailable or setupDatum fills it.
	 */
	private VRDatumNumbers[]				my_datums;
	private VRProjectionNumbers[]			my_projections;
	/**
	 * Indexed by country number minus one, so country 1 is index 0; index 6 is the shared UTM
	 * entry whose zone getCoordSystem rewrites.
	 */
	private CoordSystem[]					my_country_coord_systems;
	
	/**
	 * Ellipsoid axes a and b in metres, the Helmert parameters that take XYZ from this datum to
	 * WGS84 (translations in metres, rotations in radians, s as a scale offset added to or taken
	 * from 1), and e_sqd and M1 to M4, which calculateExtraDatumValues derives from a and b.
	 */
	private class VRDatumNumbers {
		public double	a = 0.0;
		public double	b = 0.0;
		public double	e_sqd = 0.0;
		public double	tx = 0.0;
		public double	ty = 0.0;
		public double	tz = 0.0;
		public double	rx = 0.0;
		public double	ry = 0.0;
		public double	rz = 0.0;
		public double	s = 0.0;
		public double	M1 = 0.0;
		public double	M2 = 0.0;
		public double	M3 = 0.0;
		public double	M4 = 0.0;
	}
	
	/**
	 * F0 is the central scale factor and N0 and E0 are the false northing and easting in metres;
	 * phi0 and lambda0 are the origin latitude and longitude in radians. For projection 3 lambda0
	 * is ignored and the UTM zone supplies it instead.
	 */
	private class VRProjectionNumbers {
		public double	F0 = 0.0;
		public double	N0 = 0.0;
		public double	E0 = 0.0;
		public double	phi0 = 0.0;
		public double	lambda0 = 0.0;
	}
	
	/**
	 * Only the spherical Mercator projection (13) gives a non-zero result: the latitude is
	 * recovered from the northing with the same formula as the inverse projection, and the equator
	 * value is scaled by its cosine. For example, northing 0 gives latitude 0 and returns
	 * 0.013270317410620876, while every other projection returns 0.
	 */
	public double getPixelSizeMetresForNorthing(double northing, short _country) {
		if (_country == -1) {
			_country = getCountry();
		}
		CoordSystem coord_system = getCoordSystem(_country);
		if (coord_system.projection == 13) {
			return Math.cos(Math.atan(Math.pow(2.718281828, northing / 4.806318343896785E08)) * 2.0 - VRMath.HALF_PI) * 0.013270317410620876;
		}
		return 0;
	}

	/**
	 * Same scaling as getPixelSizeMetresForNorthing, but it starts from a latitude in degrees and
	 * always uses this instance's country. For example, 60 degrees gives cos 0.5, so the result is
	 * half the equator value, about 0.0066352.
	 */
	public double getPixelSizeMetresForLat(double lat_deg) {
		CoordSystem coord_system = getCoordSystem(getCountry());

		if (coord_system.projection == 13) {
			double factor = Math.cos(VRMath.degreesToRadians(lat_deg));
			factor *= 0.013270317410620876;
			return factor;
		}
		return 0;
	}
	
	/**
	 * Returns -1 if either point is null and 0 if the two countries differ. For spherical Mercator
	 * the points are unprojected and a great-circle distance is returned; for any other grid the
	 * result is the plain Euclidean distance in grid units.
	 */
	public double distanceBetweenPointsMetres(VRIntegerPoint p1, short left_country, VRIntegerPoint p2, short right_country) {
		if (p1 == null || p2 == null) {
			return -1;
		}
		if (left_country != right_country) {
			return 0;
		}
		
		CoordSystem coord_system = getCoordSystem(left_country);

		if (coord_system != null && coord_system.projection == 13) {
			// The unprojected point holds latitude in x and longitude in y, both in radians, which
			// is the argument order distanceBetweenLatLonRadianPointsInMetres expects.
			VRDoublePoint dlp1 = convertENtoLatLongInOwnDatum(p1.x, p1.y, coord_system);
			VRDoublePoint dlp2 = convertENtoLatLongInOwnDatum(p2.x, p2.y, coord_system);
			
			return CoordConvertor.distanceBetweenLatLonRadianPointsInMetres(dlp1.x, dlp1.y, dlp2.x, dlp2.y);
		}
		
		double xdif = (double)(p1.x - p2.x);
		double ydif = (double)(p1.y - p2.y);
		
		return Math.sqrt((xdif*xdif) + (ydif*ydif));
	}
	
	/**
	 * Uses the instance country for both points, so the different-country case of the
	 * four-argument overload cannot arise here.
	 */
	public double distanceBetweenPointsMetres(VRIntegerPoint p1, VRIntegerPoint p2) {
		short country = getCountry();
		return distanceBetweenPointsMetres(p1, country, p2, country);
	}
	
	// Consider the earth a sphere for this calculation
	public static double distanceBetweenLatLonDegreePointsInMetres(double dlat1, double dlon1, double dlat2, double dlon2) {		
		return distanceBetweenLatLonRadianPointsInMetres(VRMath.degreesToRadians(dlat1), VRMath.degreesToRadians(dlon1), VRMath.degreesToRadians(dlat2), VRMath.degreesToRadians(dlon2));
	}
	/**
	 * Haversine on a sphere whose radius is the WGS84 semi-major axis used in setupDatum. For
	 * example, (0,0) to (0, 1 degree) gives dlon 0.0174533, c 0.0087265, d 0.0087265 after sqrt,
	 * and 2 * 6378137 * asin(d) is about 111319.5 m.
	 */
	public static double distanceBetweenLatLonRadianPointsInMetres(double lat1, double lon1, double lat2, double lon2) {		
		double dlon = lon2 - lon1;
		double dlat = lat2 - lat1;
		double a = Math.sin(dlat/2.0);
		double c = Math.sin(dlon/2.0);
		double d = a*a + Math.cos(lat1) * Math.cos(lat2) * c*c;
		// The guard keeps sqrt away from non-positive input, and the min(1.0, d) below keeps asin
		// within its domain when rounding pushes d just above 1.
		if (d > 0) {
			d = Math.sqrt(d);
		} else {
			d = 0;
		}
		return (2.0 * 6378137.0 * Math.asin(Math.min(1.0, d)));
	}
	
	/**
	 * Projection 13 squares the great-circle distance in metres; every other grid squares the raw
	 * grid difference, which skips the sqrt the Euclidean case would need.
	 */
	public double distanceSqdBetweenPointsMetres(VRIntegerPoint p1, VRIntegerPoint p2) {
		if (getCoordSystem(getCountry()).projection == 13) {
			
			double distancem = distanceBetweenPointsMetres(p1, p2);
			
			return distancem*distancem;			
		}
		double xdif = p1.x - p2.x;
		double ydif = p1.y - p2.y;
		
		return (xdif*xdif) + (ydif*ydif);		
	}
	
	/**
	 * Takes latitude and longitude in degrees. Countries 1322 and 1323 are folded to 132, zero or
	 * negative countries give false, countries up to 100 use the table box (an index past 20
	 * throws), and higher numbers are treated as UTM zones.
	 */
	public boolean isPointInBounds(double lat_deg, double lon_deg, short _country) {
		boolean in_bounds = false;
		
		if (_country == 1322 || _country == 1323) {
			_country = 132;
		}
		if (_country > 0) {
			if (_country <= 100) {
				if ((my_country_coord_systems[_country-1].my_max_lat >= lat_deg) &&
						(my_country_coord_systems[_country-1].my_min_lat <= lat_deg) &&
						(my_country_coord_systems[_country-1].my_max_lon >= lon_deg) &&
						(my_country_coord_systems[_country-1].my_min_lon <= lon_deg)) {
					in_bounds = true;
				}
			} else {
				// UTM zone: 6 degrees wide, with a margin either side
				int longitudinal_centre = (_country-100) * 6;
				
				// The centre expression puts zone z at 6(z-100)-183 degrees, and the 5.5 margin
				// widens the 6-degree span. Example: country 131 gives 186, so longitudes from
				// -5.5 to 11.5 and latitudes from -80 to 84 are in bounds.
				if ((lat_deg >= -80.0) && (lat_deg <= 84.0) && (lon_deg >= (longitudinal_centre-186-5.5F)) && (lon_deg <= (longitudinal_centre-180+5.5F))) {
					in_bounds = true;
				}
			}
		}
		return in_bounds;
	}
	
	/**
	 * Country numbers up to 100 map to index country-1, and higher numbers map to the shared UTM
	 * entry at index 6. An index outside the table (country 0, a negative number or 22 to 100)
	 * returns a new empty VRRectangle rather than throwing.
	 */
	public VRRectangle getBounds(short _country) {
		int index = _country;
		if (index == 1322 || index == 1323) {
			index = 132;
		}
		if (index <= 100) {
			index--;
		} else {
			index = 6;
		}
		if (index >= 0 && index < my_country_coord_systems.length) {
			return my_country_coord_systems[index].bounds;
		}
		return new VRRectangle();
	}
	
	/**
	 * Static helper that builds a throwaway convertor for the country just to read its bounds.
	 * That construction fills all 21 table entries and the WGS84 datum on every call.
	 */
	public static boolean isPointInsideCountry(VRIntegerPoint point, short country) {
		if (point == null) {
			return false;
		}
		CoordConvertor convertor = new CoordConvertor(country);
		VRRectangle bounds = convertor.getBounds(country);
		if (bounds != null) {
			return bounds.containsPoint(point);
		}
		return false;
	}
	
	// This is a "raw" grid bounds for drawing
	public VRRectangle getRawGridBounds(short country) {
		switch (country) {
		case 1:
			return new VRRectangle(0, 0, 700050, 1299987);
		case 5:
			return new VRRectangle(3000000, 6500000, 3798720, 7999136);
		case 13:
			return new VRRectangle(5300000, 5000000, 5700000, 5230000);
		case 14:
			return new VRRectangle(200000, 6000000, 1000000, 7800000);
		case 15:
			return new VRRectangle(-89448, 6442743, 1120448, 7942743);
		case 16:
			return new VRRectangle(-2375529, 4828776, 757911, 5197416);
		case 17:
			return new VRRectangle(-1052770304, 205520896, 553648128, 490733568);
		case 18:
			return new VRRectangle(1000000, 4600000, 2200128, 6299840);
		case 19:
			return new VRRectangle(80000, 6040000, 1250000, 7120000);
		case 20:
			return new VRRectangle(-100000, 3660000, 980000, 4800000);
		case 21:
			return new VRRectangle(-100000, 3900000, 1250000, 5000000);
		default:
			return getBounds(country);
		}
	}
	
	/**
	 * to_coord_system can be changed: when utm_zone_result is non-null, its utm_zone is
	 * overwritten with the zone the converted point falls in.
	 */
	public VRDoublePoint convertENtoEN(double easting, double northing, CoordSystem from_coord_system, CoordSystem to_coord_system, VRUTM utm_zone) {
		return convertENtoENInternal(easting, northing, from_coord_system, to_coord_system, utm_zone);
	}
	/**
	 * Both systems are fresh objects from getCoordSystem(VRCoordType), so setting from_utm_zone
	 * changes no shared table. A zero zone keeps the type's default, which is 30 for types 4 and
	 * 19 and 0 for the others.
	 */
	public VRDoublePoint convertENtoEN(double easting, double northing, byte from_utm_zone, VRCoordType from_type, VRCoordType to_type, VRUTM utm_zone_result) {
		CoordSystem from_coord_system = getCoordSystem(from_type);
		if (from_utm_zone!=0) {
			from_coord_system.utm_zone = from_utm_zone;
		}
		CoordSystem to_coord_system = getCoordSystem(to_type);
		VRDoublePoint converted = convertENtoENInternal(easting, northing, from_coord_system, to_coord_system, utm_zone_result);
		return converted;
	}
	
	public VRDoublePoint convertENtoLatLong(double easting, double northing, CoordSystem coord_system) {
		// Returns lat/lons in WGS84, the same as you would get from a GPS
		return convertENtoWGS84(easting, northing, coord_system);
	}
	
	/**
	 * Takes WGS84 latitude and longitude in degrees and returns easting in x and northing in y, or
	 * null when convertWGS84ToEN cannot set up the datum or projection.
	 */
	public VRDoublePoint convertLatLongToEN(double lat_deg, double lon_deg, CoordSystem coord_system) {
		return convertWGS84ToEN(lat_deg, lon_deg, coord_system);
	}
	
	/**
	 * Each call returns a new CoordSystem, so callers may change it freely. Types 13 and 14 use
	 * the UTM projection with zone 0, which getLambdaForZone turns into a -183 degree meridian
	 * unless the caller sets a zone. An unknown type keeps whatever datum and projection the
	 * CoordSystem constructor gives.
	 */
	public CoordSystem getCoordSystem(VRCoordType coord_type) {
		CoordSystem coord_system = new CoordSystem();
		
		coord_system.utm_zone = 0;
		switch (coord_type.getType()) {
		case 0: {
			coord_system.datum = 2;
			coord_system.projection = 4;
			break;
		}
		case 1: {
			coord_system.datum = 0;
			coord_system.projection = 0;
			break;
		}
		case 2: {
			coord_system.datum = 1;
			coord_system.projection = 1;
			break;
		}
		case 3: {
			coord_system.datum = 2;
			coord_system.projection = 2;
			break;
		}
		case 4: {
			coord_system.datum = 2;
			coord_system.projection = 3;
			coord_system.utm_zone = 30;
			break;
		}
		case 5: {
			coord_system.datum = 3;
			coord_system.projection = 5;
			break;
		}
		case 6: {
			coord_system.datum = 4;
			coord_system.projection = 6;
			break;
		}
		case 7: {
			coord_system.datum = 5;
			coord_system.projection = 7;
			break;
		}
		case 8: {
			coord_system.datum = 6;
			coord_system.projection = 8;
			break;
		}
		case 9: {
			coord_system.datum = 7;
			coord_system.projection = 9;
			break;
		}
		case 10: {
			coord_system.datum = 8;
			coord_system.projection = 10;
			break;
		}
		case 11: {
			coord_system.datum = 9;
			coord_system.projection = 11;
			break;
		}
		case 12: {
			coord_system.datum = 10;
			coord_system.projection = 12;
			break;
		}
		case 13: {
			coord_system.datum = 2;
			coord_system.projection = 3;
			break;
		}
		case 14: {
			coord_system.datum = 2;
			coord_system.projection = 3;
			break;
		}
		case 15: {
			coord_system.datum = 2;
			coord_system.projection = 13;
			break;
		}
		case 16: {
			coord_system.datum = 2;
			coord_system.projection = 14;
			break;
		}
		case 17: {
			coord_system.datum = 2;
			coord_system.projection = 15;
			break;
		}
		case 18: {
			coord_system.datum = 12;
			coord_system.projection = 16;
			break;
		}
		case 19: {
			coord_system.datum = 2;
			coord_system.projection = 3;
			coord_system.utm_zone = 30;
			break;
		}
		default:
			break;
		}
		return coord_system;
	}
	
	/**
	 * Numbers 101 to 160 return the shared UTM entry with its zone set to number-100 (133 gives
	 * zone 33), and 1322 and 1323 go through 132. Any other number outside 1 to 21 falls back to
	 * index 0, so this method never returns null.
	 */
	public CoordSystem getCoordSystem(short country) {
		
		if (country==1322 || country==1323) {
			country = 132;
		}
		if (country == -1 || country < 1 || country > my_number_coord_systems) {
			// Values 101..160 are UTM zones 1..60
			if ((country != -1) && (country > 100) && (country <= 160)) {
				// This writes into the single shared UTM entry, so any earlier holder of that
				// object sees the new zone as well.
				my_country_coord_systems[6].utm_zone = (byte)(country - 100);
				return my_country_coord_systems[6];
			}
			return my_country_coord_systems[0];
		}
		
		return my_country_coord_systems[country-1];
	}
	
	public short getCountry() {
		return country;
	}
	
	/**
	 * The arrays must exist before datumAvailable runs, because it reads my_datums; datum and
	 * projection slots start null and fill lazily, while every country slot gets a CoordSystem so
	 * that getCoordSystem and getBounds never see null.
	 */
	public CoordConvertor(short _country) {
		country = _country;
		my_belgian_convertor = null;
		my_france_convertor = null;
		my_france_rgf93_convertor = null;
		my_netherlands_convertor = null;
		my_number_datums = 13;
		my_number_projections = 17;
		my_number_coord_systems = 21;
		
		my_datums = new VRDatumNumbers[my_number_datums];
		for (int i=0;i<my_number_datums;i++) {
			my_datums[i] = null;
		}
		my_projections = new VRProjectionNumbers[my_number_projections];
		for (int i=0;i<my_number_projections;i++) {
			my_projections[i] = null;
		}
		my_country_coord_systems = new CoordSystem[my_number_coord_systems];
		for (int i=0;i<my_number_coord_systems;i++) {
			my_country_coord_systems[i] = new CoordSystem();
		}
		// WGS84 is always needed
		datumAvailable((short) 2);
		
		// Country numbers are index+1, so this block describes country 1; indexes 2 and 5 below
		// repeat its datum, projection, bounds and latitude and longitude box.
		my_country_coord_systems[0].datum = 0;
		my_country_coord_systems[0].projection = 0;
		my_country_coord_systems[0].utm_zone = 0;
		my_country_coord_systems[0].bounds = new VRRectangle(-50000, -50000, 750000, 1350000);
		my_country_coord_systems[0].my_min_lat = 49.0;
		my_country_coord_systems[0].my_max_lat = 62.0;
		my_country_coord_systems[0].my_min_lon = -8.0;
		my_country_coord_systems[0].my_max_lon = 3.0;
		
		my_country_coord_systems[1].datum = 1;
		my_country_coord_systems[1].projection = 1;
		my_country_coord_systems[1].utm_zone = 0;
		my_country_coord_systems[1].bounds = new VRRectangle(0, 0, 400000, 500000);
		my_country_coord_systems[1].my_min_lat = 51.0;
		my_country_coord_systems[1].my_max_lat = 56.0;
		my_country_coord_systems[1].my_min_lon = -11.0;
		my_country_coord_systems[1].my_max_lon = -5.0;
		
		my_country_coord_systems[5].datum = 0;
		my_country_coord_systems[5].projection = 0;
		my_country_coord_systems[5].utm_zone = 0;
		my_country_coord_systems[5].bounds = new VRRectangle(-50000, -50000, 750000, 1350000);
		my_country_coord_systems[5].my_min_lat = 49.0;
		my_country_coord_systems[5].my_max_lat = 62.0;
		my_country_coord_systems[5].my_min_lon = -8.0;
		my_country_coord_systems[5].my_max_lon = 3.0;
		
		my_country_coord_systems[2].datum = 0;
		my_country_coord_systems[2].projection = 0;
		my_country_coord_systems[2].utm_zone = 0;
		my_country_coord_systems[2].bounds = new VRRectangle(-50000, -50000, 750000, 1350000);
		my_country_coord_systems[2].my_min_lat = 49.0;
		my_country_coord_systems[2].my_max_lat = 62.0;
		my_country_coord_systems[2].my_min_lon = -8.0;
		my_country_coord_systems[2].my_max_lon = 3.0;
		
		my_country_coord_systems[3].datum = 2;
		my_country_coord_systems[3].projection = 3;
		// A fixed zone stored here is used by getLambdaForZone for projection 3. This entry's
		// latitude and longitude box is all zeros, so isPointInBounds accepts only the point (0,
		// 0) for country 4.
		my_country_coord_systems[3].utm_zone = 43;
		my_country_coord_systems[3].bounds = new VRRectangle(-50000, -50000, 750000, 1350000);
		my_country_coord_systems[3].my_min_lat = 0.0;
		my_country_coord_systems[3].my_max_lat = 0.0;
		my_country_coord_systems[3].my_min_lon = 0.0;
		my_country_coord_systems[3].my_max_lon = 0.0;
		
		my_country_coord_systems[4].datum = 3;
		my_country_coord_systems[4].projection = 5;
		my_country_coord_systems[4].utm_zone = 0;
		my_country_coord_systems[4].bounds = new VRRectangle(3000000, 6500000, 3800000, 7800000);
		my_country_coord_systems[4].my_min_lat = 58.0;
		my_country_coord_systems[4].my_max_lat = 71.0;
		my_country_coord_systems[4].my_min_lon = 18.0;
		my_country_coord_systems[4].my_max_lon = 34.0;
		
		// UTM, zone set by getCoordSystem
		my_country_coord_systems[6].datum = 2;
		my_country_coord_systems[6].projection = 3;
		my_country_coord_systems[6].utm_zone = 0;
		// The easting span of 0 to 1,200,000 and northings of plus or minus ten million cover any
		// single zone, and getBounds returns this rectangle for every UTM country number.
		my_country_coord_systems[6].bounds = new VRRectangle(0, -10000000, 1200000, 10000000);
		my_country_coord_systems[6].my_min_lat = -80.0;
		my_country_coord_systems[6].my_max_lat = 84.0;
		my_country_coord_systems[6].my_min_lon = 0.0;
		my_country_coord_systems[6].my_max_lon = 0.0;
		
		my_country_coord_systems[7].datum = 4;
		my_country_coord_systems[7].projection = 6;
		my_country_coord_systems[7].utm_zone = 0;
		my_country_coord_systems[7].bounds = new VRRectangle(-50000, -50000, 350000, 350000);
		my_country_coord_systems[7].my_min_lat = 49.0;
		my_country_coord_systems[7].my_max_lat = 52.0;
		my_country_coord_systems[7].my_min_lon = 2.0;
		my_country_coord_systems[7].my_max_lon = 7.0;
		
		my_country_coord_systems[8].datum = 5;
		my_country_coord_systems[8].projection = 7;
		my_country_coord_systems[8].utm_zone = 0;
		my_country_coord_systems[8].bounds = new VRRectangle(400000, -50000, 900000, 350000);
		my_country_coord_systems[8].my_min_lat = 45.0;
		my_country_coord_systems[8].my_max_lat = 48.0;
		my_country_coord_systems[8].my_min_lon = 5.6;
		my_country_coord_systems[8].my_max_lon = 11.0;
		
		my_country_coord_systems[9].datum = 6;
		my_country_coord_systems[9].projection = 8;
		my_country_coord_systems[9].utm_zone = 0;
		my_country_coord_systems[9].bounds = new VRRectangle(3200000, 5200000, 4000000, 6200000);
		my_country_coord_systems[9].my_min_lat = 47.0;
		my_country_coord_systems[9].my_max_lat = 55.0;
		my_country_coord_systems[9].my_min_lon = 5.0;
		my_country_coord_systems[9].my_max_lon = 16.0;
		
		my_country_coord_systems[10].datum = 7;
		my_country_coord_systems[10].projection = 9;
		my_country_coord_systems[10].utm_zone = 0;
		my_country_coord_systems[10].bounds = new VRRectangle(50000, 1600000, 1250000, 2750000);
		my_country_coord_systems[10].my_min_lat = 40.0;
		my_country_coord_systems[10].my_max_lat = 51.5;
		my_country_coord_systems[10].my_min_lon = -6.0;
		my_country_coord_systems[10].my_max_lon = 10.0;
		
		my_country_coord_systems[18].datum = 2;
		my_country_coord_systems[18].projection = 15;
		my_country_coord_systems[18].utm_zone = 0;
		my_country_coord_systems[18].bounds = new VRRectangle(80000, 6040000, 1250000, 7120000);
		my_country_coord_systems[18].my_min_lat = 40.0;
		my_country_coord_systems[18].my_max_lat = 51.5;
		my_country_coord_systems[18].my_min_lon = -6.0;
		my_country_coord_systems[18].my_max_lon = 10.0;
		
		my_country_coord_systems[11].datum = 8;
		my_country_coord_systems[11].projection = 10;
		my_country_coord_systems[11].utm_zone = 0;
		my_country_coord_systems[11].bounds = new VRRectangle(0, 200000, 300000, 700000);
		my_country_coord_systems[11].my_min_lat = 50.0;
		my_country_coord_systems[11].my_max_lat = 54.0;
		my_country_coord_systems[11].my_min_lon = 3.0;
		my_country_coord_systems[11].my_max_lon = 7.5;
		
		my_country_coord_systems[12].datum = 9;
		my_country_coord_systems[12].projection = 11;
		my_country_coord_systems[12].utm_zone = 0;
		my_country_coord_systems[12].bounds = new VRRectangle(5300000, 5000000, 5700000, 5230000);
		my_country_coord_systems[12].my_min_lat = 45.0;
		my_country_coord_systems[12].my_max_lat = 48.0;
		my_country_coord_systems[12].my_min_lon = 12.0;
		my_country_coord_systems[12].my_max_lon = 18.0;
		
		my_country_coord_systems[13].datum = 2;
		my_country_coord_systems[13].projection = 3;
		my_country_coord_systems[13].utm_zone = 33;
		my_country_coord_systems[13].bounds = new VRRectangle(280000, 6000000, 1250000, 8000000);
		my_country_coord_systems[13].my_min_lat = 53.0;
		my_country_coord_systems[13].my_max_lat = 71.0;
		my_country_coord_systems[13].my_min_lon = 9.0;
		my_country_coord_systems[13].my_max_lon = 26.0;
		
		my_country_coord_systems[14].datum = 2;
		my_country_coord_systems[14].projection = 3;
		my_country_coord_systems[14].utm_zone = 33;
		my_country_coord_systems[14].bounds = new VRRectangle(-200000, 6000000, 1250000, 8000000);
		my_country_coord_systems[14].my_min_lat = 57.0;
		my_country_coord_systems[14].my_max_lat = 72.0;
		my_country_coord_systems[14].my_min_lon = 3.0;
		my_country_coord_systems[14].my_max_lon = 32.0;
		
		my_country_coord_systems[15].datum = 2;
		my_country_coord_systems[15].projection = 3;
		my_country_coord_systems[15].utm_zone = 32;
		my_country_coord_systems[15].bounds = new VRRectangle(250000, 3800000, 1400000, 5200000);
		my_country_coord_systems[15].my_min_lat = 35.0;
		my_country_coord_systems[15].my_max_lat = 71.0;
		my_country_coord_systems[15].my_min_lon = 6.0;
		my_country_coord_systems[15].my_max_lon = 19.0;
		
		// Spherical Mercator
		my_country_coord_systems[16].datum = 2;
		my_country_coord_systems[16].projection = 13;
		my_country_coord_systems[16].utm_zone = 0;
		// Spherical Mercator bounds; the box's latitude limit of 85.1 keeps points off the poles,
		// where the forward formula's log tan would grow without bound.
		my_country_coord_systems[16].bounds = new VRRectangle(-1509949440, -1509949440, 1509949440, 1509949440);
		my_country_coord_systems[16].my_min_lat = -85.1;
		my_country_coord_systems[16].my_max_lat = 85.1;
		my_country_coord_systems[16].my_min_lon = -180.0;
		my_country_coord_systems[16].my_max_lon = 180.0;
		
		my_country_coord_systems[17].datum = 2;
		my_country_coord_systems[17].projection = 14;
		my_country_coord_systems[17].utm_zone = 0;
		my_country_coord_systems[17].bounds = new VRRectangle(1000000, 4600000, 3600000, 6300000);
		my_country_coord_systems[17].my_min_lat = -48.0;
		my_country_coord_systems[17].my_max_lat = -33.0;
		my_country_coord_systems[17].my_min_lon = 165.0;
		my_country_coord_systems[17].my_max_lon = 179.5;
		
		my_country_coord_systems[19].datum = 12;
		my_country_coord_systems[19].projection = 16;
		my_country_coord_systems[19].utm_zone = 0;
		my_country_coord_systems[19].bounds = new VRRectangle(-100000, 3660000, 980000, 4800000);
		my_country_coord_systems[19].my_min_lat = 33.0;
		my_country_coord_systems[19].my_max_lat = 43.0;
		my_country_coord_systems[19].my_min_lon = 17.5;
		my_country_coord_systems[19].my_max_lon = 29.0;
		
		my_country_coord_systems[20].datum = 2;
		my_country_coord_systems[20].projection = 3;
		my_country_coord_systems[20].utm_zone = 30;
		my_country_coord_systems[20].bounds = new VRRectangle(-100000, 3900000, 1250000, 5000000);
		my_country_coord_systems[20].my_min_lat = 35.0;
		my_country_coord_systems[20].my_max_lat = 45.0;
		my_country_coord_systems[20].my_min_lon = -10.0;
		my_country_coord_systems[20].my_max_lon = 5.0;
	}
	
	// Then the one that does all the work!
	public VRDoublePoint convertENtoENInternal(double easting, double northing, CoordSystem from_coord_system, CoordSystem to_coord_system, VRUTM utm_zone_result) {
		
		// These checks also fill the lazy tables, so every later read of my_datums and
		// my_projections in this method finds a non-null entry.
		if (!datumAvailable(from_coord_system.datum) || !projectionAvailable(from_coord_system.projection) || !datumAvailable(to_coord_system.datum) || !projectionAvailable(to_coord_system.projection)) {
			return null;
		}
		
		// The result is in radians, latitude in x and longitude in y, on the source datum's
		// ellipsoid.
		final VRDoublePoint lat_long_in_own_datum 	= convertENtoLatLongInOwnDatum(easting, northing, from_coord_system);		
		
		if (from_coord_system.datum != to_coord_system.datum) {
			// Height is fixed at zero, and the height computed on the way back is dropped, so only
			// the horizontal position is carried across the datum shift.
			final VR3DDoublePoint my_xyz = convertLatLongToXYZ(lat_long_in_own_datum.x, lat_long_in_own_datum.y, 0.0, from_coord_system.datum);
			// true applies the source datum's parameters in reverse to reach WGS84, and false then
			// applies the target datum's parameters forward; when either datum is WGS84 its
			// all-zero parameters make that step a copy.
			final VR3DDoublePoint my_wgs84 = convertXYZ_WGS84_to_Datum(my_xyz.x, my_xyz.y, my_xyz.z, from_coord_system.datum, true);
			final VR3DDoublePoint my_to_datum = convertXYZ_WGS84_to_Datum(my_wgs84.x, my_wgs84.y, my_wgs84.z, to_coord_system.datum, false);
			final VR3DDoublePoint my_lat_long_xyz = convertXYZToLatLong(my_to_datum.x, my_to_datum.y, my_to_datum.z, to_coord_system.datum);
			lat_long_in_own_datum.set(my_lat_long_xyz.x, my_lat_long_xyz.y);
		}
		
		if (utm_zone_result != null) {
			// The zone is computed after the datum shift from the point itself and written into
			// to_coord_system before projecting, so a UTM target follows the point rather than its
			// preset zone. The caller's CoordSystem object keeps the new zone.
			utm_zone_result.set(getUTMZone(lat_long_in_own_datum.x, lat_long_in_own_datum.y, true));
			to_coord_system.utm_zone = utm_zone_result.getZone();
		}
		
		return convertLatLongToENInOwnDatum(lat_long_in_own_datum.x, lat_long_in_own_datum.y, to_coord_system);
	}
	
	/**
	 * Fills a datum slot once; later calls find it non-null and change nothing. It returns true on
	 * every path, and a datum number outside 0 to 12 indexes past my_datums and throws.
	 */
	private boolean setupDatum(short datum_number) {
		if (my_datums[datum_number] == null) {
			
			my_datums[datum_number] = new VRDatumNumbers();
			switch (datum_number) {
			case 0: {
				// For each datum, a and b set the ellipsoid, and tx, ty, tz, s, rx, ry and rz are
				// the Helmert parameters that convertXYZ_WGS84_to_Datum uses between this datum
				// and WGS84.
				my_datums[datum_number].a = 6377563.396;
				my_datums[datum_number].b = 6356256.910;
				
				my_datums[datum_number].tx = -446.448;
				my_datums[datum_number].ty = 125.157;
				my_datums[datum_number].tz = -542.060;
				my_datums[datum_number].s = 20.4894e-6;
				// Rotations are supplied in degrees and converted to radians here; case 8 gives
				// its rotations directly in radians.
				my_datums[datum_number].rx = VRMath.degreesToRadians(-4.172222222222222e-05);
				my_datums[datum_number].ry = VRMath.degreesToRadians(-6.861111111111111e-05);
				my_datums[datum_number].rz = VRMath.degreesToRadians(-0.00023391666666666664);
				break;
			}
			case 1: {
				my_datums[datum_number].a = 6377340.189;
				my_datums[datum_number].b = 6356034.447;
				
				my_datums[datum_number].tx = -482.530;
				my_datums[datum_number].ty = 130.596;
				my_datums[datum_number].tz = -564.557;
				my_datums[datum_number].s = -8.150e-6;
				my_datums[datum_number].rx = VRMath.degreesToRadians(0.00028944444444444444);
				my_datums[datum_number].ry = VRMath.degreesToRadians(5.9444444444444445e-05);
				my_datums[datum_number].rz = VRMath.degreesToRadians(0.00017527777777777778);
				break;
			}
			case 2: {
				// WGS84
				my_datums[datum_number].a = 6378137.0;
				my_datums[datum_number].b = 6356752.3141;
				
				my_datums[datum_number].tx = 0.0;
				my_datums[datum_number].ty = 0.0;
				my_datums[datum_number].tz = 0.0;
				my_datums[datum_number].rx = 0.0;
				my_datums[datum_number].ry = 0.0;
				my_datums[datum_number].rz = 0.0;
				my_datums[datum_number].s = 0.0;
				break;
			}
			case 3: {
				my_datums[datum_number].a = 6378388.000;
				my_datums[datum_number].b = 6356911.946;
				
				my_datums[datum_number].tx = 96.062;
				my_datums[datum_number].ty = 82.428;
				my_datums[datum_number].tz = 121.754;
				my_datums[datum_number].s = -1.496e-6;
				my_datums[datum_number].rx = VRMath.degreesToRadians(-0.0013336111111111112);
				my_datums[datum_number].ry = VRMath.degreesToRadians(-9.583333333333332e-05);
				my_datums[datum_number].rz = VRMath.degreesToRadians(0.00038222222222222216);
				break;
			}
			case 4: {
				my_datums[datum_number].a = 6378388.000;
				my_datums[datum_number].b = 6356911.946;
				
				my_datums[datum_number].tx = 99.059;
				my_datums[datum_number].ty = -53.322;
				my_datums[datum_number].tz = 112.485;
				my_datums[datum_number].s = -1.000e-6;
				my_datums[datum_number].rx = VRMath.degreesToRadians(-0.00011638888888888888);
				my_datums[datum_number].ry = VRMath.degreesToRadians(0.00023055555555555554);
				my_datums[datum_number].rz = VRMath.degreesToRadians(-0.0005236111111111111);
				break;
			}
			case 5: {
				my_datums[datum_number].a = 6377397.155;
				my_datums[datum_number].b = 6356078.962822;
				my_datums[datum_number].tx = -674.374;
				my_datums[datum_number].ty = -15.056;
				my_datums[datum_number].tz = -405.346;
				my_datums[datum_number].s = 0.0;
				my_datums[datum_number].rx = 0.0;
				my_datums[datum_number].ry = 0.0;
				my_datums[datum_number].rz = 0.0;
				break;
			}
			case 6: {
				my_datums[datum_number].a = 6377397.155;
				my_datums[datum_number].b =  6356078.962822;
				
				my_datums[datum_number].tx = -586.0;
				my_datums[datum_number].ty = -87.0;
				my_datums[datum_number].tz = -409.0;
				my_datums[datum_number].s = 9e-6;
				my_datums[datum_number].rx = VRMath.degreesToRadians(-0.00014444444444444444);
				my_datums[datum_number].ry = VRMath.degreesToRadians(-4.1666666666666665e-05);
				my_datums[datum_number].rz = VRMath.degreesToRadians(0.0007833333333333333);
				break;
			}
			case 7: {
				my_datums[datum_number].a = 6378249.200;
				my_datums[datum_number].b = 6356515.000;
				my_datums[datum_number].tx = 168.0;
				my_datums[datum_number].ty = 60.0;
				my_datums[datum_number].tz = -320.0;
				my_datums[datum_number].s = 1.0e-6;
				my_datums[datum_number].rx = 0.0;
				my_datums[datum_number].ry = 0.0;
				my_datums[datum_number].rz = 0.0;
				break;
			}
			case 8: {
				my_datums[datum_number].a = 6377397.155;
				my_datums[datum_number].b = 6356078.963;
				my_datums[datum_number].tx = -565.24;
				my_datums[datum_number].ty = -50.01;
				my_datums[datum_number].tz = -465.66;
				my_datums[datum_number].s = -4.0812e-06;
				my_datums[datum_number].rx = 1.9725e-06;
				my_datums[datum_number].ry = -1.7004e-06;
				my_datums[datum_number].rz = 9.0677e-06;
				break;
			}
			case 9: {
				my_datums[datum_number].a = 6377397.155;
				my_datums[datum_number].b = 6356078.963;
				my_datums[datum_number].tx = -426.9;
				my_datums[datum_number].ty = -142.6;
				my_datums[datum_number].tz = -460.1;
				my_datums[datum_number].s = -1.71e-05;
				my_datums[datum_number].rx = VRMath.degreesToRadians(-0.0013638888888888889);
				my_datums[datum_number].ry = VRMath.degreesToRadians(-0.0012472222222222223);
				my_datums[datum_number].rz = VRMath.degreesToRadians(0.00345);
				break;
			}
			case 10: {
				my_datums[datum_number].a = 6377397.155;
				my_datums[datum_number].b = 6356078.963;
				my_datums[datum_number].tx = -414.1;
				my_datums[datum_number].ty = -41.3;
				my_datums[datum_number].tz = -603.1;
				my_datums[datum_number].s = 0.0;
				my_datums[datum_number].rx = VRMath.degreesToRadians(0.0002375);
				my_datums[datum_number].ry = VRMath.degreesToRadians(-0.0005947222222222222);
				my_datums[datum_number].rz = VRMath.degreesToRadians(0.0019508333333333333);
				break;
			}
			case 11: {
				my_datums[datum_number].a = 6378206.400;
				my_datums[datum_number].b = 6356583.800;
				
				my_datums[datum_number].tx = 8.0;
				my_datums[datum_number].ty = -160.0;
				my_datums[datum_number].tz = -176.0;
				my_datums[datum_number].s = 0.0;
				my_datums[datum_number].rx = 0.0;
				my_datums[datum_number].ry = 0.0;
				my_datums[datum_number].rz = 0.0;
				break;
			}
			case 12: {
				my_datums[datum_number].a = 6378137.000;
				my_datums[datum_number].b = 6356752.3141;
				my_datums[datum_number].tx = 200.1;
				my_datums[datum_number].ty = -73.9;
				my_datums[datum_number].tz = -246.0;
				my_datums[datum_number].rx = 0.0;
				my_datums[datum_number].ry = 0.0;
				my_datums[datum_number].rz = 0.0;
				my_datums[datum_number].s = 0.0;
				break;
			}
			default: {
				break;
			}
			}
			// This must follow the switch, since it reads the a and b just set.
			calculateExtraDatumValues(datum_number);
		}
		return true;
	}
	
	/**
	 * e_sqd is (a squared minus b squared) over a squared; for WGS84 it is about 0.0066944. With n
	 * = (a-b)/(a+b), about 0.0016792 for WGS84, M1 to M4 are the meridional arc series
	 * coefficients, using 1.25 = 5/4, 2.625 = 21/8, 1.875 = 15/8 and 1.4583... = 35/24.
	 */
	private void calculateExtraDatumValues(int datum_number) {
		final double a = my_datums[datum_number].a;
		final double b = my_datums[datum_number].b;
		final double a_sqd = a * a;
		my_datums[datum_number].e_sqd = (a_sqd - b * b) / a_sqd;
		
		// Meridional arc coefficients
		final double n = (a - b) / (a + b);
		final double n2 = n * n;
		final double n3 = n2 * n;
		final double n2_plus_n3 = n2 + n3;
		my_datums[datum_number].M1 = 1.0 + n + 1.25 * n2_plus_n3;
		my_datums[datum_number].M2 = (n + n2) * 3.0 + 2.625 * n3;
		my_datums[datum_number].M3 = n2_plus_n3 * 1.875;
		my_datums[datum_number].M4 = n3 * 1.4583333333333333;
	}
	
	/**
	 * A cache lookup that calls setupDatum only for an empty slot, so every use of a datum pays
	 * its setup cost once.
	 */
	private boolean datumAvailable(short datum_number) {
		if (my_datums[datum_number] != null) {
			return true;
		}
		return setupDatum(datum_number);
	}
	
	
	/**
	 * Method to fill in the projection details for a given projection and add the data to the {@link CoordConvertor#my_projections} array.
	 */
	private boolean setupProjection(short projection_number) {
		// Each slot is filled once. A projection number above 16 throws, because my_projections
		// has 17 slots.
		if (my_projections[projection_number] == null) {
			my_projections[projection_number] = new VRProjectionNumbers();
			switch (projection_number) {
			case 0: {
				my_projections[projection_number].F0 = 0.9996012717;
				my_projections[projection_number].N0 = -100000.00;
				my_projections[projection_number].E0 = 400000.00;
				my_projections[projection_number].phi0 = 0.855211333;
				my_projections[projection_number].lambda0 = -0.034906585;
				break;
			}
			case 1: {
				my_projections[projection_number].F0 = 1.000035;
				my_projections[projection_number].N0 = 250000.00;
				my_projections[projection_number].E0 = 200000.00;
				my_projections[projection_number].phi0 = 0.933751149;
				my_projections[projection_number].lambda0 = -0.13962634;
				break;
			}
			case 2: {
				my_projections[projection_number].F0 = 0.99982;
				my_projections[projection_number].N0 = 750000.00;
				my_projections[projection_number].E0 = 600000.00;
				my_projections[projection_number].phi0 = 0.933751149;
				my_projections[projection_number].lambda0 = -0.13962634;
				break;
			}
			case 3: {
				// UTM, lambda0 comes from the zone
				my_projections[projection_number].F0 = 0.9996;
				my_projections[projection_number].N0 = 0.0;
				my_projections[projection_number].E0 = 500000.0;
				my_projections[projection_number].phi0 = 0.0;
				my_projections[projection_number].lambda0 = 0.0;
				break;
			}
			case 4: {
				my_projections[projection_number].F0 = 1.0;
				my_projections[projection_number].N0 = 0.0;
				my_projections[projection_number].E0 = 0.0;
				my_projections[projection_number].phi0 = 0.0;
				my_projections[projection_number].lambda0 = 0.0;
				break;
			}
			case 5: {
				my_projections[projection_number].F0 = 1.0;
				my_projections[projection_number].N0 = 0.0;
				my_projections[projection_number].E0 =  3500000.000000;
				my_projections[projection_number].phi0 = 0.0;
				my_projections[projection_number].lambda0 = VRMath.degreesToRadians(27.0);
				break;
			}
			case 6: {
				// The grid conversion for projections 6, 9 and 15 takes its constants from
				// VRLambertData, so these entries serve the availability checks and the F0 and
				// lambda0 read by getConvergenceForLatLong.
				my_projections[projection_number].N0 = 5400088.44;
				my_projections[projection_number].E0 = 150000.01;
				my_projections[projection_number].F0 = 1.0;
				my_projections[projection_number].phi0 = 1.57079633;
				my_projections[projection_number].lambda0 = 0.07604294;
				break;
			}
			case 7: {
				my_projections[projection_number].F0 = 1.0;
				my_projections[projection_number].N0 = 0.0;
				my_projections[projection_number].E0 = 0.0;
				my_projections[projection_number].phi0 = 0.0;
				my_projections[projection_number].lambda0 = 0.129845224;
				break;
			}
			case 8: {
				my_projections[projection_number].F0 = 1.0;
				my_projections[projection_number].N0 = 0.0;
				my_projections[projection_number].E0 = 3500000.0;
				my_projections[projection_number].phi0 = 0.0;
				my_projections[projection_number].lambda0 = VRMath.degreesToRadians(9.0);
				break;
			}
			case 9: {
				my_projections[projection_number].N0 = 2200000.0;
				my_projections[projection_number].E0 = 600000.0;
				my_projections[projection_number].F0 = 0.99987742;
				my_projections[projection_number].phi0 = 0.816814089;
				my_projections[projection_number].lambda0 = 0.040792344;
				break;
			}
			case 10: {
				my_projections[projection_number].F0 = 0.9999079;
				my_projections[projection_number].N0 = 463000.00;
				my_projections[projection_number].E0 = 155000.00;
				my_projections[projection_number].phi0 = 0.910296727;
				my_projections[projection_number].lambda0 = 0.094032038;
				break;
			}
			case 11: {
				my_projections[projection_number].N0 = 0.0;
				my_projections[projection_number].E0 = 5500000.0;
				my_projections[projection_number].F0 = 0.9999;
				my_projections[projection_number].phi0 = 0.0;
				my_projections[projection_number].lambda0 = VRMath.degreesToRadians(15.0);
				break;
			}
			case 12: {
				my_projections[projection_number].N0 = 0.0;
				my_projections[projection_number].E0 = 1500000.0;
				my_projections[projection_number].F0 = 1.0;
				my_projections[projection_number].phi0 = 0.0;
				my_projections[projection_number].lambda0 = VRMath.degreesToRadians(15.80827778);
				break;
			}
			case 13: {
				// Spherical Mercator
				my_projections[projection_number].N0 = 0.0;
				// F0 1 and zero offsets are kept for the availability check and convergence setup,
				// but the spherical Mercator branches use their own constant and never read these
				// values.
				my_projections[projection_number].E0 = 0.0;
				my_projections[projection_number].F0 = 1.0;
				my_projections[projection_number].phi0 = 0.0;
				my_projections[projection_number].lambda0 = 0.0;
				break;
			}
			case 14: {
				my_projections[projection_number].N0 = 10000000.0;
				my_projections[projection_number].E0 = 1600000.0;
				my_projections[projection_number].F0 = 0.9996;
				my_projections[projection_number].phi0 = 0.0;
				my_projections[projection_number].lambda0 = VRMath.degreesToRadians(173.0);
				break;
			}
			case 15: {
				my_projections[projection_number].N0 = 6600000.0;
				my_projections[projection_number].E0 = 700000.0;
				my_projections[projection_number].F0 = 1.0;
				my_projections[projection_number].phi0 = 0.8115781021773633;
				my_projections[projection_number].lambda0 = 0.05235987755982989;
				break;
			}
			case 16: {
				my_projections[projection_number].F0 = 0.9996;
				my_projections[projection_number].N0 = 0;
				my_projections[projection_number].E0 = 500000.00;
				my_projections[projection_number].phi0 = 0.0;
				my_projections[projection_number].lambda0 = VRMath.degreesToRadians(24.0);
				break;
			}
			default: {
				break;
			}
			}
		}
		return true;
	}
	
	/**
	 * The central meridian is 6 * zone - 183 degrees: zone 30 gives -3 degrees and zone 31 gives 3
	 * degrees, in radians.
	 */
	private double getLambdaForZone(byte zone) {
		int result = 6 * zone;
		result -= 183;
		return VRMath.degreesToRadians(result);
	}
	
	/**
	 * Takes latitude and longitude in radians. The returned letter is a latitude band, a space
	 * when none applies, and is only set when with_letter is true.
	 */
	public static VRUTM getUTMZone(double lat_rad, double lon_rad, boolean with_letter) {
		final double lon_deg = VRMath.radiansToDegrees(lon_rad);
		// The cast applies to the floor before the integer division by 6. Example: -3 degrees
		// gives 183/6 = 30 and 0 degrees gives 186/6 = 31.
		int zone = (int) Math.floor(186.0 + lon_deg) / 6;
		// Latitude band letter, a space if none
		int letter = 32;
		int lat_deg;
		if (zone == 31) {
			if (lon_deg >= 3.0) {
				lat_deg = (int) Math.floor(VRMath.radiansToDegrees(lat_rad));
				// Norway exception
				if (lat_deg >= 56 && lat_deg <= 64) {
					zone = 32;
				}
			} else {
				// -1000 marks that the latitude has not been computed yet; the letter step below
				// computes it only when needed.
				lat_deg = -1000;
			}
		} else if (zone == 32 || zone == 34 || zone == 36) {
			lat_deg = (int) Math.floor(VRMath.radiansToDegrees(lat_rad));
			// Svalbard exceptions
			if (lat_deg >= 72 && lat_deg <= 84) {
				final int lon_floor = (int) Math.floor(lon_deg);
				if (lon_floor <= 9) {
					zone = 31;
				} else if (lon_floor <= 21) {
					zone = 33;
				} else if (lon_floor <= 33) {
					zone = 35;
				} else if (lon_floor <= 42) {
					zone = 37;
				}
			}
		} else {
			lat_deg = -1000;
		}
		if (with_letter) {
			if (lat_deg == -1000) {
				lat_deg = (int) Math.floor(VRMath.radiansToDegrees(lat_rad));
			}
			// Eight-degree bands counted from -80 are offset from 67 ('C'), stepping past 73 ('I')
			// and 79 ('O'). Example: latitude 51 gives 131/8 = 16, then 83, 84 after the first
			// skip and 85 ('U') after the second.
			int band = (lat_deg + 80) / 8;
			if (band >= 0) {
				// Bands start at 'C' and skip 'I' and 'O'
				band += 67;
				int band_letter = (char) band;
				if (band_letter >= 73) {
					band_letter++;
					band_letter = (char) band_letter;
				}
				if (band_letter >= 79) {
					band_letter++;
					band_letter = (char) band_letter;
				}
				// Above 'X' the letter is clamped back to 'X' up to 84 degrees (latitude 80 gives
				// 89 and then 'X'); beyond 84 it stays a space.
				if (band_letter > 88) {
					if (lat_deg <= 84) {
						letter = 88;
					}
				} else {
					letter = band_letter;
				}
			}
		} else {
			letter = 0;
		}
		if (with_letter) {
			return new VRUTM((byte) zone, (char) letter);
		}
		return new VRUTM((byte) zone);
	}
	
	private boolean projectionAvailable(short projection_number) {
		if (my_projections[projection_number] != null) {
			return true;
		} else {
			return setupProjection(projection_number);
		}
	}
	
	/**
	 * Grid convergence in degrees for latitude and longitude in degrees on the instance's own
	 * grid. Country 17, spherical Mercator and any datum or projection that fails setup all return
	 * 0.
	 */
	public double getConvergenceForLatLong(double Lat, double Long) {
		final short grid = getCountry();
		if (grid == 17) {
			return 0.0;
		}
		final CoordSystem coordSystem = getCoordSystem(grid);
		if (!datumAvailable(coordSystem.datum) || !projectionAvailable(coordSystem.projection)) {
			return 0.0;
		}
		
		if (coordSystem.projection == 13) {
			return 0.0;
		}
		
		final double a = my_datums[coordSystem.datum].a;
		final double F0 = my_projections[coordSystem.projection].F0;
		final double a_F0 = a * F0;
		final double e_sqd = my_datums[coordSystem.datum].e_sqd;
		final double lambda0;
		
		if (coordSystem.projection == 3) {
			lambda0 = getLambdaForZone(coordSystem.utm_zone);
		} else {
			lambda0 = my_projections[coordSystem.projection].lambda0;
		}
		
		final double phi = VRMath.degreesToRadians(Lat);
		
		final double sin_phi = Math.sin(phi);
		final double cos_phi = Math.cos(phi);
		final double tan_phi = Math.tan(phi);
		
		final double temp_a = 1.0 - e_sqd * sin_phi * sin_phi;
		final double v = a_F0 / Math.sqrt(temp_a);
		// This reduces to temp_a / (1 - e_sqd) - 1, the ratio of the two radii of curvature minus
		// one, which feeds the cubic term.
		final double n = v / ((1.0 - e_sqd) * v / temp_a) - 1.0;
		
		final double X3 = Math.pow(cos_phi, 4.0) * sin_phi / 15.0 * (2.0 - tan_phi * tan_phi);
		
		final double delta_lambda = VRMath.degreesToRadians(Long) - lambda0;
		
		// A power series in the longitude offset from the central meridian: sin(phi) times delta
		// lambda plus cubic and fifth-order corrections, converted to degrees.
		return VRMath.radiansToDegrees(sin_phi * delta_lambda
				+ Math.pow(delta_lambda, 3.0) * (cos_phi * cos_phi * sin_phi / 3.0 * (n * 3.0 + 1.0 + n * n * 2.0))
				+ Math.pow(delta_lambda, 5.0) * X3);
	}
	
	
	
	/**
	 * The meridional arc from phi0 to phi on the ellipsoid, scaled by b * F0 and built from the M1
	 * to M4 coefficients; phi equal to phi0 gives 0. Both directions of the Transverse Mercator
	 * code use it, and the inverse iterates on it.
	 */
	private double calculateM_eqn_C3(double phi, CoordSystem coord_system) {
		double returned_m = 0.0;
		double b = my_datums[coord_system.datum].b;
		double F = my_projections[coord_system.projection].F0;
		double phi_0 = my_projections[coord_system.projection].phi0;
		double extra_phi = phi - phi_0;
		double phi_plus = phi + phi_0;
		
		returned_m = b * F * (
							my_datums[coord_system.datum].M1 * extra_phi 
						-  my_datums[coord_system.datum].M2 * Math.sin(extra_phi) * Math.cos(phi_plus)
						+ my_datums[coord_system.datum].M3 * Math.sin(extra_phi * 2.0) * Math.cos(2.0 * phi_plus)
						- my_datums[coord_system.datum].M4 * Math.sin(extra_phi * 3.0) * Math.cos(phi_plus * 3.0));
		return returned_m;
	}
	
	/**
	 * This method crafts a latitude and longitude for a given easting and northing.
	 * @param easting
	 * @param northing
	 * @param coord_system
	 * @return a VRDoublePoint whose x field is the latitude, and whose y field is the longitude, in radians, in the datum of
	 * coord_system. Use convertLatLongToXYZ and the datum transforms to get WGS84. Null if the datum or projection is unavailable.
	 * */
	private VRDoublePoint convertENtoLatLongInOwnDatum(double easting, double northing, CoordSystem coord_system) {
		// The Lambert and stereographic branches replace this object with their own result, while
		// the polynomial and spherical Mercator branches fill it in place.
		VRDoublePoint lat_long = new VRDoublePoint(0.0, 0.0);
		if (!datumAvailable(coord_system.datum) || !projectionAvailable(coord_system.projection)) {
			return null;
		}

		if (coord_system.projection == 6) {
			// belgian
			if (my_belgian_convertor == null) {
				// The Lambert helper is keyed by its own type number and ignores the datum and
				// projection tables, so its constants live only in VRLambertData.
				my_belgian_convertor = new VRLambertData((short) 8);
			}
			lat_long = my_belgian_convertor.ENToLatLong(easting, northing);
		} else if (coord_system.projection == 9) {
			// france
			if (my_france_convertor == null) {
				my_france_convertor = new VRLambertData((short) 11);
			}			
			lat_long = my_france_convertor.ENToLatLong(easting, northing);
		} else if (coord_system.projection == 15) {
			// france RGF93
			if (my_france_rgf93_convertor == null) {
				my_france_rgf93_convertor = new VRLambertData((short) 19);
			}
			lat_long = my_france_rgf93_convertor.ENToLatLong(easting, northing);
		} else if (coord_system.projection == 7) {
			// Polynomial approximation
			final double y_aux = easting / 1E06 - 0.6;
			final double x_aux = northing / 1E06 - 0.2;
			final double x_aux2 = x_aux * x_aux;
			final double x_aux3 = x_aux2 * x_aux;
			final double x_aux4 = x_aux3 * x_aux;
			final double y_aux2 = y_aux * y_aux;
			final double y_aux3 = y_aux2 * y_aux;
			lat_long.x = VRMath.degreesToRadians((3.23864877 * x_aux - 0.0025486 * x_aux2 - 0.013245 * x_aux3 + x_aux4 * 4.8e-05
					+ 16.902866 + (-0.27135379 - 0.0450442 * x_aux - x_aux2 * 0.007553 - x_aux3 * 0.00146) * y_aux2
					+ (x_aux * 0.00132 + 0.002442) * y_aux2 * y_aux2) / 0.36);
			lat_long.y = VRMath.degreesToRadians(((0.7925714 * x_aux + 4.72973056 + 0.132812 * x_aux2 + x_aux3 * 0.0255
					+ 0.0048 * x_aux4) * y_aux + 2.67825 + (-0.04427 - 0.0255 * x_aux - 0.0096 * x_aux2) * y_aux3 + 0.00096 * y_aux2 * y_aux3)
					/ 0.36);
		} else if (coord_system.projection == 10) {
			if (my_netherlands_convertor == null) {
				// The helper captures the datum and projection entries of this first call; later
				// calls reuse it whatever coord_system they pass.
				my_netherlands_convertor = new VRDoubleStereoscopicConvertor((short) 12,
						my_datums[coord_system.datum],
						my_projections[coord_system.projection]
								);
			}

			lat_long = my_netherlands_convertor.ENToLatLong(easting, northing);
		} else if (coord_system.projection == 13) {
			// Spherical Mercator
			lat_long.y = easting / 4.806318343896785E08;
			lat_long.x = Math.atan(Math.pow(2.718281828, northing / 4.806318343896785E08)) * 2.0 - VRMath.HALF_PI;
		} else {
			// Transverse Mercator
			final double a = my_datums[coord_system.datum].a;
			final double e_sqd = my_datums[coord_system.datum].e_sqd;
			final double N0 = my_projections[coord_system.projection].N0;
			final double E0 = my_projections[coord_system.projection].E0;
			final double F0 = my_projections[coord_system.projection].F0;
			final double phi0 = my_projections[coord_system.projection].phi0;
			final double lambda0;
			if (coord_system.projection == 3) {
				lambda0 = getLambdaForZone(coord_system.utm_zone);
			} else {
				lambda0 = my_projections[coord_system.projection].lambda0;
			}
			final double m = northing - N0;
			double phi;
			// With a non-zero origin latitude, latitude is refined until the arc recomputed from
			// it matches the northing offset; the first guess treats the arc as a * F0 * (phi -
			// phi0).
			if (phi0 != 0.0) {
				final double a_F0 = a * F0;
				phi = m / a_F0 + phi0;
				double m_phi = calculateM_eqn_C3(phi, coord_system);
				while (true) {
					final double m_diff = m - m_phi;
					// The loop stops once the arc error is under 1 mm. Written with a negation, it
					// also stops on NaN rather than looping forever.
					if (!(Math.abs(m_diff) >= 0.001)) {
						break;
					}
					phi = m_diff / a_F0 + phi;
					m_phi = calculateM_eqn_C3(phi, coord_system);
				}
			} else {
				// With a zero origin latitude, the footpoint latitude comes straight from the
				// rectifying latitude mu through the e1 series in J1 to J4, with no iteration.
				final double mu = m / F0 / a
						/ (1.0 - e_sqd / 4.0 - e_sqd * 3.0 * e_sqd / 64.0 - e_sqd * 5.0 * e_sqd * e_sqd / 256.0);
				
				final double root = Math.sqrt(1.0 - e_sqd);
				final double e1 = (1.0 - root) / (root + 1.0);
				final double J1 = e1 * 3.0 / 2.0 - 27.0 * e1 * e1 * e1 / 32.0;
				final double J2 = 21.0 * e1 * e1 / 16.0 - 55.0 * e1 * e1 * e1 * e1 / 32.0;
				final double J3 = 151.0 * e1 * e1 * e1 / 96.0;
				final double J4 = 1097.0 * e1 * e1 * e1 * e1 / 512.0;
				
				phi = mu + J1 * Math.sin(mu * 2.0) + 
				J2 * Math.sin(mu * 4.0) + 
				J3 * Math.sin(mu * 6.0) + 
				J4 * Math.sin(mu * 8.0);
			}
			
			final double sin_phi = Math.sin(phi);
			final double temp_a = 1.0 - e_sqd * sin_phi * sin_phi;
			final double a_F0 = a * F0;
			
			// v and p are the prime-vertical and meridional radii of curvature at the footpoint,
			// both scaled by a * F0; their ratio minus one, n, feeds the correction terms.
			final double v = Math.pow(temp_a, -0.5) * a_F0;
			final double p = a_F0 * (1.0 - e_sqd) * Math.pow(temp_a, -1.5);
			final double v_over_p = v / p;
			final double n = v_over_p - 1.0;
			final double tan_phi = Math.tan(phi);
			final double tan2 = tan_phi * tan_phi;
			final double tan4 = tan2 * tan2;
			final double lat_term6 = tan_phi / (p * 720.0 * Math.pow(v, 5.0)) * (90.0 * tan2 + 61.0 + 45.0 * tan4);
			final double sec_phi = Math.pow(Math.cos(phi), -1.0);
			final double lon_term5 = sec_phi / (Math.pow(v, 5.0) * 120.0) * (28.0 * tan2 + 5.0 + 24.0 * tan4);
			final double lon_term7 = sec_phi / (Math.pow(v, 7.0) * 5040.0)
					* (tan2 * 662.0 + 61.0 + tan4 * 1320.0 + Math.pow(tan_phi, 6.0) * 720.0);
			
			// Latitude and longitude come from even and odd power series in the easting offset
			// from E0. For projection 3 the longitude starts from the zone's central meridian.
			final double dE = easting - E0;
			final double d7phi = phi - tan_phi / (p * 2.0 * v) * dE * dE + tan_phi / (p * 24.0 * v * v * v)
					* (tan2 * 3.0 + 5.0 + n - 9.0 * tan2 * n) * Math.pow(dE, 4.0) - lat_term6 * Math.pow(dE, 6.0);
			final double d7lambda = lambda0 + sec_phi / v * dE
					- sec_phi / (v * 6.0 * v * v) * (v_over_p + 2.0 * tan2) * Math.pow(dE, 3.0)
					+ Math.pow(dE, 5.0) * lon_term5 - lon_term7 * Math.pow(dE, 7.0);
			
			lat_long = new VRDoublePoint(d7phi, d7lambda);
		}
		
		return lat_long;
	}
	
	/**
	 * Method for converting an easting and northing to a latitude and longitude in WGS84, via the datum of coord_system.
	 * @param easting
	 * @param northing
	 * @return latitude and longitude in degrees, or null if the datum or projection is unavailable
	 */
	public VRDoublePoint convertENtoWGS84(double easting, double northing, CoordSystem coord_system) {
		final VRDoublePoint lat_long_in_own_datum = convertENtoLatLongInOwnDatum(easting, northing, coord_system);
		final VRDoublePoint wgs84_lat_long = new VRDoublePoint(0.0, 0.0);
		// For WGS84 grids the Helmert step would be the identity, so only a conversion to degrees
		// is needed; the datum check below is skipped on this path.
		if (coord_system.datum == 2) {
			wgs84_lat_long.x = VRMath.radiansToDegrees(lat_long_in_own_datum.x);
			wgs84_lat_long.y = VRMath.radiansToDegrees(lat_long_in_own_datum.y);
			return wgs84_lat_long;
		}
		if (!datumAvailable(coord_system.datum) || !projectionAvailable(coord_system.projection)) {
			return null;
		}
		
		// The source grid's XYZ is moved to WGS84 with the reverse (true) transform and then
		// decoded on the WGS84 ellipsoid (datum 2).
		final VR3DDoublePoint my_xyz = convertLatLongToXYZ(lat_long_in_own_datum.x, lat_long_in_own_datum.y, 0.0, coord_system.datum);
		final VR3DDoublePoint my_wgs84 = convertXYZ_WGS84_to_Datum(my_xyz.x, my_xyz.y, my_xyz.z, coord_system.datum, true);
		final VR3DDoublePoint final_lat_long = convertXYZToLatLong(my_wgs84.x, my_wgs84.y, my_wgs84.z, (short) 2);
		wgs84_lat_long.x = VRMath.radiansToDegrees(final_lat_long.x);
		wgs84_lat_long.y = VRMath.radiansToDegrees(final_lat_long.y);
		return wgs84_lat_long;
	}
	
	/**
	 * Method for converting a latitude and longitude in WGS84 to an easting and northing in the grid specified by coord_system,
	 * converting to the datum of coord_system first.
	 * @param lat_wgs84_deg
	 * @param long_wgs84_deg
	 * @param coord_system
	 * @return the easting (x) and northing (y), or null if the datum or projection is unavailable
	 */
	public VRDoublePoint convertWGS84ToEN(double lat_wgs84_deg, double long_wgs84_deg, CoordSystem coord_system) {
		final double lat_rad = VRMath.degreesToRadians(lat_wgs84_deg);
		final double lon_rad = VRMath.degreesToRadians(long_wgs84_deg);
		// A WGS84 grid needs no datum shift, so the radians go straight to the projection, which
		// also checks that the projection is available.
		if (coord_system.datum == 2) {
			return convertLatLongToENInOwnDatum(lat_rad, lon_rad, coord_system);
		}
		if (!datumAvailable(coord_system.datum) || !projectionAvailable(coord_system.projection)) {
			return null;
		}
		
		// The point is lifted to XYZ on the WGS84 ellipsoid, moved forward (false) into the grid's
		// datum and decoded on that datum's ellipsoid before projecting.
		final VR3DDoublePoint my_xyz = convertLatLongToXYZ(lat_rad, lon_rad, 0.0, (short) 2);
		final VR3DDoublePoint my_wgs84 = convertXYZ_WGS84_to_Datum(my_xyz.x, my_xyz.y, my_xyz.z, coord_system.datum, false);
		final VR3DDoublePoint final_lat_long = convertXYZToLatLong(my_wgs84.x, my_wgs84.y, my_wgs84.z, coord_system.datum);
		return convertLatLongToENInOwnDatum(final_lat_long.x, final_lat_long.y, coord_system);
	}
	
	/**
	 * Takes latitude and longitude in radians on coord_system's own ellipsoid and returns easting
	 * in x and northing in y, or null when setup fails.
	 */
	private VRDoublePoint convertLatLongToENInOwnDatum(double phi, double lambda, CoordSystem coord_system) {
		if (!datumAvailable(coord_system.datum) || !projectionAvailable(coord_system.projection)) {
			return null;
		}
		
		VRDoublePoint result;
		if (coord_system.projection == 6) {
			// belgian
			if (my_belgian_convertor == null) {
				my_belgian_convertor = new VRLambertData((short) 8);
			}
			
			result = my_belgian_convertor.LatLongToEN(phi, lambda);
		} else if (coord_system.projection == 9) {
			// france
			if (my_france_convertor == null) {
				my_france_convertor = new VRLambertData((short) 11);
			}
			
			result = my_france_convertor.LatLongToEN(phi, lambda);
		} else if (coord_system.projection == 15) {
			// france RGF93
			if (my_france_rgf93_convertor == null) {
				my_france_rgf93_convertor = new VRLambertData((short) 19);
			}
			result = my_france_rgf93_convertor.LatLongToEN(phi, lambda);
		} else if (coord_system.projection == 7) {
			// Polynomial approximation
			final double phi_aux = VRMath.radiansToDegrees(phi) * 0.36 - 16.902866;
			final double lambda_aux = VRMath.radiansToDegrees(lambda) * 0.36 - 2.67825;
			final double phi_aux2 = phi_aux * phi_aux;
			final double phi_aux3 = phi_aux2 * phi_aux;
			final double lambda_aux2 = lambda_aux * lambda_aux;
			final double lambda_aux3 = lambda_aux2 * lambda_aux;
			result = new VRDoublePoint(0.0, 0.0);
			result.x = ((0.2114285339 - 0.010939608 * phi_aux - 2.658e-06 * phi_aux2 - 8.53e-06 * phi_aux3) * lambda_aux
					+ (4.291e-06 * phi_aux + -4.42327e-05 - 3.09e-07 * phi_aux2) * lambda_aux3 + 1.97e-08 * lambda_aux2 * lambda_aux3 + 0.6) * 1E06;
			result.y = (0.3087707463 * phi_aux + 7.5028e-05 * phi_aux2 + 0.000120435 * phi_aux3 + 7e-08 * phi_aux2 * phi_aux3
					+ (0.0037454089 - 0.0001937927 * phi_aux + 4.34e-06 * phi_aux2 - 3.76e-07 * phi_aux2 * phi_aux2) * lambda_aux2
					+ (phi_aux * 1.444e-07 + 7.346e-07) * lambda_aux2 * lambda_aux2 + 0.2) * 1E06;
		} else if (coord_system.projection == 10) {
			if (my_netherlands_convertor == null) {
				my_netherlands_convertor = new VRDoubleStereoscopicConvertor((short) 12,
						my_datums[coord_system.datum],
						my_projections[coord_system.projection]);
			}

			result = my_netherlands_convertor.LatLongToEN(phi, lambda);
		
		} else if (coord_system.projection == 13) {
			// Spherical Mercator
			result = new VRDoublePoint(0.0, 0.0);
			// Easting is linear in longitude and northing is ln tan(pi/4 + phi/2), both times the
			// same constant the inverse divides by.
			result.x = lambda * 4.806318343896785E08;
			result.y = Math.log(Math.tan(VRMath.QUARTER_PI + phi / 2.0)) * 4.806318343896785E08;
		} else {
			// Transverse Mercator
			final double a = my_datums[coord_system.datum].a;
			final double e_sqd = my_datums[coord_system.datum].e_sqd;
			final double N0 = my_projections[coord_system.projection].N0;
			final double F0 = my_projections[coord_system.projection].F0;
			final double E0 = my_projections[coord_system.projection].E0;
			final double lambda0;
			if (coord_system.projection == 3) {
				lambda0 = getLambdaForZone(coord_system.utm_zone);
			} else {
				lambda0 = my_projections[coord_system.projection].lambda0;
			}
			
			// The northing starts from the meridional arc to phi plus the false northing, and the
			// even-power terms below add the offset for distance from the central meridian.
			double m = calculateM_eqn_C3(phi, coord_system) + N0;
			
			final double sin_phi = Math.sin(phi);
			final double cos_phi = Math.cos(phi);
			final double tan_phi = Math.tan(phi);
			
			final double temp_a = 1.0 - e_sqd * sin_phi * sin_phi;
			final double a_F0 = a * F0;
			final double v = Math.pow(temp_a, -0.5) * a_F0;
			final double v_over_p = v / (a_F0 * (1.0 - e_sqd) * Math.pow(temp_a, -1.5));
			final double n = v_over_p - 1.0;
			
			final double v1c = Math.pow(cos_phi, 3.0);
			final double v3c = Math.pow(cos_phi, 5.0);
			
			final double v1t = tan_phi * tan_phi;
			final double v2t = v1t * v1t;
			final double v4t = 58.0 * v1t;
			
			final double delta_lambda = lambda - lambda0;
			
			// Series in the longitude offset: even powers correct the northing and odd powers
			// build the easting from E0. The terms are truncated at the sixth and fifth power.
			final double N = 
				m + 
				v / 2.0 * sin_phi * cos_phi * delta_lambda * delta_lambda + 
				v / 24.0 * sin_phi * v1c * (5.0 - v1t + 9.0 * n) * Math.pow(delta_lambda, 4.0) + 
				v / 720.0 * sin_phi * v3c * (61.0 - v4t + v2t) * Math.pow(delta_lambda, 6.0);

			
			final double E =  
				E0 + 
				cos_phi * v * delta_lambda + 
				v / 6.0 * v1c * (v_over_p - v1t) * Math.pow(delta_lambda, 3.0) + 
				v / 120.0 * v3c * (5.0 - v1t * 18.0 + v2t + 14.0 * n - v4t * n) * Math.pow(delta_lambda, 5.0);

			result = new VRDoublePoint(0.0, 0.0);
			result.y = N;
			result.x = E;
		}
		
		return result;
	}
	
	/**
	 * Standard geodetic to Earth-centred conversion: nu is the prime-vertical radius, x and y come
	 * from (nu + h) cos phi, and z uses (1 - e_sqd) nu + h. The datum must already be set up.
	 */
	private VR3DDoublePoint convertLatLongToXYZ(double phi, double lambda, double h, short datum_index) {
		final double a = my_datums[datum_index].a;
		final double e_sqd = my_datums[datum_index].e_sqd;
		final VR3DDoublePoint result = new VR3DDoublePoint(0.0, 0.0, 0.0);
		double sin_phi = Math.sin(phi);
		final double cos_phi = Math.cos(phi);
		final double nu = a / Math.sqrt(1.0 - e_sqd * sin_phi * sin_phi);
		final double V1 = (nu + h) * cos_phi;
		result.x = Math.cos(lambda) * V1;
		result.y = V1 * Math.sin(lambda);
		result.z = ((1.0 - e_sqd) * nu + h) * sin_phi;
		
		return result;
	}
	
	/**
	 * Starts from the latitude that ignores the curvature correction, then repeats phi = atan2(z +
	 * e_sqd * nu * sin phi, p) until it moves by no more than 1e-6 radians. The result holds
	 * latitude in x, longitude in y and height in metres in z.
	 */
	private VR3DDoublePoint convertXYZToLatLong(double xyz_x, double xyz_y, double xyz_z, short datum_index) {
		final double a = my_datums[datum_index].a;
		final double e_sqd = my_datums[datum_index].e_sqd;
		final VR3DDoublePoint result = new VR3DDoublePoint(0.0, 0.0, 0.0);
		final double p = Math.sqrt(xyz_x * xyz_x + xyz_y * xyz_y);
		double phi;

		phi = Math.atan2(xyz_z, p * (1.0 - e_sqd));

		while (true) {
			final double sin_phi = Math.sin(phi);
			final double nu = a / Math.sqrt(1.0 - e_sqd * sin_phi * sin_phi);
			final double new_phi = Math.atan2(xyz_z + e_sqd * nu * Math.sin(phi), p);
			// The negated test also ends the loop on NaN, and height comes from p / cos(phi) - nu
			// on the converged latitude.
			if (!(Math.abs(new_phi - phi) > 0.000001)) {
				result.z = (p / Math.cos(new_phi)) - nu;
				result.x = new_phi;
				result.y = Math.atan2(xyz_y, xyz_x);		
				return result;
			}
			phi = new_phi;
		}
	}
	
	
	/**
	 * Seven-parameter Helmert transform. false applies x' = (1+s)x - rz y + ry z + tx; true
	 * negates the result of the k = -(1-s) version, giving x' = (1-s)x + rz y - ry z - tx, which
	 * reverses the signs of every parameter. An all-zero datum copies the input.
	 */
	private VR3DDoublePoint convertXYZ_WGS84_to_Datum(double xyz_x, double xyz_y, double xyz_z, short datum_index, boolean from_to) {
		final double tx = my_datums[datum_index].tx;
		final double ty = my_datums[datum_index].ty;
		final double tz = my_datums[datum_index].tz;
		final double s = my_datums[datum_index].s;
		final double rx = my_datums[datum_index].rx;
		final double ry = my_datums[datum_index].ry;
		final double rz = my_datums[datum_index].rz;
		
		final VR3DDoublePoint result = new VR3DDoublePoint(0.0, 0.0, 0.0);
		if (tx == 0.0 && ty == 0.0 && tz == 0.0 && s == 0.0 &&
				rx == 0.0 && ry == 0.0 && rz == 0.0) {
			result.x = xyz_x;
			result.y = xyz_y;
			result.z = xyz_z;
		} else {
			// Helmert transform; from_to selects the reverse direction
			double k_value;
			if (from_to) {
				k_value =  -(1.0 - s);
			} else {
				k_value =  (s + 1.0);
			}
			result.x = k_value * xyz_x - rz * xyz_y + ry * xyz_z + tx;
			result.y = rz * xyz_x + k_value * xyz_y - rx * xyz_z + ty;
			result.z = -ry * xyz_x + rx * xyz_y + k_value * xyz_z + tz;
			
			if (from_to) {
				result.x = -result.x;
				result.y = -result.y;
				result.z = -result.z;
			}
		}
		
		return result;
	}

	// Lambert conformal conic with two standard parallels
	private class VRLambertData {
		private double a, N0, E0, lambda0, phi0, phi1, phi2, alpha;
		private double sin_phi0, sin_phi1, sin_phi2;
		private double e_sqd, e, m1, m2, t1, t2, t0, n, F, aF, r0, one_over_n, e_over_2;
		public VRLambertData(short projection_type) {
			final double b;
			if (projection_type == 8) {
				// The a, b, origin and parallel constants for each type are kept here, separate
				// from the datum and projection tables, and the angles are in radians.
				a = 6378388;
				b = 6356911.946;

				N0 = 5400088.44;
				E0 = 150000.01;
				lambda0 = 0.07604294;

				phi0 = 1.57079633;
				phi1 = 0.86975574;
				phi2 = 0.8930268;
				alpha = VRMath.degreesToRadians(0.008138472222222222);
			} else if (projection_type == 11) {
				a = 6378249.2;
				b = 6356515.0;
				N0 = 2200000;
				E0 = 600000;
				lambda0 = 0.040792344;

				phi0 = 0.816814089;
				phi1 = 0.801087257;
				phi2 = 0.832452492;
				alpha = 0.0;
			} else if (projection_type == 19) {
				a = 6378137.0;
				b = 6356752.3141;
				N0 = 6600000;
				E0 = 700000;
				lambda0 = 0.05235987755982989;

				phi0 = 0.8115781021773633;
				phi1 = 0.767944870877505;
				phi2 = 0.8552113334772214;
				alpha = 0.0;
			} else {
				b = 0.0;
			}

			sin_phi0 = Math.sin(phi0);
			sin_phi1 = Math.sin(phi1);
			sin_phi2 = Math.sin(phi2);

			final double a_sqd = a * a;
			e_sqd = (a_sqd - b * b) / a_sqd;
			e = Math.sqrt(e_sqd);

			m1 = Math.cos(phi1) / Math.sqrt(1.0 - e_sqd * sin_phi1 * sin_phi1);
			m2 = Math.cos(phi2) / Math.sqrt(1.0 - e_sqd * sin_phi2 * sin_phi2);
			t1 = Math.tan((Math.PI / 4.0) - (phi1 / 2.0)) / 
				Math.pow(((1.0 - e * sin_phi1) / (sin_phi1 * e + 1.0)), e / 2.0);

			t2 = Math.tan((Math.PI / 4.0) - (phi2 / 2.0)) / 
			Math.pow(((1.0 - e * sin_phi2) / (sin_phi2 * e + 1.0)), e / 2.0);

			t0 = Math.tan((Math.PI / 4.0) - (phi0 / 2.0)) / 
			Math.pow(((1.0 - e * sin_phi0) / (sin_phi0 * e + 1.0)), e / 2.0);

			// For type 8, phi0 (1.57079633) is just above pi/2, so the tangent is slightly
			// negative; the clamp makes t0, and therefore r0, exactly zero.
			if (t0 < 0.0) {
				t0 = 0.0;
			}

			// n is the cone constant from the two standard parallels, F scales the cone so both
			// parallels keep true scale, and r0 is the radius of the origin latitude.
			n = (Math.log(m1) - Math.log(m2)) / (Math.log(t1) - Math.log(t2));
			F = m1 / (n * Math.pow(t1, n));
			aF = a * F;
			r0 = a * F * Math.pow(t0, n);

			one_over_n = 1.0 / n;
			e_over_2 = e / 2.0;
		}
		
		public VRDoublePoint ENToLatLong(double easting, double northing) {
			double eastings = (easting - E0);
			double northings = (northing - N0);
			
			// The radius to the point and its angle theta are recovered from the offsets relative
			// to the origin's arc.
			double R_originE_offset = r0 - northings;

			double r_dash = Math.sqrt(eastings * eastings + R_originE_offset * R_originE_offset );
			// A negative cone constant flips the sign of the radius, so the power and angle below
			// stay consistent.
			if (n < 0) {
				r_dash = -r_dash;
			}
			
			double t_dash = Math.pow(r_dash / aF, one_over_n);
			double theta = Math.atan2(eastings, R_originE_offset);
			
			// Latitude is found by fixed-point iteration from the spherical guess and stops when
			// it changes by no more than 1e-6 radians; longitude adds back the rotation alpha that
			// the forward direction removes.
			double phi = VRMath.HALF_PI - 2.0 * Math.atan(t_dash);
			while (true) {
				double sin_phi = Math.sin(phi);
				double new_phi = VRMath.HALF_PI - 2.0 * 
				Math.atan(Math.pow(((1.0 - e * sin_phi) / (e * sin_phi + 1.0)), e_over_2) * t_dash);
				if (!(Math.abs(new_phi - phi) > 0.000001)) {
					return new VRDoublePoint(new_phi, (theta + alpha) / n + lambda0);
				}
				phi = new_phi;
			}
		}
		
		public VRDoublePoint LatLongToEN(double phi, double lambda) {
			double sin_phi = Math.sin(phi);
			double t = Math.tan(VRMath.QUARTER_PI - phi / 2.0) / Math.pow(((1.0 - e * sin_phi) / (e * sin_phi + 1.0)), e_over_2);
			// A slightly negative t near the pole is clamped so that Math.pow with a fractional
			// exponent cannot return NaN.
			if (t < 0) {
				t = 0;
			}
			double r = aF * Math.pow(t, n);
			double theta = n * (lambda - lambda0);
			
			VRDoublePoint result = new VRDoublePoint(0.0, 0.0);
			result.x = E0 + Math.sin(theta - alpha) * r;
			result.y = N0 + r0 - r * Math.cos(theta - alpha);
			
			return result;
		}
	}
	
	// Oblique stereographic projection
	private class VRDoubleStereoscopicConvertor {
		public VRDoubleStereoscopicConvertor(short projection_type, VRDatumNumbers datum, VRProjectionNumbers projections) {
			e_sqd = datum.e_sqd;
			e = Math.sqrt(e_sqd);
			double a = datum.a;

			double sin_phi0 = Math.sin(projections.phi0);
			double cos_phi0 = Math.cos(projections.phi0);
			double temp_a = 1.0 - e_sqd * sin_phi0 * sin_phi0;
			// r_dash is the square root of the product of the meridional and prime-vertical radii
			// at the origin latitude, and R_F0_x2 below is twice that radius times F0.
			double r_dash = Math.pow((1.0 - e_sqd) * a / Math.pow(temp_a, 1.5) * (a / Math.pow(temp_a, 0.5)), 0.5);

			n = Math.pow(e_sqd * Math.pow(cos_phi0, 4.0) / (1.0 - e_sqd) + 1.0, 0.5);
			double w1 = Math.pow((sin_phi0 + 1.0) / (1.0 - sin_phi0) * Math.pow((1.0 - e * sin_phi0) / (e * sin_phi0 + 1.0), e), n);
			double sin_chi0 = (w1 - 1.0) / (w1 + 1.0);

			// c is chosen so that the origin latitude maps onto k0 in conformal latitude;
			// LatLongToEN and ENToLatLong both scale the conformal factor by it.
			c = (n + sin_phi0) * (1.0 - sin_chi0) / ((n - sin_phi0) * (sin_chi0 + 1.0));

			double w_dash = c * w1;

			sin_k0 = (w_dash - 1.0) / (w_dash + 1.0);

			k0 = Math.asin(sin_k0);
			cos_k0 = Math.cos(k0);

			V0 = projections.lambda0;
			E0 = projections.E0;
			N0 = projections.N0;

			R_F0_x2 = 2.0 * r_dash * projections.F0;
		}
		
		/**
		 * Latitude becomes conformal latitude chi through c and n, longitude is scaled by n about
		 * V0, and the stereographic plane formulas give easting and northing about E0 and N0.
		 */
		public VRDoublePoint LatLongToEN(double lat_rad, double long_rad) {
			double V = n * (long_rad - V0) + V0;
			double s = Math.sin(lat_rad);
			double mwdash = c * Math.pow((s + 1.0) / (1.0 - s) * Math.pow((1.0 - e * s) / (s * e + 1.0), e), n);
			double sin_chi = (mwdash - 1.0) / (mwdash + 1.0);
			double cos_chi = Math.cos(Math.asin(sin_chi));
			double lambda = sin_k0 * sin_chi + 1.0 + cos_k0 * cos_chi * Math.cos(V - V0);
			double Easting = E0 + R_F0_x2 * cos_chi * Math.sin(V - V0) / lambda;
			double Northing = N0 + R_F0_x2 * (sin_chi * cos_k0 - cos_chi * sin_k0 * Math.cos(V - V0)) / lambda;
			
			VRDoublePoint result = new VRDoublePoint(Easting, Northing);
			return result;
		}
		
		/**
		 * Unwinds the plane point into conformal latitude Chi and longitude, then solves for
		 * geodetic latitude by iteration until it moves by no more than 1e-6 radians.
		 */
		public VRDoublePoint ENToLatLong(double easting, double northing) {
			double dE = easting - E0;
			double dN = northing - N0;
			double R = R_F0_x2 * Math.tan((Math.PI / 4.0) - (k0 / 2.0));
			double Theta1 = Math.atan(dE / (R_F0_x2 * 2.0 * Math.tan(k0) + R + dN));
			double Theta2 = Math.atan(dE / (R - dN)) - Theta1;
			double Chi = k0 + Math.atan((dN - dE * Math.tan(Theta2 / 2.0)) / R_F0_x2) * 2.0;
			double lambda = (Theta2 + Theta1 * 2.0 + V0 - V0) / n + V0;
			double chi2 = Math.log((Math.sin(Chi) + 1.0) / (c * (1.0 - Math.sin(Chi)))) * 0.5 / n;
			double phi = Math.atan(Math.pow(2.718281828, chi2)) * 2.0 - VRMath.HALF_PI;
			while (true) {
				double new_phi = phi - (Math.log(Math.tan(phi / 2.0 + (Math.PI / 4.0))
						* Math.pow((1.0 - e * Math.sin(phi)) / (e * Math.sin(phi) + 1.0), e / 2.0)) - chi2)
						* Math.cos(phi) * (1.0 - e_sqd * Math.sin(phi) * Math.sin(phi)) / (1.0 - e_sqd);
				if (!(Math.abs(new_phi - phi) > 0.000001)) {
					return new VRDoublePoint(new_phi, lambda);
				}
				phi = new_phi;
			}
		}
		
		/**
		 * Set once by the constructor and read-only afterwards. V0 is the projection's lambda0,
		 * and the remaining values are the conformal constants both directions share.
		 */
		private double e_sqd, e, n, sin_k0, c, k0, cos_k0, V0, E0, N0, R_F0_x2;
	}
	
}
