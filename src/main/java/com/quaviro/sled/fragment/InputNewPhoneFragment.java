/*
 * Lets the user move the account to a new phone number in two steps. The get-code control checks
 * the typed number and asks the server to vet it and text a code. The next button then sends the
 * number and code for checking, and on success passes the server's returned value, with the
 * number, to the number-change call. Each request runs on an io thread and reports back on the
 * main thread through a progress dialog. After a completed change, a dialog's button logs the user
 * out.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.http.CommonService;
import com.quaviro.sled.http.SettingService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.rx.DataResultException;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.CommonDialogSingle;
import com.quaviro.sled.view.MobileVerifyView;
import com.quaviro.sled.view.ProgressDialog;

import java.util.HashMap;
import java.util.Map;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InputNewPhoneFragment extends CMBaseFragment {

    private ImageView backImg;
    /**
     * Compound view that holds the number field, code field, clear icon and get-code control;
     * nearly every listener below attaches to one of its members.
     */
    private MobileVerifyView mobileVerifyView;
    private View nextButton;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_settings_input_new_phone_layout, null);
    }

    @Override
    protected void initViews(){
        super.initViews();
        backImg = (ImageView) findViewById(R.id.back_img);
        mobileVerifyView = (MobileVerifyView) findViewById(R.id.mobile_verify_view);
        nextButton = findViewById(R.id.next_button);
        // Sets the caption shown for the number field so the page reads as asking for the new
        // number.
        mobileVerifyView.setTvMobileView("新手机");
    }

    @Override
    protected void initListeners(){
        super.initListeners();
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mobileVerifyView.getVerifyCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = mobileVerifyView.mobileView.getText().toString();
                // The number must pass validMobile first; when it fails, no dialog opens and no
                // request is sent.
                if(mobileVerifyView.validMobile(mobile)) {
                    ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("获取验证码...");
                    // The dialog can't be cancelled by the user, so it stays up until onError or
                    // onNext dismisses it or shows a result.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Passes the same second argument, 1, that the verify call at the next button
                    // passes.
                    CommonService.Instance.checkMobileAndSendSms(mobile, 1)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<DataResult<HashMap<String, String>>>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    // Only a DataResultException gets the special handling; any
                                    // other throwable goes straight to the generic error message.
                                    if (e instanceof DataResultException) {
                                        progressDialog.dismiss();
                                        DataResultException dataResultException = (DataResultException) e;
                                        // "1" means the number is already registered to an account
                                        Object payload = dataResultException.getDataResult().getR();
                                        // The payload must be a Map whose "result" entry equals
                                        // "1"; a payload of another type, or any other value,
                                        // falls through to the error message.
                                        if (payload instanceof Map && "1".equals(((Map) payload).get("result"))) {

                                            CommonDialogSingle commonDialog = new CommonDialogSingle((Activity) getContext());
                                            commonDialog.showCommonDialog("提示", false, "你输入的手机号已经注册账号,请输入其他未注册的手机号", "关闭", null, true);
                                            // Returning here keeps the generic error message from
                                            // replacing the dialog just shown.
                                            return;
                                        }
                                    }
                                    progressDialog.error(CustomException.formatMessage(e, "获取失败！"), null);
                                }

                                @Override
                                public void onNext(DataResult<HashMap<String, String>> dataResult) {
                                    String msg = "短信已下发，请注意接收";
                                    // The server's own message wins; a null or empty one leaves
                                    // the default text.
                                    if (!TextUtils.isEmpty(dataResult.getM())) {
                                        msg = dataResult.getM();
                                    }
                                    progressDialog.success(msg, null);
                                    // The resend countdown starts only after a successful send, so
                                    // a failed request leaves the control usable.
                                    mobileVerifyView.verifyCodeCountdown();
                                }
                            });
                    // Runs as soon as the request is subscribed, without waiting for the reply, so
                    // focus moves to the code field while the request is in flight.
                    mobileVerifyView.verifyCodeView.requestFocus();
                }
            }
        });
        mobileVerifyView.delView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text also fires the watchers below, which disable the next button
                // because the number is now empty.
                mobileVerifyView.mobileView.setText("");
                mobileVerifyView.delView.setVisibility(View.INVISIBLE);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String mobile = mobileVerifyView.getMobile();
                if(mobileVerifyView.validMobile(mobile)) {
                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("验证中...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Both the number and the typed code go up together; the value this call
                    // returns is the one the number-change request needs.
                    CommonService.Instance.checkMobileAndVerifyCode(mobile, mobileVerifyView.getVerifyCode(),1)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<DataResult<String>>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    // isInvalid handles the "invalid" payload by closing the
                                    // dialog and leaving the page; every other error shows the
                                    // formatted message.
                                    if(!isInvalid(e, progressDialog))
                                        progressDialog.error(CustomException.formatMessage(e, "验证失败！"), null);
                                }

                                @Override
                                public void onNext(final DataResult<String> dataResult) {
                                    // The change request starts from the success dialog's
                                    // callback, not directly in onNext, so the user sees the
                                    // success message first; the same dialog is reused for its
                                    // errors.
                                    progressDialog.success("验证成功！", new Method.Action() {
                                        @Override
                                        public void invoke() {
                                            // dataResult.getR() from the verify step is forwarded
                                            // unchanged as the second argument of the change call.
                                            SettingService.Instance.changeMobile(mobile, dataResult.getR())
                                                    .subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(new Observer<DataResult<String>>() {
                                                        @Override
                                                        public void onCompleted() {

                                                        }

                                                        @Override
                                                        public void onError(Throwable e) {
                                                            if (!isInvalid(e, progressDialog))
                                                                progressDialog.error(CustomException.formatMessage(e, "验证失败！"), null);
                                                        }

                                                        @Override
                                                        public void onNext(DataResult<String> stringDataResult) {
                                                            CommonDialogSingle commonDialog = new CommonDialogSingle(getActivity());
                                                            // The number in the message is read from the field
                                                            // at this moment, not from the captured mobile
                                                            // value.
                                                            commonDialog.showCommonDialog("提示", false,
                                                                    "手机号已经更换为" + mobileVerifyView.mobileView.getText() + "，请使用新手机号码重新登录。",
                                                                    "重新登录", new Method.Action1<String>() {
                                                                        @Override
                                                                        public void invoke(String value) {
                                                                            // Logout runs only when the dialog's button is
                                                                            // pressed; the string passed to the action is
                                                                            // ignored.
                                                                            ModuleApiManager.getAuthApi().logout();
                                                                        }
                                                                    }, true);
                                                        }
                                                    });
                                        }
                                    });
                                }
                            });
                }
            }
        });

        // One watcher is shared by both fields so the button state is recomputed whichever field
        // changes.
        TextWatcher nextButtonStateListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enabled only when both fields hold at least one character; for example a typed
                // number with an empty code leaves the button disabled, and no format check
                // happens here.
                nextButton.setEnabled(mobileVerifyView.getMobile().length() > 0 && mobileVerifyView.getVerifyCode().length() > 0);
            }
        };
        mobileVerifyView.mobileView.addTextChangedListener(nextButtonStateListener);
        mobileVerifyView.verifyCodeView.addTextChangedListener(nextButtonStateListener);
        // This second watcher is on the number field only and keeps the clear icon in step with
        // its text.
        mobileVerifyView.mobileView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the clear icon while the field has text and hides it when the field is
                // emptied.
                mobileVerifyView.delView.setVisibility(TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);
                mobileVerifyView.isFocus();

            }
        });
        mobileVerifyView.isFocus();
        // Sets the button's starting state before any typing; passing null is fine because this
        // method never reads its argument.
        nextButtonStateListener.afterTextChanged(null);
    }

    // Closes the dialog and leaves the page when the server answers "invalid"
    private boolean isInvalid(Throwable e, ProgressDialog progressDialog) {
        // Anything other than a DataResultException is left for the caller to report.
        if(e instanceof DataResultException) {
            DataResultException dataResultException = (DataResultException)e;
            // The payload is compared as a string against "invalid"; any other value returns false
            // so the caller shows its error.
            if(((String) dataResultException.getDataResult().getR()).equals("invalid")) {
                progressDialog.dismiss();
                // After the dialog is dismissed, the back action leaves the page instead of
                // showing an error.
                onBackPressed();
                return true;
            }
        }
        return false;
    }
}
