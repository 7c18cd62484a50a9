/*
 * Lets the logged-in user change their password, in one of two modes. Forced first-reset mode
 * applies when ATGlobal.MUST_RESET_FIRST_PWD is on and the "is_first_forward" intent extra is
 * true. In that mode the old-password field and back button are hidden, back presses are refused,
 * and only the new password is sent through the contact API's initPassword. Otherwise the old and
 * new passwords are both MD5-hashed and posted through HttpRequestClient.updatePwdPost. Either
 * request runs on a new thread and posts a result code to mHandler, which on success stores the
 * new plain password in the login info and closes the screen.
 */
package com.quaviro.sled.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bingo.security.utils.MD5;

import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.SharedPrefManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码界面
 */
public class ChangePwdFragment extends CMBaseFragment implements View.OnClickListener{
	/**
	 * Result codes sent from the worker threads to mHandler. Only UPDATE_FAIL_EXCEPTION_CODE
	 * arrives without a message text in msg.obj.
	 */
	private static final int UPDATE_FAIL_CODE = 10;
	private static final int UPDATE_SUCCESS_CODE = 11;
	private static final int UPDATE_FAIL_EXCEPTION_CODE = 12;
	private ImageView backImg;
	private View submitView;
	/**
	 * 新密码
	 */
	private EditText newPwdEt;
	/**
	 * 再次输入密码
	 */
	private EditText againPwdEt;
	/**
	 * 旧密码
	 */
	private EditText pwdEt;
	/**
	 * Created on the first submit by bindProgressDialog and reused afterwards. Every mHandler
	 * branch dismisses it, so a result must never arrive before a dialog exists.
	 */
	private ProgressDialog mProgressDialog;
	private LoginInfo logInfo;
	private DUserModel curUserModel;
	private SharedPrefManager spm;
	private TextView memoView;
	/**
	 * Combined with MUST_RESET_FIRST_PWD, this selects forced first-reset mode in initViews,
	 * onClick and onBackPressedIntercept.
	 */
	private boolean isFirstForward;
	@Override
	protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_chanage_pwd_layout, null);
	}
	@Override	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// onClick and mHandler dereference spm and logInfo, so both depend on this having run
		// first.
		spm = SharedPrefManager.getInstance(getActivity());
		logInfo = ModuleApiManager.getAuthApi().getLoginInfo();
		curUserModel = logInfo.getUserModel();
	}
	
	@Override
	protected void initViews() {
		super.initViews();
		backImg = (ImageView)findViewById(R.id.back_img);
		submitView = findViewById(R.id.submit_view);
		newPwdEt = (EditText)findViewById(R.id.new_pwd_et);
		againPwdEt = (EditText)findViewById(R.id.again_pwd_et);
		pwdEt = (EditText)findViewById(R.id.pwd_et);
		memoView = (TextView)findViewById(R.id.memo);
		isFirstForward = getIntent().getBooleanExtra("is_first_forward", false);
		// In forced mode the user cannot leave, and no old password is asked for because that
		// request sends only the new one.
		if(ATCompileUtil.ATGlobal.MUST_RESET_FIRST_PWD&&isFirstForward) {
			backImg.setVisibility(View.GONE);
			pwdEt.setVisibility(View.GONE);
		}
		memoView.setText(ATCompileUtil.ATMySelf.CHABFGE_PWD_MEMO);
	}
	
	/**
	 * Sets hasInitPassword to 1 in the cached current-user JSON. It does nothing when nothing is
	 * cached, and a put failure is only logged.
	 */
	private void updateCurUserJson() {
		try {
			if(CommonStatic.currUserJson!=null) {
				CommonStatic.currUserJson.put("hasInitPassword", 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		backImg.setOnClickListener(this);
		submitView.setOnClickListener(this);
	}
	
	private void bindProgressDialog(String message){
		if(mProgressDialog==null){
			mProgressDialog = new ProgressDialog(getActivity());
		}
		mProgressDialog.setTitle("请稍候");
		mProgressDialog.setMessage(message);
		// Outside touches cannot close the dialog while a request is running.
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}
	/**
	 * Plain-text new password, kept from a valid submit until the success branch of mHandler saves
	 * it into the login info. Each valid submit overwrites it.
	 */
	private String pwdStr;
	/**
	 * 来自设置界面密码修改处理
	 * @param oldPwd
	 * @param newPwd
	 * @param againPwd
	 */
	private void dealUpdatePwdFromSettings(String oldPwd,String newPwd,String againPwd){
		// Inputs are already trimmed in onClick, so a field holding only spaces counts as empty
		// and shows the empty-password toast.
		if(!TextUtils.isEmpty(newPwd)&&!TextUtils.isEmpty(againPwd)&&!TextUtils.isEmpty(oldPwd)){
			if(newPwd.equals(againPwd)){
				pwdStr = newPwd;
				String newPwdmd5Str = MD5.encrypt(newPwd);
				String oldPwdmd5Str = MD5.encrypt(oldPwd);
				bindProgressDialog("正在修改密码...");
				updatePwdFromSettingsRequest(oldPwdmd5Str, newPwdmd5Str);
			}else{
				Toast.makeText(getActivity(), "两次新密码输入不一致，请重新输入！", Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(getActivity(), "密码为空，请重新输入！", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 来自消息中心密码修改处理
	 * @param newPwd
	 * @param againPwd
	 */
	private void dealUpdatePwdFromMsgCenter(String newPwd,String againPwd){
		if(!TextUtils.isEmpty(newPwd)&&!TextUtils.isEmpty(againPwd)){
			if(newPwd.equals(againPwd)){
				pwdStr = newPwd;
				String md5Str = MD5.encrypt(newPwd);
				bindProgressDialog("正在修改密码...");
				updatePwdFromMsgCenterRequest(md5Str);
			}else{
				Toast.makeText(getActivity(), "两次新密码输入不一致，请重新输入！", Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(getActivity(), "密码为空，请重新输入！", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Calls initPassword with the hashed password and the flag 1. The boolean result maps to a
	 * fixed success or failure text.
	 */
	private void updatePwdFromMsgCenterRequest(final String passWord){
		new Thread(){
			public void run() {
				super.run();
				String message = "";
				Message msg = new Message();
				boolean ret = ModuleApiManager.getContactApi().initPassword(passWord, 1);
				if(ret) {
					message = "新密码修改完成！";
					msg.what = UPDATE_SUCCESS_CODE;
				}
				else {
					message = "修改密码失败！";
					msg.what = UPDATE_FAIL_CODE;
				}
				msg.obj = message;
				mHandler.sendMessage(msg);
			};
		}.start();
	}
	private void updatePwdFromSettingsRequest(final String oldPwd,final String newPwd){
		new Thread(){
			public void run() {
				try{
					JSONObject resultJson = HttpRequestClient.updatePwdPost(oldPwd, newPwd);
					String message = "";
					int result = 0;
					try {
						if(resultJson!=null){
							// The response holds a resetpassword field whose value is itself a
							// JSON string. For example, an inner {"s":1,"r":"ok"} gives
							// UPDATE_SUCCESS_CODE with the text "ok". Any other s gives
							// UPDATE_FAIL_CODE with the text from m.
							JSONObject resetPwdJson = new JSONObject(resultJson.getString("resetpassword"));
							result = resetPwdJson.getInt("s");
							if(result==1){
								message = resetPwdJson.getString("r");
							}else{
								message = resetPwdJson.getString("m");
							}
						}else{
							// A null response is reported as a failure asking the user to retry.
							message = "请求失败，请重试！";
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A parse error before s reads 1 replaces the text with the generic
						// failure message.
						if(result!=1) message = "修改密码失败！";
					}
					Message msg = new Message();
					msg.obj = message;
					if(result==1) msg.what = UPDATE_SUCCESS_CODE;
					else msg.what = UPDATE_FAIL_CODE;
					mHandler.sendMessage(msg);
				}catch(Exception e){
					e.printStackTrace();
					mHandler.sendEmptyMessage(UPDATE_FAIL_EXCEPTION_CODE);
				}
			};
		}.start();
	}
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the fragment. This lets the worker threads hand their results back for dialog and toast
	 * work.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_FAIL_CODE:
				mProgressDialog.dismiss();
				String fail = (String)msg.obj;
				Toast.makeText(getActivity(), fail, Toast.LENGTH_SHORT).show();
				break;
			case UPDATE_SUCCESS_CODE:
				mProgressDialog.dismiss();
				String success = (String)msg.obj;
				Toast.makeText(getActivity(), success, Toast.LENGTH_SHORT).show();
				// On success the order matters: pwdStr is put into logInfo before setLoginInfo, so
				// the stored login info already carries the new password.
				updateCurUserJson();
				spm.setHasAppearSettingsPwdDialog(logInfo.getUserId(), true);
				logInfo.setPassWord(pwdStr);
				ModuleApiManager.getAuthApi().setLoginInfo(logInfo);
				ModuleApiManager.getAuthApi().setPassword(pwdStr);
				// SettingPwdFragment's static activity is closed too if it is still open, so the
				// user does not return to it after a successful change.
				if(SettingPwdFragment.activity!=null&&!SettingPwdFragment.activity.isFinishing()) {
					SettingPwdFragment.activity.finish();
				}
				finish();
				break;
			case UPDATE_FAIL_EXCEPTION_CODE:
				mProgressDialog.dismiss();
				Toast.makeText(getActivity(), "修改密码失败！", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.back_img){
			// Leaving via the back image also marks the settings password dialog as shown for this
			// user.
			spm.setHasAppearSettingsPwdDialog(logInfo.getUserId(), true);
			finish();
		}else if(id == R.id.submit_view){
			String newPwdStr = newPwdEt.getText().toString().trim();
			String againPwdStr = againPwdEt.getText().toString().trim();
			String oldPwdStr = pwdEt.getText().toString().trim();
			// Without a network connection nothing is validated and no request is sent.
			if(NetworkUtil.checkNetwork(getActivity())){
				if(ATCompileUtil.ATGlobal.MUST_RESET_FIRST_PWD&&isFirstForward) {
					dealUpdatePwdFromMsgCenter(newPwdStr, againPwdStr);
				}
				else {
					dealUpdatePwdFromSettings(oldPwdStr, newPwdStr, againPwdStr);
				}
			}else{
				Toast.makeText(getActivity(), "无网络提交失败！", Toast.LENGTH_SHORT).show();
			}
		}
	}
	@Override
	public boolean onBackPressedIntercept() {
		// Returning true refuses the back press in forced mode. Otherwise the screen finishes and
		// the decision falls to the base class.
		if(ATCompileUtil.ATGlobal.MUST_RESET_FIRST_PWD&&isFirstForward) {
			Toast.makeText(getActivity(), "为了应用安全，请您现在修改初始登录密码。", Toast.LENGTH_SHORT).show();
			return true;
		}
		finish();
		return super.onBackPressedIntercept();
	}
}
