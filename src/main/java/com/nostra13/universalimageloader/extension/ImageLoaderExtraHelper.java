package com.nostra13.universalimageloader.extension;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ImageLoaderExtraHelper {

	/**
	 * Options cached in memory and on disk that hand extra (may be null) to the downloader.
	 */
	public static DisplayImageOptions createDisplayImageOption(Object extra) {
		return new DisplayImageOptions.Builder()
				.extraForDownloader(extra)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}
}
