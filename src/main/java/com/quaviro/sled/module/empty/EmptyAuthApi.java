/*
 * Implements IAuthApi when authentication is absent. Navigation and session calls post the "not
 * supported" toast and do nothing else, and no login state is stored. The query methods also post
 * the toast, so checks such as isLogin show a message each time they run.
 */
package com.quaviro.sled.module.empty;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.util.Method;

public class EmptyAuthApi extends EmptyApi implements IAuthApi {
    @Override
    String getModuleName() {
        return "Authentication";
    }

    /**
     * Always false after the toast, so code that branches on login status takes the logged-out
     * path.
     */
    @Override
    public boolean isLogin() {
        doNothing();
        return false;
    }

    @Override
    public void goLoginActivity(Context context) {
        doNothing();
    }

    @Override
    public void goGuideActivity(Context context) {
        doNothing();
    }

    @Override
    public LoginInfo getLoginInfo() {
        doNothing();
        return null;
    }

    @Override
    public void logout() {
        doNothing();
    }

    @Override
    public void cancellation(Context context) {
        doNothing();
    }

    /**
     * The given info is discarded, so a later getLoginInfo still returns null.
     */
    @Override
    public void setLoginInfo(LoginInfo logInfo) {
        doNothing();
    }

    /**
     * The password is dropped and is not kept anywhere.
     */
    @Override
    public void setPassword(String pwd) {
        doNothing();
    }

    @Override
    public void tryAutoLogin(boolean isNeedBackLoginActivity) {
        doNothing();
    }

    @Override
    public void forgetPwd(Context context) {
        doNothing();
    }

    @Override
    public void loginByQcode(Context context, String decryptedMessage) {
        doNothing();
    }

    @Override
    public Intent makeSyncDataActivityIntent(Context context, String phone) {
        doNothing();
        return null;
    }

    @Override
    public void startSimulateExperienceActivity(Context context) {
        doNothing();
    }

    /**
     * Declares Exception but returns null after the toast, so callers must null-check the user.
     */
    @Override
    public DUserModel getContextUser() throws Exception {
        doNothing();
        return null;
    }

    @Override
    public void showLoginAlertDialog(Method.Func1<Context, AlertDialog.Builder> alertBuilderCreator) {
        doNothing();
    }

    @Override
    public void startRegisteUserActivity(Context context) {
        doNothing();
    }
}
