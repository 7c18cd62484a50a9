/*
 * Static helpers that read this app's own package information through PackageManager.
 */
package com.quaviro.sdk.share.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * 读取应用信息：清单里的meta-data（各渠道的appKey）和应用名称。
 */
public class ActivityUtil {
    private static final String TAG = "ActivityUtil";

    /**
     * 读取application下的meta-data，没有时返回null。纯数字的值（如QQ的appId）也按字符串返回。
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Testing get(key) for null first keeps a missing key from turning into the
            // four-letter text "null".
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only logged; the method then falls through to return null.
            Log.i(TAG, "#getMetaData " + e.getMessage());
        }
        return null;
    }

    public static String getApplicationName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // getApplicationLabel yields a CharSequence, possibly styled; String.valueOf flattens it
        // to plain text.
        return String.valueOf(packageManager.getApplicationLabel(context.getApplicationInfo()));
    }
}
