/*
 * Stand-in for Cordova 2.x's log helper (org.apache.cordova.api.LOG), written from the app's calls:
 * it writes to android.util.Log.
 */
package org.apache.cordova.api;

import android.util.Log;

public class LOG {

	public static void d(String tag, String s) {
		Log.d(tag, s);
	}

	public static void i(String tag, String s) {
		Log.i(tag, s);
	}

	public static void v(String tag, String s) {
		Log.v(tag, s);
	}

	/** s is a String.format pattern, e.g. LOG.v(TAG, "Height = %d", 480). */
	public static void v(String tag, String s, Object... args) {
		Log.v(tag, String.format(s, args));
	}
}
