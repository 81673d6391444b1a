/*
 * Counts the objects stored in a file-based spatial tree whose nodes overlap a query rectangle. It
 * reads each node at the channel's current position and recurses into child nodes through stored
 * file offsets. Each matching node adds its object-list size without checking the objects' own
 * bounds.
 */
package com.normetia.util;

import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRVrcFileUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class VRPointTree
{
	public static int countObjectTreePossible (FileChannel aFileChannel, ByteBuffer aByteBuffer, VRRectangle aRect, int aVersion) throws IOException
	{
		VRRectangle lNodeRect = VRVrcFileUtils.readRectangle (aFileChannel, aByteBuffer);
		// A node outside aRect contributes nothing, and its children are not visited.
		if (!lNodeRect.intersects (aRect))
			return 0;
		
		// After the rectangle, a node holds a division count, a link count, an object-list offset,
		// and then one pair of division index and file offset per link.
		byte lNumDivisions = VRVrcFileUtils.readByte (aFileChannel, aByteBuffer);
		byte lNumLinks = VRVrcFileUtils.readByte (aFileChannel, aByteBuffer);
		int lObjectListOffset = VRVrcFileUtils.readInt (aFileChannel, aByteBuffer);
		int[] lOffsets = new int[Math.max(lNumDivisions, 0)];
		for (int i=0; i < lNumDivisions; i++)
			lOffsets[i] = 0;
		for (int lOffsetcount=0; lOffsetcount < lNumLinks; lOffsetcount++)
		{
			byte lOffsetIndex = VRVrcFileUtils.readByte (aFileChannel, aByteBuffer);
			int lFileIndex = VRVrcFileUtils.readInt (aFileChannel, aByteBuffer);
			// Link entries whose index falls outside the division range are still consumed from
			// the file but are otherwise dropped.
			if (lOffsetIndex >= 0 && lOffsetIndex < lNumDivisions)
				lOffsets[lOffsetIndex] = lFileIndex;
		}
		int lResult = 0;
		//read any links, these are sub nodes
		if (lNumLinks > 0)
		{
			for (int i=0; i < lNumDivisions; i++)
			{
				// An offset of zero marks an empty division; children are visited only after every
				// link entry is read, because seeking moves the shared channel position.
				if (lOffsets[i] != 0)
				{
					aFileChannel.position (lOffsets[i]);
					lResult += countObjectTreePossible (aFileChannel, aByteBuffer, aRect, aVersion);
				}
			}
		}
		if (lObjectListOffset != 0)
		{
			//There will be a list of objects at this location
			aFileChannel.position (lObjectListOffset);
			// Only the leading count of the object list is read, not the objects themselves.
			int lNumObjects = VRVrcFileUtils.readInt (aFileChannel, aByteBuffer);
			lResult += lNumObjects;
		}
		return lResult;

	}
}
