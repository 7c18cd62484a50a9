package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.openNext;
import static com.quaviro.sled.TestScreens.returnResult;
import static com.quaviro.sled.TestScreens.type;
import static com.quaviro.sled.TestScreens.waitFor;
import static com.quaviro.sled.TestScreens.waitForText;
import static com.quaviro.sled.fragment.SignInTest.choose;
import static com.quaviro.sled.fragment.SignInTest.finished;
import static com.quaviro.sled.fragment.SignInTest.not;
import static com.quaviro.sled.fragment.SignInTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import com.quaviro.link.business.TeamWorkBusiness;
import com.quaviro.sled.BaseApplication;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.NormalFragmentActivity;
import com.quaviro.sled.db.ModelHelper;
import com.quaviro.sled.form.view.DatetimeFormItemView;
import com.quaviro.sled.listitem.TWSelfDraftItemView;
import com.quaviro.sled.model.form.BooleanFormItemModel;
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

/** Teamwork with forms: start, handle, terminate, drafts, the lists; the form's checks, next steps, states. */
@RunWith(RobolectricTestRunner.class)
public class TeamWorkTest {

	static final String LEAVE = "2ed0b476-ebcd-4b02-a3ef-df7717ea4b9f";

	static MainActivity login(String loginId) {
		return TestLogin.loginAndOpenMain(loginId, "admin".equals(loginId) ? "admin123" : "123456");
	}

	/** Logs loginId in and opens 我的工作 (MyWork). */
	static Activity openWork(String loginId) throws Exception {
		return openWork(login(loginId)).get();
	}

	static ActivityController<NormalFragmentActivity> openWork(MainActivity main) throws Exception {
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=MyWork", null);
		return Robolectric.buildActivity(NormalFragmentActivity.class, TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS)).setup();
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

	/** Opens a row of a list screen and waits for the form it shows. */
	static Activity open(Activity list, String title) {
		waitFor(shows(list, title));
		click(TestScreens.find(list.getWindow().getDecorView(), title));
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
		choose(create, "抄送给", 1, "王五");
		click("提交");
		waitForText("提交成功！");
		waitFor(finished(create));
		click("我的");
		waitForText("请假-张三");

		// the copy reaches 王五 as a to-do to read: it cannot be handled, and once read it leaves the list
		final boolean[] read = new boolean[1];
		ActivityController<NormalFragmentActivity> work = openWork(login("wangwu"));
		BaseApplication.Instance.registerLocalBroadcastReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				read[0] = true;
			}
		}, new IntentFilter(TeamWorkUtil.READED_ACTION));
		Activity copy = open(work.get(), "请假-张三");
		waitForText("张三提交给管理员处理");
		waitForText("事假");
		assertEquals(View.GONE, copy.findViewById(R.id.option_layout).getVisibility());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return read[0];
			}
		});
		copy.finish();
		work.pause().resume();
		waitFor(not(shows(work.get(), "请假-张三")));
	}

	@Test
	public void handlesAToDoAndGivesItOnWithAnOpinion() throws Exception {
		login("zhangsan");
		startLeave("请假-处理", false, "u_admin");
		Activity work = openWork("admin");
		Activity todo = open(work, "请假-处理");
		waitForText("张三提交给管理员处理");
		waitForText("事假");
		click("处理");
		click("提交给他人");
		Activity next = openNext();
		choose(next, "发送给", 1, "李四");
		click("常用意见");
		click("同意");
		submit(next, todo);
		click("已办");
		waitForText("请假-处理");
	}

	@Test
	public void viewsAndTerminatesAProcessIStarted() throws Exception {
		MainActivity main = login("zhangsan");
		startLeave("请假-终止", false, "u_admin");
		startLeave("请假-不终止", false, "u_admin");
		Activity work = openWork(main).get();
		click("我的");
		Activity detail = open(work, "请假-终止");
		waitForText("审批中");
		click("终止协作");
		click("确定");
		waitForText("终止成功！");
		waitForText("张三结束了本次协作");
		waitForText("已结束");
		waitFor(not(shows(detail, "终止协作")));

		// the handler's to-do is withdrawn, that of a process still running stays
		work = openWork("admin");
		waitFor(shows(work, "请假-不终止"));
		assertFalse(shows(work, "请假-终止").call());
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
		waitFor(shows(work, "2"));
		click("草稿箱");
		Activity drafts = openNext();
		waitForText("草稿-二");
		Activity draft = open(drafts, "草稿-一");
		waitFor(shows(draft, "事假")); // its values are back
		draft.onBackPressed();

		View row = TestScreens.find("草稿-一");
		while (!(row instanceof TWSelfDraftItemView))
			row = (View) row.getParent();
		row.findViewById(R.id.del_view).performClick();
		click("确定");
		waitForText("删除成功！");
		waitFor(not(shows(drafts, "草稿-一")));
		click("清空");
		click("确定");
		waitForText("清空成功！");
		waitFor(not(shows(drafts, "草稿-二")));
	}

	@Test
	public void listsMyToDosAndTheOlderJobList() throws Exception {
		login("zhangsan");
		startLeave("请假-待办", false, "u_lisi");
		MainActivity main = login("lisi");
		ModuleApiManager.getTeamWorkApi().startTodoListActivity(main);
		open(openNext(), "请假-待办");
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
		// a cleared date shows no date any more
		click("开始日期");
		click("清除");
		View startDate = MySelfSettingsTest.first(create.getWindow().getDecorView(), DatetimeFormItemView.class);
		assertEquals("", ((TextView) startDate.findViewById(com.quaviro.sled.common.R.id.text_view)).getText().toString());
	}

	/** 退回 goes back to its sender; 提交给他人 needs handlers and every handling an opinion; 办结 ends the process. */
	@Test
	public void nextStepsSendBackGiveOnOrFinish() throws Exception {
		login("zhangsan");
		startLeave("请假-退回", false, "u_admin");
		startLeave("请假-办结", false, "u_admin");
		Activity work = openWork("admin");
		Activity todo = open(work, "请假-退回");
		click("处理");
		click("退回");
		Activity next = openNext();
		waitForText("张三");
		click("提交");
		assertEquals("请先填写审批意见！", ShadowToast.getTextOfLatestToast());
		type("请填写处理意见", "请补充说明");
		submit(next, todo);

		todo = open(work, "请假-办结");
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

		open(openWork("zhangsan"), "请假-退回");
		waitForText("管理员提交给张三处理");
	}

	/** A countersign goes to every handler; each only answers, and when all have, it returns to the one who asked. */
	@Test
	public void aCountersignReturnsToTheAskerWhenAllHaveAnswered() throws Exception {
		openWork("zhangsan");
		click("发起");
		Activity create = openNext();
		fill(create, "请假-会签", "2", "回老家");
		choose(create, "发送给", 2, "管理员", "李四", "王五"); // the first step's handler off, two others on
		create.findViewById(R.id.counter_sign_view).performClick();
		click("提交");
		waitForText("提交成功！");
		for (String handler : new String[] {"lisi", "wangwu"}) {
			Activity todo = open(openWork(handler), "请假-会签");
			waitForText("张三提交给李四,王五会签");
			click("处理");
			Activity end = openNext();
			type("请填写处理意见", "同意");
			submit(end, todo);
		}
		open(openWork("zhangsan"), "请假-会签");
		waitForText("会签结束，结果返回给张三");
	}

	/** A yes/no field of a form that lists no options starts at the default the form gives it. */
	@Test
	public void aYesNoFieldWithoutOptionsStartsAtItsDefault() throws Exception {
		BooleanFormItemModel agree = new BooleanFormItemModel();
		ModelHelper.fill(agree, new JSONObject("{\"name\":\"agree\",\"displayName\":\"是否同意\",\"fieldType\":\"Boolean\",\"defaultValue\":\"true\"}"));
		agree.setting();
		assertEquals("是", agree.getDisplayValue());
	}
}
