/*
 * Holds one integer coordinate type code, set once by the constructor.
 */
package com.normetia.viewranger.coord;

public class VRCoordType
{
	private int mType = 0;
	
	public VRCoordType(int type)
	{
		mType = type;
	}
			
	public int getType() {
		return mType;
	}
			
}
