/*
 * Reads and writes little-endian binary fields (ints, shorts, bytes, doubles, rectangles and
 * length-prefixed UTF strings) at a FileChannel's current position, using a ByteBuffer passed in
 * by the caller as scratch space. Every method rewinds the buffer and sets its limit before use,
 * so one buffer from allocateBuffer can serve all calls, though each call overwrites its contents.
 * String readers take a 4-, 2- or 1-byte length prefix, then pull the payload in chunks no larger
 * than the buffer's capacity. Some readers also split data found after a zero byte inside the
 * payload into an extra short, time or string, returned in an Object array. Each call advances the
 * channel, so calls must follow the file's field order.
 */
package com.normetia.viewranger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

public class VRVrcFileUtils {

	/**
	 * The default capacity of 1024 is also the chunk size used for string payloads; readRectangle
	 * needs a capacity of at least 16 because it sets a limit of 16.
	 */
	public static ByteBuffer allocateBuffer() {
		return allocateBuffer(1024);
	}
	public static ByteBuffer allocateBuffer(int size) {
		ByteBuffer buf = ByteBuffer.allocate(size);
		// Least significant byte first, so the int 1 is written as 01 00 00 00.
		buf.order(ByteOrder.LITTLE_ENDIAN);
		return buf;
	}

	/**
	 * Overwrites the buffer's first four bytes; the limit of 4 makes the write send exactly the
	 * int.
	 */
	public static void writeInt(FileChannel channel, ByteBuffer byteBuffer, int i) throws IOException {
		byteBuffer.rewind();
		byteBuffer.limit(4);
		byteBuffer.putInt(i);
		// Without this second rewind the position would equal the limit and the write would send
		// nothing.
		byteBuffer.rewind();
		channel.write(byteBuffer);
	}

	public static void writeShort(FileChannel channel, ByteBuffer byteBuffer,
			short s) throws IOException {
		byteBuffer.rewind();
		byteBuffer.limit(2);
		byteBuffer.putShort(s);
		byteBuffer.rewind();
		channel.write(byteBuffer);
	}

	public static void writeByte(FileChannel channel, ByteBuffer byteBuffer, byte b) throws IOException {
		byteBuffer.rewind();
		byteBuffer.limit(1);
		byteBuffer.put(b);
		byteBuffer.rewind();
		channel.write(byteBuffer);
	}

	/**
	 * Reads a 4-byte length, then the payload in chunks; a length of 2500 with capacity 1024 gives
	 * reads of 1024, 1024 and 452, each decoded and appended on its own. Returns null, not an
	 * empty string, when the length is zero or negative or no bytes arrive.
	 */
	public static String readString(FileChannel channel, ByteBuffer byteBuffer) throws IOException {
		byteBuffer.rewind();
		int stringSize = readInt(channel, byteBuffer);
		StringBuffer stringBuffer = new StringBuffer();
		
		while (stringSize > 0) {
			byteBuffer.rewind();
			byteBuffer.limit(Math.min(stringSize, byteBuffer.capacity()));
			int readSize = channel.read(byteBuffer);
			// At end of channel the loop stops and whatever was collected so far is returned.
			if (readSize < 0) {
				break;
			}
			byteBuffer.rewind();
			byte[] bytes = new byte[readSize];
			byteBuffer.get(bytes);
			String chunkString = VRStringUtils.convertFromUTF(bytes);
			stringBuffer.append(chunkString);
			stringSize -= readSize;
		}
		
		String string = null;
		if (stringBuffer.length() > 0) {
			string = stringBuffer.toString();
		}
		return string;
	}

	/**
	 * Returns {string, Short}: a length of zero or less gives {null, -1}, an impossible length
	 * gives {null, null}.
	 */
	public static Object[] readStringPlusExtraShort(FileChannel channel, ByteBuffer byteBuffer) throws IOException {
		byteBuffer.rewind();
		int stringSize = readInt(channel, byteBuffer);
		
		String string = null;
		Short extraShort = (short)-1;
		
		if (stringSize > 0) {
			// Rejecting MAX_VALUE keeps stringSize+1 from overflowing to a negative array size,
			// and the remaining-bytes test stops a bad prefix from forcing a huge allocation.
			if (stringSize == Integer.MAX_VALUE
					|| stringSize > channel.size() - channel.position()) {
				return new Object[]{null, null};
			}
			byte buffer[] = null;
			try {
				// reserve additional byte at buffer end with zero value,
				// so we are sure it's zero-terminated
				buffer = new byte[stringSize+1];
			} catch (OutOfMemoryError outOfMemoryError) {
				return new Object[]{null, null};
			}
			
			int bufferOffset = 0;
			
			while (stringSize > 0) {
				byteBuffer.rewind();
				byteBuffer.limit(Math.min(stringSize, byteBuffer.capacity()));
				int readSize = channel.read(byteBuffer);
				if (readSize < 0) {
					break;
				}
				byteBuffer.rewind();
				byteBuffer.get(buffer, bufferOffset, readSize);
				bufferOffset += readSize;
				stringSize -= readSize;
			}
			
			// The loop copies at most stringSize bytes, so this last slot only ever holds the
			// terminator.
			buffer[buffer.length-1] = 0;
			extraShort = null;
			
			// idx points at the last two payload bytes and idx-1 at the byte before them, which
			// must be zero. Payload "Ab", 0, 0x34, 0x12 has length 5, buffer length 6, idx 3;
			// buffer[2] is 0, so the short is 0x1234.
			if (buffer.length-1 >= 3) {
				int idx = buffer.length-3;
				if (buffer[idx-1] == 0) {
					int shortValue = 0;
					// The high byte is left sign-extended; the later shift and the cast to short
					// discard the extra bits.
					shortValue |= buffer[idx+1];
					shortValue <<= 8;
					shortValue |= buffer[idx] & 0xFF;
					extraShort = (short)shortValue;
				}
			}

			string = VRStringUtils.convertFromUTF(buffer);
		}
		
		return new Object[]{string, extraShort};
	}

	/**
	 * The 2-byte length is signed, so a prefix above 32767 reads as negative, the loop is skipped
	 * and null is returned.
	 */
	public static String readShortString(FileChannel channel, ByteBuffer byteBuffer) throws IOException {
		byteBuffer.rewind();
		short stringSize = readShort(channel, byteBuffer);
		StringBuffer stringBuffer = new StringBuffer();
		
		while (stringSize > 0) {
			byteBuffer.rewind();
			byteBuffer.limit(Math.min(stringSize, byteBuffer.capacity()));
			int readSize = channel.read(byteBuffer);
			if (readSize < 0) {
				break;
			}
			byteBuffer.rewind();
			byte[] bytes = new byte[readSize];
			byteBuffer.get(bytes);
			String chunkString = VRStringUtils.convertFromUTF(bytes);
			stringBuffer.append(chunkString);
			stringSize -= readSize;
		}
		
		String string = null;
		if (stringBuffer.length() > 0) {
			string = stringBuffer.toString();
		}
		return string;
	}

	/**
	 * The single length byte is sign-extended, so prefixes 0x80 to 0xFF give a negative size and
	 * null; names hold at most 127 bytes.
	 */
	public static String readShortName(FileChannel channel, ByteBuffer byteBuffer) throws IOException {
		byteBuffer.rewind();
		short stringSize = (short) readByte(channel, byteBuffer);
		StringBuffer stringBuffer = new StringBuffer();
		
		while (stringSize > 0) {
			byteBuffer.rewind();
			byteBuffer.limit(Math.min(stringSize, byteBuffer.capacity()));
			int readSize = channel.read(byteBuffer);
			if (readSize < 0) {
				break;
			}
			byteBuffer.rewind();
			byte[] bytes = new byte[readSize];
			byteBuffer.get(bytes);
			String chunkString = VRStringUtils.convertFromUTF(bytes);
			stringBuffer.append(chunkString);
			stringSize -= readSize;
		}
		
		String string = null;
		if (stringBuffer.length() > 0) {
			string = stringBuffer.toString();
		}
		return string;
	}

	/**
	 * Writes an int byte count then the encoded bytes with no terminator, the layout readString
	 * expects.
	 */
	public static void writeString(FileChannel channel, ByteBuffer byteBuffer, String string) throws IOException {
		// rewind first
		byteBuffer.rewind();
		
		byte[] utfBytes = VRStringUtils.convertToUTF(string);
		writeInt(channel, byteBuffer, utfBytes.length);
		writeBytes(channel, byteBuffer, utfBytes);
	}
	
	/**
	 * The count is cast to short, keeping only its low 16 bits; readShortString reads this layout
	 * back.
	 */
	public static void writeShortString(FileChannel channel, ByteBuffer byteBuffer, String string) throws IOException {
		byte[] utfBytes = VRStringUtils.convertToUTF(string);
		writeShort(channel, byteBuffer, (short) utfBytes.length);
		writeBytes(channel, byteBuffer, utfBytes);
	}

	/**
	 * Any non-zero byte counts as true.
	 */
	public static boolean readBoolean(FileChannel channel, ByteBuffer byteBuffer) throws IOException {
		byteBuffer.rewind();
		byteBuffer.limit(1);
		byteBuffer.rewind();
		channel.read(byteBuffer);
		byteBuffer.rewind();
		return byteBuffer.get() != 0;
	}

	public static int readInt(FileChannel channel, ByteBuffer byteBuffer) throws IOException {
		byteBuffer.rewind();
		byteBuffer.limit(4);
		byteBuffer.rewind();
		channel.read(byteBuffer);
		byteBuffer.rewind();
		return byteBuffer.getInt();
	}

    /**
     * Assembles the little-endian int by hand; bytes 78 56 34 12 give 0x12345678. The array needs
     * at least four slots.
     */
    public static int readInt(RandomAccessFile file, byte[] buffer) throws IOException {
        file.read(buffer, 0, 4);
        return (buffer[0] & 0xFF) |
                ((buffer[1] & 0xFF) << 8) |
                ((buffer[2] & 0xFF) << 16) |
                ((buffer[3] & 0xFF) << 24);
    }

    /**
     * Same little-endian assembly as above, taken from buffer[offset..offset+3] with no I/O.
     */
    public static int little2big(byte[] buffer, int offset) {
        int res = buffer[0 + offset] & 0xFF
                | (buffer[1 + offset] & 0xFF) << 8
                | (buffer[2 + offset] & 0xFF) << 16
                | (buffer[3 + offset] & 0xFF) << 24;
        return res;
    }

	/**
	 * Copies four bytes into the scratch buffer and lets its little-endian order decode them.
	 */
	public static int readInt(byte[] buffer, int offset, ByteBuffer byteBuffer) throws IOException {
		byteBuffer.rewind();
		byteBuffer.limit(4);
		byteBuffer.rewind();
		byteBuffer.put(buffer, offset, 4);
		byteBuffer.rewind();
		return byteBuffer.getInt();
	}

	/**
	 * Reads left, top, right and bottom in the order writeRectangle writes them.
	 */
	public static VRRectangle readRectangle(FileChannel channel, ByteBuffer byteBuffer) throws IOException {
		byteBuffer.rewind();
		byteBuffer.limit(16);
		byteBuffer.rewind();
		channel.read(byteBuffer);
		byteBuffer.rewind();
		int left = byteBuffer.getInt();
		int top = byteBuffer.getInt();
		int right = byteBuffer.getInt();
		int bottom = byteBuffer.getInt();
		return new VRRectangle(left, top, right, bottom);
	}

	public static short readShort(FileChannel channel, ByteBuffer byteBuffer) throws IOException {
		byteBuffer.rewind();
		byteBuffer.limit(2);
		byteBuffer.rewind();
		channel.read(byteBuffer);
		byteBuffer.rewind();
		return byteBuffer.getShort();
	}

	/**
	 * getChar returns the two bytes as an unsigned value, so FF FF gives 65535 instead of -1.
	 */
	public static char readUnsignedShort(FileChannel channel, ByteBuffer byteBuffer) throws IOException {
		byteBuffer.rewind();
		byteBuffer.limit(2);
		byteBuffer.rewind();
		channel.read(byteBuffer);
		byteBuffer.rewind();
		return byteBuffer.getChar();
	}

	public static double readDouble(FileChannel channel, ByteBuffer byteBuffer) throws IOException {
		byteBuffer.rewind();
		byteBuffer.limit(8);
		byteBuffer.rewind();
		channel.read(byteBuffer);
		byteBuffer.rewind();
		return byteBuffer.getDouble();
	}

	public static byte readByte(FileChannel channel, ByteBuffer byteBuffer) throws IOException {
		byteBuffer.rewind();
		byteBuffer.limit(1);
		byteBuffer.rewind();
		channel.read(byteBuffer);
		byteBuffer.rewind();
		return byteBuffer.get();
	}
	
	public static int getShortSaveSize(String string) {
		// writeShortString writes the length, the bytes and their terminating zero.
		return VRStringUtils.lengthAsUTF(string) + 2 + 1;
	}

	/**
	 * A negative length is treated as zero so the position never moves backwards; the returned
	 * count excludes the 2-byte prefix.
	 */
	public static int skipShortString(FileChannel channel, ByteBuffer byteBuffer) throws IOException {
		byteBuffer.rewind();
		int stringSize = readShort(channel, byteBuffer);
		
		if (stringSize < 0)
			stringSize = 0;

		channel.position(channel.position() + stringSize);
		return stringSize;
	}

	public static void writeRectangle(FileChannel channel, ByteBuffer byteBuffer, VRRectangle rectangle)  throws IOException {
		writeInt(channel, byteBuffer, rectangle.left);
		writeInt(channel, byteBuffer, rectangle.top);
		writeInt(channel, byteBuffer, rectangle.right);
		writeInt(channel, byteBuffer, rectangle.bottom);
	}

	/**
	 * Like readShortName, a prefix of 0x80 or above is negative and yields null.
	 */
	public static String readIndexString(FileChannel channel, ByteBuffer byteBuffer) throws IOException {
		byteBuffer.rewind();
		byte stringSize = readByte(channel, byteBuffer);
		StringBuffer stringBuffer = new StringBuffer();
		
		while (stringSize > 0) {
			byteBuffer.rewind();
			byteBuffer.limit(Math.min(stringSize, byteBuffer.capacity()));
			int readSize = channel.read(byteBuffer);
			if (readSize < 0) {
				break;
			}
			byteBuffer.rewind();
			byte[] bytes = new byte[readSize];
			byteBuffer.get(bytes);
			String chunkString = VRStringUtils.convertFromUTF(bytes);
			stringBuffer.append(chunkString);
			stringSize -= readSize;
		}
		
		String string = null;
		if (stringBuffer.length() > 0) {
			string = stringBuffer.toString();
		}
		return string;
	}

	/**
	 * Returns {string, Long}; when the 2-byte length is zero or negative both entries are null.
	 */
	public static Object[] readShortStringPlusTime(FileChannel channel, ByteBuffer byteBuffer) throws IOException {
		byteBuffer.rewind();
		int stringSize = readShort(channel, byteBuffer);
		
		String string = null;
		Long extraShort = null;
		
		if (stringSize > 0) {
			byte buffer[] = null;
			try {
				// reserve additional byte at buffer end with zero value,
				// so we are sure it's zero-terminated
				buffer = new byte[stringSize+1];
			} catch (OutOfMemoryError outOfMemoryError) {
				return new Object[]{null, null};
			}
			
			int bufferOffset = 0;
			
			while (stringSize > 0) {
				byteBuffer.rewind();
				byteBuffer.limit(Math.min(stringSize, byteBuffer.capacity()));
				int readSize = channel.read(byteBuffer);
				if (readSize < 0) {
					break;
				}
				byteBuffer.rewind();
				byteBuffer.get(buffer, bufferOffset, readSize);
				bufferOffset += readSize;
				stringSize -= readSize;
			}
			
			buffer[buffer.length-1] = 0;
			extraShort = null;
			
			// The last four payload bytes hold a little-endian int of seconds, and the byte before
			// them must be zero. Payload length 10 gives buffer length 11 and idx 6, so buffer[5]
			// must be 0 and bytes 6 to 9 are read.
			if (buffer.length-1 >= 5) {
				int idx = buffer.length-5;
				if (buffer[idx-1] == 0) {
					// Widening to long before multiplying keeps values such as 3,000,000 seconds
					// from overflowing int when turned into 3,000,000,000 milliseconds.
					extraShort = (long)readInt(buffer, idx, byteBuffer);
					extraShort *= 1000;
				}
			}

			string = VRStringUtils.convertFromUTF(buffer);
		}
		
		return new Object[]{string, extraShort};
	}

	/**
	 * Payload layout: zero-terminated string, 4-byte seconds, 4-byte length, extra string. Lengths
	 * outside 1 to 999,999 yield {null, null, null}.
	 */
	public static Object[] readStringPlusTimeAndString(FileChannel channel, ByteBuffer byteBuffer) throws IOException {
		byteBuffer.rewind();
		int stringSize = readInt(channel, byteBuffer);
		
		String string = null;
		Long extraInt = null;
		String extraString = null;
		
		if (stringSize > 0 && stringSize < 1000000) {
			byte buffer[] = null;
			try {
				// reserve additional byte at buffer end with zero value,
				// so we are sure it's zero-terminated
				buffer = new byte[stringSize+1];
			} catch (OutOfMemoryError outOfMemoryError) {
				return new Object[]{null, null};
			}
			
			int bufferOffset = 0;
			
			while (stringSize > 0) {
				byteBuffer.rewind();
				byteBuffer.limit(Math.min(stringSize, byteBuffer.capacity()));
				int readSize = channel.read(byteBuffer);
				if (readSize < 0) {
					break;
				}
				byteBuffer.rewind();
				byteBuffer.get(buffer, bufferOffset, readSize);
				bufferOffset += readSize;
				stringSize -= readSize;
			}

            // The buffer's last slot is never written by the loop and stays zero, so a zero is
            // always found here.
            int zeroPosition = -1;
            for (int i = 0; i < buffer.length; i++) {
                if (buffer[i] == 0) {
                    zeroPosition = i;
                    break;
                }
            }
			// The decoded range runs from 0 to zeroPosition and includes the zero byte itself.
			string = VRStringUtils.convertFromUTF(buffer, 0, zeroPosition + 1);
			
			// Four time bytes must fit after the zero; with a 20-byte payload (buffer length 21)
			// that means zeroPosition below 17.
			if (zeroPosition >= 0 && zeroPosition < buffer.length-4) {
				extraInt = (long)readInt(buffer, zeroPosition + 1, byteBuffer);
				extraInt *= 1000;
				
				if (zeroPosition < buffer.length-8) {
					// "Hi", 0 puts the zero at 2, time at 3 to 6, length 3 at 7 to 10 and "abc" at
					// 11 to 13; the payload is 14 and the buffer 15, and 7+4+3=14 passes the bound
					// check.
					int zeroPositionPlusIntLength = zeroPosition+1+4;
					stringSize = readInt(buffer, zeroPosition+1+4, byteBuffer);
					if (stringSize > 0 && zeroPositionPlusIntLength+4+stringSize < buffer.length) { 
						extraString = VRStringUtils.convertFromUTF(buffer, zeroPositionPlusIntLength+4, stringSize);
					}
				}
			}
		}
		
		return new Object[]{string, extraInt, extraString};
	}

	/**
	 * Sends the array in chunks of at most the buffer's capacity, taking each chunk from offset
	 * length minus remaining: 2500 bytes with capacity 1024 go out as 1024 at 0, 1024 at 1024 and
	 * 452 at 2048. An empty array writes nothing.
	 */
	private static void writeBytes(FileChannel channel, ByteBuffer byteBuffer, byte[] buffer) throws IOException {
		int totalToWrite = buffer.length;
		while (totalToWrite > 0) {
			byteBuffer.rewind();
			byteBuffer.limit(Math.min(totalToWrite, byteBuffer.capacity()));
			byteBuffer.put(buffer, buffer.length - totalToWrite, byteBuffer.limit());
			totalToWrite -= byteBuffer.limit();
			byteBuffer.rewind();
			channel.write(byteBuffer);
		}
	}
}
