package com.quaviro.sled.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.quaviro.sled.io.InputStreamUtil;

import java.io.File;

/**
 * Turns a picked Uri (file:// or content://) into a local file path.
 */
public class UriUtil {

	/**
	 * A file Uri gives its path; a content Uri gives the file its provider names (its _data column)
	 * when that file can be read, else a copy of its content in the temp directory under its
	 * display name. Null when the content cannot be read.
	 */
	public static String getPath(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return uri.getPath();
		ContentResolver resolver = context.getContentResolver();
		String name = null;
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (dataIndex >= 0) {
					String data = cursor.getString(dataIndex);
					if (data != null && new File(data).canRead())
						return data;
				}
				int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (nameIndex >= 0 && cursor.getString(nameIndex) != null)
					name = new File(cursor.getString(nameIndex)).getName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		if (name == null || name.length() == 0 || name.equals(".") || name.equals(".."))
			name = uri.getLastPathSegment() != null ? new File(uri.getLastPathSegment()).getName() : "file";
		File file = new File(DirectoryUtil.getTempDirectory(), name);
		try {
			InputStreamUtil.saveToFile(resolver.openInputStream(uri), file.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return file.getAbsolutePath();
	}
}
