package com.quaviro.sled.http;

import java.util.Locale;

public class HttpUtil {

	/**
	 * The charset parameter of a Content-Type ("text/json; charset=utf-8" gives "utf-8"); null when
	 * it names none.
	 */
	public static String getcharsetFromContenttype(String contentType) {
		if (contentType == null) {
			return null;
		}
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase(Locale.ENGLISH).startsWith("charset=")) {
				String charset = part.substring("charset=".length()).trim();
				if (charset.startsWith("\"") && charset.endsWith("\"") && charset.length() > 1) {
					charset = charset.substring(1, charset.length() - 1);
				}
				return charset.length() == 0 ? null : charset;
			}
		}
		return null;
	}
}
