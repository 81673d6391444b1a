package com.normetia.viewranger.android.controls;

//changing focus cursor shape and color
public class VRSkin 
{
	/**
	 * Top and bottom focus fill colours, as fully opaque ARGB values.
	 */
	public static final int focusClrTop = 0xff2bc44b;
	public static final int focusClrBtm = 0xff259635;
	
	public static final int focusClrText = Draw.rgbColor(70,70,70);
	
	//color of focus rectangle
	public static final int focusClrBorder = 0xff259635;
	
	public static final int focusClrTextForLinkInDarkBack = 0xffff794d;

}
