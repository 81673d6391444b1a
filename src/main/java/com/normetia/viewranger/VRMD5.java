package com.normetia.viewranger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class to calculate the MD5 checksum of a
 * String
 *
 */
public class VRMD5 {

	/**
	 * Convert a byte[] to a string of hex-digits representing the data
	 */
	public static String convertToHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			// High nibble first, then the low one, giving two lowercase digits per byte, e.g. 0x3F
			// gives "3f". The mask is needed because the byte sign-extends to int before the
			// shift.
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while(two_halfs++ < 1);
		}
		return buf.toString();
	}

	public static String getMD5(String csource) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// Each character is encoded as one ISO-8859-1 byte before hashing.
		byte[] source = csource.getBytes("iso-8859-1");
		md.update(source, 0, source.length);
		return convertToHex(md.digest());
	}
	
	public static String getMD5ignoringErrors(String source) {
		if(source == null) return null;
		try {
			return getMD5(source);
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}
		// Empty string when MD5 or the encoding is unavailable; null is returned only for null
		// input.
		return "";
	}

	/**
	 * Like getMD5ignoringErrors, but gives null (not "") when no hash can be made.
	 */
	public static String getSafeMD5(String source) {
		if(source == null) return null;
		try {
			return getMD5(source);
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}
}
