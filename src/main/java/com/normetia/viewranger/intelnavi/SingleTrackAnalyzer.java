/*
 * Defines TrackStatisticsEntry, an ActiveAndroid row in the TrackStatistics table that holds speed
 * and confidence for one gradient. Each row is tagged with a track's POI id or marked as an
 * aggregate.
 */
package com.normetia.viewranger.intelnavi;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.normetia.viewranger.overlay.VRTrack;

public class SingleTrackAnalyzer {

    private static String debugDir = null;

    @Table(name = "TrackStatistics")
    public static class TrackStatisticsEntry extends Model {
        @Column
        public double speed;        //Average speed in m/s for trackpoints where the given gradient occured
        @Column(name = "gradient")
        public double slope;        //"Gradient" of the track in m/m, ie. 0.04 for a 4% slope
        @Column
        public double confidence;   //Something that reflects the weight of the values
        @Column(index = true)
        private String trackPoiId;

        /**
         * Stores the POI id as a string so rows can be matched to a track; a null track leaves the
         * row untagged.
         */
        private TrackStatisticsEntry(VRTrack track) {
            if (track != null) {
                trackPoiId = track.getPOIID() + "";
            } else {
                trackPoiId = null;
            }
        }

        public static TrackStatisticsEntry createForAggregated() {
            TrackStatisticsEntry s = new TrackStatisticsEntry(null);
            s.setIsAggregated(true);
            return s;
        }

        /**
         * Aggregates get a fixed marker string; clearing removes only that marker and leaves a
         * real track id in place.
         */
        public void setIsAggregated(boolean aggregated) {
            if (aggregated) {
                trackPoiId = "aggregated";
            } else if (trackPoiId.equals("aggregated")) {
                trackPoiId = null;
            }
        }

        /**
         * guessFromPreviousTracks needs this threshold of 10, stricter than the 5 used for the
         * flat-speed estimate.
         */
        public boolean isConfident() {
            return confidence >= 10;
        }

        @Override
        public String toString()
        {
            return "slope: " + slope + "; speed: " + speed + "; confidence: " + confidence;
        }
    }
}
