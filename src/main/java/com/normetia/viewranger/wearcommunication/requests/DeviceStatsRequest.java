/*
 * Pairs the "/device_stats_request" path with an empty-string argument and names
 * DeviceStatsPayload as the second type argument.
 */
package com.normetia.viewranger.wearcommunication.requests;

import com.normetia.viewranger.wearcommunication.WearRequest;
import com.normetia.viewranger.wearcommunication.payloads.DeviceStatsPayload;

public class DeviceStatsRequest extends WearRequest<String, DeviceStatsPayload> {
   public static String DEVICE_STATS_REQUESTS = "/device_stats_request";

   public DeviceStatsRequest() {
      super(DEVICE_STATS_REQUESTS, "");
   }
}
