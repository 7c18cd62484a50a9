/*
 * Loads an existing account by the "accountId" intent extra, shows its picture, name and
 * description, and posts changes back. initDatas runs from onCreateView2 before inflation, and
 * setViews fills the form from onViewCreated, so the model is in place before any widget is
 * populated. A newly picked bitmap waits in photoBitmap until confirm. sendEditRequest then
 * uploads it on a worker thread and posts the fields to odata/editServiceNo. On success it writes
 * the same values into the local model, saves it and announces the change before closing with
 * RESULT_OK.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.activeandroid.Model;
import com.quaviro.sled.activity.PictureHandleActivity;
import com.quaviro.sled.contact.ContactAvatarManager;
import com.quaviro.sled.contact.ContactHelper;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.util.FontBitmap;
import com.quaviro.sled.util.GraphicsHelper;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.PictureActionSheet;
import com.quaviro.sled.view.ProgressDialog;

import org.json.JSONObject;

/**
 * 类描述: 联系人帐号编辑界面
 */
public class ContactAccountEditFragment extends CMBaseFragment {
    /**
     * Read from the intent extra; also used as the key of the edit request and of the change
     * notification.
     */
    protected String accountId;
    /**
     * Local record loaded by id in initDatas; setViews reads it, and a successful edit writes the
     * new values back into it.
     */
    protected DAccountModel accountModel;

    protected View backView;
    protected View okView;

    protected View photoLayout;
    protected ImageView photoView;

    protected View nameLayout;
    protected EditText nameView;

    protected View descriptionLayout;
    protected EditText descriptionView;

    protected View destoryView;

    /**
     * Unrounded picture from the editor; only this one is uploaded, while photoView shows a
     * rounded copy.
     */
    protected Bitmap photoBitmap;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before inflation so accountModel is already loaded when setViews fills the form.
        initDatas();
        View rootView = inflater.inflate(R.layout.contact_account_edit_activity, null);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the form from accountModel once the fragment's view exists.
        setViews();
    }

    protected void initDatas() {
        Intent intent = getIntent();
        accountId = intent.getStringExtra("accountId");
        accountModel = DAccountModel.getById(accountId);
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
        destoryView = findViewById(R.id.destory_view);
        destoryView.setVisibility(View.GONE);        // 隐藏服务号销毁入口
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
                sendEditRequest();
            }
        });

        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PictureActionSheet pictureActionSheet = new PictureActionSheet(getActivity());
                pictureActionSheet.show(getBaseActivity(), new Method.Action1<String>() {
                    @Override
                    public void invoke(String uri) {
                        PictureHandleActivity.startPictureHandleActivity(getActivity(), uri, new Method.Action2<Activity, Bitmap>() {
                            @Override
                            public void invoke(Activity obj, Bitmap bitmap) {
                                photoBitmap = bitmap;
                                // The rounded copy is used only for display; photoBitmap keeps the
                                // original for upload.
                                Bitmap newBitmap = FontBitmap.roundCorners(bitmap, photoView, 500);
                                photoView.setImageBitmap(newBitmap);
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
                nameView.setFocusable(true);
            }
        });

        descriptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only makes the field focusable; it does not request focus.
                descriptionView.setFocusable(true);
            }
        });

        destoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    /**
     * Shows the picture through ContactHelper.setAccountPhoto and copies name and description into
     * the fields; it expects initDatas to have found a model for the id.
     */
    protected void setViews() {
        ContactHelper.setAccountPhoto(photoView, accountModel);
        nameView.setText(accountModel.getName());
        descriptionView.setText(accountModel.getDescription());
    }

    protected void sendEditRequest() {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("数据提交中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread() {
            @Override
            public void run() {
                try {
                    // Stays null when no new picture was picked; the icon key is then left out of
                    // the request and the local icon is not changed.
                    String icon = null;
                    // Unlike the create screen, name and description are sent as typed, without
                    // trimming.
                    final String name = nameView.getText().toString();
                    final String description = descriptionView.getText().toString();

                    if (photoBitmap != null) {
                        final byte[] bytes = GraphicsHelper.bitmap2Bytes(photoBitmap);
                        String url = HttpRequestClient.uploadFile(bytes);

                        if (!TextUtils.isEmpty(url))
                            icon = url;
                        else
                            throw new Exception("上传头像出错!");

                        // Runs only after a successful upload and before the edit request, so this
                        // ContactAvatarManager entry is already removed even if the edit later
                        // fails.
                        ContactAvatarManager.getInstance().remove(5, accountModel.getAccountId());
                    }

                    final JSONObject params = new JSONObject();
                    params.put("accountId", accountId);
                    // The key is added only when a new picture was uploaded.
                    if (icon != null)
                        params.put("icon", icon);
                    params.put("name", name);
                    params.put("description", description);
                    JSONObject apiObj = HttpRequestClient.doRequest("odata/editServiceNo?$format=json", HttpRequest.HttpType.POST, params, null);
                    String editServiceNo = apiObj.getString("editServiceNo");
                    DataResult<String> result = new DataResult<>();
                    result.setM("操作失败！");
                    result.init(editServiceNo);

                    // The local update mirrors exactly what was sent: the icon only when one was
                    // uploaded, name and description always. The record is saved, and a change for
                    // this accountId is announced through Model.notifyDChange before the dialog
                    // closes the screen.
                    if (result.isS()) {
                        if (icon != null)
                            accountModel.setIcon(icon);
                        accountModel.setName(name);
                        accountModel.setDescription(description);
                        accountModel.save();
                        Model.notifyDChange(DAccountModel.class, accountId);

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

    protected void sendDestoryRequest() {
    }
}
