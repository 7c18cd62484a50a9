/*
 * Stands in for the settings module behind ISettingApi. Each interface method calls the inherited
 * doNothing() and then returns, returns false, returns 0 or returns null. None of the setters
 * store anything, so each paired getter keeps returning false after its setter is called with
 * true. Lock-screen password lookups are null and the lock-screen Intents are null. No settings,
 * lock, password or device screen is opened.
 */
package com.quaviro.sled.module.empty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quaviro.sled.module.ISettingApi;

public class EmptySettingApi extends EmptyApi implements ISettingApi {


    @Override
    String getModuleName() {
        // A fixed literal is returned, not a resource, so the name does not change with the app
        // locale.
        return "设置";
    }

    @Override
    public void goLockScreenActivity(Context ctx) {
        doNothing();
    }

    @Override
    public void goLockScreenActivity(Context ctx, boolean isHandGesure) {
        doNothing();
    }

    @Override
    public void goMyDynamicActivity(Context ctx) {
        doNothing();
    }

    @Override
    public Intent getMyDynamicActivityintent(Context ctx) {
        doNothing();
        return null;
    }

    @Override
    public void goAboutActivity(Context context) {
        doNothing();
    }

    @Override
    public void goPersonalInfoActivity(Context ctx) {
        doNothing();
    }

    @Override
    public void goScanActivity(Context ctx) {
        doNothing();
    }

    @Override
    public void goMessageAlertSettingActivity(Context ctx) {
        doNothing();
    }

    @Override
    public void goSyncActivity(Context ctx) {
        doNothing();
    }

    @Override
    public void goClearCacheActivity(Context ctx) {
        doNothing();
    }

    @Override
    public void goFunctionActivity(Context ctx) {
        doNothing();
    }

    @Override
    public void goTextSizeSettingActivity(Context ctx) {
        doNothing();
    }


    @Override
    public void goBindDevicesActivity(Context ctx) {
        doNothing();
    }

    @Override
    public void clearData(Context ctx) {
        doNothing();
    }

    @Override
    public boolean getSoundState(Context ctx) {
        doNothing();
        return false;
    }

    @Override
    public void setSoundState(Context ctx, boolean checked) {
        doNothing();
    }

    @Override
    public boolean getVibrateState(Context ctx) {
        doNothing();
        return false;
    }

    @Override
    public void setVibrateState(Context ctx, boolean checked) {
        doNothing();
    }

    @Override
    public boolean getSysNotifyState(Context ctx) {
        doNothing();
        return false;
    }

    @Override
    public void setSysNotifyState(Context ctx, boolean checked) {
        doNothing();
    }

    @Override
    public boolean getChatMsgState(Context ctx) {
        doNothing();
        return false;
    }

    @Override
    public void setChatMsgState(Context ctx, boolean checked) {
        doNothing();
    }

    @Override
    public boolean getDynamicRemindState(Context ctx) {
        doNothing();
        return false;
    }

    @Override
    public void setDynamicRemindState(Context ctx, boolean checked) {
        doNothing();
    }

    @Override
    public boolean getaPeopleState(Context ctx) {
        doNothing();
        return false;
    }

    @Override
    public void setaPeopleState(Context ctx, boolean checked) {
        doNothing();
    }

    @Override
    public String getLockScreenPwd(Context ctx) {
        doNothing();
        return null;
    }

    @Override
    public void setLockScreenPwd(Context ctx, String pwd) {
        doNothing();
    }

    @Override
    public void goChanagePwdActivity(Context ctx, Activity activity, boolean isSaw) {
        doNothing();
    }

    @Override
    public int getTextSize() {
        doNothing();
        return 0;
    }

    @Override
    public boolean isEnableGestureLock(Context context) {
        doNothing();
        return false;
    }

    @Override
    public void setEnableGestureLock(Context context, boolean enableGestureLock) {
        doNothing();
    }

    @Override
    public Intent makeLockScreenIntent(Context context, boolean canBack) {
        doNothing();
        return null;
    }

    @Override
    public Intent makeCheckLockScreenIntent(Context context, boolean canBack) {
        doNothing();
        return null;
    }

    @Override
    public Intent makeLockScreenSettingsIntent(Context context) {
        doNothing();
        return null;
    }

    @Override
    public void goLockScreenSettingsActivity(Context context) {
        doNothing();
    }

    @Override
    public void checkOldScreenPwd(Context context) {
        doNothing();
    }

    @Override
    public void goAdvicesActivity(Context context) {
        doNothing();
    }

    @Override
    public void goChanagePwdActivity(Context context) {
        doNothing();
    }

    @Override
    public void syncSystemConfigData() throws Exception {
        doNothing();
    }

    @Override
    public void goReplacePhoneActivity(Context context) {
        doNothing();
    }
}
