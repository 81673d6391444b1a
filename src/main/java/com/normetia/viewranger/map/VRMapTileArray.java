/*
 * Keeps one slot per map sub-tile index, holding the loaded tile or null, plus a parallel flag
 * saying the tile is known not to exist. A tile slot and its flag exclude each other: loading
 * clears the flag and marking a tile non-existent clears the slot. All methods synchronize on the
 * instance, and resize replaces both arrays together. drawParts draws the loaded tiles and counts
 * the slots still outstanding.
 */
package com.normetia.viewranger.map;

import java.util.concurrent.atomic.AtomicReferenceArray;

public class VRMapTileArray 
   {
   private AtomicReferenceArray<VRMapSubTile> my_bitmap_array = null;
   /**
    * Same length as my_bitmap_array after each resize. True means the tile was found to be absent,
    * as opposed to simply not loaded yet.
    */
   private boolean[] my_bitmap_non_existent_array = null;
   
   public VRMapTileArray(int requiredSize)
      {
      this.resize(requiredSize);
      }

   public VRMapTileArray() {
      this(0);
   }

   /**
    * Discards every loaded tile and flag. It does not release image resources, so callers that
    * need them freed call releaseImageResources first.
    */
   public synchronized void resize(int newSize) 
      {
      my_bitmap_array = new AtomicReferenceArray<VRMapSubTile>(newSize);
      my_bitmap_non_existent_array = new boolean[newSize];
      for (int i = 0 ; i < my_bitmap_non_existent_array.length ; i++)
         {
         my_bitmap_non_existent_array[i] = false;
         }
      }
   
   public synchronized boolean isTileNonExistent(int n)
      {
      // An out-of-range index reports false, the same answer as a tile that may still load.
      if (n >= 0 && n < my_bitmap_non_existent_array.length)
         {
         return my_bitmap_non_existent_array[n];
         }
      return false;
      }
   
	public synchronized boolean isTileLoaded(int n)
		{
		if (n >= 0 && n < my_bitmap_array.length())
			{
			return my_bitmap_array.get(n) != null;
			}
		return false;
		}
	
	public synchronized void setNonExistent(int n)
      {
      if (n >= 0 && n < my_bitmap_non_existent_array.length)
         {
         my_bitmap_non_existent_array[n] = true;
         if (n < my_bitmap_array.length())
            {
            my_bitmap_array.set(n, null);
            }
         }
      }
   
	/**
	 * Has no bounds checks. destN must be valid here and srcN valid in srcArray, or an exception
	 * is thrown.
	 */
	public synchronized void transposeTile(int destN,VRMapTileArray srcArray,int srcN)
		{
	   // assumes array sizes are identical.
      my_bitmap_array.set(destN, srcArray.my_bitmap_array.get(srcN));
      my_bitmap_non_existent_array[destN] = srcArray.my_bitmap_non_existent_array[srcN];
		}
   
	public synchronized void removeTile(int n)
	   {
      if (n >= 0 && n < my_bitmap_array.length())
         {
         my_bitmap_array.set(n, null);
         }
	   }
	
   public synchronized void setTileLoaded(int n,VRMapSubTile tile)
		{
		if (n >= 0 && n < my_bitmap_array.length())
			{
			my_bitmap_array.set(n, tile);
			if (n < my_bitmap_non_existent_array.length)
			   {
				my_bitmap_non_existent_array[n] = false;
			   }
			}
		}
	
   /**
    * Counts loaded tiles plus slots that are neither loaded nor flagged. For example, 4 slots with
    * 2 loaded, 1 flagged and 1 empty give 3.
    */
   public synchronized int drawParts(VRMapViewState mapViewState, VRMapDrawer vrPanoDrawer)
	   {
	   int c = 0;
	   if (my_bitmap_array != null)
	      {
	      for (int i = 0 ; i < my_bitmap_array.length() ; i++)
	         {
            if (my_bitmap_array.get(i) != null)
               {
     	         vrPanoDrawer.drawMapSubTile(mapViewState, my_bitmap_array.get(i));
               c++;
               }
	         else if (!isTileNonExistent(i))
	            {
	            c++;
	            }
	         }
	      }
	   return c;
	   }
   
   /**
    * Frees the image data of each sub-tile but leaves the references in place, so isTileLoaded
    * still reports true.
    */
   public synchronized void releaseImageResources() 
      {
      for (int i = 0 ; i < my_bitmap_array.length() ; i++)
         {
         VRMapSubTile subTile = my_bitmap_array.get(i);
         if (subTile != null)
            {
            subTile.releaseImageResources();
            }
         }
 	   }

   }
