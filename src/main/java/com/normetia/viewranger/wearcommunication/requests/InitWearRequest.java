/*
 * Declares the "/init" path constant; its only constructor is protected and passes null for both
 * path and argument.
 */
package com.normetia.viewranger.wearcommunication.requests;

import com.normetia.viewranger.wearcommunication.WearRequest;
import com.normetia.viewranger.wearcommunication.payloads.WearInitPayload;

public class InitWearRequest extends WearRequest<String, WearInitPayload> {
   public static String INIT_REQUEST = "/init";

   protected InitWearRequest() {
      super(null, null);
   }
}
