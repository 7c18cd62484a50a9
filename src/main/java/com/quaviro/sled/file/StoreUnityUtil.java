/*
 * Handles STORE URIs whose suffix is a file-storage id. openDetail turns the id into a
 * file-storage URL for RemoteFileOpenFragment. downloadFile hands the id and target path to
 * FileStorageClient, which reports progress and the outcome to the listener.
 */
package com.quaviro.sled.file;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.fragment.RemoteFileOpenFragment;
import com.quaviro.sled.util.ProgressListener;

public class StoreUnityUtil extends FileUnityUtil{

	protected String fileId;
	
	public StoreUnityUtil(Context context, String uri) {
		super(context, uri);
		fileId = scheme.crop(uri);
	}

	@Override
	public void openDetail() {
		// Failures while building the URL or starting the activity are printed and swallowed, so
		// openDetail returns quietly.
		try {
			String url = FileStorageClient.getInstance().makeGetFileUrl(fileId);
			Intent intent = NormalFragmentActivity.makeIntent(context, RemoteFileOpenFragment.class);
			intent.putExtra("url", url);
			intent.putExtra("fileName", name);
			intent.putExtra("size", size);
			String sizeString = extraMap.get("sizeString");
			if(!TextUtils.isEmpty(sizeString))
				intent.putExtra("sizeString", sizeString);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void downloadFile(String saveFilePath, final ProgressListener progressListener) throws Exception {
		FileStorageClient.getInstance().getFile(fileId, saveFilePath, progressListener);
	}

	@Override
	public void cancel() {
		
	}

}
