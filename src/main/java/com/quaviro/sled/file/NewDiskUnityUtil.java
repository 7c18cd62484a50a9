/*
 * Handles NEW_DISK URIs, which carry a disk id and a share link joined by a comma. wrap builds
 * such a URI, and the constructor splits it into a DownloadDiskModel. The name and size setters
 * mirror their values into that model. Detail, download and cancel all pass the same model to the
 * disk module or to DiskSdkClient.
 */
package com.quaviro.sled.file;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.model.DownloadDiskModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.ProgressListener;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.IOException;

public class NewDiskUnityUtil extends FileUnityUtil{

    protected DownloadDiskModel downloadDiskModel;

    public static String wrap(String diskId, String shareLink){
        // Example: wrap("42", "abc") gives the NEW_DISK prefix followed by 42,abc.
        return ImageDownloader.Scheme.NEW_DISK.wrap(diskId + "," + shareLink);
    }

    public NewDiskUnityUtil(Context context, String uri) {
        super(context, uri);
        // Only the first two comma-separated pieces are used. A URI with no comma leaves arr with
        // one element, so arr[1] throws ArrayIndexOutOfBoundsException.
        String[] arr = scheme.crop(uri).split(",");
        String diskId = arr[0];
        String shareLink = arr[1];
        downloadDiskModel = new DownloadDiskModel();
        downloadDiskModel.setId(diskId);
        downloadDiskModel.setShareLink(shareLink);
        downloadDiskModel.setPreviewAble(true);
        downloadDiskModel.setType("F");
    }

    @Override
    public void setName(String name) {
        super.setName(name);
        downloadDiskModel.setName(name);
        // A local file is made in the disk directory only while the model has no local path. An
        // IOException there is printed, not thrown.
        if(TextUtils.isEmpty(downloadDiskModel.getLocalPath())){
            try {
                downloadDiskModel.makeNewFile(DirectoryUtil.getDiskDir());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setSize(long size) {
        super.setSize(size);
        downloadDiskModel.setSize(size);
    }

    @Override
    public void openDetail() {
        try {
            Intent intent = ModuleApiManager.getDisk2Api().makeDetailIntent(context, downloadDiskModel, downloadDiskModel.getShareLink());
            String sizeString = extraMap.get("sizeString");
            intent.putExtra("sizeString", sizeString);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void downloadFile(String saveFilePath, ProgressListener progressListener) throws Exception {
        // saveFilePath overwrites any local path the model got in setName, so the caller's target
        // is the one the SDK downloads to.
        downloadDiskModel.setLocalPath(saveFilePath);
        DiskSdkClient.getInstance().downloadFile(downloadDiskModel, progressListener);
    }

    @Override
    public void cancel() {
        DiskSdkClient.getInstance().cancelDownload(downloadDiskModel);
    }
}
