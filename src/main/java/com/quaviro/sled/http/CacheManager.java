package com.quaviro.sled.http;

import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.io.InputStreamUtil;
import com.quaviro.sled.util.MD5Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * The response cache of HttpRequest (LOAD_CACHE_ELSE_NETWORK, LOAD_CACHE_ONLY): one file per
 * request in the app's cache directory (http_cache/), kept until the request's cacheExpire.
 * A request is keyed by its cachePrimaryKey (its URL when none is set) and cacheExtraKey.
 */
public class CacheManager {

	protected static File getCacheDir() {
		File dir = new File(BaseApplication.Instance.getCacheDir(), "http_cache");
		dir.mkdirs();
		return dir;
	}

	protected static String getPrimaryKey(RequestContext requestContext) {
		return requestContext.getCachePrimaryKey() != null ? requestContext.getCachePrimaryKey() : requestContext.getUrl();
	}

	protected static File getCacheFile(RequestContext requestContext) {
		String key = getPrimaryKey(requestContext) + "|" + requestContext.getCacheExtraKey();
		return new File(getCacheDir(), MD5Util.md5(key));
	}

	protected static JSONObject read(File file) {
		try {
			return new JSONObject(InputStreamUtil.readToEnd(new FileInputStream(file)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The cached response of the request, or null when there is none or it has expired.
	 */
	public static synchronized ResponseContext getCache(RequestContext requestContext) {
		File file = getCacheFile(requestContext);
		if (!file.exists()) {
			return null;
		}
		JSONObject entry = read(file);
		if (entry == null || entry.optLong("expire") < System.currentTimeMillis()) {
			file.delete();
			return null;
		}
		try {
			ResponseContext responseContext = new ResponseContext();
			responseContext.setStatusCode(entry.getInt("statusCode"));
			responseContext.setCharset(entry.optString("charset", "UTF-8"));
			JSONObject headers = entry.getJSONObject("headers");
			for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
				String name = it.next();
				responseContext.addHeader(name, headers.getString(name));
			}
			responseContext.setRequestUrl(entry.optString("url"));
			responseContext.setResponseText(entry.getString("responseText"));
			return responseContext;
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return null;
		}
	}

	/**
	 * Keeps the response until the request's cacheExpire (for ever when it has none).
	 */
	public static synchronized void insertCache(RequestContext requestContext, ResponseContext responseContext) {
		try {
			JSONObject entry = new JSONObject();
			entry.put("url", getPrimaryKey(requestContext));
			entry.put("expire", requestContext.getCacheExpire() == null ? Long.MAX_VALUE : requestContext.getCacheExpire().getTime());
			entry.put("statusCode", responseContext.getStatusCode());
			entry.put("charset", responseContext.getCharset());
			entry.put("headers", responseContext.getHeaders());
			entry.put("responseText", responseContext.getResponseText());
			InputStreamUtil.saveToFile(new ByteArrayInputStream(entry.toString().getBytes("UTF-8")),
					getCacheFile(requestContext).getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops every cached response of a URL; a relative URL matches the full URLs that end with it.
	 */
	public static synchronized void deleteCache(String url) {
		File[] files = getCacheDir().listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			JSONObject entry = read(file);
			if (entry == null || entry.optString("url").endsWith(url)) {
				file.delete();
			}
		}
	}
}
