package com.quaviro.sled.util;

import android.webkit.MimeTypeMap;

/**
 * File names for MIME types.
 */
public class MimeMap {

	/**
	 * A default file name with the type's extension ("application/pdf" gives "file.pdf"); null when
	 * the type is unknown.
	 */
	public static String getSuffixName(String mimeType) {
		if (mimeType == null) {
			return null;
		}
		int semicolon = mimeType.indexOf(';');
		if (semicolon >= 0) {
			mimeType = mimeType.substring(0, semicolon);
		}
		String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.trim().toLowerCase());
		return ext == null ? null : "file." + ext;
	}
}
