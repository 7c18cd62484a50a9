package com.quaviro.sled.microblog.tweet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thumbnails of local pictures for the picture picker. A bitmap is decoded down to about the
 * requested size and kept in a memory cache keyed by path and size; asynchronous loads decode on a
 * small pool and report back on the main thread.
 */
public class MicroblogCommom {

	public interface BitmapLoaderListener {
		void loadSuccess(Bitmap bm, String path);
		void loadFailed();
	}

	private static MicroblogCommom instance;

	private final LruCache<String, Bitmap> cache;
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	private final Handler handler = new Handler(Looper.getMainLooper());

	private MicroblogCommom() {
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight() / 1024;
			}
		};
	}

	public static synchronized MicroblogCommom getInstance() {
		if (instance == null) {
			instance = new MicroblogCommom();
		}
		return instance;
	}

	/**
	 * Decodes on the calling thread. Returns null when the file can't be decoded.
	 */
	public Bitmap getBitmapSync(String path, int size) {
		if (path == null) {
			return null;
		}
		String key = path + "#" + size;
		Bitmap bm = cache.get(key);
		if (bm == null) {
			bm = decode(path, size);
			if (bm != null) {
				cache.put(key, bm);
			}
		}
		return bm;
	}

	public void getBitmapAsync(final String path, final int size, final BitmapLoaderListener listener) {
		Bitmap cached = path == null ? null : cache.get(path + "#" + size);
		if (cached != null) {
			listener.loadSuccess(cached, path);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bm = getBitmapSync(path, size);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (bm != null) {
							listener.loadSuccess(bm, path);
						} else {
							listener.loadFailed();
						}
					}
				});
			}
		});
	}

	private static Bitmap decode(String path, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		if (size > 0) {
			while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
				sample *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
