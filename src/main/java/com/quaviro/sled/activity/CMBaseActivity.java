/*
 * Application-level base activity that adds app initialization, a portrait lock, a themed head bar
 * and a series of checks on every resume. onCreate runs AppInit before the base class. Each
 * setContentView builds a BGTheme whose init callback calls initWithThemes before delegating.
 * onResume may redirect to the lock screen, start location recording, offer a restart after a
 * config reload, reapply the theme, and open a pending chat; onPause stores the lastActiveTime
 * that BaseActivity.onResume reads to trigger the upgrade check. onStart and onStop keep a static
 * count of started activities.
 */
package com.quaviro.sled.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaviro.sled.AppInit;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.common.R;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.service.MapLocationService;
import com.quaviro.sled.util.ACache;
import com.quaviro.sled.util.AppUpgradeManager;
import com.quaviro.sled.util.BGTheme;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.XmlConfig;
import com.quaviro.sled.view.CommonDialog;

public class CMBaseActivity extends BaseActivity {

    /**
     * Set in onPause to the instance being paused.
     */
    public static CMBaseActivity prevActivity;
    protected View headBarLayout;
    protected TextView headBarTitleView;
    protected com.quaviro.sled.util.BGTheme theme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs ahead of everything in BaseActivity.onCreate, including ActivityManager
        // registration and the signature check.
        AppInit.init(getApplication());
        super.onCreate(savedInstanceState);

        // 设置不允许旋转
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Incremented on start and decremented in onStop; appIsRunning reports whether the count
        // is non-zero.
        workingActivityNum++;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void setContentView(View view) {
        // A new theme is built on every call. initWithThemes skips coloring while headBarLayout is
        // still null.
        theme = new BGTheme(this) {
            @Override
            protected void init() {
                initWithThemes();
            }
        };
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        theme = new BGTheme(this) {
            @Override
            protected void init() {
                initWithThemes();
            }
        };
        super.setContentView(view, params);
    }

    public static int workingActivityNum = 0;

    @Override
    protected void onResume() {
        super.onResume();

        // currentActivity is this instance by now (set in BaseActivity.onResume). The class-name
        // suffix check keeps the lock screen from launching itself again.
        if(CMBaseApplication.needStartScreenLock() && !currentActivity.getClass().getName().endsWith(".LockScreenActivityNormal")) {
            ModuleApiManager.getSettingApi().goLockScreenActivity(this);
        }
        recordLocation();

        // The positive callback opens the main screen when logged in and the login screen
        // otherwise.
        if (ATCompileUtil.RELOAD_CONFIG) {
            XmlConfig.getConfig();
            // 锁屏页单独过滤不显示
            if(!currentActivity.getClass().getName().endsWith(".LockScreenActivityNormal")) {
                new CommonDialog(getActivity()).showCommonDialog("配置变更", "当前页面配置发生变更，是否重新启动？", new Method.Action1<String>() {
                    @Override
                    public void invoke(String p) {
                        if (ModuleApiManager.getAuthApi().isLogin()) {
                            Intent intent = ModuleApiManager.getLauncherApi().makeMainActivityIntent(getActivity());
                            getActivity().startActivity(intent);
                        } else {
                            ModuleApiManager.getAuthApi().goLoginActivity(getActivity());
                        }
                    }
                });
            }
        }

        // 换肤处理
        if (theme != null && ATCompileUtil.ATColor.VERSION != theme.getVersion()) {
            theme.change(ATCompileUtil.ATColor.VERSION);
        }

        String accountGradeMsgId = CMBaseApplication.aCache.getAsString("GRADE_MSG_ID_KEY");
        if(!TextUtils.isEmpty(accountGradeMsgId)){
            // The cached id is blanked before the lookup, so the chat is attempted only once even
            // when no message is found.
            CMBaseApplication.aCache.put("GRADE_MSG_ID_KEY", "");
            MessageModel msgModel = MessageOperateApi.getMessageByMsgId(accountGradeMsgId);
            if (msgModel != null) {
                ModuleApiManager.getMsgCenterApi().goToActivityChat(getActivity(), msgModel.getTalkWithCompany(), msgModel.getTalkWithId(), msgModel.getTalkWithName(), msgModel.getTalkWithType());
            }
        }

        CMBaseApplication.Instance.onResume(this);
    }

    /**
     * 记录位置,当用户允许记录位置时
     */
    private void recordLocation() {
        String isOpen =  ACache.get(CMBaseActivity.this).getAsString("OpenBuiltIn->RecordLocation");
        // Only the string "1" enables recording; a missing value is null and counts as off.
        if("1".equals(isOpen)) {
            Intent intent = new Intent(this, MapLocationService.class);
            startService(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isActive = false;
        // commit() writes synchronously on the calling thread; BaseActivity.onResume compares this
        // value against the current time.
        SP.edit().putLong("lastActiveTime", System.currentTimeMillis()).commit();
        prevActivity = this;
    }

    @Override
    protected void onFromHome() {
        checkUpgrade();
    }

    protected static void checkUpgrade(){
        long lastCheckedTime = SP.getLong("lastCheckUpgradeTime", 0);
        // 2 * 60 * 60 * 1000 = 7,200,000 ms, and a stored 0 always passes. The time is saved only
        // when the remote fetch returns info, so a failed fetch lets the next return from home try
        // again.
        if(System.currentTimeMillis() - lastCheckedTime > 2 * 60 * 60 * 1000){//两个小时检测一次
            new Thread(){
                @Override
                public void run() {
                    AppUpgradeManager.UpgradeInfo upgradeInfo = AppUpgradeManager.getRemoteUpgradeInfo();
                    if (upgradeInfo != null) {
                        CMBaseActivity.setLastCheckUpgradeTime(System.currentTimeMillis());
                        AppUpgradeManager.tryShowAlert(upgradeInfo);
                    }
                }
            }.start();
        }
    }


    public static void setLastCheckUpgradeTime(long time){
        SP.edit().putLong("lastCheckUpgradeTime", time).commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        workingActivityNum--;
    }

    public static boolean appIsRunning() {
        return workingActivityNum != 0 ;
    }

    @Override
    protected void initViews() {
        // Both views are optional. Without them the fields stay null, and the title comes from the
        // launching intent's "title" extra only when that extra is non-empty.
        headBarLayout = findViewById(R.id.head_bar_layout);
        View headBarTitleView = findViewById(R.id.head_bar_title_view);
        if(headBarTitleView instanceof TextView){
            this.headBarTitleView = (TextView)headBarTitleView;
            String title = getIntent().getStringExtra("title");
            if(!TextUtils.isEmpty(title)) {
                this.headBarTitleView.setText(title);
            }
        }
    }

    @Override
    protected void initListeners() {

    }

    public void initWithThemes() {
        if (headBarLayout != null) {
            theme.setBackgroundColor(headBarLayout, com.quaviro.sled.atcompile.ATCompileUtil.ATColor.COMMON_BG);
        }
    }
}
