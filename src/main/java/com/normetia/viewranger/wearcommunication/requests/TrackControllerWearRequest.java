/*
 * Binds "/trackcontroller" to a command string; a protected no-arg constructor passes null for
 * both path and argument to WearRequest.
 */
package com.normetia.viewranger.wearcommunication.requests;

import com.normetia.viewranger.wearcommunication.WearRequest;

public class TrackControllerWearRequest extends WearRequest<String, String> {
   public static String TRACK_CONTROLLER_REQUEST = "/trackcontroller";

   protected TrackControllerWearRequest() {
      super(null, null);
   }

   public TrackControllerWearRequest(String command) {
      super(TRACK_CONTROLLER_REQUEST, command);
   }
}
