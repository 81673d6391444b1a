/*
 * Maps a deserialized server track (id, name, public flag and nested segments of points) onto the
 * app's VRTrack through toVRTrack. Every segment is flattened into one point list, and the first
 * point of each segment is flagged so the segment breaks survive. Position, elevation and a UTC
 * timestamp are copied only where the source point has them. The resulting track then has its
 * coordinates passed through convertCoordinatesIfNecessary and its bounds recalculated.
 */
package com.normetia.viewranger.network.api.models.track;

import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRTrackPoint;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class TrackApiModel implements Serializable {

    public String id;
    public String name;
    public Boolean isPublic;
    public TrackPointsModel points;

    public static class TrackPointsModel implements Serializable {
        TrackSegment[] segments;
    }

    public static class TrackSegment implements Serializable {
        public TrackPoint[] points;
    }

    public static class TrackPoint implements Serializable {
        public Double lat;
        public Double lon;
        public Double ele;
        public String time;
    }

    public VRTrack toVRTrack() {
        VRTrack track = new VRTrack();
        track.setName(name);
        track.setTrackServerId(id);

        // With no points object or no segments array, replaceAllPoints is not called and the track
        // keeps the points a new VRTrack starts with; conversion and bounds still run below.
        if (points != null && points.segments != null) {
            Vector<VRTrackPoint> trackPoints = new Vector<VRTrackPoint>();
            for (TrackSegment segment : points.segments) {
                if (segment.points != null) {
                    // start is reset for every segment, so segments [[a, b], [c]] become the list
                    // a, b, c with a and c flagged as segment starts.
                    boolean start = true;
                    for (TrackPoint p : segment.points) {
                        VRTrackPoint vrPoint = new VRTrackPoint();

                        // A point missing either coordinate is still added, with its altitude and
                        // time if present, but without setHasPosition.
                        if (p.lat != null && p.lon != null) {
                            vrPoint.set(new VRLatLonCoordinate(p.lat, p.lon));
                            vrPoint.setHasPosition();
                        }

                        if (p.time != null) {
                            try {
                                // The 'Z' is matched as a literal character, not read as a zone,
                                // so the parser's zone is set to UTC explicitly. A time
                                // that fails to parse is logged and the point gets no timestamp.
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date date = df.parse(p.time);
                                vrPoint.setTimestamp(date.getTime());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        if (p.ele != null) {
                            vrPoint.setAltitude(p.ele);
                        }

                        if (start) {
                            vrPoint.setIsSegmentStart();
                            start = false;
                        }

                        trackPoints.add(vrPoint);
                    }
                }
            }
            track.replaceAllPoints(trackPoints);
        }
        // Both calls run whether or not points were replaced, conversion first and bounds last.
        track.convertCoordinatesIfNecessary((short) 17);
        track.reCalculateBounds();
        return track;
    }
}
