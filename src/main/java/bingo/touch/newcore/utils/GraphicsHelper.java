package bingo.touch.newcore.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Image helpers of the light-app container; screenshots and drawable conversion are those of
 * com.quaviro.sled.util.GraphicsHelper.
 */
public class GraphicsHelper {

	public static Bitmap takeScreenShot(Activity activity) {
		return com.quaviro.sled.util.GraphicsHelper.takeScreenShot(activity);
	}

	/** The drawable as PNG bytes. */
	public static byte[] drawable2Bytes(Drawable drawable) {
		Bitmap bitmap = com.quaviro.sled.util.GraphicsHelper.drawableToBitmap(drawable);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * The largest power of two by which the image (options' outWidth/outHeight, read with
	 * inJustDecodeBounds) can be scaled down and still cover reqWidth × reqHeight.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight)
			inSampleSize *= 2;
		return inSampleSize;
	}

	/** Writes the bitmap to path: PNG for a ".png" path, JPEG otherwise; folders are created. */
	public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			boolean png = path.toLowerCase().endsWith(".png");
			bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, png ? 100 : 90, out);
		} finally {
			out.close();
		}
	}
}
