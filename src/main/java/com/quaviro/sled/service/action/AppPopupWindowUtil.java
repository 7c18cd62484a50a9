/*
 * Starts an app identified by its code. goStartApp launches the app directly when a local AppModel
 * exists and the app API reports that the app is present. Otherwise startAppRemote fetches the
 * model on a background thread and then, on the UI thread, shows a popup with two choices:
 * download the app now, or view it in the market. A successful download opens a dialog that offers
 * to start the app. If the lookup finds nothing, either choice shows a "not found" tip instead.
 */
package com.quaviro.sled.service.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.activity.CMBaseActivity;
import com.quaviro.sled.discovery.R;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.IAppApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.CommonPopupWindow;

import java.util.HashMap;

public class AppPopupWindowUtil {

    /**
     * exist is true only when the remote lookup returned a model. When it is false, model is null,
     * and each list choice goes to showTipResult instead of touching the model.
     */
    public static void showAppMsgPopupWindow(final Context mContext, View parent, final boolean exist, final AppModel model, final HashMap<String, String> params) {
        final String[] items = new String[]{"立即下载应用", "前往市场查看"};
        final CommonPopupWindow popupwindow = new CommonPopupWindow(mContext);
        popupwindow.showPopupWindow(parent, "提示", true, "未安装该应用！", items, true, false, "取消", "", new CommonPopupWindow.PopupWindowItemClickListener() {
            public void itemClick(int position) {

                // The click value is either a button id or a list index. Button ids are ignored
                // here; 0 means download and 1 means view in the market.
                if (position != R.id.left_btn && position != R.id.right_btn) {
                    if (position == 0) {
                        if (exist) {
                            ModuleApiManager.getAppApi().downloadApp(mContext, model, new IAppApi.DownloadListener() {
                                public void downloadUpdate(int progress) {
                                }

                                public void downloadStart() {
                                }

                                // The start-app prompt appears only when the download succeeds. A
                                // failed or cancelled download shows nothing.
                                public void downloadComplete(boolean isSuccess,boolean isCancel, String localAppPath) {
                                    if (isSuccess) {
                                        (new AlertDialog.Builder(mContext)).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                ModuleApiManager.getAppApi().startApp(mContext, model, params);
                                                dialog.dismiss();
                                            }
                                        }).setNeutralButton("取消", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).setTitle("提示").setMessage(String.format("安装完成，现在进入%s？", new Object[]{model.getAppName()})).create().show();
                                    }

                                }
                            });
                        } else {
                            AppPopupWindowUtil.showTipResult(mContext, parent);
                        }
                    } else if (position == 1) {
                        if (exist) {
                            ModuleApiManager.getAppApi().gotoAppDetail(mContext, model);
                        } else {
                            AppPopupWindowUtil.showTipResult(mContext, parent);
                        }
                    }
                }

            }
        });
    }

    /**
     * Shows a popup with no list items and only a cancel button. Its listener does not act on any
     * click.
     */
    private static void showTipResult(Context mContext, View parent) {
        CommonPopupWindow popupwindow = new CommonPopupWindow(mContext);
        popupwindow.showPopupWindow(parent, "提示", true, "查无此应用！", (String[]) null, true, false, "取消", "", new CommonPopupWindow.PopupWindowItemClickListener() {
            public void itemClick(int position) {
                if (position == R.id.left_btn) {
                    ;
                }

            }
        });
    }

    /**
     * The model lookup runs off the UI thread. If it throws, the exception is printed and the
     * model stays null, which leads to the "not found" branch.
     */
    public static void startAppRemote(final Context context, final String appCode, final String appUrl, final HashMap<String, String> params) {
        (new Thread() {
            public void run() {
                AppModel model = null;

                try {
                    model = ModuleApiManager.getAppApi().getAppModel(context, appCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final AppModel finalAppModel = model;
                // Popups must be created on the main thread, so the result is posted to the UI
                // handler. If no activity is current, nothing is shown.
                CMBaseApplication.uiHandler.post(new Runnable() {
                    public void run() {
                        // If no activity is current when the result arrives, nothing is shown. The
                        // current activity's rootView anchors the popup.
                        if (CMBaseActivity.currentActivity != null) {
                            if (finalAppModel != null) {
                                // The fetched model is saved only when no local record has this
                                // code, so an existing row is never overwritten. The appUrl
                                // override is applied after the save call.
                                AppModel dbModel = AppModel.getByCode(appCode);
                                if (dbModel == null) {
                                    finalAppModel.save();
                                }

                                if (!TextUtils.isEmpty(appUrl)) {
                                    finalAppModel.setAppUrl(appUrl);
                                }

                                AppPopupWindowUtil.showAppMsgPopupWindow(context, CMBaseActivity.currentActivity.rootView, true, finalAppModel, params);
                            } else {
                                AppPopupWindowUtil.showAppMsgPopupWindow(context, CMBaseActivity.currentActivity.rootView, false, finalAppModel, params);
                            }
                        }

                    }
                });
            }
        }).start();
    }

    public static void goStartApp(Context context, String appCode, HashMap<String, String> params) {
        goStartApp(context, appCode, (String) null, params);
    }

    /**
     * A non-empty appUrl replaces the model's URL on the in-memory model before launch.
     */
    public static void goStartApp(Context context, String appCode, String appUrl, HashMap<String, String> params) {
        AppModel model = AppModel.getByCode(appCode);
        // A model that is stored locally but reported as not present also takes the remote path,
        // where it can be downloaded again.
        if (model != null && ModuleApiManager.getAppApi().isExistsApp(context, model)) {
            if (!TextUtils.isEmpty(appUrl)) {
                model.setAppUrl(appUrl);
            }

            ModuleApiManager.getAppApi().startApp(context, model, params);
        } else {
            startAppRemote(context, appCode, appUrl, params);
        }

    }
}
