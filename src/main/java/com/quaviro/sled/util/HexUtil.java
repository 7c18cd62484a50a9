package com.quaviro.sled.util;

public class HexUtil {

	protected static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * The bytes as upper-case hex pairs separated by spaces, e.g. {1, -1} gives "01 FF"; null gives
	 * "".
	 */
	public static String bytes2HexString(byte[] bytes) {
		if (bytes == null)
			return "";
		StringBuilder sb = new StringBuilder(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0)
				sb.append(' ');
			sb.append(DIGITS[(bytes[i] >> 4) & 0x0F]).append(DIGITS[bytes[i] & 0x0F]);
		}
		return sb.toString();
	}
}
