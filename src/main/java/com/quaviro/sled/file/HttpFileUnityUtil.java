/*
 * Handles plain http/https file URIs. openDetail passes the URL straight to
 * RemoteFileOpenFragment. downloadFile runs a Downloader that writes through a .tmp file beside
 * the target and keeps the server ETag in a .etag file. The anonymous Downloader supplies the HTTP
 * client, a request context aimed at this URL, and loading and saving of the ETag.
 */
package com.quaviro.sled.file;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sdk.disk.Downloader;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.fragment.RemoteFileOpenFragment;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.http.RequestContext;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.io.InputStreamUtil;
import com.quaviro.sled.util.ProgressListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

public class HttpFileUnityUtil extends FileUnityUtil{

	protected String url;
	public HttpFileUnityUtil(Context context, String uri) {
		super(context, uri);
		// An http(s) URI is already fetchable, so it is used as the URL unchanged.
		url = uri;
	}

	@Override
	public void openDetail() {
		Intent intent = NormalFragmentActivity.makeIntent(context, RemoteFileOpenFragment.class);
		intent.putExtra("url", url);
		intent.putExtra("fileName", name);
		intent.putExtra("size", size);
		String groupId = extraMap.get("groupId");
		if(!TextUtils.isEmpty(groupId))
			intent.putExtra("groupId", groupId);
		String sizeString = extraMap.get("sizeString");
		if(!TextUtils.isEmpty(sizeString))
			intent.putExtra("sizeString", sizeString);
		context.startActivity(intent);
	}

	@Override
	public void downloadFile(String saveFilePath, ProgressListener progressListener) throws Exception {
		File saveFile = new File(saveFilePath);
		File tmpFile = new File(saveFilePath + ".tmp");
		// For saveFilePath /x/a.pdf, the side files are /x/a.pdf.tmp and /x/a.pdf.etag.
		final File etagFile = new File(saveFilePath + ".etag");
		Downloader downloader = new Downloader(url, saveFile, tmpFile) {

			@Override
			protected HttpRequest createHttpRequest() throws Exception {
				return HttpRequestClient.createHttpClient();
			}

			@Override
			protected RequestContext createRequestContext() {
				RequestContext requestContext = new RequestContext();
				HttpRequestClient.requestContextInitDefault(requestContext);
				requestContext.setUrl(HttpFileUnityUtil.this.url);
				return requestContext;
			}

			@Override
			protected String getEtag() throws Exception {
				// A missing .etag file yields null, meaning there is no stored tag. Otherwise the
				// file's whole content is returned as the tag.
				if(!etagFile.exists())
					return null;
				return InputStreamUtil.readToEnd(new FileInputStream(etagFile));
			}

			@Override
			protected void saveEtag(String etag) throws Exception {
				ByteArrayInputStream inputStream = new ByteArrayInputStream(etag.getBytes());
				InputStreamUtil.saveToFile(inputStream, etagFile.getAbsolutePath());
			}

			@Override
			protected void onSuccess() {
				// The stored ETag is removed once the download succeeds, before the base success
				// handling runs.
				etagFile.delete();
				super.onSuccess();
			}
		};

		downloader.download(progressListener);
	}

	@Override
	public void cancel() {
		
	}

}
