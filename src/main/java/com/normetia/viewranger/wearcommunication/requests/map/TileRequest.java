/*
 * Binds "/tile_request" to a TileDetails argument with BitmapPayload as the second type argument;
 * a protected no-arg constructor passes null for both.
 */
package com.normetia.viewranger.wearcommunication.requests.map;

import com.normetia.viewranger.wearcommunication.WearRequest;
import com.normetia.viewranger.wearcommunication.payloads.BitmapPayload;

public class TileRequest extends WearRequest<TileDetails, BitmapPayload> {

   public static String TILE_REQUEST = "/tile_request";

   protected TileRequest() {
      super(null, null);
   }

   public TileRequest(TileDetails tileDetails) {
      super(TILE_REQUEST, tileDetails);
   }

}
