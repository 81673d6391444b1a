package com.normetia.viewranger;

/**
 * Mutable three-component point with public fields (x, y, z), such as XYZ coordinates or
 * degrees/minutes/seconds.
 */
public class VR3DDoublePoint {
	public double x, y, z;

	public VR3DDoublePoint(double aX, double aY, double aZ) {
		x = aX;
		y = aY;
		z = aZ;
	}
}
