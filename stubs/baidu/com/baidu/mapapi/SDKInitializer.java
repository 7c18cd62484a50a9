// Stand-in for the Baidu map SDK's SDKInitializer (com.baidu.mapapi), written from the app's calls
// (AppInit). Not served; see README.
package com.baidu.mapapi;

import android.content.Context;

/** Keeps the application context the search stand-ins hand to the platform geocoder. */
public class SDKInitializer {
	private static Context context;

	public static void initialize(Context context) {
		SDKInitializer.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** The context given to initialize, or null before it. */
	public static Context getContext() {
		return context;
	}
}
