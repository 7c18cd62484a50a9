/*
 * Shows the logged-in user's mobile number. The replace action asks for the current password in an
 * edit dialog. If the text matches the password held in the login info, InputNewPhoneFragment
 * opens inside NormalFragmentActivity; otherwise an error toast is shown.
 */
package com.quaviro.sled.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.CommonDialogEdit;

public class ReplcePhoneFragment extends CMBaseFragment {
    private ImageView backImg;
    private TextView tvPhone,tvReplace;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_settings_replace_phone_layout,null);
    }
    @Override
    protected void initViews(){
        super.initViews();
        backImg=(ImageView) findViewById(R.id.back_img);
        tvPhone=(TextView) findViewById(R.id.tv_phone);
        tvReplace=(TextView) findViewById(R.id.tv_replace);
        // The number is read from the auth module's login info once, during view setup, so it is
        // not refreshed while the screen stays open.
        String mySelfPhone= ModuleApiManager.getAuthApi().getLoginInfo().getUserModel().getMobile();
        tvPhone.setText(mySelfPhone);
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
        tvReplace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonDialogEdit dialog=new CommonDialogEdit(getActivity());
                // The callback receives the text typed into the dialog.
                dialog.showCommonDialog("验证原密码",true,"如果忘记了原密码,请使用手机验证码重新设置新密码", "取消", "确认", new Method.Action1<String>() {
                    @Override
                    public void invoke(String s) {
                        String passord=ModuleApiManager.getAuthApi().getLoginInfo().getPassWord();
                        // Exact, case-sensitive comparison against the password stored in the
                        // login info.
                        if(s.equals(passord)){
                            // The new number is entered on a separate screen, which is reached
                            // only after the password check passes.
                            Intent intent= NormalFragmentActivity.makeIntent(getActivity(),InputNewPhoneFragment.class);
                            startActivity(intent);
                        }else{
                            Toast.makeText(getActivity(),"用户密码错误请重试",Toast.LENGTH_LONG).show();
                        }
                    }
                }, null);
            }
        });
    }
}
