package com.quaviro.sled;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import android.support.v4.content.LocalBroadcastManager;

import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.WelcomeActivity;
import com.quaviro.sled.apns.APNSManager;
import com.quaviro.sled.apns.APNSMessageProcessor;
import com.quaviro.sled.fragment.MessageCenterFragment;
import com.quaviro.sled.fragment.UnitySearchFragment;
import com.quaviro.server.StubServer;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for every test (robolectric.properties names it): before the app's own BGApplication attaches it
 * starts the stand-in server on free ports once, points ATCompileUtil's settings at it (-Dsled.settings), and shows the
 * app as launched from the launcher, WelcomeActivity on top of its task, as the system does when it starts the app.
 */
public class SledTestApplication extends BGApplication {

	public static StubServer server;
	/**
	 * The system's crash handler, which the app's own hands crashes on to: on a device it ends the process; here it
	 * prints the crash, so that a thread's crash fails the test that caused it and not the whole run.
	 */
	private static final Thread.UncaughtExceptionHandler HOST_CRASH_HANDLER = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			System.err.println("crash in " + thread.getName());
			ex.printStackTrace();
		}
	};

	@Override
	protected void attachBaseContext(Context base) {
		ReflectionHelpers.setField(Looper.getMainLooper().getQueue(), "mQuitting", false); // see onTerminate
		try {
			if (server == null) {
				server = StubServer.start(0, 0);
				File settings = File.createTempFile("sled-settings", ".xml");
				settings.deleteOnExit();
				FileOutputStream out = new FileOutputStream(settings);
				out.write(server.settingsXml().getBytes("UTF-8"));
				out.close();
				System.setProperty("sled.settings", settings.getPath());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(base.getPackageName(), WelcomeActivity.class.getName());
		task.baseActivity = task.topActivity;
		ShadowActivityManager am = Shadow.extract(base.getSystemService(Context.ACTIVITY_SERVICE));
		am.setTasks(Collections.singletonList(task));
		super.attachBaseContext(base);
	}

	/** One for each start of the app: a broadcast an earlier test left unreceived keeps no later test waiting. */
	private final Semaphore ORDERED = new Semaphore(1);
	private static Handler orderedDone;

	/**
	 * Robolectric hands a receiver the pending result of an ordered broadcast when the broadcast is sent, not when the
	 * receiver runs: two sent before the first was received finish one result twice, which kills the process when the
	 * receiver runs on its own thread (the app's push receiver). So, as on a device, an ordered broadcast sent off the
	 * main thread waits (a few seconds at most) until the one before it has been received by all.
	 */
	@Override
	public void sendOrderedBroadcast(Intent intent, String receiverPermission) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.sendOrderedBroadcast(intent, receiverPermission);
			return;
		}
		synchronized (SledTestApplication.class) {
			if (orderedDone == null) {
				HandlerThread thread = new HandlerThread("test-ordered-broadcasts");
				thread.start();
				orderedDone = new Handler(thread.getLooper());
			}
		}
		boolean acquired;
		try {
			acquired = ORDERED.tryAcquire(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			acquired = false;
		}
		final boolean release = acquired;
		super.sendOrderedBroadcast(intent, receiverPermission, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (release)
					ORDERED.release();
			}
		}, orderedDone, Activity.RESULT_OK, null, null);
	}

	@Override
	public void onCreate() {
		// onCreate registers its RxJava plugins again for each test: clear them first, and keep work of an earlier test
		// that still subscribes from installing the default plugins meanwhile (the hooks are what asks for them)
		rx.plugins.RxJavaHooks.clear();
		rx.plugins.RxJavaPlugins.getInstance().reset();
		// each test is a new start of the app's process: AppInit.init (crash handler, receivers, modules) runs again
		AppInit.hasInited.set(false);
		AppInit.modules.clear();
		Thread.setDefaultUncaughtExceptionHandler(HOST_CRASH_HANDLER);
		// process-wide singletons that keep the application (and receivers) they were first given start empty too
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(APNSManager.class, "instance", null);
		ReflectionHelpers.setStaticField(APNSMessageProcessor.class, "instance", null);
		MessageCenterFragment.currTalkWithId = null;
		UnitySearchFragment.searchAdapterFactoryList.clear();
		super.onCreate();
		// no screen is open yet (after super.onCreate: the base activity's statics read the application)
		com.quaviro.sled.activity.ActivityManager.clear();
		BaseActivity.obtainActive(null);
		rx.plugins.RxJavaHooks.reset();
	}

	/**
	 * Robolectric ends each test's process here: work of the test still running (a sync thread, a loader) could post to
	 * the main thread before the next test's application exists. Its posts run now, for two seconds at most, until no
	 * thread runs the app's code (a thread waiting on a socket or a queue doesn't count). Then, until the next test's
	 * application attaches, the main thread takes no posts: Robolectric runs those that come before then while it sets
	 * the next test up, with no application to run them against.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		long deadline = System.currentTimeMillis() + 2000;
		do {
			try {
				org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
			} catch (RuntimeException e) {
				e.printStackTrace(); // as the host's crash handler: the test is over
			}
		} while (appCodeRunning() && System.currentTimeMillis() < deadline && sleep(10));
		ReflectionHelpers.setField(Looper.getMainLooper().getQueue(), "mQuitting", true);
	}

	private static boolean appCodeRunning() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] stack = t.getValue();
			Thread.State state = t.getKey().getState();
			if (t.getKey() == Thread.currentThread() || stack.length == 0 || state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED)
				continue;
			String top = stack[0].getClassName();
			if (top.startsWith("sun.nio") || top.startsWith("sun.net") || top.startsWith("java.net") || top.contains("Socket"))
				continue;
			for (StackTraceElement frame : stack)
				if (frame.getClassName().startsWith("com.quaviro.sled") || frame.getClassName().startsWith("bingo."))
					return true;
		}
		return false;
	}

	private static boolean sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}
}
