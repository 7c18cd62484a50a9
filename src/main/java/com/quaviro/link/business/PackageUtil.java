package com.quaviro.link.business;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Looks up installed native apps by package name (a native app's appCode is its package name).
 */
public class PackageUtil {

    /**
     * The installed package's info, or null when the package isn't installed.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName))
            return null;
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isExistsApp(Context context, String packageName) {
        return getPackageInfo(context, packageName) != null;
    }
}
