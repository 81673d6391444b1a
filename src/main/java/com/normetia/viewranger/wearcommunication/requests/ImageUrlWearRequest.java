package com.normetia.viewranger.wearcommunication.requests;

import com.normetia.viewranger.wearcommunication.WearRequest;
import com.normetia.viewranger.wearcommunication.payloads.ByteArrayPayload;
import com.normetia.viewranger.wearcommunication.payloads.WearImageUrlPayload;

public class ImageUrlWearRequest extends WearRequest<WearImageUrlPayload, ByteArrayPayload> {
   public static String IMAGE_URL_REQUEST = "/imageurl";

   /**
    * Protected and passes a null path and argument, so only subclasses or same-package code create
    * instances.
    */
   protected ImageUrlWearRequest() {
      super(null, null);
   }

   /**
    * Asks the phone for the image at url, scaled to fit width x height (0 for no limit).
    */
   public ImageUrlWearRequest(String url, int width, int height) {
      super(IMAGE_URL_REQUEST, new WearImageUrlPayload(url, width, height));
   }
}
