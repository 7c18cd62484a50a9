package bingo.touch.link;

import android.content.Context;

import java.io.File;

/**
 * Folders of the light-app container on external storage (the app's own cache there, or the internal
 * cache when no external storage is mounted).
 */
public class ExternalStorage {

	/** The folder dir (may be nested, e.g. "apps/…") below the cache root, created if missing. */
	public static File getSDCacheDir(Context context, String dir) {
		File root = context.getExternalCacheDir();
		if (root == null)
			root = context.getCacheDir();
		File folder = new File(root, dir);
		folder.mkdirs();
		return folder;
	}
}
