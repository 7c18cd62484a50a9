/*
 * Exposes the app module's operations (launching, checking, downloading, installing and browsing
 * apps) by passing each call to AppUtil, DownloadManager, AppModel or AppMarketService, or by
 * building an intent for a fragment hosted in NormalFragmentActivity. The class keeps no state of
 * its own: local app records come from AppModel lookups and saves. Remote data comes from
 * AppBusiness and AppMarketService. preInstallApps ties the pieces together: it fetches a list,
 * filters out apps already present, then installs and saves the rest through this class's own
 * methods.
 */
package com.quaviro.sled.module;

import android.content.Context;
import android.content.Intent;

import bingo.touch.link.BTInstallTaskCore;
import bingo.touch.link.TaskObject;

import com.quaviro.link.business.AppBusiness;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.app.AppUtil;
import com.quaviro.sled.app.AppVersionChecker;
import com.quaviro.sled.app.DownloadManager;
import com.quaviro.sled.fragment.AppDesktopFragment;
import com.quaviro.sled.fragment.AppDetailFragment;
import com.quaviro.sled.fragment.AppMarketFragment;
import com.quaviro.sled.http.AppMarketService;
import com.quaviro.sled.httpclient.DataResult;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;

import java.util.HashMap;
import java.util.List;

import rx.Observer;

public class AppApi implements IAppApi {

    @Override
    public void startDesktopActivity(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, AppDesktopFragment.class);
        context.startActivity(intent);
    }

    @Override
    public void startApp(Context context, AppModel model) {
        AppUtil.startApp(context, model, null);
    }

    @Override
    public void startApp(Context context, AppModel model, HashMap<String, String> urlParams) {
        AppUtil.startApp(context, model, urlParams);
    }

    @Override
    public boolean isExistsApp(Context context, String appCode) {
        // Returns false straight away when no local record matches the code, so AppUtil is only
        // consulted for apps known locally.
        AppModel appModel = AppModel.getByCode(appCode);
        return appModel != null ? AppUtil.isExistsApp(context, appModel) : false;
    }

    @Override
    public boolean isExistsApp(Context context, AppModel model) {
        return AppUtil.isExistsApp(context, model);
    }

    @Override
    public void downloadApp(Context context, AppModel appModel) {
        downloadApp(context, appModel, null);
    }

    @Override
    public void downloadApp(Context context, AppModel appModel, DownloadListener downloadListener) {
        // The context must really be a CMBaseActivity, otherwise the cast throws
        // ClassCastException; a plain application or service context cannot be used here.
        DownloadManager.downloadApp((CMBaseActivity) context, appModel, downloadListener);
    }

    @Override
    public void gotoAppDetail(Context context, String appCode) {
        Intent intent = NormalFragmentActivity.makeIntent(context, AppDetailFragment.class);
        // The detail screen receives the code under the "appCode" extra, while the overload below
        // passes the whole model under "model".
        intent.putExtra("appCode", appCode);
        context.startActivity(intent);
    }

    @Override
    public void gotoAppDetail(Context context, AppModel model) {
        Intent intent = NormalFragmentActivity.makeIntent(context, AppDetailFragment.class);
        intent.putExtra("model", model);
        context.startActivity(intent);
    }

    @Override
    public AppModel getAppModel(Context context, String appCode) throws Exception {
        AppModel model = AppModel.getByCode(appCode);
        if(model == null) {
            model = AppBusiness.getRemoteAppModel(appCode);
        }
        return model;
    }

    @Override
    public void startBingoTouchApp(Context context, String appName, String appUrl, HashMap<String, String> paramsMap) {
        // Defaults to showing a progress dialog and to no download listener.
        AppUtil.startApp(context, appName, appUrl, paramsMap, true, null);
    }

    @Override
    public void startBingoTouchApp(Context context, String appName, String appUrl, HashMap<String, String> paramsMap, boolean withProgressDialog, com.quaviro.sled.download.DownloadListener downloadListener) {
        AppUtil.startApp(context, appName, appUrl, paramsMap, withProgressDialog, downloadListener);
    }

    @Override
    public void startBingoTouchApp(Context context, String appName, String appUrl, HashMap<String, String> paramsMap, boolean takeScreenShot, boolean withProgressDialog, com.quaviro.sled.download.DownloadListener downloadListener) {
        AppUtil.startApp(context, appName, appUrl, paramsMap, takeScreenShot, withProgressDialog, downloadListener);
    }

    @Override
    public void startAppMarketActivity(Context context) {
        Intent intent = NormalFragmentActivity.makeIntent(context, AppMarketFragment.class);
        context.startActivity(intent);
    }

    @Override
    public String getNewAppNum() {
        int newAppCount = AppVersionChecker.getInstance().getNewAppNum();
        if(newAppCount > 0){

            return ".";
        } else {
            return "";
        }
    }

    /**
     * 服务APP安装到客户端
     * @param context
     * @param model
     */
    @Override
    public void installApp(Context context, AppModel model) {
        // The task is built from the model's current fields, so callers must set the download path
        // before calling, as preInstallApps does.
        TaskObject taskObject = AppUtil.createTaskObjectFromAppModel(model);
        BTInstallTaskCore installTaskCore = new BTInstallTaskCore(context, taskObject);
        // Runs the task's three phases directly and in order on the calling thread instead of
        // scheduling them, so this call returns only after the install step has finished.
        installTaskCore.onPreExecute();
        installTaskCore.doInBackground((String[]) null);
        installTaskCore.onPostExecute(null);
    }

    @Override
    public void startBuiltinApp(Context context, String appCode, String urlParam, HashMap<String, String> paramsMap) {
        AppUtil.startBuiltinApp(context, appCode, urlParam, paramsMap);
    }

    @Override
    public void preInstallApps(Context context) {
        AppMarketService.Instance.getPreInstallApps().subscribe(new Observer<DataResult<List<AppModel>>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(DataResult<List<AppModel>> dataResult) {
                // Apps already present are skipped, so running this again installs only what is
                // still missing.
                for(AppModel appModel : dataResult.getR()){
                    if(isExistsApp(context, appModel)){
                        continue;
                    }
                    // The stored download path is replaced by the full file URL before installing,
                    // because the install task is created from this model.
                    appModel.setDownloadPath(HttpRequestClient.getFileUrl(appModel.getDownloadPath()));
                    installApp(context, appModel);
                    // The record is saved only after installApp returns, so the local store keeps
                    // the rewritten URL.
                    appModel.save();
                }
            }
        });
    }
}
