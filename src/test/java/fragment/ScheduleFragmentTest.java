/*
 * Runs the schedule segment of the main screen under Robolectric against seeded schedules: each
 * test logs in through TestLogin, opens the segment, and reads the list or calendar by rendering
 * adapter rows and taking one label text per row. Loads finish asynchronously, so every check
 * polls with TestLogin.waitFor, and the helpers rewrap its timeout error with the rows actually
 * seen. Three tests pass an adapter and its executor to reloadReachesTheRowsOnlyOnTheMainThread,
 * which shuts the executor down to check that worker threads leave the rows alone. Other tests
 * compare row actions with the server's own list and inspect the intents started for the CRM
 * pages.
 */
package fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quaviro.sled.SledTestApplication;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.schedule.R;
import com.quaviro.sled.view.SearchBarView;
import com.roomorama.caldroid.CellView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import adapter.AllScheduleOrderMarkedAdapter;
import adapter.BaseModuleAdapter;
import adapter.ScheduleWaittingTodoAdapter2;
import bingo.touch.link.BingoTouchLinkActivity;
import entity.ModuleRequestType;
import interfaces.OnModuleRequestListener;

/** The message centre's 日程 segment (ScheduleFragment: list and calendar) against the stand-in's seeded schedules. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleFragmentTest {

	/** Logs the user in and opens 消息 › 日程. */
	static ScheduleFragment open(String loginId, String password) {
		// The login returns the main activity, and clicking the tab text attaches the segment's
		// fragment, which is then found among the attached fragments.
		MainActivity main = TestLogin.loginAndOpenMain(loginId, password);
		TestScreens.click("日程");
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof ScheduleFragment)
				return (ScheduleFragment) f;
		// Fails at once instead of polling, because the fragment must already be attached after
		// the click.
		throw new AssertionError("no 日程 segment");
	}

	static ListView list(ScheduleBaseFragment f) {
		// Both the list and calendar fragments hold a view with this id, and getContentView yields
		// the ListView inside it, so one helper serves either mode.
		return (ListView) ((view.CRMListPageListView) f.getView().findViewById(R.id.lv_schedule_list_page)).getContentView();
	}

	/**
	 * The order matters: rows() takes the first id that resolves to a TextView, so a schedule row
	 * reads as its name and a heading reads as its title or count label.
	 */
	private static final int[] LABELS = {R.id.tv_name_schedule_item, R.id.tv_today_count_schedule_title_item,
			R.id.tv_today_count_schedule_list, R.id.tv_start_text};

	/** The list's rows as a user scrolling it reads them: a schedule by its name, a heading by its title. */
	static List<String> rows(ListView list) {
		ListAdapter a = list.getAdapter();
		// Positions below the header count belong to header views and are skipped; a plain adapter
		// has no headers, so reading starts at 0.
		int headers = a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getHeadersCount() : 0;
		List<String> rows = new ArrayList<String>();
		for (int i = headers; i < a.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for every position, so rows
			// off screen are read as well.
			View row = a.getView(i, null, list);
			for (int id : LABELS)
				if (row.findViewById(id) instanceof TextView) {
					rows.add(((TextView) row.findViewById(id)).getText().toString());
					// Only one string is taken per row; a row with none of the labels adds
					// nothing, so the result can be shorter than getCount.
					break;
				}
		}
		return rows;
	}

	/** Waits until the list shows these rows; a "*" heading stands for any date's heading with that count. */
	static void waitForRows(final ListView list, final String... expected) {
		// Kept outside the callable so the last attempt's rows can go into the failure message.
		final List<String> seen = new ArrayList<String>();
		try {
			TestLogin.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					seen.clear();
					seen.addAll(rows(list));
					if (seen.size() != expected.length)
						return false;
					for (int i = 0; i < expected.length; i++)
						if (!(expected[i].startsWith("*") ? seen.get(i).endsWith(expected[i].substring(1)) : seen.get(i).equals(expected[i])))
							return false;
					return true;
				}
			});
		} catch (AssertionError e) {
			// Rewraps the timeout with the seen and expected rows, keeping the original error as
			// the cause.
			throw new AssertionError("rows " + seen + ", expected " + Arrays.toString(expected), e);
		}
	}

	/** The shown row (a child of the list) of the schedule with this name, once the list has laid it out. */
	static View row(final ListView list, final String name) {
		final View[] row = new View[1];
		try {
			TestLogin.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Unlike rows(), this scans only laid-out children, because a click needs the
					// view actually on screen; it polls until the row has been laid out.
					for (int i = 0; i < list.getChildCount(); i++) {
						TextView t = (TextView) list.getChildAt(i).findViewById(R.id.tv_name_schedule_item);
						// When two shown rows have the same name, the later one wins.
						if (t != null && name.equals(t.getText().toString()))
							row[0] = list.getChildAt(i);
					}
					return row[0] != null;
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError("no row " + name + " in " + rows(list), e);
		}
		return row[0];
	}

	static void search(ScheduleFragment f, String word) {
		EditText box = ((SearchBarView) f.getView().findViewById(R.id.search_bar_view_schedule_list)).getTextboxView();
		// An empty word only sets the text and never sends the search action.
		box.setText(word);
		if (word.length() > 0)
			box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The calendar's cell of the day offset days from today (on the shown week strip), once it shows. */
	static CellView cell(final ScheduleFragment f, int offset) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, offset);
		// The cell is found by its day-of-month text; for example an offset of 1 on the 31st looks
		// for "1".
		final String text = String.valueOf(day.get(Calendar.DAY_OF_MONTH));
		final CellView[] cell = new CellView[1];
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<View> cells = new ArrayList<View>();
				// Walks the whole calendar view tree, since the cells can sit at any depth.
				collectCells(f.mCalendarFragment.getView().findViewById(R.id.calendar_fragment_id), cells);
				for (View c : cells)
					if (c.isShown() && text.equals(((TextView) c).getText().toString()))
						cell[0] = (CellView) c;
				// Only shown cells count, which skips hidden cells with the same number; if
				// several shown cells match, the last one wins.
				return cell[0] != null;
			}
		});
		return cell[0];
	}

	private static void collectCells(View v, List<View> into) {
		if (v instanceof CellView)
			into.add(v);
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collectCells(((android.view.ViewGroup) v).getChildAt(i), into);
	}

	static boolean has(View cell, int state) {
		// True when the cell's current drawable state array holds the given state constant, such
		// as CellView.STATE_TODAY.
		for (int s : cell.getDrawableState())
			if (s == state)
				return true;
		return false;
	}

	/** The user's schedules as the stand-in lists them (webCommon/getList, all of them), as another client asks. */
	static String serverList(String loginId, String password) throws Exception {
		// Asks the server directly with an SSO bearer token and searchType=0, so the check reads
		// what the server stored and not what the app shows.
		HttpURLConnection http = (HttpURLConnection) new URL(SledTestApplication.server.baseUrl()
				+ "/uam/webCommon/getList?entityName=ExtendSchedule&searchType=0").openConnection();
		http.setRequestProperty("Authorization", "Bearer " + TestLogin.ssoToken(loginId, password));
		// The "\\A" delimiter makes next() return the whole body as one token, read as UTF-8 so
		// the Chinese names compare correctly.
		return new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** admin's list: "*（1）" are the days after today. */
	static final String[] ADMINS_LIST = {"星标(1)", "产品评审", "今天（3）", "客户培训", "拜访示例客户A", "部门周例会",
			"*（1）", "客户培训", "*（1）", "上海出差", "*（1）", "上海出差", "*（1）", "上海出差"};

	@Test
	public void listShowsStarredSchedulesThenEachDayFromTodayOn() {
		ScheduleFragment f = open("admin", "admin123");
		// 产品评审 (tomorrow) is starred; 客户培训 runs from yesterday to tomorrow, 上海出差 for three days from the day
		// after tomorrow; 提交周报 ended yesterday and 季度总结 is done: neither is listed
		waitForRows(list(f.mListFragment), ADMINS_LIST);
	}

	@Test
	public void theFollowUpAndPostponedListShowsItsSchedules() {
		MainActivity main = TestLogin.loginAndOpenMain("admin", "admin123");
		// Built by hand and not taken from the fragment, so only this adapter's own loading is
		// exercised.
		AllScheduleOrderMarkedAdapter adapter = new AllScheduleOrderMarkedAdapter(main);
		adapter.setIsAllList(false, false);
		adapter.setModuleRequestType(ModuleRequestType.COMMON);
		final ListView list = new ListView(main);
		list.setAdapter(adapter);
		adapter.getFirstPage();
		// the starred 产品评审 (follow-up) and the coming 上海出差 (postponed), as rows with their names
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// containsAll ignores order and any other rows.
				return rows(list).containsAll(Arrays.asList("产品评审", "上海出差"));
			}
		});
	}

	/**
	 * Loads the adapter's first page, asks for it again and waits for the adapter's workers alone: the rows its list
	 * view reads stay as they are until the main thread takes the new ones.
	 */
	static void reloadReachesTheRowsOnlyOnTheMainThread(BaseModuleAdapter adapter, ExecutorService workers) throws Exception {
		// Counts onRequestFinish calls; a one-element array lets the anonymous listener change it.
		final int[] finished = new int[1];
		adapter.setModuleRequestType(ModuleRequestType.COMMON);
		adapter.setOnRequestListener(new OnModuleRequestListener() {
			public void onRequestStart(ModuleRequestType type, int searchType, JSONObject extraData) {}
			public void onRequestFinish(ModuleRequestType type, int searchType, JSONObject extraData) { finished[0]++; }
			public void onRequestTost(ModuleRequestType type, int searchType, String msg, JSONObject extraData) {}
			public void onRequestFail(ModuleRequestType type, int searchType, JSONObject extraData) {}
			public void onRequestSuccess(ModuleRequestType type, int searchType, JSONObject extraData) {}
		});
		// The first load must finish before the rows are recorded as the baseline.
		adapter.getFirstPage();
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return finished[0] == 1;
			}
		});
		List<Object> shown = items(adapter);
		assertTrue(shown.size() > 0);
		adapter.getFirstPage(); // the user's roles are known now, so the pages are asked at once
		// shutdown lets tasks already submitted run but accepts no new ones, and awaitTermination
		// returns true only once all of them have ended within TIMEOUT_MS.
		workers.shutdown();
		assertTrue(workers.awaitTermination(TestLogin.TIMEOUT_MS, TimeUnit.MILLISECONDS));
		assertEquals(shown, items(adapter)); // the same row objects: the workers did not clear or refill them
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return finished[0] == 2;
			}
		});
		// The data has not changed, so the reload gives the same number of rows.
		assertEquals(shown.size(), adapter.getCount());
		assertFalse(shown.equals(items(adapter))); // the reloaded rows, taken on the main thread
	}

	/** The rows the adapter gives its list view. */
	static List<Object> items(BaseModuleAdapter adapter) {
		// Reads the rows through getCount and getItem, the same calls a list view makes.
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add(adapter.getItem(i));
		return items;
	}

	static class TodoAdapter extends ScheduleWaittingTodoAdapter2 {
		TodoAdapter(Context context) { super(context); }
		/**
		 * Exposes the adapter's protected executor so the helper can shut it down; after that the
		 * adapter cannot run new tasks, so every test builds its own.
		 */
		ExecutorService workers() { return mTaskExecutor; }
	}

	@Test
	public void theStarredAndPostponedListTakesReloadedRowsOnlyOnTheMainThread() throws Exception {
		TodoAdapter adapter = new TodoAdapter(TestLogin.loginAndOpenMain("admin", "admin123"));
		adapter.setIsAllList(false, false);
		reloadReachesTheRowsOnlyOnTheMainThread(adapter, adapter.workers());
	}

	@Test
	public void theCalendarDayTakesReloadedRowsOnlyOnTheMainThread() throws Exception {
		TodoAdapter adapter = new TodoAdapter(TestLogin.loginAndOpenMain("admin", "admin123"));
		// Calendar mode for today's date, which the calendar tests show as the day selected at
		// first.
		adapter.setIsAllList(true, true); // as ScheduleCalendarFragment sets it up
		adapter.setIsCalendarModel(true);
		adapter.setScheduleDate(new java.util.Date());
		reloadReachesTheRowsOnlyOnTheMainThread(adapter, adapter.workers());
	}

	@Test
	public void theFollowUpAndPostponedListTakesReloadedRowsOnlyOnTheMainThread() throws Exception {
		class Adapter extends AllScheduleOrderMarkedAdapter {
			Adapter(Context context) { super(context); }
			ExecutorService workers() { return mTaskExecutor; }
		}
		Adapter adapter = new Adapter(TestLogin.loginAndOpenMain("admin", "admin123"));
		adapter.setIsAllList(false, false);
		reloadReachesTheRowsOnlyOnTheMainThread(adapter, adapter.workers());
	}

	@Test
	public void aClearedKeywordIsNotSentWithTheNextFilteredPage() {
		final List<String> urls = new ArrayList<String>();
		// The double-brace initializer runs inside an anonymous subclass, which is what lets it
		// call the protected getListUrl.
		new AllScheduleOrderMarkedAdapter(RuntimeEnvironment.getApplication()) {{
			setModuleRequestType(ModuleRequestType.FILTER);
			setFilterParams(new HashMap<String, String>());
			setKeyWord("周");
			urls.add(getListUrl(1));
			// Clearing the keyword to null must also drop the parameter from the next page's URL.
			setKeyWord(null);
			urls.add(getListUrl(2));
		}};
		// The URL itself is the assertion message, so a failure shows the full request.
		assertTrue(urls.get(0), urls.get(0).contains("keyWord="));
		assertFalse(urls.get(1), urls.get(1).contains("keyWord="));
	}

	@Test
	public void calendarShowsTheTappedDaysSchedulesAndMarksTheDay() {
		ScheduleFragment f = open("admin", "admin123");
		// Switches the segment from list mode to calendar mode.
		TestScreens.click(f.getView().findViewById(R.id.iv_schedule_model_switch_root));
		ListView list = list(f.mCalendarFragment);
		waitForRows(list, "*（3）", "部门周例会", "拜访示例客户A", "客户培训");
		// At first today's cell is both marked as today and selected.
		assertTrue(has(cell(f, 0), CellView.STATE_TODAY));
		assertTrue(has(cell(f, 0), CellView.STATE_SELECTED));

		// a day of the same week strip: tomorrow, or yesterday on a Saturday
		int other = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ? -1 : 1;
		TestScreens.click(cell(f, other));
		// The expected rows differ because the seeded schedules differ between tomorrow and
		// yesterday.
		if (other == 1)
			waitForRows(list, "*（2）", "产品评审", "客户培训");
		else
			waitForRows(list, "*（2）", "提交周报", "客户培训");
		assertTrue(has(cell(f, other), CellView.STATE_SELECTED));
		// Tapping moves the selection, but the today mark stays on today's cell.
		assertFalse(has(cell(f, 0), CellView.STATE_SELECTED));
		assertTrue(has(cell(f, 0), CellView.STATE_TODAY));
	}

	@Test
	public void searchListsTheMatchesAndClearingItGoesBack() {
		ScheduleFragment f = open("admin", "admin123");
		ListView list = list(f.mListFragment);
		// Waits until the first load shows before typing, so the search runs against a loaded
		// list.
		TestScreens.waitForText("产品评审");
		search(f, "周");
		// all of them, done and past ones too, latest first
		waitForRows(list, "搜索结果（2）", "部门周例会", "提交周报");
		// An empty word brings back the full list, the same rows as before the search.
		search(f, "");
		waitForRows(list, ADMINS_LIST);
	}

	@Test
	public void aRowIsStarredDeletedAndCompleted() throws Exception {
		ScheduleFragment f = open("wangwu", "123456");
		final ListView list = list(f.mListFragment);
		waitForRows(list, "今天（3）", "回复客户邮件", "整理会议纪要", "清理旧文件", "*（1）", "市场活动筹备");

		// Starring moves the row under the starred heading, and today's count drops from 3 to 2.
		TestScreens.click(row(list, "整理会议纪要").findViewById(R.id.iv_mark_star));
		waitForRows(list, "星标(1)", "整理会议纪要", "今天（2）", "回复客户邮件", "清理旧文件", "*（1）", "市场活动筹备");

		TestScreens.click(TestScreens.find(row(list, "清理旧文件"), "删除"));
		TestScreens.click("确定"); // 是否确定将日程:"清理旧文件"删除？
		// After the delete is confirmed, today's count drops again to 1 and the row is gone.
		waitForRows(list, "星标(1)", "整理会议纪要", "今天（1）", "回复客户邮件", "*（1）", "市场活动筹备");

		TestScreens.click(f.getView().findViewById(R.id.iv_schedule_model_switch_root));
		final ListView calendar = list(f.mCalendarFragment);
		waitForRows(calendar, "*（2）", "整理会议纪要", "回复客户邮件");
		// The status label is what asks to mark the schedule as done.
		TestScreens.click(row(calendar, "回复客户邮件").findViewById(R.id.tv_status_schedule_item));
		TestScreens.click("确定"); // 是否确定将日程:"回复客户邮件"标识为已完成？
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "完成".equals(((TextView) row(calendar, "回复客户邮件")
						.findViewById(R.id.tv_status_schedule_item)).getText().toString());
			}
		});
		// a done schedule is not offered for completion again, and the list still shows it, as done
		TestScreens.click(row(calendar, "回复客户邮件").findViewById(R.id.tv_status_schedule_item));
		// No confirmation dialog appears for a schedule already done.
		assertNull(TestScreens.find("是否确定将日程:\"回复客户邮件\"标识为已完成？"));
		TestScreens.click(f.getView().findViewById(R.id.iv_schedule_model_switch_root));
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Back in list mode, the row must show the done status too, not only the calendar
				// row.
				return "完成".equals(((TextView) row(list, "回复客户邮件").findViewById(R.id.tv_status_schedule_item)).getText().toString());
			}
		});
		waitForRows(list, "星标(1)", "整理会议纪要", "今天（1）", "回复客户邮件", "*（1）", "市场活动筹备");

		// The server's list must agree with the screen: the deleted row is gone, the star is
		// stored and the status is set.
		String server = serverList("wangwu", "123456");
		assertFalse(server.contains("清理旧文件"));
		// (?s) lets "." cross line breaks, and [^}]* keeps the match inside a single JSON object,
		// so the field has to follow that name within the same schedule.
		assertTrue(server.matches("(?s).*\"name\":\"整理会议纪要\"[^}]*\"marked\":true.*"));
		assertTrue(server.matches("(?s).*\"name\":\"回复客户邮件\"[^}]*\"currentStatus\":1.*"));
	}

	@Test
	public void aScheduleOpensAndANewOneIsCreatedInTheCrmApp() {
		ScheduleFragment f = open("lisi", "123456");
		ListView list = list(f.mListFragment);
		waitForRows(list, "今天（2）", "部门周例会", "代码评审");
		TestScreens.click(row(list, "代码评审"));
		TestScreens.click("确定"); // 下载应用将使用…流量，你确定下载吗？
		// Waits up to TIMEOUT_MS for the activity started by the click.
		Intent page = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		assertEquals(BingoTouchLinkActivity.class.getName(), page.getComponent().getClassName());
		// The backslashes belong to the expected URL as written, so endsWith compares them
		// literally.
		assertTrue(page.getStringExtra("startUrl"), page.getStringExtra("startUrl").endsWith("/crm/1/LinkOl\\Modular\\other\\scheduleHome.html"));
		assertEquals("s_7", ((HashMap<?, ?>) page.getSerializableExtra("extraParams")).get("id"));

		// a day without schedules offers a new one for that day
		TestScreens.click(f.getView().findViewById(R.id.iv_schedule_model_switch_root));
		int other = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ? -1 : 1;
		TestScreens.click(cell(f, other));
		TestScreens.click("新建日程");
		page = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		assertTrue(page.getStringExtra("startUrl").endsWith("/crm/1/LinkOl/Modular/quick/quickForm.html"));
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, other);
		// %tF formats the date as year-month-day, for example 2024-03-05, which is compared with
		// the date handed to the new-schedule page.
		assertEquals(String.format("%tF", day), ((HashMap<?, ?>) page.getSerializableExtra("extraParams")).get("oCalData"));
	}

	@Test
	public void todayTitlesNameTodaysWeekdayWhenTheWeekStartsOnMonday() {
		// DAY_OF_WEEK counts from Sunday as 1, so subtracting 1 indexes this Sunday-first array.
		String weekday = new String[] {"周日", "周一", "周二", "周三", "周四", "周五", "周六"}[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
		Locale locale = Locale.getDefault();
		// Germany's locale starts the week on Monday, so the titles have to name the real weekday
		// and not one shifted by the week start.
		Locale.setDefault(Locale.GERMANY);
		try {
			View calendarTitle = ScheduleCalendarFragment.createTodayTitleView(RuntimeEnvironment.getApplication(), null, null);
			String text = ((TextView) calendarTitle.findViewById(R.id.tv_today_week_schedule_list)).getText().toString();
			assertTrue(text, text.endsWith(" " + weekday));
			View listTitle = ScheduleListFragment.createTodayTitleView(RuntimeEnvironment.getApplication(), "今天（0）", "全部");
			text = ((TextView) listTitle.findViewById(R.id.tv_today_week_schedule_list)).getText().toString();
			assertTrue(text, text.endsWith(" " + weekday));
		} finally {
			// Restores the default locale so later tests are not affected.
			Locale.setDefault(locale);
		}
	}
}
