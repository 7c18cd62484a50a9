/*
 * Splits the query part of a URL into decoded name/value pairs. The text after the first '?' and
 * before any '#' is split on '&', and each pair is split on its first '='.
 */
package com.quaviro.sled.download;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the query of a URL.
 */
public class CRequest {

	/**
	 * The query parameters of the URL by name, decoded (empty when it has no query).
	 */
	public static Map<String, String> URLRequest(String url) {
		Map<String, String> params = new HashMap<String, String>();
		if (url == null) {
			return params;
		}
		int start = url.indexOf('?');
		if (start < 0) {
			return params;
		}
		String query = url.substring(start + 1);
		int hash = query.indexOf('#');
		if (hash >= 0) {
			query = query.substring(0, hash);
		}
		// Duplicate names keep the last value: "?a=1&a=2" gives a=2. Empty pieces, as in
		// "a=1&&b=2", are skipped.
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			// A name without '=' maps to "", so "?flag" gives flag="".
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(decode(name), decode(value));
		}
		return params;
	}

	protected static String decode(String text) {
		try {
			// A malformed percent escape makes the decoder throw; in that case the raw, undecoded
			// text is returned instead.
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		} catch (IllegalArgumentException e) {
			return text;
		}
	}
}
