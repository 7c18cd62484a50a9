/*
 * Handles downloads started inside a WebView. It works out a file name, then lets the user either
 * open the file or save it to the network disk. Opening goes through RemoteFile, which caches the
 * file locally. Saving also fetches the file through RemoteFile on a background thread, then hands
 * the cached file to one of two disk APIs, chosen by ATCompileUtil.IS_NEW_DISK. Results come back
 * on the UI handler as toasts or progress-dialog states.
 */
package com.quaviro.sled.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.atcompile.BaseApplication;
import com.quaviro.sled.common.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.model.UploadDiskModel;
import com.quaviro.sled.module.IDiskApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.sdk.DiskSdkClient;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.MimeMap;
import com.quaviro.sled.view.ActionSheet;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewDownloadListener implements android.webkit.DownloadListener {

    protected Activity activity;

    public WebViewDownloadListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Ignores downloads that arrive while the activity is closing, since the dialogs are shown
        // on it.
        if (activity.isFinishing()) return;

        try {
            // Decoding lets a percent-encoded name in the header match the pattern below. If
            // decoding throws, the raw header is kept.
            contentDisposition = URLDecoder.decode(contentDisposition);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        String fileName = null;
        // The file name is chosen in this order: a filename query parameter of the url, then the
        // Content-Disposition header, then a name derived from the mime type. It may stay null if
        // all three fail.
        Map<String, String> params = CRequest.URLRequest(url);
        if (params.containsKey("filename"))
            fileName = params.get("filename");

        if (TextUtils.isEmpty(fileName)) {
            // The name runs up to the next ';' or the end of the header; quotes are stripped afterwards.
            // Example: attachment; filename="a b.pdf" gives a b.pdf.
            Pattern p = Pattern.compile("filename=([^;]+);?");
            Matcher m = p.matcher(contentDisposition);
            if (m.find()) {
                MatchResult mResult = m.toMatchResult();
                fileName = mResult.group(1);
                fileName = fileName.replace("\"", "");
            }
        }
        if (TextUtils.isEmpty(fileName)) {
            String defFileName = MimeMap.getSuffixName(mimetype);
            if (!TextUtils.isEmpty(defFileName))
                fileName = defFileName;
        }

        final String finalFileName = fileName;
        final ActionSheet actionSheet = new ActionSheet(activity);
        List<String> texts = new ArrayList<>();
        texts.add("打开文件");
        // The save option appears only when the disk feature is enabled, so index 1 can arrive
        // only in that case.
        if (ATCompileUtil.DISK_ENABLED)
            texts.add("保存" + BaseApplication.Instance.getString(R.string._str_disk_name));
        actionSheet.show(texts.toArray(new String[]{}), new Method.Action1<Integer>() {
            @Override
            public void invoke(Integer index) {
                if (index == 0)
                    new RemoteFile(url, finalFileName).openFile(activity);
                else if (index == 1) {
                    if (ATCompileUtil.IS_NEW_DISK)
                        saveNewDisk(url, finalFileName);
                    else
                        saveDisk(url, finalFileName);
                }
                // The sheet is hidden after any choice, including indexes with no action.
                actionSheet.hide();
            }
        });
    }

    protected void saveDisk(final String url, final String fileName) {
        // The selection callback starts the background save and returns true right away, before
        // the download or upload has finished.
        ModuleApiManager.getDiskApi().goDiskSave(activity, 2, new IDiskApi.OnSelectedListener() {
            @Override
            public boolean onSelected(Activity activity, final String directoryPath) {
                // Uses the activity passed to onSelected, which shadows the field.
                final ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setMessage("保存中...");
                dialog.show();

                new Thread() { // 后台下载并保存到网盘
                    String errorMsg = null;

                    @Override
                    public void run() {
                        doCore();

                        CMBaseApplication.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing is reported if the dialog was dismissed in the meantime.
                                // On success the activity is also finished.
                                if (dialog.isShowing()) {
                                    dialog.dismiss();

                                    if (TextUtils.isEmpty(errorMsg)) {
                                        Toast.makeText(activity, "保存成功！", Toast.LENGTH_LONG).show();
                                        activity.finish();
                                    } else
                                        Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }

                    // Sets errorMsg on the first failing step. An empty string from putFile counts
                    // as a failed upload, and a null errorMsg afterwards means success.
                    protected void doCore() {
                        RemoteFile remoteFile = new RemoteFile(url, fileName);
                        boolean result = remoteFile.saveFile();
                        if (!result) {
                            errorMsg = "文件下载失败！";
                            return;
                        }

                        File localFile = remoteFile.getFile();
                        String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
                        String eString = ModuleApiManager.getDiskApi().putFile(activity, localFile, directoryPath, fileName, "user", userId, null);
                        if (TextUtils.isEmpty(eString)) {
                            errorMsg = "保存" + BaseApplication.Instance.getString(R.string._str_disk_name) + "失败！";
                            return;
                        }
                    }
                }.start();

                return true;
            }
        });
    }

    protected void saveNewDisk(final String url, final String fileName) {
        // Works on BaseActivity.currentActivity rather than the activity field, and waits for the
        // directory picker's result.
        final BaseActivity baseActivity = BaseActivity.currentActivity;
        Intent saveIntent = ModuleApiManager.getDisk2Api().makeSelectDirectoryIntent(BaseActivity.currentActivity);
        baseActivity.startActivityForResult(saveIntent, baseActivity.new ActivityResultAction() {
            @Override
            public void run(Integer requestCode, Integer resultCode, Intent data) {
                // A cancelled picker does nothing. With RESULT_OK, the target directory is read
                // from the fullPath extra.
                if (resultCode == Activity.RESULT_OK) {
                    String dir = data.getStringExtra("fullPath");
                    final com.quaviro.sled.view.ProgressDialog progressDialog = new com.quaviro.sled.view.ProgressDialog(baseActivity);
                    progressDialog.setMessage("上传中...");
                    // Not cancelable, so the dialog stays until the background thread reports
                    // success or error.
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    new Thread() { // 后台下载并上传到网盘
                        Exception ex;

                        @Override
                        public void run() {
                            super.run();

                            try {
                                RemoteFile remoteFile = new RemoteFile(url, fileName);
                                boolean result = remoteFile.saveFile();
                                // A failed download becomes a CustomException, so both kinds of
                                // failure reach the same error display through ex.
                                if (!result) {
                                    ex = new CustomException("文件下载失败！");
                                } else {
                                    File localFile = remoteFile.getFile();
                                    uploadNewDisk(fileName, localFile, dir);
                                }
                            } catch (Exception e) {
                                this.ex = e;
                                e.printStackTrace();
                            }

                            com.quaviro.sled.BaseApplication.uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // ex is written only on the worker thread before the post, and
                                    // is read here after it.
                                    if (ex == null)
                                        progressDialog.success("上传成功！", null);
                                    else
                                        progressDialog.error(CustomException.formatMessage(ex, "上传失败！"), null);
                                }
                            });
                        }
                    }.start();
                }
            }
        });
    }

    protected void uploadNewDisk(String fileName, File localFile, String saveDir) throws Exception {
        // Without a given name, the upload uses the local cache file's name, such as the MD5-based
        // name from RemoteFile.getFile.
        if (TextUtils.isEmpty(fileName))
            fileName = localFile.getName();
        // An existing record for the same local path and target directory is reused instead of
        // creating a second one.
        UploadDiskModel uploadDiskModel = UploadDiskModel.getSingle(localFile.getAbsolutePath(), saveDir);
        if (uploadDiskModel == null) {
            uploadDiskModel = new UploadDiskModel();
            uploadDiskModel.setLocalPath(localFile.getAbsolutePath());
            uploadDiskModel.setTargetDir(saveDir);
        }
        uploadDiskModel.setName(fileName); // 这里设置指定保存名
        uploadDiskModel.setSize(localFile.length());
        uploadDiskModel.save();

        // The upload is started with no callback. Any exception from saving or uploading
        // propagates to the caller's catch.
        DiskSdkClient.getInstance().upload(uploadDiskModel, null);
    }

}
