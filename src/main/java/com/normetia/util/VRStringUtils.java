package com.normetia.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class VRStringUtils {
	private static Pattern EMAIL_ADDRESS_PATTERN = null;
   
	public static int lengthAsUnicode(byte[] str, int start, int len)
	{
		// A null array, an empty array or len 0 gives 0. A negative len means read to the end of
		// the array.
		if (str == null || str.length == 0 || len == 0)
			return 0;
		
		byte c = str[start];
		int l = 0;
		int i = start;
		int bytes_to_add = len;
		while ((len < 0 || i < start + len) && i < str.length)
		{
			c = str[i];
			++i;
			
			if (c < 0xC0)
				bytes_to_add = 0;
			else if (c < 0xE0)
				bytes_to_add = 1;
			else if (c < 0xF0)
				bytes_to_add = 2;
			else
				bytes_to_add = 3;
			
			++l;
			
			boolean valid = true;
			for (int j = 0; j < bytes_to_add; ++j)
			{
				if (len > 0 && i + j >= start + len)
				{
					valid = false;
					break;
				}

				c = str[i + j];
				if (c == 0 || (c >> 6) != 2) // second UTF-8 byte must start 10
				{
					valid = false;
					break;
				}
			}
			
			if (valid)
				i += bytes_to_add;
		}
		return l;
	}
	
	public static String convertFromUTF(byte[] str)
	{
		return convertFromUTF(str, 0, -1);
	}

	/**
	 * Converts a null terminated byte array, encoded in UTF8 into a string.
	 * up to len bytes.
	 * 
	 * @param str
	 * @param start
	 * @param len
	 * @return
	 */
	public static String convertFromUTF(byte[] str, int start, int len)
	{
		// Here the count only detects empty input and sizes the buffer. Null, empty input or len 0
		// return null rather than an empty string.
		int l = lengthAsUnicode(str, start, len);
		if (l == 0)
		{
			return null;
		}
		StringBuffer hbuf = new StringBuffer(l);

		// for each char if len != 0, if >= 1 extra byte fetch the next byte if
		// present and =
		// lower bits of current byte are added to the lower bits of the next
		// byte
		int chars_used = 1;
		for (int i = start; (len < 0 || i < start + len) && i < str.length; i += chars_used)
		{
			// Decoding stops at the first NUL byte. A leading NUL therefore yields an empty
			// string, not null.
			if (str[i] == '\0')
				break;

			chars_used = appendUnicodeCharacter(str, i, hbuf);
		}

		// Leading and trailing whitespace is removed from the result.
		return hbuf.toString().trim();// Get String equivalent
	}
	/**
	 * Converts the bytes at the given position to a unicode character,
	 * puts the result into a string buffer and returns the number of
	 * bytes used (1 - 4)
	 * 
	 * @param str
	 * @param i_in
	 * @param hbuf
	 * @return
	 */
	private static int appendUnicodeCharacter(byte[] str, int i_in, StringBuffer hbuf)
	{
		int i = i_in;
		char val = '\0';
		int chars_used = 1;
		// The mask treats the byte as unsigned, so 0x80 and above compare as 128 to 255, not as
		// negative values.
		char c = (char)(str[i] & 0xFF); // & 0xFF = unsigned byte
		if (c < 0xC0)
		{
			// no extra bytes
			val = c;
		}
		else
		{
			// at least one extra byte
			char c2 = '\0';
			// A lead byte at the end of the array leaves c2 at 0, which fails the continuation
			// test and takes the single-byte fallback.
			if (i + 1 < str.length)
			{
				c2 = (char)(str[i + 1] & 0xFF);
			}
			if (c < 0xE0)
			{
				// one extra byte
				if ((c2 >> 6) != 2) // second UTF-8 byte must start 10
				{
					// On a bad continuation byte, the lead byte is emitted as a character on its
					// own and only one byte is consumed.
					val = c;
				}
				else
				{
					// Bytes 0xC3 0xA9 give (0x03 << 6) + 0x29 = 0xE9.
					val = (char)(((c & 0x1F) << 6) + (c2 & 0x3F));
					++chars_used;
				}
			}
			else
			{
				// at least two extra bytes
				char c3 = '\0';
				if (c2 != '\0' && i + 2 < str.length)
				{
					c3 = (char)(str[i + 2] & 0xFF);
				}
				if (c < 0xF0)
				{
					if ((c2 >> 6) != 2 || (c3 >> 6) != 2)
					{
						// second and third byte must start 10
						val = c;
					}
					else
					{
						val = (char)(((c & 0x0F) << 12) + ((c2 & 0x3F) << 6) + (c3 & 0x3F));
						chars_used += 2;
					}
				}
				else
				{
					// at least three extra bytes
					char c4 = '\0';
					if (c3 != '\0' && i + 3 < str.length)
					{
						c4 = (char)(str[i + 3] & 0xFF);
					}

					if ((c2 >> 6) != 2 || (c3 >> 6) != 2 || (c4 >> 6) != 2)
					{
						// second, third and fourth byte must start 10
						val = c;
					}
					else
					{
						int cp = ((c & 0x07) << 18) + ((c2 & 0x3F) << 12) + ((c3 & 0x3F) << 6) + (c4 & 0x3F);
						if (Character.isValidCodePoint(cp))
						{
							hbuf.appendCodePoint(cp);
							return chars_used + 3;
						}
						val = c;
					}
				}
			}
		}
		hbuf.append(val);
		return chars_used;
	}

	public static byte[] convertToUTF(String des)
	{
	// The array is sized from lengthAsUTF, so its branch thresholds must match the ones below
	// exactly or the writes overrun.
	int len = lengthAsUTF(des);
	// The extra byte is the NUL terminator written at the end, which convertFromUTF stops on. A
	// null string gives a one-byte array holding only that terminator.
	byte[] ret = new byte[len + 1];
	 int j = 0;
  for (int i = 0; des != null && i < des.length(); i++)
  {
   char c = des.charAt(i);
   if (c < 0x80)
   {
    ret[j] = (byte)c;
    j++;
   }
   else if (c < 0x800)
   {
    // 110x xxxx
    ret[j] = (byte)((c >> 6) | 0xC0);
    j++;
    // 10xx xxxx
    ret[j] = (byte)((c &  0x3F) | 0x80);
    j++;
   }
   else if (c < 0x10000)
   {
    // 1110 xxxx
    ret[j] = (byte)((c >> 12) | 0xE0);
    j++;
    // 10xx xxxx
    ret[j] = (byte)(((c >> 6) & 0x3F) | 0x80);
    j++;
    // 10xx xxxx
    ret[j] = (byte)((c &  0x3F) | 0x80);
    j++;
   }
   else
   {
    // 1111 0xxx
    ret[j] = (byte)((c >> 18) | 0xF0);
    j++;
    // 10xx xxxx
    ret[j] = (byte)(((c >> 12) & 0x3F) | 0x80);
    j++;
    // 10xx xxxx
    ret[j] = (byte)(((c >> 6) & 0x3F) | 0x80);
    j++;
    // 10xx xxxx
    ret[j] = (byte)((c &  0x3F) | 0x80);
    j++;
   }
  }
  ret[j] = 0;
  return ret;
 }


 
 
 public static int lengthAsUTF(String des)
 {
  int len = 0;
  if (des != null)
  {
   for (int i = 0; i < des.length(); i++)
   {
    char c = des.charAt(i);
    // These thresholds must stay identical to those in convertToUTF.
    if (c < 0x80)
    {
     len++;
    }
    else if (c < 0x800)
    {
     len += 2;
    }
    else if (c < 0x10000)
    {
     len += 3;
    }
    else
    {
     len += 4;
    }
   }
  }
  return len;
 }
 
	
	

   
	/**
	 * 
	 * @param c_in
	 * @return String.
	 */
	public static String generateSha1( String c_in )
	{
		
	String  s = null;
	if( c_in != null )
	{
	byte[] stringInBytes;
	try
	{
	// A null input or either caught exception returns null.
	stringInBytes = c_in.getBytes("utf-8");
	MessageDigest sha = MessageDigest.getInstance("SHA-1");
	byte[] digest = sha.digest( stringInBytes );
	
	StringBuffer out = new StringBuffer();
	
	for(int i=0; i<digest.length; i++)
	{
		// Adding 0x100 and dropping the first digit keeps a leading zero: 0x0A becomes "10a" and
		// then "0a". The result is 40 lowercase hex characters.
		out.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
	}
	
	s = out.toString();
	}
	catch( NoSuchAlgorithmException e )
	{
	
	}
	catch( UnsupportedEncodingException e )
	{
	
	}
        
	}
	return s;
	}
	
	public static char flattenChar( char c_in )
	{
	 char c = c_in;
	 
	 // Characters up to '~' skip the table. Each character in the first string is replaced by the
	 // one at the same index in the second, so both strings must stay aligned.
	 int pos = (c <= '~') ? -1 : ("ÀàÈèÌìÒòÙùÁáÉéÍíÓóÚúÝýÂâÊêÎîÔôÛûŶŷÃãÕõÑñÄäËëÏïÖöÜüŸÿÅåÇçŐőŰű")
	          .indexOf(c_in);
	 if (pos>-1) c = ("AaEeIiOoUuAaEeIiOoUuYyAaEeIiOoUuYyAaOoNnAaEeIiOoUuYyAaCcOoUu").charAt(pos); // accented letters returned without accents
	 // The result is lowercase ASCII letters, digits, the apostrophe or a space.
	 if (c>='a'&&c<='z') ;//we like this
	 else if (c>='A'&&c<='Z') c = (char)('a'+(c-'A'));
	 else if (c>='0'&&c<='9') ;
	 else switch (c)
	 {
	  case '\'' : c = '\''; break;
	  // These cases are reached only for characters absent from the lookup table above.
	  case 'À': case 'Á': case 'Â': case 'Ã': case 'Ä':
	  case 'Å': case 'Æ': case 'à': case 'á': case 'â':
	  case 'ã': case 'ä': case 'å': case 'æ':
	   c='a'; break; // eliminate accents
	  case 'È': case 'É': case 'Ê': case 'Ë':
	  case 'è': case 'é': case 'ê': case 'ë':
	   c='e'; break;
	  case 'Ì': case 'Í': case 'Î': case 'Ï':
	  case 'ì': case 'í': case 'î': case 'ï':
	   c='i'; break;
	  case 'Ñ': case 'ñ':
	   c='n'; break;
	  case 'Ò': case 'Ó': case 'Ô': case 'Õ': case 'Ö': case 'Ø':
	  case 'ò': case 'ó': case 'ô': case 'õ': case 'ö': case 'ø':
	   c='o'; break;
	  case 'Ù': case 'Ú': case 'Û': case 'Ü':
	  case 'ù': case 'ú': case 'û': case 'ü':
	   c='u'; break;
	  case 'Ý': case 'ý': case 'ÿ':
	   c='y'; break;
	  case 'ß' :
		  case 'Š' :
		  case 'š' :
	   c='s'; break;
	  case 'Ž' :
		  case 'ž':
	   c='z'; break;
	 	case (char)0xD0:	//Latin capital letter Eth
	 	case (char)0xF0: //Latin small letter Eth
	 	 c='d';break; 
	 	 	
	 	case 'Ç' : case 'Č':// Latin capital letter C with caron
	 	case 'ç' : case 'ć':// Latin small letter c with acute
	 	case 'Ć' : case 'č':// Latin capital letter C with acute
	 		c='c';break;
	 	 	       
	 	case (char)0x152://Latin capital ligature OE
	 	case (char)0x153://Latin small ligature oe
	 	case (char)0x156://Latin capital letter R with cedilla
	 	case (char)0x157://Latin small letter r with cedilla
	 	case (char)0x178://Latin capital letter Y with diaeresis
	 	case (char)0x192://Latin small letter f with hook
	 	case (char)0x02DC://SMALL TILDE
	 	case (char)0x201A://SINGLE LOW-9 QUOTATION MARK
	 	case (char)0x201E://DOUBLE LOW-9 QUOTATION MARK
	 	case (char)0x201C://LEFT DOUBLE QUOTATION MARK
	 	case (char)0x201D://RIGHT DOUBLE QUOTATION MARK
	 	case (char)0x2021://DOUBLE DAGGER
	 	case (char)0x2022://BULLET
	 	case (char)0x2039://SINGLE LEFT-POINTING ANGLE QUOTATION MARK
	 case (char)0x203A://SINGLE RIGHT-POINTING ANGLE QUOTATION MARK
	 case (char)0x20AC://EURO SIGN
	 case (char)0x2122://TRADE MARK SIGN
	 case (char)0x2118://Script capital P 
	 	case (char)0x010A://LATIN CAPITAL LETTER C WITH DOT ABOVE
	 	c=' ';break; // eliminated from constructed strings
	 // Any other character, including ASCII punctuation, becomes a space.
	 default: c = ' ';//prevent other nasties (ASCII only)
	 }
	 

	 return c;
	}
	
	
	public static Object[] flattenString( String str_in )
	 {
	  // Returns a two-element array: [0] is the flattened String and [1] is an Integer word count.
	  // "Hello, World!" gives "hello world" with a count of 2.
	  StringBuffer str_out = new StringBuffer();
	  int j = 0;
	  char c;
	  int word_count = 0;
	  
	  if( str_in != null )
	  {
		  for (int i=0; i<str_in.length(); i++)
		  {
		   c = flattenChar(str_in.charAt(i));
	 
		   // Apostrophes are dropped, so "don't" becomes "dont".
		   if (c=='\'') ;
		   else if (c==' ')
		   {
		    // Leading spaces, repeated spaces and a space from the last input character are
		    // skipped. Each space that is kept starts a new word.
		    if (j==0||str_out.charAt(j-1)==' '||i==str_in.length()-1)
		     ; //ignore
		    else
		    {
		     word_count++;
		     str_out.append(c);
		     j++;
		    }
		   }
		   else
		   {
		    // The first character written counts the first word.
		    if (j==0)
		     word_count++;
		    str_out.append(c);
		    j++;
		   }
		  }
	  }
	  	  
	  if (j > 0 && str_out.charAt(j-1) == ' ')
	  {
	   str_out.setLength(j-1);
	   word_count--;
	  }
	  Object[] out = new Object[2];
	  out[0] = str_out.toString();
	  out[1] = new Integer(word_count);
	  
	  return out;
 }
	
	
	 public static int charToNumber(char c)
	 {
	  int i = 0;
	  // Lowercase a to z map to 1 to 26 and digits to 27 to 36. Anything else, including
	  // uppercase, gives 0.
	  if (c>='a'&&c<='z')
	   i = 1+(c-'a');
	  else if (c>='0'&&c<='9')
	   i = 27+(c-'0');
	  return i;
	 }
	
	
	
	
	 
	 /**
		 * This returns true if the given string matches what we believe
		 * is a valid or likely email address.
		 *
		 * @param email
		 * @return (boolean) if email matches valid email pattern
		 */
		public static synchronized boolean emailValid(final String email)
		{
			// A null address is rejected.
			boolean result = false;
			if (null != email)
			{
				try
				{
					final String toCheck = email.trim();
					// The method is synchronized so the lazily compiled shared pattern is built
					// only once.
					if (null == EMAIL_ADDRESS_PATTERN)
					{
						EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
					}
					// Anything shorter than 5 characters after trimming is rejected without
					// matching.
					if(toCheck.length() >= 5){
						result = EMAIL_ADDRESS_PATTERN.matcher(toCheck).matches();
					}
				}
				catch (Exception e)
				{
					// If anything goes wrong with the regex operations, err on
					// the side of accepting the email address.
					result = true;
				}
			}
			return result;
		}
	
}
