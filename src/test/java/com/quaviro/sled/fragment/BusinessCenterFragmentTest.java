/*
 * Exercises the business-center screen in Robolectric against the server the test application
 * starts, checking paging, server refusals, the thread a loaded page reaches the list on, search
 * combined with filters, opening an item and marking it read, and the mention mark a pushed
 * comment leaves in the message center. Items are seeded by posting comments over HTTP as another
 * user through remote and comment, using that user's SSO token. The screen is then reached by
 * logging in and tapping through 发现, or by the module API. Its rows are read back by rendering
 * each adapter view, and tests poll with waitFor until they match.
 */
package com.quaviro.sled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.SledTestApplication;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestPush;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.adapter.BusinessCenterAdapter;
import com.quaviro.sled.businesscenter.R;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.view.SearchBarView;
import com.quaviro.sled.widget.FilterTextView;

import entity.ModuleRequestType;
import interfaces.OnModuleRequestListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import bingo.touch.link.BingoTouchLinkActivity;
import view.CRMListPageListView;

/** 发现 › 业务中心 (BusinessCenterFragment): the business items that need the user, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BusinessCenterFragmentTest {

	/** Logs the user in and opens 发现 › 业务中心. */
	static Activity open(String loginId, String password) {
		TestLogin.loginAndOpenMain(loginId, password);
		TestScreens.click("发现");
		TestScreens.click("业务中心");
		// The activity returned is the one the 业务中心 tap started, which every other helper takes as
		// center.
		return TestScreens.openNext();
	}

	static CRMListPageListView pages(Activity center) {
		// The page view wraps the real ListView; list() unwraps it through getContentView, and
		// pullUp and the state check use the wrapper.
		return (CRMListPageListView) center.findViewById(R.id.lv_business_center);
	}

	static ListView list(Activity center) {
		return (ListView) pages(center).getContentView();
	}

	/** The items' names as the list shows them, top first. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
		return rows;
	}

	static void waitForRows(final Activity center, final String... expected) {
		try {
			TestLogin.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return rows(list(center)).equals(Arrays.asList(expected));
				}
			});
		} catch (AssertionError e) {
			// The poll's own AssertionError says only that it timed out; rethrowing with the rows
			// last seen and the expected ones makes a mismatch readable, keeping the original as
			// cause.
			throw new AssertionError("rows " + rows(list(center)) + ", expected " + Arrays.toString(expected), e);
		}
	}

	/** A call of extendComment/fn on the stand-in as another client of the user makes it (the CRM pages); its answer. */
	static String remote(String loginId, String password, String fn, String... params) throws Exception {
		StringBuilder q = new StringBuilder();
		// params alternate name and value, so it must have an even length; each value is
		// URL-encoded as UTF-8, and the leading '&' is dropped by substring(1), giving e.g.
		// sourceId=p_1&entityName=ExtendCustomer.
		for (int i = 0; i < params.length; i += 2)
			q.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		HttpURLConnection http = (HttpURLConnection) new URL(SledTestApplication.server.baseUrl() + "/uam/extendComment/"
				+ fn + "?" + q.substring(1)).openConnection();
		http.setRequestProperty("Authorization", "Bearer " + TestLogin.ssoToken(loginId, password));
		// With the "\\A" delimiter the whole body is a single token, so next() returns the full
		// answer.
		return new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** A comment on a business item, posted by another user as the CRM pages post it. */
	static void comment(String loginId, String password, String... params) throws Exception {
		String answer = remote(loginId, password, "save", params);
		// The answer is the assertion message, so a refused save shows the server's reply.
		assertTrue(answer, answer.contains("\"success\":true"));
	}

	/** Pulls the list up past its end, as a finger does to load the next page. */
	static void pullUp(final Activity center) {
		final ListView list = list(center);
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Selection is retried inside the poll because the list may still be growing; the
				// drag must start with the last row visible and the page view's state at 0.
				list.setSelection(list.getCount() - 1);
				return list.getLastVisiblePosition() == list.getCount() - 1 && pages(center).getState() == 0;
			}
		});
		CRMListPageListView pages = pages(center);
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y 400 and moves up in 20-pixel steps to y 0, 20 moves timed 20
		// to 400 ms after the down, then lifts at 500 ms.
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
		for (int y = 380; y >= 0; y -= 20)
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 - y, MotionEvent.ACTION_MOVE, 50, y, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, 0, 0));
	}

	@Test
	public void listsTheItemsThatNeedMeAndLoadsMoreOnPullUp() throws Exception {
		// Seventeen items arrive newest first; the first page holds fifteen (跟进客户17 to 跟进客户3), the
		// first pull adds 跟进客户2 and 跟进客户1, and the second pull finds nothing more and shows a
		// toast.
		for (int i = 1; i <= 17; i++)
			comment("zhangsan", "123456", "sourceId", "p_" + i, "entityName", "ExtendCustomer", "name", "跟进客户" + i,
					"content", "请跟进", "toUserIds", "u_lisi");
		Activity center = open("lisi", "123456");
		List<String> newest = new ArrayList<String>();
		for (int i = 17; i >= 1; i--)
			newest.add("跟进客户" + i);
		waitForRows(center, newest.subList(0, 15).toArray(new String[0]));
		pullUp(center);
		waitForRows(center, newest.toArray(new String[0]));
		pullUp(center);
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "已经是最后一页了".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void aListTheServerRefusesIsReportedAsFailed() {
		MainActivity main = TestLogin.loginAndOpenMain("admin", "admin123");
		final List<String> calls = new ArrayList<String>();
		BusinessCenterAdapter adapter = new BusinessCenterAdapter(main);
		adapter.setModuleRequestType(ModuleRequestType.FILTER);
		// The filter parameters are a static field on the fragment, set here directly because no
		// fragment is shown; the FILTER request type makes the adapter send them.
		BusinessCenterFragment.mFilterParams = new HashMap<String, String>();
		BusinessCenterFragment.mFilterParams.put("startTime", "2024/01/01"); // not yyyy-MM-dd: the server answers success false
		adapter.setOnRequestListener(new OnModuleRequestListener() {
			public void onRequestStart(ModuleRequestType type, int searchType, JSONObject extraData) {}
			public void onRequestFinish(ModuleRequestType type, int searchType, JSONObject extraData) { calls.add("finish"); }
			public void onRequestTost(ModuleRequestType type, int searchType, String msg, JSONObject extraData) {}
			public void onRequestFail(ModuleRequestType type, int searchType, JSONObject extraData) { calls.add("fail"); }
			public void onRequestSuccess(ModuleRequestType type, int searchType, JSONObject extraData) { calls.add("success"); }
		});
		adapter.getFirstPage();
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return calls.contains("finish");
			}
		});
		// The failure must be reported before the finish, and success must not be reported at all.
		assertEquals(Arrays.asList("fail", "finish"), calls);
	}

	@Test
	public void aPageLoadedInTheBackgroundReachesTheListOnlyOnTheMainThread() throws Exception {
		MainActivity main = TestLogin.loginAndOpenMain("admin", "admin123");
		// The subclass exists only to reach the adapter's mGetListask; its get() blocks until the
		// background load has finished.
		class Adapter extends BusinessCenterAdapter {
			Adapter(Context context) { super(context); }
			void awaitPage() throws Exception { mGetListask.get(); }
		}
		final Adapter adapter = new Adapter(main);
		adapter.setModuleRequestType(ModuleRequestType.COMMON);
		adapter.getFirstPage();
		adapter.awaitPage();
		assertEquals(0, adapter.getList().size()); // the list the view draws is not touched by the worker
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Five items only appear once the main looper has run what the worker posted, so
				// both the count and the list are polled.
				return adapter.getCount() == 5 && adapter.getList().size() == 5;
			}
		});
	}

	/** Types the word into the search bar and searches (an empty word just clears the field). */
	static void search(Activity center, String word) {
		EditText box = ((SearchBarView) center.findViewById(R.id.search_bar_view)).getTextboxView();
		box.setText(word);
		if (word.length() > 0)
			box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** Opens 筛选, lets act fill it in, and confirms it. */
	static void filter(Activity center, Runnable act) {
		TestScreens.click(center.findViewById(R.id.filter_view));
		Activity filter = TestScreens.openNext();
		act.run();
		TestScreens.click(filter.findViewById(R.id.tv_confirm));
		// The filter page's result is handed back to the center activity, which then reloads with
		// the chosen filters.
		TestScreens.returnResult(filter, center);
	}

	/** Taps the value of a field of the filter page. */
	static void tapField(int id) {
		// The first open window is the filter page; the field's input view (getInputVeiw) is what
		// opens its picker.
		TestScreens.click(((FilterTextView) TestScreens.windows().get(0).findViewById(id)).getInputVeiw());
	}

	@Test
	public void searchAndTheFiltersCombine() {
		final Activity center = open("admin", "admin123");
		// Unfiltered, admin sees these five items in this order, which later steps compare
		// against.
		waitForRows(center, "李四的差旅报销", "示例客户A", "部门周例会", "年度服务合同", "示例客户B");
		search(center, "客户");
		waitForRows(center, "示例客户A", "示例客户B");

		// the initiator, with the search word
		filter(center, new Runnable() {
			@Override
			public void run() {
				tapField(R.id.initiator_filter_page_4_business_center);
				Activity selector = TestScreens.openNext();
				TestScreens.click("示例科技");
				TestScreens.click("市场部");
				TestScreens.click("王五");
				assertTrue(selector.isFinishing());
			}
		});
		waitForRows(center, "示例客户B");
		search(center, "");
		waitForRows(center, "年度服务合同", "示例客户B");

		// the kept initiator and a start day: today (nothing of 王五's)
		filter(center, new Runnable() {
			@Override
			public void run() {
				tapField(R.id.start_time_filter_page_4_business_center);
				TestScreens.click("确定");
			}
		});
		TestScreens.waitForText("暂无需要处理的业务");
		assertEquals(0, list(center).getAdapter().getCount());

		// 重置: everything again
		filter(center, new Runnable() {
			@Override
			public void run() {
				TestScreens.click("重置");
			}
		});
		waitForRows(center, "李四的差旅报销", "示例客户A", "部门周例会", "年度服务合同", "示例客户B");
	}

	/** The shown texts of the item's row, its unread badge first. */
	static String row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String texts = MessageCenterFragmentTest.texts(list.getAdapter().getView(i, null, list), new StringBuilder()).toString();
			// Wrapping both sides in '|' makes the name match a whole field, so "1|部门周例会|…"
			// matches 部门周例会 but a longer name containing it would not.
			if (("|" + texts + "|").contains("|" + name + "|"))
				return texts;
		}
		throw new AssertionError("no row " + name + " in " + rows(list));
	}

	@Test
	public void anItemOpensItsModulesPageAndIsMarkedRead() throws Exception {
		final Activity center = open("admin", "admin123");
		waitForRows(center, "李四的差旅报销", "示例客户A", "部门周例会", "年度服务合同", "示例客户B");
		// The leading "1|" is the unread badge; after opening, the row must start with the name
		// itself.
		assertTrue(row(list(center), "部门周例会").startsWith("1|部门周例会|"));
		TestScreens.click(TestScreens.find(center.getWindow().getDecorView(), "部门周例会"));
		TestScreens.click("确定"); // 下载应用将使用…流量，你确定下载吗？
		Intent page = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		assertEquals(BingoTouchLinkActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("startUrl").endsWith("/crm/1/LinkOl/Modular/other/scheduleHome.html"));
		assertEquals("s_1", ((HashMap<?, ?>) page.getSerializableExtra("extraParams")).get("id"));

		// read: on the list and on the server
		assertTrue(row(list(center), "部门周例会").startsWith("部门周例会|"));
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// (?s) lets the pattern cross line breaks, and [^}]* keeps totalCount inside the
				// same JSON object as sourceId s_1, so it is that item's count that must be 0.
				return remote("admin", "admin123", "getList", "searchType", "0").matches("(?s).*\"sourceId\":\"s_1\"[^}]*\"totalCount\":0[,}].*");
			}
		});
	}

	@Test
	public void aMentionPushedByTheBusinessHallMarksItsConversationUntilRead() throws Exception {
		MainActivity main = TestPush.loginAndOpenMain("wangwu", "123456");
		final MessageCenterFragment mc = MessageCenterFragmentTest.messageCenter(main);
		comment("zhangsan", "123456", "sourceId", "c_9001", "entityName", "ExtendCustomer", "name", "示例客户C",
				"content", "@王五 请今天回访", "toUserIds", "u_wangwu", "mentionUserIds", "u_wangwu");
		TestPush.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The push arrives asynchronously, so the message center's rows are polled until
				// the mention mark appears.
				return MessageCenterFragmentTest.rows(mc, 5).toString().contains("[有人@我]");
			}
		});

		// The center is started through the module API because the message-center screen stays
		// open and is checked again afterwards.
		ModuleApiManager.getBusinessCenterApi().startBusinessCenter(main);
		Activity center = TestScreens.openNext();
		waitForRows(center, "示例客户C");
		TestScreens.click(TestScreens.find(center.getWindow().getDecorView(), "示例客户C"));
		TestPush.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Opening the mentioned item alone must clear the mark in the message center.
				return !MessageCenterFragmentTest.rows(mc, 5).toString().contains("[有人@我]");
			}
		});
	}
}
