/*
 * Lets the user enter a mobile number, get an SMS code and check that code before opening the
 * simulated-experience list. Tapping the get-code view checks the number, shows a progress dialog
 * the user cannot cancel, and calls checkMobileAndSendSms with 3. The work runs on the io
 * scheduler and results come back on the main thread. An error whose payload has "result" equal to
 * "1" means the number is already registered, and the user is offered login or password reset
 * instead of an error. The next button calls checkMobileAndVerifyCode the same way and then opens
 * SimulateExperienceFragment with the number. Text watchers keep the next button and the clear
 * view in step with the two fields.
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

import com.quaviro.sled.authentication.R;
import com.quaviro.sled.exception.CustomException;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.http.CommonService;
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

public class SimulateExperienceByMobileFragment  extends CMBaseFragment {
    protected MobileVerifyView mobileVerifyView;
    protected View backView;
    protected View nextButton;

    @Nullable
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated with a null parent, so the layout-parameter attributes on the
        // layout's root element are ignored.
        return inflater.inflate(R.layout.simulate_experience_by_mobile_fragment, null);
    }

    /**
     * initListeners uses these three fields, so they must be assigned before it runs.
     */
    @Override
    protected void initViews() {
        super.initViews();
        backView = findViewById(R.id.back_view);
        mobileVerifyView = (MobileVerifyView) findViewById(R.id.mobile_verify_view);
        nextButton = findViewById(R.id.next_button);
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
        // Sends an SMS code only when validMobile accepts the typed number; otherwise nothing is
        // requested.
        mobileVerifyView.getVerifyCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String mobile = mobileVerifyView.mobileView.getText().toString();
                if(mobileVerifyView.validMobile(mobile)){
                    // The dialog cannot be cancelled, so it stays up until one of the observer
                    // callbacks below dismisses it or changes its state.
                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("获取验证码...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Subscribing on io and observing on the main thread lets the callbacks touch
                    // the dialog and the views directly.
                    CommonService.Instance.checkMobileAndSendSms(mobile, 3)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<DataResult<HashMap<String, String>>>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    // The server's DataResult is read from the exception, and its
                                    // r payload is treated as a map. Only "result" equal to "1"
                                    // takes the registered-number path; a null map or any other
                                    // error falls through to the generic message.
                                    if(e instanceof DataResultException){
                                        DataResultException dataResultException = (DataResultException)e;
                                        Map stringStringHashMap = (Map) dataResultException.getDataResult().getR();
                                        if(stringStringHashMap != null && "1".equals(stringStringHashMap.get("result"))){
                                            // This path dismisses the dialog instead of calling
                                            // error, because a choice dialog replaces it.
                                            progressDialog.dismiss();
                                            // Offers two follow-ups: one callback opens the
                                            // forgot-password flow and the other opens the login
                                            // screen, both started from this fragment's activity.
                                            new CommonDialog((Activity)getContext())
                                                    .showCommonDialog("提示", false, "你输入的手机号已经注册，你可以马上登录，或者去重置密码。"
                                                            , "马上登录", "重置密码", new Method.Action1<String>() {
                                                                @Override
                                                                public void invoke(String s) {
                                                                    ModuleApiManager.getAuthApi().forgetPwd(getActivity());
                                                                }
                                                            }, new Method.Action() {
                                                                @Override
                                                                public void invoke() {
                                                                    ModuleApiManager.getAuthApi().goLoginActivity(getActivity());
                                                                }
                                                            }, false);
                                            // The return skips the generic error report below,
                                            // which would otherwise act on the dialog that was
                                            // just dismissed.
                                            return ;
                                        }
                                    }

                                    // Shows the error through formatMessage, with a default text
                                    // that says the fetch failed.
                                    progressDialog.error(CustomException.formatMessage(e, "获取失败！"), null);
                                }

                                @Override
                                public void onNext(DataResult<HashMap<String, String>> o) {
                                    // Starts with a default "SMS sent" tip and uses the server's m
                                    // message instead whenever it is non-empty.
                                    String tip = "短信已下发，请注意接收";
                                    if(!TextUtils.isEmpty(o.getM())){
                                        tip = o.getM();
                                    }
                                    progressDialog.success(tip, null);
                                    // The resend countdown starts only after a successful send, so
                                    // a failed request leaves the get-code view free to use.
                                    mobileVerifyView.verifyCodeCountdown();
                                }
                            });
                    // Focus moves to the code field as soon as the request is issued, without
                    // waiting for the response.
                    mobileVerifyView.verifyCodeView.requestFocus();
                }
            }
        });
        mobileVerifyView.delView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobileVerifyView.mobileView.setText("");
                mobileVerifyView.delView.setVisibility(View.INVISIBLE);
            }
        });
        // Checks the number and the entered code together; the next screen opens only if the
        // server accepts both.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String mobile = mobileVerifyView.getMobile();
                if(mobileVerifyView.validMobile(mobile)){
                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("验证中...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Passes the number, the code read from mobileVerifyView and the same 3 that
                    // the SMS request uses.
                    CommonService.Instance.checkMobileAndVerifyCode(mobile, mobileVerifyView.getVerifyCode(), 3)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<DataResult<String>>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    // Every verification error is reported the same way; this path
                                    // has no registered-number case.
                                    progressDialog.error(CustomException.formatMessage(e, "验证失败！"), null);
                                }

                                @Override
                                public void onNext(DataResult<String> o) {
                                    // Navigation runs in the success dialog's callback, and the
                                    // verified number is passed on as the "mobile" extra.
                                    progressDialog.success("验证成功！", new Method.Action() {
                                        @Override
                                        public void invoke() {
                                            Intent intent = NormalFragmentActivity.makeIntent(getActivity(), SimulateExperienceFragment.class);
                                            intent.putExtra("mobile", mobile);
                                            startActivity(intent);
                                        }
                                    });
                                }
                            });
                }
            }
        });

        // This one watcher is attached to both the number field and the code field, so an edit in
        // either one re-evaluates the button.
        TextWatcher nextButtonStateListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enabled only when both fields are non-empty; for example, a number with an empty
                // code leaves the button disabled.
                nextButton.setEnabled(mobileVerifyView.getMobile().length()>0 && mobileVerifyView.getVerifyCode().length()>0);
            }
        };
        mobileVerifyView.mobileView.addTextChangedListener(nextButtonStateListener);
        mobileVerifyView.verifyCodeView.addTextChangedListener(nextButtonStateListener);
        // This second watcher is only on the number field and controls the clear view.
        mobileVerifyView.mobileView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear view is visible only while the number field has text, which matches
                // what the clear click handler resets.
                mobileVerifyView.delView.setVisibility(TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);
                mobileVerifyView.isFocus();
            }
        });
        mobileVerifyView.isFocus();
        // Sets the button's starting state. Passing null works because the shared watcher never
        // reads its argument, so two empty fields leave the button disabled.
        nextButtonStateListener.afterTextChanged(null);
    }
}
