package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.openNext;
import static com.quaviro.sled.TestScreens.returnResult;
import static com.quaviro.sled.TestScreens.type;
import static com.quaviro.sled.TestScreens.waitFor;
import static com.quaviro.sled.TestScreens.waitForText;
import static com.quaviro.sled.fragment.SignInTest.finished;
import static com.quaviro.sled.fragment.SignInTest.gone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.quaviro.link.business.TeamWorkBusiness;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.listitem.TWSelfDraftItemView;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.teamwork.R;
import com.quaviro.sled.util.TeamWorkUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Teamwork with forms (JOBS 3I): start, handle, terminate, drafts, the lists; the form's checks, next steps, states. */
@RunWith(RobolectricTestRunner.class)
public class TeamWorkTest {

	static final String LEAVE = "2ed0b476-ebcd-4b02-a3ef-df7717ea4b9f";

	/** Logs loginId in and opens 我的工作 (MyWork). */
	static Activity openWork(String loginId) throws Exception {
		return openWorkScreen(loginId).get();
	}

	static ActivityController<NormalFragmentActivity> openWorkScreen(String loginId) throws Exception {
		MainActivity main = TestLogin.loginAndOpenMain(loginId, "admin".equals(loginId) ? "admin123" : "123456");
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=MyWork", null);
		ActivityController<NormalFragmentActivity> work = Robolectric.buildActivity(NormalFragmentActivity.class, TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS));
		return work.setup();
	}

	/** The logged-in user starts a leave request with the app's own call, handed to the users given. */
	static void startLeave(final String title, final boolean countersign, final String... handlers) {
		TestScreens.inBackground(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				JSONArray to = new JSONArray();
				for (String id : handlers)
					to.put(new JSONObject().put("id", id).put("type", "user"));
				JSONObject form = new JSONObject().put("leaveType", "1").put("startDate", "2026-12-17").put("endDate", "2026-12-18")
						.put("days", "2").put("reason", "回老家");
				TeamWorkBusiness.createTeamWorkForm(countersign, LEAVE, null, title, to, new JSONArray(), form);
				return null;
			}
		});
	}

	/** Fills the leave form as a user does: subject, type, both dates (today), days, reason. */
	static void fill(Activity create, String title, String days, String reason) {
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
		type("天", days);
		type("请填写请假事由", reason);
	}

	/** Picks users on the contact selector a row opens and hands them back to the screen. */
	static void choose(Activity screen, String row, String... names) {
		click(row);
		Activity selector = openNext();
		for (String name : names) {
			type("搜索联系人", name);
			click(name);
		}
		click("确定(" + names.length + ")");
		returnResult(selector, screen);
	}

	/** Opens a row of a list and waits for the form it shows. */
	static Activity open(String title) {
		click(title);
		Activity detail = openNext();
		waitForText("请假事由");
		return detail;
	}

	/** Submits the screen's handling, returns to the to-do it came from, which closes. */
	static void submit(Activity next, Activity todo) {
		click("提交");
		waitForText("提交成功！");
		waitFor(finished(next));
		returnResult(next, todo);
		assertEquals(true, todo.isFinishing());
	}

	@Test
	public void startsALeaveRequestWithHandlerAndCopy() throws Exception {
		openWork("zhangsan");
		click("发起");
		Activity create = openNext();
		fill(create, "请假-张三", "1", "回老家");
		waitForText("管理员"); // the first step's handler
		choose(create, "抄送给", "王五");
		click("提交");
		waitForText("提交成功！");
		waitFor(finished(create));
		click("我的");
		waitForText("请假-张三");

		// the copy reaches 王五 as a to-do to read: it cannot be handled, and once read it leaves the list
		final boolean[] read = new boolean[1];
		ActivityController<NormalFragmentActivity> work = openWorkScreen("wangwu");
		BaseApplication.Instance.registerLocalBroadcastReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				read[0] = true;
			}
		}, new IntentFilter(TeamWorkUtil.READED_ACTION));
		Activity copy = open("请假-张三");
		waitForText("张三提交给管理员处理");
		waitForText("回老家");
		assertEquals(View.GONE, copy.findViewById(R.id.option_layout).getVisibility());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return read[0];
			}
		});
		copy.finish();
		work.pause().resume();
		final View list = work.get().getWindow().getDecorView();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TestScreens.find(list, "请假-张三") == null;
			}
		});
	}

	@Test
	public void handlesAToDoAndGivesItOnWithAnOpinion() throws Exception {
		TestLogin.loginAndOpenMain("zhangsan", "123456");
		startLeave("请假-处理", false, "u_admin");
		openWork("admin");
		Activity todo = open("请假-处理");
		waitForText("张三提交给管理员处理");
		waitForText("事假");
		click("处理");
		click("提交给他人");
		Activity next = openNext();
		choose(next, "发送给", "李四");
		click("常用意见");
		click("同意");
		submit(next, todo);
		click("已办");
		waitForText("请假-处理");
	}

	@Test
	public void viewsAndTerminatesAProcessIStarted() throws Exception {
		TestLogin.loginAndOpenMain("zhangsan", "123456");
		startLeave("请假-终止", false, "u_admin");
		openWork("zhangsan");
		click("我的");
		open("请假-终止");
		waitForText("审批中");
		click("终止协作");
		click("确定");
		waitForText("终止成功！");
		waitForText("张三结束了本次协作");
		waitForText("已结束");
		waitFor(gone("终止协作"));

		// the handler's to-do is withdrawn
		openWork("admin");
		waitForText("暂无数据");
	}

	@Test
	public void savesOpensDeletesAndClearsDrafts() throws Exception {
		Activity work = openWork("lisi");
		for (String title : new String[] {"草稿-一", "草稿-二"}) {
			click("发起");
			Activity create = openNext();
			fill(create, title, "1", "事由" + title);
			create.onBackPressed();
			click("保存草稿");
			waitForText("保存成功！");
			waitFor(finished(create));
		}
		click("我的");
		waitForText("2");
		click("草稿箱");
		openNext();
		waitForText("草稿-二");
		Activity draft = open("草稿-一");
		waitForText("事由草稿-一");
		draft.onBackPressed();

		View row = TestScreens.find("草稿-一");
		while (!(row instanceof TWSelfDraftItemView))
			row = (View) row.getParent();
		row.findViewById(R.id.del_view).performClick();
		click("确定");
		waitForText("删除成功！");
		waitFor(gone("草稿-一"));
		click("清空");
		click("确定");
		waitForText("清空成功！");
		waitFor(gone("草稿-二"));
	}

	@Test
	public void listsMyToDosAndTheOlderJobList() throws Exception {
		TestLogin.loginAndOpenMain("zhangsan", "123456");
		startLeave("请假-待办", false, "u_lisi");
		MainActivity main = TestLogin.loginAndOpenMain("lisi", "123456");
		ModuleApiManager.getTeamWorkApi().startTodoListActivity(main);
		openNext();
		open("请假-待办");
		waitForText("张三提交给李四处理");

		TestScreens.open(NormalFragmentActivity.makeIntent(main, MyJobFragment.class));
		click("发起");
		waitForText("事假");
		click("待办");
		waitForText("审批1");
		click("完成");
		waitForText("审批4");
	}

	/** Required fields, integers and their length, and the subject are checked on the screen; nothing is sent. */
	@Test
	public void theFormIsCheckedBeforeItIsSent() throws Exception {
		openWork("zhangsan");
		click("发起");
		Activity create = openNext();
		waitForText("请假类型");
		click("提交");
		waitForText("请假类型不能为空!");
		fill(create, "", "两天", "回老家");
		click("提交");
		waitForText("无效的整数！");
		type("天", "1234");
		click("提交");
		waitForText("请假天数长度不能大于3!");
		type("天", "2");
		click("提交");
		assertEquals("主题不能为空！", ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
	}

	/** 退回 goes back to its sender; 提交给他人 needs handlers and every handling an opinion; 办结 ends the process. */
	@Test
	public void nextStepsSendBackGiveOnOrFinish() throws Exception {
		TestLogin.loginAndOpenMain("zhangsan", "123456");
		startLeave("请假-退回", false, "u_admin");
		startLeave("请假-办结", false, "u_admin");
		openWork("admin");

		Activity todo = open("请假-退回");
		click("处理");
		click("退回");
		Activity next = openNext();
		waitForText("张三");
		click("提交");
		assertEquals("请先填写审批意见！", ShadowToast.getTextOfLatestToast());
		type("请填写处理意见", "请补充说明");
		submit(next, todo);

		todo = open("请假-办结");
		click("处理");
		click("提交给他人");
		next = openNext();
		type("请填写处理意见", "同意");
		click("提交");
		assertEquals("请选择处理人！", ShadowToast.getTextOfLatestToast());
		next.finish();
		click("处理");
		click("办结");
		next = openNext();
		assertEquals(View.GONE, next.findViewById(R.id.send_to_layout).getVisibility());
		type("请填写处理意见", "同意");
		submit(next, todo);

		openWork("zhangsan");
		open("请假-退回");
		waitForText("管理员提交给张三处理");
	}

	/** A countersign goes to every handler; each only answers, and when all have, it returns to the one who asked. */
	@Test
	public void aCountersignReturnsToTheAskerWhenAllHaveAnswered() throws Exception {
		TestLogin.loginAndOpenMain("zhangsan", "123456");
		startLeave("请假-会签", true, "u_lisi", "u_wangwu");
		for (String handler : new String[] {"lisi", "wangwu"}) {
			openWork(handler);
			Activity todo = open("请假-会签");
			waitForText("张三提交给李四,王五会签");
			click("处理");
			Activity end = openNext();
			type("请填写处理意见", "同意");
			submit(end, todo);
		}
		openWork("zhangsan");
		open("请假-会签");
		waitForText("会签结束，结果返回给张三");
	}
}
