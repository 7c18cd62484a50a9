package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.type;
import static com.quaviro.sled.TestScreens.waitForText;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlogProbeTest {

	static void p(String s) {
		System.out.println("PROBE " + s + ": " + TestScreens.texts());
	}

	static void close(final android.app.Activity a) {
		TestScreens.waitFor(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() { return a.isFinishing(); }
		});
		a.getWindowManager().removeViewImmediate(a.getWindow().getDecorView());
		p("closed");
	}

	@Test
	public void probe() throws Exception {
		Intent intent = TestLogin.login("zhangsan", "123456");
		intent.putExtra("tabKey", BlogMainTabFragment.class.getName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitForText("没有相关内容");
		click("发布");
		android.app.Activity edit = edit = TestLogin.nextScreen(BlogEditFragment.class);
		type("说点什么吧...", "第一条动态 大家好");
		click("发送");
		close(edit);
		waitForText("第一条动态 大家好");
		try {
		click("♡ 赞 ");
		waitForText("♥ 已赞 1");
		p("praised");
		click("评论 ");
		type("输入评论内容", "收到");
		click("发送");
		waitForText("张三：收到");
		p("commented");
		click("转发 ");
		type("说说分享心得...", "转一下");
		click("转发");
		waitForText("转发成功！");
		click("全部");
		waitForText("转一下");
		p("forwarded");
		TextView item = waitForText("第一条动态 大家好");
		View v = item;
		while (!(v instanceof com.quaviro.sled.view.BlogItemView)) v = (View) v.getParent();
		v.performLongClick();
		p("long");
		click("收藏动态");
		p("favored");
		click("收藏");
		p("fav tab");
		click("我的");
		TestScreens.openNext();
		p("card");
		} catch (Throwable t) { t.printStackTrace(); p("FAIL"); throw t; }
	}
}
