package com.quaviro.sled.util;

import java.util.UUID;

/**
 * A new random GUID: valueBeforeMD5 is the random seed text, valueAfterMD5 its MD5 as 32 hex
 * digits, and toString() the same digits as an 8-4-4-4-12 GUID.
 */
public class RandomGUID {

	public String valueBeforeMD5;
	public String valueAfterMD5;

	public RandomGUID() {
		valueBeforeMD5 = UUID.randomUUID().toString() + ":" + System.nanoTime();
		valueAfterMD5 = MD5Util.md5(valueBeforeMD5);
	}

	@Override
	public String toString() {
		String raw = valueAfterMD5.toUpperCase();
		return raw.substring(0, 8) + "-" + raw.substring(8, 12) + "-" + raw.substring(12, 16) + "-"
				+ raw.substring(16, 20) + "-" + raw.substring(20);
	}
}
