/*
 * Describes one map source so it can be serialized, with Gson key names fixed by SerializedName.
 * Each constructor sets a type code and builds an id from its arguments. Online maps (type 1,
 * version 3) use a layer id. Local maps (type 0, version 3) use a country, zoom, bounds, crop
 * rectangle and step flags. Vrc maps (type 2, version 4) use a country and a list of StepInfo.
 * Fields a constructor does not touch keep Java defaults, such as null lists or 0 ints. toString
 * returns the id.
 */
package com.normetia.viewranger.wearcommunication.requests.map;

import android.util.SparseArray;

import com.normetia.viewranger.VRRectangle;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MapDetails implements Serializable
{
   private static final long serialVersionUID = 178360732683117994L;

   /**
    * Copies the four edges of a rectangle into plain ints so they serialize without the
    * VRRectangle type.
    */
   public static class Bounds implements Serializable {
      private static final long serialVersionUID = -5691137101508240937L;

      public int bottom;
      public int left;
      public int right;
      public int top;

      /**
       * Reads every edge of rect, so rect must not be null.
       */
      public Bounds(VRRectangle rect)
      {
         bottom = rect.bottom;
         left = rect.left;

         right = rect.right;
         top = rect.top;
      }
   }

   //used to work out which type of map it is, i.e local (0), online (1) or vrc (2)
   @SerializedName("type") public int type = 0;
   //used to identify unique map information
   @SerializedName("id") public String id;

   /**
    * Filled only by the vrc constructor; null for the other two.
    */
   @SerializedName("StepInfos") public List<StepInfo> stepInfos;

   @SerializedName("version")   public Integer version;
   @SerializedName("mapPart")   public String mapPart;
   @SerializedName("layerId")   public int layerId;
   @SerializedName("tileSize")  public int tileSize;

   @SerializedName("baseZoom")   public int baseZoom;
   @SerializedName("innerStep") public int innerStep;

   @SerializedName("outerStep")  public int outerStep;
   /**
    * The section_size and crop_rect keys keep snake_case on the wire, unlike most other keys.
    */
   @SerializedName("section_size") public int section_size;
   //contains the mapped country ID part
   @SerializedName("country") public short country;
   //bounds rectangle of the map
   @SerializedName("bounds") public Bounds bounds;
   //crop rectangle of the map
   @SerializedName("crop_rect") public Bounds crop_rect;
   @SerializedName("onlineUrl") public String onlineUrl;
   /**
    * Filled only by the local constructor; null for the other two.
    */
   @SerializedName("steps") public List<Boolean> steps;
   //Constructor for online map details
   public MapDetails(int layerId, int tileSize, int innerStep, int outerStep)
   {
      // For example, layerId 5 gives the id "online-5".
      id = "online-"+layerId;
      type = 1;
      this.tileSize = tileSize;
      this.innerStep = innerStep;
      this.outerStep = outerStep;
      this.layerId = layerId;
      version = 3;
   }
   //Constructor for local map details
   public MapDetails(String mapPart, int tileSize, int baseZoom, short country, int innerStep,
                     int outerStep, int section_size, VRRectangle bounds, VRRectangle crop_rect, boolean[] steps)
   {
      // For example, country 44 and baseZoom 3 give "local-44-3", so two local maps with the same
      // country and zoom share an id.
      id = "local-"+country+"-"+baseZoom;
      type = 0;
      this.tileSize = tileSize;
      this.country = country;
      this.section_size = section_size;
      this.baseZoom = baseZoom;
      this.innerStep = innerStep;
      this.outerStep = outerStep;
      version = 3;
      // Both rectangles are copied into Bounds, so neither may be null.
      this.bounds = new Bounds(bounds);
      this.crop_rect = new Bounds(crop_rect);
      this.steps = new ArrayList<>();
      this.mapPart = mapPart;

      // Boxes each flag into the list in array order; steps must not be null.
      for (boolean b : steps)
        this.steps.add(b);
   }

   //Constructor for vrc map details
   public MapDetails(short country, int baseZoom, int innerStep, int outerStep, SparseArray<StepInfo> stepInfoMap)
   {
      // For example, country 7 gives "vrcsub-7"; only this constructor sets version 4.
      this.id = "vrcsub-"+country;
      this.type = 2;
      this.country = country;
      this.baseZoom = baseZoom;
      this.innerStep = innerStep;
      this.outerStep = outerStep;
      this.version = 4;
      this.stepInfos = new ArrayList<>();

      // SparseArray keeps its keys ascending, so stepInfos ends up ordered by key; get(key) here
      // returns the same entry as valueAt(i).
      for (int i = 0; i < stepInfoMap.size(); i++) {
         int key = stepInfoMap.keyAt(i);
         final StepInfo stepInfo = stepInfoMap.get(key);
         stepInfos.add(stepInfo);
      }
   }

   @Override public String toString()
   {
      return id;
   }
}
