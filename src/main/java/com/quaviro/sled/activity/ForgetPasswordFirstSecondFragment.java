/*
 * Second step of phone-based password recovery: it reads the phone number and the verification
 * token (idCode) from the hosting intent, and it sends the new password to the server. onCreate
 * must run before any click, because it fills the two fields that the reset request sends. The
 * Complete button is enabled only while both password fields hold an allowed length. A click
 * checks that the two entries match, hashes the password and calls AuthService.resetPsw off the
 * main thread. On success it opens the login screen, and on an "invalid" result it returns to the
 * previous step.
 */
package com.quaviro.sled.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import bingo.security.utils.MD5;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.authentication.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.http.AuthService;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.rx.DataResultException;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.ProgressDialog;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ForgetPasswordFirstSecondFragment extends CMBaseFragment {
    /**
     * Filled in onCreate from the "mobile" and "idCode" extras that
     * ForgetPasswordFirstStepFragment puts on the intent; the reset request sends both.
     */
    protected String mobile;
    protected String idCode;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A null parent means the layout root's XML layout params are not applied at inflation
        // time.
        return inflater.inflate(R.layout.forget_password_second_step_fragment, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra keys must stay in step with the keys the first step writes; a missing extra
        // leaves the field null.
        Intent intent = getIntent();
        mobile = intent.getStringExtra("mobile");
        idCode = intent.getStringExtra("idCode");
    }

    protected View backView;
    protected EditText newPasswordView;
    protected EditText newPasswordAgainView;
    protected View completeButton;

    @Override
    protected void initViews() {
        super.initViews();

        backView = findViewById(R.id.back_view);
        newPasswordView = (EditText) findViewById(R.id.new_password_view);
        newPasswordAgainView = (EditText) findViewById(R.id.new_password_again_view);
        completeButton = findViewById(R.id.complete_button);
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

        completeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String newPassword = newPasswordView.getText().toString();
                String newPasswordAgain = newPasswordAgainView.getText().toString();
                // The match check runs before any dialog or request, so a mismatch costs only a
                // toast and the method returns.
                if(!newPassword.equals(newPasswordAgain)) {
                    BaseApplication.Instance.postToast("密码不一致，请重新设置", Toast.LENGTH_SHORT);
                    return;
                }

                // The dialog cannot be cancelled, which blocks further taps until one of the
                // observer callbacks reports a result.
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("修改密码中...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Only the MD5 hash of the password is passed to resetPsw. The request runs on the
                // io scheduler, and the callbacks run on the main thread so they can update the
                // dialog and navigate.
                AuthService.Instance.resetPsw(idCode, mobile, MD5.encrypt(newPassword))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Object>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // When the server result R equals "invalid", the dialog is
                                // dismissed with no error text and the user is sent back to the
                                // first step.
                                if (e instanceof DataResultException){
                                    DataResultException dataResultException = (DataResultException) e;
                                    String status = (String) dataResultException.getDataResult().getR();
                                    if (status.equals("invalid")){
                                        progressDialog.dismiss();
                                        onBackPressed();
                                        return;
                                    }
                                }
                                 // Every other failure shows the exception text through
                                 // CustomException.formatMessage, which receives a fallback
                                 // message.
                                 progressDialog.error(CustomException.formatMessage(e, "修改失败！"), null);
                            }

                            @Override
                            public void onNext(Object o) {
                                // The login screen opens from the action passed to the dialog's
                                // success call, not directly in onNext.
                                progressDialog.success("修改成功！", new Method.Action() {
                                    @Override
                                    public void invoke() {
                                        ModuleApiManager.getAuthApi().goLoginActivity(getActivity());
                                    }
                                });

                            }
                        });
            }
        });
        TextWatcher completeButtonStateListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both lengths must fall between 6 and 16 inclusive: 5 characters disables the
                // button, 6 or 16 enables it, and 17 disables it. This check does not compare the
                // two fields; the click handler does that.
                completeButton.setEnabled(newPasswordView.getText().length() > 5 && newPasswordView.getText().length() < 17 &&
                        newPasswordAgainView.getText().length() > 5 && newPasswordAgainView.getText().length() < 17);
            }
        };
        newPasswordView.addTextChangedListener(completeButtonStateListener);
        newPasswordAgainView.addTextChangedListener(completeButtonStateListener);
        // Called once by hand so the button starts disabled while the fields are empty; the
        // Editable argument is never read, so null is accepted.
        completeButtonStateListener.afterTextChanged(null);
    }
}
