/*
 * Keeps one slot per sub-tile, holding either a loaded sub-tile reference or a flag saying the
 * sub-tile is known not to exist. Every public method locks on the instance, and index checks turn
 * out-of-range calls into no-ops or a false answer. Loading a slot clears its non-existent flag,
 * and marking it non-existent clears its reference, so a slot never has both set. Drawing walks
 * every slot and counts all the slots that are not flagged missing.
 */
package com.normetia.viewranger.map;

import java.util.concurrent.atomic.AtomicReferenceArray;

public class VRMapSubTileArray {
	
	private AtomicReferenceArray<VRMapSubTile> my_bitmap_array = null;
	// marks sub-tiles known not to exist
	private boolean [] my_bitmap_non_existent_array = null;
	
	public VRMapSubTileArray(int array_size)
	{
		resize(array_size);
	}
	
	/**
	 * Replaces both arrays, so every reference and flag is dropped without its image being
	 * released. A negative size throws.
	 */
	public synchronized void resize(int new_size)
	{
		my_bitmap_array = new AtomicReferenceArray<VRMapSubTile>(new_size);
		my_bitmap_non_existent_array = new boolean[new_size];
		for (int i = 0; i < my_bitmap_non_existent_array.length; i++)
		{
			my_bitmap_non_existent_array[i] = false;
		}
	}
	
	public synchronized boolean isSubTileNonExistent(int index)
	{
		if (index >= 0 && index < my_bitmap_non_existent_array.length)
			return my_bitmap_non_existent_array[index];
		return false;
	}
	public synchronized boolean isSubTileLoaded(int index) {
		if (index >= 0 && index < my_bitmap_array.length())
			return (my_bitmap_array.get(index) != null);
		return false;
	}
	
	public synchronized void setNonExistent(int index) 
	{
		if (index >= 0 && index < my_bitmap_non_existent_array.length)
		{
			my_bitmap_non_existent_array[index] = true;
			if (index >= my_bitmap_array.length())
				return;
			my_bitmap_array.set(index, null);
		}
	}
	
	/**
	 * Has no bounds checks, so an out-of-range index on either array throws. Only this instance is
	 * locked, not old_array. The reference is shared until the caller clears the old slot, as
	 * loadPartsForRect does with removeSubTile.
	 */
	public synchronized void transposeSubTile(int new_index, VRMapSubTileArray old_array,  int old_index)
	{
		my_bitmap_array.set(new_index, old_array.my_bitmap_array.get(old_index));
		my_bitmap_non_existent_array[new_index] = old_array.my_bitmap_non_existent_array[old_index];
	}
	
	public synchronized void removeSubTile(int index)
	{
		if (index < 0 || index >= my_bitmap_array.length())
			return;
		my_bitmap_array.set(index, null);
	}
	
	public synchronized void setSubTileLoaded(int index, VRMapSubTile bmp)
	{
		if (index < 0 || index >= my_bitmap_array.length())
			return;
		my_bitmap_array.set(index, bmp);
		if (index >= my_bitmap_non_existent_array.length)
			return;
		my_bitmap_non_existent_array[index] = false;
	}
	
	// Returns number of sub-tiles in range
	public synchronized int drawSubTiles(VRMapViewState map_view_state, VRMapDrawer map_drawer)
	{
		int total_sub_tiles = 0;
		// Called even when there is no array, so the drawer is always told that a pass has
		// started.
		map_drawer.startDrawingSubTiles();
		if (my_bitmap_array != null)
		{
			for (int index = 0; index < my_bitmap_array.length(); index++)
			{
				if (my_bitmap_array.get(index) != null)
				{
					map_drawer.drawMapSubTile(map_view_state, my_bitmap_array.get(index));
				}
				else if (isSubTileNonExistent(index))
					continue;// no sub-tile to draw
				total_sub_tiles++;
			}
		}
		return total_sub_tiles;
	}

	/**
	 * Releases the images but leaves the references in their slots.
	 */
	public synchronized void releaseImageResources() {
		for (int index = 0; index < my_bitmap_array.length(); index++)
		{
			VRMapSubTile tile = my_bitmap_array.get(index);
			if (tile != null)
				tile.releaseImageResources();
		}
	}
}
