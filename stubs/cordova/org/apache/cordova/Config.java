/*
 * Stand-in for Cordova 2.x's settings reader (org.apache.cordova.Config), written from the app's calls.
 * init reads the app's plugin settings, res/xml/config.xml:
 *   <access origin="…"/>          URLs the web views may load ("*" = all, '*' is a wildcard)
 *   <content src="…"/>            start page (relative = under file:///android_asset/www/)
 *   <plugin name="…" value="…"/>  service name the page calls → plugin class (read by PluginManager)
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.cordova.api.LOG;
import org.xmlpull.v1.XmlPullParser;

public class Config {
	private static final String TAG = "Config";
	private static final String ASSET_ROOT = "file:///android_asset/www/";

	private static String startUrl;
	private static List<Pattern> whiteList = new ArrayList<Pattern>();
	private static Map<String, String> plugins = new HashMap<String, String>();

	public static synchronized void init(Activity action) {
		int id = action.getResources().getIdentifier("config", "xml", action.getPackageName());
		if (id == 0) {
			LOG.i(TAG, "res/xml/config.xml is missing");
			return;
		}
		String src = null;
		List<Pattern> origins = new ArrayList<Pattern>();
		Map<String, String> services = new HashMap<String, String>();
		XmlResourceParser xml = action.getResources().getXml(id);
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event != XmlPullParser.START_TAG)
					continue;
				String name = xml.getName();
				if ("access".equals(name)) {
					String origin = xml.getAttributeValue(null, "origin");
					if (origin != null)
						origins.add(Pattern.compile("^" + Pattern.quote(origin).replace("*", "\\E.*\\Q") + ".*"));
				} else if ("content".equals(name)) {
					src = xml.getAttributeValue(null, "src");
				} else if ("plugin".equals(name)) {
					services.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			xml.close();
		}
		startUrl = src;
		whiteList = origins;
		plugins = services;
	}

	public static boolean isUrlWhiteListed(String url) {
		for (Pattern origin : whiteList) {
			if (origin.matcher(url).matches())
				return true;
		}
		return false;
	}

	public static String getStartUrl() {
		if (startUrl == null)
			return ASSET_ROOT + "index.html";
		return startUrl.contains("://") ? startUrl : ASSET_ROOT + startUrl;
	}

	/** The plugin class registered for a service name, or null. */
	static String getPluginClass(String service) {
		return plugins.get(service);
	}
}
