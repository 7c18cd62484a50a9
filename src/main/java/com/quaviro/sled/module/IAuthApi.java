/*
 * Contract for the login lifecycle: checking and attempting login, holding the LoginInfo, opening
 * the login, guide, registration and password screens, and logging out or cancelling.
 * getContextUser returns the signed-in user's DUserModel and may throw.
 */
package com.quaviro.sled.module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.util.Method;

public interface IAuthApi {
	
	public boolean isLogin();
			
	public void tryAutoLogin(boolean openLoginPage);

	public void setLoginInfo(LoginInfo loginInfo);
	
	public void goLoginActivity(Context context);
	
	public void goGuideActivity(Context context);
	
	public void loginByQcode(Context context, String qcode);
	
	public void forgetPwd(Context context);

	public void cancellation(Context context);//注销

	public void startSimulateExperienceActivity(Context context);
	
	/**
	 * The caller passes a function over Context and AlertDialog.Builder rather than a finished
	 * dialog.
	 */
	public void showLoginAlertDialog(Method.Func1<Context, AlertDialog.Builder> createAlertDialog);
	
	public DUserModel getContextUser() throws Exception;
	
	public void startRegisteUserActivity(Context context);

	public void logout();

	public LoginInfo getLoginInfo();

	public void setPassword(String pwd);
	
	public Intent makeSyncDataActivityIntent(Context context, String newUserId);
	
}
