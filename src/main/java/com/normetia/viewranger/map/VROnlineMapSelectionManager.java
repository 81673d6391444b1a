package com.normetia.viewranger.map;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.util.VRMath;
import com.normetia.util.VRRectangle;
import com.normetia.viewranger.VRAppFolder;
import com.normetia.viewranger.VRAppFolderManager;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class VROnlineMapSelectionManager
{
	private static VROnlineMapSelectionManager sInstance;

	/**
	 * The one manager of the selections saved in onlinemapselections.xml, for the old map screens
	 * (VRApplication.getOnlineMapSelectionManager hands out the newer SOMREditor).
	 */
	public static synchronized VROnlineMapSelectionManager getInstance() {
		if (sInstance == null) {
			sInstance = new VROnlineMapSelectionManager();
		}
		return sInstance;
	}


	/**
	 * Becomes true after the first load attempt and is never reset here.
	 */
	private boolean					onlineMapsInitialized	= false;

	/**
	 * Reused by both tile checks, so its contents are valid only until the next call.
	 */
	VRRectangle	mCheckTileBounds = new VRRectangle();
	
	//The type of online map that selection rectangles are currently made with
	private int						mSelectionLayerId		= VRConfigure.getOnlineMapDefaultSourceId();
	private int						mMinDisplayLayer		= 0;
	private int						mMaxDisplayLayer		= 0;
	/**
	 * Stays 0 until startNewSelection sets it.
	 */
	private int						mMaxRectangleCount		= 0;

	//A vector containing all the associated selection rectangles
	private Vector<VRRectangle>				mSelectionRectList		= new Vector<VRRectangle>();

	//A vector containing all saved VROnlineMapSelections
	private Vector<VROnlineMapSelection>	mOnlineMapRegionList	= new Vector<VROnlineMapSelection>();


	
	
	
	
	
	private final String getOnlineMapSelectionFilePath()
	{
		String result = null;

		VRAppFolder appfolder = VRAppFolderManager.getMainDefault();
		if(appfolder == null)
			return null;
		result = appfolder.getPath() + File.separator + "onlinemapselections.xml";
		return result;
	}

	public boolean loadOnlineMapSelections()
	{
		// Stays true when there is no folder path or no file yet.
		boolean result = true;
		String path = getOnlineMapSelectionFilePath();
		if(path != null)
		{
			File file = new File(path);
			try
			{
				BufferedReader br = new BufferedReader(new FileReader(file));
				if(mOnlineMapRegionList == null)
					mOnlineMapRegionList = new Vector<VROnlineMapSelection>();
				// Cleared first so that a reload replaces the list instead of appending to it.
				mOnlineMapRegionList.removeAllElements();	//clear up before reading
				result = VROnlineMapSelectionParser.readOnlineMapSelections(
						br, mOnlineMapRegionList);
			}
			catch (FileNotFoundException e)
			{
				// No selections file yet
			}
			finally{
				// Marked initialized even when the file is missing, so later accessors never retry
				// reading it.
				onlineMapsInitialized = true;
			}

		}
		return result;
	}

	public boolean loadOnlineMapSelectionsIfNotInitialized()
	{
		// The file is read at most once, and later calls return true without reading.
		return isOnlineMapsInitialized() ? true : loadOnlineMapSelections();
	}

	//Will load selections from XML file first if not already initialized.
	private Vector<VROnlineMapSelection> loadAndGetOnlineMapRegionList()
	{
		loadOnlineMapSelectionsIfNotInitialized();
		return mOnlineMapRegionList;
	}

	public boolean isOnlineMapsInitialized() {
		return onlineMapsInitialized;
	}
	


	public boolean saveOnlineMapSelections()
	{
		boolean result = false;
		File file = new File(getOnlineMapSelectionFilePath());
		try
		{
			// Loads the list from the file first if that has not happened yet.
			Vector<VROnlineMapSelection> list = loadAndGetOnlineMapRegionList();
			// Overwrites the whole file with the full in-memory list.
			BufferedWriter bw = new BufferedWriter(new FileWriter(file, false));
			result = VROnlineMapSelectionParser.writeOnlineMapSelections(bw, list);
		}
		catch (IOException ignored)
		{
			VRDebug.logWarning(4, "Couldn't create online map selection file.");
		}
		return result;
	}
	
	
	
	
	
	
	
	
	public void startNewSelection(final int layerId, final int minLayer, final int maxLayer,
								  final int maxRectangles)
	{
		// Earlier working rectangles are discarded before the new limits take effect.
		clearSelectionRectList();
		
		// Update parameters
		
		mSelectionLayerId		= layerId;
		mMinDisplayLayer		= minLayer;
		mMaxDisplayLayer		= maxLayer;
		mMaxRectangleCount		= maxRectangles;
	}
	
	public void clearSelectionRectList() 
	{
		synchronized(mSelectionRectList) 
		{
			if(mSelectionRectList != null)
			{
				synchronized(mSelectionRectList) 
				{
					mSelectionRectList.removeAllElements(); 
				}
			}		
		}
	}
	
	
	public int getSelectionGridMinimumLayer()
	{
		return(mMinDisplayLayer);
	}
	
	
	public int getSelectionGridMaximumLayer()
	{
		return(mMaxDisplayLayer);
	}
	
	
	public int getSelectionGridRectangleCount()
	{
		return(mSelectionRectList == null ? 0 : mSelectionRectList.size());
	}

	public int getSelectedGridRectanglesThatAreNotInOtherSelections() {
		loadOnlineMapSelectionsIfNotInitialized();
		if(mSelectionRectList == null)
			return 0;
		VRIntegerPoint	rect_centre = new VRIntegerPoint();
		double unique_count = 0.0;
		synchronized (mSelectionRectList){
			for(VRRectangle rect : mSelectionRectList){
				boolean found_dup = false;
				for(VROnlineMapSelection one : mOnlineMapRegionList){
					// Saved selections of other layers never count as covering a rectangle.
					if(one.getOnlineMapLayerId() != mSelectionLayerId)
						continue;
					// A rectangle counts as already covered when its centre point lies inside a
					// saved selection of the same layer. The saved selection's zoom range is not
					// checked.
					rect_centre = rect.getCenterPoint();
					if(one.containsPoint(rect_centre.x, rect_centre.y)){
						found_dup = true;
						break;
					}
				}
				if(!found_dup)
					unique_count += 1.0;
			}
		}
		return (int) unique_count;
	}
	
	public boolean isMaxSelectionGridRectanglesSelected()
	{
		if(mSelectionRectList != null)
		{
			synchronized (mSelectionRectList)
			{
				// Before startNewSelection, mMaxRectangleCount is 0, so this is true even for an
				// empty list.
				if(mSelectionRectList.size() >= mMaxRectangleCount)
					return(true);
				if(maxRectsAtMaxZoomLevelWillBeExceeded())
					return(true);
			}
		}

		return(false);
	}
	
	
	public int getUniqueSelectionGridTilesAtZoomLevel(final int ZoomLevel){

		// Outside the current selection's zoom range the result is always 0.
		if(ZoomLevel < getSelectionGridMinimumLayer() ||
				ZoomLevel > getSelectionGridMaximumLayer())
			return 0;

		// Holds the number of current rectangles not already covered by a saved selection of the
		// selection layer, not a count of duplicates.
		int duplicate_count = getSelectedGridRectanglesThatAreNotInOtherSelections();
		int minLayer = getSelectionGridMinimumLayer();

		//Modify the result by the difference in spacing between tiles.
		//Every subsequent zoom level has four times as many tiles.
		double result = ((int) Math.pow(4.0, ZoomLevel - minLayer)) * duplicate_count;

		return (int)result;
	}


	
	
	public boolean isPointInOnlineMapSelection(final int ptX, final int ptY)
	{
		boolean result = false;
		synchronized (mSelectionRectList) {

			for (int i = 0; i < mSelectionRectList.size(); i++) {
				VRRectangle activeRect = mSelectionRectList.elementAt(i);
				if (activeRect != null) {
					// Matches only a rectangle whose left and top equal the point exactly, not
					// containment.
					if (activeRect.left == ptX && activeRect.top == ptY) {
						return (true);
					}
				}
			}

		}
		return(result);
	}
	
	
	public int getOnlineMapCoverValue(final int layerId, final int ptX, final int ptY)
	{
		loadOnlineMapSelectionsIfNotInitialized();
		// 1 means not covered. It becomes 4 when a saved selection of this layer spans the current
		// display zoom range and contains the point.
		int result = 1;
		for(int i = 0; i < mOnlineMapRegionList.size(); i++)
		{
			VROnlineMapSelection activeRegion = mOnlineMapRegionList.elementAt(i);
			if(activeRegion != null)
			{
				if(activeRegion.getOnlineMapLayerId() == layerId)
				{
					//Region must cover the current min/max display layers
					if(activeRegion.getMaxZoom() >= mMaxDisplayLayer &&
							activeRegion.getMinZoom() <= mMinDisplayLayer)
					{
						if(activeRegion.containsPoint(ptX, ptY))
						{
							result = 4;
						}
					}
				}
			}
		}
		return(result);
	}

	public void addSelection(VRIntegerPoint cursor_point, VRRectangle visibleRectMap, VROnlineMapLayer onlineMapLayer){


		//Toggle the selection grid rectangle under the tapped position

		int				grid_spacing_map;
		VRRectangle		grid_bounds_map;

		grid_spacing_map = 25000;
		grid_bounds_map	 = null;

		if(onlineMapLayer != null)		//can be null
		{
			grid_spacing_map = onlineMapLayer.getTileSizeForLayer(getSelectionGridMinimumLayer());
			grid_bounds_map = new VRRectangle(onlineMapLayer.getBounds().getTopLeft(), onlineMapLayer.getBounds().getBottomRight());
		}

		if(!visibleRectMap.intersects(grid_bounds_map))
			return;


		VRRectangle download_rect =  new VRRectangle();

		int centre_x, centre_y;	//map coordinates of the selected grid rectangle's origin
		int ncx = VRMapSearchController.getGridNumber(cursor_point.x,
				grid_bounds_map.left, grid_spacing_map);//NUMBER of the vertical grid that was tapped

		int ncy = VRMapSearchController.getGridNumber(cursor_point.y,
				grid_bounds_map.top, grid_spacing_map);//NUMBER of the horizontal grid that was tapped
		// A cell's origin is its grid number times the spacing, offset by the bounds edge. For
		// example, grid 4 with spacing 25000 and left 10000 gives 110000.
		centre_x = ncx * grid_spacing_map + grid_bounds_map.left;	//MAP position in x of the selected grid
		centre_y = ncy * grid_spacing_map + grid_bounds_map.top;	//MAP position in y of the selected grid

		// The second argument is the larger y. The cell spans one spacing in each direction from
		// its origin.
		download_rect.setRect(centre_x, centre_y + grid_spacing_map, centre_x + grid_spacing_map,
				centre_y);
		// Passing true for both flags toggles the cell: it is removed if present and added
		// otherwise, subject to the limits.
		addSelectedTileRect(download_rect, true, true);

	}

	public void addRectSelection(VRRectangle selection_rect, VRRectangle visibleRectMap, VROnlineMapLayer onlineMapLayer, boolean startLeft, boolean startTop){

		int				grid_spacing_map;
		VRRectangle		grid_bounds_map;

		grid_spacing_map = 25000;
		grid_bounds_map	 = null;

		VRRectangle download_rect_subLevel =  new VRRectangle();

		if(onlineMapLayer != null)//can be null
		{
			grid_spacing_map = onlineMapLayer.getTileSizeForLayer(getSelectionGridMinimumLayer());
			grid_bounds_map = new VRRectangle(onlineMapLayer.getBounds().getTopLeft(), onlineMapLayer.getBounds().getBottomRight());
		}

		if (!visibleRectMap.intersects(grid_bounds_map))
			return;

		VRIntegerPoint topLeft = grid_bounds_map.getTopLeft();

		//map to grid numbers based on top left (0,0 of coordinate grid)
		int start_x = selection_rect.left / grid_spacing_map - topLeft.x / grid_spacing_map;
		int end_x = selection_rect.right / grid_spacing_map - topLeft.x / grid_spacing_map;
		int start_y = selection_rect.top / grid_spacing_map - topLeft.y / grid_spacing_map;
		int end_y = selection_rect.bottom / grid_spacing_map - topLeft.y / grid_spacing_map;

		//the corner grid rectangle the selection started from
		int	selection_x = topLeft.x + (startLeft ? start_x : end_x-1) * grid_spacing_map;
		int	selection_y = topLeft.y + (startTop ? start_y : end_y-1) * grid_spacing_map;

		//check whether the starting corner is already selected
		int x_pos = selection_x;
		int y_pos = selection_y;
		download_rect_subLevel.setRect(x_pos, y_pos + grid_spacing_map, x_pos + grid_spacing_map,
				y_pos);

		// Probe only, with neither add nor remove. The result tells whether the corner cell where
		// the drag began was already selected. If it was, the loop below removes every cell in the
		// range; otherwise it adds them.
		boolean remove = addSelectedTileRect(download_rect_subLevel, false, false);

		//Add or remove every grid rectangle in the selection, depending on the starting corner.
		for(int i = start_x; i < end_x; i++)
			for(int j = start_y; j < end_y; j++) {
				x_pos = topLeft.x + i * grid_spacing_map;
				y_pos = topLeft.y + j * grid_spacing_map;
				download_rect_subLevel.setRect(x_pos, y_pos + grid_spacing_map, x_pos + grid_spacing_map,
						y_pos);

				addSelectedTileRect(download_rect_subLevel, !remove, remove);
			}

	}
	
	/**
	* boolean addSelectedTileRect
	* 
	* This function adds the specified selection tile to the current 
	* selection list. However, it is only added if is not currently in 
	* the list (no duplicates) and the total number of tiles desired
	* has not yet been reached.
	* 
	* Parameters:
	* 
	*		selectRect:
	*			The selection tile which is to be added (taken as a copy).
	* 
	*		addIfNotFound:
	*			If true, the given selection rect will not already exist, 
	*			and	available space exists in terms of number of allowable
	*			selection tiles, then the given tile will be added.
	* 
	*		removeIfFound:
	*			If true, the given selection tile will be removed from the
	*			list IF it is indeed in the list.
	* 
	* Returns:
	* 
	*		(true, false) If the given selection tile is, (already in
	*		the list, not already in the list).
	* 
	* Notes:
	* 
	*		When checking to see if the given selection rectangle is 
	*		already in the selection list, exact x,y coordinates are
	*		matched, not intersection.
	*/
	
public boolean addSelectedTileRect(VRRectangle selectRect, boolean addIfNotFound, 
							boolean removeIfFound)
{
	boolean result = false;
	VRRectangle activeRect;

	synchronized(mSelectionRectList)
	{
		// Check to see if the selectRect is already in the
		// list at the same location. This is considered the 
		// same tile and is therefore ignored

		for(int i = 0; i < mSelectionRectList.size(); ++i)
		{
			activeRect = mSelectionRectList.elementAt(i);
			
			if(activeRect.equals(selectRect))
			{
				result = true;
				
				if(removeIfFound)
				{
					mSelectionRectList.removeElementAt(i);
				}

				break;
			}
		}

		// Make a copy of the selectRect. Note that this
		// is done regardless whether it needs to be added or not.

		VRRectangle toBeAdded = new VRRectangle(selectRect);

			if(!result && addIfNotFound)
		{
			// Add the given rect as long as there are not more tiles in the selection
			// than the maximum allowed. Also, don't allow tiles to be added if
			// the currently selected tiles would have so many tiles at the max
			// possible zoom level that it would break the hard limit.

			if(mSelectionRectList.size() <= mMaxRectangleCount && !maxRectsAtMaxZoomLevelWillBeExceeded())
			{
				mSelectionRectList.add(toBeAdded);
			}
		}
	}

	return(result);
}


	/**
	* VROnlineMapSelection saveCurrentSelection
	* 
	* This function records the currently selected selection rectangles 
	* and other aspects of the current selection into a VROnlineMapSelection 
	* which it then attempts to save. If the VROnlineMapSelection is
	* saved successfully, then it is returned as the result, otherwise
	* (save failed), null is returned.
	* 
	* Parameters:
	* 
	*		name:
	*			The name for the given selection which is to be used 
	*			when it is saved.
	* 
	* Returns:
	* 
	*		If the selection was saved sucessfully, it is returned,
	*		otherwise, null is returned.	
	*/

public VROnlineMapSelection saveCurrentSelection(String name)
{
	VROnlineMapSelection newSelection = new VROnlineMapSelection(mSelectionLayerId);
	newSelection.setSelectionZoomLayers(mMinDisplayLayer, mMaxDisplayLayer);
	newSelection.setName(name);
	
	for(int i = 0; i < mSelectionRectList.size(); i++)
		newSelection.addSelectionRect(mSelectionRectList.elementAt(i));
	
	// The rectangles were added one by one above, so later edits to the working list do not change
	// the saved selection's list.
	loadOnlineMapSelectionsIfNotInitialized();
	mOnlineMapRegionList.add(newSelection); 

	boolean ret = saveOnlineMapSelections();

	// The working rectangles are cleared whether or not the save succeeded. On failure the new
	// selection remains in the saved list, but null is returned.
	clearSelectionRectList();
	if(ret == false)
		newSelection = null;

	return(newSelection);
}

	public VROnlineMapSelection getOnlineMapSelection(int selectionIndex){
		loadOnlineMapSelectionsIfNotInitialized();
		// Indices out of range return null rather than throwing.
		return mOnlineMapRegionList != null && selectionIndex >= 0 && selectionIndex < mOnlineMapRegionList.size()
				? mOnlineMapRegionList.elementAt(selectionIndex) : null;
	}

	public int getOnlineMapSelectionIndex(VROnlineMapSelection selection){
		loadOnlineMapSelectionsIfNotInitialized();
		// Returns -1 when the selection is not in the list.
		return mOnlineMapRegionList != null ? mOnlineMapRegionList.indexOf(selection) : -1;
	}

	/**
	* boolean deleteOnlineMapSelection
	* 
	* This function attempts to delete the given online map selection
	* from the current online map selection list. If the selection
	* is not in the list (such as a deep copy of the actual selection),
	* then it will not be found and it will not be removed.
	* 
	* Parameters:
	* 
	*		selection:
	*			The selection which is to be removed. Note that the
	*			address of the deemed-to-be-identical selection must 
	*			fit in this parameter.
	* 
	*		applicationContext:
	*			Used to reset the map controller's cache size after
	*			a successful removal.
	* 
	* Returns:
	* 
	*		If the specified selection was able to be removed, and its
	*		removal accepted through saving, then it is true. Otherwise,
	*		(such as nothing found to remove, or the removal was not 
	*		accepted) it is false.
	* 
	* Notes:
	* 
	*		The specified selection structure is merely used to test
	*		for a match and then, if found, it is deleted.
	*/
	
	
	public boolean deleteOnlineMapSelection(VROnlineMapSelection selection, VRApplication applicationContext)
	{
		boolean result = false;
		loadOnlineMapSelectionsIfNotInitialized();
		if(mOnlineMapRegionList != null)
		{
			// Matched with Vector.remove, i.e. by equals on the elements, as the existing notes
			// require.
			result = mOnlineMapRegionList.remove(selection);
			
			// If the selection was removed, then attempt to 
			// save all the selections to the file
	
			if(result)
			{
				result = saveOnlineMapSelections();
			
				if(!result)
				{
					// The save failed, so add the selection removed
					// above back into the list.
	
					mOnlineMapRegionList.add(selection);
				}
				else
					applicationContext.getMapController().resetCacheSize();
			}
		}
	
		return(result);
	}

	public boolean hasOnlineMapSelectionsForLayer(int layerId){
		loadOnlineMapSelectionsIfNotInitialized();
		if(mOnlineMapRegionList != null){
			for(int i = 0; i < mOnlineMapRegionList.size(); i++)
			{
				if(mOnlineMapRegionList.elementAt(i).getOnlineMapLayerId() == layerId)
					return true;
			}
		}
		return false;
	}

	public Vector<VROnlineMapSelection> getOnlineMapSelectionsForLayer(int layerId){
		loadOnlineMapSelectionsIfNotInitialized();
		Vector<VROnlineMapSelection> result = null;
		if(mOnlineMapRegionList != null){
			result = new Vector<VROnlineMapSelection>();
			for(int i = 0; i < mOnlineMapRegionList.size(); i++)
			{
				if(mOnlineMapRegionList.elementAt(i).getOnlineMapLayerId() == layerId)
					result.add(mOnlineMapRegionList.elementAt(i));
			}
		}
		return result;
	}

	public Vector<VROnlineMapSelection> getOnlineMapSelectionsForAllLayers(){
		loadOnlineMapSelectionsIfNotInitialized();
		Vector<VROnlineMapSelection> result = null;
		if(mOnlineMapRegionList != null){
			result = new Vector<VROnlineMapSelection>();
			result.addAll(mOnlineMapRegionList);
		}
		return result;
	}

	public void fillOnlineMapCoverArray(byte[] dstCoverArray, VRIntegerPoint origin, VRRectangle visibleRectMap, int grid_spacing_map, int ny, int startX, int startY)
	{
		loadOnlineMapSelectionsIfNotInitialized();

		if(dstCoverArray != null)
		{
			// Every cell starts as 1 (not covered). Cells of matching saved selections are
			// overwritten with 4, the same values getOnlineMapCoverValue returns.
			Arrays.fill(dstCoverArray, (byte)1);
			
			if (mOnlineMapRegionList != null)
			{
				VROnlineMapSelection	activeRegionList;
				Vector<VRRectangle>		activeRegionSubRects;
					
				for(int index = 0; index < mOnlineMapRegionList.size(); ++index)
				{
					activeRegionList = mOnlineMapRegionList.elementAt(index);
					
					if(activeRegionList != null)
					{
						if 	(visibleRectMap.intersects(activeRegionList.getRegionBounds()))
						{
							// Only saved selections whose zoom range matches the current min and
							// max display layers exactly are marked. getOnlineMapCoverValue
							// instead accepts any range that spans them.
							if(activeRegionList.getOnlineMapLayerId() == mSelectionLayerId 
									&& activeRegionList.getMaxZoom() == mMaxDisplayLayer
									&& activeRegionList.getMinZoom() == mMinDisplayLayer)
							{
								activeRegionSubRects = activeRegionList.getSelectionGridRectangles();
								
								if(activeRegionSubRects != null)
								{
									VRRectangle	activeRegionSubRect;
									VRIntegerPoint	checkPoint;
									int coverIndex, i, j;
									
									for(int subIndex = 0; subIndex < activeRegionSubRects.size(); ++subIndex)
									{
										activeRegionSubRect = activeRegionSubRects.elementAt(subIndex);
										
										if(activeRegionSubRect != null)
										{
											if(visibleRectMap.intersects(activeRegionSubRect))
											{
												checkPoint = activeRegionSubRect.getTopLeft();
												
												//Calculate both the X index (back to MapSource co-ordinates) and Y index
												i = checkPoint.x / grid_spacing_map - origin.x / grid_spacing_map;
												j = checkPoint.y / grid_spacing_map - origin.y / grid_spacing_map;
												
												// Cells are stored column by column, ny entries per
												// column. For example, i 5, startX 3, ny 10, j 7 and
												// startY 2 give (2 * 10) + 5 = 25. Indices outside
												// the array are dropped.
												coverIndex = ((i - startX) * ny) + j - startY;												
												if(coverIndex >= 0 && coverIndex < dstCoverArray.length)
												{
													dstCoverArray[coverIndex] = 4;
												}
											}
										}
									}
								}								
							}
						}
					}
				}
			}
		}
	}
	public boolean isTileInOnlineMapSelection(int source, int zoomLayer, int tileX, int tileY){
		
		loadOnlineMapSelectionsIfNotInitialized();
		
		if(mOnlineMapRegionList != null && mOnlineMapRegionList.size() != 0)
		{
			VRMapSearchItem onlineSource = VRMapSearchController.getAvailableOnlineMap(source);
			if(onlineSource != null)
			{

				// Tile edge length in map units is 2^(18 - zoomLayer) * tile size * 45. For
				// example, zoomLayer 16 with a 256 tile size gives 4 * 256 * 45 = 46080.
				int tile_size_map_units = VRMath.pow2(18-zoomLayer) * onlineSource.getTileSize() * 45;

				int left = tileX * tile_size_map_units + onlineSource.getBounds().left;
				// tileY counts rows from the bounds' bottom edge, and each step moves one tile
				// size towards smaller y. The rectangle built below therefore spans bottom - size
				// to bottom.
				int bottom = onlineSource.getBounds().bottom - tileY * tile_size_map_units;

				mCheckTileBounds.setRect(left, bottom, left+tile_size_map_units, bottom-tile_size_map_units);
				
			for(int i = 0; i < mOnlineMapRegionList.size(); i++){
				VROnlineMapSelection current = mOnlineMapRegionList.elementAt(i);
				if(current.getOnlineMapLayerId() == source)
				{
					//Tiles of a layer that allows no pre-cached tiles are never
					//treated as part of a selection.
					Vector<VRMapSearchItem> onlineMaps = VRMapSearchController.getAvailableOnlineMaps();
					// Once any matching selection is found, a layer whose maximum pre-cache tile
					// count is 0 or less makes the whole call return false, even if another
					// selection covers the tile. isTileInOnlineMapSelection2 does not apply this
					// check.
					for(int j = 0; onlineMaps != null && j < onlineMaps.size(); j++) {
						if (onlineMaps.elementAt(j).getIntId() == current.getOnlineMapLayerId() &&
								onlineMaps.elementAt(j).getMaximumPreCacheTiles() <= 0)
							return false;
					}
					
					
					if(zoomLayer >= current.getMinZoom() && zoomLayer <= current.getMaxZoom())
					{
						if(current.getRegionBounds().containsRect(mCheckTileBounds))
							return true;
					}				
				}
			}
			}
		}
		return false;
	}

	public boolean isTileInOnlineMapSelection2(int source, int zoomLayer, int tileX, int tileY){
		boolean result = false;

		loadOnlineMapSelectionsIfNotInitialized();

		if(mOnlineMapRegionList != null && mOnlineMapRegionList.size() != 0)
		{
			VRMapSearchItem onlineSource = VRMapSearchController.getAvailableOnlineMap(source);
			if(onlineSource != null)
			{

				int tile_size_map_units = VRMath.pow2(18-zoomLayer) * onlineSource.getTileSize() * 45;

				int left = tileX * tile_size_map_units + onlineSource.getBounds().left;
				int bottom = onlineSource.getBounds().bottom - tileY * tile_size_map_units;

				mCheckTileBounds.setRect(left, bottom, left+tile_size_map_units, bottom-tile_size_map_units);

				for(int i = 0; i < mOnlineMapRegionList.size(); i++){
					VROnlineMapSelection current = mOnlineMapRegionList.elementAt(i);
					if(current.getOnlineMapLayerId() == source)
					{
						if(zoomLayer >= current.getMinZoom() && zoomLayer <= current.getMaxZoom())
						{
							if(current.getRegionBounds().containsRect(mCheckTileBounds))
								return true;
						}
					}
				}
			}
		}
		return result;
	}

	public int getOnlineMapSelectionsCount(){
		loadOnlineMapSelectionsIfNotInitialized();
		return mOnlineMapRegionList == null ? 0 : mOnlineMapRegionList.size();
	}

	public void setTitleIncomplete(int source){

		loadOnlineMapSelectionsIfNotInitialized();

		VROnlineMapSelection selection = null;
		// The loop keeps the last selection for this source, so only that one is marked not
		// downloaded and saved.
		for(int i = 0; i < mOnlineMapRegionList.size(); i++){
			if(mOnlineMapRegionList.get(i).getOnlineMapLayerId() == source)
				selection = mOnlineMapRegionList.get(i);
		}

		if(selection != null) {
			selection.setIsDownloaded(false);
			saveOnlineMapSelections();
		}

	}

	public long getTilesForLayerAndZoom(final int sourceId, final int zoomLevel) {
		loadOnlineMapSelectionsIfNotInitialized();
		// Work on a copy of mOnlineMapRegionList
		Vector<VROnlineMapSelection> mlist = mOnlineMapRegionList;
		// The saved list is copied before iterating, and that copy is also what
		// getAdjustedTileCountAtZoomLevel receives.
		ArrayList<VROnlineMapSelection> list = new ArrayList<VROnlineMapSelection>(mlist.size());
		list.addAll(mlist);
		//Use doubles internally in case we run into integer range issues with large
		//maps and high def zoom levels.
		double total = 0;
		for(VROnlineMapSelection one : list){
			if(one.getOnlineMapLayerId() != sourceId)
				continue;
			total += one.getAdjustedTileCountAtZoomLevel(zoomLevel, list);
		}
		// The double total is truncated towards zero.
		return (long)total;
	}


	/**
	 * Value -1 in either field means the layer or its limits are unknown.
	 */
	private class MaxRectResponse {
		  int totalTilesLeft = -1;
		  int zoomLevel = -1;
	};

	private MaxRectResponse getMaximumRectanglesLeftAtMaxZoonLevel(){
		MaxRectResponse res = new MaxRectResponse();
		res.totalTilesLeft = -1;
		int source = VRApplication.getApp().getMapController().getOnlineMapSource();
		VRMapSearchItem layer = VRMapSearchController.getAvailableOnlineMap(source);
		if(layer == null)
			return res;
		int limitZoom = layer.getMaximumPreCacheZoom();
		res.zoomLevel = limitZoom;
		int limitMaxTotalTiles = layer.getMaxTotalTilesAtMaxZoom();
		// With no zoom limit or no tile limit, totalTilesLeft stays -1, which makes the check in
		// maxRectsAtMaxZoomLevelWillBeExceeded a no-op.
		if(limitZoom > 0 && limitMaxTotalTiles > 0){
			int already = (int) getTilesForLayerAndZoom(layer.getIntId(), limitZoom);
			// Clamped at 0, so layers already over their limit report none left rather than a
			// negative number.
			res.totalTilesLeft = Math.max(0, limitMaxTotalTiles - already);
		}
		return res;
	}

	//Returns true if the tiles of the current selection at the layer's maximum
	//pre-cache zoom level would reach the number of tiles still allowed there.
	private boolean maxRectsAtMaxZoomLevelWillBeExceeded(){
		MaxRectResponse ret = getMaximumRectanglesLeftAtMaxZoonLevel();

		if(ret.totalTilesLeft >= 0 && ret.zoomLevel >= 0)
		{
			int newRects = getUniqueSelectionGridTilesAtZoomLevel(ret.zoomLevel);
			// Reaching the remaining count exactly also counts as exceeded, because the comparison
			// is >=.
			if(newRects >= ret.totalTilesLeft)
				return true;
		}

		return false;
	}

	//Return the number of tiles that are going over the prebake limit for this layer.
	//Return 0 if within range or layer has no limit.
	public int getTilesOverLimitForLayer(VRMapSearchItem layer){
		if(layer == null)
			return 0;
		int limitZoom = layer.getMaximumPreCacheZoom();
		int limitMaxTotalTiles = layer.getMaxTotalTilesAtMaxZoom();
		if(limitZoom > 0 &&
		   limitMaxTotalTiles > 0){
			//Allow one extra tile plus one grid rectangle's worth of tiles
			//on top of layer.getMaxTotalTilesAtMaxZoom().
			limitMaxTotalTiles = limitMaxTotalTiles+1 + getTilesForOneGridRectanlge(layer.getIntId());
			int already = (int) getTilesForLayerAndZoom(layer.getIntId(), limitZoom);
			if(already > limitMaxTotalTiles)
				return already - limitMaxTotalTiles;
		}
		return 0;
	}

	//The number of tiles at map's max zoom level for one of it's selected rectanlges.
	private int getTilesForOneGridRectanlge(int layerId){
		loadOnlineMapSelectionsIfNotInitialized();
		// Work on a copy of mOnlineMapRegionList
		Vector<VROnlineMapSelection> mlist = mOnlineMapRegionList;
		ArrayList<VROnlineMapSelection> list = new ArrayList<VROnlineMapSelection>(mlist.size());
		list.addAll(mlist);

		int max = 0;
		for(VROnlineMapSelection one : list){
			if(one.getOnlineMapLayerId() != layerId)
				continue;
			// Uses the largest per-rectangle tile count among this layer's saved selections, or 0
			// when there are none.
			max = Math.max(max, one.getTilesAtMaxZoomLeverForOneRectangle());
		}
		return max;
	}


	//Helper class to return the both components used ot calculate that total
	//for unique and duplicated tap units.
	public static class VRUniqueDuplicateCount {
		public int unique = 0;
		public double duplicates = 0.0;
	}
	
}
