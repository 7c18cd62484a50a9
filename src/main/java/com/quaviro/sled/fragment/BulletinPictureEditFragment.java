/*
 * Picture variant of the announcement editor. It uses its own layout, treats "no images" as empty
 * and invalid, and sends in two stages. First, pending images are uploaded with a progress dialog.
 * Then one announcement request is posted per file, with msgType 2 and a JSON content describing
 * that file. Static helpers build the per-file JSON.
 */
package com.quaviro.sled.fragment;

import android.view.View;

import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.view.AbstractFileFieldView;
import com.quaviro.sled.view.FileUploadDialog;
import com.quaviro.sled.view.FileUploadView;
import com.quaviro.sled.view.ImagesFieldView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulletinPictureEditFragment extends BulletinEditFragment {

    protected ImagesFieldView imagesFieldView;

    @Override
    protected int getResId() {
        return R.layout.leader_bulletin_pic_edit_activity;
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText("图片");
        imagesFieldView = (ImagesFieldView) findViewById(R.id.pic_content);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
    }

    @Override
    protected boolean isEmpty() {
        // Counts every image in the field, so backing out with any image present asks for
        // confirmation.
        return imagesFieldView.getValue().size() <= 0;
    }

    @Override
    protected String validate() {
        return isEmpty() ? "请添加图片" : super.validate();
    }

    @Override
    protected boolean sendMessageInThread() {
        boolean result = false;
        try {
            boolean isSubmitSuccess = submitImages();
            if (isSubmitSuccess) {
                JSONObject jsonObject = null;
                // contactParams is reused for every request: msgType stays 2 and content is
                // replaced for each file.
                contactParams.put("msgType", 2);
                List<DiskFileModel> diskFileList = imagesFieldView.getFiles(DiskFileModel.class);
                // One POST per file. Example: three images give three requests. If the second
                // fails, CustomException is caught below and false is returned, while the first
                // request has already been sent.
                for (DiskFileModel diskModel : diskFileList) {
                    // The file's hash is what goes into the download_url field.
                    String chatContent = generateMsgDiskObject(diskModel.getExtension(), diskModel.getHash(), diskModel.getName(), diskModel.getBytes()).toString();
                    contactParams.put("content", chatContent);
                    DataResult<String> dataResult = new DataResult<String>();
                    // The result starts with a generic failure message; init then parses the
                    // sendAnnouncementWithType string from the response.
                    dataResult.setM("操作失败！");
                    jsonObject = HttpRequestClient.doRequest("odata/sendAnnouncementWithType?$format=json", HttpRequest.HttpType.POST, contactParams, null);
                    dataResult.init(jsonObject.getString("sendAnnouncementWithType"));
                    if (!dataResult.isS())
                        throw new CustomException(dataResult.getM());
                }
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    protected boolean submitImages() throws Exception {
        boolean isSubmitSuccess = false;
        // With no pending items, no dialog is shown and the upload counts as successful.
        if (imagesFieldView.getSubmitList().size() == 0) {
            isSubmitSuccess = true;
        } else {
            final FileUploadDialog uploadDialog = new FileUploadDialog(getActivity());
            uploadDialog.getCancelView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancelling on the dialog asks the field to stop submitting, which should
                    // make submit return without success.
                    imagesFieldView.cancelSubmit();
                }
            });
            imagesFieldView.setOnUploadListener(new AbstractFileFieldView.OnUploadListener() {
                @Override
                public void onUploadProgress(AbstractFileFieldView itemView, final List<Object> submitList, final int number, final int percent) throws Exception {
                    // Each progress callback pauses 200 ms before posting the update, so the
                    // dialog changes at most about five times a second per callback thread.
                    Thread.sleep(200);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FileUploadView fileUploadView = uploadDialog.getFileUploadView();
                            // number is zero-based: number 0 of 3 files shows (1/3).
                            fileUploadView.change(percent, String.format("正在上传：图片   (%s/%s)", number + 1, submitList.size()));
                        }
                    });
                }
            });
            try {
                uploadDialog.show();
                // submit runs on the caller's thread, which is the worker thread started by
                // sendMessage.
                isSubmitSuccess = imagesFieldView.submit();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            } finally {
                // The dialog is hidden whether the upload succeeded, failed or threw.
                uploadDialog.hide();
                // a failed upload is reported through the return value instead of being thrown
                return isSubmitSuccess;
            }
        }
        return isSubmitSuccess;
    }

    /**
     * Builds a JSON array string holding the same objects generateMsgDiskObject makes for single
     * files. Two files give a two-element array.
     */
    public static String generateMsgDiskContent(List<DiskFileModel> diskFileModels) {
        JSONArray diskArray = new JSONArray();
        for (DiskFileModel diskModel : diskFileModels) {
            diskArray.put(generateMsgDiskObject(diskModel.getExtension(), diskModel.getHash(), diskModel.getName(), diskModel.getBytes()));
        }
        return diskArray.toString();
    }

    /**
     * Returns null if building the object fails. msgTitle combines the logged-in user's name with
     * a fixed suffix.
     */
    public static JSONObject generateMsgDiskObject(String extension, String downloadUrl, String fileName, long size) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("extension", extension);
            json.put("download_url", downloadUrl);
            json.put("file_name", fileName);
            json.put("size", size);
            json.put("msgTitle", ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName() + ": 发表了图片");
            LogPrint.debug(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

}
