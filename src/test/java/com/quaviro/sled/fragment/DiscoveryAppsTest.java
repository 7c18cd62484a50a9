/*
 * Robolectric tests of the discovery tab, its services, the app market and the app desktop, each
 * reached from the main tab screen after logging in through TestLogin. Tiles and grid cells react
 * to their own touch handling, so the helpers touchCell, tap and drag dispatch MotionEvents
 * directly instead of calling click listeners. A long press is made by idling the main looper for
 * one second between the down event and the move event. Several tests change the static
 * ATCompileUtil.PROJECT and put it back in finally, so later tests see the project unchanged.
 * Server state is read through favourites(), and local state through ServiceModel and AppModel.
 */
package com.quaviro.sled.fragment;

import static com.quaviro.sled.TestScreens.click;
import static com.quaviro.sled.TestScreens.find;
import static com.quaviro.sled.TestScreens.openNext;
import static com.quaviro.sled.TestScreens.type;
import static com.quaviro.sled.TestScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.quaviro.sled.AppGlobal;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.activity.BaseActivity;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.analytic.EventIntentService;
import com.quaviro.sled.app.AppVersionChecker;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.model.ServiceModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.AppUpgradeManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.DcStartServiceGridView;
import com.quaviro.sled.view.DesktopView;
import com.quaviro.sled.view.DragGridView;
import com.quaviro.sled.view.MostUsedServiceLayout;

import com.activeandroid.query.Delete;

import bingo.touch.link.BTSharedPreferences;
import bingo.touch.link.BingoTouchLinkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** Discovery, services, the app market and my app desktop, from the main tab screen. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryAppsTest {

	/** Waits for the light app the last step started and returns its start intent. */
	static Intent lightAppStarted() {
		// This waits up to TIMEOUT_MS for the next started activity. If none starts, the null
		// result fails with the message below.
		Intent started = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		assertNotNull("no light app was started", started);
		// A light app counts as started only when the intent's component is
		// BingoTouchLinkActivity.
		assertEquals(BingoTouchLinkActivity.class.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void discoveryPageOpensServiceCategoriesAndLaunchesAService() {
		TestLogin.loginAndOpenMain("lisi", "123456");
		click("发现");
		// Each of the three rows must be present on the discovery page before the services row is
		// opened.
		for (String row : new String[] { "服务", "文档", "业务中心" })
			assertNotNull(row, find(row));
		click("服务");
		openNext();
		click(waitForText("行政服务"));
		click(waitForText("会议室预订"));
		click(waitForText("确定")); // 下载应用将使用…流量
		lightAppStarted();
		// One launch from the discovery page must raise the service's used count to exactly 1.
		assertEquals(1, ServiceModel.getById("s_meeting").getUsedCount());
	}

	@Test
	public void aLaunchedServiceLogsNoEventWhileTrackingIsOff() {
		TestLogin.loginAndOpenMain("lisi", "123456");
		click("发现");
		click("服务");
		openNext();
		click(waitForText("行政服务"));
		// The steps stop at the service click: nothing is confirmed and no light app is started.
		click(waitForText("会议室预订"));
		ComponentName eventLog = new ComponentName(RuntimeEnvironment.getApplication(), EventIntentService.class);
		// Every service the application started is compared with EventIntentService, and a single
		// match fails the test, so no analytics event was queued.
		for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
			assertFalse(eventLog.equals(started.getComponent()));
	}

	static String favourites() throws Exception {
		// The OData request runs through MySelfSettingsTest.offMain. The getEsFavoriteList field
		// comes back as one string, and the tests search it for service ids with contains.
		return MySelfSettingsTest.offMain(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return HttpRequestClient.doRequest("odata/getEsFavoriteList?terminalType=1&$format=json").getString("getEsFavoriteList");
			}
		});
	}

	/** Touches the start grid's cell showing name: a tap, or a long press dragged onto the view dragTo. */
	static void touchCell(DragGridView grid, String name, View dragTo) {
		View cell = find(grid, name);
		// The loop climbs from the matching text view up to the grid's direct child, so the
		// coordinates below cover the whole cell in the grid's own space.
		while (cell.getParent() != grid)
			cell = (View) cell.getParent();
		// These are the cell's centre, for example left 0 and width 120 give x 60.
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (dragTo != null) {
			// The main looper idles for one second of time after the down event, which lets the
			// grid's delayed long-press handling run before the move.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			int[] at = new int[2];
			// The drop point is the centre of dragTo, taken from its screen location.
			dragTo.getLocationOnScreen(at);
			x = at[0] + dragTo.getWidth() / 2f;
			y = at[1] + dragTo.getHeight() / 2f;
			t = SystemClock.uptimeMillis();
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// The up event lands 50 ms after t, at the cell for a tap or at dragTo for a drag. The
		// idle after it runs whatever the release posted.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void favouriteAndUnfavouriteServicesAndTheMostUsedRow() throws Exception {
		// The controller is kept so the test can pause and resume the activity later, after the
		// light app returns.
		ActivityController<MainActivity> tabs = Robolectric.buildActivity(MainActivity.class, TestLogin.login("lisi", "123456")).setup();
		MainActivity main = tabs.get();
		DcStartServiceGridView startGrid = (DcStartServiceGridView) main.findViewById(com.quaviro.sled.messagecenter.R.id.service_grid_view);
		// the message centre's drop-down of started services (its DROP_DOWN mode opens it from the head bar)
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof MessageCenterFragment)
				ReflectionHelpers.callInstanceMethod(f, "switchServiceLayout");
		// Half a second of idling lets the switched layout settle before the first touch.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		touchCell(startGrid.dragGridView, "添加更多", null);
		Activity add = openNext();
		click(waitForText("行政服务"));
		click(waitForText("报销"));
		// Adding the favourite reaches the server on its own schedule, so the test polls the
		// server's favourites list until it holds s_expense.
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return favourites().contains("s_expense");
			}
		});
		add.finish();

		// the start grid lists it: a tap starts it, and it heads the most-used row of the message centre
		startGrid.bindList();
		// After bindList the grid is rebuilt, and the idle lets the new cells be laid out before
		// they are touched.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		touchCell(startGrid.dragGridView, "报销", null);
		lightAppStarted();
		assertEquals(1, ServiceModel.getById("s_expense").getUsedCount());
		tabs.pause().resume(); // back from the light app
		// This is the first MostUsedServiceLayout anywhere under the main window.
		final MostUsedServiceLayout mostUsed = first(main.getWindow().getDecorView(), MostUsedServiceLayout.class);
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListAdapter row = ((GridView) first(mostUsed, GridView.class)).getAdapter();
				// The row passes only when it is non-empty and its first item is s_expense.
				return row.getCount() > 0 && "s_expense".equals(((ServiceModel) row.getItem(0)).getId());
			}
		});

		// dragged onto the trash it is no longer a favourite
		touchCell(startGrid.dragGridView, "报销", main.findViewById(com.quaviro.sled.messagecenter.R.id.trash_view));
		// The removal must reach the server, and the local model is checked only after that.
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return !favourites().contains("s_expense");
			}
		});
		assertFalse(ServiceModel.getById("s_expense").isFavorite());
	}

	@Test
	public void theMostUsedRowStaysHiddenOnceNoServiceIsLeft() {
		MainActivity main = TestLogin.loginAndOpenMain("lisi", "123456");
		// A single saved service is enough for a new layout to report a count above zero.
		ServiceModel service = new ServiceModel();
		service.setId("s_only");
		service.setName("报销");
		service.save();
		MostUsedServiceLayout mostUsed = new MostUsedServiceLayout(main);
		assertTrue(mostUsed.getMostUsedServiceCount() > 0);
		// Deleting every ServiceModel row, then calling updateView and onResume, must leave the
		// layout hidden and its count at 0.
		new Delete().from(ServiceModel.class).execute();
		mostUsed.updateView();
		mostUsed.onResume();
		assertEquals(View.GONE, mostUsed.getVisibility());
		assertEquals(0, mostUsed.getMostUsedServiceCount());
		mostUsed.dispose();
	}

	static <T extends View> T first(View root, Class<T> type) {
		// This returns the first view of the given type under root, as MySelfSettingsTest.first
		// finds it.
		return MySelfSettingsTest.first(root, type);
	}

	@Test
	public void pickAServiceForAnotherScreen() {
		MainActivity main = TestLogin.loginAndOpenMain("lisi", "123456");
		// The anonymous callback can't assign to a local variable, so it writes the picked service
		// into this one-element array.
		final ServiceModel[] picked = new ServiceModel[1];
		ModuleApiManager.getDiscoveryApi().startServiceSelectorActivity(main, "选择服务", new Method.Action2<BaseActivity, ServiceModel>() {
			@Override
			public void invoke(BaseActivity activity, ServiceModel model) {
				picked[0] = model;
				activity.finish();
			}
		});
		Activity selector = openNext();
		waitForText("会议室预订");
		type("按名称进行搜索", "报销");
		// The test waits until the entry that doesn't match is filtered out, so the next click
		// hits the search result.
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find("会议室预订") == null;
			}
		});
		click("报销");
		// The callback must have run by the time click returns, and it finishes the selector
		// itself.
		assertEquals("s_expense", picked[0].getId());
		assertTrue(selector.isFinishing());
	}

	/** Taps a tile of the app desktop (its touch handling, not a click listener). */
	static void tap(String name) {
		View tile = find(name);
		// The loop climbs to the view whose parent is the DesktopView, which is the tile that
		// handles the touch.
		while (!(tile.getParent() instanceof DesktopView))
			tile = (View) tile.getParent();
		long t = SystemClock.uptimeMillis();
		// The point (10, 10) is in the tile's own coordinates, so it lies inside any tile at least
		// 10 pixels wide and high.
		tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Activity openDesktop() {
		click("我");
		click("我的应用");
		return openNext();
	}

	@Test
	public void marketListsTopAndCategoriesSearchesShowsDetailAndInstalls() {
		TestLogin.loginAndOpenMain("lisi", "123456");
		openDesktop();
		// The desktop's "更多" tile opens the app market.
		tap("更多");
		Activity market = openNext();
		waitForText("通知公告");
		final AppMarketFragment page = TestScreens.fragment(market);
		// The recommended pager gets its adapter only once its data has loaded, and the test
		// expects exactly one page.
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return page.hotViewPager.getAdapter() != null; // the recommended app's picture
			}
		});
		assertEquals(1, page.hotViewPager.getAdapter().getCount());

		click("排行");
		// "排行" selects page 1 of the list pager.
		assertEquals(1, page.listViewPager.getCurrentItem());
		click("分类");
		click(waitForText("办公"));
		Activity category = openNext();
		waitForText("请假申请");
		category.finish();

		click("搜索");
		Activity search = openNext();
		type("输入应用名称", "报销");
		// The search is started with the confirm button's id. The results must then hold the
		// matching app and not the other one.
		search.findViewById(com.quaviro.sled.appmarket.R.id.search_ok_view).performClick();
		waitForText("费用报销");
		assertNull(find(search.getWindow().getDecorView(), "通知公告"));
		search.finish();

		// The app is looked up on the market's window, because the market screen is on top again
		// after search is finished.
		click(find(market.getWindow().getDecorView(), "通知公告"));
		final Activity detail = openNext();
		waitForText("张三  ★★★★★"); // a comment
		click("截图");
		final AppDetailFragment shown = TestScreens.fragment(detail);
		// The screenshots tab must fill with exactly two pictures.
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shown.captureView.getChildCount() == 2;
			}
		});

		click(find(detail.getWindow().getDecorView(), "下载"));
		// The download is finished when the button offers "打开". After that the app is saved
		// locally and exactly one notification is posted.
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find(detail.getWindow().getDecorView(), "打开") != null;
			}
		});
		assertNotNull(AppModel.getByCode("notice"));
		NotificationManager nm = (NotificationManager) detail.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void preInstalledAppsAreOnTheDesktopAfterLogin() {
		TestLogin.loginAndOpenMain("lisi", "123456");
		openDesktop();
		// This passes once the pre-installed app's name shows on the desktop.
		waitForText("费用报销");
	}

	static View tile(String name) {
		View tile = find(name);
		while (!(tile.getParent() instanceof DesktopView))
			tile = (View) tile.getParent();
		return tile;
	}

	@Test
	public void desktopShowsAnUpdateUpdatesOpensAndUninstallsAnApp() throws Exception {
		TestLogin.loginAndOpenMain("lisi", "123456");
		// an older version of the pre-installed app is installed
		AppModel expense = AppModel.getByCode("expense");
		// Version "1" is stored locally. load() then compares it with the server's list, so the
		// desktop should show this app as having an update.
		expense.setVersionCode("1");
		expense.save();
		MySelfSettingsTest.offMain(new Callable<Object>() {
			@Override
			public Object call() {
				AppVersionChecker.getInstance().load();
				return null;
			}
		});
		Activity desktop = openDesktop();
		assertEquals(View.VISIBLE, tile("费用报销").findViewById(com.quaviro.sled.appmarket.R.id.has_update_view).getVisibility());

		tap("费用报销");
		// Updating downloads the newer version and starts the app, which leaves the stored version
		// at "3".
		click(waitForText("立即更新"));
		lightAppStarted();
		assertEquals("3", AppModel.getByCode("expense").getVersionCode());
		((AppDesktopFragment) TestScreens.fragment(desktop)).bindView(); // as on resume
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		// After bindView and a short idle, the update badge is hidden again.
		assertEquals(View.INVISIBLE, tile("费用报销").findViewById(com.quaviro.sled.appmarket.R.id.has_update_view).getVisibility());

		// a long press, then dragged onto 拖到此处卸载
		View app = tile("费用报销");
		int[] trash = new int[2];
		View trashView = desktop.findViewById(com.quaviro.sled.appmarket.R.id.trash_view);
		trashView.getLocationOnScreen(trash);
		// This is the centre of the trash view in screen coordinates, used as the drop point.
		float x = trash[0] + trashView.getWidth() / 2f, y = trash[1] + trashView.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The gesture is a down at (10, 10), one second of idling for the long press, then a move
		// and an up over the trash.
		app.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		t = SystemClock.uptimeMillis();
		app.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		app.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		// The uninstall is checked three ways: by the toast, by the missing AppModel and by the
		// missing tile.
		MySelfSettingsTest.waitForToast("卸载成功！");
		assertNull(AppModel.getByCode("expense"));
		assertNull(find(desktop.getWindow().getDecorView(), "费用报销"));
	}

	/** A long press on a tile, then let go on the view dropOn, or where it is. */
	static void drag(View tile, View dropOn) {
		// With dropOn null the tile is released at (10, 10), the same spot where it was pressed.
		float x = 10, y = 10;
		long t = SystemClock.uptimeMillis();
		tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		t = SystemClock.uptimeMillis();
		if (dropOn != null) {
			int[] at = new int[2];
			dropOn.getLocationOnScreen(at);
			x = at[0] + dropOn.getWidth() / 2f;
			y = at[1] + dropOn.getHeight() / 2f;
			tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void anAppLetGoWhereItIsAfterADropOnTheTrashIsNotUninstalled() throws Exception {
		ATCompileUtil.ATProject project = ATCompileUtil.PROJECT;
		// Under ZGF the desktop shows "日程", and the drop on the trash must be refused with the
		// toast checked below.
		ATCompileUtil.PROJECT = ATCompileUtil.ATProject.ZGF;
		try {
			TestLogin.loginAndOpenMain("lisi", "123456");
			Activity desktop = openDesktop();
			waitForText("日程");
			drag(tile("日程"), desktop.findViewById(com.quaviro.sled.appmarket.R.id.trash_view));
			MySelfSettingsTest.waitForToast("平台自带的应用不允许卸载！");
			drag(tile("费用报销"), null);
			// an uninstall it started would have run once a later task has
			new android.os.AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... none) {
					return null;
				}
			}.execute().get();
			shadowOf(Looper.getMainLooper()).idle();
			// Releasing a tile where it was pressed must not uninstall it: both its model and its
			// tile are still there.
			assertNotNull(AppModel.getByCode("expense"));
			assertNotNull(find(desktop.getWindow().getDecorView(), "费用报销"));
		} finally {
			ATCompileUtil.PROJECT = project;
		}
	}

	@Test
	public void builtInAppsOfTheProjectAreOnTheDesktop() {
		ATCompileUtil.ATProject project = ATCompileUtil.PROJECT;
		ATCompileUtil.PROJECT = ATCompileUtil.ATProject.ZGF;
		try {
			TestLogin.loginAndOpenMain("lisi", "123456");
			// A launcher intent for the mail package is registered with the package manager
			// shadow, so the "邮件" tile can resolve to that activity.
			Intent mail = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.email");
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = "com.android.email";
			info.activityInfo.name = "com.android.email.Mail";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(mail, info);
			openDesktop();
			waitForText("日程");
			tap("邮件");
			Intent started = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
			// Tapping the tile must start an activity in the mail package.
			assertEquals("com.android.email", started.getComponent().getPackageName());
		} finally {
			ATCompileUtil.PROJECT = project;
		}
	}

	@Test
	public void anInstalledBuiltInLightAppRunsFromTheDesktop() {
		ATCompileUtil.ATProject project = ATCompileUtil.PROJECT;
		ATCompileUtil.PROJECT = ATCompileUtil.ATProject.GUIZHOU;
		try {
			MainActivity main = TestLogin.loginAndOpenMain("lisi", "123456");
			// The notice light app is marked as installed with its version ignored, so the desktop
			// runs it without downloading it first.
			BTSharedPreferences.installedAppIngoreVersionCode(main, "bingotouch.gmuip.notice");
			openDesktop();
			tap("公告");
			// The light app must be started with "Index.html" as its start URL.
			assertEquals("Index.html", lightAppStarted().getStringExtra("startUrl"));
		} finally {
			ATCompileUtil.PROJECT = project;
		}
	}

	@Test
	public void versionComparisonDecidesUpdatesAndUpgrades() throws Exception {
		TestLogin.loginAndOpenMain("lisi", "123456"); // 费用报销 version 3 is pre-installed
		// The test uses a fresh checker rather than getInstance(), so the ignore added below is
		// made on this instance only.
		final AppVersionChecker checker = new AppVersionChecker();
		MySelfSettingsTest.offMain(new Callable<Object>() {
			@Override
			public Object call() {
				checker.load();
				return null;
			}
		});
		AppModel installed = AppModel.getByCode("expense");
		// The installed version 3 matches the server, so there is no news. At "2" there is news,
		// until the code is added to the ignore list.
		assertFalse(checker.checkHasNews(installed));
		installed.setVersionCode("2");
		assertTrue(checker.checkHasNews(installed));
		checker.addIngore("expense");
		assertFalse(checker.checkHasNews(installed));

		// the client itself: a newer version is offered, a newer minimum version is a must
		AppUpgradeManager.UpgradeInfo upgrade = new AppUpgradeManager.UpgradeInfo();
		// With versionCode 10, for example, version 10 needs no upgrade, and version 11 needs one
		// that isn't required. Only minVersion 11 makes the upgrade required.
		upgrade.version = AppGlobal.versionCode;
		assertFalse(upgrade.isNeedUpgrade());
		upgrade.version = AppGlobal.versionCode + 1;
		assertTrue(upgrade.isNeedUpgrade());
		assertFalse(upgrade.isMustUpgrade());
		upgrade.minVersion = AppGlobal.versionCode + 1;
		assertTrue(upgrade.isMustUpgrade());
	}
}
