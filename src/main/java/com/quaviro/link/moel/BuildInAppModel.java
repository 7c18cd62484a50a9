/*
 * Defines the fixed set of bundled apps and how each kind of app is launched. getBuildInModels
 * builds a static list of five entries once, sets each entry's order to its index, and returns a
 * copy of that list. isBuildInApp checks an app code against the list. isExistsApp chooses the
 * install check by app type. Subclasses implement startApp in one of three ways: a native launch
 * through the package manager, a call into the email module, or a BingoTouch app that is installed
 * on first start by a background task and then started when that task finishes.
 */
package com.quaviro.link.moel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import bingo.touch.link.BTInstallTask;
import bingo.touch.link.BTSharedPreferences;
import bingo.touch.link.CallbackObject;
import bingo.touch.link.TaskListener;
import bingo.touch.link.TaskObject;

import com.quaviro.link.business.PackageUtil;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.app.AppUtil;
import com.quaviro.sled.atcompile.ATCompileUtil.ATProject;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.ModuleApiManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BuildInAppModel extends AppModel {

    private static final long serialVersionUID = -4897925363032241756L;

    public BuildInAppModel() {
        super();
        // Defaults the version code to an empty string. Most catalogue entries overwrite it, but
        // GzEmailAppModel never sets one and keeps this value.
        setVersionCode("");
    }

    /**
     * Holds the project each catalogue entry was defined for; every entry built in
     * getBuildInModels sets it.
     */
    protected ATProject project;

    public ATProject getProject() {
        return project;
    }

    public void setProject(ATProject project) {
        this.project = project;
    }

    /**
     * Static cache that the first call to getBuildInModels fills; later calls reuse it.
     */
    protected static List<BuildInAppModel> buildInModels;
    public static List<BuildInAppModel> getBuildInModels() {
        if(buildInModels == null) {
            buildInModels = new ArrayList<BuildInAppModel>();
            {
                // Each block builds one entry and appends it. List position decides the order
                // value assigned after the last block.
                BuildInAppModel model = new BingoTouchAppModel();
                model.setProject(ATProject.GUIZHOU);
                model.setAppId("guizhou:bingotouch.gmuip.oa");
                model.setAppType(AppModel.BINGO_TOUCH);
                model.setAppCode("bingotouch.gmuip.oa");
                model.setAppName("OA");
                model.setVersionName("V0.9.2");
                model.setVersionCode("V0.9.2");
                model.setAppUrl("modules/DB_portallist.html");
                model.setDownloadPath("raw://_guizhou_app_oa");
                model.setSmallIcon("drawable://_guizhou_ic_app_oa_2");
                buildInModels.add(model);
            }
            {
                // GzEmailAppModel sets its own id, code, name and icon in its constructor, so only
                // the project is set here.
                BuildInAppModel model = new GzEmailAppModel();
                model.setProject(ATProject.GUIZHOU);
                buildInModels.add(model);
            }
            {
                BuildInAppModel model = new BingoTouchAppModel();
                model.setProject(ATProject.GUIZHOU);
                model.setAppId("guizhou:bingotouch.gmuip.notice");
                model.setAppCode("bingotouch.gmuip.notice");
                model.setAppName("公告");
                model.setVersionName("V0.9.1");
                model.setVersionCode("V0.9.1");
                model.setAppUrl("Index.html");
                model.setDownloadPath("raw://_guizhou_app_notice");
                model.setSmallIcon("drawable://_guizhou_ic_app_notice_2");
                buildInModels.add(model);
            }
            {
                // For native entries the app code is the Android package name; startApp and
                // getIcon look the app up by it.
                BuildInAppModel model = new AndroidAppModel();
                model.setProject(ATProject.ZGF);
                model.setVersionCode("V1.0.0");
                model.setAppCode("com.android.email");
                model.setAppName("邮件");
                buildInModels.add(model);
            }
            {
                BuildInAppModel model = new AndroidAppModel();
                model.setProject(ATProject.ZGF);
                model.setVersionCode("V1.0.0");
                model.setAppCode("com.android.calendar");
                model.setAppName("日程");
                buildInModels.add(model);
            }

            // Order equals list index: OA 0, Guizhou email 1, notice 2, native email 3, calendar
            // 4.
            int len = buildInModels.size();
            for (int i = 0; i < len; i++) {
                BuildInAppModel model = buildInModels.get(i);
                model.setOrder(i);
            }
        }
        // Returns a new list so callers can sort or remove entries without changing the cache. The
        // model objects inside are the same shared instances.
        return new ArrayList(buildInModels);
    }

    /**
     * Matches on app code alone, whatever the app type. A null code on the argument throws a
     * NullPointerException when equals is called on it.
     */
    public static boolean isBuildInApp(AppModel app) {
        for (BuildInAppModel inApp : getBuildInModels())
            if(app.getAppCode().equals(inApp.getAppCode()))
                return true;
        return false;
    }

    public abstract void startApp();

    /**
     * Any type other than NATIVE_APP or BINGO_TOUCH falls through the switch and gives false.
     */
    public static boolean isExistsApp(Context context, AppModel appInfo) {
        boolean isExists = false;
        switch (appInfo.getAppType()) {
            case AppModel.NATIVE_APP:
                isExists = PackageUtil.isExistsApp(context, appInfo.getAppCode());
                break;
            case AppModel.BINGO_TOUCH:
                isExists = BTSharedPreferences.checkExistApp(context, appInfo.getAppCode());
                break;
        }
        return isExists;
    }

    public static class GzEmailAppModel extends BuildInAppModel {
        public GzEmailAppModel() {
            setAppId("guizhou:com.quaviro.sled.email");
            setAppCode("com.quaviro.sled.email");

            setAppName("邮件");
            setSmallIcon("drawable://_guizhou_ic_app_email_2");
        }

        @Override
        public void startApp() {
            // Hands the launch to the email module, using whichever activity is current.
            ModuleApiManager.getEmailApi().startGzEMail(CMBaseActivity.currentActivity);
        }
    }

    public static class AndroidAppModel extends BuildInAppModel {
        public AndroidAppModel() {
            setAppType(AppModel.NATIVE_APP);
        }

        @Override
        public void startApp() {
            PackageManager pm = CMBaseApplication.Instance.getPackageManager();
            // Returns null when the package is not installed or has no launchable activity; that
            // case shows a toast instead of starting anything.
            Intent intent = pm.getLaunchIntentForPackage(getAppCode());

            if(intent == null)
                Toast.makeText(CMBaseApplication.Instance, "没有找到相应的应用！", Toast.LENGTH_LONG).show();
            else
                CMBaseActivity.currentActivity.startActivity(intent);
        }

        /**
         * Returns null when the package lookup or icon load throws, because the exception is
         * caught and only printed.
         */
        public Drawable getIcon() {
            Drawable icon = null;
            try {
                PackageManager pm = CMBaseActivity.currentActivity.getPackageManager();
                PackageInfo packageinfo = pm.getPackageInfo(getAppCode(), PackageManager.GET_ACTIVITIES);
                icon = packageinfo.applicationInfo.loadIcon(pm);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return icon;
        }
    }

    public static class BingoTouchAppModel extends BuildInAppModel {
        public BingoTouchAppModel() {
            setAppType(AppModel.BINGO_TOUCH);
        }

        @Override
        public void startApp() {
            // Three cases: an install already running only shows a toast, an app that is not yet
            // installed is installed first, and an installed app is started directly.
            if(installing)
                Toast.makeText(CMBaseActivity.currentActivity, "正在初始化，请稍后...", Toast.LENGTH_SHORT).show();
            else if (!isExistsApp(CMBaseActivity.currentActivity, this))
                installFirst();
            else
                AppUtil.startAppCore(CMBaseActivity.currentActivity, this, null);
        }

        /**
         * Per-instance flag. Because catalogue entries are cached, it keeps repeated taps on the
         * same entry from starting a second install while one is running.
         */
        protected boolean installing = false;
        private void installFirst() {
            installing = true;
            TaskObject appInfo = new TaskObject();
            appInfo.setAppId(getAppCode());
            appInfo.setAppName(getAppName());
            appInfo.setAppVersion(getVersionName());
            appInfo.setAppVersionCode(getVersionCode());
            appInfo.setStartPage(getAppUrl());

            // Converts the stored download path into a URL the install task can fetch.
            String downloadUrl = HttpRequestClient.getFileUrl(getDownloadPath());
            appInfo.setDownloadUrl(downloadUrl);
            appInfo.setSize(getSize());

            BTInstallTask installTask = new BTInstallTask(CMBaseActivity.currentActivity, appInfo, new TaskListener() {
                @Override
                public void onTaskBegin() {
                    Toast.makeText(CMBaseActivity.currentActivity, "正在进行首次应用初始化，请稍后...", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onTaskProgress(Integer... values) {

                }

                @Override
                public void onTaskFinish(CallbackObject obj) {
                    // The flag is cleared before startApp runs, so the call below does not hit the
                    // "initializing" branch. startApp then checks again whether the app exists: if
                    // it is installed it starts, and if not, installFirst runs again.
                    installing = false;
                    startApp();
                }
            });

            installTask.execute();
        }

    }
}
