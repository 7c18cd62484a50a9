package com.quaviro.sled;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.module.empty.EmptyApi;

import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class BGApplicationTest {

	/** The app's start: onCreate ran AppInit.init, and each of the 15 modules put its Api in the registry. */
	@Test
	public void startRegistersEveryModule() throws Exception {
		BGApplication app = (BGApplication) RuntimeEnvironment.getApplication();
		assertTrue(AppInit.hasInited.get());
		assertEquals(15, AppInit.modules.size());
		int registered = 0;
		for (Method get : ModuleApiManager.class.getDeclaredMethods()) {
			// every Api but e-mail, which no module of the app provides
			if (get.getName().startsWith("get") && !get.getName().equals("getEmailApi")) {
				assertFalse(get.getName(), get.invoke(null) instanceof EmptyApi);
				registered++;
			}
		}
		assertEquals(15, registered);
		assertFalse("the start cover is released", app.getStartWaitTempFile().exists());
	}

	/** A start by a service or receiver, while the app has no running task, goes on without the start cover. */
	@Test
	public void startsWithNoRunningTask() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowActivityManager am = Shadow.extract(app.getSystemService(Context.ACTIVITY_SERVICE));
		am.setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
		shadowOf(app).clearNextStartedActivities();
		BGApplication started = new BGApplication();
		started.attachBaseContext(app.getBaseContext());
		started.getStartWaitTempFile().delete();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
