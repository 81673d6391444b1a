package com.normetia.viewranger.wearcommunication.payloads;

import java.io.Serializable;

/**
 * A watch's request for an image by URL, scaled to fit width x height (0 for no limit).
 */
public class WearImageUrlPayload implements Serializable {
   private static final long serialVersionUID = 1L;

   public String url;
   public int width;
   public int height;

   public WearImageUrlPayload(String url, int width, int height) {
      this.url = url;
      this.width = width;
      this.height = height;
   }
}
