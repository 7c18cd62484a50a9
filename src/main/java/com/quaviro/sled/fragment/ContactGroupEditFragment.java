/*
 * Edits a group's name, description and avatar. initData loads the DGroupModel named by the
 * intent's groupId before the layout is inflated. setViews fills the views from it, and a
 * ContentObserver on that group's URI reruns setViews whenever the stored record changes. The OK
 * button sends name, notes and any pending bitmap on a worker thread, merges the server's JSON
 * back into the model and saves it. A picture chosen through the action sheet instead goes through
 * handledListener, which uploads and saves the avatar at once. keepName and keepMemo carry unsaved
 * text across that save and are restored in onResume.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.EditActivity;
import com.quaviro.sled.activity.PictureHandleActivity;
import com.quaviro.sled.business.ContactBusiness;
import com.quaviro.sled.contact.ContactAvatarManager;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.GraphicsHelper;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.PictureActionSheet;
import com.quaviro.sled.view.ProgressDialog;
import com.google.gson.extension.GsonFactory;
import com.google.gson.extension.GsonFill;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class ContactGroupEditFragment extends CMBaseFragment {

    protected View backView;
    protected View okView;

    protected View iconLayout;
    protected View nameLayout;
    protected View memoLayout;
    protected ImageView photoView;
    protected TextView nameView;
    protected TextView memoView;

    protected DGroupModel groupModel;
    protected String keepName;
    /**
     * Set just before the avatar save and applied in onResume, so text typed but not yet submitted
     * survives the observer calling setViews after the save.
     */
    protected String keepMemo;
    /**
     * Uploaded by the OK handler only when non-null, and recycled in onDestroy.
     */
    protected Bitmap mGroupIconBitmap;

    /**
     * The Handler binds to the looper of the thread creating the fragment, so onChange and its
     * setViews call are delivered there rather than on the thread that saved.
     */
    protected ContentObserver dataChangedObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            setViews();
        }
    };

    /**
     * Receives the processed bitmap and the activity that produced it; uploading, updating and
     * saving happen on a background thread while a non-cancelable progress dialog blocks input.
     */
    protected Method.Action2<Activity, Bitmap> handledListener = new Method.Action2<Activity, Bitmap>() {
        @Override
        public void invoke(final Activity handleActivity, final Bitmap bm) {
            final ProgressDialog progressDialog = new ProgressDialog(handleActivity);
            progressDialog.setMessage(getResources().getString(R.string.contact_data_posting));
            progressDialog.setCancelable(false);
            progressDialog.show();

            final Thread thread = new Thread() {
                byte[] bs;
                public void run() {
                    try{
                        bs = GraphicsHelper.bitmap2Bytes(bm);

                        final String filePath = HttpRequestClient.uploadFile(bs);
                        // An empty returned path counts as a failed upload and is reported through
                        // the catch block's error dialog.
                        if(TextUtils.isEmpty(filePath))
                            throw new Exception("上传头像出错!");

                        // Clears the cached image for this group before the avatar changes, so the
                        // new picture is not hidden by a stale cache entry.
                        ModuleApiManager.getContactApi().removeImageCache(2, groupModel.getGroupId());

                        groupModel.setAvatar(filePath);
                        // Captured before save() triggers the observer, which would otherwise
                        // overwrite the fields with the stored name and notes.
                        keepName = nameView.getText().toString();
                        keepMemo = memoView.getText().toString();
                        // The server's reply is ignored here, unlike the OK path, which merges it
                        // back into the model.
                        ContactBusiness.updateGroup(groupModel, null, null);

                        groupModel.save();

                        // Dialog and activity calls must run on the UI thread, so the result is
                        // posted back there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.success("提交成功！", new Method.Action() {
                                    @Override
                                    public void invoke() {
                                        // Returns the uploaded path to the handling activity's
                                        // caller with RESULT_OK, closes it, then reloads photoView
                                        // from the download base URL plus the new avatar path.
                                        Intent intent = new Intent();
                                        intent.putExtra("filePath", filePath);
                                        handleActivity.setResult(Activity.RESULT_OK, intent);
                                        handleActivity.finish();
                                        ImageLoader.getInstance().displayImage(HttpRequestClient.WEB_FILEPATH_DOWNLOAD + groupModel.getAvatar(), photoView, CommonStatic.genDisplayImageOptions(200));
                                    }
                                });
                            }
                        });
                    }catch (final java.lang.Exception e){
                        // Any failure in upload, update or save ends in the progress dialog's
                        // error state showing the exception message; the handling activity stays
                        // open.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.error(e.getMessage(), null);
                            }
                        });
                    }
                }
            };
            thread.start();
        }
    };

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // groupModel must exist before onViewCreated calls setViews and builds the observer URI,
        // so it is loaded before inflation; the keyboard is kept hidden on entry.
        initData();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return inflater.inflate(R.layout.contact_group_edit_activity, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setViews();
        // Watches only this group's URI; false means changes to descendant URIs are not reported.
        Uri uri = ContentProvider.createDUri(DGroupModel.class, groupModel.getGroupId());
        registerContentObserver(uri, false, dataChangedObserver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only non-empty saved text is restored, and both fields are cleared afterwards so a later
        // resume cannot reapply stale text.
        if(!TextUtils.isEmpty(keepName))
            nameView.setText(keepName);
        if(!TextUtils.isEmpty(keepMemo))
            memoView.setText(keepMemo);
        keepName = null;
        keepMemo = null;
    }

    @Override
    public void onDestroy() {
        // The check avoids recycling twice or touching a null bitmap.
        if(mGroupIconBitmap != null && !mGroupIconBitmap.isRecycled())
            mGroupIconBitmap.recycle();
        super.onDestroy();
    }

    protected void initData() {
        Intent intent = getIntent();
        String groupId = intent.getStringExtra("groupId");

        // Every later step reads groupModel, so this lookup fixes which group the screen edits.
        groupModel = DGroupModel.getById(groupId);
    }

    @Override
    protected void initViews() {
        super.initViews();

        backView = findViewById(R.id.back_view);
        okView = findViewById(R.id.ok_view);
        iconLayout = findViewById(R.id.icon_layout);
        nameLayout = findViewById(R.id.name_layout);
        memoLayout = findViewById(R.id.memo_layout);
        photoView = (ImageView) findViewById(R.id.photo_view);
        nameView = (TextView) findViewById(R.id.name_view);
        memoView = (TextView) findViewById(R.id.memo_view);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving with a name or description different from the model asks for
                // confirmation; the dialog's callback finishes without saving.
                if(checkChanged(nameView.getText().toString(), memoView.getText().toString())) {
                    CommonDialog dialog = new CommonDialog(getActivity());

                    dialog.showCommonDialog("确认退出", "确定不保存修改就退出吗？", new Method.Action1<String>() {
                        @Override
                        public void invoke(String info) {
                            finish();
                        }
                    });
                } else {
                    finish();
                }
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or whitespace-only name is rejected before any network work starts.
                if(StringUtil.isNullOrWhiteSpace(nameView.getText().toString()))
                {
                    Toast.makeText(getActivity(), "群组名不能为空！", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getResources().getString(R.string.contact_data_posting));
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    Thread thread = new Thread() {
                        public void run() {
                            // Old values are kept so a failure can put the in-memory model back,
                            // since the new text is written into it before the request.
                            final String oldName = groupModel.getName();
                            final String oldNotes = groupModel.getNotes();
                            groupModel.setName(nameView.getText().toString());
                            groupModel.setNotes(memoView.getText().toString());
                            try {
                                if (mGroupIconBitmap != null) {
                                    byte[] bs = GraphicsHelper.bitmap2Bytes(mGroupIconBitmap);
                                    String groupIcon = HttpRequestClient.uploadFile(bs);
                                    if (TextUtils.isEmpty(groupIcon))
                                        throw new RuntimeException("修改群组头像失败！");

                                    ModuleApiManager.getContactApi().removeImageCache(2, groupModel.getGroupId());

                                    groupModel.setAvatar(groupIcon);
                                }

                                // The server's group JSON is filled into the existing model so
                                // values it returns are the ones saved locally.
                                JSONObject jGroupObject = ContactBusiness.updateGroup(groupModel, null, null);
                                GsonFill.fill(GsonFactory.createGsonBuilder(), jGroupObject.toString(), groupModel);
                                groupModel.save();

                                progressDialog.success("提交成功！", new Method.Action(){
                                    @Override
                                    public void invoke() {
                                        // After success, a timer-task broadcast goes out
                                        // application-wide, then RESULT_OK is returned and the
                                        // screen closes.
                                        CMBaseApplication.Instance.sendBroadcast(new Intent(CommonStatic.ACTION_INVOKE_TIMER_TASK));
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                });

                            } catch (final java.lang.Exception e) {
                                e.printStackTrace();
                                // Reverts name and notes only; any avatar already set earlier in
                                // the try block stays on the model.
                                groupModel.setName(oldName);
                                groupModel.setNotes(oldNotes);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.error(e.getMessage(), null);
                                    }
                                });
                            }
                        }
                    };
                    thread.start();
                }
            }
        });

        iconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PictureActionSheet pictureActionSheet = new PictureActionSheet(getActivity());
                // The sheet yields a file path, which is passed on for processing with
                // handledListener as the completion callback.
                pictureActionSheet.show(getBaseActivity(), new Method.Action1<String>(){
                    @Override
                    public void invoke(String filePath) {
                        PictureHandleActivity.startPictureHandleActivity(getActivity(), filePath, handledListener);
                    }
                });
            }
        });

        // Returning true for Enter key events marks them handled, so the default action for Enter
        // is skipped.
        nameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // IME actions deliver no key event
                return keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });

        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the text editor for nameView with 30 as the final argument; groupModel's
                // name itself changes only in the OK handler.
                EditActivity.toTextView(getBaseActivity(), nameView, "修改群名称", 30);
            }
        });

        memoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same editor flow for the description, passing 150 as the final argument.
                EditActivity.toTextView(getBaseActivity(), memoView, "修改群描述", 150);
            }
        });
    }

    /**
     * Null on either side counts as empty, so a null stored note and an empty field compare equal,
     * e.g. notes null and memo "" give false.
     */
    protected boolean checkChanged(String name, String memo) {
        if(name == null) name = "";
        if(memo == null) memo = "";
        String rawName = groupModel.getName();
        if(rawName == null) rawName = "";
        String rawMemo = groupModel.getNotes();
        if(rawMemo == null) rawMemo = "";
        if(!name.equals(rawName) ||
                !memo.equals(rawMemo))
            return true;
        return false;
    }

    protected void setViews() {
        nameView.setText(groupModel.getName());
        memoView.setText(groupModel.getNotes());
        // The avatar is resolved from the group id, with the group's name also passed to
        // ContactAvatarManager.
        ContactAvatarManager.getInstance().setAvatar(photoView, 2, groupModel.getGroupId(), groupModel.getName());
    }
}
