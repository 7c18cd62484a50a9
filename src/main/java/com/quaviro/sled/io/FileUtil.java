package com.quaviro.sled.io;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.quaviro.sled.common.R;
import com.quaviro.sled.util.PathUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * File names, sizes, types and copies.
 */
public class FileUtil {

	protected static final String[] VIDEO_EXTS = {"mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "rm", "mpg", "mpeg", "m4v"};
	protected static final String[] IMAGE_EXTS = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
	protected static final String[] AUDIO_EXTS = {"mp3", "amr", "wav", "aac", "m4a", "ogg", "wma", "flac"};
	protected static final String[] ZIP_EXTS = {"zip", "rar", "7z", "tar", "gz"};

	/**
	 * A size in bytes as text: 512B, 1.5KB, 2.25MB, 1GB.
	 */
	public static String getFileSize(long size) {
		if (size >= 1024L * 1024 * 1024) {
			return new DecimalFormat("#.##").format(size / (1024.0 * 1024 * 1024)) + "GB";
		}
		return getFileSize(size, "MB", "KB", "B");
	}

	/**
	 * A size with the given unit names for megabytes, kilobytes and bytes: (1536, "M", "K", "B")
	 * gives "1.5K".
	 */
	public static String getFileSize(long size, String mUnit, String kUnit, String bUnit) {
		DecimalFormat df = new DecimalFormat("#.##");
		if (size < 1024) {
			return size + bUnit;
		} else if (size < 1024L * 1024) {
			return df.format(size / 1024.0) + kUnit;
		}
		return df.format(size / (1024.0 * 1024)) + mUnit;
	}

	/**
	 * The last part of a path or URL (after the last / or backslash).
	 */
	public static String getFileName(String path) {
		return path == null ? null : PathUtil.getFileName(path);
	}

	public static String fileName(String path) {
		return getFileName(path);
	}

	/**
	 * The extension of a file name or path, without the dot and as written; "" when it has none.
	 */
	public static String getFileExtentions(String name) {
		String fileName = getFileName(name);
		if (fileName == null) {
			return "";
		}
		int i = fileName.lastIndexOf('.');
		return i < 0 ? "" : fileName.substring(i + 1);
	}

	/**
	 * The extension in lower case.
	 */
	public static String getFileExtentionsWithoutCase(String name) {
		return getFileExtentions(name).toLowerCase(Locale.ENGLISH);
	}

	/**
	 * The name without its extension ("a.b.txt" gives "a.b").
	 */
	public static String getNameWithoutExt(String name) {
		int slash = name.lastIndexOf('/');
		int dot = name.lastIndexOf('.');
		return dot > slash ? name.substring(0, dot) : name;
	}

	/**
	 * Puts text at the end of the file name, before the extension: ("/a/b.jpg", ".compress") gives
	 * "/a/b.compress.jpg".
	 */
	public static String insertFileNameEnd(String path, String text) {
		String base = getNameWithoutExt(path);
		String ext = getFileExtentions(path);
		return base + text + (ext.length() > 0 ? "." + ext : "");
	}

	public static boolean checkEndsWithInStringArray(String name, String[] endings) {
		if (name == null || endings == null) {
			return false;
		}
		String lower = name.toLowerCase(Locale.ENGLISH);
		for (String ending : endings) {
			if (lower.endsWith(ending.toLowerCase(Locale.ENGLISH))) {
				return true;
			}
		}
		return false;
	}

	protected static boolean hasExt(String name, String[] exts) {
		String ext = getFileExtentionsWithoutCase(name);
		for (String e : exts) {
			if (e.equals(ext)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isVideo(String name) {
		return name != null && hasExt(name, VIDEO_EXTS);
	}

	public static boolean isExists(String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * The MIME type of an extension ("pdf" gives "application/pdf"); "*&#47;*" when unknown.
	 */
	public static String FileType(String ext) {
		String mime = ext == null ? null
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ENGLISH));
		return mime == null ? "*/*" : mime;
	}

	/**
	 * Opens the file in an app that can show its type.
	 */
	public static void openFile(Context context, String path) {
		File file = new File(path);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), FileType(getFileExtentions(file.getName())));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "没有可以打开该文件的应用", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The type icon of a file name: drawable file_icon_&lt;type&gt; (doc, xls, ppt, pdf, txt, img,
	 * video, audio, zip, other; folder for the name ".dir").
	 */
	public static int getFileIconByName(String name) {
		return getFileIconByName(name, "file_icon_");
	}

	/**
	 * The type icon of a file name from the drawable set with that prefix (prefix + type, as in
	 * getFileIconByName(String)).
	 */
	public static int getFileIconByName(String name, String prefix) {
		return getDrawable(prefix + getFileTypeKey(name), R.drawable.file_icon_other);
	}

	/**
	 * As getFileIconByName(name, prefix), but a name without extension (a folder) gets
	 * noExtensionRes.
	 */
	public static int getFileIconByName(String name, String prefix, int noExtensionRes) {
		if (name == null || getFileExtentions(name).length() == 0) {
			return noExtensionRes;
		}
		return getFileIconByName(name, prefix);
	}

	protected static String getFileTypeKey(String name) {
		if (name == null) return "other";
		String ext = getFileExtentionsWithoutCase(name);
		if (ext.equals("dir")) return "folder";
		if (ext.equals("doc") || ext.equals("docx") || ext.equals("wps")) return "doc";
		if (ext.equals("xls") || ext.equals("xlsx") || ext.equals("csv")) return "xls";
		if (ext.equals("ppt") || ext.equals("pptx")) return "ppt";
		if (ext.equals("pdf")) return "pdf";
		if (ext.equals("txt") || ext.equals("log")) return "txt";
		if (hasExt(name, IMAGE_EXTS)) return "img";
		if (hasExt(name, VIDEO_EXTS)) return "video";
		if (hasExt(name, AUDIO_EXTS)) return "audio";
		if (hasExt(name, ZIP_EXTS)) return "zip";
		return "other";
	}

	protected static int getDrawable(String drawableName, int defaultRes) {
		try {
			return R.drawable.class.getField(drawableName).getInt(null);
		} catch (Exception e) {
			return defaultRes;
		}
	}

	/**
	 * The icon for detail pages; the same type icons as getFileIconByName.
	 */
	public static int getFileLargeIconByName(String name) {
		return getFileIconByName(name);
	}

	/**
	 * Makes the parent directory of the file if it is missing.
	 */
	public static void checkParentFile(File file) {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}

	/**
	 * Closes c unless it is null; a failure to close is only printed.
	 */
	public static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static byte[] File2byte(String path) {
		try {
			return InputStreamUtil.readBytes(new FileInputStream(path));
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies a file; true when it was copied.
	 */
	public static boolean copyFile(Context context, String srcPath, String destPath) {
		try {
			InputStreamUtil.saveToFile(new FileInputStream(srcPath), destPath);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Copies a file; 0 when it was copied, -1 when not.
	 */
	public static int CopySdcardFile(Context context, String fromPath, String toPath) {
		return copyFile(context, fromPath, toPath) ? 0 : -1;
	}

	/**
	 * Copies a file into a directory under its own name; 0 when it was copied, -1 when not.
	 */
	public static int copy(Context context, String srcPath, String destDir) {
		return CopySdcardFile(context, srcPath, new File(destDir, new File(srcPath).getName()).getPath());
	}

	/**
	 * Deletes a file, or a directory with all it holds; true when nothing is left.
	 */
	public static boolean deleteFile(Context context, File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(context, child);
				}
			}
		}
		return file.delete() || !file.exists();
	}

	public static boolean deleteFile(Context context, String path) {
		return deleteFile(context, new File(path));
	}
}
