package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.openNext;
import static com.quaviro.sled.TestScreens.returnResult;
import static com.quaviro.sled.TestScreens.type;
import static com.quaviro.sled.TestScreens.waitForText;

import android.app.Activity;

import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.module.ModuleApiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeamWorkTest {

	static void pick(String name) {
		type("搜索联系人", name);
		click(name);
	}

	/** Fills the leave form on the create screen as a user does: subject, type, both dates (today), days, reason. */
	static void fill(Activity create, String title, String reason) {
		waitForText("请假类型");
		type("主题", title);
		click("请假类型");
		Activity picker = openNext();
		click("事假");
		click("返回");
		returnResult(picker, create);
		click("开始日期");
		click("确定");
		click("结束日期");
		click("确定");
		type("天", "1");
		type("请填写请假事由", reason);
	}

	/** The leave form's values as the create screen submits them. */
	static org.json.JSONObject leaveForm(String reason) throws Exception {
		return new org.json.JSONObject().put("leaveType", "1").put("startDate", "2026-12-17").put("endDate", "2026-12-18")
				.put("days", "2").put("reason", reason);
	}

	/** loginId logs in and starts a leave request with the app's own call, handed to the users given. */
	static void startLeave(String loginId, final String title, final boolean countersign, final String... handlers) {
		TestLogin.loginAndOpenMain(loginId, "123456");
		TestScreens.inBackground(new java.util.concurrent.Callable<Void>() {
			@Override
			public Void call() throws Exception {
				org.json.JSONArray to = new org.json.JSONArray();
				for (String id : handlers)
					to.put(new org.json.JSONObject().put("id", id).put("type", "user"));
				com.quaviro.link.business.TeamWorkBusiness.createTeamWorkForm(countersign, "2ed0b476-ebcd-4b02-a3ef-df7717ea4b9f", null,
						title, to, new org.json.JSONArray(), leaveForm("回老家"));
				return null;
			}
		});
	}

	@Test
	public void probe3() throws Exception {
		startLeave("zhangsan", "请假-终止", false, "u_admin");
		MainActivity main = TestLogin.loginAndOpenMain("zhangsan", "123456");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=MyWork", null);
		Activity work = openNext();
		click("我的");
		click("请假-终止");
		Activity detail = openNext();
		waitForText("事假");
		System.out.println("TEXTS1 " + TestScreens.texts());
		click("终止协作");
		click("确定");
		waitForText("终止成功！");
		TestLogin.waitFor(new java.util.concurrent.Callable<Boolean>() { int n; public Boolean call() { return ++n > 40; } });
		System.out.println("TEXTS2 " + TestScreens.texts());
		click("发起");
		Activity create = openNext();
		waitForText("请假类型");
		fill(create, "草稿-一", "事由草稿");
		create.onBackPressed();
		System.out.println("TEXTS3 " + TestScreens.texts());
		click("保存草稿");
		waitForText("保存成功！");
		TestLogin.waitFor(new java.util.concurrent.Callable<Boolean>() { int n; public Boolean call() { return ++n > 40; } });
		System.out.println("TEXTS4 " + TestScreens.texts());
		click("草稿箱");
		Activity drafts = openNext();
		waitForText("草稿-一");
		System.out.println("TEXTS5 " + TestScreens.texts());
		click("草稿-一");
		Activity again = openNext();
		waitForText("请假类型");
		System.out.println("TEXTS6 " + TestScreens.texts());
	}

	public void probe2() throws Exception {
		startLeave("zhangsan", "请假-处理", false, "u_admin");
		MainActivity main = TestLogin.loginAndOpenMain("admin", "admin123");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=MyWork", null);
		Activity work = openNext();
		click("请假-处理");
		Activity todo = openNext();
		waitForText("事假");
		System.out.println("TEXTS1 " + TestScreens.texts());
		click("处理");
		System.out.println("TEXTS2 " + TestScreens.texts());
		click("提交给他人");
		Activity next = openNext();
		System.out.println("TEXTS3 " + TestScreens.texts());
		click("发送给");
		Activity sel = openNext();
		pick("李四");
		click("确定(1)");
		returnResult(sel, next);
		click("常用意见");
		click("同意");
		System.out.println("TEXTS4 " + TestScreens.texts());
		click("提交");
		waitForText("提交成功！");
		TestLogin.waitFor(new java.util.concurrent.Callable<Boolean>() { int n; public Boolean call() { return ++n > 40; } });
		System.out.println("TEXTS5 " + TestScreens.texts());
	}

	public void probe() throws Exception {
		MainActivity main = TestLogin.loginAndOpenMain("zhangsan", "123456");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=MyWork", null);
		Activity work = openNext();
		click("发起");
		Activity create = openNext();
		waitForText("请假类型");
		type("主题", "请假-张三");
		click("请假类型");
		Activity picker = openNext();
		System.out.println("TEXTS1 " + TestScreens.texts());
		click("事假");
		click("返回");
		returnResult(picker, create);
		click("开始日期");
		System.out.println("TEXTS2 " + TestScreens.texts());
		click("确定");
		click("结束日期");
		click("确定");
		type("天", "1");
		type("请填写请假事由", "回老家");
		click("抄送给");
		Activity sel = openNext();
		System.out.println("TEXTS3 " + TestScreens.texts());
		pick("王五");
		click("确定(1)");
		returnResult(sel, create);
		System.out.println("TEXTS4 " + TestScreens.texts());
		click("提交");
		waitForText("提交成功！");
		System.out.println("TEXTS5 " + TestScreens.texts());
		TestLogin.waitFor(new java.util.concurrent.Callable<Boolean>() { int n; public Boolean call() { return ++n > 40; } });
		System.out.println("TEXTS6 " + TestScreens.texts());
		click("我的");
		waitForText("请假-张三");
	}
}
