package com.quaviro.sled.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a picture no larger than it needs to be for the view that shows it.
 */
public class BitmapLoadUtil {

	/**
	 * Decodes the stream, scaled down by a power of two while the picture stays at least as large
	 * as the view (the screen while the view has no size yet). The stream is read to its end.
	 */
	public static Bitmap decode(InputStream is, View view) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		byte[] data = out.toByteArray();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		DisplayMetrics dm = view.getResources().getDisplayMetrics();
		int width = view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
		int height = view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
