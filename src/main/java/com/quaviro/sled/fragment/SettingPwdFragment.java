/*
 * Asks the user to re-enter the current password and, if it matches the password in the stored
 * login info, opens ChangePwdFragment with is_first_forward set to false. The static activity
 * field exposes the hosting activity while this view exists and is cleared in onDestroyView only
 * if it still points at this fragment's activity, so a newer instance's value is kept.
 */
package com.quaviro.sled.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;

public class SettingPwdFragment extends CMBaseFragment implements View.OnClickListener {
	private Button backBtn;
	private Button okBtn;
	private EditText pwdEt;
	/**
	 * Shared across instances; set in onViewCreated and cleared in onDestroyView.
	 */
	public static Activity activity;
	private LoginInfo logInfo;


	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_settings_pwd_layout, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		logInfo = ModuleApiManager.getAuthApi().getLoginInfo();
		activity = getBaseActivity();
	}

	@Override
	public void onDestroyView() {
		if (activity == getBaseActivity()) {
			activity = null;
		}
		super.onDestroyView();
	}

	@Override
	protected void initViews() {
		super.initViews();
		backBtn = (Button) findViewById(R.id.back_btn);
		okBtn = (Button) findViewById(R.id.ok_btn);
		pwdEt = (EditText) findViewById(R.id.pwd_et);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		backBtn.setOnClickListener(this);
		okBtn.setOnClickListener(this);
	}
	/**
	 * Returns true only for a non-empty exact match; an empty entry and a wrong one each show
	 * their own toast and return false.
	 */
	private boolean isVerifiedPass(String pwd) {
		boolean verified = false;
		if (!TextUtils.isEmpty(pwd)) { // 校验密码
			if (pwd.equals(logInfo.getPassWord())) {
				verified = true;
			} else {
				Toast.makeText(getActivity(), "当前密码错误，请重新输入！", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getActivity(), "密码为空，请重新输入！", Toast.LENGTH_SHORT).show();
		}
		return verified;
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_btn) {
			finish();
		} else if (id == R.id.ok_btn) { // 验证密码
			// Surrounding spaces are trimmed before comparing, so an entry of only spaces counts
			// as empty.
			String pwdStr = pwdEt.getText().toString().trim();
			if (isVerifiedPass(pwdStr)) {
				Intent intent = NormalFragmentActivity.makeIntent(getActivity(), ChangePwdFragment.class);
				intent.putExtra("is_first_forward",false);
				startActivity(intent);
			}
		}
	}
}
