package com.normetia.viewranger.overlay;

public class VRPOISet {
	// Not implemented: always throws a NullPointerException.
	public boolean addToSet(VRUserMarkerPoint marker) {
		throw null;
	}
}
