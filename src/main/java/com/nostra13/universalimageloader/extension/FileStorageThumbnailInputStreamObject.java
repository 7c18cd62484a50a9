package com.nostra13.universalimageloader.extension;

import android.widget.ImageView;

import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.file.storage.FileStorageSetup;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

/**
 * Reads a file storage picture, scaled down to the given bounds (0 = none), as an image stream.
 */
public class FileStorageThumbnailInputStreamObject extends InputStreamObject {
	protected String fileId;
	protected int maxHeight;
	protected int maxWidth;

	public FileStorageThumbnailInputStreamObject(String fileId, int maxHeight, int maxWidth) {
		this.fileId = fileId;
		this.maxHeight = maxHeight;
		this.maxWidth = maxWidth;
	}

	@Override
	public InputStream getInputStream() throws Exception {
		Response response = FileStorageClient.getInstance().getFile(fileId, maxHeight, maxWidth);
		if (!response.isSuccessful()) {
			response.close();
			throw new IOException("getFile " + fileId + ": HTTP " + response.code());
		}
		return response.body().byteStream();
	}

	/**
	 * Shows the picture of a file storage id (bare or "store://") at these bounds, cached under its
	 * own key for each size.
	 */
	public static void displayImage(String fileId, int maxHeight, int maxWidth, ImageView imageView) {
		if (ImageDownloader.Scheme.ofUri(fileId) == ImageDownloader.Scheme.STORE) {
			fileId = ImageDownloader.Scheme.STORE.crop(fileId);
		}
		ImageLoader.getInstance().displayImage(FileStorageSetup.generateThumbnailKey(fileId, maxHeight, maxWidth), imageView,
				ImageLoaderExtraHelper.createDisplayImageOption(new FileStorageThumbnailInputStreamObject(fileId, maxHeight, maxWidth)));
	}
}
