/*
 * Implemented by any type that can report one VRCoordinate.
 */
package com.normetia.viewranger;

public interface HasCoordinate {
	
	public VRCoordinate getCoordinate();

}
