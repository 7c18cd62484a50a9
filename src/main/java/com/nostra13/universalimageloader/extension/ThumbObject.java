package com.nostra13.universalimageloader.extension;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Downloader extra asking file storage for a scaled-down picture (0 = no bound on that side).
 * BGImageDownloader passes the bounds to the getFile URL; BGImageLoader gives each size of a
 * STORE image its own cache entry.
 */
public class ThumbObject {
	protected int maxHeight;
	protected int maxWidth;

	public ThumbObject(int maxHeight, int maxWidth) {
		this.maxHeight = maxHeight;
		this.maxWidth = maxWidth;
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public static DisplayImageOptions makeDisplayImageOption(int maxHeight, int maxWidth) {
		return ImageLoaderExtraHelper.createDisplayImageOption(new ThumbObject(maxHeight, maxWidth));
	}
}
