package com.quaviro.link.business;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Clears the app's cache directories and the files of a given directory (the "clear cache" settings).
 */
public class DataCleanManagerUtil {

    /** Deletes everything under /data/data/<package>/cache. */
    public static void cleanInternalCache(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
    }

    /** Deletes everything under the external cache directory, when external storage is mounted. */
    public static void cleanExternalCache(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteFilesByDirectory(context.getExternalCacheDir());
        }
    }

    /** Deletes the files (and sub-directories) inside the directory; the directory itself stays. */
    public static void deleteFilesByDirectory(File directory) {
        if (directory == null || !directory.isDirectory())
            return;
        File[] files = directory.listFiles();
        if (files == null)
            return;
        for (File item : files) {
            if (item.isDirectory())
                deleteFilesByDirectory(item);
            item.delete();
        }
    }
}
