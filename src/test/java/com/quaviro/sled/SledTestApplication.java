package com.quaviro.sled;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.quaviro.sled.activity.WelcomeActivity;
import com.quaviro.server.StubServer;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/**
 * The host's part for every test (robolectric.properties names it): before the app's own BGApplication attaches it
 * starts the stand-in server on free ports once, points ATCompileUtil's settings at it (-Dsled.settings), and shows the
 * app as launched from the launcher, WelcomeActivity on top of its task, as the system does when it starts the app.
 */
public class SledTestApplication extends BGApplication {

	public static StubServer server;

	@Override
	protected void attachBaseContext(Context base) {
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

	@Override
	public void onCreate() {
		// onCreate registers its RxJava plugins again for each test: clear them first, and keep work of an earlier test
		// that still subscribes from installing the default plugins meanwhile (the hooks are what asks for them)
		rx.plugins.RxJavaHooks.clear();
		rx.plugins.RxJavaPlugins.getInstance().reset();
		// each test is a new start of the app's process: AppInit.init (receivers, modules) runs again
		AppInit.hasInited.set(false);
		AppInit.modules.clear();
		super.onCreate();
		rx.plugins.RxJavaHooks.reset();
	}
}
