package com.quaviro.sled.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DiskScratchTest {
	static void idle(int n) throws Exception { for (int i = 0; i < n; i++) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(30); } }
	static void p(String s) { System.out.println("XX " + s + " :: " + TestScreens.texts() + " TOAST " + ShadowToast.getTextOfLatestToast()); }
	static boolean tryClick(String t) { try { TestScreens.click(t); return true; } catch (Throwable e) { System.out.println("XX no " + t + ": " + e); return false; } }

	@Test
	public void explore() throws Exception {
		MainActivity main = TestLogin.loginAndOpenMain("zhangsan", "123456");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=MyDisk", null);
		Activity disk = TestScreens.openNext();
		idle(10);
		File f = new File(disk.getCacheDir(), "共享.txt");
		FileOutputStream o = new FileOutputStream(f); o.write("share me".getBytes("UTF-8")); o.close();
		TestScreens.click("更多"); idle(5);
		TestLogin.nextStartedActivity(0);
		while (shadowOf(disk).getNextStartedActivityForResult() != null);
		TestScreens.click("上传文件"); idle(5);
		org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(disk).getNextStartedActivityForResult();
		shadowOf(disk).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		TestScreens.waitForText("共享.txt");
		TestScreens.click("▾"); idle(10);
		TestScreens.click("分享"); idle(5);
		TestScreens.click("群组"); idle(5);
		Activity sel2 = TestScreens.openNext(); idle(20); p("group selector");
		tryClick("研发讨论组"); idle(20); p("group picked");
		TestScreens.click("▾"); idle(10);
		TestScreens.click("分享"); idle(5);
		TestScreens.click("公开"); idle(20); p("public");
		android.content.ClipboardManager cm = (android.content.ClipboardManager) disk.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		System.out.println("XX clip " + cm.getText());
		TestLogin.nextStartedActivity(0);
		TestScreens.click("更多"); idle(5); tryClick("回收站"); idle(5);
		Activity trash = TestScreens.openNext(); idle(10); p("trash");
		MainActivity main2 = TestLogin.loginAndOpenMain("lisi", "123456");
		ModuleApiManager.getDiscoveryApi().invoke(main2, "[OpenBuiltIn]\nkey=MyDisk", null);
		Activity disk2 = TestScreens.openNext(); idle(10);
		TestScreens.click("更多"); idle(5); TestScreens.click("共享给我的"); idle(5);
		Activity stm = TestScreens.openNext(); idle(20); p("shared to me");
		tryClick("共享.txt"); idle(5);
		try { TestScreens.openNext(); idle(20); p("shared file list"); } catch (Throwable e) { System.out.println("XX " + e); }
	}
	static void collectText(android.view.View v, String t, java.util.List<android.view.View> out) {
		if (v instanceof android.widget.TextView && t.equals(((android.widget.TextView) v).getText().toString()) && v.isShown()) out.add(v);
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collectText(((android.view.ViewGroup) v).getChildAt(i), t, out);
	}
}
