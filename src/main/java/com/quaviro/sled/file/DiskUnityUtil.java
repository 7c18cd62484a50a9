/*
 * Handles DISK-scheme file URIs. The constructor strips the scheme prefix to get diskId.
 * openDetail turns that id into a file-storage URL and opens RemoteFileOpenFragment. downloadFile
 * fetches through the disk module API and then reports the outcome by checking the target file.
 */
package com.quaviro.sled.file;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.file.storage.FileStorageClient;
import com.quaviro.sled.fragment.RemoteFileOpenFragment;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.ProgressListener;

import java.io.File;

public class DiskUnityUtil extends FileUnityUtil{

	protected String diskId;
	
	public DiskUnityUtil(Context context, String uri) {
		super(context, uri);
		// scheme was set by the base constructor from this same uri, so crop removes that scheme's
		// prefix and leaves the id.
		diskId = scheme.crop(uri);
	}

	@Override
	public void openDetail() {
		String url = FileStorageClient.getInstance().makeGetFileUrl(diskId);
		Intent intent = NormalFragmentActivity.makeIntent(context, RemoteFileOpenFragment.class);
		intent.putExtra("url", url);
		intent.putExtra("fileName", name);
		intent.putExtra("size", size);
		// groupId and sizeString are forwarded only when a caller set them through putExtra and
		// they are non-empty.
		String groupId = extraMap.get("groupId");
		if(!TextUtils.isEmpty(groupId))
			intent.putExtra("groupId", groupId);
		String sizeString = extraMap.get("sizeString");
		if(!TextUtils.isEmpty(sizeString))
			intent.putExtra("sizeString", sizeString);
		context.startActivity(intent);
	}

	@Override
	public void downloadFile(String saveFilePath, final ProgressListener progressListener) throws Exception {
		ModuleApiManager.getDiskApi().getFile(context, saveFilePath, diskId, new com.dropbox.client2.ProgressListener() {
			@Override
			public void onProgress(long bytes, long total) {
				progressListener.onProgress(bytes, total);
			}
		});
		
		// This check runs right after getFile returns, so success means a file exists at
		// saveFilePath at that moment. onComplete follows either outcome.
		File saveFile = new File(saveFilePath);
		if(saveFile.exists())
			progressListener.onSuccess();
		else
			progressListener.onFail();
		progressListener.onComplete();
	}

	@Override
	public void cancel() {
		
	}

}
