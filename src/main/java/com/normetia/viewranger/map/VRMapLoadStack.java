package com.normetia.viewranger.map;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.TreeSet;

/**
 * VRMapLoadStack
 *  - Allow scheduling of map load operations with prioritisation and removal when made redundant.
 */
public class VRMapLoadStack
{
	/**
	 * Items sort by weight, highest first. An item whose weight and listed fields all match one
	 * already in the set counts as a duplicate and is not added again.
	 */
	public class VRMapStackItem implements Comparable<VRMapStackItem> {
		public VRMapPart mapPart;
		public int i;
		public int j;
		public int zoom;
		public int my_weight;
		public int my_section;
		public int loadScale;
		
		//how many times this item has been tried to load
		private int my_tried_times=0;

		VRMapStackItem(VRMapPart mapPart, int i, int j, int zoom, int weight, int loadScale) {
			this.mapPart = mapPart;
			this.i = i;
			this.j = j;
			this.zoom = zoom;
			this.my_weight = weight;
			this.loadScale = loadScale;
		}
		
		public int compareTo(VRMapStackItem other) {
			if (other == this) 
				return (0);
			// Weights are zero or negative, so subtracting this way puts the least negative
			// weight, the nearest section, first.
			int ret = other.my_weight - my_weight;
			if (ret != 0 ) 
				return (ret);			
			if ((mapPart == other.mapPart) 
			&& (i == other.i)
			&& (j == other.j) 
			&& (my_section == other.my_section)
			&& (zoom == other.zoom)
			&& (my_weight == other.my_weight)
			&& (loadScale == other.loadScale))  {
					return (0);				
			}
			// Same weight but different item: keep both in the set
			return (1);
		}

		public int getTriedTimes() {
			return my_tried_times;
		}

		public void triedTimesPlusOne() {
			my_tried_times ++;
		}
	}
	private TreeSet<VRMapStackItem> mInnerStack = new TreeSet<VRMapStackItem>();

	
	public synchronized void addLoadRequest(VRMapPart mapPart, int i, int j, int zoom, int requestedScale,
			int my_section_size, VRIntegerPoint my_position, VRRectangle section) {
		// The cast binds before the division, and integer division truncates toward zero. For
		// example, distance 1000 and section size 200 give -(1000 / 400) = -2. Anything closer
		// than two section widths gets weight 0. A section size of 0 throws ArithmeticException.
		int weight = 0 - (int) my_position.distance(section.getCenterPoint()) / (my_section_size * 2);
		VRMapStackItem item = new VRMapStackItem(mapPart, i, j, zoom, weight,requestedScale);
		mInnerStack.add(item);
	}
	
	public synchronized int size()
	{		
		return mInnerStack.size();		
	}
	
	public synchronized void clearLoadRequestStack() {
		mInnerStack.clear();
	}

	/**
	 * Removes items from the stack until one is found that still needs loading.
	 * @return that item, or null if none is left
	 */
	public synchronized VRMapStackItem getNextLoadRequest() {
		// Every item visited is removed from the set, including those found not to need loading.
		// The search stops at the first YES.
		boolean done = false;
		
		VRMapStackItem result = null;

		Iterator<VRMapStackItem> iterator = mInnerStack.iterator();
		
		while (!done && iterator.hasNext()){
			
			try{
				
				result = iterator.next();
				iterator.remove();
				
				if (result != null)
        		{
					VRMapPart mapPart = result.mapPart;
					
					if (mapPart != null) 
					{			

						done = (VRMapPart.LoadRequired.YES == (mapPart.isLoadRequired(result.i, result.j, result.zoom, result.loadScale)));

					} else {						
						// A null map part ends the search at once, and the items after it stay
						// queued.
						return null;									
					}	

				}else{
					
					return null;
				}

			}catch (NoSuchElementException e) {
				
				return null;
			}			
		}		
		
		return done ? result : null;
	}
	
	/**
	 * 
	 * @param item
	 * @return TRUE if set did not already contain the specified element
	 */
	public synchronized boolean addRequestAgain(VRMapStackItem item){
		if (item == null)
			return false;
		return mInnerStack.add(item);
	}
	
}
