/*
 * Offers to open another app from a message. startAppRemote looks up the app model by code on a
 * background thread, then on the UI thread shows a popup over the current activity's root view
 * with two choices: download now, or view the app in the market. Whether the lookup returned a
 * model sets the exist flag. Without a model, both choices only show a second "not found" popup.
 * After a successful download, a dialog offers to start the app with the caller's params.
 * goStartApp passes its arguments straight to the app API.
 */
package com.quaviro.sled.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.messagecenter.R;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.IAppApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.CommonPopupWindow;

import java.util.HashMap;

public class AppMsgPopupWindowUtil {
    public static void showAppMsgPopupWindow(final Context mContext,
            final View parent, final boolean exist, final AppModel model,
            final HashMap<String, String> params) {
        // The positions of these two labels are the item indexes 0 and 1 tested in itemClick
        // below.
        final String[] items = new String[]{"立即下载应用", "前往市场查看"};
        CommonPopupWindow popupwindow = new CommonPopupWindow(mContext);
        popupwindow.showPopupWindow(parent, "提示", true, "未安装该应用！", items, true,
                false, "取消", "", new CommonPopupWindow.PopupWindowItemClickListener() {
                    @Override
                    public void itemClick(int index) {
                        // The listener receives either a button id or an item position. Button ids
                        // are compared first, and both button branches do nothing.
                        if (index == R.id.left_btn) {
                            // 取消
                        } else if (index == R.id.right_btn) {
                        } else if (index == 0) {
                            if (exist) {
                                // Only downloadComplete acts, and only when isSuccess is true.
                                // Failure, cancel and progress leave the screen unchanged.
                                ModuleApiManager.getAppApi().downloadApp(mContext, model, new IAppApi.DownloadListener() {
                                    @Override
                                    public void downloadUpdate(int progress) {

                                    }

                                    @Override
                                    public void downloadStart() {
                                    }

                                    @Override
                                    public void downloadComplete(boolean isSuccess, boolean isCancel, String errorMsg) {
                                        // 立即下载应用
                                        if (isSuccess) {
                                            // The positive button starts the downloaded app with
                                            // the params given to showAppMsgPopupWindow. The
                                            // neutral button only closes the dialog.
                                            new AlertDialog.Builder(mContext).setPositiveButton("确定",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            ModuleApiManager.getAppApi().startApp(mContext, model, params);
                                                            dialog.dismiss();
                                                        }
                                                    }).setNeutralButton("取消",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }).setTitle("提示").setMessage(String.format("安装完成，现在进入%s？", model.getAppName())).create()
                                                    .show();
                                        }
                                    }
                                });
                            } else {
                                // With exist false the model is null, so no app API call is made
                                // here.
                                showTipResult(mContext, parent);
                            }
                        } else if (index == 1) {
                            if (exist) {
                                // The market detail page is opened only when the lookup found a
                                // model.
                                ModuleApiManager.getAppApi().gotoAppDetail(mContext, model);
                            } else {
                                showTipResult(mContext, parent);
                            }
                        }
                    }
                });
    }

    /**
     * A notice with no items whose cancel button does nothing beyond what the popup itself does.
     */
    private static void showTipResult(Context mContext, View parent) {
        CommonPopupWindow popupwindow = new CommonPopupWindow(mContext);
        popupwindow.showPopupWindow(parent, "提示", true, "查无此应用！", null, true, false,
                "取消", "", new CommonPopupWindow.PopupWindowItemClickListener() {
                    @Override
                    public void itemClick(int index) {
                        if (index == R.id.left_btn) {
                            // 取消
                        }
                    }
                });
    }

    public static void startAppRemote(final Context context, final String appCode, final String appUrl, final HashMap<String, String> params) {
        // The lookup runs off the main thread. An exception is printed and then treated like a
        // missing model.
        new Thread() {
            @Override
            public void run() {
                AppModel appModel = null;
                try {
                    appModel = ModuleApiManager.getAppApi().getAppModel(context, appCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final AppModel finalAppModel = appModel;
                // The popup is built on the UI thread through the application's handler.
                CMBaseApplication.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When no activity is current, the result is dropped and nothing is shown.
                        if (CMBaseActivity.currentActivity != null) {

                            if (finalAppModel != null) {
                                AppModel dbModel = AppModel.getByCode(appCode);
                                // The fetched model is saved only when none is stored under this
                                // code, so repeated lookups do not add a second record.
                                if (dbModel == null) {
                                    finalAppModel.save();
                                }
                                // The URL override is applied after the save call, on the model
                                // object handed to the popup.
                                if (!TextUtils.isEmpty(appUrl)) {
                                    finalAppModel.setAppUrl(appUrl);
                                }
                                AppMsgPopupWindowUtil.showAppMsgPopupWindow(context, CMBaseActivity.currentActivity.rootView, true, finalAppModel, params);
                            } else {
                                // finalAppModel is null on this branch, and exist false keeps the
                                // popup from using it.
                                AppMsgPopupWindowUtil.showAppMsgPopupWindow(context, CMBaseActivity.currentActivity.rootView, false, finalAppModel, params);
                            }
                        }
                    }
                });
            }
        }.start();
    }

    public static void goStartApp(Context context, String appCode, HashMap<String, String> params) {
        // Same as the four-argument form with no URL.
        goStartApp(context, appCode, null, params);
    }

    public static void goStartApp(Context context, String appCode, String appUrl, HashMap<String, String> params) {
        ModuleApiManager.getAppApi().startBingoTouchApp(context, appCode, appUrl, params);
    }
}
