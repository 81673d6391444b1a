/*
 * Binds "/waypointicon" to a WaypointIconRequestPayload holding an icon id and size, with
 * ByteArrayPayload as the second type argument.
 */
package com.normetia.viewranger.wearcommunication.requests;

import com.normetia.viewranger.wearcommunication.WearRequest;
import com.normetia.viewranger.wearcommunication.payloads.ByteArrayPayload;

import java.io.Serializable;

public class WaypointIconWearRequest extends WearRequest<WaypointIconWearRequest.WaypointIconRequestPayload, ByteArrayPayload> {
   public static String WAYPOINT_ICON_REQUEST = "/waypointicon";

   protected WaypointIconWearRequest() {
      super(null, null);
   }

   /**
    * The payload must be built in a static helper because the super call has to come first.
    */
   public WaypointIconWearRequest(String id, int size) {
      super(WAYPOINT_ICON_REQUEST, payload(id, size));
   }

   /**
    * Fills a fresh payload with the given id and size.
    */
   private static WaypointIconRequestPayload payload(String id, int size) {
      WaypointIconRequestPayload payload = new WaypointIconRequestPayload();
      payload.id = id;
      payload.size = size;
      return payload;
   }

   public static class WaypointIconRequestPayload implements Serializable {
      private static final long serialVersionUID = 1L;

      public String id;
      public int size;
   }
}
