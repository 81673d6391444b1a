/*
 * Binds "/navigation" to an action string; the protected no-arg constructor passes null for both
 * path and argument.
 */
package com.normetia.viewranger.wearcommunication.requests;

import com.normetia.viewranger.wearcommunication.WearRequest;

public class NavigationWearRequest extends WearRequest<String, String> {
   public static String NAVIGATION_REQUEST = "/navigation";

   protected NavigationWearRequest() {
      super(null, null);
   }

   public NavigationWearRequest(String action) {
      super(NAVIGATION_REQUEST, action);
   }
}
