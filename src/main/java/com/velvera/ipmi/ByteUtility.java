/*
 * Static helpers that slice byte arrays, render bytes as hex and read little-endian integers from
 * the start of an array.
 */
package com.velvera.ipmi;

/**
 * Byte helpers for the raw records and answers of the BMC.
 */
public class ByteUtility {

	/**
	 * Copies length bytes of src from offset on.
	 */
	public static byte[] getBytes(byte[] src, int offset, int length) {
		// An offset plus length past the end of src makes System.arraycopy throw.
		byte[] result = new byte[length];
		System.arraycopy(src, offset, result, 0, length);
		return result;
	}

	/**
	 * Two upper-case hex digits, so 0x21 gives "21".
	 */
	public static String byteToHex(byte b) {
		// The mask keeps the value in 0..255, so (byte) -1 prints as "FF".
		return String.format("%02X", b & 0xff);
	}

	public static int fourBytesToIntByLSBFirst(byte[] bytes) {
		// Each byte is masked before shifting so that a byte like 0x80 does not sign-extend;
		// {0x78, 0x56, 0x34, 0x12} gives 0x12345678. Only bytes 0 to 3 are read.
		return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
	}

	public static int twoBytesToIntLSB(byte[] bytes) {
		// {0x8C, 0x17} gives 0x178C, which is 6028.
		return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8;
	}

	public static String bytesToHexNoSpace(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (byte b : bytes)
			sb.append(byteToHex(b));
		return sb.toString();
	}
}
