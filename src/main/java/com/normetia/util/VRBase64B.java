package com.normetia.util;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Base64 (RFC 4648, standard alphabet, no line breaks) for share links and uploads.
 */
public class VRBase64B
{
	public static String encodeBytes( byte[] source )
	{
		return Base64.encodeToString( source, Base64.NO_WRAP );
	}

	/**
	 * Encodes the UTF-8 bytes of the string.
	 */
	public static String encodeString( String source )
	{
		try
		{
			return encodeBytes( source.getBytes( "UTF-8" ) );
		}
		catch ( UnsupportedEncodingException e )
		{
			return encodeBytes( source.getBytes() );
		}
	}

	/**
	 * Also accepts the URL-safe alphabet ('-' and '_').
	 * @throws IOException when the text is not valid Base64
	 */
	public static byte[] decode( String encoded ) throws IOException
	{
		try
		{
			return Base64.decode( encoded.replace( '-', '+' ).replace( '_', '/' ), Base64.DEFAULT );
		}
		catch ( IllegalArgumentException e )
		{
			throw new IOException( "Invalid Base64: " + e.getMessage() );
		}
	}

	/**
	 * Adds the '=' padding that a shortened link may have lost, so the length is a multiple of 4.
	 */
	public static String fixTruncatedEncoding( String encoded )
	{
		StringBuilder sb = new StringBuilder( encoded );
		while ( sb.length() % 4 != 0 )
		{
			sb.append( '=' );
		}
		return sb.toString();
	}
}
