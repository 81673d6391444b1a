/*
 * Binds the "/get_logs" path to a Boolean argument; the second type argument is String.
 */
package com.normetia.viewranger.wearcommunication.requests;

import com.normetia.viewranger.wearcommunication.WearRequest;

public class GetLogsWearRequest extends WearRequest<Boolean, String> {
   public static String GET_LOGS_REQUEST = "/get_logs";

   public GetLogsWearRequest(Boolean full) {
      super(GET_LOGS_REQUEST, full);
   }
}
