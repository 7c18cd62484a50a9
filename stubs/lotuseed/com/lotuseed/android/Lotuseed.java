// Stand-in for the Lotuseed analytics SDK (com.lotuseed.android), written from the app's calls
// (BGApplication, NormalFragmentActivity). An analytics service is not rebuilt: nothing is sent;
// in debug mode the calls are logged. See README.
package com.lotuseed.android;

import android.content.Context;
import android.util.Log;

public class Lotuseed {

    private static final String TAG = "Lotuseed";
    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        if (debugMode) {
            Log.d(TAG, "init " + context.getPackageName());
        }
    }

    public static void onPageViewBegin(String pageName) {
        if (debugMode) {
            Log.d(TAG, "page view " + pageName);
        }
    }
}
