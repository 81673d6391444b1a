/*
 * Holds one colour packed into an int, with alpha, red, green and blue as bytes from high to low.
 * It can build the colour from its parts, read each part, replace only the alpha, and print the
 * colour as hex.
 */
package com.normetia.util;

//-----------------------------------------------------------------------------
//
// Represents a colour as a packed ARGB int.
//
//-----------------------------------------------------------------------------

public class VRColor
{	
	private int mColor;
	
	public VRColor(int color)
	{
		mColor = color;
	}
	
	/**
	 * Only the low 8 bits of each part are kept, so a red of 300 (0x12C) is stored as 0x2C.
	 */
	public VRColor(int alpha, int red, int green, int blue)
	{
		int my_color = 0;
		my_color |= (alpha << 24) & 0xFF000000;
		my_color |= (red << 16) & 0x00FF0000;
		my_color |= (green << 8) & 0x0000FF00;
		my_color |= (blue) & 0x000000FF;
		mColor = my_color;
	}
	
	public int asInt()
	{
		return mColor;
	}
	
	public void setAlpha(int alpha)
	{
		mColor = (alpha << 24) & 0xFF000000 | (mColor & 0x00FFFFFF);
	}
	
	public int alpha() { return (mColor & 0xFF000000) >>> 24; }
	public int r() { return (mColor & 0x00FF0000) >>> 16; }
	public int g() { return (mColor & 0x0000FF00) >>> 8; }
	public int b() { return (mColor & 0x000000FF); }
	
	public String toString()
	{
		// The hex string is left-padded with zeros to eight digits, so 0x0000FF00 prints as
		// 0000FF00.
		String s = Integer.toHexString(mColor);
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < 8 - s.length(); ++i)
			sb.append("0");
		sb.append(s.toUpperCase());
		return sb.toString();
	}	
}
