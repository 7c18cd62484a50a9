package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.type;
import static com.quaviro.sled.TestScreens.waitForText;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlogProbeTest {

	static void p(String s) {
		System.out.println("PROBE " + s + ": " + TestScreens.texts().split(" \\|\\| \\[动态\\]\\[筛选\\]")[0]);
	}

	static void close(final Activity a) {
		a.finish();
		a.getWindowManager().removeViewImmediate(a.getWindow().getDecorView());
	}

	interface Step { void run() throws Exception; }

	static void step(String name, Step s) {
		try { s.run(); p(name); } catch (Throwable t) { System.out.println("PROBE STEPFAIL " + name + ": " + t); t.printStackTrace(System.out); p(name + " FAIL"); }
	}

	static Activity next() {
		Intent i = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		System.out.println("PROBE next: " + i + " " + (i != null && i.hasExtra("class") ? i.getSerializableExtra("class") : ""));
		return TestScreens.open(i);
	}

	static Activity forResult(Activity asker, String... taps) {
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = org.robolectric.Shadows.shadowOf(asker).getNextStartedActivityForResult();
		System.out.println("PROBE forResult: " + pick.intent + " " + (pick.intent.hasExtra("class") ? pick.intent.getSerializableExtra("class") : ""));
		Activity picker = TestScreens.open(pick.intent);
		TestLogin.waitFor(new java.util.concurrent.Callable<Boolean>() { int n; public Boolean call() { return ++n > 20; } });
		p("picker");
		for (String tap : taps) {
			if (tap.startsWith("?")) { TestScreens.type("搜索联系人", tap.substring(1)); continue; }
			TestScreens.click(tap);
			p("after " + tap);
		}
		org.robolectric.Shadows.shadowOf(asker).receiveResult(pick.intent, org.robolectric.Shadows.shadowOf(picker).getResultCode(), org.robolectric.Shadows.shadowOf(picker).getResultIntent());
		close(picker);
		return picker;
	}

	@Test
	public void probe() throws Exception {
		Intent intent = TestLogin.login("zhangsan", "123456");
		intent.putExtra("tabKey", BlogMainTabFragment.class.getName());
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		click("发布");
		final Activity edit = TestLogin.nextScreen(BlogEditFragment.class);
		type("说点什么吧...", "周报已交 ");
		step("at", new Step() { public void run() { click("@"); forResult(edit, "?李四", "李四", "确定(1)"); } });
		step("topic", new Step() { public void run() { click("#话题"); forResult(edit); } });
		step("pic", new Step() { public void run() { click("添加图片"); Intent i = TestLogin.nextStartedActivity(3000); System.out.println("PROBE pic " + i); if (i == null) forResult(edit); } });
	}
}
