/*
 * Builds intents that host the disk screens' fragments in NormalFragmentActivity, passing models
 * and links as extras, and uploads a local file to a directory the user picks. The upload runs in
 * order: the current activity opens the directory picker, and a successful result supplies
 * "fullPath". A non-cancelable progress dialog then appears while a background thread runs
 * uploadNewDisk. The outcome is posted back to the UI thread, which ends the dialog with a success
 * or an error message.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.Disk2DetailFragment;
import com.quaviro.sled.fragment.Disk2MainTabFragment;
import com.quaviro.sled.fragment.Disk2SelectDirectoryFragment;
import com.quaviro.sled.fragment.Disk2SelectDirectorySelfOnlyFragment;
import com.quaviro.sled.fragment.Disk2SelectFragment;
import com.quaviro.sled.fragment.Disk2SharedFileListFragment;
import com.quaviro.sled.model.DiskModel;
import com.quaviro.sled.model.DiskShareModel;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.view.ProgressDialog;

import java.io.File;

public class Disk2Api implements IDisk2Api {

    @Override
    public Intent makeMainIntent(Context cx) {
        return NormalFragmentActivity.makeIntent(cx, Disk2MainTabFragment.class);
    }

    @Override
    public Intent makeSelectIntent(Context cx) {
        return NormalFragmentActivity.makeIntent(cx, Disk2SelectFragment.class);
    }

    @Override
    public Intent makeSelectDirectoryIntent(Context cx) {
        return NormalFragmentActivity.makeIntent(cx, Disk2SelectDirectoryFragment.class);
    }

    @Override
    public Intent makeSelectDirectoryOnlySelfIntent(Context cx) {
        return NormalFragmentActivity.makeIntent(cx, Disk2SelectDirectorySelfOnlyFragment.class);
    }

    @Override
    public Intent makeDetailIntent(Context cx, DiskModel model, String shareLink) {
        Intent intent = NormalFragmentActivity.makeIntent(cx, Disk2DetailFragment.class);
        intent.putExtra("diskModel", model);
        intent.putExtra("shareLink", shareLink);
        return intent;
    }

    @Override
    public Intent makeSharedFileListIntent(Context cx, DiskShareModel shareModel) {
        Intent intent = NormalFragmentActivity.makeIntent(cx, Disk2SharedFileListFragment.class);
        intent.putExtra("model", shareModel);
        return intent;
    }

    @Override
    public void saveFileToServer(final String fileName, final File localFile) {
        // Captured once so the picker launch and the result callback use the same activity even if
        // currentActivity changes later.
        final BaseActivity activity = BaseActivity.currentActivity;
        Intent intent = ModuleApiManager.getDisk2Api().makeSelectDirectoryIntent(BaseActivity.currentActivity);
        activity.startActivityForResult(intent, activity.new ActivityResultAction(){

            @Override
            public void run(Integer requestCode, Integer resultCode, final Intent data) {
                // Any result other than RESULT_OK, such as the user backing out of the picker,
                // ends the flow without uploading.
                if(resultCode == Activity.RESULT_OK){
                    final String dir = data.getStringExtra("fullPath");
                    final ProgressDialog progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage("上传中...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    new Thread(){

                        // Holds the upload failure, if any, so the UI runnable can choose between
                        // the success and error messages.
                        Exception ex;
                        @Override
                        public void run() {
                            super.run();
                            try {
                                uploadNewDisk(fileName, localFile, dir);
                            } catch (Exception e) {
                                ex = e;
                                e.printStackTrace();
                            }

                            // The dialog is updated only from the UI thread, so the result is
                            // posted through uiHandler instead of being handled on the worker
                            // thread.
                            BaseApplication.uiHandler.post(new Runnable(){

                                @Override
                                public void run() {
                                    if(ex == null){
                                        progressDialog.success("上传成功！", null);
                                    }
                                    else{
                                        progressDialog.error(CustomException.formatMessage(ex, "上传失败！"), null);
                                    }
                                }
                            });
                        }

                    }.start();
                }
            }
        });
    }

    protected void uploadNewDisk(String fileName, File localFile, String dir) throws Exception{
        // A null or empty name falls back to the local file's own name.
        if(TextUtils.isEmpty(fileName))
            fileName = localFile.getName();
        // An existing upload record for the same absolute path and target directory is reused, so
        // uploading the same file into the same directory again updates that record instead of
        // adding another.
        UploadDiskModel model = UploadDiskModel.getSingle(localFile.getAbsolutePath(), dir);
        if(model == null){
            model = new UploadDiskModel();
            model.setLocalPath(localFile.getAbsolutePath());
            model.setTargetDir(dir);
        }
        model.setName(fileName);
        // Name and size are refreshed on every call, whether the record is new or reused.
        model.setSize(localFile.length());

        // The record is saved before the upload is handed to DiskSdkClient; any exception
        // propagates to the worker thread, which reports it in the dialog.
        model.save();
        DiskSdkClient.getInstance().upload(model, null);
    }
}
