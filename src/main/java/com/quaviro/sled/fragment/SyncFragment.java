/*
 * Lets the user pick which kinds of data to sync using switches saved in SharedPrefManager, runs
 * the sync on a worker thread, and reports the outcome through a Handler. The isSync flag is
 * shared by the UI and the worker: syncLoading sets it before the worker starts, syncResult clears
 * it on cancel or completion, and syncData checks it after each step so that a cancel turns the
 * result into -1. Each SyncThread tags its messages with itself, and the Handler drops any message
 * whose tag is not the current syncThread. A separate thread refreshes custom fields, system
 * config and the launcher image alongside the main sync.
 */
package com.quaviro.sled.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.CMBaseApplication;
import com.quaviro.sled.CommonStatic;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.dao.MessageOperateApi;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.settings.R;
import com.quaviro.sled.tcp.link.ChatConversationManager;
import com.quaviro.sled.util.LauncherSync;
import com.quaviro.sled.util.NetworkUtil;
import com.quaviro.sled.util.SharedPrefManager;
import com.quaviro.sled.view.SwitchView1;
import com.quaviro.sled.view.ViewUtil;

public class SyncFragment extends CMBaseFragment implements View.OnClickListener, SwitchView1.OnCheckedChangedListener {

    /**
     * Codes the Handler acts on. SyncThread posts success for a syncData result of 1, cancel for
     * -1, and failure for anything else or for an exception.
     */
    private static final int SYNC_DATA_FAIL_CODE = 10;

    private static final int SYNC_DATA_SUCCESS_CODE = 11;

    private static final int CANCEL_SYNC_DATA_CODE = 12;

    // UI
    private ImageView backImg;
    private Button syncBtn;
    private ProgressBar progressBar;

    private SwitchView1 userSwitch;
    private SwitchView1 groupSwitch;
    private SwitchView1 orgSwitch;
    private SwitchView1 serviceSwitch;
    private SwitchView1 appSwitch;

    private LinearLayout userLlyt;
    private LinearLayout groupLlyt;
    private LinearLayout orgLlyt;
    private LinearLayout serviceLlyt;
    private LinearLayout appLlyt;

    /**
     * The current run. It is replaced on each start and set to null on cancel, which makes the
     * Handler ignore any later message from the old thread.
     */
    private SyncThread syncThread;
    /**
     * volatile because the worker reads it inside syncData while the UI thread may clear it on
     * cancel.
     */
    private volatile boolean isSync;

    private SharedPrefManager spm;

    @Override
    protected View onCreateView2(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        spm = SharedPrefManager.getInstance(getApplicationContext());
        // Restores the state saved by syncLoading and syncResult, so initViews can show the
        // matching spinner and button label.
        isSync = spm.getIsSync();
        return inflater.inflate(R.layout.activity_settings_sync_layout, null);
    }

    protected Context getApplicationContext() {
        return getBaseActivity().getApplicationContext();
    }

    @Override
    protected void initViews() {
        super.initViews();
        backImg = (ImageView) findViewById(R.id.back_img);
        syncBtn = (Button) findViewById(R.id.sync_btn);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        userSwitch = (SwitchView1) findViewById(R.id.user_switch);
        groupSwitch = (SwitchView1) findViewById(R.id.group_switch);
        orgSwitch = (SwitchView1) findViewById(R.id.org_switch);
        serviceSwitch = (SwitchView1) findViewById(R.id.service_switch);
        appSwitch = (SwitchView1) findViewById(R.id.app_switch);

        userLlyt = (LinearLayout) findViewById(R.id.user_llyt);
        groupLlyt = (LinearLayout) findViewById(R.id.group_llyt);
        orgLlyt = (LinearLayout) findViewById(R.id.org_llyt);
        serviceLlyt = (LinearLayout) findViewById(R.id.service_llyt);
        appLlyt = (LinearLayout) findViewById(R.id.app_llyt);

        // These rows are hidden by build flags, but their switches are still loaded, and their
        // saved preferences still feed onClick.
        serviceLlyt.setVisibility(ATCompileUtil.ATContact.HAS_ACCOUNT ? View.VISIBLE : View.GONE);
        appLlyt.setVisibility(ATCompileUtil.APP_ENABLED ? View.VISIBLE : View.GONE);

        View[] view = {userLlyt, groupLlyt, orgLlyt, serviceLlyt, appLlyt};
        ViewUtil.setItemStyle(view, ViewUtil.BG_RES2);

        if (isSync) {
            progressBar.setVisibility(View.VISIBLE);
            syncBtn.setText(getResources().getText(R.string.sync_data_activity_sync_cancel_button));
        } else {
            progressBar.setVisibility(View.GONE);
            syncBtn.setText(getResources().getText(R.string.sync_data_activity_sync_button));
        }
        userSwitch.setChecked(SharedPrefManager.getInstance(getApplicationContext()).getUserData(), false);
        groupSwitch.setChecked(SharedPrefManager.getInstance(getApplicationContext()).getGroupData(), false);
        orgSwitch.setChecked(SharedPrefManager.getInstance(getApplicationContext()).getOrgData(), false);
        serviceSwitch.setChecked(SharedPrefManager.getInstance(getApplicationContext()).getServiceData(), false);
        appSwitch.setChecked(SharedPrefManager.getInstance(getApplicationContext()).getAppData(), false);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        backImg.setOnClickListener(this);
        syncBtn.setOnClickListener(this);

        userSwitch.setOnCheckedChangedListener(this);
        groupSwitch.setOnCheckedChangedListener(this);
        orgSwitch.setOnCheckedChangedListener(this);
        serviceSwitch.setOnCheckedChangedListener(this);
        appSwitch.setOnCheckedChangedListener(this);
    }

    @Override
    public void onChanged(View view, boolean checkState) {
        // Each switch writes its preference straight away, so onClick later reads the saved values
        // rather than the switch widgets.
        int id = view.getId();
        if (id == R.id.user_switch) {
            spm.setUserData(checkState);
        } else if (id == R.id.group_switch) {
            spm.setGroupData(checkState);
        } else if (id == R.id.org_switch) {
            spm.setOrgData(checkState);
        } else if (id == R.id.app_switch) {
            spm.setAppData(checkState);
        } else if (id == R.id.service_switch) {
            spm.setServiceData(checkState);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_img) {
            finish();
        } else if (id == R.id.sync_btn) {
            // The same button either starts a sync or, while one is running, cancels it.
            if (!isSync) {
                if (NetworkUtil.checkNetwork(getActivity())) {
                    boolean syncUser, syncGroup, syncOrg, syncService, syncApp, syncCompany;
                    syncUser = spm.getUserData();
                    syncGroup = spm.getGroupData();
                    syncOrg = spm.getOrgData();
                    syncService = spm.getServiceData();
                    syncApp = spm.getAppData();
                    // Company data has no switch on this screen, but its saved preference still
                    // counts. A sync can therefore start with all five switches off if that
                    // preference is set.
                    syncCompany = spm.getCompanyData();
                    // When nothing is selected, no loading state is entered and no thread is
                    // started.
                    if (!syncUser && !syncGroup && !syncOrg && !syncService && !syncApp && !syncCompany) {
                        Toast.makeText(getActivity(), "没有可同步数据的选项！", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // isSync must be true before the worker starts, because syncData reads isSync
                    // == false as a cancellation.
                    syncLoading();

                    syncThread = new SyncThread(syncUser, syncGroup, syncOrg, syncService, syncApp, syncCompany);
                    syncThread.start();
                    // This work runs outside SyncThread, so its outcome never affects the reported
                    // result and cancel does not stop it. Exceptions are only printed.
                    new Thread() {
                        public void run() {
                            try {
                                ModuleApiManager.getContactApi().syncFieldsData();//同步自定义字段
                                ModuleApiManager.getSettingApi().syncSystemConfigData();
                                LauncherSync.syncLauncherImage();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } else {
                    Toast.makeText(getActivity(), "当前网络不可用，请检查你的网络设!", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Cancel does not stop the worker. The selected steps still run, later isSync
                // checks in syncData see false and yield -1, and the Handler discards that message
                // because syncThread no longer matches.
                syncThread = null;
                syncResult();
            }
        }
    }

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that
     * constructs the fragment.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // 针对不同的标记，做相应的处理
            if (msg.obj != syncThread) {
                return;
            }
            switch (msg.what) {
                case SYNC_DATA_FAIL_CODE:
                    // Every handled case calls syncResult first, so the button and spinner reset
                    // whatever the outcome.
                    syncResult();
                    Toast.makeText(getActivity(), "数据同步失败！", Toast.LENGTH_SHORT).show();
                    break;

                case SYNC_DATA_SUCCESS_CODE:
                    syncResult();
                    BaseApplication.Instance.postToast("数据同步成功！", 0);
                    break;

                case CANCEL_SYNC_DATA_CODE:
                    syncResult();
                    break;

                default:
                    break;
            }
        }
    };

    private class SyncThread extends Thread {
        boolean isSyncUser;
        boolean isSyncGroup;
        boolean isSyncOrg;
        boolean isSyncService;
        boolean isSyncApp;
        boolean isSyncCompany;

        public SyncThread(boolean isSyncUser, boolean isSyncGroup,
                          boolean isSyncOrg, boolean isSyncService,
                          boolean isSyncApp, boolean isSyncCompany) {
            super();
            this.isSyncUser = isSyncUser;
            this.isSyncGroup = isSyncGroup;
            this.isSyncOrg = isSyncOrg;
            this.isSyncService = isSyncService;
            this.isSyncApp = isSyncApp;
            this.isSyncCompany = isSyncCompany;
        }


        @Override
        public void run() {
            try {
                // Blocks while each selected network step runs in turn.
                int result = syncData(isSyncUser, isSyncGroup, isSyncOrg, isSyncService, isSyncApp, isSyncCompany);
                // Runs after syncData whatever its result, including after a cancel, and before
                // the result is posted. If it throws, the catch posts a failure instead.
                ModuleApiManager.getAppApi().preInstallApps(getActivity());// 自动安装默认应用
                if (result == -1) {
                    mHandler.obtainMessage(CANCEL_SYNC_DATA_CODE, this).sendToTarget();
                } else if (result == 1) {
                    mHandler.obtainMessage(SYNC_DATA_SUCCESS_CODE, this).sendToTarget();
                } else {
                    mHandler.obtainMessage(SYNC_DATA_FAIL_CODE, this).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.obtainMessage(SYNC_DATA_FAIL_CODE, this).sendToTarget();
            }
        }
    }

    /**
     * Runs on the UI thread. It clears both the field and the saved flag, restores the start label
     * and hides the spinner.
     */
    private void syncResult() {
        isSync = false;
        SharedPrefManager.getInstance(getApplicationContext()).setIsSync(isSync);
        progressBar.setVisibility(View.GONE);
        syncBtn.setText(BaseApplication.Instance.getResources().getText(R.string.sync_data_activity_sync_button));
    }

    private void syncLoading() {
        isSync = true;
        SharedPrefManager.getInstance(getApplicationContext()).setIsSync(isSync);
        progressBar.setVisibility(View.VISIBLE);
        syncBtn.setText(getResources().getText(R.string.sync_data_activity_sync_cancel_button));
    }

    /**
     * 同步数据
     *
     * @param userData
     * @param groupData
     * @param orgData
     * @param serviceData
     * @param appData
     * @param companyData
     */
    private int syncData(boolean userData, boolean groupData,
                         boolean orgData, boolean serviceData,
                         boolean appData, boolean companyData) {

        // Each flag starts true, so an unselected kind never causes a failure. A flag is cleared
        // only when its kind is selected and its call returns false, or a cancel is seen after
        // that call.
        boolean isSyncUser = true;
        boolean isSyncGroup = true;
        boolean isSyncOrg = true;
        boolean isSyncService = true;
        boolean isSyncApp = true;
        boolean isSyncLinkExtend = true;
        // The sync call comes first in the ||, so a selected step always runs and isSync is
        // checked only after it returns. For example, if syncUserData returns true but the user
        // cancelled meanwhile, isSyncUser becomes false.
        if (userData && (ModuleApiManager.getContactApi().syncUserData() == false || isSync == false)) {
            isSyncUser = false;
        }

        if (groupData && (ModuleApiManager.getContactApi().syncGroupData() == false || isSync == false)) {
            isSyncGroup = false;
        }

        if (orgData && (ModuleApiManager.getContactApi().syncOrganizationData() == false || isSync == false)) {
            isSyncOrg = false;
        }
        if (serviceData) {
            // The timer-task broadcast is sent before the service sync calls, whether or not they
            // succeed.
            CMBaseApplication.Instance.sendLocalBroadcast(new Intent(CommonStatic.ACTION_INVOKE_TIMER_TASK));
            // Both service calls must succeed. If syncAccountData returns false, short-circuiting
            // skips syncFavoritedService.
            if (ModuleApiManager.getContactApi().syncAccountData() == false
                    || ModuleApiManager.getDiscoveryApi().syncFavoritedService() == false
                    || isSync == false) {
                isSyncService = false;
            }
        }
        if (appData) {
            if (ModuleApiManager.getMsgCenterApi().syncAppMessageData() == false || isSync == false) {
                isSyncApp = false;
            }
        }
        if (companyData) {
            if (ModuleApiManager.getContactApi().syncFriendCompanyData() == false || isSync == false) {
                // A company sync failure clears isSyncApp, so it counts toward the overall failure
                // in the same way as an app failure.
                isSyncApp = false;
            }
        }
        // The extension sync runs only when groupData is selected, not under its own switch.
        if (groupData) { //微服务要与群同步一起同步
            if (ModuleApiManager.getDiscoveryApi().syncLinkExtend() == false || isSync == false) {
                isSyncLinkExtend = false;
            }
        }

        // Cancellation takes priority over failure: if isSync is false here, -1 is returned even
        // when every step failed.
        if (isSync == false) {
            return -1;
        }

        if (isSyncUser == false || isSyncGroup == false || isSyncOrg == false || isSyncService == false || isSyncApp == false
                || isSyncLinkExtend == false) {
            return 0;
        } else {
            // Only a full success resets the chat conversation state. An exception during the
            // reset is printed and the result is still 1.
            try {
                MessageOperateApi.resetChatConversation();
                ChatConversationManager.getInstance().reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 1;
        }
    }
}
