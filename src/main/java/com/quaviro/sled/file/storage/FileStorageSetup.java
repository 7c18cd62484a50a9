/*
 * Builds cache keys for the original file and the thumbnails of a file-storage id. It maps those
 * keys through AppInit's file name generator to paths in the image directory.
 */
package com.quaviro.sled.file.storage;

import com.quaviro.sled.AppInit;
import com.quaviro.sled.util.DirectoryUtil;

public class FileStorageSetup {

	public static String generateKey(String fileId){
		return "http://fileStorage?origin=" + fileId;
	}

	public static String generateThumbnailKey(String fileId, int maxHeight, int maxWidth){
		// Example: id 7 at 100 x 200 ends in thumbnail=7(100x200), so each size gets its own key
		// and its own file.
		return "http://fileStorage?thumbnail=" + fileId + "(" + maxHeight + "x" + maxWidth + ")";
	}

	public static String makeFilePath(String fileId) {
		return DirectoryUtil.getImageDirectory() + "/" + AppInit.fileNameGenerator.generate(generateKey(fileId));
	}

	public static String makeThumbnailFilePath(String fileId, int maxHeight, int maxWidth){
		return DirectoryUtil.getImageDirectory() + "/" + AppInit.fileNameGenerator.generate(generateThumbnailKey(fileId, maxHeight, maxWidth));
	}
}
