/*
 * Exercises the light-app lifecycle under Robolectric: each test logs in afresh, then installs an
 * app from the test server's market, opens it from the desktop, a tab or developer mode, and
 * checks the loaded page address, the files on disk and the stored app record. The helpers share
 * the logged-in main screen. install and inBackground block the test thread until their worker
 * thread ends, and rethrow any worker exception as an AssertionError. Bridge calls through
 * PageBridge act as the page's script would. The expected install folder is keyed by user, app
 * code and version under the SD cache's apps directory.
 */
package bingo.touch.link;

import static bingo.touch.newcore.PageBridge.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.CaptureActivity;
import com.quaviro.sled.SledTestApplication;
import com.quaviro.sled.TestLogin;
import com.quaviro.sled.TestScreens;
import com.quaviro.sled.app.AppUtil;
import com.quaviro.sled.app.AppVersionChecker;
import com.quaviro.sled.atcompile.ATCompileUtil;
import com.quaviro.sled.activity.MainActivity;
import com.quaviro.sled.activity.TabActivity;
import com.quaviro.sled.common.R;
import com.quaviro.sled.httpclient.HttpRequestClient;
import com.quaviro.sled.model.AppModel;
import com.quaviro.sled.module.ModuleApiManager;
import com.quaviro.sled.util.Method;
import com.quaviro.sled.view.DesktopView;

import java.io.File;
import java.util.HashMap;
import java.util.Scanner;
import java.util.concurrent.Callable;

import bingo.touch.newcore.PageBridge;

import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Light apps of the stand-in server's market (请假申请, code "leave", version 2): install, run, update, uninstall. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageBridge.ShadowPage.class)
public class LightAppTest {
	/**
	 * The logged-in main screen, used as the context for every app API call; runsAsATab replaces
	 * it with a second login.
	 */
	private MainActivity main;

	@Before
	public void logIn() {
		// the version checker is one per process: start this test's own
		ReflectionHelpers.setStaticField(AppVersionChecker.class, "instance", null);
		// The login returns the main screen already opened, so tests can start app actions at
		// once.
		main = TestLogin.loginAndOpenMain("zhangsan", "123456");
	}

	/**
	 * The index page a given version installs to, e.g. installed("2") is leave/2/index.html inside
	 * the user's folder; its parent is the version folder that uninstall and a failed download are
	 * expected to remove.
	 */
	private static File installed(String version) {
		return new File(ExternalStorage.getSDCacheDir(RuntimeEnvironment.getApplication(), "apps"), "u_zhangsan/leave/" + version + "/index.html");
	}

	/** The app as the server lists it, installed as version by AppApi.installApp (on a worker thread, as the app does). */
	private AppModel install(final String version) {
		// A one-slot holder lets the anonymous Callable pass the model back, since it can only
		// reach effectively final locals.
		final AppModel[] app = new AppModel[1];
		inBackground(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// The market lookup goes to the server over HTTP, which is why the whole install
				// runs inside inBackground.
				app[0] = ModuleApiManager.getAppApi().getAppModel(main, "leave");
				// Overrides the listed version, so the same server package can be recorded as an
				// older install; updatesAnOlderVersion and versionCheckComparesWithTheServer rely
				// on "1" being below the server's "2".
				app[0].setVersionCode(version);
				// Turns the listing's download path into a file address on the server before
				// installing.
				app[0].setDownloadPath(HttpRequestClient.getFileUrl(app[0].getDownloadPath()));
				ModuleApiManager.getAppApi().installApp(main, app[0]);
				// Saving the model makes the install visible to later lookups such as
				// AppModel.getByCode.
				app[0].save();
				return null;
			}
		});
		// Safe to read here: inBackground returns only after the worker has finished, and it
		// throws if the worker failed.
		return app[0];
	}

	/** Runs work off the main thread (the app's HTTP client refuses it) and waits for it. */
	private static void inBackground(final Callable<Void> work) {
		// Stays null while the worker runs; it is then "done" on success or the thrown exception,
		// and any non-null value ends the wait.
		final Object[] result = new Object[1];
		new Thread() {
			@Override
			public void run() {
				try {
					work.call();
					result[0] = "done";
				} catch (Exception e) {
					result[0] = e;
				}
			}
		}.start();
		// Polls until the worker has written a result.
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return result[0] != null;
			}
		});
		// Rethrows the worker's failure on the test thread, so JUnit reports it as a failure with
		// the original exception as its cause.
		if (result[0] instanceof Exception)
			throw new AssertionError(result[0]);
	}

	private static CordovaWebView page(BingoTouchLinkActivity app) {
		// The page lives in the activity's BT fragment, inside its web view wrapper.
		return app.getBTFragment().webViewWrapper.getWebView();
	}

	private static String read(File file) throws Exception {
		// The \A delimiter matches only at the start of input, so next() returns the whole file as
		// one token.
		return new Scanner(file, "UTF-8").useDelimiter("\\A").next();
	}

	/** Opens my apps' desktop (BuiltIn MyApp) and taps the app's tile. */
	private void tapOnDesktop(String name) throws Exception {
		// The discovery API takes a launch string with a section line and a key; this one opens
		// the built-in MyApp desktop.
		ModuleApiManager.getDiscoveryApi().invoke(main, "[OpenBuiltIn]\nkey=MyApp", null);
		Activity desktop = TestScreens.openNext();
		// find returns the view that shows the name. Climbing to the child directly under
		// DesktopView reaches the whole tile, which handles the tap.
		View tile = TestScreens.find(desktop.getWindow().getDecorView(), name);
		while (!(tile.getParent() instanceof DesktopView))
			tile = (View) tile.getParent();
		// A down and an up 50 ms apart at the same point make a short tap rather than a long
		// press.
		long now = SystemClock.uptimeMillis();
		tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		tile.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void installsAndRunsFromTheDesktop() throws Exception {
		// The app is not installed yet, so starting it by code first asks before downloading; the
		// click below confirms.
		ModuleApiManager.getAppApi().startBingoTouchApp(main, "leave", null, null);
		TestScreens.click("确定"); // 下载应用将使用…流量，你确定下载吗？
		BingoTouchLinkActivity app = TestScreens.openNext();
		// The page must come from the installed file, version 2 as the server lists it, not from
		// the server itself.
		assertEquals(Uri.fromFile(installed("2")).toString(), shadowOf(page(app)).getLastLoadedUrl());
		assertTrue(read(installed("2")).contains("<h1>请假申请</h1>"));
		assertTrue(page(app).isShown());

		// now on the desktop: a tap runs it, installed, without asking
		tapOnDesktop("请假申请");
		// The second start goes straight to BingoTouchLinkActivity, with the installed index as
		// its start address.
		Intent again = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		assertEquals(BingoTouchLinkActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(Uri.fromFile(installed("2")).toString(), again.getStringExtra("startUrl"));
		// a start page given as a file address runs as it is
		assertEquals(Uri.fromFile(installed("2")).toString(), BTExecuteTask.getRunPath(main, "leave", Uri.fromFile(installed("2")).toString()));
	}

	@Test
	public void updatesAnOlderVersion() throws Exception {
		// Records version 1 while the files come from the server's package. The checker load below
		// then learns that the server has 2, so the desktop tap offers an update.
		install("1");
		assertTrue(installed("1").exists());
		inBackground(new Callable<Void>() {
			@Override
			public Void call() {
				// load fetches the server's list over HTTP, so it must run off the main thread.
				AppVersionChecker.getInstance().load();
				return null;
			}
		});

		tapOnDesktop("请假申请");
		TestScreens.click("立即更新"); // 检测到新的版本…
		// After the update the page runs from the version-2 folder.
		BingoTouchLinkActivity app = TestScreens.openNext();
		assertEquals(Uri.fromFile(installed("2")).toString(), shadowOf(page(app)).getLastLoadedUrl());
		// The stored record now carries the server's version.
		assertEquals("2", AppModel.getByCode("leave").getVersionCode());
	}

	@Test
	public void uninstallRemovesTheApp() {
		AppModel app = install("2");
		assertTrue(installed("2").exists());
		assertTrue(AppUtil.isExistsApp(main, app));
		final boolean[] done = new boolean[1];
		// Uninstall finishes asynchronously and reports through the callback, which sets the flag
		// waited on below.
		AppUtil.uninstall(main, app, new Method.Action() {
			@Override
			public void invoke() {
				done[0] = true;
			}
		});
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done[0];
			}
		});
		// The whole version folder must be gone, not only its index page.
		assertFalse(installed("2").getParentFile().exists());
		assertFalse(AppUtil.isExistsApp(main, app));
	}

	@Test
	public void runsAsATab() throws Exception {
		// A built-in entry with appCode and tabText is expected to give the main screen a tab at
		// login. It is removed in finally so that later logins see no extra tab, while this test's
		// main screen keeps its tab.
		HashMap<String, String> tab = new HashMap<String, String>();
		tab.put("appCode", "leave");
		tab.put("tabText", "请假");
		ATCompileUtil.ATApp.BUILT_IN_APPS.add(tab);
		try {
			// The second login is the one that reads the entry just added.
			main = TestLogin.loginAndOpenMain("zhangsan", "123456");
		} finally {
			ATCompileUtil.ATApp.BUILT_IN_APPS.remove(tab);
		}
		TestScreens.click(TestScreens.find(main.getWindow().getDecorView(), "请假"));
		// The tab's fragment exists once the tab has been tapped, but its link fragment and web
		// view come later, hence the wait with a null check at each step.
		final BingoTouchLinkTabItemFragment item = find(main);
		TestLogin.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return item.btLinkFragment != null && item.btLinkFragment.btFragment != null
						&& shadowOf(item.btLinkFragment.btFragment.webViewWrapper.getWebView()).getLastLoadedUrl() != null;
			}
		});
		CordovaWebView page = item.btLinkFragment.btFragment.webViewWrapper.getWebView();
		assertEquals(Uri.fromFile(installed("2")).toString(), shadowOf(page).getLastLoadedUrl());
		assertTrue(page.isShown());
		// An answer reads "true,1,[...]" on success with its data, as opposed to "false,9,[...]"
		// for errors elsewhere in these tests.
		assertTrue(call(page, "Link", "isTabApp", "[]").contains("true,1,[\"true\"]"));
		// the page marks its own tab
		call(page, "Link", "updateTabBadge", "[\"5\"]");
		View badged = TestScreens.find(main.getWindow().getDecorView(), "请假");
		// Climbs to the tab's own menu item, so the badge is looked for within this tab only.
		while (!(badged instanceof TabActivity.TabMenu.MenuItemView))
			badged = (View) badged.getParent();
		assertTrue(TestScreens.find(badged, "5").isShown());
	}

	/**
	 * Returns the first light-app tab fragment among the main screen's fragments; if there is
	 * none, the tab was never built.
	 */
	private static BingoTouchLinkTabItemFragment find(MainActivity main) {
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof BingoTouchLinkTabItemFragment)
				return (BingoTouchLinkTabItemFragment) f;
		throw new AssertionError("no light-app tab");
	}

	@Test
	public void developerModeRunsATypedOrScannedAddress() {
		// Opens the developer screen, where an address can be typed, scanned or picked from
		// history.
		ModuleApiManager.getBingoTouchApi().startBTDevelopActivity(main);
		final Activity dev = TestScreens.openNext();
		// Any address the test server can reach will do, since the test checks only that the start
		// intent carries it unchanged.
		final String address = SledTestApplication.server.baseUrl() + "/update/update_android.xml";
		((EditText) dev.findViewById(R.id.address_view)).setText(address);
		TestScreens.click(dev.findViewById(R.id.start_view));
		Intent run = TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS);
		assertEquals(BingoTouchLinkActivity.class.getName(), run.getComponent().getClassName());
		assertEquals(address, run.getStringExtra("startUrl"));
		// Starting from this screen marks the run as debug mode.
		assertTrue(run.getBooleanExtra("IsDebugMode", false));
		// After the start, the address shows up in the screen's history list.
		TestScreens.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return TestScreens.find(dev.getWindow().getDecorView(), address) != null;
			}
		});

		// The scan button starts the barcode CaptureActivity for a result. The faked "result"
		// extra should land in the address field.
		TestScreens.click(dev.findViewById(R.id.scan_view));
		ShadowActivity.IntentForResult scan = shadowOf(dev).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		shadowOf(dev).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "http://127.0.0.1/leave/"));
		assertEquals("http://127.0.0.1/leave/", ((EditText) dev.findViewById(R.id.address_view)).getText().toString());

		// the history row runs its address again
		TestScreens.click(TestScreens.find(dev.getWindow().getDecorView(), address));
		// Clicking the history row starts the same address again.
		assertEquals(address, TestLogin.nextStartedActivity(TestLogin.TIMEOUT_MS).getStringExtra("startUrl"));
	}

	@Test
	public void linkAndSharePluginsAnswerThePage() {
		// Opens the bundled asset page directly, so no install is needed to reach the plugins.
		Intent start = new Intent(main, BingoTouchLinkActivity.class).putExtra("startUrl", "file:///android_asset/www/index.html");
		BingoTouchLinkActivity app = TestScreens.open(start);
		CordovaWebView page = page(app);
		String me = call(page, "Link", "getLoginInfo", "[]");
		assertTrue(me, me.contains("\"loginId\":\"zhangsan\"") && me.contains("\"userName\":\"张三\""));
		assertTrue(call(page, "Link", "getUserInfoByCellphoneOrEmail", "[\"13800000002\"]").contains("\"userName\":\"李四\""));
		// An unknown Link action answers with the error form "false,9,".
		assertTrue(call(page, "Link", "nothing", "[]").contains("false,9,"));
		// The selector opens a screen for a result, so the answer only arrives after
		// receiveResult; awaitAnswer waits for it.
		call(page, "Link", "startContactSingleSelector", "[\"选择审批人\",0]");
		ShadowActivity.IntentForResult pick = shadowOf(app).getNextStartedActivityForResult();
		shadowOf(app).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("id", "u_lisi").putExtra("name", "李四"));
		assertTrue(PageBridge.awaitAnswer(page).contains("true,1,[{\"id\":\"u_lisi\",\"name\":\"李四\",\"type\":0}]"));
		// Share is a separate plugin; its channel list for text must include the expected channel
		// name.
		assertTrue(call(page, "Share", "channel", "{\"type\":\"text\"}").contains("\"WXSceneSession\""));
		assertTrue(call(page, "Share", "nothing", "{\"type\":\"text\"}").contains("false,9,"));
	}

	@Test
	public void versionCheckComparesWithTheServer() {
		final AppModel app = install("1");
		// A new checker rather than the singleton, so only this test's load and ignore list affect
		// it.
		final AppVersionChecker checker = new AppVersionChecker();
		inBackground(new Callable<Void>() {
			@Override
			public Void call() {
				checker.load();
				return null;
			}
		});
		// Installed "1" against the server's "2" counts as news, and it is the only app that does.
		assertTrue(checker.checkHasNews(app));
		assertEquals(1, checker.getNewAppNum());
		app.setVersionCode("2");
		// Equal versions are not news.
		assertFalse(checker.checkHasNews(app));
		// version 10 is newer than the server's 2 and a built-in copy's 9
		HashMap<String, String> builtin = new HashMap<String, String>();
		builtin.put("appCode", "leave");
		builtin.put("builtinVersion", "9");
		builtin.put("builtinUrl", "leave.zip");
		ATCompileUtil.ATApp.BUILT_IN_APPS.add(builtin);
		try {
			app.setVersionCode("10");
			assertFalse(checker.checkHasNews(app));
			// A built-in copy at 9 is older than the installed 10, so no built-in address is
			// offered.
			assertEquals(null, BTInstallTaskCore.getBuiltinUrl(app));
		} finally {
			ATCompileUtil.ATApp.BUILT_IN_APPS.remove(builtin);
		}
		app.setVersionCode("1");
		// Ignoring the code hides the update even though 1 is still below 2.
		checker.addIngore("leave");
		assertFalse(checker.checkHasNews(app));
	}

	@Test
	public void aFailedDownloadLeavesNothingInstalled() {
		AppModel app = install("2");
		TaskObject task = AppUtil.createTaskObjectFromAppModel(app);
		// Points the task at a file the server does not have, so the download fails.
		task.setDownloadUrl(SledTestApplication.server.baseUrl() + "/uam/ui/upload?action=download&filepath=none.zip");
		final BTInstallTaskCore core = new BTInstallTaskCore(main, task);
		// Runs the task's steps by hand in their order: onPreExecute on the test thread,
		// doInBackground off it, and onPostExecute back on it.
		core.onPreExecute();
		inBackground(new Callable<Void>() {
			@Override
			public Void call() {
				core.doInBackground();
				return null;
			}
		});
		core.onPostExecute(null);
		// The callback is set to fail mode.
		assertEquals("fail", core._callCallbackObject.getMode());
		// Even the version-2 copy installed at the start of this test is expected to be gone after
		// the failed download.
		assertFalse(installed("2").getParentFile().exists());
		assertFalse(AppUtil.isExistsApp(main, app));
	}
}
