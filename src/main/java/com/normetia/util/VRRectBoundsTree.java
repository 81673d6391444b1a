package com.normetia.util;

import com.normetia.viewranger.VRCategory;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRVrcFileUtils;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRMarker;
import com.normetia.viewranger.overlay.VRPOIClassification;
import com.normetia.viewranger.overlay.VRPolygonMarker;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Data structure for storing items for efficent searching, based on 2D rectangular area.
 * <p>A [rect bounds] is simbply an item with a rectangular bounds.</p>
 * <p>Rect bounds with small physical size are inserted deeper (lower rank)
 * in the tree. </p>
 */
public class VRRectBoundsTree
{
    private VRRectBoundsTreeNode my_node;


    private VRRectBoundsTreePosition getFirstInternal (VRIntegerPoint aPoint, VRRectangle aRect)
    {
    	VRRectBoundsTreePosition lResult = null;
    	if (my_node != null)
    	{
    		lResult = my_node.getFirstInternal (aPoint, aRect);
    	}
    	else 
    	{
    		lResult = new VRRectBoundsTreePosition();
    		lResult.list_pos = 0;
    	}

        return lResult;
    }

    private VRMarker getNextInternal (VRRectBoundsTreePosition aPosition, VRIntegerPoint aPoint, VRRectangle aRect )
    {
       	if (my_node != null)
    	{
        	return my_node.getNextObjectInternal (aPosition, aPoint, aRect);
    	}
    	else 
    	{
    		return null;
    	}
    }
    
    
    public static int readCountObjectTree(FileChannel aFileChannel, ByteBuffer aByteBuffer, VRRectangle aRect, int aVersion)
    {
    	return 0;
    }
    public boolean readObjectTree(FileChannel aFileChannel, ByteBuffer aByteBuffer, VRRectangle aRect, int aPOISetID, int aVersion, VRRectangle aIncludeRect, boolean aPOIObjectsFullyLoaded, VRPOIClassification aInfoCategoryMap)
    {
        return false;    
    }
	
	public static VRBaseObject readObject(FileChannel aFileChannel, ByteBuffer aByteBuffer, int aPOISetID, int aVersion, VRRectangle aIncludeRect, boolean aPOIObjectsFullyLoaded, VRPOIClassification aInfoCategoryMap) throws IOException
	{
		VRBaseObject lResult = null;
		//read a single obj
		int lObjectType = VRVrcFileUtils.readInt (aFileChannel, aByteBuffer);
		VRRectangle lBounds = VRVrcFileUtils.readRectangle (aFileChannel, aByteBuffer);
		int lOffset = 0; 
		boolean lOutOfView = false;
		boolean lObjHiddenDueToCategory = false;

		if (aVersion >= 10)
		{
			//lOffset is the file position of the next object
			lOffset = VRVrcFileUtils.readInt (aFileChannel, aByteBuffer);
			if (aIncludeRect != null && !aIncludeRect.intersects (lBounds))
			{
				// marker not in current view
				lOutOfView = true;
			}
		}
		if (aInfoCategoryMap != null && !lOutOfView &&
				(lObjectType == 0 || 
				 lObjectType == 7 ||
				 lObjectType == 5))
		{
			//we need to read read-ahead to find out the category
			VRCategory lPOICategory = aInfoCategoryMap.getCategory (VRMarker.readAheadCategory (aFileChannel, aByteBuffer, aVersion));
			if (lPOICategory != null && !lPOICategory.isEnabled())
			{
				//object is hidden in this category
				lObjHiddenDueToCategory = true;
			}
		}
		if (aVersion >= 10 && (lOutOfView || lObjHiddenDueToCategory))
		{
			// Move to next object rather than read via read function.
			aFileChannel.position (lOffset);
		}
		else
		{
			switch (lObjectType)
			{
				default:
				{
					break;
				}
				case 0:
				{
					lResult = new VRMarker();
					break;
				}
				case 5:
				{
					lResult = new VRPolygonMarker();
					break;
				}
				case 7:
				{
					lResult = new VRUserMarkerPoint (lBounds.getCenterPoint());
					break;
				}
				case 8:
				{
					lResult = new VRRoute();
					break;
				}
				case 9:
				{
					lResult = new VRTrack();
					break;
				}
			}
			
			if (lResult != null)
			{
				if (lResult.isAMarker())
				{
					((VRMarker)lResult).setPOISetId (aPOISetID);
				}
				lResult.setBounds(lBounds);
				lResult.readFromFile(aFileChannel, aByteBuffer, aVersion, aPOIObjectsFullyLoaded);
				if (lObjHiddenDueToCategory)
				{
					// older files hold no offset, so the object was read through and is dropped here
					lResult = null;
				}
				
			}
		}
		return lResult;

    }
       
    /**
     * Get position of the first object in the tree.
     * @return tree position.
     * @see VRRectBoundsTree
     */
    public VRRectBoundsTreePosition getFirst ()
    {
    	return getFirstInternal (null, null);
    }
    /**
     * Get next object from tree.
     * @return POI object.
     * @param aPosition Position of previous object.
     * @see VRRectBoundsTree
     */
    public VRMarker getNextObject (VRRectBoundsTreePosition aPosition)
    {
    	return getNextInternal (aPosition, null, null);
    }

	/**
	 * Get position of the first object in the tree intersecting the given area
	 * @param aRect Rectangular area to include
	 * @return tree position.
	 */
    public VRRectBoundsTreePosition getFirstIntersecting (VRRectangle aRect)
    {
    	return getFirstInternal (null, aRect);
    }

	/**
	 * Get next object from tree
	 * @return POI object.
	 * @param aPosition Position of previous object.
	 * @param aRect Rectangular area to include
	 */
    public VRBaseObject getNextIntersecting (VRRectBoundsTreePosition aPosition, VRRectangle aRect)
    {
    	return getNextInternal (aPosition, null, aRect);
    }
}
