/*
 * Streams a 0x400 JPEG thumbnail for a disk copy reference and decides whether to show the
 * thumbnail or the original. displayImage looks up the original's prefixed key in the unlimited
 * disc cache. If the original is cached, it is loaded at once. Otherwise a grey background is set,
 * the thumbnail is requested, and the original is loaded if that thumbnail load fails.
 */
package com.quaviro.sled.imageloader.extra;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.module.IDiskApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.EmptyImageLoadingListener;
import com.dropbox.client2.DropboxAPI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.extension.ImageLoaderExtraHelper;
import com.nostra13.universalimageloader.extension.InputStreamObject;

import java.io.File;
import java.io.InputStream;

public class DropboxThumbnailInputStreamObject extends InputStreamObject {

	/**
	 * A separate prefix gives the thumbnail and the original different loader keys for the same
	 * hash.
	 */
	public final static String IMAGELOADER_PREFIX = "http://diskCopyRef?thumb=";

	protected String hash;
	protected Context context;

	public DropboxThumbnailInputStreamObject(Context context, String hash) {		
		this.context = context;
		this.hash = hash;
	}

	@Override
	public InputStream getInputStream() throws Exception {
		IDiskApi diskApi = ModuleApiManager.getDiskApi();
		return diskApi.getApi(context).getThumbnailStream(hash, DropboxAPI.ThumbSize.ICON_0x400, DropboxAPI.ThumbFormat.JPEG);
	}
	

	public static void displayImage(Context context, DiskFileModel fileModel,
			ImageView imageView) {
		displayImage(context, fileModel.getHash(), imageView);
	}

	public static void displayImage(final Context context, final String diskId,
			final ImageView imageView) {
		// The key must be the same prefix plus id that is passed to displayImage below, so that
		// the lookup hits the entry a previous original load left behind.
		File imageRawFile = DirectoryUtil.UNLIMITED_DISC_CACHE.get(DropboxInputStreamObject.IMAGELOADER_PREFIX+diskId);
		if(imageRawFile.exists())
			ImageLoader.getInstance().displayImage(DropboxInputStreamObject.IMAGELOADER_PREFIX+diskId,  imageView, ImageLoaderExtraHelper.createDisplayImageOption(new DropboxInputStreamObject(context, diskId)));
		else{
			// The grey background acts as a placeholder behind the thumbnail, and nothing here
			// clears it.
			imageView.setBackgroundColor(0xffd9d9d9);
			ImageLoader.getInstance().displayImage(DropboxThumbnailInputStreamObject.IMAGELOADER_PREFIX+diskId,  imageView, ImageLoaderExtraHelper.createDisplayImageOption(new DropboxThumbnailInputStreamObject(context, diskId)), new EmptyImageLoadingListener(){

				// Holds the URI whose loading this listener last saw start; each call creates a
				// new listener, so nothing is shared between views.
				String lastImageUri;
				
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					lastImageUri = imageUri;
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					// The original is loaded only for a failure on the URI this listener saw
					// start; failures for any other URI are ignored.
					if(imageUri.equals(lastImageUri))
						ImageLoader.getInstance().displayImage(DropboxInputStreamObject.IMAGELOADER_PREFIX+diskId,  imageView, ImageLoaderExtraHelper.createDisplayImageOption(new DropboxInputStreamObject(context, diskId)));
				}

			});
		}
	}
}
