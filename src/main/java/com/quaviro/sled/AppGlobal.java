/*
 * Holds process-wide app metadata and shared date and number formats in static fields. initGlobal
 * fills the package fields from the package manager and ensures a GLOBAL folder exists on external
 * storage; until it runs, those fields stay null or 0.
 */
package com.quaviro.sled;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.quaviro.sled.atcompile.ATCompileUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppGlobal {
    public static String packageName;
    public static String versionName;
    public static int versionCode;
    public static String dataDir;
    public static String sdcardDir;

    public static Boolean isDebug = false;

    /**
     * 时间格式yyyy-MM-dd HH:mm:ss
     */
    public static SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    public static SimpleDateFormat sdfGMT = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
    /**
     * Pads to at least two digits, e.g. 5 becomes 05.
     */
    public static DecimalFormat df_time = new DecimalFormat("00");

    public static void initGlobal(Application app) {
        // Any failure is printed and swallowed; fields assigned before it keep their values and
        // later ones stay unset.
        try {
            PackageInfo pinfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            packageName = pinfo.packageName;
            versionName = pinfo.versionName;
            versionCode = pinfo.versionCode;
            // Trailing slashes on both directory strings let callers append file names directly.
            dataDir = app.getApplicationInfo().dataDir + "/";
            sdcardDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ATCompileUtil.ATGlobal.FILE_ROOT_DIRECTORY + "/GLOBAL/";
            File sdcardDirFile = new File(sdcardDir);
            if (!sdcardDirFile.exists()) {
                // mkdirs creates any missing parent levels as well as GLOBAL.
                sdcardDirFile.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
