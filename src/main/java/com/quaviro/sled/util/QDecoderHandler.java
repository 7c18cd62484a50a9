package com.quaviro.sled.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.service.action.ActionInvokerManager;
import com.quaviro.sled.service.action.BuiltInActionInvoker;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the QR code in a picture and acts on it as the scanner does (BuiltInActionInvoker
 * ScanCode): a web link opens, an action string runs, a login code signs in, other text shows.
 */
public class QDecoderHandler {

	/** Pictures are scaled down to about this many pixels a side before decoding. */
	protected static final int MAX_SIDE = 1600;

	public static void tryHandlerImage(Context context, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		tryHandlerImage(context, BitmapFactory.decodeFile(path, options));
	}

	public static void tryHandlerImage(Context context, Bitmap bitmap) {
		String result = bitmap == null ? null : decode(bitmap);
		if (result == null || result.length() == 0) {
			Toast.makeText(context, "未识别到二维码", Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			String lower = result.toLowerCase();
			if (lower.startsWith("http://") || lower.startsWith("https://")) {
				ModuleApiManager.getDiscoveryApi().invoke(context, "[OpenUrl]\nurl=" + result, null);
			} else if (ActionInvokerManager.isAction(result)) {
				ActionInvokerManager.invoke(context, result, new HashMap<String, String>(), null, null);
			} else if (lower.startsWith(BuiltInActionInvoker.LOGINKEY)) {
				String key = RequestContext.getUrlParams(result).get("key");
				ModuleApiManager.getAuthApi().loginByQcode(context, key);
			} else {
				Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The text of the code in the bitmap, or null if none can be read. */
	protected static String decode(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
			return new MultiFormatReader().decode(binaryBitmap, hints).getText();
		} catch (Exception e) {
			return null;
		}
	}
}
