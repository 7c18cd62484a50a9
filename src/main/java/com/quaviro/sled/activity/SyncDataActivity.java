/*
 * Runs the post-login data sync on a background thread while showing progress text, then opens the
 * main screen. onCreate starts an anonymous SyncDataThread whose onFinish and onError hooks decide
 * the outcome. run() clears the image caches, chains the microblog, discovery and contact syncs
 * into one result flag, installs built-in apps, and throws if the flag is false. Cancelling,
 * backing out and finishing all go through finish(), which interrupts the thread so that a later
 * sleep(0) checkpoint ends the run in onCancel instead of onFinish.
 */
package com.quaviro.sled.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.authentication.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.IAppApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

public class SyncDataActivity extends CMBaseActivity {
    /**
     * Passed to the microblog account sync. It is read from the launching intent's "userId" extra
     * and is null if that extra is absent.
     */
    protected String userId;
    protected SyncDataThread syncDataThread;
    protected TextView syncTextView;
    protected View cancelLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        userId = getIntent().getStringExtra("userId");
        setContentView(R.layout.activity_sync_data_layout);
        // These overrides run on the sync thread itself, not on the UI thread, because run() calls
        // them directly.
        syncDataThread = new SyncDataThread() {
            @Override
            protected void onFinish() {
                super.onFinish();

                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);

                // RESULT_OK is set for the caller first. The main screen is then opened with a
                // flag marking that it came from sync, and this screen is closed.
                intent = ModuleApiManager.getLauncherApi().makeMainActivityIntent(SyncDataActivity.this);
                intent.putExtra("isFromSyncActivity", true);
                startActivity(intent);
                finish();
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);

                // Any exception from run() ends here, including the "sync fail!" thrown when a
                // sync step returned false. The user gets a short toast and finish() is called
                // without setResult, so the caller gets Android's default canceled result.
                CMBaseApplication.Instance.postToast(getText(R.string.login_sync_fail).toString(), Toast.LENGTH_SHORT);

                finish();
            }
        };
        syncDataThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CMBaseApplication.setNeedStartScreenLock(false);
    }

    @Override
    protected void initViews() {
        super.initViews();
        syncTextView = (TextView) findViewById(R.id.sync_text_view);
        cancelLayout = findViewById(R.id.cancel_layout);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }

    /**
     * Reports RESULT_CANCELED and closes. finish() then interrupts the sync thread.
     */
    protected void cancel() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void finish() {
        // After the interrupt, run() leaves at its next sleep(0) checkpoint through
        // InterruptedException and calls onCancel, which is empty here.
        if (syncDataThread != null)
            syncDataThread.interrupt();

        super.finish();
    }

    @Override
    public void onBackPressed() {
        cancel();
        super.onBackPressed();
    }

    /**
     * run() ends by calling onFinish on success, onCancel on interrupt, or onError for any other
     * exception. Subclasses override these empty hooks to react.
     */
    class SyncDataThread extends Thread {

        @Override
        public void run() {
            super.run();
            try {
                // Both image caches are emptied before syncing, so no image cached before this
                // sync is served from memory or disk.
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiscCache();

                // The sync steps are chained with &&, so once one returns false the later sync
                // calls are skipped. For example, if syncLinkExtend returns false,
                // getContactApi().syncData is never called. The app installs below still run, and
                // the failure is only thrown after them.
                boolean result = true;

                // The microblog sync runs only when the build flag enables it; otherwise result
                // reaches the discovery step still true.
                if( ATCompileUtil.MICROBLOG_ENABLED ) {
                    result = result && ModuleApiManager.getMicroblogApi().syncBlogAccountData(userId);
                    sleep(0);
                }

                result = result && ModuleApiManager.getDiscoveryApi().syncLinkExtend();

                // Throttles progress text. invoke is called from this background thread, so the
                // text is always applied through posts to syncTextView, which set it on the UI
                // thread.
                Method.Action1<String> progressListener = new Method.Action1<String>() {
                    protected Runnable delayRunnable;
                    protected long interval = 200;
                    protected long lastChangedTime = 0;

                    @Override
                    public void invoke(final String text) {
                        long now = System.currentTimeMillis();
                        // Any pending delayed text is dropped first, in both branches, so an older
                        // delayed text can't overwrite a newer one that was posted at once.
                        if( delayRunnable != null ) {
                            syncTextView.removeCallbacks(delayRunnable);
                        }

                        // Example with interval 200: an update at t=1000 ms is posted at once. One
                        // at t=1100 is delayed 200 ms. One at t=1150 cancels that and shows at
                        // 1350 instead. One at t=1250 is posted at once again. Because
                        // lastChangedTime starts at 0, the first call is immediate.
                        if( now - lastChangedTime > interval ) {
                            lastChangedTime = now;
                            syncTextView.post(makeChangeTextRunnable(text));
                        }
                        else {
                            syncTextView.postDelayed(delayRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Clearing the field marks that nothing is pending. This path
                                    // does not advance lastChangedTime.
                                    delayRunnable = null;
                                    syncTextView.setText(text);
                                }
                            }, 200);
                        }
                    }

                    protected Runnable makeChangeTextRunnable(final String text) {
                        return new Runnable() {
                            @Override
                            public void run() {
                                syncTextView.setText(text);
                            }
                        };
                    }
                };

                // The contact sync gets the throttled listener and reports its progress text
                // through it.
                result = result && ModuleApiManager.getContactApi().syncData(progressListener);

                // Each sleep(0) is an interrupt checkpoint. If finish() has interrupted this
                // thread, it throws InterruptedException and the run ends in onCancel.
                sleep(0);

                if(ATCompileUtil.ATApp.BUILT_IN_APPS != null && ATCompileUtil.ATApp.BUILT_IN_APPS.size() > 0) {
                    IAppApi appApi = ModuleApiManager.getAppApi();
                    for(HashMap<String, String> appMap : ATCompileUtil.ATApp.BUILT_IN_APPS) {
                        // An entry is installed only if its installOnLogin value equals "1" and
                        // the app isn't already present.
                        if("1".equals(appMap.get("installOnLogin"))) {  // 1:表示登录后安装 0:表示不安装
                            String appCode = appMap.get("appCode");
                            if(!appApi.isExistsApp(getActivity(), appCode)) {
                                AppModel appModel = appApi.getAppModel(getActivity(), appCode);
                                // The stored download path is turned into a full file URL through
                                // HttpRequestClient before installing. The model is saved after
                                // the install call.
                                appModel.setDownloadPath(HttpRequestClient.getFileUrl(appModel.getDownloadPath()));
                                progressListener.invoke("正在安装应用:" + appModel.getAppName());
                                appApi.installApp(getActivity(), appModel);
                                appModel.save();
                                sleep(0);
                            }
                        }
                    }
                }

                sleep(0);
                progressListener.invoke("正在安装应用");
                // preInstallApps is called whether or not BUILT_IN_APPS had entries.
                ModuleApiManager.getAppApi().preInstallApps(getActivity());

                sleep(0);

                // The failure check comes after the installs, so a failed sync still installs apps
                // before onError is called.
                if(!result)
                    throw new Exception("sync fail!");

                sleep(0);

                //后台同步系统配置
                new Thread() {
                    // The system config sync runs on its own thread and its errors are only
                    // printed. It neither delays onFinish nor can make the sync fail.
                    public void run() {
                        try {
                            ModuleApiManager.getSettingApi().syncSystemConfigData();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                }.start();
                sleep(0);

                onFinish();
            } catch (InterruptedException e) {
                e.printStackTrace();
                onCancel();
            } catch (Exception e) {
                e.printStackTrace();
                onError(e);
            }
        }

        protected void onFinish() {
        }

        protected void onCancel() {
        }

        protected void onError(Exception e) {
        }

    }
}
