/*
 * Integer codes 0 to 3 for map part kinds, and nothing more.
 */
package com.normetia.viewranger.map;

public abstract class VRMapPartType
   {
   public static final int MapPartPlain = 0;
   public static final int MapPartStreet = 1;
   public static final int MapPartOverview = 2;
   public static final int MapPartUnderground = 3;
   }
