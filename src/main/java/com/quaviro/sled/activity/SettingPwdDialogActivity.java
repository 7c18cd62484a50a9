package com.quaviro.sled.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quaviro.sled.R;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.SharedPrefManager;

/**
 * Shown (as a dialog) by the message centre to a user who still has the initial password. 去设置
 * opens the change-password screen in its first-time form; 以后再说 marks the tip as seen for this
 * user, so it doesn't come back. With MUST_RESET_FIRST_PWD the tip can't be put off: there is no
 * 以后再说 and back does nothing.
 */
public class SettingPwdDialogActivity extends CMBaseActivity {

	protected TextView tipView;
	protected View okView;
	protected View cancelView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFinishOnTouchOutside(false);
		setContentView(R.layout.setting_pwd_dialog_activity);
	}

	@Override
	protected void initViews() {
		super.initViews();
		tipView = (TextView) findViewById(R.id.tip_view);
		okView = findViewById(R.id.ok_view);
		cancelView = findViewById(R.id.cancel_view);

		tipView.setText(R.string._setting_pwd_dialog_tip_text);
		cancelView.setVisibility(ATCompileUtil.ATGlobal.MUST_RESET_FIRST_PWD ? View.GONE : View.VISIBLE);
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		okView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ModuleApiManager.getSettingApi().goChanagePwdActivity(getActivity(), getActivity(), true);
				finish();
			}
		});
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String userId = ModuleApiManager.getAuthApi().getLoginInfo().getUserId();
				SharedPrefManager.getInstance(getActivity()).setHasAppearSettingsPwdDialog(userId, true);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (!ATCompileUtil.ATGlobal.MUST_RESET_FIRST_PWD)
			super.onBackPressed();
	}
}
