package com.normetia.util;

/**
 * Position in a rect bounds tree.
 * @see VRRectBoundsTree
 */
public class VRRectBoundsTreePosition
{
    public VRRectBoundsTreeNode node;
    public int list_pos = -1;

	public boolean isNotNull ()
	{
		return list_pos >= 0
		    && node != null;
	}
}
