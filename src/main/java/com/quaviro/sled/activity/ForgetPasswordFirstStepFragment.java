/*
 * First step of phone-based password recovery: the user enters a phone number, requests an SMS
 * code, enters that code and verifies it. The code request and the verify call both go through
 * CommonService on the io scheduler and report back on the main thread through a ProgressDialog. A
 * successful verify returns a token (dataResult.getR()). That token and the phone number are
 * passed as extras to ForgetPasswordFirstSecondFragment, hosted in NormalFragmentActivity. When
 * that screen returns, the code countdown is stopped. Text watchers keep the Next button and the
 * clear-number icon in step with the input fields.
 */
package com.quaviro.sled.activity;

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
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.MobileVerifyView;
import com.quaviro.sled.view.ProgressDialog;

import java.util.HashMap;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ForgetPasswordFirstStepFragment extends CMBaseFragment {
    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forget_password_first_step_fragment, null);
    }

    protected View backView;
    /**
     * A composite input view. This fragment reaches into its public child views (mobileView,
     * verifyCodeView, getVerifyCodeView, delView) and helper methods directly.
     */
    protected MobileVerifyView mobileVerifyView;
    protected View nextButton;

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
        mobileVerifyView.getVerifyCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the number straight from the input field, while the Next handler uses
                // getMobile().
                final String mobile = mobileVerifyView.mobileView.getText().toString();
                // An invalid number stops here, with no dialog and no request.
                if (mobileVerifyView.validMobile(mobile)) {
                    final ProgressDialog progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage("获取验证码...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Sends the SMS code request. The same value 2 is passed to
                    // checkMobileAndVerifyCode below.
                    CommonService.Instance.checkMobileAndSendSms(mobile, 2)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<DataResult<HashMap<String, String>>>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    progressDialog.error(CustomException.formatMessage(e, "获取失败！"), null);
                                }

                                @Override
                                public void onNext(DataResult<HashMap<String, String>> dataResult) {
                                    // The server's own message M replaces the default text
                                    // whenever it is non-empty.
                                    String msg = "短信已下发，请注意接收";
                                    if (!TextUtils.isEmpty(dataResult.getM())) {
                                        msg = dataResult.getM();
                                    }
                                    progressDialog.success(msg, null);
                                    // The countdown starts only after a successful send, so a
                                    // failed request leaves the code button as it was.
                                    mobileVerifyView.verifyCodeCountdown();
                                }
                            });

                    // Focus moves to the code field as soon as the request is issued, without
                    // waiting for its result.
                    mobileVerifyView.verifyCodeView.requestFocus();

                }
            }
        });
        mobileVerifyView.delView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires nextButtonStateListener and the visibility watcher,
                // so the Next button becomes disabled.
                mobileVerifyView.mobileView.setText("");
                mobileVerifyView.delView.setVisibility(View.INVISIBLE);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String mobile = mobileVerifyView.getMobile();

                if (mobileVerifyView.validMobile(mobile)) {

                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("验证中...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Verifies the entered code for this number. On success, R carries the token
                    // that the second step sends with the reset.
                    CommonService.Instance.checkMobileAndVerifyCode(mobile, mobileVerifyView.getVerifyCode(), 2)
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
                                public void onNext(final DataResult<String> dataResult) {
                                    progressDialog.success("验证成功！", new Method.Action() {
                                        @Override
                                        public void invoke() {
                                            // These extra keys must match the ones that
                                            // ForgetPasswordFirstSecondFragment.onCreate reads.
                                            Intent intent = NormalFragmentActivity.makeIntent(getActivity(), ForgetPasswordFirstSecondFragment.class);
                                            intent.putExtra("mobile", mobile);
                                            intent.putExtra("idCode", dataResult.getR());
                                            // The result callback is an inner class of the host
                                            // activity. Whatever result the second step returns,
                                            // the running code countdown is stopped.
                                            startActivityForResult(intent, activity.new ActivityResultAction() {
                                                @Override
                                                public void run(Integer requestCode, Integer resultCode, Intent data) {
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
        TextWatcher nextButtonStateListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Requires only that both fields be non-empty; the number's format is checked
                // later by validMobile on click.
                nextButton.setEnabled(mobileVerifyView.getMobile().length() > 0 && mobileVerifyView.getVerifyCode().length() > 0);
            }
        };
        // One watcher instance serves both fields, so an edit in either field re-evaluates the
        // button.
        mobileVerifyView.mobileView.addTextChangedListener(nextButtonStateListener);
        mobileVerifyView.verifyCodeView.addTextChangedListener(nextButtonStateListener);
        mobileVerifyView.mobileView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon shows only while the number field has text; for example, deleting
                // the last digit hides it.
                mobileVerifyView.delView.setVisibility(TextUtils.isEmpty(s.toString()) ? View.INVISIBLE : View.VISIBLE);
                mobileVerifyView.isFocus();
            }
        });
        mobileVerifyView.isFocus();
        // Sets the initial Next button state; the Editable argument is unused, so passing null is
        // harmless.
        nextButtonStateListener.afterTextChanged(null);
    }
}
