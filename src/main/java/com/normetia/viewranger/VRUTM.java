/*
 * Holds a zone byte and a band char, with band zero when omitted; set copies both fields from
 * another instance.
 */
package com.normetia.viewranger;

public class VRUTM {

	private byte zone;
	private char band;

	public VRUTM(byte zone) {
		this(zone, (char)0);
	}

	public VRUTM(byte zone, char band) {
		this.zone = zone;
		this.band = band;
	}

	public byte getZone() {
		return zone;
	}

	public char getBand() {
		return band;
	}

	public void set(VRUTM utm) {
		this.zone = utm.zone;
		this.band = utm.band;
	}

}
