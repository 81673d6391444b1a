/*
 * Represents one recorded track point: latitude and longitude, a cached integer map (EN) position,
 * a time in milliseconds, an optional altitude, four boolean flags and an optional map of sensor
 * values keyed by type. A point is filled from a fixed-size binary record, from JSON written by
 * writeToJson, or by copying another point or a coordinate; updateFromLatLon recomputes the map
 * position for another coordinate system. The binary reader, the copy methods and updateFromLatLon
 * write into the existing my_en_point, which the constructor creates. JSON output omits flags that
 * equal the defaults readFromJson assumes, so the flags survive a round trip.
 */
package com.normetia.viewranger.overlay;

import com.normetia.viewranger.HasCoordinate;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.sensors.controls.VRSensorValue;
import com.normetia.viewranger.android.sensors.controls.VRSensors;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.location.VRGpsCoordinate;
import com.normetia.viewranger.settings.MapSettings;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class VRTrackPoint implements HasCoordinate {
    private double my_latitude;
    private double my_longitude;
    // Cached EN map location
    VRIntegerPoint my_en_point;

    private long my_time;
    /**
     * NaN means no altitude: writeToJson omits it, and readFromJson maps NaN or -32000 back to
     * NaN.
     */
    private double my_altitude = Double.NaN;
    
    // Flags for other point info
    private boolean flagSegStart = false;
    private boolean flagIsMarker = false;
    private boolean flagHasPosition = false;
    /**
     * Written to JSON under the key from_gps.
     */
    private boolean flagPositionPoint = false;

    // Additional sensor values, keyed by sensor type
    private HashMap<Integer, VRSensorValue> mSensorsValues;

    public VRTrackPoint() {
        set(0, 0, 0, 0, 0, Double.NaN);
    }

    /**
     * Clears both position flags, so hasPosition() is false until setHasPosition is called;
     * segment-start, marker and sensor values are left as they were.
     */
    public void set(int px_x, int px_y, double lat, double lon, long time, double alt) {
        my_en_point = new VRIntegerPoint(px_x, px_y);
        my_longitude = lon;
        my_latitude = lat;
        my_time = time;
        my_altitude = alt;
        flagHasPosition = false;
        flagPositionPoint = false;

    }

    /**
     * Replaces my_en_point with the coordinate's EN point for the current map country; time,
     * altitude and flags are unchanged.
     */
    public void set(VRCoordinate coord) {
        my_latitude = coord.getLatitude();
        my_longitude = coord.getLongitude();
        my_en_point = coord.getEN(MapSettings.getInstance().getCountry()).asIntegerPoint();
    }

    public void set(VRGpsCoordinate coord) {
        this.set((VRCoordinate) coord);
    }

    public void setTimestamp(final long time) {
        my_time = time;
    }

    // Read point info from binary file
    public boolean readFromBinaryFile(FileChannel fc, ByteBuffer ival8Buf, int binDataSize, boolean aUseLongTime) throws IOException {
        // The record holds two int map coordinates, latitude and longitude as int millionths of a
        // degree, a short altitude and one flag byte (19 bytes), then a 4-byte seconds or 8-byte
        // millisecond time, giving the 23 or 27 bytes of getSaveToFileSize.
        if (binDataSize <= 17)
            return false;
        int minRecordSize = getSaveToFileSize(aUseLongTime);
        // A buffer smaller than one record returns false without reading; the limit caps the
        // channel read at one record.
        if (ival8Buf.capacity() >= minRecordSize) {
            ival8Buf.rewind();
            ival8Buf.limit(minRecordSize);
            fc.read(ival8Buf);
            ival8Buf.rewind();

            my_en_point.set(ival8Buf.getInt(), ival8Buf.getInt());
            
            // Example: a stored 51500000 becomes 51.5 degrees.
            my_latitude = (double) ival8Buf.getInt() / 1000000.0;
            my_longitude = (double) ival8Buf.getInt() / 1000000.0;
            // A short always gives a whole number, and no mapping to NaN is done here, unlike
            // readFromJson.
            my_altitude = (double)ival8Buf.getShort();

            byte flags = ival8Buf.get();
            flagSegStart = (flags & 0x1) != 0;
            flagIsMarker = (flags & 0x2) != 0;
            // These two bits are inverted: a clear bit means the point has a position, or is a
            // position point.
            flagHasPosition = (flags & 0x4) == 0;
            flagPositionPoint = (flags & 0x8) == 0;
            
            if (aUseLongTime) {
                my_time = ival8Buf.getLong();
            } else {
                int secondsSince1970 = ival8Buf.getInt();
                // Widening to long before multiplying keeps large second counts from overflowing
                // int; 2,000,000,000 s becomes 2,000,000,000,000 ms.
                my_time = (long) secondsSince1970 * 1000;
            }
            return true;

        } else {
            return false;
        }
    }

    public void writeToJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("lat").value(my_latitude);
        writer.name("lon").value(my_longitude);
        writer.name("map_x").value(my_en_point.x);
        writer.name("map_y").value(my_en_point.y);
        if(!Double.isNaN(my_altitude)) {
            writer.name("alt").value(my_altitude);
        }
        writer.name("time").value(my_time);
        // has_position and from_gps are written only when false, and is_marker and segment_start
        // only when true, which matches the defaults readFromJson sets before parsing.
        if (!flagHasPosition) {
            writer.name("has_position").value(flagHasPosition);
        }
        if(!flagPositionPoint) {
            writer.name("from_gps").value(flagPositionPoint);
        }
        if (flagIsMarker) {
            writer.name("is_marker").value(flagIsMarker);
        }
        if (flagSegStart) {
            writer.name("segment_start").value(flagSegStart);
        }
        if(mSensorsValues != null && mSensorsValues.size() > 0) {
            writer.name("sensors");
            writer.beginObject();
            for (Map.Entry<Integer, VRSensorValue> sensor : mSensorsValues.entrySet()) {
                // Sensor types with no name are skipped, so their values are not written.
                String name = VRSensors.sensorTypeToName(sensor.getKey());
                if(name != null) {
                    writer.name(name);
                    sensor.getValue().writeToJson(writer);
                }
            }
            writer.endObject();
        }
        writer.endObject();
    }

    public static VRTrackPoint readFromJson(JsonReader reader) {
        try {
            reader.beginObject();
            VRTrackPoint point = new VRTrackPoint();
            // These defaults stand for the keys that writeToJson omits.
            point.flagHasPosition = true;
            point.flagPositionPoint = true;
            point.flagIsMarker = false;
            point.flagSegStart = false;
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("lat")) {
                    point.my_latitude = reader.nextDouble();
                } else if (name.equals("lon")) {
                    point.my_longitude = reader.nextDouble();
                } else if (name.equals("alt")) {
                    double alt = reader.nextDouble();
                    if (Double.isNaN(alt) || alt == -32000.0) {
                        alt = Double.NaN;
                    }
                    point.my_altitude = alt;
                } else if (name.equals("time")) {
                    point.my_time = reader.nextLong();
                } else if (name.equals("has_position")) {
                    point.flagHasPosition = reader.nextBoolean();
                } else if (name.equals("from_gps")) {
                    point.flagPositionPoint = reader.nextBoolean();
                } else if (name.equals("is_marker")) {
                    point.flagIsMarker = reader.nextBoolean();
                } else if (name.equals("segment_start")) {
                    point.flagSegStart = reader.nextBoolean();
                } else if (name.equals("sensors")) {
                    reader.beginObject();
                    while(reader.hasNext()) {
                        String sensor = reader.nextName();
                        int type = VRSensors.sensorNameToType(sensor);
                        if(type > -1) {
                            VRSensorValue value = VRSensors.createSensorValueFromType(type);
                            // Only values whose own readFromJson reports success are added to the
                            // point.
                            if(value.readFromJson(reader)) {
                                point.addSensorValue(value);
                            }
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            return point;
        } catch (Exception e) {
            return null;
        }
    }

    public VRIntegerPoint getENPoint() {
        return my_en_point;
    }

    public double getLatitude() {
        return my_latitude;
    }

    public double getLongitude() {
        return my_longitude;
    }

    @Override
    public VRLatLonCoordinate getCoordinate() {
        // Points without a position return null rather than a (0,0) coordinate.
        if (hasPosition()) {
            return new VRLatLonCoordinate(getLatitude(), getLongitude());
        }
        return null;
    }

    public long getTime() {
        return my_time;
    }

    /**
     * Copies into this point's existing EN point instead of sharing aPt's, and does not copy
     * sensor values. A null argument is ignored.
     */
    public void set(VRTrackPoint aPt) {
        if (aPt == null) {
            return;
        }
        my_en_point.x = aPt.my_en_point.x;
        my_en_point.y = aPt.my_en_point.y;
        my_longitude = aPt.my_longitude;
        my_latitude = aPt.my_latitude;
        my_time = aPt.my_time;
        my_altitude = aPt.my_altitude;

        flagSegStart = aPt.flagSegStart;
        flagIsMarker = aPt.flagIsMarker;
        flagHasPosition = aPt.flagHasPosition;
        flagPositionPoint = aPt.flagPositionPoint;
    }

    /* Set only the position of this point to the position of the supplied VRTrackPoint */
    public void setPositionOnly(VRTrackPoint aPt) {
        if (aPt == null) {
            return;
        }
        my_en_point.x = aPt.my_en_point.x;
        my_en_point.y = aPt.my_en_point.y;
        my_longitude = aPt.my_longitude;
        my_latitude = aPt.my_latitude;
        my_altitude = aPt.my_altitude;
        flagHasPosition = aPt.flagHasPosition;

    }

    /* Recalculate the EN point from lat/lon in the given coordinate system */
    public void updateFromLatLon(final short aNewCoordA) {
        // The int cast truncates toward zero, so an easting of 123.9 becomes 123.
        final VRDoublePoint en = VRCoordConvertor.getConvertor().convertLatLongToEN(getLatitude(), getLongitude(), VRCoordConvertor.getConvertor().getCoordSystem(aNewCoordA));
        my_en_point.set((int) en.x, (int) en.y);
    }

    public boolean isSegmentStart() {
        return flagSegStart;
    }

    public void setIsSegmentStart() {
        flagSegStart = true;
    }
    
    public boolean hasPosition() {
        return flagHasPosition;
    }

    public boolean isPositionPoint() { return flagPositionPoint; }

    public void setHasPosition() {
        flagHasPosition = true;
    }

    public void setAsPositionPoint() {
        flagPositionPoint = true;
    }

    public boolean isMarker() {
        return flagIsMarker;
    }

    public void setIsMarker() {
        flagIsMarker = true;
    }

    /**
     * 19 fixed bytes plus a 4-byte or 8-byte time, as laid out in readFromBinaryFile.
     */
    public static int getSaveToFileSize(boolean aUseLongTime) {
        int minRecordSize;
        if (aUseLongTime) {
            minRecordSize = 27;
        } else {
            minRecordSize = 23;
        }
        return minRecordSize;
    }

    public double getAltitude()
    {
        return my_altitude;
    }

    public void setAltitude(final double aMyAltitude) {
        my_altitude = aMyAltitude;
    }

    @Override
    public String toString() {
        StringBuffer strbuf = new StringBuffer();
        strbuf.append("Track Point: ");
        strbuf.append("lat=");
        strbuf.append(my_latitude);
        strbuf.append(",lon=");
        strbuf.append(my_longitude);
        strbuf.append(",time=");
        strbuf.append(my_time);
        strbuf.append(",alt=");
        strbuf.append(my_altitude);
        return strbuf.toString();
    }

    /**
     * Synchronized so that concurrent first adds create only one map; a second value of the same
     * type replaces the first.
     */
    public synchronized void addSensorValue(VRSensorValue sensor) {
        if(mSensorsValues == null) {
            mSensorsValues = new HashMap<>();
        }
        mSensorsValues.put(sensor.getType(), sensor);
    }

    /**
     * Returns the live map, or null when no sensor value was ever added.
     */
    public HashMap<Integer, VRSensorValue> getSensorValues() {
        return mSensorsValues;
    }
}
