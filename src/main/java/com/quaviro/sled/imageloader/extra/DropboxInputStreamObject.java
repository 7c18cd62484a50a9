/*
 * Supplies the image loader with the full-size file stream for a disk copy reference, fetched
 * through the disk module's API when the loader asks for it.
 */
package com.quaviro.sled.imageloader.extra;

import android.content.Context;

import com.quaviro.sled.module.IDiskApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.nostra13.universalimageloader.extension.InputStreamObject;

import java.io.InputStream;

public class DropboxInputStreamObject extends InputStreamObject {

	/**
	 * Cache key prefix for originals; the thumbnail helper checks the disc cache under this prefix
	 * plus the id.
	 */
	public final static String IMAGELOADER_PREFIX = "http://diskCopyRef?original=";

	protected String hash;
	protected Context context;

	public DropboxInputStreamObject(Context context, String hash) {		
		this.context = context;
		this.hash = hash;
	}

	@Override
	public InputStream getInputStream() throws Exception {
		IDiskApi diskApi = ModuleApiManager.getDiskApi();
		return diskApi.getApi(context).getStreamByCopyRef(hash);
	}
}
