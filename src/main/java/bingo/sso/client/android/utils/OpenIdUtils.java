/*
 * Parses SSO reply bodies into flat string maps. parseResult reads one colon-separated key/value
 * pair per line. parseResponse treats each line as a JSON-like object: it splits the line at
 * top-level commas with splitTopLevel and strips one layer of quotes. Both read UTF-8 and turn an
 * IOException into a SingleSignOnException.
 */
package bingo.sso.client.android.utils;

import android.util.Log;

import bingo.sso.client.android.SingleSignOnException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenIdUtils {
	public static Map parseResult(InputStream response) {
		try {
			BufferedReader r;
			Map retMap = new HashMap();
			InputStreamReader inputStreamReader = new InputStreamReader(response,"UTF-8");
			r = new BufferedReader(inputStreamReader);
			String line;
			while ((line = r.readLine()) != null) {

				if ((line = line.trim()) != null) {
					
					// Splits at the first colon only, so mode:ok gives key mode and value ok, and
					// a value may contain more colons. Lines without a colon are skipped, and a
					// repeated key overwrites the earlier one.
					int pos = line.indexOf(':');
					if (pos != -1) {
						String key = line.substring(0, pos);
						String value = line.substring(pos + 1);
						Log.d("ssoauth", "key: "+key);
						retMap.put(key, value);
					}
				}
			}
			return retMap;
		} catch (IOException e) {
			throw new SingleSignOnException(e);
		}
	}
	
	public static Map parseResponse(InputStream response) {
		try {
			BufferedReader r;
			Map retMap = new HashMap();
			InputStreamReader inputStreamReader = new InputStreamReader(response,"UTF-8");
			r = new BufferedReader(inputStreamReader);
			String line;
			while ((line = r.readLine()) != null) {

				if ((line = line.trim()) != null) {
					String[] result = splitTopLevel(line);
					
					for(String str : result){
						int pos = str.indexOf(':');
						if(str.contains(":") && pos != -1) {
							// Removing { from the key handles a key that still carries an opening
							// brace; nested objects and arrays stay as raw text in the value.
							String key = str.substring(0, pos).replace("{", "");
							String value = str.substring(pos + 1);
							
							if ((key.startsWith("\"") && key.endsWith("\""))) {
								key = key.substring(1, key.length() -1);
						    }
							if ((value.startsWith("\"") && value.endsWith("\""))) {
							    value = value.substring(1, value.length() -1);
							}
							retMap.put(key, value);
						}
					}
					
				}
			}
			return retMap;
		} catch (IOException e) {
			throw new SingleSignOnException(e);
		}
	}

	/**
	 * Tracks quotes and bracket depth so that commas inside strings or nested values do not split.
	 * For {"a":"1","b":{"c":2}}, the leading brace is dropped and the final unmatched } is skipped
	 * at depth 0, giving "a":"1" and "b":{"c":2}. Quotes and escape pairs stay in the output.
	 */
	private static String[] splitTopLevel(String line) {
		if (line.startsWith("{")) {
			line = line.substring(1);
		}
		List<String> parts = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean inString = false;
		int depth = 0;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (inString) {
				if (c == '\\' && i + 1 < line.length()) {
					sb.append(c);
					c = line.charAt(++i);
				} else if (c == '"') {
					inString = false;
				}
			} else if (c == '"') {
				inString = true;
			} else if (c == '{' || c == '[') {
				depth++;
			} else if (c == '}' || c == ']') {
				if (depth == 0) {
					continue;
				}
				depth--;
			} else if (c == ',' && depth == 0) {
				parts.add(sb.toString());
				sb.setLength(0);
				continue;
			}
			sb.append(c);
		}
		parts.add(sb.toString());
		return parts.toArray(new String[parts.size()]);
	}
}
