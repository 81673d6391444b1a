/*
 * Abstract base for a rectangular grid of heights described by JSON metadata, where subclasses
 * supply the grid size and the reading of single cells. Callers pass a point in lat/lon or in a
 * country's easting/northing. The public getters convert it into the tile's native system, which
 * is either GPS or the tile's own country grid. They then map the point to grid indices through
 * start and step, and return either the nearest cell or a bilinear blend. setMetadataFromJson must
 * run before any lookup, otherwise every lookup yields NaN, and each successful lookup refreshes
 * the access time the cache uses for eviction.
 */
package com.normetia.viewranger.heightmap;

import com.normetia.viewranger.CoordConvertor;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.tiles.IDataTile;
import com.normetia.viewranger.utils.MiscUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HeightTile implements IDataTile {

    /**
     * Country code of the native grid system; it is only consulted when mUsesGpsCoordinates is
     * false.
     */
    protected short mCountry;
    /**
     * Native-coordinate bounds of the grid, tested inclusively by isIn.
     */
    protected double mStartX;
    protected double mStartY;
    protected double mEndX;
    protected double mEndY;
    protected boolean mUsesGpsCoordinates;
    /**
     * Native units per grid cell along each axis; a coordinate maps to cell index (coordinate -
     * start) / step.
     */
    protected double mStepX;
    protected double mStepY;
    /**
     * Assigned only after every metadata key parsed; while null, both lookup paths return NaN.
     */
    protected JSONObject mMetadata;
    /**
     * Milliseconds of the last touch, read by HeightTileCache to evict stale tiles.
     */
    protected long mAccessTime = -1;

    /**
     * South-west corner in degrees used by isInGps, taken from the constructor rather than from
     * the metadata.
     */
    private double mMinLatitude;
    private double mMinLongitude;

    public HeightTile(String name, double minLat, double minLon) {
        mAccessTime = System.currentTimeMillis();
        mMinLatitude = minLat;
        mMinLongitude = minLon;

        mAccessTime = System.currentTimeMillis();
    }

    /**
     * Reads the whole stream into memory and parses it as one JSON object, decoding bytes with the
     * platform default charset; malformed JSON is logged and null is returned, which callers treat
     * as missing metadata.
     */
    protected static JSONObject readInfoFromInputStream(InputStream inputStream) {
        JSONObject result = null;
        String jsonString = null;

        byte[] jsonBuffer = MiscUtils.inputStreamToByteArray(inputStream);
        try {
            jsonString = new String(jsonBuffer);
            result = new JSONObject(jsonString);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the metadata from the JSON object and sets it into fields
     */
    protected void setMetadataFromJson(JSONObject json) {
        // Fields are assigned in order, so a missing key leaves earlier fields set and later ones
        // untouched; mMetadata comes last, so it only becomes non-null when every key parsed.
        try {
            mStartX = json.getDouble("start_x");
            mStartY = json.getDouble("start_y");
            mEndX = json.getDouble("end_x");
            mEndY = json.getDouble("end_y");
            mStepX = json.getDouble("step_x");
            mStepY = json.getDouble("step_y");
            mCountry = (short) json.getInt("country");
            mUsesGpsCoordinates = json.getBoolean("uses_gps_coordinates");
            mMetadata = json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For a country-grid tile the lat/lon is projected into that tile's own country system before
     * the grid lookup.
     */
    public double getHeightLatLon(double lat, double lon, boolean interpolated) {
        if (mUsesGpsCoordinates) {
            return getHeightNativeCoordinates(lat, lon, interpolated);
        } else {
            //need to convert from latlon to country (easting,northing)
            CoordConvertor convertor = VRCoordConvertor.getConvertor();
            VRDoublePoint point = VRCoordConvertor.getConvertor().convertLatLongToEN(lat, lon, convertor.getCoordSystem(mCountry));
            return getHeightNativeCoordinates(point.x, point.y, interpolated);
        }
    }

    /**
     * The input is used directly only when the tile's grid is the same country; otherwise it goes
     * through lat/lon, which getHeightLatLon may then project again into the tile's own system.
     */
    public double getHeightEastingNorthing(double easting, double northing, short country, boolean interpolated) {
        if (usesCountryCoordinates(country)) {
            return getHeightNativeCoordinates(easting, northing, interpolated);
        } else {
            //need to convert from (easting,northing) to latlon first
            VRDoublePoint point = VRCoordConvertor.getConvertor().convertENtoLatLong(easting, northing,
                    VRCoordConvertor.getConvertor().getCoordSystem(country));
            return getHeightLatLon(point.x, point.y, interpolated);
        }
    }

    /**
     * Avoids conversion when the caller holds the point in both forms: GPS tiles take lat/lon,
     * tiles in the caller's country take easting/northing, and any other tile falls back to
     * converting lat/lon.
     */
    public double getHeightBestMatchingCoordinate(double lat, double lon, double easting, double northing, short country, boolean interpolated) {
        if (mUsesGpsCoordinates) {
            return getHeightNativeCoordinates(lat, lon, interpolated);
        } else {
            if (country == mCountry) {
                return getHeightNativeCoordinates(easting, northing, interpolated);
            } else {
                return getHeightLatLon(lat, lon, interpolated);
            }
        }
    }

    protected abstract int getNativeHeight();

    protected abstract int getNativeWidth();

    /**
     * Bilinear blend of the cell at the floored index with its right, lower and lower-right
     * neighbours; neighbours past the last column or row reuse the nearest existing cell, so the
     * tile edge is flat. Example: exactX 2.25 and exactY 3.5 give cell (2,3), xD 0.25 and yD 0.5,
     * so each row weighs column 2 by 0.75 and the two rows are averaged equally.
     */
    private double getHeightNativeCoordinatesInterpolated(double easting, double northing) {

        if (mMetadata == null) {
            return Double.NaN;
        }

        double exactX = (easting - mStartX) / mStepX;
        double exactY = (northing - mStartY) / mStepY;

        int internalGridX = (int) Math.floor(exactX);
        int internalGridY = (int) Math.floor(exactY);

        int maxHeight = getNativeHeight();
        int maxWidth = getNativeWidth();

        // Points before the start or past the last cell return NaN rather than extrapolating, and
        // leave the access time unchanged.
        if (internalGridX >= 0 && internalGridY >= 0 && internalGridX < maxWidth && internalGridY < maxHeight) {
            double lt = getHeightFromInternalGrid(internalGridX, internalGridY);

            double lb;
            if (internalGridY >= maxHeight - 1) {
                lb = lt;
            } else {
                lb = getHeightFromInternalGrid(internalGridX, internalGridY + 1);
            }

            double rt;
            if (internalGridX >= maxWidth - 1) {
                rt = lt;
            } else {
                rt = getHeightFromInternalGrid(internalGridX + 1, internalGridY);
            }

            double rb;
            if (internalGridX >= maxWidth - 1) {
                rb = lb;
            } else if (internalGridY >= maxHeight - 1) {
                rb = rt;
            } else {
                rb = getHeightFromInternalGrid(internalGridX + 1, internalGridY + 1);
            }

            // A blank upper cell borrows the value below it, so one missing reading does not turn
            // the whole blend into NaN.
            if (Double.isNaN(lt)) lt = lb;
            if (Double.isNaN(rt)) rt = rb;

            double xD = exactX - internalGridX;

            double yD = exactY - internalGridY;
            double rows = lt * (1 - xD) + rt * xD;

            double rows2 = lb * (1 - xD) + rb * xD;
            double result;
            // If one row is still NaN the other row is used without vertical weighting; if both
            // are NaN the result stays NaN.
            if (Double.isNaN(rows)) {
                result = rows2;
            } else if (Double.isNaN(rows2)) {
                result = rows;
            } else {
                result = rows * (1 - yD) + rows2 * yD;
            }

            mAccessTime = System.currentTimeMillis();
            return result;
        }

        return Double.NaN;
    }

    private double getHeightNativeCoordinatesNearest(double easting, double northing) {
        if (mMetadata == null) {
            return Double.NaN;
        }

        double exactX = (easting - mStartX) / mStepX;
        double exactY = (northing - mStartY) / mStepY;

        int maxHeight = getNativeHeight();
        int maxWidth = getNativeWidth();


        // Rounding means a point up to half a step before the start still maps to cell 0.
        int internalGridX = (int) Math.round(exactX);
        int internalGridY = (int) Math.round(exactY);

        // A point near the far edge can round to one past the last cell; for example exactX 99.6
        // with width 100 rounds to 100 and is clamped to 99.
        if (internalGridX == maxWidth) internalGridX = maxWidth - 1;
        if (internalGridY == maxHeight) internalGridY = maxHeight - 1;

        if (internalGridX >= 0 && internalGridY >= 0 && internalGridX < maxWidth && internalGridY < maxHeight) {
            //if the tile is blank (=no height data), it'll return NaN
            double rows = getHeightFromInternalGrid(internalGridX, internalGridY);

            mAccessTime = System.currentTimeMillis();
            return rows;
        }

        return Double.NaN;
    }

    /**
     * @param easting       x coordinate in the tile's native coordinate system
     * @param northing      y coordinate in the tile's native coordinate system
     * @param interpolation should interpolation be used, or should the closest reading be returned?
     * @return the height at this coordinate
     */
    private double getHeightNativeCoordinates(double easting, double northing, boolean interpolation) {
        if (interpolation)
            return getHeightNativeCoordinatesInterpolated(easting, northing);
        else
            return getHeightNativeCoordinatesNearest(easting, northing);
    }

    protected abstract double getHeightFromInternalGrid(int x, int y);

    /**
     * True only for a country-grid tile of the same country, meaning that country's
     * easting/northing can be used without conversion.
     */
    public boolean usesCountryCoordinates(short country) {
        return !mUsesGpsCoordinates && mCountry == country;
    }

    public long getAccessTime() {
        return mAccessTime;
    }

    public void touchAccessTime() {
        mAccessTime = System.currentTimeMillis();
    }

    /**
     * Inclusive test in native coordinates against the bounds read from metadata.
     */
    public boolean isIn(double easting, double northing) {
        boolean result = easting >= mStartX && easting <= mEndX
                && northing >= mStartY && northing <= mEndY;

        return result;
    }

    public boolean isInGps(double lat, double lon) {
        // tiles cover a 0.2 degree square from their minimum latitude/longitude
        return lat >= mMinLatitude && lat <= mMinLatitude + 0.2 &&
                lon >= mMinLongitude && lon <= mMinLongitude + 0.2;
    }
}
