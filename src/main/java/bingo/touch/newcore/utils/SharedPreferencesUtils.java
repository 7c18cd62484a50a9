package bingo.touch.newcore.utils;

import android.content.Context;

/**
 * Settings of the light-app container kept in the shared preferences file "bt_settings".
 */
public class SharedPreferencesUtils {
	private static final String FILE = "bt_settings";

	/** The prefix put before relative page URLs (key "httpUrlPrefix"), or defaultValue. */
	public static String getHttpUrlPrefix(Context context, String defaultValue) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("httpUrlPrefix", defaultValue);
	}
}
