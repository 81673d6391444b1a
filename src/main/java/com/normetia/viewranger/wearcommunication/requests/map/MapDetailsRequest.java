/*
 * Binds "/map_details" to a VRCoordinateRect argument with MapDetails as the second type argument;
 * a protected no-arg constructor passes null for both.
 */
package com.normetia.viewranger.wearcommunication.requests.map;

import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.wearcommunication.WearRequest;

public class MapDetailsRequest extends WearRequest<VRCoordinateRect, MapDetails> {

   public static String MAP_DETAILS_REQUEST = "/map_details";

   protected MapDetailsRequest() {
      super(null, null);
   }

   public MapDetailsRequest(VRCoordinateRect bounds) {
      super(MAP_DETAILS_REQUEST, bounds);
   }

}
