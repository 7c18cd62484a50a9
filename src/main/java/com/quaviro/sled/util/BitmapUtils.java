/*
 * Reads local pictures with power-of-two sampling, writes bitmaps as JPEG, and shrinks images to a
 * standard or high size before sending. Every read goes through getBitmap(path, maxWidth,
 * maxHeight), which returns null for a missing or undecodable file. The save and compress methods
 * write through compressionBitmapAndSave and recycle the bitmap they decoded. compress hands back
 * the original file whenever it cannot decode or write, so a caller always gets a usable file.
 */
package com.quaviro.sled.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片读取和压缩：按尺寸采样读取本地图片，重新编码为JPEG保存，
 * 发送前按标清/高清压缩。
 */
public class BitmapUtils {
	/** 聊天缩略图的边长，与从文件存储取缩略图的宽度一致 */
	private static final int CHAT_THUMB_SIZE = 300;
	/** 标清：长边不超过1280，质量75 */
	private static final int STANDARD_SIZE = 1280;
	private static final int STANDARD_QUALITY = 75;
	/** 高清：长边不超过1920，质量90 */
	private static final int HIGH_SIZE = 1920;
	private static final int HIGH_QUALITY = 90;
	private static final int DEFAULT_QUALITY = 80;

	/**
	 * 读取图片，宽高按2的幂采样到maxWidth×maxHeight以内；路径为空、文件不存在或不是图片时返回null
	 */
	public static Bitmap getBitmap(String path, int maxWidth, int maxHeight) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The bounds-only pass leaves a non-positive size when the file is not a picture
		// BitmapFactory can read, so that case returns null without a full decode.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		// The sample doubles until both sides fit, so the result is at most the limits. For
		// example, 4000×3000 with limits of 1280×1280 goes 1 → 2 (2000 is still over) → 4, which
		// decodes at about 1000×750.
		while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
			sampleSize *= 2;
		}
		// The same options are reused with the bounds flag cleared, so the second decode produces
		// pixels at the chosen sample size.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 按屏幕大小读取图片
	 */
	public static Bitmap getBitmap(String path, Display display) {
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return getBitmap(path, metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * 聊天气泡里显示的缩略图
	 */
	public static Bitmap getChatThumbnailBitmap(String path) {
		return getBitmap(path, CHAT_THUMB_SIZE, CHAT_THUMB_SIZE);
	}

	/**
	 * 图片浏览里显示的原图，按屏幕大小读取
	 */
	public static Bitmap getChatOrigPicture(String path, Display display) {
		return getBitmap(path, display);
	}

	/**
	 * 以JPEG格式保存位图；位图为空或写入失败时返回false
	 */
	public static boolean compressionBitmapAndSave(Bitmap bitmap, int quality, String savePath) {
		if (bitmap == null) {
			return false;
		}
		File saveFile = new File(savePath);
		File dir = saveFile.getParentFile();
		// If mkdirs fails, the FileOutputStream below throws FileNotFoundException, which the
		// catch turns into false.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(saveFile));
			boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
			// The buffered bytes are flushed before returning, so the file holds the whole JPEG
			// once close runs in finally.
			bos.flush();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * This overload saves at DEFAULT_QUALITY (80).
	 */
	public static boolean compressionBitmapAndSave(Bitmap bitmap, String savePath) {
		return compressionBitmapAndSave(bitmap, DEFAULT_QUALITY, savePath);
	}

	/**
	 * 读取本地图片（按标清尺寸采样）并保存为JPEG；不是本地图片（如网络地址）时返回false
	 */
	public static boolean compressionBitmapAndSave(String srcPath, String savePath) {
		// The picture is decoded within the standard 1280 size but saved at the default quality of
		// 80, not the standard 75. A null bitmap, such as one from a network address, makes the
		// save return false.
		Bitmap bitmap = getBitmap(srcPath, STANDARD_SIZE, STANDARD_SIZE);
		boolean result = compressionBitmapAndSave(bitmap, savePath);
		if (bitmap != null) {
			bitmap.recycle();
		}
		return result;
	}

	/**
	 * 标清压缩，返回压缩后的文件；不是图片或压缩失败时返回原文件
	 */
	public static File compressStandardDefinition(File file) {
		return compress(file, STANDARD_SIZE, STANDARD_QUALITY, ".standard.jpeg");
	}

	/**
	 * 高清压缩，返回压缩后的文件；不是图片或压缩失败时返回原文件
	 */
	public static File compressHighDefinition(File file) {
		return compress(file, HIGH_SIZE, HIGH_QUALITY, ".high.jpeg");
	}

	private static File compress(File file, int maxSize, int quality, String suffix) {
		Bitmap bitmap = getBitmap(file.getAbsolutePath(), maxSize, maxSize);
		if (bitmap == null) {
			return file;
		}
		// The suffix is added to the full name in the same directory, so "a.png" becomes
		// "a.png.standard.jpeg". An earlier file with that name is overwritten.
		File compressed = new File(file.getParentFile(), file.getName() + suffix);
		boolean result = compressionBitmapAndSave(bitmap, quality, compressed.getAbsolutePath());
		bitmap.recycle();
		return result ? compressed : file;
	}
}
