package com.normetia.util;

/**
 * Simple holder for a width and a height.
 */
public class VRSize
{
	public int width = 0;
	public int height = 0;
}
