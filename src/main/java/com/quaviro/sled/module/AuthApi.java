/*
 * Implements the authentication module API. Login state, credentials and auto-login are passed to
 * AuthManager, and the login, guide, password, registration and trial screens are opened through
 * intents. The session is ended either by cancellation, which clears stored data and stops
 * services, or by goLoginActivity, which returns to a lone login screen. ActivityManager's list of
 * open activities is the shared state both use to close the UI.
 */
package com.quaviro.sled.module;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.activity.ActivityManager;
import com.quaviro.sled.activity.ForgetPasswordFirstStepFragment;
import com.quaviro.sled.activity.Guide2Activity;
import com.quaviro.sled.activity.LoginActivity;
import com.quaviro.sled.activity.LoginWebConfirmFragment;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.activity.RegisteUserFirstStepFragment;
import com.quaviro.sled.activity.SimulateExperienceByMobileFragment;
import com.quaviro.sled.activity.SimulateExperienceFragment;
import com.quaviro.sled.activity.SyncDataActivity;
import com.quaviro.sled.authentication.AuthManager;
import com.quaviro.sled.authentication.LoginInfo;
import com.quaviro.sled.authentication.LoginThread;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.SharedPrefManager;

import java.util.Iterator;

public class AuthApi implements IAuthApi {
    @Override
    public boolean isLogin() {
        return AuthManager.isLogin();
    }

    @Override
    public LoginInfo getLoginInfo() {
        return AuthManager.getLoginInfo();
    }

    @Override
    public void logout() {
        LogPrint.debug("logout call");
        AuthManager.logout();
    }

    @Override
    public void setLoginInfo(LoginInfo logInfo) {
        AuthManager.setLoginInfo(logInfo);
    }

    @Override
    public void setPassword(String pwd) {
        AuthManager.setPassword(pwd);
    }

    @Override
    public void cancellation(Context context) {
        // Clears the stored session first, then logs out through whichever auth API is registered,
        // so the in-memory login state is cleared after the persisted one.
        SharedPrefManager.getInstance(context).logout();

        ModuleApiManager.getAuthApi().logout();

        Intent intent = new Intent(CommonStatic.ACTION_APNS_STOP_SERVICE);
        // The package is set to make the service intent explicit, which recent Android versions
        // require for startService.
        intent.setPackage(BaseApplication.Instance.getPackageName());
        context.startService(intent);

        // The notification-clearing broadcast is ordered, so its receivers run one after another.
        context.sendOrderedBroadcast(new Intent(CommonStatic.ACTION_CLEAR_NOTIFICATION), null);

        // Finishes every activity that ActivityManager tracks, so no screen of the app stays open
        // after cancellation.
        for(int i = 0; i < ActivityManager.getActivities().size(); i++){
            ActivityManager.getActivities().get(i).finish();
        }
    }

    @Override
    public void goLoginActivity(Context context) {
        NotificationManager nm =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();

        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK is needed because the activity is started from the application instance rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        CMBaseApplication.Instance.startActivity(intent);

        Iterator<Activity> iterator = ActivityManager.getActivities().iterator();
        while(iterator.hasNext()){
            Activity activity = iterator.next();
            // The check uses exact class equality, so only LoginActivity instances survive and the
            // login screen just started stays open; a subclass of LoginActivity would be finished.
            if(!LoginActivity.class.equals(activity.getClass())){
                activity.finish();
            }
        }
    }

    @Override
    public void goGuideActivity(Context context) {
        Intent intent = new Intent(context, Guide2Activity.class);
        context.startActivity(intent);
    }

    @Override
    public void tryAutoLogin(boolean backLoginActivity) {
        AuthManager.tryAutoLogin(backLoginActivity);
    }

    @Override
    public void forgetPwd(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, ForgetPasswordFirstStepFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void loginByQcode(Context context, String key) {
        Intent intent = NormalFragmentActivity.makeIntent(context, LoginWebConfirmFragment.class);
        // The scanned key is passed to the confirmation screen under the "key" extra.
        intent.putExtra("key", key);
        context.startActivity(intent);
    }

    @Override
    public Intent makeSyncDataActivityIntent(Context context, String userId) {
        Intent intent = new Intent(context, SyncDataActivity.class);
        intent.putExtra("userId", userId);
        return intent;
    }

    @Override
    public void startSimulateExperienceActivity(Context context) {
        Intent intent;
        String mobile = null;
        // A mobile number is used only when a user is logged in.
        if(isLogin()){
            mobile = getLoginInfo().getUserModel().getMobile();
        }

        // If there is no user or the number is empty, the flow that first asks for a mobile number
        // is opened; otherwise the number is passed on under "mobile".
        if(TextUtils.isEmpty(mobile)){
            intent = NormalFragmentActivity.makeIntent(context, SimulateExperienceByMobileFragment.class);
        } else {
            intent = NormalFragmentActivity.makeIntent(context, SimulateExperienceFragment.class);
            intent.putExtra("mobile", mobile);
        }
        context.startActivity(intent);
    }

    @Override
    public DUserModel getContextUser() throws Exception {
        return LoginThread.getContextUser();
    }

    @Override
    public void showLoginAlertDialog(final Method.Func1<Context, AlertDialog.Builder> builderCreator) {
        // Nothing is shown here: the creator is stored in LoginActivity's static field for later
        // use, and it replaces any earlier one.
        LoginActivity.alertBuilderCreator = builderCreator;
    }

    @Override
    public void startRegisteUserActivity(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, RegisteUserFirstStepFragment.class);
        context.startActivity(intent);
    }
}
