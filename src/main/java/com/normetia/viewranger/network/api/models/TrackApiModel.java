/*
 * Deserialized track payload that toVRTrack turns into a VRTrack. The nested segments of points
 * become one flat point list, and the first point of each segment is flagged as a segment start so
 * the boundaries survive the flattening. Coordinates, UTC timestamps and elevation are copied only
 * when present.
 */
package com.normetia.viewranger.network.api.models;

import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRTrackPoint;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Vector;

public class TrackApiModel implements Serializable {
	public String id;
	public String name;
	public TrackPointsModel points;
	public Boolean isPublic;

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

	/**
	 * Builds a new VRTrack on each call. Name and server id are copied even when no points arrive.
	 */
	public VRTrack toVRTrack() {

		VRTrack track = new VRTrack();
		track.setName(name);
		track.setTrackServerId(id);

		if(points != null && points.segments != null) {

			Vector<VRTrackPoint> trackPoints  = new Vector<VRTrackPoint>();

			for (TrackSegment segment : points.segments) {
				// Reset for each segment, so the flag marks the first point of every segment, even
				// a point that has no position.
				boolean first = true;

				if(segment.points != null) {
					for (TrackPoint trackPoint : segment.points) {
						VRTrackPoint vrTrackPoint = new VRTrackPoint();

						if(trackPoint.lat != null && trackPoint.lon != null) {
							vrTrackPoint.set(new VRLatLonCoordinate(trackPoint.lat, trackPoint.lon));
							vrTrackPoint.setHasPosition();
						}

						if (trackPoint.time != null) {
							try {
								// The pattern needs a literal trailing Z and is read as UTC. Text
								// that does not match is logged, and the point gets no timestamp
								// from it.
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
								format.setTimeZone(TimeZone.getTimeZone("UTC"));
								vrTrackPoint.setTimestamp(format.parse(trackPoint.time).getTime());
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}

						if(trackPoint.ele != null) {
							vrTrackPoint.setAltitude(trackPoint.ele);
						}

						if (first) {
							vrTrackPoint.setIsSegmentStart();
							first = false;
						}
					trackPoints.add(vrTrackPoint);

					}
				}
			}

			// Points are replaced only when segments exist; otherwise the new track keeps its
			// initial points.
			track.replaceAllPoints(trackPoints);
		}

		// Bounds are recalculated after the conversion call, so they are computed from the
		// converted points.
		track.convertCoordinatesIfNecessary((short) 17);
		track.reCalculateBounds();

		return track;
	}

}
