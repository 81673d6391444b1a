/*
 * Identifies one tile by map, x, y and step, plus a load scale that starts at 1. toString joins
 * the map id and coordinates.
 */
package com.normetia.viewranger.wearcommunication.requests.map;

import java.io.Serializable;

public class TileDetails implements Serializable {

   private static final long serialVersionUID = 6856379603886136889L;

   public int x;
   public int y;
   public int step;
   public int load_scale;

   public MapDetails mapDetails;

   public TileDetails(MapDetails mapDetails, int x, int y, int step) {
      this.mapDetails = mapDetails;
      this.x = x;
      this.y = y;
      this.step = step;
      // Starts at 1 unless the constructor below is given another scale.
      this.load_scale = 1;
   }

   public TileDetails(MapDetails mapDetails, int x, int y, int step, int loadScale) {
      // Chains to the four-argument constructor, then overwrites its load_scale of 1.
      this(mapDetails, x, y, step);
      this.load_scale = loadScale;
   }

   @Override
   public String toString() {
      // For example, map id "online-5" with x 3, y 4, step 2 gives "online-5 3 4 2"; a null map
      // gives "no map 3 4 2".
      return (mapDetails != null ? mapDetails.id + " " + x + " " + y + " " + step : "no map " + x + " " + y + " " + step);
   }
}
