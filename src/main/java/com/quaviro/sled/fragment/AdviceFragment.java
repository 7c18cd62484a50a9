/*
 * Runs a feedback form: the user types advice and taps OK, and the text is sent with the logged-in
 * user's name. Empty input and a missing network are each rejected with a toast. Otherwise the
 * send runs on a background thread behind a blocking progress dialog, and the screen closes only
 * after a successful send.
 */
package com.quaviro.sled.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.quaviro.link.business.SettingBusiness;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.view.ProgressDialog;

public class AdviceFragment extends CMBaseFragment implements View.OnClickListener {

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_settings_about_advice_layout, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The login user is read once here; only its name is used at submit time.
        user = ModuleApiManager.getAuthApi().getLoginInfo().getUserModel();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backImg=(ImageView)findViewById(R.id.back_img);
        okImg=(ImageView)findViewById(R.id.ok_img);
        adviceEt=(EditText)findViewById(R.id.advice_et);
    }
    @Override
    protected void initListeners() {
        super.initListeners();
        backImg.setOnClickListener(this);
        okImg.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id==R.id.back_img){
            finish();
        }
        else if(id==R.id.ok_img){
            // Whitespace-only input counts as empty, but the text that is sent is not trimmed.
            if(!adviceEt.getText().toString().trim().equals("")){
                if(NetworkUtil.checkNetwork(getActivity())) {
                    try {
                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage("数据提交中...");
                        // Not cancelable, so the dialog cannot be dismissed while the request
                        // runs.
                        progressDialog.setCancelable(false);
                        progressDialog.show();


                        // Runs the network call off the UI thread.
                        Thread thread = new Thread(){
                            @Override
                            public void run() {
                                super.run();

                                try{

                                    SettingBusiness.sendAdvice(user.getName(), adviceEt.getText().toString());

                                    // On success, the dialog's action dismisses it and closes this
                                    // screen.
                                    progressDialog.success("提交成功！", new Method.Action() {
                                        @Override
                                        public void invoke() {
                                            progressDialog.dismiss();
                                            finish();
                                        }
                                    });
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    // On failure, the exception message is shown and the screen
                                    // stays open with the text kept.
                                    progressDialog.error(e.getMessage(), null);
                                }

                            }
                        };
                        thread.start();


                    } catch (Exception e) {
                        // Catches only failures in building the dialog or starting the thread;
                        // errors from the send are handled inside run.
                        e.printStackTrace();
                    }

                }
                else{
                    Toast.makeText(getActivity(),"无网络提交失败！",Toast.LENGTH_SHORT).show();
                }
            }
            else{
                Toast.makeText(getActivity(),"反馈信息不能为空！",Toast.LENGTH_SHORT).show();
            }
        }
    }

    private ImageView backImg;
    private ImageView okImg;
    private EditText adviceEt;

    private DUserModel user;
}
