/*
 * A string cache kept on disk: each value is one UTF-8 file in the cache directory, named after
 * the key's hashCode. Keys whose hashCode is equal share one file. Each directory has one shared
 * instance, and its synchronized methods order reads and writes within the process.
 */
package com.quaviro.sled.util;

import android.content.Context;

import com.quaviro.sled.io.InputStreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A small persistent key/value cache of strings: one file per key in the app's cache directory
 * (ACache/).
 */
public class ACache {

	/**
	 * Keyed by absolute path, so any two get calls for the same directory return the same
	 * instance.
	 */
	private static final Map<String, ACache> instances = new HashMap<String, ACache>();

	protected final File cacheDir;

	protected ACache(File cacheDir) {
		this.cacheDir = cacheDir;
		cacheDir.mkdirs();
	}

	public static ACache get(Context context) {
		return get(new File(context.getCacheDir(), "ACache"));
	}

	public static synchronized ACache get(File cacheDir) {
		ACache cache = instances.get(cacheDir.getAbsolutePath());
		if (cache == null) {
			cache = new ACache(cacheDir);
			instances.put(cacheDir.getAbsolutePath(), cache);
		}
		return cache;
	}

	protected File file(String key) {
		// The file name is the decimal hashCode: the key "a" (hashCode 97) is stored in the file
		// "97".
		return new File(cacheDir, String.valueOf(key.hashCode()));
	}

	public synchronized void put(String key, String value) {
		// A null value deletes the key, so getAsString then returns null.
		if (value == null) {
			remove(key);
			return;
		}
		// Creates the directory again in case it was removed after the cache was set up.
		cacheDir.mkdirs();
		FileOutputStream out = null;
		try {
			// FileOutputStream replaces any earlier value for the key.
			out = new FileOutputStream(file(key));
			out.write(value.getBytes("UTF-8"));
		} catch (IOException e) {
			// A failed write is only logged, so the caller gets no sign that put failed.
			e.printStackTrace();
		} finally {
			if (out != null) {
				try { out.close(); } catch (IOException e) { }
			}
		}
	}

	/**
	 * The stored text, or null when the key holds nothing.
	 */
	public synchronized String getAsString(String key) {
		File f = file(key);
		if (!f.exists()) {
			return null;
		}
		try {
			return InputStreamUtil.readToEnd(new FileInputStream(f));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public synchronized boolean remove(String key) {
		// Returns false when the key had no file.
		return file(key).delete();
	}
}
