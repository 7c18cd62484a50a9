package com.quaviro.sled.file.storage;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.http.HttpRequest;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Builds the GET of a stored file: FILE_STORAGE_URL + "store/getFile?fileId=…", with maxHeight and
 * maxWidth (pixels) when a thumbnail of at most that size is wanted.
 */
public class GetFileRequestBuilder extends Request.Builder {

	protected String fileId;
	protected int maxHeight;
	protected int maxWidth;

	public GetFileRequestBuilder() {
		get();
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	/**
	 * 0 (or less) for both gives the original file.
	 */
	public void setSize(int maxHeight, int maxWidth) {
		this.maxHeight = maxHeight;
		this.maxWidth = maxWidth;
	}

	@Override
	public Request build() {
		HttpUrl.Builder url = HttpUrl.parse(HttpRequest.packUrl(ATCompileUtil.FILE_STORAGE_URL, "store/getFile"))
				.newBuilder()
				.addQueryParameter("fileId", fileId);
		if (maxHeight > 0 || maxWidth > 0) {
			url.addQueryParameter("maxHeight", String.valueOf(maxHeight));
			url.addQueryParameter("maxWidth", String.valueOf(maxWidth));
		}
		url(url.build());
		return super.build();
	}
}
