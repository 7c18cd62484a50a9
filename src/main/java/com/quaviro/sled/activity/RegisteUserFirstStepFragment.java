/*
 * First step of user sign-up: the user enters a mobile number, asks for an SMS code, then submits
 * the number and code to be checked. Both requests go through CommonService on the io scheduler,
 * with results handled on the main thread, and each is shown in a non-cancelable ProgressDialog
 * that reports success or the formatted error. A successful check opens
 * RegisteUserSecondStepFragment in a NormalFragmentActivity with the number as the "mobile" extra,
 * and the code countdown stops when that screen returns a result. Text watchers enable the next
 * button only while both fields hold text, and show the clear button only while the number field
 * has text.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.http.CommonService;
import com.quaviro.sled.http.HttpRequest;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.rx.DataResultException;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.CommonDialog;
import com.quaviro.sled.view.MobileVerifyView;
import com.quaviro.sled.view.ProgressDialog;

import java.util.HashMap;
import java.util.Map;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RegisteUserFirstStepFragment extends CMBaseFragment {

    protected View backView;
    protected MobileVerifyView mobileVerifyView;
    protected View nextButton;
    private TextView serviceProvisionView;
    /**
     * Page address built once from ATCompileUtil.UAM_URL and a fixed path; the service-terms link
     * opens it in LinkWebviewActivity.
     */
    private String url = HttpRequest.packUrl(ATCompileUtil.UAM_URL, "themes/metronic/modules/install/agreement.html");

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout file's root is not given layout parameters
        // from container.
        return inflater.inflate(R.layout.registe_user_first_step_fragment, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        mobileVerifyView = (MobileVerifyView) findViewById(R.id.mobile_verify_view);
        nextButton = findViewById(R.id.next_button);
        serviceProvisionView = (TextView) findViewById(R.id.service_provision_view);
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
        serviceProvisionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkWebviewActivity.startActivity(getActivity(), "注册协议", url, false);
            }
        });

        mobileVerifyView.getVerifyCodeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the number field's raw text, while the next button uses getMobile(); in
                // both places validMobile must pass or no request is sent.
                String mobile = mobileVerifyView.mobileView.getText().toString();
                if (mobileVerifyView.validMobile(mobile)) {
                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("获取验证码...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    CommonService.Instance.checkMobileAndSendSms(mobile, 1)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<DataResult<HashMap<String, String>>>() {

                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    if (e instanceof DataResultException) {
                                        DataResultException exception = (DataResultException)e;
                                        // A failure whose DataResult payload is a Map with
                                        // "result" equal to the string "1" is treated as a number
                                        // that is already registered. The progress dialog is
                                        // dismissed and a choice dialog replaces the generic
                                        // error; any other exception or payload type falls through
                                        // to the error message below.
                                        if (exception.getDataResult().getR() instanceof Map && "1".equals(((Map) exception.getDataResult().getR()).get("result"))) {
                                            progressDialog.dismiss();
                                            new CommonDialog((Activity) getContext()).showCommonDialog("提示",
                                                    false,
                                                    "你输入的手机号已经注册，你可以马上登录，或者去重置密码。",
                                                    "马上登录",
                                                    "重置密码",
                                                    new Method.Action1<String>() {
                                                        @Override
                                                        public void invoke(String s) {
                                                            ModuleApiManager.getAuthApi().forgetPwd(getActivity());
                                                        }
                                                    },
                                                    new Method.Action() {
                                                        @Override
                                                        public void invoke() {
                                                            ModuleApiManager.getAuthApi().goLoginActivity(getActivity());
                                                        }
                                                    },false);
                                            // Returning keeps the generic error below from also
                                            // being reported on the already-dismissed progress
                                            // dialog.
                                            return;
                                        }
                                    }
                                    progressDialog.error(CustomException.formatMessage(e, "获取失败！"), null);
                                }

                                @Override
                                public void onNext(DataResult<HashMap<String, String>> t) {
                                    // The default text is used when the server message is null or
                                    // empty; otherwise the server's own message is shown.
                                    String message = "短信已下发，请注意接收";
                                    if (!TextUtils.isEmpty(t.getM()))
                                        message = t.getM();
                                    progressDialog.success(message, null);
                                    // The countdown starts only after the SMS request succeeds, so
                                    // a failed request starts no countdown.
                                    mobileVerifyView.verifyCodeCountdown();
                                }
                            });
                    // Runs right after subscribing, without waiting for the response, so focus
                    // moves to the code field while the request is still in flight.
                    mobileVerifyView.verifyCodeView.requestFocus();
                }
            }
        });
        mobileVerifyView.delView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mobileVerifyView.mobileView.setText("");
                // Emptying the field also triggers both text watchers, so the next button is
                // disabled as well.
                mobileVerifyView.delView.setVisibility(View.INVISIBLE);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Captured as final so the success callback passes on exactly the number that was
                // verified, even if the field changes afterwards.
                final String mobile = mobileVerifyView.getMobile();
                if (mobileVerifyView.validMobile(mobile)) {
                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("验证中...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Sends the number with whatever is in the code field; a rejection arrives in
                    // onError and is shown with the fallback failure text.
                    CommonService.Instance.checkMobileAndVerifyCode(mobile, mobileVerifyView.getVerifyCode(), 1)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<DataResult<String>>() {

                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    progressDialog.error(CustomException.formatMessage(e, "验证失败！"), null);
                                }

                                @Override
                                public void onNext(DataResult<String> t) {
                                    // The next screen is opened from the callback handed to
                                    // success, not directly in onNext.
                                    progressDialog.success("验证成功！", new Method.Action() {

                                        @Override
                                        public void invoke() {
                                            Intent intent = NormalFragmentActivity.makeIntent(getActivity(), RegisteUserSecondStepFragment.class);
                                            intent.putExtra("mobile", mobile);
                                            // ActivityResultAction is an inner class of the
                                            // hosting activity, hence the activity.new form; when
                                            // the second step returns, the code countdown is
                                            // stopped.
                                            startActivityForResult(intent, activity.new ActivityResultAction() {

                                                @Override
                                                public void run(Integer requestCode,
                                                                Integer resultCode, Intent data) {
                                                    mobileVerifyView.stopVerifyCodeCountdown();
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                }
            }
        });
        // One watcher instance serves both fields, so editing either one recomputes the button
        // state from the current text of both.
        TextWatcher nextButtonStateListener = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Ignores its Editable argument and reads both fields; for example, number "138"
                // with an empty code gives false and the button stays disabled.
                nextButton.setEnabled(mobileVerifyView.getMobile().length() > 0
                        && mobileVerifyView.getVerifyCode().length() > 0);
            }
        };
        mobileVerifyView.mobileView.addTextChangedListener(nextButtonStateListener);
        mobileVerifyView.verifyCodeView.addTextChangedListener(nextButtonStateListener);

        // A separate watcher on the number field only; it toggles the clear button with INVISIBLE
        // rather than GONE, so the button keeps its space in the layout.
        mobileVerifyView.mobileView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mobileVerifyView.delView.setVisibility(TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);
                mobileVerifyView.isFocus();
            }
        });
        mobileVerifyView.isFocus();
        // Called once with null to set the initial enabled state before any typing; null is
        // accepted because the argument is never read.
        nextButtonStateListener.afterTextChanged(null);
    }

}
