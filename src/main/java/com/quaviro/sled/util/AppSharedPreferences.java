package com.quaviro.sled.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.CMBaseApplication;

/**
 * Tells a first start after install or upgrade apart, and counts the starts of this version
 * (prefs file "app_shared"). isNewApp and isNewVersion are worked out when the class loads, against
 * the version the previous start recorded; the guide clears them once it has been shown.
 */
public class AppSharedPreferences {

	protected static final String PREFS_NAME = "app_shared";
	protected static final String KEY_VERSION = "versionCode";
	protected static final String KEY_VER_COUNT = "verCount_";

	/** no earlier start of the app on this device */
	public static boolean isNewApp;
	/** the earlier starts were of another version */
	public static boolean isNewVersion;

	static {
		SharedPreferences sp = getPreferences();
		int current = AppGlobal.versionCode;
		if (!sp.contains(KEY_VERSION)) {
			isNewApp = true;
		} else {
			isNewVersion = sp.getInt(KEY_VERSION, current) != current;
		}
		sp.edit().putInt(KEY_VERSION, current).commit();
	}

	protected static SharedPreferences getPreferences() {
		return CMBaseApplication.Instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * How many starts of the current version have been counted so far.
	 */
	public static int getCurVerCount() {
		return getPreferences().getInt(KEY_VER_COUNT + AppGlobal.versionCode, 0);
	}

	/**
	 * Counts one more start of the current version.
	 */
	public static void addCurVerCount() {
		SharedPreferences sp = getPreferences();
		sp.edit().putInt(KEY_VER_COUNT + AppGlobal.versionCode, getCurVerCount() + 1).commit();
	}
}
