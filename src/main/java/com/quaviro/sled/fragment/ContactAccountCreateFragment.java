/*
 * Collects a picture, name and description for a new account and submits them to the server.
 * initViews binds the form widgets and initListeners wires the back, confirm and picture controls.
 * Confirm runs checkValidate and calls sendCreateRequest only when it passes. A picked bitmap
 * waits in photoBitmap until submit, when a worker thread uploads it and then posts the returned
 * URL with the trimmed fields to odata/applyServiceNo. Outcomes return to the UI thread through
 * the progress dialog, whose success callback closes the host with RESULT_OK.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.quaviro.sled.activity.PictureHandleActivity;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.util.GraphicsHelper;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.PictureActionSheet;
import com.quaviro.sled.view.ProgressDialog;

import org.json.JSONObject;

/**
 * 类描述: 联系人帐号创建视图
 */
public class ContactAccountCreateFragment extends CMBaseFragment {
    protected View backView;
    protected View okView;

    protected View photoLayout;
    protected ImageView photoView;

    protected View nameLayout;
    protected EditText nameView;

    protected View descriptionLayout;
    protected EditText descriptionView;

    /**
     * Edited picture from the picker; it stays null until one is chosen, and null means the
     * request is sent without uploading anything.
     */
    protected Bitmap photoBitmap;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contact_account_create_activity, null);

        return rootView;
    }

    @Override
    protected void initViews() {
        super.initViews();

        backView = findViewById(R.id.back_view);
        okView = findViewById(R.id.ok_view);
        photoLayout = findViewById(R.id.photo_layout);
        photoView = (ImageView) findViewById(R.id.photo_view);
        nameLayout = findViewById(R.id.name_layout);
        nameView = (EditText) findViewById(R.id.name_view);
        descriptionLayout = findViewById(R.id.description_layout);
        descriptionView = (EditText) findViewById(R.id.description_view);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent when validation fails; checkValidate has already shown the
                // reason in a toast.
                if (checkValidate()) {
                    sendCreateRequest();
                }
            }
        });

        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PictureActionSheet pictureActionSheet = new PictureActionSheet(getActivity());
                pictureActionSheet.show(getBaseActivity(), new Method.Action1<String>() {
                    @Override
                    public void invoke(String uri) {
                        // The picked URI goes to PictureHandleActivity, whose callback hands back
                        // the edited bitmap and the editor activity; the callback stores the
                        // bitmap and closes that editor.
                        PictureHandleActivity.startPictureHandleActivity(getActivity(), uri, new Method.Action2<Activity, Bitmap>() {
                            @Override
                            public void invoke(Activity obj, Bitmap bitmap) {
                                photoBitmap = bitmap;
                                photoView.setImageBitmap(bitmap);
                                obj.finish();
                            }
                        });
                    }
                });
            }
        });

        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only makes the field focusable; it does not request focus or open the keyboard.
                nameView.setFocusable(true);
            }
        });
    }

    /**
     * Checks only the trimmed name by setting it on a throwaway DAccountModel and calling
     * validate. Any exception counts as invalid: its message is shown as a long toast and false is
     * returned.
     */
    protected boolean checkValidate() {
        boolean valid = true;
        DAccountModel tmpModel = new DAccountModel();
        tmpModel.setName(nameView.getText().toString().trim());

        try {
            tmpModel.validate();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            valid = false;
        }

        return valid;
    }

    protected void sendCreateRequest() {
        // Non-cancelable dialog shown on the UI thread before the worker starts. The worker
        // reports back only through success or error on it, so the dialog stays up until one of
        // those runs.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("数据提交中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread() {
            @Override
            public void run() {
                try {
                    // JSONObject.NULL keeps the "icon" key in the payload as JSON null when no
                    // picture was chosen, whereas putting a Java null would drop the key.
                    Object icon = JSONObject.NULL;

                    if (photoBitmap != null) {
                        final byte[] bytes = GraphicsHelper.bitmap2Bytes(photoBitmap);
                        String url = HttpRequestClient.uploadFile(bytes);

                        // A null or empty URL aborts before the create request, so once a picture
                        // is picked, no account is submitted without it.
                        if (!TextUtils.isEmpty(url))
                            icon = url;
                        else
                            throw new Exception("上传头像出错!");
                    }

                    final String name = nameView.getText().toString().trim();
                    final String description = descriptionView.getText().toString().trim();

                    final JSONObject params = new JSONObject();
                    params.put("icon", icon);
                    params.put("name", name);
                    params.put("description", description);
                    // Blocking POST on this worker thread; if the applyServiceNo field is missing,
                    // getString throws and control goes to the same catch as every other failure.
                    JSONObject apiObj = HttpRequestClient.doRequest("odata/applyServiceNo?$format=json", HttpRequest.HttpType.POST, params, null);
                    String applyServiceNo = apiObj.getString("applyServiceNo");
                    DataResult<String> result = new DataResult<>();
                    result.setM("操作失败！");
                    result.init(applyServiceNo);

                    // The success path hops back to the UI thread, and RESULT_OK plus finish
                    // happen only from the dialog's success callback.
                    if (result.isS()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.success("提交成功！", new Method.Action() {
                                    @Override
                                    public void invoke() {
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                });
                            }
                        });
                    } else {
                        throw new Exception(result.getM());
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.error(e.getMessage(), null);
                        }
                    });
                }
            }
        }.start();
    }
}
