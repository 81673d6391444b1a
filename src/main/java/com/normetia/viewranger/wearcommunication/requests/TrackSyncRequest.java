/*
 * Declares the "/tracksync" path with a Long first type argument and defines the serializable
 * track point types. TrackSyncPayload holds a private list of TrackSyncPointPayload.
 */
package com.normetia.viewranger.wearcommunication.requests;

import com.normetia.viewranger.wearcommunication.WearRequest;

import java.io.Serializable;
import java.util.List;

public class TrackSyncRequest extends WearRequest<Long, TrackSyncRequest.TrackSyncPayload> {
   public static String SYNC_REQUEST = "/tracksync";

   /**
    * Passes null for both path and argument.
    */
   protected TrackSyncRequest() {
      super(null, null);
   }

   public static class TrackSyncPayload implements Serializable {
      private static final long serialVersionUID = 1L;

      private List<TrackSyncPointPayload> points;

      public TrackSyncPayload(List<TrackSyncPointPayload> points) {
         this.points = points;
      }
   }

   public static class TrackSyncPointPayload implements Serializable {
      private static final long serialVersionUID = 1L;

      public TrackSyncPointPayload(double lat, double lon, long timestamp) {
         this.lat = lat;
         this.lon = lon;
         this.timestamp = timestamp;
      }

      /**
       * Leaves lat and lon null; boxed Doubles let a missing position differ from 0.0.
       */
      public TrackSyncPointPayload(long timestamp) {
         this.timestamp = timestamp;
      }

      public Double lat;
      public Double lon;
      /**
       * Neither constructor sets alt, so it stays null unless assigned.
       */
      public Double alt;

      public long timestamp;
      /**
       * Defaults to false unless a caller sets it.
       */
      public boolean segmentStart;
   }
}
