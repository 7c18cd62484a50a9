/*
 * Hashes UTF-8 text with MD5 and spells the 16-byte digest as lower-case hex, high nibble first.
 */
package bingo.security.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * The MD5 digest of the UTF-8 text, as 32 lower-case hex digits.
	 */
	public static String encrypt(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			char[] chars = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				// Masking undoes sign extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0xf is
				// 10, so 'a', then 'b'.
				chars[i * 2] = HEX[(digest[i] >> 4) & 0xf];
				chars[i * 2 + 1] = HEX[digest[i] & 0xf];
			}
			return new String(chars);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

}
