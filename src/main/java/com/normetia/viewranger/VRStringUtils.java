/*
 * Converts between Java strings and byte arrays in a UTF-8-style encoding that tolerates malformed
 * bytes, hashes strings to hex SHA-1, and normalises text for matching. lengthAsUnicode counts the
 * characters that convertFromUTF then decodes one at a time through appendUnicodeCharacter.
 * lengthAsUTF sizes the zero-terminated array that convertToUTF fills. flattenChar folds accented
 * letters to lowercase ASCII using the two lookup strings at the end plus a switch. flattenString
 * builds a word-counted search form from flattenChar's output, and charToNumber maps those same
 * characters to small integers.
 */
package com.normetia.viewranger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VRStringUtils {

	/**
	 * Counts characters by their lead byte, with a negative length meaning "to the end of the
	 * array". When a continuation byte is missing or is not of the form 10xxxxxx, only the lead
	 * byte is consumed, so each bad byte counts as one character, the same one-byte fallback
	 * appendUnicodeCharacter uses.
	 */
	public static int lengthAsUnicode(byte[] b, int offset, int length) {
		if (b == null || b.length == 0 || length == 0) {
			return 0;
		}

		int c = b[offset] & 0xff;
		int stringPos = offset;
		int unicodeSize = 0;

		while ((length < 0 || (stringPos < offset + length)) && stringPos < b.length) {
			c = b[stringPos] & 0xff;
			stringPos++;
			int extraBytes;
			if (c < 0xc0) {
				extraBytes = 0;
			} else if (c < 0xe0) {
				extraBytes = 1;
			} else if (c < 0xf0) {
				extraBytes = 2;
			} else {
				extraBytes = 3;
			}
			unicodeSize++;
			boolean encodingError = false;
			for (int i = 0; i < extraBytes; i++) {
				if (stringPos + i >= b.length || (length > 0 && stringPos + i >= offset + length)) {
					encodingError = true;
					break;
				}
				c = b[stringPos + i] & 0xff;
				if (c == 0 || (c >> 6) != 2) {
					encodingError = true;
					break;
				}
			}
			if (!encodingError) {
				stringPos += extraBytes;
			}
		}

		return unicodeSize;
	}

	public static String convertFromUTF(byte[] s) {
		return convertFromUTF(s, 0, -1);
	}

	public static String convertFromUTF(byte[] s, int offset, int length) {
		// The count only sizes the buffer and rejects empty input, since decoding below also stops
		// at the first zero byte, which the count does not. Returns null rather than "" when the
		// count is zero (null array, empty array or zero length).
		int unicodeStringLength = lengthAsUnicode(s, offset, length);
		if (unicodeStringLength == 0) {
			return null;
		}

		StringBuffer sb = new StringBuffer(unicodeStringLength);
		int stringPos = offset;

		// Each pass appends one character and advances by the number of bytes it consumed. It
		// stops at the length limit, the array end, or a zero terminator such as the one
		// convertToUTF writes.
		for (; (length < 0 || (stringPos < offset + length)) && stringPos < s.length && s[stringPos] != 0; stringPos += appendUnicodeCharacter(s, stringPos, sb)) {
			// nothing to do here...
		}
		return sb.toString();
	}

	/**
	 * Decodes the character starting at pos into sb and returns the bytes consumed; for example
	 * 0xC3 0xA9 gives (0x03 << 6) + 0x29 = 0xE9 with step 2. If a continuation byte is absent or
	 * malformed, the lead byte itself is appended as a char and the step is 1.
	 */
	private static int appendUnicodeCharacter(byte[] s, int pos, StringBuffer sb) {
		char unicodeChar = (char)(s[pos] & 0xff);
		int step = 1;

		if (unicodeChar < 0xc0) {
			// single byte character, used as it is
		} else if (unicodeChar < 0xe0) {
			char t1 = 0;
			boolean encodingError = false;
			if (pos + 1 < s.length) {
				t1 = (char)(s[pos + 1] & 0xff);
			}
			if (t1 >> 6 != 2) {
				encodingError = true;
			}
			if (!encodingError) {
				unicodeChar = (char)(((unicodeChar & 0x1f) << 6) + (t1 & 0x3f));
				step = 2;
			}
		} else if (unicodeChar < 0xf0) {
			char t1 = 0;
			char t2 = 0;
			boolean encodingError = false;
			if (pos + 1 < s.length) {
				t1 = (char)(s[pos + 1] & 0xff);
			}
			// A zero first continuation byte leaves t2 at zero, so the check below fails without
			// reading further.
			if (t1 != 0) {
				if (pos + 2 < s.length) {
					t2 = (char)(s[pos + 2] & 0xff);
				}
			}
			if ((t1 >> 6) != 2 || (t2 >> 6) != 2) {
				encodingError = true;
			}
			if (!encodingError) {
				unicodeChar = (char)(((unicodeChar & 0xf) << 12) + ((t1 & 0x3f) << 6) + (t2 & 0x3f));
				step = 3;
			}
		} else {
			char t1 = 0;
			char t2 = 0;
			char t3 = 0;
			boolean encodingError = false;
			if (pos + 1 < s.length) {
				t1 = (char)(s[pos + 1] & 0xff);
			}
			if (t1 != 0) {
				if (pos + 2 < s.length) {
					t2 = (char)(s[pos + 2] & 0xff);
				}
			}
			if (t2 != 0) {
				if (pos + 3 < s.length) {
					t3 = (char)(s[pos + 3] & 0xff);
				}
			}
			if ((t1 >> 6) != 2 || (t2 >> 6) != 2 || (t3 >> 6) != 2) {
				encodingError = true;
			}
			if (!encodingError) {
				// A valid four-byte result is a code point above 0xFFFF, which appendCodePoint
				// writes as a surrogate pair; otherwise the value is truncated to a single char.
				int codePoint = ((unicodeChar & 0x07) << (6 * 3)) + ((t1 & 0x3f) << (6 * 2)) + ((t2 & 0x3f) << (6 * 1)) + (t3 & 0x3f);
				if (Character.isValidCodePoint(codePoint)) {
					sb.appendCodePoint(codePoint);
					return 4;
				}
				unicodeChar = (char)codePoint;
				step = 4;
			}
		}

		sb.append(unicodeChar);
		return step;
	}

	public static byte[] convertToUTF(String s) {
		// One extra byte holds the zero terminator written after the loop; for example "é" (0xE9)
		// encodes as 0xC3 0xA9 then 0x00, a three-byte array.
		byte[] b = new byte[lengthAsUTF(s) + 1];
		int len = 0;

		for (int i = 0; s != null && i < s.length(); i++) {
			char c = s.charAt(i);

			if (c < 0x80) {
				b[len] = (byte)c;
			} else if (c < 0x800) {
				b[len] = (byte)((c >> 6) | 0xc0);
				len++;
				b[len] = (byte)((c & 0x3f) | 0x80);
			} else if (c < 0x10000) {
				b[len] = (byte)((c >> 12) | 0xe0);
				len++;
				b[len] = (byte)(((c >> 6) & 0x3f) | 0x80);
				len++;
				b[len] = (byte)((c & 0x3f) | 0x80);
			} else {
				b[len] = (byte)((c >> 18) | 0xf0);
				len++;
				b[len] = (byte)(((c >> 12) & 0x3f) | 0x80);
				len++;
				b[len] = (byte)(((c >> 6) & 0x3f) | 0x80);
				len++;
				b[len] = (byte)((c & 0x3f) | 0x80);
			}
			len++;
		}

		b[len] = 0;

		return b;
	}

	public static int lengthAsUTF(String s) {
		if (s == null) {
			return 0;
		}

		int len = 0;

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);

			if (c < 0x80) {
				len++;
			} else if (c < 0x800) {
				len += 2;
			} else if (c < 0x10000) {
				len += 3;
			} else {
				len += 4;
			}
		}

		return len;
	}

	/**
	 * Hashes the UTF-8 bytes of str and returns forty lowercase hex digits. Returns null for null
	 * input, or if SHA-1 or UTF-8 is unavailable.
	 */
	public static String generateSha1(String str) {
		if (str == null) {
			return null;
		}
		try {
			byte[] b = str.getBytes("utf-8");

			byte[] sha1 = null;
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			sha1 = md.digest(b);

			StringBuffer buf = new StringBuffer();

			for (int i = 0; i < sha1.length; i++) {
				// Adding 0x100 and dropping the first digit pads each byte to two digits, so 0x0A
				// becomes "10a" and then "0a".
				buf.append(Integer.toString((sha1[i] & 0xFF) + 0x100, 16).substring(1));
			}

			return buf.toString();
		} catch (NoSuchAlgorithmException nsae) {
			return null;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Maps one character to lowercase a-z, 0-9, apostrophe or space. Characters at or below '~'
	 * skip the table, and anything unrecognised, including ASCII punctuation such as '-', becomes
	 * a space.
	 */
	public static char flattenChar(char oc) {

		int pos = -1;

		if (oc < '~' + 1) {
			pos = -1;
		} else {
			pos = i18nString.indexOf(oc);
			if (pos > -1) {
				oc = i18nReplacementString.charAt(pos);
			}
		}

		if (oc >= 'a' && oc <= 'z')
			return oc;
		else if (oc >= 'A' && oc <= 'Z')
			return (char)(oc - 'A' + 'a');
		else if (oc >= '0' && oc <= '9')
			return oc;
		else {
			switch (oc) {
				case '\'':
					return '\'';
				case ' ':
					return ' ';
				case '\u00c0':
				case '\u00c1':
				case '\u00c2':
				case '\u00c3':
				case '\u00c4':
				case '\u00c5':
				case '\u00c6':
					return 'a';
				case '\u00c7':
					return 'c';
				case '\u00c8':
				case '\u00c9':
				case '\u00ca':
				case '\u00cb':
					return 'e';
				case '\u00cc':
				case '\u00cd':
				case '\u00ce':
				case '\u00cf':
					return 'i';
				case '\u00d0':
					return 'd';
				case '\u00d1':
					return 'n';
				case '\u00d2':
				case '\u00d3':
				case '\u00d4':
				case '\u00d5':
				case '\u00d6':
				case '\u00d8':
					return 'o';
				case '\u00d9':
				case '\u00da':
				case '\u00db':
				case '\u00dc':
					return 'u';
				case '\u00dd':
					return 'y';
				case '\u0106':
				case '\u0107':
				case '\u010c':
				case '\u010d':
					return 'c';
				case '\u0160':
				case '\u0161':
					return 's';
				case '\u017d':
				case '\u017e':
					return 'z';
				case '\u00ff':
					return 'y';
				case '\u00df':
					return 's';
				case '\u00e0':
				case '\u00e1':
				case '\u00e2':
				case '\u00e3':
				case '\u00e4':
				case '\u00e5':
				case '\u00e6':
					return 'a';
				case '\u00e7':
					return 'c';
				case '\u00e8':
				case '\u00e9':
				case '\u00ea':
				case '\u00eb':
					return 'e';
				case '\u00ec':
				case '\u00ed':
				case '\u00ee':
				case '\u00ef':
					return 'i';
				case '\u00f0':
					return 'd';
				case '\u00f1':
					return 'n';
				case '\u00f2':
				case '\u00f3':
				case '\u00f4':
				case '\u00f5':
				case '\u00f6':
				case '\u00f8':
					return 'o';
				case '\u00f9':
				case '\u00fa':
				case '\u00fb':
				case '\u00fc':
					return 'u';
				case '\u00fd':
					return 'y';
				default:
					return ' ';
			}
		}
	}

	/**
	 * Returns {flattened String, Integer word count}. Apostrophes are dropped and runs of spaces
	 * collapse to one, with no leading space; for example "  Café-au lait!" gives "cafe au lait"
	 * and 3.
	 */
	public static Object[] flattenString(String s) {

		StringBuffer normalizedString = new StringBuffer();
		int normalizedStringPos = 0;
		int wordCount = 0;

		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				char c = flattenChar(s.charAt(i));

				// A space is kept only if something precedes it, the previous kept character is
				// not a space, and it is not the last input character. Each kept space starts a
				// new word, as does the first kept character.
				if ((c != '\'') && (!(c == ' ') || (normalizedStringPos != 0 && normalizedString.charAt(normalizedStringPos - 1) != ' ' && i != s.length() - 1))) {
					if ((c == ' ') || (normalizedStringPos == 0)) {
						wordCount++;
					}
					normalizedString.append(c);
					normalizedStringPos++;
				}
			}
		}
		// A trailing space can still remain, as in "ab !", where the space before '!' is kept. It
		// is removed here and its word uncounted, giving "ab" and 1.
		if (normalizedStringPos > 0 && normalizedString.charAt(normalizedStringPos - 1) == ' ') {
			normalizedString.setLength(normalizedStringPos - 1);
			wordCount--;
		}

		return new Object[]{normalizedString.toString(), new Integer(wordCount)};
	}

	/**
	 * Accepts any trimmed string of at least five characters that contains both '@' and '.'; null
	 * yields false.
	 */
	public static synchronized boolean emailValid(String s) {

		boolean result = false;

		try {

			if (s == null) {
				return false;
			} else {
				s = s.trim();
			}

			if (s.length() < 5) {
				return false;
			}

			if (!s.contains("@")) {
				return false;
			}

			if (!s.contains(".")) {
				return false;
			}

		} catch (Exception e) {
			// Shouldn't happen
		}

		result = true;
		return result;

	}

	/**
	 * Numbers flattenChar's letters 1-26 and digits 27-36; every other character, including space
	 * and apostrophe, gives 0.
	 */
	public static int charToNumber(char ch) {
		if (ch >= 'a' && ch <= 'z') {
			return ch - 'a' + 1;
		}
		if (ch >= '0' && ch <= '9') {
			return ch - '0' + 27;
		}
		return 0;
	}

	/**
	 * Each character here pairs with the character at the same index in i18nReplacementString, so
	 * both 60-character strings must keep the same length and order.
	 */
	private static final String i18nString = "\u00c0\u00e0\u00c8\u00e8\u00cc\u00ec\u00d2\u00f2\u00d9\u00f9\u00c1\u00e1\u00c9\u00e9\u00cd\u00ed\u00d3\u00f3\u00da\u00fa\u00dd\u00fd\u00c2\u00e2\u00ca\u00ea\u00ce\u00ee\u00d4\u00f4\u00db\u00fb\u0176\u0177\u00c3\u00e3\u00d5\u00f5\u00d1\u00f1\u00c4\u00e4\u00cb\u00eb\u00cf\u00ef\u00d6\u00f6\u00dc\u00fc\u0178\u00ff\u00c5\u00e5\u00c7\u00e7\u0150\u0151\u0170\u0171";

	private static final String i18nReplacementString = "AaEeIiOoUuAaEeIiOoUuYyAaEeIiOoUuYyAaOoNnAaEeIiOoUuYyAaCcOoUu";
}
