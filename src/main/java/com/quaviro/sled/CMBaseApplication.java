/*
 * Extends BaseApplication with app startup, which runs in any process whose name does not end in
 * appStarting. There it initializes global state, registers a screen-state receiver, installs
 * RxJava error hooks and bumps a version counter. The receiver and the needStartScreenLock flag
 * together decide when the gesture lock screen must appear: a screen-off while logged in opens it
 * if this app is on top, and it also sets the flag. Static helpers cache the SDK level and the
 * device identifiers. exit adds a local exit broadcast, receiver removal and AppInit release to
 * the base teardown.
 */
package com.quaviro.sled;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.AppSharedPreferences;
import com.quaviro.sled.util.LogPrint;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.util.Util;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.plugins.RxJavaErrorHandler;
import rx.plugins.RxJavaObservableExecutionHook;
import rx.plugins.RxJavaPlugins;

public class CMBaseApplication extends BaseApplication{

	public static final String APP_EXIT_ACTION = "APP_EXIT_ACTION";

	/**
	 * Separate from BaseApplication.Instance but set to the same object. It is assigned before
	 * super.onCreate, so it is already non-null while the base onCreate runs.
	 */
	public static CMBaseApplication Instance;

	/**
	 * Captured when the class is initialized, which happens before onCreate.
	 */
	public static long appStartTime = System.currentTimeMillis();

	public static Method.Action initModuleAction;


	protected static Map<String, String> deviceInfoMap;
	protected static Integer sdkVersion;

	/**
	 * Null means undecided; needStartScreenLock() then falls back to the gesture-lock setting.
	 */
	private static Boolean needStartScreenLock = null;

	private LockScreenBroadcastReceiver lockReceiver;

	@Override
	public void onCreate() {
		Instance = this;
		super.onCreate();
		// In the appStarting process all of the setup below is skipped, which leaves lockReceiver
		// null.
		if(!isStartWaitProcess()) {
			LogPrint.debug(Util.getCurProcessName(this)  + ":application oncreate");
			AppGlobal.initGlobal(this);

			lockReceiver = new LockScreenBroadcastReceiver();
			IntentFilter lockFilter = new IntentFilter();
			lockFilter.addAction(Intent.ACTION_SCREEN_OFF);
			lockFilter.addAction(Intent.ACTION_SCREEN_ON);
			lockFilter.addAction(Intent.ACTION_USER_PRESENT);// 屏幕解锁
			// Registered on the application rather than through the local manager, because screen
			// on and off are system broadcasts that only dynamically registered receivers get.
			registerReceiver(lockReceiver, lockFilter);
			AppInit.init(this);

			ModuleApiManager.getSettingApi().checkOldScreenPwd(Instance);

			RxJavaPlugins.getInstance().registerErrorHandler(new RxJavaErrorHandler() {
				@Override
				public void handleError(Throwable e) {
					e.printStackTrace();
					super.handleError(e);
				}
			});

			// Prints the stack, then returns whatever the default hook returns, so the default
			// handling is unchanged.
			RxJavaPlugins.getInstance().registerObservableExecutionHook(new RxJavaObservableExecutionHook() {
				@Override
				public <T> Throwable onSubscribeError(Throwable e) {
					e.printStackTrace();
					return super.onSubscribeError(e);
				}
			});

			AppSharedPreferences.addCurVerCount();
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	public static ApplicationInfo getCurrentAppInfo(Context context) {
		PackageManager pakageManager = context.getPackageManager();
		ApplicationInfo application = null;
		try {
			// Any failure is swallowed, and null is returned.
			application = pakageManager.getApplicationInfo(context.getPackageName(),  PackageManager.GET_UNINSTALLED_PACKAGES);
		} catch (Exception e) {
		}
		return application;
	}

	public static int getSdkVersion() {
		if(sdkVersion == null) {
			try {
				Field field = android.os.Build.VERSION.class.getField("SDK_INT");
				// SDK_INT is static, so the VERSION instance passed here is ignored. On failure -1
				// is returned without caching, so the next call tries again.
				sdkVersion = (Integer)field.get(new android.os.Build.VERSION());
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
		}
		return sdkVersion;
	}

	public static Map<String, String> getDeviceInfo() {
		// Built on the first call, and the same map object is returned afterwards. If a
		// TelephonyManager call throws, the partly filled map is already stored, and later calls
		// return it as it is.
		if(deviceInfoMap == null) {
			deviceInfoMap = new HashMap<String, String>();
			TelephonyManager telephonyManager = (TelephonyManager)CMBaseApplication.Instance.getSystemService(android.content.Context.TELEPHONY_SERVICE);
			deviceInfoMap.put("imsi", telephonyManager.getSubscriberId());
			deviceInfoMap.put("imei", telephonyManager.getDeviceId());
			deviceInfoMap.put("iccid", telephonyManager.getSimSerialNumber());
			deviceInfoMap.put("mobile", telephonyManager.getLine1Number());
			deviceInfoMap.put("model", android.os.Build.MODEL);
			deviceInfoMap.put("os", android.os.Build.VERSION.RELEASE);
		}
		return deviceInfoMap;
	}

	@Override
	public void exit() {
		// super.exit has already finished the activities and scheduled the process exit. The
		// broadcast, unregister and release below therefore run within that short delay.
		super.exit();
		Intent intent = new Intent(APP_EXIT_ACTION);
		CMBaseApplication.Instance.sendLocalBroadcast(intent);
		if(null != lockReceiver) {
			// lockReceiver is null when onCreate took the appStarting path, so this skips
			// unregistering a receiver that was never registered.
			unregisterReceiver(lockReceiver);
		}
		AppInit.release(this);
	}

	public void onResume(final Activity activity){

	}

	public static void backHome(){
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Needed because the start comes from the application context, not from an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		Instance.startActivity(intent);
	}

	class LockScreenBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The screen-on and user-present branches do nothing. For every action other than
			// screen-on, isLogin is checked before the action itself is compared.
			if (Intent.ACTION_SCREEN_ON.equals(action)) { // 开屏

			} else if (ModuleApiManager.getAuthApi().isLogin() && Intent.ACTION_SCREEN_OFF.equals(action)) { // 锁屏
				// A null currentActivity counts as the lock screen not showing. It runs on screen off while
				// logged in with gesture lock on, unless the lock screen is already showing.
				// needStartScreenLock is set to true even when this app is not in front.
				if (ModuleApiManager.getSettingApi().isEnableGestureLock(CMBaseApplication.Instance)
						&& (currentActivity == null || !currentActivity.getClass().getName().endsWith(".LockScreenActivityNormal"))) {
					// 仅在本应用位于前台时打开锁屏界面
					if(getPackageName().equals(getTopActivityPackageName(context))) {
						ModuleApiManager.getSettingApi().goLockScreenActivity(context);
						// Marks locking in the shared cache only when the lock screen was actually
						// opened.
						aCache.put("isLocking", "1");
					}

					// From here on needStartScreenLock() returns true until
					// setNeedStartScreenLock(false) is called.
					needStartScreenLock = true;
				}
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {// 解锁


			}
		}
	}

	public static boolean needStartScreenLock() {
		// Only a call with no stored value reads the setting. After that the stored value wins:
		// for example, it stays true after a screen-off even if the setting is later turned off.
		if(needStartScreenLock == null) {
			needStartScreenLock = ModuleApiManager.getSettingApi().isEnableGestureLock(CMBaseApplication.Instance);
		}
		return needStartScreenLock;
	}

	public static void setNeedStartScreenLock(boolean flag) {
		needStartScreenLock = flag;
	}

	/**
	 * Returns the package of the top activity of the most recent task, or null when there is no
	 * task or it has no top activity.
	 */
	private String getTopActivityPackageName(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = null;
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);

		if (runningTaskInfo != null && !runningTaskInfo.isEmpty() && runningTaskInfo.get(0).topActivity != null){
			ComponentName topActiity = runningTaskInfo.get(0).topActivity;
			packageName = topActiity.getPackageName();
		}

		return packageName;
	}

	protected boolean isStartWaitProcess() {
		String processName = Util.getCurProcessName(this);
		// Example: a process name ending in appStarting gives true, while a null or empty name
		// gives false.
		return !TextUtils.isEmpty(processName) && processName.endsWith("appStarting");
	}
}
