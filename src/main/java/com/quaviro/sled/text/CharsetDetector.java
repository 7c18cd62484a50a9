package com.quaviro.sled.text;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Guesses the character set of text bytes: a byte-order mark decides; otherwise UTF-8 if the bytes
 * decode as UTF-8, else the language's legacy set (GBK for simplified Chinese). getCharset tells
 * the last guess.
 */
public class CharsetDetector {

	protected String charset = "UTF-8";

	public String detect(byte[] data, int length, String fallback) {
		if (length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf)
			charset = "UTF-8";
		else if (length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe)
			charset = "UTF-16LE";
		else if (length >= 2 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff)
			charset = "UTF-16BE";
		else if (isUtf8(data, length))
			charset = "UTF-8";
		else
			charset = fallback;
		return charset;
	}

	protected boolean isUtf8(byte[] data, int length) {
		try {
			Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data, 0, length));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

	public String getCharset() {
		return charset;
	}
}
