/*
 * Wraps a byte of JPG draw flags; setFlags ORs bits in and never clears them.
 */
package com.normetia.viewranger.map;

public class VRJPGDrawFlags {

	byte mJPGDrawFlags = 0;
	
	public VRJPGDrawFlags() {
		this((byte) 0);
	}

    public void setFlags(byte mJPGDrawFlags) {
        this.mJPGDrawFlags |= mJPGDrawFlags;
    }

    public VRJPGDrawFlags(byte flags) {
		mJPGDrawFlags = flags;
	}

	byte byteValue() {
		return mJPGDrawFlags;
	}
}
