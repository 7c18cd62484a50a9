/*
 * String helpers for building and reading URL query strings and for turning relative paths into
 * absolute URLs. combinAsQueryString encodes a JSON object as "&name=value" pairs. The
 * appendQueryStringToUrl overloads attach a query to a String or a StringBuilder.
 * getQueryStringValueByName uses indexOfName to match whole keys only. getRealUrl prefixes
 * relative paths with a base read through SharedPreferencesUtils.
 */
package bingo.touch.newcore.utils;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class URLUtils {
	
	/**
	 * Every pair gets a leading "&", e.g. {"a":1,"b":"x"} gives "&a=1&b=x" in names() order. Names
	 * and values are URL-encoded as UTF-8. An entry whose value cannot be read is skipped.
	 */
	public static String combinAsQueryString(JSONObject params) {
		String returnValue = "";
		JSONArray names = params.names();
		// names() is null for an object without entries
		if (names == null) {
			return returnValue;
		}
		for ( int i = 0; i < names.length() ; i++) {
			try {
				// getString turns non-string values into text, so numbers and booleans are encoded
				// by their string form.
				returnValue += "&"+URLEncoder.encode(names.getString(i), "UTF-8")+"="+URLEncoder.encode(params.getString(names.getString(i)), "UTF-8");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return returnValue;
	}
	
	public static String appendQueryStringToUrl(String url,String queryString) {
		if (url != null ) {
			url = url.trim();
			if (url.lastIndexOf("?") <= 0) {
				url += "?"+queryString;
			} else {
				url += "&"+queryString;
			}
		}
		return url;
	}
	
/**
 * Appends in place and returns the same builder, without trimming. A null builder yields a new
 * empty one, and the query is dropped.
 */
public static StringBuilder appendQueryStringToUrl(StringBuilder url,String queryString) {
		if (url != null ) {
			if (url.lastIndexOf("?") <= 0) {
				url=url.append("?").append(queryString);
			} else {
				url.append("&").append(queryString);
			}
		}else{
			return new StringBuilder();
		}
		return url;
	}
	
	/**
	 * Returns "" rather than null when there is no url, no "?", no matching key, or no "=". For
	 * example, "h?a=1&b=2" with name "b" finds the key at index 4 of "a=1&b=2", takes "b=2", and
	 * returns "2".
	 */
	public static String getQueryStringValueByName(String url,String name) {
		if (url == null) {
			return "";
		}
		int index = url.indexOf("?");
		if (index < 0) {
			return "";
		}
		url = url.substring(index + 1);
		index = indexOfName(url, name);
		if (index < 0) {
			return "";
		}
		String value = url.substring(index);
		int ampersandIndex = value.indexOf("&");
		if (ampersandIndex < 0) {
			if (value.indexOf("=") < 0) {
				return "";
			}
			value = value.substring(value.indexOf("=")+1);
		} else {
			int equalSignIndex = value.indexOf("=");
			if (equalSignIndex < 0 || equalSignIndex > ampersandIndex) {
				// The match is a bare key such as "x" in "x&y=1", so the search repeats on the
				// text after its "&"; "?y=1" holds no "x", so the result is "".
				return getQueryStringValueByName("?" + value.substring(ampersandIndex+1), name);
			}
			// The value is trimmed only when another pair follows it; a last value keeps any
			// surrounding spaces.
			value = value.substring(value.indexOf("=")+1,ampersandIndex).trim();
		}
		
		return value;
	}
	
	/**
	 * Accepts an occurrence only when it begins the query or follows "&", and is followed by the
	 * end, "=" or "&". For "ab=1&b=2" and name "b", index 1 is rejected because "a" precedes it,
	 * and index 5 is returned.
	 */
	private static int indexOfName(String query, String name) {
		for (int index = query.indexOf(name); index >= 0 && index < query.length(); index = query.indexOf(name, index + 1)) {
			int end = index + name.length();
			boolean startOk = index == 0 || query.charAt(index - 1) == '&';
			boolean endOk = end == query.length() || query.charAt(end) == '=' || query.charAt(end) == '&';
			if (startOk && endOk) {
				return index;
			}
		}
		return -1;
	}
	
	public static String getRealUrl(Context context, String url){
		if (!url.startsWith("file:///") && !url.startsWith("https://") && !url.startsWith("http://")) {
			String url_prefix = SharedPreferencesUtils.getHttpUrlPrefix(context, "file:///android_asset/www");
			
			if (url_prefix.startsWith("https://") || url_prefix.startsWith("http://")) {
				try {
					  URL aURL = new URL(url_prefix);
					  url_prefix = aURL.getProtocol()+"://" + aURL.getHost() +(aURL.getPort() == -1 ? "" : ":"+aURL.getPort());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
			}
			if (url.startsWith("/")) {
				url = url_prefix + url;
			}
			else {
				url = url_prefix + "/"+ url;
			}
		}
		return url;
	}
}
