package com.quaviro.sled.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;

import com.quaviro.sled.io.InputStreamUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a picture no larger than it needs to be for the view that shows it.
 */
public class BitmapLoadUtil {

	/**
	 * Decodes the stream, scaled down by a power of two while the picture stays at least as large
	 * as the view (the screen while the view has no size yet). The stream is read to its end and
	 * closed.
	 */
	public static Bitmap decode(InputStream is, View view) throws IOException {
		byte[] data = InputStreamUtil.readBytes(is);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		DisplayMetrics dm = view.getResources().getDisplayMetrics();
		int width = view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
		int height = view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
		int sampleSize = GraphicsHelper.calculateInSampleSize(options, width, height);
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
