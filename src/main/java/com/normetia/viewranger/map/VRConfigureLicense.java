/*
 * Holds the registration allowance: 16 days, 1,382,400,000 milliseconds.
 */
package com.normetia.viewranger.map;

public class VRConfigureLicense {

	public static long VR_REGISTRATION_ALLOWANCE_TIME = 1000 * 60 * 60 * 24 * 16; //16 days

}
