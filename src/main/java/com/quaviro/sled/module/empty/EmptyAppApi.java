/*
 * Implements IAppApi for builds without the app module. Launch, download, install and detail
 * requests only post the shared "not supported" toast, and queries answer false or null. Callers
 * must treat a false existence check or a null model as the normal result here, not as an error.
 */
package com.quaviro.sled.module.empty;

import android.content.Context;

import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.IAppApi;

import java.util.HashMap;

public class EmptyAppApi extends EmptyApi implements IAppApi {

    @Override
    String getModuleName() {
        return "App";
    }

    @Override
    public void startDesktopActivity(Context context) {
        doNothing();
    }

    /**
     * Unlike the AppModel overload, this check returns false without posting a toast, so it can be
     * called repeatedly, for example to decide whether to show an entry, without showing the user
     * a message each time.
     */
    @Override
    public boolean isExistsApp(Context context, String appCode) {
        return false;
    }

    @Override
    public boolean isExistsApp(Context context, AppModel appModel) {
        doNothing();
        return false;
    }

    @Override
    public void startApp(Context context, AppModel appModel) {
        doNothing();
    }

    @Override
    public void startApp(Context context, AppModel appModel, HashMap<String, String> param) {
        doNothing();
    }

    @Override
    public void downloadApp(Context context, AppModel appModel) {
        doNothing();
    }

    @Override
    public void downloadApp(Context context, AppModel appModel, DownloadListener downloadListener) {
        doNothing();
    }

    @Override
    public void gotoAppDetail(Context context, AppModel appCode) {
        doNothing();
    }

    @Override
    public void gotoAppDetail(Context context, String appCode) {
        doNothing();
    }

    /**
     * Declares Exception but never throws. After the toast the caller gets null and must check for
     * it before using the model.
     */
    @Override
    public AppModel getAppModel(Context context, String appCode) throws Exception {
        doNothing();
        return null;
    }

    @Override
    public void startBingoTouchApp(Context context, String appCode, String versionCode, HashMap<String, String> startParams) {
        doNothing();
    }

    @Override
    public void startBingoTouchApp(Context context, String appId, String versionCode, HashMap<String, String> startParams, boolean canDownload, com.quaviro.sled.download.DownloadListener downloadListener) {
        doNothing();
    }

    /**
     * As in the other two BingoTouch overloads, the download listener is never called, so anything
     * waiting on download progress or completion is not notified.
     */
    @Override
    public void startBingoTouchApp(Context context, String appId, String versionCode, HashMap<String, String> startParams, boolean canDownload, boolean fromDevelop, com.quaviro.sled.download.DownloadListener downloadListener) {
        doNothing();
    }

    @Override
    public void startAppMarketActivity(Context context) {
        doNothing();
    }

    @Override
    public void startBuiltinApp(Context context, String packageName, String mainClassName, HashMap<String, String> startParams) {
        doNothing();
    }

    @Override
    public void preInstallApps(Context context) {
        doNothing();
    }


    /**
     * Returns null rather than a count string, so code that parses or displays the number needs a
     * null check.
     */
    @Override
    public String getNewAppNum() {
        doNothing();
        return null;
    }

    @Override
    public void installApp(Context context, AppModel appModel) {
        doNothing();
    }
}
