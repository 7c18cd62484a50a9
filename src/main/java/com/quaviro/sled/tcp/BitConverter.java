package com.quaviro.sled.tcp;

/**
 * Converts the 4-byte segment lengths of a push frame. Big-endian, like the legacy reader
 * (APNSConnector.bytesToInt): 258 is 00 00 01 02.
 */
public class BitConverter {

	public static byte[] getBytes(int value) {
		return new byte[]{
				(byte) (value >>> 24),
				(byte) (value >>> 16),
				(byte) (value >>> 8),
				(byte) value};
	}

	public static int toInt32(byte[] bytes, int offset) {
		return (bytes[offset] & 0xff) << 24
				| (bytes[offset + 1] & 0xff) << 16
				| (bytes[offset + 2] & 0xff) << 8
				| (bytes[offset + 3] & 0xff);
	}
}
