package com.normetia.viewranger.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spanned;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRENCoordinate;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.buddybeacon.BuddyManager;

public class MapSettings extends BaseSettings {

	private static final String ID_MAP_CC = "MapCC: ";
	private static final String ID_MAP_ZOOM = "Map Zoom: ";
	private static final String ID_MAP_SCALE = "Map Scale: ";
	private static final String ID_MAP_ONLINE_LAYER = "Map Online Layer: ";
	private static final String ID_MAP_DRAW_FLAGS = "Map Draw Flags: ";
	private static final String ID_MAP_CENTRE_LATITUDE = "Map Centre Latitude: ";
	private static final String ID_MAP_CENTRE_LONGITUDE = "Map Centre Longitude: ";
	private static final String ID_MAP_CENTRE_X = "Map Centre X: ";
	private static final String ID_MAP_CENTRE_Y = "Map Centre Y: ";

	private static final String ID_VISIBLE_BOUNDS_SOUTH_LAT = "visible_bounds_south_lat";
	private static final String ID_VISIBLE_BOUNDS_NORTH_LAT = "visible_bounds_north_lat";
	private static final String ID_VISIBLE_BOUNDS_EAST_LON = "visible_bounds_east_lon";
	private static final String ID_VISIBLE_BOUNDS_WEST_LON = "visible_bounds_west_lon";

	private static final String PREF_MAP = "VRMapPrefs";
	private static final String ID_COUNTRY = "Country: ";

	private static MapSettings sInstance;

	/**
	 * In-memory copy of the country. -1 means it has not been read yet. It stays -1 while nothing
	 * is stored, so getCountry rereads the preference on every call until then.
	 */
	private short mCountry = -1;

	public static MapSettings getInstance() {
		if(sInstance == null) {
			sInstance = new MapSettings();
		}
		return sInstance;
	}

	@Override
	protected SharedPreferences createPreference(Context context) {
		if(context == null) {
			return null;
		}
		return context.getSharedPreferences(PREF_MAP, Context.MODE_PRIVATE);
	}

	public short getMapDrawFlags() {
		// Stored as an int and narrowed to short, so only the low 16 bits survive; for example,
		// 0x10003 reads back as 3.
		return (short) getInt(ID_MAP_DRAW_FLAGS, 0);
	}

	public short getCountry() {
		if(mCountry == -1) {
			mCountry = (short) getInt(ID_COUNTRY, -1);
		}
		return mCountry;
	}

	public void setCountry(short iCountry) {
		// -1 is the "unknown" sentinel and is never stored.
		if(iCountry == -1) {
			return;
		}
		// Comparing against getCountry loads the persisted value first, so setting an unchanged
		// country sends no notifications. mCountry is updated before BuddyManager and the map
		// controller are told, so any getCountry call they make returns the new value.
		if(iCountry != getCountry()) {
			mCountry = iCountry;
			putInt(ID_COUNTRY, iCountry);
			BuddyManager.getInstance().changeCountry();
			VRApplication.getApp().getMapController().rebuildUsableMapList(iCountry);
		}
	}

	public void setMapCopyright(Spanned iCopyright) {
		putString(ID_MAP_CC, iCopyright != null ? iCopyright.toString() : null);
	}

	public VRCoordinate getSavedMapCenterCoordinate() {
		// Latitude and longitude take precedence, and NaN defaults mark them as absent.
		// setSavedMapCenter writes only these keys, so the X/Y keys are consulted only when no
		// lat/lon pair is stored. The method returns null when neither pair is complete.
		double lat = (double) getFloat(ID_MAP_CENTRE_LATITUDE, Float.NaN);
		double lon = (double) getFloat(ID_MAP_CENTRE_LONGITUDE, Float.NaN);
		if(!Double.isNaN(lat) && !Double.isNaN(lon)) {
			return new VRLatLonCoordinate(lat, lon);
		}
		// Integer.MAX_VALUE marks a missing X or Y. Both must be present, and they are paired with
		// the current country.
		int en_x = getInt(ID_MAP_CENTRE_X, Integer.MAX_VALUE);
		int en_y = getInt(ID_MAP_CENTRE_Y, Integer.MAX_VALUE);
		if(en_x != Integer.MAX_VALUE && en_y != Integer.MAX_VALUE)
			return new VRENCoordinate(en_x, en_y, getCountry());
		else
			return null;
	}

	public void setSavedMapCenter(VRCoordinate iCoord) {
		if(iCoord == null) {
			return;
		}
		putFloat(ID_MAP_CENTRE_LATITUDE, (float) iCoord.getLatitude());
		putFloat(ID_MAP_CENTRE_LONGITUDE, (float) iCoord.getLongitude());
	}

	public void setVisibleMapBounds(VRCoordinateRect iSet) {
		if(iSet == null) {
			return;
		}
		putFloat(ID_VISIBLE_BOUNDS_SOUTH_LAT, (float) iSet.getSouthWest().getLatitude());
		putFloat(ID_VISIBLE_BOUNDS_NORTH_LAT, (float) iSet.getNorthEast().getLatitude());
		putFloat(ID_VISIBLE_BOUNDS_EAST_LON, (float) iSet.getNorthEast().getLongitude());
		putFloat(ID_VISIBLE_BOUNDS_WEST_LON, (float) iSet.getSouthWest().getLongitude());
	}

	public VRCoordinateRect getVisibleMapBounds() {
		VRCoordinateRect rect = new VRCoordinateRect(
				new VRLatLonCoordinate(getFloat(ID_VISIBLE_BOUNDS_SOUTH_LAT, 0), getFloat(ID_VISIBLE_BOUNDS_WEST_LON, 0)),
				new VRLatLonCoordinate(getFloat(ID_VISIBLE_BOUNDS_NORTH_LAT, 0), getFloat(ID_VISIBLE_BOUNDS_EAST_LON, 0))
		);
		// A zero width covers the case where nothing was stored, since all four reads then default
		// to 0. The bounds are then rebuilt around the saved centre with a radius of 10000.
		if(rect.widthLon() == 0) {
			rect = VRCoordinateRect.fromCenterAndRadius(getSavedMapCenterCoordinate(), 10000);
		}
		return rect;
	}

	/**
	 * Zoom and chosen scale use separate keys, and both return -1 when never saved.
	 */
	public int getSavedMapScale() {
		return getInt(ID_MAP_ZOOM, -1);
	}

	public void setSavedMapScale(int iScale) {
		putInt(ID_MAP_ZOOM, iScale);
	}

	public int getSavedChosenMapScale() {
		return getInt(ID_MAP_SCALE, -1);
	}

	public void setSavedChosenMapScale(int iScale) {
		putInt(ID_MAP_SCALE, iScale);
	}

	public int getOnlineMapLayer() {
		return getInt(ID_MAP_ONLINE_LAYER, 0);
	}

	public void setOnlineMapLayer(int iLayer) {
		putInt(ID_MAP_ONLINE_LAYER, iLayer);
	}

	public short getOverrideCountryCoordTypeOrCountry() {
		// A non-zero override from UserSettings wins; 0 means no override, so the map country is
		// used instead.
		short country = UserSettings.getInstance().getOverrideCountryCoordType();
		if(country == 0) {
			country = getCountry();
		}
		return country;
	}
}
