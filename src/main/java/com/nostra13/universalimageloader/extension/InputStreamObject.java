package com.nostra13.universalimageloader.extension;

import java.io.InputStream;

/**
 * Downloader extra that supplies the image stream itself: BGImageDownloader reads
 * getInputStream() instead of requesting the URI, which then only serves as the cache key.
 */
public abstract class InputStreamObject {

	public abstract InputStream getInputStream() throws Exception;
}
