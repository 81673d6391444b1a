package com.normetia.viewranger;

/**
 * Rectangle with double edges, the counterpart of VRRectangle for tile and lat/long bounds.
 * Edges are inclusive, as in VRRectangle.
 */
public class VRDoubleRectangle {
	public double left, top, right, bottom;

	public VRDoubleRectangle(double l, double t, double r, double b) {
		left = l;
		top = t;
		right = r;
		bottom = b;
	}

	public VRDoublePoint center() {
		return new VRDoublePoint((left + right) / 2, (top + bottom) / 2);
	}

	public boolean containsPoint(VRDoublePoint pt) {
		return (pt.x >= left && pt.x <= right && pt.y >= top && pt.y <= bottom);
	}
}
