/*
 * Stand-in for the Sina Weibo SDK 3.x LogUtil (com.sina.weibo.sdk.utils), written from the app's calls in WeiboShareImpl: switches the stand-in's log output on.
 */
package com.sina.weibo.sdk.utils;

import android.util.Log;

public class LogUtil {
    private static boolean enabled = false;

    public static void enableLog() {
        enabled = true;
    }

    public static void i(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }
}
