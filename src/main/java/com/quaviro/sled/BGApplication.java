/*
 * Application subclass that coordinates startup across processes. `attachBaseContext` creates a
 * marker file in the files directory, opens a loading screen if the welcome screen is on top, then
 * installs MultiDex. `onCreate` returns early in the two daemon processes. Otherwise it sets the
 * module action before the base setup, registers the single-device and push receivers, starts the
 * contact listener, deletes the marker and starts the push service. Both methods do nothing when
 * `isStartWaitProcess` returns true.
 */
package com.quaviro.sled;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.multidex.MultiDex;

import com.quaviro.sled.activity.LoginActivity;
import com.quaviro.sled.activity.StartLoadingActivity;
import com.quaviro.sled.activity.WelcomeActivity;
import com.quaviro.sled.apns.APNSBroadcastReceiver;
import com.quaviro.sled.contact.ContactPhoneStateListener;
import com.quaviro.sled.module.AppModule;
import com.quaviro.sled.module.AuthModule;
import com.quaviro.sled.module.BingoTouchModule;
import com.quaviro.sled.module.BusinessCenterModule;
import com.quaviro.sled.module.ContactModule;
import com.quaviro.sled.module.DiscoveryModule;
import com.quaviro.sled.module.Disk2Module;
import com.quaviro.sled.module.DiskModule;
import com.quaviro.sled.module.IModule;
import com.quaviro.sled.module.LauncherModule;
import com.quaviro.sled.module.MessageCenterModule;
import com.quaviro.sled.module.MicroblogModule;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.module.SettingModule;
import com.quaviro.sled.module.SignInModule;
import com.quaviro.sled.module.TeamWorkModule;
import com.quaviro.sled.service.DaemonReceiver1;
import com.quaviro.sled.service.DaemonReceiver2;
import com.quaviro.sled.service.DaemonService1;
import com.quaviro.sled.service.DaemonService2;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.Util;
import com.lotuseed.android.Lotuseed;
import com.marswin89.marsdaemon.DaemonConfigurations;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import module.ScheduleModule;

public class BGApplication extends CMBaseApplication {

    protected ContactPhoneStateListener contactPhoneStateListener;
    protected APNSBroadcastReceiver apnsReceiver;
    protected HandlerThread messageProcessThread;
    protected Looper messageProcessLooper;
    /**
     * `apnsReceiver` callbacks run on this handler's "MessageProgress" thread rather than the main
     * thread.
     */
    protected Handler messageProcessHandler;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        if(!isStartWaitProcess()) {
            try {
                // The marker file exists from here until `onCreate` deletes it, so while it is
                // present, startup has begun but not finished.
                File startWaitTempFile = getStartWaitTempFile();
                if(!startWaitTempFile.exists()) {
                    startWaitTempFile.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            ComponentName topActivity = getCurrentActivityComponent();
            // The loading screen opens only when the welcome activity is the top activity of the
            // most recent task. `FLAG_ACTIVITY_NEW_TASK` is required to start an activity from an
            // application context.
            if(topActivity != null && topActivity.getClassName().equals(WelcomeActivity.class.getName())) {
                Intent intent = new Intent(this, StartLoadingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            MultiDex.install(this);
        }
    }

    /**
     * Describes two daemon processes, "<package>:daemon1" and "<package>:daemon2", each naming its
     * service and receiver class. `onCreate` returns early in exactly these two process names.
     */
    protected DaemonConfigurations createDaemonConfigurations() {
        DaemonConfigurations.DaemonConfiguration configuration1 = new DaemonConfigurations.DaemonConfiguration(
                getPackageName() + ":daemon1",
                DaemonService1.class.getCanonicalName(),
                DaemonReceiver1.class.getCanonicalName());

        DaemonConfigurations.DaemonConfiguration configuration2 = new DaemonConfigurations.DaemonConfiguration(
                getPackageName() + ":daemon2",
                DaemonService2.class.getCanonicalName(),
                DaemonReceiver2.class.getCanonicalName());

        return new DaemonConfigurations(configuration1, configuration2);
    }

    protected ComponentName getCurrentActivityComponent() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task and returns null when the list is empty.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        return tasks.isEmpty() ? null : tasks.get(0).topActivity;
    }

    @Override
    public void onCreate() {
        if(!isStartWaitProcess()) {
            String currentProcessName = Util.getCurProcessName(this);
            // The daemon processes return before `super.onCreate`, so none of the app setup below
            // runs in them.
            if (currentProcessName.equals(getPackageName() + ":daemon1")) {
                return;
            }
            if (currentProcessName.equals(getPackageName() + ":daemon2")) {
                return;
            }
            new Thread() {
                @Override
                public void run() {
                    super.run();
                }
            }.start();
            // `AppInit.initModule` invokes this action to fill the module list, so it must be set
            // before anything reaches that call.
            initModuleAction = new InitModuleAction();
            super.onCreate();
            singleDeviceReceiver = new SingleDeviceBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(CommonStatic.ACTION_SINGLE_DEVICE);
            BaseApplication.Instance.registerLocalBroadcastReceiver(singleDeviceReceiver, intentFilter);

            messageProcessThread = new HandlerThread("MessageProgress");
            messageProcessThread.start();
            messageProcessLooper = messageProcessThread.getLooper();
            messageProcessHandler = new Handler(messageProcessLooper);

            apnsReceiver = new APNSBroadcastReceiver();
            IntentFilter apnsIF = new IntentFilter();
            // Priority 500 sets this receiver's place among receivers of ordered broadcasts for
            // the same actions.
            apnsIF.setPriority(500);
            apnsIF.addAction(CommonStatic.ACTION_MESSAGE_SEND_RESULT);
            apnsIF.addAction(CommonStatic.ACTION_LOGIN_SUCCESS);
            apnsIF.addAction(CommonStatic.ACTION_RECEIVE_NEW_MESSAGE);
            apnsIF.addAction(CommonStatic.ACTION_CLEAR_NOTIFICATION);
            apnsIF.addAction(CommonStatic.ACTION_START_RECEIVE_OFF_LINE_MSG);
            apnsIF.addAction(CommonStatic.ACTION_END_RECEIVE_OFF_LINE_MSG);
            registerReceiver(apnsReceiver, apnsIF, null, messageProcessHandler);

            contactPhoneStateListener = new ContactPhoneStateListener(this);
            contactPhoneStateListener.start();

            File startWaitTempFile = getStartWaitTempFile();
            startWaitTempFile.delete();

            Intent intent = new Intent(CommonStatic.ACTION_APNS_START_SERVICE);
            // Setting the package makes the implicit service intent explicit, which Android 5.0
            // and later require for `startService`.
            intent.setPackage(getPackageName());
            startService(intent);

            Lotuseed.setDebugMode(true);
            Lotuseed.init(this);
        }
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        contactPhoneStateListener.hide();
    }

    @Override
    public void exit() {
        // The null checks cover processes where `onCreate` returned before creating these
        // receivers.
        if(singleDeviceReceiver != null) {
            unregisterLocalBroadcastReceiver(singleDeviceReceiver);
        }
        if(apnsReceiver != null) {
            unregisterLocalBroadcastReceiver(apnsReceiver);
        }
        super.exit();
    }
    protected SingleDeviceBroadcastReceiver singleDeviceReceiver;

    protected class SingleDeviceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when logged in. It stores the sending device and time in
            // `LoginActivity.forceLogoutInfo` for the login screen to use, then logs out.
            if (ModuleApiManager.getAuthApi().isLogin()) {
                LoginActivity.ForceLogoutInfo forceLogoutInfo = new LoginActivity.ForceLogoutInfo();
                forceLogoutInfo.device = intent.getStringExtra("device");
                forceLogoutInfo.time = (Date) intent.getSerializableExtra("time");
                LoginActivity.forceLogoutInfo = forceLogoutInfo;
                ModuleApiManager.getAuthApi().cancellation(BGApplication.this);
            }
        }
    }

    /**
     * Lets the base application trigger this instance's `initModule` through a plain `Action`.
     */
    protected class InitModuleAction implements Method.Action {
        @Override
        public void invoke() {
            initModule();
        }
    }

    /**
     * Registration order here is the order in which `AppInit.initModule` calls each module's
     * setup.
     */
    protected void initModule() {
        addModule(new AuthModule());
        addModule(new ContactModule());
        addModule(new DiskModule());
        addModule(new Disk2Module());
        addModule(new LauncherModule());
        addModule(new MessageCenterModule());
        addModule(new SettingModule());
        addModule(new MicroblogModule());
        addModule(new AppModule());
        addModule(new SignInModule());
        addModule(new TeamWorkModule());
        addModule(new DiscoveryModule());
        addModule(new BingoTouchModule());
        addModule(new ScheduleModule());
        addModule(new BusinessCenterModule());
    }

    protected void addModule(IModule module) {
        AppInit.addModule(module);
    }

    public File getStartWaitTempFile() {
        // Each call returns the same path, "startWaitTemp" inside the app's files directory.
        return new File(getFilesDir(), "startWaitTemp");
    }
}
