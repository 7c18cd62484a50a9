/*
 * Singleton image loader that gives store-scheme URIs a size-specific cache key. displayImage
 * appends a suffix built from a ThumbObject's height and width, so the same file shown at
 * different sizes is cached separately. BGImageDownloader calls cropNoMeanUri to strip that suffix
 * again before fetching.
 */
package com.nostra13.universalimageloader.extension;

import com.quaviro.sled.AppInit;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

/**
 * 扩展了新的图片加载类,用于区别同一个图片不能显示不同大小
 */
public class BGImageLoader extends ImageLoader {
	
	/**
	 * Separator between the real URI and the cache tag; it must not occur in real URIs, since
	 * cropNoMeanUri keeps only the text before its first occurrence.
	 */
	public static final String NOMEAN_KEY = "▲▼●◆";
	
	private static volatile ImageLoader instance;
	
	/** Returns singleton class instance */
	public static ImageLoader getInstance() {
		// Double-checked locking: the loader is initialised with AppInit's configuration before it
		// is published to the volatile field, so other threads never see an uninitialised
		// instance.
		if (instance == null) {
			synchronized (ImageLoader.class) {
				if (instance == null) {
					ImageLoader loader = new BGImageLoader();
					loader.init(AppInit.imageLoaderConfiguration);
					instance = loader;
				}
			}

		}
		return instance;
	}
	
	protected BGImageLoader() {
	}

	/**
	 * 替换 存store的图片到 复写key,指定缓存大小
	 */
	@Override
	public void displayImage(String uri, ImageAware imageAware,
			DisplayImageOptions options, ImageLoadingListener listener,
			ImageLoadingProgressListener progressListener) {
		ImageDownloader.Scheme scheme = ImageDownloader.Scheme.ofUri(uri);
		// Only store URIs whose options carry a ThumbObject extra are rewritten; other URIs and
		// null options pass through unchanged.
		if (scheme == ImageDownloader.Scheme.STORE && options != null ) {
			//直接唯一化uri. 复写key
			String newUri = null;
			if((options.getExtraForDownloader() instanceof ThumbObject))
			{
				ThumbObject to = (ThumbObject) options.getExtraForDownloader();
				// For a max height of 200 and a max width of 100, the URI becomes uri + NOMEAN_KEY
				// + 200x100, with height first.
				newUri = wrapNoMeanUri(uri,to.getMaxHeight()+"x"+to.getMaxWidth());
				uri = newUri;
			}
		}
		super.displayImage(uri, imageAware, options, listener, progressListener);
	}
	
	/**
	 * 用于区分类型 缓存块
	 * @param uri
	 * @param nomean
	 * @return
	 */
	public static String wrapNoMeanUri(String uri, String nomean)
	{
		return uri + NOMEAN_KEY + nomean;
	}
	
	/**
	 * 去掉唯缓存片尾纬一化uri
	 * @param uri
	 * @return
	 */
	public static String cropNoMeanUri(String uri)
	{
		// Returns the text before the first separator; a URI without one comes back whole.
		return uri.split(NOMEAN_KEY)[0];
	}
}
