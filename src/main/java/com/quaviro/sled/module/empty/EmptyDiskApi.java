/*
 * Stands in for the disk module behind IDiskApi when no real disk implementation is present. Each
 * IDiskApi method calls the inherited doNothing() and then either returns or returns null. As a
 * result, no file is uploaded, downloaded, streamed, copied or shared. Every String, Intent,
 * stream, thumbnail format and DropboxAPI handle a caller gets back is null. Methods that declare
 * DropboxException or Exception never throw here. The only value produced is the module name, read
 * from a string resource through BaseApplication.Instance.
 */
package com.quaviro.sled.module.empty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.module.IDiskApi;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;

/**
 * Gets doNothing() and the getModuleName() hook from EmptyApi. It has no fields, so no call
 * changes any state that a later call could observe.
 */
public class EmptyDiskApi extends EmptyApi implements IDiskApi {

    @Override
    String getModuleName() {
        return BaseApplication.Instance.getString(R.string._str_disk_name);
    }

    @Override
    public void goDiskBrowse(Context context, int operate_type) {
        doNothing();
    }

    @Override
    public void goDiskSave(Context context, int operate_type, int save_type, String path) {
        doNothing();
    }

    @Override
    public void goDiskSave(Context context, int operate_type, int save_type, String path, String asSaveName) {
        doNothing();
    }

    @Override
    public void goDiskSave(Context context, int operate_type, OnSelectedListener listener) {
        doNothing();
    }

    @Override
    public Intent generateGoDiskIntent(Context context, int operate_type, String targetType, int targetId) {
        doNothing();
        return null;
    }

    @Override
    public Intent generateGoLocalIntent(Context context, int operate_type, String targetType, int targetId) {
        doNothing();
        return null;
    }

    @Override
    public void goDiskSendMsg(Context context, Activity activity, int operate_type, String targetType, int targetId) {
        doNothing();
    }

    @Override
    public void goLocalSendMsg(Context context, Activity activity, int operate_type, String targetType, int targetId) {
        doNothing();
    }

    @Override
    public void goLocalChoice(Context context, Activity activity, int operate_type, int requestCode) {
        doNothing();
    }

    @Override
    public void goLocalUpLoad(Context context, Activity activity, int operate_type, int requestCode) {
        doNothing();
    }

    @Override
    public void goLocalSave(Context context, int operate_type, String path) {
        doNothing();
    }

    @Override
    public void goLocalBrowse(Context context, int operate_type) {
        doNothing();
    }

    @Override
    public Intent getPicBrowserIntent(Context context) {
        doNothing();
        return null;
    }

    @Override
    public Intent getPicSelectorIntent(Context context) {
        doNothing();
        return null;
    }

    @Override
    public String putFile(Context context, String locolPath, int contentType, String targetType, String targetId, ProgressListener listener) {
        doNothing();
        return null;
    }

    @Override
    public String putFile(Context context, String localPath, int contentType, String targetType, String targetId, boolean isHandleCompress, ProgressListener listener) {
        doNothing();
        return null;
    }

    @Override
    public String putFile(Context context, File localFile, int contentType, String targetType, String targetId, ProgressListener listener) {
        doNothing();
        return null;
    }

    @Override
    public String putFile(Context context, File localFile, int contentType, String targetType, String targetId, boolean isHandleCompress, ProgressListener listener) {
        doNothing();
        return null;
    }

    @Override
    public String putFile(Context context, File localFile, String diskPath, String targetType, String targetId, ProgressListener listener) {
        doNothing();
        return null;
    }

    @Override
    public String putFile(Context context, File localFile, String diskPath, String asSaveName, String targetType, String targetId, ProgressListener listener) {
        doNothing();
        return null;
    }

    @Override
    public void getFile(Context context, String localfilePath, String desPath, ProgressListener listener) throws Exception {
        doNothing();
    }

    @Override
    public void getThumbnail(Context context, String diskPath, String localPath, DropboxAPI.ThumbSize size, DropboxAPI.ThumbFormat format, ProgressListener listener) throws Exception {
        doNothing();
    }

    @Override
    public void shareDiskFile(Context context, String diskPath, String targetId, String targetType) throws DropboxException {
        doNothing();
    }

    @Override
    public void resetDiskUtil() {
        doNothing();
    }


    @Override
    public String getWbGroupThumbnailsUrlByDiskPath(String localPath, String extension, String size) {
        doNothing();
        return null;
    }

    @Override
    public String getWbGroupOriginalImgUrlByDiskPath(String localPath, String extension) {
        doNothing();
        return null;
    }

    @Override
    public String getWbUserThumbnailsUrlByDiskPath(String localPath, String extension, String size) {
        doNothing();
        return null;
    }

    @Override
    public String getWbUserOriginalImgUrlByDiskPath(String localPath, String extension) {
        doNothing();
        return null;
    }

    @Override
    public String getDiskUrlByDiskPath(String diskPath, String targetType) {
        doNothing();
        return null;
    }

    @Override
    public String copyDiskFile(Context context, int operate_type, String desPath) {
        doNothing();
        return null;
    }

    @Override
    public String cFileDesignationDirectory(Context context, String diskPath, String desPath) {
        doNothing();
        return null;
    }

    @Override
    public void accountInfo(Context context) {
        doNothing();
    }

    @Override
    public String buildStreamUrlByCopyRef(Context context, String copyRef) {
        doNothing();
        return null;
    }

    @Override
    public DropboxAPI.RequestAndResponse streamRequest(Context context, RESTUtility.RequestMethod method, String url, String[] params) throws DropboxException {
        doNothing();
        return null;
    }

    @Override
    public DropboxAPI.DropboxInputStream getStreamByCopyRef(Context context, String copyRef) throws DropboxException {
        doNothing();
        return null;
    }

    @Override
    public DropboxAPI.DropboxInputStream getFileInputStream(Context context, String diskPath, String format) throws DropboxException {
        doNothing();
        return null;
    }

    @Override
    public String buildThumbnailStreamUrl(Context context, String diskPath) {
        doNothing();
        return null;
    }

    @Override
    public DropboxAPI.ThumbFormat getThumbFormatByFileName(String fileName) {
        doNothing();
        return null;
    }

    @Override
    public DropboxAPI<?> getApi(Context context) {
        doNothing();
        return null;
    }

    @Override
    public void startDiskFileDetail(Context ctx, DiskFileModel file, boolean showDelete) {
        doNothing();
    }

    @Override
    public void startDiskFileDetail(Context ctx, DiskFileModel file, boolean showDelete, boolean showShare, boolean showCopy) {
        doNothing();
    }

    @Override
    public String getDiskId(Context ctx, String diskPath, String ownerId) {
        doNothing();
        return null;
    }
}
