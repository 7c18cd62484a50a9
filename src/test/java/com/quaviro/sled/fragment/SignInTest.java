package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.openNext;
import static com.quaviro.sled.TestScreens.waitForText;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	/** The logged-in user signs in at a place with the app's own call, seen by the users and groups given (none: all). */
	static void signIn(final String address, final String... receivers) {
		TestScreens.inBackground(new java.util.concurrent.Callable<Void>() {
			@Override
			public Void call() throws Exception {
				java.util.ArrayList<String> users = new java.util.ArrayList<String>(), groups = new java.util.ArrayList<String>();
				for (String id : receivers)
					(id.startsWith("g_") ? groups : users).add(id);
				com.quaviro.sled.business.SignInBusiness.sendSignIn(RuntimeEnvironment.getApplication(), new java.util.ArrayList<com.quaviro.sled.model.DiskFileModel>(),
						23.1, 113.3, address, "", users, groups, null, null);
				return null;
			}
		});
	}

	@Test
	public void probeList() throws Exception {
		TestLogin.loginAndOpenMain("lisi", "123456");
		signIn("公开地址A");
		signIn("私密地址B", "u_wangwu");
		signIn("群内地址C", "g_dev");
		MainActivity main = TestLogin.loginAndOpenMain("wangwu", "123456");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=MyCheckIn", null);
		Activity list = openNext();
		waitForText("私密地址B");
		System.out.println("TEXTS1 " + TestScreens.texts());
		click("全部");
		System.out.println("TEXTS2 " + TestScreens.texts());
		click("私密签到");
		TestLogin.waitFor(new java.util.concurrent.Callable<Boolean>() { int n; public Boolean call() { return ++n > 40; } });
		System.out.println("TEXTS3 " + TestScreens.texts());
		main = TestLogin.loginAndOpenMain("zhangsan", "123456");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=CheckInList\ngroupId=g_dev", null);
		list = openNext();
		waitForText("群内地址C");
		System.out.println("TEXTS4 " + TestScreens.texts());
		click("群内地址C");
		Activity detail = openNext();
		TestLogin.waitFor(new java.util.concurrent.Callable<Boolean>() { int n; public Boolean call() { return ++n > 10; } });
		System.out.println("TEXTS5 " + TestScreens.texts());
	}

	public void signsInAtMyLocationWithARemark() throws Exception {
		System.setProperty("baidu.location", "23.1291,113.2644,广州市天河区体育西路1号");
		MainActivity main = TestLogin.loginAndOpenMain("lisi", "123456");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=CheckIn", null);
		Activity signIn = openNext();
		waitForText("广州市天河区体育西路1号");
		click("备注");
		Activity rich = openNext();
		((EditText) rich.findViewById(com.quaviro.sled.common.R.id.edit_text)).setText("拜访客户");
		click("完成");
		TestScreens.returnResult(rich, signIn);
		click("发送");
		click("确定");
		waitForText("签到成功！");
		System.out.println("TEXTS " + TestScreens.texts());
	}
}
