/*
 * Lets the user compose a group bulletin with a title, a body and images, optionally pre-filled
 * from a model passed in the intent, then checks it, uploads its images and creates it.
 * onCreateView2 reads the group id and the model before inflating, so initViews can fill the
 * fields from them. The OK button runs valid() and then submit(). submit() works on a worker
 * thread: it calls submitImages(), then ContactBusiness.createGroupBulletin, then notifies content
 * observers, sets RESULT_OK and finishes. The back button uses validCheck() to leave at once when
 * nothing was entered, and asks for confirmation otherwise.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.activeandroid.Cache;
import com.activeandroid.content.ContentProvider;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.business.ContactBusiness;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.model.BulletinModel;
import com.quaviro.sled.model.DiskFileModel;
import com.quaviro.sled.model.ResourceModel;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.AbstractFileFieldView;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.FileUploadDialog;
import com.quaviro.sled.view.FileUploadView;
import com.quaviro.sled.view.ImagesFieldView;
import com.quaviro.sled.view.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class BulletinSendFragment extends CMBaseFragment {

    protected View backView, okView;
    protected EditText titleView, contentView;
    protected ImagesFieldView imagesFieldView;
    protected String groupId;
    protected BulletinModel rawModel;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent intent = getIntent();
        groupId = intent.getStringExtra("groupId");
        // A null model means a new bulletin, and initViews then leaves the fields blank.
        rawModel = (BulletinModel) intent.getSerializableExtra("model");
        return inflater.inflate(R.layout.bulletin_send_activity, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        okView = findViewById(R.id.ok_view);
        titleView = (EditText) findViewById(R.id.title_view);
        contentView = (EditText) findViewById(R.id.content_view);
        imagesFieldView = (ImagesFieldView) findViewById(R.id.images_field_view);
        imagesFieldView.setImageDefinition(2);

        if (rawModel != null) {
            titleView.setText(rawModel.getTitle());
            contentView.setText(rawModel.getContent());
            // Each existing resource is converted with formatDiskFileModel so the image field
            // shows the bulletin's current attachments as its starting value.
            List<Object> files = new ArrayList<>();
            for (ResourceModel resModel : rawModel.getResourceList()) {
                files.add(resModel.formatDiskFileModel());
            }
            imagesFieldView.setValue(files);
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validCheck() is true only when the screen is entirely empty, so the user leaves
                // without a prompt; any typed text or pending image brings up the discard dialog.
                if (validCheck())
                    onBackPressed();
                else
                    showConfirm();
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    // valid() throws with a user-facing message, so a failed check shows that
                    // message as a toast and submit() is never reached.
                    valid();

                    submit();

                } catch (Exception e) {
                    CMBaseApplication.Instance.postToast(e.getMessage(), Toast.LENGTH_LONG);
                    e.printStackTrace();
                }
            }
        });
    }

    protected void valid() throws Exception {
        String title = titleView.getText().toString().trim();
        String content = contentView.getText().toString().trim();

        // The text is trimmed before checking, so whitespace-only input counts as empty and the
        // limits apply to the trimmed length. For example, a 21-character title fails, while 20
        // characters plus surrounding spaces pass.
        if (TextUtils.isEmpty(title))
            throw new Exception("标题不能为空！");
        if (title.length() > 20)
            throw new Exception("标题最多20字！");
        if (TextUtils.isEmpty(content))
            throw new Exception("正文不能为空！");
        if (content.length() > 500)
            throw new Exception("正文最多500字！");
    }

    protected boolean validCheck() {
        String title = titleView.getText().toString().trim();
        String content = contentView.getText().toString().trim();
        // This returns true only when the title is empty, the body is empty and no image is
        // waiting to be submitted.
        return (TextUtils.isEmpty(title) && TextUtils.isEmpty(content) && imagesFieldView.getSubmitList().size() <= 0);
    }

    protected void showConfirm() {
        new CommonDialog(getActivity()).showCommonDialog("返回提示", "公告内容不为空，确认放弃编辑并退出？", new Method.Action1<String>() {
            @Override
            public void invoke(String para1) {
                onBackPressed();
            }
        });
    }

    protected void submit() {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("提交中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Uploads and the network call run off the UI thread, and the non-cancelable dialog keeps
        // the user from acting meanwhile.
        new Thread() {
            @Override
            public void run() {
                try {
                    boolean success = submitImages();
                    // If the image upload fails, the method stops here and no bulletin is created.
                    if (!success) {
                        progressDialog.error("图片上传失败！", null);
                        return;
                    }

                    BulletinModel model = new BulletinModel();
                    model.setGroupId(groupId);
                    // The untrimmed text is stored, although valid() checked the trimmed values.
                    model.setTitle(titleView.getText().toString());
                    model.setContent(contentView.getText().toString());
                    // The images are passed as the field's DiskFileModel entries after
                    // submitImages() has run.
                    ContactBusiness.createGroupBulletin(groupId, model, imagesFieldView.getFiles(DiskFileModel.class));

                    // notifyChange on the BulletinModel content URI tells registered observers
                    // that bulletin data changed.
                    Uri uri = ContentProvider.createUri(BulletinModel.class, null);
                    Cache.getContext().getContentResolver().notifyChange(uri, null);

                    setResult(Activity.RESULT_OK);
                    progressDialog.dismiss();
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.error(CustomException.formatMessage(e, "提交失败"), null);
                }
            }
        }.start();
    }

    protected boolean submitImages() throws Exception {
        boolean success = false;
        // With no pending images, the method reports success at once and shows no upload dialog.
        if (imagesFieldView.getSubmitList().size() == 0)
            success = true;
        else {
            final FileUploadDialog uploadDialog = new FileUploadDialog(getActivity());
            uploadDialog.getCancelView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel in the upload dialog asks the image field to stop its running submit.
                    imagesFieldView.cancelSubmit();
                }
            });

            imagesFieldView.setOnUploadListener(new AbstractFileFieldView.OnUploadListener() {
                @Override
                public void onUploadProgress(AbstractFileFieldView itemView, final List<Object> submitList, final int number, final int percent) throws Exception {
                    // Each progress callback sleeps 200 ms on the uploading thread and then
                    // updates the dialog on the UI thread. The counter is 1-based, so number 0 of
                    // 3 files shows "(1/3)".
                    Thread.sleep(200);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FileUploadView fileUploadView = uploadDialog.getFileUploadView();
                            String message = String.format("正在上传：图片   (%s/%s)", number + 1, submitList.size());
                            fileUploadView.change(percent, message);
                        }
                    });
                }
            });

            try {
                try {
                    uploadDialog.show();
                    // submit() blocks until the upload ends, and its boolean becomes the result.
                    success = imagesFieldView.submit();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Because the assignment above never completed, success is still false when
                    // the outer catch returns it.
                    throw e;
                }
            } catch (Throwable e1) {
                // an upload error ends with the result reached so far
                uploadDialog.hide();
                return success;
            }
            uploadDialog.hide();
        }
        return success;
    }

}
