/*
 * Runs the one-time startup work for the app process. `init` is guarded by an atomic flag and runs
 * its steps in order: it installs a crash handler, configures the image loader and sets up the
 * registered modules. It then loads colours, registers the debug broadcast receivers and starts
 * the map SDK. Steps that check `Util.getCurProcessName` against `AppGlobal.packageName` run only
 * in the main process, so other processes skip the login lookup, logcat capture, delayed bug
 * report, Stetho and message type registration. `initModule` fills `modules` through
 * `CMBaseApplication.initModuleAction` and then calls setup on each one, and `release` undoes the
 * logcat helper and the receivers that `initDev` registered.
 */
package com.quaviro.sled;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.baidu.mapapi.SDKInitializer;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.db.BugSQLiteOpenHelper;
import com.quaviro.sled.exception.DefaultUncaughtExceptionHandler;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.model.BaseMessageModel;
import com.quaviro.sled.model.DAccountModel;
import com.quaviro.sled.model.DGroupModel;
import com.quaviro.sled.model.DOrganizationModel;
import com.quaviro.sled.model.DUserModel;
import com.quaviro.sled.model.MessageModel;
import com.quaviro.sled.model.message.ComplexMessageContent;
import com.quaviro.sled.model.message.FileMessageContent;
import com.quaviro.sled.model.message.ImageMessageContent;
import com.quaviro.sled.model.message.LocationMessageContent;
import com.quaviro.sled.model.message.MessageContentFactory;
import com.quaviro.sled.model.message.TextMessageContent;
import com.quaviro.sled.model.message.VoiceMessageContent;
import com.quaviro.sled.module.IAuthApi;
import com.quaviro.sled.module.IModule;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.service.ReportBugService;
import com.quaviro.sled.service.ServiceHelper;
import com.quaviro.sled.setting.ServerSetting;
import com.quaviro.sled.util.ACache;
import com.quaviro.sled.util.DirectoryUtil;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.StringUtil;
import com.quaviro.sled.util.Util;
import com.quaviro.sled.util.XmlConfig;
import com.quaviro.sled.util.ZipUtils;
import com.facebook.stetho.Stetho;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.extension.BGImageDecoder;
import com.nostra13.universalimageloader.extension.BGImageDownloader;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;

public class AppInit {

    /**
     * Set on the first `init` call so that later calls do nothing; no code here ever resets it to
     * false.
     */
    public static AtomicBoolean hasInited = new AtomicBoolean();
    /**
     * When false, no crash handler is installed and no delayed report thread starts, but
     * `stepCatchException` still starts `ReportBugService`.
     */
    public static boolean CATCH_BUG = true;

    /**
     * The image loader configuration, file name generator and memory cache are kept static so
     * other code can reach the exact instances that `initImageLoader` built.
     */
    public static ImageLoaderConfiguration imageLoaderConfiguration;
    public static Md5FileNameGenerator fileNameGenerator;
    public static MemoryCache imageCache;
    /**
     * Stays null unless `init` runs in the main process with `ATCompileUtil.HAS_LOGCAT` set, which
     * is why `release` checks it.
     */
    public static LogcatHelper logcatHelper;
    /**
     * Filled by `addModule`, then walked in insertion order by `initModule`, which calls setup on
     * each entry.
     */
    public static List<IModule> modules = new ArrayList<>();

    public static void init(Application app) {
        if(!hasInited.get()) {
            hasInited.set(true);
            // The crash handler goes in first, so a crash in any later step is recorded through
            // it.
            stepCatchException(app);
            initImageLoader(app);
            initModule();
            if(AppGlobal.packageName.equals(Util.getCurProcessName(app))) {
                // The returned login info is not kept; only the main process makes this call.
                ModuleApiManager.getAuthApi().getLoginInfo();
            }
            if(AppGlobal.packageName.equals(Util.getCurProcessName(app)) && ATCompileUtil.HAS_LOGCAT) {
                logcatHelper = new LogcatHelper();
                logcatHelper.start(app);
            }

            if(CATCH_BUG && AppGlobal.packageName.equals(Util.getCurProcessName(app))) {
                // 反馈bug信息
                new Thread(){
                    public void run() {
                        try {
                            // Waits 25000 ms (25 s) on a background thread before sending stored
                            // bug reports; an interruption or send failure is printed and dropped.
                            Thread.sleep(25000);
                            ReportBugService.send();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    };
                }.start();
            }
            initColor();
            // This runs in every process, so each process registers its own copy of the receivers.
            initDev(app);
            initBDMap(app);
            if(AppGlobal.packageName.equals(Util.getCurProcessName(app))) {
                Stetho.initializeWithDefaults(app);
                registMessageContents();
            }
        }
    }

    private static void initBDMap(Application app) {
        SDKInitializer.initialize(app);
    }

    /**
     * Reads the foreground and background colours from the XML config through XPath. A non-blank
     * "commonBg" string in `ACache` then replaces the background; for example, a cached "#FF0000"
     * sets `COMMON_BG` to 0xFFFF0000. If the config root is null, neither colour changes.
     * `Color.parseColor` throws on a malformed cached string, and nothing here catches it.
     */
    public static void initColor() {
        Node rootNode = XmlConfig.getConfig();
        if(rootNode != null) {
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath  = factory.newXPath();
            ATCompileUtil.ATColor.COMMON_FG = ATCompileUtil.getXPathColor(xpath, "//Colors/@commonFg", rootNode);
            ATCompileUtil.ATColor.COMMON_BG = ATCompileUtil.getXPathColor(xpath, "//Colors/@commonBg", rootNode);
            ACache appCache = ACache.get(CMBaseApplication.Instance);
            String commonBg = appCache.getAsString("commonBg");
            if(!StringUtil.isNullOrWhiteSpace(commonBg)) {
                ATCompileUtil.ATColor.COMMON_BG = Color.parseColor(commonBg);
            }
        }
    }

    /**
     * Builds one `ImageLoaderConfiguration` and hands it to the `ImageLoader` singleton. LIFO
     * ordering loads the most recently requested image first, and up to 15 threads run at priority
     * 5. A memory cache size of 0 lets the library choose its default size. `imageCache` is
     * assigned inside the builder call so that the static field holds the same cache the loader
     * uses.
     */
    public static void initImageLoader(Context context) {
        fileNameGenerator = new Md5FileNameGenerator();
        imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(5)
                .defaultDisplayImageOptions(BGImageDownloader.makeDisplayOptionBuilder().build())
                .diskCache(DirectoryUtil.UNLIMITED_DISC_CACHE)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .memoryCache(imageCache = DefaultConfigurationFactory.createMemoryCache(context, 0))
                .imageDecoder(new BGImageDecoder())
                .imageDownloader(new BGImageDownloader(context))
                .threadPoolSize(15)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(imageLoaderConfiguration);
    }

    /**
     * Installs the crash recorder only in the main process. In any other process the method
     * returns before the report service starts, but when `CATCH_BUG` is false it skips straight to
     * starting the service in any process.
     */
    protected static void stepCatchException(Application app) {
        if(CATCH_BUG) {
            // only the main process records crashes
            if(!AppGlobal.packageName.equals(Util.getCurProcessName(CMBaseApplication.Instance))) {
                return;
            }
            Thread.setDefaultUncaughtExceptionHandler(new DefaultUncaughtExceptionHandler(CMBaseApplication.Instance) {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    // Builds a plain-text report with tag, version, project, device info, thread
                    // and stack trace sections separated by CRLF lines. The report goes into the
                    // bug database, and then the default handling runs.
                    Map<String, String> deviceInfoMap = CMBaseApplication.getDeviceInfo();
                    StringBuilder reportMsg = new StringBuilder();
                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = CMBaseApplication.Instance.getPackageManager()
                                .getPackageInfo(CMBaseApplication.Instance.getPackageName(),
                                        PackageManager.GET_META_DATA);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    reportMsg.append("tag:" + ATCompileUtil.TAG);
                    if(packageInfo != null) {
                        reportMsg.append("appVersion----------------\r\n");
                        reportMsg.append("VersionCode: " + packageInfo.versionCode
                                + "; VersionName: " + packageInfo.versionName + "\r\n");
                    }
                    reportMsg.append("project----------------\r\n");
                    reportMsg.append(ATCompileUtil.PROJECT.toString() + "\r\n");
                    reportMsg.append("deviceInfo----------------\r\n");
                    reportMsg.append(deviceInfoMap.toString() + "\r\n");
                    reportMsg.append("thread----------------\r\n");
                    reportMsg.append(thread + "\r\n");
                    reportMsg.append("stackMessage----------------\r\n");
                    reportMsg.append(getStackMessage(ex) + "\r\n");
                    // `createBy` is set to "userId | name" only when someone is logged in, and
                    // stays null otherwise. The try block means a failing auth lookup cannot stop
                    // the report from being stored.
                    String createBy = null;
                    try {
                        IAuthApi authApi = ModuleApiManager.getAuthApi();
                        if (authApi.isLogin()) {
                            createBy = authApi.getLoginInfo().getUserId() + " | " + authApi.getLoginInfo().getUserModel().getName();
                        }
                    }catch (Exception e) { e.printStackTrace(); }
                    BugSQLiteOpenHelper.insert(reportMsg.toString(),
                            ATCompileUtil.PROJECT.toString(),
                            ATCompileUtil.TAG,
                            new Date(),
                            createBy);
                    // The superclass handling runs only after the report has been inserted.
                    superUncaughtException(thread, ex);
                }

                // This wrapper exists because the click listener inside `alert` is its own
                // anonymous class, where `super` would not reach this handler's superclass.
                protected void superUncaughtException(Thread thread, Throwable ex) {
                    super.uncaughtException(thread, ex);
                }

                // Shows a non-cancelable dialog with the error on the current activity. The
                // default crash handling runs only when its single button is pressed. If there is
                // no current activity, nothing is shown and this method never calls the default
                // handling.
                protected void alert(final String errorMsg, final Thread thread, final Throwable ex) {
                    ex.printStackTrace();
                    if(CMBaseApplication.currentActivity != null) {
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // The new thread needs its own `Looper` to create the dialog.
                                    // `Looper.loop` then blocks this thread so it keeps handling
                                    // the dialog's events until the button ends the process path.
                                    Looper.prepare();//给线程绑定消息队列
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(CMBaseApplication.currentActivity)
                                            .setTitle("程序停止运行...")
                                            .setCancelable(false)
                                            .setMessage(errorMsg)
                                            .setNeutralButton("确定", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    superUncaughtException(thread, ex);
                                                }
                                            });
                                    Dialog errorDialog = dialog.create();
                                    errorDialog.show();
                                    Looper.loop();//循环 等待用户点击
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                }
            });
        }
        // `startIfNotRunning` avoids starting a second copy if `ReportBugService` is already
        // running.
        ServiceHelper.startIfNotRunning(CMBaseApplication.Instance, ReportBugService.class);
    }

    /**
     * Expects a file path in extra "f" and reloads the `ATCompileUtil` config from that file.
     * `ServerSetting.init` runs afterwards so server settings are rebuilt from the new config. A
     * missing extra or unreadable file is only printed.
     */
    protected static BroadcastReceiver atBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                FileInputStream fs = new FileInputStream(intent.getStringExtra("f"));
                ATCompileUtil.init(fs);
                ServerSetting.init();
                LogPrint.error("link_dev", "at success");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Zips this app's directory under /data/data into the path given in extra "f". `initDev`
     * registers this receiver with the DUMP permission, so only senders holding that permission
     * reach it.
     */
    protected static BroadcastReceiver dataExportBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String fString = intent.getStringExtra("f");
                String sp = "/data/data/" + AppGlobal.packageName;
                ZipUtils.zip(sp, fString);
                LogPrint.error("link_dev", "data export success");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    protected static BroadcastReceiver openLogBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // An "o" extra of "1" turns log printing on and any other value turns it off. A
                // missing extra throws inside the try block and leaves the flag unchanged.
                ATCompileUtil.LOG_PRINT_ENABLED = intent.getStringExtra("o").equals("1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    protected static BroadcastReceiver deviceStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The lost-device and forbidden-login actions clear local data before logging out,
                // while the unbind action only shows the message and logs out. A null action is
                // caught by the surrounding try.
                if (intent.getAction().equals("action_device_lost_toast")) {
                    dealUnbindDevice(true, "当前用户已解除与本设备的绑定！");
                } else if (intent.getAction().equals("action_forbid_load_toast")) {
                    dealUnbindDevice(true, "当前用户已被禁止在本设备登录！");
                } else if (intent.getAction().equals("action_unbind_toast")) {
                    dealUnbindDevice(false, "当前用户已解除与本设备的绑定！");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The first three receivers are registered with the system. The device-state receiver goes
     * through the application's local broadcast helper and listens for three actions. `destoryDev`
     * must unregister exactly these four.
     */
    protected static void initDev(Application app) {
        app.registerReceiver(atBroadcastReceiver, new IntentFilter("com.quaviro.sled.at"));
        app.registerReceiver(dataExportBroadcastReceiver, new IntentFilter("com.quaviro.sled.data_export"),
                android.Manifest.permission.DUMP, null);
        app.registerReceiver(openLogBroadcastReceiver, new IntentFilter("com.quaviro.sled.open_log"));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_device_lost_toast");
        intentFilter.addAction("action_forbid_load_toast");
        intentFilter.addAction("action_unbind_toast");
        CMBaseApplication.Instance.registerLocalBroadcastReceiver(deviceStateChangedReceiver, intentFilter);
    }

    /**
     * `unregisterReceiver` throws `IllegalArgumentException` for a receiver that is not
     * registered, so this must follow exactly one `initDev` call.
     */
    protected static void destoryDev(Application app) {
        app.unregisterReceiver(atBroadcastReceiver);
        app.unregisterReceiver(dataExportBroadcastReceiver);
        app.unregisterReceiver(openLogBroadcastReceiver);
        CMBaseApplication.Instance.unregisterLocalBroadcastReceiver(deviceStateChangedReceiver);
    }

    /**
     * No duplicate check is made, so adding the same module twice runs its setup twice.
     */
    public static void addModule(IModule module) {
        modules.add(module);
    }

    /**
     * `CMBaseApplication.initModuleAction` must be assigned before this runs, because invoking it
     * is what fills `modules`; `BGApplication` sets it before calling `super.onCreate`.
     */
    public static void initModule() {
        CMBaseApplication.initModuleAction.invoke();
        for(IModule module : modules) {
            module.setup();
        }
    }

    /**
     * When `isClearData` is true, `clearData` runs on a new thread that prepares a `Looper` but
     * never loops it. The ActiveAndroid and DBFlow table deletes run on the caller's thread. In
     * every case, after 2000 ms on the UI handler, a long toast with `toastStr` is shown and the
     * user is logged out.
     */
    public static void dealUnbindDevice(boolean isClearData, final String toastStr) {
        if (isClearData) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Looper.prepare();
                    //清空数据库数据
                    ModuleApiManager.getSettingApi().clearData(CMBaseApplication.Instance);
                }
            }.start();
            new Delete().from(AppModel.class).execute();
            new Delete().from(MessageModel.class).execute();
            new com.raizlabs.android.dbflow.sql.language.Delete().from(DUserModel.class).execute();
            new com.raizlabs.android.dbflow.sql.language.Delete().from(DGroupModel.class).execute();
            new com.raizlabs.android.dbflow.sql.language.Delete().from(DOrganizationModel.class).execute();
            new com.raizlabs.android.dbflow.sql.language.Delete().from(DAccountModel.class).execute();
        }
        BaseApplication.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CMBaseApplication.Instance, toastStr, Toast.LENGTH_LONG).show();
                //退出登录界面
                ModuleApiManager.getAuthApi().cancellation(CMBaseApplication.Instance);
            }
        }, 2000);
    }

    /**
     * Maps each of the six message type codes to its content class in `MessageContentFactory`;
     * `init` calls this only in the main process.
     */
    protected static void registMessageContents() {
        MessageContentFactory.regist(BaseMessageModel.MSG_TYPE_TEXT, TextMessageContent.class);
        MessageContentFactory.regist(BaseMessageModel.MSG_TYPE_IMAGE, ImageMessageContent.class);
        MessageContentFactory.regist(BaseMessageModel.MSG_TYPE_VOICE, VoiceMessageContent.class);
        MessageContentFactory.regist(BaseMessageModel.MSG_TYPE_FILE, FileMessageContent.class);
        MessageContentFactory.regist(BaseMessageModel.MSG_TYPE_LOCATION, LocationMessageContent.class);
        MessageContentFactory.regist(BaseMessageModel.MSG_TYPE_COMPLEX, ComplexMessageContent.class);
    }

    /**
     * Stops logcat capture if it was started, then unregisters the receivers registered by
     * `initDev`.
     */
    public static void release(Application app) {
        if(logcatHelper != null) {
            logcatHelper.stop();
        }
        destoryDev(app);
    }
}
