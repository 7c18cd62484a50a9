/*
 * Lets the user request a new password again for the name and email passed in the Intent, or close
 * the flow. The again button checks the network, shows a progress dialog and starts a background
 * thread that calls HttpRequestClient.getNewPwd. That thread parses the nested reply and posts a
 * Message to mHandler, which dismisses the dialog on the main thread and toasts the result. The
 * finish button also closes the forget-password screen if it is still open.
 */
package com.quaviro.sled.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.quaviro.sled.authentication.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.util.NetworkUtil;

import org.json.JSONObject;

/**
 * 提交新密码activity
 */
public class SubmitPwdActivity extends CMBaseActivity implements View.OnClickListener {

    private Button backBtn;//返回按钮


    private Button againBtn;//重新提交按钮


    private Button overBtn;//结束按钮


    private ProgressDialog mProgressDialog;//进度条


    /**
     * Used as msg.what to tell mHandler whether the request failed or succeeded.
     */
    private static final int REQUEST_FAIL_CODE = 0;

    private static final int REQUEST_SUCCESS_CODE = 1;


    private String name;

    private String email;//邮箱地址用于发送新密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        name = intent.getStringExtra("name");
        email = intent.getStringExtra("email");
        setContentView(R.layout.activity_submit_pwd_layout);


    }

    @Override
    protected void initViews() {
        super.initViews();
        backBtn = (Button) findViewById(R.id.back_btn);
        againBtn = (Button) findViewById(R.id.again_btn);
        overBtn = (Button) findViewById(R.id.over_btn);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backBtn.setOnClickListener(this);
        againBtn.setOnClickListener(this);
        overBtn.setOnClickListener(this);

    }

    /**
     * Reuses one dialog instance across repeated submissions, setting its message again each time.
     */
    private void bindProgressDialog(String message) {
        if (mProgressDialog == null)
            mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle("请稍候");
        mProgressDialog.setMessage(message);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * 提交数据线程
     */
    private void submitDataThread() {
        new Thread() {
            @Override
            public void run() {
                // state stays 0 unless the server's s field is 1. An exception anywhere, for
                // example a missing "getpassword" key, leaves state 0 and result empty, which
                // mHandler shows as the default failure text.
                int state = 0;
                String result = "";
                try {

                    JSONObject resultJson = HttpRequestClient.getNewPwd(name, email);
                    if (resultJson != null) { // 服务器响应成功
                        // The "getpassword" value is itself a JSON string and has to be parsed a
                        // second time.
                        String json = resultJson.getString("getpassword");
                        JSONObject jsonObject = new JSONObject(json);
                        state = jsonObject.getInt("s");
                        // When s is 1 the r field is shown as the result; for any other value the
                        // server's m message is shown instead.
                        if (state == 1) { // 请求成功
                            result = jsonObject.getString("r");

                        } else { // 请求失败
                            result = jsonObject.getString("m");
                        }
                    } else {// 服务器响应失败
                        result = "请求失败，请重试！";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The message is built after the try block, so one is always sent and the dialog
                // is always dismissed, even when parsing throws.
                Message msg = new Message();
                msg.obj = result;

                if (state == 1) {
                    msg.what = REQUEST_SUCCESS_CODE;
                } else {
                    msg.what = REQUEST_FAIL_CODE;
                }
                mHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Created during construction on the main thread and bound to that thread's looper, so
     * handleMessage can update the UI.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String result = "";
            switch (msg.what) {
                case REQUEST_FAIL_CODE:
                    // 请求失败
                    mProgressDialog.dismiss();
                    result = (String) msg.obj;
                    // Only the failure path falls back to a default text; the success path shows r
                    // as it is, even when it is empty.
                    if (TextUtils.isEmpty(result)) {
                        result = "请求失败，请重试！";
                    }
                    Toast.makeText(SubmitPwdActivity.this, result, Toast.LENGTH_SHORT).show();
                    break;
                case REQUEST_SUCCESS_CODE:
                    // 请求成功
                    mProgressDialog.dismiss();
                    result = (String) msg.obj;
                    Toast.makeText(SubmitPwdActivity.this, result, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {


        int id = v.getId();
        if (id == R.id.back_btn) {
            SubmitPwdActivity.this.finish();

        } else if (id == R.id.again_btn) {

            // Without a network a toast is shown and no request or dialog is started.
            if (NetworkUtil.checkNetwork(SubmitPwdActivity.this)) {
                this.bindProgressDialog("正在请求数据...");
                this.submitDataThread();
            } else {
                Toast.makeText(SubmitPwdActivity.this, "无网络提交失败！", Toast.LENGTH_SHORT).show();

            }
        } else if (id == R.id.over_btn) {

            // ForgetPwdActivity.activity is a static reference; it is finished only when it is set
            // and not already finishing.
            if (ForgetPwdActivity.activity != null && !ForgetPwdActivity.activity.isFinishing()) {
                ForgetPwdActivity.activity.finish();
            }
            this.finish();
        }
    }


}
