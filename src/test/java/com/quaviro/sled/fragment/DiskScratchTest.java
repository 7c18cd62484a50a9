package com.quaviro.sled.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestPush;
import com.quaviro.sled.TestDisk;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NewChatActivity;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DiskScratchTest {
	static void idle(int n) throws Exception { for (int i = 0; i < n; i++) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(30); } }
	static void p(String s) { System.out.println("XX " + s + " :: " + TestScreens.texts() + " TOAST " + ShadowToast.getTextOfLatestToast()); }
	static boolean tryClick(String t) { try { TestScreens.click(t); return true; } catch (Throwable e) { System.out.println("XX no " + t + ": " + e); return false; } }

	static void tap(android.view.View v) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		android.view.View root = v.getRootView();
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void explore() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File f = TestDisk.localFile("聊天-附件.txt", "附件内容");
		MainActivity main = TestPush.loginAndOpenMain("zhangsan", "123456");
		try (TestPush.Peer lisi = new TestPush.Peer("lisi", "123456")) {
			ModuleApiManager.getMsgCenterApi().goToActivityChat(main, null, "u_lisi", "李四", 1);
			NewChatActivity chat = Robolectric.buildActivity(NewChatActivity.class, TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS)).setup().get();
			idle(10);
			TestScreens.click(chat.findViewById(com.quaviro.sled.messagecenter.R.id.chat_btn_more)); idle(5); p("menu");
			while (shadowOf(chat).getNextStartedActivityForResult() != null);
			tap(TestScreens.waitForText("文件")); idle(5);
			org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(chat).getNextStartedActivityForResult();
			System.out.println("XX r " + (r == null ? null : r.intent + " " + r.requestCode));
			Activity local = TestScreens.open(r.intent); idle(20); p("local");
			tryClick("聊天-附件.txt"); idle(5); p("file tapped");
			tryClick("确定"); idle(5); p("confirmed");
			System.out.println("XX result " + shadowOf(local).getResultCode() + " " + shadowOf(local).getResultIntent());
			shadowOf(chat).receiveResult(r.intent, shadowOf(local).getResultCode(), shadowOf(local).getResultIntent());
			idle(20); p("sent");
			TestPush.Frame fr = lisi.next(0x03);
			System.out.println("XX msg " + fr.json() + " content " + TestPush.decode(fr.json().getString("content")));
		}
	}
}
