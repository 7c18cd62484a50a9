/*
 * Lets the user write a short note and send a friend request to the user passed in the intent
 * extra "model". The views are looked up in initViews and wired in initListeners, and
 * onViewCreated fills the note with a default greeting built from the logged-in user's name.
 * Tapping the ok view runs submit, which posts the request on an IO thread. On success it records
 * the sent request locally as an ApplyFriendUserModel and closes the screen with RESULT_OK once
 * the progress dialog reports success.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.contact.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.ContactService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.model.ApplyFriendUserModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ProgressDialog;
import com.quaviro.sled.view.ViewUtil;

import java.util.Date;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ContactApplyFriendFragment extends CMBaseFragment {

    protected View backView;
    protected View okView;
    protected EditText markView;
    protected TextView sizeView;
    protected TextView maxSizeView;
    protected DUserModel userModel;
    /**
     * Character limit for the note: the input filter enforces it, maxSizeView shows it, and submit
     * checks it again.
     */
    protected static final int MAX_SIZE = 25;
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_apply_friend_activity,null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Target of the request; submit and its success callback read its id and name, so the
        // caller must always supply the "model" extra.
        userModel = (DUserModel)getIntent().getSerializableExtra("model");
        maxSizeView.setText(""+MAX_SIZE);
        // The field is emptied first so the inserted greeting becomes the only text in it.
        markView.setText("");
        ViewUtil.insertText(markView,"我是" + ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getName());
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        okView = findViewById(R.id.ok_view);
        markView = (EditText)findViewById(R.id.mark_view);
        sizeView = (TextView)findViewById(R.id.size_view);
        maxSizeView = (TextView)findViewById(R.id.max_size_view);
        // LengthFilter cuts typed or pasted input at 25 characters, so the length check in submit
        // does not trip for text entered through this field.
        markView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_SIZE)});
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        markView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts UTF-16 chars, not words: a 10-character note shows "10" next to the "25"
                // in maxSizeView.
                sizeView.setText(""+s.toString().length());
            }
        });
    }

    protected void submit(){
        final String content = markView.getText().toString();
        // Over-limit text only shows a toast; no dialog is opened and no request is sent.
        if(content.length() > MAX_SIZE){
            BaseApplication.Instance.postToast(String.format("字数不能超过%s字！",MAX_SIZE), Toast.LENGTH_SHORT);
        }else {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("正在发起申请添加，请等候...");
            // The dialog can't be dismissed by the user, so the screen stays blocked until error
            // or success replaces it.
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Network work runs on the IO scheduler, and results are delivered on the main thread,
            // where the dialog and the local save in the callbacks run.
            ContactService.Instance.addFriend(userModel.getUserId(), content)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<DataResult<Object>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the dialog shows the exception's message or the fallback
                            // text; nothing is saved locally and the screen stays open for another
                            // try.
                            progressDialog.error(CustomException.formatMessage(e,"申请失败！"), null);
                        }

                        @Override
                        public void onNext(DataResult<Object> dataResult) {
                            // The server accepted the request, so a local record is built:
                            // receiver false marks it as sent by this user, and the date is the
                            // local time now.
                            ApplyFriendUserModel applyFriendModel = new ApplyFriendUserModel();
                            applyFriendModel.setTargetUserId(userModel.getUserId());
                            applyFriendModel.setTargetUserName(userModel.getName());
                            applyFriendModel.setCreatedDate(new java.util.Date());
                            applyFriendModel.setContent(content);
                            applyFriendModel.setReceiver(false);
                            applyFriendModel.save();
                            progressDialog.success("发送申请成功！", new Method.Action() {
                                @Override
                                public void invoke() {
                                    // RESULT_OK tells the calling screen that a request was
                                    // actually sent before this one finishes.
                                    setResult(Activity.RESULT_OK);
                                    finish();
                                }
                            });
                        }
                    });
        }
    }
}
