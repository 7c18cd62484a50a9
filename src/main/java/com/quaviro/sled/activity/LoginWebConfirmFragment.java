/*
 * Lets the user confirm or cancel a web login identified by a scanned key. The key is read from
 * the host intent while the view is created. Once the view exists, LoginHelper.LoginByQcode
 * fetches a nonce and status for that key. Only when key, nonce and status are all non-blank are
 * the confirm and cancel buttons shown; otherwise a toast is posted and the screen closes. A tap
 * on either button sends the matching action with key and nonce on a background thread behind a
 * non-cancelable progress dialog, which reports the outcome and then finishes the screen.
 */
package com.quaviro.sled.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.authentication.LoginHelper;
import com.quaviro.sled.authentication.R;
import com.quaviro.sled.fragment.CMBaseFragment;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.view.ProgressDialog;

import java.util.Map;

public class LoginWebConfirmFragment extends CMBaseFragment implements View.OnClickListener{
    protected View backView;
    protected View confirmView;
    protected View cancelView;

    private String key;
    private String nonce;
    private String status;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initData must run here, before onViewCreated, because the lookup started there sends the
        // key it stores.
        initData();
        return inflater.inflate(R.layout.fragment_login_web, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LoginHelper.LoginByQcode(activity, key, new Method.Action1<Map<String, String>>() {
            @Override
            public void invoke(Map<String, String> map) {
                nonce = map.get("nonce");
                status = map.get("status");
                // The key is checked here as well, so a missing intent extra also ends in the
                // toast and finish rather than a login attempt.
                if(StringUtil.isNullOrWhiteSpace(key) ||
                        StringUtil.isNullOrWhiteSpace(nonce) ||
                        StringUtil.isNullOrWhiteSpace(status)){
                    BaseApplication.Instance.postToast("登录信息不完整，请重新扫描登录！", Toast.LENGTH_SHORT);
                    finish();
                }else{
                    // The two action buttons are made visible only after a complete nonce and
                    // status arrive, since doLogin sends that nonce.
                    confirmView.setVisibility(View.VISIBLE);
                    cancelView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    protected  void initData(){
        key = getIntent().getStringExtra("key");
    }

    @Override
    protected void initViews() {
        super.initViews();

        backView = findViewById(R.id.btn_back);
        confirmView = findViewById(R.id.btn_confirm);
        cancelView = findViewById(R.id.btn_cancel);
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        backView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if(R.id.btn_back == vid){
            onBackPressed();
        }else if(R.id.btn_confirm == vid){
            doLogin(LoginHelper.LoginActionType.CONFIRM);
        }else if(R.id.btn_cancel == vid){
            doLogin(LoginHelper.LoginActionType.CANCEL);
        }
    }

    public void doLogin(final LoginHelper.LoginActionType actionType){
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("登录操作处理中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // LoginHelper.doLogin runs off the UI thread. Every outcome, including an exception whose
        // message becomes the error text, hands the same finishing action to the dialog, so the
        // screen closes afterward in every case.
        new Thread(){
            protected Method.Action action = new Method.Action() {
                @Override
                public void invoke() {
                    finish();
                }
            };

            @Override
            public void run(){
                try {
                    if (LoginHelper.doLogin(actionType, key, nonce)) {
                        progressDialog.success("操作成功...", action);
                    } else {
                        progressDialog.error("操作失败..", action);
                    }
                }catch (Exception ex){
                    progressDialog.error(ex.getMessage(), action);
                }
            }
        }.start();
    }
}
