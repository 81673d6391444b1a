/*
 * Binds "/mapobject" to a string id; the protected no-arg constructor passes null for both path
 * and argument.
 */
package com.normetia.viewranger.wearcommunication.requests;

import com.normetia.viewranger.wearcommunication.WearRequest;

public class MapObjectWearRequest extends WearRequest<String, String> {
   public static String MAP_OBJECT_REQUEST = "/mapobject";

   protected MapObjectWearRequest() {
      super(null, null);
   }

   public MapObjectWearRequest(String mapObjectId) {
      super(MAP_OBJECT_REQUEST, mapObjectId);
   }
}
