/*
 * Holds one colour as a single packed int with alpha in the top byte, then red, green and blue,
 * and unpacks or prints it on demand.
 */
package com.normetia.viewranger.wearable.utils;

//This class is used to store ARGB colours
public class VRColor
{
	public VRColor() 
	{
	    mColor = 0;
	}

	public VRColor(int e) 
	{
		mColor = e;
	}

	public VRColor(int a, int r, int g, int b) 
	{
		// Each component is masked to its own byte, so only the low 8 bits of each argument
		// survive, e.g. red 0x1FF is stored as 0xFF.
		mColor = ((a << 24) & 0xFF000000) |
		         ((r << 16) & 0xFF0000)   |
		         ((g <<  8) & 0xFF00)     |
		         ( b        & 0xFF);
	}

	public VRColor(VRColor copy) 
	{
		this(copy.asInt());
	}
	
	public int asInt()
	{
		return mColor;
	}
	
	public void setAlpha(int a)
	{
		mColor = (mColor & 0xFFFFFF) | ((a << 24) & 0xFF000000);
	}
	
	public int alpha()
	{
		// The unsigned shift keeps alpha 0xFF as 255 instead of a negative number.
		return (mColor & 0xFF000000) >>> 24;
	}
	
	public int r()
	{
		return (mColor & 0xFF0000) >>> 16;
	}
	
	public int g()
	{
		return (mColor & 0xFF00) >>> 8;
	}

	public int b()
	{
		return (mColor & 0xFF);
	}
	
	public String toString()
	{
		String hex = Integer.toHexString(mColor);
		StringBuffer sb = new StringBuffer();
		// Pads to eight hex digits, so 0xFF prints as "000000FF".
		for (int i=0; i<8-hex.length(); i++)
		{
			sb.append("0");
		}
		sb.append(hex.toUpperCase());
		return sb.toString();
	}
	
	private int mColor;
}
