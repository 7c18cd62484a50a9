/*
 * Application base that owns the process-wide helpers: a cached thread pool, a main-thread
 * Handler, an ACache instance and a LocalBroadcastManager. All of them are created in onCreate and
 * reached through the static Instance. The toast methods use the Handler to move onto the main
 * thread when they are called from another thread. The broadcast methods wrap the local manager,
 * and exit clears notifications and tracked activities before ending the process. The static
 * fields stay null until onCreate runs, so nothing may use them earlier.
 */
package com.quaviro.sled;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.quaviro.sled.activity.ActivityManager;
import com.quaviro.sled.util.ACache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseApplication extends com.quaviro.sled.atcompile.BaseApplication {

	public static final String APP_EXIT_ACTION = "APP_EXIT_ACTION";

	public static BaseApplication Instance;
	public static ACache aCache;
	public static Handler uiHandler;
	public static Activity currentActivity;//当前Activity
	protected LocalBroadcastManager localBroadcastManager;
	private ExecutorService mThreadPool;


	@Override
	public void onCreate() {
		// Created before super.onCreate, so the pool already exists while the base class's
		// onCreate runs.
		mThreadPool = Executors.newCachedThreadPool();
		Instance = this;
		super.onCreate();
		// onCreate runs on the main thread, so this Handler is bound to the main looper and every
		// runnable posted to it runs there.
		uiHandler = new Handler();
		aCache = ACache.get(Instance);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns the pool made in onCreate and builds a new one only while the field is null.
	 */
	public ExecutorService getThreadPool() {
		if(mThreadPool == null) {
			synchronized (this) {
				mThreadPool = Executors.newCachedThreadPool();
			}
		}

		return mThreadPool;
	}


	/************************************Toast********************************************/
	public void postToast(final String text, final int duration) {
		// On the main thread the toast shows at once. From any other thread it is posted to
		// uiHandler, which must already have been created by onCreate.
		if(Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(BaseApplication.this, text, duration).show();
		}
		else{
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(BaseApplication.this, text, duration).show();
				}
			});
		}
	}

	protected void postTopToastCore(final String text, final int duration) {
		Toast toast = Toast.makeText(this, text, duration);
		// Places the toast at the top of the screen with an x offset of 1 and a y offset of 16
		// pixels.
		toast.setGravity(android.view.Gravity.TOP, 1, 16);
		toast.show();
	}

	public void postTopToast(final String text, final int duration) {
		if(Looper.myLooper() == Looper.getMainLooper()) {
			postTopToastCore(text, duration);
		}
		else{
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					postTopToastCore(text, duration);
				}
			});
		}
	}

	/**
	 * 退出程序
	 */
	public void exit() {
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();

		for(Activity activit : ActivityManager.getActivities()){
			activit.finish();
		}
		ActivityManager.clear();
		// The process ends on a separate thread after about 10 ms, so exit() returns first and
		// whatever the caller does next runs inside that window.
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.exit(0);
			}

		}).start();

	}

	/**
	 * Valid only after onCreate has set localBroadcastManager; the same holds for the register and
	 * unregister methods below.
	 */
	public void sendLocalBroadcast(Intent intent) {
		localBroadcastManager.sendBroadcast(intent);
	}

	public void registerLocalBroadcastReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
		localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
	}

	public void unregisterLocalBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
		localBroadcastManager.unregisterReceiver(broadcastReceiver);
	}
}
